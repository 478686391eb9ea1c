/*
 * Tab page for the morning report: it hides the title bar, then sets the web layout and the report
 * URL before the parent's onCreate runs.
 */
package com.dorvinor.newspaper.activity;

import android.os.Bundle;
import android.view.Window;

import com.dorvinor.newspaper.R;

public class MorningReportActivity extends BaseHomeWebActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_home_web);
		setUrl(getString(R.string.magazine_morning_report_url));
		super.onCreate(savedInstanceState);
	}
}
