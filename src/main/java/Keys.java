/*
 * Fixed key bindings exposed as static getters, with W serving as both jump and look up.
 * isPauseKey lets Game keep the pause keys held when it clears input on a pause toggle.
 */
import java.awt.event.KeyEvent;

public class Keys {
	private Keys() {}
	
	public static int moveLeft() { return KeyEvent.VK_A; }
	public static int moveRight() { return KeyEvent.VK_D; }
	public static int jump() { return KeyEvent.VK_W; }
	public static int shoot() { return KeyEvent.VK_SPACE; }
	public static int action() { return KeyEvent.VK_E; }
	public static int lookUp() { return KeyEvent.VK_W; }
	public static int lookDown() { return KeyEvent.VK_S; }
	public static int restart() { return KeyEvent.VK_R; }
	public static int pause1() { return KeyEvent.VK_P; }
	public static int pause2() { return KeyEvent.VK_ESCAPE; }
	public static boolean isPauseKey(int k) {
		return k == pause1() || k == pause2();
	}
	public static int mute() { return KeyEvent.VK_M; }
}
