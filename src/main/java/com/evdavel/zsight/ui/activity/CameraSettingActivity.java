/*
 * Shows and edits one camera's settings: name and access credentials, the alarm switch, microphone
 * mute and firmware upgrade, plus links to the Wi-Fi, notification, time zone, SD card and sharing
 * screens. The DeviceInfo from the launching intent fills the form, and a device-info POST is
 * sent. HandleHttpData parses its reply into fields and deviceInfo, packs a Message and hands it
 * to mHandler, which updates the views. Every other server action follows the same route: build a
 * tokenid and physical_id query string, register this activity as HttpClient's listener, post with
 * a REQ_ code, then branch on that code in HandleHttpData and again in mHandler. Mute results from
 * the P2P channel go through a broadcast to mReceiver before reaching the same handler branch, and
 * back returns the edited DeviceInfo and change flags to the caller.
 */
package com.evdavel.zsight.ui.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evdavel.P2PClientEvents;
import com.evdavel.zsight.ZsightApp;
import com.evdavel.zsight.activity.R;
import com.evdavel.zsight.net.client.P2PManager;
import com.evdavel.zsight.net.data.DataUtils;
import com.evdavel.zsight.net.data.DeviceInfo;
import com.evdavel.zsight.net.httpclient.HttpClient;
import com.evdavel.zsight.utils.DialogUtils;
import com.evdavel.zsight.utils.JsonParser;
import com.evdavel.zsight.utils.LogUtils;
import com.evdavel.zsight.utils.Utils;

import java.util.Map;

/**
 * Acts as its own click listener, HTTP result listener and P2P event sink, so every callback lands
 * in this one instance and shares its fields.
 */
