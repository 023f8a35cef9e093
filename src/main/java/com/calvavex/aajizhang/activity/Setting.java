/*
 * Settings screen: it shows the stored user name and app version, switches between the cloud login
 * button and the logout row depending on a saved token, reports whether a password is set, and
 * routes taps to other screens. onCreate reads the first userinfo row once, while onResume
 * re-reads the "aajizhang" preferences every time so changes made on the login or password screens
 * appear on return. Logout and clear-data each ask for confirmation first. A confirmed logout runs
 * a background task that posts the token to the server, then blanks the token, email and sync
 * text, deletes all local bills and resets the saved bill index. Both paths set
 * MainActivity.restartRefresh so the main screen reloads its data.
 */
package com.calvavex.aajizhang.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvavex.aajizhang.R;
import com.calvavex.aajizhang.constant.Data;
import com.calvavex.aajizhang.constant.Sqlite;
import com.calvavex.aajizhang.util.HttpPoster;

public class Setting extends Activity {
	public static int restartFlag=0;/*1表示重启，0表示不用*/
	private TextView userName;
	private Button login;
	private SharedPreferences setting;
	private RelativeLayout logout;
	private TextView userEmail;
	private TextView pwdStatus;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		// Gives MainActivity's own flag the value 2 and resets this screen's flag, so a 1 left
		// from an earlier visit cannot close this instance on its next onRestart.
		MainActivity.restartFlag=2;
		restartFlag=0;

		setting_version = (TextView) findViewById(R.id.setting_version);
		userName = (TextView) findViewById(R.id.setting_userName);
		login = (Button) findViewById(R.id.settingCloud);
		logout = (RelativeLayout) findViewById(R.id.settingLogout);
		userEmail = (TextView) findViewById(R.id.setting_userEmail);
		pwdStatus = (TextView) findViewById(R.id.setting_Pwdstatus);

		SQLiteDatabase db = SQLiteDatabase.openDatabase(
				Data.databaseFilename, null, SQLiteDatabase.OPEN_READWRITE);
		Cursor cursor = db.rawQuery("select UName,UPhone,UId from userinfo",
				null);
		// Only the first userinfo row is read, and only its UName column is displayed.
		cursor.moveToFirst();
		String name = cursor.getString(cursor.getColumnIndex("UName"));
		userName.setText(name);
		cursor.close();
		db.close();
		// A failed version lookup only leaves the version text unset; the exception is printed and
		// onCreate continues.
		try {
			setting_version.setText("AA账本 v"+getVersionName()+"\nCopyright 2012 示例团队");
		} catch (Exception e) {
			e.printStackTrace();
		}
		setting = getSharedPreferences("aajizhang", MODE_PRIVATE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloaded here because the Cloud and logout flows change Token and Email while this
		// activity is paused.
		setting = getSharedPreferences("aajizhang", MODE_PRIVATE);
		// An empty or missing Token means logged out; in that case only the logout row is hidden,
		// and the login button keeps whatever visibility it already has.
		if (!setting.getString("Token", "").equals("")) {
			login.setVisibility(View.GONE);
			logout.setVisibility(View.VISIBLE);
			userEmail.setText(setting.getString("Email", "无"));
		} else {
			logout.setVisibility(View.GONE);
		}
		// An empty stored password counts as protection turned off.
		if(Sqlite.getPasswd().equals(""))
		{
			pwdStatus.setText("未开启");
		}
		else
			pwdStatus.setText("已开启");
	}
	
	@Override
	protected void onRestart() {
		// Once another screen sets restartFlag to 1, this activity finishes as soon as it comes
		// back to the front instead of showing again.
		if(restartFlag==1)
		{
			finish();
		}
		super.onRestart();
	}
	
	private TextView setting_version;

