/*
 * Runs the main screen. A bottom radio menu swaps content fragments, a title-bar popup opens the
 * device-adding screens, and back presses either return to the "more" tab or open a sign-out
 * dialog. On create it fetches a time-zone list over HTTP when the saved version differs from the
 * app's in-memory one; on success it writes the data to a private file and saves the new version.
 * Full exit runs through appExit or the dialog's OK button. Both shut down the P2P manager,
 * broadcast the app-exit action this activity also listens for, and post handler message 1, which
 * kills the process 500 ms later.
 */
package com.evdavel.zsight.ui.activity;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdavel.zsight.ZsightApp;
import com.evdavel.zsight.activity.R;
import com.evdavel.zsight.net.client.P2PManager;
import com.evdavel.zsight.net.httpclient.HttpClient;
import com.evdavel.zsight.ui.adapter.GroupAdapter;
import com.evdavel.zsight.utils.JsonParser;
import com.evdavel.zsight.utils.LogUtils;
import com.evdavel.zsight.utils.Utils;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Map;

public class MainActivity extends BaseFragmentActivity implements
		RadioGroup.OnCheckedChangeListener, OnBaseListener, HttpClient.HttpResult {
	private View mMenuLayout;
	private RadioGroup mMainMenu = null;
	private RadioButton mDevicesListBt;
	private int mCurrentFragment;
	public Handler mHandler;
	/**
	 * Becomes true once an exit starts. The receiver checks it so that the app-exit broadcast this
	 * activity sends to itself does not run appExit again, and onResume checks it to skip its
	 * work.
	 */
	public boolean mIsEixt = false;
	public final static int REQ_TIME_CODE = 100;
	public final static int MSG_TIMEZONE = 11;
	private PopupWindow popupWindow;
	private Dialog mExitDlg;
	NotificationManager mNotificationManager;
	private ListView list;
	public TextView mMsgCountView = null;
	/**
	 * Request code used when the popup's third item starts the Scanning screen for a result.
	 */
	private final static int REQUESTCODE = 300;
	{
		mCurrentFragment = R.id.rb_list;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
				WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		setContentView(R.layout.main);
		super.onCreate(savedInstanceState);
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Message 1 kills this process and message 1110 runs appExit. MSG_TIMEZONE, which
		// HandleHttpData posts, matches neither branch and is ignored here.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == 1) {
					// delayed process kill after exit
					android.os.Process.killProcess(android.os.Process.myPid());
				} else if (msg.what == 1110) {
					appExit();
				}
			}
		};
		// The fetch is skipped only when the saved "timezone_version" equals
		// ZsightApp.mTimeZoneVersion. HandleHttpData updates both after a successful file write,
		// so later launches skip the request.
		if (!ZsightApp.mProfileUtils.ReadStrValue("timezone_version", "")
				.equals(ZsightApp.mTimeZoneVersion))
			getTimeZoneList();
		initView();
		showDetailFragment(R.id.rb_list, null);
	}

	private void getTimeZoneList() {
		String nParams = "tokenid=" + ZsightApp.mTokenID;
		// This activity is registered as the listener so the reply reaches HandleHttpData under
		// REQ_TIME_CODE.
		HttpClient.getInstance().setListener(this);
		HttpClient.getInstance().AddHttpPostRquest(Constants.TIMEZONELIST,
				nParams, REQ_TIME_CODE);
	}

	/**
	 * Copies the icon unscaled (source and destination rects match) onto a new ARGB bitmap, then
	 * draws the count in bold red 16 px text with its baseline at y 25. For a 48 px wide icon the
	 * text starts at x 32.
	 */
	private Bitmap generatorContactCountIcon(Bitmap iconBitmap, int aMsgCount) {
		Bitmap nContactIcon = Bitmap.createBitmap(iconBitmap.getWidth(),
				iconBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(nContactIcon);

		Paint iconPaint = new Paint();
		iconPaint.setDither(true);
		iconPaint.setFilterBitmap(true);
		Rect src = new Rect(0, 0, iconBitmap.getWidth(), iconBitmap.getHeight());
		Rect dst = new Rect(0, 0, iconBitmap.getWidth(), iconBitmap.getHeight());
		canvas.drawBitmap(iconBitmap, src, dst, iconPaint);

		Paint countPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);
		countPaint.setColor(Color.RED);
		countPaint.setTextSize(16);
		countPaint.setTypeface(Typeface.DEFAULT_BOLD);

		canvas.drawText(
				String.valueOf(aMsgCount),
				iconBitmap.getWidth() - 16, 25, countPaint);
		return nContactIcon;
	}

	/**
	 * mMsgCountView is only assigned in initView, so call this after onCreate.
	 */
	public void setMsgCountTotal(int aCount) {
		mMsgCountView.setText(aCount + "");
	}

	/**
	 * The view must already be laid out. A zero width or height makes Bitmap.createBitmap throw
	 * IllegalArgumentException.
	 */
	public Bitmap createViewBitmap(View v) {
		Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		v.draw(canvas);
		return bitmap;
	}

	private void initView() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.evdavel.zsight.app_exit");
		// Listens for the same app-exit action that appExit and the sign-out dialog broadcast.
		registerReceiver(this.mReceiver, intentFilter);
		mMenuLayout = findViewById(R.id.main_menu_layout);
		mMenuLayout.setVisibility(View.VISIBLE);
		mMainMenu = (RadioGroup) findViewById(R.id.main_menu);
		mMainMenu.setOnCheckedChangeListener(this);
		mDevicesListBt = (RadioButton) findViewById(R.id.rb_list);

		mMsgCountView = (TextView) findViewById(R.id.count);
		RelativeLayout.LayoutParams nParams = (RelativeLayout.LayoutParams) mMsgCountView
				.getLayoutParams();
		int nTop = (int) getResources().getDimension(
				R.dimen.camera_setting_paddingBottom);
		// Places the count badge a quarter of the screen width from the left, for example 270 px
		// on a 1080 px wide screen.
		nParams.leftMargin = getResources().getDisplayMetrics().widthPixels / 4;
		nParams.topMargin = nTop;
		// The back button is wired only for test accounts. On a top-level tab it logs out to the
		// Logo screen; on any other page it acts like the system back key.
		if (ZsightApp.isTestCount()) {
			setListener(R.id.back, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mCurrentFragment != R.id.rb_list
							&& mCurrentFragment != R.id.rb_storage
							&& mCurrentFragment != R.id.rb_more) {
						onBackPressed();
					} else {
						gotoLogoActivity();
					}
				}
			});
		}
		setListener(R.id.title_right_button, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any open popup is dismissed first, so a second tap shows it again instead of
				// stacking.
				closePopupWindow();
				showWindow(v);
			}
		});

	}

	/**
	 * Clears keep-alive and the stored credentials and stops P2P before starting Logo, so the next
	 * screen begins without a session.
	 */
	private void gotoLogoActivity() {
		ZsightApp.mIsKeepAlive = false;
		P2PManager.getInstance(MainActivity.this).shutdown();
		ZsightApp.mPwd = "";
		ZsightApp.mUserName = "";
		ZsightApp.mEmail = "";
		startActivity(new Intent(this, Logo.class));
		MainActivity.this.finish();
	}

	private void showWindow(View parent) {
		// The popup and its four-item list are built only on first use and then reused. Width
		// depends on language: Chinese gets 55% of screen width, a language code containing "es"
		// gets 75%, and any other gets 60%. For example, English on 1080 px gives 648 px.
		if (popupWindow == null) {
			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View view = layoutInflater.inflate(R.layout.grouplist, null);
			list = (ListView) view.findViewById(R.id.list);
			GroupAdapter groupAdapter = new GroupAdapter(this);
			groupAdapter.addItem(getString(R.string.add_es), R.drawable.ez);
			groupAdapter.addItem(getString(R.string.add_sl), R.drawable.sl);
			groupAdapter.addItem(getString(R.string.add_qr), R.drawable.scanqr);
			groupAdapter.addItem(getString(R.string.add_lan), R.drawable.search);
			list.setAdapter(groupAdapter);
			DisplayMetrics dMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dMetrics);
			int mWidth;
			Locale nlocale = getResources().getConfiguration().locale;
			String nlanguage = nlocale.getLanguage();
			if (nlanguage.equalsIgnoreCase("zh"))
				mWidth = (int) (dMetrics.widthPixels * 0.55);
			else if (nlanguage.contains("es"))
				mWidth = (int) (dMetrics.widthPixels * 0.75);
			else
				mWidth = (int) (dMetrics.widthPixels * 0.6);
			popupWindow = new PopupWindow(view, mWidth,
					WindowManager.LayoutParams.WRAP_CONTENT);
		}
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		// A background drawable is set so that outside touches and the back key can dismiss the
		// popup.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		// Aligns the popup's right edge with the anchor's right edge. A 100 px anchor and a 648 px
		// popup give an offset of -548.
		int xPos = parent.getWidth() - popupWindow.getWidth();
		popupWindow.showAsDropDown(parent, xPos, 0);
		// Position 0 opens ConfigWifiActivity and 1 opens SLinkConfigWifiActivity. Position 2
		// opens Scanning for a result with "ismainmenu" set, and every other position opens
		// SearchDeviceActivity. The popup closes after any choice.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position,
					long id) {
				Intent mIntent;
				if (position == 0) {
					mIntent = new Intent(MainActivity.this,
							ConfigWifiActivity.class);
					mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(mIntent);
				} else if (position == 1) {
					mIntent = new Intent(MainActivity.this,
							SLinkConfigWifiActivity.class);
					mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(mIntent);
				} else if (position == 2) {
					mIntent = new Intent(MainActivity.this, Scanning.class);
					mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					mIntent.putExtra("ismainmenu", true);
					startActivityForResult(mIntent, REQUESTCODE);
				} else {
					mIntent = new Intent(MainActivity.this,
							SearchDeviceActivity.class);
					mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(mIntent);
				}
				if (popupWindow != null)
					popupWindow.dismiss();

			}
		});
	}

	/**
	 * Runs appExit for an exit broadcast that arrives before any exit has started. Once mIsEixt is
	 * set, later broadcasts are only logged.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null)
				return;
			else {
				String nAction = intent.getAction();
				LogUtils.e(true, nAction);
				if ("com.evdavel.zsight.app_exit".equals(nAction) && !mIsEixt) {
					appExit();
				}
			}
		}
	};

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!mIsEixt) {
			ZsightApp.mStatusBarHeight = getStatusBarHeight(this);
			// A pending message device id opens MessageActivity once. The id is then cleared so
			// later resumes do not reopen it.
			if (!TextUtils.isEmpty(ZsightApp.mMsgDevicesID)) {
				Intent nMsgIntent = new Intent(this, MessageActivity.class);
				nMsgIntent.putExtra("DEVICE_ID", ZsightApp.mMsgDevicesID);
				startActivity(nMsgIntent);
				ZsightApp.mMsgDevicesID = "";
			}
			ZsightApp.mIsKeepAlive = true;
		}
	}

	@Override
	public void showDetailFragment(int to, Bundle args) {
		mCurrentFragment = to;
		showDetailFragment(R.id.content, to, args);
		boolean showMenu = true;
		switch (to) {
		case R.id.accout_manager:
		case R.id.menu_more_copyright:
		case R.id.menu_more_smartlink_wifi_conf:
		case R.id.menu_more_ezlink_wifi_conf:
		case R.id.idc_manager:
		case R.layout.helpdetail:
			showMenu = false;
			break;
		default:
			break;
		}
		if (showMenu) {
			if (mMenuLayout.getVisibility() != View.VISIBLE) {
				mMenuLayout.setVisibility(View.VISIBLE);
			}
		} else {
			if (mMenuLayout.getVisibility() != View.GONE) {
				mMenuLayout.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Top-level tabs open the sign-out dialog, and the listed detail pages return to the
		// "more" tab. Any other value does nothing.
		switch (mCurrentFragment) {
		case R.id.rb_list:
		case R.id.rb_storage:
		case R.id.rb_more:
			showSignOutDialog();
			break;
		case R.id.accout_manager:
		case R.id.menu_more_copyright:
			showDetailFragment(R.id.rb_more, null);
			break;

		case R.id.menu_more_smartlink_wifi_conf:
			showDetailFragment(R.id.rb_more, null);
		case R.id.menu_more_ezlink_wifi_conf:
			showDetailFragment(R.id.rb_more, null);
			break;
		case R.id.idc_manager:
			showDetailFragment(R.id.rb_more, null);
			break;
		default:
			break;
		}
	}

	/**
	 * Builds a new dialog on each call. The keep-alive preference is reset before showing: test
	 * accounts get false with the box unchecked, and others get true. Toggling the box then
	 * overwrites the preference.
	 */
	private void showSignOutDialog() {

		mExitDlg = new Dialog(this, R.style.CustomrTheme);
		mExitDlg.getWindow().setBackgroundDrawable(new BitmapDrawable((Resources) null));
		View view = LayoutInflater.from(this).inflate(R.layout.exit_dlg, null);
		mExitDlg.setContentView(view);
		TextView nTitle = (TextView) view.findViewById(R.id.title);
		nTitle.setText(R.string.menu);
		TextView nMessage = (TextView) view.findViewById(R.id.message);
		nMessage.setText(R.string.whether_logout);

		CheckBox nKeepAlive = (CheckBox) view.findViewById(R.id.keeplive);
		nKeepAlive.setVisibility(View.VISIBLE);
		if (ZsightApp.isTestCount()) {
			nKeepAlive.setChecked(false);
			ZsightApp.mProfileUtils.AddBoolItem("keepalive", false);
		} else {
			ZsightApp.mProfileUtils.AddBoolItem("keepalive", true);
		}
		nKeepAlive
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
												 boolean isChecked) {
						ZsightApp.mProfileUtils.AddBoolItem(
								"keepalive", isChecked);
					}
				});
		Button nOkBt = (Button) view.findViewById(R.id.okbt);
		nOkBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closePopupWindow();
				// If keep-alive is false, the steps mirror appExit. If it is true, the task only
				// moves to the background and the process keeps running.
				boolean nIsKeepAlive = ZsightApp.mProfileUtils.ReadBoolValue(
						"keepalive", false);
				if (!nIsKeepAlive) {
					mIsEixt = true;
					ZsightApp.mIsKeepAlive = false;
					P2PManager.getInstance(MainActivity.this).shutdown();
					sendBroadcast(new Intent("com.evdavel.zsight.app_exit"));
					mNotificationManager.cancel(0);
					// The process is killed 500 ms later through handler message 1.
					mHandler.sendEmptyMessageDelayed(1, 500);
					mExitDlg.dismiss();
				} else {
					mExitDlg.dismiss();
					moveTaskToBack(true);
				}
			}
		});
		Button nCancelBt = (Button) view.findViewById(R.id.cancelbt);
		nCancelBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mExitDlg.dismiss();
			}
		});
		mExitDlg.setCanceledOnTouchOutside(true);
		mExitDlg.show();
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// The checked radio button's id is used directly as the fragment target.
		showDetailFragment(checkedId, null);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			showToastHelp("app_first_start_key",
					R.string.app_first_start_message);
		}
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Reads the internal status_bar_height resource id by reflection and converts it to pixels.
	 * Any exception is printed and 0 is returned.
	 */
	public static int getStatusBarHeight(Context context) {
		Class<?> c;
		Object obj;
		Field field;
		int x, statusBarHeight = 0;
		try {
			c = Class.forName("com.android.internal.R$dimen");
			obj = c.newInstance();
			field = c.getField("status_bar_height");
			x = Integer.parseInt(field.get(obj).toString());
			statusBarHeight = context.getResources().getDimensionPixelSize(x);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return statusBarHeight;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	@Override
	public void HandleHttpData(String aJsonStr, int aRequestCode, int aError) {
		switch (aRequestCode) {
		case MainActivity.REQ_TIME_CODE:
			Message msg = mHandler.obtainMessage();
			msg.what = MSG_TIMEZONE;
			if (!TextUtils.isEmpty(aJsonStr)) {
				Map<String, String> map = JsonParser.parseJson(aJsonStr,
						new String[] { "result", "version" });
				String nResult = map.get("result");
				msg.obj = nResult;
				if (Utils.IsSuccess(nResult)) {
					LogUtils.e("=== ZsightApp.mTimeZoneVersion="
							+ ZsightApp.mTimeZoneVersion);
					boolean flag;
					String data = JsonParser.ParseJson(aJsonStr, "data");
					if (!TextUtils.isEmpty(data)) {
						flag = writeFile("timezone.txt", data);
						if (flag) {
							ZsightApp.mProfileUtils.AddStrItem(
									"timezone_version",
									map.get("version"));
							ZsightApp.mTimeZoneVersion = map.get("version");
						}
					}
				}
			} else {
				msg.obj = "";
			}
			mHandler.sendMessage(msg);
			break;
		}
	}

	/**
	 * MODE_PRIVATE replaces any existing file. The string is encoded with the platform default
	 * charset. The method returns true only when the write and the first close both succeed.
	 */
	public boolean writeFile(String fileName, String writestr) {
		boolean flag = false;
		FileOutputStream fout = null;
		try {
			fout = this.openFileOutput(fileName,
					Context.MODE_PRIVATE);
			byte[] bytes = writestr.getBytes();
			fout.write(bytes);
			fout.close();
			flag = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fout != null) {
				try {
					fout.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return flag;
	}

	/**
	 * Sets mIsEixt first so that this activity's own receiver ignores the broadcast sent a few
	 * lines below.
	 */
	public void appExit() {
		mIsEixt = true;
		ZsightApp.mIsKeepAlive = false;
		P2PManager.getInstance(MainActivity.this).shutdown();
		sendBroadcast(new Intent("com.evdavel.zsight.app_exit"));
		mNotificationManager.cancel(0);
		mHandler.sendEmptyMessageDelayed(1, 500);
		if (mExitDlg != null)
			mExitDlg.dismiss();
	}
}
