/*
 * Serializable record of a download's id, URL, file path and state; the strings start empty and
 * the state starts at ready.
 */
package com.dorvinor.newspaper.model;

import java.io.Serializable;

public class DownloadInfo implements Serializable{
	public String id = "";
	public String url = "";
	public String filePath = "";
	public DownloadState state = DownloadState.ready;
	
	enum DownloadState
	{
		ready, downloading, paused, queued, finished
	}

}
