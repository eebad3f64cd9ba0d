/*
 * Plays whole features through Game with the Play helpers, pressing keys and stepping frames as
 * Main would, one scenario per test. Positions are checked in tile columns by dividing pixels by
 * 48. Each test builds its own Game, but Resources is static, and two tests touch Main's static
 * state: the mute flag and the current game field. The two-name constructor is used where play
 * happens in the second map, as the save test's "level2" and the door test show.
 */
import static org.junit.Assert.*;

import java.awt.Point;
import java.awt.event.KeyEvent;
import java.io.File;

import javazoom.jlgui.basicplayer.BasicPlayerException;

import org.junit.Test;

/**
 * One test for each thing the game does, played through Game as Main drives it.
 */
public class GameplayTest {
	/**
	 * Every map the game ships; the first test loads each by name and checks it reports that name.
	 */
	private static final String[] MAPS = { "level1", "level2", "level3", "level4", "level5", "level6", "level7",
			"up1", "up2", "up3", "deep1", "deep2", "deep3", "deep4", "bossprep", "boss", "climb1", "final" };

	/**
	 * Read through the current map, so after a door the player returned is the one in the new
	 * room.
	 */
	private static Player player(Game g) {
		return g.getMap().player;
	}

	@Test
	public void startUpLoadsEveryAssetAndEveryMap() throws BasicPlayerException {
		Resources.init();
		assertNotNull(Resources.batSheet[3][0]);
		assertEquals(86, Resources.font.size());
		// Sounds are unmuted so playSound returns a player that can be stopped; SoundTest shows it
		// returns null when muted.
		if (Main.isMuted())
			Main.toggleMuted();
		for (String sound : new String[] { Resources.gunshotSound, Resources.music, Resources.hurtSound,
				Resources.explosionSound, Resources.pickupSound, Resources.switchSound, Resources.rumblingSound })
			Resources.playSound(sound).stop();
		Game g = new Game("level1");
		for (String name : MAPS)
			assertEquals(name, Resources.getMapByName(g, name).getName());
		// Level1 is expected to start the player on tile column 2, row 9.
		assertEquals(new Point(2, 9), new Point(player(g).getX() / 48, player(g).getY() / 48));
	}

	@Test
	public void movingWalksJumpsLandsAndStopsAtWalls() {
		Game g = new Game("level1");
		// Ten frames let the player settle before the floor height is taken.
		Play.frames(g, 10);
		int x = player(g).getX(), floor = player(g).getY();
		Play.hold(g, KeyEvent.VK_D, 30);
		assertTrue(player(g).getX() > x + 30);
		// Two hundred frames of A pin the player at x 48, the right edge of a one-tile wall at
		// column 0.
		Play.hold(g, KeyEvent.VK_A, 200);
		assertEquals(48, player(g).getX());
		// W held 40 frames must lift the player over 90 pixels, and after release 100 frames must
		// land it back at the same floor height.
		g.keyPressed(KeyEvent.VK_W);
		Play.frames(g, 40);
		assertTrue(player(g).getY() < floor - 90);
		g.keyReleased(KeyEvent.VK_W);
		Play.frames(g, 100);
		assertEquals(floor, player(g).getY());
	}

	@Test
	public void doorsLeadToTheDoorBackAndKeepTheRoom() {
		Game g = new Game("level1");
		// The door at column 17 of level1 leads to level2, arriving at column 2.
		Play.walkTo(g, 17);
		Play.press(g, KeyEvent.VK_E);
		Map level2 = g.getMap();
		assertEquals("level2", level2.getName());
		assertEquals(2, player(g).getCenterX() / 48);
		Play.walkTo(g, 6);
		assertTrue(g.hasGun());
		// Waits out the frames after the gun pickup in which, as the next test shows, the player
		// cannot move.
		Play.frames(g, 120);
		Play.walkTo(g, 2);
		Play.press(g, KeyEvent.VK_E);
		assertEquals("level1", g.getMap().getName());
		assertEquals(17, player(g).getCenterX() / 48);
		Play.press(g, KeyEvent.VK_E);
		// assertSame shows a revisited room is the same Map object, so taken items stay taken.
		assertSame(level2, g.getMap());
		for (Collectible c : g.getMap().getCollectibles())
			assertNotEquals("the gun stays taken", 6, c.getX() / 48);
	}

	@Test
	public void pickUpsGiveTheGunLifeAndAmmo() {
		Game g = new Game("level1", "level2");
		g.keyPressed(KeyEvent.VK_D);
		// Steps one frame at a time and stops as soon as the gun is held, giving up after 300
		// frames.
		for (int i = 0; i < 300 && !g.hasGun(); i++)
			g.nextFrame();
		assertTrue(g.hasGun());
		int x = player(g).getX();
		Play.frames(g, 50);
		// D is still held here, yet x must not change for 50 frames.
		assertEquals("the gun's message holds the room", x, player(g).getX());
		g.keyReleased(KeyEvent.VK_D);
		Play.walkTo(g, 9);
		// The pickup at column 9 brings ammo to 12 and the one at column 12 brings health to 4,
		// one above the starting 3.
		assertEquals(12, g.getAmmo());
		Play.walkTo(g, 12);
		assertEquals(4, g.getHealth());
	}

