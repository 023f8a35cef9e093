/*
 * Holds the app's shared constants and the mutable static state for the bill being viewed, along
 * with helpers that read and rewrite that bill's JSON. Most helpers work on currentBill:
 * getNameByIdx, getCurrencyRate and isAllowDelUser read it, getMainList and getOnesDetail turn its
 * billItemArr into flat, date-sectioned row maps, updateJsonVersion adds the v2 fields, and
 * exchangeRateUpdate converts the amounts and saves the whole bill JSON to SQLite. Callers must
 * set currentBill (and currentZhangdanId before saving) first. Nearly every helper swallows
 * exceptions and returns a default or stops partway.
 */
package com.calvavex.aajizhang.constant;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import com.calvavex.aajizhang.R;
import com.calvavex.aajizhang.classs.Fee;
import com.calvavex.aajizhang.util.TimeUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Data 
{
	public static final int SINGLE_TYPE=0;
	public static final int MULTI_TYPE=1;
	public static final int SINGLE_TYPE2=2;
	
	public static final int PWD_OPEN=0;
	public static final int PWD_CLOSE=1;
	public static final int PWD_MODIFY=2;
	public static final int PWD_ONSTART=3;
	
	public static final String DATABASE_FILENAME = "aajizhang.db3";
	/**
	 * Resolved once, when the class loads, from the external storage root; databaseFilename below
	 * is the file that exchangeRateUpdate opens.
	 */
	public static final String DATABASE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()+"/databases/aajizhang";
	public static final String databaseFilename = DATABASE_PATH+"/"+DATABASE_FILENAME;
	
	public static ArrayList<HashMap<String, String>> billList=new ArrayList<HashMap<String, String>>();

	/**
	 * currentZhangdanId is the id of the bill's zhangdanlist row, and currentBill is that bill's
	 * parsed JSON (billItemArr, userInfoArr, exchangeArr, encoderVersion, olBillVersion) that the
	 * helpers below read and mutate.
	 */
	public static String currentZhangdanId=null;
	public static JSONObject currentBill=null;
	public static JSONArray currentPayerList=null;
	public static JSONArray currentBenifitorList=null;
	public static LinkedList<Fee> currentResult=null;
	public static LinkedList<Double> currentCosume=null;
	public static LinkedList<Double> currentCaculate=null;
	
	/**
	 * Rebuilt by getMainList: one {"section":"top"} marker, then a "y" map for each day heading
	 * and an "n" map for each bill item.
	 */
	public static LinkedList<Map> currentMainList=new LinkedList<Map>();
	
	/**
	 * Rebuilt by getOnesDetail with the same "y"/"n" layout, keeping only the items that involve
	 * the user at currentOnesNameIdx in userInfoArr.
	 */
	public static LinkedList<Map> currentOnesDetail=new LinkedList<Map>();
	public static int currentOnesNameIdx=0;
	
	public static String clearItemStr="";//清算会显示值
	public static int currentClearPayerIdx=0;
	public static int currentClearBenefiterIdx=0;
	public static String currentClearFee="";
	
	
	
	public static String deleteZhangdanId=null;
	public static int deleteRecordId=0;
	/**
	 * Index of the member that isAllowDelUser looks for in each bill item's user index fields.
	 */
	public static int deleteChenyuanId=0;
	
	public static int leftIndex=0;
	public static int rightIndex=0;
	
	public static String info="LocalInfo";
	
	public static JSONObject currentRecord=null;
	public static int currentRecordIDX=0;
	public static int currentExchangeIDX=0;
	
	public static String Device_IMIE;
	
	/**
	 * Compared against each item's takeBillItemType; 1 marks a consumption item with
	 * paidUserIndex, while 2 to 4 use trusteeUserIndex and paidUserIndexArr.
	 */
	public static final int BillItemType_Consume=1;
	public static final int BillItemType_PayBack=2;
	public static final int BillItemType_PayInAdvance=3;
	public static final int BillItemType_Borrow=4;
	
	public static final int CURRENCY_TYPE=3;
	
	public static int START_YEAR=1990;
	public static int END_YEAR=2100;
	
	
	public static final String ZERO="0.000000";
	public static final String SEVICE_URL="http://service.example/";
	
	
	/**
	 * getTypeIDByStr maps these six strings, in this order, to ids 0 to 5.
	 */
	public static final String Consume_Type_FOOD="餐饮费";
	public static final String Consume_Type_CAR="交通费";
	public static final String Consume_Type_BED="住宿费";
	public static final String Consume_Type_TICKET="门票费";
	public static final String Consume_Type_FUN="娱乐费";
	public static final String Consume_Type_OTHER="其他";
	public static final String OWNER_ME="1";
	
	
	
	
	public static final String Local="aajizhang";
	public static final String OWNER_OTHERS="0";
	
	public static final String APP_ID="YOUR_WECHAT_APP_ID";
	
	public static int outPicWidth=320;
	public static Bitmap list_item=null;
	public static Bitmap top=null;
	public static Bitmap middle=null;
	public static Bitmap bottom=null;
	public static Bitmap final_pic=null;
	
	
	
	
	
	/**
	 * Parses the literal again on each call, so every caller gets its own array, and index i is
	 * the currency id used by the other getCurrency methods; returns null only if parsing throws.
	 */
	public static final JSONArray getCurrencyList()
	{
		JSONArray jsonArray=null;
		try
		{
			jsonArray=new JSONArray("[{\"Symbol\":\"￥\",\"Name\":\"人民币\",\"Rate\":\"100.00\"},{\"Symbol\":\"￥\",\"Name\":\"港元\",\"Rate\":\"80.20\"},{\"Symbol\":\"￥\",\"Name\":\"新台币\",\"Rate\":\"21.50\"},{\"Symbol\":\"￥\",\"Name\":\"澳门元\",\"Rate\":\"77.88\"},{\"Symbol\":\"€\",\"Name\":\"欧元\",\"Rate\":\"824.20\"},{\"Symbol\":\"＄\",\"Name\":\"美元\",\"Rate\":\"621.80\"},{\"Symbol\":\"￡\",\"Name\":\"英镑\",\"Rate\":\"1004.02\"},{\"Symbol\":\"＄\",\"Name\":\"澳元\",\"Rate\":\"657.86\"},{\"Symbol\":\"＄\",\"Name\":\"加元\",\"Rate\":\"15.81\"},{\"Symbol\":\"￥\",\"Name\":\"韩元\",\"Rate\":\"0.59\"},{\"Symbol\":\"￥\",\"Name\":\"日元\",\"Rate\":\"6.98\"},{\"Symbol\":\"＄\",\"Name\":\"卢布\",\"Rate\":\"20.51\"},{\"Symbol\":\"＄\",\"Name\":\"新加坡元\",\"Rate\":\"507.92\"},{\"Symbol\":\"＄\",\"Name\":\"林吉特\",\"Rate\":\"206.03\"},{\"Symbol\":\"฿\",\"Name\":\"泰铢\",\"Rate\":\"20.57\"},{\"Symbol\":\"＄\",\"Name\":\"新西兰元\",\"Rate\":\"522.55\"},{\"Symbol\":\"＄\",\"Name\":\"印度卢比\",\"Rate\":\"11.41\"},{\"Symbol\":\"＄\",\"Name\":\"巴西里尔\",\"Rate\":\"305.75\"},{\"Symbol\":\"＄\",\"Name\":\"卡塔尔币\",\"Rate\":\"6.68\"},{\"Symbol\":\"＄\",\"Name\":\"挪威克朗\",\"Rate\":\"111.31\"},{\"Symbol\":\"＄\",\"Name\":\"尼泊尔币\",\"Rate\":\"7.13\"},{\"Symbol\":\"＄\",\"Name\":\"印尼币\",\"Rate\":\"0.06\"},{\"Symbol\":\"＄\",\"Name\":\"菲律宾币\",\"Rate\":\"15.31\"},{\"Symbol\":\"＄\",\"Name\":\"其他货币\",\"Rate\":\"100.00\"}]");
		}
		catch(Exception e)
		{
			
		}
	    return jsonArray;
	}
	
	/**
	 * Returns null when idx is outside the array, because getJSONObject throws and the exception
	 * is swallowed.
	 */
	public static final JSONObject getCurrencyByIdx(int idx)
	{
		JSONObject jsonObject=null;
    	try
    	{
	    	JSONArray jsonArray=getCurrencyList();
	    	jsonObject=jsonArray.getJSONObject(idx);
    	}
    	catch(Exception e)
    	{
    		
    	}
	    return jsonObject;   		
	}
	
	/**
	 * Any out-of-range idx falls back to the "＄" symbol set above.
	 */
	public static final String getCurrencySymbol(int idx)
	{
		String s="＄";
    	try
    	{
	    	JSONArray jsonArray=getCurrencyList();
	    	s=jsonArray.getJSONObject(idx).getString("Symbol");
    	}
    	catch(Exception e)
    	{
    		
    	}
	    return s;   		
	}
	
	/**
	 * Any out-of-range idx falls back to the default name set above.
	 */
	public static final String getCurrencyName(int idx)
	{
		String s="人民币";
    	try
    	{
	    	JSONArray jsonArray=getCurrencyList();
	    	s=jsonArray.getJSONObject(idx).getString("Name");
    	}
    	catch(Exception e)
    	{
    		
    	}
	    return s;   		
	}	
	
	/**
	 * Returns a multiplier, where stored rates are per 100 units: an exchangeArr entry of 80.20
	 * gives 0.802.
	 */
	public static final Double getCurrencyRate(int idx)
	{
		Double rate=1.0;
		
    	try
    	{
    		// Prefers the bill's own rate; this throws when currentBill is null, has no
    		// exchangeArr, or idx is beyond it, and control moves to the table fallback.
    		rate=currentBill.getJSONArray("exchangeArr").getDouble(idx)/100.0;
    	}
    	catch(Exception e)
    	{
    		try
        	{
    	    	// Falls back to the built-in table, where index 0 has Rate 100.00 and so gives
    	    	// 1.0; if idx is also outside the table, rate keeps its initial 1.0.
    	    	rate=getCurrencyList().getJSONObject(idx).getDouble("Rate")/100.0;
        	}
        	catch(Exception e1)
        	{
        		
        	}
    	}

	    
	    return rate;   		
	}	
	
	public static final int getCurrencyIcon(int idx)
	{
	    int iconRes=0;
	    
	    
	    // Ids 0 to 22 have their own drawables; the table's last entry (index 23), any larger id,
	    // and negatives all get currencyother.
	    switch(idx)
	    {
	    case 0:
	    	iconRes=R.drawable.currency0;
	    	break;
	    	
	    case 1:
	    	iconRes=R.drawable.currency1;
	    	break;
	    case 2:
	    	iconRes=R.drawable.currency2;
	    	break;
	    case 3:
	    	iconRes=R.drawable.currency3;
	    	break;
	    case 4:
	    	iconRes=R.drawable.currency4;
	    	break;
	    case 5:
	    	iconRes=R.drawable.currency5;
	    	break;
	    case 6:
	    	iconRes=R.drawable.currency6;
	    	break;
	    case 7:
	    	iconRes=R.drawable.currency7;
	    	break;
	    case 8:
	    	iconRes=R.drawable.currency8;
	    	break;
	    case 9:
	    	iconRes=R.drawable.currency9;
	    	break;
	    case 10:
	    	iconRes=R.drawable.currency10;
	    	break;
	    case 11:
	    	iconRes=R.drawable.currency11;
	    	break;
	    case 12:
	    	iconRes=R.drawable.currency12;
	    	break;
	    case 13:
	    	iconRes=R.drawable.currency13;
	    	break;
	    case 14:
	    	iconRes=R.drawable.currency14;
	    	break;
	    case 15:
	    	iconRes=R.drawable.currency15;
	    	break;
	    case 16:
	    	iconRes=R.drawable.currency16;
	    	break;
	    case 17:
	    	iconRes=R.drawable.currency17;
	    	break;
	    case 18:
	    	iconRes=R.drawable.currency18;
	    	break;
	    case 19:
	    	iconRes=R.drawable.currency19;
	    	break;
	    case 20:
	    	iconRes=R.drawable.currency20;
	    	break;
	    case 21:
	    	iconRes=R.drawable.currency21;
	    	break;
	    case 22:
	    	iconRes=R.drawable.currency22;
	    	break;
	    default:
	    	iconRes=R.drawable.currencyother;
	    	break;
	    }
	    
	    return iconRes;
	}	
	
	/**
	 * str must not be null, since str.equals would throw; any unmatched string gives 5, the same
	 * id as Consume_Type_OTHER.
	 */
	public static int getTypeIDByStr(String str)
	{
		int index=5;
		if(str.equals(Consume_Type_FOOD)){
			index=0;
		}else if(str.equals(Consume_Type_CAR)){
			index=1;
		}else if(str.equals(Consume_Type_BED)){
			index=2;
		}else if(str.equals(Consume_Type_TICKET)){
			index=3;
		}else if(str.equals(Consume_Type_FUN)){
			index=4;
		}else if(str.equals(Consume_Type_OTHER)){
			index=5;
		}else{
			index=5;
		}
		
		return index;
	}
	
	
	/**
	 * Sums billItemAmount, the converted amount that exchangeRateUpdate writes, over consumption
	 * items only (takeBillItemType "1"). Items "12.5" and "3" give "￥15.50". If an item throws,
	 * the loop stops and the partial sum is formatted.
	 */
	public static String getTotalfee(JSONObject jsonData)
	{
		double res=0;
		try
		{
			JSONArray billArr=jsonData.getJSONArray("billItemArr");
			for(int i=0;i<billArr.length();i++)
			{
				if(billArr.getJSONObject(i).getString("takeBillItemType").equals("1"))
				{
					res+=Double.parseDouble(billArr.getJSONObject(i).getString("billItemAmount"));
				}
			}
		}
		catch(Exception e)
		{
			
		}
		// The pattern forces at least one integer digit and exactly two decimals, so 0 formats as
		// "￥0.00".
		DecimalFormat df=new DecimalFormat("￥0.00");
		String backstr=df.format(res);
		if(backstr.equals(".00"))
		{
			backstr="￥0.00";
		}
		
		return backstr;
	}
	
	/**
	 * currentBill must be set; if anything throws, currentMainList keeps the top marker and any
	 * rows added before the failure.
	 */
	public static void getMainList() {

		currentMainList.clear();
		Map top_map = new HashMap<String, String>();
		top_map.put("section", "top");
		currentMainList.add(top_map);
		try {
			// Works on a copy made through toString, so the sorting below reorders only the copy,
			// and currentBill's billItemArr keeps its original order.
			JSONObject jsonData = new JSONObject(currentBill.toString());
			Log.e("ACTION", jsonData.toString());
			JSONArray billArr = jsonData.getJSONArray("billItemArr");
			// idxarr[k] records which original billItemArr position now sits at sorted position k,
			// so each row can point back into currentBill.
			int idxarr[] = new int[billArr.length()];
			for (int i = 0; i < billArr.length(); i++) {
				idxarr[i] = i;
			}

			// sort by creation time, newest first, keeping the original indexes
			for (int i = 0; i < billArr.length(); i++) {
				for (int j = 0; j < billArr.length() - 1; j++) {
					String timeA = billArr.getJSONObject(j).getString(
							"billCreationTime");
					String timeB = billArr.getJSONObject(j + 1).getString(
							"billCreationTime");
					// Swapping when A sorts before B moves later timestamps forward; string
					// comparison matches time order only when every billCreationTime shares one
					// fixed-width format.
					if (timeA.compareTo(timeB) < 0) {
						JSONObject tmp = billArr.getJSONObject(j);
						billArr.put(j, billArr.getJSONObject(j + 1));
						billArr.put(j + 1, tmp);

						int s = idxarr[j];
						idxarr[j] = idxarr[j + 1];
						idxarr[j + 1] = s;
					}
				}
			}
			// The "#" sentinel cannot match a formatted day, and the i == 0 test also forces a
			// heading for the first row.
			String lastTime = "#";
			for (int i = 0; i < billArr.length(); i++) {

				JSONObject item = billArr.getJSONObject(i);
				String theTime = item.getString("billCreationTime").substring(
						0, 10);
				// Reads the year from characters 0-3, the month from 5-6 and the day from 8-9, and
				// adds the weekday, so a timestamp shorter than 10 characters throws and ends the
				// build.
				theTime = theTime.substring(0, 4) + "年"
						+ theTime.substring(5, 7) + "月"
						+ theTime.substring(8, 10) + "日" + " "
						+ TimeUtil.getWeekOfDate(theTime);

				// Items are already sorted newest first, so one heading per change of day groups
				// each day's items under one header.
				if (i == 0 || !theTime.equals(lastTime)) {
					Map sec_map = new HashMap<String, String>();
					sec_map.put("section", "y");
					sec_map.put("theTime", theTime);
					currentMainList.add(sec_map);
					lastTime = theTime;
				}

				Map list_map = new HashMap<String, String>();
				list_map.put("takeBillItemType",
						item.getString("takeBillItemType"));

				list_map.put("billDescription",
						item.getString("billDescription"));

				list_map.put("billCreationTime",
						item.getString("billCreationTime"));
				// Consumption rows show the original-currency v2billItemAmount with its
				// currencyType and the single payer's name, while other types show
				// v2totalBillItemAmount and a payer summary.
				if (Integer.parseInt(item.getString("takeBillItemType")) == BillItemType_Consume) {
					list_map.put("billItemType",
							item.getString("billItemType"));
					String str = getNameByIdx(Integer.parseInt(item
							.getString("paidUserIndex")));
					list_map.put("paidUserInfo", str);
					list_map.put("billItemAmount",
							item.getString("v2billItemAmount"));
					list_map.put("currencyType",
							item.getString("currencyType"));
				} else {
					list_map.put("billItemAmount",
							item.getString("v2totalBillItemAmount"));
					list_map.put("currencyType",
							item.getString("currencyType"));

					// An empty paidUserIndexArr also takes this branch, and getString(0) then
					// throws, which stops the whole list at that item.
					if (item.getJSONArray("paidUserIndexArr").length() <= 1) {

						list_map.put("paidUserInfo", getNameByIdx(Integer
								.parseInt(item.getJSONArray("paidUserIndexArr")
										.getString(0))));
					} else {
						String str = getNameByIdx(Integer.parseInt(item
								.getJSONArray("paidUserIndexArr").getString(0)));
						str += ("," + getNameByIdx(Integer.parseInt(item
								.getJSONArray("paidUserIndexArr").getString(1))));
						// With three payers A, B and C the text becomes "A,B等共3人": the first two
						// names, then the total count.
						str += "等共"
								+ Integer.toString(item.getJSONArray(
										"paidUserIndexArr").length()) + "人";
						list_map.put("paidUserInfo", str);
					}
				}
				// The original billItemArr index, which stays valid for currentBill because only
				// the copy was sorted.
				list_map.put("id", idxarr[i]);
				list_map.put("section", "n");

				currentMainList.add(list_map);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Parses jsonSTR on its own, but names still come from currentBill through getNameByIdx;
	 * currentOnesNameIdx must be set before the call.
	 */
	public static void getOnesDetail(String jsonSTR) {

		currentOnesDetail.clear();
		try {
			JSONObject jsonData = new JSONObject(jsonSTR);
			JSONArray billArrOld = jsonData.getJSONArray("billItemArr");
			JSONArray billArr = new JSONArray();
			for (int i = 0; i < billArrOld.length(); i++) {
				boolean flag = false;

				// A consumption item matches when the user paid or is in benifitUserIndexArr;
				// types 2 to 4 match on trusteeUserIndex or paidUserIndexArr; any other type is
				// dropped.
				switch (billArrOld.getJSONObject(i).getInt("takeBillItemType")) {
				case BillItemType_Consume:
					int paidIdx = Integer.parseInt(billArrOld.getJSONObject(i)
							.getString("paidUserIndex"));
					if (paidIdx == currentOnesNameIdx)
						flag = true;

					JSONArray userArr = billArrOld.getJSONObject(i)
							.getJSONArray("benifitUserIndexArr");
					for (int j = 0; j < userArr.length(); j++) {
						if (currentOnesNameIdx == Integer.parseInt(userArr
								.getString(j)))
							flag = true;
					}
					break;
				case BillItemType_PayBack:
				case BillItemType_PayInAdvance:
				case BillItemType_Borrow:
					int trusteeIdx = Integer.parseInt(billArrOld.getJSONObject(i)
							.getString("trusteeUserIndex"));
					if (trusteeIdx == currentOnesNameIdx)
						flag = true;

					JSONArray paidUserArr = billArrOld.getJSONObject(i)
							.getJSONArray("paidUserIndexArr");
					for (int j = 0; j < paidUserArr.length(); j++) {
						if (currentOnesNameIdx == Integer.parseInt(paidUserArr
								.getString(j)))
							flag = true;
					}
					break;
				default:
					break;
				}

				// Matching items are appended in their original order, and the sort below then
				// puts them newest first.
				if (flag) {
					billArr.put(billArrOld.getJSONObject(i));
				}

			}

			int idxarr[] = new int[billArr.length()];
			for (int i = 0; i < billArr.length(); i++) {
				idxarr[i] = i;
			}

			// sort by creation time, newest first
			for (int i = 0; i < billArr.length(); i++) {
				for (int j = 0; j < billArr.length() - 1; j++) {
					String timeA = billArr.getJSONObject(j).getString(
							"billCreationTime");
					String timeB = billArr.getJSONObject(j + 1).getString(
							"billCreationTime");
					if (timeA.compareTo(timeB) < 0) {
						JSONObject tmp = billArr.getJSONObject(j);
						billArr.put(j, billArr.getJSONObject(j + 1));
						billArr.put(j + 1, tmp);

						int s = idxarr[j];
						idxarr[j] = idxarr[j + 1];
						idxarr[j + 1] = s;
					}
				}
			}
			String lastTime = "#";
			for (int i = 0; i < billArr.length(); i++) {

				JSONObject item = billArr.getJSONObject(i);
				String theTime = item.getString("billCreationTime").substring(
						0, 10);
				theTime = theTime.substring(0, 4) + "年"
						+ theTime.substring(5, 7) + "月"
						+ theTime.substring(8, 10) + "日" + " "
						+ TimeUtil.getWeekOfDate(theTime);
				if (i == 0 || !theTime.equals(lastTime)) {
					Map sec_map = new HashMap<String, String>();
					sec_map.put("section", "y");
					sec_map.put("theTime", theTime);
					currentOnesDetail.add(sec_map);
					lastTime = theTime;
				}

				Map list_map = new HashMap<String, String>();
				list_map.put("takeBillItemType",
						item.getString("takeBillItemType"));

				list_map.put("billDescription",
						item.getString("billDescription"));

				list_map.put("billCreationTime",
						item.getString("billCreationTime"));
				// These rows use the converted billItemAmount and totalBillItemAmount, not the v2
				// originals, and they carry no currencyType or id entry, unlike getMainList rows.
				if (Integer.parseInt(item.getString("takeBillItemType")) == BillItemType_Consume) {
					list_map.put("billItemType",
							item.getString("billItemType"));
					String str = getNameByIdx(Integer.parseInt(item
							.getString("paidUserIndex")));
					list_map.put("paidUserInfo", str);
					list_map.put("billItemAmount",
							item.getString("billItemAmount"));
				} else {
					list_map.put("billItemAmount",
							item.getString("totalBillItemAmount"));
					if (item.getJSONArray("paidUserIndexArr").length() <= 1) {

						list_map.put("paidUserInfo", getNameByIdx(Integer
								.parseInt(item.getJSONArray("paidUserIndexArr")
										.getString(0))));
					} else {
						String str = getNameByIdx(Integer.parseInt(item
								.getJSONArray("paidUserIndexArr").getString(0)));
						str += ("," + getNameByIdx(Integer.parseInt(item
								.getJSONArray("paidUserIndexArr").getString(1))));
						str += "等共"
								+ Integer.toString(item.getJSONArray(
										"paidUserIndexArr").length()) + "人";
						list_map.put("paidUserInfo", str);
					}
				}
				list_map.put("section", "n");

				currentOnesDetail.add(list_map);
			}

		} catch (Exception e) {

		}
		

	}
	
	/**
	 * Returns "*" when currentBill is null, has no userInfoArr, or idx is out of range.
	 */
	public static String getNameByIdx(int idx) 
    {
        String name="*";
      
        try
        {
        	name=currentBill.getJSONArray("userInfoArr").getJSONObject(idx).getString("userName");
        }
        catch(Exception e)
        {
        	
        }
			
		return name;
    }
	

	
	
	/**
	 * Returns false as soon as deleteChenyuanId shows up in any item's paidUserIndex,
	 * paidUserIndexArr or benifitUserIndexArr, and true otherwise.
	 */
	public static boolean isAllowDelUser()
    {
		try
		{
	        int pos=deleteChenyuanId;
	    	JSONArray billItemArr = currentBill.getJSONArray("billItemArr");
	    	
	    	for(int i=0;i<billItemArr.length();i++)
	    	{
	    		JSONObject record = null;
	    		JSONArray paidUserIndexArr = null;
	        	JSONArray benifitUserIndexArr = null;
	    		record =  billItemArr.getJSONObject(i);
	    		
	    		// Each field check has its own try, because an item has only some of these keys; a
	    		// missing key skips only that check.
	    		try
	    		{
	    			int paidUserIndex = record.getInt("paidUserIndex");
	    			if(pos==paidUserIndex)
	    	        {
	    	        	return false;
	    	        }
	    		}
	    		catch(Exception e)
	    		{
	    			
	    		}
	    		
	    		try
	    		{
	    			paidUserIndexArr = record.getJSONArray("paidUserIndexArr");  
	    			for (int j = 0; j < paidUserIndexArr.length(); j++) 
	    	        {
	    	    	    int index = paidUserIndexArr.getInt(j);
	    	            if(pos==index)
	    	            {
	    	            	return false;
	    	            }        
	    	        }
	    		}
	    		catch(Exception e)
	    		{
	    	            
	    		}
	    		
	    		try
	    		{
	    			benifitUserIndexArr = record.getJSONArray("benifitUserIndexArr");
	                for (int j = 0; j < benifitUserIndexArr.length(); j++) 
	                {
	            	    int index = benifitUserIndexArr.getInt(j);
	                    if(pos==index)
	                    {
	                      return false;
	                    }        
	                }
	    		}
	    		catch(Exception e)
	    		{
	    		}
	    		
	    		
	    	}
	    	return true;
	    }
		catch(Exception e)
		{
			
		}
		
		// Also reached when currentBill or its billItemArr is missing, so removal is then allowed.
		return true;
      }
	
	
	/**
	 * Changes only the in-memory currentBill and writes nothing to the database. It does nothing
	 * if encoderVersion is missing or already 2 or more.
	 */
	public static void updateJsonVersion()
    {
		try{
			if(Data.currentBill.getInt("encoderVersion")<2)
	    	{
				// Stored as the string "2"; org.json's getInt converts numeric strings, so the
				// version check above still sees 2 on later calls.
				Data.currentBill.put("encoderVersion", "2");
	    		
	    		
	    		JSONArray billArr=Data.currentBill.getJSONArray("billItemArr");
	    		for(int i=0;i<billArr.length();i++)
	    		{
	    			// Currency id 0 uses a table rate of 100.00, a multiplier of 1.0, so existing
	    			// amounts keep their value when exchangeRateUpdate recomputes them.
	    			billArr.getJSONObject(i).put("currencyType", "0");
	    			// The v2 fields keep the original-currency amounts. Consumption items have
	    			// billItemAmount and benifitUserPaidArr, other types have the totals, so each
	    			// pair has its own try and an absent pair is skipped.
	    			try
	    			{
	    				billArr.getJSONObject(i).put("v2billItemAmount", billArr.getJSONObject(i).getString("billItemAmount"));
	    				billArr.getJSONObject(i).put("v2benifitUserPaidArr", billArr.getJSONObject(i).getJSONArray("benifitUserPaidArr"));
	    			}
	    			catch(Exception e)
	    			{
	    				
	    			}
	    			
	    			try
	    			{
	    				billArr.getJSONObject(i).put("v2totalBillItemAmount", billArr.getJSONObject(i).getString("totalBillItemAmount"));
	    				billArr.getJSONObject(i).put("v2paidUserAmountArray", billArr.getJSONObject(i).getJSONArray("paidUserAmountArray"));
	    			}
	    			catch(Exception e)
	    			{
	    				
	    			}
	    		}
	    	}
		}
		
		catch(Exception e)
		{
			
		}
    }
	
	/**
	 * Recomputes every converted amount from the v2 originals, so running it again after a rate
	 * change does not compound. Example: v2billItemAmount 10 with an exchangeArr entry of 80.20
	 * stores about 8.02. currentBill must be non-null, since the save below runs outside the try.
	 */
	public static void exchangeRateUpdate()//update 币质交易
    {
		try
		{
			JSONArray billArr=Data.currentBill.getJSONArray("billItemArr");
			
			// olBillVersion is incremented only when Sqlite.getReadOnlySateByBID returns true for
			// this bill.
			if(Sqlite.getReadOnlySateByBID(Data.currentZhangdanId))
    		{
    			String versionStr=Data.currentBill.getString("olBillVersion");
        		int version=Integer.parseInt(versionStr);
        		version++;
        		Data.currentBill.put("olBillVersion", version+"");
    		}
			
			// If the currencyType read throws, the outer catch skips all remaining items, but the
			// save below still runs.
			for(int i=0;i<billArr.length();i++)
    		{
    			int type=billArr.getJSONObject(i).getInt("currencyType");
    			try
    			{
    				// The consumption-amount path: an item without v2billItemAmount throws here
    				// and skips only this block.
    				Double amount=billArr.getJSONObject(i).getDouble("v2billItemAmount");
        			Double converted=amount*getCurrencyRate(type);
        			billArr.getJSONObject(i).put("billItemAmount", converted+"");
        			
        			// Each share is multiplied by the same rate as the item and stored as a
        			// string, replacing benifitUserPaidArr with a new array.
        			JSONArray v2PaidArr=billArr.getJSONObject(i).getJSONArray("v2benifitUserPaidArr");
        			
        			JSONArray paidArr=new JSONArray();
        			
        			for(int j=0;j<v2PaidArr.length();j++)
                    {
        				Double paid=v2PaidArr.getDouble(j);
        				Double convertedPaid=paid*getCurrencyRate(type);
                		paidArr.put(convertedPaid+"");
                    }
                    
        			billArr.getJSONObject(i).put("benifitUserPaidArr", paidArr);
    			}
    			catch(Exception e)
    			{
    				
    			}
    			
    			// The totals path for types 2 to 4, rebuilding totalBillItemAmount and
    			// paidUserAmountArray the same way.
    			try
    			{
    				
    				Double amount=billArr.getJSONObject(i).getDouble("v2totalBillItemAmount");
        			Double converted=amount*getCurrencyRate(type);
        			billArr.getJSONObject(i).put("totalBillItemAmount", converted+"");
        			
        			
        			JSONArray v2PaidArr=billArr.getJSONObject(i).getJSONArray("v2paidUserAmountArray");
        			JSONArray paidArr=new JSONArray();
        			for(int j=0;j<v2PaidArr.length();j++)
                    {
        				Double paid=v2PaidArr.getDouble(j);
        				Double convertedPaid=paid*getCurrencyRate(type);
                		paidArr.put(convertedPaid+"");
                    }
                    
                    
                    billArr.getJSONObject(i).put("paidUserAmountArray", paidArr);
    			}
    			catch(Exception e)
    			{
    				
    			}
    			
    		}
		}
		catch(Exception e)
		{
			
		}
        
        
   		// Opens the database file on external storage directly, outside the try, and writes the
   		// whole bill JSON back whether or not every conversion succeeded.
   		SQLiteDatabase database = SQLiteDatabase.openDatabase(Data.databaseFilename, null, SQLiteDatabase.OPEN_READWRITE);
		
		ContentValues cvs = new ContentValues();
	    cvs.put("jsonData",Data.currentBill.toString());//修改的值
		
		// Updates only the zhangdanlist row whose id equals currentZhangdanId; if no row matches,
		// nothing is written.
		database.update("zhangdanlist",cvs," id = ?", new String[]{Data.currentZhangdanId});
		database.close();
      
    }
}
