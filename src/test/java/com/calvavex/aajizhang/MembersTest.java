/*
 * Drives member management of a bill through the right-hand menu and its AddMember, EditMember,
 * BindingInfo and SelectMember screens. It checks the member header, the list rows, the current
 * bill's userInfoArr and the stored bill list. Bills are created and dialogs confirmed with
 * BillsTest's static helpers. Each test starts through startAs, which fills in the first-run
 * personal info so that the owner becomes the first member of every new bill. Contacts serves
 * phone contacts from the static contacts list once a test registers it under the contacts
 * authority. Only the contacts test registers it, and it clears the list first.
 */
package com.calvavex.aajizhang;

import static com.calvavex.aajizhang.BillsTest.confirm;
import static com.calvavex.aajizhang.BillsTest.newBill;
import static com.calvavex.aajizhang.BillsTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.calvavex.aajizhang.activity.AddMember;
import com.calvavex.aajizhang.activity.BindingInfo;
import com.calvavex.aajizhang.activity.EditMember;
import com.calvavex.aajizhang.activity.MainActivity;
import com.calvavex.aajizhang.activity.NewBill;
import com.calvavex.aajizhang.activity.SelectMember;
import com.calvavex.aajizhang.activity.Xiaofei;
import com.calvavex.aajizhang.constant.Data;
import com.calvavex.aajizhang.constant.Sqlite;

/**
 * Each test makes its bills anew after startAs, so no member data is shared between tests except
 * the static contacts list.
 */
public class MembersTest extends AppTest {

	/** The phone's contacts: {name, number or null}; ids are the positions. */
	static List<String[]> contacts = new ArrayList<String[]>();

