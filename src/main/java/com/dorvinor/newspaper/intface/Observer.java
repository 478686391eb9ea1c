/*
 * A single no-argument callback, notified, for receiving change notices.
 */
package com.dorvinor.newspaper.intface;

public interface Observer {
	public void notified();
}
