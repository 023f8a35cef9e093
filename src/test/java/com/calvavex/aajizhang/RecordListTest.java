/*
 * Tests the main list of tab 0 and holds the static fixtures that other test classes import.
 * openTrip and openReadOnly build bills directly through Sqlite, and consume and transfer build
 * record JSON shaped like the app's own screens write it. row, text, stored and confirm read back
 * views and the stored bill. Records are written through Data.currentRecord, so fixtures that add
 * items must run one at a time.
 */
package com.calvavex.aajizhang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import com.calvavex.aajizhang.activity.BindingInfo;
import com.calvavex.aajizhang.activity.Cloud;
import com.calvavex.aajizhang.activity.MainActivity;
import com.calvavex.aajizhang.activity.Prepay;
import com.calvavex.aajizhang.activity.Xiaofei;
import com.calvavex.aajizhang.activity.Zhuankuan;
import com.calvavex.aajizhang.constant.Data;
import com.calvavex.aajizhang.constant.Sqlite;
import com.calvavex.aajizhang.view.MainListView;

/** The record list of tab 0. The fixtures here serve the other test classes too. */
public class RecordListTest extends AppTest {

	/**
	 * First start: names the user "我" on the personal-info screen, makes the bill 云南之旅 with 小王
	 * and 小李 and four records (items 0-3: 午饭 ￥90 paid by 我 for all; 交通费 $10 paid by 小王 for
	 * 我 and 小王; a ￥100 prepayment of all three kept by 小李; 小王 gives 我 ￥20), and opens it from
	 * the bill list.
	 */
	protected static void openTrip(AppTest t) throws Exception {
		t.startMain(true);
		// The first start opens BindingInfo, where the owner is named 我 before any bill exists.
		BindingInfo info = t.open(BindingInfo.class);
		((EditText) info.findViewById(R.id.addName)).setText("我");
		t.click(info, R.id.add_btnSure);
		t.backToMain();
		// The bill is created directly in the database, and both menus are refreshed so the left
		// list shows it at position 0 for openBill.
		Sqlite.createNewBill("云南之旅", "2024-05-01 08:00:00", "1");
		MainActivity.leftMenuView.refreshView();
		MainActivity.middleItemView.refreshView();
		for (String m : new String[] { "小王", "小李" })
			Sqlite.addMemberToBill(new JSONArray().put(new JSONObject().put("userName", m).put("phoneNumber", "")), 2);
		add(consume("2024-05-02 12:30:00", "午饭", "餐饮费", 0, 0, new int[] { 0, 1, 2 }, "90"));
		// Currency 5 is converted at Data.getCurrencyRate(5); at 6.218 this gives ￥62.18, which
		// makes the top-row total 90 + 62.18 = 152.18.
		add(consume("2024-05-02 18:00:00", "", "交通费", 5, 1, new int[] { 0, 1 }, "10"));
		// The prepayment splits 100 three ways, kept by member 2.
		add(transfer("2024-05-01 09:00:00", 3, new int[] { 0, 1, 2 }, 2, "100"));
		add(transfer("2024-05-03 10:00:00", 4, new int[] { 1 }, 0, "20"));
		openBill(t, 0);
	}

	/** A bill fetched by its number (read-only), with 老张 paying ￥50 for himself; opened. */
	protected static void openReadOnly(AppTest t) throws Exception {
		// The bill brings its own billID and ShowID; the tests expect them back as
		// Data.currentZhangdanId and as 编号 on the top row.
		JSONObject bill = new JSONObject().put("encoderVersion", "2").put("olBillVersion", "3")
				.put("billName", "老张的账本").put("billDescription", "").put("isPublic", "1")
				.put("creationTime", "2024-04-01 08:00:00").put("billID", "OTHER-1").put("ShowID", "10086")
				.put("userInfoArr", new JSONArray().put(new JSONObject().put("userID", "MYSELF").put("userName", "老张")
						.put("phoneNumber", "")));
		bill.put("billItemArr", new JSONArray().put(consume("2024-04-02 20:00:00", "", "其他", 0, 0, new int[] { 0 }, "50")));
		Sqlite.insertBillByShowID(bill);
		MainActivity.leftMenuView.refreshView();
		openBill(t, 0);
	}

	/** Taps a bill in the left menu, which slides to the middle pane. */
	protected static void openBill(AppTest t, int position) {
		// Clicks a freshly built row, then idles so the pane slides and the middle list loads.
		row((ListView) t.main.findViewById(R.id.leftmenu_zhangdanlist), position).performClick();
		t.idle();
	}

