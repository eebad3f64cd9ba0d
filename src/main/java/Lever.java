/*
 * A switch placed by tile coordinates that flips on or off when the action key is freshly pressed
 * while its rectangle overlaps the player's, playing a sound. The constructor turns tile
 * coordinates into pixels, and the copy constructor keeps those pixel values. Its bounds use the
 * on image's size in both states, and canPrune always reports false.
 */
import java.awt.Graphics2D;

public class Lever implements Copyable, DrawListener, FrameListener {
	private final Map map;
	private final String id;
	private final int x, y;
	private boolean on;
	
	public Lever(Map map, String id, int x, int y, boolean on) {
		this.map = map;
		this.id = id;
		// Centred horizontally in the tile and resting on its floor; with tile x 2 and an image
		// width of 16, x = 96 + 24 - 8 = 112.
		this.x = x * Game.TSIZE + Game.TSIZE/2 - Resources.leverOnImg.getWidth()/2;
		this.y = y * Game.TSIZE + Game.TSIZE - Resources.leverOnImg.getHeight();
		this.on = on;
	}
	
	public Lever(Lever other) {
		this.map = other.map;
		this.id = other.id;
		this.x = other.x;
		this.y = other.y;
		this.on = other.on;
	}
	
	public boolean isOn() { return on; }
	public boolean isOff() { return !on; }
	public String getID() { return id; }
	public Rect getRect() {
		return new Rect(x, y, Resources.leverOnImg.getWidth(), Resources.leverOnImg.getHeight());
	}
	
	@Override
	public boolean canPrune() { return false; }
	
	@Override
	public Copyable copy() { return new Lever(this); }

	@Override
	public void draw(Graphics2D g) {
		if (on) {
			g.drawImage(Resources.leverOnImg, x, y, null);
		} else {
			g.drawImage(Resources.leverOffImg, x, y, null);
		}
	}
	
	@Override
	public void nextFrame() {
		if (map.game.isKeyJustPressed(Keys.action())
				&& getRect().intersects(map.player.getRect())) {
			on = !on;
			Resources.playSound(Resources.switchSound);
		}
	}
}
