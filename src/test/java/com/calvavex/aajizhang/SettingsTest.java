/*
 * Tests the Setting screen and the screens behind it: personal info on first run, renaming the
 * owner across bills, the recommend and About entries, the password being turned on, changed and
 * off, the five-try lockout, and clearing local data. openSetting builds Setting by hand and keeps
 * its controller in settingScreen, so tests can cycle its lifecycle and see whether it closes
 * itself. The user() helper reads userinfo straight from the database file.
 */
package com.calvavex.aajizhang;

import static com.calvavex.aajizhang.BillsTest.confirm;
import static com.calvavex.aajizhang.BillsTest.newBill;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import com.calvavex.aajizhang.activity.About;
import com.calvavex.aajizhang.activity.BindingInfo;
import com.calvavex.aajizhang.activity.MainActivity;
import com.calvavex.aajizhang.activity.PassWord;
import com.calvavex.aajizhang.activity.PassWordSet;
import com.calvavex.aajizhang.activity.Setting;
import com.calvavex.aajizhang.constant.Data;
import com.calvavex.aajizhang.constant.Sqlite;
import com.calvavex.aajizhang.util.MD5;

public class SettingsTest extends AppTest {

	/**
	 * Controller of the Setting screen last built by openSetting.
	 */
	private ActivityController<Setting> settingScreen;

