/*
 * A checked exception type that adds no state of its own and only passes an optional message and
 * cause to the matching Exception constructors.
 */
package org.zalvivio.datamanager.dataset.file.exception;

public class MalformedPeriodException extends Exception{

	public MalformedPeriodException() { super(); }
	 public MalformedPeriodException(String message) { super(message); }
	 public MalformedPeriodException(Throwable cause) { super(cause); }
	 public MalformedPeriodException(String message, Throwable cause) { super(message, cause); }
}
