/*
 * Tests the bill screens end to end: creating, opening, editing and deleting bills, the rows of
 * the bill list, and paging between the left, middle and right panes. newBill follows the real
 * path from the left menu through NewBill and feeds its result back to MainActivity. Helpers read
 * rows from the list adapter and read texts from the views that MainActivity exposes statically.
 * The checks rely on the newest bill coming first in both Data.billList and the list.
 */
package com.calvavex.aajizhang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.calvavex.aajizhang.activity.MainActivity;
import com.calvavex.aajizhang.activity.NewBill;
import com.calvavex.aajizhang.constant.Data;
import com.calvavex.aajizhang.constant.Sqlite;

public class BillsTest extends AppTest {

	/** Creates a bill as the user does: left menu, 新建账本, NewBill, back to the main screen. */
	static void newBill(AppTest t, String name, boolean isPublic) {
		// Sleeping to the next second boundary, e.g. 400 ms when the clock is at .600, keeps two
		// bills made back to back from sharing a second.
		sleep(1000 - System.currentTimeMillis() % 1000); // the bill id is made of the second
		NewBill nb = startNewBill(t);
		((EditText) nb.findViewById(R.id.newBillName)).setText(name);
		((CheckBox) nb.findViewById(R.id.isPublic_cb)).setChecked(isPublic);
		t.click(nb, R.id.newBillFinish);
		assertTrue(nb.isFinishing());
		// The two activities are built separately, so NewBill's result code (777 for a new bill)
		// is handed to main by hand before main resumes.
		shadowOf(t.main).receiveResult(nb.getIntent(), shadowOf(nb).getResultCode(), null);
		t.backToMain();
	}

	static NewBill startNewBill(AppTest t) {
		t.click(t.main, R.id.leftmenu_newZhangdan);
		// The new-bill button opens a dialog, and its createMyBill view leads to NewBill.
		ShadowDialog.getLatestDialog().findViewById(R.id.createMyBill).performClick();
		return t.open(NewBill.class);
	}

	static View row(ListView list, int i) {
		return list.getAdapter().getView(i, null, list);
	}

	static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ListView bills() {
		return (ListView) MainActivity.leftMenuView.getView().findViewById(R.id.leftmenu_zhangdanlist);
	}

	private String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private String title() {
		return text(MainActivity.middleItemView.getView(), R.id.billName);
	}

	@Test
	public void panesMoveByButtonsAndBackKeyAndStayPinnedWithoutBills() {
		startMain(false);
		ViewPager pager = (ViewPager) main.findViewById(R.id.viewPager);
		assertEquals(0, pager.getCurrentItem());
		// With no bill, the pager's touch listener refuses the drag and shows a toast asking for a
		// bill first; page 0 is the left menu.
		shadowOf(pager).getOnTouchListener().onTouch(pager, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5, 5, 0));
		assertEquals("请先创建账本,亲~", toast());

