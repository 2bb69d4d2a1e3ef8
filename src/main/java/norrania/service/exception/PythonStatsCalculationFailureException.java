/*
 * Checked exception with no-argument, message, cause and message-plus-cause constructors, each of
 * which only forwards its arguments to the Exception superclass.
 */
package norrania.service.exception;

public class PythonStatsCalculationFailureException extends Exception {
	public PythonStatsCalculationFailureException() {
		super();
	}

	public PythonStatsCalculationFailureException(String message) {
		super(message);
	}

	public PythonStatsCalculationFailureException(Throwable cause) {
		super(cause);
	}

	public PythonStatsCalculationFailureException(String message, Throwable cause) {
		super(message, cause);
	}
}
