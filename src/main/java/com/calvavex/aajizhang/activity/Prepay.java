/*
 * An Android screen for recording a new prepaid-funds item ("预付") in the current bill, or for
 * editing one that already exists. All of its state lives in the shared JSON object
 * Data.currentRecord. onCreate either builds that object from defaults or copies it from the bill,
 * and only then creates the list adapter and the views. The amount is typed on a custom grid
 * keypad into takenText. A TextWatcher reformats the big display through showMoney and, through
 * doJunfen, splits the total evenly over the payers. Picker activities for payers, trustee and
 * currency report back through onActivityResult, and saving writes the record through Sqlite.
 */
package com.calvavex.aajizhang.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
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
import android.view.animation.Animation;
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
import com.calvavex.aajizhang.adapter.XiaofeiMingxiAdapter;
import com.calvavex.aajizhang.constant.Data;
import com.calvavex.aajizhang.constant.Sqlite;
import com.calvavex.aajizhang.util.TimeUtil;
import com.calvavex.aajizhang.wheelview.NumericWheelAdapter;
import com.calvavex.aajizhang.wheelview.OnWheelChangedListener;
import com.calvavex.aajizhang.wheelview.WheelView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the recognizer listener, so speech results arrive in onResults and are appended to
 * the description field.
 */
public class Prepay extends Activity implements RecognizerDialogListener {
	private SharedPreferences mSharedPreferences;
	/**
	 * 数据
	 */
	private String nowTime = null;// 当前时间
	
