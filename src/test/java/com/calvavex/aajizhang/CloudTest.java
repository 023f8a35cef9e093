/*
 * Exercises the app's cloud features end to end under Robolectric, against a Backend HttpServer
 * that is started on port 80 before each test over a fresh temporary folder. Each test drives the
 * app's screens through AppTest helpers and then checks the outcome in two places: in the app
 * (toasts, dialogs, preferences, the zhangdanlist table) and on the server. The post, account and
 * upload helpers act as a second device by calling the same HTTP endpoints through HttpPoster,
 * which gives the app's sync, browse and delete paths remote data to meet. A logged-in test calls
 * login and then backToMain, because returning to the main screen is what starts a sync. The
 * update tests write version.json and aa.apk into the temporary folder, and the app's update check
 * and download then find those files there.
 */
package com.calvavex.aajizhang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.calvavex.aajizhang.activity.BrowseOtherBill;
import com.calvavex.aajizhang.activity.Cloud;
import com.calvavex.aajizhang.activity.Login;
import com.calvavex.aajizhang.activity.MainActivity;
import com.calvavex.aajizhang.activity.NewBill;
import com.calvavex.aajizhang.activity.Register;
import com.calvavex.aajizhang.activity.Setting;
import com.calvavex.aajizhang.activity.Xiaofei;
import com.calvavex.aajizhang.constant.Data;
import com.calvavex.aajizhang.constant.Sqlite;
import com.calvavex.aajizhang.util.HttpPoster;
import com.calvavex.aajizhang.util.MD5;
import com.sun.net.httpserver.HttpServer;

import backend.Backend;

/** The cloud features, run against the backend stand-in on port 80. */
public class CloudTest extends AppTest {
	/**
	 * Plain password shared by the helpers. account sends its MD5 hash, the same form the app
	 * sends (the register test logs in with MD5 of the typed password), so typing PW into the
	 * Login screen matches an account made here.
	 */
	private static final String PW = "secret1";
	/**
	 * A new folder for each test, handed to the server as its root, so files a test writes there
	 * do not carry over into the next test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private HttpServer server;

	/**
	 * Runs before each test, so every test meets an empty server with no users or bills. The
	 * request URLs name no port, so they go to the default HTTP port 80.
	 */
	@Before
	public void startServer() throws Exception {
		server = Backend.start(80, tmp.getRoot().toPath());
	}

	@After
	public void stopServer() {
		// Stops at once with no grace delay. shareSendsSummaryAndOffersTheLink has already stopped
		// the server itself, and this call still runs after it.
		server.stop(0);
	}

	// ---- helpers ----

	/** Posts to the stand-in as another device would. */
	protected JSONObject post(String endpoint, String... kv) throws Exception {
		// kv alternates names and values. With an odd count, integer division drops the last name;
		// for example, five strings give two pairs.
		String[] n = new String[kv.length / 2], v = new String[kv.length / 2];
		for (int i = 0; i < n.length; i++) {
			n[i] = kv[2 * i];
			v[i] = kv[2 * i + 1];
		}
		// The response body is parsed as one JSON object, so an endpoint that answers with
		// anything else throws here and fails the test.
		return new JSONObject(new HttpPoster().post("http://api.example/Money/" + endpoint, n, v));
	}

	/** Registers an account on the stand-in and returns a token of another device. */
	protected String account(String email) throws Exception {
		// The register answer is ignored, so calling account a second time for the same email
		// still logs in and returns a token for that account.
		post("register", "Email", email, "Pass", MD5.getMD5(PW));
		return post("login", "Email", email, "Pass", MD5.getMD5(PW)).getString("Token");
	}

