/*
 * An immutable integer segment from (ax, ay) to (bx, by) with geometry tests. Crossing is decided
 * by the signs of cross products, so segments that only touch, or are collinear, do not intersect.
 * overlaps handles the collinear axis-aligned case, and intersects(Rect) combines both tests
 * against the rectangle's edges. The distance, intersection-point and cone tests work in doubles.
 */
import java.awt.Point;
import java.awt.geom.Point2D;

public class Line {
	public final int ax, ay, bx, by;
	
	public Line(int ax, int ay, int bx, int by) {
		this.ax = ax;
		this.ay = ay;
		this.bx = bx;
		this.by = by;
	}
	
	public Line(Point p1, Point p2) {
		this(p1.x, p1.y, p2.x, p2.y);
	}
	
	public Line(Point p, int dx, int dy) {
		this(p.x, p.y, p.x + dx, p.y + dy);
	}
	
	public boolean isOrthogonal() { return ax == bx || ay == by; }
	public boolean isVertical() { return ax == bx; }
	public boolean isHorizontal() { return ay == by; }
	
	public boolean isParallel(Line o) {
		// Parallel when the cross product of the two directions is zero; a zero-length segment
		// counts as parallel to any line.
		return Utils.cross(bx - ax, by - ay, o.bx - o.ax, o.by - o.ay) == 0;
	}
	
	public boolean overlaps(Line o) {
		if (!isParallel(o)) return false;
		
		// Overlap means an endpoint of o lies strictly inside this segment's span on the same row
		// or column; (0,0)-(10,0) against (5,0)-(20,0) is true, but against (10,0)-(20,0) it is
		// false.
		if (ay == by) {
			if ((o.ay == ay && o.ax > Math.min(ax, bx) && o.ax < Math.max(ax, bx))
				|| (o.ay == ay && o.bx > Math.min(ax, bx) && o.bx < Math.max(ax, bx)))
				return true;
			else
				return false;
		} else if (ax == bx) {
			if ((o.ax == ax && o.ay > Math.min(ay, by) && o.ay < Math.max(ay, by))
					|| (o.ax == ax && o.by > Math.min(ay, by) && o.by < Math.max(ay, by)))
				return true;
			else
				return false;
		}
		
		// Parallel segments that are neither horizontal nor vertical are not handled and throw.
		throw new RuntimeException();
	}
	
	private boolean checkIntersect(Line o) {
		int lx = bx - ax, ly = by - ay;
		int mx = o.ax - ax, my = o.ay - ay;
		int nx = o.bx - ax, ny = o.by - ay;
		int c1 = Utils.cross(lx, ly, mx, my);
		int c2 = Utils.cross(lx, ly, nx, ny);
		// A zero cross product puts an endpoint of o on this segment's line, which is treated as
		// no crossing.
		if (c1 == 0 || c2 == 0) return false;
		return Utils.sgn(c1) != Utils.sgn(c2);
	}

	public boolean intersects(Line o) {
		// Each segment must split the other's endpoints onto opposite sides, so only a proper
		// crossing counts.
		return checkIntersect(o) && o.checkIntersect(this);
	}
	
	public boolean intersects(Rect rect) {
		// A start point inside the rectangle counts as a hit; otherwise each edge between
		// consecutive corners is tested, wrapping from the last corner back to the first.
		if (rect.contains(ax, ay)) return true;
		Point[] corners = rect.corners();
		for (int i=0; i<corners.length; i++) {
			Line line = new Line(corners[i], corners[(i+1) % corners.length]);
			if (intersects(line) || overlaps(line))
				return true;
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ax;
		result = prime * result + ay;
		result = prime * result + bx;
		result = prime * result + by;
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Line other = (Line) obj;
		if (ax != other.ax)
			return false;
		if (ay != other.ay)
			return false;
		if (bx != other.bx)
			return false;
		if (by != other.by)
			return false;
		return true;
	}
	
	@Override
	public String toString() {
		return "Line: (" + ax + ", " + ay + ") to (" + bx + ", " + by + ")";
	}

	public boolean isPoint() {
		return ax == bx && ay == by;
	}
	
	public double dist(double x, double y) {
		int v1x = bx - ax;
		int v1y = by - ay;
		
		double v2x = x - ax;
		double v2y = y - ay;
		
		// If the point projects before a, the distance to a is used; if after b, the distance to
		// b; otherwise |cross| / length. For (0,0)-(10,0) and the point (5,3), that gives 30 / 10
		// = 3.
		if (Utils.dot(v1x, v1y, v2x, v2y) < 0) {
			return Utils.distance(x, y, ax, ay);
		} else if (Utils.dot(-v1x, -v1y, x - bx, y - by) < 0) {
			return Utils.distance(x, y, bx, by);
		} else {
			double cross = Utils.cross(v1x, v1y, v2x, v2y);
			return Math.abs(cross) / Utils.distance(ax, ay, bx, by);
		}
	}
	
	public boolean intersects(Point2D p) {
		// The point counts as on the segment within a tolerance of 1e-6.
		return dist(p.getX(), p.getY()) <= 1e-6;
	}
	
	public double[] getABCForm() {
		// Gives A*x + B*y = C; for (0,0)-(2,2) the result is A=2, B=-2, C=0.
		double A = by - ay;
		double B = ax - bx;
		double C = A*ax + B*ay;
		return new double[]{A,B,C};
	}
	
	/** Finds the intersection point with another line, or null if it doesn't lie on this segment. */
	public Point2D intersection(Line o) {
		Point2D p = Utils.lineLineIntersection(ax, ay, bx, by, o.ax, o.ay, o.bx, o.by, null);
		// The infinite lines are intersected, and the point is then checked against this segment
		// only, not against o.
		if (intersects(p)) return p;
		return null;
	}
	
	public Point startPoint() {
		return new Point(ax, ay);
	}
	
	public Point endPoint() {
		return new Point(bx, by);
	}
	
	public Rect getBoundingRect() {
		// An axis-aligned segment gives a width or height of zero.
		return new Rect(Math.min(ax, bx), Math.min(ay, by), Math.abs(ax-bx), Math.abs(ay-by));
	}
	
	public boolean touchesCone(int lx, int ly, double mx, double my, double nx, double ny) {
		// m and n are the cone's edge directions from the apex (lx, ly), and o = m + n points
		// between them; a segment whose endpoints are both behind o is rejected.
		double ox = mx + nx;
		double oy = my + ny;
		
		// Check wouldn't-be intersections
		int avx, avy, bvx, bvy;
		avx = ax - lx;  avy = ay - ly;
		bvx = bx - lx;  bvy = by - ly;
		if (Utils.dot(avx, avy, ox, oy) < 0 && Utils.dot(bvx, bvy, ox, oy) < 0)
			return false;
		
		// An endpoint lies between the edges when its cross products with m and n differ in sign;
		// the third check catches a segment whose ends fall on opposite sides of edge m.
		if (Utils.sgn(Utils.cross(mx, my, avx, avy)) != Utils.sgn(Utils.cross(nx, ny, avx, avy)))
			return true;
		if (Utils.sgn(Utils.cross(mx, my, bvx, bvy)) != Utils.sgn(Utils.cross(nx, ny, bvx, bvy)))
			return true;
		if (Utils.sgn(Utils.cross(mx, my, avx, avy)) != Utils.sgn(Utils.cross(mx, my, bvx, bvy)))
			return true;
			
		return false;
	}

	public boolean inside(Rect r) {
		// Both endpoints must be strictly inside, so a segment lying on the border does not count.
		if (r.containsStrict(ax, ay) && r.containsStrict(bx, by))
			return true;
		
		return false;
	}

}
