/*
 * Drives the settlement tab, the transfer confirmation, one member's record screen and the chart
 * tab, checking the rows and legend text they render and the bill JSON they store. Each test opens
 * the trip bill, then switches tabs with the page buttons. The lists are read from static fields
 * such as CalculateView.listView, so they are read only after the tab click that fills them. Empty
 * bills are written straight through Sqlite and the left menu is refreshed before they are opened.
 */
package com.calvavex.aajizhang;

import static com.calvavex.aajizhang.RecordListTest.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import com.calvavex.aajizhang.activity.MainActivity;
import com.calvavex.aajizhang.activity.OnesDetail;
import com.calvavex.aajizhang.constant.Data;
import com.calvavex.aajizhang.constant.Sqlite;
import com.calvavex.aajizhang.view.CalculateView;
import com.calvavex.aajizhang.view.ChartView;
import com.calvavex.aajizhang.view.MainListView;

/** The settlement tab, settling a transfer, one member's records and the chart tab. */
public class SettlementTest extends AppTest {

	/**
	 * Joins with single spaces the text of each listed child the row holds, in the array's order,
	 * and skips ids the row lacks, so header, hint, balance and transfer rows all reduce to one
	 * line such as "小李 小王 支付 ￥54.42".
	 */
	private String rowText(ListView list, int position) {
		View v = row(list, position);
		StringBuilder sb = new StringBuilder();
		for (int id : new int[] { R.id.clabel_name, R.id.hint_txt, R.id.self_name, R.id.person_name, R.id.item_action,
				R.id.item_totalfee, R.id.item_fee })
			if (v.findViewById(id) != null)
				sb.append(sb.length() > 0 ? " " : "").append(text(v, id));
		return sb.toString();
	}

	@Test
	public void settlementShowsSharesBalancesAndTransfers() throws Exception {
		openTrip(this);
		click(main, R.id.page_btn1);
		ListView list = CalculateView.listView;
		String[] rows = { "消费统计(折合人民币)", "我 共应收取：￥42.24 总花费：￥61.09", "小王 共应收取：￥54.42 总花费：￥61.09",
				"小李 还需支付：￥96.67 总花费：￥30.00", "结算方案(折合人民币)", "小李 小王 支付 ￥54.42", "小李 我 支付 ￥42.24" };
		// The seven rows are a header, one balance row per member, a second header and one row per
		// suggested transfer; the count check fails first on a missing or extra row.
		assertEquals(rows.length, list.getAdapter().getCount());
		for (int i = 0; i < rows.length; i++)
			assertEquals(rows[i], rowText(list, i));
		// Data.currentCaculate keeps the third member's balance unrounded, and its negative sign
		// matches the row's amount still to pay, ￥96.67.
		assertEquals(-96.6667, Data.currentCaculate.get(2), 1e-4);

		Sqlite.insertBillByShowID(new JSONObject().put("encoderVersion", "2").put("olBillVersion", "1")
				.put("billName", "空账本").put("creationTime", "2024-06-01 08:00:00").put("billID", "EMPTY-1").put("ShowID", "7")
				.put("userInfoArr", new JSONArray()).put("billItemArr", new JSONArray()));
		MainActivity.leftMenuView.refreshView();
		openBill(this, 0);
		assertEquals("无成员", text(row(MainListView.listView, 0), R.id.middle_zhangdanMember));
		click(main, R.id.page_btn1);
		list = CalculateView.listView;
		// With no members each header is followed by one hint row, so there are four rows and the
		// hints sit at positions 1 and 3.
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("账本暂无成员，请先添加", rowText(list, 1));
		assertEquals("暂无需要结算的款项", rowText(list, 3));
	}

