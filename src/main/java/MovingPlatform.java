/*
 * Moves a platform back and forth along a chain of waypoints and passes its whole-pixel step to a
 * player standing on it. makePlatform parses a spec string into waypoints, a lever list and a
 * speed. The constructor turns the waypoints into a closed pixel path. Each nextFrame decides from
 * levers or the player whether to advance, adds speed to the distance travelled and interpolates
 * the position on the path.
 */
import java.awt.Point;
import java.util.ArrayList;

public class MovingPlatform extends Platform implements Copyable, FrameListener {
	private final Map map;
	/**
	 * The constructor changes this list in place, scaling it to pixels and mirroring it; copies
	 * share the same list.
	 */
	private final ArrayList<Point> points;
	/**
	 * null means wait for the player, empty means always move, and otherwise the platform moves
	 * only while an odd number of the named levers are on.
	 */
	private final String[] levers;
	private final double speed;
	
	private double pos;
	private double totalDist;
	private double x, y;
	
	private boolean started = false;
	
	public MovingPlatform(Map map, ArrayList<Point> points, double speed, String[] levers) {
		this.map = map;
		this.points = points;
		this.levers = levers;
		this.speed = speed;
		
		for(int i = 0; i < points.size(); i++) {
			Point p = points.get(i);
			points.set(i, new Point(p.x*Game.TSIZE, p.y*Game.TSIZE));
		}
		
		int s = points.size();
		// Appends the inner points in reverse, so A,B,C becomes A,B,C,B and the wrap-around
		// segment closes the loop at A; with two points nothing is added and A,B is already a
		// round trip.
		for(int i = s - 2; i > 0; i--)
			points.add(points.get(i));
		
		totalDist = 0;
		for(int i = 0; i < points.size(); i++)
			totalDist += dist(i);
		
		x = points.get(0).x;
		y = points.get(0).y;
	}
	private MovingPlatform(MovingPlatform p) {
		this.map = p.map;
		this.points = p.points;
		this.levers = p.levers;
		this.speed = p.speed;
		
		this.pos = p.pos;
		this.totalDist = p.totalDist;
		this.x = p.x;
		this.y = p.y;
		
		this.started = p.started;
	}
	@Override
	public Copyable copy() {
		return new MovingPlatform(this);
	}
	@Override
	public boolean canPrune() {
		return false;
	}
	@Override
	public void nextFrame() {
		boolean shouldMove = true;
		if(levers == null)
			shouldMove = started;
		else if(levers.length > 0) {
			int val = 0;
			for(String lever : levers)
				if(map.getLever(lever).isOn())
				   val += 1;
			
			if(val % 2 == 0) {
				shouldMove = false;
			}
		}
		
		if(shouldMove) {
			pos += speed;
			
			// A finished round trip restarts at 0 and halts a wait-for-player platform until it is
			// stood on again.
			if(pos > totalDist) {
				pos = 0;
				started = false;
			}
		}
		
		// Checked before moving, with a tolerance of ceil(speed) so a player left that many pixels
		// behind by the last step still counts.
		boolean playerWasStanding = isPlayerStandingOn(map.player, (int)Math.ceil(speed));
		
		if(playerWasStanding)
			started = true;
		
		double oldX = x, oldY = y;
		
		double rem = pos;
		for(int i = 0; i < points.size(); i++) {
			double d = dist(i);
			// Zero-length segments are always consumed here, so t never divides by zero; if every
			// segment is consumed, x and y keep last frame's values.
			if(d <= rem)
				rem -= d;
			else {
				double t = rem / d;
				Point a = points.get(i), b = points.get((i+1) % points.size());
				x = a.x + (b.x - a.x)*t;
				y = a.y + (b.y - a.y)*t;
				break;
			}
				
		}
		
		if(playerWasStanding) {
			double dx = (int)x - (int)oldX;
			double dy = (int)y - (int)oldY;
			map.player.movePlatform(dx, dy);
		}
	}
	private double dist(int pos) {
		return Utils.distance(points.get(pos), points.get((pos + 1) % points.size()));
	}
	@Override
	public int getX() {
		return (int)x;
	}
	@Override
	public int getY() {
		return (int)y;
	}
	
	public static MovingPlatform makePlatform(Map map, int x, int y, String spec) {
		// The spec is waypoints:levers:speed, e.g. "~,top:wait-for-player:2"; missing parts mean
		// no levers and speed 1.
		String [] words = spec.split(":");
		String dests = words[0];
		String levers = (words.length > 1 ? words[1] : "");
		String speed = (words.length > 2 ? words[2] : "1");
		
		words = dests.split(",");
		ArrayList<Point> points = new ArrayList<Point>();
		for(String s : words) {
			if(s.equals("~")) // "~" stands for the platform's own position
				points.add(new Point(x, y));
			else
				points.add(map.getTag(s));
		}
		
		double speedVal = Double.parseDouble(speed);
		
		String[] leverArr;
		if(levers.equals("wait-for-player"))
			leverArr = null;
		else if(levers.length() == 0)
			leverArr = new String[0];
		else
			leverArr = levers.split(",");
		
		return new MovingPlatform(map, points, speedVal, leverArr);
	}
}
