package com.calvavex.aajizhang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import com.calvavex.aajizhang.activity.MainActivity;
import com.calvavex.aajizhang.activity.SelectCurrency;
import com.calvavex.aajizhang.activity.SelectMember;
import com.calvavex.aajizhang.activity.Zhuankuan;

public class ZhuankuanTest extends RecordScreens {

	@Test
	public void transferNeedsTwoPeopleAndAnAmount() throws Exception {
		billWith("A", "B");
		ActivityController<Zhuankuan> c = record(R.id.recordZhuankuan, Zhuankuan.class);
		Zhuankuan z = c.get();
		assertEquals("付款人", text(z, R.id.record_payerTitle));
		assertEquals("收款人", text(z, R.id.record_benifitorTitle));
		assertEquals("转款金额:人民币", text(z, R.id.moneyTitle));
		assertEquals("我", text(z, R.id.record_payer));
		assertEquals("我", text(z, R.id.record_benifitor));
		type(z, "50");
		click(z, R.id.record_save);
		assertEquals("付款人和收款人不能为同一个人~", toast());
		assertFalse(z.isFinishing());
		click(z, R.id.record_layout_benifitor);
		back(c, tick(child(c, SelectMember.class), 1));
		assertEquals("A", text(z, R.id.record_benifitor));
		type(z, "0");
		click(z, R.id.record_save);
		assertEquals("亲，请先填写金额哦~", toast());
		type(z, "5<.");
		click(z, R.id.record_save);
		assertEquals("亲，请先填写金额哦~", toast());
		type(z, "50");
		pressBack(z);
		assertEquals("您确定放弃本次操作？", shadowOf(answer(false)).getTitle());
		assertFalse(z.isFinishing());
		click(z, R.id.record_layout_payer);
		back(c, tick(child(c, SelectMember.class), 2));
		assertEquals("B", text(z, R.id.record_payer));
		click(z, R.id.record_save);
		assertTrue(z.isFinishing());
		assertTrue(MainActivity.restartRefresh);
		JSONObject rec = saved().getJSONObject(0);
		assertEquals(4, rec.getInt("takeBillItemType"));
		assertEquals("[2]", rec.getJSONArray("paidUserIndexArr").toString());
		assertEquals("1", rec.getString("trusteeUserIndex"));
		assertEquals("50.00", rec.getString("v2totalBillItemAmount"));
		assertEquals("[\"50.0\"]", rec.getJSONArray("v2paidUserAmountArray").toString());
		backToMain();
		z = record(R.id.recordZhuankuan, Zhuankuan.class).get();
		assertEquals("B", text(z, R.id.record_payer));
		assertEquals("A", text(z, R.id.record_benifitor));
	}

	@Test
	public void editChangesAmountAndCurrencyAndDeleteRemovesTheTransfer() throws Exception {
		billWith("A");
		ActivityController<Zhuankuan> c = record(R.id.recordZhuankuan, Zhuankuan.class);
		Zhuankuan z = c.get();
		click(z, R.id.record_layout_benifitor);
		back(c, tick(child(c, SelectMember.class), 1));
		type(z, "50");
		click(z, R.id.record_save);
		backToMain();
		c = edit(0, Zhuankuan.class);
		z = c.get();
		assertEquals("转 款", text(z, R.id.theTitle));
		assertEquals("￥50.00", text(z, R.id.record_showmoney));
		type(z, "80");
		click(z, R.id.btn_Currency);
		SelectCurrency sc = child(c, SelectCurrency.class);
		row((ListView) sc.findViewById(R.id.list_body), 4).performClick();
		click(sc, R.id.btnSure);
		back(c, sc);
		assertEquals("转款金额:欧元", text(z, R.id.moneyTitle));
		assertEquals("€80.00", text(z, R.id.record_showmoney));
		click(z, R.id.record_save);
		assertTrue(MainActivity.justRefresh);
		JSONObject rec = saved().getJSONObject(0);
		assertEquals("4", rec.getString("currencyType"));
		assertEquals("80.00", rec.getString("v2totalBillItemAmount"));
		assertEquals(659.36, rec.getDouble("totalBillItemAmount"), 1e-6);
		backToMain();
		z = edit(0, Zhuankuan.class).get();
		click(z, R.id.record_btnDel);
		answer(true);
		assertTrue(z.isFinishing());
		assertEquals(989, MainActivity.restartFlag);
		assertEquals(0, saved().length());
	}
}
