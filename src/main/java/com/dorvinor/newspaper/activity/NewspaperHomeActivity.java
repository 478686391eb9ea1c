/*
 * Builds the home screen's tab bar. onCreate hands the layout id to the base class through the
 * launching intent. addTabs picks a tab set from the stored "authenticated" flag and
 * CONFIG.NEED_AUTHENTICATION, then adds one TabHost tab per TabInfo entry, each launching its
 * activity through an intent.
 */
package com.dorvinor.newspaper.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TabHost;

import com.dorvinor.newspaper.CONFIG;
import com.dorvinor.newspaper.R;

public class NewspaperHomeActivity extends HomeActivity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		Intent i = getIntent();
		i.putExtra("layout_res_id", R.layout.activity_home);
		super.onCreate(savedInstanceState);
		
	}
	
	@Override
	protected void addTabs() {
		
		Resources ressources = getResources();
		
        //Define the tabs
        boolean isAuthencated = getSharedPreferences(this.getPackageName(), Context.MODE_PRIVATE).getBoolean("authenticated", false);
		
		// When login is required and has not been done, tab "1" opens LoginActivity instead of
		// NewsFeedActivity. Tab "3" (settings) is left out, so there are four tabs instead of
		// five.
		if(!isAuthencated && CONFIG.NEED_AUTHENTICATION) {
            mTabInfoList.add(new TabInfo("1", R.id.radio_button_1, R.drawable.tab_btn_newsstand_selected, R.drawable.tab_btn_newsstand, LoginActivity.class));
            mTabInfoList.add(new TabInfo("2", R.id.radio_button_2, R.drawable.tab_btn_library_selected, R.drawable.tab_btn_library, LibraryActivity.class));
            mTabInfoList.add(new TabInfo("4", R.id.radio_button_4, R.drawable.tab_btn_help_selected, R.drawable.tab_btn_help, HelpActivity.class));
            mTabInfoList.add(new TabInfo("5", R.id.radio_button_5, R.drawable.tab_btn_web_selected, R.drawable.tab_btn_web, WebActivity.class));
		} else {
	        mTabInfoList.add(new TabInfo("1", R.id.radio_button_1, R.drawable.tab_btn_newsstand_selected, R.drawable.tab_btn_newsstand, NewsFeedActivity.class));
	        mTabInfoList.add(new TabInfo("2", R.id.radio_button_2, R.drawable.tab_btn_library_selected, R.drawable.tab_btn_library, LibraryActivity.class));
	        mTabInfoList.add(new TabInfo("3", R.id.radio_button_3, R.drawable.tab_btn_settings_selected, R.drawable.tab_btn_settings, SettingsActivity.class));
	        mTabInfoList.add(new TabInfo("4", R.id.radio_button_4, R.drawable.tab_btn_help_selected, R.drawable.tab_btn_help, HelpActivity.class));
	        mTabInfoList.add(new TabInfo("5", R.id.radio_button_5, R.drawable.tab_btn_web_selected, R.drawable.tab_btn_web, WebActivity.class));
		}
		
        //rebuild UI
        for(TabInfo ti : mTabInfoList) {
        	// Tabs are added in list order with an empty label, and each indicator uses the
        	// entry's unselected drawable.
        	TabHost.TabSpec tabSpec = mTabHost.newTabSpec(ti.getTabName());
            tabSpec.setIndicator("", ressources.getDrawable(ti.getUnSelectedDrawable()));
            
            Intent intent = new Intent(this, ti.getActivityClass());
            tabSpec.setContent(intent);
            mTabHost.addTab(tabSpec);
        }
        
        // Uses the same condition as the tab choice, so the settings radio button is hidden
        // exactly when its tab was not added.
        if(!isAuthencated && CONFIG.NEED_AUTHENTICATION) {
        	RadioButton setting_btn = (RadioButton) findViewById(R.id.radio_button_3);
        	setting_btn.setVisibility(View.GONE);
        }
        
	}
}
