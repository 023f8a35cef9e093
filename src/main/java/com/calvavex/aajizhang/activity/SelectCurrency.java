/*
 * Lists currencies through SelectCurrencyListAdapter. Confirming writes the adapter's selected
 * value, as a string, into Data.currentRecord under currencyType and returns result
 * Data.CURRENCY_TYPE; cancelling closes without setting a result.
 */
package com.calvavex.aajizhang.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.calvavex.aajizhang.R;
import com.calvavex.aajizhang.adapter.SelectCurrencyListAdapter;
import com.calvavex.aajizhang.constant.Data;

/**
 * 选择记录的币种，确定后写入currencyType并返回Data.CURRENCY_TYPE
 */
public class SelectCurrency extends Activity {
	private SelectCurrencyListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.selectcurrency);
		adapter = new SelectCurrencyListAdapter(this);
		((ListView) findViewById(R.id.list_body)).setAdapter(adapter);
		((Button) findViewById(R.id.btnCancel)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		((Button) findViewById(R.id.btnSure)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					// If currentRecord is null or the put fails, the exception is swallowed and
					// the result code is still set.
					Data.currentRecord.put("currencyType", String.valueOf(adapter.getSelected()));
				} catch (Exception e) {
				}
				setResult(Data.CURRENCY_TYPE);
				finish();
			}
		});
	}
}
