/*
 * Stores the app's bills in the SQLite table zhangdanlist, one row per bill holding an id, the
 * whole bill as a JSON string in jsonData and an owner tag in billowner, plus the user's own row
 * in userinfo. Each method opens Data.databaseFilename, does its work and closes it again, so no
 * connection is kept between calls. Edits to bills, records and members change the shared
 * Data.currentBill object in memory, raise its olBillVersion and then rewrite the row named by
 * Data.currentZhangdanId, so callers must set those Data fields first. The sync methods post bill
 * lists to the server through HttpPoster and merge the reply back into the table.
 */
package com.calvavex.aajizhang.constant;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calvavex.aajizhang.classs.MemberInfo;
import com.calvavex.aajizhang.util.GB2Alpha;
import com.calvavex.aajizhang.util.HttpPoster;
import com.calvavex.aajizhang.util.MD5;

import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has only static methods; the state they share lives in Data fields and in the database file.
 */
public class Sqlite {

	/*
	 * ======================数据库读取==================== 将数据库中的账单信息读取到内存中
	 */
	public static void loadBilllist() {

		SQLiteDatabase db = SQLiteDatabase.openDatabase(
				Data.databaseFilename, null, SQLiteDatabase.OPEN_READWRITE);

		// Reads every column, but only id and jsonData go into each map, and the JSON is kept as
		// an unparsed string.
		Cursor cursor = db.rawQuery("select * from zhangdanlist", null);
		// Clearing first makes this a full reload, so calling it twice does not duplicate entries.
		Data.billList.clear();// 清空账单内存

		while (cursor.moveToNext()) // 对内存执行写入操作
		{
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("id", cursor.getString(cursor.getColumnIndex("id")));
			String jsonStr = cursor.getString(cursor.getColumnIndex("jsonData"));
			map.put("jsonData", jsonStr);
			// Inserting at index 0 reverses cursor order: rows read as A, B, C end up in the list
			// as C, B, A.
			Data.billList.add(0, map);
		}
		cursor.close();
		db.close();
	}

	/*
	 * =======================账单事件=========================
	 */
	// --------------------添加一个新账单------------------
	public static void createNewBill(String billName, String billDate,
			String billPublic) {

		JSONObject jsonData = new JSONObject();
		JSONArray jsonMember = new JSONArray();
		JSONObject singleMember = new JSONObject();
		JSONArray jsonBillArr = new JSONArray();

		SQLiteDatabase db = SQLiteDatabase.openDatabase(
				Data.databaseFilename, null, SQLiteDatabase.OPEN_READWRITE);

		// ------------------查找自身信息------------------
		Cursor cursor = db.rawQuery("select * from userinfo", null);
		// Takes the first userinfo row as the creator, so that table must already hold a row, or
		// reading the cursor throws.
		cursor.moveToFirst();
		String UId = cursor.getString(cursor.getColumnIndex("UId"));
		String UName = cursor.getString(cursor.getColumnIndex("UName"));
		String UPhone = cursor.getString(cursor.getColumnIndex("UPhone"));
		cursor.close();

		try {
			// ------------顶层信息------------
			jsonData.put("encoderVersion", "2");
			// A new bill starts at olBillVersion 1; each later edit in this class raises it by one
			// before saving.
			jsonData.put("olBillVersion", "1");
			jsonData.put("billName", billName);
			jsonData.put("billDescription", "");
			jsonData.put("isPublic", billPublic);

			ContentValues value = new ContentValues();

			jsonData.put("creationTime", billDate);

			// The bill id is the device id followed by the creation date string, and the same
			// value is used as the row id below.
			jsonData.put("billID", Data.Device_IMIE + billDate);
			// --------------------用户信息-----------------
			singleMember.put("userID", UId);
			singleMember.put("userName", UName);
			singleMember.put("phoneNumber", UPhone);
			// The creator is the only member at first, at index 0 of userInfoArr; records refer to
			// members by their position in this array.
			jsonMember.put(singleMember);
			jsonData.put("userInfoArr", jsonMember);
			// -------------------账单信息------------------
			jsonData.put("billItemArr", jsonBillArr);
			// -------------写入账单-------------
			value.put("id", Data.Device_IMIE + billDate);
			value.put("jsonData", jsonData.toString());
			// Bills made here are tagged OWNER_ME; bills taken from others get OWNER_OTHERS in
			// insertBillByShowID.
			value.put("billowner", Data.OWNER_ME);
			db.insert("zhangdanlist", null, value);
			// Resetting leftIndex and setting currentZhangdanId makes the new bill the current one
			// for the methods below.
			Data.leftIndex = 0;
			Data.currentZhangdanId = value.get("id").toString();

		} catch (JSONException e) {
			// On a JSON error nothing is inserted, but the database is still closed below.
			e.printStackTrace();
		}
		db.close();

	}

