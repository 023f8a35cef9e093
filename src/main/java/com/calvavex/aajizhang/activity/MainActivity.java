/*
 * Runs the app's main screen: a three-page ViewPager holding the left menu, the middle bill view
 * and the right menu, together with the dialogs, cloud sync and sharing that they trigger. onClick
 * dispatches button presses by view id to other activities, to confirmation dialogs or to
 * AsyncTasks. Each task posts to the server off the UI thread and then refreshes all three views.
 * State is shared through public static fields here and in Data, and a Token stored in
 * SharedPreferences decides whether sync runs and which login widgets show.
 */
package com.calvavex.aajizhang.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings.Secure;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.calvavex.aajizhang.R;
import com.calvavex.aajizhang.constant.Data;
import com.calvavex.aajizhang.constant.Sqlite;
import com.calvavex.aajizhang.util.ConnectionDetector;
import com.calvavex.aajizhang.util.DialogHelper;
import com.calvavex.aajizhang.util.HttpPoster;
import com.calvavex.aajizhang.util.ImageUtil;
import com.calvavex.aajizhang.util.ScreenUtil;
import com.calvavex.aajizhang.util.TimeUtil;
import com.calvavex.aajizhang.util.UpdateManager;
import com.calvavex.aajizhang.view.CalculateView;
import com.calvavex.aajizhang.view.ChartView;
import com.calvavex.aajizhang.view.LeftMenuView;
import com.calvavex.aajizhang.view.MiddleItemView;
import com.calvavex.aajizhang.view.RightMenuView;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.umeng.api.sns.UMSNSException;
import com.umeng.api.sns.UMSnsService;
import com.umeng.api.sns.UMSnsService.DataSendCallbackListener;
import com.umeng.api.sns.UMSnsService.RETURN_STATUS;
import com.umeng.api.sns.UMSnsService.SHARE_TO;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

	/**
	 * Pane ids kept in now_state. They differ from ViewPager page indexes: LEFT is page 0, MAIN is
	 * page 1 and RIGHT is page 2, as mapped in smoothMoveTo and MyListener.
	 */
	public final static int LEFT = 1;
	public final static int MAIN = 0;
	public final static int RIGHT = 2;

	/**
	 * Static handle to the latest activity instance, replaced on each onCreate; the dialogs here
	 * use it as their inflation and sizing context.
	 */
	public static Context context;

	public static LinearLayout listitem;

	/**
	 * Current pane as MAIN, LEFT or RIGHT. smoothMoveTo and onPageSelected write it; the back-key
	 * handlers and the middle-pane buttons read it, and those buttons act only on MAIN.
	 */
	public static int now_state = 0;

	public static int now_tab = 0;

	/**
	 * Set to false by checkIsMoveEnable when no bill exists; the pager's touch listener then
	 * swallows every touch and shows the create-bill hint instead.
	 */
	public static boolean isAllowScroll = true;

	/**
	 * One-shot flag consumed by checkLayout on the next onResume: when set, the whole middle view
	 * is refreshed and the flag is cleared.
	 */
	public static boolean restartRefresh = false;

	/**
	 * One-shot flag consumed by checkLayout: when set, only middleItemView.mv is refreshed, with
	 * any exception ignored, and the flag is cleared.
	 */
	public static boolean justRefresh = false;

	public static boolean resetFlag = false;

	/**
	 * Read once by onRestart to choose an action, then always reset to 0 there.
	 */
	public static int restartFlag = 0;

	private ViewPager viewPager;
	/**
	 * The three page views in pager order (left menu, middle, right menu); MyAdapter serves pages
	 * straight from this list.
	 */
	private ArrayList<View> list;

	public static LeftMenuView leftMenuView;
	public static MiddleItemView middleItemView;
	public static RightMenuView rightMenuView;

	/**
	 * Assigned in onCreateDialog when the share dialog is built, so its buttons can dismiss it and
	 * shareBill can resize it.
	 */
	private Dialog dialog_share;

	/**
	 * Created in checkForUpdate; appUpdateCb calls it to download and install.
	 */
	private UpdateManager updateMan;
	/**
	 * Created only after the user accepts an update, so the callbacks check it for null before
	 * use.
	 */
	private ProgressDialog updateProgressDialog;

	/**
	 * A single reusable toast. Cancelling it before showing keeps repeated blocked touches from
	 * queuing many toasts.
	 */
	private Toast hint;

	private UMSnsService.DataSendCallbackListener sharelistener;

	/**
	 * Share link and texts, filled in by shareBill.onPostExecute and read by the share dialog's
	 * buttons when they are clicked.
	 */
	private String url;
	private String msg;
	private String wx_title;
	private String wx_text;

	/**
	 * PNG bytes of the composed share image, built in shareBill and sent with the SNS shares.
	 */
	private byte[] picture;

	/**
	 * dialog_pb is dismissed after an online bill delete; dialog is shown while the share summary
	 * uploads.
	 */
	private ProgressDialog dialog_pb;
	private ProgressDialog dialog;

	/**
	 * Private preferences file holding Token, synTime, isFirst and LeftIndex.
	 */
	public SharedPreferences setting;

	/**
	 * Ids for the managed showDialog/onCreateDialog path. The constants below select cases in
	 * displayDialog instead, so the shared values 0 and 1 do not clash.
	 */
	private final int DIALOG_SHARE = 0;
	private final int DIALOG_CLEAR = 1;
	private final int DIALOG_DELETE_BILL = 0;
	private final int DIALOG_DELETE_MEMBER = 1;
	private final int DIALOG_JIYIBI = 2;
	private final int DIALOG_DELETE_RECORD = 4;
	private final int DIALOG_NO_RECORD = 5;
	private final int DIALOG_NEW_BILL = 7;
	private final int DIALOG_MODIFY_RATE = 8;

	RelativeLayout leftContainer;
	RelativeLayout middleContainer;

	/**
	 * Maps a pane id to its pager page and records it in now_state. When the page changes,
	 * setCurrentItem also fires onPageSelected, which writes the same value; an id other than the
	 * three constants does nothing.
	 */
	public void smoothMoveTo(int ord) {
		switch (ord) {
		case MAIN:
			viewPager.setCurrentItem(1);
			now_state = MAIN;
			break;

		case LEFT:
			viewPager.setCurrentItem(0);
			now_state = LEFT;
			break;

		case RIGHT:
			viewPager.setCurrentItem(2);
			now_state = RIGHT;
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		MobclickAgent.updateOnlineConfig(this);

		// Set before any dialog is built, because the dialog code inflates through context.
		context = MainActivity.this;
		dialog_pb = new ProgressDialog(this);
		dialog_pb.setMessage("正在同步账单，请稍候…");
		dialog = new ProgressDialog(this);
		dialog.setMessage("加载中，请稍候…");

		hint = Toast.makeText(MainActivity.this, "请先创建账本,亲~", Toast.LENGTH_SHORT);
		setting = getSharedPreferences("aajizhang", MODE_PRIVATE);

		// Stores the device's Android ID in Data for use elsewhere.
		Data.Device_IMIE = Secure.getString(getContentResolver(),
				Secure.ANDROID_ID);

		list = new ArrayList<View>();

		// Each menu view builds its own layout. Their root views become the pages in the order
		// left, middle, right, which is the order smoothMoveTo and onPageSelected assume.
		leftMenuView = new LeftMenuView(MainActivity.this);
		middleItemView = new MiddleItemView(MainActivity.this);
		rightMenuView = new RightMenuView(MainActivity.this);

		list.add(leftMenuView.getView());
		list.add(middleItemView.getView());
		list.add(rightMenuView.getView());

		viewPager = (ViewPager) findViewById(R.id.viewPager);
		viewPager.setAdapter(new MyAdapter());
		viewPager.setOnPageChangeListener(new MyListener());
		
		// Returning true consumes the touch, so the pager cannot be swiped while no bill exists;
		// returning false lets the pager scroll normally.
		viewPager.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (!isAllowScroll) {
					hint.cancel();
					hint.show();
					return true;
				}
				return false;
			}
		});

		// Starts on the middle page; checkIsFirst may then move the pager to the left menu.
		now_state = MAIN;
		smoothMoveTo(MAIN);

		// Runs the first-launch check before sync and refresh, so a first launch opens the binding
		// screen at once. Sync starts only when a token is stored.
		checkIsFirst();
		checkForUpdate();

		synBillListEverytimeStart();

		// Refreshes from local data now; a sync that was started refreshes all three views again
		// when it finishes.
		leftMenuView.refreshView();
		middleItemView.refreshView();
		rightMenuView.refreshView();

		// Passed to the SNS share calls. On success the capture views that the share button added
		// to hideContainer are removed.
		sharelistener = new DataSendCallbackListener() {

			@Override
			public void onDataSendFinished(RETURN_STATUS sendstatus,
					SHARE_TO shareto) {

				middleItemView.hideContainer.removeAllViews();
				Toast.makeText(MainActivity.this, "恭喜您，账本分享成功！",
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onDataSendFailedWithException(UMSNSException ex,
					SHARE_TO shareto) {
				Toast.makeText(MainActivity.this, "账本分享失败", Toast.LENGTH_SHORT)
						.show();
			}
		};
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Switches on the result code, not the request code. A result of 777 refreshes all three
		// views and returns to the middle pane; other results are ignored. newBill and
		// browseOtherBill start their screens with request code 777.
		switch (resultCode) {
		case 777:
			leftMenuView.refreshView();
			middleItemView.refreshView();
			rightMenuView.refreshView();
			now_state = MAIN;
			smoothMoveTo(MAIN);
			break;

		default:
			break;
		}
	}

	/**
	 * Builds and shows one ad hoc dialog by type. Unlike onCreateDialog, these dialogs are not
	 * managed by the activity and are rebuilt on every call; an unknown type shows nothing.
	 */
	private void displayDialog(int type) {
		AlertDialog.Builder b = new AlertDialog.Builder(this);

		switch (type) {
		case DIALOG_DELETE_BILL:
			b.setTitle("您想删除该账本？");
			b.setNegativeButton("取消", null);
			b.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							// With a stored token, and when getReadOnlySateByBID allows editing
							// the bill being deleted, the delete is also posted to the server in
							// the background. The local delete below runs either way and does not
							// wait for it.
							if (!setting.getString("Token", "").equals("")) {
								if (Sqlite
										.getReadOnlySateByBID(Data.deleteZhangdanId)) {
									deleteBillListOnline dbo = new deleteBillListOnline();
									dbo.execute("");
								}
							}

							// Afterwards checkLayout and checkIsMoveEnable re-read the bill list,
							// so deleting the last bill locks the pager on the left menu.
							Sqlite.deleteOneBill();
							
							checkLayout();
							checkIsMoveEnable();
							
							leftMenuView.refreshView();
							rightMenuView.refreshView();
							middleItemView.refreshView();
						}
					});
			b.create().show();
			break;
		case DIALOG_DELETE_MEMBER:
			b.setTitle("您想删除此成员？");
			b.setNegativeButton("取消", null);
			b.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							// A member referenced by existing records cannot be removed; this
							// check runs before the edit-permission check.
							if (!Data.isAllowDelUser()) {
								Toast.makeText(MainActivity.this,
										"已有和该成员相关的账单，不能删除", Toast.LENGTH_SHORT)
										.show();
								return;
							}
							if (!Sqlite
									.getReadOnlySateByBID(Data.currentZhangdanId)) {
								Toast.makeText(MainActivity.this,
										"抱歉，您不能删除该账本成员", Toast.LENGTH_SHORT).show();
							} else {
								Sqlite.deleteOneMember();
								leftMenuView.refreshView();
								middleItemView.refreshView();
								rightMenuView.refreshView();
							}
						}
					});
			b.create().show();

			break;

		case DIALOG_JIYIBI:

			// Custom-styled chooser for the three record types; its minimum width is set to the
			// window width so it spans the screen.
			final Dialog dialogWrite = new Dialog(this, R.style.normaldialog);
			LayoutInflater inflater = LayoutInflater.from(context);
			View view = inflater.inflate(R.layout.dialog_jiyibi, null);

			view.setMinimumWidth(ScreenUtil.getWindowWidth(context));
			dialogWrite.setContentView(view);

			Button btnXiaofei = (Button) dialogWrite.findViewById(R.id.recordXiaofei);
			Button jiaoGongkuan = (Button) dialogWrite.findViewById(R.id.recordPrePay);
			Button btnZhuankuan = (Button) dialogWrite.findViewById(R.id.recordZhuankuan);
			Button cancel = (Button) dialogWrite.findViewById(R.id.recordCancel);

			btnXiaofei.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent i = new Intent();
					i.setClass(MainActivity.this, Xiaofei.class);
					// Each choice dismisses the chooser before starting its editor with a
					// bottom-to-top slide.
					dialogWrite.dismiss();
					startActivity(i);
					overridePendingTransition(R.anim.bottom2top,
							R.anim.exit_retain);
				}
			});

			jiaoGongkuan.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent i = new Intent();
					i.setClass(MainActivity.this, Prepay.class);
					dialogWrite.dismiss();
					startActivity(i);
					overridePendingTransition(R.anim.bottom2top,
							R.anim.exit_retain);

				}
			});

			btnZhuankuan.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent i = new Intent();
					i.setClass(MainActivity.this, Zhuankuan.class);
					// Zhuankuan receives the record type through the TYPE extra.
					i.putExtra("TYPE", Data.BillItemType_Borrow);
					dialogWrite.dismiss();
					startActivity(i);
					overridePendingTransition(R.anim.bottom2top,
							R.anim.exit_retain);

				}
			});

			cancel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					dialogWrite.dismiss();
				}
			});

			dialogWrite.show();
			break;
		case DIALOG_DELETE_RECORD:
			b.setTitle("您想删除该条记录？");
			b.setNegativeButton("取消", null);
			b.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (!Sqlite
									.getReadOnlySateByBID(Data.currentZhangdanId)) {
								Toast.makeText(MainActivity.this,
										"抱歉，您不能删除该账本的记录", Toast.LENGTH_SHORT)
										.show();
							} else {
								// After the local delete, a full background sync starts at once
								// from this UI-thread callback.
								Sqlite.deleteOneRecord();
								leftMenuView.refreshView();
								middleItemView.refreshView();
								rightMenuView.refreshView();
								syncBillList sbl = new syncBillList();
								sbl.execute("");
							}
						}
					});
			b.create().show();
			break;

		case DIALOG_NO_RECORD:
			b.setTitle("提示");
			b.setMessage("暂时还没有记录，请先添加");
			b.setNegativeButton("确定", null);
			b.create().show();
			break;

		case DIALOG_NEW_BILL:
			final Dialog dialogNew = new Dialog(MainActivity.this,
					R.style.normaldialog);
			LayoutInflater inflater1 = LayoutInflater.from(context);
			View view1 = inflater1.inflate(R.layout.dialog_newbill, null);
			view1.setMinimumWidth(ScreenUtil.getWindowWidth(context));
			dialogNew.setContentView(view1);

			Button newBill = (Button) dialogNew.findViewById(R.id.createMyBill);
			Button browseBill = (Button) dialogNew
					.findViewById(R.id.browseOthers);
			Button newBillCancel = (Button) dialogNew
					.findViewById(R.id.dialog_newBillCancel);

			newBillCancel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					dialogNew.dismiss();
				}
			});

			// Each button dismisses the chooser first, then starts its screen for a result.
			newBill.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					dialogNew.dismiss();
					newBill();
				}
			});

			browseBill.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					dialogNew.dismiss();
					browseOtherBill();
				}
			});

			dialogNew.show();
			break;

		case DIALOG_MODIFY_RATE:

			final Dialog dialogRate = new Dialog(MainActivity.this,
					R.style.normaldialog);
			LayoutInflater inflaterR = LayoutInflater.from(context);
			View viewR = inflaterR.inflate(R.layout.dialog_modifyrate, null);
			viewR.setMinimumWidth(ScreenUtil.getWindowWidth(context));
			dialogRate.setContentView(viewR);

			final EditText rateText = (EditText) viewR
					.findViewById(R.id.rateEdit);

			// Prefills the field with the stored rate for the current currency index from
			// exchangeArr and labels it as per 100 units of that currency. If the array or index
			// is missing, the field stays empty and the label keeps its layout text.
			try {
				int idx = Data.currentExchangeIDX;
				rateText.setText(Data.currentBill.getJSONArray("exchangeArr")
						.getString(idx));
				rateText.setSelection(rateText.getText().length());
				TextView rateHint = (TextView) viewR.findViewById(R.id.rateHint);
				rateHint.setText("100" + Data.getCurrencyName(idx)
						+ "可兑换人民币：");
			} catch (Exception e) {
			}

			Button rateBtnSure = (Button) viewR.findViewById(R.id.rateBtnSure);
			Button rateBtnCancel = (Button) viewR
					.findViewById(R.id.rateBtnCancel);

			rateBtnSure.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Writes the edited text back into the in-memory bill at the same index, then
					// has Data.exchangeRateUpdate recompute and refreshes the exchange view. Any
					// exception skips the remaining steps, and the dialog closes either way.
					try {
						Data.currentBill.getJSONArray("exchangeArr").put(
								Data.currentExchangeIDX,
								rateText.getText().toString());
						Data.exchangeRateUpdate();
						middleItemView.exv.refreshView();
					} catch (Exception e) {
					}

					dialogRate.dismiss();
				}
			});

			rateBtnCancel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					dialogRate.dismiss();
				}
			});

			dialogRate.show();
			break;

		default:
			break;
		}
	}

	/**
	 * Dispatches clicks by view id. getReadOnlySateByBID returns false for bills that may not be
	 * edited, as the refusal toasts show, so member, record and rate actions are refused for such
	 * bills.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login:
			Login();
			break;

		// The sync button starts syncBillList without checking for a token here.
		case R.id.bottomLogin:
			syncBillList sbl = new syncBillList();
			sbl.execute("");
			break;

		case R.id.leftmenuButtonSetting:
			systemSetting();
			break;

		case R.id.leftmenu_newZhangdan:
			displayDialog(DIALOG_NEW_BILL);
			break;

		case R.id.middle_jiyibi:
			// Acts only while the middle page is showing; the same rule applies to the share
			// button.
			if (now_state == MAIN) {
				if (!Sqlite.getReadOnlySateByBID(Data.currentZhangdanId)) {
					Toast.makeText(MainActivity.this, "抱歉，该账本为只读账本",
							Toast.LENGTH_SHORT).show();
				} else {
					jiYiBi();
				}
			}
			break;

		case R.id.middle_share:
			// Puts fresh CalculateView and ChartView instances in the hidden container. The upload
			// then starts only with a network connection and at least one record.
			if (now_state == MAIN) {
				middleItemView.hideContainer.removeAllViews();
				middleItemView.tjv = new CalculateView(MainActivity.this);
				middleItemView.cv = new ChartView(MainActivity.this);
				middleItemView.hideContainer.addView(middleItemView.tjv
						.getView());
				middleItemView.hideContainer.addView(middleItemView.cv.getView());

				ConnectionDetector cd = new ConnectionDetector(MainActivity.this);
				if (cd.isConnectingToInternet()) {
					if (getCurrentBillItemCount() > 0) {
						shareBill sb = new shareBill();
						sb.execute("");
					} else {
						Toast.makeText(MainActivity.this,
								"亲，目前账本为空,还不能分享~", Toast.LENGTH_SHORT)
								.show();
					}
				} else {
					Toast.makeText(MainActivity.this, "网络连接暂不可用，请检查~",
							Toast.LENGTH_LONG).show();
				}

			}
			break;
		// The three menu entries open AddMember with addType 0, 1 or 2.
		case R.id.rightmenu_1:

			if (!Sqlite.getReadOnlySateByBID(Data.currentZhangdanId)) {
				Toast.makeText(MainActivity.this, "抱歉，该账本为只读账本",
						Toast.LENGTH_SHORT).show();
			} else {
				addMember(0);
			}
			break;

		case R.id.rightmenu_2:
			if (!Sqlite.getReadOnlySateByBID(Data.currentZhangdanId)) {
				Toast.makeText(MainActivity.this, "抱歉，该账本为只读账本",
						Toast.LENGTH_SHORT).show();
			} else {
				addMember(1);
			}
			break;

		case R.id.rightmenu_3:
			if (!Sqlite.getReadOnlySateByBID(Data.currentZhangdanId)) {
				Toast.makeText(MainActivity.this, "抱歉，该账本为只读账本",
						Toast.LENGTH_SHORT).show();
			} else {
				addMember(2);
			}
			break;
		}
	}

	/**
	 * Public entry points for the menu views; each one shows the matching confirmation dialog.
	 */
	public void deleteBill() {
		displayDialog(DIALOG_DELETE_BILL);
	}

	public void deleteMember() {
		displayDialog(DIALOG_DELETE_MEMBER);
	}

	public void deleteRecord() {
		displayDialog(DIALOG_DELETE_RECORD);
	}

	/**
	 * Shows the record-type chooser only when the current bill has at least one member; a missing
	 * userInfoArr counts as zero members.
	 */
	public void jiYiBi() {
		int size = 0;
		try {
			size = Data.currentBill.getJSONArray("userInfoArr").length();
		} catch (Exception e) {
		}
		if (size == 0) {
			Toast.makeText(MainActivity.this, "请先添加成员哦，亲", Toast.LENGTH_SHORT)
					.show();
		} else {
			displayDialog(DIALOG_JIYIBI);
		}
	}

	private void systemSetting() {
		Intent i = new Intent();
		i.setClass(MainActivity.this, Setting.class);
		startActivity(i);
		overridePendingTransition(R.anim.bottom2top, R.anim.exit_retain);
	}

	private void Login() {
		Intent i = new Intent();
		i.setClass(MainActivity.this, Cloud.class);
		startActivity(i);
		overridePendingTransition(R.anim.bottom2top, R.anim.exit_retain);
	}

	/**
	 * Both bill screens are started for a result, so onActivityResult can refresh the views after
	 * they close.
	 */
	private void newBill() {
		Intent i = new Intent();
		i.setClass(MainActivity.this, NewBill.class);
		startActivityForResult(i, 777);
		overridePendingTransition(R.anim.bottom2top, R.anim.exit_retain);
	}

	private void browseOtherBill() {
		Intent i = new Intent();
		i.setClass(MainActivity.this, BrowseOtherBill.class);
		startActivityForResult(i, 777);
		overridePendingTransition(R.anim.bottom2top, R.anim.exit_retain);
	}

	private void addMember(int id) {
		Intent i = new Intent();
		i.setClass(MainActivity.this, AddMember.class);
		i.putExtra("addType", id);
		startActivity(i);
		overridePendingTransition(R.anim.bottom2top, R.anim.exit_retain);
	}


	// Compares online and local bill versions, downloads newer bills, uploads
	// newer or missing own bills and refreshes bills shared by others.
	private String syncBillList() {
		// Runs on the syncBillList task's background thread. The server replies with the account's
		// bill ids and versions under Data.
		String result = "";
		String request = "Money/getBillList";
		String[] name = new String[1];
		String[] value = new String[1];
		name[0] = "Token";
		value[0] = setting.getString("Token", "");
		JSONObject json;
		HttpPoster httpPoster = new HttpPoster();
		result = httpPoster.post("http://api.example/" + request, name, value);
		// db is closed in finally. A JSONException ends the sync early and keeps whatever was
		// already written.
		SQLiteDatabase db = null;
		try {
			json = new JSONObject(result);
			JSONArray billIDArr = json.getJSONArray("Data");
			db = SQLiteDatabase.openDatabase(
					Data.databaseFilename, null, SQLiteDatabase.OPEN_READWRITE);

			// Both id arrays are sized up front: downloads by the number of online bills, uploads
			// by the number of local bills. Unused slots keep the placeholder "0" and are passed
			// on together with the real ids.
			String downloadBillIDs[] = new String[billIDArr.length()];

			Cursor countCursor = db.rawQuery("select jsonData from zhangdanlist", null);
			String uploadBillIDs[] = new String[countCursor.getCount()];
			countCursor.close();

			for (int i = 0; i < downloadBillIDs.length; i++) {
				downloadBillIDs[i] = "0";
			}
			for (int i = 0; i < uploadBillIDs.length; i++) {
				uploadBillIDs[i] = "0";
			}
			int downloadCount = 0;
			int uploadCount = 0;

			// Example: online Version 5 against local olBillVersion 3 queues a download; 2 against
			// 3 queues an upload; equal versions do nothing; a bill not stored locally is always
			// queued for download.
			for (int i = 0; i < billIDArr.length(); i++) {
				JSONObject everyBill = billIDArr.getJSONObject(i);
				String billID = everyBill.getString("BID");
				int version_ol = Integer.parseInt(everyBill.getString("Version"));
				Cursor cursor = db.rawQuery(
						"select jsonData from zhangdanlist where id = ?",
						new String[] { billID });
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					String jsonDataStr = cursor.getString(cursor
							.getColumnIndex("jsonData"));
					JSONObject jsonData = new JSONObject(jsonDataStr);
					int version_local = Integer.parseInt(jsonData
							.getString("olBillVersion"));
					if (version_ol > version_local) {
						downloadBillIDs[downloadCount] = billID;
						downloadCount++;
					} else if (version_ol < version_local) {
						uploadBillIDs[uploadCount] = billID;
						uploadCount++;
					}
				} else {
					downloadBillIDs[downloadCount] = billID;
					downloadCount++;
				}
				cursor.close();
			}

			// The check is on the allocated length, so insertBillByMe runs whenever the server
			// listed any bill, even if nothing was queued.
			if (downloadBillIDs.length > 0) {
				Sqlite.insertBillByMe(downloadBillIDs,
						setting.getString("Token", ""));
			}

			// Own bills whose id the server did not list are also queued for upload; the inner
			// loop scans the whole online list for each local bill.
			Cursor ownBillCursor = db
					.rawQuery(
							"select id from zhangdanlist where billowner = ?",
							new String[] { Data.OWNER_ME });
			while (ownBillCursor.moveToNext()) {
				String id = ownBillCursor.getString(ownBillCursor.getColumnIndex("id"));
				boolean isExist = false;
				for (int i = 0; i < billIDArr.length(); i++) {
					if (id.equals(billIDArr.getJSONObject(i).getString("BID"))) {
						isExist = true;
					}
				}
				if (!isExist) {
					uploadBillIDs[uploadCount] = id;
					uploadCount++;
				}
			}
			ownBillCursor.close();

			if (uploadBillIDs.length > 0) {
				Sqlite.uploadBillByMe(uploadBillIDs,
						setting.getString("Token", ""));
			}
			
			// Bills owned by others are refreshed through their ShowID; all ShowIDs go to the
			// server as one JSON-style array string.
			Cursor sharedBillCursor = db.rawQuery(
					"select jsonData from zhangdanlist where billowner = ?",
					new String[] { Data.OWNER_OTHERS });
			if (sharedBillCursor.getCount() != 0) {
				// Trace for ShowIDs a and b: the loop produces ["a","b"," then dropping the last
				// two characters gives ["a","b" and the closing bracket makes ["a","b"].
				String post_value = "[\"";
				while (sharedBillCursor.moveToNext()) {
					String jsonDataStr = sharedBillCursor.getString(sharedBillCursor
							.getColumnIndex("jsonData"));
					JSONObject jsonData = new JSONObject(jsonDataStr);
					String showID = jsonData.getString("ShowID");
					post_value += (showID + "\",\"");
				}
				post_value = post_value.substring(0, post_value.length()-2);
				post_value += "]";
				
				
				String request1 = "Money/getBillInfoByShowID";
				String[] name1 = new String[1];
				String[] value1 = new String[1];
				name1[0] = "ShowIDList";
				value1[0] = post_value;
				HttpPoster httpPoster1 = new HttpPoster();
				String result1 = httpPoster1
						.post("http://api.example/" + request1, name1, value1);
				Log.d("debug", "fuck====》" + result1);
				JSONObject json_result1;
				JSONArray jsonArr_result1;
				json_result1 = new JSONObject(result1);
				jsonArr_result1 = json_result1.getJSONArray("Data");
				// Only entries with Status 0 are applied. Each must already exist locally, and its
				// stored jsonData is replaced only when the online version is higher.
				for (int i = 0; i < jsonArr_result1.length(); i++) {
					if (jsonArr_result1.getJSONObject(i).getInt("Status") == 0) {
						String BID = jsonArr_result1.getJSONObject(i).getString("BID");
						String VersionStrOl = jsonArr_result1.getJSONObject(i).getString("Version");
						String showID = jsonArr_result1.getJSONObject(i).getString("ShowID");
						int version_ol = Integer.parseInt(VersionStrOl);
						
						Cursor cursor3 = db.rawQuery(
								"select jsonData from zhangdanlist where id = ?",
								new String[] { BID });
						cursor3.moveToFirst();
						String jsonDataLocal_Str = cursor3.getString(cursor3
								.getColumnIndex("jsonData"));
						JSONObject jsonDataLocal = new JSONObject(jsonDataLocal_Str);
						int version_local = Integer.parseInt(jsonDataLocal
								.getString("olBillVersion"));
						
						cursor3.close();
						
						if (version_ol > version_local) {
							ContentValues sharedBillValues = new ContentValues();
							sharedBillValues.put("id", BID);
							sharedBillValues.put("billowner", Data.OWNER_OTHERS);
							// The server's Data field is itself a JSON string. ShowID is copied
							// back in because the next sync reads it from jsonData.
							JSONObject jsdata = new JSONObject(jsonArr_result1.getJSONObject(i).getString("Data"));
							jsdata.put("ShowID", showID);
							sharedBillValues.put("jsonData", jsdata.toString());
							db.update("zhangdanlist", sharedBillValues, "id = ?", new String[] {BID});
						} 
					}
				}
			}
			sharedBillCursor.close();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			if (db != null)
				db.close();
		}
		// Returns the raw bill-list response; the task does not use it.
		return result;
	}

	/**
	 * Runs the sync off the UI thread with a spinning icon on the left menu. When it finishes, it
	 * records the finish time in synTime and refreshes all three views.
	 */
	public class syncBillList extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			Log.e("ACTION", "开始同步了");
			leftMenuView.tv_synTime.setText("开始同步账单列表...");
			Animation animation = AnimationUtils.loadAnimation(MainActivity.this,
					R.anim.rotate);
			leftMenuView.progressimg.setAnimation(animation);
		}

		@Override
		protected String doInBackground(String... params) {
			return syncBillList();
		}

		@Override
		protected void onPostExecute(String result) {
			middleItemView.refreshView();
			leftMenuView.progressimg.clearAnimation();

			Date date = new Date();
			SimpleDateFormat dateFormat1 = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat dateFormat2 = new SimpleDateFormat("HH:mm");
			String nowDate = dateFormat1.format(date);
			String nowTime = dateFormat2.format(date);

			// The stored text is the month and day from TimeUtil, then a time-of-day flag and
			// HH:mm; checkLayout shows it later.
			String finalTime = TimeUtil.getIntMonth(nowDate) + "月"
					+ TimeUtil.getDay(nowDate) + "日 "
					+ TimeUtil.getTimeFlagOfDate(nowTime) + nowTime;
			leftMenuView.tv_synTime.setText("最后同步于 " + finalTime);
			setting.edit().putString("synTime", finalTime).commit();

			// checkIsMoveEnable reloads the bill list, so downloaded bills re-enable swiping.
			checkIsMoveEnable();
			leftMenuView.refreshView();
			middleItemView.refreshView();
			rightMenuView.refreshView();
		}
	}

	/**
	 * Adapter over the fixed three-view list. destroyItem does nothing, so views stay attached to
	 * the pager once added.
	 */
	class MyAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Pages are keyed by the view itself, because instantiateItem returns the view.
			return view == object;
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
		}

		@Override
		public Object instantiateItem(View container, int position) {
			// getCount is 3, so positions run from 0 to 2 and the modulo leaves them unchanged. An
			// addView that throws, such as for a view already attached, is ignored.
			try {
				((ViewPager) container).addView(
						list.get(position % list.size()), 0);
			} catch (Exception e) {
			}
			return list.get(position % list.size());
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}

		@Override
		public void finishUpdate(View arg0) {
		}
	}

	class MyListener implements OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		/**
		 * Keeps now_state in step when the user swipes: page 1 is MAIN, 0 is LEFT and 2 is RIGHT.
		 */
		@Override
		public void onPageSelected(int position) {
			if (position == 1) {
				now_state = MAIN;
			} else if (position == 0) {
				now_state = LEFT;
			} else if (position == 2) {
				now_state = RIGHT;
			}
		}
	}

	/**
	 * UpdateManager callbacks: checkUpdate reports through checkUpdateCompleted, and
	 * downloadPackage reports progress and completion here.
	 */
	UpdateManager.UpdateCallback appUpdateCb = new UpdateManager.UpdateCallback() {

		public void downloadProgressChanged(int progress) {
			if (updateProgressDialog != null
					&& updateProgressDialog.isShowing()) {
				updateProgressDialog.setProgress(progress);
			}
		}

		public void downloadCompleted(Boolean sucess, CharSequence errorMsg) {
			if (updateProgressDialog != null
					&& updateProgressDialog.isShowing()) {
				updateProgressDialog.dismiss();
			}
			// A successful download calls updateMan.update(). On failure a confirm dialog lets the
			// user retry the download or skip it.
			if (sucess) {
				updateMan.update();
			} else {
				DialogHelper.Confirm(MainActivity.this,
						R.string.dialog_error_title,
						R.string.dialog_downfailed_msg,
						R.string.dialog_downfailed_btndown,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								updateMan.downloadPackage();
							}
						}, R.string.dialog_downfailed_btnnext, null);
			}

		}

		public void checkUpdateCompleted(Boolean hasUpdate,
				CharSequence updateInfo) {
			// Shows updateInfo between two string resources. Accepting builds a horizontal 0–100
			// progress dialog before the download starts, so the first progress callbacks find it
			// showing.
			if (hasUpdate) {
				DialogHelper
						.Confirm(
								MainActivity.this,
								getText(R.string.dialog_update_title),
								getText(R.string.dialog_update_msg).toString()
										+ updateInfo
										+ getText(R.string.dialog_update_msg2)
												.toString(),
								getText(R.string.dialog_update_btnupdate),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										updateProgressDialog = new ProgressDialog(
												MainActivity.this);
										updateProgressDialog
												.setMessage(getText(R.string.dialog_downloading_msg));
										updateProgressDialog
												.setIndeterminate(false);
										updateProgressDialog
												.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
										updateProgressDialog.setMax(100);
										updateProgressDialog.setProgress(0);
										updateProgressDialog.show();
										updateMan.downloadPackage();
									}
								},
								getText(R.string.dialog_update_btnnext),
								null);
			}
		}

		public void downloadCanceled() {
		}
	};

	/**
	 * Posts Token and Data.deleteZhangdanId. The id is read when the background task runs, not
	 * when the task is queued.
	 */
	private String deleteBillListOnline() {
		String result = "";
		String request = "Money/deleteBill";
		String[] name = new String[2];
		String[] value = new String[2];
		name[0] = "Token";
		value[0] = setting.getString("Token", "");
		name[1] = "BID";
		value[1] = Data.deleteZhangdanId;
		HttpPoster httpPoster = new HttpPoster();
		result = httpPoster.post("http://api.example/" + request, name, value);
		return result;
	}

	/**
	 * Background wrapper around the delete post. Its result is not checked; completion dismisses
	 * dialog_pb and refreshes all views.
	 */
	private class deleteBillListOnline extends
			AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... params) {
			return deleteBillListOnline();
		}

		@Override
		protected void onPostExecute(String result) {
			dialog_pb.dismiss();
			leftMenuView.refreshView();
			middleItemView.refreshView();
			rightMenuView.refreshView();
		}
	}

	/**
	 * Each return to the activity re-reads the bill list and rebuilds the left menu's login state.
	 * checkIsMoveEnable runs first, so a bill list emptied elsewhere forces the left pane.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		checkIsMoveEnable();
		checkLayout();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Values 988 to 998 all start a sync. 999 marks the next launch as first and finishes; any
		// other value does nothing.
		switch (restartFlag) {
		case 988:
		case 989:
		case 990:
		case 991:
		case 992:
		case 993:
		case 994:
		case 995:
		case 996:
		case 997:
		case 998:
			syncBillList sbl = new syncBillList();
			sbl.execute("");
			break;

		case 999:
			setting.edit().putBoolean("isFirst", true).commit();
			finish();
			break;
		}

		restartFlag = 0;
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Saves Data.leftIndex under LeftIndex.
	 */
	public void saveIdx() {
		setting.edit().putInt("LeftIndex", Data.leftIndex).commit();
	}

	/**
	 * Time of the last back release on the left menu that showed the exit prompt; 0 means none
	 * yet.
	 */
	private long firstTime = 0;
	// The pane that a back press started on: the exit prompt is for presses that begin on the left menu.
	private int backDownState;

	/**
	 * Back moves one pane toward the left menu: right goes to middle and middle goes to left, and
	 * both consume the key. On the left menu the case falls through to default, and onKeyUp
	 * handles the exit.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			backDownState = now_state;
			if (now_state == MAIN) {
				smoothMoveTo(LEFT);
				return true;
			} else if (now_state == RIGHT) {
				smoothMoveTo(MAIN);
				return true;
			}
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	// On the left menu, back must be pressed twice within a second to exit.
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// Example on the left menu: a release at t=5000 is more than 1000 ms after firstTime,
			// so it prompts and sets firstTime=5000; a release at t=5600 is 600 ms later, so the
			// process exits. Releases from other panes are consumed after a gap of more than a
			// second and passed to super otherwise.
			long secondTime = System.currentTimeMillis();
			if (secondTime - firstTime > 1000) {
				if (backDownState == LEFT) {
					Toast.makeText(MainActivity.this, "再按一次退出程序...",
							Toast.LENGTH_SHORT).show();
					firstTime = secondTime;
				}
				return true;
			} else {
				if (backDownState == LEFT) {
					System.exit(0);
				}
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Reads versionName from the package manager; getPackageInfo throws a checked exception, so
	 * callers must catch it.
	 */
	private String getVersionName() throws Exception {
		PackageManager packageManager = this.getPackageManager();
		PackageInfo packInfo = packageManager.getPackageInfo(this
				.getPackageName(), 0);
		return packInfo.versionName;
	}

	/**
	 * Automatic sync at start runs only when a login token is stored.
	 */
	private void synBillListEverytimeStart() {
		if (!setting.getString("Token", "").equals("")) {
			syncBillList sbl = new syncBillList();
			sbl.execute("");
		}
	}

	/**
	 * Any exception from creating the manager or checking is ignored, so startup continues.
	 */
	private void checkForUpdate() {
		try {
			updateMan = new UpdateManager(MainActivity.this, appUpdateCb);
			updateMan.checkUpdate();
		} catch (Exception e) {
		}
	}

	/**
	 * On first launch (isFirst missing or true), moves to the left menu, clears the flag and opens
	 * BindingInfo with isFirst=true. The 999 case in onRestart sets the flag back to true.
	 */
	private void checkIsFirst() {
		boolean isFirst = setting.getBoolean("isFirst", true);
		if (isFirst) {
			now_state = LEFT;
			smoothMoveTo(LEFT);
			setting.edit().putBoolean("isFirst", false).commit();
			Intent i = new Intent();
			i.putExtra("isFirst", true);
			i.setClass(MainActivity.this, BindingInfo.class);
			startActivity(i);
		}
	}

	/**
	 * Reloads Data.billList through Sqlite.loadBilllist. With no bills it disables swiping and
	 * jumps to the left menu; with bills it only re-enables swiping and leaves the pane unchanged.
	 */
	private void checkIsMoveEnable() {
		Sqlite.loadBilllist();
		if (Data.billList.size() == 0) {
			isAllowScroll = false;
			now_state = LEFT;
			smoothMoveTo(now_state);
			viewPager.setClickable(false);
		} else {
			isAllowScroll = true;
		}
	}

	/**
	 * Chooses which left-menu login widgets show. With a token, the login button is hidden and the
	 * synced footer shows. Without a token, the login button shows; the synced footer shows too
	 * when Sqlite.getReadOnlyExistence is true, and otherwise the welcome footer shows the app
	 * version.
	 */
	private void checkLayout() {
		// The current time is formatted only as the fallback for when synTime was never stored.
		Date date = new Date();
		SimpleDateFormat dateFormat1 = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat dateFormat2 = new SimpleDateFormat("HH:mm");
		String nowDate = dateFormat1.format(date);
		String nowTime = dateFormat2.format(date);

		String finalTime = TimeUtil.getIntMonth(nowDate) + "月"
				+ TimeUtil.getDay(nowDate) + "日 "
				+ TimeUtil.getTimeFlagOfDate(nowTime) + nowTime;

		if (!setting.getString("Token", "").equals("")) {
			leftMenuView.login.setVisibility(View.GONE);
			leftMenuView.bottomNoLogin.setVisibility(View.GONE);
			leftMenuView.bottomLogin.setVisibility(View.VISIBLE);
			leftMenuView.tv_synTime.setText("最后同步于"
					+ setting.getString("synTime", finalTime));
		} else {
			if (Sqlite.getReadOnlyExistence()) {
				leftMenuView.login.setVisibility(View.VISIBLE);
				leftMenuView.bottomNoLogin.setVisibility(View.GONE);
				leftMenuView.bottomLogin.setVisibility(View.VISIBLE);
				leftMenuView.tv_synTime.setText("最后同步于"
						+ setting.getString("synTime", finalTime));
			} else {
				leftMenuView.login.setVisibility(View.VISIBLE);
				leftMenuView.bottomNoLogin.setVisibility(View.VISIBLE);
				leftMenuView.bottomLogin.setVisibility(View.GONE);
				try {
					leftMenuView.tv_version.setText(
							"欢迎使用 AA账本 (V" + getVersionName() + ")");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		leftMenuView.refreshView();

		// Consumes the one-shot refresh flags that other screens set before returning here.
		if (justRefresh) {
			try {
				middleItemView.mv.refreshView();
			} catch(Exception e) {
			}
			justRefresh = false;
		}
		if (restartRefresh) {
			middleItemView.refreshView();
			restartRefresh = false;
		}

		rightMenuView.refreshView();
	}

	/**
	 * Builds the managed dialogs. The share dialog is cached after its first showDialog, and its
	 * buttons read url, msg and picture at click time, which shareBill refreshes before each show.
	 * The clear dialog is removed on every exit, so it is rebuilt with the current
	 * Data.clearItemStr.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		final AlertDialog.Builder b = new AlertDialog.Builder(this);

		switch (id) {
		case DIALOG_SHARE:

			LayoutInflater inflater = LayoutInflater.from(this);
			final View view = inflater.inflate(R.layout.dialog_share, null);
			b.setView(view);

			Button share2sina = (Button) view.findViewById(R.id.share2sina);
			Button share2tenc = (Button) view.findViewById(R.id.share2tencent);
			Button share2renr = (Button) view.findViewById(R.id.share2renren);
			Button share2shortmsg = (Button) view
					.findViewById(R.id.share2shortmsg);
			Button share2weixin = (Button) view.findViewById(R.id.share2weixin);
			Button shareCancel = (Button) view.findViewById(R.id.shareCancel);

			// The SNS shares send the composed PNG with the message text, and their results arrive
			// in sharelistener.
			share2sina.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					UMSnsService.shareToSina(getApplicationContext(), picture,
							msg, sharelistener);
					dialog_share.dismiss();
				}
			});

			share2tenc.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					UMSnsService.shareToTenc(getApplicationContext(), picture,
							msg, sharelistener);
					dialog_share.dismiss();
				}
			});

			share2renr.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					UMSnsService.shareToRenr(getApplicationContext(), picture,
							msg, sharelistener);
					dialog_share.dismiss();
				}
			});

			share2shortmsg.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Opens the messaging app with msg prefilled and no recipient.
					Uri smsToUri = Uri.parse("smsto:");
					Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
					intent.putExtra("sms_body", msg);
					startActivity(intent);
					dialog_share.dismiss();
				}
			});

			share2weixin.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {

					try {

						// Sends a webpage message carrying url, wx_title, wx_text and the launcher
						// icon as thumbnail. Any exception is ignored, and the dialog closes
						// either way.
						IWXAPI api = WXAPIFactory.createWXAPI(MainActivity.this,
								"YOUR_WX_APP_ID", false);

						api.registerApp("YOUR_WX_APP_ID");
						WXWebpageObject webpage = new WXWebpageObject();
						webpage.webpageUrl = url;
						WXMediaMessage wmsg = new WXMediaMessage(webpage);
						wmsg.title = wx_title;
						wmsg.description = wx_text;

						Bitmap thumb = BitmapFactory.decodeResource(
								MainActivity.this.getResources(),
								R.drawable.ic_launcher);
						wmsg.thumbData = ImageUtil.bmpToByteArray(thumb, true);

						SendMessageToWX.Req req = new SendMessageToWX.Req();
						req.transaction = buildTransaction("webpage");
						req.message = wmsg;
						req.scene = 0;
						api.sendReq(req);

					} catch (Exception e) {
					}
					dialog_share.dismiss();

				}
			});

			shareCancel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog_share.dismiss();
				}
			});
			break;

		case DIALOG_CLEAR:
			b.setTitle("请确认");
			b.setMessage(Data.clearItemStr);
			b.setPositiveButton("确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					// Builds a new record in Data.currentRecord: type "4", currency "0", and the
					// clearing fee as both the total and the single payer's amount. It adds the
					// current time and the beneficiary index, fills the v2 fields with the same
					// values, and saves the record with Sqlite.createNewRecord.
					Data.currentRecord = new JSONObject();
					try {
						Data.currentRecord.put("takeBillItemType", "4");
						Data.currentRecord.put("currencyType", "0");
						Data.currentRecord.put("totalBillItemAmount",
								Data.currentClearFee);
						Data.currentRecord.put("v2totalBillItemAmount",
								Data.currentClearFee);

						JSONArray paidUserArr = new JSONArray();
						JSONArray paidUserAmountArr = new JSONArray();
						paidUserArr.put(Data.currentClearPayerIdx + "");
						paidUserAmountArr.put(Data.currentClearFee);
						Data.currentRecord.put("paidUserIndexArr", paidUserArr);
						Data.currentRecord.put("paidUserAmountArray",
								paidUserAmountArr);
						Data.currentRecord.put("v2paidUserAmountArray",
								paidUserAmountArr);

						SimpleDateFormat df_time = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss");
						String time = df_time.format(new Date());
						Data.currentRecord.put("billCreationTime", time);

						Data.currentRecord.put("trusteeUserIndex",
								Data.currentClearBenefiterIdx + "");

						Data.currentRecord.put("billDescription", "转款");

						Sqlite.createNewRecord();

					} catch (JSONException e) {
						e.printStackTrace();
					}

					// Then refreshes the middle list and switches it to tab 1.
					middleItemView.mv.refreshView();
					middleItemView.changeTab(1);
					removeDialog(DIALOG_CLEAR);
				}
			});

			b.setNegativeButton("取消", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					removeDialog(DIALOG_CLEAR);
				}
			});

			break;
		}
		// Only the share dialog is kept in a field, for dismissal by its buttons and resizing in
		// shareBill.
		Dialog created = b.create();
		if (id == DIALOG_SHARE)
			dialog_share = created;
		return created;
	}

	/**
	 * Removing first discards any cached instance, so onCreateDialog rebuilds the dialog with the
	 * current message.
	 */
	public void clearItem() {
		removeDialog(DIALOG_CLEAR);
		showDialog(DIALOG_CLEAR);
	}

	/**
	 * Counts the records in the current bill's billItemArr; the share button requires at least
	 * one.
	 */
	public int getCurrentBillItemCount() {
		JSONArray billItemArr = null;
		try {
			billItemArr = Data.currentBill.getJSONArray("billItemArr");
		} catch (Exception e) {
		}
		return billItemArr.length();

	}
	
	
	/**
	 * Posts a summary of the current bill under BID and Data: name, description, creation time,
	 * id, total, members, transfers per member and all records. The response carries the share
	 * link before a * marker, which shareBill reads.
	 */
	private String do_CreateShareJson() {
		String result = "";
		String request = "Money/update2";
		String[] name = new String[2];
		String[] value = new String[2];
		
		try {
			name[0] = "BID";
			value[0] = Data.currentBill.getString("billID");
			
			name[1] = "Data";
			
			JSONObject json = new JSONObject();
			json.put("billName", Data.currentBill.getString("billName"));
			json.put("billDescription", Data.currentBill.getString("billDescription"));
			json.put("creationTime", Data.currentBill.getString("creationTime"));
			json.put("billID", Data.currentBill.getString("billID"));
			String totFee = Data.getTotalfee(Data.currentBill);
			// Drops the first character of getTotalfee's text, so "X120" would be sent as "120".
			totFee = totFee.substring(1, totFee.length());
			json.put("totalExpenditure", totFee);
			json.put("userInfoArr", Data.currentBill.getJSONArray("userInfoArr"));
			
			JSONArray transferArr = new JSONArray();
			JSONObject bill = Data.currentBill;
			int size = bill.getJSONArray("userInfoArr").length();
			// One inner array per member: first an object with the name, total paid from
			// currentCosume and total owed as the negated currentCaculate value, then one object
			// for each non-zero settlement in currentResult that belongs to this member.
			for (int i = 0; i < size; i++) {

				JSONArray tmpArr = new JSONArray();
				JSONObject tmpObj = new JSONObject();

				tmpObj.put("userName", Data.getNameByIdx(i));
				tmpObj.put("totalPay",
						Double.toString(Data.currentCosume.get(i)));
				tmpObj.put("totalOwn",
						Double.toString(-Data.currentCaculate.get(i)));
				tmpArr.put(tmpObj);

				for (int j = 0; j < Data.currentResult.size(); j++) {
					if (Data.currentResult.get(j).selfidx != i)
						continue;
					// Amounts within 0.0001 of zero count as settled and are skipped.
					if (Math.abs(Data.currentResult.get(j).fee) <= 0.0001)
						continue;
					JSONObject tObj = new JSONObject();
					// Example: fee -30 with selfidx 0 and otheridx 2 gives paid = member 0, rec =
					// member 2 and num "30.0"; a positive fee swaps paid and rec.
					if (Data.currentResult.get(j).fee < 0) {
						tObj.put("rec",
								Data.getNameByIdx(Data.currentResult.get(j).otheridx));
						tObj.put("paid", Data.getNameByIdx(i));
					} else {
						tObj.put("rec", Data.getNameByIdx(i));
						tObj.put("paid",
								Data.getNameByIdx(Data.currentResult.get(j).otheridx));
					}
					tObj.put("num",
							Double.toString(-Data.currentResult.get(j).fee));
					tmpArr.put(tObj);
				}
				transferArr.put(tmpArr);

			}
			json.put("transferArr", transferArr);
			
			json.put("billItemArr", Data.currentBill.getJSONArray("billItemArr"));
			
			// Double quotes in the JSON are replaced with single quotes before posting.
			value[1] = json.toString().replace("\"", "'"); 

		} catch (Exception e) {
		}

		// Exceptions while building the payload are swallowed, and the post goes out with whatever
		// fields were already filled.
		HttpPoster httpPoster = new HttpPoster();
		result = httpPoster.post("http://api.example/" + request, name, value);
		return result;
	}

	/**
	 * Uploads the share summary behind the loading dialog. It then builds the share link and
	 * texts, stitches a title bar, section bars and the captured pictures into one PNG, frees the
	 * bitmaps and opens the share dialog at full width.
	 */
	private class shareBill extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			dialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			return do_CreateShareJson();
		}

		@Override
		protected void onPostExecute(String result) {

			WindowManager windowManager = getWindowManager();
			Display display = windowManager.getDefaultDisplay();

			dialog.dismiss();

			// A null response, or one without a *, is reported as a network problem and ends the
			// share.
			if (result == null || result.indexOf("*") < 0) {
				Toast.makeText(MainActivity.this, "网络异常，请稍后再试~",
						Toast.LENGTH_SHORT).show();
				return;
			}
			// The link is the text before the first *, with /r and a random number from 0 to 9999
			// appended, for example link/r4821.
			url = result.substring(0, result.indexOf("*"));

			Random rd = new Random();
			int randomNum = rd.nextInt(10000);
			url = url + "/r" + randomNum;

			msg = "快来看看我晒的账本《";
			wx_title = "向您分享账本\n";
			wx_text = "本次出行共计花费：\n";
			try {

				wx_title += Data.currentBill.getString("billName");
				wx_text += Data.getTotalfee(Data.currentBill);
				msg += Data.currentBill.getString("billName");
				msg += "》点击查看明细>>> " + url + " （通过 @AA账本 制作）";

			} catch (Exception e) {
			}


			// After these calls, Data.top and, when not null, Data.bottom are read as the pictures
			// to stitch; chart failures are ignored.
			CalculateView.getSharepic_calculate();

			try {
				ChartView.getSharepic_chart();
			} catch (Exception e) {
			}


			// Header bars are laid out by hand at Data.outPicWidth wide and one twenty-fifth of
			// the screen height tall; their drawing caches become the stitched strips.
			LinearLayout theTitle = new LinearLayout(MainActivity.this);
			theTitle.setBackgroundColor(0xff2b2b2b);
			theTitle.setDrawingCacheEnabled(true);
			theTitle.layout(0, 0, Data.outPicWidth, display.getHeight() / 25);

			TextView txt = new TextView(MainActivity.this);
			txt.setTextColor(0xffffffff);
			txt.setTextSize(16);
			txt.layout(0, 0, Data.outPicWidth, display.getHeight() / 25);
			txt.setGravity(Gravity.CENTER);

			try {
				txt.setText(Data.currentBill.getString("billName"));
			} catch (Exception e) {
			}

			theTitle.addView(txt);

			LinearLayout ll = new LinearLayout(MainActivity.this);
			ll.setBackgroundColor(0xff636261);
			ll.setDrawingCacheEnabled(true);
			ll.layout(0, 0, Data.outPicWidth, display.getHeight() / 25);

			TextView tv = new TextView(MainActivity.this);
			tv.setTextColor(0xffffffff);
			tv.setTextSize(15);
			tv.setGravity(Gravity.CENTER_VERTICAL);
			tv.layout(10, 0, Data.outPicWidth - 10, display.getHeight() / 25);
			tv.setText("账本详情");

			ll.removeAllViews();
			ll.addView(tv);

			// Stacks the title bar, the details bar and Data.top. Only when a chart exists does it
			// add the same bar view relabelled, followed by Data.bottom.
			Bitmap bmp;
			bmp = ImageUtil.toConformBitmap(theTitle.getDrawingCache(),
					ll.getDrawingCache());
			bmp = ImageUtil.toConformBitmap(bmp, Data.top);

			if (Data.bottom != null) {

				tv.setText("消费饼图");
				ll.removeAllViews();
				ll.addView(tv);

				bmp = ImageUtil.toConformBitmap(bmp, ll.getDrawingCache());
				bmp = ImageUtil.toConformBitmap(bmp, Data.bottom);
			}

			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			// Bitmap.compress ignores the quality argument for PNG.
			bmp.compress(Bitmap.CompressFormat.PNG, 70, baos);
			picture = baos.toByteArray();
			try {
				baos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The composed bitmap and the captured pieces are recycled after encoding and their
			// Data fields cleared, so only the bytes in picture remain.
			if (bmp != null && !bmp.isRecycled()) {
				bmp.recycle();
			}
			if (Data.top != null && !Data.top.isRecycled()) {
				Data.top.recycle();
				Data.top = null;
			}
			if (Data.middle != null && !Data.middle.isRecycled()) {
				Data.middle.recycle();
				Data.middle = null;
			}
			if (Data.bottom != null && !Data.bottom.isRecycled()) {
				Data.bottom.recycle();
				Data.bottom = null;
			}

			// showDialog builds dialog_share on first use, so the width change below always finds
			// a dialog.
			showDialog(DIALOG_SHARE);

			WindowManager.LayoutParams lp = dialog_share.getWindow().getAttributes();
			lp.width = display.getWidth();
			dialog_share.getWindow().setAttributes(lp);
		}
	}

	/**
	 * Tags the share request with the type followed by the current millisecond clock; a null type
	 * gives just the millis.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	/**
	 * Opens the rate editor only for bills that getReadOnlySateByBID reports as editable;
	 * otherwise it shows a refusal toast.
	 */
	public void modifyRate() {
		if (!Sqlite.getReadOnlySateByBID(Data.currentZhangdanId)) {
			Toast.makeText(MainActivity.this, "抱歉，您不能更改该账本汇率",
					Toast.LENGTH_SHORT).show();
		} else {
			displayDialog(DIALOG_MODIFY_RATE);
		}
	}

}
