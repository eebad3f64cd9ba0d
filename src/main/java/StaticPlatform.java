/*
 * Draws a platform at a fixed position and, if it is destructible, makes it fade out and then be
 * removed after the player steps on it. Each call to nextFrame advances a death timer, draw turns
 * that timer into transparency, and canPrune reports when the platform can be dropped. copy keeps
 * the current timer.
 */
import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;

public class StaticPlatform extends Platform implements Copyable, FrameListener {
	private final Map map;
	private final int x, y;
	private final boolean destructible;

	private static final int DEATH_TIME = 30;
	/**
	 * Zero means untouched. Once set to 1, the timer rises every frame whether or not the player
	 * is still on the platform.
	 */
	private int deathTimer = 0;

	public StaticPlatform(Map map, int x, int y, boolean destructible) {
		this.map = map;
		this.x = x;
		this.y = y;
		this.destructible = destructible;
	}

	@Override
	public boolean canPrune() {
		// The timer must exceed DEATH_TIME, so pruning starts at 31, one frame after draw has
		// already stopped painting the platform at 30.
		if (deathTimer > DEATH_TIME)
			return true;
		return false;
	}

	@Override
	public void nextFrame() {
		if (destructible) {
			if (deathTimer == 0) {
				if (isPlayerStandingOn(map.player))
					deathTimer = 1;
			} else
				deathTimer += 1;
		}
	}

	private StaticPlatform(StaticPlatform o) {
		this.map = o.map;
		this.x = o.x;
		this.y = o.y;
		this.destructible = o.destructible;
		// Copying the timer means a copy made mid-fade continues fading from the same point.
		this.deathTimer = o.deathTimer;
	}

	@Override
	public Copyable copy() {
		return new StaticPlatform(this);
	}

	@Override
	public void draw(Graphics2D g) {
		// For example, a timer of 15 gives t = 0.5, so the platform is drawn at half opacity.
		float t = (float) deathTimer / DEATH_TIME;
		if (t == 0.0f)
			super.draw(g);
		else if (t >= 1.0f)
			return;
		else {
			// fade from opaque to gone
			Composite c = g.getComposite();
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f - t));
			super.draw(g);
			g.setComposite(c);
		}
	}

	@Override
	public int getX() {
		return x;
	}

	@Override
	public int getY() {
		return y;
	}
}
