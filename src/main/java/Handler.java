/**
 * Reports an error that was caught; callers print what failed first.
 */
public class Handler {
	private Handler() {}

	public static void handle(Throwable t) {
		t.printStackTrace();
	}
}
