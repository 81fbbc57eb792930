/*
 * Lets the user pick one of three motion-alarm sensitivity levels for a device and sends each pick
 * to the server. The DeviceInfo from the launching intent sets which radio button starts checked.
 * A check change calls onClick, which records the previous level and calls setAlarmParam to post
 * the request. HandleHttpData gets the reply, stores the level in DeviceInfo on success and hands
 * the result to mHandler, which either confirms the buttons or checks the previous one again.
 * Leaving by the title-bar back button or the back key returns the DeviceInfo to the caller.
 */
package com.evdavel.zsight.ui.activity;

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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.evdavel.zsight.ZsightApp;
import com.evdavel.zsight.activity.R;
import com.evdavel.zsight.net.data.DeviceInfo;
import com.evdavel.zsight.net.httpclient.HttpClient;
import com.evdavel.zsight.utils.DialogUtils;
import com.evdavel.zsight.utils.JsonParser;
import com.evdavel.zsight.utils.Utils;

/**
 *@Desc 设置移动报警灵敏度
 */

public class MotionSensitiveActivity extends BaseActivity implements HttpClient.HttpResult{
	/**
	 * Sent with the POST and compared in HandleHttpData, so replies carrying any other request
	 * code are ignored.
	 */
	public static final int REQ_SET_SENSITIVE_CODE = 1;
	// intent extra公用常量
	public static final String EXTRA_DEVICE_ITEM = "device_item";
	/**
	 * Result extra key under which the possibly updated DeviceInfo goes back to the caller.
	 */
	public static final String RESULT_SENSITIVE_SET = "sensitive_set";
	
	private RadioGroup sensitive_RadioGroup;
	private RadioButton sensitive_low_btn, sensitive_default,sensitive_high;
	/**
	 * Level 1, 2 or 3 as last applied or requested; onClick briefly stores a view id here before
	 * setAlarmParam overwrites it with the level.
	 */
	private int currSensitive;
	/**
	 * Level in force before the latest pick, put back when the server refuses it.
	 */
	private int tempSensitive;
	private ProgressDialog pBarDialog;
	private DeviceInfo deviceInfo;
	/**
	 * True while setTempSensitiveGroup rechecks a button, so the resulting check change sends no
	 * new request.
	 */
	private boolean mRestoring;
	/**
	 * Created with the no-argument constructor on the thread that builds the activity, so replies
	 * passed on from HandleHttpData do their UI work on that thread.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case 1:
				DialogUtils.dismissProgressDialog(pBarDialog);
				String nResult = (String) msg.obj;
				// A null or empty result ends here with a toast only; the buttons and
				// currSensitive keep the new pick.
				if(TextUtils.isEmpty(nResult)){
					Toast.makeText(MotionSensitiveActivity.this, getString(R.string.net_fail), Toast.LENGTH_LONG).show();
					break;
				}
				boolean nIsOK = Utils.IsSuccess(nResult);
				if(!nIsOK){
					// Server refused the change: the button of the level saved in tempSensitive is
					// checked again.
					setTempSensitiveGroup();
					Toast.makeText(MotionSensitiveActivity.this, Utils.getErrorStr(nResult), Toast.LENGTH_LONG).show();
				}else{
					// On success the picked button is already checked, so setChecked changes no
					// state and the listener stays silent; the call also writes the level into
					// deviceInfo.
					setSensitiveGroup();
				}
				break;

			default:
				break;
			}
			super.dispatchMessage(msg);
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.motion_detective_sensitive);
		super.onCreate(savedInstanceState);
		
		// currSensitive starts at the device's stored level, which initView then shows.
		deviceInfo = (DeviceInfo) getIntent().getSerializableExtra(EXTRA_DEVICE_ITEM);
		currSensitive = deviceInfo.alarm_sensitivityl;
		initTitleBar();
		initView();
	}
	
	private void initTitleBar() {
		TextView title = (TextView)findViewById(R.id.title_content);
		title.setText(R.string.sensitive_title);
		title.setVisibility(View.VISIBLE);
		Button back = (Button) findViewById(R.id.back);
		back.setVisibility(View.VISIBLE);
		// Returns deviceInfo with RESULT_OK whether or not anything changed, as onKeyDown does for
		// the back key.
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra(RESULT_SENSITIVE_SET, deviceInfo);
				MotionSensitiveActivity.this.setResult(Activity.RESULT_OK, intent);
				MotionSensitiveActivity.this.finish();
			}
		});
	}

	private void initView() {
		sensitive_RadioGroup = (RadioGroup) findViewById(R.id.sensitive_radioGroup);
		
		sensitive_low_btn = (RadioButton) sensitive_RadioGroup.findViewById(R.id.sensitive_low);
		sensitive_default = (RadioButton) sensitive_RadioGroup.findViewById(R.id.sensitive_default);
		sensitive_high = (RadioButton) sensitive_RadioGroup.findViewById(R.id.sensitive_high);
		// Runs before the listener is attached, so showing the stored level sends no request.
		setSensitiveGroup();
		
		sensitive_RadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(!mRestoring){
					onClick(checkedId);
				}
			}
		});

	}

	
	/**
	 * Example: from default (2) the user taps high, so tempSensitive becomes 2, currSensitive the
	 * view id, then setAlarmParam(3) sets it to 3.
	 */
	public void onClick(int checkedId) {
		tempSensitive = currSensitive;
		currSensitive = checkedId;
		 switch (checkedId) {
		case R.id.sensitive_low:
			setAlarmParam(1);
			break;

		case R.id.sensitive_default:
			setAlarmParam(2);
			break;

		case R.id.sensitive_high:
			setAlarmParam(3);
			break;

		default:
			break;
		}
	}

