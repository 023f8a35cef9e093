/*
 * Exercises the consumption screen Xiaofei and the screens it starts for payer, beneficiaries,
 * per-member amounts, currency and date. It covers keypad input, editing, deleting, cancelling,
 * read-only bills and the JSON record each save writes. A child screen is taken from the
 * controller with child(), acted on, and its result is returned with back(), so each choice
 * reaches Data.currentRecord before the next step. Saved records are read back through saved(),
 * and MainActivity's static flags show how the screen ended.
 */
package com.calvavex.aajizhang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.calvavex.aajizhang.activity.MainActivity;
import com.calvavex.aajizhang.activity.ModifyMoney;
import com.calvavex.aajizhang.activity.Prepay;
import com.calvavex.aajizhang.activity.SelectCurrency;
import com.calvavex.aajizhang.activity.SelectMember;
import com.calvavex.aajizhang.activity.Xiaofei;
import com.calvavex.aajizhang.activity.Zhuankuan;
import com.calvavex.aajizhang.constant.Data;
import com.calvavex.aajizhang.constant.Sqlite;
import com.calvavex.aajizhang.view.ChartView;
import com.calvavex.aajizhang.view.MainListView;
import com.calvavex.aajizhang.wheelview.WheelView;

public class XiaofeiTest extends RecordScreens {

	/**
	 * child() and back() go through this controller, so it must belong to the Xiaofei screen
	 * opened last.
	 */
	private ActivityController<Xiaofei> c;
	private Xiaofei xf;

	/**
	 * Opens a new consumption from the record chooser and keeps both the controller and the
	 * activity for later steps.
	 */
	private Xiaofei newConsumption() {
		c = record(R.id.recordXiaofei, Xiaofei.class);
		return xf = c.get();
	}

	/** Saves a consumption of 90 split evenly over "我" and the given members, then opens it for editing. */
	private Xiaofei editNinety(String... members) throws Exception {
		billWith(members);
		newConsumption();
		type(xf, "90");
		click(xf, R.id.record_save);
		backToMain();
		// After the save the new record is first in the main list, so edit(0) reopens it.
		c = edit(0, Xiaofei.class);
		return xf = c.get();
	}

	@Test
	public void jiyibiOffersTheKindsOnceTheBillHasMembers() throws Exception {
		billWith();
		// deleteChenyuanId picks member 0 for removal, which leaves the bill with no members, so
		// no chooser dialog appears.
		Data.deleteChenyuanId = 0;
		Sqlite.deleteOneMember();
		assertNull(jiyibi());
		assertEquals("请先添加成员哦，亲", toast());
		// Once member "A" is added the chooser appears. Cancel closes it, and each record button
		// opens its own titled screen.
		Sqlite.addMemberToBill(new org.json.JSONArray().put(
				new JSONObject().put("userName", "A").put("phoneNumber", "")), 2);
		Dialog d = jiyibi();
		d.findViewById(R.id.recordCancel).performClick();
		assertFalse(d.isShowing());
		assertEquals("预付活动经费", text(record(R.id.recordPrePay, Prepay.class).get(), R.id.theTitle));
		assertEquals("转 款", text(record(R.id.recordZhuankuan, Zhuankuan.class).get(), R.id.theTitle));
		newConsumption();
		assertEquals("总消费:人民币", text(xf, R.id.moneyTitle));
		assertEquals("￥0.00", text(xf, R.id.record_showmoney));
		// A is the only member, so A is the default payer. A new consumption starts as 餐饮费 in 人民币.
		assertEquals("A", text(xf, R.id.record_payer));
		assertEquals("餐饮费", Data.currentRecord.getString("billItemType"));
	}

