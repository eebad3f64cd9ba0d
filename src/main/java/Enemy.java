/**
 * A hittable object that exposes a Rect and SplashInfo and is also Prunable.
 */
public interface Enemy extends Prunable {
	public Rect getRect();
	
	public void hit();
	
	public SplashInfo getSplashInfo();
}
