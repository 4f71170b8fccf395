/*
 * A checked exception with no behavior of its own: each constructor hands its message, its cause
 * or both unchanged to Exception.
 */
package de.meldalor.rcoidpro;

public class FileToNewException extends Exception {

	private static final long serialVersionUID = -5952387075524548559L;

	public FileToNewException() {
		super();
	}

	public FileToNewException(String detailMessage) {
		super(detailMessage);
	}

	public FileToNewException(Throwable throwable) {
		super(throwable);
	}

	public FileToNewException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
}