	@Test
	public void readOnlyBillRefusesNewRecordsAndEditing() throws Exception {
		billWith("A");
		newConsumption();
		type(xf, "90");
		click(xf, R.id.record_save);
		// A copy of the current bill is stored under billID "SHOW1" and opened from the left menu.
		// As the checks show, that bill refuses new records, and its edit screen hides save,
		// delete and the keypad and starts no child screen.
		JSONObject other = new JSONObject(Data.currentBill.toString()).put("billID", "SHOW1");
		Sqlite.insertBillByShowID(other);
		backToMain();
		row((ListView) main.findViewById(R.id.leftmenu_zhangdanlist), 0).performClick();
		idle();
		assertEquals("SHOW1", Data.currentZhangdanId);
		assertNull(jiyibi());
		assertEquals("抱歉，该账本为只读账本", toast());
		c = edit(0, Xiaofei.class);
		xf = c.get();
		assertEquals(View.GONE, xf.findViewById(R.id.record_save).getVisibility());
		assertEquals(View.GONE, xf.findViewById(R.id.record_btnDel).getVisibility());
		click(xf, R.id.record_showmoney);
		assertEquals(View.GONE, xf.findViewById(R.id.selfKeyboard).getVisibility());
		click(xf, R.id.record_layout_payer);
		click(xf, R.id.btn_Currency);
		assertNull(shadowOf(app).getNextStartedActivity());
		click(xf, R.id.record_cancel);
		assertTrue(xf.isFinishing());
	}

	@Test
	public void newConsumptionIsSavedWithItsChoices() throws Exception {
		billWith("A", "B");
		newConsumption();
		assertEquals("我", text(xf, R.id.record_payer));
		// With two other members, 我 pays by default and all three benefit.
		assertEquals("我等3人", text(xf, R.id.record_benifitor));
		click(xf, R.id.record_save);
		assertEquals("亲，请先填写金额哦~", toast());
		type(xf, "90");
		// type1 is the category later saved as 交通费.
		click(xf, R.id.type1);
		click(xf, R.id.record_layout_payer);
		SelectMember sm = child(c, SelectMember.class);
		View a = row((ListView) sm.findViewById(R.id.list_body), 1);
		assertEquals("1381", ((TextView) a.findViewById(R.id.person_phone)).getText().toString());
		// Position 1 is A, and back() hands the choice to Xiaofei.
		back(c, tick(sm, 1));
		assertEquals("A", text(xf, R.id.record_payer));
		click(xf, R.id.record_layout_benifitor);
		// All three members start ticked, so ticking each one clears them all. Confirming an empty
		// choice is refused and SelectMember stays open; ticking 1 and 2 again leaves A and B.
		sm = tick(child(c, SelectMember.class), 0, 1, 2);
		assertEquals("您还未选择任何成员", toast());
		assertFalse(sm.isFinishing());
		back(c, tick(sm, 1, 2));
		assertEquals("A等2人", text(xf, R.id.record_benifitor));
		EditText des = (EditText) xf.findViewById(R.id.record_description);
		des.setText("午饭");
		// btnSound clears the description.
		click(xf, R.id.btnSound);
		assertEquals("", des.getText().toString());
		des.setText("打车");
		click(xf, R.id.record_save);
		assertTrue(xf.isFinishing());
		assertEquals(990, MainActivity.restartFlag);
		JSONObject rec = saved().getJSONObject(0);
		assertEquals("90.00", rec.getString("v2billItemAmount"));
		assertEquals("交通费", rec.getString("billItemType"));
		assertEquals("1", rec.getString("paidUserIndex"));
		assertEquals("[1,2]", rec.getJSONArray("benifitUserIndexArr").toString());
		// The 90 is split evenly over A and B, 45.0 each, stored as strings; paidUserIndex 1 is A.
		assertEquals("[\"45.0\",\"45.0\"]", rec.getJSONArray("v2benifitUserPaidArr").toString());
		assertEquals("打车", rec.getString("billDescription"));
		backToMain();
		// A new consumption starts with the payer and beneficiaries of the last save.
		newConsumption();
		assertEquals("A", text(xf, R.id.record_payer));
		assertEquals("A等2人", text(xf, R.id.record_benifitor));
	}

