package com.calvavex.aajizhang.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.calvavex.aajizhang.R;
import com.calvavex.aajizhang.constant.Data;
import com.calvavex.aajizhang.constant.Sqlite;

public class PassWord extends Activity {

	private Button closePwd;
	private Button modifyPwd;
	private Button openPwd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.password);

		openPwd = (Button) findViewById(R.id.pwdOpen);
		closePwd = (Button) findViewById(R.id.pwdClose);
		modifyPwd = (Button) findViewById(R.id.pwdModify);
	}

	@Override
	protected void onResume() {
		super.onResume();

		boolean flag = false;
		// An empty stored password means protection is off. The check runs in onResume, so the
		// buttons refresh each time the user returns from PassWordSet.
		if (Sqlite.getPasswd().equals("")) {
			flag = false;
		} else {
			flag = true;
		}

		if (flag) {
			openPwd.setVisibility(View.GONE);
			closePwd.setVisibility(View.VISIBLE);
			modifyPwd.setVisibility(View.VISIBLE);
		} else {
			openPwd.setVisibility(View.VISIBLE);
			closePwd.setVisibility(View.GONE);
			modifyPwd.setVisibility(View.GONE);
		}
	}

	/**
	 * Handles the back, open, close and modify buttons by view id; each password action opens
	 * PassWordSet with the matching mode.
	 */
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.pwdBack:
			finish();
			break;
		case R.id.pwdOpen:
			setPwd(Data.PWD_OPEN);
			break;
		case R.id.pwdClose:
			setPwd(Data.PWD_CLOSE);
			break;
		case R.id.pwdModify:
			setPwd(Data.PWD_MODIFY);
			break;
		}
	}

	/**
	 * Type tells PassWordSet the action: Data.PWD_OPEN, PWD_CLOSE or PWD_MODIFY.
	 */
	public void setPwd(int type) {
		Intent i = new Intent(PassWord.this, PassWordSet.class);
		i.putExtra("Type", type);
		startActivity(i);
	}
}
