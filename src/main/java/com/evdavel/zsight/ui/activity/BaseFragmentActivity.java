/*
 * Base activity for the app's fragment screens. It binds a shared title bar with back, title text,
 * playback and right controls, and swaps detail fragments into a container while resetting that
 * bar for each target. It shows single toasts and a help popup that appears once per key, stored
 * in the "settings" preferences. It runs flash and fade animations that hide their views when they
 * end, and it writes media and device rows through an AsyncQueryHandler. The layout holding the
 * title bar ids must already be set when onCreate runs, because initTitleView looks them up and
 * attaches a listener straight away.
 */
package com.evdavel.zsight.ui.activity;

import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.evdavel.zsight.ZsightApp;
import com.evdavel.zsight.activity.R;
import com.evdavel.zsight.database.ProviderConstants;
import com.evdavel.zsight.net.data.DeviceInfo;
import com.evdavel.zsight.ui.fragment.AboutFragment;
import com.evdavel.zsight.ui.fragment.AccoutManagerDetailFragment;
import com.evdavel.zsight.ui.fragment.DeviceInfosFragment;
import com.evdavel.zsight.ui.fragment.HelpDetailFragment;
import com.evdavel.zsight.ui.fragment.IdcManagerDetailFragment;
import com.evdavel.zsight.ui.fragment.LiveVideoFragment;
import com.evdavel.zsight.ui.fragment.MoreFragment;
import com.evdavel.zsight.ui.fragment.PlaybackFragment;
import com.evdavel.zsight.ui.fragment.StorageFragment;
import com.evdavel.zsight.utils.Utils;

public abstract class BaseFragmentActivity extends FragmentActivity {
	/**
	 * Title bar widgets looked up once in initTitleView; subclasses use them directly, and the
	 * setters below reach them by resource id.
	 */
	public Button backBtn;
	public TextView contentTV;
	public Button video_playbackBtn;
	public Button rightBtn;

	/**
	 * Built lazily and kept until closePopupWindow nulls it, so the next show inflates it again
	 * with the new message.
	 */
	private PopupWindow mPopupWindow = null;
	/**
	 * Holds the last toast so a new one can cancel it first.
	 */
	private Toast mToast;

