/*
 * Loads the game's images, tiles, font glyphs, sounds and level files into static fields when the
 * class is first initialised, then serves them through lookup and drawing helpers. The static
 * block slices sprite sheets into cells, copies sounds to temporary files and caches raw level
 * bytes in mapData. getMapByName parses those bytes on demand, and playSound plays the temporary
 * copies. Because the fields are final and set during class initialisation, a required image that
 * cannot be loaded aborts initialisation of the whole class.
 */
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.imageio.ImageIO;

import javazoom.jlgui.basicplayer.BasicPlayer;

public class Resources {

    public static final BufferedImage splashScreen;
    public static final BufferedImage clickToBegin;
    public static final BufferedImage theEnd;

    public static final Tile basicTile;
    public static final Tile emptyTile;
    public static final Tile platformTile;
    public static final Tile platformTileD;
    public static final BufferedImage background;
    public static final BufferedImage platformImg;

    public static final BufferedImage girlLeft;
    public static final BufferedImage girlForward;
    public static final BufferedImage girlRight;
    public static final BufferedImage evilGirlLeft;
    public static final BufferedImage evilGirlForward;
    public static final BufferedImage evilGirlRight;

    public static final BufferedImage crystalImg;
    public static final BufferedImage crystalGlowImg;

    public static final Tile upSpikeTile;
    public static final Tile rightSpikeTile;
    public static final Tile downSpikeTile;
    public static final Tile leftSpikeTile;

    public static final BufferedImage upArrowImg;
    public static final BufferedImage rightArrowImg;
    public static final BufferedImage downArrowImg;
    public static final BufferedImage leftArrowImg;
    public static final BufferedImage warningArrowImg;
    public static final BufferedImage heartImg;
    public static final BufferedImage deadHeartImg;
    public static final BufferedImage doorImg;
    public static final BufferedImage ammoImg;
    public static final BufferedImage gunHighlightImg;
    public static final BufferedImage leverOnImg;
    public static final BufferedImage leverOffImg;
    public static final BufferedImage[][] batSheet;

    /**
     * Raw bytes of each level, keyed by resource name. It is filled for every name in mapNames at
     * startup and extended by getMapByName for any other name, so a level is read from the
     * classpath only when it is not already here.
     */
    private static final HashMap<String, byte[]> mapData = new HashMap<String, byte[]>();
    private static final String[] mapNames = new String[] { "level1", "level2", "level3", "level4", "level5", "level6",
            "level7", "up1", "up2", "up3", "deep1", "deep2", "deep3", "deep4", "bossprep", "boss", "climb1", "final", };

    /**
     * Null entries mark sounds with no file; their constants below stay null and playSound returns
     * null for them.
     */
    private static final String[] soundNames = { "gunshot.mp3", "music1.mp3", null, "hurt.wav", "explosion.mp3",
            "pickup.wav", "pickup.wav", "switch.wav", null, "rumbling.mp3", };
    /**
     * Parallel to soundNames: index i holds the temporary copy of soundNames[i], or null if the
     * name is null or copying failed.
     */
    private static final File[] soundFiles = new File[soundNames.length];

    public static final String gunshotSound = soundNames[0];
    public static final String music = soundNames[1];
    public static final String jumpSound = soundNames[2];
    public static final String hurtSound = soundNames[3];
    public static final String explosionSound = soundNames[4];
    public static final String pickupSound = soundNames[5];
    /**
     * Same name as pickupSound, and playSound stops at the first matching index, so both constants
     * play the file at index 5.
     */
    public static final String itemSound = soundNames[6];
    public static final String switchSound = soundNames[7];
    public static final String jumpLandSound = soundNames[8];
    public static final String rumblingSound = soundNames[9];

    /**
     * Order of glyphs across font_sheet.png, left to right; characters not listed here, including
     * space, have no glyph.
     */
    private static final String fontArrangement = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
            + "abcdefghijklmnopqrstuvwxyz1234567890!@#$%^&*(),./?;:'\"[]-=+_";
    public static final java.util.Map<Character, BufferedImage> font;
    public static final java.util.Map<Character, BufferedImage> blackFont;
    public static final int fontWidth;
    public static final int fontHeight;

