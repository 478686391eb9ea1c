/*
 * Single shared StateKeeper that holds one ArticleArticle in memory and stores it in the file
 * "article_info.ser" through LocalPersistence. getInstance creates the instance lazily with
 * double-checked locking. The Context from the first call is kept, and later calls ignore their
 * argument unless setContext replaces it. saveArticleToPersist writes whatever article is current
 * at that moment, as set by saveTempArticle or readArticleFromPersist.
 */
package com.dorvinor.newspaper.model;

import android.content.Context;

import com.dorvinor.newspaper.intface.StateKeeper;
import com.dorvinor.newspaper.util.LocalPersistence;

public class EditionStateKeeper implements StateKeeper {
	private Context mContext;
	private ArticleArticle mCurrentArticle;
	/**
	 * volatile lets the double-checked locking in getInstance publish a fully constructed object
	 * to other threads.
	 */
	private static volatile EditionStateKeeper mInstance;
	
	
	private EditionStateKeeper(Context context) {
		mContext = context;
	}

	public static EditionStateKeeper getInstance(Context context) {
		
		if (mInstance == null) {
			synchronized (EditionStateKeeper.class) {
				// The second check inside the lock stops two threads that both saw null from
				// creating two instances.
				if (mInstance == null) {
					mInstance = new EditionStateKeeper(context);
				}
			}
		}
	
		return mInstance;
	}

	@Override
	public void saveTempArticle(ArticleArticle article) {
		// A null argument is ignored, so the previously held article stays current.
		if (article != null) {
			this.mCurrentArticle = article;
		}
		
	}

	@Override
	public void saveArticleToPersist() {
		LocalPersistence.writeObjectToFile(mContext, mCurrentArticle, "article_info.ser");
	}

	@Override
	public ArticleArticle readArticleFromPersist() {
		// Replaces the in-memory article with the stored one; when nothing is read back a blank
		// ArticleArticle is used instead, so the caller never receives null.
		mCurrentArticle = (ArticleArticle) LocalPersistence.readObjectFromFile(mContext, "article_info.ser");
		if (mCurrentArticle == null) {
			mCurrentArticle = new ArticleArticle();
		}
		return this.mCurrentArticle;
	}
	
	public void setContext(Context context) {
		// A null context is ignored so the existing one stays in use.
		if (context != null) {
			this.mContext = context;
		}
	}

}