	/**
	 * Created in onCreate; insert and updateDeviceInfo depend on it, so they must not be called
	 * before onCreate.
	 */
	private QueryHandler mQueryHandler;
	/**
	 * Both animations are loaded once on first use and shared by every later startAnimation call.
	 */
	private Animation mAplaAnim = null;
	private Animation mCaptureAnim = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initTitleView();
		mQueryHandler = new QueryHandler(BaseFragmentActivity.this);
	}

	private void initTitleView() {
		backBtn = (Button) findViewById(R.id.back);
		contentTV = (TextView) findViewById(R.id.title_content);
		video_playbackBtn = (Button) findViewById(R.id.title_video_playback);
		rightBtn = (Button) findViewById(R.id.title_right_button);

		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Routed through onBackPressed so a back click also closes the popup and finishes
				// the activity.
				onBackPressed();
			}
		});
	}

	public void setError(EditText editText, int res) {
		setError(editText, getString(res));
	}

	public void setError(EditText editText, String info) {
		CharSequence error;
		// The message is wrapped in black font markup and concatenated without escaping, so any
		// markup in info is rendered too.
		error = Html.fromHtml("<font color=#000000>" + info + "</font>");
		editText.setError(error);
		// Focus moves to the field so its error popup is shown.
		editText.requestFocus();
	}

	/**
	 * 发送信息
	 * 
	 * @param qr
	 */
	public void send(String qr) {
		// Any receiver registered for this action gets the QR text under the "search_qr_id" extra.
		Intent mIntent = new Intent("com.evdavel.zsight.device_search_qr_id_receiver");
		mIntent.putExtra("search_qr_id", qr);
		sendBroadcast(mIntent);
	}

	/**
	 * 隐藏键盘
	 * 
	 * @param editText
	 */
	public void closeKeyBoard(EditText editText) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Flag 0 hides the keyboard however it was opened.
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	@Deprecated
	public void setTitle(int back, int content, int video_playback, int right) {
		setTitle(back, getString(content), video_playback, right);
	}

	@Deprecated
	public void setTitle(int back, String content, int video_playback, int right) {
		// Visibility arguments take View.VISIBLE, INVISIBLE or GONE; an empty content string hides
		// the title instead of showing blank text.
		backBtn.setVisibility(back);
		if (TextUtils.isEmpty(content)) {
			contentTV.setVisibility(View.GONE);
		} else {
			contentTV.setVisibility(View.VISIBLE);
			contentTV.setText(content);
		}
		video_playbackBtn.setVisibility(video_playback);
		rightBtn.setVisibility(right);
	}

	public void setListener(int btnId, View.OnClickListener listener) {
		// Ids other than the four title bar ids are ignored.
		switch (btnId) {
		case R.id.back:
			backBtn.setOnClickListener(listener);
			break;
		case R.id.title_right_button:
			rightBtn.setOnClickListener(listener);
			break;
		case R.id.title_content:
			contentTV.setOnClickListener(listener);
			break;
		case R.id.title_video_playback:
			video_playbackBtn.setOnClickListener(listener);
			// Setting a listener also re-enables the playback button, undoing an earlier
			// setTitleEnable(..., false).
			video_playbackBtn.setEnabled(true);
			break;
		}
	}

	public void setTitleStatus(int btnId, int status) {
		switch (btnId) {
		case R.id.back:
			backBtn.setVisibility(status);
			break;
		case R.id.title_right_button:
			rightBtn.setVisibility(status);
			break;
		case R.id.title_content:
			contentTV.setVisibility(status);
			break;
		case R.id.title_video_playback:
			video_playbackBtn.setVisibility(status);
			break;
		}
	}

	public void setTitleVideoPlayBackEnable() {
		// Only swaps the drawable; the button's enabled state is left unchanged.
		setBackground(R.id.title_video_playback, R.drawable.video_playback_live_lan);
	}

	public void setTitleEnable(int btnId, boolean enable) {
		switch (btnId) {
		case R.id.back:
			backBtn.setEnabled(enable);
			backBtn.setClickable(enable);
			break;
		case R.id.title_right_button:
			rightBtn.setEnabled(enable);
			rightBtn.setClickable(enable);
			break;
		case R.id.title_content:
			// The title text is only enabled or disabled; its clickable flag is not touched.
			contentTV.setEnabled(enable);
			break;
		case R.id.title_video_playback:
			video_playbackBtn.setEnabled(enable);
			video_playbackBtn.setClickable(enable);
			break;
		}
	}

	/**
	 * Argument order is back, title, playback, right, matching the calls in reSetTitle.
	 */
	public void setTitleStatus(int back, int title, int video_playback, int right) {
		backBtn.setVisibility(back);
		contentTV.setVisibility(title);
		video_playbackBtn.setVisibility(video_playback);
		rightBtn.setVisibility(right);
	}

	public void setBackground(int btnId, int resid) {
		// Only the right and playback buttons take a background; any other id does nothing.
		switch (btnId) {
		case R.id.title_right_button:
			rightBtn.setBackgroundResource(resid);
			break;
		case R.id.title_video_playback:
			video_playbackBtn.setBackgroundResource(resid);
			break;
		}
	}

	public void setTitleContent(int resid) {
		setTitleContent(getString(resid));
	}

	public void setTitleContent(String content) {
		// Null or empty content hides the title view.
		if (!TextUtils.isEmpty(content)) {
			contentTV.setVisibility(View.VISIBLE);
			contentTV.setText(content);
		} else {
			contentTV.setVisibility(View.GONE);
		}
	}

	public void showDetailFragment(int replace, int to, Bundle args) {
		// The title is reset even when no fragment matches, so ids with no case below only change
		// the bar. For example, to = R.id.rb_list shows the device list title with the add
		// drawable on the right button, then puts a DeviceInfosFragment into the container
		// replace.
		reSetTitle(to);
		Fragment fragment = null;
		switch (to) {
		/** 帮助 **/
		case R.layout.helpdetail:
			fragment = new HelpDetailFragment();
			break;

		/** 实况 **/
		case R.layout.video_live:
			fragment = new LiveVideoFragment();
			break;

		/** 录像 **/
		case R.layout.video_playback:
			fragment = new PlaybackFragment();
			break;

		/** 列表 **/
		case R.id.rb_list:
			fragment = new DeviceInfosFragment();
			break;

		case R.id.rb_storage:
			fragment = new StorageFragment();
			break;

		/** 更多 **/
		case R.id.rb_more:
			fragment = new MoreFragment();
			break;
		case R.id.accout_manager:
			fragment = new AccoutManagerDetailFragment();
			break;
		case R.id.menu_more_copyright:
			fragment = new AboutFragment();
			break;

		case R.id.idc_manager:
			fragment = new IdcManagerDetailFragment();
			break;
		}
		if (fragment != null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			if (args != null) {
				// Arguments must be attached before the commit so the fragment can read them when
				// it is created.
				fragment.setArguments(args);
			}
			ft.replace(replace, fragment);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			// Allows the swap even after the state has been saved, at the cost of it being lost if
			// the activity is restored.
			ft.commitAllowingStateLoss();
		}
	}

	private void reSetTitle(int to) {
		switch (to) {
		/** 帮助 **/
		case R.layout.helpdetail:
			setTitleStatus(View.VISIBLE, View.VISIBLE, View.GONE, View.GONE);
			setTitleContent(R.string.help_activity_title);
			break;

		/** 实况 **/
		case R.layout.video_live:
			// In test count mode the live view keeps only the back button; the playback and right
			// buttons stay hidden.
			if (ZsightApp.isTestCount()) {
				setTitleStatus(View.VISIBLE, View.GONE, View.GONE, View.GONE);
			} else {
				setTitleStatus(View.VISIBLE, View.GONE, View.VISIBLE, View.VISIBLE);
			}
			setBackground(R.id.title_video_playback, R.drawable.video_playback_live);
			break;

		/** 录像 **/
		case R.layout.video_playback:
			setTitleStatus(View.VISIBLE, View.GONE, View.VISIBLE, View.VISIBLE);
			setBackground(R.id.title_video_playback, R.drawable.video_playback_playback);
			break;

		/** 列表 **/
		case R.id.rb_list:
			if (ZsightApp.isTestCount()) {
				setTitleStatus(View.VISIBLE, View.VISIBLE, View.GONE, View.GONE);
			} else {
				// The normal list hides back and shows the right add button, whose drawable is set
				// just below.
				setTitleStatus(View.GONE, View.VISIBLE, View.GONE, View.VISIBLE);
			}
			setTitleContent(R.string.device_list);
			setBackground(R.id.title_right_button, R.drawable.selector_btn_add);
			break;

		case R.id.rb_storage:
			setTitleStatus(View.GONE, View.VISIBLE, View.GONE, View.GONE);
			setTitleContent(R.string.menu_storage_title);
			break;

		case R.id.rb_more:
			setTitleStatus(View.GONE, View.VISIBLE, View.GONE, View.GONE);
			setTitleContent(R.string.menu_more_title);
			break;

		case R.id.accout_manager:
			setTitleStatus(View.VISIBLE, View.VISIBLE, View.GONE, View.GONE);
			setTitleContent(R.string.accout_manager);
			break;

		case R.id.menu_more_copyright:
			setTitleStatus(View.VISIBLE, View.VISIBLE, View.GONE, View.GONE);
			setTitleContent(R.string.about_activity_title);
			break;

		// This and the next wifi id, like any id handled only here, just retitle the bar;
		// showDetailFragment creates no fragment for them.
		case R.id.menu_more_smartlink_wifi_conf:
			setTitleStatus(View.VISIBLE, View.VISIBLE, View.GONE, View.GONE);
			setTitleContent(R.string.wifi_conf);
			break;

		case R.id.menu_more_ezlink_wifi_conf:
			setTitleStatus(View.VISIBLE, View.VISIBLE, View.GONE, View.GONE);
			setTitleContent(R.string.ezlink_wifi_conf);
			break;

		case R.id.idc_manager:
			setTitleStatus(View.VISIBLE, View.VISIBLE, View.GONE, View.GONE);
			setTitleContent(R.string.idc_manager);
			break;
		}
	}

	public void showToast(int resId) {
		showToast(getString(resId));
	}

	public void showToast(String msg) {
		// Cancelling the previous toast makes rapid calls replace it instead of queueing behind
		// it.
		if (mToast != null) {
			mToast.cancel();
			mToast = null;
		}
		mToast = Toast.makeText(ZsightApp.context, msg, Toast.LENGTH_SHORT);
		mToast.show();
	}

	public void showToastHelp(String key, int msg) {
		// Shows the popup at most once per key. On the first call the key is absent, so the
		// default true shows it; false is then stored and later calls skip it. In test count mode
		// nothing is shown or stored.
		if (!ZsightApp.isTestCount()) {
			boolean value = getBoolean(key, true);
			if (value) {
				showPopupWindow(msg);
			}
			// Stored even when the popup was skipped because the right button was hidden, so that
			// hint is not offered again.
			setBoolean(key, false);
		}
	}

	private void showPopupWindow(int msg) {
		// While a popup is cached its text is not updated, so a different msg shows only after
		// closePopupWindow has cleared it.
		if (mPopupWindow == null) {
			View view = LayoutInflater.from(this).inflate(R.layout.toast_help, null);
			TextView toastMsg = (TextView) view.findViewById(R.id.toast_msg);
			toastMsg.setText(msg);
			mPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
		}
		// Anchored under the right button, and shown only while that button is visible.
		if (rightBtn.getVisibility() == View.VISIBLE) {
			mPopupWindow.setOutsideTouchable(true);
			mPopupWindow.showAsDropDown(rightBtn, 0, 0);
		}
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		// Same private "settings" file that setBoolean writes.
		SharedPreferences prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
		return prefs.getBoolean(key, defaultValue);
	}

	private void setBoolean(String key, boolean value) {
		SharedPreferences prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
		// commit writes synchronously, so the flag is stored before showToastHelp returns.
		prefs.edit().putBoolean(key, value).commit();
	}

	public void closePopupWindow() {
		// Only a showing popup is dismissed and cleared; one built but never shown stays cached
		// with its text.
		if (mPopupWindow != null && mPopupWindow.isShowing()) {
			mPopupWindow.dismiss();
			mPopupWindow = null;
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Any touch anywhere dismisses the help popup.
		closePopupWindow();
		// Touches are also forwarded to a LiveVideoFragment in the video_playback_content
		// container; its return value is ignored and normal dispatch still runs.
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.video_playback_content);
		if (fragment instanceof LiveVideoFragment) {
			((LiveVideoFragment) fragment).dispatchTouchEvent(ev);
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onBackPressed() {
		closePopupWindow();
		super.onBackPressed();
		// finish runs after the default handling, so the activity closes even when that handling
		// only popped a fragment.
		finish();
	}

	@Override
	protected void onDestroy() {
		// Cancelled here so the last toast does not stay on screen after the activity is
		// destroyed.
		if (mToast != null) {
			mToast.cancel();
			mToast = null;
		}
		closePopupWindow();
		super.onDestroy();
	}

	/****************************************** Media Database method start ********************************************/

	/**
	 * @param which
	 *            -------- 数据库操作标识 【0 表示插入】
	 * @param objects
	 *            -------- 根据which 传递参数(注意传递参数的先后顺序):
	 *            (DeviceInfo deviceInfo, String photoPath, String videoPath)
	 * @return 始终返回 null
	 */
	public Uri insert(final int which, Object... objects) {
		// Only which 0 (media) is handled, and objects must be exactly device, photo path, video
		// path in that order. Otherwise value stays empty and nothing is written. The insert runs
		// asynchronously, and QueryHandler shows no toast for inserts.
		ContentValues value = new ContentValues();
		Uri uri = null;
		switch (which) {
		case 0:
			uri = ProviderConstants.Media.CONTENT_URI;
			if (objects != null && objects.length == 3) {
				// A wrong type in any slot throws ClassCastException here.
				DeviceInfo deviceInfo = (DeviceInfo) objects[0];
				String photoPath = (String) objects[1];
				String videoPath = (String) objects[2];
				buildMediaValues(value, deviceInfo, photoPath, videoPath);
			}
			break;
		}
		if (value.size() > 0 && uri != null) {
			mQueryHandler.startInsert(0, null, uri, value);
		}
		return null;
	}

	private void buildMediaValues(ContentValues value, DeviceInfo device, String picture, String video) {
		// A video path makes a type 0 row whose picture lives in the video cache dir; otherwise a
		// type 1 photo row. A dir prefix is added only when the path does not already contain it.
		// For example, picture "a.jpg" with an empty video gives type 1 and picture DIR_PHOTO +
		// "a.jpg".
		if (device != null) {
			value.put("deviceID", device.deviceID);
			value.put("channel", device.which);
		}
		if (!TextUtils.isEmpty(video)) {
			value.put("type", 0);
			if (picture != null && picture.contains(Utils.DIR_VIDEO_CACHE)) {
				value.put("picture", picture);
			} else {
				value.put("picture", Utils.DIR_VIDEO_CACHE + picture);
			}

			if (video.contains(Utils.DIR_VIDEO)) {
				value.put("video", video);
			} else {
				value.put("video", Utils.DIR_VIDEO + video);
			}
		} else {
			value.put("type", 1);
			if (picture != null && picture.contains(Utils.DIR_PHOTO)) {
				value.put("picture", picture);
			} else {
				value.put("picture", Utils.DIR_PHOTO + picture);
			}
		}
	}

	/**
	 * The animation object is shared, so each call replaces its listener, and only the views from
	 * the latest call are hidden when it ends.
	 */
	private Animation addAnim(final boolean isCapture, final View... views) {
		Animation anim = null;
		if (isCapture) {
			if (mCaptureAnim == null) {
				mCaptureAnim = AnimationUtils.loadAnimation(this, R.anim.snap_anim);
			}
			anim = mCaptureAnim;
		} else {
			if (mAplaAnim == null) {
				mAplaAnim = AnimationUtils.loadAnimation(this, R.anim.apla_out);
			}
			anim = mAplaAnim;
		}
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (isCapture) {
					if (views != null) {
						for (View view : views) {
							if (view.getVisibility() != View.GONE) {
								view.setVisibility(View.GONE);
							}
						}
					}
				} else {
					// Orientation is read when the animation ends, so the fade hides its views
					// only if the screen is landscape at that moment.
					final Configuration config = getResources().getConfiguration();
					if (config.orientation == Configuration.ORIENTATION_LANDSCAPE && views != null) {
						for (View view : views) {
							if (view.getVisibility() != View.GONE) {
								view.setVisibility(View.GONE);
							}
						}
					}
				}
			}
		});
		return anim;
	}

	public void startAnimation(final boolean isCapture, final View... views) {
		Animation anim = addAnim(isCapture, views);
		// Reset so a reused animation starts again from its beginning.
		anim.reset();
		if (views != null) {
			for (View aview : views) {
				if (aview.getVisibility() != View.VISIBLE) {
					// Views are made visible first so the effect can be seen; the end listener
					// hides them again.
					aview.setVisibility(View.VISIBLE);
				}
				aview.startAnimation(anim);
			}
		}
	}

	public void cancelAnimation(final boolean isCapture, final View... views) {
		if (isCapture) {
			if (mCaptureAnim != null) {
				mCaptureAnim.reset();
				mCaptureAnim.cancel();
			}
		} else {
			if (mAplaAnim != null) {
				mAplaAnim.reset();
				mAplaAnim.cancel();
			}
		}
		if (views != null) {
			for (View view : views) {
				// Detaches the animation from each view so it stops drawing.
				view.clearAnimation();
			}
		}
	}

	/***************************************
	 * handler database operation method start
	 ***************************************************/
	final class QueryHandler extends AsyncQueryHandler {
		public QueryHandler(Context context) {
			super(context.getContentResolver());
		}

		@Override
		protected void onUpdateComplete(int token, Object cookie, int result) {
			// result is the number of updated rows; zero updates show no toast.
			if (result > 0) {
				showToast(R.string.save_succ);
			}
			super.onUpdateComplete(token, cookie, result);
		}
	}

	/** update database DeviceInfo **/
	public void updateDeviceInfo(DeviceInfo deviceInfo, boolean isAdd) {
		ContentValues values = new ContentValues();
		// An mCache of -1 means no value, so mrecver is left out.
		if (deviceInfo.mCache != -1) {
			values.put("mrecver", deviceInfo.mCache);
		}
		if (isAdd) {
			values.put("isOnline", 1);
			// Marks the row as added by the current user id.
			values.put("isAdd", ZsightApp.getUserid());
		}
		// An alias equal to the device id is stored as empty. For example, deviceID "X1" with
		// alias "X1" stores "".
		values.put("alias", deviceInfo.deviceID.equals(deviceInfo.alias) ? "" : deviceInfo.alias);
		if (deviceInfo.user != null && deviceInfo.password != null) {
			values.put("user", deviceInfo.user);
			values.put("password", deviceInfo.password);
		}
		// Updates the row matching deviceID when Utils.isExistOrAdd reports it exists; otherwise
		// inserts a new row.
		if (Utils.isExistOrAdd(this, deviceInfo.deviceID, false)) {
			mQueryHandler.startUpdate(0, null, ProviderConstants.DeviceInfoDB.CONTENT_URI, values, "deviceID =?",
					new String[] { deviceInfo.deviceID });
		} else {
			if (isAdd) {
				// Newly inserted rows that are being added start with isOnline 0, overriding the 1
				// set above; updated rows keep 1.
				values.put("isOnline", 0);
			}
			values.put("deviceID", deviceInfo.deviceID);
			mQueryHandler.startInsert(0, null, ProviderConstants.DeviceInfoDB.CONTENT_URI, values);
		}
	}
}
