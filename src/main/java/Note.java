/*
 * Holds a text message placed at a map position, with the message keywords as constants. It is
 * written and read as two ints followed by a UTF string, so read expects exactly the order write
 * uses.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Note {
	public static final String
		START = "start",
		DOOR = "door",
		CAPTION = "caption",
		DELETE_SAVE = "deletesave",
		NEW_SAVE = "newsave",
		GO_LEFT = "goleft",
		GO_RIGHT = "goright",
		GO_UP = "goup",
		GO_DOWN = "godown",
		ENEMY = "enemy",
		TEXT = "text",
		TAG = "tag",
		LABEL = "label",
		LEVER = "lever",
		PLATFORM = "platform",
		IMAGE = "image",
		LOCAL_DOOR = "localdoor",
		TELEPORT = "teleport",
		BOSS = "boss",
		SPAWN = "spawn",
		END = "end";
	
	public final String msg;
	
	public int x, y;
	
	public Note(String msg, int x, int y) {
		this.msg = msg;
		this.x = x;
		this.y = y;
	}
	
	public static Note read(DataInputStream in) throws IOException {
		int x = in.readInt();
		int y = in.readInt();
		String msg = in.readUTF();
		return new Note(msg, x, y);
	}
	public void write(DataOutputStream out) throws IOException {
		out.writeInt(x);
		out.writeInt(y);
		out.writeUTF(msg);
	}
	
	public static String[] parsePair(String msg) {
		// Splits at the first colon only: "teleport: exit" gives teleport and exit, "a:b:c" gives
		// a and b:c, and no colon gives null.
		int colon = msg.indexOf(':');
		if(colon < 0)
			return null;
		else
			return new String[] {
				msg.substring(0, colon).trim(),
				msg.substring(colon+1).trim()
			};
	}
}
