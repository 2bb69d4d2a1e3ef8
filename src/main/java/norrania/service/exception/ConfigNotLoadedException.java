/*
 * Checked exception with the four standard constructors (none, message, cause, message and cause),
 * each passing its arguments straight to Exception.
 */
package norrania.service.exception;

public class ConfigNotLoadedException extends Exception {
	public ConfigNotLoadedException() {
		super();
	}

	public ConfigNotLoadedException(String message) {
		super(message);
	}

	public ConfigNotLoadedException(Throwable cause) {
		super(cause);
	}

	public ConfigNotLoadedException(String message, Throwable cause) {
		super(message, cause);
	}

}
