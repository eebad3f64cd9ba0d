import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.event.KeyEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class Map {
	/** The size of a tile in pixels. */
	private static final int TSIZE = 48;
	/** The number of tiles on one side, of a segment. */
	private static final int SEGMENT_SIZE = 10;
	/** The number of ticks that a message displays. */
	private static final int MESSAGE_STAY_TIME = 100;
	/** True if the map should display extra information, like its points. */
	private static final boolean DEBUG_LINES = false;
	/** The minimum number of rays. */
	private static final int MIN_RAYS = 100;
	/** The maximum number of rays. */
	private static final int MAX_RAYS = 500;
	/** The lighting cone angle, in degrees. */
	private static final double LIGHT_CONE_ANGLE = 75;

	/** The mouse X coordinate. */
	private int mouseX;
	/** The mouse Y coordinate. */
	private int mouseY;

	/** How many segments can fit across the width. */
	private final int segmentWidth;
	/** How many segments can fit across the height. */
	private final int segmentHeight;

	/** How many tiles can fit in a row. */
	private final int tileWidth;
	/** How many tiles can fit in a column. */
	private final int tileHeight;
	/** The width of the map in pixels. */
	private final int pxWidth;
	/** The height of the map in pixels. */
	private final int pxHeight;

	/** The name of this map. */
	private final String name;
	/** The game, which this map is a part of. */
	public final Game game;
	/** The boss fight manager. */
	private BossFightManager manager;

	/** The main player. */
	public Player player;
	/** The evil player. */
	public EvilPlayer evilPlayer;
	/** The tilewise background (where solid objects are stored). */
	private final Tile[][] tiles;
	/** The array of notes in this map. */
	private final Note[] notes;

	/** The array of doors in this map. */
	private Door[] doors;
	/** The arraylist of texts (notes with the "text" tag). */
	private ArrayList<Note> texts = new ArrayList<Note>();
	/** The mapping of tags to their locations in the map. */
	private TreeMap<String, Point> tags = new TreeMap<String, Point>();
	/** The caption of this room. */
	private String caption;

	/** The images for each tile of this map. */
	private final BufferedImage[][] images;

	/** The two-dimensional ArrayList of lines, arranged into segments. */
	private ArrayList<Line>[][] segments;
	/** All of the lines, stored in a flat array. */
	private ArrayList<Line> allLines = new ArrayList<Line>();

	/** The view rectangle. */
	private Rect viewRect = null;
	/** Whether to draw the lighting mask. */
	private boolean drawMask = true;

	/** Whether this is the end of the game. */
	private boolean isEnd = false;
	/** The X position when the light starts changing. */
	private int lightStart;
	/** The X position when the light becomes completely white. */
	private int lightEnd;

	/** The image message to display centered on the screen (null if no message). */
	private BufferedImage message = null;
	/** The time left to display the message. */
	private int messageTime = 0;

	/** A bag of all of the prunable objects in this room. */
	private Bag<Prunable> objects = new Bag<Prunable>();
	/** A bag of all of the frame listeners in this room. */
	private Bag<FrameListener> frameListeners = new Bag<FrameListener>();
	/** A sorted set of all of the draw listeners in this room. */
	private TreeSet<DrawListener> drawListeners = new TreeSet<DrawListener>(PriorityDrawListener.comparator);
	/** A bag of all of the enemies in this room. */
	private Bag<Enemy> enemies = new Bag<Enemy>();
	/** A bag of all of the collectibles in this room. */
	private Bag<Collectible> collectibles = new Bag<Collectible>();
	/** A bag of all of the platforms in this room. */
	private Bag<Platform> platforms = new Bag<Platform>();
	/** A map of all of the levers in this room (indexed by String). */
	private HashMap<String, Lever> leverMap = new HashMap<String, Lever>();
	/** The next collectible ID to assign. */
	private int nextCollectibleID = 0;

	/** Creates a new map. */
	@SuppressWarnings("unchecked")
	public Map(Game game, String name, Tile[][] tiles, Note[] notes) {
		if (name == null || name.length() == 0) {
			throw new IllegalArgumentException();
		}

		this.game = game;
		this.name = name;
		this.tiles = tiles;
		this.notes = notes;
		player = new Player(this);
		updateMousePos();

		tileWidth = tiles.length;
		// At least one column is required.
		tileHeight = tiles[0].length;
		images = new BufferedImage[tileWidth][tileHeight];

		pxWidth = tileWidth * TSIZE;
		pxHeight = tileHeight * TSIZE;

		// Always one more segment than whole segments fit. For example, 25 tiles gives 3 and 20
		// tiles also gives 3, so the right and bottom edges (pixel = pxWidth) still have a
		// segment.
		segmentWidth = tileWidth / SEGMENT_SIZE + 1;
		segmentHeight = tileHeight / SEGMENT_SIZE + 1;
		segments = new ArrayList[segmentWidth][segmentHeight];
		for (int i = 0; i < segmentWidth; i++) {
			for (int j = 0; j < segmentHeight; j++) {
				segments[i][j] = new ArrayList<Line>();
			}
		}

		// Runs before initLines and initImages so that platform tiles are already replaced by
		// empty tiles when lines and images are built from the grid.
		initStaticPlatforms();
		initLines();
		initImages();
		readNotes();

		// A boss note read in readNotes sets manager through add(). Only otherwise is the default
		// manager added, so manager is never null after construction.
		if (manager == null) {
			add(new BossFightManager());
		}
	}

	/** Initialize static platforms. */
	private void initStaticPlatforms() {
		for (int i = 0; i < tileWidth; i++) {
			for (int j = 0; j < tileHeight; j++) {
				if (tiles[i][j] == Resources.platformTile) {
					add(new StaticPlatform(this, i * TSIZE, j * TSIZE, false));
					tiles[i][j] = Resources.emptyTile;
				} else if (tiles[i][j] == Resources.platformTileD) {
					add(new StaticPlatform(this, i * TSIZE, j * TSIZE, true));
					tiles[i][j] = Resources.emptyTile;
				}
			}
		}
	}

	/** Updates the stored mouse position to the position of the mouse on the screen. */
	public void updateMousePos() {
		mouseX = game.getMouseX();
		mouseY = game.getMouseY();
	}

	/** Reads notes and interprets them. */
	private void readNotes() {
		ArrayList<Door> doors = new ArrayList<Door>();

		// collectibles
		for (Note note : notes) {
			// IDs are consecutive over collectible notes only, in note order, so reordering notes
			// changes them.
			Collectible c = Collectible.makeCollectible(this, note.msg, note.x, note.y, nextCollectibleID);
			if (c != null) {
				add(c);
				nextCollectibleID++;
			} else {
				// may be a tag
				// may also be a different type of note
				String[] pair = Note.parsePair(note.msg);
				if (pair != null) {
					if (pair[0].equals("door")) {
						// door
						boolean invisible = false;
						if (pair[1].startsWith("invisible:")) {
							invisible = true;
							// The "invisible:" prefix is removed before the door target is stored.
							// Such doors get no image.
							pair[1] = pair[1].substring("invisible:".length());
						}
						doors.add(new Door(pair[1], note.x, note.y, false));
						if (!invisible) {
							// Centres the door image on the tile horizontally and puts its bottom
							// one pixel below the tile bottom.
							add(new PermanentImage(Resources.doorImg, note.x * TSIZE + TSIZE / 2 - Resources.doorImg.getWidth() / 2,
									note.y * TSIZE + TSIZE - Resources.doorImg.getHeight() + 1));
						}
					} else if (pair[0].equals("caption")) {
						this.caption = pair[1];
					} else if (pair[0].equals("enemy")) {
						add(StandardEnemy.makeEnemy(this, note.x, note.y, pair[1]));
					} else if (pair[0].equals("text")) {
						texts.add(new Note(pair[1], note.x, note.y));
					} else if (pair[0].equals("tag") || pair[0].equals("label")) {
						// A repeated tag name replaces the earlier location.
						tags.put(pair[1], new Point(note.x, note.y));
					} else if (pair[0].equals("lever")) {
						Lever lever = new Lever(this, pair[1], note.x, note.y, false);
						add(lever);
					} else if (pair[0].equals("image")) {
						add(PermanentImage.makeImage(pair[1], note.x, note.y));
					}
				}
			}
		}

		// platforms, local doors, teleports, bosses and the end marker
		for (Note note : notes) {
			String[] pair = Note.parsePair(note.msg);
			if (pair == null) {
				if (note.msg.equals("end")) {
					isEnd = true;
					// The end note needs a "lightstart" tag. Tags are all collected in the first
					// pass, so note order within the list does not matter.
					Point p = getTag("lightstart");
					lightStart = p.x * TSIZE;
					lightEnd = note.x * TSIZE;
				}
			} else {
				if (pair[0].equals("platform")) {
					// moving platform
					add(MovingPlatform.makePlatform(this, note.x, note.y, pair[1]));
				} else if (pair[0].equals("localdoor")) {
					doors.add(new Door(pair[1], note.x, note.y, true));
					add(new PermanentImage(Resources.doorImg, note.x * TSIZE + TSIZE / 2 - Resources.doorImg.getWidth() / 2,
							note.y * TSIZE + TSIZE - Resources.doorImg.getHeight() + 1));

					// The target tag must exist; it was registered in the first pass.
					if (getTag(pair[1]) == null) {
						throw new RuntimeException();
					}
				} else if (pair[0].equals("teleport")) {
					if (getTag(pair[1]) == null) {
						throw new RuntimeException("No tag exists with name " + pair[1]);
					}
				} else if (pair[0].equals("boss")) {
					add(BossFightManager.make(this, pair[1], note.x, note.y));
				}
			}
		}

		// spawns
		for (Note note : notes) {
			String s = note.msg;
			// Spawn notes cast the manager to CloneBossFight. A boss note must have created that
			// manager in the previous pass, which is why spawns are read last.
			if (s.equals("spawn")) {
				((CloneBossFight) manager).addSpawnPoint(note.x, note.y);
			}
		}

		this.doors = doors.toArray(new Door[0]);
	}

	/** Initialize the array of all static environment lines. */
	private void initLines() {
		boolean[][] done;

		// left surfaces
		done = new boolean[tileWidth][tileHeight];
		for (boolean[] arr : done) {
			Arrays.fill(arr, false);
		}
		for (int i = 0; i < tileWidth; i++) {
			for (int j = 0; j < tileHeight; j++) {
				// Merges a vertical run of solid tiles with a non-solid left neighbour into one
				// line. For example, tiles (i, 2..4) give a line from (i*48, 96) to (i*48, 240). A
				// solid tile whose left side is covered gives a point line, which is dropped.
				if (!done[i][j] && tiles[i][j].isSolid()) {
					int k = j;
					while (k < tileHeight && !isSolidLeft(i, k) && tiles[i][k].isSolid()) {
						done[i][k++] = true;
					}

					registerStaticEnvironmentLine(new Line(toPixels(i), toPixels(j), toPixels(i), toPixels(k)));
				}
			}
		}

		// right surfaces
		done = new boolean[tileWidth][tileHeight];
		for (boolean[] arr : done) {
			Arrays.fill(arr, false);
		}
		for (int i = 0; i < tileWidth; i++) {
			for (int j = 0; j < tileHeight; j++) {
				if (!done[i][j] && tiles[i][j].isSolid()) {
					int k = j;
					while (k < tileHeight && !isSolidRight(i, k) && tiles[i][k].isSolid()) {
						done[i][k++] = true;
					}

					registerStaticEnvironmentLine(new Line(toPixels(i + 1), toPixels(j), toPixels(i + 1), toPixels(k)));
				}
			}
		}

		// top surfaces
		done = new boolean[tileWidth][tileHeight];
		for (boolean[] arr : done) {
			Arrays.fill(arr, false);
		}
		for (int i = 0; i < tileWidth; i++) {
			for (int j = 0; j < tileHeight; j++) {
				if (!done[i][j] && tiles[i][j].isSolid()) {
					int k = i;
					while (k < tileWidth && !isSolidTop(k, j) && tiles[k][j].isSolid()) {
						done[k++][j] = true;
					}

					registerStaticEnvironmentLine(new Line(toPixels(i), toPixels(j), toPixels(k), toPixels(j)));
				}
			}
		}

		// bottom surfaces
		done = new boolean[tileWidth][tileHeight];
		for (boolean[] arr : done) {
			Arrays.fill(arr, false);
		}
		for (int i = 0; i < tileWidth; i++) {
			for (int j = 0; j < tileHeight; j++) {
				if (!done[i][j] && tiles[i][j].isSolid()) {
					int k = i;
					while (k < tileWidth && !isSolidBottom(k, j) && tiles[k][j].isSolid()) {
						done[k++][j] = true;
					}

					registerStaticEnvironmentLine(new Line(toPixels(i), toPixels(j + 1), toPixels(k), toPixels(j + 1)));
				}
			}
		}
	}

	/** Initialize the array of tile images. */
	private void initImages() {
		for (int i = 0; i < tileWidth; i++) {
			for (int j = 0; j < tileHeight; j++) {
				images[i][j] = tiles[i][j].getImage(new Tile.AdjInfo(
						looksSolidLeft(i, j),
						looksSolidRight(i, j),
						looksSolidTop(i, j),
						looksSolidBottom(i, j)));
			}
		}
	}

	/**
	 * Returns the name of this map.
	 * 
	 * @return the name of this map
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns this area's notes.
	 * 
	 * @return the notes
	 */
	public Note[] getNotes() {
		return notes;
	}

	/**
	 * Returns this area's doors.
	 * 
	 * @return the doors
	 */
	public Door[] getDoors() {
		return doors;
	}

	/**
	 * Returns the location of a tag with the given name.
	 * 
	 * @param id the name of the tag
	 * @return its location, or null if no such tag exists
	 */
	public Point getTag(String id) {
		return tags.get(id);
	}

	/**
	 * Returns whether the left side of the tile at (x, y) is solid.
	 * 
	 * @param x the x coordinate
	 * @param y the y coordinate
	 * @return true if the left side of that tile is solid
	 */
	private boolean isSolidLeft(int x, int y) {
		// The map edge counts as solid, so no surface line is made along the outer border.
		if (x == 0) return true;
		return tiles[x - 1][y].isSolid();
	}

	/**
	 * Returns whether the right side of the tile at (x, y) is solid.
	 * 
	 * @param x the x coordinate
	 * @param y the y coordinate
	 * @return true if the right side of that tile is solid
	 */
	private boolean isSolidRight(int x, int y) {
		if (x == tileWidth - 1) return true;
		return tiles[x + 1][y].isSolid();
	}

	/**
	 * Returns whether the top side of the tile at (x, y) is solid.
	 * 
	 * @param x the x coordinate
	 * @param y the y coordinate
	 * @return true if the top side of that tile is solid
	 */
	private boolean isSolidTop(int x, int y) {
		if (y == 0) return true;
		return tiles[x][y - 1].isSolid();
	}

	/**
	 * Returns whether the bottom side of the tile at (x, y) is solid.
	 * 
	 * @param x the x coordinate
	 * @param y the y coordinate
	 * @return true if the bottom of that tile is solid
	 */
	private boolean isSolidBottom(int x, int y) {
		if (y == tileHeight - 1) return true;
		return tiles[x][y + 1].isSolid();
	}

	/**
	 * Returns whether the left side of the tile at (x, y) looks solid.
	 * 
	 * @param x the x coordinate
	 * @param y the y coordinate
	 * @return true if the left side of that tile appears solid
	 */
	private boolean looksSolidLeft(int x, int y) {
		if (x == 0) return true;
		// Spike tiles count as solid for choosing images, but not for collision lines.
		if (!tiles[x - 1][y].isSolid() && tiles[x - 1][y] != Resources.leftSpikeTile) {
			return false;
		}
		return true;
	}

	/**
	 * Returns whether the right side of the tile at (x, y) looks solid.
	 * 
	 * @param x the x coordinate
	 * @param y the y coordinate
	 * @return true if the right side of that tile appears solid
	 */
	private boolean looksSolidRight(int x, int y) {
		if (x == tileWidth - 1) return true;
		if (!tiles[x + 1][y].isSolid() && tiles[x + 1][y] != Resources.rightSpikeTile) {
			return false;
		}
		return true;
	}

	/**
	 * Returns whether the top side of the tile at (x, y) looks solid.
	 * 
	 * @param x the x coordinate
	 * @param y the y coordinate
	 * @return true if the top side of that tile appears solid
	 */
	private boolean looksSolidTop(int x, int y) {
		if (y == 0) return true;
		if (!tiles[x][y - 1].isSolid() && tiles[x][y - 1] != Resources.upSpikeTile) {
			return false;
		}
		return true;
	}

	/**
	 * Returns whether the bottom side of the tile at (x, y) looks solid.
	 * 
	 * @param x the x coordinate
	 * @param y the y coordinate
	 * @return true if the bottom of that tile appears solid
	 */
	private boolean looksSolidBottom(int x, int y) {
		if (y == tileHeight - 1) return true;
		if (!tiles[x][y + 1].isSolid() && tiles[x][y + 1] != Resources.downSpikeTile) {
			return false;
		}
		return true;
	}

	/**
	 * Returns true if the given tile position is valid.
	 * 
	 * @param x the x coordinate
	 * @param y the y coordinate
	 * @return true if (x, y) is a valid tile position in this map
	 */
	public boolean isValidTilePosition(int x, int y) {
		return (x >= 0 && y >= 0 && x < tileWidth && y < tileHeight);
	}

	/**
	 * Converts a pixel value to an x tile value.
	 * 
	 * @param x the pixel value
	 * @return the x tile value
	 */
	public int toTiles(int x) {
		return x / TSIZE;
	}

	/**
	 * Returns the segment x coordinate of the point x.
	 * 
	 * @param x the x coordinate of the point
	 * @return the segment x coordinate
	 */
	private int pxToSegmentX(int x) {
		// Clamped into range. Integer division truncates toward zero, so small negative pixels map
		// to segment 0.
		int s = (x / TSIZE) / SEGMENT_SIZE;
		return Math.max(0, Math.min(s, segmentWidth - 1));
	}

	/**
	 * Returns the segment y coordinate of the point y.
	 * 
	 * @param y the y coordinate of the point
	 * @return the segment y coordinate
	 */
	private int pxToSegmentY(int y) {
		int s = (y / TSIZE) / SEGMENT_SIZE;
		return Math.max(0, Math.min(s, segmentHeight - 1));
	}

	/**
	 * Returns true if the given point is outside of the map bounds.
	 * 
	 * @param x the x coordinate
	 * @param y the y coordinate
	 * @return true if (x, y) is out of the map bounds
	 */
	public boolean isOutOfBounds(int x, int y) {
		// Negative y, above the map, is not treated as out of bounds.
		if (x < 0 || x > pxWidth || y > pxHeight) return true;
		return false;
	}

	/**
	 * Returns the note at the given tile coordinate.
	 * 
	 * @param x the x coordinate
	 * @param y the y coordinate
	 * @return the note at the given position, or null if there is none
	 */
	public Note getNoteAt(int x, int y) {
		for (Note note : notes) {
			// The first matching note wins if several share a tile.
			if (note.x == x && note.y == y) return note;
		}

		return null;
	}

	/**
	 * Returns an arraylist of notes touched by the given rect.
	 * 
	 * @param rect the rectangle
	 * @return an arraylist of notes intersecting with that rectangle
	 */
	public ArrayList<Note> getTouchedNotes(Rect rect) {
		ArrayList<Note> arr = new ArrayList<Note>();
		for (Note note : notes) {
			if (rect.intersects(new Rect(note.x * TSIZE, note.y * TSIZE, TSIZE, TSIZE))) {
				arr.add(note);
			}
		}
		return arr;
	}

	/**
	 * Returns an arraylist of tiles covered by the given rect.
	 * 
	 * @param rect the rectangle
	 * @return an arraylist of points in the map that intersect with that rectangle
	 */
	public ArrayList<Point> getTouchedTiles(Rect rect) {
		Point[] corners = rect.corners();
		int ax = toTiles(corners[0].x);
		// The - 1 makes the far edge exclusive: x = 0 with width 48 covers only tile 0. Off-map
		// tiles are filtered out.
		int bx = toTiles(corners[2].x - 1);
		int ay = toTiles(corners[0].y);
		int by = toTiles(corners[2].y - 1);
		ArrayList<Point> arr = new ArrayList<Point>();

		for (int i = ax; i <= bx; i++) {
			for (int j = ay; j <= by; j++) {
				if (isValidTilePosition(i, j)) {
					arr.add(new Point(i, j));
				}
			}
		}

		return arr;
	}

	/**
	 * Returns an arraylist of all segments that cover the given rect.
	 * 
	 * @param rect the rectangle
	 * @return an arraylist of segments that cover the rectangle
	 */
	private ArrayList<Point> getTouchedSegments(Rect rect) {
		Point[] corners = rect.corners();
		int ax = pxToSegmentX(corners[0].x);
		// Edges here are inclusive, unlike getTouchedTiles. An extra segment may be returned, and
		// the clamping keeps it in range.
		int bx = pxToSegmentX(corners[1].x);
		int ay = pxToSegmentY(corners[0].y);
		int by = pxToSegmentY(corners[3].y);
		ArrayList<Point> arr = new ArrayList<Point>();

		for (int i = ax; i <= bx; i++) {
			for (int j = ay; j <= by; j++) {
				arr.add(new Point(i, j));
			}
		}

		return arr;
	}

	/**
	 * Returns true if the given rectangle is in a valid position. (doesn't touch solid tiles)
	 * 
	 * @param rect the rectangle
	 * @return true if the rectangle is valid
	 */
	public boolean isValidPosition(Rect rect) {
		for (Point p : getTouchedTiles(rect)) {
			if (tiles[p.x][p.y].isSolid()) return false;
		}

		return true;
	}

	/**
	 * Draws the dark light mask to the context. Light affects the whole viewing area.
	 * 
	 * @param g the graphics context
	 * @param view the view rectangle
	 * @param lx the x coordinate of the light source
	 * @param ly the y coordinate of the light source
	 * @param lightAngle the angle that the light is direction
	 * @param coneAngle the width of the light cone (angle in radians)
	 */
	private void drawLightingMask(Graphics2D g, Rect view, int lx, int ly, double lightAngle, double coneAngle) {
		// A light outside the view leaves nothing lit, so the whole view is blackened.
		if (!view.contains(lx, ly)) {
			g.setColor(Color.black);
			g.fillRect(view.x, view.y, view.width, view.height);
			return;
		}

		double division = coneAngle / game.rays;
		// Snaps the aim angle down to a multiple of one ray spacing, so ray directions change only
		// in whole steps. With a 75 degree cone (about 1.309 rad) and 100 rays, the step is about
		// 0.0131 rad.
		lightAngle -= (lightAngle % division);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);

		// cone lines
		double ssin = Math.sin(lightAngle - coneAngle / 2);
		double scos = Math.cos(lightAngle - coneAngle / 2);
		double esin = Math.sin(lightAngle + coneAngle / 2);
		double ecos = Math.cos(lightAngle + coneAngle / 2);

		ArrayList<Line> baseLines = getSegmentLines(view);
		HashSet<Line> lines = new HashSet<Line>();
		for (Line line : baseLines) {
			if (line.touchesCone(lx, ly, scos, ssin, ecos, esin)) lines.add(line);
		}

		// intersecting lines
		ArrayList<Line> borders = new ArrayList<Line>();
		// View borders go into both sets, so every ray inside the view hits something. Then a is
		// the nearest wall or border hit and b is the border hit.
		for (Line line : view.lines()) {
			lines.add(line);
			borders.add(line);
		}

		final int fadeLength = 42;
		Point a, b;
		Point prevA = null;
		Point prevB = null;
		game.checkedLineCount = lines.size();

		for (int i = 0; i < game.rays; i++) {
			double t = (double) i / (game.rays - 1);
			double angle = lightAngle + coneAngle * t - coneAngle / 2;
			double cos = Math.cos(angle);
			double sin = Math.sin(angle);
			a = Utils.getClosestIntersection(lx, ly, cos, sin, lines);
			b = Utils.getClosestIntersection(lx, ly, cos, sin, borders);

			// Polygons are emitted only on the first and last rays, on every (rays / 80)-th ray,
			// or when the hit lies 80 px or more from the light. game.rays must be at least 80, or
			// the modulo divides by zero.
			if (i == game.rays - 1 || prevA == null || i % (game.rays / 80) == 0 || !(Utils.distance(lx, ly, a.x, a.y) < 80)) {
				if (prevA != null && !a.equals(b)) {
					// fill polygon
					Polygon poly = Utils.makePolygon(prevA, prevB, b, a);
					// The gradient runs from transparent at a to black fadeLength px towards b. At
					// a distance of 84 px, frac is 0.5. Closer than 42 px it clamps to 1.
					float frac = Math.min(1, (float) (fadeLength / a.distance(b)));
					g.setPaint(new LinearGradientPaint(a.x, a.y, b.x, b.y, new float[] { 0, frac }, new Color[] { new Color(0, 0, 0, 0), Color.black }));
					g.fill(poly);
				}

				prevA = a;
				prevB = b;
			}
		}

		// end
		double start = lightAngle + (coneAngle / 2 - 0.02);
		double end = lightAngle - (coneAngle / 2 - 0.02);
		Point s = Utils.getClosestIntersection(lx, ly, Math.cos(start), Math.sin(start), borders);
		Point e = Utils.getClosestIntersection(lx, ly, Math.cos(end), Math.sin(end), borders);
		Line sLine = Utils.getIntersectingLine(s, borders, 3);
		Line eLine = Utils.getIntersectingLine(e, borders, 3);
		int sLineI = borders.indexOf(sLine);
		int eLineI = borders.indexOf(eLine);

		ArrayList<Point> pts = new ArrayList<Point>();
		pts.add(new Point(lx, ly));
		pts.add(s);

		// add s point of sLine
		pts.add(sLine.endPoint());

		// add all corner points
		int i = 1;
		// Walks the view borders by index modulo 4 from the start border to the end border, adding
		// their corners. This relies on view.lines() giving four borders in order around the
		// rectangle. When both ends hit the same border, all three other borders are visited,
		// wrapping round the dark side of the cone.
		while ((i + sLineI) % 4 != eLineI) {
			Line line = borders.get((i + sLineI) % 4);
			pts.add(line.startPoint());
			pts.add(line.endPoint());
			i++;
		}

		// add e point of eLine
		pts.add(eLine.startPoint());

		// add endpoint at the end
		pts.add(e);

		// fill
		Polygon poly = Utils.makePolygon(pts.toArray(new Point[0]));
		Utils.antialias(g);
		g.setColor(Color.black);
		g.fill(poly);
	}

	/**
	 * Returns an arraylist containing all light-relevant lines in the given rect.
	 * 
	 * @param rect the rectangle to check in
	 * @return an arraylist of all lines that are in the given rectangle
	 */
	public ArrayList<Line> getSegmentLines(Rect rect) {
		ArrayList<Line> arr = new ArrayList<Line>();

		for (Point p : getTouchedSegments(rect)) {
			arr.addAll(segments[p.x][p.y]);
		}

		return arr;
	}

	/**
	 * Returns an arraylist containing all light-relevant lines in the given rect, including
	 * platform lines.
	 * 
	 * @param rect the rectangle to check in
	 * @return an arraylist of all lines that are in the given rectangle
	 */
	public ArrayList<Line> getSegmentPlatformLines(Rect rect) {
		ArrayList<Line> arr = getSegmentLines(rect);

		for (Platform p : platforms) {
			for (Line line : p.getRect().lines()) {
				arr.add(line);
			}
		}

		return arr;
	}

	public ArrayList<Line> getPlatformLines() {
		ArrayList<Line> arr = new ArrayList<Line>();

		for (Platform p : platforms) {
			for (Line line : p.getRect().lines()) {
				arr.add(line);
			}
		}

		return arr;
	}

	/**
	 * Returns an arraylist containing the top lines of all platforms.
	 * 
	 * @return an arraylist of all platform top lines
	 */
	public ArrayList<Line> getPlatformTopLines() {
		ArrayList<Line> arr = new ArrayList<Line>();

		for (Platform p : platforms) {
			arr.add(p.getRect().lines()[0]);
		}

		return arr;
	}

	/**
	 * Converts the tile coordinate x to a pixel coordinate.
	 * 
	 * @param x the tile coordinate
	 * @return the pixel coordinate
	 */
	public int toPixels(int x) {
		return x * TSIZE;
	}

	/**
	 * Adds a static line to this map. Lines must be either orthogonal or points.
	 * 
	 * @param line the line to add
	 */
	private void registerStaticEnvironmentLine(Line line) {
		// Point lines are ignored. A line is stored in every segment its bounding box covers. For
		// example, x = 0, y = 0..960 lands in segments (0, 0..2) of a 20-tall map.
		if (line.isPoint()) return;
		assert line.isOrthogonal();

		int x1 = pxToSegmentX(line.ax);
		int x2 = pxToSegmentX(line.bx);
		int y1 = pxToSegmentY(line.ay);
		int y2 = pxToSegmentY(line.by);

		int ax = Math.min(x1, x2);
		int bx = Math.max(x1, x2);
		int ay = Math.min(y1, y2);
		int by = Math.max(y1, y2);

		for (int i = ax; i <= bx; i++) {
			for (int j = ay; j <= by; j++) {
				segments[i][j].add(line);
			}
		}

		allLines.add(line);
	}

	/**
	 * Returns true if the given rectangle is standing on solid tiles or on the map's edge.
	 * 
	 * @param rect the rectangle
	 * @return true if the rectangle is standing on ground
	 */
	public boolean onSolidGround(Rect rect) {
		int ax = toTiles(rect.bottomLeftX());
		int bx = toTiles(rect.bottomRightX() - 1);
		int y = toTiles(rect.bottomLeftY());

		for (int x = ax; x <= bx; x++) {
			// Off-map tiles below the rectangle count as ground.
			if (!isValidTilePosition(x, y) || tiles[x][y].isSolid()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Checks for x movement.
	 * 
	 * @param rect the rectangle to move
	 * @param dx the change in x
	 * @return the x coordinate the rectangle can reach along dx without passing through a wall
	 */
	public int checkMoveX(Rect rect, int dx) {
		if (dx == 0) {
			return rect.x;
		}

		Rect moveRect;

		// Sweeps a rectangle over the distance to move, and each vertical line crossing it
		// shortens the sweep. For example, x = 100, width 20, dx = 30 with a wall at 135 gives x =
		// 115. A line found in two segments just shortens the sweep to the same value again.
		if (dx > 0) {
			moveRect = new Rect(rect.topRightX(), rect.topRightY(), dx, rect.height);
		} else {
			moveRect = new Rect(rect.topLeftX() + dx, rect.topLeftY(), -dx, rect.height);
		}

		ArrayList<Point> arr = getTouchedSegments(moveRect);
		for (Point p : arr) {
			for (Line cLine : segments[p.x][p.y]) {
				if (cLine.isVertical()) {
					if (cLine.intersects(moveRect)) {
						if (dx > 0) {
							moveRect = new Rect(moveRect.x, moveRect.y, cLine.ax - moveRect.x, moveRect.height);
						} else {
							// dx < 0
							moveRect = new Rect(cLine.ax, moveRect.y, rect.x - cLine.ax, moveRect.height);
						}
					}
				}
			}
		}

		if (dx > 0) {
			return moveRect.topRightX() - rect.width;
		} else {
			return moveRect.topLeftX();
		}
	}

	/**
	 * Checks for y movement.
	 * 
	 * @param rect the rectangle to move
	 * @param dy the change in y
	 * @return the y coordinate the rectangle can reach along dy without passing through a wall
	 * or, when moving down, a platform
	 */
	public int checkMoveY(Rect rect, int dy) {
		if (dy == 0) {
			return rect.y;
		}

		Rect moveRect;

		if (dy > 0) {
			moveRect = new Rect(rect.bottomLeftX(), rect.bottomLeftY(), rect.width, dy);
		} else {
			moveRect = new Rect(rect.topLeftX(), rect.topLeftY() + dy, rect.width, -dy);
		}

		ArrayList<Point> arr = getTouchedSegments(moveRect);
		for (Point p : arr) {
			for (Line cLine : segments[p.x][p.y]) {
				if (cLine.isHorizontal()) {
					if (cLine.intersects(moveRect)) {
						if (dy > 0) {
							moveRect = new Rect(moveRect.x, moveRect.y, moveRect.width, cLine.by - moveRect.y);
						} else {
							// dy < 0
							moveRect = new Rect(moveRect.x, cLine.by, moveRect.width, rect.y - cLine.by);
						}
					}
				}
			}
		}

		// Platforms only block downward movement, so they can be jumped through from below. The
		// inner dy < 0 branch never runs.
		if (dy > 0) {
			// platform downward movement
			for (Line cLine : getPlatformTopLines()) {
				if (cLine.isHorizontal()) {
					if (cLine.intersects(moveRect)) {
						if (dy > 0) {
							moveRect = new Rect(moveRect.x, moveRect.y, moveRect.width, cLine.by - moveRect.y);
						} else {
							// dy < 0
							moveRect = new Rect(moveRect.x, cLine.by, moveRect.width, rect.y - cLine.by);
						}
					}
				}
			}
		}

		if (dy > 0) {
			return moveRect.bottomLeftY() - rect.height;
		} else {
			return moveRect.topLeftY();
		}
	}

	/**
	 * Draws this map to the graphics context.
	 * 
	 * @param g the graphics context
	 * @param view the view rectangle
	 * @param targetTime the target time to compute rays for
	 * @param caption the caption to show, or null to use this map's caption
	 */
	public void draw(Graphics2D g, Rect view, int targetTime, String caption) {
		viewRect = view;
		if (caption == null) {
			caption = this.caption;
		}
		long time = System.currentTimeMillis();

		AffineTransform t = g.getTransform();
		g.translate(-view.x, -view.y);
		Point[] corners = view.corners();
		// One extra tile on the top and left, plus inclusive far indices, so partly visible tiles
		// at the view edges are drawn. The background is also drawn outside the map.
		int ax = toTiles(corners[0].x) - 1;
		int bx = toTiles(corners[2].x);
		int ay = toTiles(corners[0].y) - 1;
		int by = toTiles(corners[2].y);

		for (int x = ax; x <= bx; x++) {
			for (int y = ay; y <= by; y++) {
				g.drawImage(Resources.background, toPixels(x), toPixels(y), null);
			}
		}

		for (int x = ax; x <= bx; x++) {
			for (int y = ay; y <= by; y++) {
				if (isValidTilePosition(x, y)) {
					g.drawImage(images[x][y], toPixels(x), toPixels(y), null);
				}
			}
		}

		// draw any text
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 11));
		g.getFontMetrics();
		g.setColor(Color.white);
		for (Note text : texts) {
			Utils.drawCentred(g, text.msg, text.x * TSIZE + TSIZE / 2, text.y * TSIZE + TSIZE / 2);
		}

		// draw drawables
		for (DrawListener d : drawListeners) {
			// The manager is skipped here and drawn after the lighting, so its drawing is not
			// darkened by the mask.
			if (d != manager) {
				d.draw(g);
			}
		}

		// draw lighting
		Object value = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
		if (manager.getLightingType() == LightingType.FLASHLIGHT) {
			if (drawMask) {
				drawLightingMask(g, view, player.getCenterX(), player.getCenterY(),
						Math.atan2(mouseY + view.y - player.getCenterY(), mouseX + view.x - player.getCenterX()),
						Math.toRadians(LIGHT_CONE_ANGLE));
			}
		} else if (manager.getLightingType() == LightingType.NONE) {
			g.setColor(Color.black);
			g.fillRect(view.x, view.y, view.width, view.height);
		}
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, value);

		if (manager instanceof DrawListener) {
			((DrawListener) manager).draw(g);
		}

		// draw borders if necessary
		if (isCinematic()) {
			int size = 100;
			Utils.drawBorders(g, viewRect, new Rect(view.x, view.y + size, view.width, view.height - 2 * size));
		}
		// Transform restored here so the caption and message are drawn in screen coordinates.
		g.setTransform(t);

		// draw caption if necessary
		if (caption != null) {
			int h = Resources.fontHeight + 4;
			g.setColor(Color.black);
			g.fillRect(0, view.height - h, view.width, h);
			Resources.drawStringWhite(g, caption, view.width / 2, view.height - h / 2, true, true);
		}

		// display any messages, if necessary
		if (messageTime > 0) {
			g.drawImage(message, (view.width - message.getWidth()) / 2,
					(view.height - message.getHeight()) / 2, null);
		}

		// target time stuff
		time = System.currentTimeMillis() - time;
		game.times.add(time);
		if (game.times.size() >= 120) {
			// sum the last 120 frame times
			long total = 0;
			for (int i = 0; i < 120; i++) {
				total += game.times.get(game.times.size() - i - 1);
			}

			// increase/decrease ray count if necessary
			int r = MIN_RAYS;
			// Scales the average frame time linearly with ray count. For example, 1200 ms over 120
			// frames at 200 rays is 10 ms per frame, so 300 rays is estimated at 15 ms. The count
			// steps by 100, up to MAX_RAYS, while the next count's estimate fits targetTime.
			while (r < MAX_RAYS && total * (r + 100) / game.rays / 120 <= targetTime) {
				r += 100;
			}

			game.rays = r;

			// reset times array
			game.times.clear();
		}

		// getView returns null outside draw.
		viewRect = null;
	}

	/**
	 * Returns the view rectangle. Assumes that the map is currently being drawn (draw is in
	 * progress). Calling this method at any other time is unsupported behaviour.
	 * 
	 * @return the current view rectangle
	 */
	public Rect getView() {
		return viewRect;
	}

	/** Run frame listeners (updates) and clean up destroyed objects. */
	public void nextFrame() {
		// A dead player clears any message, and no listeners run.
		if (game.isPlayerDead()) {
			messageTime = 0;
			return;
		}

		// While a message shows, the whole room is paused.
		if (messageTime > 0) {
			messageTime--;
			return;
		}

		if (Main.DEBUG) {
			if (game.isKeyJustPressed(KeyEvent.VK_F)) {
				drawMask = !drawMask;
			}
		}

		mouseX = game.getMouseX();
		mouseY = game.getMouseY();

		// Pruning comes after all listeners have run, so nothing is removed from a bag while it is
		// being iterated.
		for (FrameListener f : frameListeners) {
			f.nextFrame();
		}

		// check for dead objects
		Utils.prune(frameListeners);
		Utils.prune(drawListeners);
		Utils.prune(enemies);
		Utils.prune(collectibles);
		Utils.prune(platforms);
		Utils.prune(objects);
	}

	/**
	 * Creates and returns an array of copies of objects currently in this map.
	 * 
	 * @return an array of all objects in this map
	 */
	public ArrayList<Prunable> getCopies() {
		ArrayList<Prunable> o = new ArrayList<Prunable>();
		// Objects that are not Copyable are shared between the map and the returned list, not
		// duplicated.
		for (Prunable x : objects) {
			if (x instanceof Copyable) {
				o.add(((Copyable) x).copy());
			} else {
				o.add(x);
			}
		}
		return o;
	}

	/**
	 * Sets the objects in the map to the given array.
	 * 
	 * @param newObjects the new set of objects
	 */
	public void setObjects(Iterable<Prunable> newObjects) {
		objects.clear();
		enemies.clear();
		collectibles.clear();
		drawListeners.clear();
		frameListeners.clear();
		platforms.clear();
		leverMap.clear();
		// manager is not reset. It keeps its previous value unless newObjects contains a
		// BossFightManager.
		player = null;
		evilPlayer = null;

		for (Prunable x : newObjects) {
			add(x);
		}
	}

	/**
	 * Adds an object to the map. If the object is a FrameListener or DrawListener, it is also added
	 * to the frame listeners or draw listeners respectively.
	 * 
	 * @param o the object to add
	 */
	public void add(Prunable o) {
		if (o == null) {
			throw new IllegalArgumentException();
		}

		// One object may be added to several collections. For player, evilPlayer and manager the
		// last one added wins, and a later lever with the same ID replaces the earlier one in the
		// map.
		objects.add(o);
		if (o instanceof FrameListener) frameListeners.add((FrameListener) o);
		if (o instanceof DrawListener) drawListeners.add((DrawListener) o);
		if (o instanceof Enemy) enemies.add((Enemy) o);
		if (o instanceof Collectible) {
			collectibles.add((Collectible) o);
		}
		if (o instanceof Platform) {
			platforms.add((Platform) o);
		}
		if (o instanceof Lever) {
			leverMap.put(((Lever) o).getID(), (Lever) o);
		}
		if (o instanceof Player) player = (Player) o;
		if (o instanceof EvilPlayer) evilPlayer = (EvilPlayer) o;
		if (o instanceof BossFightManager) manager = (BossFightManager) o;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Uses the same fields as equals: name and tile dimensions only.
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + tileHeight;
		result = prime * result + tileWidth;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		Map other = (Map) obj;
		if (name == null) {
			if (other.name != null) return false;
		} else if (!name.equals(other.name)) return false;
		if (tileHeight != other.tileHeight) return false;
		if (tileWidth != other.tileWidth) return false;
		return true;
	}

	/**
	 * Returns the tile at the given position.
	 * 
	 * @param x the x coordinate
	 * @param y the y coordinate
	 * @return the tile at (x, y)
	 */
	public Tile getTileAt(int x, int y) {
		return tiles[x][y];
	}

	/**
	 * Returns the image at the given coordinate.
	 * 
	 * @param x the x coordinate
	 * @param y the y coordinate
	 * @return the image at (x, y)
	 */
	public BufferedImage getImageAt(int x, int y) {
		return images[x][y];
	}

	/**
	 * Returns the enemies in this map.
	 * 
	 * @return the enemies in this map.
	 */
	public Iterable<Enemy> getEnemies() {
		return enemies;
	}

	/**
	 * Returns the platforms in this map.
	 * 
	 * @return the platforms in this map
	 */
	public Iterable<Platform> getPlatforms() {
		return platforms;
	}

	/**
	 * Returns the collectibles in this map.
	 * 
	 * @return the collectibles in this map
	 */
	public Iterable<Collectible> getCollectibles() {
		return collectibles;
	}

	/**
	 * Returns the lever with the given ID.
	 * 
	 * @param id the ID of the lever
	 * @return the lever with that ID
	 */
	public Lever getLever(String id) {
		return leverMap.get(id);
	}

	/**
	 * Sets the message to display.
	 * 
	 * @param img the image to display
	 */
	public void setMessage(BufferedImage img) {
		message = img;
		messageTime = MESSAGE_STAY_TIME;
	}

	/**
	 * Sets the message to display from a String array.
	 * 
	 * @param msgs the messages
	 */
	public void setMessage(String... msgs) {
		final int margin = 5;

		// find width and height
		int w = 0;
		for (String s : msgs) {
			w = Math.max(w, s.length() * Resources.fontWidth + 2 * margin);
		}
		int h = msgs.length * Resources.fontHeight + 2 * margin;

		BufferedImage img = Utils.makeImage(w, h);
		Graphics2D g = img.createGraphics();
		g.setColor(Game.BACKGROUND_COLOR);
		g.fillRect(0, 0, w, h);

		for (int i = 0; i < msgs.length; i++) {
			// Line i is centred at h/2 + (2i - n) * fontHeight / 2, spreading n lines around the
			// image centre.
			Resources.drawStringWhite(g, msgs[i], w / 2, h / 2 + (i * 2 - msgs.length) * Resources.fontHeight / 2, true, false);
		}

		g.setColor(Game.HIGHLIGHT_COLOR);
		g.drawRect(0, 0, w - 1, h - 1);

		g.dispose();

		setMessage(img);
		// Each extra line adds 40 ticks; for example, three lines stay for 100 + 80 = 180 ticks.
		messageTime += (msgs.length - 1) * 40;
	}

	/**
	 * Returns true if the player can move within this map.
	 * 
	 * @return whether the player can move
	 */
	public boolean playerCanMove() {
		return manager.playerCanMove();
	}

	/**
	 * Returns true if the player can exit this map.
	 * 
	 * @return whether the player can exit
	 */
	public boolean playerCanExit() {
		return manager.canExitRoom();
	}

	/**
	 * Returns true if the player should see cinematic-style borders.
	 * 
	 * @return true if this room is cinematic
	 */
	public boolean isCinematic() {
		return manager.isCinematic();
	}

	/**
	 * Returns the boss fight manager.
	 * 
	 * @return the boss fight manager
	 */
	public BossFightManager getManager() {
		return manager;
	}

	/**
	 * Returns true if the given line is unblocked.
	 * 
	 * @param l the line to check
	 * @return true if l intersects no other solid lines
	 */
	public boolean isLineUnblocked(Line l) {
		// Only static tile lines are checked; platforms are ignored.
		for (Line o : allLines) {
			if (l.intersects(o)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the current boss health.
	 * 
	 * @return the boss health
	 */
	public double getBossHealth() {
		return manager.getBossHealth();
	}

	/**
	 * Returns the current number of objects in this room.
	 * 
	 * @return the current object count
	 */
	public int getObjectCount() {
		return objects.size();
	}

	/**
	 * Returns the boss's current ammo count.
	 * 
	 * @return the boss ammo
	 */
	public int getBossAmmo() {
		return manager.getBossAmmo();
	}

	/**
	 * Returns true if the game is completed.
	 * 
	 * @return whether the game is completed
	 */
	public boolean hasWonGame() {
		// Won once the player passes lightEnd, the point where the light is full.
		if (isEnd && player.getX() > lightEnd) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the light amount. If nothing special is happening, the light amount is zero.
	 * 
	 * @return the amount of light, between 0 and 1 inclusive
	 */
	public float getLightAmount() {
		if (!isEnd) return 0;
		// Fraction of the way from lightStart to lightEnd, clamped to 0..1. For example, start
		// 480, end 960 and player x 720 gives 0.5.
		float ans = (float) (player.getX() - lightStart) / (lightEnd - lightStart);
		ans = Math.max(ans, 0);
		ans = Math.min(ans, 1);
		return ans;
	}
}
