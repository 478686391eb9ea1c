/*
 * Holds one page's search hits: the query, the page index, the hit rectangles and the PDF page
 * size. A static slot, written by set and read by get, passes a single result between parts of the
 * app.
 */
package com.dorvinor.newspaper.model;

import android.graphics.PointF;
import android.graphics.RectF;

//Stores the results of the text search
public class SearchTaskResult {
	public final String txt;
	public final int pageNumber;
	public final RectF searchBoxes[];
	public final PointF sizeOfPDF;
	
	SearchTaskResult(String _txt, int _pageNumber, RectF _searchBoxes[], PointF size) {
		txt = _txt;
		pageNumber = _pageNumber;
		searchBoxes = _searchBoxes;
		sizeOfPDF = size;
	}
	
	private static SearchTaskResult singleton;

	public static SearchTaskResult get() {
		return singleton;
	}

	public static void set(SearchTaskResult r) {
		singleton = r;
	}
}
