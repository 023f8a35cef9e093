/*
 * Lets the user create or edit one bill item of a transfer type (PayBack or Borrow) or of the
 * advance-payment type. The item is a JSON object held in Data.currentRecord, inside the bill held
 * in Data.currentBill. onCreate first fills that record, either with fresh defaults or with a copy
 * of the selected item, and only then builds the views, because createView and its helpers read
 * the record, nowTime and action. Payer, receiver and currency are chosen in other activities;
 * their results arrive in onActivityResult, which updates the record and calls calculate to
 * refresh the names and the per-person split. Amounts are typed on an in-page digit grid that
 * feeds an EditText, whose watcher reformats the visible total, and saveData writes amount, time
 * and description back before handing the record to Sqlite for insert or update.
 */
package com.calvavex.aajizhang.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechConfig;
import com.iflytek.speech.SpeechError;
import com.iflytek.ui.RecognizerDialog;
import com.iflytek.ui.RecognizerDialogListener;
import com.calvavex.aajizhang.R;
import com.calvavex.aajizhang.constant.Data;
import com.calvavex.aajizhang.constant.Sqlite;
import com.calvavex.aajizhang.util.TimeUtil;
import com.calvavex.aajizhang.wheelview.NumericWheelAdapter;
import com.calvavex.aajizhang.wheelview.OnWheelChangedListener;
import com.calvavex.aajizhang.wheelview.WheelView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements RecognizerDialogListener so that speech results for the description field arrive in
 * onResults.
 */
public class Zhuankuan extends Activity implements RecognizerDialogListener {
	
	private TextView theTitle,payerTitle,benifitorTitle,moneyTitle;
	private TextView dateText,payerText,benifitorText,showText;
	private EditText desText,takenText;
	private Button btnCancel,btnSave,btnDel,btnCurrency,keyboardFinish,btnSound;
	private ImageView currencyImg;
	private RelativeLayout dateBoard,payerBoard,benifitorBoard,moneyBoard;
	private ListView listview;
	/**
	 * type comes from the TYPE extra and selects the titles, the default payer set and which
	 * member picker opens; currencyType is an index passed to the Data currency helpers and is
	 * reloaded from the record by showCurrencyInfo.
	 */
	private int type = Data.BillItemType_PayInAdvance, currencyType;
	/**
	 * Kept in the "yyyy-MM-dd HH:mm:ss" shape; written to billCreationTime by saveData and
	 * replaced by the date picker's confirm button.
	 */
	private String nowTime = null;
	/**
	 * 0 while creating and 1 while editing; it decides whether the delete button appears, whether
	 * saveData inserts or modifies, and which MainActivity refresh flags are set on save.
	 */
	private int action = 0;
	private final int DIALOG_CANCEL = 0, DIALOG_DELETE = 1;
	/**
	 * Holds the open date picker, and onCreateDialog also stores its result here; the picker's
	 * wheel listeners and buttons act on the dialog through this field.
	 */
	private Dialog dialog;
	private LinearLayout keyboard;
	/**
	 * Set to 1 by startInput so the next grid key begins a new amount instead of appending to the
	 * old one; the first key or the amount field losing focus sets it back to 0.
	 */
	private int inputState = 0; //输入状态
	private RecognizerDialog iatDialog;
	private SharedPreferences mSharedPreferences;
	
