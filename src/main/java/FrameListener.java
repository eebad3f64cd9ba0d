/**
 * Declares nextFrame, which EvilPlayer uses to advance movement and firing.
 */
public interface FrameListener extends Prunable {
    public void nextFrame();
}
