/*
 * Serializable holder for one article's id, two headlines, byline, content, continuation id, page
 * number and the NewsFeedObj it belongs to. Instances are built through either constructor or
 * through setters. EditionStateKeeper keeps one as its current article and hands it to
 * LocalPersistence to be written to and read from a file.
 */
package com.dorvinor.newspaper.model;

import java.io.Serializable;

public class ArticleArticle implements Serializable {
	/**
	 * Fixed version stamp for Java serialization; changing it makes objects written under the old
	 * value fail to deserialize.
	 */
	private static final long serialVersionUID = 1026L;
	private String mArticleId;
	private String mHeadline1;
	private String mHeadline2;
	private String mByline;
	private String mContent;
	private String mContinuationId;
	private int mPage_No;
	/**
	 * Serialized together with the article, so NewsFeedObj must stay Serializable; its transient
	 * downloader and thumbnail are not written.
	 */
	private NewsFeedObj mNewsFeedOjb;

	public NewsFeedObj getNewsFeedOjb() {
		return mNewsFeedOjb;
	}

	public void setNewsFeedOjb(NewsFeedObj mNewsFeedOjb) {
		this.mNewsFeedOjb = mNewsFeedOjb;
	}

	/**
	 * Leaves every reference field null and the page number 0; EditionStateKeeper returns such a
	 * blank article when nothing can be read back.
	 */
	public ArticleArticle() {
		
	}
	
	/**
	 * For an article with no known id or page: the id defaults to the string "0" and the page
	 * number to 0.
	 */
	public ArticleArticle(String headline1, String headline2,
			String byline, String content, String continuationId) {
		this("0", headline1, headline2, byline, content, continuationId, 0);
	}

	public ArticleArticle(String id, String headline1, String headline2,
			String byline, String content, String continuationId,
			int page_no) {
		this.mArticleId = id;
		this.mHeadline1 = headline1;
		this.mHeadline2 = headline2;
		this.mByline = byline;
		this.mContent = content;
		this.mContinuationId = continuationId;
		this.mPage_No = page_no;
	}

	public String getHeadline1() {
		return mHeadline1;
	}

	public String getHeadline2() {
		return mHeadline2;
	}

	public String getByline() {
		return mByline;
	}

	public String getContent() {
		return mContent;
	}

	public String getContinuationId() {
		return mContinuationId;
	}

	public int getPage_No() {
		return mPage_No;
	}

	public String getArticleId() {
		return mArticleId;
	}

	public void setHeadline1(String hl) {
		this.mHeadline1 = hl;
	}

	public void setHeadline2(String hl) {
		this.mHeadline2 = hl;
	}

	public void setContent(String content) {
		this.mContent = content;
	}

	public void setByline(String byline) {
		this.mByline = byline;
	}

	public void setContinuationId(String p_Id) {
		this.mContinuationId = p_Id;
	}

	public void setPage_No(int pageNo) {
		this.mPage_No = pageNo;
	}

	public void setArticleId(String mArticleId) {
		this.mArticleId = mArticleId;
	}

}
