/*
 * Extends NewsparerDownloadService and, after the parent's onCreate has run, stores this instance
 * in the mInstance field.
 */
package com.dorvinor.newspaper.dominion.service;

import com.dorvinor.newspaper.service.NewspaperDownloadService;

public class DominionDownloadService extends NewspaperDownloadService {
	@Override
	public void onCreate() {
		super.onCreate();
		
		mInstance = this;
	}

}
