import java.awt.event.KeyEvent;
import java.lang.reflect.Field;

/**
 * Drives a Game the way Main does: keys through keyPressed/keyReleased, time through nextFrame.
 */
class Play {
	static void frames(Game g, int n) {
		for (int i = 0; i < n; i++)
			g.nextFrame();
	}

	static void hold(Game g, int key, int n) {
		g.keyPressed(key);
		frames(g, n);
		g.keyReleased(key);
	}

	static void press(Game g, int key) {
		hold(g, key, 1);
		g.nextFrame();
	}

	/** Walks until the player's centre is near the centre of tile column x; fails after 2000 frames. */
	static void walkTo(Game g, int x) {
		int target = x * 48 + 24;
		int key = g.getMap().player.getCenterX() < target ? KeyEvent.VK_D : KeyEvent.VK_A;
		g.keyPressed(key);
		for (int i = 0; i < 2000 && Math.abs(g.getMap().player.getCenterX() - target) > 6; i++)
			g.nextFrame();
		g.keyReleased(key);
		frames(g, 20);
		if (g.getMap().player.getCenterX() / 48 != x)
			throw new AssertionError("could not reach column " + x);
	}

	static void aimAndShoot(Game g, int x, int y) {
		g.updateMousePosition(x, y);
		g.onMousePress();
	}

	static Object field(Object o, Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static void setField(Object o, Class<?> c, String name, Object v) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, v);
	}
}
