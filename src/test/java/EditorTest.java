/*
 * Tests Editor by calling its key and mouse listener methods directly with built events, then
 * checks the tile grid it edits, a save and load through a file under map/, and how loadMap reads
 * short reads and bad input. Save and load each open a modal name dialog, so a background thread
 * answers it before the key that opens it is sent. The two editors in the first test share only
 * the file map/editor-test, which the finally block removes.
 */
import static org.junit.Assert.*;

import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class EditorTest {
	private static void key(Editor e, int mods, int code) {
		// The event carries CHAR_UNDEFINED, so Editor is expected to act on the key code and
		// modifier mask alone.
		e.keyPressed(new KeyEvent(e, KeyEvent.KEY_PRESSED, 0, mods, code, KeyEvent.CHAR_UNDEFINED));
	}

	/** Types the answer into the next input dialog, as a user would, from another thread. */
	private static void answer(final String text) {
		Thread t = new Thread(() -> {
			// Polls up to 500 times, 20 ms apart, about ten seconds, for a showing dialog; if none
			// appears the thread simply ends.
			for (int i = 0; i < 500; i++) {
				for (Window w : Window.getWindows()) {
					if (w.isShowing() && w instanceof JDialog) {
						// Relies on the dialog's first content component being its JOptionPane,
						// which is how JOptionPane builds its dialogs.
						JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
						// The pane is changed on the event thread; setting the value to OK closes
						// the dialog and lets the blocked call return the typed text.
						SwingUtilities.invokeLater(() -> {
							pane.setInputValue(text);
							pane.setValue(JOptionPane.OK_OPTION);
						});
						// Stops after the first dialog, so each call answers exactly one dialog.
						return;
					}
				}
				Main.ssleep(20);
			}
		});
		// Started before the key press because the modal dialog blocks the calling thread until it
		// is answered.
		t.start();
	}

	@Test
	public void paintsWithMouseAndKeysSavesAndLoads() throws Exception {
		Editor e = new Editor();
		// Coordinates are tile*48+5, five pixels inside a 48-pixel tile: the press is on tile
		// (2,3) and the drag below ends on (5,4).
		e.mousePressed(new MouseEvent(e, MouseEvent.MOUSE_PRESSED, 0, 0, 2 * 48 + 5, 3 * 48 + 5, 1, false,
				MouseEvent.BUTTON1));
		e.mouseDragged(new MouseEvent(e, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK, 5 * 48 + 5,
				4 * 48 + 5, 0, false));
		e.mouseReleased(new MouseEvent(e, MouseEvent.MOUSE_RELEASED, 0, 0, 5 * 48 + 5, 4 * 48 + 5, 1, false,
				MouseEvent.BUTTON1));
		// A drag with the right button starts no selection and keeps the one made above.
		e.mousePressed(new MouseEvent(e, MouseEvent.MOUSE_PRESSED, 0, 0, 9 * 48, 9 * 48, 1, false,
				MouseEvent.BUTTON3));
		e.mouseDragged(new MouseEvent(e, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON3_DOWN_MASK, 10 * 48,
				10 * 48, 0, false));
		// After E the test expects every cell of the dragged box to be 0, while (6,4), one column
		// right of it, still holds 1.
		key(e, 0, KeyEvent.VK_E);
		assertEquals(0, e.map[2][3]);
		assertEquals(0, e.map[5][4]);
		assertEquals(1, e.map[6][4]);
		// Shift+Right then K is expected to write 6 into (6,4), the column just right of the first
		// box.
		key(e, InputEvent.SHIFT_DOWN_MASK, KeyEvent.VK_RIGHT);
		key(e, 0, KeyEvent.VK_K);
		assertEquals(6, e.map[6][4]);
		e.mousePressed(new MouseEvent(e, MouseEvent.MOUSE_PRESSED, 0, 0, 8 * 48 + 5, 8 * 48 + 5, 1, false,
				MouseEvent.BUTTON1));
		key(e, 0, KeyEvent.VK_U);
		assertEquals(2, e.map[8][8]);
		// A note on the same tile that E cleared, so the save must keep notes as well as tiles.
		e.notes.add(new Note("start", 2, 3));

		// A relative path, so the test needs a map directory under the working directory.
		File file = new File("map/editor-test");
		try {
			answer("editor-test");
			key(e, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_S);
			assertFalse(e.needsSave);
			// loadMap needs a Game to build the Map, so a fresh one on level1 is passed.
			Map map = Editor.loadMap(new Game("level1"), new FileInputStream(file));
			assertEquals("editor-test", map.getName());
			assertSame(Resources.emptyTile, map.getTileAt(2, 3));
			assertSame(Resources.upSpikeTile, map.getTileAt(8, 8));
			assertTrue(map.getPlatforms().iterator().hasNext());

			Editor other = new Editor();
			answer("editor-test");
			key(other, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_L);
			// assertArrayEquals compares the nested arrays cell by cell, so every tile must
			// survive the save and load.
			assertArrayEquals(e.map, other.map);
			assertEquals("start", other.notes.iterator().next().msg);
		} finally {
			file.delete();
		}
	}

	@Test
	public void loadMapReadsAStreamThatGivesFewBytesAtATimeAndRefusesBadFiles() throws Exception {
		// Caps each read at 7 bytes, so loadMap passes only if it keeps reading until it has all
		// the bytes it asked for.
		InputStream trickle = new FilterInputStream(Resources.loadFile("level1")) {
			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				return super.read(b, off, Math.min(len, 7));
			}
		};
		assertEquals("level1", Editor.loadMap(new Game("level1"), trickle).getName());

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// A header claiming 20 by 15 tiles, 300 cells, followed by only 30 bytes, hence the
		// expected "too short".
		out.writeLong(4995981451727711529L);
		out.writeUTF("short");
		out.writeInt(20);
		out.writeInt(15);
		out.write(new byte[30]);
		try {
			Editor.loadMap(null, new ByteArrayInputStream(bytes.toByteArray()));
			fail("a short file loaded");
		} catch (IOException ex) {
			assertTrue(ex.getMessage().contains("too short"));
		}
		byte[] data = bytes.toByteArray();
		// Changing the first byte makes the error "not a valid map file" although the body is
		// still short, so the signature is checked before the length.
		data[0]++;
		try {
			Editor.loadMap(null, new ByteArrayInputStream(data));
			fail("a wrong signature loaded");
		} catch (IOException ex) {
			assertTrue(ex.getMessage().contains("not a valid map file"));
		}
	}
}
