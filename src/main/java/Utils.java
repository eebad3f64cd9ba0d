import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

// just some common functions
public class Utils {
	private Utils() {
	} // non-instantiable

	// the cross product of (ax, ay) and (bx, by)
	public static int cross(int ax, int ay, int bx, int by) {
		return ax * by - ay * bx;
	}

	public static double cross(double ax, double ay, double bx, double by) {
		return ax * by - ay * bx;
	}

	public static int dot(int ax, int ay, int bx, int by) {
		return ax * bx + ay * by;
	}

	public static double dot(double ax, double ay, double bx, double by) {
		return ax * bx + ay * by;
	}

	// sign of an integer
	public static int sgn(int x) {
		if (x < 0)
			return -1;
		else if (x > 0)
			return 1;
		else
			return 0;
	}

	public static int sgn(double x) {
		if (x < 0)
			return -1;
		else if (x > 0)
			return 1;
		else
			return 0;
	}

	// make an image
	public static BufferedImage makeImage(int w, int h) {
		return Main.createImage(w, h);
	}

	// arr[i][j] has x = x + img.width*i and y = y + img.height*j
	// Illegal if the remaining width or height is not exactly divisible by the sprite counts
	public static BufferedImage[][] parseSpriteSheet(BufferedImage sheet, int x, int y, int spriteCountW,
			int spriteCountH) {
		int ew = sheet.getWidth() - x;
		int eh = sheet.getHeight() - y;
		// For example, a 100-pixel-wide sheet with x = 4 and 4 sprites gives 24-pixel sprites. A
		// count of zero throws ArithmeticException here.
		if ((ew % spriteCountW != 0) || (eh % spriteCountH != 0))
			throw new IllegalArgumentException();
		int spriteWidth = ew / spriteCountW;
		int spriteHeight = eh / spriteCountH;
		BufferedImage[][] arr = new BufferedImage[spriteCountW][spriteCountH];
		for (int i = 0; i < spriteCountW; i++)
			for (int j = 0; j < spriteCountH; j++) {
				BufferedImage img = makeImage(spriteWidth, spriteHeight);
				Graphics2D g = img.createGraphics();
				// Drawing the sheet at negative offsets moves sprite (i, j) to the origin; the
				// smaller image clips the rest.
				g.drawImage(sheet, -(x + spriteWidth * i), -(y + spriteHeight * j), null);
				g.dispose();
				arr[i][j] = img;
			}
		return arr;
	}

	// remove everything from a collection with canPrune() == true
	public static void prune(Collection<? extends Prunable> c) {
		// Removing through the iterator avoids ConcurrentModificationException. c must support
		// remove.
		Iterator<? extends Prunable> it = c.iterator();
		while (it.hasNext())
			if (it.next().canPrune())
				it.remove();
	}

	// bring a towards b by at most inc
	public static double bringToward(double a, double b, double inc) {
		// For example, bringToward(3, 10, 4) is 7, and from 8 it is 10. It never overshoots b.
		if (Math.abs(a - b) <= inc)
			return b;
		if (b > a)
			return a + inc;
		return a - inc;
	}

	public static int bringToward(int a, int b, int inc) {
		if (Math.abs(a - b) <= inc)
			return b;
		if (b > a)
			return a + inc;
		return a - inc;
	}

