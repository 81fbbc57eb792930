/*
 * Adds or edits one device schedule, either a camera turn-off schedule (type 0) or quiet hours
 * (type 1), chosen by the launching intent. The screen starts from a baseline item, either the one
 * passed in or a new empty one, and clones it into a working copy. The time dialogs, the
 * off-all-day toggle and the repeat-day picker edit only that copy. Submitting or deleting posts a
 * request through the shared HttpClient. HandleHttpData turns the JSON reply into a Message for
 * mHandler, which dismisses the progress dialog and then either finishes with a result or shows a
 * toast.
 */
package com.evdavel.zsight.ui.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdavel.zsight.ZsightApp;
import com.evdavel.zsight.activity.R;
import com.evdavel.zsight.net.data.DeviceInfo;
import com.evdavel.zsight.net.data.ScheduleItem;
import com.evdavel.zsight.net.httpclient.HttpClient;
import com.evdavel.zsight.ui.view.LoadingBtnView;
import com.evdavel.zsight.utils.DialogUtils;
import com.evdavel.zsight.utils.SimpleTime;
import com.evdavel.zsight.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 *Schedule Add  界面(for add or edit schedule) 
 */
public class ScheduleAddActivity extends BaseActivity implements
		HttpClient.HttpResult, View.OnClickListener {

	// http request codes, also used as handler message codes
	public static final int REQ_MESSAGE_SET_SCHEDULE = 100;
	/**
	 * Each code is passed to HttpClient as the request code and reused as msg.what, so
	 * HandleHttpData and mHandler branch on the same values.
	 */
	public static final int REQ_MESSAGE_DEL_SCHEDULE = 200;

	// intent key
	public static final String EXTRA_DEVICE_ITEM = "device_item";
	/**
	 * Whether this extra is present decides the mode: present means edit mode with the supplied
	 * item, absent means add mode with a new ScheduleItem.
	 */
	public static final String EXTRA_SCHEDULE_ITEN = "schedule_item";
	/**
	 * Read with a default of 0; it sets the title and is sent as the flag parameter.
	 */
	public static final String EXTRA_SCHEDULE_TYPE = "schedule_type";

	// result key
	public static final String RESULT_UPDATE = "update_schedule";
	/**
	 * RESULT_UPDATE carries the working copy with its server id, and RESULT_DELETE carries the
	 * unchanged baseline item.
	 */
	public static final String RESULT_DELETE = "delete_schedule";

	// 2 type : camera turnoff schedule or quiethours
	private int mScheduleType = 0;

	private DeviceInfo deviceInfo;
	/**
	 * The baseline is never edited; it is the reference for change detection and the source the
	 * off-all-day toggle restores from.
	 */
	private ScheduleItem mScheduleItem;
	private ScheduleItem mScheduleChange;
	private boolean mIsAddSchedule;

	// turn off at, turn on at, off all day
	private ViewGroup mTurnonat, mTurnoffat, mOffallday;
	private TextView mTurnontv, mTurnofftv;

	// repeat every
	private ViewGroup mRepeatEvery;

	private TextView mRepeateweekday; 
	private ImageView mRepateveryselected;

	private Dialog mSureDialog;
	private Dialog mDialog;
	private ProgressDialog pBarDialog;

	// btn
	private LoadingBtnView mEditBtnSubmit, mLoadBtnSubmit;

	private Context context;

	/**
	 * Messages are handled in dispatchMessage before calling super, so any handleMessage logic
	 * still runs afterwards.
	 */
	private Handler mHandler = new Handler() {
		@Override
		@SuppressLint("NewApi")
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case REQ_MESSAGE_SET_SCHEDULE:
				DialogUtils.dismissProgressDialog(pBarDialog);
				// A non-null obj means success; HandleHttpData leaves obj null when the result is
				// not a success or parsing throws, and sets an empty string for an empty reply.
				if (msg.obj != null && msg.obj != "") {
					Intent intent = new Intent();
					// Writing the returned id into the working copy lets a newly added schedule go
					// back to the caller with its server-assigned id.
					mScheduleChange.schedule_id = (String) msg.obj;
					intent.putExtra(RESULT_UPDATE, mScheduleChange);
					setResult(RESULT_OK, intent);
					finish();
				} else {
					Toast.makeText(ScheduleAddActivity.this,
							R.string.acceptfriendfail, Toast.LENGTH_LONG)
							.show();
				}
				break;

			case REQ_MESSAGE_DEL_SCHEDULE:
				DialogUtils.dismissProgressDialog(pBarDialog);
				if (msg.obj != null && msg.obj != "") {
					mLoadBtnSubmit.LoadingFinish();

					Intent intent = new Intent();
					// The baseline item is returned, so the caller receives the schedule exactly
					// as it was passed in.
					intent.putExtra(RESULT_DELETE, mScheduleItem);
					setResult(RESULT_OK, intent);
					finish();
				} else {
					Toast.makeText(ScheduleAddActivity.this,
							R.string.acceptfriendfail, Toast.LENGTH_LONG)
							.show();
				}
				break;
			}
			super.dispatchMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_schedule);
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		deviceInfo = (DeviceInfo) getIntent().getSerializableExtra(
				EXTRA_DEVICE_ITEM);
		mScheduleType = intent.getIntExtra(EXTRA_SCHEDULE_TYPE, 0);
		// The title depends on mScheduleType, so the type must be read from the intent before this
		// call.
		initTitleBar();
		if (intent.hasExtra(EXTRA_SCHEDULE_ITEN)) {
			mScheduleItem = (ScheduleItem) intent
					.getSerializableExtra(EXTRA_SCHEDULE_ITEN);
			mIsAddSchedule = false;
		} else {
			mScheduleItem = new ScheduleItem();
			mIsAddSchedule = true;
		}

		// working copy that collects the edits
		mScheduleChange = mScheduleItem.clone();

		initView();
		initShowInfo();
	}

	private void initView() {
		mTurnonat = (ViewGroup) findViewById(R.id.turnonat);
		mTurnoffat = (ViewGroup) findViewById(R.id.turnoffat);
		mOffallday = (ViewGroup) findViewById(R.id.offallday);
		mRepeatEvery = (ViewGroup) findViewById(R.id.repeatevery);
		// This view context is kept for the anonymous edit-button listener, which cannot use this
		// as a Context.
		context = mTurnonat.getContext();

		mTurnofftv = (TextView) findViewById(R.id.turnofftvid);
		mTurnontv = (TextView) findViewById(R.id.turnontvid);

		mRepeateweekday = (TextView) findViewById(R.id.repeateweekday);
		mRepateveryselected = (ImageView) findViewById(R.id.repateveryselected);
		mEditBtnSubmit = (LoadingBtnView) findViewById(R.id.editentry);
		mLoadBtnSubmit = (LoadingBtnView) findViewById(R.id.deleteentry);

		mRepeatEvery.setOnClickListener(this);
		mTurnonat.setOnClickListener(this);
		mTurnoffat.setOnClickListener(this);
		mOffallday.setOnClickListener(this);
		mLoadBtnSubmit.setOnClickListener(this);
		// Both modes show the button; only its label changes, matching the btn_loading case in
		// onClick, which commits in add mode and asks to delete in edit mode.
		if (mIsAddSchedule) {
			mLoadBtnSubmit.setVisibility(View.VISIBLE);
			mLoadBtnSubmit.setBtnText(R.string.commit);
		} else {
			mLoadBtnSubmit.setVisibility(View.VISIBLE);
			mLoadBtnSubmit.setBtnText(R.string.delete_entry);
		}
		mEditBtnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The true variant of the time getters is what gets sent; on-screen labels use the
				// false variant.
				setSchedule(deviceInfo,
						mScheduleChange.getCloseTime(context, true),
						mScheduleChange.getOpenTime(context, true),
						mScheduleChange.repeat_day);
			}
		});

		if (mIsAddSchedule) {
			mEditBtnSubmit.setVisibility(View.GONE);
		} else {
			mEditBtnSubmit.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Draws the baseline state; in off-all-day mode the time rows are disabled and their listeners
	 * removed so no time dialog can open.
	 */
	private void initShowInfo() {
		if (null != mScheduleItem) {
			if (mScheduleItem.isOffAllday()) {
				mRepateveryselected.setVisibility(View.VISIBLE);// 全选为可见
				mTurnofftv.setText(getString(R.string.turnofftime));
				mTurnontv.setText(getString(R.string.turnofftime));
				mTurnonat.setEnabled(false);
				mTurnoffat.setEnabled(false);
				mTurnoffat.setOnClickListener(null);
				mTurnonat.setOnClickListener(null);
			} else {

				mRepateveryselected.setVisibility(View.INVISIBLE);
				String off_at = mScheduleItem.getCloseTime(this, false);
				String on_at = mScheduleItem.getOpenTime(this, false);

				// Only the four exact forms listed are rewritten, keeping their suffix, for
				// example "00:00 PM" becomes "12:00 PM"; any other time is shown unchanged.
				if (off_at.equals("00:00 AM") || off_at.equals("00:00 PM")
						|| off_at.equals("00:00 上午")
						|| off_at.equals("00:00 下午"))
					off_at = off_at.replace("00:00", "12:00");
				if (on_at.equals("00:00 AM") || on_at.equals("00:00 PM")
						|| on_at.equals("00:00 上午")
						|| on_at.equals("00:00 下午"))
					on_at = on_at.replace("00:00", "12:00");

				mTurnofftv.setText(off_at);
				mTurnontv.setText(on_at);
				mTurnonat.setEnabled(true);
				mTurnoffat.setEnabled(true);
				mTurnoffat.setOnClickListener(this);
				mTurnonat.setOnClickListener(this);
			}
			// Seeds the static picker state with this schedule's days; onResume runs after
			// onCreate and copies gRepeatDay back, so without this a value left from an earlier
			// screen would overwrite the schedule.
			SelectedRepeateActivity.gRepeatDay = mScheduleChange.repeat_day;
			showSwitchState();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// onResume also runs when returning from SelectedRepeateActivity, so the days picked there
		// are copied into the working copy and relabelled.
		mScheduleChange.repeat_day = SelectedRepeateActivity.gRepeatDay;
		mRepeateweekday.setText(mScheduleChange.stringOfRepeatday(this));
	}

	/**
	 * When the baseline has no schedule_id, the bottom button is shown in add mode and hidden in
	 * edit mode; when it has one, the button is always shown.
	 */
	private void showSwitchState() {
		if (TextUtils.isEmpty(mScheduleItem.schedule_id)) {
			if (mIsAddSchedule) {
				mLoadBtnSubmit.setVisibility(View.VISIBLE);
			} else {
				mLoadBtnSubmit.setVisibility(View.INVISIBLE);
			}
		} else {
			mLoadBtnSubmit.setVisibility(View.VISIBLE);
		}
	}

	private void initTitleBar() {
		TextView title = (TextView) findViewById(R.id.title_content);
		// Any type other than 0 or 1 leaves the layout's title text as it is.
		if (mScheduleType == 0)
			title.setText(R.string.camera_turnoff_schedule);
		else if (mScheduleType == 1)
			title.setText(R.string.quiethours);
		title.setVisibility(View.VISIBLE);
		Button back = (Button) findViewById(R.id.back);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLeaveDialog();
			}
		});
	}

	/** show leave page dialog */
	private void showLeaveDialog() {
		// If nothing changed, the screen closes at once; otherwise the confirm dialog's positive
		// button reaches finish() through the dialog_positive case.
		if (!mScheduleChange.equals(mScheduleItem)) {
			mDialog = DialogUtils.showDialog(this, this,
					R.string.leavethepage,
					R.string.dlg_selectdate_btn_cancel, R.string.leave);
			mDialog.show();
		} else {
			finish();

		}
	}

	/** show time dialog(off at, on at) */
	private void showTimeDialog(SimpleTime time, final boolean isOff) {
		// After confirmation the picked hour and minute go into the working copy, and the label is
		// rebuilt from it; a 00:00 result is mapped to 12:00 in the language chosen by
		// ZsightApp.isZh, so "00:00 AM" becomes "12:00 AM" when isZh is false.
		DialogUtils.showTimeDlg(this, time, false,
				new DialogUtils.OnTimeDlgClickListener() {
					@Override
					public boolean onClick(boolean isCancel, View which,
							SimpleTime sel) {
						if (!isCancel) {
							if (isOff) {
								mScheduleChange
										.setCloseTime(sel.hour(), sel.minute());
								String off_at = mScheduleChange.getCloseTime(
										ScheduleAddActivity.this, false);
								if (off_at.equals("00:00 AM")
										|| off_at.equals("00:00 上午")) {
									if (ZsightApp.isZh) {
										off_at = "12:00 上午";
									} else {
										off_at = "12:00 AM";
									}
								}
								if (off_at.equals("00:00 PM")
										|| off_at.equals("00:00 下午")) {
									if (ZsightApp.isZh) {
										off_at = "12:00 下午";
									} else {
										off_at = "12:00 PM";
									}
								}
								mTurnofftv.setText(off_at);

							} else {

								mScheduleChange
										.setOpenTime(sel.hour(), sel.minute());
								String on_at = mScheduleChange.getOpenTime(
										ScheduleAddActivity.this, false);

								if (on_at.equals("00:00 AM")
										|| on_at.equals("00:00 上午")) {
									if (ZsightApp.isZh) {
										on_at = "12:00 上午";
									} else {
										on_at = "12:00 AM";
									}
								}
								if (on_at.equals("00:00 PM")
										|| on_at.equals("00:00 下午")) {
									if (ZsightApp.isZh) {
										on_at = "12:00 下午";
									} else {
										on_at = "12:00 PM";
									}
								}

								mTurnontv.setText(on_at);
							}
						}
						return false;
					}
				});
	}

	/** show delete confirmation dialog */
	private void showDeleteDialog() {
		// The confirmation dialog is built once and reused on later delete taps.
		if (mSureDialog == null) {
			mSureDialog = DialogUtils.showDialog(this, this,
					R.string.sure_delete, R.string.dialog_negative,
					R.string.delete_entry);
		}
		if (mSureDialog != null) {
			mSureDialog.show();
		}
	}

	/**
	 * Used by the dialog cancel button and by onDestroy, so neither dialog is still showing when
	 * the activity is destroyed.
	 */
	private void closeDialog() {
		if (mSureDialog != null && mSureDialog.isShowing())
			mSureDialog.dismiss();
		if (mDialog != null && mDialog.isShowing())
			mDialog.dismiss();
	}

	/** set schedule for turn off time, turn on time, repeat day */
	public void setSchedule(DeviceInfo deviceInfo, String off_at, String on_at,
			int repeat_day) {
		pBarDialog = DialogUtils.showProgressDialog(this,
				getString(R.string.waitting));
		// schedule_id is added only when the working copy has one, so an add request carries no
		// id; flag sends the schedule type.
		String nParams = "tokenid=" + ZsightApp.getTokenId();
		nParams += "&physical_id=" + deviceInfo.deviceID;
		nParams += "&dev_type=" + deviceInfo.DeviceType;
		nParams += "&flag=" + mScheduleType;
		if (!TextUtils.isEmpty(mScheduleChange.schedule_id))
			nParams += "&schedule_id=" + mScheduleChange.schedule_id;
		nParams += "&off_at=" + off_at;
		nParams += "&on_at=" + on_at;
		nParams += "&repeat_day=" + repeat_day;
		// The listener is set on the shared HttpClient before each request so the reply is
		// delivered to this activity's HandleHttpData.
		HttpClient.getInstance().setListener(this);
		HttpClient.getInstance().AddHttpPostRquest(Constants.SetSchedule,
				nParams, REQ_MESSAGE_SET_SCHEDULE);

	}

	/** delete schedule */
	private void deleteSchedule() {
		pBarDialog = DialogUtils.showProgressDialog(this,
				getString(R.string.waitting));
		String nParams = "tokenid=" + ZsightApp.getTokenId();
		nParams += "&physical_id=" + deviceInfo.deviceID;
		nParams += "&dev_type=" + deviceInfo.DeviceType;
		// The working copy's id comes from the clone of the baseline, so it is the id of the
		// schedule being edited.
		nParams += "&schedule_id=" + mScheduleChange.schedule_id;
		HttpClient.getInstance().setListener(this);
		HttpClient.getInstance().AddHttpPostRquest(Constants.DelSchedule,
				nParams, REQ_MESSAGE_DEL_SCHEDULE);
	}

	@Override
	protected void onDestroy() {
		closeDialog();
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {

		// turn off at
		case R.id.turnoffat:
			showTimeDialog(mScheduleChange.off_at, true);
			break;

		// turn on at
		case R.id.turnonat:
			showTimeDialog(mScheduleChange.on_at, false);

			break;

		case R.id.offallday:
			// A visible check mark means off-all-day is on; turning it off restores the baseline
			// times, and the labels are refreshed only when the baseline itself was not
			// off-all-day.
			if (mRepateveryselected.getVisibility() == View.VISIBLE) {
				mScheduleChange.setTime(mScheduleItem);
				mRepateveryselected.setVisibility(View.INVISIBLE);
				if (!mScheduleItem.isOffAllday()) {
					mTurnofftv.setText(mScheduleItem.getCloseTime(this, false));
					mTurnontv.setText(mScheduleItem.getOpenTime(this, false));
				}
				mTurnonat.setEnabled(true);
				mTurnoffat.setEnabled(true);
				mTurnoffat.setOnClickListener(this);
				mTurnonat.setOnClickListener(this);
			} else {
				// Turning off-all-day on clears the working copy's times with resetTime and
				// disables both time rows.
				mScheduleChange.resetTime();
				mRepateveryselected.setVisibility(View.VISIBLE);
				mTurnofftv.setText(getString(R.string.turnofftime));
				mTurnontv.setText(getString(R.string.turnofftime));
				mTurnonat.setEnabled(false);
				mTurnoffat.setEnabled(false);
				mTurnoffat.setOnClickListener(null);
				mTurnonat.setOnClickListener(null);
			}
			break;
		/** repeat every */
		case R.id.repeatevery:
			Intent nSelectedIntent = new Intent(this,
					SelectedRepeateActivity.class);
			// The picker works on the static gRepeatDay; the result is read back in onResume.
			startActivity(nSelectedIntent);
			break;
		case R.id.dialog_cancel:
			closeDialog();
			break;
		// Both dialogs share this button id; the dialog that is currently showing decides whether
		// the screen closes or the schedule is deleted.
		case R.id.dialog_positive:
			if (mDialog != null && mDialog.isShowing())
				finish();
			if (mSureDialog != null && mSureDialog.isShowing()) {
				deleteSchedule();
			}
			break;
		case R.id.btn_loading:
			if (mIsAddSchedule) {
				setSchedule(deviceInfo,
						mScheduleChange.getCloseTime(this, true),
						mScheduleChange.getOpenTime(this, true),
						mScheduleChange.repeat_day);
			} else {
				// A delete is offered only for a schedule that already has a server id.
				if (!TextUtils.isEmpty(mScheduleItem.schedule_id))
					showDeleteDialog();
			}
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

	@Override
	public void HandleHttpData(String aJsonStr, int aRequestCode, int aError) {
		// For a set request, obj becomes data.schedule_id only when result is a success.
		if (aRequestCode == REQ_MESSAGE_SET_SCHEDULE) {
			Message msg = mHandler.obtainMessage();
			msg.what = REQ_MESSAGE_SET_SCHEDULE;
			if (!TextUtils.isEmpty(aJsonStr)) {
				try {
					JSONObject resultObj = new JSONObject(aJsonStr);
					String nResult = resultObj.getString("result");
					if (Utils.IsSuccess(nResult)) {
						msg.obj = resultObj.getJSONObject("data")
								.getString("schedule_id");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				msg.obj = "";
			}
			mHandler.sendMessage(msg);
		} else if (aRequestCode == REQ_MESSAGE_DEL_SCHEDULE) {
			Message msg = mHandler.obtainMessage();
			msg.what = REQ_MESSAGE_DEL_SCHEDULE;
			if (!TextUtils.isEmpty(aJsonStr)) {
				try {
					JSONObject resultObj = new JSONObject(aJsonStr);
					String nResult = resultObj.getString("result");
					// For a delete request, obj holds the result string itself on success, which
					// makes it non-null for the handler.
					if (Utils.IsSuccess(nResult))
						msg.obj = nResult;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				// An empty reply gives obj an empty string, so both request types end in the
				// failure toast.
				msg.obj = "";
			}
			mHandler.sendMessage(msg);
		}
	}
}
