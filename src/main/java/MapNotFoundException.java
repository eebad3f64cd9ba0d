/**
 * Unchecked exception with four constructors, each passing its message or cause, if any, to
 * RuntimeException.
 */
public class MapNotFoundException extends RuntimeException {
	public MapNotFoundException() {
	}

	public MapNotFoundException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public MapNotFoundException(final String message) {
		super(message);
	}

	public MapNotFoundException(final Throwable cause) {
		super(cause);
	}
}