	private Setting openSetting() {
		click(main, R.id.leftmenuButtonSetting);
		// Consumes the intent that the menu button started and builds Setting from it.
		settingScreen = Robolectric.buildActivity(Setting.class, shadowOf(app).getNextStartedActivity()).setup();
		return settingScreen.get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private String user(String column) {
		// Opens its own read-only connection to the app's database file and reads the column from
		// the MYSELF row.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(Data.databaseFilename, null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery("select " + column + " from userinfo where UId = ?", new String[] { "MYSELF" });
		c.moveToFirst();
		String value = c.getString(0);
		c.close();
		db.close();
		return value;
	}

	private void fill(BindingInfo info, String name, String phone) {
		((EditText) info.findViewById(R.id.addName)).setText(name);
		((EditText) info.findViewById(R.id.addPhone)).setText(phone);
		click(info, R.id.add_btnSure);
	}

	/** Types a code on PassWordSet's pad: keys 1-9, blank, 0, ←. */
	private void type(PassWordSet set, String code) {
		GridView keys = (GridView) set.findViewById(R.id.gridview_softkeyboard);
		for (char c : code.toCharArray())
			clickItem(keys, c == '0' ? 10 : c - '1');
	}

	/** Opens PassWord from Settings and then the PassWordSet behind one of its buttons. */
	private PassWordSet passwordScreen(Setting setting, int button) {
		click(setting, R.id.settingPwd);
		PassWord pw = open(PassWord.class);
		// The button must be visible on PassWord before it is tapped.
		assertEquals(View.VISIBLE, pw.findViewById(button).getVisibility());
		click(pw, button);
		return open(PassWordSet.class);
	}

	@Test
	public void firstRunAsksForPersonalInfoAndBackClosesTheApp() {
		startMain(true);
		BindingInfo info = open(BindingInfo.class);
		// On first run BindingInfo hides its back button. The back key closes it and then the main
		// screen, and "isFirst" is found true in the "aajizhang" preferences.
		assertEquals(View.GONE, info.findViewById(R.id.add_btnBack).getVisibility());
		info.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(info.isFinishing());
		backToMain();
		assertTrue(main.isFinishing());
		assertTrue(app.getSharedPreferences("aajizhang", Context.MODE_PRIVATE).getBoolean("isFirst", false));

		// On the second first start, the screen shows the edit title and firstHint.
		startMain(true);
		info = open(BindingInfo.class);
		assertEquals("编辑个人信息", text(info, R.id.member_titlebar));
		assertEquals(View.VISIBLE, info.findViewById(R.id.firstHint).getVisibility());
		// An empty name is refused with a toast, and the screen stays open.
		fill(info, "", "13900000000");
		assertEquals("亲，请先填写姓名哦", toast());
		assertFalse(info.isFinishing());
		fill(info, "小明", "13900000000");
		assertTrue(info.isFinishing());
		assertEquals("小明", user("UName"));
		assertEquals("13900000000", user("UPhone"));
	}

	@Test
	public void personalInfoFromSettingsRenamesYouInYourBills() throws Exception {
		startMain(false);
		newBill(this, "旅行", true);
		Setting setting = openSetting();
		assertEquals("", text(setting, R.id.setting_userName));
		click(setting, R.id.settingUserInfo);
		BindingInfo info = open(BindingInfo.class);
		assertEquals(View.VISIBLE, info.findViewById(R.id.add_btnBack).getVisibility());
		fill(info, "小明", "13900000000");
		assertTrue(info.isFinishing());
		// After the info is saved, Setting.restartFlag is 1, and Setting finishes itself when
		// restarted.
		assertEquals(1, Setting.restartFlag);
		settingScreen.pause().stop().restart();
		assertTrue(setting.isFinishing());
		backToMain();
		assertEquals("小明", user("UName"));
		JSONObject bill = new JSONObject(Data.billList.get(0).get("jsonData"));
		JSONObject me = bill.getJSONArray("userInfoArr").getJSONObject(0);
		assertEquals("小明", me.getString("userName"));
		assertEquals("13900000000", me.getString("phoneNumber"));
		// The rename updates member 0's name and phone in the stored bill and raises olBillVersion
		// to "2"; the right menu shows 小明 in row 1.
		assertEquals("2", bill.getString("olBillVersion"));
		ListView members = (ListView) MainActivity.rightMenuView.getView().findViewById(R.id.rightmenu_chengyuanlist);
		View row = members.getAdapter().getView(1, null, members);
		assertEquals("小明", ((TextView) row.findViewById(R.id.chengyuan_name)).getText().toString());
	}

	@Test
	public void settingsShowTheStateAndRecommendAndAbout() {
		startMain(true);
		fill(open(BindingInfo.class), "小明", "13900000000");
		backToMain();
		Setting setting = openSetting();
		assertEquals("小明", text(setting, R.id.setting_userName));
		assertEquals("AA账本 v1.0\nCopyright 2012 示例团队", text(setting, R.id.setting_version));
		assertEquals("未开启", text(setting, R.id.setting_Pwdstatus));
		assertEquals(View.VISIBLE, setting.findViewById(R.id.settingCloud).getVisibility());
		assertEquals(View.GONE, setting.findViewById(R.id.settingLogout).getVisibility());

		click(setting, R.id.settingTuijian);
		Intent sms = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:", sms.getDataString());
		assertTrue(sms.getStringExtra("sms_body").contains("AA账本") && sms.getStringExtra("sms_body").contains("http://aa.example"));

		click(setting, R.id.settingFadeback);
		About about = open(About.class);
		assertEquals("AA账本 V1.0", text(about, R.id.aboutText));
		click(about, R.id.btnCancel);
		assertTrue(about.isFinishing());
		// Returning from About leaves Setting open, unlike returning after the rename.
		settingScreen.pause().stop().restart().start().resume();
		assertFalse(setting.isFinishing()); // back on Settings, though your info was saved at the first run

		// With a Token and an Email stored, Setting hides the cloud row, shows the logout row and
		// displays the email.
		app.getSharedPreferences("aajizhang", Context.MODE_PRIVATE).edit().putString("Token", "t").putString("Email", "a@b.example").commit();
		setting = openSetting();
		assertEquals(View.GONE, setting.findViewById(R.id.settingCloud).getVisibility());
		assertEquals(View.VISIBLE, setting.findViewById(R.id.settingLogout).getVisibility());
		assertEquals("a@b.example", text(setting, R.id.setting_userEmail));
		click(setting, R.id.settingCancel);
		assertTrue(setting.isFinishing());
	}

	@Test
	public void passwordIsTurnedOnChangedAndOff() {
		startMain(false);
		Setting setting = openSetting();
		PassWordSet set = passwordScreen(setting, R.id.pwdOpen);
		assertEquals("打开密码", text(set, R.id.pwdset_title));
		// The code is entered twice. A mismatched second entry shows an error and stores nothing,
		// so the code is then entered twice again.
		type(set, "1234");
		assertEquals("请再次输入密码", text(set, R.id.pwdset_prompt));
		type(set, "5678");
		assertEquals("密码不一致，请重试", text(set, R.id.pwdset_prompt1));
		assertEquals("", Sqlite.getPasswd());
		type(set, "1234");
		type(set, "1234");
		assertEquals("设置成功", toast());
		assertTrue(set.isFinishing());
		// The code is stored as its MD5 hash.
		assertEquals(MD5.getMD5("1234"), Sqlite.getPasswd());
		setting = openSetting();
		assertEquals("已开启", text(setting, R.id.setting_Pwdstatus));

		set = passwordScreen(setting, R.id.pwdModify);
		assertEquals("请输入旧密码", text(set, R.id.pwdset_prompt));
		// A wrong old code counts as failure 1. The right old code leads to entering the new code
		// twice.
		type(set, "9999");
		assertEquals("密码错误1次，请重试", text(set, R.id.pwdset_prompt1));
		type(set, "1234");
		assertEquals("请重设密码", toast());
		assertEquals("请输入新密码", text(set, R.id.pwdset_prompt));
		type(set, "2468");
		assertEquals("请再次输入新密码", text(set, R.id.pwdset_prompt));
		type(set, "2468");
		assertTrue(set.isFinishing());
		assertEquals(MD5.getMD5("2468"), Sqlite.getPasswd());

		// Closing takes the current code and clears the stored password to "".
		set = passwordScreen(setting, R.id.pwdClose);
		type(set, "2468");
		assertEquals("关闭密码成功", toast());
		assertTrue(set.isFinishing());
		assertEquals("", Sqlite.getPasswd());
	}

	@Test
	public void fiveWrongCodesLockThePad() {
		startMain(false);
		// setPasswd is given the plain code, and the last check against MD5.getMD5("1357") shows
		// that it is stored hashed.
		Sqlite.setPasswd("1357");
		PassWordSet set = passwordScreen(openSetting(), R.id.pwdClose);
		for (int i = 1; i <= 4; i++) {
			type(set, "0000");
			assertEquals("密码错误" + i + "次，请重试", text(set, R.id.pwdset_prompt1));
		}
		// The fifth wrong code locks the pad with a 30-second message.
		type(set, "0000");
		assertEquals("密码错误5次，请30秒后重试", text(set, R.id.pwdset_prompt1));
		// After the lock, the right code neither closes the screen nor clears the password.
		type(set, "1357");
		assertEquals("●", text(set, R.id.pwd3)); // the pad takes no more keys
		assertFalse(set.isFinishing());
		assertEquals(MD5.getMD5("1357"), Sqlite.getPasswd());
	}

	@Test
	public void clearingLocalDataAsksFirstAndKeepsYourInfo() {
		startMain(false);
		// The password is set before clearing, so the test can show that it survives the clear.
		Sqlite.setPasswd("1357");
		newBill(this, "旅行", true);
		newBill(this, "聚餐", true);
		Setting setting = openSetting();
		click(setting, R.id.settingClearData);
		assertEquals("确定要清除本地数据吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		confirm();
		assertEquals("本地数据已清除", toast());
		// After clearing, "LeftIndex" is reset to 0, the bill list is empty, and the pager is back
		// at page 0.
		assertEquals(0, app.getSharedPreferences("aajizhang", Context.MODE_PRIVATE).getInt("LeftIndex", -1));
		assertEquals(MD5.getMD5("1357"), Sqlite.getPasswd());
		click(setting, R.id.settingCancel);
		backToMain();
		assertEquals(0, Data.billList.size());
		ListView bills = (ListView) MainActivity.leftMenuView.getView().findViewById(R.id.leftmenu_zhangdanlist);
		assertEquals(0, bills.getAdapter().getCount());
		assertEquals(0, ((android.support.v4.view.ViewPager) main.findViewById(R.id.viewPager)).getCurrentItem());
	}
}