    static {
        font = new HashMap<>();
        blackFont = new HashMap<>();

        BufferedImage sheet;
        BufferedImage[][] imgs;

        // Sound failures are only logged, leaving that soundFiles slot null, so a bad sound does
        // not abort class initialisation.
        for (int i = 0; i < soundNames.length; i++) {
            if (soundNames[i] != null) {
                try {
                    byte[] data = streamToByteArray(soundNames[i]);
                    // playSound hands BasicPlayer a File, so each clip's bytes are copied out of
                    // the classpath into a temporary file that deleteOnExit removes when the JVM
                    // exits normally.
                    File f = File.createTempFile("CAVE", "");
                    f.deleteOnExit();
                    FileOutputStream out = new FileOutputStream(f);
                    out.write(data);
                    out.close();
                    soundFiles[i] = f;
                } catch (Throwable t) {
                    System.err.println("Error writing temp file for " + soundNames[i] + ": " + t);
                }
            }
        }

        splashScreen = loadImage("splash_screen.png");
        clickToBegin = loadImage("click_to_begin.png");
        theEnd = loadImage("the_end.png");
        
        sheet = loadImage("tile_sheet.png");
        // The returned array is indexed [column][row], as the uses below show: the first index
        // goes up to 11 and the second up to 1.
        imgs = Utils.parseSpriteSheet(sheet, 0, 0, 12, 2);

        // Sixteen entries, one for each subset of the letters U, L, R and D including the empty
        // string, each picking a cell of the tile sheet; basicTile receives the whole table.
        HashMap<Tile.AdjInfo, BufferedImage> map = new HashMap<>();
        map.put(new Tile.AdjInfo("ULRD"), imgs[0][0]);
        map.put(new Tile.AdjInfo("ULR"), imgs[7][0]);
        map.put(new Tile.AdjInfo("ULD"), imgs[1][1]);
        map.put(new Tile.AdjInfo("UL"), imgs[0][1]);
        map.put(new Tile.AdjInfo("UD"), imgs[2][1]);
        map.put(new Tile.AdjInfo("U"), imgs[9][0]);
        map.put(new Tile.AdjInfo("URD"), imgs[1][0]);
        map.put(new Tile.AdjInfo("UR"), imgs[2][0]);
        map.put(new Tile.AdjInfo("LRD"), imgs[3][0]);
        map.put(new Tile.AdjInfo("LR"), imgs[3][1]);
        map.put(new Tile.AdjInfo("LD"), imgs[8][1]);
        map.put(new Tile.AdjInfo("L"), imgs[4][1]);
        map.put(new Tile.AdjInfo("RD"), imgs[8][0]);
        map.put(new Tile.AdjInfo("R"), imgs[5][1]);
        map.put(new Tile.AdjInfo("D"), imgs[7][1]);
        map.put(new Tile.AdjInfo(""), imgs[6][1]);
        basicTile = new Tile(true, map);
        
        // A 1x1 image; the two platform tiles below reuse it, while the visible platform picture
        // is held separately in platformImg.
        emptyTile = new Tile(false, Utils.makeImage(1, 1));
        
        platformTile = new Tile(false, emptyTile.getImage());
        platformTileD = new Tile(false, emptyTile.getImage());
        platformImg = imgs[6][0];

        background = imgs[9][1];

        upSpikeTile = new Tile(false, imgs[10][0], Tile.Tag.DEADLY);
        rightSpikeTile = new Tile(false, imgs[11][0], Tile.Tag.DEADLY);
        downSpikeTile = new Tile(false, imgs[10][1], Tile.Tag.DEADLY);
        leftSpikeTile = new Tile(false, imgs[11][1], Tile.Tag.DEADLY);

        sheet = loadImage("girl_sheet.png");
        imgs = Utils.parseSpriteSheet(sheet, 0, 0, 3, 1);
        girlRight = imgs[0][0];
        girlForward = imgs[1][0];
        girlLeft = imgs[2][0];

        sheet = loadImage("evil_girl_sheet.png");
        imgs = Utils.parseSpriteSheet(sheet, 0, 0, 3, 1);
        evilGirlRight = imgs[0][0];
        evilGirlForward = imgs[1][0];
        evilGirlLeft = imgs[2][0];

        // Preloads each listed level into mapData; a name with no matching resource fails class
        // initialisation here rather than at play time.
        for (String name : mapNames) {
            loadMapData(name, false);
        }

        sheet = loadImage("font_sheet.png");
        // One cell per character of fontArrangement; fontWidth and fontHeight come from the first
        // cell, and the drawString methods step by fontWidth, so every glyph is laid out at that
        // size.
        imgs = Utils.parseSpriteSheet(sheet, 0, 0, fontArrangement.length(), 1);
        fontWidth = imgs[0][0].getWidth();
        fontHeight = imgs[0][0].getHeight();
        for (int i = 0; i < fontArrangement.length(); i++) {
            font.put(fontArrangement.charAt(i), imgs[i][0]);
            // Black copy of each glyph, produced by mapColour from opaque white to opaque black.
            blackFont.put(fontArrangement.charAt(i), Utils.mapColour(imgs[i][0], 0xffffffff, 0xff000000));
        }

        sheet = loadImage("heart_sheet.png");
        imgs = Utils.parseSpriteSheet(sheet, 0, 0, 2, 1);
        heartImg = imgs[0][0];
        deadHeartImg = imgs[1][0];

        doorImg = loadImage("door.png");
        ammoImg = loadImage("ammo.png");
        gunHighlightImg = loadImage("gun_highlight.png");

        sheet = loadImage("bat_sheet.png");
        batSheet = Utils.parseSpriteSheet(sheet, 0, 0, 4, 1);

        sheet = loadImage("lever_sheet.png");
        imgs = Utils.parseSpriteSheet(sheet, 0, 0, 2, 1);
        // Cell 1 is the on state and cell 0 the off state.
        leverOnImg = imgs[1][0];
        leverOffImg = imgs[0][0];

        sheet = loadImage("arrow_sheet.png");
        imgs = Utils.parseSpriteSheet(sheet, 0, 0, 4, 1);
        upArrowImg = imgs[0][0];
        rightArrowImg = imgs[1][0];
        downArrowImg = imgs[2][0];
        leftArrowImg = imgs[3][0];

        sheet = loadImage("crystal_sheet.png");
        imgs = Utils.parseSpriteSheet(sheet, 0, 0, 2, 1);
        crystalImg = imgs[0][0];
        crystalGlowImg = imgs[1][0];

        warningArrowImg = loadImage("warning_arrow.png");
    }

