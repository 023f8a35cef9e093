/*
 * Checks the start-up paths. A first start copies the database and asks for personal details. A
 * stored password sends the start through the lock screen. Two storage failures end Welcome with a
 * toast and start no activity. Started activities are read from the application's shadow queue.
 * The lock screen is the exception: it is built from the captured intent so its keypad can be
 * pressed.
 */
package com.calvavex.aajizhang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import com.calvavex.aajizhang.activity.BindingInfo;
import com.calvavex.aajizhang.activity.MainActivity;
import com.calvavex.aajizhang.activity.PassWordSet;
import com.calvavex.aajizhang.activity.Welcome;
import com.calvavex.aajizhang.constant.Data;
import com.calvavex.aajizhang.constant.Sqlite;

public class StartAppTest extends AppTest {

	@Test
	public void firstStartCopiesDatabaseAndAsksForPersonalInfo() {
		// After a first start the "isFirst" preference is false, so a later start would not send
		// the user to BindingInfo again.
		startMain(true);
		assertTrue(new File(Data.databaseFilename).exists());
		assertEquals("", Sqlite.getPasswd());
		ViewPager pager = (ViewPager) main.findViewById(R.id.viewPager);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(0, pager.getCurrentItem());
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(BindingInfo.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("isFirst", false));
		assertFalse(app.getSharedPreferences("aajizhang", Context.MODE_PRIVATE).getBoolean("isFirst", true));
	}

	@Test
	public void storedPasswordGuardsTheStartAndTheRightCodeOpens() {
		startMain(false);
		// The password is stored before Welcome starts, so Welcome sends the start to PassWordSet
		// with Type 3.
		Sqlite.setPasswd("1357");
		Intent next = startWelcome();
		assertEquals(PassWordSet.class.getName(), next.getComponent().getClassName());
		assertEquals(3, next.getIntExtra("Type", -1));
		PassWordSet lock = Robolectric.buildActivity(PassWordSet.class, next).setup().get();
		android.widget.GridView keys = (android.widget.GridView) lock.findViewById(R.id.gridview_softkeyboard);
		// The four tapped grid positions make up the stored code. MainActivity is not started at
		// once, so waitFor polls for it.
		for (int key : new int[] { 0, 2, 4, 6 })
			clickItem(keys, key);
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void failedDatabaseCopyStopsTheStart() throws Exception {
		// Empties and removes the database folder, then creates a plain file at its path so the
		// database copy cannot make the folder. The finally block removes that file for later
		// tests.
		File dir = new File(Data.DATABASE_PATH);
		if (dir.listFiles() != null)
			for (File f : dir.listFiles())
				f.delete();
		dir.delete();
		dir.getParentFile().mkdirs();
		assertTrue(dir.createNewFile()); // a file stands where the database folder belongs
		try {
			Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
			// Here Welcome finishes later, not during setup, so the test waits before reading the
			// toast.
			waitFor(welcome::isFinishing);
			idle();
			assertEquals("SD卡未准备就绪，请稍后再启动~", toast());
			assertNull(shadowOf(app).getNextStartedActivity());
		} finally {
			dir.delete();
		}
	}

	@Test
	public void unmountedCardStopsTheStart() {
		// With external storage reported unmounted, Welcome has already finished when setup
		// returns.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
		assertTrue(welcome.isFinishing());
		assertEquals("SD卡未准备就绪，请稍后再启动~", toast());
	}
}
