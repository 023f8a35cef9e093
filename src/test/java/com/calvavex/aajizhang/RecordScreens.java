package com.calvavex.aajizhang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.calvavex.aajizhang.activity.NewBill;
import com.calvavex.aajizhang.activity.SelectMember;
import com.calvavex.aajizhang.constant.Data;
import com.calvavex.aajizhang.constant.Sqlite;
import com.calvavex.aajizhang.view.MainListView;

/** Helpers shared by the record-screen tests: a bill with members, the 记一笔 dialog, child screens. */
public abstract class RecordScreens extends AppTest {
	private ShadowActivity.IntentForResult request;

	/** Starts the app, makes an own bill through NewBill, names its owner "我" and adds the given members. */
	protected void billWith(String... names) throws Exception {
		startMain(false);
		click(main, R.id.leftmenu_newZhangdan);
		ShadowDialog.getLatestDialog().findViewById(R.id.createMyBill).performClick();
		idle();
		NewBill nb = child(mainController, NewBill.class);
		((EditText) nb.findViewById(R.id.newBillName)).setText("出游");
		click(nb, R.id.newBillFinish);
		back(mainController, nb);
		Sqlite.editMemberInfo("", "", "我", "");
		for (String name : names)
			Sqlite.addMemberToBill(new JSONArray().put(
					new JSONObject().put("userName", name).put("phoneNumber", "138" + name.length())), 2);
	}

	/** Taps 记一笔 and returns the kinds dialog, or null when the main screen refused. */
	protected Dialog jiyibi() {
		click(main, R.id.middle_jiyibi);
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	/** Opens a record screen from the 记一笔 dialog with the given kind button. */
	protected <T extends Activity> ActivityController<T> record(int kind, Class<T> cls) {
		jiyibi().findViewById(kind).performClick();
		idle();
		return start(cls);
	}

	/** Taps the row of item idx in the main list, which opens its edit screen. */
	protected <T extends Activity> ActivityController<T> edit(int idx, Class<T> cls) {
		ListView list = MainListView.listView;
		for (int p = 1; p < Data.currentMainList.size(); p++)
			if (!"y".equals(Data.currentMainList.get(p).get("section"))
					&& String.valueOf(idx).equals(String.valueOf(Data.currentMainList.get(p).get("id")))) {
				list.getAdapter().getView(p, null, list).performClick();
				idle();
				return start(cls);
			}
		throw new AssertionError("no row for item " + idx);
	}

	/** Builds the activity the last screen started, as the system would. */
	protected <T extends Activity> ActivityController<T> start(Class<T> cls) {
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		ActivityController<T> c = Robolectric.buildActivity(cls, next).setup();
		idle();
		return c;
	}

	/** Opens the screen the parent started (for a result or not), pausing the parent. */
	protected <T extends Activity> T child(ActivityController<?> parent, Class<T> cls) {
		request = shadowOf(parent.get()).peekNextStartedActivityForResult();
		parent.pause().stop();
		return start(cls).get();
	}

	/** Returns to the parent after the child closed, handing back the child's result. */
	protected void back(ActivityController<?> parent, Activity child) {
		assertTrue(child.isFinishing());
		parent.restart();
		if (request != null)
			shadowOf(parent.get()).receiveResult(request.intent, shadowOf(child).getResultCode(),
					shadowOf(child).getResultIntent());
		request = null;
		parent.resume();
		idle();
	}

	/** Opens the keypad by tapping the amount, then presses keys: digits, '.', '<' for backspace. */
	protected void type(Activity a, String keys) {
		click(a, R.id.record_showmoney);
		keys(a, keys);
	}

	/** Presses keys on the screen's keypad as it stands. */
	protected void keys(Activity a, String keys) {
		GridView grid = (GridView) a.findViewById(R.id.gridview_softkeyboard);
		for (char k : keys.toCharArray())
			clickItem(grid, "12345<67890.".indexOf(k));
	}

	/** Ticks the given rows in SelectMember and confirms. */
	protected SelectMember tick(SelectMember sm, int... rows) {
		ListView list = (ListView) sm.findViewById(R.id.list_body);
		for (int r : rows)
			row(list, r).performClick();
		click(sm, R.id.btnSure);
		return sm;
	}

	protected String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Answers the latest confirm dialog with its positive or negative button. */
	protected AlertDialog answer(boolean yes) {
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		d.getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		return d;
	}

	/** The saved items of the bill as stored in the database. */
	protected JSONArray saved() throws Exception {
		Sqlite.loadBilllist();
		return new JSONObject(Data.billList.get(0).get("jsonData")).getJSONArray("billItemArr");
	}

	protected static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}
}
