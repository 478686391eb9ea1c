package com.dorvinor.newspaper.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Host's part: lets the real TabSpec run instead of Robolectric's fake one. */
@Implements(TabHost.TabSpec.class)
public class RealTabSpec {
}