	@Test
	public void editKeepsTheNewEvenSplitAndDeleteRemovesTheRecord() throws Exception {
		editNinety("A", "B");
		assertEquals("￥90.00", text(xf, R.id.record_showmoney));
		type(xf, "60");
		// Cancelling the payer list changes nothing. The new 60 is still split evenly over the
		// three beneficiaries, 20.0 each, in both share arrays.
		click(xf, R.id.record_layout_payer);
		SelectMember sm = child(c, SelectMember.class);
		click(sm, R.id.btnCancel);
		back(c, sm);
		click(xf, R.id.record_save);
		// Saving an edit sets justRefresh; a new save sets restartFlag instead.
		assertTrue(MainActivity.justRefresh);
		JSONObject rec = saved().getJSONObject(0);
		assertEquals("60.00", rec.getString("v2billItemAmount"));
		assertEquals("[\"20.0\",\"20.0\",\"20.0\"]", rec.getJSONArray("v2benifitUserPaidArr").toString());
		assertEquals("[\"20.0\",\"20.0\",\"20.0\"]", rec.getJSONArray("benifitUserPaidArr").toString());
		backToMain();
		xf = edit(0, Xiaofei.class).get();
		click(xf, R.id.record_btnDel);
		// Declining the prompt keeps the record.
		answer(false);
		assertEquals(1, saved().length());
		click(xf, R.id.record_btnDel);
		assertEquals("您确定要删除本条记录？", shadowOf(answer(true)).getTitle());
		assertTrue(xf.isFinishing());
		// A confirmed delete ends the screen with restartFlag 988 and leaves no stored records.
		assertEquals(988, MainActivity.restartFlag);
		assertEquals(0, saved().length());
	}

	@Test
	public void handSplitInModifyMoneyStartsFromTheEvenSplitAndSetsTheTotal() throws Exception {
		billWith("A", "B");
		newConsumption();
		type(xf, "90");
		click(xf, R.id.consume_xiugai);
		ModifyMoney mm = child(c, ModifyMoney.class);
		LinearLayout rows = (LinearLayout) mm.findViewById(R.id.list_body);
		// There is one row per beneficiary, and each starts at 90 / 3 = 30.00.
		assertEquals(3, rows.getChildCount());
		for (int i = 0; i < 3; i++)
			assertEquals("30.00", ((TextView) rows.getChildAt(i).findViewById(R.id.record_money)).getText().toString());
		// Typing 50 into the first row raises the total to 50 + 30 + 30 = 110.00.
		keys(mm, "50");
		assertEquals("￥110.00", text(mm, R.id.total_money));
		// Cancel drops the hand split, so the record keeps 90.00.
		click(mm, R.id.btnCancel);
		back(c, mm);
		assertEquals("90.00", Data.currentRecord.getString("v2billItemAmount"));
		click(xf, R.id.consume_xiugai);
		mm = child(c, ModifyMoney.class);
		keys(mm, "50");
		click(mm, R.id.btnSure);
		back(c, mm);
		// Confirming makes the record total the sum of the hand-set shares, and the saved shares
		// keep 50, 30, 30 instead of an even split.
		assertEquals(994, MainActivity.restartFlag);
		assertEquals("￥110.00", text(xf, R.id.record_showmoney));
		click(xf, R.id.record_save);
		JSONObject rec = saved().getJSONObject(0);
		assertEquals("110.00", rec.getString("v2billItemAmount"));
		assertEquals("[\"50.0\",\"30.0\",\"30.0\"]", rec.getJSONArray("v2benifitUserPaidArr").toString());
	}

	@Test
	public void keypadKeepsTwoDecimalsOneDotAndGroupsThousands() throws Exception {
		billWith();
		newConsumption();
		TextView show = (TextView) xf.findViewById(R.id.record_showmoney);
		// A leading dot gets a zero in front, so ".5" shows ￥0.50.
		type(xf, ".5");
		assertEquals(View.VISIBLE, xf.findViewById(R.id.selfKeyboard).getVisibility());
		assertEquals("￥0.50", show.getText().toString());
		// Only two decimals are kept and the extra dot is ignored, so "67." after "0.5" adds only
		// the 6.
		keys(xf, "67.");
		assertEquals("￥0.56", show.getText().toString());
		// type() starts a fresh amount. Thousands get separators, and the long amount shrinks the
		// text to 29sp.
		type(xf, "1234567");
		assertEquals("￥1,234,567.00", show.getText().toString());
		assertEquals(29f, show.getTextSize() / show.getResources().getDisplayMetrics().scaledDensity, 0.01);
		// "<" removes the last integer digit: 1234567 becomes 123456.
		keys(xf, "<");
		assertEquals("￥123,456.00", show.getText().toString());
		// The record stores the amount without separators and with two decimals.
		assertEquals("123456.00", Data.currentRecord.getString("v2billItemAmount"));
		click(xf, R.id.keyboardFinish);
		assertEquals(View.GONE, xf.findViewById(R.id.selfKeyboard).getVisibility());
	}