	@Test
	public void shootingKillsABatWithOneRoundAndNeedsTheGun() {
		Game g = new Game("level2", "level3");
		// The room's first enemy is the bat aimed at below.
		Rect bat = g.getMap().getEnemies().iterator().next().getRect();
		Play.aimAndShoot(g, (int) bat.getCenterX(), (int) bat.getCenterY());
		Play.frames(g, 5);
		assertTrue(g.getMap().getEnemies().iterator().hasNext());
		// Without the gun the shot is expected to do nothing, and ammo stays at its starting 6.
		assertEquals(6, g.getAmmo());

		g.receiveGun();
		// 101 frames wait out the hold that follows getting the gun before shooting again.
		Play.frames(g, 101);
		bat = g.getMap().getEnemies().iterator().next().getRect();
		Play.aimAndShoot(g, (int) bat.getCenterX(), (int) bat.getCenterY());
		Play.frames(g, 5);
		assertFalse(g.getMap().getEnemies().iterator().hasNext());
		// One shot kills the bat and costs one round, 6 to 5.
		assertEquals(5, g.getAmmo());
	}

	@Test
	public void harmOncePerWindowThenDeathFreezesAndRRestores() {
		Game g = new Game("level2", "level3");
		int startX = player(g).getX();
		g.keyPressed(KeyEvent.VK_D);
		// Walks right until health first drops from 3, which the spikes cause, within 300 frames.
		for (int i = 0; i < 300 && g.getHealth() == 3; i++)
			g.nextFrame();
		g.keyReleased(KeyEvent.VK_D);
		assertEquals("spikes", 2, g.getHealth());
		// INVINCIBILITY_LENGTH minus 5 frames keeps the player inside the window, so health must
		// not drop again.
		Play.frames(g, Game.INVINCIBILITY_LENGTH - 5);
		assertEquals(2, g.getHealth());

		// Placed near the bat; the loop waits up to 400 frames for its hit.
		player(g).setPixelPosition(13 * 48, 440);
		for (int i = 0; i < 400 && g.getHealth() == 2; i++)
			g.nextFrame();
		assertEquals("bat", 1, g.getHealth());
		Play.frames(g, Game.INVINCIBILITY_LENGTH - 5);
		assertEquals(1, g.getHealth());

		// At health 1, column 7 at this height is expected to kill the player within 10 frames.
		player(g).setPixelPosition(7 * 48, 440);
		Play.frames(g, 10);
		assertTrue(g.isPlayerDead());
		int x = player(g).getX();
		// While dead, holding A must not move the player.
		Play.hold(g, KeyEvent.VK_A, 30);
		assertEquals(x, player(g).getX());
		// R must restore full health 3 and the starting x.
		Play.press(g, KeyEvent.VK_R);
		assertEquals(3, g.getHealth());
		assertEquals(startX, player(g).getX());
	}

	@Test
	public void leversMovePlatformsWaitingAndCrumblingPlatformsRespond() {
		Game g = new Game("level4", "level5");
		// The first platform in level4 is the lift the lever drives.
		Platform lift = g.getMap().getPlatforms().iterator().next();
		int y = lift.getY();
		Play.walkTo(g, 4);
		assertEquals(y, lift.getY());
		// E at column 4 turns lever L1 on; 30 frames later the lift must be over 20 pixels higher,
		// and a second E stops it.
		Play.press(g, KeyEvent.VK_E);
		assertTrue(g.getMap().getLever("L1").isOn());
		Play.frames(g, 30);
		assertTrue(lift.getY() < y - 20);
		Play.press(g, KeyEvent.VK_E);
		y = lift.getY();
		Play.frames(g, 30);
		assertEquals(y, lift.getY());

		// In level5 the platform at column 14 must stay at row 9 for 60 frames until the player
		// stands on it, then rise.
		g = new Game("level5", "level6");
		Platform waiting = null;
		for (Platform p : g.getMap().getPlatforms())
			if (p.getX() == 14 * 48)
				waiting = p;
		Play.frames(g, 60);
		assertEquals(9 * 48, waiting.getY());
		// Puts the player's 40-pixel-tall box just above the platform top at 9*48, so it lands on
		// it.
		player(g).setPixelPosition(14 * 48 + 12, 9 * 48 - 40);
		Play.frames(g, 60);
		assertTrue(waiting.getY() < 9 * 48 - 20);

		g = new Game("level6", "level7");
		int before = count(g.getMap().getPlatforms());
		// In level6, reaching column 8 and waiting 60 frames must leave fewer platforms, since one
		// crumbles away.
		Play.walkTo(g, 8);
		Play.frames(g, 60);
		assertTrue(count(g.getMap().getPlatforms()) < before);
	}