	// ---------------------修改特定账单-----------------------------
	public static void modifyBill() {

		try {
			// Works on the shared object itself, so the version change shows in memory even if the
			// write below fails; every error is dropped without a trace.
			JSONObject jsonData = Data.currentBill;
			jsonData.put("encoderVersion", "2");
			String versionStr = jsonData.getString("olBillVersion");
			// olBillVersion is kept as a string: "3" is parsed, raised to 4 and stored back as
			// "4"; a value that is not a number makes parseInt throw, and nothing is saved.
			int version = Integer.parseInt(versionStr);
			version = version + 1;
			jsonData.put("olBillVersion", version + "");
			SQLiteDatabase db = SQLiteDatabase.openDatabase(
					Data.databaseFilename, null, SQLiteDatabase.OPEN_READWRITE);
			ContentValues value = new ContentValues();

			value.put("jsonData", jsonData.toString());
			// Only the jsonData column of the current bill's row is replaced; id and billowner
			// keep their values.
			db.update("zhangdanlist", value, "id = ?",
					new String[] { Data.currentZhangdanId });
			db.close();
		} catch (Exception e) {
		}
	}

	// ----------------------删除一个账单-------------------------
	public static void deleteOneBill() {
		// 删除的是当前账单时，重置leftIndex
		if (Data.deleteZhangdanId.equals(Data.currentZhangdanId))
			Data.leftIndex = 0;

		// The caller sets Data.deleteZhangdanId first; when it named the current bill, leftIndex
		// was reset to 0 above, while currentZhangdanId keeps its value.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(
				Data.databaseFilename, null, SQLiteDatabase.OPEN_READWRITE);

