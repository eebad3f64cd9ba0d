/*
 * Extends java.awt.Rectangle with corner and edge helpers. Each corner getter derives its point
 * from x, y, width and height, corners and lines build on those getters, and containsStrict tests
 * for points strictly inside. No state is added beyond the inherited fields.
 */
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

public class Rect extends Rectangle {

	public Rect() {
		super();
	}

	public Rect(Dimension d) {
		super(d);
	}

	public Rect(int x, int y, int width, int height) {
		super(x, y, width, height);
	}

	public Rect(int width, int height) {
		super(width, height);
	}

	public Rect(Point p, Dimension d) {
		super(p, d);
	}

	public Rect(Point p) {
		super(p);
	}

	public Rect(Point corner1, Point corner2) {
	}

	public Rect(Rectangle other) {
		super(other);
	}

	/**
	 * Returns fresh Points in clockwise order starting top-left; with x=2, y=3, width=4, height=5
	 * they are (2,3), (6,3), (6,8), (2,8).
	 */
	public Point[] corners() {
		return new Point[] { topLeft(), topRight(), bottomRight(), bottomLeft() };
	}

	public Line[] lines() {
		return new Line[] { new Line(topLeft(), topRight()), new Line(topRight(), bottomRight()),
				new Line(bottomRight(), bottomLeft()), new Line(bottomLeft(), topLeft()) };
	}

	public int topLeftX() {
		return x;
	}

	public int topLeftY() {
		return y;
	}

	public Point topLeft() {
		return new Point(topLeftX(), topLeftY());
	}

	public int topRightX() {
		return x + width;
	}

	public int topRightY() {
		return y;
	}

	public Point topRight() {
		return new Point(topRightX(), topRightY());
	}

	public int bottomLeftX() {
		return x;
	}

	public int bottomLeftY() {
		return y + height;
	}

	public Point bottomLeft() {
		return new Point(bottomLeftX(), bottomLeftY());
	}

	public int bottomRightX() {
		return x + width;
	}

	public int bottomRightY() {
		return y + height;
	}

	public Point bottomRight() {
		return new Point(bottomRightX(), bottomRightY());
	}

	/**
	 * Uses strict comparisons, so points on any edge count as outside; a zero width or height
	 * therefore contains nothing.
	 */
	public boolean containsStrict(int px, int py) {
		if (px > x && px < x + width && py > y && py < y + height) {
			return true;
		} else {
			return false;
		}
	}

}