	/** Another device uploads a bill document under its own token; returns its ShowID. */
	protected String upload(String token, String id, String name, int version, String isPublic,
			String encoder) throws Exception {
		// A minimal bill document with empty member and item arrays. Versions travel as strings,
		// isPublic is "1" or "0", and the app compares encoderVersion when a bill is browsed by
		// number.
		JSONObject bill = new JSONObject().put("billID", id).put("billName", name)
				.put("olBillVersion", "" + version).put("isPublic", isPublic).put("encoderVersion", encoder)
				.put("billDescription", "").put("creationTime", "2024-05-01 10:00:00")
				.put("userInfoArr", new JSONArray()).put("billItemArr", new JSONArray());
		// syncBill takes an array of entries, each carrying BID, Version and isPublic next to the
		// document; this sends exactly one.
		JSONArray data = new JSONArray().put(new JSONObject().put("BID", id).put("Version", "" + version)
				.put("Data", bill).put("isPublic", isPublic));
		// Only one bill is sent, so the first BIDList entry belongs to it and carries the ShowID
		// the server assigned.
		return post("syncBill", "Token", token, "Data", data.toString()).getJSONArray("BIDList")
				.getJSONObject(0).getString("ShowID");
	}

	protected JSONArray serverBills(String token) throws Exception {
		// Lists the bills the token's account holds on the server; the tests read BID and Version
		// from the entries.
		return post("getBillList", "Token", token).getJSONArray("Data");
	}

	/** The stored row of a bill: its document, plus "billowner". */
	protected JSONObject row(String id) throws Exception {
		// Opens the same database file the app writes, read-only, so the checks see only what the
		// app has committed.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(Data.databaseFilename, null, SQLiteDatabase.OPEN_READONLY);
		try (Cursor c = db.rawQuery("select jsonData, billowner from zhangdanlist where id = ?", new String[] { id })) {
			// Null when the bill has no row, which lets the delete test check for removal.
			if (!c.moveToFirst())
				return null;
			// Copies the billowner column into the document so callers read it like any other
			// field; the tests expect "1" for a synced bill of the account and "0" for a browsed
			// one.
			return new JSONObject(c.getString(0)).put("billowner", c.getString(1));
		} finally {
			// The cursor is closed by try-with-resources before this close runs.
			db.close();
		}
	}

	protected String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected Cloud openCloud() {
		// The main screen's login button opens the Cloud screen, where the login and register
		// buttons live.
		click(main, R.id.login);
		return open(Cloud.class);
	}

	/** Logs in through Cloud and Login, then returns to the main screen (which syncs). */
	protected Login login(String email, String pw) {
		click(openCloud(), R.id.btnLogin);
		Login login = open(Login.class);
		((EditText) login.findViewById(R.id.email)).setText(email);
		((EditText) login.findViewById(R.id.password)).setText(pw);
		// Success is not asserted here; callers check the toast and isFinishing, then call
		// backToMain so the main screen can run its sync.
		click(login, R.id.btnSure);
		return login;
	}

	/** Creates a bill through the left menu and NewBill; returns its id. */
	protected String newBill(String name, boolean isPublic) {
		click(main, R.id.leftmenu_newZhangdan);
		ShadowDialog.getLatestDialog().findViewById(R.id.createMyBill).performClick();
		idle();
		// peek leaves the intent queued for open, while keeping a reference that receiveResult
		// needs below.
		Intent request = shadowOf(app).peekNextStartedActivity();
		NewBill nb = open(NewBill.class);
		((EditText) nb.findViewById(R.id.newBillName)).setText(name);
		((CheckBox) nb.findViewById(R.id.isPublic_cb)).setChecked(isPublic);
		click(nb, R.id.newBillFinish);
		// Robolectric does not hand results back by itself, so NewBill's result code is delivered
		// to main here, as after a real return.
		shadowOf(main).receiveResult(request, shadowOf(nb).getResultCode(), null);
		backToMain();
		// Creating a bill makes it the current one, so the current id is the new bill's id.
		return Data.currentZhangdanId;
	}

