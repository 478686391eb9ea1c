/*
 * Shows a tapped article region's details in a dialog: handleTap looks up the article by the
 * link's article id and hands it to the ContentDialog instance before showing it.
 */
package com.dorvinor.newspaper.view.floatview;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.dorvinor.newspaper.model.ArticleArticle;
import com.dorvinor.newspaper.util.DatabaseHelper;
import com.dorvinor.newspaper.view.ContentDialog;

public class ArticleFloatView extends FloatView {

	public ArticleFloatView(Context context, DatabaseHelper.PageArticle pageLink) {
		super(context, pageLink);
	}

	@Override
	public void handleTap() {
		DatabaseHelper.PageArticle link = (DatabaseHelper.PageArticle)mPageLink;
		DatabaseHelper db = DatabaseHelper.getInstance();
		ArticleArticle article = db.getArticleInfo(link.getArticleId());
		// The context passed to the constructor must be a FragmentActivity or this cast fails; its
		// support fragment manager hosts the dialog.
		FragmentActivity activity = (FragmentActivity)mContext;
		ContentDialog dialog = ContentDialog.getInstance();
		dialog.setData(article);
		FragmentManager fm = activity.getSupportFragmentManager();
		// An already visible dialog is dismissed first, then shown again with the new article.
		if (dialog.isVisible()) {
			dialog.dismiss();
		}
		dialog.show(fm, "");
	}
}
