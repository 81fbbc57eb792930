/*
 * Runs the video screen for one device: it shows a live or playback fragment, logs in to the
 * device, and handles a change away from the default password. onCreate takes the DeviceInfo from
 * the intent, marks it offline, shows the live fragment and broadcasts a device search.
 * doOnReceive reads the search result and reloads the device row. It then chooses P2P or LAN and
 * posts message 2 (log in) or 3 (login result) to mHandler. Replies come back through
 * handleRecData, handleError or the p2p status receiver and end in dealLoginResult. mWhich records
 * which dialog is open, and onClick and doEditOrCommitPasswordOrStartActivity both branch on it.
 */
package com.evdavel.zsight.ui.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdavel.zsight.ZsightApp;
import com.evdavel.zsight.activity.R;
import com.evdavel.zsight.database.ProviderConstants;
import com.evdavel.zsight.net.client.BaseClient;
import com.evdavel.zsight.net.client.INewNetListener;
import com.evdavel.zsight.net.client.NetEngine;
import com.evdavel.zsight.net.client.P2PManager;
import com.evdavel.zsight.net.data.DataUtils;
import com.evdavel.zsight.net.data.DeviceInfo;
import com.evdavel.zsight.net.datapacket.BaseDataPacket;
import com.evdavel.zsight.net.datapacket.CMDConstants;
import com.evdavel.zsight.net.datapacket.LoginDataPacket;
import com.evdavel.zsight.net.datapacket.SystemParameterDataPacket;
import com.evdavel.zsight.net.httpclient.HttpClient;
import com.evdavel.zsight.ui.adapter.DeviceInfoAdapter;
import com.evdavel.zsight.ui.fragment.LiveVideoFragment;
import com.evdavel.zsight.utils.LogUtils;

import java.io.FileInputStream;

import org.apache.http.util.EncodingUtils;

/**
 * Handles clicks on the title buttons and on the dialog buttons, receives TCP replies through
 * INewNetListener and receives the server reply to the password update through HttpResult.
 */