	/** Records a consumption of the given amount on the open bill through Xiaofei. */
	protected void addConsumption(String amount) {
		click(main, R.id.middle_jiyibi);
		// The bookkeeping button opens a chooser dialog; its consumption entry starts Xiaofei.
		ShadowDialog.getLatestDialog().findViewById(R.id.recordXiaofei).performClick();
		idle();
		Xiaofei x = open(Xiaofei.class);
		((EditText) x.findViewById(R.id.record_money)).setText(amount);
		click(x, R.id.record_save);
		backToMain();
	}

	protected void confirm() {
		// Presses the positive button of the most recently shown alert dialog, then idles so its
		// handler and any follow-up work run.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	// ---- cloud screen ----

	@Test
	public void cloudScreenShowsServerCounts() throws Exception {
		// Two accounts and one public bill, so the Cloud screen should show a user count of 2 and
		// a bill count of 1, both read from the server.
		account("a@example.com");
		String t = account("b@example.com");
		upload(t, "B-1", "账本", 1, "1", "2");
		startMain(false);
		Cloud cloud = openCloud();
		assertEquals("2", text(cloud, R.id.usercount_val));
		assertEquals("1", text(cloud, R.id.billcount_val));
	}

	// ---- register ----

	@Test
	public void registerNewEmailThenTakenEmailIsRefused() throws Exception {
		startMain(false);
		click(openCloud(), R.id.btnReg);
		Register reg = open(Register.class);
		((EditText) reg.findViewById(R.id.email)).setText("new@example.com");
		((EditText) reg.findViewById(R.id.password)).setText("abcdef");
		click(reg, R.id.btnSure);
		// The app registers with the MD5 of the typed password: the login below with MD5("abcdef")
		// answers ErrorCode "0".
		assertEquals("注册成功", toast());
		assertTrue(reg.isFinishing());
		assertEquals("0", post("login", "Email", "new@example.com", "Pass", MD5.getMD5("abcdef")).getString("ErrorCode"));

		// A second registration with the same email is refused by the server, and the Register
		// screen stays open.
		click(openCloud(), R.id.btnReg);
		Register again = open(Register.class);
		((EditText) again.findViewById(R.id.email)).setText("new@example.com");
		((EditText) again.findViewById(R.id.password)).setText("other12");
		click(again, R.id.btnSure);
		assertEquals("该邮箱已被占用，请更换", toast());
		assertFalse(again.isFinishing());
	}

	@Test
	public void registerChecksRefuseBeforeAnyRequest() throws Exception {
		startMain(false);
		click(openCloud(), R.id.btnReg);
		Register reg = open(Register.class);
		// Each row holds an email, a password and the expected toast. The length cases bracket the
		// 6 to 16 character rule with 5 and 17 characters.
		String[][] cases = { { "", "abcdef", "邮箱不能为空" }, { "new.example.com", "abcdef", "请您检查邮箱的格式" },
				{ "a@b", "abcdef", "请您检查邮箱的格式" }, { "new@example.com", "", "密码不能为空" },
				{ "new@example.com", "abcde", "密码应为6~16位字符" },
				{ "new@example.com", "abcdefghijklmnopq", "密码应为6~16位字符" } };
		for (String[] c : cases) {
			((EditText) reg.findViewById(R.id.email)).setText(c[0]);
			((EditText) reg.findViewById(R.id.password)).setText(c[1]);
			click(reg, R.id.btnSure);
			assertEquals(c[0] + "/" + c[1], c[2], toast());
		}
		assertFalse(reg.isFinishing());
		// A user count of 0 shows that none of the refused attempts reached the server.
		assertEquals(0, post("getCount", "none", "0").getInt("userNum"));
	}

	// ---- login ----

	@Test
	public void loginStoresTokenAndMainScreenSyncs() throws Exception {
		account("a@example.com");
		startMain(false);
		String id = newBill("旅行", true);
		// A wrong password still reaches the server: the error toast appears and the screen stays
		// open.
		Login wrong = login("a@example.com", "wrong12");
		assertEquals("邮箱或密码错误", toast());
		assertFalse(wrong.isFinishing());

		Login ok = login("a@example.com", PW);
		assertEquals("登录成功", toast());
		assertTrue(ok.isFinishing());
		// A successful login stores Email and Token in the "aajizhang" preferences.
		assertEquals("a@example.com", app.getSharedPreferences("aajizhang", Context.MODE_PRIVATE).getString("Email", ""));
		String token = app.getSharedPreferences("aajizhang", Context.MODE_PRIVATE).getString("Token", "");
		assertFalse(token.isEmpty());
		assertEquals(998, MainActivity.restartFlag);
		backToMain();
		JSONArray list = serverBills(token);
		assertEquals(1, list.length());
		assertEquals(id, list.getJSONObject(0).getString("BID"));
		// The bill made before logging in is uploaded by the sync; the first bill the server
		// numbers receives ShowID "1001".
		assertEquals("1001", row(id).getString("ShowID"));
		assertTrue(MainActivity.leftMenuView.tv_synTime.getText().toString().startsWith("最后同步于"));
	}

	@Test
	public void loginChecksAndForgotPassword() throws Exception {
		account("a@example.com");
		startMain(false);
		Login login = login("", PW);
		String[][] checks = { { "", PW, "邮箱不能为空" }, { "a.example.com", PW, "邮箱格式错误，请检查~" },
				{ "a@example.com", "", "密码不能为空" }, { "a@example.com", "abcde", "密码应为6~16位字符" } };
		for (String[] c : checks) {
			((EditText) login.findViewById(R.id.email)).setText(c[0]);
			((EditText) login.findViewById(R.id.password)).setText(c[1]);
			click(login, R.id.btnSure);
			assertEquals(c[0] + "/" + c[1], c[2], toast());
		}
		// None of the refused attempts stored a token.
		assertEquals("", app.getSharedPreferences("aajizhang", Context.MODE_PRIVATE).getString("Token", ""));

		// A badly formed address is refused by the app. A registered address gets the sent
		// message, and an unknown address ends in the app's generic network-error toast.
		String[][] forgot = { { "bad", "邮箱格式错误，请检查~" }, { "a@example.com", "重置密码邮件已发出，请注意查收" },
				{ "nobody@example.com", "网络异常，请稍后再试~" } };
		for (String[] c : forgot) {
			click(login, R.id.btnForget);
			Dialog d = ShadowDialog.getLatestDialog();
			assertTrue(d.isShowing());
			((EditText) d.findViewById(R.id.ipt_email)).setText(c[0]);
			d.findViewById(R.id.btnSure).performClick();
			idle();
			assertEquals(c[0], c[1], toast());
			// Each loop turn opens a new dialog, so the one just used is dismissed first.
			d.dismiss();
		}
	}

	// ---- sync ----

	@Test
	public void syncUploadsOwnBillsAndDownloadsNewerOnes() throws Exception {
		String device2 = account("a@example.com");
		startMain(false);
		login("a@example.com", PW);
		backToMain();
		String id = newBill("旅行", true);
		// Created while logged in, the bill reaches the server at Version 1. The edit below raises
		// it to 2.
		assertEquals(1, serverBills(device2).getJSONObject(0).getInt("Version"));

		// a local edit goes up with its version
		MainActivity.middleItemView.view.findViewById(R.id.billName).performClick();
		idle();
		NewBill edit = open(NewBill.class);
		((EditText) edit.findViewById(R.id.newBillName)).setText("旅行2");
		click(edit, R.id.newBillFinish);
		backToMain();
		assertEquals(2, serverBills(device2).getJSONObject(0).getInt("Version"));

		// the other device changes it and adds a bill; the sync bar brings both
		JSONObject doc = post("getBillInfo", "Token", device2, "BIDList", new JSONArray().put(id).toString())
				.getJSONArray("Data").getJSONObject(0).getJSONObject("Data");
		doc.put("billName", "旅行3").put("olBillVersion", "3");
		// The other device pushes Version 3 of the same bill under a new name, then adds its own
		// bill at Version 4. A tap on the bottom bar pulls in both.
		post("syncBill", "Token", device2, "Data", new JSONArray().put(new JSONObject().put("BID", id)
				.put("Version", "3").put("Data", doc).put("isPublic", "1")).toString());
		upload(device2, "dev2-bill", "新账本", 4, "1", "2");
		click(main, R.id.bottomLogin);
		assertEquals("旅行3", row(id).getString("billName"));
		// A downloaded bill of the logged-in account is stored with billowner "1". The server
		// numbers it second, which gives ShowID "1002".
		assertEquals("1", row("dev2-bill").getString("billowner"));
		assertEquals("1002", row("dev2-bill").getString("ShowID"));
		String shown = MainActivity.leftMenuView.tv_synTime.getText().toString();
		assertTrue(shown, shown.startsWith("最后同步于 "));
		// The visible text is the prefix (five characters plus a space, so six) followed by the
		// time. substring(6) must therefore equal the stored synTime.
		assertEquals(shown.substring(6), app.getSharedPreferences("aajizhang", Context.MODE_PRIVATE).getString("synTime", ""));

		// on the next start a logged-in app syncs by itself
		doc.put("billName", "旅行4").put("olBillVersion", "5");
		post("syncBill", "Token", device2, "Data", new JSONArray().put(new JSONObject().put("BID", id)
				.put("Version", "5").put("Data", doc).put("isPublic", "1")).toString());
		// Restarting the main screen while a token is stored syncs without a tap, and brings in
		// Version 5.
		startMain(false);
		assertEquals("旅行4", row(id).getString("billName"));
	}

	// ---- browse by number ----

	@Test
	public void browseAnotherBillByNumber() throws Exception {
		String b = account("b@example.com");
		// Three bills of the other account: a public one, a private one ("0"), and a public one
		// with encoderVersion "3" where the others use "2".
		String open = upload(b, "B-1", "B的账本", 1, "1", "2");
		String closed = upload(b, "B-2", "私密", 1, "0", "2");
		String newer = upload(b, "B-3", "新格式", 1, "1", "3");
		startMain(false);
		click(main, R.id.leftmenu_newZhangdan);
		ShadowDialog.getLatestDialog().findViewById(R.id.browseOthers).performClick();
		idle();
		BrowseOtherBill browse = open(BrowseOtherBill.class);
		// Each case pairs the entered number with its refusal toast: no input, an unknown number,
		// the private bill, and the newer encoder format.
		String[][] cases = { { "", "请先输入账本编号" }, { "9999", "抱歉，该账本不存在" },
				{ closed, "抱歉，您没有权限查看该账本" }, { newer, "您的软件版本过低，请先升级软件~" } };
		for (String[] c : cases) {
			((EditText) browse.findViewById(R.id.browseBillNumber)).setText(c[0]);
			click(browse, R.id.browseBillFinish);
			assertEquals(c[0], c[1], toast());
			assertFalse(browse.isFinishing());
		}
		((EditText) browse.findViewById(R.id.browseBillNumber)).setText(open);
		click(browse, R.id.browseBillFinish);
		assertTrue(browse.isFinishing());
		backToMain();
		// A bill fetched by number is stored with billowner "0" under its own ShowID and becomes
		// the current bill.
		assertEquals("0", row("B-1").getString("billowner"));
		assertEquals(open, row("B-1").getString("ShowID"));
		assertFalse(Sqlite.getReadOnlySateByBID("B-1"));
		assertEquals("B的账本", Data.currentBill.getString("billName"));

		// logged out, the sync bar still refreshes browsed bills when the owner changed them
		assertEquals(android.view.View.VISIBLE, MainActivity.leftMenuView.bottomLogin.getVisibility());
		upload(b, "B-1", "B的账本2", 2, "1", "2");
		click(main, R.id.bottomLogin);
		assertEquals("B的账本2", row("B-1").getString("billName"));
		assertEquals("0", row("B-1").getString("billowner"));
	}

	// ---- delete on server ----

	@Test
	public void deletingOwnBillWhileLoggedInDeletesItOnServer() throws Exception {
		String device2 = account("a@example.com");
		startMain(false);
		login("a@example.com", PW);
		backToMain();
		String id = newBill("旅行", true);
		assertEquals(1, serverBills(device2).length());
		ListView list = (ListView) main.findViewById(R.id.leftmenu_zhangdanlist);
		// Builds the first row of the bill list through its adapter and long-presses it, which
		// asks for confirmation before deleting.
		list.getAdapter().getView(0, null, list).performLongClick();
		idle();
		confirm();
		assertNull(row(id));
		assertEquals(0, serverBills(device2).length());
		// The server's overall bill count drops to 0, so the bill was removed rather than hidden
		// from one account.
		assertEquals(0, post("getCount", "none", "0").getInt("billNum"));
	}

	// ---- logout ----

	@Test
	public void logoutClearsTokenAndLocalBills() throws Exception {
		String device2 = account("a@example.com");
		startMain(false);
		login("a@example.com", PW);
		backToMain();
		// The token is saved before logout so the server can be asked afterwards what that token
		// still sees.
		String token = app.getSharedPreferences("aajizhang", Context.MODE_PRIVATE).getString("Token", "");
		newBill("旅行", true);
		click(main, R.id.leftmenuButtonSetting);
		Setting setting = open(Setting.class);
		assertEquals(android.view.View.VISIBLE, setting.findViewById(R.id.settingLogout).getVisibility());
		click(setting, R.id.settingLogout);
		confirm();
		assertEquals("注销成功", toast());
		// The defaults of "x" make these checks fail when the keys are missing, so they prove the
		// values were set to empty strings.
		assertEquals("", app.getSharedPreferences("aajizhang", Context.MODE_PRIVATE).getString("Token", "x"));
		assertEquals("", app.getSharedPreferences("aajizhang", Context.MODE_PRIVATE).getString("Email", "x"));
		assertEquals("尚未同步", app.getSharedPreferences("aajizhang", Context.MODE_PRIVATE).getString("synTime", ""));
		assertEquals(android.view.View.GONE, setting.findViewById(R.id.settingLogout).getVisibility());
		Sqlite.loadBilllist();
		// Reloading from the database shows that logout removed the local bills.
		assertEquals(0, Data.billList.size());
		assertEquals(0, serverBills(token).length());
		// The bill stays on the server: the other device's token still lists it.
		assertEquals(1, serverBills(device2).length());
	}

	// ---- share ----

	@Test
	public void shareSendsSummaryAndOffersTheLink() throws Exception {
		startMain(false);
		newBill("旅行", true);
		click(main, R.id.middle_share);
		// Sharing an empty bill is refused with a toast before any request is made.
		assertEquals("亲，目前账本为空,还不能分享~", toast());
		addConsumption("30");
		click(main, R.id.middle_share);
		AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(share.isShowing());
		share.findViewById(R.id.share2shortmsg).performClick();
		idle();
		Intent sms = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		String body = sms.getStringExtra("sms_body");
		assertTrue(body, body.startsWith("快来看看我晒的账本《旅行》点击查看明细>>> http://api.example/share/1/r"));
		// The link runs from "http" up to the space and bracket that follow it in the SMS text.
		// Fetching it returns a page with the bill name and the total of 30.00.
		String url = body.substring(body.indexOf("http"), body.indexOf(" （"));
		try (InputStream in = new URL(url).openStream()) {
			String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(page, page.contains("<h1>旅行</h1>") && page.contains("总花费：￥30.00"));
		}

		// a clear dialog opened in between leaves the share dialog's buttons closing the share dialog
		main.clearItem();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		click(main, R.id.middle_share);
		assertTrue(share.isShowing());
		share.findViewById(R.id.shareCancel).performClick();
		assertFalse(share.isShowing());

		for (int choice : new int[] { R.id.share2sina, R.id.share2tencent, R.id.share2renren }) {
			// Clears earlier toasts so that toast() reports the one raised by this choice.
			ShadowToast.reset();
			click(main, R.id.middle_share);
			ShadowAlertDialog.getLatestAlertDialog().findViewById(choice).performClick();
			idle();
			assertEquals("账本分享失败", toast());
		}

		// With no server answering, sharing ends in the network-error toast.
		server.stop(0); // no answer from the server: a message, not a crash
		click(main, R.id.middle_share);
		assertEquals("网络异常，请稍后再试~", toast());

		// With no active network, the connectivity toast appears instead, so this check happens
		// before any request.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		click(main, R.id.middle_share);
		assertEquals("网络连接暂不可用，请检查~", toast());
	}

	// ---- update ----

	@Test
	public void newerVersionIsOfferedDownloadedAndInstalled() throws Exception {
		byte[] apk = "PK-new-apk".getBytes(StandardCharsets.UTF_8);
		// The server reads aa.apk and version.json from the temporary folder. versionCode 2 counts
		// as newer, and the update info text must appear in the offer.
		Files.write(tmp.getRoot().toPath().resolve("aa.apk"), apk);
		Files.writeString(tmp.getRoot().toPath().resolve("version.json"), "{\"versionCode\":2,\"updateInfo\":\"修复同步\","
				+ "\"apkUrl\":\"http://service.example/update/aa.apk\"}");
		startMain(false);
		// The update check runs in the background, so the test polls until the offer dialog
		// appears.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		Files.delete(tmp.getRoot().toPath().resolve("version.json"));
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(offer).getMessage().toString().contains("修复同步"));
		confirm();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		waitFor(() -> !progress.isShowing());
		// The download finishes at 100 and the progress dialog closes.
		assertEquals(100, progress.getProgress());
		Intent install = shadowOf(app).getNextStartedActivity();
		assertNotNull(install);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The install intent points at the downloaded file, and its bytes must equal those written
		// above.
		assertTrue(java.util.Arrays.equals(apk, Files.readAllBytes(new java.io.File(install.getData().getPath()).toPath())));
	}

