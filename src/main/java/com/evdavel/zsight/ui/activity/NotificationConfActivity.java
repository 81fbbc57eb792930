/*
 * Shows one camera's push-notification settings and sends each switch change to the server as an
 * HTTP POST, then updates the switch when the reply arrives. onCreate reads the DeviceInfo extra,
 * copies some fields into tempDeviceInfo, builds the rows and sets them from notification and the
 * notify_when bits (bit 0 motion, bit 1 sound). A switch tap goes through ToggleClickObserver to
 * modifyAttribute, which shows a progress dialog. HandleHttpData dismisses the dialog and passes
 * the reply's "result" string to mHandler, which applies or reverts the switch and writes the
 * change into deviceInfo. The navigation rows open other screens for a result, and their returned
 * DeviceInfo replaces deviceInfo, which the back button and back key hand back to the caller.
 */
package com.evdavel.zsight.ui.activity;

import java.util.Map;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evdavel.zsight.ZsightApp;
import com.evdavel.zsight.activity.R;
import com.evdavel.zsight.net.data.DeviceInfo;
import com.evdavel.zsight.net.httpclient.HttpClient;
import com.evdavel.zsight.utils.DialogUtils;
import com.evdavel.zsight.utils.JsonParser;
import com.evdavel.zsight.utils.LogUtils;
import com.evdavel.zsight.utils.Utils;

public class NotificationConfActivity extends BaseActivity implements HttpClient.HttpResult, View.OnClickListener{
	public final static String EXTRA_DEVICE_ITEM = "device_item";
	/**
	 * Request codes are distinct (100 to 108), so HandleHttpData, mHandler and onActivityResult
	 * can each tell which request a reply belongs to.
	 */
	public final static int REQ_NOTIFY_WHEN = 100;
	public final static int REQ_NOTIFY_MOTION = 101;
	public final static int REQ_NOTIFY_SOUND = 102;
	public final static int REQ_NOTIFICATION = 103;
	public final static int REQ_NOTIFY_EMAIL = 104;
	public final static int REQ_ALARM_EMAIL_SET = 105;
	public final static int REQ_LOOP_TIME_SET = 106;
	public final static int REQ_SCHEDULE_SET = 107;
	public final static int REQ_SENSITIVE_SET = 108;

	public final static int TURN_OFF = 0;
	public final static int TURN_ON = 1;
	/**
	 * TOGGLE_LOAD_CANCEL matches neither the opened nor the closed branch in setToggleState, so it
	 * only hides the spinner and leaves the switch's selected state as it was.
	 */
	public static final int TOGGLE_LOADING = 0;
	public static final int TOGGLE_OPENED = 1;
	public static final int TOGGLE_CLOSED = 2;
	public static final int TOGGLE_LOAD_CANCEL = 3;

	public final static String KEY_NOTIFICATION = "notification";
	public final static String KEY_NOTIFY_WHEN = "notify_when";
	public final static String KEY_NOTIFY_SCHEDULE = "notify_schedule";
	public final static String RESULT_NOTIFICATION_SET = "notification_set";

	private View mSetContainer, mGroupNotify, mNotifyHint;
	private View mGroupMotion, mGroupSound,motion_detect_sensitive,loop_time,do_not_disturb,mGroupSchedule;
	private TextView title;
	/**
	 * deviceInfo is the working copy returned to the caller; tempDeviceInfo holds the notify_when
	 * value waiting for a server reply.
	 */
	private DeviceInfo deviceInfo,tempDeviceInfo;

