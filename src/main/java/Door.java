/**
 * Map exit naming a target; getRect centres the door image horizontally on the tile, bottom
 * aligned with the tile's bottom edge.
 */
public class Door {

    public final String target;
    public final int x, y;
    public final boolean local;
    
    public Door(String target, int x, int y, boolean local) {
        this.target = target;
        this.x = x;
        this.y = y;
        this.local = local;
    }
    
    public Rect getRect() {
        return new Rect(x*Game.TSIZE + Game.TSIZE/2 - Resources.doorImg.getWidth()/2, y*Game.TSIZE + Game.TSIZE - Resources.doorImg.getHeight(), Resources.doorImg.getWidth(), Resources.doorImg.getHeight());
    }
    
}
