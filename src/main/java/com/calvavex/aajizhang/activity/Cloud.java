/*
 * Landing screen for cloud features. It fetches user and ledger totals from the getCount endpoint
 * in the background, fades in the counter labels, and offers buttons to close or to go to Login or
 * Register. Login and Register each start their activity and then finish Cloud, so they replace
 * this screen instead of stacking on it.
 */
package com.calvavex.aajizhang.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.calvavex.aajizhang.R;
import com.calvavex.aajizhang.util.HttpPoster;

import org.json.JSONObject;

public class Cloud extends Activity {

	private Button btnCancel = null;
	private Button btnLogin = null;
	private Button btnReg = null;
	private TextView userCountText = null;
	private TextView billCountText = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.cloud);
		init();
	}

	private void init() {
		// The request starts before the views are looked up. The text views are only touched in
		// onPostExecute, which runs on the UI thread after init has returned, so they are assigned
		// by then.
		new showCount().execute();
		btnCancel = (Button) this.findViewById(R.id.btnBack);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Closing with this button leaves MainActivity.restartRefresh untouched, unlike
				// the back key.
				Cloud.this.finish();
				overridePendingTransition(0, R.anim.top2bottom);
			}

		});
		btnLogin = (Button) this.findViewById(R.id.btnLogin);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Cloud.this, Login.class);
				Cloud.this.startActivity(intent);
				Cloud.this.finish();
			}

		});
		btnReg = (Button) this.findViewById(R.id.btnReg);
		btnReg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Cloud.this, Register.class);
				Cloud.this.startActivity(intent);
				Cloud.this.finish();
			}

		});
		userCountText = (TextView) this.findViewById(R.id.usercount_val);
		billCountText = (TextView) this.findViewById(R.id.billcount_val);
		// One alpha animation instance is attached to all six label and value views, so they fade
		// together.
		Animation alpha = AnimationUtils
				.loadAnimation(this, R.anim.alpha);
		TextView usercount_label = (TextView) findViewById(R.id.usercount_label);
		usercount_label.setAnimation(alpha);
		userCountText.setAnimation(alpha);
		TextView usercount_right = (TextView) findViewById(R.id.usercount_right);
		usercount_right.setAnimation(alpha);
		TextView billcount_label = (TextView) findViewById(R.id.billcount_label);
		billcount_label.setAnimation(alpha);
		billCountText.setAnimation(alpha);
		TextView billcount_right = (TextView) findViewById(R.id.billcount_right);
		billcount_right.setAnimation(alpha);

	}

	private String do_getCountJson() {
		String request = "Money/getCount";
		// A single fixed pair, none=0, is posted; no user data goes into this request.
		String[] name = { "none" };
		String[] value = { "0" };
		HttpPoster httpPoster = new HttpPoster();
		return httpPoster.post("http://ledger.example/" + request, name, value);
	}

	private class showCount extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			return do_getCountJson();
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onPostExecute(String result) {
			// Any failure is swallowed and the counters keep their layout text. This includes a
			// missing or unparsable response and absent userNum or billNum keys.
			try {
				JSONObject res = new JSONObject(result);
				userCountText.setText(res.getString("userNum"));
				billCountText.setText(res.getString("billNum"));
			} catch (Exception e) {

			}

		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key clears the refresh flag before closing.
			MainActivity.restartRefresh = false;
			this.finish();
			overridePendingTransition(0, R.anim.top2bottom);
		}
		return super.onKeyDown(keyCode, event);
	}

}
