/*
 * Base for Robolectric tests that launch the app through Welcome into MainActivity and drive it by
 * clicks, key presses and list item clicks. resetApp clears the database file and the static state
 * in Data and MainActivity before each test. Helpers either idle the main looper or poll it with
 * short sleeps until a condition holds, giving up after ten seconds. open checks that the last
 * started intent targets the expected class before building that activity.
 */
package com.calvavex.aajizhang;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import com.calvavex.aajizhang.activity.MainActivity;
import com.calvavex.aajizhang.activity.Welcome;
import com.calvavex.aajizhang.constant.Data;

/** Starts the app as the launcher does and drives its screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected Application app;
	protected ActivityController<MainActivity> mainController;
	protected MainActivity main;

	@Before
	public void resetApp() {
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Statics and the database file outlive a single test in the same JVM, so each test begins
		// with no bills and no open bill.
		new File(Data.databaseFilename).delete();
		Data.billList.clear();
		Data.currentBill = null;
		Data.currentRecord = null;
		Data.leftIndex = 0;
		Data.currentZhangdanId = null;
		MainActivity.restartFlag = 0;
		MainActivity.restartRefresh = false;
		MainActivity.justRefresh = false;
		MainActivity.resetFlag = false;
		// Runs AsyncTask work inline on the calling thread, so its results are in place once the
		// looper has idled.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** Starts Welcome and returns the intent it starts once its splash thread ends. */
	protected Intent startWelcome() {
		Robolectric.buildActivity(Welcome.class).setup();
		long end = System.currentTimeMillis() + 10000;
		// Welcome starts its next screen only after its splash thread ends, so this polls wall
		// time for up to 10 seconds, idling the looper each round so that posted work runs.
		while (System.currentTimeMillis() < end) {
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null)
				return next;
			idle();
			sleep(20);
		}
		throw new AssertionError("Welcome started nothing");
	}

	/** Starts the app up to its main screen; past the first run unless asked. */
	protected MainActivity startMain(boolean firstRun) {
		if (!firstRun)
			app.getSharedPreferences("aajizhang", Context.MODE_PRIVATE).edit().putBoolean("isFirst", false).commit();
		Intent intent = startWelcome();
		mainController = Robolectric.buildActivity(MainActivity.class, intent).setup();
		main = mainController.get();
		idle();
		return main;
	}

	/** Opens the activity that the last screen started, as the system would. */
	protected <T extends Activity> T open(Class<T> cls) {
		Intent next = shadowOf(app).getNextStartedActivity();
		assertNotNull("no activity started", next);
		// A wrong target fails with the name of the class that was actually started.
		if (!next.getComponent().getClassName().equals(cls.getName()))
			throw new AssertionError("started " + next.getComponent().getClassName());
		T activity = Robolectric.buildActivity(cls, next).setup().get();
		idle();
		return activity;
	}

	/** Comes back to the main screen after another screen closed. */
	protected void backToMain() {
		// Replays the lifecycle that MainActivity goes through when a screen on top of it
		// finishes, so its restart and resume code runs.
		mainController.pause().stop().restart().start().resume();
		idle();
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected void waitFor(java.util.function.BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		// Each round idles the main looper so that results posted to it are delivered; the wait
		// fails after 10 seconds of wall time.
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			idle();
			sleep(20);
		}
	}

	/** Presses and releases the back key, as the device does. */
	protected void pressBack(Activity a) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	protected void click(Activity activity, int id) {
		View v = activity.findViewById(id);
		assertNotNull("no view " + id, v);
		v.performClick();
		idle();
	}

	protected void clickItem(AdapterView<?> list, int position) {
		// Builds a fresh row view and passes the position as the id too, so the click reaches the
		// list's item-click listener.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
	}

	protected String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
