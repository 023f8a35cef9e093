/*
 * Edits one consumption record of the current bill. A record is either built fresh or copied out
 * of the bill, then kept in the shared Data.currentRecord JSON object, edited through the
 * on-screen controls and written through Sqlite when saved. The amount is typed on a custom grid
 * keypad into takenText. Its TextWatcher reformats the displayed total and, while isJunfen is set,
 * splits the amount equally among the beneficiaries. Payer, beneficiaries and currency come back
 * from other activities through onActivityResult. Each return, and onResume, runs updateData to
 * reload the amount and the share list. calculate turns the per-person shares in values into the
 * local and converted arrays stored on the record, so values must be filled before it runs.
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
 * Registered as the listener of the speech recognizer dialog, so recognized text arrives in
 * onResults and is appended to the description.
 */
public class Xiaofei extends Activity implements RecognizerDialogListener
{
	/**
	 * Public list adapter for the per-person share rows; it is given listitems and the action mode
	 * when created in onCreate.
	 */
	public XiaofeiMingxiAdapter adapter;

	private RelativeLayout moneyBoard;
	private Dialog dialog;
	private LinearLayout keyboard;
	private Button keyboardFinish;
	private ImageView currencyImg;
	private ListView listview;
	private Button btnCancel, btnDel, btnSave;
	private TextView showText;
	private EditText takenText;
	private TextView dateText;
	private TextView payerText;
	private RelativeLayout dateBoard, payerBoard, benifitorBoard;
	private TextView benifitorText;
	private EditText desText;
	private Button xiugai;
	private Button btnSound, btnCurrency;
	private TextView moneyTitle;
	/**
	 * Ids passed to showDialog and matched in onCreateDialog.
	 */
	private final int DIALOG_CANCEL = 0, DIALOG_DELETE = 1;
	private SharedPreferences mSharedPreferences;
	/**
	 * Creation time of the record as "yyyy-MM-dd HH:mm:ss"; it is set at create or edit time,
	 * replaced by the date picker, and written back by saveData.
	 */
	private String nowTime = null;
	private RelativeLayout btnType0, btnType1, btnType2, btnType3, btnType4,
			btnType5;

