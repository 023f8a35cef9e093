/*
 * Shows the app name followed by " V" and the installed version name, and closes the screen when
 * its cancel button is pressed.
 */
package com.calvavex.aajizhang.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calvavex.aajizhang.R;

/**
 * 关于：软件名称与版本
 */
public class About extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		// Stays empty if the package lookup throws, so the text then reads the app name and " V"
		// alone.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
		}
		((TextView) findViewById(R.id.aboutText)).setText(getString(R.string.app_name) + " V" + version);
		((Button) findViewById(R.id.btnCancel)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