	@Test
	public void failedDownloadOffersRetry() throws Exception {
		// aa.apk is missing, so the download fails and a retry question is shown instead of an
		// install.
		Files.writeString(tmp.getRoot().toPath().resolve("version.json"), "{\"versionCode\":3,\"updateInfo\":\"\","
				+ "\"apkUrl\":\"http://service.example/update/aa.apk\"}");
		startMain(false);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		Files.delete(tmp.getRoot().toPath().resolve("version.json"));
		confirm();
		Dialog progress = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).findFirst().get();
		waitFor(() -> !progress.isShowing());
		assertEquals("下载失败，是否重试？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(app).getNextStartedActivity());
		// Once the file exists, confirming the retry downloads it and starts the install intent.
		Files.write(tmp.getRoot().toPath().resolve("aa.apk"), new byte[] { 1, 2, 3 });
		confirm();
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
	}

	@Test
	public void noNewerVersionShowsNothing() throws Exception {
		// versionCode 1 is not newer than the installed app, so no offer should appear.
		Files.writeString(tmp.getRoot().toPath().resolve("version.json"), "{\"versionCode\":1,\"updateInfo\":\"\","
				+ "\"apkUrl\":\"http://service.example/update/aa.apk\"}");
		startMain(false);
		// Gives the background check about half a second (25 rounds of 20 ms with idling) to post
		// a dialog before asserting that none appeared.
		for (int i = 0; i < 25; i++) {
			sleep(20);
			idle();
		}
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
