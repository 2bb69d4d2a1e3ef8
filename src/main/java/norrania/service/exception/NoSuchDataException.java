/*
 * Checked exception for requested data that is not found.
 */
package norrania.service.exception;

public class NoSuchDataException extends Exception {
	public NoSuchDataException(String message) {
		super(message);
	}
}