	// find the intersection between two lines A and B
	// A is (ax, ay)-(bx, by)
	// B is (cx, cy)-(dx, dy)
	// returns null if it doesn't exist
	public static Point2D lineLineIntersection(double ax, double ay, double bx, double by, double cx, double cy,
			double dx, double dy, Point2D result) {
		// intersection of two lines
		// l1 = (x, y) s.t. l1 passes through (ax, ay) and (bx, by)
		// that is, (x - ax)(by - ay) = (y - ay)(bx - ax)
		// :. (by - ay)x - (bx - ax)y = (by - ay)ax - (bx - ax)ay
		// and likewise for l2 through (cx, cy) and (dx, dy)

		double A1 = by - ay;
		// Each line is held as A x + B y = C; B1 = ax - bx is the -(bx - ax) term above.
		double B1 = ax - bx;
		double C1 = A1 * ax + B1 * ay;
		double A2 = dy - cy;
		double B2 = cx - dx;
		double C2 = A2 * cx + B2 * cy;
		// Zero when the lines are parallel or coincide, or when either pair of points is the same
		// point.
		double delta = A1 * B2 - A2 * B1;
		if (delta == 0.0)
			return null;
		double x = (B2 * C1 - B1 * C2) / delta;
		double y = (A1 * C2 - A2 * C1) / delta;
		// Passing result lets callers reuse one object, and that same object is returned.
		if (result == null)
			result = new Point2D.Double();
		result.setLocation(x, y);
		return result;
	}

	// calculate the closest point to (lx, ly) in the direction (vx, vy) to intersect any line in lines
	public static Point getClosestIntersection(int lx, int ly, double vx, double vy, Iterable<Line> lines) {
		// (x, y) satisfies (x - lx)/vx = (y - ly)/vy
		Point2D result, point = new Point2D.Double();
		double dist, closest = Double.MAX_VALUE;
		Point closestPoint = null;
		for (Line line: lines) {
			result = Utils.lineLineIntersection(lx, ly, lx + vx, ly + vy, //
					line.ax, line.ay, line.bx, line.by, point);
			if (result == null)
				continue;
			// The intersection is of the unbounded lines. Only points that line.dist places within
			// 1e-5 of line are kept.
			if (line.dist(result.getX(), result.getY()) > 1e-5)
				continue;
			dist = distance2(lx, ly, result.getX(), result.getY());
			// Squared distances sort the same as distances. The dot test keeps only points ahead
			// along (vx, vy); the start point itself gives 0 and is skipped.
			if (dist < closest
					&& Utils.dot(vx, vy, result.getX() - lx, result.getY() - ly) > 0) {
				closest = dist;
				// The cast truncates toward zero, so a hit at x = -0.5 becomes 0.
				closestPoint = new Point((int) result.getX(), (int) result.getY());
			}
		}
		return closestPoint;
	}

	// calculate the closest line in lines to the start of lin that lin intersects
	public static Line getClosestIntersectionLine(Line lin, ArrayList<Line> lines) {
		// (x, y) satisfies (x - lx)/vx = (y - ly)/vy
		int lx = lin.ax;
		int ly = lin.ay;
		int vx = lin.bx - lin.ax;
		int vy = lin.by - lin.ay;
		Point2D result, point = new Point2D.Double();
		double dist, closest = Double.MAX_VALUE;
		Line closestLine = null;
		for (Line line: lines) {
			result = Utils.lineLineIntersection(lx, ly, lx + vx, ly + vy, //
					line.ax, line.ay, line.bx, line.by, point);
			if (result == null)
				continue;
			if (line.dist(result.getX(), result.getY()) > 1e-5)
				continue;
			// The point must also lie on lin itself, so lines past lin's far end are ignored.
			if (lin.dist(result.getX(), result.getY()) > 1e-5)
				continue;
			dist = distance2(lx, ly, result.getX(), result.getY());
			if (dist < closest
					&& Utils.dot(vx, vy, result.getX() - lx, result.getY() - ly) > 0) {
				closest = dist;
				closestLine = line;
			}
		}
		return closestLine;
	}

	// the distance squared between two points
	public static double distance2(double x1, double y1, double x2, double y2) {
		double xDiff = x2 - x1;
		double yDiff = y2 - y1;
		return xDiff * xDiff + yDiff * yDiff;
	}

	public static int distance2(int x1, int y1, int x2, int y2) {
		int xDiff = x2 - x1;
		int yDiff = y2 - y1;
		// The result is exact only while the sum fits in an int. A difference above 46340 on one
		// axis already exceeds it.
		return xDiff * xDiff + yDiff * yDiff;
	}

