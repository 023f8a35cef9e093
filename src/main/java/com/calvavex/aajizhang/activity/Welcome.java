/*
 * Startup splash: when external storage is mounted it restores the saved bill index, then a worker
 * thread makes sure the database file exists, upgrades it, loads the bill list, picks the current
 * bill, waits one second and opens either the main screen or the password prompt. Pressing back
 * during that wait sets isClosed, so the next screen is not started, though the splash still
 * finishes.
 */
package com.calvavex.aajizhang.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.Toast;

import com.calvavex.aajizhang.R;
import com.calvavex.aajizhang.constant.Data;
import com.calvavex.aajizhang.constant.Sqlite;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

public class Welcome extends Activity {
	private SharedPreferences setting;
	/**
	 * Set on the UI thread by onKeyDown and read by the worker thread just before it starts the
	 * next screen.
	 */
	private boolean isClosed = false;

	@Override
	public void onResume()
	{    
		super.onResume();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The database lives under Data.DATABASE_PATH, so startup stops here if external storage
		// isn't mounted.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Toast.makeText(this, "SD卡未准备就绪，请稍后再启动~", Toast.LENGTH_LONG).show();
			finish();
		} else {
			setContentView(R.layout.welcome);
			setting = getSharedPreferences("aajizhang", MODE_PRIVATE);
			Data.leftIndex = setting.getInt("LeftIndex", 0);
			new oncreate_thread(this).start();
		}
	}

	class oncreate_thread extends Thread {
		public oncreate_thread(Welcome act) {

		}

		@Override
		public void run() {
			if (!writeDb()) {
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(Welcome.this, "SD卡未准备就绪，请稍后再启动~", Toast.LENGTH_LONG).show();
					}
				});
				Welcome.this.finish();
				return;
			}
			Sqlite.updateDatabaseBetweenVersions();
			Sqlite.loadBilllist();
			// Clamps a saved index that points past the list's end, e.g. index 3 with two bills
			// becomes 0.
			if (Data.leftIndex > Data.billList.size() - 1)
				Data.leftIndex = 0;
			// Any JSON or lookup failure is swallowed, leaving Data.currentBill as it was.
			try {
				Data.currentBill = new JSONObject(Data.billList.get(Data.leftIndex)
						.get("jsonData"));
				Data.updateJsonVersion();
			} catch (Exception e) {
			}
			 try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Intent i = new Intent();
			// A stored password routes to PassWordSet with the PWD_ONSTART type instead of
			// straight to MainActivity.
			if(Sqlite.getPasswd().equals(""))
			{
				i.setClass(Welcome.this, MainActivity.class);
			}
			else {
				i.setClass(Welcome.this, PassWordSet.class);
				i.putExtra("Type", Data.PWD_ONSTART);
			}
			if (!isClosed) {
				startActivity(i);
			}
			Welcome.this.finish();
			super.run();
		}
	}

	/** Copies the starting database when it is missing; false, with no file left, when the copy fails. */
	private boolean writeDb() {
		try {
			File dir = new File(Data.DATABASE_PATH);
			if (!dir.exists())
				dir.mkdirs();
			if (!(new File(Data.databaseFilename)).exists()) {
				try (InputStream is = this.getResources().openRawResource(
						R.raw.aajizhang);
						FileOutputStream fos = new FileOutputStream(
								Data.databaseFilename)) {
					// Copies the raw resource in 8 KB chunks; the loop ends at end of stream,
					// where read returns -1.
					byte[] buffer = new byte[8192];
					int count = 0;
					while ((count = is.read(buffer)) > 0) {
						fos.write(buffer, 0, count);
					}
				}
			}
			return true;
		} catch (Exception e) {
			new File(Data.databaseFilename).delete();
			return false;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		/**
		 * 如果是按下了返回键
		 */
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			isClosed = true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
