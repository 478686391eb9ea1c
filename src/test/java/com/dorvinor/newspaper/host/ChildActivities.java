/*
 * Replaces LocalActivityManager so a tab's child activities live inside the TabActivity. Each id
 * gets one Robolectric controller, which is built and driven to resumed on its first start and
 * only resumed after that. At most one child is resumed at a time, and switching ids pauses the
 * previous one. The dispatch calls pass the parent's resume and pause to the resumed child only,
 * and pass stop and destroy to every child, in the order the children were first started.
 */
package com.dorvinor.newspaper.host;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Host's part: a tab's child activity is built, attached to its parent and driven by Robolectric,
 * as the platform's LocalActivityManager would start it inside the TabActivity.
 */
@Implements(LocalActivityManager.class)
public class ChildActivities {

	@RealObject
	private LocalActivityManager mReal;
	private final Map<String, ActivityController<? extends Activity>> mChildren = new LinkedHashMap<>();
	private ActivityController<? extends Activity> mResumed;

	@Implementation
	protected Window startActivity(String id, Intent intent) {
		ActivityController<? extends Activity> child = mChildren.get(id);
		// Example: starting ids A, then B, then A pauses A when B starts, then pauses B and
		// resumes the kept A without building it again.
		if (mResumed != null && mResumed != child) {
			mResumed.pause();
		}
		if (child == null) {
			try {
				Class<? extends Activity> activityClass = Class.forName(intent.getComponent().getClassName())
						.asSubclass(Activity.class);
				child = Robolectric.buildActivity(activityClass, intent);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			// The child's mParent is set to the manager's own parent, so the child reports the
			// TabActivity as its parent and its window nests inside the parent's window.
			Activity parent = ReflectionHelpers.getField(mReal, "mParent");
			ReflectionHelpers.setField(child.get(), "mParent", parent);
			child.get().getWindow().setContainer(parent.getWindow());
			mChildren.put(id, child);
			child.create().start().postCreate(null).resume();
		} else if (mResumed != child) {
			child.resume();
		}
		mResumed = child;
		return child.get().getWindow();
	}

	@Implementation
	protected Activity getCurrentActivity() {
		return mResumed == null ? null : mResumed.get();
	}

	@Implementation
	protected Activity getActivity(String id) {
		ActivityController<? extends Activity> child = mChildren.get(id);
		return child == null ? null : child.get();
	}

	@Implementation
	protected void dispatchResume() {
		if (mResumed != null) {
			mResumed.resume();
		}
	}

	@Implementation
	protected void dispatchPause(boolean finishing) {
		if (mResumed != null) {
			mResumed.pause();
		}
	}

	@Implementation
	protected void dispatchStop() {
		for (ActivityController<? extends Activity> child : mChildren.values()) {
			child.stop();
		}
	}

	@Implementation
	protected void dispatchDestroy(boolean finishing) {
		for (ActivityController<? extends Activity> child : mChildren.values()) {
			child.destroy();
		}
		// Clearing lets a later startActivity build fresh children instead of resuming destroyed
		// ones.
		mChildren.clear();
		mResumed = null;
	}
}
