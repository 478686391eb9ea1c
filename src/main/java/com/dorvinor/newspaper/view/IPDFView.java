package com.dorvinor.newspaper.view;

import android.graphics.PointF;
import android.graphics.RectF;

/**
 * Contract for a page view; setPage takes the page index and the page size.
 */
public interface IPDFView {

	int getPage();

	void setPage(int page, PointF size);

	void setScale(float scale);

	void setSearchBoxes(RectF searchBoxes[]);

	void releaseResources();

	void blank(int page);

	void update();
	
	
	void addHq(boolean repaintNow);
	void removeHq();

}
