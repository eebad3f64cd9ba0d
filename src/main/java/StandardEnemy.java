/*
 * Moves an enemy around a closed loop of tiles, built once from the map's direction notes, and
 * interpolates its pixel position from a frame counter. nextFrame advances the counter and damages
 * the player on pixel overlap, and draw paints the current animation image. hit marks the enemy
 * dead and spawns an explosion, after which canPrune reports it for removal. Copies share the path
 * list and keep the same frame.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

public class StandardEnemy implements DrawListener, FrameListener, Copyable, Enemy {

	public static final String BAT = "bat";

	public static final int LEFT = 1;
	public static final int RIGHT = 2;
	public static final int UP = 3;
	public static final int DOWN = 4;

	private final Map map;
	private int frame = 0;
	/**
	 * Tile coordinates of the loop in walking order; the start square appears once, and the last
	 * square leads back to it.
	 */
	private ArrayList<Point> squares;
	private final BufferedImage[][] spriteSheet;
	private final int animationFrames;
	private final int framesPerSquare;
	private boolean dead = false;

	public StandardEnemy(Map map, int x, int y, int dir, BufferedImage[][] spriteSheet, int animationFrames, int framesPerSquare) {
		this.map = map;
		this.spriteSheet = spriteSheet;
		this.animationFrames = animationFrames;
		this.framesPerSquare = framesPerSquare;
		initPath(x, y, dir);
	}

	/**
	 * Shares the squares list with the original rather than copying it; the list is built only by
	 * initPath, which runs only in the public constructor.
	 */
	private StandardEnemy(StandardEnemy other) {
		this.map = other.map;
		this.spriteSheet = other.spriteSheet;
		this.animationFrames = other.animationFrames;
		this.framesPerSquare = other.framesPerSquare;
		this.dead = other.dead;
		this.squares = other.squares;
		this.frame = other.frame;
	}

	@Override
	public StandardEnemy copy() {
		return new StandardEnemy(this);
	}

	/**
	 * Walks one tile per step, turns at goleft, goright, goup or godown notes, and stops on
	 * reaching the start again with the starting direction. Example: start at (5,5) facing RIGHT,
	 * with notes godown at (7,5), goleft at (7,7), goup at (5,7) and goright at (5,5), gives eight
	 * squares from (5,5) to (5,6). Leaving the valid tiles or exceeding 10000 squares throws.
	 */
	private void initPath(int x, int y, int dir) {

		squares = new ArrayList<>();

		final int originalX = x;
		final int originalY = y;
		int dx = getDX(dir);
		int dy = getDY(dir);
		final int originalDX = dx;
		final int originalDY = dy;

		do {
			squares.add(new Point(x, y));
			x += dx;
			y += dy;
			if (!map.isValidTilePosition(x, y)) {
				throw new RuntimeException("Cannot construct closed path");
			} else if (squares.size() > 10000) {
				throw new RuntimeException("Path too long");
			} else {
				Note note = map.getNoteAt(x, y);
				if (note != null) {
					if (note.msg.equals("goleft")) {
						dx = -1;
						dy = 0;
					}
					if (note.msg.equals("goright")) {
						dx = 1;
						dy = 0;
					}
					if (note.msg.equals("goup")) {
						dx = 0;
						dy = -1;
					}
					if (note.msg.equals("godown")) {
						dx = 0;
						dy = 1;
					}
				}
			}
		} while (x != originalX || y != originalY || dx != originalDX || dy != originalDY);
	}

	private static int getDX(int dir) {
		if (dir == LEFT) {
			return -1;
		} else if (dir == RIGHT) {
			return 1;
		} else {
			return 0;
		}
	}

	private static int getDY(int dir) {
		if (dir == UP) {
			return -1;
		} else if (dir == DOWN) {
			return 1;
		} else {
			return 0;
		}
	}

	@Override
	public boolean canPrune() {
		return dead;
	}

	/**
	 * animationFrames is the number of ticks each image is shown; for the bat, 14 ticks per image
	 * over 4 cells repeats every 56 ticks.
	 */
	private BufferedImage getSprite() {
		return spriteSheet[(frame / animationFrames) % spriteSheet.length][0];
	}

	@Override
	public Rect getRect() {
		BufferedImage sprite = getSprite();
		Point pos = getPos();
		return new Rect(pos.x - sprite.getWidth() / 2, pos.y - sprite.getHeight() / 2, sprite.getWidth(), sprite.getHeight());
	}

	@Override
	public void hit() {
		dead = true;
		Point pos = getPos();
		Particle.makeExplosion(map, Color.RED, 20, pos.x, pos.y, -0.5 * Math.PI, 4.0);
	}

	public int getX() {
		return getPos().x - getSprite().getWidth() / 2;
	}

	public int getY() {
		return getPos().y - getSprite().getHeight() / 2;
	}

	@Override
	public void draw(Graphics2D g) {
		if (dead) return;
		g.drawImage(getSprite(), getX(), getY(), null);
	}

	@Override
	public void nextFrame() {
		if (dead) return;
		frame++;
		// This check runs every frame, so damagePlayer is called on each frame the sprites
		// overlap.
		if (Utils.imageIntersects(getSprite(), map.player.getSprite(), new Point(getX(), getY()), new Point(map.player.getX(), map.player.getY()))) {
			map.game.damagePlayer();
		}
	}

	// Centre point, interpolated between the current and next square of the path (48px tiles).
	private Point getPos() {
		// The modulo wraps the loop, so the last square moves back to the first. Example with
		// framesPerSquare 45 and 8 squares: frame 100 gives square 2, next 3 and t = 10/45, about
		// 0.22 of a tile along.
		int sqr = (frame / framesPerSquare) % squares.size();
		int next = (sqr + 1) % squares.size();
		Point from = squares.get(sqr);
		Point to = squares.get(next);
		double t = (double) (frame % framesPerSquare) / framesPerSquare;
		return new Point(from.x * Game.TSIZE + (int) ((to.x - from.x) * t * Game.TSIZE) + Game.TSIZE / 2,
				from.y * Game.TSIZE + (int) ((to.y - from.y) * t * Game.TSIZE) + Game.TSIZE / 2);
	}

	/**
	 * id is a colon-separated word list: "bat" moves left and "bat:up" starts moving up. Words
	 * after the second are ignored, and any other first word throws.
	 */
	public static StandardEnemy makeEnemy(final Map map, final int x, final int y, final String id) {

		final String[] words = id.split(":");

		if (words[0].equals(BAT)) {
			final int dir;
			if (words.length > 1) {
				dir = getDirForString(words[1]);
			} else {
				dir = LEFT;
			}
			return new StandardEnemy(map, x, y, dir, Resources.batSheet, 14, 45);
		}

		throw new RuntimeException("Unrecognized enemy: " + id);

	}

	private static int getDirForString(String s) {
		if (s.equals("left")) {
			return LEFT;
		} else if (s.equals("right")) {
			return RIGHT;
		} else if (s.equals("up")) {
			return UP;
		} else if (s.equals("down")) {
			return DOWN;
		}
		throw new RuntimeException("Unrecognized direction: " + s);
	}

    @Override
    public SplashInfo getSplashInfo() {
        return null;
    }

}