	/**
	 * onCreate sets this once. It decides whether saveData creates or modifies a record, whether
	 * the delete button is offered, and whether bindInputEvent preloads the stored amount.
	 */
	private int action = 0;// 0:记录新支出 1:编辑旧支出
	private final int DIALOG_CANCEL = 0;
	private final int DIALOG_DELETE = 1;
	/**
	 * startInput sets this to 1 so that the next keypad press replaces the whole buffer instead of
	 * appending to it. It goes back to 0 after that press or when the amount field loses focus.
	 */
	private int inputState = 0;// 0:无 1:清空

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zhuankuan_listbody);// 与专款共用layout
		// 初始化数据
		Intent intent = getIntent();
		// A missing ACTION extra makes getStringExtra return null, and calling equals on it
		// throws. The catch then switches to create mode and builds a fresh record.
		try {
			if (intent.getStringExtra("ACTION").equals("EDIT")) {
				action = 1;
				initDataByModify();
			}
		} catch (Exception e1) {
			action = 0;
			initDataByCreate();
		}
		/**
		 * 创建明细ListAdapter对象
		 */
		this.listitems = new ArrayList<Map<String, String>>();
		// listitems must exist before this call. The call also fills names and values, which
		// calculate reads from createView.
		prepareForAdapter();
		// The adapter holds the same listitems list. The prepare methods and doJunfen clear and
		// refill that list in place, then call notifyDataSetChanged.
		adapter = new XiaofeiMingxiAdapter(this, listitems, action, "预付");
		/**
		 * 语音
		 */
		iatDialog = new RecognizerDialog(this, "appid="
				+ getString(R.string.app_id));
		// Recognition results come back to this activity's onResults.
		iatDialog.setListener(this);
		mSharedPreferences = getSharedPreferences(getPackageName(),
				Activity.MODE_PRIVATE);
		// 创建view
		createView();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The switch is on resultCode, not requestCode. SelectMember and SelectCurrency return the
		// picker type as the result code, so the request codes 0, 1 and 3 used when starting them
		// have no effect here. Any other result code only reaches updateData.
		switch (resultCode) {
		case Data.SINGLE_TYPE:// 保管人
			try {
				// Member is a JSON array of indexes into the bill's userInfoArr. For the trustee
				// only the first index is kept.
				String memberJson = data.getStringExtra("Member");
				JSONArray tmpArr = new JSONArray(memberJson);
				String idx = tmpArr.getString(0);
				Data.currentRecord.put("trusteeUserIndex", idx);
				calculate();// 更新显示
			} catch (Exception e) {
			}
			break;
		case Data.MULTI_TYPE:// 付款人
			try {
				String memberJson = data.getStringExtra("Member");
				JSONArray memberArr = new JSONArray(memberJson);
				// The payer list is replaced first. prepareJunfenForAdapter then rebuilds values
				// with one even share per new payer, so calculate does not read past the end of
				// values.
				Data.currentRecord.put("paidUserIndexArr", memberArr);
				prepareJunfenForAdapter();
				calculate();// 更新显示
			} catch (Exception e) {
			}
			break;
		case Data.CURRENCY_TYPE:// 货币类型
			// showCurrencyInfo reads currencyType again from the record. The symbol and rate used
			// by the split and by calculate therefore follow the new selection.
			showCurrencyInfo();
			prepareJunfenForAdapter();
			calculate();
			break;
		default:
			break;
		}
		// This runs after every result. Android also calls onResume right after onActivityResult,
		// so updateData runs a second time.
		updateData();
	}

	/**
	 * 变量
	 */
	private LinearLayout keyboard;
	private Button keyboardFinish;
	// base
	private TextView theTitle;
	// date
	private TextView dateText;
	private RelativeLayout dateBoard;
	// paid
	private TextView payerTitle;
	private TextView payerText;
	private RelativeLayout payerBoard;
	// benifit
	private TextView benifitorTitle;
	private TextView benifitorText;
	private RelativeLayout benifitorBoard;
	// money
	private RelativeLayout moneyBoard;
	private TextView moneyTitle;
	private TextView showText;
	private EditText takenText;
	// 货币类型
	private Button btnCurrency;
	private ImageView currencyImg;
	/**
	 * An index into the currency tables of Data (icon, name, symbol, rate). showCurrencyInfo loads
	 * it from the record, and it stays 0 if that fails.
	 */
	private int currencyType = 0;
	// save
	private Button btnCancel;
	private Button btnSave;
	private Button btnDel;
	// des
	private EditText desText;
	// common
	private Dialog dialog;
	private RecognizerDialog iatDialog;
	private Button btnSound;
	/**
	 * These caches are reloaded from the record by prepareForAdapter, prepareJunfenForAdapter and
	 * doJunfen. The "benifitUsers" array actually holds paidUserIndexArr.
	 */
	private JSONArray currentRecord_benifitUsers = null;
	private JSONArray currentRecord_benifitUserPaid = null;
	private JSONArray currentBillmembers = null;
	private ListView listview;
	public XiaofeiMingxiAdapter adapter;
	/**
	 * Per-payer amounts in the original currency, parallel to names and to paidUserIndexArr.
	 * calculate converts them into the record's two amount arrays.
	 */
	public double[] values = null;
	public String[] names = null;
	private ArrayList<Map<String, String>> listitems = null;
	private Button xiugai;

	/**
	 * Starts a record with zero totals, the current time, trustee 0, currency 0 and every bill
	 * member as a payer. If the bill has an earlier prepay item, the newest one overrides
	 * currency, trustee and payer list. For example, 3 members and no earlier prepay give
	 * paidUserIndexArr [0,1,2] and three "0.000000" amounts.
	 */
	private void initDataByCreate() {
		// 初始化current--record
		JSONObject mxJSON = new JSONObject();
		Date date = new Date();
		// The same pattern that the date picker writes back, including seconds.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		nowTime = dateFormat.format(date);
		try {
			mxJSON.put("takeBillItemType", Data.BillItemType_PayInAdvance);
			mxJSON.put("totalBillItemAmount", "0.00");
			mxJSON.put("v2totalBillItemAmount", "0.00");
			mxJSON.put("billCreationTime", nowTime);
			mxJSON.put("billDescription", "");
			mxJSON.put("billItemImagePath", "");
			mxJSON.put("currencyType", "0");
			mxJSON.put("trusteeUserIndex", "0");
			int size = Data.currentBill.getJSONArray("userInfoArr").length();
			JSONArray paidUserIndexArr = new JSONArray();
			for (int i = 0; i < size; i++) {
				paidUserIndexArr.put(i, i);
			}
			mxJSON.put("paidUserIndexArr", paidUserIndexArr);
			// 反向遍历，如果有上一笔预付，就取最后一笔
			JSONArray arr = Data.currentBill.getJSONArray("billItemArr");
			// Scans from the end so that the most recent prepay item wins. The break stops at the
			// first match.
			for (int i = arr.length() - 1; i >= 0; i--) {
				JSONObject theItem = arr.getJSONObject(i);
				if (theItem.getInt("takeBillItemType") == Data.BillItemType_PayInAdvance) {
					mxJSON.put("currencyType", theItem.getString("currencyType"));
					mxJSON.put("trusteeUserIndex",
							theItem.getString("trusteeUserIndex"));
					mxJSON.put("paidUserIndexArr",
							theItem.getJSONArray("paidUserIndexArr"));
					break;
				}
			}
			// 人民币
			JSONArray paidUserPaidArr = new JSONArray();
			// The amount arrays are sized only after the possible override, so their length always
			// matches the final payer list.
			for (int i = 0; i < mxJSON.getJSONArray("paidUserIndexArr")
					.length(); i++) {
				paidUserPaidArr.put(i, "0.000000");
			}
			mxJSON.put("paidUserAmountArray", paidUserPaidArr);
			// 原币
			JSONArray v2paidUserPaidArr = new JSONArray();
			for (int i = 0; i < mxJSON.getJSONArray("paidUserIndexArr")
					.length(); i++) {
				v2paidUserPaidArr.put(i, "0.000000");
			}
			mxJSON.put("v2paidUserAmountArray", v2paidUserPaidArr);
			// The record is published only when every put succeeded. A JSON error earlier leaves
			// Data.currentRecord as it was.
			Data.currentRecord = mxJSON;
		} catch (Exception e) {
		}
	}

	/**
	 * 点“修改支出”时先取下来
	 */
	private void initDataByModify() {
		try {
			// currentRecordIDX indexes billItemArr of the current bill.
			int idx = Data.currentRecordIDX;
			// A copy of the bill's item, so that only a save changes the bill in memory.
			Data.currentRecord = new JSONObject(Data.currentBill.getJSONArray("billItemArr").getJSONObject(idx).toString());
			// The stored creation time is shown in the date label, and it is saved back unchanged
			// unless the date picker replaces it.
			nowTime = getField("billCreationTime");
		} catch (Exception e) {
		}
		// 缺少币种时默认为0
		try {
			// getString throws when the key is absent, and the catch then adds "0". This lets
			// showCurrencyInfo parse a number for items stored without a currency.
			Data.currentRecord.getString("currencyType");
		} catch (Exception e) {
			try {
				Data.currentRecord.put("currencyType", "0");
			} catch (Exception e1) {
			}
		}
	}

	/**
	 * Binds every control and wires its listeners. Each editing action is gated on
	 * Sqlite.getReadOnlySateByBID returning true. Order matters here: sBuffer has to exist before
	 * the keypad is used, showCurrencyInfo has to run before bindInputEvent formats the amount,
	 * and calculate runs last because it writes into payerText and benifitorText.
	 */
	private void createView() {
		sBuffer = new StringBuffer();
		keyboard = (LinearLayout) findViewById(R.id.selfKeyboard);
		keyboardFinish = (Button) findViewById(R.id.keyboardFinish);
		// Only hides the keypad, with a 200 ms fade, and restores the normal background. The typed
		// amount is left as it is.
		keyboardFinish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				moneyBoard.setBackgroundResource(R.drawable.record_bg);
				// 处理动画
				Animation animation = new AlphaAnimation(1, 0);
				animation.setDuration(200);
				keyboard.setAnimation(animation);
				keyboard.setVisibility(View.GONE);
			}
		});
		// xml
		View list_header = LayoutInflater.from(this).inflate(
				R.layout.record_listheader, null);
		// Header and footer are inflated without a parent, so the ListView can add them below.
		View list_footer = LayoutInflater.from(this).inflate(
				R.layout.record_listfooter, null);
		/**
		 * 控件绑定
		 */
		// base
		theTitle = (TextView) findViewById(R.id.theTitle);
		payerTitle = (TextView) list_header.findViewById(R.id.record_payerTitle);
		benifitorTitle = (TextView) list_header.findViewById(R.id.record_benifitorTitle);
		moneyTitle = (TextView) findViewById(R.id.moneyTitle);// 金额部分标题
		theTitle.setText("预付活动经费");
		payerTitle.setText("付款人");
		benifitorTitle.setText("保管人");
		// 货币类型
		btnCurrency = (Button) findViewById(R.id.btn_Currency);
		btnCurrency.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When the gate returns false, the button does nothing. The same check guards the
				// date, payer, trustee, detail and amount controls.
				if (!Sqlite.getReadOnlySateByBID(Data.currentZhangdanId)) {
					return;
				}
				Intent i = new Intent(Prepay.this, SelectCurrency.class);
				startActivityForResult(i, 3);
			}
		});
		currencyImg = (ImageView) findViewById(R.id.realCurrency);
		showCurrencyInfo();
		// save
		btnCancel = (Button) findViewById(R.id.record_cancel);
		btnCancel.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!Sqlite.getReadOnlySateByBID(Data.currentZhangdanId)) {
					exitWithAnimation();// 不管写入
				} else {
					// showMoney renders an empty or zero amount as the symbol plus "0.00".
					// Comparing against that string is how an untouched form is detected and
					// closed without asking.
					String feeSTR = showText.getText().toString();
					if (feeSTR.equals(Data.getCurrencySymbol(currencyType)
							+ "0.00")) {
						exitWithAnimation();// 空数据不保存直接退出
					} else {
						showDialog(DIALOG_CANCEL);
					}
				}
			}
		});
		btnSave = (Button) findViewById(R.id.record_save);
		// With the gate false the save button is hidden, and back and cancel simply close the
		// screen.
		if (!Sqlite.getReadOnlySateByBID(Data.currentZhangdanId)) {
			btnSave.setVisibility(View.GONE);
		}
		btnSave.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity.restartFlag = 991;
				String feeSTR = takenText.getText().toString();
				if (feeSTR.equals("")) {
					Toast.makeText(Prepay.this, "亲，请先填写金额哦~",
							Toast.LENGTH_SHORT).show();
				} else {
					// takenText only receives digits and a dot from the keypad, or a number from
					// the record, so parseDouble gets a plain decimal. Values below 0.0001 in size
					// count as empty.
					Double tfee = Double.parseDouble(feeSTR);
					if (Math.abs(tfee) < 0.0001) {
						Toast.makeText(Prepay.this, "亲，请先填写金额哦~",
								Toast.LENGTH_SHORT).show();
					} else {
						saveData();// 写入
						// An edit only sets MainActivity.justRefresh. A new item sets resetFlag
						// and restartRefresh instead.
						if (action == 1) {// 只刷新消费，其他不刷新
							MainActivity.justRefresh = true;
						} else {
							MainActivity.resetFlag = true;
							MainActivity.restartRefresh = true;// 全局重启
						}
						exitWithAnimation();
					}
				}
			}
		});
		// 明细
		// 预付明细列表
		listview = (ListView) findViewById(R.id.record_mingxilist);
		View list_header2 = LayoutInflater.from(this).inflate(
				R.layout.record_listheader2, null);
		TextView tmpTitle = (TextView) list_header2
				.findViewById(R.id.yufu_text);
		tmpTitle.setText("预付明细");
		// Both headers and the footer are added before setAdapter. Passing false keeps them from
		// being selectable.
		listview.addHeaderView(list_header, null, false);
		listview.addHeaderView(list_header2, null, false);
		listview.addFooterView(list_footer, null, false);
		listview.setAdapter(adapter);
		btnDel = (Button) list_footer.findViewById(R.id.record_btnDel);
		// Deleting is offered only when editing an existing item, and only when the gate allows
		// changes.
		if (action == 1) {
			if (Sqlite.getReadOnlySateByBID(Data.currentZhangdanId)) {
				btnDel.setVisibility(View.VISIBLE);
				btnDel.setOnClickListener(new Button.OnClickListener() {
					@Override
					public void onClick(View v) {
						showDialog(DIALOG_DELETE);
					}
				});
			}
		}
		bindInputEvent();// 绑定金额输入监听
		// date
		dateText = (TextView) list_header.findViewById(R.id.record_date);
		String weekOfDay = "";
		try {
			// The first 10 characters of nowTime are the yyyy-MM-dd date. If the weekday lookup
			// fails, the label simply has no weekday.
			weekOfDay = TimeUtil.getWeekOfDate(nowTime.substring(0, 10));
		} catch (Exception e) {
		}
		dateText.setText(nowTime + " " + weekOfDay);
		dateText.setOnClickListener(new TextView.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Sqlite.getReadOnlySateByBID(Data.currentZhangdanId)) {
					showDateTimePicker();
				}
			}
		});
		dateBoard = (RelativeLayout) list_header
				.findViewById(R.id.record_layout_date);
		dateBoard.setOnClickListener(new RelativeLayout.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Sqlite.getReadOnlySateByBID(Data.currentZhangdanId)) {
					showDateTimePicker();
				}
			}
		});
		// paid
		payerText = (TextView) list_header.findViewById(R.id.record_payer);
		payerBoard = (RelativeLayout) list_header
				.findViewById(R.id.record_layout_payer);
		// The payer picker runs in multi-select mode, and its result goes to the MULTI_TYPE branch
		// of onActivityResult.
		payerBoard.setOnClickListener(new RelativeLayout.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Sqlite.getReadOnlySateByBID(Data.currentZhangdanId)) {
					Intent intent = new Intent(Prepay.this, SelectMember.class);
					intent.putExtra("TYPE", Data.MULTI_TYPE);
					startActivityForResult(intent, 1);
				}
			}
		});
		// BENIFIT
		benifitorText = (TextView) list_header
				.findViewById(R.id.record_benifitor);
		benifitorBoard = (RelativeLayout) list_header
				.findViewById(R.id.record_layout_benifitor);
		benifitorBoard.setOnClickListener(new RelativeLayout.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Sqlite.getReadOnlySateByBID(Data.currentZhangdanId)) {
					Intent intent = new Intent(Prepay.this, SelectMember.class);
					intent.putExtra("TYPE", Data.SINGLE_TYPE);
					startActivityForResult(intent, 0);
				}
			}
		});
		// ModifyPrepay is started without a result. Its changes are picked up in onResume, where
		// updateData rebuilds the list from v2paidUserAmountArray in the record.
		xiugai = (Button) list_header2.findViewById(R.id.consume_xiugai);
		xiugai.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (Sqlite.getReadOnlySateByBID(Data.currentZhangdanId)) {
					Intent intent = new Intent(Prepay.this, ModifyPrepay.class);
					startActivity(intent);
				}
			}
		});
		// des
		desText = (EditText) list_footer.findViewById(R.id.record_description);
		desText.setText(getField("billDescription"));
		Editable editable = desText.getText();
		desText.setSelection(editable.length());
		desText.setCursorVisible(true);// 显示光标
		// Focus moving to the description hides the amount keypad, so the two inputs never show
		// together.
		desText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				moneyBoard.setBackgroundResource(R.drawable.record_bg);
				keyboard.setVisibility(View.GONE);
			}
		});
		// 事件绑定end
		// common
		btnSound = (Button) findViewById(R.id.btnSound);
		btnSound.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				showIatDialog();// 展示语音窗口
			}
		});

		// 以上控件完成，计算paid-benifit
		calculate();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// showDialog builds each dialog here. DIALOG_CANCEL confirms leaving without saving.
		// DIALOG_DELETE calls Sqlite.deleteOneRecord and then closes the screen.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id) {
		case DIALOG_CANCEL:
			builder.setTitle("您确定放弃本次操作？");
			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							exitWithAnimation();
						}
					});
			break;
		case DIALOG_DELETE:
			builder.setTitle("您确定要删除本条记录？");
			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							MainActivity.restartFlag = 990;
							// 从数据库删除
							Sqlite.deleteOneRecord();
							// 退出
							exitWithAnimation();
						}
					});
			break;
		default:
			break;
		}
		// The dialog field is shared with showDateTimePicker, which overwrites it with its own
		// dialog.
		dialog = builder.create();
		return dialog;
	}

	/**
	 * Shows the first payer, for example "A等3人" when there are three payers. It then turns values
	 * into the record's two amount arrays: v2paidUserAmountArray keeps the original currency, and
	 * paidUserAmountArray is scaled by the currency rate. For example, values [10,10] at rate 0.5
	 * give ["10.0","10.0"] and ["5.0","5.0"]. Finally it shows the trustee. Everything runs inside
	 * one try, so if values is shorter than the payer list, the index error also skips the trustee
	 * label.
	 */
	private void calculate() {
		// 展示付款人
		try {
			JSONArray memberArr = Data.currentRecord
					.getJSONArray("paidUserIndexArr");
			String payerIdx = memberArr.getString(0);
			String tmpName = Data.currentBill.getJSONArray("userInfoArr")
					.getJSONObject(Integer.parseInt(payerIdx))
					.getString("userName");
			if (memberArr.length() > 1) {
				payerText.setText(tmpName + "等"
						+ Integer.toString(memberArr.length()) + "人");
			} else {
				payerText.setText(tmpName);
			}
			// 计算并更新付款人金额
			int num = memberArr.length();
			JSONArray payArr = new JSONArray();
			JSONArray v2payArr = new JSONArray();
			for (int i = 0; i < num; i++) {
				Double each = values[i];
				v2payArr.put(Double.toString(each));
				payArr.put(Double.toString(each * Data.getCurrencyRate(currencyType)));
			}
			// Both arrays are replaced as new objects, so the record always holds exactly one
			// entry per payer.
			Data.currentRecord.put("paidUserAmountArray", payArr);
			Data.currentRecord.put("v2paidUserAmountArray", v2payArr);
			// 展示保管人
			String trusteeIdx = Data.currentRecord
					.getString("trusteeUserIndex");
			benifitorText.setText(Data.currentBill
					.getJSONArray("userInfoArr").getJSONObject(Integer.parseInt(trusteeIdx))
					.getString("userName"));
		} catch (Exception e) {
		}
	}

	/**
	 * Copies the form into the record and then persists it. Save calls this only after checking
	 * for a non-zero amount. "25" is stored as v2totalBillItemAmount "25.00", and
	 * totalBillItemAmount is 25 times the currency rate. calculate runs just before the Sqlite
	 * call so that the per-payer arrays match values.
	 */
	private void saveData() {
		// 更新金额
		String money = takenText.getText().toString();
		if (money.indexOf(".") < 0) {
			money += ".00";
		}
		modifyField("v2totalBillItemAmount", money);
		modifyField("totalBillItemAmount", Double.toString(Double.parseDouble(money) * Data.getCurrencyRate(currencyType)));
		// 更新时间
		modifyField("billCreationTime", nowTime);
		// 更新描述
		String des = desText.getText().toString();
		modifyField("billDescription", des);
		// 更新付款人data和付款人显示
		calculate();
		if (action == 0) {
			Sqlite.createNewRecord();
		} else {
			Sqlite.modifyRecord();
		}
	}

	/**
	 * 取字符串中第index个字符
	 */
	private String getChar(String text, int index) {
		return text.substring(index, index + 1);
	}

	/**
	 * Writes both totals into the record on every keystroke and renders the big display. For
	 * example, "1234567.5" has one dot that is not trailing, its integer part is grouped as
	 * "1,234,567", and the single decimal gets a "0", giving "1,234,567.50". That is 12
	 * characters, so the font size becomes 33 - 4 * (int) 2^0.667 = 33 - 4 = 29.
	 */
	private void showMoney() {
		String money = takenText.getText().toString();
		if (money.equals("")) {
			money = "0";
		}
		if (money.indexOf(".") < 0) {
			money += ".00";
		}
		modifyField("v2totalBillItemAmount", money);
		modifyField("totalBillItemAmount", Double.toString(Double.parseDouble(money) * Data.getCurrencyRate(currencyType)));
		String now = takenText.getText().toString();
		if (now.equals("")) {
			now = "0";
		}
		try {
			Data.currentRecord.put("", now);
		} catch (Exception e) {
		}
		// Counts the dots in the raw text. The keypad adds one character at a time, so a second
		// dot can only be the last character, which is why just one character is dropped below.
		int flag = 0;
		for(int i = 0; i < now.length(); i++){
			if(getChar(now, i).equals(".")){
				flag++;
			}
		}
		if(flag > 1){
			now = now.substring(0, now.length() - 1);
		}
		String finalstr = now;
		if(flag == 0){
			finalstr += ".00";
		}
		// A trailing dot gets two zeros, so "12." becomes "12.00".
		if(flag == 1 && getChar(finalstr, finalstr.length() - 1).equals(".")){
			finalstr = now + "00";
		}
		
		int firstDot = finalstr.indexOf(".");
		String num = "";
		int k = 0;
		// Walks the integer part from right to left and puts a comma before every full group of
		// three, except at the very start. "1234" becomes "1,234" and "123" stays "123".
		for (int i = firstDot - 1; i >= 0; i--) {
			k++;
			num = getChar(finalstr, i) + num;
			if (k == 3) {
				k = 0;
				if (i != 0) {
					num = "," + num;
				}
			}
		}
		finalstr = num + finalstr.substring(firstDot, finalstr.length());
		if (finalstr.indexOf(".") == finalstr.length() - 2) {
			finalstr += "0";
		}
		showText.setText(Data.getCurrencySymbol(currencyType) + finalstr);
		// Text up to 10 characters keeps size 33. Longer text shrinks in steps of 4, based on the
		// excess length raised to 2/3.
		int fsize = 33;
		if (finalstr.length() > 10) {
			fsize -= 4 * (int) Math.pow((double) finalstr.length() - 10, 0.66666666f);
		}
		showText.setTextSize(fsize);
	}

	/**
	 * Enters amount-entry mode. It sets the replace-on-next-key state, hides the system input
	 * method, turns the amount board red, rebinds the grid keypad to takenText, and fades the
	 * keypad in only if it was hidden.
	 */
	private void startInput() {
		takenText.setFocusable(true);
		takenText.requestFocus();
		inputState = 1;// 选中清空状态
		// 关闭自带键盘
		InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		in.hideSoftInputFromWindow(takenText.getApplicationWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
		// 背景变色
		moneyBoard.setBackgroundResource(R.drawable.input_red_bg_big);
		// 打开金额六键盘
		opensoftkeyboard(takenText);
		// 显示动画
		if (keyboard.getVisibility() == View.GONE) {
			// 处理动画
			Animation animation = new AlphaAnimation(0, 1);
			animation.setDuration(200);
			keyboard.setAnimation(animation);
			keyboard.setVisibility(View.VISIBLE);
		}
	}


	/**
	 * In edit mode the stored original-currency total is loaded, and whole numbers lose their
	 * decimals: "30.0" becomes "30", while "12.5" stays. The TextWatcher is attached only
	 * afterwards, so this setText triggers no split. showMoney is called once explicitly to fill
	 * the display.
	 */
	private void bindInputEvent() {
		moneyBoard = (RelativeLayout) findViewById(R.id.record_moneyboard);
		showText = (TextView) findViewById(R.id.record_showmoney);
		takenText = (EditText) findViewById(R.id.record_money);
		if (action == 1) {// 修改模式下调入原币
			String value = getField("v2totalBillItemAmount");
			Double amount = Double.parseDouble(value);
			int realInt = (int) Math.round(amount);
			if (Math.abs(amount - realInt) < 0.00001) {
				value = Integer.toString(realInt);
			}
			takenText.setText(value);
			Editable editable = takenText.getText();
			takenText.setSelection(editable.length());
		}
		TextPaint paint = showText.getPaint();
		paint.setFakeBoldText(true);// 加粗
		showMoney();
		moneyBoard.setOnClickListener(new RelativeLayout.OnClickListener() { // 点击RelativeLayout也出现光标
					@Override
					public void onClick(View v) {
						if (Sqlite.getReadOnlySateByBID(Data
								.currentZhangdanId)) {
							startInput();
						}
					}
				});
		showText.setOnClickListener(new TextView.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Sqlite.getReadOnlySateByBID(Data.currentZhangdanId)) {
					startInput();
				}
			}
		});
		takenText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				showMoney();
				// updateData sets isJunfen to false around its own setText. Loading a saved amount
				// therefore does not overwrite the saved per-payer shares with an even split.
				if (isJunfen) {
					doJunfen();
				}
			}
		});
		takenText
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						moneyBoard.setBackgroundResource(R.drawable.record_bg);
						if (event != null
								&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
							// 获取输入管理器
							InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							// 关闭软件盘
							in.hideSoftInputFromWindow(
									v.getApplicationWindowToken(),
									InputMethodManager.HIDE_NOT_ALWAYS);
						}
						// Returning false keeps the default editor-action handling.
						return false;
					}
				});
		takenText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Losing focus cancels the pending replace-on-next-key state.
				if (hasFocus != true) {
					inputState = 0;// 输入状态
					moneyBoard.setBackgroundResource(R.drawable.record_bg);
				}
			}
		});
	}// 金额绑定结尾

	/**
	 * 触屏滚轮时间选择，关键在于设置月份大小，区分2月和正常月份天数
	 */
	private void showDateTimePicker() {
		// Starts the wheels from the date label. parse reads only the leading "yyyy-MM-dd HH:mm"
		// and ignores the seconds and weekday after it. If the label is empty or unparsable, the
		// current time is used.
		final Calendar calendar = Calendar.getInstance();
		if (!dateText.getText().toString().equals("")) {
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				Date date = sdf.parse(dateText.getText().toString());
				calendar.setTime(date);
			} catch (Exception e) {
			}
		}
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DATE);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);

		// 设置大月小月和闰年
		String[] months_big = new String[] { "1", "3", "5", "7", "8", "10",
				"12" };
		String[] months_little = new String[] { "4", "6", "9", "11" };
		final List<String> list_big = Arrays.asList(months_big);
		final List<String> list_little = Arrays.asList(months_little);
		String now_date = Integer.toString(year) + "-"
				+ Integer.toString(month + 1) + "-" + Integer.toString(day);
		dialog = new Dialog(this, R.style.dialog); // 创建dialog
		try {
			dialog.setTitle("请选择记录时间\u3000\u3000\u3000\u3000"
					+ TimeUtil.getWeekOfDate(now_date));
		} catch (Exception e) {
		}
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.time_layout, null);
		/** 绑定滚轮动作（对于dialog的） */
		final WheelView wv_year = (WheelView) view.findViewById(R.id.year);
		// Wheel position equals the year minus Data.START_YEAR, and the same offset is added back
		// when reading.
		wv_year.setAdapter(new NumericWheelAdapter(Data.START_YEAR, Data.END_YEAR));
		wv_year.setCyclic(true);
		wv_year.setLabel("年");
		wv_year.setCurrentItem(year - Data.START_YEAR); // 根据当前
		final WheelView wv_month = (WheelView) view.findViewById(R.id.month);
		wv_month.setAdapter(new NumericWheelAdapter(1, 12));
		wv_month.setCyclic(true);
		wv_month.setLabel("月");
		wv_month.setCurrentItem(month);
		final WheelView wv_day = (WheelView) view.findViewById(R.id.day);
		wv_day.setCyclic(true);
		// 判断大小月和闰年月份
		if (list_big.contains(String.valueOf(month + 1))) {
			wv_day.setAdapter(new NumericWheelAdapter(1, 31));
		} else if (list_little.contains(String.valueOf(month + 1))) {
			wv_day.setAdapter(new NumericWheelAdapter(1, 30));
		} else {
			if ((year % 4 == 0) && (year % 100 != 0) || (year % 400 == 0)) {
				wv_day.setAdapter(new NumericWheelAdapter(1, 29));
			} else {
				wv_day.setAdapter(new NumericWheelAdapter(1, 28));
			}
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
		// 添加"年-月-日"监听
		OnWheelChangedListener wheelListener_year = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// A year change can only alter February's length, so the day adapter is rebuilt
				// with the current month and the new year.
				int year_num = newValue + Data.START_YEAR;
				// 判断大小月
				if (list_big.contains(String.valueOf(wv_month.getCurrentItem() + 1))) {
					wv_day.setAdapter(new NumericWheelAdapter(1, 31));
				} else if (list_little.contains(String.valueOf(wv_month.getCurrentItem() + 1))) {
					wv_day.setAdapter(new NumericWheelAdapter(1, 30));
				} else {
					// 闰年
					if ((year_num % 4 == 0) && (year_num % 100 != 0)
							|| (year_num % 400 == 0)) {
						wv_day.setAdapter(new NumericWheelAdapter(1, 29));
					} else {
						wv_day.setAdapter(new NumericWheelAdapter(1, 28));
					}
				}
				// The title's weekday is recomputed from the wheels as a zero-padded yyyy-MM-dd
				// after every change.
				DecimalFormat decimal = new DecimalFormat("00");
				String finaldate = wv_year.getCurrentItem() + Data.START_YEAR
						+ "-"
						+ decimal.format(wv_month.getCurrentItem() + 1) + "-"
						+ decimal.format(wv_day.getCurrentItem() + 1);
				try {
					dialog.setTitle("请选择记录时间\u3000\u3000\u3000\u3000"
							+ TimeUtil.getWeekOfDate(finaldate));
				} catch (Exception e) {
				}
			}
		};
		OnWheelChangedListener wheelListener_month = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				int month_num = newValue + 1;
				// 判断大小月
				if (list_big.contains(String.valueOf(month_num))) {
					wv_day.setAdapter(new NumericWheelAdapter(1, 31));
				} else if (list_little.contains(String.valueOf(month_num))) {
					wv_day.setAdapter(new NumericWheelAdapter(1, 30));
				} else {
					if (((wv_year.getCurrentItem() + Data.START_YEAR) % 4 == 0)
							&& ((wv_year.getCurrentItem() + Data.START_YEAR) % 100 != 0)
							|| ((wv_year.getCurrentItem() + Data.START_YEAR) % 400 == 0)) {
						wv_day.setAdapter(new NumericWheelAdapter(1, 29));
					} else {
						wv_day.setAdapter(new NumericWheelAdapter(1, 28));
					}
				}
				DecimalFormat decimal = new DecimalFormat("00");
				String finaldate = wv_year.getCurrentItem() + Data.START_YEAR
						+ "-"
						+ decimal.format(wv_month.getCurrentItem() + 1) + "-"
						+ decimal.format(wv_day.getCurrentItem() + 1);
				try {
					dialog.setTitle("请选择记录时间\u3000\u3000\u3000\u3000"
							+ TimeUtil.getWeekOfDate(finaldate));
				} catch (Exception e) {
				}
			}
		};
		OnWheelChangedListener wheelListener_day = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				DecimalFormat decimal = new DecimalFormat("00");
				String finaldate = wv_year.getCurrentItem() + Data.START_YEAR
						+ "-"
						+ decimal.format(wv_month.getCurrentItem() + 1) + "-"
						+ decimal.format(wv_day.getCurrentItem() + 1);
				try {
					dialog.setTitle("请选择记录时间\u3000\u3000\u3000\u3000"
							+ TimeUtil.getWeekOfDate(finaldate));
				} catch (Exception e) {
				}
			}
		};
		wv_year.addChangingListener(wheelListener_year);
		wv_month.addChangingListener(wheelListener_month);
		wv_day.addChangingListener(wheelListener_day);
		int textSize = 20;
		// TEXT_SIZE is a field of WheelView that is assigned directly, and every wheel gets the
		// same size.
		wv_day.TEXT_SIZE = textSize;
		wv_hours.TEXT_SIZE = textSize;
		wv_mins.TEXT_SIZE = textSize;
		wv_month.TEXT_SIZE = textSize;
		wv_year.TEXT_SIZE = textSize;
		// 设置确定按钮
		Button btn_sure = (Button) view.findViewById(R.id.btn_datetime_sure);
		Button btn_cancel = (Button) view.findViewById(R.id.btn_datetime_cancel);
		// 确定
		btn_sure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DecimalFormat decimal = new DecimalFormat("00");
				String finaldate = wv_year.getCurrentItem() + Data.START_YEAR
						+ "-"
						+ decimal.format(wv_month.getCurrentItem() + 1) + "-"
						+ decimal.format(wv_day.getCurrentItem() + 1) + " "
						+ decimal.format(wv_hours.getCurrentItem()) + ":"
						+ decimal.format(wv_mins.getCurrentItem());
				String weekOfDay = "";
				try {
					weekOfDay = TimeUtil.getWeekOfDate(finaldate.substring(0,
							10));
				} catch (Exception e) {
				}
				// The wheels have no seconds, so the seconds of the current clock are appended to
				// keep the yyyy-MM-dd HH:mm:ss form.
				SimpleDateFormat df = new SimpleDateFormat(":ss");
				String second = df.format(new Date());// 新增秒数
				finaldate += second;
				dateText.setText(finaldate + " " + weekOfDay);// 写入日期
				// Only nowTime changes here. It reaches the record when saveData runs.
				nowTime = finaldate;
				dialog.dismiss();
			}
		});
		// 取消
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// 设置对话框样式
		dialog.setContentView(view);
		dialog.show();
	}// end_show_datetime_picker

	/**
	 * Returns "" when the key is missing or not a string. Callers that parse the result as a
	 * number need the key to be present.
	 */
	private String getField(String field) {
		String res = "";
		try {
			res = Data.currentRecord.getString(field);
		} catch (Exception e) {
		}
		return res;
	}

	/**
	 * Puts the value as a string, and any JSON error is swallowed.
	 */
	private void modifyField(String field, String value) {
		try {
			Data.currentRecord.put(field, value);
		} catch (Exception e) {
		}
	}

	/**
	 * Reloads the amount field from v2totalBillItemAmount in the record, showing whole numbers
	 * without decimals. isJunfen is turned off around the setText so the saved per-payer shares
	 * survive. After that the list is rebuilt from those saved shares.
	 */
	private void updateData() {
		isJunfen = false;
		String value = getField("v2totalBillItemAmount");
		Double amount = Double.parseDouble(value);
		int realInt = (int) Math.round(amount);
		if (Math.abs(amount - realInt) < 0.00001) {
			value = Integer.toString(realInt);
		}
		takenText.setText(value);
		Editable editable = takenText.getText();
		takenText.setSelection(editable.length());
		// 更新金额显示金额
		showMoney();
		isJunfen = true;
		// 刷新明细列表
		prepareForAdapter();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onResume() {
		super.onResume();
		updateData();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back behaves like the cancel button. When it shows the confirmation dialog it returns
		// true to consume the key. When the amount is empty it closes the screen and still passes
		// the key on to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!Sqlite.getReadOnlySateByBID(Data.currentZhangdanId)) {
				exitWithAnimation();// 不管写入
				return true;
			}
			String feeSTR = showText.getText().toString();
			if (feeSTR.equals(Data.getCurrencySymbol(currencyType) + "0.00")) {
				exitWithAnimation();// 空数据不保存直接退出
			} else {
				showDialog(DIALOG_CANCEL);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Rebuilds the list with the typed total split evenly over the current payers. For example, 90
	 * split over 3 payers gives 30.0 each. It fills values but does not touch the record, because
	 * calculate writes the amounts afterwards. An empty amount makes parseDouble throw, which
	 * leaves listitems empty.
	 */
	public void prepareJunfenForAdapter() {
		listitems.clear();
		try {
			currentBillmembers = Data.currentBill
					.getJSONArray("userInfoArr");
			currentRecord_benifitUsers = Data.currentRecord
					.getJSONArray("paidUserIndexArr");
			currentRecord_benifitUserPaid = Data.currentRecord
					.getJSONArray("v2paidUserAmountArray");
			int size = currentRecord_benifitUsers.length();
			names = new String[size];
			values = new double[size];
			for (int i = 0; i < currentRecord_benifitUsers.length(); i++) {
				names[i] = currentBillmembers
						.getJSONObject(
								Integer.parseInt(currentRecord_benifitUsers
										.getString(i))).getString("userName");
				Double each = Double.parseDouble(takenText.getText()
						.toString()) / size;
				values[i] = each;
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("name", names[i]);
				map.put("value", values[i] + "");
				listitems.add(map);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 按已保存的金额准备明细数据
	 */
	public void prepareForAdapter() {
		// Unlike the even split, this takes each payer's stored original-currency amount from
		// v2paidUserAmountArray, in the same order as paidUserIndexArr.
		listitems.clear();
		try {
			currentBillmembers = Data.currentBill
					.getJSONArray("userInfoArr");
			currentRecord_benifitUsers = Data.currentRecord
					.getJSONArray("paidUserIndexArr");
			currentRecord_benifitUserPaid = Data.currentRecord
					.getJSONArray("v2paidUserAmountArray");
			names = new String[currentRecord_benifitUsers.length()];
			values = new double[currentRecord_benifitUsers.length()];
			for (int i = 0; i < currentRecord_benifitUsers.length(); i++) {
				names[i] = currentBillmembers
						.getJSONObject(
								Integer.parseInt(currentRecord_benifitUsers
										.getString(i))).getString("userName");
				values[i] = Double.parseDouble(currentRecord_benifitUserPaid
						.getString(i));
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("name", names[i]);
				map.put("value", values[i] + "");
				listitems.add(map);
			}
		} catch (Exception e) {
		}
	}

	/**--------------------------------业务逻辑--------------------------------------*/

	private boolean isJunfen = true;

	/**
	 * Runs on each amount change. It divides the typed total, or 0 if it cannot be parsed, by the
	 * payer count of the cached array read before the reload below. Each share goes to values and
	 * the list, and it is also written as "0.00" text with US separators into the record's
	 * v2paidUserAmountArray. For example, 100 split over 3 shows 33.333… in the list and stores
	 * "33.33".
	 */
	private void doJunfen() {
		Double total;
		try {
			total = Double.parseDouble(takenText.getText().toString());
		} catch (Exception e) {
			total = 0.0;
		}
		int num = currentRecord_benifitUsers.length();
		Double each = total / num;
		listitems.clear();
		try {
			currentBillmembers = Data.currentBill
					.getJSONArray("userInfoArr");
			currentRecord_benifitUsers = Data.currentRecord
					.getJSONArray("paidUserIndexArr");
			currentRecord_benifitUserPaid = Data.currentRecord
					.getJSONArray("v2paidUserAmountArray");
			names = new String[currentRecord_benifitUsers.length()];
			values = new double[currentRecord_benifitUsers.length()];
			for (int i = 0; i < currentRecord_benifitUsers.length(); i++) {
				names[i] = currentBillmembers
						.getJSONObject(
								Integer.parseInt(currentRecord_benifitUsers
										.getString(i))).getString("userName");
				values[i] = each;
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("name", names[i]);
				map.put("value", values[i] + "");
				listitems.add(map);
				DecimalFormat df = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
				// getJSONArray returns the array held by the record, so this put changes
				// Data.currentRecord directly.
				currentRecord_benifitUserPaid.put(i, df.format(each));
			}
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
		}

	}

	/**-----软键盘部分------------------软键盘部分-----------------软键盘部分-----------*/

	StringBuffer sBuffer;
	private GridView gridView;
	/**
	 * Twelve keys, indexed 0 to 11 in grid order. Position 5 is backspace, position 10 is "0" and
	 * position 11 is the dot. The default case turns positions 0–4 into digits 1–5 and positions
	 * 6–9 into their own number, which matches the labels.
	 */
	String[] itemText = { "1", "2", "3", "4", "5", "←", "6", "7", "8", "9", "0",
			"." };

	/**
	 * Binds the keypad to editText. Each press edits sBuffer, applies the replace or decimal
	 * rules, and then copies the buffer into the field. That fires the TextWatcher, which runs
	 * showMoney and doJunfen.
	 */
	public void opensoftkeyboard(final EditText editText) {
		gridView = (GridView) findViewById(R.id.gridview_softkeyboard);
		gridView.setAdapter(getMenuAdapter(itemText));
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				switch (position) {
				case 5:
					if (sBuffer.length() > 0) {
						sBuffer.deleteCharAt(sBuffer.length() - 1);
					}
					break;
				case 10:
					sBuffer.append("0");
					break;
				case 11:
					if (sBuffer.length() == 0) {
						sBuffer.append("0");
					}
					sBuffer.append(".");
					break;
				case 12:
					Animation animation = new AlphaAnimation(1, 0);
					animation.setDuration(500);
					gridView.setAnimation(animation);
					gridView.setVisibility(View.INVISIBLE);
					break;
				default:
					if (position <= 4) {
						sBuffer.append(position + 1);
					} else {
						sBuffer.append(position + "");
					}
					break;
				}
				// 进行处理
				if (inputState == 1) {
					inputState = 0;
					if (sBuffer.toString().endsWith(".")) {
						sBuffer.delete(0, sBuffer.length());
						sBuffer.append("0.");
					} else {
						try {
							sBuffer.delete(0, sBuffer.length() - 1);
						} catch (Exception e) {
						}
					}
				} else {
					// Limits input to two decimals. "3.456" has 4 characters from the dot onward,
					// so its last digit is dropped and it becomes "3.45".
					int pos = sBuffer.indexOf(".");
					if (pos >= 0 && sBuffer.length() - pos >= 4) {
						sBuffer.deleteCharAt(sBuffer.length() - 1);
					}
					// A trailing dot is removed unless it is the first dot. "3.4." becomes "3.4",
					// while "3." is kept.
					if (pos != sBuffer.length() - 1) {
						if (sBuffer.toString().endsWith(".")) {
							sBuffer.deleteCharAt(sBuffer.length() - 1);
						}
					}
				}
				// 提交到文本框
				editText.setText(sBuffer);
				editText.setSelection(sBuffer.length());
			}
		});
	}

	/**
	 * Wraps each label in a one-key map so that SimpleAdapter can bind it into the keypad item's
	 * text view.
	 */
	private ListAdapter getMenuAdapter(String[] menuKeyName) {
		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < menuKeyName.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("itemText", menuKeyName[i]);
			data.add(map);
		}
		return new SimpleAdapter(this, data,
				R.layout.softkeyboard_item_menu,
				new String[] { "itemText" },
				new int[] { R.id.item_text_softkeyboard });
	}

	/**
	 * Reads the engine and sample rate from the app's private preferences. A rate value that is
	 * not listed leaves the dialog's rate unchanged. area is always null here, so the empty string
	 * is passed. The description is cleared before showing, so the recognized speech replaces the
	 * old text.
	 */
	public void showIatDialog() {
		String engine = mSharedPreferences.getString(
				getString(R.string.preference_key_iat_engine),
				getString(R.string.preference_default_iat_engine));
		String area = null;
		if (TextUtils.isEmpty(area)) {
			area = "";
		} else {
			area += ",";
		}
		iatDialog.setEngine(engine, area, null);

		String rate = mSharedPreferences.getString(
				getString(R.string.preference_key_iat_rate),
				getString(R.string.preference_default_iat_rate));
		if (rate.equals("rate8k")) {
			iatDialog.setSampleRate(SpeechConfig.RATE.rate8k);
		} else if (rate.equals("rate11k")) {
			iatDialog.setSampleRate(SpeechConfig.RATE.rate11k);
		} else if (rate.equals("rate16k")) {
			iatDialog.setSampleRate(SpeechConfig.RATE.rate16k);
		} else if (rate.equals("rate22k")) {
			iatDialog.setSampleRate(SpeechConfig.RATE.rate22k);
		}
		desText.setText(null);// 打开清空上次的结果
		iatDialog.show();
	}

	@Override
	public void onEnd(SpeechError error) {
	}

	/**
	 * Each batch of results is concatenated and appended to the end of the description, and the
	 * cursor moves after it.
	 */
	@Override
	public void onResults(ArrayList<RecognizerResult> results, boolean isLast) {
		StringBuilder builder = new StringBuilder();
		for (RecognizerResult recognizerResult : results) {
			builder.append(recognizerResult.text);
		}
		desText.append(builder);
		desText.setSelection(desText.length());
	}

	/**
	 * finish comes first, then the exit animation slides the screen out, with no enter animation
	 * for the screen below.
	 */
	private void exitWithAnimation() {
		finish();
		overridePendingTransition(0, R.anim.top2bottom);
	}

	/**
	 * Sets currencyType and the icon from the record's currencyType. If parsing fails, the
	 * previous type and icon stay, but the title is still set from the current currencyType.
	 */
	private void showCurrencyInfo(){
		// 获取币种信息
		try {
			currencyType = Integer.parseInt(Data.currentRecord.getString("currencyType"));
			currencyImg.setImageResource(Data.getCurrencyIcon(currencyType));
		} catch (Exception e) {
		}
		moneyTitle.setText("总计预付:" + Data.getCurrencyName(currencyType));
	}
}
