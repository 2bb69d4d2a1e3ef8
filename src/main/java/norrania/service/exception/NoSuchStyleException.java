/*
 * Checked exception offering the four usual constructors, each handing its message and/or cause
 * unchanged to Exception.
 */
package norrania.service.exception;

public class NoSuchStyleException extends Exception {
	public NoSuchStyleException() {
		super();
	}

	public NoSuchStyleException(String message) {
		super(message);
	}

	public NoSuchStyleException(Throwable cause) {
		super(cause);
	}

	public NoSuchStyleException(String message, Throwable cause) {
		super(message, cause);
	}
}