    /**
     * Lenient variant of loadImage: any failure, including a missing resource, returns null
     * instead of throwing.
     */
    public static BufferedImage tryLoadImage(String name) {
        try (InputStream in = loadFile(name)) {
            return ImageIO.read(in);
        } catch (Throwable ex) {
            return null;
        }
    }

    /**
     * ImageIO.read returns null when no reader accepts the data, so that case is turned into an
     * IOException. Like every other failure, it is then rethrown as a RuntimeException after the
     * name is logged.
     */
    public static BufferedImage loadImage(String name) {
        try (InputStream in = loadFile(name)) {
            BufferedImage img = ImageIO.read(in);
            if (img == null)
                throw new IOException();
            return img;
        } catch (Throwable ex) {
            System.err.println("Could not load necessary image: " + name);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Resolves names against the context class loader and returns null when no such resource
     * exists, leaving callers to handle that.
     */
    public static InputStream loadFile(String name) {
        return Thread.currentThread().getContextClassLoader().getResourceAsStream(name);
    }

    /**
     * Has no body; calling it still triggers class initialisation, which runs the static loading
     * block at a time the caller chooses if it has not run yet.
     */
    public static void init() {
    }

    /**
     * Falls back to a runtime load for names outside mapNames, then parses a fresh
     * ByteArrayInputStream over the cached bytes, so every call reads them from the start. Any
     * exception, including one from a missing resource, becomes a MapNotFoundException.
     */
    public static Map getMapByName(Game game, String name) {
        try {
            byte[] data = mapData.get(name);
            if (data == null) {
                loadMapData(name, true);
                data = mapData.get(name);
            }
            return Editor.loadMap(game, new ByteArrayInputStream(data));
        } catch (Exception ex) {
            throw new MapNotFoundException(ex);
        }
    }

    private static byte[] streamToByteArray(String name) throws IOException {
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(name)) {
            return streamToByteArray(in);
        }
    }

    /**
     * Copies the stream in 16 KiB chunks until read returns -1; the caller owns and closes the
     * stream.
     */
    private static byte[] streamToByteArray(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] data = new byte[0x4000];
        int nRead;
        while ((nRead = in.read(data, 0, data.length)) != -1) {
            out.write(data, 0, nRead);
        }
        out.flush();
        return out.toByteArray();
    }

