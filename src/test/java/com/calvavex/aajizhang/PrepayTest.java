/*
 * Robolectric tests that drive the Prepay screen through the 记一笔 helpers inherited from
 * RecordScreens, then read the bill back from the database to check what was saved. One test
 * creates a prepayment, picks the keeper and the payers on SelectMember child screens, and checks
 * the even split. The other reopens a saved prepayment, overrides one share on ModifyPrepay, saves
 * it, and then deletes it. The order of the screen calls matters: child() pauses the parent, and
 * back() restarts it and hands over the child's result.
 */
package com.calvavex.aajizhang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import com.calvavex.aajizhang.activity.MainActivity;
import com.calvavex.aajizhang.activity.ModifyPrepay;
import com.calvavex.aajizhang.activity.Prepay;
import com.calvavex.aajizhang.activity.SelectMember;

public class PrepayTest extends RecordScreens {

	/**
	 * Reads the share shown for payer i; payer rows are read from list position 2 onward.
	 */
	private String share(Prepay p, int i) {
		ListView list = (ListView) p.findViewById(R.id.record_mingxilist);
		return ((TextView) row(list, 2 + i).findViewById(R.id.record_money)).getText().toString();
	}

	@Test
	public void newPrepaymentSplitsOverThePayersAndNamesAKeeper() throws Exception {
		billWith("A", "B");
		ActivityController<Prepay> c = record(R.id.recordPrePay, Prepay.class);
		Prepay p = c.get();
		assertEquals("付款人", text(p, R.id.record_payerTitle));
		assertEquals("保管人", text(p, R.id.record_benifitorTitle));
		assertEquals("预付明细", text(p, R.id.yufu_text));
		// With members A and B plus the owner, all three pay by default and the owner is the
		// default keeper.
		assertEquals("我等3人", text(p, R.id.record_payer));
		assertEquals("我", text(p, R.id.record_benifitor));
		click(p, R.id.record_save);
		// Saving with no amount is refused with a toast.
		assertEquals("亲，请先填写金额哦~", toast());
		// The keys '5', backspace, '.', '5' leave 0.5, shown as ￥0.50.
		type(p, "5<.5");
		assertEquals("￥0.50", text(p, R.id.record_showmoney));
		// Pressing back with an amount entered asks whether to discard it, and answering no keeps
		// the screen open.
		pressBack(p);
		assertEquals("您确定放弃本次操作？", shadowOf(answer(false)).getTitle());
		assertFalse(p.isFinishing());
		// type() taps the amount first, and the shares below show that the amount becomes 90, not
		// 0.5 followed by 90.
		type(p, "90");
		// 90 over three payers is 30.00 each; index 2 is the third payer.
		assertEquals("30.00", share(p, 2));
		click(p, R.id.record_layout_benifitor);
		// Ticking row 2 on the keeper picker makes B the keeper.
		back(c, tick(child(c, SelectMember.class), 2));
		assertEquals("B", text(p, R.id.record_benifitor));
		click(p, R.id.record_layout_payer);
		// Ticking row 2 on the payer picker drops one payer, leaving two, so each share is 90 / 2
		// = 45.00.
		back(c, tick(child(c, SelectMember.class), 2));
		assertEquals("我等2人", text(p, R.id.record_payer));
		assertEquals("45.00", share(p, 1));
		click(p, R.id.record_save);
		assertTrue(p.isFinishing());
		assertEquals(991, MainActivity.restartFlag);
		// The keeper is stored as the string "2", and both amount arrays hold the same "45.0"
		// strings, because the amount is in RMB.
		JSONObject rec = saved().getJSONObject(0);
		assertEquals(3, rec.getInt("takeBillItemType"));
		assertEquals("90.00", rec.getString("v2totalBillItemAmount"));
		assertEquals("[0,1]", rec.getJSONArray("paidUserIndexArr").toString());
		assertEquals("2", rec.getString("trusteeUserIndex"));
		assertEquals("[\"45.0\",\"45.0\"]", rec.getJSONArray("v2paidUserAmountArray").toString());
		assertEquals("[\"45.0\",\"45.0\"]", rec.getJSONArray("paidUserAmountArray").toString());
		// A new prepayment starts from the last one's payers and keeper.
		backToMain();
		p = record(R.id.recordPrePay, Prepay.class).get();
		assertEquals("我等2人", text(p, R.id.record_payer));
		assertEquals("B", text(p, R.id.record_benifitor));
	}

	@Test
	public void editSplitsByHandInModifyPrepayAndDeleteRemovesIt() throws Exception {
		// With one member, the owner and A both pay, so 90 splits into 45.00 each.
		billWith("A");
		Prepay p = record(R.id.recordPrePay, Prepay.class).get();
		type(p, "90");
		click(p, R.id.record_save);
		backToMain();
		ActivityController<Prepay> c = edit(0, Prepay.class);
		p = c.get();
		assertEquals("￥90.00", text(p, R.id.record_showmoney));
		click(p, R.id.consume_xiugai);
		ModifyPrepay mp = child(c, ModifyPrepay.class);
		assertEquals("预付总金额：", text(mp, R.id.mxFeeHint));
		LinearLayout rows = (LinearLayout) mp.findViewById(R.id.list_body);
		EditText second = (EditText) rows.getChildAt(1).findViewById(R.id.record_money);
		assertEquals("45.00", second.getText().toString());
		second.setText("45.678"); // a third decimal from the system keyboard is dropped
		assertEquals("45.67", second.getText().toString());
		// Tapping the second row's amount opens the keypad, and "60" replaces its 45.00, so the
		// total becomes 45 + 60 = ￥105.00.
		rows.getChildAt(1).findViewById(R.id.record_showmoney).performClick();
		keys(mp, "60");
		assertEquals("￥105.00", text(mp, R.id.total_money));
		click(mp, R.id.btnSure);
		back(c, mp);
		assertEquals(994, MainActivity.restartFlag);
		assertEquals("￥105.00", text(p, R.id.record_showmoney));
		click(p, R.id.record_save);
		// Saving an edit is checked through MainActivity.justRefresh, not through the restart
		// flag.
		assertTrue(MainActivity.justRefresh);
		JSONObject rec = saved().getJSONObject(0);
		assertEquals("105.00", rec.getString("v2totalBillItemAmount"));
		assertEquals("[\"45.0\",\"60.0\"]", rec.getJSONArray("v2paidUserAmountArray").toString());
		backToMain();
		p = edit(0, Prepay.class).get();
		// Deleting asks for confirmation; yes removes the only item, leaving billItemArr empty.
		click(p, R.id.record_btnDel);
		answer(true);
		assertTrue(p.isFinishing());
		assertEquals(990, MainActivity.restartFlag);
		assertEquals(0, saved().length());
	}
}
