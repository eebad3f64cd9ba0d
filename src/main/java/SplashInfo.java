/*
 * Immutable holder pairing a Color with an int, both set once by the constructor.
 */
import java.awt.Color;

public class SplashInfo {

    public final Color color;
    public final int number;

    public SplashInfo(Color color, int number) {
        this.color = color;
        this.number = number;
    }

}
