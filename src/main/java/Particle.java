/*
 * A single-pixel particle that falls under constant gravity, plus factories that spray a burst of
 * them into a map.
 */
import java.awt.Color;
import java.awt.Graphics2D;

public class Particle implements DrawListener, FrameListener {
	public static final double AVERAGE_SPEED = 4;
	private static final double GRAVITY = 0.1;
	
	private final Color color;
	
	private double x, y, xVel, yVel;
	
	public Particle(Color color, int x, int y, double xVel, double yVel) {
		this.color = color;
		this.x = x;
		this.y = y;
		this.xVel = xVel;
		this.yVel = yVel;
	}

	@Override
	public boolean canPrune() {
		if(y > 1e6)
			return true;
		else
			return false;
	}

	@Override
	public void draw(Graphics2D g) {
		g.setColor(color);
		g.drawLine((int)x, (int)y, (int)x, (int)y);
	}

	@Override
	public void nextFrame() {
		yVel += GRAVITY;
		x += xVel;
		y += yVel;
	}
	
	public static void makeExplosion(Map map, Color color, int particleCount, int x, int y, double angle, double speed) {
		makeExplosion(map, color, particleCount, x, y, angle, 180, speed);	
	}
	public static void makeExplosion(Map map, Color color, int particleCount, int x, int y, double angle, int spread, double speed) {
		// spread is in degrees and angle in radians: spread 90 gives a half-width of PI/4, so
		// directions fall within angle plus or minus 45 degrees, and the default 180 covers a half
		// circle.
		double amount = Math.toRadians(spread) / 2;
		for(int particle = 0; particle < particleCount; particle++) {
			double a = angle - amount + amount*2*Math.random();
			double s = speed*Math.random();
			double vx = s*Math.cos(a);
			double vy = s*Math.sin(a);
			// Each particle starts offset along its velocity by a random fraction of up to
			// AVERAGE_SPEED frames of travel, so the burst does not begin as one point.
			map.add(new Particle(color, x + (int)(vx*Math.random()*AVERAGE_SPEED), y + (int)(vy*Math.random()*AVERAGE_SPEED), vx, vy));
		}
	}
}
