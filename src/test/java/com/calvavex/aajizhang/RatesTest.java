/*
 * Tests the exchange-rate tab (page_btn3) on the trip fixture from RecordListTest and on the
 * read-only bill. The first test checks the 24-row list and that the stored bill carries a
 * 24-entry exchangeArr. The second changes the rate on row 5 through its dialog and traces how the
 * stored bill reconverts. It then shows that a read-only bill refuses the change.
 */
package com.calvavex.aajizhang;

import static com.calvavex.aajizhang.RecordListTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import com.calvavex.aajizhang.view.ExchangeView;
import com.calvavex.aajizhang.view.MainListView;

/** The exchange rate tab and changing a rate. */
public class RatesTest extends AppTest {

	@Test
	public void rateTabListsTheRatesAndStoresTheTableInTheBill() throws Exception {
		openTrip(this);
		click(main, R.id.page_btn3);
		ListView list = ExchangeView.listView;
		// Row 0 is a heading, row 5 is 100美元 at 621.80, and the last row, 23, is 100其他货币.
		assertEquals(24, list.getAdapter().getCount());
		assertEquals("设置人民币汇率（会影响结算结果）", text(row(list, 0), R.id.label_name));
		View usd = row(list, 5);
		assertEquals("100美元", text(usd, R.id.record_exchange_name));
		assertEquals("￥621.80", text(usd, R.id.record_exchange_rate));
		assertEquals("100其他货币", text(row(list, 23), R.id.record_exchange_name));
		JSONObject bill = stored(0);
		assertEquals(24, bill.getJSONArray("exchangeArr").length());
		assertEquals("8", bill.getString("olBillVersion"));
	}

	@Test
	public void newRateReconvertsTheBillOnAnOwnBillOnly() throws Exception {
		openTrip(this);
		click(main, R.id.page_btn3);
		row(ExchangeView.listView, 5).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("100美元可兑换人民币：", text(dialog.findViewById(R.id.rateHint), 0));
		EditText rate = (EditText) dialog.findViewById(R.id.rateEdit);
		assertEquals("621.80", rate.getText().toString());
		// At 700 per 100 USD, the $10 item becomes 10 × 7 = 70.0 RMB and its two-way share 35.0,
		// while the RMB lunch stays at 90.0.
		rate.setText("700");
		dialog.findViewById(R.id.rateBtnSure).performClick();
		idle();
		JSONObject bill = stored(0);
		assertEquals("700", bill.getJSONArray("exchangeArr").getString(5));
		// The rate change moves olBillVersion from "8" to "9".
		assertEquals("9", bill.getString("olBillVersion"));
		JSONObject usdItem = bill.getJSONArray("billItemArr").getJSONObject(1);
		assertEquals(70.0, usdItem.getDouble("billItemAmount"), 1e-9);
		assertEquals(35.0, usdItem.getJSONArray("benifitUserPaidArr").getDouble(1), 1e-9);
		assertEquals(90.0, bill.getJSONArray("billItemArr").getJSONObject(0).getDouble("billItemAmount"), 1e-9);
		assertEquals("￥700", text(row(ExchangeView.listView, 5), R.id.record_exchange_rate));
		// The new total is 90 + 70 = ￥160.00, in the same way as the fixture's 90 + 62.18.
		assertEquals("￥160.00", text(row(MainListView.listView, 0), R.id.middle_zhangdanTotalFeeNum));

		openReadOnly(this);
		click(main, R.id.page_btn3);
		row(ExchangeView.listView, 5).performClick();
		assertEquals("抱歉，您不能更改该账本汇率", toast());
		// The latest dialog is still the earlier one, so no rate dialog opened on the read-only
		// bill.
		assertSame(dialog, ShadowDialog.getLatestDialog());
	}
}
