/*
 * Simulates the player each frame: reads keys, lands on ground or platforms, updates velocity from
 * walking, friction and gravity, and moves through the map's collision checks. It then handles
 * falling out of bounds, doors, deadly tiles, collectibles and note triggers. Position and
 * velocity are pixel doubles, while collision and drawing use truncated ints. setPosition,
 * setPixelPosition or read must run first, since they create the camera.
 */
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class Player implements FrameListener, PriorityDrawListener, Copyable {
	private static final int WIDTH = Resources.girlForward.getWidth(), HEIGHT = Resources.girlForward.getHeight();
	private static final double
		WALK_SPEED = 2.1,
		WALK_ACCEL = 0.14;
	private static final int JUMP_HEIGHT = 115;
	/**
	 * JUMP_SPEED = sqrt(2*h*g) is the launch speed that rises exactly JUMP_HEIGHT pixels under
	 * GRAVITY alone, which holds while jump is held; the boosts below use the same formula.
	 */
	private static final double
		GRAVITY = 0.09,
		BONUS_GRAVITY = 0.1,
		JUMP_SPEED = Math.sqrt(2 * JUMP_HEIGHT * GRAVITY);
	private static final int DAMAGE_BOOST_HEIGHT = 90;
	private static final double
		DAMAGE_BOOST_SPEED = Math.sqrt(2 * DAMAGE_BOOST_HEIGHT * GRAVITY);
	private static final double
		BULLET_BOOST_SPEED = Math.sqrt(2 * 60 * GRAVITY);
	
	private static final int
		DARK_TIME = 150,
		RESTART_TIME = 270;
	
	
	
	private final Map map;
	private double x, y, xVel, yVel;
	private boolean onGround = false;
	private BufferedImage sprite = Resources.girlForward;
	private boolean positionWasSet = false;
	private boolean wantsJump = false;
	private boolean hasDoubleJumped = false;
	
	private Point camera;
	/**
	 * Limits platform carrying to one move per frame; cleared at the start of nextFrame.
	 */
	private boolean wasMovedByPlatform = false;
	
	private int oobTimer = 0;
	
	public Player(Map map) {
		this.map = map;
		map.add(this);
	}
	private Player(Player p) {
		this.map = p.map;
		
		this.x = p.x;
		this.y = p.y;
		this.xVel = p.xVel;
		this.yVel = p.yVel;
		this.onGround = p.onGround;
		this.sprite = p.sprite;
		this.positionWasSet = p.positionWasSet;
		this.wantsJump = p.wantsJump;
		// Copied because move and updateCamera change the camera in place; copying before the
		// camera exists throws.
		this.camera = new Point(p.camera);
		this.wasMovedByPlatform = p.wasMovedByPlatform;
		this.oobTimer = p.oobTimer;
		this.hasDoubleJumped = p.hasDoubleJumped;
	}
	public void write(DataOutput out) throws IOException {
		out.writeDouble(x);
		out.writeDouble(y);
		out.writeDouble(xVel);
		out.writeDouble(yVel);
		out.writeBoolean(onGround);
		out.writeBoolean(positionWasSet);
		out.writeBoolean(wasMovedByPlatform);
		out.writeInt(oobTimer);
		out.writeBoolean(hasDoubleJumped);
	}
	public void read(DataInput in) throws IOException {
		x = in.readDouble();
		y = in.readDouble();
		xVel = in.readDouble();
		yVel = in.readDouble();
		onGround = in.readBoolean();
		positionWasSet = in.readBoolean();
		wasMovedByPlatform = in.readBoolean();
		oobTimer = in.readInt();
		hasDoubleJumped = in.readBoolean();
		
		// Camera and sprite are not stored, so the camera is recentred and no buffered jump
		// survives loading.
		centerCamera();
		wantsJump = false;
	}
	
	public void movePlatform(double dx, double dy) {
		if(wasMovedByPlatform)
			return;
		wasMovedByPlatform = true;
		
		move(dx, dy);
	}
	
	public void move(double dx, double dy) {
		// A move into an invalid spot is dropped whole, not shortened.
		if(!map.isValidPosition(new Rect((int)(x + dx), (int)(y + dy), WIDTH, HEIGHT)))
			return;
		
		int oldX = (int)x, oldY = (int)y;
		
		x += dx;
		y += dy;
		
		// The camera shifts by the whole-pixel change, e.g. x 10.7 plus 0.5 gives 11.2 and moves
		// it 1, keeping the view in step with teleports and platform rides.
		camera.x += (int)x - oldX;
		camera.y += (int)y - oldY;
	}
	
	public void setPosition(Point p) {
		x = p.x*Game.TSIZE + Game.TSIZE/2 - WIDTH / 2;
		y = p.y*Game.TSIZE + Game.TSIZE - HEIGHT;
		onSetPosition();
	}
	public void setPixelPosition(int x, int y) {
		this.x = x;
		this.y = y;
		onSetPosition();
	}
	private void onSetPosition() {
		positionWasSet = true;
		centerCamera();
		yVel = 0;
		xVel = 0;
		onGround = false;
		wantsJump = false;
	}
	private void centerCamera() {
		camera = new Point((int)x + WIDTH / 2, (int)y + HEIGHT / 2);
	}
	public int getCameraX() {
		return camera.x;
	}
	public int getCameraY() {
		return camera.y;
	}
	public Rect getCamera(int w, int h) {
		return new Rect(camera.x - w/2, camera.y - h/2, w, h);
	}
	public Player copy() {
		return new Player(this);
	}
	
	@Override
	public void nextFrame() {
		assert positionWasSet;
		
		wasMovedByPlatform = false;
		
		// Buffers a jump press; it is spent by a ground jump or cleared when the position is
		// reset.
		if(map.game.isKeyJustPressed(Keys.jump()))
			wantsJump = true;
		
		if(map.game.isKeyPressed(Keys.lookUp()) || map.game.isKeyPressed(Keys.lookDown()))
			sprite = Resources.girlForward;
		
		if(map.evilPlayer != null && !map.evilPlayer.isAmmoSpawning())
			map.evilPlayer.setTargets(new Point((getCenterX() / Game.TSIZE), getCenterY() / Game.TSIZE));
		
		Rect rect = getRect();
		
		boolean onPlatform = false;
		
		// Platforms are only landed on while not rising; zeroing yVel lets onGround become true
		// below.
		if(yVel >= 0) {
			for(Platform p : map.getPlatforms())
				if(p.isPlayerStandingOn(this)) {
					onPlatform = true;
					yVel = 0;
				}
		}
		
		boolean wasOnGround = onGround;
		// Truncation makes any yVel between -1 and 1 count as resting.
		onGround = (int)yVel == 0 && (this.map.onSolidGround(rect) || onPlatform);
		if(onGround && !wasOnGround)
			Resources.playSound(Resources.jumpLandSound);
		
		if(onGround)
			hasDoubleJumped = false;
		
		updateCamera();
		updateXVel();
		updateYVel();
		if(!map.playerCanMove()) {
			yVel = 0;
			xVel = 0;
		}
		
		double bx = x + xVel;
		double by = y + yVel;
		int dx = (int)bx - (int)x;
		int dy = (int)by - (int)y;
		
		int nx = map.checkMoveX(getRect(), dx);
		// If collision stopped the move short, snap to the allowed pixel and drop the fraction;
		// otherwise keep the fractional position.
		if(nx != (int)x + dx)
			x = nx;
		else
			x = bx;
		
		int ny = map.checkMoveY(getRect(), dy);
		if(ny != (int)y + dy) {
			yVel = 0; // Blocked vertically
			y = ny;
		} else
			y = by;
		
		if(map.isOutOfBounds(getCenterX(), getCenterY())) {
			oobTimer++;
			if(oobTimer >= RESTART_TIME) {
				map.game.restoreSaveState();
				return;
			}
		} else
			oobTimer = 0;
		
		if(map.game.isKeyJustPressed(Keys.action())) {
			Door[] doors = map.getDoors();
			for(Door door : doors) {
				if(door.getRect().intersects(rect)) {
					// A door to another map ends the frame; a local door jumps to its tag and
					// keeps checking.
					if(!door.local) {
						map.game.setMap(door.target);
						return;
					}
					Point t = map.getTag(door.target);
					setPosition(t);
				}
			}
		}
		
		for(Point p : this.map.getTouchedTiles(rect)) {
			Tile t = this.map.getTileAt(p.x, p.y);
			// Deadly tiles only hurt on pixel overlap of the sprite and the tile image, and never
			// while invincible.
			if(!map.game.isPlayerInvincible() &&
			   t.hasTag(Tile.Tag.DEADLY) &&
			   Utils.imageIntersects(sprite, this.map.getImageAt(p.x, p.y), getPosition(), new Point(p.x*Game.TSIZE, p.y*Game.TSIZE)))
				map.game.damagePlayer();
		}
		
		for(Collectible c : map.getCollectibles())
			c.checkCollision(this);
	
		for(Note note : map.getTouchedNotes(rect)) {
			if(note.msg.equals(Note.DELETE_SAVE))
				map.game.deleteSaveFile();
			else if(note.msg.equals(Note.NEW_SAVE))
				map.game.newSaveFile();
			else {
				String[] pair = Note.parsePair(note.msg);
				if(pair != null) {
					if(pair[0].equals(Note.TELEPORT)) {
						Point t = map.getTag(pair[1]);
						// Moves by the tag's tile offset from the note, e.g. note 3,5 and tag 10,2
						// give 7 tiles right and 3 up; velocity is kept.
						move((t.x - note.x)*Game.TSIZE, (t.y - note.y)*Game.TSIZE);
					}
				}
			}
		}
	}
	
	public BufferedImage getSprite() {
		return sprite;
	}
	private Point getPosition() {
		return new Point((int)x, (int)y);
	}
	public float getDimAmount() {
		return Math.min(oobTimer, DARK_TIME) / (float)(DARK_TIME);
	}
	
	private void updateCamera() {
		int x = getCenterX(), y = getCenterY();
		
		// Closes one pixel per axis, then a tenth of the horizontal and a fifth of the vertical
		// gap, so gaps under 10 or 5 close one pixel per frame.
		camera.x = Utils.bringToward(camera.x, x, 1);
		camera.y = Utils.bringToward(camera.y, y, 1);
		
		int dx = (x - camera.x), dy = (y - camera.y);
		camera.x += dx / 10;
		camera.y += dy / 5;
		
		if(camera.y + 200 < y)
			camera.y = y - 200;
	}
	
	private void updateXVel() {
		boolean left = map.game.isKeyPressed(Keys.moveLeft()), right = map.game.isKeyPressed(Keys.moveRight());
		if((left || !right) && xVel > 0 && onGround)
			xVel = 0;
		if((right || !left) && xVel < 0 && onGround)
			xVel = 0;
		// Friction is 0.224 per frame with no key held and 0.014 while walking; walking adds
		// 0.154, a net 0.14, reaching WALK_SPEED in about 15 frames.
		double airResistance = (!left && !right ? 1.6 : 0.1);
		xVel = Utils.bringToward(xVel, 0, WALK_ACCEL*airResistance);
		if(left && xVel > -WALK_SPEED)
			xVel = Math.max(-WALK_SPEED, xVel - WALK_ACCEL*(airResistance + 1));
		if(right && xVel < WALK_SPEED)
			xVel = Math.min(WALK_SPEED, xVel + WALK_ACCEL*(airResistance + 1));
		
		if(onGround) {
			xVel = Math.max(xVel, -WALK_SPEED);
			xVel = Math.min(xVel, WALK_SPEED);
		}
		
		if(left && !right)
			sprite = Resources.girlLeft;
		if(right && !left)
			sprite = Resources.girlRight;
	}
	
	private void updateYVel() {
		yVel += GRAVITY;
		
		// Extra gravity while falling or once jump is released makes short taps give low jumps.
		if(yVel > 0 || !map.game.isKeyPressed(Keys.jump()))
			yVel += BONUS_GRAVITY;
		
		// A ground jump needs the key held and a buffered press; otherwise a fresh press in the
		// air uses the single double jump, restored on landing.
		if(onGround && map.game.isKeyPressed(Keys.jump()) && wantsJump)
			jump();
		else if(map.game.isKeyJustPressed(Keys.jump()) && map.game.canDoubleJump() && !hasDoubleJumped) {
			hasDoubleJumped = true;
			jump();
		}
	}
	private void jump() {
		if(!map.playerCanMove())
			return;
		
		onGround = false;
		wantsJump = false;
		yVel = -JUMP_SPEED;
		
		Resources.playSound(Resources.jumpSound);
	}
	
	@Override
	public void draw(Graphics2D g) {
		// While invincible but alive, the elapsed frames divided by 13 alternate parity, hiding
		// the sprite for 13 frames and showing it for 13.
		if(!map.game.isPlayerDead() && map.game.isPlayerInvincible() &&
		   (Game.INVINCIBILITY_LENGTH - map.game.getInvincibilityFrames())/13%2==0)
			return;
		g.drawImage(sprite, (int)x, (int)y, null);
	}
	@Override
	public int getPriority() {
		return PriorityDrawListener.FORWARD;
	}
	@Override
	public boolean canPrune() {
		return false;
	}
	
	public Rect getRect() {
		return new Rect((int)x, (int)y, WIDTH, HEIGHT);
	}
	
	public int getX() {
		return (int)x;
	}
	public int getY() {
		return (int)y;
	}
	public int getCenterX() {
		return getX() + WIDTH / 2;
	}
	public int getCenterY() {
		return getY() + HEIGHT / 2;
	}
	
	public void fireGun(double angle) {
		map.add(new Bullet(map, getCenterX(), getCenterY(), angle, false));
		// Recoil opposes the shot: angle PI/2 points down on screen, so yVel drops by
		// BULLET_BOOST_SPEED and the player is pushed up.
		xVel -= Math.cos(angle)*BULLET_BOOST_SPEED;
		yVel -= Math.sin(angle)*BULLET_BOOST_SPEED;
	}
	public void onDamageTaken() {
		yVel = -DAMAGE_BOOST_SPEED;
	}
	public Point getTopLeft() {
		return new Point(getX(), getY());
	}
	public void changeVelocity(double dx, double dy) {
		xVel += dx;
		yVel += dy;
	}
	public boolean goingUpward() {
		if(yVel < 0)
			return true;
		else
			return false;
	}
}
