/*
 * Draws one fixed image at a fixed pixel spot and never asks to be pruned; makeImage picks an
 * arrow image by name and centres it on a tile.
 */
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * This draws an image. The only difference from {@link DrawListener} is that this draws forever unless removed from level.
 *
 */
public class PermanentImage implements DrawListener {
	private final BufferedImage img;
	private final int x, y;
	
	public PermanentImage(BufferedImage img, int x, int y) {
		this.img = img;
		this.x = x;
		this.y = y;
	}
	@Override
	public boolean canPrune() {
		return false;
	}
	@Override
	public void draw(Graphics2D g) {
		g.drawImage(img, x, y, null);
	}
	public static PermanentImage makeImage(String id, int x, int y) {
		BufferedImage img = getImageForString(id);
		// Centres on the tile: a 16-pixel-wide image starts 8 pixels left of the tile's midpoint.
		return new PermanentImage(img, x*Game.TSIZE + Game.TSIZE/2 - img.getWidth()/2, y*Game.TSIZE + Game.TSIZE/2 - img.getHeight()/2);
	}
	/**
	 * Names other than left, right, up and down give null.
	 */
	private static BufferedImage getImageForString(String id) {
		if(id.equals("left"))
			return Resources.leftArrowImg;
		if(id.equals("right"))
			return Resources.rightArrowImg;
		if(id.equals("up"))
			return Resources.upArrowImg;
		if(id.equals("down"))
			return Resources.downArrowImg;
		return null;
	}
}