    /**
     * The runtime flag only controls the debug message; the read itself is the same in both cases.
     */
    private static void loadMapData(String name, boolean runtime) {
        if (runtime) {
            if (Main.DEBUG)
                System.out.println("Loading map at runtime: " + name);
        }
        InputStream in = loadFile(name);
        try {
            mapData.put(name, streamToByteArray(in));
            in.close();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Centring shifts x by half the total text width and y by half a glyph height; for "ABC" with
     * fontWidth 8, x moves left by 12. Spaces and characters without a glyph draw nothing but
     * still take a cell, so columns stay aligned.
     */
    public static void drawStringWhite(Graphics g, String s, int x, int y, boolean centerX, boolean centerY) {
        if (centerX) {
            x -= s.length() * Resources.fontWidth / 2;
        }
        if (centerY) {
            y -= Resources.fontHeight / 2;
        }
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) != ' ') {
                BufferedImage img = Resources.font.get(s.charAt(i));
                if (img != null) {
                    g.drawImage(img, x + i * Resources.fontWidth, y, null);
                } else {
                    if (Main.DEBUG) {
                        System.out.println("Missing character: " + s.charAt(i));
                    }
                }
            }
        }
    }

    /**
     * Same layout as drawStringWhite, drawing from blackFont instead.
     */
    public static void drawStringBlack(Graphics g, String s, int x, int y, boolean centerX, boolean centerY) {
        if (centerX) {
            x -= s.length() * Resources.fontWidth / 2;
        }
        if (centerY) {
            y -= Resources.fontHeight / 2;
        }
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) != ' ') {
                BufferedImage img = Resources.blackFont.get(s.charAt(i));
                if (img != null) {
                    g.drawImage(img, x + i * Resources.fontWidth, y, null);
                } else {
                    if (Main.DEBUG) {
                        System.out.println("Missing character: " + s.charAt(i));
                    }
                }
            }
        }
    }

    /**
     * Returns the started BasicPlayer. It returns null when the name is null, muting is on, the
     * name is unknown, its temporary file is missing or playback fails.
     */
    public static BasicPlayer playSound(String sound) {

        if (sound == null || Main.isMuted()) {
            return null;
        }

        for (int i = 0; i < soundNames.length; i++) {
            if (sound.equals(soundNames[i])) {
                if (soundFiles[i] == null) {
                    return null;
                } else {
                    try {
                        BasicPlayer player = new BasicPlayer();
                        player.open(soundFiles[i]);
                        player.play();
                        return player;
                    } catch (Throwable t) {
                        System.err.println("Error playing " + sound + ": " + t);
                        return null;
                    }
                }
            }
        }

        return null;
    }

}
