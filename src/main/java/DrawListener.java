/*
 * Prunable objects that render themselves onto a given Graphics2D.
 */
import java.awt.Graphics2D;

public interface DrawListener extends Prunable {

    public void draw(Graphics2D g);

}
