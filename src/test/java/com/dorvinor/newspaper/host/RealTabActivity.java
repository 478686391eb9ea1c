package com.dorvinor.newspaper.host;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;

/** Host's part: lets the real TabActivity and ActivityGroup run instead of Robolectric's fakes. */
@Implements(TabActivity.class)
public class RealTabActivity extends RealActivityGroup {
}
