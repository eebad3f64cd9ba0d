/*
 * A bullet that moves in a straight line at a fixed speed each frame and tests the segment it
 * swept that frame for hits. Player bullets (evil false) collide with map lines, enemies that
 * can't be pruned and the evil player; evil bullets collide with map lines and the player. On a
 * hit it marks itself dead, applies damage and spawns particles, then stops updating and drawing
 * and reports itself prunable.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.HashMap;

public class Bullet implements DrawListener, FrameListener {

    /**
     * Pixels moved per frame; the constructor splits it into x and y components, so the speed is
     * the same for every angle.
     */
    private static final double SPEED = 120.0;
    private static final Color COLOR = new Color(255, 220, 0);

    private final Map map;
    private double x, y;
    /**
     * Position before the last move; the segment from here to (x, y) is both the collision line
     * and the drawn streak.
     */
    private double prevX, prevY;
    private final double xVel, yVel;
    private boolean dead = false;
    private final boolean evil;
    
    public Bullet(Map map, int x, int y, double angle, boolean evil) {
        this.map = map;
        this.x = this.prevX = x;
        this.y = this.prevY = y;
        // angle is in radians; e.g. angle 0 gives xVel 120 and yVel 0.
        xVel = Math.cos(angle) * SPEED;
        yVel = Math.sin(angle) * SPEED;
        this.evil = evil;
    }

    public int getX() {
        return (int) x;
    }
    public int getY() {
        return (int) y;
    }
    
    @Override
    public void nextFrame() {
        if (dead) return;
        
        prevX = x;
        prevY = y;
        x += xVel;
        y += yVel;

        if (evil) {
            checkCollisionsEvil();
        } else {
            checkCollisions();
        }
    }
    
    private void checkCollisionsEvil() {
        ArrayList<Line> playerLines = new ArrayList<>();
        // The player's edge lines are also kept in their own list, so a hit on one of them can be
        // told apart from a wall hit.
        Line collLine = new Line((int) prevX, (int) prevY, (int) x, (int) y);
        ArrayList<Line> arr = map.getSegmentLines(collLine.getBoundingRect());

        for (Line l : map.player.getRect().lines()) {
            playerLines.add(l);
            arr.add(l);
        }
        
        Line line = Utils.getClosestIntersectionLine(collLine, arr);
        
        // A null result means nothing was crossed this frame and the bullet keeps flying.
        if (line != null) {
            dead = true;
            if (playerLines.contains(line)) {
                map.game.damagePlayer();
                // Knockback is one fifteenth of the bullet velocity, e.g. 8 pixels per frame for a
                // horizontal shot.
                map.player.changeVelocity(xVel/15, yVel/15);
                Particle.makeExplosion(map, Color.red, 100, map.player.getCenterX(), map.player.getCenterY(), Math.atan2(yVel, xVel), 4.0);
                
            }
            else {
                Point2D p = line.intersection(collLine);
                if (p != null) Particle.makeExplosion(map, Color.white, 20, (int) p.getX(), (int) p.getY(), -Math.atan2(yVel, xVel), 4.0);
            }
        }

    }
    
    private void checkCollisions() {
        // Maps each enemy edge line to its owner so a hit line leads back to the enemy to damage;
        // any line missing from the map is a wall.
        HashMap<Line, Enemy> enemyLines = new HashMap<>();
        Line collLine = new Line((int) prevX, (int) prevY, (int) x, (int) y);
        ArrayList<Line> arr = map.getSegmentLines(collLine.getBoundingRect());

        for (Enemy e : map.getEnemies()) {
            // Enemies that report canPrune are left out of the collision set, so they can't absorb
            // bullets.
            if (e.canPrune()) continue;
            for (Line l : e.getRect().lines()) {
                enemyLines.put(l, e);
                arr.add(l);
            }
        }
        
        if (map.evilPlayer != null) {
            for (Line l : map.evilPlayer.getRect().lines()) {
                enemyLines.put(l, map.evilPlayer);
                arr.add(l);
            }
        }
        
        Line line = Utils.getClosestIntersectionLine(collLine, arr);
        
        if (line != null) {
            dead = true;
            Enemy e = enemyLines.get(line);
            if (e != null) {
                e.hit();
                SplashInfo info = e.getSplashInfo();
                if (info != null) {
                    Point2D p = line.intersection(collLine);
                    Particle.makeExplosion(map, info.color, info.number, (int) p.getX(), (int) p.getY(), Math.atan2(yVel, xVel), 90, 4.0);
                }
            }
            else {
                Point2D p = line.intersection(collLine);
                // Wall sparks are aimed opposite the direction of travel.
                if (p != null) Particle.makeExplosion(map, Color.white, 20, (int) p.getX(), (int) p.getY(), Math.PI+Math.atan2(yVel, xVel), 4.0);
            }
        }
    }
    
    @Override
    public boolean canPrune() {
        return dead;
    }

    @Override
    public void draw(Graphics2D g) {
        if (dead) return;
        int ax = (int) prevX;
        int ay = (int) prevY;
        int bx = (int) x;
        int by = (int) y;
        // LinearGradientPaint rejects equal start and end points, so a streak that rounds to
        // almost nothing is not drawn.
        if (Utils.distance2(ax, ay, bx, by) < 1) return;
        // The streak fades from transparent at the tail to full colour by 20% of its length.
        g.setPaint(new LinearGradientPaint(
                ax,
                ay,
                bx,
                by,
                new float[]{0.0f, 0.2f}, new Color[]{Utils.changeAlpha(COLOR, 0), COLOR}));
        
        g.drawLine(ax, ay, bx, by);
    }

    
}
