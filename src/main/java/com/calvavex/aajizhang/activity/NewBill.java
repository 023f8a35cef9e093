/*
 * Creates a bill, or edits the one held in Data.currentBill when the starting intent carries
 * ACTION 1. onCreate fills the form: the current time for a new bill, or the stored name, time and
 * public flag for an edit. It also wires the two buttons. save checks the name, writes through
 * Sqlite, sets flags on MainActivity for its next resume and closes with a top-to-bottom slide.
 */
package com.calvavex.aajizhang.activity;

import java.text.SimpleDateFormat;
import java.util.Date;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.calvavex.aajizhang.R;
import com.calvavex.aajizhang.constant.Data;
import com.calvavex.aajizhang.constant.Sqlite;

/**
 * 新建账本（由左侧菜单打开，返回777）或编辑当前账本（ACTION=1，由账本标题打开）
 */
public class NewBill extends Activity {
	private EditText name;
	private TextView time;
	private CheckBox isPublic;
	private boolean isEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newbill);
		name = (EditText) findViewById(R.id.newBillName);
		time = (TextView) findViewById(R.id.newBillTime);
		isPublic = (CheckBox) findViewById(R.id.isPublic_cb);
		// Any other ACTION value, including a missing extra (default 0), means a new bill.
		isEdit = getIntent().getIntExtra("ACTION", 0) == 1;
		time.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		if (isEdit) {
			((TextView) findViewById(R.id.theTitle)).setText("编辑账本");
			try {
				name.setText(Data.currentBill.getString("billName"));
				time.setText(Data.currentBill.getString("creationTime"));
				// Only the exact string "0" leaves the box unchecked; a missing key also shows as
				// public, because optString then gives an empty string.
				isPublic.setChecked(!"0".equals(Data.currentBill.optString("isPublic")));
			} catch (Exception e) {
			}
		}
		((Button) findViewById(R.id.newBillCancel)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(0, R.anim.top2bottom);
			}
		});
		((Button) findViewById(R.id.newBillFinish)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				save();
			}
		});
	}

	private void save() {
		String billName = name.getText().toString().trim();
		String billPublic = isPublic.isChecked() ? "1" : "0";
		if (billName.equals("")) {
			Toast.makeText(this, "请先填写账本名称哦~", Toast.LENGTH_SHORT).show();
			return;
		}
		if (isEdit) {
			// The edit goes ahead only when this lookup returns true for the open bill id;
			// otherwise a toast is shown and nothing is written.
			if (!Sqlite.getReadOnlySateByBID(Data.currentZhangdanId)) {
				Toast.makeText(this, "抱歉，该账本为只读账本", Toast.LENGTH_SHORT).show();
				return;
			}
			try {
				Data.currentBill.put("billName", billName);
				Data.currentBill.put("isPublic", billPublic);
			} catch (Exception e) {
			}
			// modifyBill takes no arguments, so the new values must already be in Data.currentBill
			// before it is called.
			Sqlite.modifyBill();
			MainActivity.restartRefresh = true;
		} else {
			// A new bill keeps the time shown on the form, which was taken when the screen opened,
			// not at the moment of saving; result 777 tells the caller that a bill was created.
			Sqlite.createNewBill(billName, time.getText().toString(), billPublic);
			setResult(777);
		}
		MainActivity.restartFlag = 993;
		finish();
		overridePendingTransition(0, R.anim.top2bottom);
	}
}