	@Override
	protected void onCreate(Bundle b) {
		super.onCreate(b);
		setContentView(R.layout.zhuankuan_listbody);
		currencyType = 0;
		Intent intent = getIntent();
		// Defaults to the advance-payment type when the caller passes no TYPE extra.
		type = intent.getIntExtra("TYPE",Data.BillItemType_PayInAdvance);
		// A missing ACTION extra makes actionExtra.equals throw, and the catch turns that into create mode.
		try{
			String actionExtra = intent.getStringExtra("ACTION");
			if(actionExtra.equals("EDIT")){
				action = 1;
				this.initDataByModify();
			}
		}catch(Exception e){
			action = 0;
			this.initDataByCreate();
		}
		// The recognizer is built with the app id from resources and reports back to this activity
		// through the listener set on the next line.
		iatDialog = new RecognizerDialog(this, "appid=" + getString(R.string.app_id));

		iatDialog.setListener(this);
		mSharedPreferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		// Must follow the initData call, because view setup reads Data.currentRecord, nowTime and
		// action.
		createView();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Branches on resultCode, which the picker activities set to their type constant;
		// requestCode is not consulted. A null data Intent (user backed out) or bad JSON throws
		// inside the try and is swallowed, leaving the record unchanged.
		switch(resultCode){
		case Data.SINGLE_TYPE://修改保管人
			try{
				String memberJson = data.getStringExtra("Member");
				JSONArray jarr = new JSONArray(memberJson);
				// Only the first chosen index becomes the trustee (receiver).
				String idx = jarr.getString(0);
				Data.currentRecord.put("trusteeUserIndex", idx);
				this.calculate();
			}catch(Exception e){}
			break;
		case Data.MULTI_TYPE://修改转款人
			try{
				String memberJson = data.getStringExtra("Member");
				JSONArray jarr = new JSONArray(memberJson);
				// The whole chosen array replaces the payers, and calculate then splits the amount
				// over the new count.
				Data.currentRecord.put("paidUserIndexArr", jarr);
				this.calculate();
			}catch(Exception e){}
			break;
		case Data.SINGLE_TYPE2:
			try{
				String memberJson = data.getStringExtra("Member");
				JSONArray jarr = new JSONArray(memberJson);
				Data.currentRecord.put("paidUserIndexArr", jarr);
				this.calculate();
			}catch(Exception e){}
			break;
		case Data.CURRENCY_TYPE:
			// Only reloads currencyType and the icon; onResume, which runs after this callback,
			// re-renders the amount with the new symbol.
			this.showCurrencyInfo();
			break;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Re-renders the amount each time the activity returns to the foreground, for example
		// after a currency change.
		this.updateData();
	}
	
	private void initDataByCreate(){
		JSONObject mxJSON = new JSONObject();
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The creation time uses the current clock with seconds, the same shape the date picker
		// produces.
		nowTime = sdf.format(date);
		try {
			mxJSON.put("takeBillItemType", type);
			mxJSON.put("totalBillItemAmount", "0.00");
			mxJSON.put("v2totalBillItemAmount", "0.00");
			mxJSON.put("billCreationTime",nowTime);
			mxJSON.put("billDescription", "");
			mxJSON.put("billItemImagePath", "");
			mxJSON.put("currencyType", "0");
			mxJSON.put("trusteeUserIndex", "0");
			int size = Data.currentBill.getJSONArray("userInfoArr").length();
			// Advance payments start with every member as a payer, indexes 0..n-1; transfers start
			// with member 0 alone.
			if(type!=Data.BillItemType_PayInAdvance){
				size = 1;
			}
			JSONArray paidUserIndexArr = new JSONArray();
			for(int i=0;i<size;i++){
				paidUserIndexArr.put(i,i);
			}
			mxJSON.put("paidUserIndexArr", paidUserIndexArr);
			
			JSONArray billArr = Data.currentBill.getJSONArray("billItemArr");
			// Scans from the newest item backwards, and the first PayBack or Borrow item found
			// supplies currency, receiver and payers, so a new transfer starts like the latest
			// one.
			for (int i=billArr.length()-1;i>=0;i--){
				JSONObject theItem = billArr.getJSONObject(i);
				if(theItem.getInt("takeBillItemType")==Data.BillItemType_PayBack || theItem.getInt("takeBillItemType")==Data.BillItemType_Borrow ){
					mxJSON.put("currencyType", theItem.getString("currencyType"));
					mxJSON.put("trusteeUserIndex", theItem.getString("trusteeUserIndex"));
					mxJSON.put("paidUserIndexArr", theItem.getJSONArray("paidUserIndexArr"));
					break;
				}
			}

			// One zero string per payer keeps both amount arrays parallel to paidUserIndexArr
			// until calculate fills them.
			JSONArray paidUserPaidArr = new JSONArray();
			for(int i=0;i<mxJSON.getJSONArray("paidUserIndexArr").length();i++){
				paidUserPaidArr.put(i, "0.000000");
			}
			mxJSON.put("paidUserAmountArray", paidUserPaidArr);
			
			JSONArray v2paidUserPaidArr = new JSONArray();
			for(int i=0;i<mxJSON.getJSONArray("paidUserIndexArr").length();i++){
				v2paidUserPaidArr.put(i, "0.000000");
			}
			mxJSON.put("v2paidUserAmountArray", v2paidUserPaidArr);
			// Assigned only if none of the JSON calls above threw; on any failure
			// Data.currentRecord keeps whatever it held before.
			Data.currentRecord = mxJSON;
		} catch (Exception e) {}
	}
	
	private void initDataByModify(){
		try {
			int idx = Data.currentRecordIDX;
			// The round trip through toString yields a separate object, so edits do not touch the
			// bill's item until Sqlite.modifyRecord is called.
			Data.currentRecord = new JSONObject(Data.currentBill.getJSONArray("billItemArr").getJSONObject(idx).toString());
			this.nowTime = this.getField("billCreationTime");
		} catch (Exception e) {}
		try {
			// A record without currencyType makes getString throw, and the catch adds the default
			// "0".
			Data.currentRecord.getString("currencyType");
		} catch (Exception e) {
			try {
				Data.currentRecord.put("currencyType", "0");
			} catch (Exception e1) {
			}
		}
	}
	
	private void createView(){
		// The grid's digit buffer starts empty even when editing; the first key after startInput
		// replaces the shown amount either way.
		sBuffer = new StringBuffer();
		keyboard = (LinearLayout)findViewById(R.id.selfKeyboard);
		keyboardFinish = (Button) findViewById(R.id.keyboardFinish);
		// The finish key hides the grid with a 200 ms fade and restores the amount board's normal
		// background.
		keyboardFinish.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						moneyBoard.setBackgroundResource(R.drawable.record_bg);
						AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
						animation.setDuration(200);
						keyboard.setAnimation(animation);
						keyboard.setVisibility(View.GONE);
					}
				}
			);
		//创建消费细节页
		View list_header = (LayoutInflater.from(this)).inflate(R.layout.record_listheader, null);
		View list_footer = (LayoutInflater.from(this)).inflate(R.layout.record_listfooter, null);
		theTitle = (TextView)findViewById(R.id.theTitle);
		payerTitle = (TextView)list_header.findViewById(R.id.record_payerTitle);
		benifitorTitle = (TextView)list_header.findViewById(R.id.record_benifitorTitle);
		moneyTitle = (TextView)findViewById(R.id.moneyTitle);
		
		// Titles depend on the item type; any other type keeps the layout's default texts.
		switch(type){
			case Data.BillItemType_PayBack:case Data.BillItemType_Borrow://转款
				theTitle.setText("转 款");
				payerTitle.setText("付款人");
				benifitorTitle.setText("收款人");
				break;
			case Data.BillItemType_PayInAdvance://预付经费(活动)
				theTitle.setText("预付活动经费");
				payerTitle.setText("付款人");
				benifitorTitle.setText("保管人");
				break;
		}
		
		
		btnCurrency = (Button)findViewById(R.id.btn_Currency);
		btnCurrency.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Here and in the other handlers, controls act only when
				// Sqlite.getReadOnlySateByBID returns true for the current bill; when it returns
				// false, Save is hidden and these taps do nothing. The currency picker uses
				// request code 3.
				if(Sqlite.getReadOnlySateByBID(Data.currentZhangdanId)){
					Intent i = new Intent(Zhuankuan.this,SelectCurrency.class);
					startActivityForResult(i, 3);
				}
			}
		});
		currencyImg = (ImageView)findViewById(R.id.realCurrency);
		this.showCurrencyInfo();
		
		btnCancel = (Button)findViewById(R.id.record_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				if(!Sqlite.getReadOnlySateByBID(Data.currentZhangdanId)){
					Zhuankuan.this.exitWithAnimation();
				}else{
					// A display equal to the currency symbol plus "0.00" means nothing was
					// entered, so the page closes without asking; any other amount asks first
					// through DIALOG_CANCEL.
					String feeSTR = showText.getText().toString();
					if(feeSTR.equals(Data.getCurrencySymbol(currencyType)+"0.00")){
						Zhuankuan.this.exitWithAnimation();
					}else{
						showDialog(DIALOG_CANCEL);
					}
				}
			}
		});
		
		btnSave = (Button)findViewById(R.id.record_save);
		if(!Sqlite.getReadOnlySateByBID(Data.currentZhangdanId)){
			btnSave.setVisibility(View.GONE);
		}
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// For transfer types, equal payer and receiver names show a toast and break;
				// otherwise control falls through into the default branch, whose amount check
				// every type shares.
				switch(type){
					case Data.BillItemType_PayBack:case Data.BillItemType_Borrow://转款
						String payerName = payerText.getText().toString();
						String receiverName = benifitorText.getText().toString();
						if(payerName.equals(receiverName)){
							Toast.makeText(Zhuankuan.this, "付款人和收款人不能为同一个人~", Toast.LENGTH_SHORT).show();
							break;
						}
					default:
						String feeSTR = takenText.getText().toString();
						if(feeSTR.equals("")){
							Toast.makeText(Zhuankuan.this, "亲，请先填写金额哦~", Toast.LENGTH_SHORT).show();
						}else{
							double tfee = Double.parseDouble(feeSTR);
							// Amounts within 1e-4 of zero count as empty, so "0" or "0.00" is
							// rejected just like a blank field.
							if(Math.abs(tfee-0)<1e-4){
								Toast.makeText(Zhuankuan.this, "亲，请先填写金额哦~", Toast.LENGTH_SHORT).show();
							}else{
								Zhuankuan.this.saveData();
								// A new item sets MainActivity's reset and restart-refresh flags,
								// while an edit sets only justRefresh.
								if(action != 1){//新增
									MainActivity.resetFlag = true;
									MainActivity.restartRefresh = true;
								}else{
									MainActivity.justRefresh = true;
								}
								Zhuankuan.this.exitWithAnimation();
							}
						}
				}
			}
		});
		
		this.listview = (ListView)findViewById(R.id.record_mingxilist);
		// Header and footer are added as non-selectable rows and the adapter is null, so the list
		// shows only these two views.
		this.listview.addHeaderView(list_header, null, false);
		this.listview.addFooterView(list_footer, null, false);
		this.listview.setAdapter(null);
		
		this.btnDel = (Button) list_footer.findViewById(R.id.record_btnDel);
		// Delete appears only when editing an existing item in a bill for which the Sqlite check
		// returns true.
		if(action==1 && Sqlite.getReadOnlySateByBID(Data.currentZhangdanId)){
			this.btnDel.setVisibility(View.VISIBLE);
			this.btnDel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Zhuankuan.this.showDialog(DIALOG_DELETE);
				}
			});
		}
		
		// Must run before calculate at the end of this method, because it looks up takenText,
		// showText and moneyBoard, which calculate and showMoney use.
		this.bindInputEvent();
		
		this.dateText = (TextView)list_header.findViewById(R.id.record_date);
		String weekOfDay="";
		try {
			// The weekday comes from the first ten characters of nowTime, the date part; if
			// TimeUtil throws, the label shows only the time.
			weekOfDay = TimeUtil.getWeekOfDate(nowTime.substring(0,10));
		} catch (Exception e1) {}
		this.dateText.setText(nowTime+" "+weekOfDay);
		this.dateText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(Sqlite.getReadOnlySateByBID(Data.currentZhangdanId)){
					Zhuankuan.this.showDateTimePicker();
				}
			}
		});
		this.dateBoard = (RelativeLayout)list_header.findViewById(R.id.record_layout_date);
		this.dateBoard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(Sqlite.getReadOnlySateByBID(Data.currentZhangdanId)){
					Zhuankuan.this.showDateTimePicker();
				}
			}
		});
		
		this.payerText = (TextView)list_header.findViewById(R.id.record_payer);
		this.payerBoard = (RelativeLayout)list_header.findViewById(R.id.record_layout_payer);
		this.payerBoard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(Sqlite.getReadOnlySateByBID(Data.currentZhangdanId)){
					Intent intent = new Intent(Zhuankuan.this,SelectMember.class);
					// Advance payments open a multi-select picker with request code 1; transfers
					// open a single-select picker (SINGLE_TYPE2) with request code 2. Either
					// result is routed by its resultCode in onActivityResult.
					if(type == Data.BillItemType_PayInAdvance){
						intent.putExtra("TYPE",Data.MULTI_TYPE);
						startActivityForResult(intent,1);
					}else{
						intent.putExtra("TYPE",Data.SINGLE_TYPE2);
						startActivityForResult(intent,2);
					}
				}
			}
		});
		
		this.benifitorText = (TextView)list_header.findViewById(R.id.record_benifitor);
		this.benifitorBoard = (RelativeLayout)list_header.findViewById(R.id.record_layout_benifitor);
		this.benifitorBoard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(Sqlite.getReadOnlySateByBID(Data.currentZhangdanId)){
					Intent intent = new Intent(Zhuankuan.this,SelectMember.class);
					// The receiver or trustee is always a single choice, request code 0, and the
					// result lands in the SINGLE_TYPE case.
					intent.putExtra("TYPE",Data.SINGLE_TYPE);
					startActivityForResult(intent,0);
				}
			}
		});
		
		
		this.desText = (EditText)list_footer.findViewById(R.id.record_description);
		// Loads the stored description, or "" when the record has none, and puts the cursor at its
		// end.
		this.desText.setText(this.getField("billDescription"));
		Editable b = desText.getText();
		desText.setSelection(b.length());
		desText.setCursorVisible(true);
		desText.setOnFocusChangeListener(
			new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// Focusing the description hides the digit grid at once, so it does not cover
					// the text field.
					moneyBoard.setBackgroundResource(R.drawable.record_bg);
					keyboard.setVisibility(View.GONE);
				}
			}
		);
		//语音输入
		btnSound = (Button)findViewById(R.id.btnSound);
		btnSound.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Zhuankuan.this.showIatDialog();
				}
			}
		);
		
		// Runs last, once payerText, benifitorText and takenText exist, to fill in the names and
		// the initial split.
		this.calculate();
	}
	
	@Override  
	protected Dialog onCreateDialog(int id) {  
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		// DIALOG_CANCEL only confirms leaving; DIALOG_DELETE sets MainActivity's restart flags,
		// removes the item through Sqlite.deleteOneRecord and closes the page.
		switch(id){
			case DIALOG_CANCEL:
				b.setTitle("您确定放弃本次操作？");
				b.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				b.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Zhuankuan.this.exitWithAnimation();
					}
				});
				break;
			case DIALOG_DELETE:
				b.setTitle("您确定要删除本条记录？");
				b.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				b.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MainActivity.restartRefresh = true;
						MainActivity.restartFlag = 989;
						Sqlite.deleteOneRecord();
						Zhuankuan.this.exitWithAnimation();
					}
				});
		}
		dialog = b.create();
		return dialog;  
	}  
	
	/**
	 * Fills the payer and receiver labels from the member indexes and splits the typed amount
	 * equally among the payers, writing both per-person arrays into the record. Any exception
	 * stops it at that point and is swallowed.
	 */
	private void calculate(){
		try{
			JSONArray jarr = Data.currentRecord.getJSONArray("paidUserIndexArr");
			String payerIdx = jarr.getString(0);
			String tmpName = Data.currentBill.getJSONArray("userInfoArr").getJSONObject(Integer.parseInt(payerIdx)).getString("userName");
			// With more than one payer the label reads the first payer's name followed by 等, the
			// count and 人.
			if(jarr.length()>1){
				this.payerText.setText(tmpName+"等"+Integer.toString(jarr.length())+"人");
			}else{
				this.payerText.setText(tmpName);
			}
			String tSTR = this.takenText.getText().toString();
			// An empty amount counts as 0, so every share becomes "0.0".
			if(tSTR.equals(""))tSTR = "0";
			Double total = Double.parseDouble(tSTR);
			Double num = 0.0 + jarr.length();
			JSONArray payArr = new JSONArray();  //paidUserAmountArray  转换到人民币的总额
			JSONArray v2payArr = new JSONArray();  //v2paidUserAmountArray  真实货币的总额
			for(int i=0;i<jarr.length();i++){
				// Example: 100 over 3 payers gives each share 33.333333333333336 in
				// v2paidUserAmountArray, and that value times Data.getCurrencyRate(currencyType)
				// in paidUserAmountArray.
				Double each = total / num;
				v2payArr.put(Double.toString(each));
				payArr.put(Double.toString(each * Data.getCurrencyRate(currencyType)));
			}
			Data.currentRecord.put("paidUserAmountArray", payArr);
			Data.currentRecord.put("v2paidUserAmountArray", v2payArr);
			String trusteeIdx = Data.currentRecord.getString("trusteeUserIndex");
			// The receiver's name is looked up by the stored trustee index in the bill's member
			// list.
			this.benifitorText.setText(Data.currentBill.getJSONArray("userInfoArr").getJSONObject(Integer.parseInt(trusteeIdx)).getString("userName"));
		}catch(Exception e){}
	}
	
	private void saveData(){
		String money = takenText.getText().toString();
		// A whole number gets ".00", so "12" is stored as "12.00", while "12.5" is stored
		// unchanged.
		if(money.indexOf(".")<0) money+=".00";
		this.modifyField("v2totalBillItemAmount", money);//保存真实货币
		// The converted total is the typed amount times the rate for currencyType, stored as
		// Double.toString text.
		this.modifyField("totalBillItemAmount", Double.toString(Double.parseDouble(money) * Data.getCurrencyRate(currencyType)));//保存为人民币
		this.modifyField("billCreationTime", nowTime);
		String des = desText.getText().toString();
		this.modifyField("billDescription", des);
		// Re-runs the split after the total is set, so the per-person arrays match the saved
		// amount before the record goes to Sqlite.
		this.calculate();
		if(action==0){
			Sqlite.createNewRecord();
		}else{
			Sqlite.modifyRecord();
		}
	}
	
	private String getChar(String strOriginal,int start){
		// Returns the one-character string at start; start must lie inside the string.
		return strOriginal.substring(start, start+1);
	}
	
	/**
	 * Formats takenText's text for showText with thousands separators and two decimals, then
	 * shrinks the font for long values.
	 */
	private void showMoney(){
		String now = takenText.getText().toString();
		String finalstr = "";
		if(now.equals("")) now = "0";
		int flag = 0;
		for(int i=0;i<now.length();i++){
			String nowchar = this.getChar(now, i);
			if(nowchar.equals(".")) flag++;
		}
		// A second dot can only be the last character, because the grid appends one character at a
		// time, so dropping one character removes it.
		if(flag>1) now = now.substring(0, now.length()-1);
		finalstr = now;
		// No dot gives ".00", and a trailing dot gets "00", so "5." becomes "5.00".
		if(flag==0) finalstr = now + ".00";
		if(flag==1){
			String lastChar = this.getChar(finalstr, finalstr.length()-1);
			if(lastChar.equals(".")) finalstr = now + "00";
		}
		// Walks the integer digits right to left, adding a comma before every third one except at
		// the front. Example: "1234.5" builds "4", "34", ",234", "1,234", then appends ".5".
		int k=0,firstDot = finalstr.indexOf(".");
		String num="",nowChar="";
		for(int i=firstDot-1;i>=0;i--){
			k++;
			nowChar = this.getChar(finalstr, i);
			num = nowChar + num;
			if(k==3){
				k=0;
				if(i!=0) num = ","+num;
			}
		}
		finalstr = num + finalstr.substring(firstDot, finalstr.length());
		//兼容bug
		if(finalstr.indexOf(".")==finalstr.length()-2){
			finalstr = finalstr + "0";
		}
		showText.setText(Data.getCurrencySymbol(currencyType)+finalstr);
		
		int fsize = 33;
		if(finalstr.length() > 10){
			// Past ten characters the size drops: "1,234,567.00" has 12, 2 to the power 2/3 is
			// about 1.59, truncated to 1, times 4 gives 4, so size 29.
			fsize = fsize - (int)Math.pow(((double)(finalstr.length()-10)),(double)(2.0f/3.0f))*4;
		}
		this.showText.setTextSize(fsize);
	}
	
	private void startInput(){
		// Focuses takenText and hides the system keyboard so that input comes only from the digit
		// grid.
		this.takenText.setFocusable(true);
		this.takenText.requestFocus();
		inputState = 1;
		//隐藏系统键盘
		InputMethodManager in = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		in.hideSoftInputFromWindow(this.takenText.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		//显示自定义键盘
		moneyBoard.setBackgroundResource(R.drawable.input_red_bg_big);
		opensoftkeyboard(takenText);
		// Fades the grid in over 200 ms only if it is hidden, so repeated taps do not restart the
		// animation.
		if(keyboard.getVisibility()==View.GONE){
			AlphaAnimation animation=new AlphaAnimation(0.0f,1.0f);
			animation.setDuration(200);
			keyboard.setAnimation(animation);
			keyboard.setVisibility(View.VISIBLE);
		}
	}
	
	private void bindInputEvent(){
		this.moneyBoard = (RelativeLayout)findViewById(R.id.record_moneyboard);
		this.showText = (TextView)findViewById(R.id.record_showmoney);
		this.takenText = (EditText)findViewById(R.id.record_money);
		
		//填入原来的值
		if(action==1){
			// When editing, whole amounts are shown without decimals: "25.00" becomes "25", while
			// "25.50" stays as is.
			String value = this.getField("v2totalBillItemAmount");
			Double amount = Double.parseDouble(value);
			int realInt = (int)Math.round(amount);
			if(Math.abs(amount - realInt)<1e-5){
				value = Integer.toString(realInt);
			}
			this.takenText.setText(value);
			Editable b = this.takenText.getText();
			this.takenText.setSelection(b.length());
		}
		
		TextPaint tp = showText.getPaint(); 
		tp.setFakeBoldText(true);
		// Renders the initial amount before any listener is attached.
		this.showMoney();
		
		moneyBoard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(Sqlite.getReadOnlySateByBID(Data.currentZhangdanId)){
					Zhuankuan.this.startInput();
				}
			}
		});
		
		showText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(Sqlite.getReadOnlySateByBID(Data.currentZhangdanId)){
					Zhuankuan.this.startInput();
				}
			}
		});
		
		// Every change to takenText, whether from the grid or from setText, re-renders the
		// formatted display.
		takenText.addTextChangedListener(new TextWatcher() {  
			@Override  
			public void onTextChanged(CharSequence s, int start, int before,int count) {}  
			@Override  
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				Zhuankuan.this.showMoney();
			}  
		});
		
		takenText.setOnFocusChangeListener(
			new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// Losing focus ends the fresh-input state and restores the board's normal
					// background.
					if(!hasFocus){
						inputState = 0;
						moneyBoard.setBackgroundResource(R.drawable.record_bg);
					}
				}
			}
		);
	}
	
	private void showDateTimePicker(){
			Calendar calendar = Calendar.getInstance();
			// When the label is empty, the calendar stays at now; otherwise parsing with
			// "yyyy-MM-dd HH:mm" reads only the leading part of the label and ignores the seconds
			// and weekday after it. A parse failure also leaves now.
			if(this.dateText.getText().toString().equals("")){
			}else{
				try{
					Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(dateText.getText().toString());
					calendar.setTime(date);
				}catch(Exception e){}
			}
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH);
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			int minute = calendar.get(Calendar.MINUTE);
			
			String months_big[] = { "1", "3", "5", "7", "8", "10", "12" };
			String months_little[] = { "4", "6", "9", "11" };
			final List<String> list_big = Arrays.asList(months_big);
			final List<String> list_little = Arrays.asList(months_little);
			
			// Calendar months are zero-based, hence month + 1; this string is not zero-padded.
			String now_date = Integer.toString(year) + "-" + Integer.toString(month + 1) + "-" + Integer.toString(day);
			
			dialog = new Dialog(this, R.style.dialog);
			try{
				dialog.setTitle("请选择记录时间　　　　" + TimeUtil.getWeekOfDate(now_date));
			}catch(Exception e1){}
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);        
			View view = inflater.inflate(R.layout.time_layout, null);
			final WheelView wv_year = (WheelView) view.findViewById(R.id.year);
			wv_year.setAdapter(new NumericWheelAdapter(Data.START_YEAR, Data.END_YEAR));// 设置"年"的显示数据
			wv_year.setCyclic(true);// 可循环滚动
			wv_year.setLabel("年");// 添加文字
			// Wheel positions are offsets from Data.START_YEAR, so the year shown is the current
			// item plus START_YEAR.
			wv_year.setCurrentItem(year - Data.START_YEAR);// 初始化时显示的数据
			final WheelView wv_month = (WheelView) view.findViewById(R.id.month);
			wv_month.setAdapter(new NumericWheelAdapter(1, 12));
			wv_month.setCyclic(true);
			wv_month.setLabel("月");
			wv_month.setCurrentItem(month);
			final WheelView wv_day = (WheelView) view.findViewById(R.id.day);
			wv_day.setCyclic(true);
			// 判断大小月及是否闰年,用来确定"日"的数据
			if (list_big.contains(String.valueOf(month + 1))) {
				wv_day.setAdapter(new NumericWheelAdapter(1, 31));
			} else if (list_little.contains(String.valueOf(month + 1))) {
				wv_day.setAdapter(new NumericWheelAdapter(1, 30));
			} else {
				// 闰年
				if ((year % 4 == 0 && year % 100 != 0) || year % 400 == 0)
					wv_day.setAdapter(new NumericWheelAdapter(1, 29));
				else
					wv_day.setAdapter(new NumericWheelAdapter(1, 28));
			}
			wv_day.setLabel("日");
			wv_day.setCurrentItem(day - 1);
			
			final WheelView wv_hours = (WheelView) view.findViewById(R.id.hour);
			wv_hours.setAdapter(new NumericWheelAdapter(0, 23));
			wv_hours.setCyclic(true);
			wv_hours.setCurrentItem(hour);
			
			final WheelView wv_mins = (WheelView) view.findViewById(R.id.mins);
			wv_mins.setAdapter(new NumericWheelAdapter(0, 59, "%02d"));
			wv_mins.setCyclic(true);
			wv_mins.setCurrentItem(minute);
			
			// 添加"年"监听
			OnWheelChangedListener wheelListener_year = new OnWheelChangedListener() {
				@Override
				public void onChanged(WheelView wheel, int oldValue, int newValue) {
					// A year change re-checks February's length, since the leap rule depends on
					// the year.
					int year_num = newValue + Data.START_YEAR;
					// 判断大小月及是否闰年,用来确定"日"的数据
					if (list_big.contains(String.valueOf(wv_month.getCurrentItem() + 1))) {
						wv_day.setAdapter(new NumericWheelAdapter(1, 31));
					}else if (list_little.contains(String.valueOf(wv_month.getCurrentItem() + 1))) {
						wv_day.setAdapter(new NumericWheelAdapter(1, 30));
					} else {
						if (((year_num % 4 == 0) && (year_num % 100 != 0)) || (year_num % 400 == 0))
							wv_day.setAdapter(new NumericWheelAdapter(1, 29));
						else
							wv_day.setAdapter(new NumericWheelAdapter(1, 28));
					}
					
					DecimalFormat decimal = new DecimalFormat("00");//解决天数3位数
					// Pads month and day to two digits, so month 3 and day 7 become "03" and "07",
					// giving a yyyy-MM-dd string for the weekday in the title.
					String finaldate = (wv_year.getCurrentItem() + Data.START_YEAR) + "-" + decimal.format((wv_month.getCurrentItem() + 1)) + "-" + decimal.format((wv_day.getCurrentItem() + 1));
					try{
						dialog.setTitle("请选择记录时间　　　　" + TimeUtil.getWeekOfDate(finaldate));
					}catch(Exception e1){}
					
				}
			};
			
			// 添加"月"监听
			OnWheelChangedListener wheelListener_month = new OnWheelChangedListener() {
				@Override
				public void onChanged(WheelView wheel, int oldValue, int newValue) {
					// Month positions are zero-based, so position 1 means month 2 and takes the
					// February branch.
					int month_num = newValue + 1;
					// 判断大小月及是否闰年,用来确定"日"的数据
					if (list_big.contains(String.valueOf(month_num))) {
						wv_day.setAdapter(new NumericWheelAdapter(1, 31));
					} else if (list_little.contains(String.valueOf(month_num))) {
						wv_day.setAdapter(new NumericWheelAdapter(1, 30));
					} else {
						if (((wv_year.getCurrentItem() + Data.START_YEAR) % 4 == 0 && (wv_year.getCurrentItem() + Data.START_YEAR) % 100 != 0)
								|| (wv_year.getCurrentItem() + Data.START_YEAR) % 400 == 0)
							wv_day.setAdapter(new NumericWheelAdapter(1, 29));
						else
							wv_day.setAdapter(new NumericWheelAdapter(1, 28));
					}
					
					DecimalFormat decimal = new DecimalFormat("00");//解决天数3位数
					String finaldate = (wv_year.getCurrentItem() + Data.START_YEAR) + "-" + decimal.format((wv_month.getCurrentItem() + 1)) + "-" + decimal.format((wv_day.getCurrentItem() + 1));
					try{
						dialog.setTitle("请选择记录时间　　　　" + TimeUtil.getWeekOfDate(finaldate));
					}catch(Exception e1){}
				}
			};
			
			//添加"日"监听
			OnWheelChangedListener wheelListener_day = new OnWheelChangedListener() {
				@Override
				public void onChanged(WheelView wheel, int oldValue, int newValue) {
					DecimalFormat decimal = new DecimalFormat("00");//解决天数3位数
					String finaldate = (wv_year.getCurrentItem() + Data.START_YEAR) + "-" + decimal.format((wv_month.getCurrentItem() + 1)) + "-" + decimal.format((wv_day.getCurrentItem() + 1));
					try{
						dialog.setTitle("请选择记录时间　　　　" + TimeUtil.getWeekOfDate(finaldate));
					}catch(Exception e1){}
				}
			};
	
			// Only the year, month and day wheels get listeners, since only they affect the day
			// count and the weekday in the title.
			wv_year.addChangingListener(wheelListener_year);
			wv_month.addChangingListener(wheelListener_month);
			wv_day.addChangingListener(wheelListener_day);
			
			//设置各组件大小  
			int textSize = 20;  
			// Writes the TEXT_SIZE field on each wheel directly so that all five wheels use the
			// same size.
			wv_day.TEXT_SIZE = textSize;  
			wv_hours.TEXT_SIZE = textSize;  
			wv_mins.TEXT_SIZE = textSize;  
			wv_month.TEXT_SIZE = textSize;  
			wv_year.TEXT_SIZE = textSize;  
			
			Button btn_sure = (Button) view.findViewById(R.id.btn_datetime_sure);
			Button btn_cancel = (Button) view.findViewById(R.id.btn_datetime_cancel);
			
			// 确定
			btn_sure.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					DecimalFormat decimal = new DecimalFormat("00");//解决天数3位数
					// Builds "yyyy-MM-dd HH:mm" from the wheels, with hours and minutes padded to
					// two digits.
					String finaldate = (wv_year.getCurrentItem() + Data.START_YEAR) + "-" + decimal.format((wv_month.getCurrentItem() + 1)) + "-" + decimal.format((wv_day.getCurrentItem() + 1)) + " "
							+ decimal.format(wv_hours.getCurrentItem()) + ":" + decimal.format(wv_mins.getCurrentItem());
					
					String weekOfDay = "";
					try{
						weekOfDay = TimeUtil.getWeekOfDate(finaldate.substring(0, 10));
					}catch(Exception e1){}
					
					//当前秒
			        SimpleDateFormat df = new SimpleDateFormat(":ss");  
			        // Seconds come from the current clock, so nowTime keeps the yyyy-MM-dd
			        // HH:mm:ss shape stored in billCreationTime.
			        String second = df.format(new Date());
					finaldate = finaldate + second;
					
					dateText.setText(finaldate + " " + weekOfDay);
					Zhuankuan.this.nowTime = finaldate;
					dialog.dismiss();
				}
			});
			
			// 取消
			btn_cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
				}
			});
			dialog.setContentView(view);
			dialog.show();
	}
		
	private String getField(String field){
		// Returns "" when the field is missing or cannot be read as a string, so callers never
		// receive null.
		String res = "";
		try {
			res = Data.currentRecord.getString(field);
		} catch (Exception e){};
		return res;
	}
	
	private void modifyField(String field,String value){
		try {
			// A failed put is swallowed, and the record keeps its earlier value.
			Data.currentRecord.put(field,value);
		} catch (Exception e) {}
	}
	
	private GridView gridView;

	/**
	 * Grid positions follow this order, and onItemClick maps positions to characters by it, so
	 * reordering the labels changes what each key types.
	 */
	String[] itemText = {"1","2","3","4","5","←","6","7","8","9","0","."};
	StringBuffer sBuffer;
	/**
	 * Called on every startInput; each call sets a fresh adapter and click listener on the grid.
	 */
	public void opensoftkeyboard(final EditText editText) {
		gridView = (GridView) findViewById(R.id.gridview_softkeyboard);
		gridView.setAdapter(getMenuAdapter(itemText));

		gridView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
				// Positions 0 to 4 carry labels 1 to 5 and append position + 1; positions 6 to 9
				// carry labels 6 to 9 and append the position itself; 5 is backspace, 10 is zero
				// and 11 is the dot.
				switch (arg2) {
				case 5:// 🔙
					if (sBuffer.length()>0) {
						sBuffer.deleteCharAt(sBuffer.length()-1);
					}
					break;
				case 10:// 0
					sBuffer.append("0");
					break;
				case 11:// .
					// A dot typed first becomes "0.".
					if (sBuffer.length()==0) {
						sBuffer.append("0");
					}
					sBuffer.append(".");
					break;
				case 12:// 🔽  隐藏键盘
					AlphaAnimation animation=new AlphaAnimation(1.0f,0.0f);
					animation.setDuration(500);
					gridView.setAnimation(animation);
					gridView.setVisibility(View.INVISIBLE);
					break;
				default:
					if (arg2 <= 4)// 1-5
					{
						sBuffer.append(arg2 + 1);
					} else {// 6-9
						sBuffer.append(arg2);
					}

					break;
				}
				// The first key after startInput keeps only what it just added: a dot yields "0.",
				// and anything else keeps just the last character. On an empty buffer the delete
				// throws, the catch swallows it and the buffer stays as it is.
				if(Zhuankuan.this.inputState==1){
					Zhuankuan.this.inputState = 0;
					if(sBuffer.toString().endsWith(".")){
						sBuffer.delete(0, sBuffer.length());
						sBuffer.append("0.");
					}else{
						try{
							sBuffer.delete(0, sBuffer.length()-1);
						}catch(Exception e){}
					}
				}else{
					// Allows two decimals: "12.345" has its dot at 2 with length 6, so the last
					// digit is dropped to give "12.34". A second dot at the end is removed as
					// well.
					int pos = sBuffer.indexOf(".");
					if(pos>=0 && sBuffer.length()-pos>=4){
						sBuffer.deleteCharAt(sBuffer.length()-1);
					}
					if(pos!=(sBuffer.length()-1) && sBuffer.toString().endsWith(".")){
						sBuffer.deleteCharAt(sBuffer.length()-1);
					}
				}
				// Pushing the buffer into the EditText fires the text watcher, which refreshes the
				// formatted display.
				editText.setText(sBuffer);
				editText.setSelection(sBuffer.length());
			}
		});
	}
	
	private ListAdapter getMenuAdapter(String[] menuKeyName) {
		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		for(int i = 0; i < menuKeyName.length; i++) {  
			HashMap<String, Object> map = new HashMap<String, Object>();   
			map.put("itemText", menuKeyName[i]);
			data.add(map);  
		}  
		return new SimpleAdapter(this, data,  
				R.layout.softkeyboard_item_menu,  
				new String[] { "itemText"},
				new int[] { R.id.item_text_softkeyboard});
	} 
	
	public void onClick(View v) {
	}
	
	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Back closes at once when the Sqlite check returns false or no amount was entered;
		// otherwise it asks through DIALOG_CANCEL and consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(!Sqlite.getReadOnlySateByBID(Data.currentZhangdanId)){
				this.exitWithAnimation();
				return true;
			}
			String feeSTR = showText.getText().toString();
			if(feeSTR.equals(Data.getCurrencySymbol(currencyType)+"0.00")){
				this.exitWithAnimation();
			}else{
				this.showDialog(DIALOG_CANCEL);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onEnd(SpeechError error) {
	}

	@Override
	public void onResults(ArrayList<RecognizerResult> results, boolean isLast) {
		// Joins the texts of this batch of results and appends them to the description, with the
		// cursor moved to the end.
		StringBuilder builder = new StringBuilder();
		for (RecognizerResult recognizerResult : results) {
			builder.append(recognizerResult.text);
		}
		desText.append(builder);
		desText.setSelection(desText.length());
	}
	
	public void showIatDialog() {
		// Engine and sample rate come from shared preferences, falling back to default values in
		// resources.
		String engine = mSharedPreferences.getString(getString(R.string.preference_key_iat_engine),getString(R.string.preference_default_iat_engine));
		String area = "";
		if (TextUtils.isEmpty(area)) {
			area = "";
		} else {
			area = area + ",";
		}
		iatDialog.setEngine(engine, area, null);
		String rate = mSharedPreferences.getString(getString(R.string.preference_key_iat_rate),getString(R.string.preference_default_iat_rate));
		// A stored rate outside these four values leaves the dialog's sample rate as it was.
		if (rate.equals("rate8k")) {
			iatDialog.setSampleRate(SpeechConfig.RATE.rate8k);
		} else if (rate.equals("rate11k")) {
			iatDialog.setSampleRate(SpeechConfig.RATE.rate11k);
		} else if (rate.equals("rate16k")) {
			iatDialog.setSampleRate(SpeechConfig.RATE.rate16k);
		} else if (rate.equals("rate22k")) {
			iatDialog.setSampleRate(SpeechConfig.RATE.rate22k);
		}
		// Clears the description before dictation, so recognized text replaces it instead of being
		// added to it.
		this.desText.setText(null);
		iatDialog.show();
	}
	
	private void updateData(){
		// Only re-renders the amount, which also brings in any new currency symbol.
		this.showMoney();
	}
	
	private void exitWithAnimation(){
		finish();// 关闭activity
		// Replaces the default exit transition with the top2bottom animation and no enter
		// animation.
		overridePendingTransition(0, R.anim.top2bottom);// 关闭动画
	}
	
	private void showCurrencyInfo(){
		try{
			// If reading or parsing fails, currencyType keeps its previous value and the icon is
			// not changed.
			this.currencyType = Integer.parseInt(Data.currentRecord.getString("currencyType"));
			this.currencyImg.setImageResource(Data.getCurrencyIcon(this.currencyType));
		}catch(Exception e){}
		
		// The money caption names the current currency; other types keep the layout's default
		// text.
		switch(type){
			case Data.BillItemType_PayBack:case Data.BillItemType_Borrow:
				moneyTitle.setText("转款金额:"+Data.getCurrencyName(this.currencyType));
				break;
			case Data.BillItemType_PayInAdvance:
				moneyTitle.setText("总计预付:"+Data.getCurrencyName(this.currencyType));
				break;
		}
	}
	
}
