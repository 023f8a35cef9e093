/*
 * Lets the user type a ledger number, posts it to the getBillInfoByShowID endpoint on a background
 * task, and on success saves the returned bill locally through Sqlite and closes. The finish
 * button hides the keyboard and starts the task. The task's onPostExecute turns the server's
 * status code into either a toast or an insert. Cancel and the back key close the screen with a
 * slide-down transition.
 */
package com.calvavex.aajizhang.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.calvavex.aajizhang.R;
import com.calvavex.aajizhang.constant.Sqlite;
import com.calvavex.aajizhang.util.HttpPoster;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrowseOtherBill extends Activity {
	/**
	 * Input field for the ledger number; it is read both before the request and again inside the
	 * background work.
	 */
	private EditText billShowId;
	/**
	 * Holds the last number sent; assigned in browseOther.
	 */
	private String otherBillShowId = null;
	private ProgressDialog dialog_pb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.browse_otherbill);
		billShowId = (EditText) findViewById(R.id.browseBillNumber);
		// One progress dialog is reused for every request. It is shown in onPreExecute only when
		// the input is non-empty and dismissed in onPostExecute either way.
		dialog_pb = new ProgressDialog(this);
		dialog_pb.setMessage("加载中，请稍候…");
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.browseBillCancel:
			MainActivity.restartRefresh = false;
			this.finish();
			overridePendingTransition(0, R.anim.top2bottom);
			break;
		case R.id.browseBillFinish:
			// The refresh flag is set before the request starts, so it stays true even when the
			// lookup fails or the input is empty.
			MainActivity.restartRefresh = true;
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getApplicationWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
			new browseOtherBill().execute();
			break;
		}
	}

	private class browseOtherBill extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			// An empty field only gets a toast here. The task still runs, browseOther returns
			// null, and onPostExecute does nothing but dismiss the dialog.
			if (billShowId.getText().toString().equals("")) {
				Toast.makeText(BrowseOtherBill.this, "请先输入账本编号", Toast.LENGTH_SHORT)
						.show();
			} else {
				dialog_pb.show();
			}
		}

		@Override
		protected String doInBackground(String... params) {
			return browseOther();
		}

		@Override
		protected void onPostExecute(String result) {
			dialog_pb.dismiss();
			if (result != null) {
				JSONObject res;
				try {
					res = new JSONObject(result);
					// Only the first entry of Data is read, matching the single ID sent. A missing
					// key throws JSONException and ends in the network-error toast.
					JSONObject bill = res.getJSONArray("Data")
							.getJSONObject(0);
					int status = bill.getInt("Status");
					String showId = bill.getString("ShowID");
					// Status 2 means no permission, 1 means the ledger does not exist, and 3 means
					// the app version is too old. Any other value is handled as success.
					if (2 == status) {
						Toast.makeText(BrowseOtherBill.this, "抱歉，您没有权限查看该账本",
								Toast.LENGTH_SHORT).show();
					} else if (1 == status) {
						Toast.makeText(BrowseOtherBill.this, "抱歉，该账本不存在",
								Toast.LENGTH_SHORT).show();
					} else if (3 == status) {
						Toast.makeText(BrowseOtherBill.this, "您的软件版本过低，请先升级软件~",
								Toast.LENGTH_SHORT).show();
					} else {
						// The inner Data field holds the bill as a JSON string, so it is parsed a
						// second time. The outer ShowID is copied into it before saving.
						String billDataStr = bill.getString("Data");
						JSONObject billData = new JSONObject(billDataStr);
						billData.put("ShowID", showId);
						Sqlite.insertBillByShowID(billData);
						BrowseOtherBill.this.finish();
						overridePendingTransition(0, R.anim.top2bottom);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(BrowseOtherBill.this, "网络异常，请稍后再试~",
							Toast.LENGTH_SHORT).show();
				}

			}
		}
	}

	private String browseOther() {
		otherBillShowId = billShowId.getText().toString();
		if (!otherBillShowId.equals("")) {
			String request = "Money/getBillInfoByShowID";
			String[] name = { "ShowIDList" };
			// The ID is wrapped in a one-element JSON array, so 12345 is sent as ["12345"].
			String[] value = { new JSONArray().put(otherBillShowId).toString() };
			HttpPoster httpPoster = new HttpPoster();
			return httpPoster.post("http://ledger.example/" + request, name, value);
		}
		// A null return makes onPostExecute skip parsing entirely.
		return null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			this.finish();
			overridePendingTransition(0, R.anim.top2bottom);
			break;
		}

		return super.onKeyDown(keyCode, event);
	}
}
