/*
 * Lets the user pick people to add to a bill, either from a list or by typing one name and phone
 * number. For list modes a background task loads members from the local store or the device
 * contacts into datalist, sorts them by pinyin, inserts letter header rows, and hands map rows to
 * AddMemberAdapter, whose check state the select-all button edits directly. A letter strip beside
 * the list jumps to each header. Confirming builds a JSON array of the chosen members and passes
 * it to Sqlite.addMemberToBill, setting MainActivity's static refresh flags before the screen
 * closes.
 */
package com.calvavex.aajizhang.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calvavex.aajizhang.R;
import com.calvavex.aajizhang.adapter.AddMemberAdapter;
import com.calvavex.aajizhang.classs.MemberInfo;
import com.calvavex.aajizhang.constant.Sqlite;
import com.calvavex.aajizhang.util.GB2Alpha;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddMember extends Activity {

	/**
	 * Static and set in onCreate from the intent, then read by the loader task, getListItems and
	 * the confirm path to pick the data source and JSON keys.
	 */
	public static int addType = 0; // 0-亲友圈成员添加，1-通讯录成员添加，2-自定义添加

	private Display display;

	private TextView selCount = null; // 已选择
	private Button btnAll = null; // 一键全选
	private ListView listView; // ListView
	private AddMemberAdapter listViewAdapter; // Adapter

	GB2Alpha alpacovert = new GB2Alpha();
	/**
	 * Number of live entries in datalist; makeSection raises it by one for each header row it
	 * inserts.
	 */
	private int tot = 0; // 人数
	private int deviceWidth = 480;
	private List<Map> listItems;
	/**
	 * Holds member rows and, after makeSection, header rows with section "y" placed before each
	 * new label.
	 */
	private LinkedList<MemberInfo> datalist = new LinkedList<MemberInfo>();
	private LinkedList<String> label_List = new LinkedList<String>();
	private LinkedList<Integer> label_positon = new LinkedList<Integer>();

	private ProgressDialog progressDialog;
	
	// 自定义添加成员
	private EditText memberName;
	private EditText memberPhone;
	private TextView no_member = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		display = this.getWindowManager().getDefaultDisplay();
		deviceWidth = display.getWidth();
		addType = this.getIntent().getIntExtra("addType", 0);
		// Mode 2 uses the two-field layout and never starts the loader, so the list fields stay
		// null in that mode.
		if (addType == 2) {
			setContentView(R.layout.addmember2);
			initView2();
		} else {
			setContentView(R.layout.addmember1);
			initView1();
		}
	}

	private void initView1() {
		progressDialog = new ProgressDialog(AddMember.this);
		progressDialog.setMessage("正在加载请稍候...");
		selCount = (TextView) findViewById(R.id.selected_count);
		no_member = (TextView) findViewById(R.id.no_member);
		setSelectedCount(0);
		btnAll = (Button) findViewById(R.id.add_btnAll);
		btnAll.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// The adapter exists only after the loader finishes, so taps during loading are
				// ignored.
				if (listViewAdapter == null)
					return;
				if (!listViewAdapter.isAllSelected()) {
					allChecked();
				} else {
					allunChecked();
				}
			}
		});
		listView = (ListView) findViewById(R.id.list_body);
		new getContactTask().execute();
	}

	private void initView2() {
		memberName = (EditText) findViewById(R.id.addName);
		memberPhone = (EditText) findViewById(R.id.addPhone);
	}
	
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.add_btnBack:
			MainActivity.restartRefresh = false;
			finish();
			overridePendingTransition(0, R.anim.top2bottom);
			break;
		case R.id.add_btnSure: // 添加
			// restartFlag 997 is set even when nothing is saved; finishing happens inside the add
			// methods and only on success, while the transition runs either way.
			MainActivity.restartRefresh = true;
			MainActivity.restartFlag = 997;
			if (addType == 2) {
				addZidingyi();
			} else {
				addTongxunluOrTogether(addType);
			}
			overridePendingTransition(0, R.anim.top2bottom);
			break;
		default:
			break;
		}
	}

	/**
	 * doInBackground fills datalist and tot off the UI thread; onPostExecute then builds the list
	 * on the UI thread.
	 */
	private class getContactTask extends AsyncTask<Integer, Void, String> {
		@Override
		protected void onPreExecute() {
			progressDialog.show();
		}

		@Override
		protected String doInBackground(Integer... params) {
			if (addType == 0)
				getTogetherInfo();
			if (addType == 1)
				getContactInfo();
			return "OK";
		}

		@Override
		protected void onPostExecute(String res) {
			if (datalist.size() != 0) {
				// Sorting must come first: makeSection adds a header only when the label differs
				// from the previous row's, so equal labels must already be adjacent.
				sort();
				makeSection();
				listItems = getListItems();
				progressDialog.dismiss();
				listViewAdapter = new AddMemberAdapter(AddMember.this,
						listItems, listView, selCount, deviceWidth);
				listView.setAdapter(listViewAdapter);
			} else {
				progressDialog.dismiss();
				if (addType == 0)
					no_member.setText("尚无一起参加过的成员");
				if (addType == 1)
					no_member.setText("通讯录尚无有效联系人");
				no_member.setVisibility(View.VISIBLE);
			}
		}
	}

	private void addTongxunluOrTogether(int addType) {
		JSONArray jsonArray = new JSONArray();
		// Starts at 1 because row 0 is the first header that makeSection inserts; if nothing was
		// loaded, listItems is null, the loop is skipped and the toast is shown.
		for (int i = 1; listItems != null && i < listItems.size(); i++) {
			if (listViewAdapter.hasChecked(i) == true) {
				JSONObject jsonObj = new JSONObject();
				try {
					jsonObj.put("phoneNumber", listItems.get(i).get("phone").toString());
					jsonObj.put("userName", listItems.get(i).get("name").toString());
					// The id key exists only in mode 0, because getListItems stores it only in
					// that mode.
					if(addType == 0)
						jsonObj.put("userID", listItems.get(i).get("id").toString());
					jsonArray.put(jsonObj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		if (jsonArray.length() == 0) {
			// The screen stays open when nothing is selected.
			Toast.makeText(this, "请先选择要邀请的朋友", Toast.LENGTH_LONG).show();
		} else {
			Sqlite.addMemberToBill(jsonArray,addType);
			this.finish();
		}
	}

	private void addZidingyi() {
		JSONArray jsonArray = new JSONArray();
		JSONObject jsonObject = new JSONObject();
		String userName = memberName.getText().toString();
		String phoneNumber = memberPhone.getText().toString();
		// The phone number may be blank; only an empty name blocks saving and shows dialog 0.
		if (userName.equals("")) {
			showDialog(0);
		} else {
			try {
				jsonObject.put("userName", userName);
				jsonObject.put("phoneNumber", phoneNumber);
				jsonArray.put(jsonObject);
				Sqlite.addMemberToBill(jsonArray,2);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Runs even if building the JSON failed, so the screen can close without anything
			// being saved.
			this.finish();
		}
	}

	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		switch (id) {
		case 0:
			b.setTitle("提示");
			b.setMessage("请填写成员姓名");
			// The button has no action; pressing it only dismisses the notice.
			b.setNegativeButton("确定",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					});
			break;
		default:
			break;
		}
		return b.create();
	}

	private void allChecked() {
		for (int i = 0; i < listViewAdapter.getCount(); i++) {
			View listItemView = listView.getChildAt(i);
			// Header rows are skipped, so they never count toward selectedCount.
			if (listItems.get(i).get("section").toString().equals("y")) {
				continue;
			}
			if (listItemView != null) {
				CheckBox cb = (CheckBox) listItemView
						.findViewById(R.id.checkItem);
				if (cb != null) {
					cb.setChecked(true);
				}
			}
			// The count goes up only for rows that actually flip, so running select-all twice
			// leaves selectedCount correct.
			if(listViewAdapter.hasChecked[i] == false){
				listViewAdapter.hasChecked[i] = true;
				listViewAdapter.selectedCount++;
			}
		}
		listViewAdapter.all_Flag = 1;
		// Redraws rows from hasChecked, which also covers rows that getChildAt did not reach.
		listViewAdapter.notifyDataSetChanged();
		setSelectedCount(listViewAdapter.selectedCount);
		btnAll.setText("清空");
	}

	private void allunChecked() {
		for (int i = 0; i < listViewAdapter.getCount(); i++) {
			View listItemView = listView.getChildAt(i);
			if (listItems.get(i).get("section").toString().equals("y")) {
				continue;
			}
			if (listItemView != null) {
				CheckBox cb = (CheckBox) listItemView.findViewById(R.id.checkItem);
				if (cb != null) {
					cb.setChecked(false);
				}
			}
			if(listViewAdapter.hasChecked[i] == true){
				listViewAdapter.hasChecked[i] = false;
				listViewAdapter.selectedCount--;
			}
		}
		listViewAdapter.all_Flag = 0;
		listViewAdapter.notifyDataSetChanged();
		setSelectedCount(listViewAdapter.selectedCount);
		btnAll.setText("全选");
	}

	private void setSelectedCount(int count) {
		selCount.setText("已选择:" + Integer.toString(count) + "人");
	}

	private void makeSection() {
		// The first real label always differs from this starting value, so row 0 always becomes a
		// header.
		String lastlabel = "@";
		for (int i = 0; i < tot; i++) {
			if (!datalist.get(i).label.equals(lastlabel)) {

				// Inserting at i moves the current member to i+1, and the loop meets it next with
				// a matching label, so only one header is added per letter. Example: labels A,A,B
				// become hdr A,A,A,hdr B,B, tot goes from 3 to 5, and label_positon is [0,3].
				tot++;
				MemberInfo newItem = new MemberInfo();
				newItem.section = "y";
				newItem.label = datalist.get(i).label;
				newItem.phone = "*";
				datalist.add(i, newItem);
				lastlabel = datalist.get(i).label;
				label_List.addLast(lastlabel);
				label_positon.addLast(i);
			}
		}
		// Divides 31/40 of the screen height evenly among the letters, for example 800*31/40/4 =
		// 155 px each; label_List is never empty here because this runs only when datalist has
		// rows.
		final int label_h = display.getHeight() * 31 / 40 / label_List.size();
		LinearLayout labelContainer = (LinearLayout) findViewById(R.id.label_fast);
		for (int i = 0; i < label_List.size(); i++) {
			final Button label = new Button(this);
			label.setBackgroundDrawable(null);
			label.setText(label_List.get(i));
			label.setTextColor(0xff2b2b2b);
			label.setTextSize(15);
			label.setTag(i);
			label.setPadding(15, 0, 10, 0);
			label.setWidth(50);
			label.setClickable(false);
			ViewGroup.LayoutParams lpbtn = new ViewGroup.LayoutParams(50, label_h);
			labelContainer.addView(label, lpbtn);
		}

		labelContainer.setOnTouchListener(new LinearLayout.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent e) {
				int np = 0;
				if (e.getAction() == MotionEvent.ACTION_DOWN) {
					// Maps the touch y to a letter index, clamped to the valid range. Example with
					// label_h 155: y 200 gives (200+77)/155-1 = 0, which jumps to the first
					// header.
					int Now = (int) e.getY() + label_h / 2;
					np = Now / label_h - 1;
					if (np > label_List.size() - 1)
						np = label_List.size() - 1;
					if (np < 0)
						np = 0;
					listView.setSelection(label_positon.get(np));
				} else if (e.getAction() == MotionEvent.ACTION_MOVE) {
					int Now = (int) e.getY() + label_h / 2;
					np = Now / label_h - 1;
					if (np > label_List.size() - 1)
						np = label_List.size() - 1;
					if (np < 0)
						np = 0;
					listView.setSelection(label_positon.get(np));
				}
				// Consuming every event keeps the move events arriving while the finger slides.
				return true;
			}
		});
	}

	private List<Map> getListItems() {
		List<Map> listItems = new ArrayList<Map>();
		// Copies header rows too, so list positions match datalist and label_positon.
		for (int i = 0; i < tot; i++) {
			Map map = new HashMap();
			if(addType == 0)
				map.put("id", datalist.get(i).id);
			map.put("phone", datalist.get(i).phone);
			map.put("name", datalist.get(i).name);
			map.put("avatar", datalist.get(i).avatar);
			map.put("section", datalist.get(i).section);
			map.put("label", datalist.get(i).label);
			listItems.add(map);
		}
		return listItems;
	}
	
	private void getTogetherInfo(){
		tot = 0;
		datalist.clear();
		Sqlite.getTogetherInfo(datalist);
		tot = datalist.size();
	}

	private void getContactInfo() {
		// 查询所有联系人
		String phoneNumber = null;
		ContentResolver cr = getContentResolver();
		Cursor cursor = cr.query(Contacts.CONTENT_URI, null, null, null, null);
		tot = 0;
		datalist.clear();
		while (cursor.moveToNext()) {
			String name;
			String contactId = null;
			try {
				contactId = cursor.getString(cursor
						.getColumnIndex(Contacts._ID));
				name = cursor.getString(cursor
						.getColumnIndexOrThrow(Contacts.DISPLAY_NAME));
				String hasPhoneNumber = cursor
						.getString(cursor
								.getColumnIndex(Contacts.HAS_PHONE_NUMBER));
				boolean hasPhone = hasPhoneNumber.equalsIgnoreCase("1");
				phoneNumber = null;
				// If a contact has several numbers, the loop keeps only the last one it reads.
				if (hasPhone) {
					// 查询联系人的电话
					Cursor phones = getContentResolver().query(
							Phone.CONTENT_URI, null,
							Phone.CONTACT_ID + " = " + contactId, null, null);
					while (phones.moveToNext()) {
						phoneNumber = phones.getString(phones
								.getColumnIndex(Phone.NUMBER));
					}
					phones.close();
				}

				if (phoneNumber != null) {
					MemberInfo newItem = new MemberInfo();
					newItem.phone = phoneNumber;
					newItem.name = name;
					newItem.avatar = "-1";
					// This label is replaced later in sort; if the converted name is empty,
					// substring throws and the catch skips the contact.
					newItem.label = alpacovert.String2Alpha(newItem.name)
							.substring(0, 1);
					newItem.section = "n";
					datalist.add(newItem);
					tot++;
				}
			} catch (Exception e) {
				continue;
			}
		}
		cursor.close();
	}

	private void sort() {
		// 拼音化处理，预处理，便于排序
		for (int i = 0; i < tot; i++) {
			// The full converted name is used first, so names that share a first letter are still
			// ordered by their whole spelling.
			datalist.get(i).label = alpacovert.String2Alpha(datalist.get(i).name);
			if (datalist.get(i).label.substring(0, 1).equals("0"))
				datalist.get(i).label = backchar(120) + "";
		}

		// 按姓名字母升序排序
		for (int i = 0; i <= tot - 1; i++) {
			// Bubble sort by String.compareTo, which compares UTF-16 code units.
			for (int j = 0; j < tot - i - 1; j++) {
				String a, b;
				a = datalist.get(j).label;
				b = datalist.get(j + 1).label;
				if ((a.compareTo(b)) > 0) {
					MemberInfo tmp;
					tmp = datalist.get(j);
					datalist.set(j, datalist.get(j + 1));
					datalist.set(j + 1, tmp);
				}
			}
		}

		// After sorting, each label is cut to its first letter, which is the key that makeSection
		// groups on.
		for (int i = 0; i < tot; i++) {
			// 取首字母，预处理过的标记还原为#
			if (datalist.get(i).label.equals(backchar(120) + ""))
				datalist.get(i).label = "#";
			else
				datalist.get(i).label = datalist.get(i).label.substring(0, 1);
		}
	}

	public static char backchar(int backnum) {
		return (char) backnum;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		// The transition is applied for any key, and super still handles the event.
		this.overridePendingTransition(0,  R.anim.top2bottom);
		return super.onKeyDown(keyCode, event);
	}

}
