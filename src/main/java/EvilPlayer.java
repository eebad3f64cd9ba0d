/*
 * An enemy that moves tile to tile inside a fixed rectangle of the map, playing a precomputed
 * pixel animation for each kind of move. The static block builds the per-frame offset tables and
 * the move set, with each move also mirrored. initRect marks which tiles in the rectangle are
 * empty and stand on solid ground. When no moves are queued, nextFrame runs a Dijkstra search from
 * the current tile and queues the cheapest path to the best target given by setTargets; otherwise
 * it advances one frame and applies a move's tile delta when its animation ends. Each frame it
 * also damages the player on sprite overlap and may shoot.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.PriorityQueue;
import java.util.Queue;

public class EvilPlayer implements DrawListener, FrameListener, Copyable, Enemy {
    private static final int WIDTH = Resources.girlForward.getWidth();
    private static final int HEIGHT = Resources.girlForward.getHeight();
    private static final int TSIZE = 48;
    private static final double WALK_SPEED = 2.1;
    private static final int JUMP_HEIGHT = 115;
    private static final double GRAVITY = 0.09;
    private static final double BONUS_GRAVITY = 0.1;
    private static final double DOWN_GRAVITY = 0.19;
    /**
     * Launch speed from v = sqrt(2gh): rising against GRAVITY, the apex is JUMP_HEIGHT pixels up;
     * sqrt(2 * 115 * 0.09) is about 4.55 pixels per frame.
     */
    private static final double JUMP_SPEED = Math.sqrt(2 * JUMP_HEIGHT * GRAVITY);
    /**
     * Frames spent rising (4.55 / 0.09, about 50.6) plus JUMP_SPEED / DOWN_GRAVITY (about 23.9),
     * truncated to 74.
     */
    private static final int AIRTIME = (int)((JUMP_SPEED / GRAVITY) + (JUMP_SPEED / DOWN_GRAVITY));
    
    /**
     * Distance for unreached cells and for targets outside the field; it is far above any real
     * path cost.
     */
    private static final int INF = 100_000_000;
    /**
     * After the static block, the first half holds right-moving moves and the second half holds
     * their mirror images.
     */
    private static final ArrayList<Move> moves;
    /**
     * Each table holds the sprite's pixel offset from its starting tile for each frame, so its
     * size is the move's length in frames.
     */
    private static final ArrayList<Point> WALK = new ArrayList<>();
    private static final ArrayList<Point> HIGHJUMP;
    private static final ArrayList<Point> HOP;
    private static final ArrayList<Point> UHOP;
    private static final ArrayList<Point> DHOP;
    private static final ArrayList<Point> LONGJUMP;
    private static final ArrayList<Point> MEDJUMP;
    
    static {
        {
            // At 2.1 pixels per frame x stays below 48 for 23 values, so a walk lasts 23 frames.
            double x = 0;
            while(x < TSIZE) {
                WALK.add(new Point((int)x, 0));
                x += WALK_SPEED;
            }
        }
        
        // highjump
        {
            // Rise time plus the time to fall from the apex down to a spot two tiles above the
            // start: the fall is 115 - 96 = 19 pixels, taking sqrt(2 * 19 * 0.19) / 0.19, about
            // 14.1 frames, for 64 frames in all.
            int airtime = (int)((JUMP_SPEED / GRAVITY) + (Math.sqrt(2 * (JUMP_HEIGHT - TSIZE * 2) * DOWN_GRAVITY) / DOWN_GRAVITY));
            HIGHJUMP = new ArrayList<>();
            double x = 0;
            double y = 0;
            double yVel = -JUMP_SPEED;
            for(int t = 0; t < airtime; t++) {
                // Only 90% of the simulated height is stored, so the stored peak is about 103
                // pixels, still above the 96 needed for two tiles.
                HIGHJUMP.add(new Point((int)x, (int)(y * 0.9)));
                y += yVel;
                if(yVel < 0) {
                    yVel += GRAVITY;
                } else {
                    yVel += DOWN_GRAVITY;
                }
                // Sideways motion waits until WALK_SPEED over the frames left would just cover the
                // tile: with airtime 64, 2.1 * (64 - t) < 48 first holds at t = 42, so the sprite
                // rises in place and then drifts over.
                if(WALK_SPEED * (airtime - t) + x < TSIZE) x += WALK_SPEED;
            }
        }
            
        // hop
        {
            HOP = new ArrayList<>();
            double x = 0;
            double y = 0;
            double yVel = -JUMP_SPEED;
            // Gravity is DOWN_GRAVITY from the start, which makes the arc lower than a full jump.
            // The loop runs until x reaches two tiles and the sprite is back at or below its start
            // height.
            while(x < TSIZE * 2 || y < 0) {
                HOP.add(new Point((int)x, (int)y));
                x += WALK_SPEED;
                y += yVel;
                yVel += DOWN_GRAVITY;
                x = Math.min(x, TSIZE * 2);
            }
            // Appends the landing position, because the loop stops before recording it.
            HOP.add(new Point((int)x, (int)y));
        }
        
        // uhop
        {
            UHOP = new ArrayList<>();
            double x = 0;
            double y = 0;
            double yVel = 0;
            while(x < TSIZE * 2) {
                UHOP.add(new Point((int)x, (int)y));
                x += WALK_SPEED;
                y += yVel;
                if(yVel != 0) yVel += DOWN_GRAVITY;
                // The flat walk ends once x passes mid-tile (24 pixels). Gravity only applies from
                // the following frame, because the check above runs while yVel is still 0.
                if(yVel == 0 && x > TSIZE * 0.5) yVel = -JUMP_SPEED;
            }
            UHOP.add(new Point((int)x, (int)y));
        }
        
        // dhop
        {
            DHOP = new ArrayList<>();
            double x = 0;
            double y = 0;
            double yVel = 0;
            while(x < TSIZE * 2) {
                DHOP.add(new Point((int)x, (int)y));
                x += WALK_SPEED;
                y += yVel;
                // The fall only starts once x exceeds TSIZE / 2 + WIDTH / 2, where the sprite's left
                // edge passes the far side of the starting tile.
                if(x > TSIZE / 2 + WIDTH / 2) yVel += DOWN_GRAVITY;
                // Caps the drop at one tile, so the sprite lands on the tile below.
                y = Math.min(y, TSIZE);
            }
            DHOP.add(new Point((int)x, (int)y));
        }
        
        // longjump
        {
            LONGJUMP = new ArrayList<>();
            final int totalTime = 91;
            double x = 0;
            double y = 0;
            double yVel = 0;
            while(x < TSIZE * 4) {
                LONGJUMP.add(new Point((int)x, (int)(y * 0.9)));
                x += WALK_SPEED;
                y += yVel;
                if(yVel != 0) {
                    yVel += yVel < 0 ? GRAVITY : DOWN_GRAVITY;
                }
                // The jump begins when 91 - 74 - 2 * size <= 10, which first holds at size 4, so
                // the sprite walks four frames before taking off.
                if(yVel == 0 && totalTime - AIRTIME - (LONGJUMP.size() * 2) <= 10) {
                    yVel = -JUMP_SPEED;
                }
                // Clamping at 0 lands the sprite back on the starting level, and it keeps walking
                // until x covers four tiles.
                y = Math.min(y, 0);
            }
            LONGJUMP.add(new Point((int)x, (int)y));
        }
        
        // medjump
        {
            MEDJUMP = new ArrayList<>();
            final int totalTime = 68;
            double x = 0;
            double y = 0;
            double yVel = 0;
            while(x < TSIZE * 3) {
                MEDJUMP.add(new Point((int)x, (int)y));
                x += WALK_SPEED;
                y += yVel;
                if(yVel != 0) {
                    yVel += DOWN_GRAVITY;
                }
                // Here 68 - 74 - 2 * size <= -20 first holds at size 7, so takeoff comes after
                // seven walking frames.
                if(yVel == 0 && totalTime - AIRTIME - (MEDJUMP.size() * 2) <= -20) {
                    yVel = -JUMP_SPEED;
                }
                y = Math.min(y, 0);
            }
            MEDJUMP.add(new Point((int)x, (int)y));
        }
        
        // dx, dy, animation, cost, *path
        moves = new ArrayList<>();
        // Costs are about 100 per tile crossed, so four walks cost 400, below LONGJUMP's 405, and
        // the search prefers walking wherever both are possible.
        moves.add(new Move(1, 0, WALK, 100));
        moves.add(new Move(1, -2, HIGHJUMP, 250, new Point(0, -1), new Point(0, -2)));
        moves.add(new Move(4, 0, LONGJUMP, 405, new Point(1, -1), new Point(2, -2), new Point(3, -1)));
        moves.add(new Move(3, 0, MEDJUMP, 304, new Point(1, -1), new Point(2, -1), new Point(2, 0)));
        moves.add(new Move(2, 0, HOP, 201, new Point(1, -1)));
        moves.add(new Move(2, -1, UHOP, 220, new Point(1, -1)));
        moves.add(new Move(2, 1, DHOP, 220, new Point(1, 0)));
        
        // Drops of 1 to 8 tiles, one move each.
        for(int i = 1; i <= 8; i++) {
            moves.add(makeDrop(i));
        }
        
        // Taking the size first mirrors only the 15 moves already built, which gives 30 moves.
        int s = moves.size();
        for(int i = 0; i < s; i++) {
            moves.add(moves.get(i).flip());
        }
    }
    
    /**
     * The sprite walks off the tile and falls once its edge clears the tile, with x capped at one
     * tile, until it is dy tiles down; the last frame is set to exactly dy * TSIZE. The cost is 50
     * per tile, so a two-tile drop costs the same as one walk.
     */
    private static Move makeDrop(int dy) {
        ArrayList<Point> arr = new ArrayList<>();
        double x = 0;
        double y = 0;
        double yVel = 0;
        while(y < dy * TSIZE) {
            arr.add(new Point((int)x, (int)y));
            x += WALK_SPEED;
            y += yVel;
            if(x > TSIZE / 2 + WIDTH / 2) yVel += DOWN_GRAVITY;
            x = Math.min(TSIZE, x);
        }
        arr.add(new Point((int)x, dy*TSIZE));
        
        Point[] points = new Point[dy];
        // top of dx box
        for(int i = 0; i < points.length; i++) {
            // Every tile in the column one tile over, from the start row down to the row above the
            // landing, must be empty.
            points[i] = new Point(1, i);
        }
        
        return new Move(1, dy, arr, dy*50, points);
    }
    
    private static class Move {
        public final int dx, dy;
        public final ArrayList<Point> animation;
        public final int cost;
        public final Point[] path;
        
        public Move(int dx, int dy, ArrayList<Point> animation, int cost, Point... path) {
            this.dx = dx;
            this.dy = dy;
            this.animation = animation;
            this.cost = cost;
            this.path = path;
        }
        
        /**
         * Mirrors the move horizontally by negating dx and every x offset, keeping dy and the
         * cost. The new lists leave the original move unchanged.
         */
        public Move flip() {
            ArrayList<Point> arr = new ArrayList<>();
            for(Point p : animation) {
                arr.add(new Point(-p.x, p.y));
            }
            Point[] npath = new Point[path.length];
            for(int i = 0; i < path.length; i++)
                npath[i] = new Point(-path[i].x, path[i].y);
            return new Move(-dx, dy, arr, cost, npath);
        }
        
        @Override
        public String toString() {
            return "Move [dx=" + dx + ", dy=" + dy + ", animation length=" + animation.size() + ", cost=" + cost
                    + "]";
        }
    }
    
    private final Map map;
    /**
     * The search rectangle in map tile coordinates; the grid arrays are indexed relative to its
     * top-left corner.
     */
    private final Rect field;
    
    /**
     * The tile the sprite stands on; it changes only when a move finishes.
     */
    private int x, y; // in tiles
    private Queue<Move> moveSequence = new ArrayDeque<>();
    /**
     * Index of the current frame in the animation of the move at the head of the queue.
     */
    private int pos;
    /**
     * Pending target tiles in map coordinates; resolveTargets consumes them and resets this to
     * null.
     */
    private ArrayList<Point> targets = null;
    private int ammo = 0;
    private int health = 5;
    private int cooldownTimer = 0;

    // search grid
    private boolean[][] validPos;
    /**
     * The last move used to reach each cell in the latest search; pushMoveSequence follows these
     * back to the start.
     */
    private Move[][] from;
    private int[][] dist;
    
    public EvilPlayer(Map map, Rect field, int x, int y) {
        this.map = map;
        this.field = field;
        this.x = x; // tiles
        this.y = y;
        initRect(); // called after field initialized
    }
    
    /**
     * The copy gets its own grids and queue, but it shares the Move objects and the targets list
     * with the original.
     */
    private EvilPlayer(EvilPlayer p) {
        map = p.map;
        field = p.field;
        x = p.x;
        y = p.y;
        initRect(); // called after field initialized
        for(Move m : p.moveSequence) {
            moveSequence.add(m);
        }
        pos = p.pos;
        targets = p.targets; // doesn't matter really
        ammo = p.ammo;
        health = p.health;
        cooldownTimer = p.cooldownTimer;
    }
    
    @Override
    public EvilPlayer copy() { return new EvilPlayer(this); }
    
    private void initRect() {
        int w = field.width;
        int h = field.height;
        validPos = new boolean[w][h];
        from = new Move[w][h];
        dist = new int[w][h];
        for(int i = 0; i < w; i++) {
            for(int j = 0; j < h; j++) {
                int tx = field.x+i;
                int ty = field.y+j;
                // Standable means an empty tile with a solid tile below it. This is computed once,
                // so later map changes are not seen by the search.
                validPos[i][j] = map.getTileAt(tx, ty) == Resources.emptyTile &&
                                 map.getTileAt(tx, ty+1).isSolid();
            }
        }
    }
    
    @Override
    public void nextFrame() {
        // Re-registers itself with the map every frame, even during cinematics.
        map.evilPlayer = this;
        
        if(map.isCinematic()) return;
        
        if(cooldownTimer > 0) cooldownTimer--;
        
        if(moveSequence.size() > 0) {
            pos++;
            Move m = moveSequence.peek();
            // When pos passes the last frame, the tile position jumps by dx, dy and pos resets.
            // For a 23-frame walk, the 23rd call commits the step.
            if(pos >= m.animation.size()) {
                x += m.dx;
                y += m.dy;
                
                moveSequence.remove();
                pos = 0;
            }
        } else {
            resolveTargets();
        }
        
        if(Utils.imageIntersects(getSprite(), map.player.getSprite(), getTopLeft(), map.player.getTopLeft())) {
            map.game.damagePlayer();
        }
        
        // Keeps one round in reserve unless the player has one health left. In that case it fires
        // with a 2% chance per frame, and only when the player is beyond 200 pixels and in clear
        // line of sight. The branch below spends any ammo when the player is near the pickup.
        if((ammo > 1 || (ammo > 0 && map.game.getHealth() == 1)) && Math.random() < 0.02 && Utils.distance(getTopLeft(), map.player.getTopLeft()) > 200 && !map.game.isPlayerInvincible() && !map.game.isPlayerDead() && map.isLineUnblocked(new Line(getCenterX(), getCenterY(), map.player.getCenterX(), map.player.getCenterY()))) {
            fire();
        } else if(ammo > 0 && isPlayerCloseToPickup() && !map.game.isPlayerInvincible() && !map.game.isPlayerDead() && map.isLineUnblocked(new Line(getCenterX(), getCenterY(), map.player.getCenterX(), map.player.getCenterY()))) {
            fire();
        }
        
        if(Main.DEBUG && map.game.isKeyJustPressed(KeyEvent.VK_SPACE)) {
            health = 0;
        }
    }
    
    /**
     * The map's manager must be a CloneBossFight, or the cast throws.
     */
    private boolean isPlayerCloseToPickup() { return ((CloneBossFight) map.getManager()).isPlayerCloseToPickup(); }
    
    private void fire() {
        if(cooldownTimer > 0) return;
        
        // Aims from its own center to the player's center, in screen coordinates where y grows
        // downward.
        double angle = Math.atan2(map.player.getCenterY() - getCenterY(), map.player.getCenterX() - getCenterX());
        map.add(new Bullet(map, getCenterX(), getCenterY(), angle, true));
        ammo--;
        Resources.playSound(Resources.gunshotSound);
        cooldownTimer = 15;
    }
    
    /**
     * Keeps only the move in progress, so the animation finishes cleanly. Once the queue empties,
     * nextFrame plans toward the new targets.
     */
    public void setTargets(ArrayList<Point> targets) {
        this.targets = targets;
        if(moveSequence.isEmpty()) return;
        Move first = moveSequence.peek();
        moveSequence = new ArrayDeque<>();
        moveSequence.add(first);
    }
    
    public void setTargets(Point... targets) {
        ArrayList<Point> arr = new ArrayList<>();
        for(Point p : targets) arr.add(p);
        setTargets(arr);
    }
    
    /**
     * Picks the target with the lowest path cost. The strict comparison makes ties keep the
     * earlier target and never picks one at INF, so when nothing is reachable, nothing is queued.
     * Targets are cleared either way, so each setTargets call triggers at most one plan.
     */
    private void resolveTargets() {
        moveSequence.clear();
        if(targets == null) return;
        doSearch();
        
        Point best = null;
        int bestDist = INF;
        for(Point p : targets) {
            int d = getDistance(p);
            if(d < bestDist) {
                bestDist = d;
                best = p;
            }
        }
        if(best != null)
            pushMoveSequence(best.x - field.x, best.y - field.y);
        
        targets = null;
    }
    
    /**
     * Recurses back through from until it reaches the start cell, which has no entry because its
     * distance 0 can never be improved. Moves are appended on the way out, in forward order.
     */
    private void pushMoveSequence(int x, int y) {
        Move m = from[x][y];
        if(m != null) {
            pushMoveSequence(x - m.dx, y - m.dy);
            moveSequence.add(m);
        }
    }
    
    private int getDistance(Point p) {
        // Targets outside the field count as unreachable.
        if(!field.contains(p)) return INF;
        return dist[p.x - field.x][p.y - field.y];
    }
    
    /**
     * Runs Dijkstra's algorithm over tiles, using each move's cost as the edge weight.
     */
    private void doSearch() {
        for(int i = 0; i < field.width; i++) {
            for(int j = 0; j < field.height; j++) {
                from[i][j] = null;
                dist[i][j] = INF;
            }
        }
        
        // (x, y) is map tile coord, (sx, sy) is search coord relative to field
        int sx = x - field.x;
        int sy = y - field.y;

        // The current tile must lie inside the field, or these indices fall out of range.
        dist[sx][sy] = 0;
        PriorityQueue<Pair<Integer, Point>> q = new PriorityQueue<>();
        q.add(new Pair<>(0, new Point(sx, sy)));
        while(!q.isEmpty()) {
            Pair<Integer, Point> pair = q.remove();
            int d = pair.first;
            Point p = pair.second;
            
            // A stale queue entry, whose cost is above the best recorded one, is skipped rather
            // than removed.
            if(d > dist[p.x][p.y]) continue;
            
            for(Move m : moves) {
                int nx = p.x + m.dx;
                int ny = p.y + m.dy;
                // Only the landing tile must be standable; the tiles passed through only need to
                // be empty, which validPath checks.
                if(nx < 0 || ny < 0 || nx >= field.width || ny >= field.height || !validPos[nx][ny])
                    continue;
                
                // check if path is between blocks
                if(!validPath(p.x, p.y, m.path))
                    continue;
                
                int nd = d + m.cost;

                if(nd < dist[nx][ny]) {
                    dist[nx][ny] = nd;
                    from[nx][ny] = m;
                    q.add(new Pair<>(nd, new Point(nx, ny)));
                }
            }
        }
    }
    
    /**
     * Path offsets are relative to the move's start cell and are converted to map coordinates; any
     * tile that is not the empty tile blocks the move.
     */
    private boolean validPath(int x, int y, Point[] path) {
        for(Point p : path) {
           if(map.getTileAt(x + field.x + p.x, y + field.y + p.y) != Resources.emptyTile) return false; 
        }
        return true;
    }

    public int getX() {
        // Centers the sprite on the tile.
        int px = x * TSIZE + TSIZE / 2 - WIDTH / 2;
        if(moveSequence.size() != 0) {
            Point p = moveSequence.peek().animation.get(pos);
            px += p.x;
        }
        return px;
    }
    
    public int getY() {
        // Aligns the sprite's bottom with the bottom of its tile.
        int py = y * TSIZE + TSIZE - HEIGHT;
        if(moveSequence.size() != 0) {
            Point p = moveSequence.peek().animation.get(pos);
            py += p.y;
        }
        return py;
    }
    
    /**
     * The search field converted to pixels.
     */
    public Rect getMoveRange() {
        return new Rect(field.x * TSIZE, field.y * TSIZE, field.width * TSIZE, field.height * TSIZE);
    }

    @Override
    public void draw(Graphics2D g) {
        g.drawImage(Resources.evilGirlForward, getX(), getY(), null);
    }
    
    /**
     * s holds "fx,fy,fw,fh", with the field's corner given relative to the spawn tile: "-3,-2,8,4"
     * at (10, 5) gives a field at (7, 3) of 8 by 4 tiles.
     */
    public static EvilPlayer make(Map map, String s, int x, int y) {
        String[] words = s.split(",");
        int fx = Integer.parseInt(words[0]);
        int fy = Integer.parseInt(words[1]);
        int fw = Integer.parseInt(words[2]);
        int fh = Integer.parseInt(words[3]);
        return new EvilPlayer(map, new Rect(fx+x, fy+y, fw, fh), x, y);
    }

    @Override
    public boolean canPrune() {
        return false;
    }

    public boolean isAmmoSpawning() {
        return ((CloneBossFight) map.getManager()).isAmmoSpawning();
    }
    
    public BufferedImage getSprite() {
        return Resources.evilGirlForward;
    }

    public Point getTopLeft() {
        return new Point(getX(), getY());
    }

    public int getCenterX() {
        return getX() + getSprite().getWidth() / 2;
    }

    public int getCenterY() {
        return getY() + getSprite().getHeight() / 2;
    }

    @Override
    public Rect getRect() {
        BufferedImage sprite = getSprite();
        return new Rect(getX(), getY(), sprite.getWidth(), sprite.getHeight());
    }

    @Override
    public void hit() {
        // Each hit removes one health point with an explosion until health reaches zero.
        if(health > 0) {
            health--;
            Particle.makeExplosion(map, Color.CYAN, 70, getCenterX(), getCenterY(), -Math.PI / 2, 4);
        }
        if(health == 0) {
            die();
        }
    }
    
    private void die() {
        
    }

    @Override
    public SplashInfo getSplashInfo() {
        return null;
    }

    public void collectAmmo() {
        ammo++;
    }
    
    public double getHealthPercent() {
        // Health out of 5, so 3 gives 0.6.
        return health / 5.0;
    }
    
    public boolean isDead() {
        if(health <= 0) return true;
        return false;
    }
    
    public int getAmmo() { return ammo; }
}
