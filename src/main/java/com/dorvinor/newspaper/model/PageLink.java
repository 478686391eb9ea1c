/*
 * Describes a tappable area on a page by a type code and the Rect it covers. The type constants
 * are distinct powers of two (1, 2, 4, 8, 16, 32), so they can also be combined or tested as bit
 * flags.
 */
package com.dorvinor.newspaper.model;

import android.graphics.Rect;

public interface PageLink {
	public static final int TYPE_OF_ARTICLE = 1;
	public static final int TYPE_OF_URL = 2;
	public static final int TYPE_OF_CONTINUATION = 4;
	public static final int TYPE_OF_GALLERY = 8;

	public static final int TYPE_OF_VIDEO = 16;
	public static final int TYPE_OF_PICTURE = 32;
	
	int getType();

	/** Get rect for this page link object. */
	Rect getRect();
}
