/*
 * Holds the player's run-wide state (health, ammo, gun, boss flag, collected items), the keyboard
 * and mouse input, and the current map, and advances and draws each frame. Maps are loaded once by
 * name and cached in loadedMaps, so a map that is revisited keeps its state. Each accepted map
 * change records a SaveState checkpoint, and the restart key copies that checkpoint back. A key
 * counts as just pressed by comparing keysPressed with wasKeysPressed, which nextFrame refreshes
 * once per frame. write and read store a signature, the map name, the checkpoint, the player and
 * the frame count, in that order.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public class Game {
	public static final String SAVE_NAME = "savefile";
	/**
	 * First long of every save stream; read rejects a stream that starts with any other value.
	 */
	private static final long signature = 52938745692387456L;
	public static final int TSIZE = 48; // Tile size
	public static final int INVINCIBILITY_LENGTH = 150;
	public static final Color HIGHLIGHT_COLOR = new Color(81, 63, 51);
	public static final Color BACKGROUND_COLOR = new Color(28, 25, 21);
	private static final int FADE_IN_TIME = 180;
	private static final int WIN_WAIT_TIME = 120;
	private static final int WIN_FADE_TIME = 120;

	private int xOffset=0, yOffset=0;
	/**
	 * Copy of keysPressed taken at the end of the previous processed frame; isKeyJustPressed
	 * depends on it being refreshed exactly once per frame.
	 */
	private Set<Integer> wasKeysPressed = new TreeSet<Integer>();
	private Set<Integer> keysPressed = new TreeSet<Integer>();
	private int mouseX, mouseY;
	private int maxHealth = 3, health = maxHealth;
	private boolean hasGun = false, beatFirstBoss = false;
	private int ammo = 6;
	private int invincibleFrames = 0;
	private boolean paused = false;
	/**
	 * Counts frames, paused ones included, until the game is won; it drives the fade-in and the
	 * finishing time that getTime reports.
	 */
	private int frameCount = 0;
	/**
	 * Cleared when a game is loaded from disk, which adds "(with resets)" to the win message.
	 */
	private boolean continuous = true;
	/**
	 * Counts N presses while explicitly paused; any frame that is not paused resets it to 0, and
	 * the second press restarts the game.
	 */
	private int pressCount = 0;
	private boolean won = false;
	private int winTimer = 0;

	/**
	 * Checkpoint taken on entering a map; after deleteSaveFile it is null and restoreSaveState
	 * does nothing.
	 */
	private SaveState saveState = null;
	/**
	 * Keyed by map name, so setMap(String) reuses the same Map object on later visits instead of
	 * reloading it.
	 */
	private HashMap<String, Map> loadedMaps = new HashMap<String, Map>();
	private MultiMap<String, Integer> collected = MultiMap.makeTreeMap();
	private Map map;

	public int rays = 200;
	public ArrayList<Long> times = new ArrayList<Long>();
	public int checkedLineCount = 0;

	public Game(Map map) {
		setMap(map);
	}

	public Game(String mapName) {
		setMap(mapName);
	}

	/**
	 * Loading fromName first lets findPlayerPosition place the player at the door in toName that
	 * leads back to fromName.
	 */
	public Game(String fromName, String toName) {
		setMap(fromName);
		setMap(toName);
	}

	public Map getMap() { return map; }

	public void setMap(String name) {
		if (loadedMaps.containsKey(name)) {
			setMap(loadedMaps.get(name));
		} else {
			try {
				Map newMap = Resources.getMapByName(this, name);
				loadedMaps.put(name, newMap);
				setMap(newMap);
			} catch (MapNotFoundException ex) {
				// During construction there is no current map to stay on, so the failure
				// propagates; otherwise the player stays where they are and sees a message.
				if (map == null)
					throw ex;
				map.setMessage("The doorway is blocked.");
			}
		}
	}

	public void setMap(Map newMap) {
		// The current map can refuse the exit; the new map is then not installed, although
		// setMap(String) has already cached it.
		if (map != null && !map.playerCanExit()) {
			map.setMessage("A mysterious force blocks the doorway.");
			return;
		}
		
		// The position must be found before map is replaced, because doors are matched against the
		// previous map's name.
		newMap.player.setPosition(findPlayerPosition(map, newMap));
		
		map = newMap;
		newMap.updateMousePos();
		// The checkpoint is taken after the switch, so a restart returns the player to this map's
		// entry point.
		newSaveFile();
	}
	
	public void write(DataOutput out) throws IOException {
		out.writeLong(signature);
		out.writeUTF(map.getName());
		saveState.write(out);
		// The player is taken from the checkpoint's objects and written after it, the same order
		// that read uses.
		findPlayer(saveState.objects).write(out);
		out.writeInt(frameCount);
	}
	
	private static Player findPlayer(Iterable<?> c) {
		for (Object o : c) {
			if (o instanceof Player)
				return (Player) o;
		}
		return null;
	}

	public static Game read(DataInput in) throws IOException {
		if (in.readLong() != signature)
			throw new IOException("Signature mismatch");
		String name = in.readUTF();
		// Constructing the game loads the named map and places the player at its "start" note, or
		// at the origin, before the saved state is applied.
		Game game = new Game(name);
		game.saveState = SaveState.read(in, game.map.getCopies());
		// Applies the saved stats and objects to the fresh map; the player's own saved state is
		// read next, after the objects are in place.
		game.restoreSaveState();

		game.map.player.read(in);
		// Retakes the checkpoint so a restart after loading returns to the loaded state, including
		// the player just read.
		game.saveState = game.getSaveState();
		game.continuous = false;

		game.frameCount = in.readInt();

		return game;
	}

	/** Finds the player's next location based on the name of the map they
	 * came from.
	 * @param oldMap The previous map, or null for the start.
	 * @param newMap The new map.
	 * @return The position to place the player at.
	 */
	private static Point findPlayerPosition(Map oldMap, Map newMap) {
		// At game start from is null; String.equals(null) is false, so the start note decides the
		// position.
		String from = oldMap == null? null : oldMap.getName();
		
		for (Door door : newMap.getDoors()) {
			if (door.target.equals(from))
				return new Point(door.x, door.y);
		}
		
		for (Note note : newMap.getNotes()) {
			if (note.msg.equals("start"))
				return new Point(note.x, note.y);
		}

		// With neither a matching door nor a start note, the player goes to (0, 0).
		return new Point();
	}

	/** Draws the game state, including the map, to the graphics object.
	 * @param rect The screen size and offset to use.
	 */
	public void draw(Graphics2D g, Rect rect, int targetTime) {
		// The offsets are kept so fireGun can turn mouse screen coordinates into map coordinates.
		xOffset = rect.x;
		yOffset = rect.y;
		
		map.draw(g, rect, targetTime,
				 isPlayerDead()? "Press R to restart" : null);

		// Draw GUI
		if (!map.isCinematic()) {
			int margin = 4;

			// Draw heart images
			{
				int spacing = 6, rowSpace = 12;
				int x = margin;
				int y = rect.height - margin - Resources.heartImg.getHeight();
				// One slot per point of max health, and the first health slots are full; for
				// example, health 2 of 3 draws two full hearts and one dead heart.
				for (int i=0; i<maxHealth; i++) {
					int tx = x + i * (Resources.heartImg.getWidth() + spacing);
					if (health > i)
						g.drawImage(Resources.heartImg,  tx, y, null);
					else
						g.drawImage(Resources.deadHeartImg, tx, y, null);
				}
			}

			// Draw ammo images
			{
				int x = rect.width - margin - Resources.ammoImg.getWidth();
				int y = rect.height - margin - Resources.ammoImg.getHeight();
				// Rounds are drawn right to left, 12 per row, with rows stacking upward; 14 rounds
				// give a full bottom row and 2 above it. Nothing is drawn without the gun.
				for (int i=0; i<ammo && hasGun; i++) {
					int tx = x - (i % 12) * (Resources.ammoImg.getWidth() + 6);
					int ty = y -  (i / 12) * (Resources.ammoImg.getHeight() + 6);
					g.drawImage(Resources.ammoImg, tx, ty, null);
				}
			}

			// Draw boss health
			if (map.getBossHealth() > 0 && !isPlayerDead()) {
				int w = 400, h = 14;
				int x = rect.width / 2 - w /2;
				int y = rect.height - h/2 - margin - Resources.heartImg.getHeight() / 2;
				// Boss health is scaled by the bar width; 0.25 gives mid 100, and the black fill
				// from x+100 covers the remaining 300 pixels.
				int mid = (int)(w * map.getBossHealth());
				
				// Boss health bar
				g.setColor(Color.black);
				g.fillRect(x -1, y -1, w +2, h+2);
				g.setPaint(new LinearGradientPaint(x, y, x, y + h,
						new float[] { 0f, 1f },
						new Color[]{ Color.cyan, new Color(0, 150, 150) }));
				g.fillRect(x, y, w, h);
				g.setColor(new Color(0, 0, 0));
				g.fillRect(x+mid, y, w-mid, h);
				
				// Boss ammo
				y -= margin + Resources.ammoImg.getHeight();
				// The boss's rounds are drawn in one row above the bar, left to right.
				for (int i=0; i < map.getBossAmmo(); i++) {
					g.drawImage(Resources.ammoImg, x + i * (Resources.ammoImg.getWidth()+6), y, null);
				}
			}
		}

		g.setColor(new Color(0,0,0, map.player.getDimAmount()));
		g.fillRect(0, 0, rect.width, rect.height);
		
		if (frameCount < FADE_IN_TIME) {
			// Fades in from opaque black over 180 frames; at frame 90 the alpha is 255 - 22950/180
			// = 255 - 127 = 128.
			g.setColor(new Color(0,0,0, 255 - 255 * frameCount / FADE_IN_TIME));
			g.fillRect(0, 0, rect.width, rect.height);
		}
		
		g.setColor(new Color(1, 1, 1, map.getLightAmount()));
		g.fillRect(0, 0, rect.width, rect.height);

		// Once won, the pause overlay is suppressed so the ending stays visible.
		if (isPaused() && !won) {
			g.setColor(new Color(0,0,0,200));
			g.fillRect(0, 0, rect.width, rect.height);

			Resources.drawStringWhite(g, paused? "paused" : "focus lost", rect.width/2, rect.height/2, true, true);
			if (paused) {
				if (pressCount == 0) 
					Resources.drawStringWhite(g, "press n twice to start a new game", rect.width/2, rect.height*4/5, true, true);
				else if (pressCount == 1)
					Resources.drawStringWhite(g, "press n once to start a new game", rect.width/2, rect.height*4/5, true, true);
				Resources.drawStringWhite(g, Main.isMuted()? "press m to enable sound" : "press m to disable sound", rect.width/2, rect.height*4/5 + 16, true, true);
			}
		}

		if (won) {
			Utils.drawCentred(g, Resources.theEnd, rect.width/2, rect.height/2);

			String time = getTime();
			String msg = "You escaped in " + time;
			if (!continuous) msg += " (with resets)";
			msg += ".";

			Resources.drawStringBlack(g, msg, rect.width/2, rect.height*3/4, true, true);

			// Solid white for the first 120 frames after the win, then white fading out over 120
			// more; at winTimer 180, fadeTimer is 60 and the alpha is 0.5.
			if (winTimer <= WIN_WAIT_TIME) {
				g.setColor(Color.white);
				g.fillRect(0, 0, rect.width, rect.height);
			} else {
				int fadeTimer = winTimer - WIN_WAIT_TIME;
				if (fadeTimer <= WIN_FADE_TIME) {
					float p = 1f - fadeTimer / (float) WIN_FADE_TIME;
					g.setColor(new Color(1, 1, 1, p));
					g.fillRect(0, 0, rect.width, rect.height);
				}
			}
		}
	}

	private String getTime() {
		// Converts frames to milliseconds; 75250 ms gives min 1, sec 15, ms 250, which prints as
		// "1 minutes and 15.250 seconds".
		int t = frameCount * Main.FRAME_DELAY;

		int min = t/1000/60;
		int sec = t/1000%60;
		int ms = t%1000;

		if (min > 0)
			return String.format("%d minutes and %d.%03d seconds", min, sec, ms);
		else
			return String.format("%d.%03d seconds", sec, ms);
	}

	public void setPaused(boolean b) {
		// A dead player cannot be paused, but an existing pause can still be changed.
		if (!isPaused() && isPlayerDead())
			return;

		paused = b;

		// Drops every held key except the pause keys, so a key held across the toggle is not
		// treated as held afterwards, and the held pause key is not seen as a new press on the
		// next frame.
		Iterator<Integer> it = wasKeysPressed.iterator();
		while (it.hasNext())
			if (!Keys.isPauseKey(it.next()))
				it.remove();
		it = keysPressed.iterator();
		while (it.hasNext()) {
			if (!Keys.isPauseKey(it.next()))
				it.remove();
		}
	}

	public boolean isPaused() { 
		// An unfocused window counts as paused even when paused is false.
		if (!paused && Main.windowHasFocus())
			return false;
		return true;
	}

	public void restoreSaveState() {
		if (saveState == null) return;
		health = saveState.health;
		maxHealth = saveState.maxHealth;
		hasGun = saveState.hasGun;
		beatFirstBoss = saveState.beatFirstBoss;
		ammo = saveState.ammo;
		collected = saveState.collected;
		// Invincibility is not part of the checkpoint, so it always restarts at zero.
		invincibleFrames = 0;
		map.setObjects(saveState.objects);
		// Rebuilds the checkpoint from the state just restored, so the live state no longer shares
		// the SaveState object that was applied.
		saveState = getSaveState();
	}
	
	private SaveState getSaveState() {
		return new SaveState(health, maxHealth, hasGun, beatFirstBoss, ammo,
				map.getCopies(), collected.copyTree());
	}

	public void deleteSaveFile() { saveState = null; }
	
	public void newSaveFile() { saveState = getSaveState(); }
	
	public void nextFrame() {
		// Only the explicit paused flag is checked here, so losing focus does not reset the
		// N-press count.
		if (!paused) {
			pressCount = 0;
		} else if (isKeyJustPressed(KeyEvent.VK_N)) {
			pressCount++;
			if (pressCount==2)
				Main.restartGame();
		}

		// The toggle starts from isPaused(), so a pause press while the window is unfocused sets
		// paused to false.
		if (isKeyJustPressed(Keys.pause1()) || isKeyJustPressed(Keys.pause2()))
			setPaused(!isPaused());
		
		// The clock keeps running while paused and stops once the game is won.
		if (!won)
			frameCount++;

		if (isPaused()) {
			// The snapshot must be refreshed before returning, or a held key would read as just
			// pressed on every paused frame.
			wasKeysPressed = new TreeSet<Integer>(keysPressed);
			return;
		}

		// Restart is checked before the death check, so a dead player can still restart.
		if (isKeyJustPressed(Keys.restart()))
			restoreSaveState();

		// While dead, the map and the invincibility countdown stay frozen until a restart.
		if (isPlayerDead()) {
			setPaused(false);
			return;
		}

		if (invincibleFrames > 0) {
			invincibleFrames--;
		}

		if (!won)
			map.nextFrame();

		// The snapshot is refreshed after map.nextFrame, so objects in the map still see this
		// frame's new presses.
		wasKeysPressed = new TreeSet<Integer>(keysPressed);
		
		// winTimer starts counting on the frame after won first becomes true.
		if (won)
			winTimer++;
		
		won = map.hasWonGame();
	}

	public void keyPressed(int code) { keysPressed.add(code); }
	public void keyReleased(int code) { keysPressed.remove(code); }
	public boolean isKeyPressed(int code) { return keysPressed.contains(code); }
	public boolean wasKeyPressed(int code) { return wasKeysPressed.contains(code); }
	public boolean isKeyJustPressed(int code) {
		return isKeyPressed(code) && !wasKeyPressed(code);
	}

	public void updateMousePosition(int x, int y) { mouseX = x; mouseY = y; }
	public int getMouseX() { return mouseX; }
	public int getMouseY() { return mouseY; }

	public int getHealth() { return health; }
	public void damagePlayer() {
		// Hits during invincibility are ignored, and each accepted hit grants INVINCIBILITY_LENGTH
		// frames, even when health is already zero.
		if (invincibleFrames <= 0) {
			if (health > 0) --health;
			invincibleFrames = INVINCIBILITY_LENGTH;
			map.player.onDamageTaken();
			Resources.playSound(Resources.hurtSound);
		}
	}
	public int getInvincibilityFrames() { return invincibleFrames; }
	public boolean isPlayerDead() { return health<=0; }
	public boolean isPlayerInvincible() { return invincibleFrames>0; }

	public void onMousePress() {
		if (!isPaused())
			fireGun();
	}
	private void fireGun() {
		if (isPlayerDead()) return;
		if (!hasGun || ammo <= 0 || won) return;

		--ammo;
		// The aim angle runs from the player's centre to the mouse in map coordinates, that is,
		// the screen position plus the draw offset.
		map.player.fireGun(Math.atan2(mouseY+yOffset - map.player.getCenterY(),
								 mouseX+xOffset - map.player.getCenterX()));
		Resources.playSound(Resources.gunshotSound);
	}

	public void gainAmmo(int amount) { ammo += amount; }

	public void gainLife() {
		// Max health is capped at 5, and health rises by one but never above the max; 2 of 3
		// becomes 3 of 4, and 5 of 5 stays 5.
		if (maxHealth < 5) maxHealth++;
		health = Math.min(maxHealth, health+1);
	}

	public void receiveGun() { 
		if (!hasGun) {
			hasGun = true;
			map.setMessage("You got the GUN!");
			Resources.playSound(Resources.itemSound);
		}
	}

	public void save() {
		save(SAVE_NAME);
	}

	public void save(String name) {
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(name))) {
			write(out);
		} catch (IOException ex) {
			map.setMessage("An error occurred when saving the game to disk.");
		}
	}

	public static Game load() {
		return load(SAVE_NAME);
	}

	public static Game load(String name) {
		try (DataInputStream in = new DataInputStream(new FileInputStream(name))) {
			return Game.read(in);
		} catch (IOException ex) {
			if (Main.DEBUG)
				System.err.println(ex);
			return null;
		}
	}

	public static boolean saveExists() {
		return saveExists(SAVE_NAME);
	}

	public static boolean saveExists(String name) {
		return new File(name).exists();
	}

	public boolean hasGun() { return hasGun; }

	public void skipLevel() {
		// Find an unloaded map
		TreeSet<String> set = new TreeSet<String>();
		// Collects the names of every map visited so far.
		for (java.util.Map.Entry<String, Map> e : loadedMaps.entrySet())
			set.add(e.getKey());

		// Goes through the first door whose target has not been loaded; the current map can still
		// refuse the exit.
		for (Door door : map.getDoors()) {
			if (!set.contains(door.target)) {
				setMap(door.target);
				return;
			}
		}
	}
	
	public int getFrameCount() { return frameCount; }
	public int getObjectCount() { return map.getObjectCount(); }
	public int getAmmo() { return ammo; }
	public void setAmmo(int ammo) { this.ammo = ammo; }
	public boolean hasBeatenFirstBoss() { return beatFirstBoss; }
	public boolean canDoubleJump() { return beatFirstBoss; }
	public void beatFirstBoss() { beatFirstBoss = true; }
	
	/** Records an object as collected.
	 * @param map The name of the map.
	 * @param id The ID of the object.
	 */
	public void onCollected(String map, int id) { collected.put(map, id); }

	public boolean isAlreadyCollected(String map, int id) {
		// Relies on collected.get returning a collection for any map name.
		return collected.get(map).contains(id);
	}
	
	/**
	 * True only after the white hold and the fade have passed and winTimer exceeds 360.
	 */
	public boolean hasWon() { return won && winTimer > 360; }
}
