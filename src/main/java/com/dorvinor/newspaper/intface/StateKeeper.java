/*
 * Three operations: hold an ArticleArticle temporarily, persist the held one, and read a persisted
 * one back.
 */
package com.dorvinor.newspaper.intface;

import com.dorvinor.newspaper.model.ArticleArticle;

public interface StateKeeper {
	public void saveTempArticle(ArticleArticle article);

	public void saveArticleToPersist();

	public ArticleArticle readArticleFromPersist();

}
