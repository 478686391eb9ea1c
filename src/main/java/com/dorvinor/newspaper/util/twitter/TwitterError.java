package com.dorvinor.newspaper.util.twitter;

/**
 * Twitter refused a step of the sign-in (an OAuth error).
 */
public class TwitterError extends Throwable {

	private static final long serialVersionUID = 1L;

	public TwitterError(String message, Throwable cause) {
		super(message, cause);
	}
}
