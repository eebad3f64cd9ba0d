/*
 * A pickup on a tile: a gun, an extra life or ammo whose amount follows "ammo:". Each one has a
 * per-map valueID and asks the game whether that value was already collected, when built and again
 * every frame, so it becomes prunable once taken. checkCollision tests pixel overlap with the
 * player's sprite and calls collect, which applies the effect and reports the value back to the
 * game.
 */
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;

public class Collectible implements DrawListener, Copyable, FrameListener {

    private final Map map;
    private final String id;
    private final BufferedImage img;
    private final int x, y;
    private boolean collected = false;
    private final int valueID;

    private Collectible(Map map, String id, BufferedImage img, int x, int y, int valueID) {
        this.map = map;
        this.id = id;
        this.img = img;
        this.x = x;
        this.y = y;
        this.valueID = valueID;
        checkAlreadyCollected();
    }

    private Collectible(Collectible c) {
        this.map = c.map;
        this.id = c.id;
        this.img = c.img;
        this.x = c.x;
        this.y = c.y;
        this.collected = c.collected;
        this.valueID = c.valueID;
    }

    private void checkAlreadyCollected() {
        if (map.game.isAlreadyCollected(map.getName(), valueID)) {
            collected = true;
        }
    }

    @Override
    public Collectible copy() {
        return new Collectible(this);
    }

    public void collect() {
        assert !collected;
        collected = true;
        // The gun plays no pickup sound here, life and ammo do; an id like "ammo:3" adds 3 ammo.
        if (id.equals("gun")) {
            map.game.receiveGun();
        } else {
            if (id.equals("life")) {
                map.game.gainLife();
            } else if (id.startsWith("ammo:")) {
                map.game.gainAmmo(Integer.parseInt(id.substring(5)));
            }
            
            Resources.playSound(Resources.pickupSound);
        }
        map.game.onCollected(map.getName(), valueID);
    }

    @Override
    public boolean canPrune() {
        return collected;
    }

    public int getX() {
        // Centres the image on the tile's pixel centre.
        return x * Game.TSIZE + Game.TSIZE/2 - img.getWidth() / 2;
    }

    public int getY() {
        return y * Game.TSIZE + Game.TSIZE/2 - img.getHeight() / 2;
    }

    @Override
    public void nextFrame() {
        checkAlreadyCollected();
    }

    @Override
    public void draw(Graphics2D g) {
        // Ammo stays hidden until the player owns a gun.
        if (img == Resources.ammoImg && !map.game.hasGun()) return;
        g.drawImage(img, getX(), getY(), null);
    }

    public static Collectible makeCollectible(Map map, String id, int x, int y, int valueID) {
        if (id.equals("gun")) {
            return new Collectible(map, id, Resources.gunHighlightImg, x, y, valueID);
        }
        else if (id.equals("life")) {
            return new Collectible(map, id, Resources.heartImg, x, y, valueID);
        }
        else if (id.startsWith("ammo")) {
            return new Collectible(map, id, Resources.ammoImg, x, y, valueID);
        }
        
        // Unknown ids give null, so callers must check the result.
        return null;
    }

    public void checkCollision(Player player) {
        if (collected) return;
        // Hidden ammo (see draw) can't be picked up either.
        if (img == Resources.ammoImg && !map.game.hasGun()) return;
        if (Utils.imageIntersects(img, player.getSprite(), new Point(getX(), getY()), player.getTopLeft())) {
            collect();
        }
    }

}