		newBill(this, "旅行", true);
		// Creating a bill moves the pager to the middle pane, page 1.
		assertEquals(1, pager.getCurrentItem());
		View middle = MainActivity.middleItemView.getView();
		middle.findViewById(R.id.middlemenu_rightButton).performClick();
		assertEquals(2, pager.getCurrentItem());
		pressBack(main);
		assertEquals(1, pager.getCurrentItem());
		// Clears earlier toasts so the null check below sees only what the next back press shows.
		ShadowToast.reset();
		pressBack(main); // from the middle pane to the left menu, with no exit prompt yet
		assertEquals(0, pager.getCurrentItem());
		assertNull(toast());
		pressBack(main); // a second press within 1 s on the left pane would exit
		assertEquals("再按一次退出程序...", toast());
		assertFalse(main.isFinishing());
		pager.setCurrentItem(1);
		middle.findViewById(R.id.middlemenu_leftButton).performClick();
		assertEquals(0, pager.getCurrentItem());
	}

	@Test
	public void billListShowsEachBillAndTheLoginArea() throws Exception {
		startMain(false);
		newBill(this, "旅行", false);
		newBill(this, "聚餐", true);
		ListView list = bills();
		assertEquals(2, list.getAdapter().getCount());
		View top = row(list, 0), second = row(list, 1);
		assertEquals("聚餐", text(top, R.id.zhangdanTitle));
		// The public bill's title is drawn blue and the private bill's title grey.
		assertEquals(Color.rgb(0x4c, 0x94, 0xcd), ((TextView) top.findViewById(R.id.zhangdanTitle)).getCurrentTextColor());
		assertEquals(Color.rgb(0x85, 0x82, 0x7d), ((TextView) second.findViewById(R.id.zhangdanTitle)).getCurrentTextColor());
		assertEquals("旅行", text(second, R.id.zhangdanTitle));
		assertEquals("共1个成员", text(top, R.id.zhangdanNumber));
		String created = Data.currentBill.getString("creationTime");
		// The row date is creationTime rewritten with 年, 月 and 日 after its year, month and day
		// digits.
		assertEquals(created.substring(0, 4) + "年" + created.substring(5, 7) + "月" + created.substring(8, 10) + "日",
				text(top, R.id.zhangdanDate));
		assertEquals(View.GONE, top.findViewById(R.id.readonlyState).getVisibility());
		View left = MainActivity.leftMenuView.getView();
		assertEquals(View.VISIBLE, left.findViewById(R.id.login).getVisibility());
		assertEquals(View.GONE, left.findViewById(R.id.bottomLogin).getVisibility());
		assertEquals("欢迎使用 AA账本 (V1.0)", text(left, R.id.leftMenuVersion));
	}

	@Test
	public void tappingABillOpensItAndLongPressDeletesAfterConfirm() throws Exception {
		startMain(false);
		newBill(this, "旅行", false);
		newBill(this, "聚餐", false);
		// Index 1 is the older bill, 旅行, since the newest is listed first.
		String tripId = Data.billList.get(1).get("id");
		ViewPager pager = (ViewPager) main.findViewById(R.id.viewPager);
		pager.setCurrentItem(0);

		row(bills(), 1).performClick();
		idle();
		assertEquals(1, Data.leftIndex);
		assertEquals(tripId, Data.currentZhangdanId);
		assertEquals(1, pager.getCurrentItem());
		assertEquals("旅行", title());
		// The chosen index is also stored under LeftIndex in the aajizhang preferences.
		assertEquals(1, app.getSharedPreferences("aajizhang", Context.MODE_PRIVATE).getInt("LeftIndex", -1));

		row(bills(), 1).performLongClick();
		idle();
		assertEquals("您想删除该账本？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		confirm();
		idle();
		assertEquals(1, bills().getAdapter().getCount());
		// Deleting the open bill falls back to index 0, the one remaining bill.
		assertEquals(0, Data.leftIndex);
		assertEquals("聚餐", title());
		assertEquals("聚餐", text(row(bills(), 0), R.id.zhangdanTitle));
	}

	@Test
	public void startAfterDeletingABillOpensTheFirstBill() throws Exception {
		startMain(false);
		newBill(this, "旅行", false);
		newBill(this, "聚餐", false);
		newBill(this, "会议", false);
		// The list is 会议, 聚餐, 旅行 with 旅行 open at index 2. Deleting 会议 leaves two bills, and the
		// restart below must show the new first bill, 聚餐.
		row(bills(), 2).performClick(); // the open bill is the last one
		row(bills(), 0).performLongClick();
		confirm();
		Data.currentBill = null; // a new start keeps nothing in memory
		startMain(false);
		assertEquals("聚餐", title());
		// After this click 旅行 is open and then deleted, leaving 聚餐 as the only bill for the next
		// start.
		row(bills(), 1).performClick(); // the open bill is the second one
		row(bills(), 1).performLongClick();
		confirm();
		Data.currentBill = null;
		startMain(false);
		assertEquals("聚餐", title());
	}

	@Test
	public void newBillIsStoredOnTopAndOpensAndNeedsAName() throws Exception {
		startMain(false);
		newBill(this, "旅行", false);
		NewBill nb = startNewBill(this);
		assertEquals("新建账本", text(nb.getWindow().getDecorView(), R.id.theTitle));
		String time = text(nb.getWindow().getDecorView(), R.id.newBillTime);
		assertTrue(time.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		click(nb, R.id.newBillFinish);
		assertEquals("请先填写账本名称哦~", toast());
		assertFalse(nb.isFinishing());
		click(nb, R.id.newBillCancel);
		assertTrue(nb.isFinishing());

		newBill(this, "聚餐", true);
		ViewPager pager = (ViewPager) main.findViewById(R.id.viewPager);
		assertEquals(1, pager.getCurrentItem());
		assertEquals(0, Data.leftIndex);
		assertEquals("聚餐", title());
		assertEquals("聚餐", text(row(bills(), 0), R.id.zhangdanTitle));
		JSONObject bill = new JSONObject(Data.billList.get(0).get("jsonData"));
		assertEquals("1", bill.getString("isPublic"));
		// A new bill starts at version 1; the edit test below expects 2 after one save.
		assertEquals("1", bill.getString("olBillVersion"));
		assertEquals(Data.billList.get(0).get("id"), bill.getString("billID"));
		assertEquals(Data.currentZhangdanId, bill.getString("billID"));
		// The creator is the only member, stored with userID MYSELF, and the bill has no items
		// yet.
		assertEquals("MYSELF", bill.getJSONArray("userInfoArr").getJSONObject(0).getString("userID"));
		assertEquals(0, bill.getJSONArray("billItemArr").length());
		// A new bill passes the same lookup that NewBill checks before it allows an edit.
		assertTrue(Sqlite.getReadOnlySateByBID(Data.currentZhangdanId));
	}

	@Test
	public void tappingTheTitleEditsTheOpenBill() throws Exception {
		startMain(false);
		newBill(this, "旅行", true);
		// Tapping the title opens NewBill in edit mode, shown by its 编辑账本 heading below.
		MainActivity.middleItemView.getView().findViewById(R.id.billName).performClick();
		NewBill nb = open(NewBill.class);
		assertEquals("编辑账本", text(nb.getWindow().getDecorView(), R.id.theTitle));
		EditText name = (EditText) nb.findViewById(R.id.newBillName);
		assertEquals("旅行", name.getText().toString());
		assertTrue(((CheckBox) nb.findViewById(R.id.isPublic_cb)).isChecked());
		name.setText("云南之旅");
		click(nb, R.id.newBillFinish);
		assertTrue(nb.isFinishing());
		// No result is fed back here: an edit sets no result code, and main refreshes through the
		// MainActivity.restartRefresh flag that save sets.
		backToMain();
		assertEquals("云南之旅", title());
		assertEquals("云南之旅", text(row(bills(), 0), R.id.zhangdanTitle));
		JSONObject bill = new JSONObject(Data.billList.get(0).get("jsonData"));
		assertEquals("云南之旅", bill.getString("billName"));
		assertEquals("2", bill.getString("olBillVersion"));
	}
}
