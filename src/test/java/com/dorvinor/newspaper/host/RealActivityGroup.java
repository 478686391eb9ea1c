package com.dorvinor.newspaper.host;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Host's part: lets the real ActivityGroup run instead of Robolectric's fake one. */
@Implements(ActivityGroup.class)
public class RealActivityGroup extends ShadowActivity {
}