	/**
	 * Dispatches by view id; ids not listed here do nothing.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.settingUserInfo:
			Intent i = new Intent();
			i.setClass(this, BindingInfo.class);
			startActivity(i);
			break;
		case R.id.settingPwd:
			setPasswd();
			break;
		case R.id.settingCancel:
			finish();
			// The close animation runs downward, matching the bottom2top animation used when Cloud
			// is opened.
			overridePendingTransition(0, R.anim.top2bottom);
			break;
		case R.id.settingCloud:
			Intent intent = new Intent(this, Cloud.class);
			startActivity(intent);
			overridePendingTransition(R.anim.bottom2top,R.anim.exit_retain);
			break;
		case R.id.settingLogout:
			logout();
			break;
		case R.id.settingTuijian:
			// An empty smsto: address opens the SMS composer with no recipient and the invitation
			// text prefilled as sms_body.
			Uri smsToUri = Uri.parse("smsto:");
			intent = new Intent(android.content.Intent.ACTION_SENDTO,
					smsToUri);
			intent
					.putExtra(
							"sms_body",
							"我正在用手机小软件“AA账本”记录朋友们的AA制消费。完全不用费力气算账了，真的很方便！你也安装一个试试吧！下载地址是 http://aa.example");
			startActivity(intent);
			break;
		case R.id.settingClearData:
			clearData();
			break;
		case R.id.settingFadeback:
			 intent = new Intent(Setting.this,About.class);
			 startActivity(intent);
			break;
		}
	}
	 public void setPasswd()
	 {
	 Intent i = new Intent();
	 i.setClass(this, PassWord.class);
	 startActivity(i);
	 }

	/**
	 * Cancel only closes the dialog; the logout task starts only after the user confirms.
	 */
	private void logout() {
		AlertDialog.Builder b = new AlertDialog.Builder(Setting.this);
		b.setTitle("提醒");
		b.setMessage("确定要注销账户吗？");
		b.setNegativeButton("取消", null);
		b.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				new LogoutTask().execute();
			}
		});
		Dialog dialog = b.create();
		dialog.show();
	}
	
	private void clearData() {
		AlertDialog.Builder b = new AlertDialog.Builder(Setting.this);
		b.setTitle("提醒");
		b.setMessage("确定要清除本地数据吗？");
		b.setNegativeButton("取消", null);
		b.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Deletes every bill and resets the remembered left-menu index to 0 so it cannot
				// point at a removed bill; restartRefresh tells MainActivity to reload.
				Sqlite.deleteAllBills();
				setting.edit().putInt("LeftIndex", 0).commit();
				MainActivity.restartRefresh = true;
				dialog.dismiss();
				Toast.makeText(Setting.this,"本地数据已清除",Toast.LENGTH_SHORT).show();
			}
		});
		Dialog dialog = b.create();
		dialog.show();
	}

	private class LogoutTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... params) {
			// The server's reply is not checked: the local token, email, sync text and bills are
			// cleared whatever the post returns.
			String request = "Money/logout";
			String[] name = { "Token" };
			String[] value = { setting.getString("Token", "") };
			HttpPoster httpPoster = new HttpPoster();
			httpPoster.post("http://app.example/" + request, name, value);
			// Blanking Token is what onResume tests, so the next visit shows the login button
			// again.
			setting.edit().putString("Token", "").commit();
			setting.edit().putString("Email", "").commit();
			setting.edit().putString("synTime", "尚未同步").commit();
			Sqlite.deleteAllBills();
			setting.edit().putInt("LeftIndex", 0).commit();
			MainActivity.restartRefresh = true;
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread after the wipe and swaps the logout row for the login button
			// without waiting for onResume.
			findViewById(R.id.settingLogout).setVisibility(View.GONE);
			findViewById(R.id.settingCloud).setVisibility(View.VISIBLE);
			Toast.makeText(Setting.this, "注销成功", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Reads versionName from the installed package's info; the caller catches the exception
	 * getPackageInfo declares.
	 */
	private String getVersionName() throws Exception {
		// 获取packagemanager的实例
		PackageManager packageManager = getPackageManager();
		// getPackageName()是当前应用的包名
		PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(),
				0);
		return packInfo.versionName;
	}

	/**
	 * Back finishes the activity; the downward exit animation is then applied and the event still
	 * goes to the default handler.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		/**
		 * 如果是按下了返回键
		 */
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			this.finish();
		}
		overridePendingTransition(0, R.anim.top2bottom);
		return super.onKeyDown(keyCode, event);
	}
}