	/** A consumption as Xiaofei saves it: even shares, RMB at the bill's rate. */
	protected static JSONObject consume(String time, String des, String cat, int currency, int payer, int[] ben,
			String amount) throws Exception {
		// For example, consume(…, 5, 1, {0,1}, "10") gives a share of 5.0 and stores "5.0" twice
		// in v2benifitUserPaidArr, 5.0 × rate twice in benifitUserPaidArr, and 10 × rate as
		// billItemAmount.
		double rate = Data.getCurrencyRate(currency), share = Double.parseDouble(amount) / ben.length;
		JSONArray idx = new JSONArray(), v2 = new JSONArray(), rmb = new JSONArray();
		for (int b : ben) {
			idx.put(b);
			// Amounts become strings by concatenating doubles, so 5 is stored as "5.0", not
			// rounded to two places.
			v2.put(share + "");
			rmb.put(share * rate + "");
		}
		return new JSONObject().put("takeBillItemType", 1).put("billCreationTime", time).put("billDescription", des)
				.put("billItemImagePath", "").put("billItemType", cat).put("currencyType", currency + "")
				.put("paidUserIndex", payer + "").put("benifitUserIndexArr", idx).put("v2billItemAmount", amount)
				.put("billItemAmount", Double.parseDouble(amount) * rate + "").put("v2benifitUserPaidArr", v2)
				.put("benifitUserPaidArr", rmb);
	}

	/** A prepayment (type 3) or transfer (type 4) in RMB as Prepay and Zhuankuan save it. */
	protected static JSONObject transfer(String time, int type, int[] payers, int trustee, String amount)
			throws Exception {
		// Shares are not rounded: 100 / 3 is written with the full double text.
		double share = Double.parseDouble(amount) / payers.length;
		JSONArray idx = new JSONArray(), paid = new JSONArray();
		for (int p : payers) {
			idx.put(p);
			paid.put(share + "");
		}
		return new JSONObject().put("takeBillItemType", type).put("billCreationTime", time).put("billDescription", "")
				.put("billItemImagePath", "").put("currencyType", "0").put("trusteeUserIndex", trustee + "")
				.put("paidUserIndexArr", idx).put("totalBillItemAmount", amount).put("v2totalBillItemAmount", amount)
				.put("paidUserAmountArray", paid).put("v2paidUserAmountArray", new JSONArray(paid.toString()));
	}

	protected static void add(JSONObject item) {
		// createNewRecord takes no argument; the record is handed over through Data.currentRecord
		// first.
		Data.currentRecord = item;
		Sqlite.createNewRecord();
	}

	protected static View row(ListView list, int position) {
		// A null convertView builds a new row each call. The row is not attached to the list, so
		// performClick reaches only listeners the adapter set on the row itself.
		return list.getAdapter().getView(position, null, list);
	}

	/** The text of view id inside v, or of v itself when id is 0. */
	protected static String text(View v, int id) {
		// Passing id 0 reads v itself, which callers use for a view already found.
		return ((TextView) (id == 0 ? v : v.findViewById(id))).getText().toString();
	}

	/** The bill as stored now, read the way the app loads it. */
	protected static JSONObject stored(int position) throws Exception {
		// Reloads Data.billList from the database, so the JSON reflects every write made since the
		// last load.
		Sqlite.loadBilllist();
		return new JSONObject(Data.billList.get(position).get("jsonData"));
	}

	protected static void confirm(AppTest t) {
		// Presses the positive button of the latest AlertDialog and idles so its work finishes.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		t.idle();
	}