	// the distance between two points
	public static double distance(double x1, double y1, double x2, double y2) {
		return Math.sqrt(distance2(x1, y1, x2, y2));
	}

	public static double distance2(double a, double b) {
		return a * a + b * b;
	}

	public static double distance(double a, double b) {
		return Math.sqrt(distance2(a, b));
	}

	public static double distance(Point a, Point b) {
		return distance(a.x, a.y, b.x, b.y);
	}

	public static Polygon makePolygon(Point... ps) {
		int[] x = new int[ps.length];
		int[] y = new int[ps.length];
		for (int i = 0; i < ps.length; i++) {
			x[i] = ps[i].x;
			y[i] = ps[i].y;
		}
		return new Polygon(x, y, ps.length);
	}

	// the point at distance amount from A along the line (ax, ay)-(bx, by), towards B
	public static Point extendLine(int ax, int ay, int bx, int by, int amount) {
		double dx = bx - ax;
		double dy = by - ay;
		// For example, A (0, 0), B (3, 4) and amount 10 give the unit vector (0.6, 0.8) and the
		// result (6, 8). Coordinates are truncated toward zero.
		double dist = distance(dx, dy);
		dx /= dist;
		dy /= dist;
		return new Point((int) (ax + dx * amount), (int) (ay + dy * amount));
	}

	// turn on anti-aliasing
	public static void antialias(Graphics2D g) {
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	}

	// a mod b, with the result taking the sign of b
	public static double mod(double a, double b) {
		// For example, mod(-1, 3) = (-1 % 3 + 3) % 3 = 2 and mod(1, -3) = -1. An a of zero takes
		// the last branch and gives 0.
		if (b < 0.0)
			return -mod(a, -b);
		else if (a > 0.0)
			return a % b;
		else
			return (a % b + b) % b;
	}

	public static Line getIntersectingLine(Point p, Collection<Line> borders, double epsilon) {
		for (Line line: borders)
			if (line.dist(p.x, p.y) <= epsilon)
				return line;
		return null;
	}

	// take an int that represents a colour and return whether or not it's (at
	// least partially) opaque
	private static boolean isNonTransparent(int rgb) {
		// Any nonzero alpha byte counts as visible.
		if ((rgb & 0xff000000) != 0) // if any alpha
			return true;
		return false;
	}

	// check if two images intersect if they are at (p1.x, p1.y) and (p2.x, p2.y)
	public static boolean imageIntersects(BufferedImage a, BufferedImage b, Point p1, Point p2) {
		Rect r1 = new Rect(p1.x, p1.y, a.getWidth(), a.getHeight());
		Rect r2 = new Rect(p2.x, p2.y, b.getWidth(), b.getHeight());
		// A width or height of zero or less skips both loops, so images that don't overlap give
		// false.
		Rectangle inter = r1.intersection(r2);
		for (int i = 0; i < inter.width; i++)
			for (int j = 0; j < inter.height; j++)
				if (isNonTransparent(a.getRGB(i + inter.x - r1.x, j + inter.y - r1.y)) //
						&& isNonTransparent(b.getRGB(i + inter.x - r2.x, j + inter.y - r2.y)))
					return true;
		return false;
	}

	// make a colour with the same rgb values, but a different alpha
	public static Color changeAlpha(Color color, int a) {
		return new Color(color.getRed(), color.getGreen(), color.getBlue(), a);
	}

	// return whether or not c lies between a (inclusive) and b (exclusive)
	public static boolean between(int a, int b, int c) {
		// The smaller of a and b is included and the larger excluded, in either order. between(5,
		// 2, 2) is true and between(5, 2, 5) is false.
		if (c >= Math.min(a, b) && c < Math.max(a, b))
			return true;

		return false;
	}