	/**
	 * Counts by iterating, since getPlatforms is only used as an Iterable.
	 */
	private static int count(Iterable<?> it) {
		int n = 0;
		for (Object o : it)
			n++;
		return n;
	}

	@Test
	public void teleportAndLocalDoorMoveThePlayer() {
		Game g = new Game("level7", "up1");
		// In level7, 100 frames of D must carry the player to column 14 or beyond, which the
		// teleport brings about.
		Play.hold(g, KeyEvent.VK_D, 100);
		assertTrue(player(g).getCenterX() / 48 >= 14);
		g = new Game("up1", "up2");
		Play.walkTo(g, 4);
		// E at column 4 of up1 must move the player to tile (13,4) in the same room.
		Play.press(g, KeyEvent.VK_E);
		assertEquals(new Point(13, 4), new Point(player(g).getCenterX() / 48, player(g).getCenterY() / 48));
	}

	@Test
	public void bossBlocksTheWayOutUntilFiveHitsThenGivesDoubleJump() {
		Game g = new Game("bossprep", "boss");
		Map boss = g.getMap();
		Play.frames(g, 150);
		// While the boss lives, setMap must leave the boss room in place.
		g.setMap("climb1");
		assertSame(boss, g.getMap());
		// After 220 more frames ammo is expected at 0, and Space must not hurt the boss.
		Play.frames(g, 220);
		assertEquals(0, g.getAmmo());
		Play.press(g, KeyEvent.VK_SPACE);
		assertFalse(boss.evilPlayer.isDead());
		g.setAmmo(5);
		for (int i = 0; i < 5; i++) {
			// Re-read each time because the boss moves, so each shot aims at its current centre.
			EvilPlayer e = boss.evilPlayer;
			Play.aimAndShoot(g, e.getCenterX(), e.getCenterY());
			Play.frames(g, 3);
		}
		// Five hits must kill the boss and grant the double jump.
		assertTrue(boss.evilPlayer.isDead());
		assertTrue(g.canDoubleJump());
		// After 730 more frames ammo must be 6, and setMap must now leave for climb1.
		Play.frames(g, 730);
		assertEquals(6, g.getAmmo());
		g.setMap("climb1");
		assertEquals("climb1", g.getMap().getName());
	}

	@Test
	public void walkingIntoTheLightWins() {
		Game g = new Game("climb1", "final");
		g.keyPressed(KeyEvent.VK_D);
		// Holding D, the player must not have won after 400 frames but must have by 700.
		Play.frames(g, 400);
		assertFalse(g.hasWon());
		Play.frames(g, 300);
		assertTrue(g.hasWon());
	}

	@Test
	public void pauseFreezesAndNTwiceReturnsToTheMenu() throws Exception {
		Game g = new Game("level1");
		// Sets Main's static game field by reflection, with no instance since it is static, so the
		// pause menu has a game to clear.
		Play.setField(null, Main.class, "game", g);
		Play.press(g, KeyEvent.VK_P);
		int x = player(g).getX();
		Play.hold(g, KeyEvent.VK_D, 30);
		assertEquals(x, player(g).getX());
		// The first N must keep the game; the second must clear Main's field, which returns to the
		// menu.
		Play.press(g, KeyEvent.VK_N);
		assertSame(g, Play.field(null, Main.class, "game"));
		Play.press(g, KeyEvent.VK_N);
		assertNull(Play.field(null, Main.class, "game"));
	}

	@Test
	public void saveThenLoadContinuesInTheSameRoom() throws Exception {
		Game g = new Game("level1", "level2");
		Play.walkTo(g, 6);
		Play.frames(g, 100);
		Play.walkTo(g, 9);
		// Sets the boss flag directly, and a save file is started before saving.
		g.beatFirstBoss();
		g.newSaveFile();
		// A temporary file, deleted as soon as it has been read back.
		File f = File.createTempFile("cave", "save");
		g.save(f.getPath());
		Game h = Game.load(f.getPath());
		f.delete();
		assertEquals("level2", h.getMap().getName());
		assertEquals(player(g).getX(), player(h).getX());
		assertTrue(h.hasGun());
		assertEquals(12, h.getAmmo());
		assertTrue(h.hasBeatenFirstBoss());
		// The first collectible of level2 must be recorded as taken after the load.
		assertTrue(h.isAlreadyCollected("level2", 0));
		// Reads the private field by reflection; a loaded game must have it false.
		assertEquals(false, Play.field(h, Game.class, "continuous"));
	}
}
