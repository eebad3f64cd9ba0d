/*
 * Each test builds the least it needs, a real map from Game, a hand-made grid of empty tiles, or a
 * byte stream, and checks one rule with exact pixel or tile values. Collision values assume
 * 48-pixel tiles: a wall in column 0 ends at x 48 and row 10 starts at y 480.
 */
import static org.junit.Assert.*;

import java.awt.Point;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.junit.Test;

/**
 * The rules that play rests on: search, geometry, movement, collections, notes and saves.
 */
public class RulesTest {

	@Test
	public void evilPlayerTakesTheCheapestReachableTarget() {
		Map map = new Game("climb1", "final").getMap();
		// The boss is given the tile box from (1,2), 18 wide and 8 high, so column 30 lies outside
		// it; it starts at column 3, row 9.
		EvilPlayer e = new EvilPlayer(map, new Rect(1, 2, 18, 8), 3, 9);
		// From column 3, column 8 is five tiles away and column 16 is thirteen, so column 8 is the
		// target it is expected to reach.
		e.setTargets(new Point(16, 9), new Point(8, 9), new Point(30, 9));
		for (int i = 0; i < 600; i++)
			e.nextFrame();
		// Centre x 8*48+24 and feet at 9*48+48 mean it stands centred on tile (8,9).
		assertEquals(new Point(8 * 48 + 24, 9 * 48 + 48), new Point(e.getCenterX(), e.getY() + e.getRect().height));

		// With only an unreachable target left, it must stay at column 8.
		e.setTargets(new Point(30, 9));
		for (int i = 0; i < 100; i++)
			e.nextFrame();
		assertEquals("a target outside the field is never reached", 8 * 48 + 24, e.getCenterX());
	}

	@Test
	public void linesCrossProperlyAndRectsCatchLinesInsideOrAcross() {
		Line diagonal = new Line(0, 0, 10, 10);
		assertTrue(diagonal.intersects(new Line(0, 10, 10, 0)));
		// Lines that only share an end point do not count as crossing, nor do parallel lines.
		assertFalse("touching at an end is no crossing", diagonal.intersects(new Line(10, 10, 20, 0)));
		assertFalse("parallel", diagonal.intersects(new Line(1, 0, 11, 10)));
		Rect r = new Rect(20, 20, 10, 10);
		// The rectangle covers 20 to 30 on both axes: crossing it, starting inside it and running
		// along its top edge all count, while a line whose x never reaches 20 does not.
		assertTrue("across", new Line(10, 25, 40, 25).intersects(r));
		assertTrue("starting inside", new Line(25, 25, 26, 26).intersects(r));
		assertTrue("along an edge", new Line(22, 20, 50, 20).intersects(r));
		assertFalse("outside", new Line(0, 0, 10, 40).intersects(r));
	}

	@Test
	public void wallsBlockBothWaysAndPlatformsOnlyFromAbove() {
		Map map = new Game("level5", "level6").getMap();
		// A 24 by 40 box at x 60, y 440, so its bottom is at 480, the top of the floor row.
		Rect player = new Rect(60, 440, 24, 40);
		// Moving 20 left would reach x 40, but the wall tile in column 0 ends at 48, so x stops
		// there; 20 right reaches 80 unhindered.
		assertEquals("left wall", 48, map.checkMoveX(player, -20));
		assertEquals("open floor", 80, map.checkMoveX(player, 20));
		assertEquals("floor", 440, map.checkMoveY(player, 10));
		Rect under = new Rect(100, 400, 24, 40);
		// Rising from below passes the platform: 400 minus 20 gives 380.
		assertEquals("through a platform from below", 380, map.checkMoveY(under, -20));
		Rect over = new Rect(100, 330, 24, 40);
		// Falling 30 from 330 would put the bottom at 400; it stops at y 344, bottom 384, the
		// platform top at 8*48.
		assertEquals("onto a platform from above", 344, map.checkMoveY(over, 30));
		// Moving up from y 60 stops at 48, under the row 0 ceiling.
		assertEquals("ceiling", 48, map.checkMoveY(new Rect(100, 60, 24, 40), -30));
	}

	@Test
	public void bagRemovesWhileIterating() {
		// The expected result 3, 2, 1 means the bag iterates newest first, and removal
		// mid-iteration leaves the rest in that order.
		Bag<Integer> bag = new Bag<>();
		for (int i = 1; i <= 6; i++)
			bag.add(i);
		Iterator<Integer> it = bag.iterator();
		while (it.hasNext())
			if (it.next() > 3)
				it.remove();
		assertEquals(Arrays.asList(3, 2, 1), new ArrayList<>(bag));
		assertEquals(3, bag.size());
	}

	@Test
	public void notePairsSplitAtTheFirstColon() {
		// Splits at the first colon only and trims both sides; an empty value is kept, and text
		// with no colon gives null.
		assertArrayEquals(new String[] { "platform", "~,a:L1:2" }, Note.parsePair(" platform : ~,a:L1:2"));
		assertArrayEquals(new String[] { "door", "" }, Note.parsePair("door:"));
		assertNull(Note.parsePair("end"));
	}

	@Test
	public void saveStateRoundTrips() throws Exception {
		// Two values for level2 are kept in insertion order, 0 then 2.
		MultiMap<String, Integer> collected = MultiMap.makeTreeMap();
		collected.put("level2", 0);
		collected.put("level2", 2);
		collected.put("deep4", 0);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Null is passed for the objects, and read takes a list from the caller; assertSame shows
		// the result holds that very list.
		new SaveState(2, 4, true, true, 7, null, collected).write(new DataOutputStream(bytes));
		ArrayList<Prunable> objects = new ArrayList<>();
		SaveState s = SaveState.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), objects);
		assertEquals(Arrays.asList(2, 4, 7), Arrays.asList(s.health, s.maxHealth, s.ammo));
		assertTrue(s.hasGun && s.beatFirstBoss);
		assertSame(objects, s.objects);
		assertEquals(Arrays.asList(0, 2), s.collected.get("level2"));
		assertEquals(Arrays.asList(0), s.collected.get("deep4"));
	}

	private static Map batRoom(Note... notes) {
		// Six columns of four rows, all empty, so only the notes decide what the room holds.
		Tile[][] tiles = new Tile[6][4];
		for (Tile[] column : tiles)
			Arrays.fill(column, Resources.emptyTile);
		return new Map(new Game("level1"), "bats", tiles, notes);
	}

	@Test
	public void batPathsMustClose() {
		// The bat at column 3 has a goright note at 1 and a goleft note at 4 on its row, so its
		// path closes.
		Map map = batRoom(new Note("enemy:bat", 3, 1), new Note("goright", 1, 1), new Note("goleft", 4, 1));
		assertTrue(map.getEnemies().iterator().hasNext());
		try {
			// Going up from (3,1) the bat meets goright at (3,0) and nothing turns it after that,
			// so the map constructor must throw.
			batRoom(new Note("enemy:bat:up", 3, 1), new Note("goright", 3, 0));
			fail("an open path was taken");
		} catch (RuntimeException ex) {
			assertEquals("Cannot construct closed path", ex.getMessage());
		}
	}
}
