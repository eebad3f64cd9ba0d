/*
 * Subclasses give the position; from it this derives the fixed-size rectangle, draws the platform
 * image and tests whether the player stands on top.
 */
import java.awt.Graphics2D;
import java.awt.Point;

public abstract class Platform implements Prunable, DrawListener {
	public static final int WIDTH = 48, HEIGHT = 8;
	
	public abstract int getX();
	public abstract int getY();
	
	public Point getPos() {
		return new Point(getX(), getY());
	}
	public Rect getRect() {
		return new Rect(getX(), getY(), WIDTH, HEIGHT);
	}
	
	public boolean isPlayerStandingOn(Player p, int tolerance){
		if(p.goingUpward())
			return false;
		Rect r1 = getRect(), r2 = p.getRect();
		// The player's bottom must be within tolerance - 1 pixels of the platform top, so the
		// default tolerance 1 needs an exact match, and one bottom corner must lie between the
		// platform's top corners.
		return (Math.abs(r1.topLeftY() - r2.bottomLeftY()) <= tolerance - 1 &&
			(Utils.between(r1.topLeftX(), r1.topRightX(), r2.bottomLeftX()) ||
			Utils.between(r1.topLeftX(), r1.topRightX(), r2.bottomRightX())));
	}
	public boolean isPlayerStandingOn(Player p){
		return isPlayerStandingOn(p, 1);
	}
	
	@Override
	public void draw(Graphics2D g) {
		g.drawImage(Resources.platformImg, getX(), getY(), null);
	}
}
