/*
 * Home screen that builds its tab bar. Before the parent's onCreate runs, it puts the home layout
 * id on the launching intent. addTabs adds the six fixed tabs to the list only when the
 * authenticated flag is set in the package-named preferences, or when CONFIG.NEED_AUTHENTICATION
 * is false. It then turns every list entry into a TabSpec with an empty label, the unselected
 * icon, and an intent that launches that entry's activity.
 */
package com.dorvinor.newspaper.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.TabHost;

import com.dorvinor.newspaper.CONFIG;
import com.dorvinor.newspaper.R;

public class MagazineHomeActivity extends HomeActivity {

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		// The extra must be on the intent before super.onCreate runs.
		intent.putExtra("layout_res_id", R.layout.activity_home);
		super.onCreate(savedInstanceState);
	}
	
	@Override
    protected void addTabs() {
        Resources ressources = getResources(); 
        // The preference defaults to false, so a first launch with authentication required adds
        // none of the six tabs here.
        boolean isAuthencated = this.getSharedPreferences(this.getPackageName(), Context.MODE_PRIVATE).getBoolean("authenticated", false);
        
        if (isAuthencated || !CONFIG.NEED_AUTHENTICATION) {
	        addTabToList();
        }
        

        // Builds a tab for every entry already in mTabInfoList, including any that were added
        // before this method ran.
        for (TabInfo tabInfo : mTabInfoList) {
        	TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tabInfo.getTabName())
            		.setIndicator("", ressources.getDrawable(tabInfo.getUnSelectedDrawable()))
            		.setContent(new Intent(this, tabInfo.getActivityClass()));
        	
        	// Add the TabSpec to the TabHost to display.
            mTabHost.addTab(tabSpec);
        }
        
    }
	
	/**
	 * Tabs appear in this order; each name "1" to "6" becomes that tab's tag in newTabSpec.
	 */
	protected void addTabToList() {
		mTabInfoList.add(new TabInfo("1",R.id.radio_button_1, R.drawable.tab_btn_newsstand_selected
				,R.drawable.tab_btn_newsstand, MagazineFeedActivity.class));
		mTabInfoList.add(new TabInfo("2",R.id.radio_button_2, R.drawable.tab_btn_library_selected
				,R.drawable.tab_btn_library, LibraryActivity.class));
		mTabInfoList.add(new TabInfo("3",R.id.radio_button_3, R.drawable.tab_btn_help_selected
				,R.drawable.tab_btn_help, HelpActivity.class));
		mTabInfoList.add(new TabInfo("4",R.id.radio_button_4, R.drawable.tab_btn_settings_selected
				,R.drawable.tab_btn_settings, SettingsActivity.class));
		mTabInfoList.add(new TabInfo("5",R.id.radio_button_5, R.drawable.tab_btn_morning_report_selected
				,R.drawable.tab_btn_morning_report, MorningReportActivity.class));
		mTabInfoList.add(new TabInfo("6",R.id.radio_button_6, R.drawable.tab_btn_twitter_selected
				,R.drawable.tab_btn_twitter, TwitterActivity.class));
	}
}
