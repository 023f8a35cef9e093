/*
 * Edits the user's own name and phone number, read from the first row of the userinfo table.
 * Saving updates that row, then rewrites the matching member entry inside each bill's JSON in
 * zhangdanlist. It also bumps olBillVersion and sets static flags on MainActivity and Setting for
 * the screens that resume afterwards. When opened with isFirst, the back button is hidden and a
 * hint is shown.
 */
package com.calvavex.aajizhang.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvavex.aajizhang.R;
import com.calvavex.aajizhang.constant.Data;
import com.calvavex.aajizhang.constant.Sqlite;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BindingInfo extends Activity {
	private EditText name;
	private EditText phone;
	private TextView title;
	/**
	 * The user's UId, used as the key for the userinfo update and to find the user inside each
	 * bill's userInfoArr.
	 */
	private String formerId;
	private String formerName;
	private String formerPhone;
	private SQLiteDatabase db = null;
	boolean isFirst = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addmember2);
		MainActivity.restartFlag = 0;
		isFirst = this.getIntent().getBooleanExtra("isFirst", false);
		title = (TextView) findViewById(R.id.member_titlebar);
		title.setText("编辑个人信息");
		// The database is opened only for the initial read and closed at the end of onCreate;
		// onClick reopens it to save.
		db = SQLiteDatabase.openDatabase(Data.databaseFilename, null, SQLiteDatabase.OPEN_READWRITE);
		Cursor cursor = db.rawQuery("select UName,UPhone,UId from userinfo",null);
		cursor.moveToFirst();
		formerName = cursor.getString(cursor.getColumnIndex("UName"));
		formerPhone = cursor.getString(cursor.getColumnIndex("UPhone"));
		formerId = cursor.getString(cursor.getColumnIndex("UId"));
		cursor.close();
		
		name = (EditText) findViewById(R.id.addName);
		name.setText(formerName);
		Editable b = name.getText();
		name.setSelection(b.length());
		phone = (EditText) findViewById(R.id.addPhone);
		phone.setText(formerPhone);
		name.setHint("请填写您的姓名");
		phone.setHint("请填写您的手机号码");
		if(isFirst)
		{
			((Button)findViewById(R.id.add_btnBack)).setVisibility(View.GONE);
			((LinearLayout)findViewById(R.id.firstHint)).setVisibility(View.VISIBLE);
		}
		db.close();
	}
	
	public void onClick(View v){
		switch(v.getId())
		{
		case R.id.add_btnBack:
			MainActivity.restartRefresh = false;
			Setting.restartFlag =0;
			finish();
			break;
		case R.id.add_btnSure:
			// Set before validation, so it stays 996 even when the empty-name toast stops the
			// save.
			MainActivity.restartFlag = 996;
			String nameStr = name.getText().toString();
			String phoneStr = phone.getText().toString();
			if(nameStr.equals(""))
			{
				Toast toast=Toast.makeText(this, "亲，请先填写姓名哦", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, -100);				
				toast.show();
			}
			else
			{
				db = SQLiteDatabase.openDatabase(Data.databaseFilename, null, SQLiteDatabase.OPEN_READWRITE);
				ContentValues value = new ContentValues();
				value.put("UName", nameStr);
				value.put("UPhone", phoneStr);
				db.update("userinfo", value, "UId = ?",new String[]{formerId});
				String jsonStr;
				String zhangdanId;
				Cursor cursor = db.rawQuery("select id,jsonData from zhangdanlist",null);
				while(cursor.moveToNext()){
					jsonStr = cursor.getString(cursor.getColumnIndex("jsonData"));
					zhangdanId = cursor.getString(cursor.getColumnIndex("id"));
					// Bills for which this returns false are left unchanged.
					if(!Sqlite.getReadOnlySateByBID(zhangdanId))
							continue;
					try {
						JSONObject jsonObj = new JSONObject(jsonStr);
						JSONArray jsonArr = jsonObj.getJSONArray("userInfoArr");
						String versionStr = jsonObj.getString("olBillVersion");
						int version = Integer.parseInt(versionStr);
						// The version string is parsed and incremented, for example "3" becomes
						// "4", but it is only stored if the loop below finds the user's entry.
						version++;
						jsonObj.put("olBillVersion", version+"");
						for(int i = 0;i<jsonArr.length();i++){
							JSONObject mem = jsonArr.getJSONObject(i);
							if(mem.getString("userID").equals(formerId)){
								mem.put("userName", nameStr);
								mem.put("phoneNumber", phoneStr);
								ContentValues value2 = new ContentValues();
								value2.put("jsonData", jsonObj.toString());
								db.update("zhangdanlist", value2, "id = ?",new String[]{zhangdanId});
								// Only the first entry whose userID matches is updated in each
								// bill.
								break;
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				cursor.close();
				db.close();
				MainActivity.restartRefresh = true;
				Setting.restartFlag =1;
				finish();
				this.overridePendingTransition(0,  R.anim.top2bottom);
			}
			break;
		default:
			break;
		}
	}
	
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		switch (id) {
		// A notice whose button only dismisses it.
		case 0:
			b.setTitle("提示");
			b.setMessage("亲，请先指定名称哦");
			b.setNegativeButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			break;
		}
		return b.create();
	}
	
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// On first launch, back sets restartFlag 999 and closes without the exit transition or
			// passing the key to super.
			if(isFirst){
				MainActivity.restartFlag = 999;
				finish();
			}
			else
			{
				MainActivity.restartRefresh = false;
				finish();
				this.overridePendingTransition(0,  R.anim.top2bottom);
				return super.onKeyDown(keyCode, event);
			}
		}
		// Any other key, and back on first launch, returns false without calling super.
		return false;
	}
}