		db.delete("zhangdanlist", "id = ?",
				new String[] { Data.deleteZhangdanId });
		db.close();
	}

	// ------------------删除所有账单----------------------------------
	public static void deleteAllBills() {// 清空所有账单

		SQLiteDatabase db = SQLiteDatabase.openDatabase(
				Data.databaseFilename, null, SQLiteDatabase.OPEN_READWRITE);

		// An empty where clause adds no WHERE part, so every row of zhangdanlist is removed;
		// userinfo is not touched.
		db.delete("zhangdanlist", "", null);

		db.close();
	}

	/*
	 * ---------------------------账目事件-------------------------------
	 */
	// -------------在当前账单中添加一个新账目----------------------------------
	public static void createNewRecord() {

		try {
			JSONObject jsonData = Data.currentBill;
			jsonData.put("encoderVersion", "2");
			String versionStr = jsonData.getString("olBillVersion");
			int version = Integer.parseInt(versionStr);
			version = version + 1;
			jsonData.put("olBillVersion", version + "");
			// getJSONArray returns the array held inside jsonData, so putting Data.currentRecord
			// on it appends the record to the end of the bill in place.
			JSONArray billItemArr = jsonData.getJSONArray("billItemArr");
			billItemArr.put(Data.currentRecord);
			SQLiteDatabase db = SQLiteDatabase.openDatabase(
					Data.databaseFilename, null, SQLiteDatabase.OPEN_READWRITE);
			ContentValues value = new ContentValues();

			value.put("jsonData", jsonData.toString());
			db.update("zhangdanlist", value, "id = ?",
					new String[] { Data.currentZhangdanId });
			db.close();
		} catch (Exception e) {
		}
	}

	// ------------------------修改账目---------------------------------
	public static void modifyRecord() {

		try {
			JSONObject jsonData = Data.currentBill;
			String versionStr = jsonData.getString("olBillVersion");
			int version = Integer.parseInt(versionStr);
			version = version + 1;
			jsonData.put("olBillVersion", version + "");
			JSONArray billItemArr = jsonData.getJSONArray("billItemArr");
			// put with an index replaces the element at currentRecordIDX; an index past the end
			// would pad the array with nulls up to that place.
			billItemArr.put(Data.currentRecordIDX, Data.currentRecord);
			SQLiteDatabase db = SQLiteDatabase.openDatabase(
					Data.databaseFilename, null, SQLiteDatabase.OPEN_READWRITE);
			ContentValues value = new ContentValues();

			value.put("jsonData", jsonData.toString());
			db.update("zhangdanlist", value, "id = ?",
					new String[] { Data.currentZhangdanId });
			db.close();
		} catch (Exception e) {
		}
	}

	// -------------------------删除账目--------------------------------
	public static void deleteOneRecord() {

		try {
			JSONObject jsonData = Data.currentBill;
			jsonData.put("encoderVersion", "2");
			String versionStr = jsonData.getString("olBillVersion");
			int version = Integer.parseInt(versionStr);
			version = version + 1;
			jsonData.put("olBillVersion", version + "");
			JSONArray jsonArrayOld = jsonData.getJSONArray("billItemArr");
			JSONArray jsonArrayNew = new JSONArray();
			// Copies every item except the one at currentRecordIDX: with four items and index 1,
			// the new array holds old items 0, 2 and 3, so later items move down one place.
			for (int i = 0; i < Data.currentRecordIDX; i++) {
				jsonArrayNew.put(jsonArrayOld.getJSONObject(i));
			}
			for (int i = Data.currentRecordIDX + 1; i < jsonArrayOld.length(); i++) {
				jsonArrayNew.put(jsonArrayOld.getJSONObject(i));
			}
			// Data.currentBill and jsonData are the same object, so the in-memory bill and the
			// written row both get the shortened array.
			Data.currentBill.put("billItemArr", jsonArrayNew);
			SQLiteDatabase db = SQLiteDatabase.openDatabase(
					Data.databaseFilename, null, SQLiteDatabase.OPEN_READWRITE);
			ContentValues value = new ContentValues();
			// 将新的账目JSONArray写入
			jsonData.put("billItemArr", jsonArrayNew);
			value.put("jsonData", jsonData.toString());
			db.update("zhangdanlist", value, "id = ?",
					new String[] { Data.currentZhangdanId });
			db.close();
		} catch (Exception e) {
		}
	}

	/*
	 * --------------------------成员事件------------------------------
	 */
	// --------------------将某个成员从当前账单中删除------------------------------
	public static void deleteOneMember() {

		try {
			JSONObject jsonData = Data.currentBill;
			jsonData.put("encoderVersion", "2");
			String versionStr = jsonData.getString("olBillVersion");
			int version = Integer.parseInt(versionStr);
			version = version + 1;
			jsonData.put("olBillVersion", version + "");
			JSONArray jsonArrayOld = jsonData.getJSONArray("userInfoArr");
			JSONArray jsonArrayNew = new JSONArray();
			// The same copy-all-but-one step as for records, keyed on Data.deleteChenyuanId, which
			// is used as a position in userInfoArr.
			for (int i = 0; i < Data.deleteChenyuanId; i++) {
				jsonArrayNew.put(jsonArrayOld.getJSONObject(i));
			}
			for (int i = Data.deleteChenyuanId + 1; i < jsonArrayOld.length(); i++) {
				jsonArrayNew.put(jsonArrayOld.getJSONObject(i));
			}
			jsonData.put("userInfoArr", jsonArrayNew);
			try {
				// -----------调整账目中的成员序号----------
				int pos = Data.deleteChenyuanId;
				// Records point at members by position, so once a member is removed each stored
				// index above it must drop by one, or it would name the next member.
				JSONArray billItemArr = jsonData.getJSONArray("billItemArr");
				// 账目项目的付款者与分摊者序号：位于被删除成员之后的序号-1
				for (int i = 0; i < billItemArr.length(); i++) {
					JSONObject record = billItemArr.getJSONObject(i);

					// Each of the three index fields sits in its own try, so a record lacking one
					// field still has the others adjusted.
					try {
						int num = record.getInt("paidUserIndex");
						// Only indexes strictly greater than pos shift: with pos 1, index 3
						// becomes 2 and index 0 stays; an index equal to pos is kept unchanged.
						if (pos < num)
							record.put("paidUserIndex", num - 1);

					} catch (Exception e) {

					}
					try {
						JSONArray paidUserIndexArr = record
								.getJSONArray("paidUserIndexArr");
						for (int j = 0; j < paidUserIndexArr.length(); j++) {
							int num = paidUserIndexArr.getInt(j);
							if (pos < num) {
								paidUserIndexArr.put(j, num - 1);
							}
						}
					} catch (Exception e) {

					}
					try {
						JSONArray benifitUserIndexArr = record
								.getJSONArray("benifitUserIndexArr");

						for (int j = 0; j < benifitUserIndexArr.length(); j++) {
							int num = benifitUserIndexArr.getInt(j);
							if (pos < num) {
								benifitUserIndexArr.put(j, num - 1);
							}
						}

					} catch (Exception e) {
					}

				}

			} catch (Exception e) {
			}
			SQLiteDatabase db = SQLiteDatabase.openDatabase(
					Data.databaseFilename, null, SQLiteDatabase.OPEN_READWRITE);
			ContentValues value = new ContentValues();
			// 将新的成员与账目JSONArray写入
			value.put("jsonData", jsonData.toString());
			db.update("zhangdanlist", value, "id = ?",
					new String[] { Data.currentZhangdanId });
			db.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Merges candidate members from jsonArrayNew into the current bill's userInfoArr and skips any
	 * whose resulting userID is already there, then saves the bill; addType 0 keeps each given
	 * userID, 1 builds it from the phone number, and 2 builds it from the name and phone of the
	 * first entry only.
	 */
	public static void addMemberToBill(JSONArray jsonArrayNew, int addType) {
		// 向账单中写入用户数组，addType用于指定3种不同的ID添加方式
		String phoneNew, idNew, nameNew, idOld;
		boolean flag = true;
		JSONObject jsonObjNew;
		// The database is opened before the try so it is closed after it in every case, even when
		// the JSON work throws.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(
				Data.databaseFilename, null, SQLiteDatabase.OPEN_READWRITE);

		try {
			JSONObject jsonData = Data.currentBill;
			jsonData.put("encoderVersion", "2");
			String versionStr = jsonData.getString("olBillVersion");
			int version = Integer.parseInt(versionStr);
			version = version + 1;
			jsonData.put("olBillVersion", version + "");
			JSONArray jsonArrayOld = jsonData.getJSONArray("userInfoArr");

			switch (addType) {// ----------------使用不同的方式写入
			case 0:// --------------------ID已经存在------------------------
				for (int i = 0; i < jsonArrayNew.length(); i++) {
					jsonObjNew = jsonArrayNew.getJSONObject(i);
					idNew = jsonObjNew.getString("userID");
					flag = true;
					for (int j = 0; j < jsonArrayOld.length(); j++) {
						idOld = jsonArrayOld.getJSONObject(j).getString(
								"userID");
						// flag stays true only if no stored member has the same id; the array
						// grows as members are added, so a repeated id inside jsonArrayNew is
						// added just once.
						if (idOld.equals(idNew))
							flag = false;
					}
					if (flag) {
						jsonObjNew.put("userID", idNew);
						jsonArrayOld.put(jsonObjNew);
					}
				}
				break;
			case 1:// --------------------使用手机号码合成ID--------------------
				for (int i = 0; i < jsonArrayNew.length(); i++) {
					jsonObjNew = jsonArrayNew.getJSONObject(i);
					phoneNew = jsonObjNew.getString("phoneNumber");
					// A phone of 555 gives the id PHONE:555.
					idNew = "PHONE:" + phoneNew;
					flag = true;
					for (int j = 0; j < jsonArrayOld.length(); j++) {
						idOld = jsonArrayOld.getJSONObject(j).getString(
								"userID");
						if (idOld.equals(idNew))
							flag = false;
					}

					// In this mode entries with an empty phone number are not added.
					if (flag && !phoneNew.equals("") && phoneNew != null) {
						jsonObjNew.put("userID", idNew);
						jsonArrayOld.put(jsonObjNew);
					}

				}
				break;
			case 2:// -------------------使用名字和手机号合成ID--------------------
				// Only index 0 is read here; any further entries of jsonArrayNew are ignored in
				// this mode.
				jsonObjNew = jsonArrayNew.getJSONObject(0);
				nameNew = jsonObjNew.getString("userName");
				phoneNew = jsonObjNew.getString("phoneNumber");
				// Name A with phone 555 gives NORMAL:A_555; with an empty phone the id is just
				// NORMAL:A.
				idNew = "NORMAL:" + nameNew
						+ (phoneNew.length() == 0 ? "" : "_" + phoneNew);
				flag = true;
				for (int j = 0; j < jsonArrayOld.length(); j++) {
					if (jsonArrayOld.getJSONObject(j).getString("userID")
							.equals(idNew))
						flag = false;
				}
				if (flag) {
					jsonObjNew.put("userID", idNew);
					jsonArrayOld.put(jsonObjNew);
				}
				break;
			// Any other addType adds nothing, but the version is still raised and the bill
			// rewritten.
			default:
				break;
			}

			ContentValues value = new ContentValues();
			// jsonArrayOld is already the array inside jsonData, so putting it back leaves the
			// content unchanged.
			jsonData.put("userInfoArr", jsonArrayOld);
			value.put("jsonData", jsonData.toString());
			db.update("zhangdanlist", value, "id = ?",
					new String[] { Data.currentZhangdanId });

		} catch (Exception e) {
		}
		db.close();
	}

	// -------------------修改账单成员的信息----------------------------
	public static void editMemberInfo(String formerName, String formerPhone,
			String newName, String newPhone) {
		// 匹配相同的姓名与电话号码，相同则进行修改操作
		SQLiteDatabase db = SQLiteDatabase.openDatabase(
				Data.databaseFilename, null, SQLiteDatabase.OPEN_READWRITE);
		try {
			JSONObject jsonData = Data.currentBill;
			jsonData.put("encoderVersion", "2");
			String versionStr = jsonData.getString("olBillVersion");
			int version = Integer.parseInt(versionStr);
			version = version + 1;
			jsonData.put("olBillVersion", version + "");
			JSONArray jsonArray = jsonData.getJSONArray("userInfoArr");
			JSONObject jsonObj;
			String nameOld, phoneOld;
			boolean flag = false;
			for (int i = 0; i < jsonArray.length(); i++) {
				jsonObj = jsonArray.getJSONObject(i);
				nameOld = jsonObj.getString("userName");
				phoneOld = jsonObj.getString("phoneNumber");
				// A member matches only when both name and phone equal the former values, and only
				// the first match is changed.
				if (nameOld.equals(formerName) && phoneOld.equals(formerPhone)) {
					jsonObj.put("userName", newName);
					jsonObj.put("phoneNumber", newPhone);
					flag = true;
					break;
				}
			}
			// Nothing is written when no member matched, although olBillVersion in the in-memory
			// bill has already been raised.
			if (flag) {
				ContentValues value = new ContentValues();
				jsonData.put("userInfoArr", jsonArray);
				value.put("jsonData", jsonData.toString());
				db.update("zhangdanlist", value, "id = ?",
						new String[] { Data.currentZhangdanId });
			}
		} catch (Exception e) {
		}
		db.close();
	}

	// -------------------获取所有账单的所有账户--------------------------
	public static void getTogetherInfo(LinkedList<MemberInfo> datalist) {
		// Collects the members of every stored bill into datalist, which may already hold entries;
		// members are matched by userID only, so the first name and phone seen for an id are kept.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(
				Data.databaseFilename, null, SQLiteDatabase.OPEN_READWRITE);
		Cursor cursor = db.rawQuery("select jsonData from zhangdanlist", null);
		String jsonStr;
		JSONObject jsonData, jsonMember;
		JSONArray jsonArray;
		GB2Alpha alpacovert = new GB2Alpha();
		// Reads rows straight from the table rather than from Data.billList, so it sees what is
		// stored on disk.
		while (cursor.moveToNext()) {
			jsonStr = cursor.getString(cursor.getColumnIndex("jsonData"));
			try {
				jsonData = new JSONObject(jsonStr);
				jsonArray = jsonData.getJSONArray("userInfoArr");
				for (int i = 0; i < jsonArray.length(); i++) {
					jsonMember = jsonArray.getJSONObject(i);
					String MName = jsonMember.getString("userName");
					String MPhone = jsonMember.getString("phoneNumber");
					String MId = jsonMember.getString("userID");
					// ----------- 更新账单内的所有成员-----------------
					boolean flag = true;
					for (int j = 0; j < datalist.size(); j++) {
						MemberInfo oldItem = datalist.get(j);
						if (oldItem.id.equals(MId)) { // 比较ID,避免重复
							flag = false;
							break;
						}

					}
					if (flag) // 该成员不在列表中
					{
						MemberInfo newItem = new MemberInfo();
						newItem.id = MId;
						newItem.phone = MPhone;
						newItem.name = MName;
						// New entries get avatar -1, section n, and a label taken from the first
						// character of what String2Alpha returns for the name.
						newItem.avatar = "-1";
						newItem.label = alpacovert.String2Alpha(newItem.name)
								.substring(0, 1);
						newItem.section = "n";
						datalist.add(newItem);
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		cursor.close();
		db.close();
	}

	// ---------------合并到某个账单-----------------------------
	public static void insertBillByShowID(JSONObject billData) {
		// 传入账单数据，判断软件是否已有该账单
		SQLiteDatabase db = SQLiteDatabase.openDatabase(
				Data.databaseFilename, null, SQLiteDatabase.OPEN_READWRITE);
		// 读取账单ID
		String billID = null;
		try {
			// If billData has no billID, the id stays null, no stored row can match it, and the
			// bill is inserted with a null id.
			billID = billData.getString("billID");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// 查询数据库中已有的账单ID
		Cursor cursor = db.rawQuery("select id from zhangdanlist", null);
		String existBillID;
		boolean duplicate = false;
		// Scans every id in the table; duplicate becomes true once any row matches and stays true.
		while (cursor.moveToNext()) {
			existBillID = cursor.getString(cursor.getColumnIndex("id"));
			if (existBillID.equals(billID))
				duplicate = true;

		}
		// 关闭cursor
		cursor.close();
		// 插入数据
		if (!duplicate) {
			// A bill that is already known is left as stored; the incoming data is not merged into
			// it.
			ContentValues value = new ContentValues();
			value.put("jsonData", billData.toString());
			value.put("id", billID);
			value.put("billowner", Data.OWNER_OTHERS);
			db.insert("zhangdanlist", null, value);
		}
		try {// 账单ID写回
			// The id becomes the current one whether the bill was new or already present.
			Data.currentZhangdanId = billData.getString("billID");
		} catch (Exception e) {
		}
		db.close();
	}

	// ----------dowmload item related to the user -----------
	public static void insertBillByMe(String[] billIDs, String token) {

		SQLiteDatabase db = SQLiteDatabase.openDatabase(
				Data.databaseFilename, null, SQLiteDatabase.OPEN_READWRITE);

		// Downloads the server copies of the given bills and stores each one, replacing a local
		// row with the same id or inserting a new one.
		String request = "Money/getBillInfo";
		String[] name = new String[2];
		String[] value = new String[2];
		name[0] = "Token";
		value[0] = token;
		name[1] = "BIDList";
		value[1] = "[\"";

		// Builds a JSON string array by hand; entries equal to "0" are dropped except the last,
		// which is always added: ids a, 0, b give ["a","b"]. billIDs must hold at least one entry,
		// or the last-element index is -1 and throws.
		for (int i = 0; i < billIDs.length - 1; i++) {
			if (!"0".equals(billIDs[i])) {
				value[1] += billIDs[i] + "\",\"";
			}
		}

		value[1] += billIDs[billIDs.length - 1] + "\"]";

		HttpPoster httpPoster = new HttpPoster();

		// A reply that is not JSON with a Data array ends in the catch below, and no rows change
		// after that point.
		String result = httpPoster.post("http://server.example/" + request, name, value);
		try {
			JSONObject result_json = new JSONObject(result);
			JSONArray result_jsonArr = result_json.getJSONArray("Data");
			for (int i = 0; i < result_jsonArr.length(); i++) {
				JSONObject billEntry = result_jsonArr.getJSONObject(i);
				String true_data = billEntry.getString("Data");
				String billId = billEntry.getString("BID");
				String showId = billEntry.getString("ShowID");
				JSONObject true_json = new JSONObject(true_data);
				// The server's ShowID is stored inside the bill JSON itself, next to the bill
				// fields.
				true_json.put("ShowID", showId);
				ContentValues value1 = new ContentValues();
				value1.put("jsonData", true_json.toString());
				value1.put("id", billId);
				// Downloaded bills are tagged OWNER_ME, which replaces any earlier owner tag on an
				// existing row.
				value1.put("billowner", Data.OWNER_ME);
				Cursor tmpCursor = db.rawQuery(
						"select id from zhangdanlist where id = ?",
						new String[] { billId });
				tmpCursor.moveToFirst();
				// moveToFirst returns false when the query found no row, which chooses insert over
				// update.
				if (!tmpCursor.moveToFirst())
					db.insert("zhangdanlist", null, value1);
				else
					db.update("zhangdanlist", value1, "id = ?",
							new String[] { billId });
				tmpCursor.close();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		db.close();
	}

	// ----------update item related to the user and upload to the server---
	public static void uploadBillByMe(String[] billIDs, String token) {

		SQLiteDatabase db = SQLiteDatabase.openDatabase(
				Data.databaseFilename, null, SQLiteDatabase.OPEN_READWRITE);
		// Sends the stored JSON of each listed bill to the server, then writes the ShowID from the
		// reply back into those bills.
		String request = "Money/syncBill";
		String[] name = new String[2];
		String[] value = new String[2];
		name[0] = "Token";
		value[0] = token;
		name[1] = "Data";
		JSONArray jsonArr = new JSONArray();
		for (int i = 0; i < billIDs.length; i++) {
			// Here ids equal to "0" are skipped at every position, including the last.
			if (!"0".equals(billIDs[i])) {
				Cursor cursor = db.rawQuery(
						"select jsonData from zhangdanlist where id = ?",
						new String[] { billIDs[i] });
				// Each listed id must exist in the table; with no row, reading jsonData throws out
				// of the method, since only JSONException is caught.
				cursor.moveToFirst();
				String jsonDataStr = cursor.getString(cursor
						.getColumnIndex("jsonData"));
				cursor.close();
				try {
					JSONObject jsonData = new JSONObject(jsonDataStr);
					String version = jsonData.getString("olBillVersion");
					// The same string is parsed twice: once to read the version and once as the
					// payload object nested under Data.
					JSONObject billJson = new JSONObject(jsonDataStr);
					JSONObject uploadEntry = new JSONObject();
					uploadEntry.put("BID", billIDs[i]);
					uploadEntry.put("Version", version);
					uploadEntry.put("Data", billJson);
					// isPublic is copied to the entry level and is also kept inside Data.
					uploadEntry.put("isPublic", billJson.get("isPublic"));
					jsonArr.put(uploadEntry);

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}
		value[1] = jsonArr.toString();

		HttpPoster httpPoster = new HttpPoster();
		String result = httpPoster.post("http://server.example/" + request, name, value);
		// 检查，并写信息

		try {
			JSONObject json_return = new JSONObject(result);
			// The reply must hold a BIDList of objects with BID and ShowID; each bill returned
			// there gets its ShowID saved.
			JSONArray billList_return = json_return.getJSONArray("BIDList");
			for (int i = 0; i < billList_return.length(); i++) {
				JSONObject json_billInfo = billList_return.getJSONObject(i);
				String ShowID = json_billInfo.getString("ShowID");
				String BillID = json_billInfo.getString("BID");
				Cursor cursor1 = db.rawQuery(
						"select jsonData,billowner from zhangdanlist where id = ?",
						new String[] { BillID });
				cursor1.moveToFirst();
				String billowner = cursor1.getString(cursor1
						.getColumnIndex("billowner"));
				String jsonDataStr = cursor1.getString(cursor1
						.getColumnIndex("jsonData"));
				JSONObject jsonData = new JSONObject(jsonDataStr);
				jsonData.put("ShowID", ShowID);
				cursor1.close();
				ContentValues value1 = new ContentValues();
				value1.put("id", BillID);
				value1.put("jsonData", jsonData.toString());
				// billowner is read first and written back unchanged, so only jsonData gains the
				// ShowID.
				value1.put("billowner", billowner);
				db.update("zhangdanlist", value1, "id = ?",
						new String[] { BillID });
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		db.close();
	}

	// ----------Something About Different Version Databases-------------
	public static void updateDatabaseBetweenVersions() {
		// Upgrades an older database to the current layout; other methods read billowner and UPwd,
		// which only exist on an older file after this has run.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(
				Data.databaseFilename, null, SQLiteDatabase.OPEN_READWRITE);
		Cursor cursor = db.rawQuery("select * from zhangdanlist", null);
		// Two columns means the table lacks billowner: the column is added, and each existing row
		// is rewritten as an OWNER_ME bill with isPublic 1 and olBillVersion 1.
		if (cursor.getColumnCount() == 2) {
			db.execSQL("ALTER TABLE zhangdanlist ADD COLUMN billowner");
			while (cursor.moveToNext()) {
				String billID = cursor.getString(cursor.getColumnIndex("id"));
				String jsonDataStr = cursor.getString(cursor
						.getColumnIndex("jsonData"));
				ContentValues value;

				try {
					JSONObject jsonData = new JSONObject(jsonDataStr);
					jsonData.put("isPublic", "1");
					jsonData.put("olBillVersion", "1");
					String BillTime = jsonData.getString("creationTime");
					// A 16-character timestamp without seconds gets :00 appended, reaching 19
					// characters; strings of any other length are kept as they are.
					if (BillTime.length() == 16) {
						BillTime += ":00";
						jsonData.put("creationTime", BillTime);
					}
					JSONArray billArr = jsonData.getJSONArray("billItemArr");
					for (int i = 0; i < billArr.length(); i++) {
						JSONObject billItem = billArr.getJSONObject(i);
						String recordTime = billItem
								.getString("billCreationTime");
						// Each record's billCreationTime gets the same padding as the bill's
						// creationTime.
						if (recordTime.length() == 16) {
							recordTime += ":00";
							billItem.put("billCreationTime", recordTime);
						}
					}
					jsonDataStr = jsonData.toString();

				} catch (JSONException e) {
					// If the JSON fails to parse, the row is still updated with its original
					// jsonData string and gets the owner tag.
					e.printStackTrace();
				}
				value = new ContentValues();
				value.put("id", billID);
				value.put("jsonData", jsonDataStr);
				value.put("billowner", Data.OWNER_ME);
				db.update("zhangdanlist", value, "id = ?",
						new String[] { billID });
			}
			cursor.close();
		} else {
			cursor.close();
		}

		Cursor cursor1 = db.rawQuery("select * from userinfo", null);
		// Three columns means userinfo lacks UPwd; the column is added and the first row gets an
		// empty password.
		if (cursor1.getColumnCount() == 3) {
			db.execSQL("ALTER TABLE userinfo ADD COLUMN UPwd");
			cursor1.moveToFirst();
			String UId = cursor1.getString(cursor1.getColumnIndex("UId"));
			String UName = cursor1.getString(cursor1.getColumnIndex("UName"));
			String UPhone = cursor1
					.getString(cursor1.getColumnIndex("UPhone"));
			ContentValues value = new ContentValues();
			value.put("UId", UId);
			value.put("UName", UName);
			value.put("UPhone", UPhone);
			value.put("UPwd", "");
			db.update("userinfo", value, "UId = ?", new String[] { UId });
			cursor1.close();
		} else {
			cursor1.close();
		}
		db.close();
	}

	// ----------SomeThing about SecurityCenter-------------------
	public static boolean getReadOnlySateByBID(String BID) {
		// Returns true only when the row's billowner equals Data.OWNER_ME; BID must name an
		// existing row, or reading the cursor throws.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(
				Data.databaseFilename, null, SQLiteDatabase.OPEN_READWRITE);
		Cursor cursor = db.rawQuery(
				"select billowner from zhangdanlist where id = ?",
				new String[] { BID });
		cursor.moveToFirst();
		String owner = cursor.getString(cursor.getColumnIndex("billowner"));
		cursor.close();
		db.close();
		return owner.equals(Data.OWNER_ME) ? true : false;
	}

	public static boolean getReadOnlyExistence() {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(
				Data.databaseFilename, null, SQLiteDatabase.OPEN_READWRITE);
		// True when at least one stored bill is tagged OWNER_OTHERS.
		Cursor cursor = db.rawQuery(
				"select * from zhangdanlist where billowner = ?",
				new String[] { Data.OWNER_OTHERS });
		int count = cursor.getCount();
		cursor.close();
		db.close();
		return count > 0 ? true : false;
	}

	// ---------key db-related operations
	public static String getPasswd() {
		// get UPwd
		SQLiteDatabase db = SQLiteDatabase.openDatabase(
				Data.databaseFilename, null, SQLiteDatabase.OPEN_READWRITE);
		// Reads UPwd of the first userinfo row; an empty string means no password is set, as
		// setPasswd stores it.
		Cursor cursor = db.rawQuery("select UPwd from userinfo", null);
		cursor.moveToFirst();
		String pwd = cursor.getString(cursor.getColumnIndex("UPwd"));
		cursor.close();
		db.close();
		return pwd;
	}

	public static void setPasswd(String pwd) {
		// set UPwd
		SQLiteDatabase db = SQLiteDatabase.openDatabase(
				Data.databaseFilename, null, SQLiteDatabase.OPEN_READWRITE);
		// The user row is found by the fixed UId MYSELF, and all four columns are written back so
		// that only UPwd changes.
		Cursor cursor = db.rawQuery("select * from userinfo where UId = ?",
				new String[] { "MYSELF" });
		cursor.moveToFirst();
		String UId = cursor.getString(cursor.getColumnIndex("UId"));
		String UName = cursor.getString(cursor.getColumnIndex("UName"));
		String UPhone = cursor.getString(cursor.getColumnIndex("UPhone"));
		cursor.close();
		ContentValues value = new ContentValues();
		value.put("UId", UId);
		value.put("UName", UName);
		value.put("UPhone", UPhone);
		// An empty password is stored as an empty string; any other value is stored as the
		// MD5.getMD5 result, not as typed.
		value.put("UPwd", pwd.equals("") ? "" : MD5.getMD5(pwd));
		db.update("userinfo", value, "UId = ?", new String[] { UId });
		db.close();
	}

	public static void deletePasswd() {
		// Clearing goes through setPasswd with an empty string, so UPwd ends up empty.
		setPasswd("");
	}
}
