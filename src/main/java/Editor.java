/*
 * A Swing tile-map editor. The panel keeps a grid of byte tile codes indexed map[x][y], plus text
 * notes tied to single cells, and repaints them through a scrolling camera measured in tiles. Key,
 * mouse, wheel and resize handlers change the selection rectangle, the camera or the grid, and
 * most of them end with a repaint. save writes a signature, the name, the size, the grid column by
 * column and then the notes to a file under map/. load and the static loadMap read that same
 * layout back, and loadMap turns the codes into Tile objects for a Map.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontFormatException;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class Editor extends JPanel implements KeyListener, MouseListener, MouseMotionListener, MouseWheelListener, ComponentListener, WindowListener {

	/**
	 * Written first in every saved map and checked first on read; load and loadMap reject a file
	 * whose leading long differs.
	 */
	private static final long signature = 4995981451727711529L;

	/**
	 * Pixel edge of one tile, used to convert between tile coordinates and screen pixels for
	 * painting, mouse hits and the preferred size.
	 */
	private static final int TSIZE = 48;
	
	/**
	 * Tile codes stored in the grid and in files; getTileForByte maps each one to a Tile.
	 */
	private static final byte EMPTY = 0;
	private static final byte FILLED = 1;
	private static final byte SPIKE_U = 2;
	private static final byte SPIKE_R = 3;
	private static final byte SPIKE_D = 4;
	private static final byte SPIKE_L = 5;
	/**
	 * Both platform codes paint the same image in the editor, while getTileForByte gives each its
	 * own Tile.
	 */
	private static final byte D_PLATFORM = 6;
	private static final byte PLATFORM = 7;
	
	public static void main(String[] args) throws IOException, FontFormatException {
		frame = new JFrame("Cave Level Editor");
		// Closing is left to windowClosing, which may offer to save and then decides whether to
		// exit.
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		final Editor e = new Editor();
		// Key events are taken from the frame, while mouse and resize events come from the panel
		// itself.
		frame.addKeyListener(e);
		frame.addWindowListener(e);
		e.addMouseListener(e);
		e.addMouseMotionListener(e);
		e.addMouseWheelListener(e);
		e.addComponentListener(e);
		frame.add(e);
		frame.pack();
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}
	
	/**
	 * Parent window for the save, load and resize dialogs.
	 */
	static JFrame frame;

	/**
	 * Column-major grid: map[x] is one column of height bytes. width and height must match its
	 * dimensions, since the loops use the fields rather than the array lengths.
	 */
	byte[][] map;
	int width, height;
	/**
	 * Note text taken by cut and placed by paste; null until the first cut that finds a note.
	 */
	String copiedText = null;
	/**
	 * Lets mouseWheelMoved scroll sideways while Control is held; the dialog-opening methods clear
	 * it, since the key release may not reach the frame.
	 */
	boolean controlDown = false;
	
	/**
	 * Set by every key press and cleared only by a save that completes; windowClosing asks to save
	 * while it is true.
	 */
	boolean needsSave = false;
	
	/**
	 * Visible area in tiles: x,y is the top-left map tile shown and width,height is the tile count
	 * on screen.
	 */
	Rectangle camera;

	/**
	 * Ends of the current left-button drag in screen tiles, before the camera offset is added;
	 * null when no drag is in progress.
	 */
	Point mouseStart;
	Point mousePos;
	/**
	 * Selected tiles in map coordinates, or null; the tile-painting keys act on it.
	 */
	Rectangle selection;
	Collection<Note> notes = new Bag<>();
	
	public Editor() {
		// map is still null here, so the new editor starts as a 20x15 grid with every cell FILLED.
		this.copyMap(20, 15);
		
		// The camera may be larger than the map; paint skips cells past width or height.
		camera = new Rectangle(0, 0, 30, 20);
		
	}
	
	@Override
	public Dimension getPreferredSize() {
		return new Dimension(camera.width * TSIZE, camera.height * TSIZE);
	}
	
	@Override
	public void paint(Graphics graphics) {
		Graphics2D g = (Graphics2D) graphics;
		
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		
		// Covers the whole panel with the basic tile image first, so any area outside the map
		// still shows it.
		for(int i = 0; i < getWidth(); i += TSIZE) {
			for(int j = 0; j < getHeight(); j += TSIZE) {
				g.drawImage(Resources.basicTile.getImage(), i, j, null);
			}
		}
		
		int x = camera.x;
		int y = camera.y;
		
		// Uses <= so a partly visible last column and row are drawn; for example, a 1000px wide
		// panel gives 1000/48 = 20, so columns 0 to 20 are painted.
		for(int i = 0; i <= getWidth() / TSIZE; i++) {
			for(int j = 0; j <= getHeight() / TSIZE; j++) {
				if(x + i >= width || y + j >= height)
					continue;
				
				BufferedImage img = null;
				
				switch(map[x + i][y + j]) {
				case PLATFORM:
				case D_PLATFORM:
					img = Resources.platformImg;
					break;
				default:
					img = getTileForByte(map[x + i][y + j]).getImage();
					break;
				}
				// The background is drawn first in each cell so that the tile image is layered on
				// top of it.
				g.drawImage(Resources.background, i * TSIZE, j * TSIZE, null);
				g.drawImage(img, i * TSIZE, j * TSIZE, null);
			}
		}
		
		if(selection != null) {
			g.setColor(new Color(0, 255, 255, 30));
			// Map to screen conversion: subtract the camera and scale by TSIZE. For example,
			// selection.x 12 with camera.x 10 starts at 96px.
			g.fillRect((selection.x - camera.x) * TSIZE, (selection.y - camera.y) * TSIZE, selection.width * TSIZE, selection.height * TSIZE);
			g.setColor(Color.CYAN);
			// The -1 keeps the outline inside the filled area, since drawRect covers width+1
			// pixels.
			g.drawRect((selection.x - camera.x) * TSIZE, (selection.y - camera.y) * TSIZE, selection.width * TSIZE - 1, selection.height * TSIZE - 1);
		}
		
		g.setColor(Color.black);
		g.drawRect(0, 0, width * TSIZE, height * TSIZE);
		
		g.setColor(Color.white);
		for(Note note : notes) {
			// Text sits 5px in from the cell's left edge and 5px above its bottom edge. For
			// example, a note at (3,2) with the camera at (0,0) is drawn at (149,139).
			g.drawString(note.msg, (note.x - camera.x) * TSIZE + 5, (note.y + 1 - camera.y) * TSIZE - 5);
		}
		
		// Drawn after the map, so the minimap covers the panel's top-left corner.
		drawMinimap(g);
		
		if(selection != null) {
			g.setColor(Color.white);
			
			// Selection size in tiles, shown at the bottom-left of the panel.
			g.drawString(selection.width + "x" + selection.height, 5, getHeight() - 5);
		}
	}
	
	/**
	 * One pixel per tile at the panel's top-left corner. Filled tiles are white, spikes are red
	 * and all other codes stay black, and the camera area is tinted green.
	 */
	private void drawMinimap(Graphics2D g) {
		g.setColor(Color.WHITE);
		g.drawRect(0, 0, width, height);
		g.setColor(Color.BLACK);
		g.fillRect(0, 0, width, height);
		
		for(int i = 0; i < width; i++) {
			for(int j = 0; j < height; j++) {
				if(map[i][j] == FILLED) {
					g.setColor(Color.WHITE);
					// A zero-length line plots a single pixel.
					g.drawLine(i, j, i, j);
				} else if(isSpike(map[i][j])) {
					g.setColor(Color.RED);
					g.drawLine(i, j, i, j);
				}
			}
		}
		
		g.setColor(new Color(0, 255, 0, 50));
		g.fillRect(camera.x, camera.y, camera.width, camera.height);
		g.setColor(Color.GREEN);
		g.drawRect(camera.x, camera.y, camera.width - 1, camera.height - 1);
	}

	/**
	 * True only for the four spike codes, 2 to 5.
	 */
	private static boolean isSpike(byte value) {
		if(value != SPIKE_U && value != SPIKE_R && value != SPIKE_D && value != SPIKE_L)
			return false;
		return true;
	}
	
	/**
	 * Sets the grid to w x h. The first call fills it with FILLED. Later calls keep the
	 * overlapping top-left region and leave new cells at 0, which is EMPTY; for example, going
	 * from 20x15 to 25x10 copies columns 0 to 19 and rows 0 to 9.
	 */
	private void copyMap(int w, int h) {
		if(this.map == null) {
			this.map = new byte[w][h];
			for(byte[] row : this.map)
				Arrays.fill(row, FILLED);
		} else {
			final byte[][] newmap = new byte[w][h];
			for(int i = 0; i < Math.min(width, w); i++) {
				System.arraycopy(this.map[i], 0, newmap[i], 0, Math.min(height, h));
			}
			this.map = newmap;
		}
		
		width = w;
		height = h;
	}

	@Override
	public void keyPressed(final KeyEvent e) {
		// Every key press marks the map unsaved, even one that changes nothing.
		this.needsSave = true;
		
		if(e.getKeyCode() == KeyEvent.VK_CONTROL)
			controlDown = true;
		// Modifier order: Alt moves the selected tiles, Shift resizes the selection, no Control
		// pans the camera or paints tiles, and Control resizes the camera or runs the file
		// commands.
		if(e.isAltDown()) {
			switch(e.getKeyCode()) {
			case KeyEvent.VK_LEFT:
				moveSelection(-1, 0);
				break;
			case KeyEvent.VK_RIGHT:
				moveSelection(1, 0);
				break;
			case KeyEvent.VK_UP:
				moveSelection(0, -1);
				break;
			case KeyEvent.VK_DOWN:
				moveSelection(0, 1);
				break;
			}
		} else if(e.isShiftDown()) {
			if(selection != null) {
				switch(e.getKeyCode()) {
				case KeyEvent.VK_UP:
					if(selection.height > 1)
						selection.height--;
					break;
				case KeyEvent.VK_DOWN:
					// Growth has no upper bound here; set clips the painted area to the map.
					selection.height++;
					break;
				case KeyEvent.VK_LEFT:
					if(selection.width > 1)
						selection.width--;
					break;
				case KeyEvent.VK_RIGHT:
					selection.width++;
					break;
				}
			}
		} else if(!e.isControlDown()) {
			switch(e.getKeyCode()) {
			case KeyEvent.VK_UP:
				if(camera.y > 0)
					camera.y--;
				break;
			case KeyEvent.VK_DOWN:
				// Panning stops once the camera's far edge reaches the map edge.
				if(camera.y + camera.height < this.height)
					camera.y++;
				break;
			case KeyEvent.VK_LEFT:
				if(camera.x > 0)
					camera.x--;
				break;
			case KeyEvent.VK_RIGHT:
				if(camera.x + camera.width < this.width)
					camera.x++;
				break;
			case KeyEvent.VK_F:
				set(selection, FILLED);
				break;
			case KeyEvent.VK_E:
				set(selection, EMPTY);
				break;
			case KeyEvent.VK_U:
				set(selection, SPIKE_U);
				break;
			case KeyEvent.VK_R:
				set(selection, SPIKE_R);
				break;
			case KeyEvent.VK_L:
				set(selection, SPIKE_L);
				break;
			case KeyEvent.VK_D:
				set(selection, SPIKE_D);
				break;
			case KeyEvent.VK_ESCAPE:
				selection = null;
				break;
			case KeyEvent.VK_N:
				note();
				break;
			case KeyEvent.VK_K:
				set(selection, D_PLATFORM);
				break;
			case KeyEvent.VK_P:
				set(selection, PLATFORM);
				break;
			}
		} else {
			switch(e.getKeyCode()) {
			case KeyEvent.VK_UP:
				if(camera.height > 5)
					camera.height--;
				break;
			case KeyEvent.VK_DOWN:
				// The camera grows only while its far edge lies inside the map, and it never
				// shrinks below 5 tiles.
				if(camera.y + camera.height < this.height)
					camera.height++;
				break;
			case KeyEvent.VK_LEFT:
				if(camera.width > 5)
					camera.width--;
				break;
			case KeyEvent.VK_RIGHT:
				if(camera.x + camera.width < this.width)
					camera.width++;
				break;
			case KeyEvent.VK_S:
				save();
				break;
			case KeyEvent.VK_A:
				// Selects the entire map.
				selection = new Rectangle(0, 0, this.width, this.height);
				break;
			case KeyEvent.VK_V:
				paste();
				break;
			case KeyEvent.VK_X:
				cut();
				break;
			case KeyEvent.VK_R:
				resize();
				break;
			case KeyEvent.VK_L:
				load();
				break;
			}
		}

		this.repaint();
	}
	
	/**
	 * Works only on a single-tile selection. It removes the note there and keeps its text for
	 * paste; with no note, nothing changes and the earlier copied text stays.
	 */
	private void cut() {
		if(selection == null || selection.width != 1 || selection.height != 1)
			return;
		
		Note note = this.getNoteAt(selection.x, selection.y);
		if(note != null) {
			this.notes.remove(note);
			this.copiedText = note.msg;
		}
	}

	/**
	 * Adds a note with the copied text at the single selected tile, without checking whether a
	 * note is already there.
	 */
	private void paste() {
		if(selection == null || selection.width != 1 || selection.height != 1)
			return;
		
		if(copiedText != null)
			this.notes.add(new Note(copiedText, selection.x, selection.y));
	}

	/**
	 * Shifts the selected tiles by (dx, dy). A move that would take the selection outside the map
	 * is refused, and a zero-size selection is ignored.
	 */
	private void moveSelection(int dx, int dy) {
		if(selection == null || selection.width == 0 || selection.height == 0)
			return;
		
		if(selection.x + selection.width + dx > this.width)
			return;
		if(selection.y + selection.height + dy > this.height)
			return;
		if(selection.x + dx < 0)
			return;
		if(selection.y + dy < 0)
			return;
		
		// The old selection area becomes FILLED in a fresh copy, and then the moved tiles are
		// written at their new place. For example, a 2x1 selection at (4,4) moved right leaves
		// (4,4) FILLED and puts the old values in (5,4) and (6,4).
		byte[][] newMap = new byte[this.width][this.height];
		
		for(int i = 0; i < this.width; i++)
			for(int j = 0; j < this.height; j++) {
				if(selection.contains(i, j))
					newMap[i][j] = FILLED;
				else
					newMap[i][j] = map[i][j];
			}
		
		// Notes inside the old selection move with it; this runs before selection.x and
		// selection.y change.
		for(Note n : notes) {
			if(selection.contains(n.x, n.y)) {
				n.x += dx;
				n.y += dy;
			}
		}
		
		int nx = selection.x + dx;
		int ny = selection.y + dy;
		for(int i = 0; i < selection.width; i++)
			for(int j = 0; j < selection.height; j++) {
				// Reads from the old map, so an overlap between the old and new areas still copies
				// the original values.
				newMap[nx + i][ny + j] = map[selection.x + i][selection.y + j];
			}
		
		selection.x = nx;
		selection.y = ny;
		this.map = newMap;
	}

	/**
	 * First note at that tile, or null.
	 */
	private Note getNoteAt(int x, int y) {
		for(Note n : notes) {
			if(n.x == x && n.y == y) {
				return n;
			}
		}
		return null;
	}

	/**
	 * Toggles a note on the single selected tile. An existing note is deleted after a yes, and
	 * otherwise the entered text becomes a new note; cancelled or empty input adds nothing.
	 */
	private void note() {
		if(selection == null || selection.width != 1 || selection.height != 1) {
			JOptionPane.showMessageDialog(this, "You must have a single square selected in order to make a note.", "Note", JOptionPane.PLAIN_MESSAGE);
			return;
		}
		
		Note note = this.getNoteAt(selection.x, selection.y);
		
		if(note != null) {
			int choice = JOptionPane.showConfirmDialog(this, "Are you sure you want to delete this note? (" + note.msg + ")", "Delete Note?", JOptionPane.YES_NO_OPTION);
			if(choice == JOptionPane.YES_OPTION) {
				notes.remove(note);
			}
		} else {
			String input = JOptionPane.showInputDialog(this, "Enter the note:");
			if(input == null || input.length() == 0)
				return;
			
			this.notes.add(new Note(input, selection.x, selection.y));
		}
		

		this.repaint();
	}

	/**
	 * Writes val into each cell of the rectangle that lies within the map, skipping any part below
	 * 0 or past width and height.
	 */
	public void set(Rectangle selection, byte val) {
		if(selection == null)
			return;
		
		for(int i = Math.max(0, selection.x); i < this.width && i < selection.x + selection.width; i++) {
			for(int j = Math.max(0, selection.y); j < this.height && j < selection.y + selection.height; j++) {
				map[i][j] = val;
			}
		}
	}

	/**
	 * Turns the two drag ends into a map rectangle that includes both end tiles. For example, a
	 * start at (5,2) and an end at (3,4) with the camera at (10,0) give x 13, y 2 and a size of
	 * 3x3.
	 */
	private void updateSelection() {
		final int x1 = Math.min(this.mouseStart.x, this.mousePos.x) + camera.x;
		final int y1 = Math.min(this.mouseStart.y, this.mousePos.y) + camera.y;
		final int x2 = Math.max(this.mouseStart.x, this.mousePos.x) + camera.x;
		final int y2 = Math.max(this.mouseStart.y, this.mousePos.y) + camera.y;
		
		selection = new Rectangle(x1, y1, x2 - x1 + 1, y2 - y1 + 1);
	}

	@Override
	public void keyReleased(final KeyEvent e) {
		if(e.getKeyCode() == KeyEvent.VK_CONTROL)
			controlDown = false;
	}

	@Override
	public void keyTyped(final KeyEvent e) {		
	}

	@Override
	public void mouseClicked(MouseEvent e) {
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}

	@Override
	public void mousePressed(MouseEvent e) {
		// Only the left button starts a selection.
		if(e.getButton() != MouseEvent.BUTTON1)
			return;
		
		int x = e.getX();
		int y = e.getY();
		
		// Both ends start on the pressed tile, so the selection begins as 1x1.
		mousePos = mouseStart = new Point(x / TSIZE, y / TSIZE);
		
		this.updateSelection();
		this.repaint();
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		if(e.getButton() != MouseEvent.BUTTON1)
			return;
		
		// Ends the drag while keeping the selection.
		mouseStart = null;
		mousePos = null;
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		// A drag that no left press started (see mousePressed) has no selection to move.
		if(mouseStart == null)
			return;
		mouseMoved(e);
		mousePos = new Point(e.getX() / TSIZE, e.getY() / TSIZE);
		this.updateSelection();
		this.repaint();
	}

	@Override
	public void mouseMoved(MouseEvent e) {
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		// Each wheel notch moves the camera three tiles, sideways while Control is held and
		// vertically otherwise, stopping at the map edges. For example, a rotation of -2 tries six
		// steps up or left.
		int amount = e.getWheelRotation();
		if(amount > 0) {
			while(amount > 0) {
				for(int i = 0; i < 3; i++) {
					if(controlDown) {
						if(camera.x + camera.width < this.width)
							camera.x++;
					} else {
						if(camera.y + camera.height < this.height)
							camera.y++;
					}
				}
				amount--;
			}
		} else if(amount < 0) {
			while(amount < 0) {
				for(int i = 0; i < 3; i++) {
					if(controlDown) {
						if(camera.x > 0)
							camera.x--;
					} else {
						if(camera.y > 0)
							camera.y--;
					}
				}
				amount++;
			}
		}
		
		this.repaint();
	}

	@Override
	public void componentHidden(ComponentEvent e) {
	}

	@Override
	public void componentMoved(ComponentEvent e) {
	}

	@Override
	public void componentResized(ComponentEvent e) {
		// The camera size follows the panel in whole tiles, dropping any partial tile.
		camera.width = this.getWidth() / TSIZE;
		camera.height = this.getHeight() / TSIZE;
		
		this.repaint();
	}

	@Override
	public void componentShown(ComponentEvent e) {
		
	}

	@Override
	public void windowOpened(WindowEvent e) {
	}

	@Override
	public void windowClosing(WindowEvent e) {
		// Cancel, or a save that failed or was cancelled so needsSave stays true, keeps the window
		// open.
		if(this.needsSave) {
			int choice = JOptionPane.showConfirmDialog(this, "Save before closing?", "Save", JOptionPane.YES_NO_CANCEL_OPTION);
			if(choice == JOptionPane.YES_OPTION) {
				save();
				if(!this.needsSave) {
					System.exit(0);
				}
			} else if(choice == JOptionPane.NO_OPTION) {
				System.exit(0);
			}
		} else
			System.exit(0);
	}

	@Override
	public void windowClosed(WindowEvent e) {
	}

	@Override
	public void windowIconified(WindowEvent e) {
	}

	@Override
	public void windowDeiconified(WindowEvent e) {
	}

	@Override
	public void windowActivated(WindowEvent e) {
	}

	@Override
	public void windowDeactivated(WindowEvent e) {
	}

	/**
	 * Drops notes outside the current bounds, for example after resize shrinks the map, so they
	 * are not written.
	 */
	private void pruneNotes() {
		Iterator<Note> it = notes.iterator();
		while(it.hasNext()) {
			Note n = it.next();
			if(n.x < 0 || n.x >= width || n.y < 0 || n.y >= height) {
				it.remove();
			}
		}
	}
	
	/**
	 * Writes map/<name> as the signature, the name in UTF, width, height, each column's bytes,
	 * then the note count and each note.
	 */
	private void save() {
		pruneNotes();
		
		String basePath = JOptionPane.showInputDialog(frame, "What would you like to call the saved map?");
		controlDown = false;
		if(basePath == null)
			return;
		String path = "map/" + basePath;
		DataOutputStream out = null;
		try {
			out = new DataOutputStream(new FileOutputStream(path));
			out.writeLong(signature);
			out.writeUTF(basePath);
			out.writeInt(width);
			out.writeInt(height);
			for(int i = 0; i < width; i++) {
				// Columns go out in x order, each height bytes long, which is the order load reads
				// them back.
				out.write(map[i]);
			}
			
			out.writeInt(notes.size());
			for(Note note : notes) {
				note.write(out);
			}
			
			out.close();
			// Reached only when every write succeeded, so a failed save keeps the map marked
			// unsaved.
			needsSave = false;
		} catch(Exception ex) {
			JOptionPane.showMessageDialog(frame, "An error occurred while trying to write the file: " + ex.getMessage());
		} finally {
			try {
				if(out != null)
					out.close();
			} catch(IOException ex) {}
		}
		controlDown = false;
	}
	
	/**
	 * Reads map/<name> in the save layout and discards the stored name. Notes are cleared before
	 * the note list is read, while the grid and its size are replaced only at the end.
	 */
	private void load() {
		String path = JOptionPane.showInputDialog(frame, "What map would you like to load?");
		controlDown = false;
		if(path == null)
			return;
		
		path = "map/" + path;
		
		DataInputStream in = null;
		// Each path leaves this labeled block, and controlDown is cleared after the finally.
		loadingFailed:
		try {
			in = new DataInputStream(new FileInputStream(path));
			
			long s = in.readLong();
			if(s != signature)
				throw new Exception("the given file is not a valid map file.");
			in.readUTF();
			int w = in.readInt();
			int h = in.readInt();
			byte[][] newmap = new byte[w][h];
			for(int i = 0; i < w; i++) {
				// readNBytes returns fewer than h bytes only at the end of the stream, so a short
				// count means the file is cut off.
				if(in.readNBytes(newmap[i], 0, h) != h) {
					throw new Exception("the given file is not a valid map file (too short).");
				}
			}
			
			notes.clear();
			int noteCount = in.readInt();
			for(int i = 0; i < noteCount; i++) {
				notes.add(Note.read(in));
			}
			
			this.width = w;
			this.height = h;
			this.map = newmap;
			break loadingFailed;
		} catch(FileNotFoundException ex) {
			JOptionPane.showMessageDialog(frame, "The file " + path + " could not be found.");
			break loadingFailed;
		} catch(Exception ex) {
			// Some exceptions carry no message, so the exception itself is shown instead.
			if(ex.getMessage() == null)
				JOptionPane.showMessageDialog(frame, "An error occurred while trying to read the file: " + ex);
			else
				JOptionPane.showMessageDialog(frame, "An error occurred while trying to read the file: " + ex.getMessage());
			break loadingFailed;
		} finally {
			try {
				if(in != null)
					in.close();				
			} catch(IOException ex) {}
		}
		
		controlDown = false;
	}
	
	/**
	 * Reads the save layout from any stream and converts each byte through getTileForByte, so an
	 * unknown code becomes a null tile. Format errors come out as IOException, and anything the
	 * Map constructor throws is wrapped in a RuntimeException.
	 */
	public static Map loadMap(Game game, InputStream inputStream) throws IOException {
		DataInputStream in = new DataInputStream(inputStream);
		
		long s = in.readLong();
		if(s != signature)
			throw new IOException("the given file is not a valid map file.");
		String name = in.readUTF();
		int w = in.readInt();
		int h = in.readInt();
		byte[][] newmap = new byte[w][h];
		for(int i = 0; i < w; i++) {
			if(in.readNBytes(newmap[i], 0, h) != h) {
				throw new IOException("the given file is not a valid map file (too short).");
			}
		}
		Tile[][] tiles = new Tile[w][h];
		for(int i = 0; i < w; i++) {
			for(int j = 0; j < h; j++) {
				tiles[i][j] = getTileForByte(newmap[i][j]);
			}
		}
		
		int noteCount = in.readInt();
		Note[] notes = new Note[noteCount];
		for(int i = 0; i < noteCount; i++) {
			notes[i] = Note.read(in);
		}
		
		try {
			return new Map(game, name, tiles, notes);
		} catch(Exception ex) {
			if(Main.DEBUG) {
				Handler.handle(ex);
			}
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Returns null for any code outside 0 to 7.
	 */
	private static Tile getTileForByte(byte type) {
		switch(type) {
		case EMPTY:
			return Resources.emptyTile;
		case FILLED:
			return Resources.basicTile;
		case SPIKE_U:
			return Resources.upSpikeTile;
		case SPIKE_R:
			return Resources.rightSpikeTile;
		case SPIKE_D:
			return Resources.downSpikeTile;
		case SPIKE_L:
			return Resources.leftSpikeTile;
		case PLATFORM:
			return Resources.platformTile;
		case D_PLATFORM:
			return Resources.platformTileD;
		}
		
		return null;
	}
	
	/**
	 * Asks for the width and then the height, each at least 5; cancelling either dialog leaves the
	 * map unchanged. Notes outside the new bounds stay until save prunes them.
	 */
	private void resize() {
		controlDown = false;
		try {
			String s = JOptionPane.showInputDialog(frame, "Enter width (current width is " + this.width + "):");
			if(s == null)
				return;
			
			// A NumberFormatException from a non-number is caught below and shown like the range
			// errors.
			int w = Integer.parseInt(s);
			if(w < 5)
				throw new Exception("Width must be >= 5");
			
			s = JOptionPane.showInputDialog(frame, "Enter height (current height is " + this.height + "):");
			if(s == null)
				return;
			
			int h = Integer.parseInt(s);
			if(h < 5)
				throw new Exception("Height must be >= 5");
			
			copyMap(w, h);
			
			this.width = w;
			this.height = h;
		} catch(Exception ex) {
			JOptionPane.showMessageDialog(frame, ex);
		}
		controlDown = false;
	}
}
