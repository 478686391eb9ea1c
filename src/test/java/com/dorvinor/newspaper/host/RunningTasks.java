/*
 * Answers getRunningTasks with the component Host last put on top, so the app sees the activity
 * the host shows.
 */
package com.dorvinor.newspaper.host;

import android.app.ActivityManager;
import android.content.ComponentName;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.util.ArrayList;
import java.util.List;

/** Host's part: the running task's top activity is the one the host shows on top. */
@Implements(ActivityManager.class)
public class RunningTasks extends ShadowActivityManager {

	/**
	 * Host writes this when it starts an activity or uncovers one below a finished top; while it
	 * is null the task list is empty.
	 */
	static ComponentName sTop;

	@Implementation
	@Override
	protected List<ActivityManager.RunningTaskInfo> getRunningTasks(int maxNum) {
		List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>();
		if (sTop != null) {
			ActivityManager.RunningTaskInfo info = new ActivityManager.RunningTaskInfo();
			info.topActivity = sTop;
			info.baseActivity = sTop;
			tasks.add(info);
		}
		return tasks;
	}
}
