package com.dorvinor.newspaper.util.twitter;

/**
 * The sign-in dialog could not reach Twitter or load a page.
 */
public class DialogError extends Throwable {

	private static final long serialVersionUID = 1L;

	public DialogError(String message, Throwable cause) {
		super(message, cause);
	}
}
