/*
 * A checked exception with no behavior of its own: each constructor hands its message, its cause
 * or both unchanged to Exception.
 */
package de.meldalor.rcoidpro;

public class FileDemagedException extends Exception {

	private static final long serialVersionUID = -4418913119706455435L;

	public FileDemagedException() {
		super();
	}

	public FileDemagedException(String detailMessage) {
		super(detailMessage);
	}

	public FileDemagedException(Throwable throwable) {
		super(throwable);
	}

	public FileDemagedException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
}