	@Test
	public void dotIntoAnEmptiedAmountStartsWithZero() throws Exception {
		billWith();
		newConsumption();
		// "5<" empties the amount, so the dot starts again from "0." and the saved value is 0.5.
		type(xf, "5<.5");
		assertEquals("￥0.50", text(xf, R.id.record_showmoney));
		click(xf, R.id.record_save);
		assertEquals(0.5, saved().getJSONObject(0).getDouble("v2billItemAmount"), 1e-9);
	}

	@Test
	public void cancelledEditLeavesTheBillAsItWas() throws Exception {
		editNinety("A", "B");
		type(xf, "12");
		click(xf, R.id.record_cancel);
		// Confirming the leave prompt drops the typed 12, so the main list still shows 90.00.
		answer(true);
		backToMain();
		assertEquals("￥90.00", ((TextView) row(MainListView.listView, 0).findViewById(R.id.middle_zhangdanTotalFeeNum)).getText().toString());
		newConsumption();
		type(xf, "30");
		click(xf, R.id.record_save);
		// The first stored record still holds the original 90.00 and its even thirds after another
		// record is saved.
		JSONObject rec = saved().getJSONObject(0);
		assertEquals("90.00", rec.getString("v2billItemAmount"));
		assertEquals("[\"30.0\",\"30.0\",\"30.0\"]", rec.getJSONArray("v2benifitUserPaidArr").toString());
	}

