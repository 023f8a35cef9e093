/*
 * Edits one member's name and phone. The old values arrive as the intent extras MName and MPhone
 * and fill the two fields. On confirm, they are passed together with the new values to
 * Sqlite.editMemberInfo, but only if something changed. Whether a write happened is reported
 * through MainActivity.restartRefresh.
 */
package com.calvavex.aajizhang.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calvavex.aajizhang.R;
import com.calvavex.aajizhang.constant.Sqlite;

public class EditMember extends Activity {
	private EditText MName,MPhone;
	/**
	 * The original values are kept so the old record can be located and changes detected.
	 */
	private String formerName, formerPhone;
	private Button sure;
	private Button cancel;
	private TextView titlebar;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.addmember2);
		// restartFlag is set to 4 on opening and overwritten with 995 when the user confirms.
		MainActivity.restartFlag = 4;
		Intent intent = getIntent();
		formerName = intent.getStringExtra("MName");
		formerPhone = intent.getStringExtra("MPhone");
		titlebar = (TextView) findViewById(R.id.member_titlebar);
		
		MName = (EditText) findViewById(R.id.addName);
		MPhone = (EditText) findViewById(R.id.addPhone);
		sure = (Button)findViewById(R.id.add_btnSure);
		cancel = (Button)findViewById(R.id.add_btnBack);
		titlebar.setText("编辑成员信息");
		MName.setText(formerName);
		MPhone.setText(formerPhone);
		Editable name = MName.getText();
		// The cursor is moved to the end of the prefilled name so typing appends to it.
		MName.setSelection(name.length()); //光标置于尾部输入
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MainActivity.restartRefresh = false;
				EditMember.this.finish();
				overridePendingTransition(0, R.anim.top2bottom);
			}
		});
		sure.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MainActivity.restartFlag = 995;
				String name = MName.getText().toString();
				String phone = MPhone.getText().toString();
				// A difference in either field counts as a change, so the same name with a new
				// phone still writes. If an extra was missing, its former value is null, equals
				// returns false, and the write runs.
				if (!name.equals(formerName) || !phone.equals(formerPhone)) {
					Sqlite.editMemberInfo(formerName, formerPhone, name, phone);
					MainActivity.restartRefresh = true;
				} else {
					MainActivity.restartRefresh = false;
				}
				EditMember.this.finish();
				overridePendingTransition(0, R.anim.top2bottom);
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK) {
			this.finish();
			overridePendingTransition(0, R.anim.top2bottom);
		}
		return super.onKeyDown(keyCode, event);
	}
}
