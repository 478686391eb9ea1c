/*
 * Declares one callback, handle, which receives a NewsFeedObj to act on.
 */
package com.dorvinor.newspaper.intface;

import com.dorvinor.newspaper.model.NewsFeedObj;

public interface FeedState {
	public void handle(NewsFeedObj newsFeedObj);
}
