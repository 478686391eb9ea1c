package com.dorvinor.newspaper.host;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a device, under Robolectric: starts the activities the app asks for (by
 * action or class) on one back stack with their lifecycle, ends those that finish, lets the main
 * looper and the clock run, and takes PNG pictures of the screen.
 */
public class Host {

	private static final long STEP_MS = 100;
	/** The host of the running test; its activities end with the test. */
	private static Host sLast;

	private final List<ActivityController<? extends Activity>> mStack = new ArrayList<>();
	private final List<Intent> mUnanswered = new ArrayList<>();
	private final File mScreens;
	private int mShots = 0;

	public Host(String program) {
		sLast = this;
		mScreens = new File("target/screens/" + program);
		mScreens.mkdirs();
	}

	public Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the program as its launcher icon does. */
	public Activity launch(Class<? extends Activity> launcher) {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setComponent(new ComponentName(app(), launcher));
		start(intent);
		return top();
	}

	/** Intents no activity of the app answers (the system's, e.g. a chooser), in the order started. */
	public List<Intent> unanswered() {
		return mUnanswered;
	}

	/** Called by the test runners after each test. */
	public static void closeLast() {
		if (sLast != null) {
			sLast.close();
			sLast = null;
		}
	}

	/** Ends every activity, top first, as when the program's process ends. */
	public void close() {
		for (int i = mStack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> controller = mStack.get(i);
			if (!controller.get().isDestroyed()) {
				controller.pause().stop().destroy();
			}
		}
		mStack.clear();
	}

	public Activity top() {
		return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).get();
	}

	/** Lets the looper, the clock and the background threads run for about ms of app time. */
	public void run(long ms) {
		for (long spent = 0; spent < ms; spent += STEP_MS) {
			step(STEP_MS);
		}
	}

	/**
	 * Runs until the condition holds. After maxMs of app time the clock stays and only due messages
	 * run, so real threads (requests, tasks, unzips) get up to maxMs of real time from the start.
	 */
	public void runUntil(String what, BooleanSupplier condition, long maxMs) {
		long realEnd = System.nanoTime() + maxMs * 1_000_000;
		for (long spent = 0; spent < maxMs || System.nanoTime() < realEnd; spent += STEP_MS) {
			long advanceMs = spent < maxMs ? STEP_MS : 0;
			step(advanceMs);
			if (condition.getAsBoolean()) {
				step(advanceMs);
				return;
			}
		}
		throw new AssertionError("timed out waiting for " + what + "; on top: " + top() + " " + texts());
	}

	private void step(long advanceMs) {
		// The activities the app asked for start before any message posted after the asking runs.
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		startRequested();
		while (!looper.isIdle()) {
			looper.runOneTask();
			startRequested();
		}
		endFinished();
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		ShadowSystemClock.advanceBy(Duration.ofMillis(advanceMs));
	}

	private void startRequested() {
		Intent next;
		while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
			start(next);
		}
	}

	private void start(Intent intent) {
		ComponentName component = intent.getComponent();
		if (component == null) {
			ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
			if (info == null) {
				mUnanswered.add(intent);
				return;
			}
			component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
		}
		ActivityController<? extends Activity> below = mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
		if (below != null && below.get().getClass().getName().equals(component.getClassName())
				&& (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 && !below.get().isFinishing()) {
			below.newIntent(intent);
			return;
		}
		Class<? extends Activity> activityClass;
		try {
			activityClass = Class.forName(component.getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		if (below != null) {
			below.windowFocusChanged(false);
			below.pause();
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent);
		mStack.add(controller);
		RunningTasks.sTop = component;
		controller.setup();
		controller.windowFocusChanged(true);
		if (below != null && !below.get().isDestroyed()) {
			below.stop();
		}
	}

	private void endFinished() {
		for (ActivityController<? extends Activity> controller : new ArrayList<>(mStack)) {
			Activity activity = controller.get();
			if (!activity.isFinishing() || activity.isDestroyed()) {
				continue;
			}
			boolean wasTop = controller == mStack.get(mStack.size() - 1);
			mStack.remove(controller);
			if (wasTop) {
				controller.windowFocusChanged(false);
				controller.pause();
				if (!mStack.isEmpty()) {
					ActivityController<? extends Activity> below = mStack.get(mStack.size() - 1);
					RunningTasks.sTop = below.get().getComponentName();
					below.restart().resume().windowFocusChanged(true);
				}
				controller.stop();
			}
			controller.destroy();
		}
	}

	/** Turns the device and lets the top activity take the new configuration. */
	public void rotate(String orientation) {
		RuntimeEnvironment.setQualifiers("+" + orientation);
		if (!mStack.isEmpty()) {
			// An activity recreated for the change is resumed but not shown: its window is added here.
			mStack.get(mStack.size() - 1).configurationChange(
					app().getResources().getConfiguration()).visible().windowFocusChanged(true);
		}
		step(STEP_MS);
	}

	public List<Dialog> dialogs() {
		List<Dialog> shown = new ArrayList<>();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				shown.add(dialog);
			}
		}
		return shown;
	}

	/** The texts a user sees: the top activity's visible views, then any dialog on top. */
	public List<String> texts() {
		List<String> texts = new ArrayList<>();
		if (top() != null) {
			collect(top().getWindow().getDecorView(), texts);
		}
		for (Dialog dialog : dialogs()) {
			collect(dialog.getWindow().getDecorView(), texts);
		}
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.toString().trim().length() > 0) {
				texts.add(text.toString().trim());
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}

	/** Prints the activity on top and the texts on screen. */
	public void report(String title) {
		System.out.println("== " + title + ": on top " + (top() == null ? "nothing" : top().getClass().getName()));
		for (String text : texts()) {
			System.out.println("   " + text.replace('\n', ' '));
		}
	}

	/** Saves a PNG of the screen (the top activity with any dialog over it) to target/screens/. */
	public File saveScreen(String name) {
		View decor = top().getWindow().getDecorView();
		int width = Math.max(decor.getWidth(), 1);
		int height = Math.max(decor.getHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		decor.draw(canvas);
		for (Dialog dialog : dialogs()) {
			View dialogView = dialog.getWindow().getDecorView();
			if (dialogView.getWidth() == 0) {
				dialogView.measure(View.MeasureSpec.makeMeasureSpec(width * 9 / 10, View.MeasureSpec.AT_MOST),
						View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
				dialogView.layout(0, 0, dialogView.getMeasuredWidth(), dialogView.getMeasuredHeight());
			}
			canvas.drawColor(0x80000000);
			canvas.save();
			canvas.translate((width - dialogView.getWidth()) / 2f, (height - dialogView.getHeight()) / 2f);
			dialogView.draw(canvas);
			canvas.restore();
		}
		File file = new File(mScreens, String.format("%02d-%s.png", ++mShots, name));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return file;
	}
}
