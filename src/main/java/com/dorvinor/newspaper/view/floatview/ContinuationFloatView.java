/*
 * Jumps the reader to the page where a continued article lives, using the article record fetched
 * by the link's article id.
 */
package com.dorvinor.newspaper.view.floatview;

import android.content.Context;

import com.dorvinor.newspaper.activity.MainPDFActivity;
import com.dorvinor.newspaper.model.ArticleArticle;
import com.dorvinor.newspaper.util.DatabaseHelper;

public class ContinuationFloatView extends FloatView {

	public ContinuationFloatView(Context context, DatabaseHelper.PageContinuation pageLink) {
		super(context, pageLink);    
	}
	
	@Override
	public void handleTap() {
		DatabaseHelper.PageContinuation link = (DatabaseHelper.PageContinuation)mPageLink;
		// The context must be a MainPDFActivity, otherwise this cast throws.
		MainPDFActivity activity = (MainPDFActivity)mContext;
		DatabaseHelper db = DatabaseHelper.getInstance();
		ArticleArticle article = db.getArticleInfo(link.getArticleId());
		// Passes both the article's page number and its id so the activity can navigate to that
		// article.
		activity.jumpToPage(article.getPage_No(), link.getArticleId());
	}
}