	/**
	 * action is 0 for a new record and 1 when editing. inputState is 1 only between startInput and
	 * the next keypad press, so that press replaces the previous input instead of appending to it.
	 */
	private int action = 0, inputState = 0;
	/**
	 * Cleared by updateData while it sets takenText itself, so that programmatic text changes do
	 * not re-split the amount evenly.
	 */
	private boolean isJunfen = true;
	/**
	 * Keypad labels in grid order. The click handler maps positions 0 to 4 to digits 1 to 5,
	 * position 5 to backspace, 6 to 9 to the same digits, 10 to "0" and 11 to the decimal point.
	 */
	String[] itemText = { "1", "2", "3", "4", "5", "←", "6", "7", "8", "9", "0",
			"." };
	/**
	 * Index used with Data.getCurrencySymbol, getCurrencyRate, getCurrencyName and
	 * getCurrencyIcon; it is loaded from the record by showCurrencyInfo.
	 */
	private int currencyType=0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xiaofei_listbody);
		Intent receiveData = getIntent();
		try
		{
			// A missing ACTION extra makes job null, so equals throws and the catch branch creates
			// a new record. A value other than "EDIT" runs neither initializer and leaves action
			// at 0.
			String job = receiveData.getStringExtra("ACTION");
			if (job.equals("EDIT"))
			{
				action = 1;
				initDataByModify();
			}
		}
		catch (Exception e)
		{
			action = 0;
			initDataByCreate();
		}
		// listitems must exist before prepareForAdapter fills it and before the adapter is built
		// over it.
		listitems = new ArrayList<Map<String, String>>();
		prepareForAdapter();
		adapter = new XiaofeiMingxiAdapter(this,
				listitems, action,"消费");
		// The recognizer is built before createView, which wires the sound button that shows it.
		iatDialog = new RecognizerDialog(this, "appid="
				+ getString(R.string.app_id));
		iatDialog.setListener(this);
		mSharedPreferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		// createView runs last because its handlers and its closing calculate call read the
		// record, listitems and values prepared above.
		createView();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// The switch is on resultCode, not requestCode, so each picker screen selects its branch
		// through the result code it returns.
		switch (resultCode)
		{
		case Data.SINGLE_TYPE:// 改变付款人
			try
			{
				String payerMember = intent.getStringExtra("Member");
				JSONArray thearr = new JSONArray(payerMember);
				// Only the first index of the returned JSON array is used as the payer.
				String pIdx = thearr.getString(0);
				Data.currentRecord.put("paidUserIndex", pIdx);
				calculate();
			}
			catch (Exception e)
			{
			}
			break;
		case Data.MULTI_TYPE:
			try
			{
				String benifitsMember = intent.getStringExtra("Member");
				JSONArray thearr = new JSONArray(benifitsMember);
				// The whole beneficiary index array is replaced. prepareJunfenForAdapter then
				// splits the current amount equally over the new count, and calculate stores those
				// shares, so the old per-person values are discarded.
				Data.currentRecord.put("benifitUserIndexArr", thearr);
				prepareJunfenForAdapter();
				calculate();
			}
			catch (Exception e)
			{
			}
			break;
		case Data.CURRENCY_TYPE:
			// showCurrencyInfo reloads currencyType from Data.currentRecord. The shares are
			// re-split and calculate reconverts them at the new rate.
			showCurrencyInfo();
			prepareJunfenForAdapter();
			calculate();
			break;
		}
		// This runs for every result code, including ones no case matches, so the amount field and
		// share list are always reloaded from the record.
		updateData();
	}

	/**
	 * Builds a new zero-amount record timed now. It defaults to the first member as payer and to
	 * all members of the bill as beneficiaries. Currency, payer and beneficiaries are then taken
	 * from the newest earlier consumption item, if there is one. With 3 members and no earlier
	 * consumption, benifitUserIndexArr is [0,1,2] and both paid arrays are three "0.000000"
	 * strings. If anything throws, Data.currentRecord is not reassigned.
	 */
	private void initDataByCreate()
	{
		JSONObject mxJSON = new JSONObject();
		Date date = new Date();
		SimpleDateFormat sDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		nowTime = sDateFormat.format(date);
		try
		{
			mxJSON.put("takeBillItemType", Data.BillItemType_Consume);
			mxJSON.put("billItemAmount", "0.00");
			mxJSON.put("v2billItemAmount", "0.00");
			mxJSON.put("billCreationTime", nowTime);
			mxJSON.put("billItemType", "餐饮费");
			mxJSON.put("billDescription", "");
			mxJSON.put("billItemImagePath", "");
			mxJSON.put("currencyType", "0");
			
			mxJSON.put("paidUserIndex", "0");
			JSONArray benifitUserIndexArr = new JSONArray();
			// Index j is stored at position j, so the array lists every member index in order.
			for (int j = 0; j < Data.currentBill.getJSONArray("userInfoArr")
					.length(); j++)
			{
				benifitUserIndexArr.put(j, j);
			}
			mxJSON.put("benifitUserIndexArr", benifitUserIndexArr);
			JSONArray billArr = Data.currentBill.getJSONArray("billItemArr");
			// The loop walks billItemArr from the last entry backwards and stops at the first
			// consumption item it meets.
			for (int i = billArr.length() - 1; i >= 0; i--)
			{
				JSONObject theItem = billArr.getJSONObject(i);
				if (theItem.getInt("takeBillItemType") == Data.BillItemType_Consume)// 沿用上一笔消费记录的币种和人员信息
				{
					mxJSON.put("currencyType", theItem.getString("currencyType"));//币种
					mxJSON.put("paidUserIndex", theItem.getString("paidUserIndex"));
					mxJSON.put("benifitUserIndexArr",
							theItem.getJSONArray("benifitUserIndexArr"));
					break;
				}
			}
			// The paid arrays are sized after the possible copy above, so their length matches the
			// beneficiary array actually in use.
			JSONArray benifitUserPaidArr = new JSONArray();
			for (int j = 0; j < mxJSON.getJSONArray("benifitUserIndexArr")
					.length(); j++)
			{
				benifitUserPaidArr.put(j, "0.000000");
			}
			mxJSON.put("benifitUserPaidArr", benifitUserPaidArr);
			JSONArray v2benifitUserPaidArr = new JSONArray();
			for (int j = 0; j < mxJSON.getJSONArray("benifitUserIndexArr")
					.length(); j++)
			{
				v2benifitUserPaidArr.put(j, "0.000000");
			}
			mxJSON.put("v2benifitUserPaidArr", v2benifitUserPaidArr);
			// The record is published only after every field is set.
			Data.currentRecord = mxJSON;
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Loads the item at Data.currentRecordIDX for editing and takes its time into nowTime.
	 */
	private void initDataByModify()
	{
		try
		{
			int idx = Data.currentRecordIDX;
			JSONArray records = Data.currentBill
					.getJSONArray("billItemArr");
			// A copy of the bill's item, so that only a save changes Data.currentBill.
			Data.currentRecord = new JSONObject(records.getJSONObject(idx).toString());
			nowTime = getField("billCreationTime");
		}
		catch (Exception e)
		{
		}
		// 旧记录没有币种时补上默认值
		try
		{
			// getString throws when the key is absent, which routes records without a currency
			// into the catch that stores "0".
			Data.currentRecord.getString("currencyType");
		}catch(Exception e)
		{
			try
			{
				Data.currentRecord.put("currencyType", "0");
			} catch (Exception e1)
			{ 
			}
		}
	}

	/**
	 * Looks up and wires every control. bindInputEvent must run before calculate and before any
	 * handler that touches moneyBoard, showText or takenText, because those fields are assigned
	 * there.
	 */
	private void createView()
	{
		// sBuffer holds the keypad input and must exist before the keypad listener in
		// opensoftkeyboard can append to it.
		sBuffer = new StringBuffer();
		keyboard = (LinearLayout) findViewById(R.id.selfKeyboard);
		keyboardFinish = (Button) findViewById(R.id.keyboardFinish);
		keyboardFinish.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				// Closing the keypad restores the normal background that startInput had switched
				// to the red one, then fades the keypad out over 200 ms.
				moneyBoard.setBackgroundResource(R.drawable.record_bg);
				Animation animation = new AlphaAnimation(1, 0);
				animation.setDuration(200);
				keyboard.setAnimation(animation);
				keyboard.setVisibility(View.GONE);
			}
		});
		//币种
		moneyTitle=(TextView)findViewById(R.id.moneyTitle);
		btnCurrency = (Button) findViewById(R.id.btn_Currency);
		btnCurrency.setOnClickListener(new Button.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Request code 3 is not read back; onActivityResult reacts to the CURRENCY_TYPE
				// result code instead.
				if (!Sqlite.getReadOnlySateByBID(Data.currentZhangdanId))
					return;
				Intent i = new Intent(Xiaofei.this, SelectCurrency.class);
				startActivityForResult(i, 3);
			}
		});
		currencyImg=(ImageView)findViewById(R.id.realCurrency);
		showCurrencyInfo();//显示币种信息

		btnCancel = (Button) findViewById(R.id.record_cancel);
		btnCancel.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
				// 如果是只读，直接退出
				if (!Sqlite.getReadOnlySateByBID(Data.currentZhangdanId))
				{
					exitWithAnimation();
				}
				else
				{
					String feeSTR = showText.getText().toString();
					// showMoney always renders a zero or empty amount as symbol plus "0.00", so
					// this comparison detects a record with nothing entered and closes without
					// asking.
					if (feeSTR.equals(Data.getCurrencySymbol(currencyType)+"0.00"))// 费用为零，直接退出
					{
						exitWithAnimation();
					}
					else
					{
						// 询问，是否真的退出
						showDialog(DIALOG_CANCEL);
					}
				}
			}
		});
		btnSave = (Button) findViewById(R.id.record_save);
		
		// 如果是只读，没有保存按钮
		if (!Sqlite.getReadOnlySateByBID(Data.currentZhangdanId))
		{
			// The listener below is still attached; hiding the button is what keeps it from being
			// pressed.
			btnSave.setVisibility(View.GONE);
		}
		btnSave.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
				// The flag values 990 here and 988 on delete are read by MainActivity.
				MainActivity.restartFlag = 990;
				String feeSTR = takenText.getText().toString();// 费用显示
				if (feeSTR.equals(""))
				{
					Toast.makeText(Xiaofei.this, "亲，请先填写金额哦~",
							Toast.LENGTH_SHORT).show();
				}
				else
				{
					Double tfee = Double.parseDouble(feeSTR);
					// Amounts whose absolute value is under 0.0001 count as empty, so "0" and
					// "0.00" both show the prompt instead of saving.
					if (Math.abs(tfee) < 1e-4)
					{
						Toast.makeText(Xiaofei.this, "亲，请先填写金额哦~",
								Toast.LENGTH_SHORT).show();
					}
					else
					{
						saveData();
						// A new record asks MainActivity for a reset and restart refresh, while an
						// edit only asks for a plain refresh.
						if (action != 1)
						{
							MainActivity.resetFlag = true;
							MainActivity.restartRefresh = true;
						}
						else
						{
							MainActivity.justRefresh = true;
						}
						exitWithAnimation();
					}
				}
			}
		});
		btnType0 = (RelativeLayout) findViewById(R.id.type0);
		btnType1 = (RelativeLayout) findViewById(R.id.type1);
		btnType2 = (RelativeLayout) findViewById(R.id.type2);
		btnType3 = (RelativeLayout) findViewById(R.id.type3);
		btnType4 = (RelativeLayout) findViewById(R.id.type4);
		btnType5 = (RelativeLayout) findViewById(R.id.type5);
		View.OnClickListener listener = new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				// 只读
				if (!Sqlite.getReadOnlySateByBID(Data.currentZhangdanId))
					return;
				switch (arg0.getId())
				{
				case R.id.type0:
					setType("餐饮费");
					break;
				case R.id.type1:
					setType("交通费");
					break;
				case R.id.type2:
					setType("住宿费");
					break;
				case R.id.type3:
					setType("门票费");
					break;
				case R.id.type4:
					setType("娱乐费");
					break;
				case R.id.type5:
					setType("其他");
					break;
				}
			}
		};
		btnType0.setOnClickListener(listener);
		btnType1.setOnClickListener(listener);
		btnType2.setOnClickListener(listener);
		btnType3.setOnClickListener(listener);
		btnType4.setOnClickListener(listener);
		btnType5.setOnClickListener(listener);
		// This highlights the stored type, or 餐饮费 for a new record, and writes the same string
		// back into the record.
		setType(getField("billItemType"));
		listview = (ListView) findViewById(R.id.record_mingxilist);
		View list_header1 = LayoutInflater.from(Xiaofei.this).inflate(
				R.layout.record_listheader, null);
		View list_footer = LayoutInflater.from(Xiaofei.this).inflate(
				R.layout.record_listfooter, null);
		View list_header2 = LayoutInflater.from(Xiaofei.this).inflate(
				R.layout.record_listheader2, null);
		// Both headers and the footer are added before setAdapter, so the list wraps the adapter
		// with them in place.
		listview.addHeaderView(list_header1, null, false);
		listview.addHeaderView(list_header2, null, false);
		listview.addFooterView(list_footer, null, false);
		listview.setAdapter(adapter);
		btnDel = (Button) list_footer.findViewById(R.id.record_btnDel);

		// Delete is offered only when editing an existing record whose bill is not read-only;
		// otherwise the button keeps its layout visibility and has no listener.
		if (action == 1)
		{
			if (Sqlite.getReadOnlySateByBID(Data.currentZhangdanId))
			{
				// 编辑还显示删除
				btnDel.setVisibility(View.VISIBLE);
				btnDel.setOnClickListener(new Button.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						showDialog(DIALOG_DELETE);
					}
				});
			}
		}
		// bindInputEvent is called here, after setType and the list setup, and before the date
		// field is read.
		bindInputEvent();
		dateText = (TextView) list_header1.findViewById(R.id.record_date);
		String weekOfDay = "";
		try
		{
			// The first 10 characters of nowTime are the yyyy-MM-dd part given to
			// TimeUtil.getWeekOfDate; a failure leaves the weekday empty.
			weekOfDay = TimeUtil.getWeekOfDate(nowTime.substring(0, 10));
		}
		catch (Exception e)
		{
		}
		dateText.setText(nowTime + " " + weekOfDay);
		dateText.setOnClickListener(new TextView.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				if (Sqlite.getReadOnlySateByBID(Data.currentZhangdanId))
					showDateTimePicker();
			}
		});
		dateBoard = (RelativeLayout) list_header1
				.findViewById(R.id.record_layout_date);
		dateBoard.setOnClickListener(new TextView.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				if (Sqlite.getReadOnlySateByBID(Data.currentZhangdanId))
					showDateTimePicker();
			}
		});
		payerText = (TextView) list_header1.findViewById(R.id.record_payer);
		payerBoard = (RelativeLayout) list_header1
				.findViewById(R.id.record_layout_payer);
		payerBoard.setOnClickListener(new TextView.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				// Request code 0 is ignored; the member screen answers with the SINGLE_TYPE result
				// code.
				if (!Sqlite.getReadOnlySateByBID(Data.currentZhangdanId))
					return;

				Intent i = new Intent(Xiaofei.this, SelectMember.class);
				i.putExtra("TYPE", Data.SINGLE_TYPE);
				startActivityForResult(i, 0);
			}
		});
		benifitorText = (TextView) list_header1
				.findViewById(R.id.record_benifitor);
		benifitorBoard = (RelativeLayout) list_header1
				.findViewById(R.id.record_layout_benifitor);
		benifitorBoard.setOnClickListener(new TextView.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				if (!Sqlite.getReadOnlySateByBID(Data.currentZhangdanId))
					return;
				Intent i = new Intent(Xiaofei.this, SelectMember.class);
				i.putExtra("TYPE", Data.MULTI_TYPE);
				startActivityForResult(i, 1);
			}
		});
		xiugai = (Button) list_header2.findViewById(R.id.consume_xiugai);
		xiugai.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				if (!Sqlite.getReadOnlySateByBID(Data.currentZhangdanId))
					return;
				// This is started without waiting for a result. Any change the opened screen makes
				// reaches this screen through onResume, which calls updateData.
				Intent i = new Intent(Xiaofei.this, ModifyMoney.class);
				startActivity(i);
			}
		});
		desText = (EditText) list_footer.findViewById(R.id.record_description);
		// 描述
		desText.setText(getField("billDescription"));
		Editable b = desText.getText();
		desText.setSelection(b.length());
		desText.setCursorVisible(true);
		// Any focus change on the description closes the custom keypad and resets the amount board
		// background.
		desText.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				moneyBoard.setBackgroundResource(R.drawable.record_bg);
				keyboard.setVisibility(View.GONE);
			}
		});
		btnSound = (Button) findViewById(R.id.btnSound);
		btnSound.setOnClickListener(new Button.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				showIatDialog();
			}
		});
		// This fills the payer and beneficiary labels and stores the shares that prepareForAdapter
		// loaded into values.
		calculate();
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// showDialog builds each id once through this method. The shared dialog field is also
		// reused by the date picker.
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		switch (id)
		{
		case DIALOG_CANCEL:
			b.setTitle("您确定放弃本次操作？");
			b.setNegativeButton("取消", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
			b.setPositiveButton("确定", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// 返回
					exitWithAnimation();
				}
			});
			break;
		case DIALOG_DELETE:
			b.setTitle("您确定要删除本条记录？");
			b.setNegativeButton("取消", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
			b.setPositiveButton("确定", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					MainActivity.restartFlag = 988;
					// MainActivity.restartFlag is set to 988 before the delete so that
					// MainActivity can tell a deletion apart from a save (990).
					Sqlite.deleteOneRecord();
					exitWithAnimation();
				}
			});
			break;
		default:
			break;
		}
		dialog = b.create();
		return dialog;
	}

	/**
	 * Sets the payer label from userInfoArr at paidUserIndex. The beneficiary label shows the
	 * first name, or that name plus "等N人" when there are N beneficiaries and N is more than one.
	 * It then rebuilds both paid arrays from values. Any exception stops the method silently, so
	 * the later steps can be left undone.
	 */
	private void calculate()
	{
		try
		{
			String pIdx = Data.currentRecord.getString("paidUserIndex");
			payerText.setText(Data.currentBill.getJSONArray("userInfoArr")
					.getJSONObject(Integer.parseInt(pIdx)).getString("userName"));

			JSONArray thearr = Data.currentRecord
					.getJSONArray("benifitUserIndexArr");
			String bIdx = thearr.getString(0);
			String tmpName = Data.currentBill.getJSONArray("userInfoArr")
					.getJSONObject(Integer.parseInt(bIdx)).getString("userName");
			if (thearr.length() > 1)
			{
				benifitorText.setText(tmpName + "等"
						+ Integer.toString(thearr.length()) + "人");
			}
			else
			{
				benifitorText.setText(tmpName);
			}

			JSONArray v2payArr = new JSONArray();
			JSONArray payArr = new JSONArray();
			// Each share is stored twice. v2payArr holds the local amount, and payArr holds the
			// amount times the currency rate. With values [30.0, 30.0] and a rate of 0.5, this
			// gives ["30.0","30.0"] and ["15.0","15.0"], written with Double.toString rather than
			// a fixed number of decimals.
			for (int i = 0; i < thearr.length(); i++)
			{
				//折合RMB
				v2payArr.put(Double.toString(values[i]));//本地货币
				payArr.put(Double.toString(values[i]* Data.getCurrencyRate(currencyType)));//rmb
			}
			
			Data.currentRecord.put("benifitUserPaidArr", payArr);
			Data.currentRecord.put("v2benifitUserPaidArr", v2payArr);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Writes the typed amount, its converted value, the time and the description into the record.
	 * It refreshes the share arrays, then creates or updates the record through Sqlite according
	 * to action.
	 */
	private void saveData()
	{
		String money = takenText.getText().toString();
		int dot = money.indexOf(".");

		// 使用本地货币保存
		if (dot < 0)
		{
			// A whole number gets ".00", so "100" is stored as "100.00" in v2billItemAmount.
			money = money + ".00";
		}
		modifyField("v2billItemAmount", money);

		//使用折合人民币金额
		money = Double.toString(Double.parseDouble(money) * Data.getCurrencyRate(currencyType));
		modifyField("billItemAmount", money);

		// 时间
		modifyField("billCreationTime", nowTime);

		// 描述
		String des = desText.getText().toString();
		modifyField("billDescription", des);

		// calculate runs before the Sqlite call so the stored share arrays match the final amount.
		calculate();
		// 新建或修改记录
		if (action == 0)
		{
			Sqlite.createNewRecord();
		}
		else
		{
			Sqlite.modifyRecord();
		}
	}

	/**
	 * Keypad input buffer, copied into takenText after every key press.
	 */
	StringBuffer sBuffer;

	// 通过索引获得字符串中指定位置的字符
	private String getChar(String str, int i)
	{
		// Returns the one-character string at index i; an index outside the string throws.
		return str.substring(i, i + 1);
	}

	/**
	 * Stores the current amount on the record the same way saveData does, with an empty field
	 * counted as "0". It then renders it with two decimals and grouping commas, and shrinks the
	 * font once the text is longer than 10 characters.
	 */
	private void showMoney()
	{
		String money = takenText.getText().toString();
		if (money.equals(""))
		{
			money = "0";
		}
		int dot = money.indexOf(".");
		if (dot < 0)
		{
			money = money + ".00";
		}
		
		//保存本地货币值
		modifyField("v2billItemAmount", money);
		//折合人民币
		money = Double.toString(Double.parseDouble(money) * Data.getCurrencyRate(currencyType));
		// The converted amount is kept up to date on every keystroke, not only on save.
		modifyField("billItemAmount", money);
		
		String now = takenText.getText().toString();
		if (now.equals(""))
		{
			now = "0";
		}
		try
		{
			Data.currentRecord.put("", now);
		}
		catch (Exception e)
		{
		}

		// Counts decimal points. With more than one, only the last character is dropped, which
		// removes a trailing extra point.
		int flag = 0;
		for (int i = 0; i < now.length(); i++)
		{
			if (getChar(now, i).equals("."))
			{
				flag += 1;
			}
		}
		if (flag > 1)
		{
			now = now.substring(0, now.length() - 1);
		}
		String finalstr = now;
		// No point gives "5" → "5.00", and a trailing point gives "5." → "5.00".
		if (flag == 0)
		{
			finalstr = now + ".00";
		}
		if (flag == 1
				&& getChar(finalstr, finalstr.length() - 1).equals("."))
		{
			finalstr = now + "00";
		}
		// 整数部分每三位加逗号
		int firstDot = finalstr.indexOf(".");
		String num = "";
		int k = 0;
		// Integer digits are copied right to left, and a comma goes in after every third digit
		// unless that digit is the first. For "1234567.5" the integer part becomes "1,234,567",
		// and "123.00" gets no comma.
		for (int i = firstDot - 1; i >= 0; i--)
		{
			k += 1;
			num = getChar(finalstr, i) + num;
			if (k == 3)
			{
				k = 0;
				if (i != 0)
					num = "," + num;
			}
		}
		finalstr = num + finalstr.substring(firstDot, finalstr.length());
		// A single decimal digit is padded, so "1,234,567.5" is shown as "1,234,567.50".
		if (finalstr.indexOf(".") == finalstr.length() - 2)
			finalstr += "0";
		showText.setText(Data.getCurrencySymbol(currencyType)+finalstr);

		int fsize = 33;
		if (finalstr.length() > 10)
		{
			// The cast applies to the power before the multiply. For 12 characters, 2^(2/3) ≈ 1.59
			// truncates to 1, giving 33 − 4 = 29; for 13 characters, 3^(2/3) ≈ 2.08 gives 33 − 8 =
			// 25.
			fsize -= (int) Math.pow(finalstr.length() - 10, 2 / 3.0f) * 4;
		}
		showText.setTextSize(fsize);
	}

	/**
	 * Focuses the amount field, hides the system soft input, marks the next key as replacing
	 * input, rebinds the grid keypad and fades it in if it was hidden.
	 */
	private void startInput()
	{
		takenText.setFocusable(true);
		takenText.requestFocus();
		// Setting inputState to 1 makes the keypad handler discard everything but the first key
		// typed after opening.
		inputState = 1;
		InputMethodManager in = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		in.hideSoftInputFromWindow(takenText.getApplicationWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
		moneyBoard.setBackgroundResource(R.drawable.input_red_bg_big);
		opensoftkeyboard(takenText);
		if (keyboard.getVisibility() == View.GONE)
		{
			Animation animation = new AlphaAnimation(0, 1);
			animation.setDuration(200);
			keyboard.setAnimation(animation);
			keyboard.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks up the amount views, preloads the stored amount when editing, and attaches the
	 * handlers that open the keypad and react to text changes.
	 */
	private void bindInputEvent()
	{
		moneyBoard = (RelativeLayout) findViewById(R.id.record_moneyboard);
		showText = (TextView) findViewById(R.id.record_showmoney);
		takenText = (EditText) findViewById(R.id.record_money);

		// 编辑时显示原有金额
		if (action == 1)
		{
			String value = getField("v2billItemAmount");// 记录的是本地货币值
			// 判断是不是小数
			Double amount = Double.parseDouble(value);
			// A whole stored amount is shown without decimals, so "25.00" appears as "25"; "25.50"
			// stays as it is.
			int realInt = (int) (Math.round(amount));
			if (Math.abs(amount - realInt) < 1e-5)
				value = Integer.toString(realInt);
			// The text is set before the TextWatcher below is attached, so loading an existing
			// amount does not re-split the shares.
			takenText.setText(value);
			Editable b = takenText.getText();
			takenText.setSelection(b.length());
		}

		TextPaint tp = showText.getPaint();
		tp.setFakeBoldText(true);
		showMoney();
		moneyBoard.setOnClickListener(new RelativeLayout.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				if (Sqlite.getReadOnlySateByBID(Data.currentZhangdanId))
					startInput();
			}
		});
		showText.setOnClickListener(new RelativeLayout.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (Sqlite.getReadOnlySateByBID(Data.currentZhangdanId))
					startInput();
			}
		});

		// Every edit to takenText, from the keypad or from updateData, reformats the display; the
		// equal split runs only while isJunfen is true.
		takenText.addTextChangedListener(new TextWatcher()
		{
			public void onTextChanged(CharSequence s, int start, int before,
					int count)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				showMoney();
				if (isJunfen)
				{
					doJunfen();
				}
			}
		});
		takenText.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			public void onFocusChange(View arg0, boolean arg1)
			{
				// Losing focus ends the replace-on-first-key mode and restores the normal board
				// background.
				if (!arg1)
				{
					inputState = 0;
					moneyBoard.setBackgroundResource(R.drawable.record_bg);
				}
			}
		});
	}

	/**
	 * Shows wheel pickers for year, month, day, hour and minute, starting from the time shown in
	 * dateText. The day wheel is rebuilt to the month's length whenever year or month changes, and
	 * the title shows the weekday. Confirming writes the chosen time into nowTime and dateText.
	 */
	private void showDateTimePicker()
	{
		Calendar calendar = Calendar.getInstance();
		if (!dateText.getText().toString().equals(""))
		{

			try
			{
				// parse(String) reads only the leading "yyyy-MM-dd HH:mm", so the seconds and
				// weekday after it are ignored; on failure the calendar keeps the current time.
				Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm")
						.parse(dateText.getText().toString());
				calendar.setTime(date);
			}
			catch (Exception e)
			{
			}

		}

		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DATE);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		String months_big[] =
		{ "1", "3", "5", "7", "8", "10", "12" };
		String months_little[] =
		{ "4", "6", "9", "11" };
		final List<String> list_big = Arrays.asList(months_big);
		final List<String> list_little = Arrays.asList(months_little);
		// Built without zero padding, for example "2024-3-5", and used only for the first title.
		String now_date = Integer.toString(year) + "-"
				+ Integer.toString(month + 1) + "-" + Integer.toString(day);
		// The shared dialog field is reassigned, so the wheel listeners below retitle this picker.
		dialog = new Dialog(this, R.style.dialog);
		try
		{
			dialog.setTitle("请选择记录时间　　　　"
					+ TimeUtil.getWeekOfDate(now_date));
		}
		catch (Exception e1)
		{
		}
		LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.time_layout, null);
		final WheelView wv_year = (WheelView) view.findViewById(R.id.year);
		wv_year.setAdapter(new NumericWheelAdapter(Data.START_YEAR,
				Data.END_YEAR));
		wv_year.setCyclic(true);
		wv_year.setLabel("年");
		// Year wheel positions are offsets from Data.START_YEAR, so position 0 is START_YEAR.
		wv_year.setCurrentItem(year - Data.START_YEAR);

		final WheelView wv_month = (WheelView) view.findViewById(R.id.month);
		wv_month.setAdapter(new NumericWheelAdapter(1, 12));
		wv_month.setCyclic(true);
		wv_month.setLabel("月");
		// Calendar.MONTH is zero-based, which matches wheel position 0 showing 1.
		wv_month.setCurrentItem(month);

		final WheelView wv_day = (WheelView) view.findViewById(R.id.day);
		// The day range follows the month: 31 days for the months in months_big, 30 for
		// months_little, otherwise February, with 29 days in leap years. 2000 counts as a leap
		// year (divisible by 400), and 1900 does not (divisible by 100).
		wv_day.setCyclic(true);
		// 判断大小月及是否闰年,用来确定"日"的数据
		if (list_big.contains(String.valueOf(month + 1)))
		{
			wv_day.setAdapter(new NumericWheelAdapter(1, 31));
		}
		else if (list_little.contains(String.valueOf(month + 1)))
		{
			wv_day.setAdapter(new NumericWheelAdapter(1, 30));
		}
		else
		{
			// 闰年
			if ((year % 4 == 0 && year % 100 != 0) || year % 400 == 0)
				wv_day.setAdapter(new NumericWheelAdapter(1, 29));
			else
				wv_day.setAdapter(new NumericWheelAdapter(1, 28));
		}
		wv_day.setLabel("日");
		// Wheel position 0 is day 1, hence day − 1.
		wv_day.setCurrentItem(day - 1);

		final WheelView wv_hours = (WheelView) view.findViewById(R.id.hour);
		wv_hours.setAdapter(new NumericWheelAdapter(0, 23));
		wv_hours.setCyclic(true);
		wv_hours.setCurrentItem(hour);

		final WheelView wv_mins = (WheelView) view.findViewById(R.id.mins);
		// Minutes are shown with two digits, for example 5 as "05".
		wv_mins.setAdapter(new NumericWheelAdapter(0, 59, "%02d"));
		wv_mins.setCyclic(true);
		wv_mins.setCurrentItem(minute);

		// 添加"年"监听
		OnWheelChangedListener wheelListener_year = new OnWheelChangedListener()
		{
			public void onChanged(WheelView wheel, int oldValue, int newValue)
			{
				// The new wheel position is turned back into a year to check for February in a
				// leap year.
				int year_num = newValue + Data.START_YEAR;
				// 判断大小月及是否闰年,用来确定"日"的数据
				if (list_big.contains(String
						.valueOf(wv_month.getCurrentItem() + 1)))
				{
					wv_day.setAdapter(new NumericWheelAdapter(1, 31));
				}
				else if (list_little.contains(String.valueOf(wv_month
						.getCurrentItem() + 1)))
				{
					wv_day.setAdapter(new NumericWheelAdapter(1, 30));
				}
				else
				{
					if ((year_num % 4 == 0 && year_num % 100 != 0)
							|| year_num % 400 == 0)
						wv_day.setAdapter(new NumericWheelAdapter(1, 29));
					else
						wv_day.setAdapter(new NumericWheelAdapter(1, 28));
				}
				// Month and day are zero-padded, so the string is "yyyy-MM-dd" as the weekday
				// lookup expects.
				DecimalFormat decimal = new DecimalFormat("00");
				String finaldate = (wv_year.getCurrentItem() + Data.START_YEAR)
						+ "-" + decimal.format(wv_month.getCurrentItem() + 1)
						+ "-" + decimal.format((wv_day.getCurrentItem() + 1));
				try
				{
					dialog.setTitle("请选择记录时间　　　　"
							+ TimeUtil.getWeekOfDate(finaldate));
				}
				catch (Exception e)
				{
				}
			}
		};
		// 添加"月"监听
		OnWheelChangedListener wheelListener_month = new OnWheelChangedListener()
		{
			public void onChanged(WheelView wheel, int oldValue, int newValue)
			{
				int month_num = newValue + 1;
				// 判断大小月及是否闰年,用来确定"日"的数据
				if (list_big.contains(String.valueOf(month_num)))
				{
					wv_day.setAdapter(new NumericWheelAdapter(1, 31));
				}
				else if (list_little.contains(String.valueOf(month_num)))
				{
					wv_day.setAdapter(new NumericWheelAdapter(1, 30));
				}
				else
				{
					if (((wv_year.getCurrentItem() + Data.START_YEAR) % 4 == 0 && (wv_year
							.getCurrentItem() + Data.START_YEAR)
							% 100 != 0)
							|| (wv_year.getCurrentItem() + Data.START_YEAR)
									% 400 == 0)
						wv_day.setAdapter(new NumericWheelAdapter(1, 29));
					else
						wv_day.setAdapter(new NumericWheelAdapter(1, 28));
				}
				DecimalFormat decimal = new DecimalFormat("00");
				String finaldate = (wv_year.getCurrentItem() + Data.START_YEAR)
						+ "-" + decimal.format(wv_month.getCurrentItem() + 1)
						+ "-" + decimal.format((wv_day.getCurrentItem() + 1));
				try
				{
					dialog.setTitle("请选择记录时间　　　　"
							+ TimeUtil.getWeekOfDate(finaldate));
				}
				catch (Exception e)
				{
				}
			}
		};
		// 添加"日"的监听事件
		OnWheelChangedListener wheelListener_day = new OnWheelChangedListener()
		{

			public void onChanged(WheelView wheel, int oldValue, int newValue)
			{
				DecimalFormat decimal = new DecimalFormat("00");
				String finaldate = (wv_year.getCurrentItem() + Data.START_YEAR)
						+ "-" + decimal.format(wv_month.getCurrentItem() + 1)
						+ "-" + decimal.format((wv_day.getCurrentItem() + 1));
				try
				{
					dialog.setTitle("请选择记录时间　　　　"
							+ TimeUtil.getWeekOfDate(finaldate));
				}
				catch (Exception e)
				{
				}
			}
		};
		// 添加监听器
		wv_year.addChangingListener(wheelListener_year);
		// The listeners are attached after the initial setCurrentItem calls, so the setup above
		// does not trigger them.
		wv_month.addChangingListener(wheelListener_month);

		wv_day.addChangingListener(wheelListener_day);
		// 设置字体大小
		wv_day.TEXT_SIZE = 20;
		// Sets the shared TEXT_SIZE field of WheelView to 20 through each wheel reference.
		wv_hours.TEXT_SIZE = 20;
		wv_mins.TEXT_SIZE = 20;
		wv_month.TEXT_SIZE = 20;
		wv_year.TEXT_SIZE = 20;
		Button btn_sure = (Button) view.findViewById(R.id.btn_datetime_sure);
		Button btn_cancel = (Button) view
				.findViewById(R.id.btn_datetime_cancel);
		// 确定
		btn_sure.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				DecimalFormat decimal = new DecimalFormat("00");

				// This builds "yyyy-MM-dd HH:mm", for example wheel positions for March 5th, 9:07
				// give "...-03-05 09:07".
				String finaldate = (wv_year.getCurrentItem() + Data.START_YEAR)
						+ "-" + decimal.format(wv_month.getCurrentItem() + 1)
						+ "-" + decimal.format((wv_day.getCurrentItem() + 1))
						+ " "
						+ decimal.format(wv_hours.getCurrentItem())
						+ ":"
						+ decimal.format(wv_mins.getCurrentItem());
				String weekOfDay = "";
				try
				{
					weekOfDay = TimeUtil.getWeekOfDate(finaldate.substring(0,
							10));
				}
				catch (Exception e)
				{
				}
				// The picker has no seconds wheel, so the seconds of the confirm moment are
				// appended to match the stored "yyyy-MM-dd HH:mm:ss" form.
				SimpleDateFormat df = new SimpleDateFormat(":ss");
				String second = df.format(new Date());
				finaldate = finaldate + second;
				dateText.setText(finaldate + " " + weekOfDay);
				// nowTime is written to the record only by saveData; cancelling the whole screen
				// keeps the old time.
				nowTime = finaldate;
				dialog.dismiss();
			}
		});
		// 取消
		btn_cancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				dialog.dismiss();
			}
		});
		dialog.setContentView(view);
		dialog.show();
	}

	/**
	 * Clears all six type backgrounds, highlights the one whose label equals str, and stores str
	 * as billItemType. A string matching no label leaves none highlighted but is still stored.
	 */
	private void setType(String str)
	{
		// 全部恢复未选中背景
		btnType0.setBackgroundResource(R.drawable.button_bg_1);
		btnType1.setBackgroundResource(R.drawable.button_bg_1);
		btnType2.setBackgroundResource(R.drawable.button_bg_1);
		btnType3.setBackgroundResource(R.drawable.button_bg_1);
		btnType4.setBackgroundResource(R.drawable.button_bg_1);
		btnType5.setBackgroundResource(R.drawable.button_bg_1);

		if (str.equals("餐饮费"))
		{
			btnType0.setBackgroundResource(R.drawable.button_bg_3);
		}
		else if (str.equals("交通费"))
		{
			btnType1.setBackgroundResource(R.drawable.button_bg_3);
		}
		else if (str.equals("住宿费"))
		{
			btnType2.setBackgroundResource(R.drawable.button_bg_3);
		}
		else if (str.equals("门票费"))
		{
			btnType3.setBackgroundResource(R.drawable.button_bg_3);
		}
		else if (str.equals("娱乐费"))
		{
			btnType4.setBackgroundResource(R.drawable.button_bg_3);
		}
		else if (str.equals("其他"))
		{
			btnType5.setBackgroundResource(R.drawable.button_bg_3);
		}

		// 按钮类型
		modifyField("billItemType", str);
	}

	/**
	 * Returns the record's string for field, or "" when the key is missing or the record cannot be
	 * read.
	 */
	private String getField(String field)
	{
		String res = "";
		try
		{
			res = Data.currentRecord.getString(field);
		}
		catch (Exception e)
		{
		}
		return res;
	}

	/**
	 * Writes value under field on the shared record; failures are ignored.
	 */
	private void modifyField(String field, String value)
	{
		try
		{
			Data.currentRecord.put(field, value);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Reloads the amount field from the stored local amount without re-splitting it, reformats the
	 * display, and rebuilds the share rows from the stored per-person values.
	 */
	private void updateData()
	{
		// With isJunfen false, the setText below triggers only showMoney through the TextWatcher,
		// so custom shares set elsewhere are kept.
		isJunfen = false;
		String value = getField("v2billItemAmount");// 原始数据
		// 判断是不是小数
		Double amount = Double.parseDouble(value);
		int realInt = (int) (Math.round(amount));
		if (Math.abs(amount - realInt) < 1e-5)
			value = Integer.toString(realInt);
		takenText.setText(value);
		Editable b = takenText.getText();
		takenText.setSelection(b.length());
		showMoney();
		// isJunfen is re-enabled only after the text is set, so later typing splits evenly again.
		isJunfen = true;
		prepareForAdapter();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onResume()
	{
		// This runs after onCreate and after returning from any started screen, refreshing from
		// Data.currentRecord each time.
		super.onResume();
		updateData();
	}

	/**
	 * Backing list of the share adapter; each entry holds a "name" and a "value" string.
	 */
	private ArrayList<Map<String, String>> listitems = null;

	/**
	 * Rebuilds names, values and listitems with every beneficiary given an equal part of the
	 * amount in takenText; 100 over 3 beneficiaries gives 33.333… each. The stored paid arrays are
	 * not touched here. If the amount cannot be parsed, the exception stops the loop and leaves
	 * the list as built so far.
	 */
	public void prepareJunfenForAdapter()
	{
		listitems.clear();
		try
		{
			currentBillmembers = Data.currentBill.getJSONArray("userInfoArr");
			currentRecord_benifitUsers = Data.currentRecord
					.getJSONArray("benifitUserIndexArr");
			currentRecord_benifitUserPaid = Data.currentRecord
					.getJSONArray("v2benifitUserPaidArr");
			int size = currentRecord_benifitUsers.length();
			names = new String[size];
			values = new double[size];
			for (int i = 0; i < currentRecord_benifitUsers.length(); i++)
			{
				names[i] = currentBillmembers.getJSONObject(
						Integer.parseInt(currentRecord_benifitUsers.getString(i)))
						.getString("userName");
				values[i] = Double.parseDouble(takenText.getText().toString()) / size;

				HashMap<String, String> map = new HashMap<String, String>();
				map.put("name", names[i]);
				map.put("value", values[i] + "");
				listitems.add(map);
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Cached beneficiary indexes, local paid values and bill members, refreshed by each prepare
	 * method and by doJunfen.
	 */
	private JSONArray currentRecord_benifitUsers = null;
	private JSONArray currentRecord_benifitUserPaid = null;
	private JSONArray currentBillmembers = null;
	/**
	 * Per-beneficiary local amounts, aligned with benifitUserIndexArr. calculate converts and
	 * stores them.
	 */
	public double[] values = null;
	public String[] names = null;

	/**
	 * Rebuilds names, values and listitems from the stored local shares in v2benifitUserPaidArr,
	 * so custom splits saved on the record are shown as stored.
	 */
	public void prepareForAdapter()
	{
		listitems.clear();
		try
		{
			currentBillmembers = Data.currentBill.getJSONArray("userInfoArr");
			currentRecord_benifitUsers = Data.currentRecord
					.getJSONArray("benifitUserIndexArr");
			currentRecord_benifitUserPaid = Data.currentRecord
					.getJSONArray("v2benifitUserPaidArr");
			names = new String[currentRecord_benifitUsers.length()];
			values = new double[currentRecord_benifitUsers.length()];
			for (int i = 0; i < currentRecord_benifitUsers.length(); i++)
			{
				names[i] = currentBillmembers.getJSONObject(
						Integer.parseInt(currentRecord_benifitUsers.getString(i)))
						.getString("userName");
				// The share is parsed as a double, so a stored "33.33" or "33.333333333333336"
				// both load.
				values[i] = Double.parseDouble(currentRecord_benifitUserPaid
						.getString(i));

				HashMap<String, String> map = new HashMap<String, String>();
				map.put("name", names[i]);
				map.put("value", values[i] + "");
				listitems.add(map);
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Splits the typed amount equally, refreshes the rows, and writes each share into the record's
	 * v2benifitUserPaidArr as a two-decimal string.
	 */
	private void doJunfen()
	{
		Double total;
		try
		{
			// An empty or unparsable amount counts as 0.0, so every share becomes 0.
			total=Double.parseDouble(takenText.getText().toString());
		}catch(Exception e)
		{
			total=0.0;
		}
		// num is read from the array cached by the previous prepare call, before the refresh
		// below.
		int num = currentRecord_benifitUsers.length();
		Double each = total / num;
		listitems.clear();
		try
		{
			currentBillmembers = Data.currentBill.getJSONArray("userInfoArr");
			currentRecord_benifitUsers = Data.currentRecord
					.getJSONArray("benifitUserIndexArr");
			currentRecord_benifitUserPaid = Data.currentRecord
					.getJSONArray("v2benifitUserPaidArr");
			names = new String[currentRecord_benifitUsers.length()];
			values = new double[currentRecord_benifitUsers.length()];
			for (int i = 0; i < currentRecord_benifitUsers.length(); i++)
			{
				names[i] = currentBillmembers.getJSONObject(
						Integer.parseInt(currentRecord_benifitUsers.getString(i)))
						.getString("userName");
				values[i] = each;

				HashMap<String, String> map = new HashMap<String, String>();
				map.put("name", names[i]);
				map.put("value", values[i] + "");
				listitems.add(map);

				// 写入人均值（0，1，...）
				DecimalFormat df = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
				// Locale.US keeps the decimal separator a point regardless of device locale, so
				// 100 over 3 is stored as "33.33" and parses back with Double.parseDouble.
				currentRecord_benifitUserPaid.put(i,df.format(each));
			}
			// The adapter shares listitems, so notifying it redraws the new shares.
			adapter.notifyDataSetChanged();
		}
		catch (Exception e)
		{
		}
	}

	private GridView gridView;

	/**
	 * Binds the grid keypad. Each press edits sBuffer, applies the replace-first-key and decimal
	 * limits, and copies the result into editText, whose TextWatcher then reformats and re-splits.
	 */
	public void opensoftkeyboard(EditText editText)
	{
		gridView = (GridView) findViewById(R.id.gridview_softkeyboard);
		gridView.setAdapter(getMenuAdapter(itemText));
		// 设置按键点击后更新输入的金额
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3)
			{
				// The position selects the action. For example, position 7 appends "8", and
				// position 3 appends "4".
				switch (arg2)
				{
				case 5:
					if (sBuffer.length() > 0)
						sBuffer.deleteCharAt(sBuffer.length() - 1);
					break;
				case 10:
					sBuffer.append("0");
					break;
				case 11:
					if (sBuffer.length() == 0)
						sBuffer.append("0");
					sBuffer.append(".");
					break;
				case 12:
					Animation animation = new AlphaAnimation(1, 0);
					animation.setDuration(500);
					gridView.setAnimation(animation);
					gridView.setVisibility(View.INVISIBLE);
					break;
				default:
					// Positions 0 to 4 show "1" to "5", hence +1; positions 6 to 9 already equal
					// their labels.
					if (arg2 <= 4)
						sBuffer.append(arg2 + 1);
					else
						sBuffer.append(arg2);
					break;

				}// sBuffer是输入的String
				// The first key after startInput keeps only its own effect: a digit replaces the
				// whole buffer, and a point yields "0.".
				if (inputState == 1)
				{
					inputState = 0;
					// sBuffer这个输入字符串也要改变
					if (sBuffer.toString().endsWith("."))
					{
						sBuffer.delete(0, sBuffer.length());
						sBuffer.append("0.");
					}
					else
					{
						try
						{
							// With an empty buffer the end index is −1 and delete throws; the
							// catch leaves the buffer empty.
							sBuffer.delete(0, sBuffer.length() - 1);
						}
						catch (Exception e)
						{
						}
					}
				}
				else
				{
					// At most two decimals are kept: "1.23" plus "4" becomes "1.234" and is cut
					// back to "1.23". A second point is dropped: "1." plus "." stays "1.", and
					// "1.2" plus "." stays "1.2".
					int pos = sBuffer.indexOf(".");// 小数点在哪一位
					// 删去多余的一位，.以后的位数不应大于2
					if (pos >= 0 && sBuffer.length() - pos >= 4)
						sBuffer.deleteCharAt(sBuffer.length() - 1);
					// 删去多余的点号
					if (pos != sBuffer.length() - 1)
					{
						if (sBuffer.toString().endsWith("."))
						{
							sBuffer.deleteCharAt(sBuffer.length() - 1);
						}
					}
				}
				// Setting the text fires the TextWatcher, which updates the display and the
				// shares.
				editText.setText(sBuffer);
				editText.setSelection(sBuffer.length());
			}
		});
	}

	/**
	 * Wraps each label in a map under "itemText" so SimpleAdapter places it into the item's text
	 * view.
	 */
	private ListAdapter getMenuAdapter(String[] menuKeyName)
	{
		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < menuKeyName.length; i++)
		{
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("itemText", menuKeyName[i]);
			data.add(map);
		}
		return new SimpleAdapter(this, data,
				R.layout.softkeyboard_item_menu,
				new String[]
				{ "itemText" }, new int[]
				{ R.id.item_text_softkeyboard });
	}

	/**
	 * Speech input dialog, created in onCreate with the app id from resources; its results go to
	 * onResults.
	 */
	private com.iflytek.ui.RecognizerDialog iatDialog;

	/**
	 * 显示听写Dialog
	 */
	public void showIatDialog()
	{
		// 设置听写引擎
		String engine = mSharedPreferences.getString(
				getString(R.string.preference_key_iat_engine),
				getString(R.string.preference_default_iat_engine));

		// rltLanguage starts as null, so TextUtils.isEmpty is true and an empty string is passed
		// on; localName is passed as null.
		String rltLanguage = null;
		if (TextUtils.isEmpty(rltLanguage))
		{
			rltLanguage = "";
		}
		else
		{
			rltLanguage += ",";
		}

		String localName = null;

		iatDialog.setEngine(engine, rltLanguage, localName);

		// The sample rate comes from preferences. A value other than the four listed leaves the
		// dialog's rate unchanged.
		String rate = mSharedPreferences.getString(
				getString(R.string.preference_key_iat_rate),
				getString(R.string.preference_default_iat_rate));

		// 设置采样率
		if (rate.equals("rate8k"))
		{
			iatDialog.setSampleRate(SpeechConfig.RATE.rate8k);
		}
		else if (rate.equals("rate11k"))
		{
			iatDialog.setSampleRate(SpeechConfig.RATE.rate11k);
		}
		else if (rate.equals("rate16k"))
		{
			iatDialog.setSampleRate(SpeechConfig.RATE.rate16k);
		}
		else if (rate.equals("rate22k"))
		{
			iatDialog.setSampleRate(SpeechConfig.RATE.rate22k);
		}
		// The description is cleared before listening, so the recognized text replaces it rather
		// than adding to it.
		desText.setText(null);
		iatDialog.show();
	}

	/**
	 * The exit animation override must follow finish to apply to this transition.
	 */
	private void exitWithAnimation()
	{
		finish();
		overridePendingTransition(0, R.anim.top2bottom);
	}

	/**
	 * For the back key, a read-only bill closes at once. A zero amount closes and still passes the
	 * key on to the default handling. Otherwise the cancel confirmation is shown and the key is
	 * consumed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// 如果是只读，直接退出
			if (!Sqlite.getReadOnlySateByBID(Data.currentZhangdanId))
			{
				exitWithAnimation();
				return true;
			}
			else
			{
				String feeSTR = showText.getText().toString();
				// This uses the same zero test as the cancel button, relying on showMoney's
				// rendering of symbol plus "0.00".
				if (feeSTR.equals(Data.getCurrencySymbol(currencyType)+"0.00"))// 费用为零，直接退出
				{
					exitWithAnimation();
				}
				else
				{
					// 询问，是否真的退出
					showDialog(DIALOG_CANCEL);
					return true;
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Recognition end and errors need no handling here.
	 */
	@Override
	public void onEnd(SpeechError arg0)
	{
	}

	@Override
	public void onResults(ArrayList<RecognizerResult> results,
			boolean isLast)
	{
		// 显示结果
		StringBuilder builder = new StringBuilder();

		// All result fragments of one callback are joined. Each callback appends to the
		// description, so fragments over several calls add up.
		for (RecognizerResult recognizerResult : results)
		{
			builder.append(recognizerResult.text);
		}

		desText.append(builder);
		desText.setSelection(desText.length());
	}

	/**
	 * Reads currencyType from the record and shows its icon and name. If reading fails, the
	 * previous currencyType is kept.
	 */
	private void showCurrencyInfo()
	{
		try
		{
			currencyType=Integer.parseInt(Data.currentRecord.getString("currencyType"));
			currencyImg.setImageResource(Data.getCurrencyIcon(currencyType));
		}catch(Exception e)
		{
			
		}
		// The title is set even when parsing failed, using whatever currencyType holds.
		moneyTitle.setText("总消费:"+Data.getCurrencyName(currencyType));
	}
}
