/*
 * Lets the user pick one of five alarm intervals for the device passed in EXTRA_DEVICE_ITEM,
 * marking the current choice with a checkmark. Tapping an option stores it in currentLoopTime and
 * posts the device's alarm settings plus that interval through HttpClient. The reply reaches
 * HandleHttpData, which writes the interval into the device only on success and hands the result
 * to mHandler to dismiss the progress dialog, toast any error or move the checkmark. Leaving the
 * screen by the title back button or the back key returns the device under RESULT_LOOPTIME_SET
 * with RESULT_OK, so the caller gets the interval the server last accepted.
 */
package com.evdavel.zsight.ui.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdavel.zsight.ZsightApp;
import com.evdavel.zsight.activity.R;
import com.evdavel.zsight.net.data.DeviceInfo;
import com.evdavel.zsight.net.httpclient.HttpClient;
import com.evdavel.zsight.utils.DialogUtils;
import com.evdavel.zsight.utils.JsonParser;
import com.evdavel.zsight.utils.Utils;

public class SelectedLoopTimeActivity extends BaseActivity implements HttpClient.HttpResult,View.OnClickListener {
	/**
	 * The five values that can be sent as alarm_interval and matched against the device's stored
	 * alarm_interval.
	 */
	public static final int ONE_M = 60;
	public static final int TWO_M = 120;
	public static final int THREE_M = 300;
	public static final int FOUR_M = 600;
	public static final int FIVE_M = 900;

	private ViewGroup mOne;
	private ViewGroup mTwo;
	private ViewGroup mThree;
	private ViewGroup mFour;
	private ViewGroup mFive;
	private ImageView mOneselected;
	private ImageView mTwoselected;
	private ImageView mThreeselected;
	private ImageView mFourselected;
	private ImageView mFiveselected;
	public static int loop_time=0;
	/**
	 * Holds the last tapped option; it becomes the shown choice and the device's value once a
	 * successful reply arrives.
	 */
	private int currentLoopTime = FIVE_M;
	public static final int REQ_SET_LOOP_TIME_CODE = 1;
	