	@Test
	public void topRowShowsTitleTotalMembersAndNumberOrCloudLink() throws Exception {
		openTrip(this);
		assertEquals("云南之旅", text(main.findViewById(R.id.billName), 0));
		View top = row(MainListView.listView, 0);
		// 152.18 is the lunch's 90 plus the transport's 62.18; the prepayment and the transfer are
		// not counted in the total.
		assertEquals("￥152.18", text(top, R.id.middle_zhangdanTotalFeeNum));
		assertEquals("我,小王等 共3人参与", text(top, R.id.middle_zhangdanMember));
		assertEquals(View.GONE, top.findViewById(R.id.readonly_state).getVisibility());
		// With no Token, the link reads 同步到云端 and a tap starts Cloud.
		assertEquals("同步到云端", text(top, R.id.code_number));
		top.findViewById(R.id.code_number).performClick();
		assertEquals(Cloud.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// Once a Token is stored, the same tap starts nothing.
		main.setting.edit().putString("Token", "t1").commit();
		top = row(MainListView.listView, 0);
		top.findViewById(R.id.code_number).performClick();
		assertNull(shadowOf(app).getNextStartedActivity());

		openReadOnly(this);
		top = row(MainListView.listView, 0);
		assertEquals("老张的账本", text(main.findViewById(R.id.billName), 0));
		// Opening left-list position 0 selects the newly inserted read-only bill.
		assertEquals("OTHER-1", Data.currentZhangdanId);
		assertEquals("编号：10086", text(top, R.id.code_number));
		assertEquals(View.VISIBLE, top.findViewById(R.id.readonly_state).getVisibility());
		assertEquals("老张等 共1人参与", text(top, R.id.middle_zhangdanMember));
		assertEquals("￥50.00", text(top, R.id.middle_zhangdanTotalFeeNum));
	}

	@Test
	public void recordsAreGroupedByDayAndATapOpensTheirEditScreen() throws Exception {
		openTrip(this);
		ListView list = MainListView.listView;
		// The 8 rows are the top row, three day headers and four records. Days run newest first,
		// and within a day the later time comes first.
		assertEquals(8, list.getAdapter().getCount());
		assertEquals("2024年05月03日 星期五", text(row(list, 1), R.id.label_name));
		assertEquals("2024年05月02日 星期四", text(row(list, 3), R.id.label_name));
		assertEquals("2024年05月01日 星期三", text(row(list, 6), R.id.label_name));
		// Entry i describes list position i + 2; a null entry marks a day header at that position.
		String[][] rows = { { "转款", "上午10:00", "￥20.00", "小王 支付" }, null, { "交通费", "晚上18:00", "＄10.00", "小王 支付" },
				{ "午饭", "中午12:30", "￥90.00", "我 支付" }, null, { "预付", "上午09:00", "￥100.00", "我,小王等共3人 支付" } };
		for (int i = 0; i < rows.length; i++) {
			if (rows[i] == null)
				continue;
			View v = row(list, i + 2);
			assertEquals(rows[i][0], text(v, R.id.item_title));
			assertEquals(rows[i][1], text(v, R.id.item_time));
			assertEquals(rows[i][2], text(v, R.id.item_fee));
			assertEquals(rows[i][3], text(v, R.id.item_payer));
		}
		// The 交通费 fee at row 4 is red and the transfer fee at row 2 is green.
		assertEquals(0xFFFF0000, ((TextView) row(list, 4).findViewById(R.id.item_fee)).getCurrentTextColor());
		assertEquals(0xFF18BD02, ((TextView) row(list, 2).findViewById(R.id.item_fee)).getCurrentTextColor());

		// Each tap is given as row position, expected screen and item index. Only Zhuankuan gets a
		// TYPE extra, here 4.
		Object[][] taps = { { 2, Zhuankuan.class, 3 }, { 7, Prepay.class, 2 }, { 4, Xiaofei.class, 1 } };
		for (Object[] tap : taps) {
			row(list, (Integer) tap[0]).performClick();
			Intent next = shadowOf(app).peekNextStartedActivity();
			assertEquals(((Class<?>) tap[1]).getName(), next.getComponent().getClassName());
			assertEquals("EDIT", next.getStringExtra("ACTION"));
			assertEquals(tap[1] == Zhuankuan.class ? 4 : -1, next.getIntExtra("TYPE", -1));
			assertEquals(tap[2], Data.currentRecordIDX);
			// The Xiaofei intent is only peeked, so open() below can consume it. The others are
			// taken off the queue so the next peek sees the next tap.
			if (tap[1] != Xiaofei.class)
				shadowOf(app).getNextStartedActivity();
		}
		Xiaofei edit = open(Xiaofei.class);
		assertEquals("交通费", Data.currentRecord.getString("billItemType"));
		assertEquals("10", ((EditText) edit.findViewById(R.id.record_money)).getText().toString());

		// a type-2 transfer, listed as 转款, opens the transfer screen too
		add(transfer("2024-05-04 10:00:00", 2, new int[] { 1 }, 0, "5"));
		openBill(this, 0);
		assertEquals("转款", text(row(MainListView.listView, 2), R.id.item_title));
		row(MainListView.listView, 2).performClick();
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(Zhuankuan.class.getName(), next.getComponent().getClassName());
		assertEquals(2, next.getIntExtra("TYPE", -1));
	}

	@Test
	public void longPressDeletesTheRecordOnAnOwnBillOnly() throws Exception {
		openTrip(this);
		// Row 5 is 午饭, item 0. Removing it leaves three items with 交通费 first, 7 rows, and a total
		// of 152.18 − 90 = 62.18.
		row(MainListView.listView, 5).performLongClick();
		idle();
		assertEquals("您想删除该条记录？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		confirm(this);
		JSONArray items = stored(0).getJSONArray("billItemArr");
		assertEquals(3, items.length());
		assertEquals("交通费", items.getJSONObject(0).getString("billItemType"));
		// The version stays "8" after a local delete.
		assertEquals("8", stored(0).getString("olBillVersion"));
		assertEquals(7, MainListView.listView.getAdapter().getCount());
		assertEquals("￥62.18", text(row(MainListView.listView, 0), R.id.middle_zhangdanTotalFeeNum));

		openReadOnly(this);
		// On the read-only bill, confirming still only shows a refusal, and its one item stays.
		row(MainListView.listView, 2).performLongClick();
		idle();
		confirm(this);
		assertEquals("抱歉，您不能删除该账本的记录", toast());
		assertEquals(1, stored(0).getJSONArray("billItemArr").length());
	}
}