	@Test
	public void tappingASuggestedTransferRecordsItAndSettlesTheBill() throws Exception {
		openTrip(this);
		click(main, R.id.page_btn1);
		// Row 5 is the first suggested transfer; idle() lets its confirmation dialog appear before
		// the message is read.
		row(CalculateView.listView, 5).performClick();
		idle();
		assertEquals("小李 已经向 小王 支付 54.42？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		row(CalculateView.listView, 6).performClick();
		idle();
		// the prompt of a dialog left with Back must not stand for the next tap
		assertEquals("小李 已经向 我 支付 42.24？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// Confirming records 小李 paying 我 and leaves tab 1 showing, with 我 settled while the
		// transfer to 小王 is still suggested.
		confirm(this);
		assertEquals(1, MainActivity.now_tab);
		assertEquals("我 账目已清 总花费：￥61.09", rowText(CalculateView.listView, 1));
		assertEquals("小李 小王 支付 ￥54.42", rowText(CalculateView.listView, 5));

		// the member's own list shows the transfer just recorded
		row(CalculateView.listView, 3).performClick();
		OnesDetail detail = open(OnesDetail.class);
		View v = row((ListView) detail.findViewById(R.id.onesDetailList), 1);
		assertEquals("转款 ￥42.24 小李 支付", text(v, R.id.item_title) + " " + text(v, R.id.item_fee) + " "
				+ text(v, R.id.item_payer));
		click(detail, R.id.btnBack);
		backToMain();

		// The transfer is stored after the trip's four records, at index 4: type "4", currency
		// "0", equal amounts, payer index 2 (小李) and trustee index 0 (我).
		JSONObject item = stored(0).getJSONArray("billItemArr").getJSONObject(4);
		assertEquals("4", item.getString("takeBillItemType"));
		assertEquals("0", item.getString("currencyType"));
		assertEquals("42.24", item.getString("totalBillItemAmount"));
		assertEquals("42.24", item.getString("v2totalBillItemAmount"));
		assertEquals("[\"2\"]", item.getJSONArray("paidUserIndexArr").toString());
		assertEquals("0", item.getString("trusteeUserIndex"));
		assertEquals("转款", item.getString("billDescription"));

		// Settling the second transfer gives six items, clears all three balances and leaves one
		// hint row in place of the transfers.
		row(CalculateView.listView, 5).performClick();
		idle();
		confirm(this);
		assertEquals(6, stored(0).getJSONArray("billItemArr").length());
		for (int i = 1; i <= 3; i++)
			assertEquals("账目已清", text(row(CalculateView.listView, i), R.id.item_action));
		assertEquals("暂无需要结算的款项", rowText(CalculateView.listView, 5));
		assertEquals(11, MainListView.listView.getAdapter().getCount());
	}

	@Test
	public void memberRowOpensOnlyThatMembersRecords() throws Exception {
		openTrip(this);
		click(main, R.id.page_btn1);
		row(CalculateView.listView, 3).performClick();
		OnesDetail detail = open(OnesDetail.class);
		assertEquals("小李 参与的消费", text(detail.findViewById(R.id.title), 0));
		ListView list = (ListView) detail.findViewById(R.id.onesDetailList);
		// Only the records 小李 takes part in are listed, each under its date header, newest date
		// first, which gives four rows.
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("2024年05月02日 星期四", text(row(list, 0), R.id.label_name));
		View v = row(list, 1);
		assertEquals("午饭 中午12:30 ￥90.00 我 支付", text(v, R.id.item_title) + " " + text(v, R.id.item_time) + " "
				+ text(v, R.id.item_fee) + " " + text(v, R.id.item_payer));
		assertEquals("2024年05月01日 星期三", text(row(list, 2), R.id.label_name));
		v = row(list, 3);
		// A record paid by several members names the first two and gives the total count.
		assertEquals("预付 ￥100.00 我,小王等共3人 支付",
				text(v, R.id.item_title) + " " + text(v, R.id.item_fee) + " " + text(v, R.id.item_payer));
		click(detail, R.id.btnBack);
		assertEquals(true, detail.isFinishing());
	}

	@Test
	public void chartTabDrawsAPieAndALegendLinePerCategory() throws Exception {
		openTrip(this);
		click(main, R.id.page_btn2);
		// The pie is one child view. The trip's 90.00 of food and 62.18 of transport give 90 /
		// 152.18 = 59.14% and 40.86%.
		assertEquals(1, ChartView.pieLayout.getChildCount());
		assertEquals(2, ChartView.legendLayout.getChildCount());
		assertEquals("■ 餐饮费 共计 ￥90.00 占  59.14%", text(ChartView.legendLayout.getChildAt(0), 0));
		assertEquals("■ 交通费 共计 ￥62.18 占  40.86%", text(ChartView.legendLayout.getChildAt(1), 0));

		openReadOnly(this);
		click(main, R.id.page_btn2);
		assertEquals("■ 其　他 共计 ￥50.00 占  100.00%", text(ChartView.legendLayout.getChildAt(0), 0));

		// A bill from createNewBill has no records, so neither a pie nor legend lines are added.
		Sqlite.createNewBill("空账本", "2024-06-01 08:00:00", "1");
		MainActivity.leftMenuView.refreshView();
		openBill(this, 0);
		click(main, R.id.page_btn2);
		assertEquals(0, ChartView.pieLayout.getChildCount());
		assertEquals(0, ChartView.legendLayout.getChildCount());
	}
}