	public static void drawCentred(Graphics2D g, String s, int x, int y) {
		FontMetrics m = g.getFontMetrics();
		// x = centre of the text
		g.drawString(s, x - m.stringWidth(s) / 2, y + m.getAscent() / 2);
	}

	public static void drawCentred(Graphics2D g, BufferedImage img, int x, int y) {
		g.drawImage(img, x - img.getWidth() / 2, y - img.getHeight() / 2, null);
	}

	public static boolean equals(Object a, Object b) {
		// Two nulls count as equal, and a null and a non-null do not.
		return a == b || (a != null && a.equals(b));
	}

	public static <T> T randomFrom(ArrayList<T> arr) {
		// Math.random() stays below 1, so the index stays below size. An empty list throws.
		return arr.get((int) (Math.random() * arr.size()));
	}

	// return a random element of the iterable each with equal probability
	public static <T> T randomFrom(Iterable<T> it) {
		int count = 0;
		T crnt = null;
		for (T x: it) {
			count += 1;
			// The k-th element replaces the pick with chance 1/k. With three elements, the second
			// is picked at 1/2 and survives the third at 2/3, so each ends at 1/3. An empty
			// iterable gives null.
			if (Math.random() * count < 1) // 1/count probability
				crnt = x;
		}
		return crnt;
	}

	public static void drawGlow(Graphics2D g, int x, int y, int r, Color c) {
		// The paint runs from c at the centre to fully transparent at r. Corners of the square
		// beyond r stay transparent.
		g.setPaint(new RadialGradientPaint(x, y, r, new float[] {0.0f, 1.0f},
				new Color[] {c, changeAlpha(c, 0)}));
		g.fillRect(x - r, y - r, r * 2, r * 2);
	}

	public static void drawBorders(Graphics2D g, Rect view, Rect obj) {
		g.setColor(Color.black);
		if (obj.x > view.x) // draw left border
			g.fillRect(view.x, view.y,
					obj.x - view.x, view.height);
		if (obj.topRightX() < view.topRightX()) // draw right border
			g.fillRect(obj.topRightX(), view.y,
					view.topRightX() - obj.topRightX(), view.height);
		if (obj.y > view.y) // draw top border
			g.fillRect(view.x, view.y,
					view.width, obj.y - view.y);
		if (obj.bottomRightY() < view.bottomRightY()) // draw bottom border
			g.fillRect(view.x, obj.bottomRightY(),
					view.width, view.bottomRightY() - obj.bottomRightY());
	}

	public static void drawLightGlow(Graphics2D g, int x, int y, int r) {
		// RadialGradientPaint rejects a radius that isn't positive.
		if (r <= 0)
			return;
		// The glow is clear within 30% of r and darkens to opaque black at r. Corners of the
		// square beyond r stay black.
		g.setPaint(new RadialGradientPaint(x, y, r, new float[] {0.3f, 1.0f},
				new Color[] {new Color(0, 0, 0, 0),
						new Color(0, 0, 0)}));
		g.fillRect(x - r, y - r, r * 2, r * 2);
	}

	// replace every instance of the colour with another
	public static BufferedImage mapColour(BufferedImage img, int from, int to) {
		int[] arr = getImageData(img);
		// Pixels match only on the whole ARGB value, alpha included. The input image is left
		// unchanged.
		for (int i = 0; i < arr.length; i++)
			if (arr[i] == from)
				arr[i] = to;
		return getImageFromData(arr, img.getWidth(), img.getHeight());
	}

	// make an image given its pixel data, width and height
	private static BufferedImage getImageFromData(int[] arr, int w, int h) {
		BufferedImage img = Main.createImage(w, h);
		img.setRGB(0, 0, w, h, arr, 0, w);
		return img;
	}

	// get the pixel data for an image
	private static int[] getImageData(BufferedImage img) {
		int w = img.getWidth();
		int h = img.getHeight();
		return img.getRGB(0, 0, w, h, null, 0, w);
	}
}
