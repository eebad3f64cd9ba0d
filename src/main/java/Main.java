/*
 * Starts the game by showing a load screen while resources load, then swapping in a canvas and
 * starting three background threads. An update thread advances the game or the menu fade about 60
 * times a second and signals a draw thread through a shared flag. The draw thread renders into the
 * canvas's buffer strategy, centring a 1024x768 scene between black bars, and a music thread
 * replays the track while unmuted. gameLock guards the current game and mouse state, drawLock
 * keeps drawing apart from resolution and full-screen changes, and soundLock guards the mute flag.
 * The game is saved every 1200 frames and on shutdown.
 */
import java.awt.AWTException;
import java.awt.AlphaComposite;
import java.awt.BufferCapabilities;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Composite;
import java.awt.DisplayMode;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.ImageCapabilities;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferStrategy;
import java.awt.image.BufferedImage;
import java.awt.image.VolatileImage;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import javazoom.jlgui.basicplayer.BasicPlayer;

public class Main implements KeyListener, MouseListener, MouseMotionListener,
		WindowListener, ComponentListener {
	/**
	 * Handoff flag that the update thread sets after each frame and the draw thread clears when it
	 * takes that frame, so several updates before a take collapse into one draw.
	 */
	private static class FrameLock {
		public boolean drew = false;
	}

	static {
		// Routes Apache Commons Logging to its no-op logger, so any library logging through it
		// prints nothing.
		System.setProperty("org.apache.commons.logging.Log",
				"org.apache.commons.logging.impl.NoOpLog");
	}

	public static final String TITLE = "Cave";
	public static final int FPS = 60;
	/**
	 * Whole milliseconds per frame: 1000 / 60 truncates to 16, so the update loop aims at about 62
	 * frames a second, while DEC_FRAME_DELAY keeps 16.67.
	 */
	public static final int FRAME_DELAY = 1000 / FPS;
	public static final double DEC_FRAME_DELAY = 1000.0 / FPS;
	/**
	 * Cleared by loadImage on any failed image load and never set back to true here.
	 */
	public static boolean loadSuccess = true;
	/**
	 * Milliseconds that must pass between full-screen changes in setFullScreen.
	 */
	public static final int FADE_TIME = 400;
	public static final boolean DEBUG = "true".equalsIgnoreCase(System
			.getProperty("debug"));

	public static final String VERSION = "0.1";

	public static final int SCREEN_WIDTH = 1024;
	public static final int SCREEN_HEIGHT = 768;
	/**
	 * Number of update frames the menu fade lasts after a click; processFrame counts it down,
	 * about 6.7 seconds at 60 frames a second.
	 */
	private static final int TOTAL_FADE_TIME = 400;
	/**
	 * Frames in half a cycle of the pulsing click prompt, so its alpha repeats every 120 frames.
	 */
	private static final int CLICK_PROMPT_PERIOD = 60;

	private static final Object soundLock = new Object();
	private static boolean muted = false;
	private static Thread musicThread = null;
	/**
	 * Set while the mute key is held so key repeat toggles only once per press; keyReleased clears
	 * it.
	 */
	private static boolean isPressingMute = false;

	/**
	 * Top-left of the 1024x768 scene inside the canvas, set by render and subtracted from mouse
	 * coordinates in mouseMoved.
	 */
	public static int xOffset = 0;
	public static int yOffset = 0;
	public static double scale = 1;

	public static long fadeStart;

	/**
	 * Cleared on canvas resize and full-screen changes, which makes getBufferStrategy build a new
	 * strategy.
	 */
	public static boolean strategyValid = false;
	private static BufferStrategy strategy = null;
	private static boolean focus = true;

	/**
	 * Starts a second in the past so the first render is not skipped by the 75 ms resize guard.
	 */
	private static long lastResizeTime = System.currentTimeMillis() - 1000;

	/**
	 * Mouse position in scene coordinates, used for the menu glow and handed to a newly started
	 * game.
	 */
	private static int mouseX;
	private static int mouseY;

	public static final JFrame frame = new JFrame(TITLE);
	public static final Canvas canvas = new Canvas();

	public static final GraphicsEnvironment environment = GraphicsEnvironment
			.getLocalGraphicsEnvironment();
	public static final GraphicsDevice device = environment
			.getDefaultScreenDevice();
	public static final GraphicsConfiguration configuration = device
			.getDefaultConfiguration();

	public static int framesDrawn = 0;
	/**
	 * Time of the last full-screen change, used to debounce toggles.
	 */
	public static long fullScreenTime = 0L;
	public static long frameTime = System.currentTimeMillis();
	/**
	 * Frames left in the menu fade; -1 means no fade is running.
	 */
	private static int fadeTimeLeft = -1;

	/**
	 * The running game, or null while the menu is shown.
	 */
	private static Game game;
	private static final Object gameLock = new Object();

	private static volatile boolean shouldExit = false;

	public static FPSCount fpsCounter = new FPSCount();

	public static final Font CONSOLE_FONT = new Font("Dialog", Font.PLAIN, 11);
	public static final Font MENU_FONT = new Font("SansSerif", Font.PLAIN, 36);

	private static final Object drawLock = new Object();
	/**
	 * Screen-compatible volatile image replaced by setResolution, which flushes the previous one
	 * first.
	 */
	private static volatile VolatileImage renderImg;

	/**
	 * Running nanosecond sums and counts behind the debug draw-time and frame-time averages; the K
	 * key resets the draw pair.
	 */
	private static long drawTimes = 0L;
	private static long drawCount = 0L;
	private static long frameTimes = 0L;
	private static long frameCount = 0L;

	/**
	 * An optional first argument "mute", in any case, starts with music off.
	 */
	public static void main(final String[] args) throws Exception {
		synchronized (soundLock) {
			if (args.length >= 1 && args[0].equalsIgnoreCase("mute")) {
				muted = true;
			}
		}

		// Keeps the default look and feel if the system one cannot be set.
		try {
			UIManager.setLookAndFeel(UIManager
					.getSystemLookAndFeelClassName());
		} catch (Throwable t) {
		}

		// showLoadScreen runs on the event thread before the slow Resources.init runs on this
		// thread; startGame then replaces the load screen with the game canvas.
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				try {
					showLoadScreen();
				} catch (final Exception ex) {
					System.err.println("Could not start game:");
					Handler.handle(ex);
				}
			}
		});

		// A resource loading failure shows a dialog, with the exception text only in debug mode,
		// and exits with status 1.
		final long time = System.currentTimeMillis();
		try {
			Resources.init();
		} catch (final Throwable ex) {
			final String msg;
			if (DEBUG) {
				msg = "There was an error loading resources: " + ex;
			} else {
				msg = "There was an error loading resources and the program must exit.";
			}

			JOptionPane.showMessageDialog(frame, msg, "Error",
					JOptionPane.ERROR_MESSAGE);
			System.exit(1);
		}

		final long after = System.currentTimeMillis();
		trace("Resource load time: " + (after - time) + " ms");

		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				try {
					startGame();
				} catch (final Exception ex) {
					System.err.println("Could not start game:");
					Handler.handle(ex);
				}
			}
		});
	}

	/**
	 * Fills the frame with load_screen.png if it loads, otherwise with the title in white on
	 * black, and adds icon.png as the window icon when it can be read.
	 */
	private static void showLoadScreen() throws AWTException {
		trace(TITLE + " v" + VERSION);
		trace(new SimpleDateFormat("h:mm a").format(new Date()));

		final ClassLoader loader = Thread.currentThread()
				.getContextClassLoader();
		final BufferedImage loadScreenImage = loadImage(loader,
				"load_screen.png");
		if (loadScreenImage == null) {
			final JLabel label = new JLabel(TITLE);
			label.setFont(new Font("SansSerif", Font.PLAIN, 72));
			label.setForeground(Color.WHITE);
			final JPanel panel = new JPanel();
			panel.add(label);
			panel.setBackground(Color.BLACK);
			panel.setBorder(BorderFactory.createEmptyBorder(50, 50, 50, 50));
			frame.add(panel);
		} else {
			final JLabel label = new JLabel(new ImageIcon(loadScreenImage,
					"Cave is loading..."));
			frame.add(label);
		}

		final ArrayList<Image> icons = new ArrayList<>();
		InputStream input = null;
		// Any exception while reading the icon is swallowed after closing the stream.
		try {
			input = loader.getResourceAsStream("icon.png");
			icons.add(ImageIO.read(input));
			input.close();
		} catch (final Exception ex) {
			if (input != null) {
				try {
					input.close();
				}catch (final IOException e ) {}
			}
		}
		frame.setIconImages(icons);

		frame.setResizable(false);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.pack();
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}

	/**
	 * Restores a saved game if one exists, otherwise leaves game null so the menu shows, then
	 * rebuilds the frame around the canvas and starts the update, draw and music threads plus a
	 * shutdown hook that saves.
	 */
	private static void startGame() {
		synchronized (gameLock) {
			if (Game.saveExists()) {
				game = Game.load();
			} else {
				game = null;
			}
		}

		frame.getContentPane().removeAll();
		frame.setVisible(false);
		// Disposing the load-screen frame lets it be refilled with the canvas and shown again, now
		// resizable.
		frame.dispose();
		// One listener instance receives mouse, key, component and window events; all the state it
		// touches is static.
		final Main listener = new Main();

		canvas.addMouseListener(listener);
		canvas.addMouseMotionListener(listener);
		canvas.addKeyListener(listener);
		canvas.addComponentListener(listener);
		frame.addKeyListener(listener);
		frame.addWindowListener(listener);

		// With focus traversal off, Tab reaches keyPressed instead of moving focus.
		canvas.setFocusTraversalKeysEnabled(false);
		frame.setFocusTraversalKeysEnabled(false);

		frame.add(canvas);
		// Close requests go to windowClosing, which exits through System.exit so the shutdown hook
		// saves.
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		frame.setResizable(true);
		setResolution(SCREEN_WIDTH, SCREEN_HEIGHT);
		// The packed 1024x768 size becomes the minimum window size.
		frame.setMinimumSize(frame.getSize());
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);

		final FrameLock frameLock = new FrameLock();
		final Thread updater = new Thread(new Runnable() {
			@Override
			public void run() {
				// Fixed-step loop: a frame that takes 5 ms is followed by 16 - 5 = 11 ms of sleep,
				// while frames over 16 ms, or a negative difference from a clock change, get none.
				while (true) {
					final long time = System.currentTimeMillis();

					processFrame();

					synchronized (frameLock) {
						frameLock.drew = true;
						frameLock.notifyAll();
					}

					final long diff = System.currentTimeMillis() - time;
					if (diff < FRAME_DELAY && diff >= 0) {
						ssleep(FRAME_DELAY - diff);
					}
				}
			}
		});
		updater.setName("Update-Thread");
		updater.setPriority(Thread.MAX_PRIORITY);
		updater.start();

		final Thread drawer = new Thread(new Runnable() {
			@Override
			public void run() {
				// Counts taken frames, shadowing the frame field, to pick every third one while
				// unfocused.
				int frame = 0;
				while (true) {
					synchronized (frameLock) {
						while (!frameLock.drew) {
							try {
								// The timed wait re-checks the flag every 10 ms even if a notify
								// is missed.
								frameLock.wait(10);
							} catch (final InterruptedException ex) {
								return;
							}
						}
						frameLock.drew = false;
					}

					// Without window focus only every third handed-off frame is drawn.
					if (focus || frame % 3 == 0) {
						updateScreen();
					}

					frame++;
				}
			}
		});
		drawer.setName("Draw-Thread");
		drawer.start();

		// Runs on normal exit, including System.exit from the close handler or Ctrl+Q, so the game
		// is saved.
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
			@Override
			public void run() {
				updateSaveFile();
			}
		}));

		synchronized (soundLock) {
			musicThread = new Thread(new Runnable() {
				@Override
				public void run() {
					launchMusicThread();
				}
			});
			musicThread.setName("Music-Thread");
			musicThread.start();
		}
	}

	/**
	 * Holds soundLock for its whole life, but each wait releases it, letting toggleMuted and
	 * isMuted in. While unmuted it starts the track and polls once a second: a player still
	 * playing keeps polling unless mute came on, when it is stopped; any other status, or a null
	 * player, sends it back to the outer loop to play again. While muted it only polls. Any
	 * throwable ends the thread.
	 */
	private static void launchMusicThread() {
		synchronized (soundLock) {
			try {
				musicLoop: while (true) {
					if (!muted) {
						final BasicPlayer player = Resources
								.playSound(Resources.music);
						while (true) {
							try {
								// toggleMuted interrupts this wait, so a mute change is seen at
								// once rather than after up to a second.
								soundLock.wait(1000);
							} catch (final InterruptedException ex) {
							}

							if (player == null) {
								break;
							}
							final int status = player.getStatus();
							if (status == BasicPlayer.PLAYING) {
								if (muted) {
									player.stop();
									continue musicLoop;
								}
								continue;
							} else {
								continue musicLoop;
							}
						}
					} else {
						try {
							soundLock.wait(1000);
						} catch (final InterruptedException ex) {
						}
					}
				}
			} catch (final Throwable t) {
				System.err.println("Error playing music: " + t);
			}
		}
	}

	/**
	 * Saves under gameLock; does nothing while on the menu.
	 */
	private static void updateSaveFile() {
		synchronized (gameLock) {
			if (game != null) {
				game.save();
			}
		}
	}

	/**
	 * Advances the game one step, or on the menu counts down the fade and starts level1 when it
	 * reaches zero. Exceptions are ignored outside debug mode; in debug mode they are reported and
	 * end the program.
	 */
	private static void processFrame() {
		final long time = System.nanoTime();
		try {
			synchronized (gameLock) {
				if (game != null) {
					game.nextFrame();
				} else if (fadeTimeLeft >= 0) {
					fadeTimeLeft--;

					if (fadeTimeLeft == 0) {
						game = new Game("level1");
						// The new game gets the current mouse position at once, since it has seen
						// no mouse events yet.
						game.updateMousePosition(mouseX, mouseY);
					}
				}
			}

			if (shouldExit) {
				System.exit(0);
			}
		} catch (final Throwable t) {
			if (DEBUG) {
				Handler.handle(t);
				System.exit(1);
			}
		}

		frameTimes += System.nanoTime() - time;
		frameCount++;

		// 1200 frames, about 20 seconds at the target rate.
		if (frameCount % (FPS * 20) == 0) {
			updateSaveFile();
		}
	}

	/**
	 * Skips drawing for 75 ms after a resize. Otherwise clears to black, translates so the scene
	 * is centred, draws the menu or the game through the player's camera, then blacks out
	 * everything outside the scene. A 1280x800 canvas gives tx = 128 and ty = 16.
	 */
	private static void render(final Graphics2D g, final int width,
			final int height) {
		if (System.currentTimeMillis() - lastResizeTime < 75) {
			return;
		}
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
				RenderingHints.VALUE_INTERPOLATION_BICUBIC);

		g.setColor(new Color(0, 0, 0));
		g.fillRect(0, 0, width, height);
		synchronized (gameLock) {
			final long time = System.nanoTime();

			final int tx = (width - SCREEN_WIDTH) / 2;
			final int ty = (height - SCREEN_HEIGHT) / 2;
			xOffset = tx;
			yOffset = ty;
			g.translate(tx, ty);

			if (game == null) {
				drawMenu(g);
			} else {
				game.draw(g,
						game.getMap().player
								.getCamera(SCREEN_WIDTH, SCREEN_HEIGHT), 8);
			}

			// The bars reach one pixel into the scene on every side.
			g.translate(-tx, -ty);
			g.setColor(Color.black);
			g.fillRect(0, 0, tx + 1, height);
			g.fillRect(tx + SCREEN_WIDTH - 1, 0, width, height);
			g.fillRect(0, 0, width, ty + 1);
			g.fillRect(0, ty + SCREEN_HEIGHT - 1, width, height);

			if (DEBUG && game != null) {
				fpsCounter.hit(g, Color.WHITE, CONSOLE_FONT);

				g.setColor(Color.WHITE);
				g.setFont(CONSOLE_FONT);

				// Averages in milliseconds to one decimal: 25,300,000 ns over 10 draws gives 2.53,
				// rounded to 2.5.
				double avg = (drawTimes / (double) drawCount) / 1000000;
				avg = Math.round(avg * 10) / 10d;
				g.drawString("Draw time: " + avg + " ms", 10, 33);

				avg = (frameTimes / (double) frameCount) / 1000000;
				avg = Math.round(avg * 10) / 10d;
				g.drawString("Frame time: " + avg + " ms", 10, 44);

				g.drawString("Draw load: " + game.checkedLineCount + " (x"
						+ game.rays + ")", 10, 55);

				g.drawString("Object count: " + game.getObjectCount(), 10, 66);
			}

			drawTimes += System.nanoTime() - time;
			drawCount++;
		}
	}

	/**
	 * Draws the splash image, the pulsing click prompt and a light glow around the mouse.
	 */
	private static void drawMenu(final Graphics2D g) {
		g.drawImage(Resources.splashScreen, 0, 0, null);

		// Alpha runs between 0 and 1 with a period of 120 frames: frameCount 30 gives sin(pi/2) =
		// 1 and alpha 1, while 90 gives alpha 0.
		final float alpha = (float) (Math.sin(frameCount * Math.PI
				/ CLICK_PROMPT_PERIOD) / 2 + 0.5);
		final Composite c = g.getComposite();
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
				alpha));
		Utils.drawCentred(g, Resources.clickToBegin, SCREEN_WIDTH / 2,
				SCREEN_HEIGHT * 2 / 3);
		g.setComposite(c);

		// The glow shrinks while fading out and is gone for the last 150 frames
		int radius = 220;
		if (fadeTimeLeft >= 0) {
			if (fadeTimeLeft <= 150) {
				radius = 0;
			} else {
				// At fadeTimeLeft 400 this keeps the full 220; at 275 it gives 220 * 125 / 250 =
				// 110.
				radius = radius * (fadeTimeLeft - 150) / 250;
			}
		}

		final Rect glowRect = new Rect(mouseX - radius, mouseY - radius,
				radius * 2, radius * 2);
		Utils.drawLightGlow(g, mouseX, mouseY, radius);

		Utils.drawBorders(g, new Rect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT),
				glowRect);
		// Below radius 100 the glow area is darkened too, with alpha 0.5 at radius 50 and rising
		// as the radius shrinks.
		if (radius < 100) {
			g.setColor(new Color(0, 0, 0, 1 - radius / 100f));
			g.fillRect(glowRect.x, glowRect.y, glowRect.width, glowRect.height);
		}
	}

	public static void render(final Graphics2D g) {
		render(g, canvas.getWidth(), canvas.getHeight());
	}

	/**
	 * Returns the cached strategy while it is valid; otherwise builds a two-buffer strategy with
	 * accelerated buffers, falling back to the default two-buffer strategy if those capabilities
	 * are refused.
	 */
	public static BufferStrategy getBufferStrategy() {
		if (strategyValid && strategy != null) {
			return strategy;
		}

		try {
			canvas.createBufferStrategy(2, new BufferCapabilities(
					new ImageCapabilities(true),
					new ImageCapabilities(true),
					BufferCapabilities.FlipContents.UNDEFINED));
		} catch (final AWTException ex) {
			canvas.createBufferStrategy(2);
		}
		strategyValid = true;
		return strategy = canvas.getBufferStrategy();
	}

	/**
	 * Renders one frame into the back buffer and shows it under drawLock, so it cannot overlap
	 * resolution or full-screen changes. Errors are reported and end the program only in debug
	 * mode.
	 */
	private static void updateScreen() {
		synchronized (drawLock) {
			final BufferStrategy strategy = getBufferStrategy();
			try {
				final Graphics2D g = (Graphics2D) strategy.getDrawGraphics();
				render(g);
				g.dispose();

				strategy.show();
				// Flushes the toolkit's pending drawing to the display.
				Toolkit.getDefaultToolkit().sync();
			} catch (final Exception ex) {
				System.err.println("Exception in draw loop");
				Handler.handle(ex);
				if (DEBUG) {
					System.exit(1);
				}
			}
		}
	}

	/**
	 * Replaces the volatile image with one of the new size and, only when windowed, resizes the
	 * canvas and packs the frame.
	 */
	public static void setResolution(final int w, final int h) {
		synchronized (drawLock) {
			if (renderImg != null) {
				renderImg.flush();
			}
			renderImg = configuration.createCompatibleVolatileImage(w, h);

			if (!isFullScreen()) {
				canvas.setSize(w, h);
				frame.pack();
			}
		}
	}

	public static void trace(final Object obj) {
		if (DEBUG) {
			System.out.println(obj);
		}
	}

	/**
	 * Prints the milliseconds elapsed since a System.nanoTime value, in debug mode only.
	 */
	public static void traceNano(final long time) {
		trace((System.nanoTime() - time) / 1000000.0);
	}

	public static boolean isFullScreen() {
		if (device.getFullScreenWindow() != null) {
			return true;
		}
		return false;
	}

	/**
	 * Ignores calls within FADE_TIME ms of the last change. The switch runs applyFullScreen on the
	 * event thread, directly if already there; if it fails the frame is shown again, since
	 * applyFullScreen may have disposed it. The volatile image is then resized to the canvas
	 * either way.
	 */
	public static void setFullScreen(final boolean val) {
		if (System.currentTimeMillis() - fullScreenTime < FADE_TIME) {
			return;
		}

		synchronized (drawLock) {
			if (val != isFullScreen()) {
				fullScreenTime = System.currentTimeMillis();
				fpsCounter = new FPSCount();

				if (SwingUtilities.isEventDispatchThread()) {
					if (!applyFullScreen(val)) {
						frame.setVisible(true);
					}
					strategyValid = false;
				} else {
					try {
						SwingUtilities.invokeAndWait(new Runnable() {
							@Override
							public void run() {
								if (!applyFullScreen(val)) {
									frame.setVisible(true);
								}
								strategyValid = false;
							}
						});
					} catch (final Exception ex) {
					}
				}
			}

			setResolution(getScreenWidth(), getScreenHeight());
		}
	}

	/**
	 * Returns false only when the switch threw. Entering disposes the frame so it can become
	 * undecorated, makes it the full-screen window and sets any 1024x768 mode with the current bit
	 * depth and refresh rate; leaving clears the full-screen window and restores decorations.
	 */
	private static boolean applyFullScreen(final boolean val) {
		if (val) {
			if (isFullScreen()) {
				return true;
			}

			try {
				frame.dispose();
				frame.setUndecorated(true);
				frame.setVisible(true);
				device.setFullScreenWindow(frame);

				strategyValid = false;

				final DisplayMode old = device.getDisplayMode();
				for (final DisplayMode m : device.getDisplayModes()) {
					if (m.getBitDepth() == old.getBitDepth()
							&& m.getRefreshRate() == old.getRefreshRate()
							&& m.getWidth() == SCREEN_WIDTH
							&& m.getHeight() == SCREEN_HEIGHT) {
						device.setDisplayMode(m);
					}
				}

				return true;
			} catch (final Exception ex) {
				System.err
						.println("Cannot set fullscreen: " + ex);
				return false;
			}
		} else {
			if (!isFullScreen()) {
				return true;
			}

			try {
				device.setFullScreenWindow(null);

				frame.dispose();
				frame.setUndecorated(false);
				frame.setVisible(true);

				strategyValid = false;

				return true;
			} catch (final Exception ex) {
				System.err.println("Exception leaving fullscreen: "
						+ ex);
				return false;
			}
		}
	}

	public static int getScreenWidth() {
		return canvas.getWidth();
	}

	public static int getScreenHeight() {
		return canvas.getHeight();
	}

	/**
	 * Handles Ctrl+Q, F11, K, I (debug only) and the mute key; every other key goes to the game.
	 */
	@Override
	public void keyPressed(final KeyEvent e) {
		final int code = e.getKeyCode();
		if (code == KeyEvent.VK_Q && e.isControlDown()) {
			// Exits under drawLock so no frame is mid-draw.
			synchronized (drawLock) {
				frame.dispose();
				System.exit(0);
			}
		} else if (code == KeyEvent.VK_F11) {
			setFullScreen(!isFullScreen());
		} else if (code == KeyEvent.VK_K) {
			drawCount = 0L;
			drawTimes = 0L;
		} else if (code == KeyEvent.VK_I && DEBUG) {
			synchronized (gameLock) {
				if (game != null) {
					game.skipLevel();
				}
			}
		} else if (code == Keys.mute() && !isPressingMute) {
			isPressingMute = true;
			toggleMuted();
		} else {
			synchronized (gameLock) {
				if (game != null) {
					game.keyPressed(code);
				}
			}
		}
	}

	@Override
	public void keyReleased(final KeyEvent e) {
		synchronized (gameLock) {
			if (game != null) {
				game.keyReleased(e.getKeyCode());
			}
		}

		if (e.getKeyCode() == Keys.mute()) {
			isPressingMute = false;
		}
	}

	@Override
	public void keyTyped(final KeyEvent e) {
	}

	/**
	 * Stores the position relative to the centred scene; the game receives it divided by scale.
	 */
	@Override
	public void mouseMoved(final MouseEvent e) {
		final int x = e.getX() - xOffset;
		final int y = e.getY() - yOffset;

		synchronized (gameLock) {
			if (game != null) {
				game.updateMousePosition((int) (x / scale), (int) (y / scale));
			}

			mouseX = x;
			mouseY = y;
		}
	}

	@Override
	public void mouseDragged(final MouseEvent e) {
		mouseMoved(e);
	}

	@Override
	public void mouseClicked(final MouseEvent e) {
	}

	@Override
	public void mouseEntered(final MouseEvent e) {
	}

	@Override
	public void mouseExited(final MouseEvent e) {
	}

	/**
	 * Only the left button counts. In a game the press goes to it, and a won game returns to the
	 * menu; on the menu a press starts the fade unless one is already running.
	 */
	@Override
	public void mousePressed(final MouseEvent e) {
		if (e.getButton() != MouseEvent.BUTTON1) {
			return;
		}

		synchronized (gameLock) {
			if (game != null) {
				game.onMousePress();
				if (game.hasWon()) {
					game = null;
				}
			} else if (fadeTimeLeft < 0) {
				fadeTimeLeft = TOTAL_FADE_TIME;
			}
		}
	}

	@Override
	public void mouseReleased(final MouseEvent e) {
	}

	@Override
	public void windowActivated(final WindowEvent e) {
		focus = true;
	}

	@Override
	public void windowDeactivated(final WindowEvent e) {
		focus = false;
	}

	@Override
	public void windowClosed(final WindowEvent e) {
	}

	@Override
	public void windowClosing(final WindowEvent e) {
		System.exit(0);
	}

	@Override
	public void windowDeiconified(final WindowEvent e) {
	}

	@Override
	public void windowIconified(final WindowEvent e) {
	}

	@Override
	public void windowOpened(final WindowEvent e) {
	}

	@Override
	public void componentHidden(final ComponentEvent e) {
	}

	@Override
	public void componentShown(final ComponentEvent e) {
	}

	@Override
	public void componentMoved(final ComponentEvent e) {
	}

	/**
	 * Forces a new buffer strategy and pauses rendering for 75 ms.
	 */
	@Override
	public void componentResized(final ComponentEvent e) {
		strategyValid = false;
		lastResizeTime = System.currentTimeMillis();
	}

	/**
	 * Makes a translucent image compatible with the default screen configuration.
	 */
	public static BufferedImage createImage(final int w, final int h) {
		return configuration.createCompatibleImage(w, h, Transparency.TRANSLUCENT);
	}

	public static BufferedImage createImage(final int w, final int h,
			final int trans) {
		return configuration.createCompatibleImage(w, h, trans);
	}

	/**
	 * Copies an image into a translucent compatible one of the same size; null stays null.
	 */
	public static BufferedImage convertImage(final BufferedImage src) {
		if (src == null) {
			return null;
		}

		final BufferedImage dst = createImage(src.getWidth(), src.getHeight());
		final Graphics2D g = dst.createGraphics();
		g.drawImage(src, 0, 0, null);
		g.dispose();
		return dst;
	}

	/**
	 * Sleeps, restoring the interrupt flag if woken early.
	 */
	public static void ssleep(final long ms) {
		try {
			Thread.sleep(ms);
		} catch (final InterruptedException ex) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Loads a named resource through the class loader, returning null and clearing loadSuccess on
	 * any failure. A missing resource gives a null stream, which ImageIO.read rejects with
	 * IllegalArgumentException, hence the "Cannot find" message.
	 */
	public static BufferedImage loadImage(final ClassLoader loader,
			final String name) {
		InputStream in = null;
		BufferedImage img = null;
		try {
			in = loader.getResourceAsStream(name);
			img = ImageIO.read(in);

			if (img == null) {
				loadSuccess = false;
			}
		} catch (final IllegalArgumentException ex) {
			System.err.println("Cannot find " + name);
			loadSuccess = false;
		} catch (final Exception ex) {
			System.err.println("Exception loading image " + name + ": " + ex);
			loadSuccess = false;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (final Exception ex) {
			}
		}
		return convertImage(img);
	}

	public static boolean windowHasFocus() {
		return focus;
	}

	/**
	 * Drops the current game so the menu shows on the next frame.
	 */
	public static void restartGame() {
		game = null;
	}

	/**
	 * Interrupting the music thread wakes its one-second wait so the new state applies at once.
	 */
	public static void toggleMuted() {
		synchronized (soundLock) {
			muted = !muted;
			if (musicThread != null) {
				musicThread.interrupt();
			}
		}
	}

	public static boolean isMuted() {
		synchronized (soundLock) {
			return muted;
		}
	}
}
