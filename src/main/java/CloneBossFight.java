/*
 * Runs the clone boss fight: a fade-in, then an arena where ammo appears at spawn points and both
 * the player and an EvilPlayer race to collect it, then a scripted win sequence. nextFrame
 * advances one shared time counter and drives the EvilPlayer and each AmmoSpawner, and draw reads
 * the same counter to render the fades, the crystal glow and the shaking rays. A win is recorded
 * in won and winTime, after which the clone and the spawners are dropped and the cinematic,
 * lighting and exit rules switch. Spawn points must be added through addSpawnPoint before the
 * first spawn, since spawnAmmo calls rng.nextInt(spawners.size()), which throws on zero.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RadialGradientPaint;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

public class CloneBossFight extends BossFightManager implements FrameListener, Copyable, PriorityDrawListener {

    public static final Color EVIL_GLOW_COLOUR = new Color(87, 0, 127);

    /**
     * Durations are in frames; after a win there are 40 frames of black, 80 frames fading back in
     * and 600 more, 720 in total.
     */
    private static final int FADE_IN_TIME = 140;
    private static final int WIN_WAIT_TIME = 40;
    private static final int WIN_FADE_IN_TIME = 80;
    private static final int WIN_STAY_TIME = 600;
    private static final int WIN_TOTAL_TIME = WIN_WAIT_TIME + WIN_FADE_IN_TIME + WIN_STAY_TIME;

    private final Map map;
    /**
     * rect is in tiles; pxRect covers it in pixels from the centre of the first tile to the centre
     * of the last, hence width-1 and height-1.
     */
    private final Rect rect, pxRect;
    private ArrayList<AmmoSpawner> spawners = new ArrayList<>();
    /**
     * Frames left before the first spawn once the fade-in ends.
     */
    private int spawnTimer = 20;
    private int time = 0;
    /**
     * The fixed seed makes spawn timing and spawn point choices repeat from fight to fight; copies
     * share this same Random instance.
     */
    private Random rng = new Random(1337);
    private boolean won = false;
    private int winTime;
    private int previousPlayerAmmo;
    /**
     * Flipped on every spawn, so the side each spawn favours alternates.
     */
    private boolean isNextAmmoCloserToEvil = false;
    private EvilPlayer evilPlayer;
    
    public CloneBossFight(Map map, Rect r) {
        this.map = map;
        this.rect = r;
        this.pxRect = new Rect(rect.x*Game.TSIZE + Game.TSIZE/2, rect.y*Game.TSIZE + Game.TSIZE/2, (rect.width-1)*Game.TSIZE, (rect.height-1)*Game.TSIZE);
        initPositions();
    }
    
    private void initPositions() {
        Point p = map.getTag("crystal");
        // The clone starts two tiles right of and two tiles below the crystal tag, and the player
        // is later put two tiles to its left.
        evilPlayer = new EvilPlayer(map, rect, p.x+2, p.y+2);
    }
    
    /**
     * Deep-copies the spawners and the EvilPlayer; map, both rects and rng are shared with the
     * source.
     */
    public CloneBossFight(CloneBossFight c) {
        this.map = c.map;
        this.rect = c.rect;
        this.pxRect = c.pxRect;
        for (AmmoSpawner a : c.spawners) {
            spawners.add(new AmmoSpawner(a));
        }
        this.spawnTimer = c.spawnTimer;
        this.time = c.time;
        if (c.evilPlayer == null) this.evilPlayer = null;
        else this.evilPlayer = c.evilPlayer.copy();
        this.rng = c.rng;
        this.won = c.won;
        this.winTime = c.winTime;
        this.previousPlayerAmmo = c.previousPlayerAmmo;
        this.isNextAmmoCloserToEvil = c.isNextAmmoCloserToEvil;
    }
    
    @Override
    public CloneBossFight copy() {
        return new CloneBossFight(this);
    }

    @Override
    public boolean canPrune() {
        return false;
    }

    @Override
    public void nextFrame() {
        // When the boss was already beaten, the fight is skipped: winTime is set a million frames
        // back, so every time-since-win check treats the win sequence as long over.
        if (!won && map.game.hasBeatenFirstBoss()) {
            winTime = time - 1000000;
            won = true;
            evilPlayer = null;
        }
        if (!won) {
            evilPlayer.nextFrame();
            // First frame only: puts the player left of the crystal, stores their ammo so it can
            // be given back after the win, sets it to zero and hands over a gun if they have none.
            if (time == 0) {
                Point p = map.getTag("crystal");
                map.player.setPosition(new Point(p.x-2, p.y+2));
                previousPlayerAmmo = map.game.getAmmo();
                map.game.setAmmo(0);
                if (!map.game.hasGun()) {
                    map.game.receiveGun();
                }
            }
        }
        if (time >= FADE_IN_TIME && !won) {
            for (AmmoSpawner a : spawners) {
                a.nextFrame();
            }

            // spawnTimer drops by one each frame, and by two while no spawner is spawning, so an
            // empty arena gets ammo sooner; a reset draws 360 to 719 frames.
            if (--spawnTimer <= 0) {
                spawnTimer = 360 + rng.nextInt(360);
                spawnAmmo();
            }
            else if (!isAmmoSpawning()) {
                spawnTimer--;
            }
        }
        
        time++;
        
        // This check runs after time++, so winTime is the count just after the clone died; the
        // player is moved right of the crystal, spawners are cleared and the game records the win.
        if (!won && evilPlayer.isDead()) {
            won = true;
            winTime = time;
            Point p = map.getTag("crystal");
            map.player.setPosition(new Point(p.x+2, p.y+2));
            evilPlayer = null;
            spawners.clear();
            map.game.beatFirstBoss();
            Resources.playSound(Resources.rumblingSound);
        }
        
        // Fires once, when time - winTime reaches 420, i.e. 300 frames into the shake phase.
        if (won && time - winTime - WIN_WAIT_TIME - WIN_FADE_IN_TIME == 300) {
            Resources.playSound(Resources.explosionSound);
        }
        
        // At 720 frames after the win the stored ammo is restored and the reward message shown.
        if (won && time - winTime == WIN_TOTAL_TIME) {
            map.game.setAmmo(previousPlayerAmmo);
            map.setMessage("You got the CRYSTAL SHARDS!", "You feel lighter.");
        }
    }

    private void spawnAmmo() {
        // Tries up to five random spawn points: when the flag is true it takes one at least as
        // close to the player as to the clone, when false one strictly closer to the clone. If all
        // five miss, any random point is used, and spawn on a point that is already spawning does
        // nothing.
        isNextAmmoCloserToEvil = !isNextAmmoCloserToEvil;
        for (int i=0; i<5; i++) {
            AmmoSpawner a = spawners.get(rng.nextInt(spawners.size()));
            double d1 = Utils.distance(a.px, a.py, evilPlayer.getCenterX(), evilPlayer.getCenterY());
            double d2 = Utils.distance(a.px, a.py, map.player.getCenterX(), map.player.getCenterY());
            if (d1 < d2 && !isNextAmmoCloserToEvil || d1 >= d2 && isNextAmmoCloserToEvil) {
                a.spawn();
                return;
            }
        }
        spawners.get(rng.nextInt(spawners.size())).spawn();
    }
    
    public boolean isAmmoSpawning() {
        for (AmmoSpawner a : spawners) {
            if (a.spawning) return true;
        }
        return false;
    }
    
    /**
     * Gives the clone the tile positions of all spawners that are spawning, including those still
     * in their warning phase.
     */
    private void updateTargets() {
        ArrayList<Point> targets = new ArrayList<>();
        for (AmmoSpawner a : spawners) {
            if (a.spawning) {
                targets.add(new Point(a.x, a.y));
            }
        }
        evilPlayer.setTargets(targets);
    }

    @Override
    public void draw(Graphics2D g) {
        if (!won) {
            evilPlayer.draw(g);
            for (AmmoSpawner a : spawners) {
                a.draw(g);
            }
        }
        Point p = map.getTag("crystal");
        
        // Pixel centre of the crystal tile; it gets jittered during the shake.
        int px = p.x*Game.TSIZE + Game.TSIZE/2;
        int py = p.y*Game.TSIZE + Game.TSIZE/2;
        
        // Shake phase: t runs 0 to 300 and stage is t/100, so the jitter on each axis grows from
        // 0..1 to 0..2 pixels and more, and the ray count goes 1, 3, then 6.
        if (won && time - winTime >= WIN_WAIT_TIME + WIN_FADE_IN_TIME) {
            if (time - winTime - WIN_WAIT_TIME - WIN_FADE_IN_TIME <= 300) {
                int t = time - winTime - WIN_WAIT_TIME - WIN_FADE_IN_TIME;
                int stage = t / 100;
                int shake = stage + 2;
                int sx = (int) (Math.random() * shake);
                int sy = (int) (Math.random() * shake);
                if (Math.random() < 0.5) px += sx;
                else px -= sx;
                if (Math.random() < 0.5) py += sy;
                else py -= sy;
                final int radius = 400;
                double[] rays;
                // Each pair is the start and end angle in degrees of a wedge of radius 400, filled
                // with the glow colour fading radially to transparent.
                if (stage == 0) rays = new double[] {12, 30};
                else if (stage == 1) rays = new double[] {12, 30, 74, 95, 310, 318};
                else rays = new double[] {12, 30, 74, 95, 310, 318, 210, 260, 344, 352, 130, 150};
                g.setPaint(new RadialGradientPaint(px, py, radius, new float[] {0.0f, 1.0f}, new Color[]{EVIL_GLOW_COLOUR, Utils.changeAlpha(EVIL_GLOW_COLOUR, 0)}));
                for (int i=0; i<rays.length; i+=2) {
                    double a1 = Math.toRadians(rays[i]);
                    double a2 = Math.toRadians(rays[i+1]);
                    g.fill(Utils.makePolygon(new Point(px, py),
                                             new Point(px + (int) (Math.cos(a1) * radius), py + (int) (Math.sin(a1) * radius)),
                                             new Point(px + (int) (Math.cos(a2) * radius), py + (int) (Math.sin(a2) * radius))));
                }
            }
        }
        
        // The crystal glow shows through the fight and the shake, and is gone once the shake phase
        // ends.
        if (!won || time - winTime - WIN_WAIT_TIME - WIN_FADE_IN_TIME <= 300) {
            Utils.drawGlow(g, px, py, 1500, Utils.changeAlpha(EVIL_GLOW_COLOUR, 80));
            Utils.drawCentred(g, Resources.crystalGlowImg, px, py);
        }
        
        // The black overlay's alpha drops linearly, e.g. at time 70 it is 255 - 127 = 128.
        if (!won && time < FADE_IN_TIME) {
            Rect view = map.getView();
            g.setColor(Utils.changeAlpha(Color.black, 255 - (255 * time / FADE_IN_TIME)));
            g.fillRect(view.x, view.y, view.width, view.height);
        }
        
        if (won && time - winTime < WIN_TOTAL_TIME) {
            int t = time - winTime;
            Rect view = map.getView();
            // Solid black for 40 frames, then fading over 80 (e.g. t 80 gives alpha 255 - 127 =
            // 128), then transparent.
            if (t <= WIN_WAIT_TIME) {
                g.setColor(Color.black);
            } else if (t <= WIN_WAIT_TIME + WIN_FADE_IN_TIME) {
                g.setColor(Utils.changeAlpha(Color.black, 255 - (255 * (t - WIN_WAIT_TIME) / WIN_FADE_IN_TIME)));
            } else {
                g.setColor(new Color(0, 0, 0, 0));
            }
            g.fillRect(view.x, view.y, view.width, view.height);
            t -= WIN_WAIT_TIME + WIN_FADE_IN_TIME;
            // After the 300-frame shake, a white flash holds for 150 frames and fades over 150, so
            // shake and flash together fill the 600 stay frames.
            if (t >= 300) {
                t -= 300;
                if (t <= 150) {
                    g.setColor(Color.white);
                }
                else {
                    g.setColor(Utils.changeAlpha(Color.white, 255 - (255 * (t - 150) / 150)));
                }
                g.fillRect(view.x, view.y, view.width, view.height);
            }
        }
    }

    @Override
    public int getPriority() {
        return PriorityDrawListener.FAR_FORWARD;
    }
    
    @Override
    public boolean isCinematic() {
        // Cinematic during the fade-in and from the win through 720 frames after it, which stops
        // the player moving via playerCanMove.
        if (!won && time < FADE_IN_TIME || won && time - winTime <= WIN_TOTAL_TIME) return true;
        return false;
    }

    @Override
    public boolean canExitRoom() {
        // && binds tighter than ||: exit is allowed once the win sequence is over, or whenever the
        // game reports the boss beaten.
        if (!isCinematic() && won || map.game.hasBeatenFirstBoss()) return true;
        return false;
    }

    @Override
    public double getBossHealth() {
        if (won) return 0.0;
        return evilPlayer.getHealthPercent();
    }

    @Override
    public LightingType getLightingType() {
        // The whole view is visible during the fight and the shake; the flashlight returns once t
        // passes 300, more than 420 frames after the win.
        if (won && time - winTime - WIN_WAIT_TIME - WIN_FADE_IN_TIME > 300) return LightingType.FLASHLIGHT;
        return LightingType.SEE_ALL;
    }
    
    public void addSpawnPoint(int x, int y) {
        AmmoSpawner spawner = new AmmoSpawner(x, y);
        spawners.add(spawner);
    }

    /**
     * A spawn point: spawn() starts a 120-frame warning with a blinking arrow, after which the
     * ammo sits there until the player or the clone touches it.
     */
    private class AmmoSpawner implements FrameListener, DrawListener {

        final static int SPAWN_WAIT_TIME = 120;
        final static int BLINK_INTERVAL = 20;
        
        final int x, y, px, py;
        final BufferedImage img = Resources.ammoImg;
        boolean spawning = false;
        int time;

        public AmmoSpawner(int x, int y) {
            this.x = x;
            this.y = y;
            this.px = x*Game.TSIZE + Game.TSIZE/2;
            this.py = y*Game.TSIZE + Game.TSIZE/2;
        }

        public AmmoSpawner(AmmoSpawner a) {
            x = a.x;
            y = a.y;
            px = a.px;
            py = a.py;
            spawning = a.spawning;
            time = a.time;
        }

        public void spawn() {
            if (spawning) return;
            
            spawning = true;
            time = 0;
        }
        
        @Override
        public void nextFrame() {
            if (!spawning) return;
            
            time++;
            
            // The player is tested first, so if both touch the ammo in the same frame the player
            // gets it, and the spawning check in the clone's test stops a second pickup.
            if (time >= SPAWN_WAIT_TIME && Utils.imageIntersects(img, map.player.getSprite(), new Point(px - img.getWidth()/2, py - img.getHeight()/2), map.player.getTopLeft())) {
                spawning = false;
                map.game.gainAmmo(1);
                Resources.playSound(Resources.pickupSound);
                updateTargets();
            }
            
            if (spawning && time >= SPAWN_WAIT_TIME && Utils.imageIntersects(img, evilPlayer.getSprite(), new Point(px - img.getWidth()/2, py - img.getHeight()/2), evilPlayer.getTopLeft())) {
                spawning = false;
                evilPlayer.collectAmmo();
                Resources.playSound(Resources.pickupSound);
                updateTargets();
            }
            else if (time == SPAWN_WAIT_TIME) {
                updateTargets();
            }
        }

        @Override
        public void draw(Graphics2D g) {
            if (spawning) {
                if (time >= SPAWN_WAIT_TIME) {
                    g.drawImage(img, px - img.getWidth()/2, py - img.getHeight()/2, null);
                }
                else if (time / BLINK_INTERVAL % 2 == 0) {
                    BufferedImage img = Resources.warningArrowImg;
                    g.drawImage(img, px - img.getWidth()/2, py - img.getHeight()/2, null);
                }
            }
        }

        @Override
        public boolean canPrune() {
            return won;
        }
        
    }

    /**
     * True within 80 pixels of any spawning point, including one still in its warning phase.
     */
    public boolean isPlayerCloseToPickup() {
        for (AmmoSpawner a : spawners) {
            if (a.spawning && Utils.distance(map.player.getCenterX(), map.player.getCenterY(), a.px, a.py) < 80) return true;
        }
        return false;
    }

    @Override
    public int getBossAmmo() {
        // evilPlayer is null after a win.
        if (evilPlayer == null) return 0;
        return evilPlayer.getAmmo();
    }
    
}
