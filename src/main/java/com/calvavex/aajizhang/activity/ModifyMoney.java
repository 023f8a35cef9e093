/*
 * Lets the user edit how much each beneficiary of the current bill record owes, using an on-screen
 * grid keypad instead of the system keyboard. initData reads the per-person amounts and the total
 * from Data.currentRecord, and initView builds one row per person. Each row's text watcher keeps
 * values, that row's formatted display and the running header total in step. Keypad taps collect
 * in the shared sBuffer and are written into whichever row's EditText the keypad was last bound
 * to. Only the confirm button writes the edited amounts and their sum back into the record; cancel
 * and back just finish.
 */
package com.calvavex.aajizhang.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.calvavex.aajizhang.R;
import com.calvavex.aajizhang.constant.Data;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModifyMoney extends Activity {
	public static int selectType = 0;
	private Button btnCancel;
	private Button btnSure;
	private TextView totalMoney;
	private LinearLayout listBody;
	private LayoutInflater inflater;
	/**
	 * Beneficiary indexes, aligned by position with benifitUserPaidArr; each is turned into a
	 * display name through Data.getNameByIdx.
	 */
	private JSONArray benifitUserIndexArr;
	private JSONArray benifitUserPaidArr;
	/**
	 * Parsed amount per row, in the same order and length as benifitUserPaidArr; the text watchers
	 * write it, and both changeBarBottom and saveData sum it.
	 */
	private double[] values;
	private int size;
	private String totalFeeStr = null;
	private int inputState = 0; // 0未输入状态，1点选之后
	/**
	 * Two fixed decimals with a dot separator whatever the device locale, e.g. 12.5 becomes
	 * "12.50", so the output also parses back with Double.parseDouble.
	 */
	private DecimalFormat df = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
	private TextView nowText;// 正在操作的金额显示
	private int currencyType = 0;
	private JSONObject tmpRecord;// 记录没保存之前的
	/* 自定义键盘 */
	private GridView gridView;
	private LinearLayout keyboard;
	/**
	 * Keypad input for the active row; shared by all rows and cleared on each row tap.
	 */
	StringBuffer sBuffer;
	/**
	 * Labels only: the keypad listener derives the typed character from the grid position, so
	 * reordering these strings changes what is shown but not what is typed.
	 */
	String[] itemText = { "1", "2", "3", "4", "5", "←", "6", "7", "8", "9", "0", "." };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modifymoney);
		initData();
		initView();
	}

	private void initData() {
		try {
			// Same object as Data.currentRecord, not a copy, so the puts in saveData change that
			// record directly.
			tmpRecord = Data.currentRecord;
			benifitUserIndexArr = tmpRecord.getJSONArray("benifitUserIndexArr");
			benifitUserPaidArr = tmpRecord.getJSONArray("v2benifitUserPaidArr");
			totalFeeStr = tmpRecord.getString("v2billItemAmount");
			// The paid array sets the row count; if a read before this one throws, size stays 0
			// and initView builds no rows.
			size = benifitUserPaidArr.length();
			values = new double[size];
			currencyType = Integer.parseInt(Data.currentRecord.getString("currencyType"));
			// Normalised for the header, e.g. "25" is shown as "25.00".
			totalFeeStr = df.format(Double.parseDouble(totalFeeStr));
		} catch (Exception e) {
		}
	}

	private void initView() {

		sBuffer = new StringBuffer();
		keyboard = (LinearLayout) this.findViewById(R.id.selfKeyboard);

		totalMoney = (TextView) this.findViewById(R.id.total_money);
		totalMoney.setText(Data.getCurrencySymbol(currencyType) + totalFeeStr);
		totalMoney.getPaint().setFakeBoldText(true);
		listBody = (LinearLayout) this.findViewById(R.id.list_body);
		listBody.removeAllViews();

		inflater = LayoutInflater.from(this);

		try {
			for (int i = 0; i < size; i++) {
				final int position = i;
				View item = inflater.inflate(R.layout.listitem_modifyvalue_record, null);
				int idx = benifitUserIndexArr.getInt(i);
				String name = Data.getNameByIdx(idx);
				((TextView) item.findViewById(R.id.consumer_name)).setText(name);
				((TextView) item.findViewById(R.id.consumer_action)).setText("消费");
				final TextView moneyshow = (TextView) item.findViewById(R.id.record_showmoney);
				final EditText moneyet = (EditText) item.findViewById(R.id.record_money);
				String money = benifitUserPaidArr.getString(i);
				// values starts from the stored amounts, so the header total only changes once a
				// row's text changes.
				values[i] = Double.parseDouble(money);
				money = df.format(values[i]);
				moneyet.setText(money);
				Editable editable = moneyet.getText();
				moneyet.setSelection(editable.length());
				moneyshow.setText(getShowMoney(money));
				// The first row starts highlighted with the keypad bound to it but without setting
				// inputState; the buffer is empty, so the first key pressed replaces its
				// pre-filled amount with just that key.
				if (i == 0) {
					moneyshow.setTextColor(Color.RED);
					moneyshow.setBackgroundResource(R.drawable.input_red_bg);
					opensoftkeyboard(moneyet);
				}
				moneyshow.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						moneyet.setFocusable(true);
						moneyet.requestFocus();
						// Marks the next key as the start of a new entry; clearing the shared
						// buffer drops digits typed for another row.
						inputState = 1;
						sBuffer.setLength(0);
						moneyshow.setTextColor(Color.RED);
						moneyshow.setBackgroundResource(R.drawable.input_red_bg);
						nowText = moneyshow;
						opensoftkeyboard(moneyet);
					}
				});
				moneyet.setOnFocusChangeListener(new OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
						} else {
							moneyshow.setTextColor(0xFF5D5A5A);
							moneyshow.setBackgroundResource(R.drawable.input_white_bg);
						}
					}
				});
				moneyet.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						String t = moneyet.getText().toString();
						// Keypad keys reset inputState before calling setText, so this branch runs
						// only when the text changes by another route right after a tap; it keeps
						// just the last character, or "0." when that is a dot.
						if (inputState == 1) {
							inputState = 0;
							if (t.endsWith(".")) {
								s.clear();
								s.append("0.");
							} else {
								try {
									s.delete(0, t.length() - 1);
								} catch (Exception ex) {
								}
							}
						} else {
							int dotPos = t.indexOf(".");
							if (dotPos >= 0) {
								// Caps the decimals at two: "12.345" has its dot at 2 and length
								// 6, 6 - 2 = 4, so the final "5" is deleted. Editing s here fires
								// this watcher again, which then sees two decimals and leaves
								// them.
								if (t.length() - dotPos >= 4) {
									t = t.substring(0, t.length() - 1);
									s.delete(t.length(), t.length() + 1);
								}
							}
						}
						try {
							// Text that does not parse, such as empty or a lone ".", counts as 0
							// in the total.
							values[position] = Double.parseDouble(moneyet.getText().toString());
						} catch (Exception ex) {
							values[position] = 0;
						}
						moneyshow.setText(getShowMoney(moneyet.getText().toString()));
						changeBarBottom();
					}
				});
				listBody.addView(item);
			}
		} catch (Exception e) {
		}

		btnCancel = (Button) this.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btnSure = (Button) this.findViewById(R.id.btnSure);
		btnSure.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				MainActivity.restartFlag = 994;
				ModifyMoney.this.saveData();
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				// getCurrentFocus can be null, and then there is no window token to hide the input
				// method from.
				if (ModifyMoney.this.getCurrentFocus() != null)
					inputMethodManager.hideSoftInputFromWindow(ModifyMoney.this.getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				finish();
			}
		});
	}

	private String getChar(String str, int i) {
		return str.substring(i, i + 1);
	}

	/**
	 * Builds the row display: empty becomes 0, the value is padded to two decimals and integer
	 * digits are grouped in threes. For "1234.5" the loop collects "4", "34", "234", adds a comma
	 * since j is 1, then makes "1,234"; ".5" has one decimal, so a "0" is added, giving the
	 * currency symbol plus "1,234.50".
	 */
	private String getShowMoney(String now) {
		if (now.equals(""))
			now = "0";
		String finalstr;
		int flag = 0;
		for (int i = 0; i < now.length(); i++) {
			if (getChar(now, i).equals("."))
				flag++;
		}
		// A second dot is taken as just typed and the last character is dropped; flag stays above
		// 1, so neither padding branch below runs.
		if (flag > 1)
			now = now.substring(0, now.length() - 1);
		finalstr = now;
		if (flag == 0)
			finalstr += ".00";
		if (flag == 1) {
			if (getChar(finalstr, finalstr.length() - 1).equals("."))
				finalstr += "00";
		}
		int firstDot = finalstr.indexOf(".");
		String num = "";
		int k = 0;
		for (int j = firstDot - 1; j >= 0; j--) {
			k++;
			num = getChar(finalstr, j) + num;
			if (k == 3) {
				k = 0;
				// No comma before the leftmost digit, so "123" stays "123" rather than ",123".
				if (j != 0)
					num = "," + num;
			}
		}
		finalstr = num + finalstr.substring(firstDot, finalstr.length());
		if (finalstr.indexOf(".") == finalstr.length() - 2)
			finalstr += "0";
		return Data.getCurrencySymbol(currencyType) + finalstr;
	}

	/**
	 * Writes each row amount back as a Double.toString string, e.g. 12.5 as "12.5" rather than
	 * "12.50", and stores their sum as the item amount, so after saving the record total matches
	 * the row sum.
	 */
	private void saveData() {
		try {
			double totalFee = 0;
			for (int i = 0; i < size; i++) {
				String value = Double.toString(values[i]);
				benifitUserPaidArr.put(i, value);
				totalFee += Double.parseDouble(value);
			}
			tmpRecord.put("v2benifitUserPaidArr", benifitUserPaidArr);
			tmpRecord.put("v2billItemAmount", Double.toString(totalFee));
			Data.currentRecord = tmpRecord;
		} catch (Exception e) {
		}
	}

	/**
	 * Recomputes the header from values on each text change, in the same two-decimal format as the
	 * initial total.
	 */
	private void changeBarBottom() {
		try {
			double totalFee = 0;
			for (int i = 0; i < size; i++) {
				totalFee += values[i];
			}
			totalMoney.setText(Data.getCurrencySymbol(currencyType) + df.format(totalFee));
		} catch (Exception e) {
		}
	}

	/**
	 * The single shared grid listener is rebound to the given row each time. sBuffer is shared by
	 * all rows; tapping a row clears it.
	 */
	public void opensoftkeyboard(final EditText editText) {
		// 初始化自定义键盘
		gridView = (GridView) findViewById(R.id.gridview_softkeyboard);
		gridView.setAdapter(getMenuAdapter(itemText));
		gridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Positions 0-4 type arg2 + 1 and 6-9 type arg2 itself, matching the labels on
				// either side of backspace at 5; 10 is zero and 11 the dot.
				switch (arg2) {
				case 5:
					if (sBuffer.length() > 0) {
						sBuffer.deleteCharAt(sBuffer.length() - 1);//退格
					}
					break;
				case 10:
					sBuffer.append("0");
					break;
				case 11:
					sBuffer.append(".");
					break;
				default:
					if (arg2 <= 4) {
						sBuffer.append(arg2 + 1);
					} else {
						sBuffer.append(arg2);
					}
					break;
				}
				// First key after a row tap starts a new entry: the buffer was cleared on that
				// tap, so this keeps just that key, and a leading dot becomes "0.".
				if (inputState == 1) {
					inputState = 0;
					if (sBuffer.toString().endsWith(".")) {
						sBuffer.delete(0, sBuffer.length());
						sBuffer.append("0.");
					} else {
						try {
							sBuffer.delete(0, sBuffer.length() - 1);
						} catch (Exception ex) {
						}
					}
				} else {
					// dotPos is the first dot, taken before trimming: a third decimal is removed,
					// and a trailing dot that is not the first one, e.g. "1.5." after a second
					// dot, is removed to give "1.5".
					int dotPos = sBuffer.indexOf(".");
					if (dotPos >= 0) {
						if (sBuffer.length() - dotPos >= 4) {
							sBuffer.deleteCharAt(sBuffer.length() - 1);
						}
					}
					if (dotPos != sBuffer.length() - 1) {
						if (sBuffer.toString().endsWith(".")) {
							sBuffer.deleteCharAt(sBuffer.length() - 1);
						}
					}
				}
				// setText fires the row's text watcher, which updates values, the row display and
				// the total; the caret then moves to the end.
				editText.setText(sBuffer);
				editText.setSelection(sBuffer.length());
			}
		});

	}

	/**
	 * One map per label under the "itemText" key, bound by SimpleAdapter to the key layout's text
	 * view in the array's order.
	 */
	private ListAdapter getMenuAdapter(String[] menuKeyName) {
		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < menuKeyName.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("itemText", menuKeyName[i]);
			data.add(map);
		}
		return new SimpleAdapter(this, data, R.layout.softkeyboard_item_menu,
				new String[] { "itemText" }, new int[] { R.id.item_text_softkeyboard });
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back leaves without calling saveData, like the cancel button, so edits are not written
		// to the record.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