	@Test
	public void wheelOffersTheDaysOfTheMonthAndSetsTheTime() throws Exception {
		billWith();
		newConsumption();
		click(xf, R.id.record_layout_date);
		Dialog d = ShadowDialog.getLatestDialog();
		WheelView year = (WheelView) d.findViewById(R.id.year), month = (WheelView) d.findViewById(R.id.month),
				day = (WheelView) d.findViewById(R.id.day);
		// Year items count from 1990, while months and days count from zero, so day item 30 is 31
		// January.
		year.setCurrentItem(2023 - 1990);
		month.setCurrentItem(0);
		day.setCurrentItem(30);
		// February 2023 has 28 days, so the day wheel shrinks and the day clamps to item 27, the
		// 28th.
		month.setCurrentItem(1);
		assertEquals(28, day.getAdapter().getItemsCount());
		assertEquals(27, day.getCurrentItem());
		// In leap year 2024 February offers 29 days, and April (item 3) offers 30.
		year.setCurrentItem(2024 - 1990);
		assertEquals(29, day.getAdapter().getItemsCount());
		month.setCurrentItem(3);
		assertEquals(30, day.getAdapter().getItemsCount());
		month.setCurrentItem(1);
		((WheelView) d.findViewById(R.id.hour)).setCurrentItem(9);
		WheelView mins = (WheelView) d.findViewById(R.id.mins);
		mins.setCurrentItem(4);
		float y = mins.getHeight() / 2f + mins.getHeight() / 5f; // one row below the middle
		// A tap one row below the middle moves the minute wheel from item 4 to item 5.
		mins.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
		mins.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, y, 0));
		assertEquals(5, mins.getCurrentItem());
		d.findViewById(R.id.btn_datetime_sure).performClick();
		String date = text(xf, R.id.record_date);
		// The seconds are not fixed, so only the start, which includes 09:05, and the weekday are
		// checked.
		assertTrue(date, date.startsWith("2024-02-28 09:05:") && date.endsWith(" 星期三"));
		click(xf, R.id.record_date);
		d = ShadowDialog.getLatestDialog();
		((WheelView) d.findViewById(R.id.year)).setCurrentItem(0);
		// Cancel keeps the earlier date although the year wheel was moved.
		d.findViewById(R.id.btn_datetime_cancel).performClick();
		assertFalse(d.isShowing());
		assertEquals(date, text(xf, R.id.record_date));
		type(xf, "9");
		click(xf, R.id.record_save);
		// The saved creation time is the first 19 characters of the text, without the weekday.
		assertEquals(date.substring(0, 19), saved().getJSONObject(0).getString("billCreationTime"));
	}

	@Test
	public void currencyChoiceConvertsTheSharesToRmb() throws Exception {
		billWith("A");
		newConsumption();
		type(xf, "100");
		click(xf, R.id.btn_Currency);
		SelectCurrency sc = child(c, SelectCurrency.class);
		ListView list = (ListView) sc.findViewById(R.id.list_body);
		// The list has 24 currencies, as many as the bill's exchangeArr holds after the save.
		assertEquals(24, list.getAdapter().getCount());
		row(list, 5).performClick();
		click(sc, R.id.btnSure);
		back(c, sc);
		assertEquals("总消费:美元", text(xf, R.id.moneyTitle));
		assertEquals("＄100.00", text(xf, R.id.record_showmoney));
		click(xf, R.id.btn_Currency);
		sc = child(c, SelectCurrency.class);
		row((ListView) sc.findViewById(R.id.list_body), 2).performClick();
		// A pick followed by cancel keeps 美元.
		click(sc, R.id.btnCancel);
		back(c, sc);
		assertEquals("总消费:美元", text(xf, R.id.moneyTitle));
		click(xf, R.id.record_save);
		JSONObject rec = saved().getJSONObject(0);
		assertEquals("5", rec.getString("currencyType"));
		assertEquals("100.00", rec.getString("v2billItemAmount"));
		// The v2 fields keep the 100 US dollars. The older fields hold the yuan value 621.8, a
		// rate of 6.218, so A's 50 share becomes 310.9.
		assertEquals(621.8, rec.getDouble("billItemAmount"), 1e-6);
		assertEquals(50.0, rec.getJSONArray("v2benifitUserPaidArr").getDouble(1), 1e-9);
		assertEquals(310.9, rec.getJSONArray("benifitUserPaidArr").getDouble(1), 1e-6);
		assertEquals(24, Data.currentBill.getJSONArray("exchangeArr").length());
	}

	@Test
	@Config(qualifiers = "de")
	public void amountsKeepTheirDotUnderACommaLocale() throws Exception {
		// Under the "de" locale, shares and legend amounts still use a dot; 100 / 3 shows as 33.33
		// in row 2.
		billWith("A", "B");
		newConsumption();
		type(xf, "100");
		View share = row((ListView) xf.findViewById(R.id.record_mingxilist), 2);
		assertEquals("33.33", ((TextView) share.findViewById(R.id.record_money)).getText().toString());
		assertEquals("￥33.33", ((TextView) share.findViewById(R.id.record_showmoney)).getText().toString());
		assertEquals("33.33", Data.currentRecord.getJSONArray("v2benifitUserPaidArr").getString(1));
		click(xf, R.id.record_save);
		backToMain();
		click(main, R.id.page_btn2);
		assertEquals(1, ChartView.pieLayout.getChildCount());
		assertEquals("■ 餐饮费 共计 ￥100.00 占  100.00%", ((TextView) ChartView.legendLayout.getChildAt(0)).getText().toString());
	}

	@Test
	public void leavingAsksOnlyOnceAnAmountWasTyped() throws Exception {
		billWith();
		newConsumption();
		// With no amount typed, cancel finishes the screen at once.
		click(xf, R.id.record_cancel);
		assertTrue(xf.isFinishing());
		newConsumption();
		type(xf, "5");
		click(xf, R.id.record_cancel);
		// Once an amount is typed, cancel asks first. "No" keeps the screen, Back while the prompt
		// is up keeps it open too, and "yes" finishes without saving.
		assertEquals("您确定放弃本次操作？", shadowOf(answer(false)).getTitle());
		assertFalse(xf.isFinishing());
		pressBack(xf);
		assertFalse(xf.isFinishing());
		answer(true);
		assertTrue(xf.isFinishing());
		assertEquals(0, saved().length());
	}
}
