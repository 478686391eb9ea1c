/*
 * Searches one PDF page for a string off the UI thread and reports the outcome through two
 * abstract callbacks that subclasses implement. The page index arrives as the first execute
 * argument, and doInBackground stores it in pageNum so that onPostExecute, back on the UI thread,
 * can pass it to onTextNotFound.
 */
package com.dorvinor.newspaper.model;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.AsyncTask;

import com.artifex.mupdfdemo.MuPDFCore;

// An asynchronous task to handle the text search
public abstract class SearchTask extends AsyncTask<Integer, Void, SearchTaskResult> {
	private Context mContext				= null;
	private MuPDFCore mCore					= null;
	private String mText					= null;
	private int pageNum 					= 0;
	
	public SearchTask(MuPDFCore core, Context context, String text)
	{
		mContext 		= context;
		mCore    		= core;
		mText    		= text;
	}

	@Override
	protected SearchTaskResult doInBackground(Integer... params) {		
		// Only params[0] is read. With no core, or with an index outside 0 to countPages()-1, the
		// result is null, which leads to the not-found callback.
		pageNum = params[0];
		if (mCore == null || pageNum < 0 || pageNum >= mCore.countPages())
			return null;

		RectF searchBoxes[];
		if ((searchBoxes = mCore.searchPage(pageNum, mText)) != null && searchBoxes.length > 0)
		{
			PointF sizeOfPDF = mCore.getPageSize(pageNum);
			return new SearchTaskResult(mText, pageNum, searchBoxes, sizeOfPDF);
		}
		else
		{
			return null;
		}
	}

	@Override
	protected void onPostExecute(SearchTaskResult result) {
		if (result != null)
			onTextFound(result);
		else
			onTextNotFound(pageNum);
	}
	
	protected abstract void onTextFound(SearchTaskResult result);
	protected abstract void onTextNotFound(int page);
}