	private ProgressDialog pBarDialog;
	private DeviceInfo deviceInfo;
	public static final String EXTRA_DEVICE_ITEM = "device_item";
	public final static String RESULT_LOOPTIME_SET		= "loop_time_set";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_loop_time);
		super.onCreate(savedInstanceState);
		// The device must be passed in the intent; initView reads its alarm_interval at once.
		deviceInfo = (DeviceInfo) getIntent().getSerializableExtra(EXTRA_DEVICE_ITEM);
		initTitleBar();
		initView();
	}
	private void initTitleBar() {
		TextView title = (TextView) findViewById(R.id.title_content);
		title.setText(R.string.notify_loop_time);
		title.setVisibility(View.VISIBLE);
		Button back = (Button) findViewById(R.id.back);
        back.setVisibility(View.VISIBLE);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				
				// Returns the possibly updated device so the caller can show the accepted
				// interval.
				intent.putExtra(RESULT_LOOPTIME_SET, deviceInfo);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}
	private void initView() {
		mOne = (ViewGroup) findViewById(R.id.one_m);
		mTwo = (ViewGroup) findViewById(R.id.two_m);
		mThree = (ViewGroup) findViewById(R.id.three_m);
		mFour = (ViewGroup) findViewById(R.id.four_m);
		mFive = (ViewGroup) findViewById(R.id.five_m);
		mOneselected = (ImageView) findViewById(R.id.oneselected);
		mTwoselected = (ImageView) findViewById(R.id.twoselected);
		mThreeselected = (ImageView) findViewById(R.id.threeselected);
		mFourselected = (ImageView) findViewById(R.id.fourselected);
		mFiveselected = (ImageView) findViewById(R.id.fiveselected);
		mOne.setOnClickListener(this);
		mTwo.setOnClickListener(this);
		mThree.setOnClickListener(this);
		mFour.setOnClickListener(this);
		mFive.setOnClickListener(this);		
		setLoopTime(deviceInfo.alarm_interval);
	}

	/**
	 * Shows exactly one checkmark for a known value: 300 shows only the third. Any other value
	 * matches no case and leaves the checkmarks as they are.
	 */
	private void setLoopTime(int loop_time) {
		switch (loop_time) {
		case ONE_M:
			mOneselected.setVisibility(View.VISIBLE);
			mTwoselected.setVisibility(View.GONE);
			mThreeselected.setVisibility(View.GONE);
			mFourselected.setVisibility(View.GONE);
			mFiveselected.setVisibility(View.GONE);
			break;
		case TWO_M:
			mOneselected.setVisibility(View.GONE);
			mTwoselected.setVisibility(View.VISIBLE);
			mThreeselected.setVisibility(View.GONE);
			mFourselected.setVisibility(View.GONE);
			mFiveselected.setVisibility(View.GONE);
			break;
		case THREE_M:
			mOneselected.setVisibility(View.GONE);
			mTwoselected.setVisibility(View.GONE);
			mThreeselected.setVisibility(View.VISIBLE);
			mFourselected.setVisibility(View.GONE);
			mFiveselected.setVisibility(View.GONE);
			break;
		case FOUR_M:
			mOneselected.setVisibility(View.GONE);
			mTwoselected.setVisibility(View.GONE);
			mThreeselected.setVisibility(View.GONE);
			mFourselected.setVisibility(View.VISIBLE);
			mFiveselected.setVisibility(View.GONE);
			break;
		case FIVE_M:
			mOneselected.setVisibility(View.GONE);
			mTwoselected.setVisibility(View.GONE);
			mThreeselected.setVisibility(View.GONE);
			mFourselected.setVisibility(View.GONE);
			mFiveselected.setVisibility(View.VISIBLE);
			break;
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.one_m:
			// Each tap overwrites currentLoopTime before sending, so if taps overlap, every
			// success reply applies the most recently tapped value.
			currentLoopTime = ONE_M;
			setAlarmParam(ONE_M);
			break;
		case R.id.two_m:
			currentLoopTime = TWO_M;			
			setAlarmParam(TWO_M);
			break;
		case R.id.three_m:
			currentLoopTime = THREE_M;			
			setAlarmParam(THREE_M);
			break;
		case R.id.four_m:
			currentLoopTime = FOUR_M;			
			setAlarmParam(FOUR_M);
			break;
		case R.id.five_m:
			currentLoopTime = FIVE_M;			
			setAlarmParam(FIVE_M);
			break;
		}
	}
	@Override
	public void doHandlerMessage(Message msg) {
		
	}	
	@Override
	public void doOnChange(boolean selfChange) {
		
	}
	@Override
	public void doOnReceive(Context context, Intent intent) {
		
	}
	private Handler mHandler = new Handler() {
		@Override
		@SuppressLint("NewApi")
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case REQ_SET_LOOP_TIME_CODE:
				// The dialog opened in setAlarmParam is dismissed first, whether the reply is
				// empty, an error or a success.
				DialogUtils.dismissProgressDialog(pBarDialog);
				String nResult1 = (String) msg.obj;
				// An empty result means no reply body came back, so it is shown as a network
				// failure.
				if(TextUtils.isEmpty(nResult1)){
					Toast.makeText(SelectedLoopTimeActivity.this, getString(R.string.net_fail), Toast.LENGTH_LONG).show();
				}else{
					boolean nIsOK = Utils.IsSuccess(nResult1);
					if (!nIsOK) {
						Toast.makeText(SelectedLoopTimeActivity.this, 
								Utils.getErrorStr(nResult1), Toast.LENGTH_LONG).show();
					} else {
						// The checkmark moves only when the server accepted the change.
						setLoopTime(currentLoopTime);
					}
				}
				break;
			default:
				break;
			}
			super.dispatchMessage(msg);
		}
	};	
	public void setAlarmParam(int mAlarm_interval) {
		// The progress dialog stays up until mHandler gets the reply, which prevents further taps
		// meanwhile.
		pBarDialog = DialogUtils.showProgressDialog(this, getString(R.string.waitting));		
		String nParams = "tokenid=" + ZsightApp.mTokenID;
		nParams += "&physical_id=" + deviceInfo.deviceID;
		// Sends the device's current alarm flags unchanged along with the new interval.
		nParams += "&device_ioalarm=" + deviceInfo.device_ioalarm;
		nParams += "&device_mdalarm=" + deviceInfo.device_mdalarm;
		nParams += "&device_videolostalarm=" + deviceInfo.videolostalarm;
		nParams += "&alarm_interval=" + mAlarm_interval;
		HttpClient.getInstance().setListener(this);
		HttpClient.getInstance().AddHttpPostRquest(Constants.SETALARMURL, nParams, REQ_SET_LOOP_TIME_CODE);
	}
	
	@Override
	public void HandleHttpData(String aJsonStr, int aRequestCode, int aError) {
		if (aRequestCode == REQ_SET_LOOP_TIME_CODE) {
			Message msg = mHandler.obtainMessage();
			msg.what = REQ_SET_LOOP_TIME_CODE;
			if (!TextUtils.isEmpty(aJsonStr)) {
				// Only the "result" field of the reply is kept and passed to the handler.
				String nResult = JsonParser.ParseJson(aJsonStr, "result");
				msg.obj = nResult;
				// Set only on a successful reply, so the returned device carries the accepted interval.
				if (Utils.IsSuccess(nResult)) {
					deviceInfo.alarm_interval = currentLoopTime;
				}
			} else {
				msg.obj = "";
			}
			// Posts the result to mHandler rather than touching views here.
			mHandler.sendMessage(msg);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Matches the title back button: the device, updated only by successful replies, is
		// returned as the result.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			Intent intent = new Intent();
			
			intent.putExtra(RESULT_LOOPTIME_SET, deviceInfo);
			setResult(RESULT_OK, intent);
			finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
}