	/**
	 * A content provider answering contact queries from the static list. Writes are ignored and
	 * getType returns null.
	 */
	public static class Contacts extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] p, String sel, String[] a, String o) {
			// A phone-number query is detected by its URI prefix. It answers with one row holding
			// the number, or with no row when the contact has none.
			if (uri.toString().startsWith(Phone.CONTENT_URI.toString())) {
				MatrixCursor c = new MatrixCursor(new String[] { Phone.NUMBER });
				// The contact id is recovered by keeping only the digits of the selection. For
				// example, a selection naming id 2 gives "2" and then contacts.get(2).
				String number = contacts.get(Integer.parseInt(sel.replaceAll("\\D", "")))[1];
				if (number != null)
					c.addRow(new Object[] { number });
				return c;
			}
			// Any other query lists every contact with its position as the id and a has-number
			// flag of "1" or "0".
			MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.Contacts._ID,
					ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER });
			for (int i = 0; i < contacts.size(); i++)
				c.addRow(new Object[] { i, contacts.get(i)[0], contacts.get(i)[1] == null ? "0" : "1" });
			return c;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues v) {
			return null;
		}

		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	/** First run: the personal info asked for at the start, then the main screen. */
	private void startAs(String name, String phone) {
		// true starts as on a first run, which opens BindingInfo before the main screen.
		startMain(true);
		BindingInfo info = open(BindingInfo.class);
		((EditText) info.findViewById(R.id.addName)).setText(name);
		((EditText) info.findViewById(R.id.addPhone)).setText(phone);
		click(info, R.id.add_btnSure);
		backToMain();
	}

	private AddMember addMember(int button) {
		// The button chooses the source: rightmenu_1 offers people from earlier bills, rightmenu_2
		// offers phone contacts, and rightmenu_3 is entry by hand.
		MainActivity.rightMenuView.getView().findViewById(button).performClick();
		idle();
		return open(AddMember.class);
	}

	private void addByHand(String name, String phone) {
		AddMember add = addMember(R.id.rightmenu_3);
		((EditText) add.findViewById(R.id.addName)).setText(name);
		((EditText) add.findViewById(R.id.addPhone)).setText(phone);
		click(add, R.id.add_btnSure);
		assertTrue(add.isFinishing());
		backToMain();
	}

	private ListView memberList() {
		return (ListView) MainActivity.rightMenuView.getView().findViewById(R.id.rightmenu_chengyuanlist);
	}

	/** Row i of the member list (the list has a header row first). */
	private View member(int i) {
		// Adds one to skip the header row, so member(0) is the first member (the owner).
		return row(memberList(), i + 1);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private String header() {
		return text(MainActivity.rightMenuView.getView(), R.id.rightmenu_chengyuannumber);
	}

	private JSONArray members() throws Exception {
		return Data.currentBill.getJSONArray("userInfoArr");
	}

	/** The row of the AddMember list that shows this name. */
	private View person(AddMember add, String name) {
		ListView list = (ListView) add.findViewById(R.id.list_body);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = row(list, i);
			// Rows without a person_name view are skipped, such as the letter rows in the contact
			// list. Throws if no row shows the name.
			if (v.findViewById(R.id.person_name) != null && text(v, R.id.person_name).equals(name))
				return v;
		}
		throw new AssertionError("no row " + name);
	}

	@Test
	public void membersAreListedAndAddedByHandWithANameRequired() throws Exception {
		startAs("我", "13900000000");
		newBill(this, "旅行", true);
		assertEquals("该账本共有1个成员", header());
		assertEquals("我", text(member(0), R.id.chengyuan_name));
		assertEquals("13900000000", text(member(0), R.id.chengyuan_detail));

		AddMember add = addMember(R.id.rightmenu_3);
		click(add, R.id.add_btnSure);
		// An empty name is refused with an alert, not a toast, and the screen stays open.
		assertEquals("请填写成员姓名", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(add.isFinishing());
		click(add, R.id.add_btnBack);

		addByHand("张三", "13800000000");
		// The repeat save still closes the screen, but the member count below stays at three.
		addByHand("张三", "13800000000"); // the same person is not added twice
		addByHand("王五", "");
		assertEquals("该账本共有3个成员", header());
		assertEquals("张三", text(member(1), R.id.chengyuan_name));
		assertEquals("13800000000", text(member(1), R.id.chengyuan_detail));
		// A member's userID is "NORMAL:" plus the name, with "_" and the phone added when a phone
		// was given.
		assertEquals("NORMAL:张三_13800000000", members().getJSONObject(1).getString("userID"));
		assertEquals("NORMAL:王五", members().getJSONObject(2).getString("userID"));
		// Starting from 1 when the bill is created, each of the three saves made here, the repeat
		// included, raises olBillVersion by one, which gives "4".
		assertEquals("4", Data.currentBill.getString("olBillVersion"));
	}

	@Test
	public void peopleFromEarlierBillsAreOfferedAndAdded() throws Exception {
		startAs("我", "13900000000");
		newBill(this, "旅行", true);
		addByHand("张三", "13800000000");
		newBill(this, "聚餐", true);

		AddMember add = addMember(R.id.rightmenu_1);
		// The owner is already a member of the new bill, so the owner's row starts ticked and 张三
		// does not.
		assertTrue(((CheckBox) person(add, "我").findViewById(R.id.checkItem)).isChecked());
		assertFalse(((CheckBox) person(add, "张三").findViewById(R.id.checkItem)).isChecked());
		person(add, "我").performClick(); // untick: nobody is chosen
		click(add, R.id.add_btnSure);
		assertEquals("请先选择要邀请的朋友", toast());
		assertFalse(add.isFinishing());

		click(add, R.id.add_btnAll);
		// After select-all the button switches to its clear label, and the count shows both
		// people.
		assertEquals("清空", text(add.getWindow().getDecorView(), R.id.add_btnAll));
		assertEquals("已选择:2人", text(add.getWindow().getDecorView(), R.id.selected_count));
		click(add, R.id.add_btnSure);
		assertTrue(add.isFinishing());
		backToMain();
		// Only 张三 is added: the owner, already a member, is not added a second time.
		assertEquals("该账本共有2个成员", header());
		assertEquals("NORMAL:张三_13800000000", members().getJSONObject(1).getString("userID"));
		assertEquals("13800000000", members().getJSONObject(1).getString("phoneNumber"));
	}

	@Test
	public void contactsWithANumberAreOfferedAndAdded() throws Exception {
		// Registers Contacts under the contacts authority so the app's contact queries reach the
		// static list.
		Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
		contacts.clear();
		startAs("我", "13900000000");
		newBill(this, "旅行", true);
		AddMember add = addMember(R.id.rightmenu_2);
		// With no contacts, the empty-list message is shown.
		assertEquals("通讯录尚无有效联系人", text(add.getWindow().getDecorView(), R.id.no_member));
		assertEquals(View.VISIBLE, add.findViewById(R.id.no_member).getVisibility());
		click(add, R.id.add_btnAll); // nothing to select or add: a hint, no crash
		click(add, R.id.add_btnSure);
		assertEquals("请先选择要邀请的朋友", toast());
		assertFalse(add.isFinishing());
		click(add, R.id.add_btnBack);

		contacts.add(new String[] { "李四", "13700000000" });
		contacts.add(new String[] { "无号码", null });
		contacts.add(new String[] { "自己", "13900000000" });
		add = addMember(R.id.rightmenu_2);
		// A contact whose number matches the owner's phone starts ticked.
		assertTrue(((CheckBox) person(add, "自己").findViewById(R.id.checkItem)).isChecked());
		assertEquals("13700000000", text(person(add, "李四"), R.id.person_phone));
		ListView list = (ListView) add.findViewById(R.id.list_body);
		// The contact without a number is left out, so the list holds two people, each under a
		// letter row.
		assertEquals(4, list.getAdapter().getCount()); // two letters, two people
		person(add, "李四").performClick();
		// Clicking toggles a row: 李四 becomes ticked and 自己 becomes unticked, so only 李四 is added.
		person(add, "自己").performClick();
		click(add, R.id.add_btnSure);
		backToMain();
		assertEquals("该账本共有2个成员", header());
		assertEquals("李四", members().getJSONObject(1).getString("userName"));
		// A member taken from contacts gets "PHONE:" plus the number as its userID.
		assertEquals("PHONE:13700000000", members().getJSONObject(1).getString("userID"));
	}

	@Test
	public void tappingAMemberEditsItOrYourOwnInfo() throws Exception {
		startAs("我", "13900000000");
		newBill(this, "旅行", true);
		addByHand("张三", "13800000000");

		// Tapping the owner opens BindingInfo, the personal info screen, rather than EditMember.
		member(0).performClick();
		open(BindingInfo.class);
		member(1).performClick();
		EditMember edit = open(EditMember.class);
		EditText name = (EditText) edit.findViewById(R.id.addName);
		assertEquals("张三", name.getText().toString());
		assertEquals("13800000000", ((EditText) edit.findViewById(R.id.addPhone)).getText().toString());
		name.setText("张三丰");
		click(edit, R.id.add_btnSure);
		assertTrue(edit.isFinishing());
		backToMain();
		assertEquals("张三丰", text(member(1), R.id.chengyuan_name));
		// Renaming keeps the userID built from the first name and phone, while the stored bill
		// list gets the new name.
		assertEquals("NORMAL:张三_13800000000", members().getJSONObject(1).getString("userID"));
		assertEquals("张三丰", new JSONObject(Data.billList.get(0).get("jsonData")).getJSONArray("userInfoArr")
				.getJSONObject(1).getString("userName"));
	}

	@Test
	public void pickerShowsPhonesAndDeletingAMemberKeepsRecordsRight() throws Exception {
		startAs("我", "13900000000");
		newBill(this, "旅行", true);
		addByHand("张三", "13800000000");
		addByHand("李四", "13700000000");

		// a consumption of 30 shared by 我 and 李四, the beneficiaries picked in SelectMember
		click(main, R.id.middle_jiyibi);
		ShadowDialog.getLatestDialog().findViewById(R.id.recordXiaofei).performClick();
		Xiaofei x = open(Xiaofei.class);
		x.findViewById(R.id.record_layout_benifitor).performClick();
		SelectMember pick = open(SelectMember.class);
		ListView list = (ListView) pick.findViewById(R.id.list_body);
		assertEquals("张三", text(row(list, 1), R.id.person_name));
		assertEquals("13800000000", text(row(list, 1), R.id.person_phone));
		row(list, 1).performClick();
		click(pick, R.id.btnSure);
		// All members start ticked, so unticking 张三 (row 1) leaves indices 0 and 2.
		assertEquals("[0,2]", shadowOf(pick).getResultIntent().getStringExtra("Member"));
		// Robolectric does not return results by itself, so SelectMember's result is handed to
		// Xiaofei here.
		shadowOf(x).receiveResult(pick.getIntent(), shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
		click(x, R.id.record_moneyboard);
		GridView keys = (GridView) x.findViewById(R.id.gridview_softkeyboard);
		clickItem(keys, 2);
		clickItem(keys, 10);
		click(x, R.id.record_save);
		backToMain();
		assertEquals(1, Data.currentBill.getJSONArray("billItemArr").length());

		// Deletes 张三, who has no part in the record. 李四 moves from index 2 to 1, and the record's
		// beneficiaries are renumbered from [0,2] to [0,1].
		member(1).performLongClick();
		assertEquals("您想删除此成员？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		confirm();
		idle();
		assertEquals("该账本共有2个成员", header());
		assertEquals("李四", text(member(1), R.id.chengyuan_name));
		JSONObject record = new JSONObject(Data.billList.get(0).get("jsonData")).getJSONArray("billItemArr")
				.getJSONObject(0);
		assertEquals("[0,1]", record.getJSONArray("benifitUserIndexArr").toString());

		// 李四 now shares the record, so deleting them is refused and the member count stays at two.
		member(1).performLongClick();
		confirm();
		assertEquals("已有和该成员相关的账单，不能删除", toast());
		assertEquals("该账本共有2个成员", header());
	}

	@Test
	public void aBillOfAnotherPersonRefusesChanges() throws Exception {
		startAs("我", "13900000000");
		newBill(this, "旅行", true);
		addByHand("张三", "13800000000");
		// A copy of the current bill with a new id and ShowID, stored the way a bill fetched by
		// its number is stored.
		JSONObject other = new JSONObject(Data.currentBill.toString());
		other.put("billID", "OTHER").put("ShowID", "1001");
		Sqlite.insertBillByShowID(other); // as BrowseOtherBill stores a bill fetched by its number
		MainActivity.leftMenuView.refreshView();
		ListView bills = (ListView) MainActivity.leftMenuView.getView().findViewById(R.id.leftmenu_zhangdanlist);
		row(bills, 0).performClick();
		idle();
		assertEquals("OTHER", Data.currentZhangdanId);
		// The copy is listed first, opens as the current bill, and shows the read-only marker.
		assertEquals(View.VISIBLE, row(bills, 0).findViewById(R.id.readonlyState).getVisibility());

		MainActivity.middleItemView.getView().findViewById(R.id.billName).performClick();
		NewBill edit = open(NewBill.class);
		// Saving an edit of a read-only bill is refused, and the screen stays open.
		click(edit, R.id.newBillFinish);
		assertEquals("抱歉，该账本为只读账本", toast());
		assertFalse(edit.isFinishing());
		ShadowToast.reset();

		MainActivity.rightMenuView.getView().findViewById(R.id.rightmenu_3).performClick();
		assertEquals("抱歉，该账本为只读账本", toast());
		member(1).performClick();
		// Tapping a member of a read-only bill starts no screen.
		assertNull(shadowOf(app).getNextStartedActivity());
		member(1).performLongClick();
		confirm();
		assertEquals("抱歉，您不能删除该账本成员", toast());
		// The refused delete leaves both members in place.
		assertEquals(2, members().length());
	}
}