public class VideoViewActivity extends BaseActivity implements
		View.OnClickListener, OnShowFragmentListener, INewNetListener,HttpClient.HttpResult{
	private TextView mLine1;

	/**
	 * 当前展示的view类型，直播或回放
	 */
	private int mCurrentFragment = R.layout.video_live;

	private DeviceInfo mDevice;				// 当前播放的设备
	private String mPassword;				// 登录设备的密码
	/**
	 * -1 means no dialog is open, and closeDialog always resets it to -1.
	 */
	private int mWhich = -1;				// 当前弹出的dialog类型
	private Dialog mDialog;					// 弹出dialog
	private NetEngine mNetEngine;			// 网络引擎

	private RelativeLayout mTitleLayout;	// 操作条
	/**
	 * The same Bundle is passed to every fragment switch, carrying the keys "deviceinfo" and
	 * "login_status".
	 */
	private Bundle args = new Bundle();		// 传给fragment的参数

	private static final int DIALODG_WHICH_UNSAFE_PASSWORD = 11; // 不安全的默认密码
	private static final int DIALODG_WHICH_CHANGE_PASSWORD = 12; // 修改密码
	private static final int DIALODG_WHICH_LOGIN_FAILD = 13; // 登录失败
	private static final int DIALODG_WHICH_LOGIN_FAILD_UNKOWN = 14; // 未知登录失败
	public static final int DIALODG_WHICH_DECODE_FAILD_UNKOWN = 15; // 视频解码失败
	public static final int DIALODG_WHICH_NETWORK_ERROR = 16;		// 网络失败
	public static final int DIALODG_WHICH_OFFLINE = 17;				// 设备不在线
	public static final int DIALODG_WHICH_TIMEOUT = 18;				// 连接超时
	
	private static final int SETTING_REQUESTCODE = 10;
	
	/**
	 * Retry limit used in dealLoginResult: the screen gives up only when mTryCount is greater than
	 * 5, so the user gets six retries (counts 1 to 6) before it closes.
	 */
	private static final int TRY_MAX_TIMES = 5;
	
    
	/**
	 * Set to true in onCreate.
	 */
	public static boolean mChangeTable = true;
	
	private ProgressBar mLoginLoading = null;		// 小菊花在登录时展示
	/**
	 * onCreate sets it to 0 before the first search, so a first failure shows the retry dialog; -1
	 * makes a failure start a new search instead.
	 */
	private int mTryCount = -1;						// 记录登录次数，-1第一次登录时不提示错误
	/**
	 * Set before a login or password change started here; it gates p2p failure broadcasts and
	 * updatePassword, and is cleared after use.
	 */
	private boolean isSelf = false;					// 是否是本人在登录
	/**
	 * Passed to the settings screen; the P2P online broadcast and some search results clear it,
	 * and the offline dialog sets it again.
	 */
	public boolean offline = true;					// 记录设备是否离线
	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Hardware acceleration is requested only on API 11 and above.
		if(android.os.Build.VERSION.SDK_INT >= 11){
			getWindow().setFlags(                     
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,      
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED); 
		}
		setContentView(R.layout.video_playback_activity);
		super.onCreate(savedInstanceState);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				
				mTitleLayout = (RelativeLayout) findViewById(R.id.live_playback_title_layout);
				video_playbackBtn.setEnabled(false);
				mLine1 = (TextView) findViewById(R.id.line1);
				
				mLoginLoading = (ProgressBar) findViewById(R.id.login_loading);
				mLoginLoading.setVisibility(View.GONE);
				FrameLayout.LayoutParams nParams = (FrameLayout.LayoutParams) mLoginLoading.getLayoutParams();
				// Lifts the spinner by half the menu height so it sits above the menu.
				nParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.menu_height) / 2;
				
				setListener(R.id.title_video_playback, this);
				setListener(R.id.title_right_button, this);
				
				setBackground(R.id.title_right_button,  R.drawable.selector_video_playback_setting);
				
				Intent intent = getIntent();
				if(intent != null) {
					if (intent.hasExtra("deviceinfo")) {
						mDevice = (DeviceInfo) intent
								.getSerializableExtra("deviceinfo");
						// A device from the intent always starts as offline, so the
						// search-and-login flow below runs for it.
						mDevice.isOnline = false;
						offline = true;
						args.putSerializable("deviceinfo", mDevice);
					}
				}
				
				// A restored device replaces the one from the intent.
				if(savedInstanceState != null){
					mDevice = (DeviceInfo) savedInstanceState.getSerializable("deviceinfo");
				}
				// For a device that has just arrived this is false, so the fragment starts in the
				// logged-out state.
				args.putBoolean("login_status", mDevice.isOnline);
				
				showDetailFragment(R.layout.video_live, args);
				
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				
				mNetEngine = NetEngine.getInstance();
				mChangeTable = true;
				
				// The search result arrives in doOnReceive, which leads to the login.
				if(mDevice != null && !mDevice.isOnline) {
					mTryCount = 0;
					searchDevice();
				} else {
					if (mLoginLoading.getVisibility() != View.GONE) {
						mLoginLoading.setVisibility(View.GONE);
					}
				}
				
				// Listens for P2P status broadcasts until onDestroy unregisters the receiver.
				final IntentFilter filter = new IntentFilter();
		        filter.addAction("com.evdavel.zsight.p2p_status_receiver");
		        registerReceiver(mReceiver, filter);
		        
		        // Only the owner (mIsOwner == 1) keeps the settings button, and showDetailFragment
		        // repeats this check after each switch.
		        if(mDevice != null && mDevice.mIsOwner != 1){
		        	setTitleStatus(R.id.title_right_button, View.INVISIBLE);
		        }
		        
		
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so that onCreate can restore the device after the activity is recreated.
		outState.putSerializable("deviceinfo", mDevice);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		switch (id)
		{
			// Opens the device settings, and onActivityResult handles the result under
			// SETTING_REQUESTCODE.
			case R.id.title_right_button:
				closePopupWindow();
				Intent nSetting = new Intent(VideoViewActivity.this,CameraSettingActivity.class);
	        	nSetting.putExtra("Device", mDevice);
	        	nSetting.putExtra("offline", offline);
				startActivityForResult(nSetting, SETTING_REQUESTCODE);
				break;
			case R.id.title_video_playback:
				// The device is put into args again because doOnReceive or onActivityResult may
				// have replaced mDevice since the last switch.
				switch (mCurrentFragment)
				{
					case R.layout.video_live:
						args.putSerializable("deviceinfo", mDevice);
						showDetailFragment(R.layout.video_playback, args);
						break;
					case R.layout.video_playback:
						args.putSerializable("deviceinfo", mDevice);
						showDetailFragment(R.layout.video_live, args);
						break;
				}
				break;
			// okbt and cancelbt are the buttons of the dialog built in showWhichDialog, which sets
			// this activity as their listener; mWhich tells which dialog was clicked.
			case R.id.okbt:
				doEditOrCommitPasswordOrStartActivity();
				break;
			case R.id.cancelbt:
				// Every dialog type closes on its cancel button. The case then falls through to
				// default, which does nothing.
				switch (mWhich)
				{
					case DIALODG_WHICH_LOGIN_FAILD_UNKOWN:
					case DIALODG_WHICH_NETWORK_ERROR:
					case DIALODG_WHICH_LOGIN_FAILD:
					case DIALODG_WHICH_UNSAFE_PASSWORD:
					case DIALODG_WHICH_CHANGE_PASSWORD:
					case DIALODG_WHICH_OFFLINE:
					case DIALODG_WHICH_TIMEOUT:
					case DIALODG_WHICH_DECODE_FAILD_UNKOWN:
						closeDialog();
						break;
				}
			default:
				break;
		}
	}
	
	/**
	 * 展示对应的view类型
	 ***/
	@Override
	public void showDetailFragment(int to, Bundle args)
	{
		// Records the target layout so that the next toggle goes the other way, then lets the base
		// overload place the fragment in the content container.
		mCurrentFragment = to;
		showDetailFragment(R.id.video_playback_content, to, args);
		if(mDevice != null && mDevice.mIsOwner != 1){
        	setTitleStatus(R.id.title_right_button, View.INVISIBLE);
        }
	}
	
	/**
	 * 获取窗口的焦点
	 */
	@Override
    public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			showToastHelp("device_first_setting_key",
					R.string.device_first_setting_message);
		}
		super.onWindowFocusChanged(hasFocus);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		
		// In landscape, line1 is pinned to the top (0 removes the ABOVE rule and -1 is
		// RelativeLayout.TRUE), the title bar is hidden and the window goes fullscreen.
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// 如果是横屏
			RelativeLayout.LayoutParams nParams = (RelativeLayout.LayoutParams)mLine1.getLayoutParams();
			nParams.addRule(RelativeLayout.ABOVE,0);
			nParams.addRule(RelativeLayout.ALIGN_PARENT_TOP,-1);
			mLine1.setLayoutParams(nParams);
			
			// 横屏时隐藏操作条，
			if(mTitleLayout.getVisibility() != View.GONE)mTitleLayout.setVisibility(View.GONE);
			// 设置全屏
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			
		} else {
			//如果是竖屏
			RelativeLayout.LayoutParams nParams = (RelativeLayout.LayoutParams)mLine1.getLayoutParams();
			// Portrait undoes the landscape layout. The setFlags call below changes only the bits
			// in its mask, so it just clears FLAG_FULLSCREEN.
			nParams.addRule(RelativeLayout.ABOVE,R.id.live_playback_title_layout);
			nParams.addRule(RelativeLayout.ALIGN_PARENT_TOP,0);
			mLine1.setLayoutParams(nParams);
			
			cancelAnimation(false);
			mTitleLayout.clearAnimation();
			
			// 竖屏时显示操作条
			if(mTitleLayout.getVisibility() != View.VISIBLE)mTitleLayout.setVisibility(View.VISIBLE);
			// 设置非全屏
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		super.onConfigurationChanged(newConfig);
	}
	@Override
	protected void onStop() {
		super.onStop();
		// Stamps the last connection time when the screen stops; this happens only while the
		// device is online.
		updateUpnpTimeOut();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// mDevice is set to null below, so late network replies return early in handleRecData and
		// dealLoginResult.
		unregisterReceiver(mReceiver);
		ZsightApp.mIsOpenLiveAudio = false;
		ZsightApp.mIsOpenPlaybackAudio = false;
		
		mLoginLoading.setVisibility(View.GONE);
		
		args.clear();
		mDevice = null;
		mPassword = null;
		closeDialog();
	}
	
	
	/**
	 * Over P2P, the result comes back as a p2p status broadcast that is forwarded only while
	 * isSelf is true. Over LAN, a login packet goes out by TCP and the reply arrives in
	 * handleRecData under CMD_REQ_LOGIN.
	 */
	private void loginCamera() {
		isSelf = true;
		if (mDevice.isP2P) {
			boolean nRet = P2PManager.getInstance(this).login(mDevice.user,
					mDevice.password);
			// A false return from the P2P login shows the network error dialog at once.
			if (!nRet) showWhichDialog(DIALODG_WHICH_NETWORK_ERROR);
		}else{
			LogUtils.d(true, "Zsight.Print", "开始登录");
			LoginDataPacket mPacket = new LoginDataPacket();
			mPacket.login(mDevice.user, mDevice.password);
			mNetEngine.sendByTCP(mDevice.ipaddr, mDevice.videoPort, this,mPacket);
		}
	}
	
	/**
	 * Does no view work here: login and password-set results are posted to mHandler as messages 3
	 * and 604 and handled in doMessage.
	 */
	@Override
	public boolean handleRecData(BaseClient client, BaseDataPacket packet) {
		if (mDevice == null) return true;
		
		String nInfo = packet.toString();
		LogUtils.d(true, nInfo);
		
		int nBackCode = packet.getBackCode();
		
		short nCmd = packet.getCmd();
		switch (nCmd) {
			case CMDConstants.CMD_REQ_LOGIN:{		// 登录
				// Back code 0 means success, and the code travels in arg1 to dealLoginResult.
				mDevice.isOnline = nBackCode == 0;
				
				Message nMessage = mHandler.obtainMessage(3);
				nMessage.arg1 = nBackCode;
				mHandler.sendMessage(nMessage);
				
				packet.release();
				break;
			}
			// Answer to the parameter read sent by setPassword: the packet gets the new password
			// and is sent back to the device unreleased; the device's answer to that is handled
			// under CMD_S_DEV_PARA.
			case CMDConstants.CMD_R_DEV_PARA:{		// 获取系统参数
				SystemParameterDataPacket sPacket = (SystemParameterDataPacket) packet;
				sPacket.setPassword(mPassword);
				
				mNetEngine.sendByTCP(mDevice.ipaddr, mDevice.videoPort, this,packet);
				break;
			}
			case CMDConstants.CMD_S_DEV_PARA:{		// 设置系统参数
				// On success the new password is stored locally and on the server; the toast
				// depends on the back code either way.
				if(nBackCode == 0) {
					updatePassword();
				}
				
				Message msg = mHandler.obtainMessage(604, nBackCode, 0);
				mHandler.sendMessage(msg);
				packet.release();
			}
		}
		return false;
	}
	
	@Override
	public void handleError(short cmd,int error) {
		LogUtils.e(true, "cmd : 0x"+ Integer.toHexString(cmd)+"----------- status : " + error);
		// Error -1 is ignored. Any other login error is passed on as code 3, which reaches the
		// default (retry) branch of dealLoginResult.
		if(cmd == CMDConstants.CMD_REQ_LOGIN && error != -1) {
			Message nMessage = mHandler.obtainMessage(3);
			nMessage.arg1 = 3;
			mHandler.sendMessage(nMessage);
		} 
	}
	
	/**
	 * 更新到设备密码
	 */
	private void updatePassword(){
		// Applies only to the "admin" user and only when this screen started the change; mPassword
		// must already hold the value that setPassword stored.
		if("admin".equals(mDevice.user) && isSelf){
			mDevice.password = mPassword;
			updateDeviceInfo(mDevice,false);
			modifyDevInfo(mDevice.deviceID, mDevice.alias,mPassword);
		}
		isSelf = false;
	}
	
	/**
	 * Message codes: 2 starts a login, 3 carries a login result in arg1, and 604 carries a
	 * password-set back code in arg1.
	 */
	private void doMessage(Message msg)
	{
		switch (msg.what) {
		case 604:
			int backCode = msg.arg1;
			if(backCode == 0){
				showToast(getString(R.string.password_set_success));
			}else{
				showToast(getString(R.string.password_set_failed));
			}
			break;
		case 2:{
				loginCamera();
				break;
			}
		case 3:{
			if(!mDevice.isP2P)LogUtils.d(true, "Zsight.Print", "登录完成");
			int result = msg.arg1;
			
			dealLoginResult(result);
		}
	}
}
	
	/**
	 * 处理登录返回结果
	 * @param aCode
	 */
	private void dealLoginResult(int aCode){
		if (mLoginLoading.getVisibility() != View.GONE) {
			mLoginLoading.setVisibility(View.GONE);
		}
		
		// After onDestroy mDevice is null, so a late result does nothing beyond hiding the
		// spinner.
		if(mDevice == null) return;
		
		// Stored so that later fragment switches pass on the current login state.
		args.putBoolean("login_status", aCode == 0);
		updatePlayStatus(aCode == 0);
		
		closeDialog();
		// 1 and 2 come from the LAN reply or from p2p status tags 1 and 2; any other code, such as
		// 3 from handleError, goes to default.
		switch (aCode) {
			case 0: 
				
				// An admin still on the default password "111111" is asked to change it.
				if(mDevice.isOnline && "admin".equals(mDevice.user) && "111111".equals(mDevice.password)) {  // 管理员，且密码为默认密码
					mWhich = DIALODG_WHICH_UNSAFE_PASSWORD;
					showWhichDialog();
				}
				
				break;
			case 1:		// 用户名错误
					mWhich = DIALODG_WHICH_LOGIN_FAILD;
					showWhichDialog();
					break;
			case 2:		// 密码错误
					mWhich = DIALODG_WHICH_LOGIN_FAILD;
					showWhichDialog();
					break;
				default:
					// Trace from onCreate: mTryCount is 0, so the first failure shows the retry
					// dialog. Each retry raises the count, and when a failure finds it at 6
					// (greater than 5) a toast is shown and the screen closes.
					if(mTryCount == -1) {							// 第一次登录失败时重新搜索设备
						mTryCount = 0;
						mLoginLoading.setVisibility(View.GONE);
						searchDevice();
					} else if(mTryCount > TRY_MAX_TIMES) {			// 超过重试最大的次数
						String nMsg = getString(R.string.login_faild_try_again_over_max,TRY_MAX_TIMES);
						showToast(nMsg);
						finish();
					} else {
						mWhich = DIALODG_WHICH_LOGIN_FAILD_UNKOWN;
						showWhichDialog();
					}
		}
	}
	
	/**
	 * 展示指定类型的dialog，体验账户不展示密码相关的dialog
	 * @param which
	 */
	@Override
	public void showWhichDialog(int which){
		// For a test account, dialogs about passwords or credentials are dropped before any
		// existing dialog is closed.
		if(ZsightApp.isTestCount() && (which == DIALODG_WHICH_UNSAFE_PASSWORD || which == DIALODG_WHICH_LOGIN_FAILD || which == DIALODG_WHICH_CHANGE_PASSWORD)){
			return;
		}
		
		// closeDialog resets mWhich to -1, so mWhich must be set after it.
		closeDialog();
		
		mWhich = which;
		showWhichDialog();
		
	}
	
	
	/**
	 * Builds and shows the dialog for the current mWhich; callers set mWhich first and close any
	 * previous dialog.
	 */
	private void showWhichDialog(){
		
		// Password dialogs are also skipped when the app does not need a login.
		if((ZsightApp.isTestCount() || !ZsightApp.IsNeedLogin()) && (mWhich == DIALODG_WHICH_UNSAFE_PASSWORD || mWhich == DIALODG_WHICH_LOGIN_FAILD || mWhich == DIALODG_WHICH_CHANGE_PASSWORD)){
			return;
		}
		
		mDialog = new Dialog(this, R.style.CustomrTheme);
		// An empty BitmapDrawable has no bitmap, so the window draws no background of its own.
		mDialog.getWindow().setBackgroundDrawable(new BitmapDrawable((Resources) null));
		View layout = LayoutInflater.from(this).inflate(R.layout.exit_dlg, null);
		mDialog.setContentView(layout);
		
		TextView nTitle = ((TextView)layout.findViewById(R.id.title));
		
		TextView nMsg = ((TextView)layout.findViewById(R.id.message));
		
		
		Button nOkBt = ((Button)layout.findViewById(R.id.okbt));
		
		Button nCancelBt = ((Button)layout.findViewById(R.id.cancelbt));
		nOkBt.setOnClickListener(this);
		nCancelBt.setOnClickListener(this);
		nCancelBt.setText(R.string.cancel);
		// Touching outside cancels by default; the login, error, decode and offline dialogs turn
		// this off.
		mDialog.setCanceledOnTouchOutside(true);
		boolean timeout = false;
		switch (mWhich) {
			case DIALODG_WHICH_UNSAFE_PASSWORD:
				nTitle.setText(R.string.password_unsafe_title);
				nMsg.setText(R.string.password_unsafe_text);
				nOkBt.setText(R.string.password_unsafe_change_button_text);
				break;
			case DIALODG_WHICH_CHANGE_PASSWORD:
				nTitle.setText(R.string.password_edit_title_text);
				// The message area is swapped for two password fields, which
				// doEditOrCommitPasswordOrStartActivity later finds by id through mDialog.
				LinearLayout nLayout = (LinearLayout) layout.findViewById(R.id.check_layout);
				nLayout.removeAllViews();
				LayoutInflater inflater = LayoutInflater.from(VideoViewActivity.this);
				View v = inflater.inflate(R.layout.edit_default_password, null);
				final EditText first = (EditText)v.findViewById(R.id.first_password);
				first.setTypeface(Typeface.SANS_SERIF);
				final EditText second = (EditText) v.findViewById(R.id.second_password);
				second.setTypeface(Typeface.SANS_SERIF);
				// Touching either field clears the error shown on the other one.
				first.setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						second.setError(null);
						return false;
					}
				});
				second.setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						first.setError(null);
						return false;
					}
				});
				nLayout.addView(v);
				nOkBt.setText(R.string.commit);
				break;
			case DIALODG_WHICH_LOGIN_FAILD:
				nTitle.setText(R.string.login_fail);
				nMsg.setText(R.string.login_fail_msg);
				nOkBt.setText(R.string.login_set);
				mDialog.setCanceledOnTouchOutside(false);
				// Cancelling this dialog, for example with the back key, closes the screen; OK
				// opens the settings instead.
				mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						closeDialog();
						finish();
					}
				});
				break;
			case DIALODG_WHICH_LOGIN_FAILD_UNKOWN:
				nTitle.setText(R.string.login_fail);
				nMsg.setText(R.string.login_faild_unkown_reason_msg);
				String nBtText = getString(R.string.login_faild_try_again);
				// Shows the retry count, for example mTryCount 2 gives "... (2)"; there is no
				// suffix before the first retry.
				if(mTryCount >0) {
					nBtText += " ("+ mTryCount + ")";
				}
				nOkBt.setText(nBtText);
				mDialog.setCanceledOnTouchOutside(false);
				mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						closeDialog();
						finish();
					}
				});
				break;
			case DIALODG_WHICH_TIMEOUT:
				// Falls through on purpose: a timeout shares the network-error handling and only
				// swaps the texts.
				timeout = true;
			case DIALODG_WHICH_NETWORK_ERROR:
				
				// Clears the live fragment's spinner and popup through its static fields so that
				// they do not stay over the dialog.
				if(LiveVideoFragment.mLoading != null && LiveVideoFragment.mLoading.getVisibility() == View.VISIBLE)LiveVideoFragment.mLoading.setVisibility(View.GONE);
				if(LiveVideoFragment.popupWindow != null && LiveVideoFragment.popupWindow.isShowing()){
					LiveVideoFragment.popupWindow.dismiss();
					LiveVideoFragment.popupWindow = null;
				}
				// Only the cancel button stays, relabelled OK, and it simply closes the dialog.
				nOkBt.setVisibility(View.GONE);
				layout.findViewById(R.id.split).setVisibility(View.GONE);
				if(timeout) {
					nTitle.setText(R.string.dialodg_timeout_error_offline_title);
					nMsg.setText(R.string.dialodg_timeout_error_offline_msg);
				} else {
					nTitle.setText(R.string.dialodg_network_error_offline_title);
					nMsg.setText(R.string.dialodg_network_error_offline_msg);
				}
				nCancelBt.setText(R.string.ok);
				mDialog.setCanceledOnTouchOutside(false);
				mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						closeDialog();
						finish();
					}
				});
				break;
			// No cancel listener here; OK changes the decoder type and closes the screen.
			case DIALODG_WHICH_DECODE_FAILD_UNKOWN:
				nTitle.setText(R.string.decodefail_title);
				nMsg.setText(R.string.decodefail_msg);
				mDialog.setCanceledOnTouchOutside(false);
				break;
			case DIALODG_WHICH_OFFLINE:
				offline = true;
				nTitle.setText(R.string.device_off_line_title);
				nMsg.setText(R.string.device_off_line);
				mDialog.setCanceledOnTouchOutside(false);
				mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						closeDialog();
						finish();
					}
				});
				
				break;
		}
		// Not shown once the screen is finishing, for example after a cancel path has called
		// finish().
		if(!VideoViewActivity.this.isFinishing())mDialog.show();
	}
	
	/**
	 * Can be called at any time; it always clears mWhich and mDialog, even when nothing is
	 * showing.
	 */
	private void closeDialog(){
		if(mDialog != null && mDialog.isShowing())mDialog.dismiss();
		mWhich = -1;
		mDialog = null;
	}
	
	/**
	 * 修改或提交密码，或启动配置界面
	 * 判断当前dialog的类型，
	 * 如果是提交修改密码：判断是否匹配
	 * 如果是开始修改密码：开始修改
	 * 如果是启动配置：启动配置
	 */
	private void doEditOrCommitPasswordOrStartActivity(){
		
		switch (mWhich) {
			case DIALODG_WHICH_UNSAFE_PASSWORD:
				closeDialog();
				// Set after closeDialog because closeDialog resets mWhich.
				mWhich = DIALODG_WHICH_CHANGE_PASSWORD;
				showWhichDialog();
				break;
			case DIALODG_WHICH_CHANGE_PASSWORD:
				EditText first = (EditText)mDialog.findViewById(R.id.first_password);
				EditText second = (EditText) mDialog.findViewById(R.id.second_password);
				
				String nFirstPassword = first.getText().toString();
				
				// 如果第一个是默认密码
				if("111111".equals(nFirstPassword)) {
					setError(first, R.string.password_edit_default_error_text);
					return;
				}
				
				String nSecondPassword = second.getText().toString();
				// For example, "abc123" against "abc124" puts a mismatch error on the second field
				// and keeps the dialog open.
				if(!nFirstPassword.equals(nSecondPassword)){
					setError(second, R.string.password_edit_mismatch_error_text);
				} else {
					closeDialog();
					setPassword(nFirstPassword);
				}
				break;
			case DIALODG_WHICH_LOGIN_FAILD:{
					Intent nSetting = new Intent(VideoViewActivity.this,CameraSettingActivity.class);
		        	nSetting.putExtra("Device", mDevice);
		        	// The dialog stays open; onActivityResult closes it when settings return
		        	// RESULT_OK.
		        	nSetting.putExtra("FormDevicesList", true);
					startActivityForResult(nSetting, SETTING_REQUESTCODE);
					break;
				}
			case DIALODG_WHICH_LOGIN_FAILD_UNKOWN:{
					closeDialog();
					// Linear backoff: retry n waits n seconds, so the first waits 1000 ms and the
					// third 3000 ms, before message 2 calls loginCamera.
					mTryCount++;
					if (mLoginLoading.getVisibility() != View.GONE) {
						mLoginLoading.setVisibility(View.GONE);
					}
					mHandler.sendEmptyMessageDelayed(2, mTryCount * 1000);
				}
				break;
			case DIALODG_WHICH_DECODE_FAILD_UNKOWN:
				closeDialog();
				// Stores another decoder type in ZsightApp and leaves the screen.
				ZsightApp.setDecoderType(3);
				showToast(R.string.decode_msg);
				finish();
				break;
			case DIALODG_WHICH_OFFLINE:
				finish();
				break;
		}
	}
	
	/**
	 * 设置设备的密码
	 * @param password
	 */
	private void setPassword(String password){
		// isSelf lets updatePassword take effect. Over P2P, success arrives as status tag 3. Over
		// LAN, the parameter read continues in handleRecData.
		isSelf = true;
		mPassword = password;
		
		// 如果是P2P网络，发送P2P指令
		if (mDevice.isP2P) {
			P2PManager.getInstance(this).changePassword(mDevice.user,
					password);
		}else{
			// 否则发送局域网指令
			SystemParameterDataPacket spdp = new SystemParameterDataPacket();
			spdp.preDownloadSystemData();
			mNetEngine.sendByTCP(mDevice.ipaddr, mDevice.videoPort, this,spdp);
		}
	}
	
	/**
	 * 修改服务器上的设备名称和访问密码
	 * @param aDeviceID
	 * @param aName
	 * @param aPwd
	 */
	public void modifyDevInfo(String aDeviceID,String aName,String aPwd)
	{
		// Builds a form body for the server. The password is encrypted with
		// DataUtils.zmdEnCryptStr, and the reply goes to HandleHttpData, which ignores it.
		String nParams = "tokenid=" + ZsightApp.getTokenId();
		
		nParams += "&physical_id=" + aDeviceID;

        nParams += "&device_name=" + aName;
        
        nParams += "&access_name=" + mDevice.user;

        nParams += "&access_password=" + DataUtils.zmdEnCryptStr(aPwd);

        HttpClient.getInstance().setListener(this);
        HttpClient.getInstance().AddHttpPostRquest(Constants.MODIFDEVICNAMEEURL, nParams,0);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Settings returned an updated device, which is then treated as logged in.
		if(requestCode == SETTING_REQUESTCODE && resultCode == RESULT_OK){
			closeDialog();
			mDevice = (DeviceInfo) data.getExtras().get("Device");
			args.putSerializable("deviceinfo", mDevice);
			args.putBoolean("login_status", true);
			updatePlayStatus(true);
		}
	}
	
	private void updatePlayStatus(boolean aStatus) {
		// The timezone text is read from the app's private file; readFileData gives "" if the file
		// cannot be read.
		video_playbackBtn.setEnabled(aStatus);
		final Fragment nFragment = getSupportFragmentManager()
				.findFragmentById(R.id.video_playback_content);
		if (nFragment instanceof LiveVideoFragment) {
			String nTimeZoneCfg = readFileData("timezone.txt");
			((LiveVideoFragment)nFragment).updatePlayStatus(aStatus,mDevice,nTimeZoneCfg);
		}
		updateUpnpTimeOut();
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Status tags: 0 online, -1 start login, 1 or 2 failure, 3 password updated, 5 network
			// error. A missing tag reads as -2 and is ignored.
			if (intent == null || mHandler == null) return;
			int nTag = -2;
			
			try {
				nTag = intent.getIntExtra("p2p_status", -2);
				switch (nTag) {
				case 0:				// p2p在线
					offline = false;
					mDevice.isOnline = true;
					break;
				case -1:			// 开始登录
					mHandler.sendEmptyMessage(2);
					break;
				case 1:				// 登录失败
				case 2:
					if (isSelf) {
						Message msg = mHandler.obtainMessage(
								3, nTag, 0);
						mHandler.sendMessage(msg);
						isSelf = false;
					}
					break;
				case 3:				// 更新密码
					updatePassword();
					break;
				case 5:				// 网络错误
					showWhichDialog(DIALODG_WHICH_NETWORK_ERROR);
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (e == null)
					return;
				LogUtils.d(true, "Zsight.Print",
						"Error msg=" + e.getMessage());
			}
		}

	};
	
	private void searchDevice() {
		// Asks for a device search by ID; the answer is read in doOnReceive.
		Intent mIntent = new Intent("com.evdavel.zsight.device_search_qr_id_receiver");
		mIntent.putExtra("search_qr_id", mDevice.deviceID);
		mIntent.putExtra("search_device", mDevice);
		sendBroadcast(mIntent);
	}

	/**
	 * 更新手机与设备最后一次连接的UPNP的时间戳
	 */
	@Override
	public void updateUpnpTimeOut(){
		// Writes the current time in milliseconds to the upnptimeout column of this device's row,
		// but only while the device is online.
		if(mDevice == null || !mDevice.isOnline) return;
		
        ContentValues values = new ContentValues();
        values.put("upnptimeout", System.currentTimeMillis());
        getContentResolver().update(ProviderConstants.DeviceInfoDB.CONTENT_URI, values, "deviceID=?",
        		new String[] { mDevice.deviceID });
	}

	@Override
	public void HandleHttpData(String aJsonStr, int aRequestCode, int aError) {

	}
	
	@Override
	public View getTitleView() {
		return mTitleLayout;
	}

	@Override
	public void doHandlerMessage(Message aMessage) {
		doMessage(aMessage);
	}

	@Override
	public void doOnChange(boolean aSelfChange) {

	}

	@Override
	public void doOnReceive(Context aContext, Intent intent) {
		// Result types, going by the logs: 0 LAN, 1 UPNP, 2 P2P, 3 relay; -1 is a timeout and -3 a
		// network error. Only search type 4 is acted on.
		int type = intent.getIntExtra("search_complete", -1);// 网络类型
		int nStype = intent.getIntExtra("search_type", 5);// 搜索类型

		// 在搜索类型为判断设备是否在线时，才允许继续操作
		if (nStype == 4) {
			if (type == 0) {
				LogUtils.d(true, "Zsight.Print","实际走LAN：");
			}else if (type == 1) {
				LogUtils.v(true, "Zsight.Print","实际走UPNP：");
			}else if (type == 2) {
				LogUtils.d(true, "Zsight.Print","实际走P2P：");
			}else if (type == 3) {
				LogUtils.d(true, "Zsight.Print","实际走中转：");
			}
			
			// A test account always uses the relay path, type 3.
			if(ZsightApp.isTestCount()){
				type = 3;
				LogUtils.d(true, "Zsight.Print","体验账户，强行走中转：");
			}
			
			if (type == -1) {
				// 超时的处理，设置离线
				showWhichDialog(DIALODG_WHICH_OFFLINE);

			}else if (type == -3) {
				// 网络错误的处理
				showWhichDialog(DIALODG_WHICH_NETWORK_ERROR);
				
			} else {
				// Reloads the device row for this user and keeps the search type. isP2P is true
				// for types 2 and 3 or when videoPort is 0.
				Cursor cursor = null;
				try {
					cursor = getContentResolver()
							.query(ProviderConstants.DeviceInfoDB.CONTENT_URI,
									ProviderConstants.DeviceInfoDB.sProject,
									"deviceID=? AND isAdd=" + ZsightApp.getUserid(),
									new String[] { mDevice.deviceID }, null);
					if (cursor != null && !cursor.isClosed()
							&& cursor.moveToFirst()) {
						mDevice = DeviceInfoAdapter.getDevice(cursor);
						mDevice.mNetType = type;
						mDevice.isP2P = type == 2
								|| type == 3
								|| mDevice.videoPort == 0;
					}
				} finally {
					if (cursor != null) cursor.close();
				}
				int mLoginStatus = 3;
				Message nMsg = mHandler.obtainMessage();
				// Types 2 and 3 post message 3 with code 0, so dealLoginResult takes the success
				// path without sending a login packet. isOnline becomes true only for a test
				// account, "smart_device" or when no login is needed.
				if (type == 2 || type == 3) {
					setTitleStatus(R.id.title_video_playback, View.VISIBLE);
					setTitleVideoPlayBackEnable();
					video_playbackBtn.setClickable(false);
					closePopupWindow();
					if(ZsightApp.isTestCount() || mDevice.user.equals("smart_device") || !ZsightApp.IsNeedLogin()){
						offline = false;
						mDevice.isOnline = true;
						
					}else{
						mDevice.isOnline = false;
					}
					mLoginStatus = 3;
					nMsg.arg1 = 0;
				} else {
					// On LAN or UPNP, a device that needs a login gets message 2, which calls
					// loginCamera; with isP2P false it goes over TCP.
					if(mDevice.user.equals("smart_device") || !ZsightApp.IsNeedLogin()){
						offline = false;
						mDevice.isOnline = true;
						mLoginStatus = 3;
						nMsg.arg1 = 0;
					}else{
						mLoginStatus = 2;
					}
					mDevice.isP2P = false;
				}
				nMsg.what = mLoginStatus;
				mHandler.sendMessage(nMsg);
			}
		}
	}
	
	@Override
	public void startAnimation(boolean aIsHotKey,View... aView){
		// With a hot key the base animation runs; otherwise each view just toggles between VISIBLE
		// and GONE.
		if(aIsHotKey){
			super.startAnimation(aIsHotKey,aView);
		}else{
			if(aView != null){
				for(View aview:aView){
					if(aview.getVisibility() != View.VISIBLE){
						aview.setVisibility(View.VISIBLE);
					}else{
						aview.setVisibility(View.GONE);
					}
				}
				
			}
		}
	}
	
	/**
	 * 读取文件
	 * @param aFileName
	 * @return
	 */
	public String readFileData(String aFileName)
	{
		// Reads the whole private file as UTF-8, sizing the buffer from available(). Any
		// exception, such as a missing file, leaves the result as "".
		String res="";
		try
		{
			FileInputStream fin=openFileInput(aFileName);
			int length=fin.available();
			byte[] buffer=new byte[length];
			fin.read(buffer);
			
			res=EncodingUtils.getString(buffer, "UTF-8");
			fin.close();
		
		}
		catch(Exception e)
		{
		  
		  e.printStackTrace();
		}
		return res;

	}
}