public class CameraSettingActivity extends BaseFragmentActivity implements
		OnClickListener, HttpClient.HttpResult, P2PClientEvents {

	private EditText mName;
	private EditText mUser;
	private EditText mPassword;
	private TextView mId;
	private ProgressBar pBar;
	private Button mSubmit;
	private Button mShareBt;
	private Button mWifiSetting;
	private Button mNotificationsSetting;
	private Button mSdcardSetting;
	private View wifiSetting;
	private ProgressDialog pBarDialog;
	private P2PManager mP2PManager;
	public ImageView mOpenAlarm;
	public ImageView mMicrophone;
	public LinearLayout alarm_layout;
	public LinearLayout view_notifications_setting;
	public LinearLayout microphone_layout;
	public LinearLayout view_sdcard_setting;
	public LinearLayout view_time_setting;
	public LinearLayout mShare_manage;

	/**
	 * Replaced by the launching intent's offline extra; when true, onCreate hides the update,
	 * alarm, microphone, SD card and Wi-Fi sections after requesting device info.
	 */
	private Boolean offline = true;
	/**
	 * Derived from bits 0 and 1 of device_extend_capacity: it turns false only when both bits are
	 * set, and that swaps the alarm row for the notification settings row.
	 */
	private boolean isShowPushAlers = true;// Push notification mode is displayed
											// by default
	private boolean isShowTimeZone = false;

	/**
	 * Request codes tag each HTTP post, and HandleHttpData and mHandler branch on them. The 1001
	 * request is answered as a 1002 message, so the time zone reply reaches the handler under a
	 * different code than it was sent with.
	 */
	public static final int REQ_OPENALARM_CODE = 1;
	public static final int REQ_MODFY_DEV_NAME = 2;
	public static final int REQ_GET_DEV_INFO = 3;
	public static final int REQ_UPDATE_DEV = 4;
	public static final int REQ_UPDATE_DEV_STATUS = 5;
	public static final int REQ_UPDATE_STATUS = 6;
	public static final int REQ_MUTE_REASON = 7;
	public static final int REQ_NOTIFICATION_SET = 8;
	public static final int REQ_CAMERA_SCHEDULE_SET = 9;
	private static final int REQ_MODFY_DEV_TIMEZONE = 1001;
	private static final int REQ_TIMEZONE_CODE = 1002;
	/**
	 * Device being edited. It comes from the Device extra, can be replaced by results from the
	 * Wi-Fi, notification and schedule screens, and is what back returns.
	 */
	private DeviceInfo deviceInfo;
	/**
	 * Activity request codes for the Wi-Fi and time zone screens, checked in onActivityResult.
	 */
	private static final int SETTING_WIFI = 100;

	private static final int SETTING_TIMEZONE = 101;

	/**
	 * Set by the Wi-Fi button or by a submit; back returns RESULT_OK with the device only when
	 * this is true.
	 */
	private boolean nIsSuccess = false;
	/**
	 * True once a submit found the alias, user or password differing from deviceInfo; returned as
	 * the HasChange extra.
	 */
	private boolean mHasChange = false;

	/**
	 * Created in onCreate on the main thread, so handleMessage runs there and may touch views
	 * whichever thread posts the message.
	 */
	public Handler mHandler;
	/**
	 * Set when the Wi-Fi screen returns a device with a different ipaddr; returned as the
	 * HasChangeIP extra.
	 */
	private boolean mHasChangeIP = false;
	// Device information read from the server

	public String mAlarm_interval = "900";
	public String mTime_zone = "";
	/**
	 * The click handler toggles this between 0 and 1, while the device-info reply may set any
	 * number; in that reply branch 1 and 2 show the microphone as selected and 3 as not selected.
	 */
	public int mMute = 0;
	/**
	 * Newest version offered by the server; when non-empty it enables the update label and is sent
	 * by UpdateDevices.
	 */
	public String mLastVersion = "";
	public String mUpdateUrl = "";
	/**
	 * Last semicolon-separated entry of device_version, so "1.0;2.3" gives "2.3"; it is shown when
	 * no newer version is offered.
	 */
	public String mCurrVersion = "";
	/**
	 * True only when device_upgrade equals "1"; while true the update label is disabled and reads
	 * as running.
	 */
	public boolean mIsRunningUpdate = false;
	/**
	 * Upgrade state: 1 while the device is upgrading and polling continues, 0 when finished, and
	 * any other value counts as failed. UpdateDevices resets it to 1 and status replies overwrite
	 * it.
	 */
	public int mUpdateStatus = 1;
	public TextView mUpdate;

	public LinearLayout mUpdateLayout;
	private ProgressBar mMicbar;
	private ProgressBar mUpdateBar;

	/**
	 * Builds the screen in a fixed order: views and click handlers, the device from the intent,
	 * initView, the mute receiver, capability-based visibility, the handler, and last the
	 * device-info request. initView must come before the visibility checks because it assigns
	 * wifiSetting, mShare_manage and mSdcardSetting. mHandler must exist before getDeviceInfo,
	 * because the reply is posted through it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.camera_setting);
		super.onCreate(savedInstanceState);
		alarm_layout = (LinearLayout) findViewById(R.id.alarm_layout);
		mOpenAlarm = (ImageView) findViewById(R.id.open_alarm);
		mOpenAlarm.setSelected(false);
		pBar = (ProgressBar) findViewById(R.id.pbar);
		pBar.setVisibility(View.GONE);

		// The alarm switch stays hidden behind its spinner until the device-info reply sets its
		// state; the microphone and update controls below follow the same pattern.
		mOpenAlarm.setVisibility(View.GONE);
		pBar.setVisibility(View.VISIBLE);
		view_sdcard_setting = (LinearLayout) findViewById(R.id.view_sdcard_setting);
		microphone_layout = (LinearLayout) findViewById(R.id.microphone_layout);
		mMicbar = (ProgressBar) findViewById(R.id.micbar);
		mMicbar.setVisibility(View.GONE);
		mMicrophone = (ImageView) findViewById(R.id.open_microphone);
		mMicrophone.setEnabled(false);
		mMicrophone.setVisibility(View.GONE);
		mMicbar.setVisibility(View.VISIBLE);

		mUpdateBar = (ProgressBar) findViewById(R.id.Update_pbar);
		mUpdateBar.setVisibility(View.GONE);
		mUpdate = (TextView) findViewById(R.id.update);
		mUpdate.setEnabled(false);
		mUpdate.setVisibility(View.GONE);
		mUpdateBar.setVisibility(View.VISIBLE);

		// Tapping the update label swaps it for a spinner and starts the upgrade; the status
		// replies later swap the label back.
		mUpdate.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mUpdate.setVisibility(View.GONE);
				mUpdateBar.setVisibility(View.VISIBLE);
				UpdateDevices();

			}
		});

		mMicrophone.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Flips mMute before the reply arrives and sends the new value; if the
				// REQ_MUTE_REASON branch does not receive "ok", it flips mMute back.
				String nParams = "tokenid=" + ZsightApp.mTokenID;
				nParams += "&" + "physical_id=" + deviceInfo.deviceID;
				if (mMute == 0) {
					mMute = 1;
					nParams += "&" + "mute=1";
				} else {
					mMute = 0;
					nParams += "&" + "mute=0";
				}
				HttpClient.getInstance().setListener(CameraSettingActivity.this);
				HttpClient.getInstance().AddHttpPostRquest(Constants.SETMIC,
						nParams, REQ_MUTE_REASON);
				mMicbar.setVisibility(View.VISIBLE);
				mMicrophone.setVisibility(View.GONE);
			}
		});

		mOpenAlarm.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The switch state before the tap decides the request. Off sends the all-ones mask
				// 0xFFFFFFFF, which is 4294967295 in decimal, for the I/O and motion alarms plus 1
				// for video loss; on sends 0 for all three.
				boolean nIsSelected = mOpenAlarm.isSelected();
				String nParams = "tokenid=" + ZsightApp.mTokenID;
				nParams += "&" + "physical_id=" + deviceInfo.deviceID;
				if (!nIsSelected) {
					long nValue = 0xFFFFFFFFL;
					nParams += "&" + "device_ioalarm=" + nValue;
					nParams += "&" + "device_mdalarm=" + nValue;
					nParams += "&" + "device_videolostalarm=" + 1;
				} else {
					nParams += "&" + "device_ioalarm=" + 0;
					nParams += "&" + "device_mdalarm=" + 0;
					nParams += "&" + "device_videolostalarm=" + 0;
				}
				// The selection flips right away; the reply branch only restores visibility and
				// shows a toast.
				mOpenAlarm.setSelected(!nIsSelected);
				mOpenAlarm.setVisibility(View.GONE);
				pBar.setVisibility(View.VISIBLE);
				HttpClient.getInstance().setListener(CameraSettingActivity.this);
				HttpClient.getInstance().AddHttpPostRquest(
						Constants.SETALARMURL, nParams, REQ_OPENALARM_CODE);
			}
		});
		// The device and the offline flag must be read before initView, which copies the device's
		// fields into the form.
		if (getIntent().getExtras() != null) {
			deviceInfo = (DeviceInfo) getIntent().getExtras().get("Device");
			offline = (Boolean) getIntent().getExtras().get("offline");
		}
		initView();

		// Mute results arriving through OnStatusReport are rebroadcast with this action and picked
		// up by mReceiver.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.evdavel.zsight.device_mute_complete");
		registerReceiver(mReceiver, filter);

		LinearLayout nUserinfoLayout = (LinearLayout) findViewById(R.id.device_userinfo);
		nUserinfoLayout.setVisibility(View.GONE);
		if (getIntent().getExtras() != null) {
			// Wi-Fi setup is hidden when the screen is opened from the device list; otherwise it
			// is hidden for device types above 4, P2P devices and devices without Wi-Fi support.
			if (getIntent().getBooleanExtra("FormDevicesList", false)) {
				wifiSetting.setVisibility(View.GONE);
			} else {
				if (deviceInfo.DeviceType > 4 || deviceInfo.isP2P
						|| !deviceInfo.SupportWifi) {
					wifiSetting.setVisibility(View.GONE);
				}
			}

			// Bit 16 of DeviceExtendCapacity enables the microphone and bit 17 the SD card. For
			// 0x30000, (0x30000 >> 16) & 1 = 1 and (0x30000 >> 17) & 1 = 1, so neither is
			// disabled; 0x10000 gives 0 for bit 17 and disables the SD card button.
			if (deviceInfo.DeviceExtendCapacity != 0) {
				// 音频和SD卡
				view_sdcard_setting.setVisibility(View.VISIBLE);
				microphone_layout.setVisibility(View.VISIBLE);
				int value_mic = deviceInfo.DeviceExtendCapacity >> 16;
				int value_sd = deviceInfo.DeviceExtendCapacity >> 17;
				value_mic = value_mic & 1;
				value_sd = value_sd & 1;

				// Microphone capability
				if (value_mic != 1) {
					mMicrophone.setEnabled(false);
				}
				// SD
				if (value_sd != 1) {
					mSdcardSetting.setEnabled(false);
				}
			}
		}
		// Share management is offered only when mIsOwner equals 1.
		if (deviceInfo != null && deviceInfo.mIsOwner == 1) {
			mShare_manage.setVisibility(View.VISIBLE);
		} else {
			mShare_manage.setVisibility(View.GONE);
		}

		// Receives the Messages built in HandleHttpData or mReceiver: msg.what is the request code
		// and msg.obj a string, where an empty string stands for an empty reply.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == REQ_OPENALARM_CODE) {
					mOpenAlarm.setVisibility(View.VISIBLE);
					pBar.setVisibility(View.GONE);
					String nResult = (String) msg.obj;
					if (TextUtils.isEmpty(nResult)) {
						Toast.makeText(CameraSettingActivity.this,
								getString(R.string.net_fail), Toast.LENGTH_LONG)
								.show();
					} else {
						boolean nIsOK = Utils.IsSuccess(nResult);
						if (nIsOK) {
							Toast.makeText(
									CameraSettingActivity.this,
									getString(R.string.alarm_open_success),
									Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(CameraSettingActivity.this,
									Utils.getErrorStr(nResult),
									Toast.LENGTH_LONG).show();
						}
					}
				} else if (msg.what == REQ_MUTE_REASON) {

					// msg.obj here is either the server result or, via mReceiver, the device's
					// reason text. Anything other than "ok" (ignoring case) reverts the toggle
					// made on click, and the icon's selection then follows mMute.
					String nResult = (String) msg.obj;
					if (nResult.equalsIgnoreCase("ok")) {
						nResult = getResources().getString(
								R.string.micphone_mute);
					} else {

						nResult = getResources().getString(
								R.string.micphone_mute_no);
						if (mMute == 0) {
							mMute = 1;
						} else {
							mMute = 0;
						}
					}
					Toast.makeText(CameraSettingActivity.this, nResult,
							Toast.LENGTH_LONG).show();
					if(mMute == 1){
						mMicrophone.setEnabled(true);
						mMicrophone.setSelected(true);
					}else{
						mMicrophone.setEnabled(true);
						mMicrophone.setSelected(false);
					}
					mMicbar.setVisibility(View.GONE);
					mMicrophone.setVisibility(View.VISIBLE);
				} else if (msg.what == REQ_GET_DEV_INFO) {
					// msg.obj here is one of "0" to "3", as encoded in HandleHttpData.
					String nResult = (String) msg.obj;

					// Sets the microphone selection from mMute; the notification row visibility
					// chosen here is overridden further down by isShowPushAlers.
					if (mMute == 1 || mMute == 2) {
						mMicrophone.setEnabled(true);
						mMicrophone.setSelected(true);
						view_notifications_setting.setVisibility(View.VISIBLE);
					} else if (mMute == 3) {
						mMicrophone.setEnabled(true);
						mMicrophone.setSelected(false);
						view_notifications_setting.setVisibility(View.VISIBLE);
					} else {
						mMicrophone.setEnabled(true);
						mMicrophone.setSelected(false);
						view_notifications_setting.setVisibility(View.GONE);
					}

					// The update label shows, in order of priority: a running upgrade, an offered
					// last_version with the update_to text, or the current version; when none of
					// these is known it is left disabled.
					if (mIsRunningUpdate) {
						mUpdate.setText(getString(R.string.update_running));
						mUpdate.setEnabled(false);
						mUpdate.setClickable(false);
						mUpdate.setTextColor(getResources().getColor(
								R.color.more_item_text_color));
					} else {
						if (!TextUtils.isEmpty(mLastVersion)) {
							mUpdate.setEnabled(true);
							if (!TextUtils.isEmpty(mLastVersion)
									&& !mLastVersion.equalsIgnoreCase("null")) {
								mUpdate.setText(mLastVersion
										+ " "
										+ getString(R.string.update_to));
							}
						} else {
							mUpdate.setEnabled(false);
							mUpdate.setClickable(false);

							if (!TextUtils.isEmpty(mCurrVersion)
									&& !mCurrVersion.equalsIgnoreCase("null")) {
								mUpdate.setText(mCurrVersion);
							} else {

								((LinearLayout) findViewById(R.id.update_layout))
										.setVisibility(View.VISIBLE);
								alarm_layout.setVisibility(View.VISIBLE);

								mUpdate.setEnabled(false);
								mOpenAlarm.setEnabled(false);
							}

							mUpdate.setTextColor(getResources().getColor(
									R.color.more_item_text_color));
						}
					}
					// Codes 1 and 2 (alarms on) select the alarm switch; 0 and 3 leave it as it
					// is.
					int isOpen = 0;
					if (!TextUtils.isEmpty(nResult)) {
						isOpen = Integer.parseInt(nResult);
						if (isOpen > 0 && isOpen != 3) {
							mOpenAlarm.setSelected(true);
						}
					}
					// Exactly one of the alarm row and the notifications row is shown.
					if (CameraSettingActivity.this.isShowPushAlers) {
						view_notifications_setting.setVisibility(View.GONE);
						alarm_layout.setVisibility(View.VISIBLE);
					} else {
						view_notifications_setting.setVisibility(View.VISIBLE);
						alarm_layout.setVisibility(View.GONE);
					}
					if (CameraSettingActivity.this.isShowTimeZone) {
						view_time_setting.setVisibility(View.VISIBLE);
					} else {
						view_time_setting.setVisibility(View.GONE);
					}

					// Every spinner started in onCreate is swapped back for its control.
					mMicbar.setVisibility(View.GONE);
					mMicrophone.setVisibility(View.VISIBLE);
					mOpenAlarm.setVisibility(View.VISIBLE);
					pBar.setVisibility(View.GONE);
					mUpdate.setVisibility(View.VISIBLE);
					mUpdateBar.setVisibility(View.GONE);
				} else if (msg.what == REQ_UPDATE_DEV) {
					String nResult = (String) msg.obj;
					if (TextUtils.isEmpty(nResult)) {
						Toast.makeText(CameraSettingActivity.this,
								getString(R.string.net_fail), Toast.LENGTH_LONG)
								.show();
					} else {
						boolean nIsOK = Utils.IsSuccess(nResult);
						// Once the upgrade is accepted, polling begins with an immediate status
						// query.
						if (nIsOK) {
							QueryUpdateStatus();
							Toast.makeText(
									CameraSettingActivity.this,
									getString(R.string.update_submit_success),
									Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(CameraSettingActivity.this,
									Utils.getErrorStr(nResult),
									Toast.LENGTH_LONG).show();
						}
					}
				} else if (msg.what == REQ_UPDATE_DEV_STATUS) {
					String nResult = (String) msg.obj;
					if (TextUtils.isEmpty(nResult)) {
						Toast.makeText(CameraSettingActivity.this,
								getString(R.string.net_fail), Toast.LENGTH_LONG)
								.show();
						mUpdate.setVisibility(View.VISIBLE);
						mUpdateBar.setVisibility(View.GONE);
					} else {
						boolean nIsOK = Utils.IsSuccess(nResult);
						if (nIsOK) {
							// State 1 schedules another query 3000 ms later through
							// REQ_UPDATE_STATUS, so polling repeats every three seconds until the
							// state changes or a request fails.
							if (mUpdateStatus == 1) {
								mHandler.sendEmptyMessageDelayed(REQ_UPDATE_STATUS,
										3000);
							} else if (mUpdateStatus == 0) {

								mUpdate.setEnabled(false);
								mUpdate.setText(mLastVersion);
								mUpdate.setTextColor(getResources().getColor(
										R.color.more_item_text_color));
								mUpdate.setVisibility(View.VISIBLE);
								mUpdateBar.setVisibility(View.GONE);
								Toast.makeText(CameraSettingActivity.this,
										getString(R.string.update_over),
										Toast.LENGTH_LONG).show();

							} else {
								// Upgrade failed
								mUpdate.setVisibility(View.VISIBLE);
								mUpdateBar.setVisibility(View.GONE);
								Toast.makeText(CameraSettingActivity.this,
										getString(R.string.update_fail),
										Toast.LENGTH_LONG).show();
							}
						} else {
							mUpdate.setVisibility(View.VISIBLE);
							mUpdateBar.setVisibility(View.GONE);
							Toast.makeText(
									CameraSettingActivity.this,
									Utils.getErrorStr(nResult),
									Toast.LENGTH_LONG).show();
						}
					}
				} else if (msg.what == REQ_UPDATE_STATUS) {
					QueryUpdateStatus();
				} else if (msg.what == REQ_MODFY_DEV_NAME) {
					// Only failures are reported, through the application context; a successful
					// rename shows nothing.
					String nResult = (String) msg.obj;
					if (TextUtils.isEmpty(nResult)) {
						Toast.makeText(ZsightApp.context,
								ZsightApp.context.getString(R.string.net_fail),
								Toast.LENGTH_LONG).show();
					} else {
						boolean nIsOK = Utils.IsSuccess(nResult);
						if (!nIsOK) {
							Toast.makeText(ZsightApp.context,
									Utils.getErrorStr(nResult),
									Toast.LENGTH_LONG).show();
						}
					}
				} else if (msg.what == REQ_TIMEZONE_CODE) {
					String nResult = (String) msg.obj;
					if (TextUtils.isEmpty(nResult)) {
						Toast.makeText(CameraSettingActivity.this,
								getString(R.string.net_fail), Toast.LENGTH_LONG)
								.show();
					} else {
						boolean nIsOK = Utils.IsSuccess(nResult);
						if (nIsOK) {
							// The new zone becomes the app-wide value only after the server
							// accepts it.
							ZsightApp.time_zone = CameraSettingActivity.this.mTime_zone;
							Toast.makeText(
									CameraSettingActivity.this,
									getString(R.string.timezone_success),
									Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(CameraSettingActivity.this,
									Utils.getErrorStr(nResult),
									Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		};
		// Fetched every time the screen opens; the progress dialog shown by getDeviceInfo is
		// dismissed at the end of HandleHttpData.
		getDeviceInfo(deviceInfo.deviceID);
		// Offline devices lose the sections that need a reachable camera.
		if (offline) {
			( (LinearLayout) findViewById(R.id.update_layout)).setVisibility(View.GONE);
			( (LinearLayout)  findViewById(R.id.alarm_layout)).setVisibility(View.GONE);
			( (LinearLayout) findViewById(R.id.microphone_layout)).setVisibility(View.GONE);
			( (LinearLayout) findViewById(R.id.view_sdcard_setting)).setVisibility(View.GONE);
			( (LinearLayout) findViewById(R.id.view_wifi_setting)).setVisibility(View.GONE);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/*
	 * Device upgrade request
	 */
	public void UpdateDevices() {

		// Sends the last_version and update_url taken from the device-info reply, so that reply
		// must already have arrived. mUpdateStatus is reset to 1 so that polling starts from the
		// running state.
		String nParams = "tokenid=" + ZsightApp.getTokenId();

		nParams += "&" + "physical_id=" + deviceInfo.deviceID;
		nParams += "&" + "version_latest=" + mLastVersion;
		nParams += "&" + "update_url=" + mUpdateUrl;
		HttpClient.getInstance().setListener(this);
		HttpClient.getInstance().AddHttpPostRquest(Constants.UPDATEDEVICEURL,
				nParams, REQ_UPDATE_DEV);
		mUpdateStatus = 1;
	}

	/*
	 * Upgrade status query
	 */
	public void QueryUpdateStatus() {

		// Answered as REQ_UPDATE_DEV_STATUS; HandleHttpData stores the returned state in
		// mUpdateStatus before the handler reads it.
		String nParams = "tokenid=" + ZsightApp.getTokenId();
		nParams += "&" + "physical_id=" + deviceInfo.deviceID;
		HttpClient.getInstance().setListener(this);
		HttpClient.getInstance().AddHttpPostRquest(
				Constants.UPDATEDEVICESTATUSURL, nParams, REQ_UPDATE_DEV_STATUS);
	}

	@Override
	public void onClick(View v) {
		// Submit saves the form. Wi-Fi, notifications and time zone open screens whose results
		// come back in onActivityResult, while sharing and SD card open screens without a result.
		switch (v.getId()) {
		case R.id.btn_submit:
			// Hides the keyboard before the form is validated.
			if (v != null) {
				InputMethodManager inputmanger = (InputMethodManager) getSystemService(
						Context.INPUT_METHOD_SERVICE);
				inputmanger.hideSoftInputFromWindow((v).getWindowToken(), 0);

			}
			presseSubmitBtn();
			break;
		case R.id.btn_sharing:
			Intent nIntent = new Intent(this, ShareManagement.class);
			nIntent.putExtra("Device", deviceInfo);
			startActivity(nIntent);
			break;
		case R.id.btn_wifi:
			// Opening Wi-Fi setup is enough by itself for back to return the device, even if
			// nothing changes there.
			nIsSuccess = true;
			Intent mInten = new Intent(this, WifiSettingActivity.class);
			mInten.putExtra("Device", deviceInfo);
			startActivityForResult(mInten, SETTING_WIFI);
			break;
		case R.id.btn_notifications:
			Intent i2 = new Intent(this, NotificationConfActivity.class);
			i2.putExtra("device_item", deviceInfo);
			startActivityForResult(i2, REQ_NOTIFICATION_SET);
			break;
		case R.id.btn_timezone:
			Intent tIntent = new Intent(this, TimeZone.class);
			tIntent.putExtra("Device", deviceInfo);
			tIntent.putExtra("mTime_zone", mTime_zone);
			startActivityForResult(tIntent, SETTING_TIMEZONE);
			break;
		case R.id.btn_sdcard:
			Intent sIntent = new Intent(this, SdcardConfig.class);
			sIntent.putExtra("Device", deviceInfo);
			startActivity(sIntent);
			break;
		case R.id.back:
			back();
			break;
		default:
			break;
		}
	}

	private void presseSubmitBtn() {
		// Alias and user must be non-empty; the password may be blank.
		if (checkEditext(mName) && checkEditext(mUser)) {
			submitSucess();
		}
	}

	private void submitSucess() {
		nIsSuccess = true;
		if (deviceInfo != null) {
			String nAlias = mName.getEditableText().toString();
			String user = mUser.getEditableText().toString();
			String password = mPassword.getEditableText().toString();
			// Compares against the deviceInfo values, which initView has already defaulted (alias
			// to the ID, user to admin), so untouched defaults count as unchanged.
			mHasChange = hasChange(deviceInfo.user, user)
					|| hasChange(deviceInfo.password, password)
					|| hasChange(deviceInfo.alias, nAlias);

			// Only on a change is deviceInfo updated, passed to updateDeviceInfo, and the name and
			// credentials sent to the server.
			if (mHasChange) {
				deviceInfo.alias = nAlias;
				deviceInfo.user = user;
				deviceInfo.password = password;
				updateDeviceInfo(deviceInfo, false);

				modifyDevName(deviceInfo.deviceID, deviceInfo.alias);
			}
		}
	}

	/*
	 * Rename *@parm id *@parm devName
	 */
	public void modifyDevName(String id, String devName) {
		// The password goes through DataUtils.zmdEnCryptStr, while the name and user are
		// concatenated as entered.
		String nParams = "tokenid=" + ZsightApp.getTokenId();
		nParams += "&" + "physical_id=" + id;
		nParams += "&" + "device_name=" + devName;
		nParams += "&" + "access_name=" + deviceInfo.user;
		nParams += "&" + "access_password="
				+ DataUtils.zmdEnCryptStr(deviceInfo.password);
		HttpClient.getInstance().setListener(this);
		HttpClient.getInstance().AddHttpPostRquest(
				Constants.MODIFDEVICNAMEEURL, nParams, REQ_MODFY_DEV_NAME);
	}

	/**
	 * Access to Device Information
	 * 
	 * @param id
	 */
	public void getDeviceInfo(String id) {
		// Shows the waiting dialog that HandleHttpData dismisses when a reply comes in.
		pBarDialog = DialogUtils.showProgressDialog(this,
				getString(R.string.waitting));
		String nParams = "tokenid=" + ZsightApp.getTokenId();
		nParams += "&" + "physical_id=" + id;

		HttpClient.getInstance().setListener(this);
		HttpClient.getInstance().AddHttpPostRquest(Constants.DEVICE_GET_URL,
				nParams, REQ_GET_DEV_INFO);
	}

	/**
	 * Two nulls mean no change. A null against any string, even an empty one, is a change, and
	 * otherwise String.equals decides; ("admin", "admin") gives false and ("admin", null) gives
	 * true.
	 */
	private boolean hasChange(String origin, String current) {
		boolean result = false;
		if (origin != null) {
			if (!origin.equals(current)) {
				result = true;
			}
		} else {
			if (current != null) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * A null EditText returns false with no error shown; an empty one gets the not_null error and
	 * also returns false.
	 */
	private boolean checkEditext(EditText et) {
		boolean result = false;
		if (et != null) {
			String text = et.getText().toString();
			if (text.length() <= 0) {
				setError(et, R.string.not_null);
			} else {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Sets up the title bar and binds the form and setting buttons. When a device is present, an
	 * empty alias becomes the device ID and an empty user becomes admin, and these defaults are
	 * written into deviceInfo itself.
	 */
	private void initView() {
		setTitleStatus(View.VISIBLE, View.VISIBLE, View.GONE, View.GONE);
		setListener(R.id.back, this);
		setTitleContent(R.string.camera_setting);
		mName = (EditText) findViewById(R.id.et_device_name);
		mUser = (EditText) findViewById(R.id.et_user_name);
		mPassword = (EditText) findViewById(R.id.et_password);
		mId = (TextView) findViewById(R.id.tv_id);
		if (deviceInfo != null) {

			if (TextUtils.isEmpty(deviceInfo.alias)) {
				deviceInfo.alias = deviceInfo.deviceID;
			}
			mName.setText(deviceInfo.alias);
			if (TextUtils.isEmpty(deviceInfo.user)) {
				deviceInfo.user = "admin";
			}
			mUser.setText(deviceInfo.user);
			mPassword.setText(deviceInfo.password);
			mId.setText(deviceInfo.deviceID);
		}
		mSubmit = (Button) findViewById(R.id.btn_submit);
		mSubmit.setOnClickListener(this);
		mShareBt = (Button) findViewById(R.id.btn_sharing);
		mShareBt.setOnClickListener(this);
		mShare_manage = (LinearLayout) findViewById(R.id.share_manage);

		mWifiSetting = (Button) findViewById(R.id.btn_wifi);
		mWifiSetting.setOnClickListener(this);
		wifiSetting = findViewById(R.id.view_wifi_setting);
		view_notifications_setting = (LinearLayout) findViewById(R.id.view_notifications_setting);
		mNotificationsSetting = (Button) findViewById(R.id.btn_notifications);
		mNotificationsSetting.setOnClickListener(this);
		view_time_setting = (LinearLayout) findViewById(R.id.view_time_setting);
		mTimeSetting = (Button) findViewById(R.id.btn_timezone);
		mTimeSetting.setOnClickListener(this);
		mSdcardSetting = (Button) findViewById(R.id.btn_sdcard);
		mSdcardSetting.setOnClickListener(this);

		TextWatcher mTextWatcher = new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			// Clears the name when its whole content is a single underscore typed at the start.
			// The setText call re-enters this method with empty text, which does not match, so it
			// stops there.
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Clear a lone leading underscore
				if (start == 0 && before == 0 && s.toString().equals("_")) {
					mName.setText("");
					return;
				}
			}

			public void afterTextChanged(Editable s) {
			}
		};
		mName.addTextChangedListener(mTextWatcher);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A Wi-Fi result replaces deviceInfo only when its ipaddr differs, ignoring case, and that
		// change is recorded for back.
		if (requestCode == SETTING_WIFI && resultCode == RESULT_OK) {
			DeviceInfo nDevice = (DeviceInfo) data.getExtras().get("Device");
			if (!nDevice.ipaddr.equalsIgnoreCase(deviceInfo.ipaddr)) {
				deviceInfo = nDevice;
				mHasChangeIP = true;
			}
		} else if (requestCode == SETTING_TIMEZONE && resultCode == RESULT_OK) {
			// The time zone screen supplies both the chosen zone and the ready-made request
			// parameters; the reply comes back under REQ_MODFY_DEV_TIMEZONE.
			mTime_zone = (String) data.getExtras().get("time_zone");
			String nParams = (String) data.getExtras().get("timezoneParams");
			HttpClient.getInstance().setListener(this);
			HttpClient.getInstance().AddHttpPostRquest(
					Constants.MODIFDEVICNAMEEURL, nParams,
					REQ_MODFY_DEV_TIMEZONE);

		} else if (requestCode == REQ_NOTIFICATION_SET && resultCode == RESULT_OK) {
			// The notification and schedule screens each return a whole replacement DeviceInfo.
			deviceInfo = (DeviceInfo) data.getExtras().get("notification_set");
		} else if (requestCode == REQ_CAMERA_SCHEDULE_SET
				&& resultCode == RESULT_OK) {
			deviceInfo = (DeviceInfo) data.getExtras().get(
					"camera_schedule_set");
		}
	}

	/**
	 * Camera Back Data
	 */
	private void back() {
		// Without a save or a Wi-Fi visit, the caller gets RESULT_CANCELED and no extras.
		if (nIsSuccess) {
			Intent intent = new Intent();
			intent.putExtra("Device", deviceInfo);
			intent.putExtra("HasChangeIP", mHasChangeIP);
			intent.putExtra("HasChange", mHasChange);
			setResult(RESULT_OK, intent);
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	/**
	 * A Back press is routed through back on ACTION_DOWN and consumed, so the result is set before
	 * finish; other keys get the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				back();
				flag = true;
			} else {
				flag = super.onKeyDown(keyCode, event);
			}

		} else {
			flag = super.onKeyDown(keyCode, event);
		}

		return flag;
	}

	/**
	 * Turns each HTTP reply into a Message for mHandler by reading the JSON result field. An empty
	 * reply becomes an empty string, except for device info, where it becomes "0". The progress
	 * dialog is dismissed after every reply, whatever its code.
	 */
	public void HandleHttpData(String aJsonStr, int aRequestCode, int aError) {
		if (aRequestCode == REQ_OPENALARM_CODE) {
			Message msg = mHandler.obtainMessage();
			msg.what = REQ_OPENALARM_CODE;
			if (!TextUtils.isEmpty(aJsonStr)) {
				String nResult = JsonParser.ParseJson(aJsonStr, "result");
				msg.obj = nResult;
			} else {
				msg.obj = "";
			}
			mHandler.sendMessage(msg);
		} else if (aRequestCode == REQ_GET_DEV_INFO) {
			Message msg = mHandler.obtainMessage();
			msg.what = REQ_GET_DEV_INFO;

			if (!TextUtils.isEmpty(aJsonStr)) {
				String nResult = JsonParser.ParseJson(aJsonStr, "result");
				boolean nIsOK = Utils.IsSuccess(nResult);
				if (nIsOK) {
					// Each optional field is copied into deviceInfo only when present and
					// non-empty. Any exception in this block, for example from parsing a missing
					// mute or alarm field, yields "0", while fields set before the failure keep
					// their new values.
					String data = JsonParser.ParseJson(aJsonStr, "data");
					try {
						mLastVersion = JsonParser.ParseJson(data,
								"last_version");
						mUpdateUrl = JsonParser.ParseJson(data, "update_url");
						mTime_zone = JsonParser.ParseJson(data, "time_zone");

						String notification = JsonParser.ParseJson(data,
								"notification");
						if (notification != null && !notification.equals("")) {
							deviceInfo.notification = Integer
									.parseInt(notification);
						}
						LogUtils.v(true, "zsight-angentina",
								"deviceInfo.notification="
										+ deviceInfo.notification);

						String mMute_string = JsonParser.ParseJson(data, "mute");
						mMute = Integer.valueOf(mMute_string);

						LogUtils.e("mUpdateUrl: " + mUpdateUrl);
						LogUtils.e("mTime_zone: " + mTime_zone);
						LogUtils.e("mMute: " + mMute);

						mAlarm_interval = JsonParser.ParseJson(data,
								"alarm_interval");

						if (mAlarm_interval != null
								&& !mAlarm_interval.equals("")) {
							deviceInfo.alarm_interval = Integer
									.parseInt(mAlarm_interval);
						} else {
							// A missing alarm_interval falls back to 900.
							deviceInfo.alarm_interval = 900;
						}

						// deviceInfo.device_on
						String mDevice_on = JsonParser.ParseJson(data,
								"device_on");
						if (mDevice_on != null && !mDevice_on.equals("")) {
							deviceInfo.device_on = Integer.parseInt(mDevice_on);
						}

						// Device schedule
						String mDevice_schedule = JsonParser.ParseJson(data,
								"device_schedule");
						if (mDevice_schedule != null
								&& !mDevice_schedule.equals("")) {
							deviceInfo.device_schedule = Integer
									.parseInt(mDevice_schedule);
						}

						// The push conditions
						String mNotify_when = JsonParser.ParseJson(data,
								"notify_when");
						if (mNotify_when != null && !mNotify_when.equals("")) {
							deviceInfo.notify_when = Integer
									.parseInt(mNotify_when);
						}
						// Alarm sensitivity
						String mAlarm_sensitivityl = JsonParser.ParseJson(data,
								"sensitivity");
						if (mAlarm_sensitivityl != null
								&& !mAlarm_sensitivityl.equals("")) {
							deviceInfo.alarm_sensitivityl = Integer
									.parseInt(mAlarm_sensitivityl);

						}
						// Alarm mailbox
						String mAlarm_email = JsonParser.ParseJson(data,
								"alarm_email");
						if (mAlarm_email != null && !mAlarm_email.equals("")) {
							deviceInfo.alarm_email = mAlarm_email;

						}
						// Equipment Online Status
						String mDevice_online = JsonParser.ParseJson(data,
								"device_online");
						if (mDevice_online != null
								&& !mDevice_online.equals("")) {
							if (Integer.parseInt(mDevice_online) == 1) {

								deviceInfo.isOnline = true;
							} else {
								deviceInfo.isOnline = false;
							}

						}
						// Email Alarm
						String alarm_email_switch = JsonParser.ParseJson(data,
								"alarm_email_switch");
						if (alarm_email_switch != null
								&& !alarm_email_switch.equals("")) {
							deviceInfo.alarm_email_switch = Integer
									.parseInt(alarm_email_switch);

						}
						// Notification schedule
						String notify_schedule = JsonParser.ParseJson(data,
								"notify_schedule");
						if (notify_schedule != null
								&& !notify_schedule.equals("")) {
							deviceInfo.notify_schedule = Integer
									.parseInt(notify_schedule);

						}
						// Extended capabilities DeviceExtendCapacity
						String device_extend_capacity = JsonParser.ParseJson(
								data, "device_extend_capacity");
						if (device_extend_capacity != null
								&& !device_extend_capacity.equals("")) {
							int extend_capacity = Integer
									.parseInt(device_extend_capacity);
							deviceInfo.DeviceExtendCapacity = extend_capacity;
							// Bits 0 and 1 both set hide the alarm row in favour of notification
							// settings, and bit 6 shows the time zone row. For 67 (binary 1000011)
							// all three bits are set, so notifications and time zone are shown.
							if (((extend_capacity >> 0 & 1) == 1)
									&& ((extend_capacity >> 1 & 1) == 1)) {
								isShowPushAlers = false;
							} else {
								isShowPushAlers = true;
							}
							if (((extend_capacity >> 6 & 1) == 1)) {
								isShowTimeZone = true;
							} else {
								isShowTimeZone = false;
							}
						}

						String nDvicesVer = JsonParser.ParseJson(data,
								"device_version");
						if (!TextUtils.isEmpty(nDvicesVer)) {
							String[] nVers = nDvicesVer.split(";");
							if (nVers != null && nVers.length > 0) {
								mCurrVersion = nVers[nVers.length - 1];
							}
						}
						String nIsRunning = JsonParser.ParseJson(data,
								"device_upgrade");
						if (!TextUtils.isEmpty(nIsRunning)) {
							mIsRunningUpdate = nIsRunning.equals("1");
						} else {
							mIsRunningUpdate = false;
						}
						// Alarms
						long videolostalarm = Long.parseLong(JsonParser
								.ParseJson(data, "device_videolostalarm"));
						long ioAlarm = Long.parseLong(JsonParser.ParseJson(
								data, "device_ioalarm"));
						long mdAlarm = Long.parseLong(JsonParser.ParseJson(
								data, "device_mdalarm"));

						deviceInfo.device_ioalarm = ioAlarm;
						deviceInfo.device_mdalarm = mdAlarm;
						deviceInfo.videolostalarm = videolostalarm;
						// Packs alarm and online state into one string: any alarm on gives "1", or
						// "2" if online; all off gives "0", or "3" if online. With io 0, md
						// 4294967295, video 1 and the device online, the sum is positive, so the
						// result is "2".
						if (videolostalarm + ioAlarm + mdAlarm > 0) {
							msg.obj = "1";
							if (deviceInfo.isOnline) {

								msg.obj = "2";
							}

						} else {
							msg.obj = "0";
							if (deviceInfo.isOnline) {

								msg.obj = "3";
							}
						}
					} catch (Exception e) {
						msg.obj = "0";
					}
				} else {
					msg.obj = "0";
				}
			} else {
				msg.obj = "0";
			}
			mHandler.sendMessage(msg);
		} else if (aRequestCode == REQ_UPDATE_DEV) {
			Message msg = mHandler.obtainMessage();
			msg.what = REQ_UPDATE_DEV;
			if (!TextUtils.isEmpty(aJsonStr)) {
				String nResult = JsonParser.ParseJson(aJsonStr, "result");
				msg.obj = nResult;
			} else {
				msg.obj = "";
			}
			mHandler.sendMessage(msg);
		} else if (aRequestCode == REQ_UPDATE_DEV_STATUS) {
			Message msg = mHandler.obtainMessage();
			msg.what = REQ_UPDATE_DEV_STATUS;
			if (!TextUtils.isEmpty(aJsonStr)) {
				String nResult = JsonParser.ParseJson(aJsonStr, "result");
				boolean nIsOK = Utils.IsSuccess(nResult);
				if (nIsOK) {
					String data = JsonParser.ParseJson(aJsonStr, "data");
					// A numeric state replaces mUpdateStatus; a non-numeric one leaves the
					// previous status in place for the handler.
					String nIsUpdate = JsonParser.ParseJson(data, "state");
					if (!TextUtils.isEmpty(nIsUpdate)) {
						try {
							mUpdateStatus = Integer.valueOf(nIsUpdate);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				msg.obj = nResult;
			} else {
				msg.obj = "";
			}
			mHandler.sendMessage(msg);
		} else if (aRequestCode == REQ_MODFY_DEV_NAME) {
			Message msg = mHandler.obtainMessage();
			msg.what = REQ_MODFY_DEV_NAME;
			if (!TextUtils.isEmpty(aJsonStr)) {
				String nResult = JsonParser.ParseJson(aJsonStr, "result");
				msg.obj = nResult;
			} else {
				msg.obj = "";
			}
			mHandler.sendMessage(msg);
		} else if (aRequestCode == REQ_MODFY_DEV_TIMEZONE) {
			Message msg = mHandler.obtainMessage();
			// Timezone replies are posted under REQ_TIMEZONE_CODE, the code mHandler checks.
			msg.what = REQ_TIMEZONE_CODE;
			if (!TextUtils.isEmpty(aJsonStr)) {
				String nResult = JsonParser.ParseJson(aJsonStr, "result");
				msg.obj = nResult;
			} else {
				msg.obj = "";
			}
			mHandler.sendMessage(msg);
		} else if (aRequestCode == REQ_MUTE_REASON) {
			Message msg = mHandler.obtainMessage();
			msg.what = REQ_MUTE_REASON;
			if (!TextUtils.isEmpty(aJsonStr)) {
				String nResult = JsonParser.ParseJson(aJsonStr, "result");
				msg.obj = nResult;
			} else {
				msg.obj = "";
			}
			mHandler.sendMessage(msg);
		}
		DialogUtils.dismissProgressDialog(pBarDialog);
	}

	/**
	 * Frame data is not used on this screen.
	 */
	@Override
	public void OnFrameData(int iType, byte[] Data, int iSize) {
	}

	/**
	 * Acts only on type 4 with status MUTE_MSG_ID. It reads ResultCode and ResultReason from the
	 * JSON Text and broadcasts them to mReceiver rather than posting them to mHandler directly.
	 */
	@Override
	public void OnStatusReport(int iType, int iStatus, String Text) {
		LogUtils.e(true, " iType = " + iType + " iStatus = " + iStatus
				+ " Text = " + Text);

		switch (iType) {
		case 4:// Callback device command returns the result
			switch (iStatus) {

			case Constants.MUTE_MSG_ID: // Set mute mode return
			{
				Map<String, String> map = JsonParser.parseJson(Text,
						new String[] { "ResultCode", "ResultReason" });
				String nResultCode = map.get("ResultCode");
				String nResultReason = map.get("ResultReason");
				Intent intent = new Intent();
				intent.setAction("com.evdavel.zsight.device_mute_complete");
				intent.putExtra("resultcode_mute", nResultCode);
				intent.putExtra("resultreason_mute", nResultReason);
				sendBroadcast(intent);
			}
				break;
			}
			break;
		}
	}

	/**
	 * Result code "0" flips mMute. The reason text, or an empty string, then goes to the handler's
	 * REQ_MUTE_REASON branch, which keeps the flip only when the reason is "ok" and otherwise
	 * flips it again.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Read the mute result returned by the camera
			String resultCode_flow = intent.getExtras().getString(
					"resultcode_mute");
			String resultReason_flow = intent.getExtras().getString(
					"resultreason_mute");

			Message msg = mHandler.obtainMessage();
			msg.what = REQ_MUTE_REASON;

			if (resultCode_flow.equals("0")) {
				if (mMute == 0) {
					mMute = 1;
				} else {
					mMute = 0;
				}
			}

			if (!TextUtils.isEmpty(resultReason_flow)) {
				msg.obj = resultReason_flow;
			} else {

				msg.obj = "";
			}
			mHandler.sendMessage(msg);

		}
	};

	/**
	 * Time zone button, bound in initView.
	 */
	private Button mTimeSetting;

}