	private ProgressDialog pBarDialog;
	/**
	 * Switch state before the latest tap; mHandler reads it when the reply arrives to pick the new
	 * state, so a second tap before the reply overwrites it.
	 */
	private boolean isOpen;
	private boolean isDisneyDevice;//判断是否迪斯尼摄像头
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_notification);
		super.onCreate(savedInstanceState);

		// A missing extra leaves deviceInfo null, and the next line then throws.
		deviceInfo = (DeviceInfo) getIntent().getSerializableExtra("device_item");
		// All bits from bit 18 up must equal exactly 1: for example 0x40000 gives 1, but 0xC0000
		// gives 3 and leaves isDisneyDevice false.
		int value_type = (deviceInfo.DeviceExtendCapacity  >> 18);
		if(value_type==0x01){//设备类型为迪斯尼设备
			isDisneyDevice = true;
		}
		// Must run after deviceInfo is read, because it copies fields from it.
		createTempDeviceInfo();
		initView();
	}

	private void initView() {
		title = (TextView) findViewById(R.id.title_content);
		title.setText(R.string.notifications_setting);
		title.setVisibility(View.VISIBLE);

		Button back = (Button) findViewById(R.id.back);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {//返回通知详情页
				// Returns deviceInfo with any changes made on this screen, the same way onKeyDown
				// does.
				Intent intent = new Intent();
				intent.putExtra(RESULT_NOTIFICATION_SET, deviceInfo);
				NotificationConfActivity.this.setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});

		mGroupNotify = findViewById(R.id.item_notify);
		mNotifyHint = findViewById(R.id.tv_notify_occursid);
		mSetContainer = findViewById(R.id.setting_container);
		mGroupSound = mSetContainer.findViewById(R.id.item_notify_sound);
		mGroupMotion = mSetContainer.findViewById(R.id.item_notify_motion);
		motion_detect_sensitive = mSetContainer.findViewById(R.id.item_motion_detect_sensitive);
		((ImageView)((motion_detect_sensitive).findViewById(R.id.item_iv_switch))).setImageResource( R.drawable.go_one);
		motion_detect_sensitive.setOnClickListener(this);
		loop_time = mSetContainer.findViewById(R.id.item_loop_time);
		((ImageView)(loop_time).findViewById(R.id.item_iv_switch)).setImageResource( R.drawable.go_one);
		loop_time.setOnClickListener(this);
		do_not_disturb  = mSetContainer.findViewById(R.id.item_do_not_disturb);
		((ImageView)(do_not_disturb).findViewById(R.id.item_iv_switch)).setImageResource( R.drawable.go_one);
		do_not_disturb.setOnClickListener(this);
		
		setItemKey(mGroupNotify, R.string.notification);
		setItemKey(mGroupSound, R.string.sound_is_detected);
		setItemKey(mGroupMotion, R.string.motion_is_detected);
		setItemKey(motion_detect_sensitive, R.string.motion_detected_sensitive);
		setItemKey(loop_time, R.string.notify_loop_time);
		setItemKey(do_not_disturb, R.string.notify_do_not_disturb);
		
		setToggleListener(mGroupNotify);
		setToggleListener(mGroupSound);
		setToggleListener(mGroupMotion);
		// For the navigation rows, ToggleClickObserver forwards to onClick, so tapping the arrow
		// opens the same screen as tapping the row.
		setToggleListener(motion_detect_sensitive);
		setToggleListener(loop_time);
		setToggleListener(do_not_disturb);
		// Runs before the non-isDisneyDevice rows are hidden, so that hiding wins over any
		// visibility set here.
		updateSwitchState();
		//如果不是迪斯尼设备，不显示迪斯尼设备特有的功能
		if(!isDisneyDevice){
			(motion_detect_sensitive).setVisibility(View.GONE);
			(loop_time).setVisibility(View.GONE);
		}
	}

	private void setItemKey(View v, int resId) {
		TextView tv = (TextView) v.findViewById(R.id.item_tv_key);
		tv.setText(resId);
	}

	/**
	 * TOGGLE_LOADING swaps the switch image for the row's progress bar; every other state shows
	 * the image again. Only TOGGLE_OPENED and TOGGLE_CLOSED change its selected flag.
	 */
	private void setToggleState(View v, int state) {
		ImageView iv = (ImageView) v.findViewById(R.id.item_iv_switch);
		ProgressBar pbar = (ProgressBar) v.findViewById(R.id.item_par_loading);
		iv.setVisibility((state == TOGGLE_LOADING) ? View.GONE : View.VISIBLE);
		pbar.setVisibility((state == TOGGLE_LOADING) ? View.VISIBLE : View.GONE);
		if (state == TOGGLE_OPENED) {
			iv.setSelected(true);
		} else if (state == TOGGLE_CLOSED) {
			iv.setSelected(false);
		}
	}

	/**
	 * The image's selected flag is the only record of a switch's on or off state on this screen.
	 */
	private boolean isToggleOpened(View v) {
		ImageView iv = (ImageView) v.findViewById(R.id.item_iv_switch);
		return iv.isSelected();
	}

	private void setToggleListener(View v) {
		ImageView iv = (ImageView) v.findViewById(R.id.item_iv_switch);
		iv.setOnClickListener(new ToggleClickObserver(v));
	}

	private void updateSwitchState() {//更新通知项的switch状态
		LogUtils.v(true, "zsight-angentina", "deviceInfo.notification="+deviceInfo.notification);
		// Any nonzero value counts as on; when it is off, the hint replaces the whole settings
		// container.
		if (deviceInfo.notification==0) {//通知项为关闭
			mNotifyHint.setVisibility(View.VISIBLE);
			mSetContainer.setVisibility(View.GONE);
			setToggleState(mGroupNotify, TOGGLE_CLOSED);
		} else {//通知项打开
			mNotifyHint.setVisibility(View.GONE);
			mSetContainer.setVisibility(View.VISIBLE);
			setToggleState(mGroupNotify, TOGGLE_OPENED);
		}
		// For example, notify_when = 2 gives motion 0 and sound 1, so the motion switch shows
		// closed, the sound switch shows open, and the sensitivity row is hidden.
		int value_motion = (((deviceInfo.notify_when)>>0)&0x01);//是否关闭motion switch
		int value_sound = (((deviceInfo.notify_when)>>1)&0x01);//是否关闭sound switch

		setToggleState(mGroupMotion, (value_motion ==0)?TOGGLE_CLOSED:TOGGLE_OPENED);
		setToggleState(mGroupSound, (value_sound ==0)?TOGGLE_CLOSED:TOGGLE_OPENED);

		
		if(value_motion ==0){//未设置开启motion
			setMotion_detect_sensitive(View.GONE);
		}else{
			// For other devices the row is left as it is; initView hides it for them.
			if(isDisneyDevice){
				setMotion_detect_sensitive(View.VISIBLE);
			}
		}
	}
	/**
	 * One instance per row; it keeps the row and its id so a tap on the inner switch image can
	 * find the setting it belongs to.
	 */
	class ToggleClickObserver implements View.OnClickListener {//触发switch点击事件

		public ToggleClickObserver(View group) {
			mGroupView = group;
			mGroupId = group.getId();
		}

		View mGroupView;
		int mGroupId;

		@Override
		public void onClick(View v) {
			String nKey;
			int req, value = 0;
			// The navigation rows have no switch, so a tap opens their screen and sends no
			// request.
			if (mGroupView == motion_detect_sensitive || mGroupView == loop_time || mGroupView == do_not_disturb) {
				NotificationConfActivity.this.onClick(mGroupView);
				return;
			}
			//switch状态是否开启
			isOpen = isToggleOpened(mGroupView);
			switch (mGroupId) {
			// Reached only by mGroupNotify among the rows given this observer; an open switch
			// sends 0 and a closed one sends 1.
			default://是否接收通知开关
				nKey = "notification";
				req = REQ_NOTIFICATION;
				value = isOpen ? 0 : 1;
				break;
			case R.id.item_notify_motion://motion是否开启
				nKey = KEY_NOTIFY_WHEN;
				// Clears or sets bit 0. With notify_when = 3 and the switch open, 3 & 0xfe = 2;
				// with notify_when = 2 and it closed, 2 | 0x01 = 3. The mask also drops any bits
				// above bit 7.
				value = isOpen ? (deviceInfo.notify_when & 0xfe) : (deviceInfo.notify_when | 0x01);
				req = REQ_NOTIFY_MOTION;
				break;
			case R.id.item_notify_sound://sound是否开启
				nKey = KEY_NOTIFY_WHEN;
				// Same for bit 1: 3 & 0xfd = 1 when open, 1 | 0x02 = 3 when closed.
				value = isOpen ? (deviceInfo.notify_when & 0xfd) : (deviceInfo.notify_when | 0x02);
				req = REQ_NOTIFY_SOUND;
				break;
			}
			// The spinner stays until mHandler handles the reply.
			setToggleState(mGroupView, TOGGLE_LOADING);
			modifyAttribute(deviceInfo, nKey, value ,req);
		}

	}

	/**
	 * Posts a form body of tokenid, physical_id, dev_type and key=value. The req code comes back
	 * as aRequestCode in HandleHttpData, which dismisses the dialog shown here.
	 */
	public void modifyAttribute(DeviceInfo deviceInfo,String key,int value,int req) {//设置摄像机属性
		pBarDialog = DialogUtils.showProgressDialog(NotificationConfActivity.this, getString(R.string.waitting));
		// Staged here; for motion and sound, mHandler copies it into deviceInfo only on success,
		// so a failed request leaves the old bits in deviceInfo.
		tempDeviceInfo.notify_when = value;
		String nParams = "";
		nParams += "tokenid=" + ZsightApp.getTokenId();
		nParams += "&physical_id="	+ deviceInfo.deviceID;
		nParams += "&dev_type=" + deviceInfo.DeviceType;
		nParams += "&"+key + "=" + String.valueOf(value);
		// Registers this activity so that HandleHttpData receives the reply.
		HttpClient.getInstance().setListener(this);
		HttpClient.getInstance().AddHttpPostRquest(Constants.MODIFDEVICNAMEEURL, nParams, req);
	}
	
    /**
     * Posts the three alarm values from deviceInfo with the given email switch under
     * REQ_NOTIFY_EMAIL. It shows no progress dialog, and mHandler takes no action on that reply.
     */
    public void modifyAlarmEmail(int alarm_email_switch) {	//设置报警电子邮件设置
		String nParams = "";
		nParams += "tokenid=" + ZsightApp.mTokenID;
		nParams += "&physical_id="	+ deviceInfo.deviceID;
		nParams += "&device_ioalarm=" + deviceInfo.device_ioalarm;
		nParams += "&device_mdalarm="+ deviceInfo.device_mdalarm;
		nParams += "&device_videolostalarm="+ deviceInfo.videolostalarm;	
		nParams += "&alarm_email_switch="+ alarm_email_switch;		
		HttpClient.getInstance().setListener(this);
		HttpClient.getInstance().AddHttpPostRquest(Constants.SETALARMURL, nParams, REQ_NOTIFY_EMAIL);
		     
	}

	/**
	 * Handles the replies on the main thread. Any result but "ok" (an empty response is "") shows
	 * a toast and returns the switch to its earlier state.
	 */
	private Handler mHandler = new Handler() {
		// The switch runs before super.dispatchMessage, so the views are updated before any normal
		// handleMessage handling.
		@SuppressLint("NewApi")
		public void dispatchMessage(android.os.Message msg) {
			switch (msg.what) {
			case REQ_NOTIFY_MOTION://设置motion推送
				ImageView vImageMotion = (ImageView) mGroupMotion.findViewById(R.id.item_iv_switch);
				ProgressBar vLoadingMotion = (ProgressBar) mGroupMotion.findViewById(R.id.item_par_loading);
				// On failure the spinner is swapped back for the image, and the switch keeps its
				// pre-tap selected state.
				if(!Utils.IsSuccess((String) msg.obj)){
					Toast.makeText(NotificationConfActivity.this, R.string.acceptfriendfail, Toast.LENGTH_LONG).show();
					vLoadingMotion.setVisibility(View.GONE);
					vImageMotion.setVisibility(View.VISIBLE);
					setToggleState(mGroupMotion, TOGGLE_LOAD_CANCEL);
					
				}else{
					// isOpen is the pre-tap state, so success flips it: open becomes closed and
					// the sensitivity row is hidden.
					setToggleState(mGroupMotion, isOpen ? TOGGLE_CLOSED : TOGGLE_OPENED);
					if(isOpen){//已设置关闭motion
						setMotion_detect_sensitive(View.GONE);
					}else{//已设置开启motion
						if(isDisneyDevice){//是迪斯尼设备
							setMotion_detect_sensitive(View.VISIBLE);
						}
					}
					// Writes the bit change into deviceInfo only after the server accepts it.
					deviceInfo.notify_when = tempDeviceInfo.notify_when;
				}
				break;
			case REQ_NOTIFY_SOUND://设置声音推送
				ImageView vImageSound = (ImageView) mGroupSound.findViewById(R.id.item_iv_switch);
				ProgressBar vLoadingSound = (ProgressBar) mGroupSound.findViewById(R.id.item_par_loading);
				if(!Utils.IsSuccess((String) msg.obj)){
					Toast.makeText(NotificationConfActivity.this, R.string.acceptfriendfail, Toast.LENGTH_LONG).show();
					vLoadingSound.setVisibility(View.GONE);
					vImageSound.setVisibility(View.VISIBLE);
					setToggleState(mGroupSound, TOGGLE_LOAD_CANCEL);
				}else{
					setToggleState(mGroupSound, isOpen ? TOGGLE_CLOSED : TOGGLE_OPENED);
					deviceInfo.notify_when = tempDeviceInfo.notify_when;
				}
				break;
			case REQ_NOTIFICATION://设置接收通知
				ImageView vImage = (ImageView) mGroupNotify.findViewById(R.id.item_iv_switch);
				ProgressBar vLoading = (ProgressBar) mGroupNotify.findViewById(R.id.item_par_loading);
				if(!Utils.IsSuccess((String) msg.obj)){
					Toast.makeText(NotificationConfActivity.this, R.string.acceptfriendfail, Toast.LENGTH_LONG).show();
					vLoading.setVisibility(View.GONE);
					vImage.setVisibility(View.VISIBLE);
					setToggleState(mGroupNotify, TOGGLE_LOAD_CANCEL);
				}else{
					vImage.setVisibility(View.VISIBLE);
					vLoading.setVisibility(View.GONE);
					// Turning notifications off hides the settings container and shows the hint
					// again, as updateSwitchState does for notification == 0.
					if(isOpen){//已设置关闭
						((ImageView) mGroupNotify.findViewById(R.id.item_iv_switch)).setSelected(false);
						mNotifyHint.setVisibility(View.VISIBLE);
						mSetContainer.setVisibility(View.GONE);
						deviceInfo.notification=TURN_OFF;
					}else{//已设置打开
						((ImageView) mGroupNotify.findViewById(R.id.item_iv_switch)).setSelected(true);
						mNotifyHint.setVisibility(View.GONE);
						mSetContainer.setVisibility(View.VISIBLE);
						deviceInfo.notification=TURN_ON;

						// Set only on the local copy handed back to the caller; no request here
						// sends these values.
						deviceInfo.device_ioalarm = 0xFFFFFFFFL;
						deviceInfo.device_mdalarm = 0xFFFFFFFFL;
						deviceInfo.videolostalarm = (long) 0x01;
					}
				}
				break;
			// The reply to modifyAlarmEmail is only passed through; nothing on screen changes.
			case REQ_NOTIFY_EMAIL:
				break;
			default:
				break;
			}
			super.dispatchMessage(msg);
		};
	};

	/**
	 * Every branch dismisses the progress dialog, takes "result" from the JSON (or "" when the
	 * body is empty) and posts it to mHandler, whose handler was created on the main thread.
	 * Replies with any other request code are dropped.
	 */
	public void HandleHttpData(String aJsonStr, int aRequestCode,
			int aError) {

		if (aRequestCode == REQ_NOTIFICATION) {//响应设置是否接收通知
			DialogUtils.dismissProgressDialog(pBarDialog);
			Message msg = mHandler.obtainMessage();
			msg.what = REQ_NOTIFICATION;

			if (!TextUtils.isEmpty(aJsonStr)) {
				String nResult = "";

				Map<String, String> nMap = JsonParser.parseJson(aJsonStr,
						new String[] { "result", "data", "addition" });
				nResult = nMap.get("result");
				msg.obj = nResult;
			}else{
				msg.obj = "";
			}

			mHandler.sendMessage(msg);
		} else if (aRequestCode == REQ_NOTIFY_MOTION) {//设置是否接收motion
			DialogUtils.dismissProgressDialog(pBarDialog);
			Message msg = mHandler.obtainMessage();
			msg.what = REQ_NOTIFY_MOTION;

			if (!TextUtils.isEmpty(aJsonStr)) {
				String result = "";
				Map<String, String> nMap = JsonParser.parseJson(aJsonStr,
						new String[] { "result", "data", "addition" });
				result = nMap.get("result");
				msg.obj = result;
			}else{
				msg.obj = "";
			}

			mHandler.sendMessage(msg);
		}else if(aRequestCode == REQ_NOTIFY_SOUND){//设置是否接收声音
			DialogUtils.dismissProgressDialog(pBarDialog);
			Message msg = mHandler.obtainMessage();
			msg.what = REQ_NOTIFY_SOUND;

			if (!TextUtils.isEmpty(aJsonStr)) {
				String result = "";
				Map<String, String> nMap = JsonParser.parseJson(aJsonStr,
						new String[] { "result", "data", "addition" });
				result = nMap.get("result");
				msg.obj = result;
			}else{
				msg.obj = "";
			}

			mHandler.sendMessage(msg);
		} else if (aRequestCode == REQ_NOTIFY_EMAIL) {
			DialogUtils.dismissProgressDialog(pBarDialog);
			Message msg = mHandler.obtainMessage();
			msg.what = REQ_NOTIFY_EMAIL;

			if (!TextUtils.isEmpty(aJsonStr)) {
				String nResult = "";

				Map<String, String> nMap = JsonParser.parseJson(aJsonStr,
						new String[] { "result", "data", "addition" });
				nResult = nMap.get("result");
				msg.obj = nResult;
			}else{
				msg.obj = "";
			}

			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Sets only the sensitivity row's visibility; callers decide it from the motion bit and
	 * isDisneyDevice.
	 */
	private void setMotion_detect_sensitive(int visibility){
		motion_detect_sensitive.setVisibility(visibility);
	}

	/**
	 * Each screen gets deviceInfo as "device_item" and its own request code, which
	 * onActivityResult matches to read the updated DeviceInfo back.
	 */
	public void onClick(View v) {
		Intent in = null;
		switch (v.getId()) {
		case R.id.item_motion_detect_sensitive:
			//点击跳转到敏感度设置
			in = new Intent(NotificationConfActivity.this,MotionSensitiveActivity.class);
			in.putExtra("device_item", deviceInfo);//传递摄像机信息
			this.startActivityForResult(in,REQ_SENSITIVE_SET);
			break;
		case R.id.item_loop_time://点击跳转至循环时间页面
			Intent nSelectedIntent = new Intent(this, SelectedLoopTimeActivity.class);
			nSelectedIntent.putExtra("device_item", deviceInfo);
			startActivityForResult(nSelectedIntent,REQ_LOOP_TIME_SET);
			break;
		case R.id.item_do_not_disturb://点击跳转至定时任务
			Intent nSchedule = new Intent(this, ScheduleSetActivity.class);
			nSchedule.putExtra("device_item", deviceInfo);
			// Tells ScheduleSetActivity which kind of schedule to edit.
			nSchedule.putExtra("schedule_type", ScheduleSetActivity.SCHEDULE_NOTIFICATION);//设置定时任务类型
			startActivityForResult(nSchedule, REQ_SCHEDULE_SET);
			break;
		default:
			break;
		}
	}
	/**
	 * Left empty; replies on this screen go through mHandler.
	 */
	@Override
	public void doHandlerMessage(Message msg) {
	}

	@Override
	public void doOnChange(boolean selfChange) {

	}
	@Override
	public void doOnReceive(Context context, Intent intent) {

	}


	/**
	 * Each RESULT_OK replaces deviceInfo with the object returned under the matching key; a
	 * cancelled result keeps the current one. Later requests and the result sent back to the
	 * caller use the replaced object.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == REQ_ALARM_EMAIL_SET && resultCode == android.app.Activity.RESULT_OK){
			deviceInfo = (DeviceInfo) data.getExtras().get("alarm_email_set");
		}else if(requestCode == REQ_LOOP_TIME_SET && resultCode == android.app.Activity.RESULT_OK){
			deviceInfo = (DeviceInfo) data.getExtras().get("loop_time_set");

		}else if(requestCode == REQ_SCHEDULE_SET && resultCode == android.app.Activity.RESULT_OK){
			deviceInfo = (DeviceInfo) data.getExtras().get("schedule_set");

		}else if(requestCode == REQ_SENSITIVE_SET && resultCode == android.app.Activity.RESULT_OK){
			deviceInfo = (DeviceInfo) data.getExtras().get("sensitive_set");

		}
	}
	/**
	 * Copies a subset of fields into a new DeviceInfo; afterwards only notify_when is written, by
	 * modifyAttribute.
	 */
	public void createTempDeviceInfo(){
		tempDeviceInfo  = new DeviceInfo();

		tempDeviceInfo.alarm_email = deviceInfo.alarm_email;
		tempDeviceInfo.alarm_email_switch = deviceInfo.alarm_email_switch;
		tempDeviceInfo.alarm_interval = deviceInfo.alarm_interval;
		tempDeviceInfo.alarm_sensitivityl = deviceInfo.alarm_sensitivityl;
		tempDeviceInfo.DeviceExtendCapacity = deviceInfo.DeviceExtendCapacity;
		tempDeviceInfo.deviceID = deviceInfo.deviceID;
		tempDeviceInfo.notification = deviceInfo.notification;
		tempDeviceInfo.notify_schedule = deviceInfo.notify_schedule;
		tempDeviceInfo.notify_when = deviceInfo.notify_when;
		return;
	}

	/**
	 * Returning true consumes the key, so the activity closes only through this finish, with
	 * deviceInfo set as the result.
	 */
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			Intent intent = new Intent();
			intent.putExtra(RESULT_NOTIFICATION_SET, deviceInfo);
			NotificationConfActivity.this.setResult(Activity.RESULT_OK, intent);
			finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	
}
