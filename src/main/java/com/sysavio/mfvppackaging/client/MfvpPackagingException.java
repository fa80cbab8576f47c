/*
 * A checked exception that the client throws to wrap HTTP errors, JSON serialization failures and
 * TLS setup failures, keeping the original cause.
 */
package com.sysavio.mfvppackaging.client;

public class MfvpPackagingException extends Exception {

	private static final long serialVersionUID = 4711756328531062038L;


	public MfvpPackagingException() {
		super();
	}

	public MfvpPackagingException(String message, Throwable cause) {
		super(message, cause);
	}

	public MfvpPackagingException(String message) {
		super(message);
	}

	public MfvpPackagingException(Throwable cause) {
		super(cause);
	}

}