	@Override
	public void doHandlerMessage(Message msg) {
		
	}

	@Override
	public void doOnReceive(Context context, Intent intent) {
		
	}

	@Override
	public void doOnChange(boolean selfChange) {
		
	}

	/**
	 * @param mAlarm_sensitivity  1：低；2：默认；3：高
	 */
	public void setAlarmParam(int mAlarm_sensitivity) {
		// The dialog stays up until mHandler handles the reply and dismisses it.
		pBarDialog = DialogUtils.showProgressDialog(this, getString(R.string.waitting));
		currSensitive = mAlarm_sensitivity;
		// Form-style body of key=value pairs joined by "&"; the other alarm flags are resent from
		// deviceInfo unchanged and only sensitivity comes from the argument, e.g. "&sensitivity=3"
		// for high.
		String nParams = "tokenid=" + ZsightApp.mTokenID;
		nParams += "&physical_id=" + deviceInfo.deviceID;
		nParams += "&device_ioalarm=" + deviceInfo.device_ioalarm;
		nParams += "&device_mdalarm=" + deviceInfo.device_mdalarm;
		nParams += "&device_videolostalarm=" + deviceInfo.videolostalarm;
		nParams += "&sensitivity=" +mAlarm_sensitivity;
		// The listener is set before posting so that this activity's HandleHttpData receives the
		// reply.
		HttpClient.getInstance().setListener(this);
		HttpClient.getInstance().AddHttpPostRquest(Constants.SETALARMURL, nParams, REQ_SET_SENSITIVE_CODE);

	}

	@Override
	public void HandleHttpData(String aJsonStr, int aRequestCode, int aError) {
		if(aRequestCode == REQ_SET_SENSITIVE_CODE){
			// what = 1 selects the only case mHandler handles.
			Message msg = mHandler.obtainMessage();
			msg.what = 1;
			if (!TextUtils.isEmpty(aJsonStr)) {
				// Only the "result" field is passed on; Utils.IsSuccess and Utils.getErrorStr in
				// mHandler read it.
				String nResult = JsonParser.ParseJson(aJsonStr, "result");
				msg.obj = nResult;
				// Stored only when the response reports success.
				if (!TextUtils.isEmpty(nResult) && Utils.IsSuccess(nResult)) {
					deviceInfo.alarm_sensitivityl = currSensitive;
				}
			}else {
				msg.obj = "";
			}
			mHandler.sendMessage(msg);
		}
		
	}
	
	/**
	 * Checks the button for currSensitive and clears the others; a value outside 1 to 3 leaves the
	 * buttons unchanged but is still written into deviceInfo.
	 */
	private void setSensitiveGroup(){
		//1：低；2：默认；3：高
		if(currSensitive == 1){
			sensitive_low_btn.setChecked(true);
			sensitive_default.setChecked(false);
			sensitive_high.setChecked(false);
		}else if(currSensitive == 2){
			sensitive_low_btn.setChecked(false);
			sensitive_default.setChecked(true);
			sensitive_high.setChecked(false);
		}else if(currSensitive == 3){
			sensitive_low_btn.setChecked(false);
			sensitive_default.setChecked(false);
			sensitive_high.setChecked(true);
		}
		deviceInfo.alarm_sensitivityl = currSensitive;
	}
	
	/**
	 * Only checks the old button, and the RadioGroup unchecks the rest itself; a tempSensitive
	 * outside 1 to 3 checks nothing.
	 */
	private void setTempSensitiveGroup(){
		mRestoring = true;
		if(tempSensitive == 1){
			sensitive_low_btn.setChecked(true);
		}else if(tempSensitive == 2){
			sensitive_default.setChecked(true);
		}else if(tempSensitive == 3){
			sensitive_high.setChecked(true);
		}
		mRestoring = false;
		// Restored after the buttons so that the next pick records this level as the previous one.
		currSensitive = tempSensitive;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true stops the default back handling from running after this activity has
		// already set its result and finished.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			Intent intent = new Intent();
			intent.putExtra(RESULT_SENSITIVE_SET, deviceInfo);
			this.setResult(Activity.RESULT_OK, intent);
			this.finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

}
