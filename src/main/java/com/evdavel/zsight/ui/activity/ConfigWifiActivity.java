/*
 * Runs a five-page setup wizard in a ViewFlipper that puts a device on the phone's Wi-Fi network.
 * The pages are guide pictures, SSID and password entry, a QR code holding the SSID and password,
 * a waiting page, and a naming page that posts the device to the server. Each page's tag is its
 * index, and getCurrSelectedIndex reads that tag to choose the behaviour of Next, Back, swipes and
 * the key handler. While the QR and waiting pages are shown, a background thread listens for a UDP
 * device report, and a broadcast receiver (doOnReceive) checks search results. Both hand their
 * result to the UI through mHandler messages that doHandlerMessage processes. The listener thread
 * and the UI thread share socket, mSearch, mIsNeedFinding and deviceReportStatus, and these flags
 * decide when the listener stops.
 */
package com.evdavel.zsight.ui.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.evdavel.zsight.ZsightApp;
import com.evdavel.zsight.activity.R;
import com.evdavel.zsight.database.ProviderConstants;
import com.evdavel.zsight.net.data.DeviceInfo;
import com.evdavel.zsight.net.data.Header;
import com.evdavel.zsight.net.datapacket.UDPDataPacket;
import com.evdavel.zsight.net.httpclient.HttpClient;
import com.evdavel.zsight.ui.adapter.DeviceInfoAdapter;
import com.evdavel.zsight.ui.adapter.ImageViewPageAdapter;
import com.evdavel.zsight.utils.JsonParser;
import com.evdavel.zsight.utils.LogUtils;
import com.evdavel.zsight.utils.NetworkManager;
import com.evdavel.zsight.utils.Utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Implements the gesture callbacks so that swipes move between pages, and HttpClient.HttpResult so
 * that the add-device response comes back to HandleHttpData.
 */
public class ConfigWifiActivity extends BaseActivity implements
		GestureDetector.OnGestureListener, HttpClient.HttpResult {
	private static boolean isFirst = true;
	/**
	 * Multicast lock taken before the UDP listener starts and released in onDestroy. Because it is
	 * reference counted, hasLock makes sure only one acquire is ever made, so one release balances
	 * it.
	 */
	private WifiManager.MulticastLock mWifiLock;
	public EditText mSSIDPWd;
	/**
	 * These values double as tags on the Next button and as selectors in getView, where STEP_2 and
	 * STEP_3 pick the two guide pictures.
	 */
	public static final int STEP_1 = 5;
	public static final int STEP_2 = 6;
	public static final int STEP_3 = 7;
	/**
	 * Milliseconds the waiting page allows for a device report before MSG_SEARCH_TIMEOUT shows the
	 * failure text.
	 */
	public static final int TIMEOUT = 30000;
	/**
	 * Swipe limits for onFling: minimum horizontal travel and maximum vertical drift in pixels,
	 * and minimum horizontal speed in pixels per second.
	 */
	private final int swipe_min_distance = 120;
	private final int swipe_max_off_path = 250;
	private final int swipe_threshold_veloicty = 400;
	private boolean hasLock = false;
	public EditText mMyDevice;
	private BaseAdapter adapter;
	private ListView listView;
	/**
	 * Parallel lists filled by Step6View, one entry per timezone in timezone.txt. MyAdapter reads
	 * them at the same index, so they must always grow together.
	 */
	public ArrayList<String> dataList = new ArrayList<String>();
	public ArrayList<String> dataDesc = new ArrayList<String>();
	public ArrayList<String> dataoffset = new ArrayList<String>();
	/**
	 * Holds View visibility constants, with VISIBLE only at the row whose timezone equals
	 * time_name.
	 */
	public ArrayList<Integer> showViewVisiable = new ArrayList<Integer>();
	private ImageView imageselect;
	public DeviceInfo mDevicesInfo;
	private String offset;
	private int currentLine;
	public ViewPager mViewPager;
	public ViewFlipper mViewFlipper;
	public Dialog mRenameDlg;
	public RadioGroup mRadioGroup;
	MediaPlayer mediaPlayer;
	private static final float BEEP_VOLUME = 0.10f;
	public Button mNextBt;
	public TextView mSsidTextView, mConfigWifiInfo;
	private TextView WifiTips;
	public ImageView mRssidLevel;
	private GestureDetector gestureDetector = null;
	private static final int REQ_ADD_DEVICE_ID = 10;
	private static final int REQ_Search_DEVICE_ID = 11;
	/**
	 * True when the connected network needs a password. setCurrSSID recomputes it from the scan
	 * results, and the Back handler clears it when leaving the password page.
	 */
	public boolean mIsHavePwd = true;
	private TextView configingText;
	/**
	 * Side length in pixels of the QR code. The 320 default is replaced in onCreate before any
	 * page is built.
	 */
	private int mWidth = 320;
	/**
	 * Number of LAN search broadcasts already sent by MSG_SEARCH_LAN. Sending stops once it
	 * reaches 3.
	 */
	public int mLanSearchCount = 0;
	public ProgressBar mProgressBar;
	private ImageView qrCodeImage;
	/**
	 * Screen brightness read at start-up. It is put back when leaving the QR page and in
	 * onDestroy, because setLight changes the system setting.
	 */
	public int mUserLight = 100;
	private List<ScanResult> resultlist;
	private ContentResolver mResolver;
	/**
	 * Read by the listener thread and changed on the UI thread. Timeout, success, finish and
	 * onDestroy clear it, and the listener loop exits once it is false.
	 */
	public volatile boolean mIsNeedFinding = true;

	public boolean mIsSearching = false;
	private Thread mSearch;
	private NetworkManager network;
	/**
	 * Created by the listener thread and closed from the UI thread, which is how a blocked receive
	 * gets released.
	 */
	private DatagramSocket socket = null;
	private String desc_zh, desc_en, time_name;

	/**
	 * Set when a device report is accepted, either by the listener or by doOnReceive. goNextView
	 * requires it before leaving page 3, and each new listener resets it.
	 */
	private boolean deviceReportStatus;
	/**
	 * What codes for mHandler messages. REQ_ADD_DEVICE_ID (10) and REQ_Search_DEVICE_ID (11) go
	 * through the same handler, so they must stay distinct from these.
	 */
	public static final int MSG_SEARCH = 1;
	public static final int MSG_SEARCH_TIMEOUT = 2;
	public static final int MSG_SEARCH_SUCESS = 3;
	public static final int MSG_SEARCH_LAN = 4;
	private String mMyDeviceName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.config_wifi);
		super.onCreate(savedInstanceState);
		 mediaPlayer=buildMediaPlayer();
		 getWindow().addFlags(
				 WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		 DisplayMetrics dMetrics = new DisplayMetrics();
		 getWindowManager().getDefaultDisplay().getMetrics(dMetrics);
		 
		 final int padding = getResources().getDimensionPixelSize(R.dimen.camera_setting_paddingLeft);
		 
		 // Width for the QR code: the screen width less padding on both sides, then four fifths of
		 // that. Example: 720 px wide with 20 px padding gives 680, then 544. When the height is
		 // exactly 960, four more paddings come off first: 600, then 480.
		 mWidth = dMetrics.widthPixels - padding - padding;
		 if (dMetrics.heightPixels == 960) {
			 mWidth = mWidth - padding - padding - padding - padding;
		 }
		 mWidth = (mWidth * 4) / 5;
		 // Uses 255 when the brightness setting cannot be read.
		 mUserLight = android.provider.Settings.System.getInt(getContentResolver(),

		 android.provider.Settings.System.SCREEN_BRIGHTNESS, 255);
		 mResolver = getContentResolver();
		 initView();

		 final IntentFilter filter = new IntentFilter();
		 filter.addAction(CONNECTIVITY_CHANGE_ACTION);
		 filter.setPriority(1000);
		 registerReceiver(mNetReceiver, filter);
		 mIsNeedFinding = true;
		 WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		 mWifiLock = wm.createMulticastLock("udp server");
		 mWifiLock.setReferenceCounted(true);
		 network = new NetworkManager(this);
		 // The scan is started early so that is5G and IsHavePwd have results to match against by
		 // the time the password page opens.
		 network.startScan();

		
	}

	public static final String CONNECTIVITY_CHANGE_ACTION =
	        "android.net.conn.CONNECTIVITY_CHANGE";
	 private  BroadcastReceiver  mNetReceiver = new BroadcastReceiver() {
		 
	    	@Override
	    	public void onReceive(Context context, Intent intent) {
	    		// On any connectivity change while on Wi-Fi, this refreshes the SSID display. On the
	    		// password page Next stays disabled on 5 GHz or while a needed password is empty.
	    		if(NetworkManager.isWifi(ConfigWifiActivity.this.getBaseContext())) {
					setCurrSSID();
					if (getCurrSelectedIndex() == 1) {
						boolean nIs5G = is5G(mSsidTextView.getText().toString());
						WifiTips.setVisibility(nIs5G ? View.VISIBLE : View.GONE);
						mNextBt.setEnabled(!nIs5G && !(mIsHavePwd && TextUtils.isEmpty(mSSIDPWd.getText().toString())));
					} else {
						mNextBt.setEnabled(true);
					}
				}
	    	}
	 };
	 @Override
	 protected void onDestroy() {
		 super.onDestroy();
		 // Puts back the system brightness that setLight may have changed on the QR page.
		 setLight(mUserLight);
		 if(hasLock) {
			 mWifiLock.release();
			 hasLock = false;
		 }
		 // Stops the repeating search broadcast. Clearing mIsNeedFinding also makes the listener
		 // thread exit after its next receive ends.
		 if(mHandler.hasMessages(MSG_SEARCH))
			 mHandler.removeMessages(MSG_SEARCH);
		 mIsNeedFinding = false;
		 unregisterReceiver(mNetReceiver);
		 if (mediaPlayer != null) {
			 mediaPlayer.release();
			 mediaPlayer = null;
		 }
	 }
	 
	 private void initView() {
		 setTitleStatus(R.id.back, View.VISIBLE);
		 setTitleStatus(R.id.title_right_button, View.INVISIBLE);
		 setTitleContent(R.string.add_es);
		
		 // Back on page 0 leaves the activity. On page 1 it clears the password and marks the
		 // network as open before going back. On the waiting page (3) it jumps to the password
		 // page, skipping the QR page. Any other page steps back one.
		 backBtn.setOnClickListener(new View.OnClickListener() {
			 @Override
			 public void onClick(View v) {
				 int nCurrIndex = getCurrSelectedIndex();
				 if (nCurrIndex == 0) {
					 onBackPressed();
				 } else if (nCurrIndex == 1) {
					 if(mSSIDPWd!=null){
						 if(mSSIDPWd.getText().toString().length()>0){
							 mSSIDPWd.setText("");
						 }
						 mIsHavePwd = false;
					 }
					 goPreView();
				 } else if (nCurrIndex == 3) {
					 showView(1);
				 } else {
					 goPreView();
				 }
			 }
		 });
		
		
		 gestureDetector = new GestureDetector(this);
		
		 mNextBt = (Button) findViewById(R.id.next);
		 // The Next button's tag selects its action. Tag 0 (guide pages) advances and tag 4
		 // (naming page) submits. STEP_2, STEP_3 and any unknown tag open the password screen, and
		 // STEP_1 does nothing. Next stays hidden until the second guide picture is shown.
		 mNextBt.setTag(0);
		 mNextBt.setVisibility(View.INVISIBLE);
	
		 mNextBt.setOnClickListener(new View.OnClickListener() {
			 @Override
			 public void onClick(View v) {
				 // Reset on every click. When Wi-Fi is up, setCurrSSID overwrites it with the scan
				 // result as the password page opens.
				 mIsHavePwd = true;
				 int nstep = (Integer) v.getTag();
				 switch (nstep) {
				 case 0:
					 goNextView();
					 break;
				 case STEP_3:
					 gotoAddDevices();
					 break;
				 case STEP_2:
					 gotoAddDevices();
					 break;
				 case STEP_1:
					 break;
				 case 4:
					 
					 // An empty name only shows an error on the field. A non-empty name is sent to
					 // the server together with the timezone chosen at start-up.
					 mMyDeviceName = mMyDevice.getText().toString();
					 if(TextUtils.isEmpty(mMyDeviceName)) {
						 final String textError=getString(R.string.not_null);
						 mMyDevice.setError(Utils.StrToError(textError));
					 }
					 else {
						 AddDevices(mMyDeviceName,time_name);
					 }
					 break;
				 default:
					 gotoAddDevices();
					 break;
				 }
				
			 }
			
		 });
		 mViewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper1);
		 mRadioGroup = (RadioGroup) findViewById(R.id.page);
		 mRadioGroup.check(mRadioGroup.getChildAt(0).getId());

		 SimpleDateFormat df = new SimpleDateFormat("HH-mm-ss");
		 java.util.TimeZone timezone = df.getTimeZone();
		 // getOffset gives milliseconds including daylight saving time, and integer division keeps
		 // whole hours. Examples: 28800000 gives "8", -18000000 gives "-5", and 19800000 gives "5"
		 // because the half hour is dropped.
		 int offset = timezone.getOffset(new Date().getTime());
		 String localOffset = String.valueOf(offset / 3600/1000);

		
		 time_name = compareTimeZone(timezone.getID(), localOffset);

		 // Pages are added in the same order as the tags set by each StepNView (0 to 4), so the
		 // tag read by getCurrSelectedIndex matches the flipper position.
		 mViewFlipper.setAutoStart(false);
		 mViewFlipper.addView(Step1View());
		 mViewFlipper.addView(Step2View());
		 mViewFlipper.addView(Step3View());
		 mViewFlipper.addView(Step4View());
		 mViewFlipper.addView(Step5View());
		
	 }
	 public void gotoAddDevices() {
		 // Passes the reported device, or null if none was reported, to the password screen and
		 // closes the wizard.
		 Intent mIntent = new Intent(this, EnterPasswordActivity.class);
		 mIntent.putExtra("deviceinfo", mDevicesInfo);
		 mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		 mIntent.putExtra("iscanback", false);
		 startActivity(mIntent);
		 finish();
	 }
	 public int getCurrSelectedIndex() {
		 // Reads the Integer tag set in the StepNView methods, not the flipper's own position.
		 return (Integer) mViewFlipper.getCurrentView().getTag();
	 }
	
	 /**
	  * Jumps straight to a page. Page 3 animates as a forward move and every other page as a
	  * backward move. Unlike goNextView, opening page 3 here does not arm the timeout or start the
	  * listener.
	  */
	 public void showView(int aPageIndex) {
		 if (aPageIndex == 3) {
			 mViewFlipper.setInAnimation(this, R.anim.push_left_in);
			 mViewFlipper.setOutAnimation(this, R.anim.push_left_out);
		 } else {
			 mViewFlipper.setInAnimation(this, R.anim.push_right_in);
			 mViewFlipper.setOutAnimation(this, R.anim.push_right_out);
		 }
		 mViewFlipper.setDisplayedChild(aPageIndex);
		 int nCurrIndex = getCurrSelectedIndex();
		 if (nCurrIndex == 3) {
			 setLight(mUserLight);
			 mConfigWifiInfo.setTextColor(getResources().getColor(
					 R.color.more_item_text_color));
			 mConfigWifiInfo.setText(R.string.mini_ipc_page41);
			 backBtn.setVisibility(View.INVISIBLE);
			 mNextBt.setEnabled(false);
			 mNextBt.setVisibility(View.INVISIBLE);
			 mProgressBar.setVisibility(View.VISIBLE);
		 } else if (nCurrIndex == 2) {
			 setLight(204);
			 // The QR text is the SSID, a newline, then the password. The code is rebuilt off the
			 // UI thread each time page 2 opens.
			 new ImageLoadTask().execute(mSsidTextView.getText() + "\n" + mSSIDPWd.getText().toString());
			
		 } else if (nCurrIndex == 1) {
			 setLight(mUserLight);
			 mNextBt.setEnabled(true);
			 mNextBt.setVisibility(View.VISIBLE);
			 if(NetworkManager.isWifi(getBaseContext())) {
				 setCurrSSID();
				 mNextBt.setEnabled(true);
			 }else {
				 network.openWifi();
				 mNextBt.setEnabled(false);
			 }
		 }
	 }
	 public void goNextView() {
		 mViewFlipper.setInAnimation(this, R.anim.push_left_in);
		 mViewFlipper.setOutAnimation(this, R.anim.push_left_out);
		 int nCurrIndex = getCurrSelectedIndex();
		 // Pages 0 to 3 can always be reached. Moving past the configuring page (3) needs a device
		 // report, from the UDP listener or from the search broadcast.
		 if (deviceReportStatus || nCurrIndex + 1 < 4) {
			 mViewFlipper.showNext();
			
			 nCurrIndex = getCurrSelectedIndex();
			 mViewFlipper.getChildCount();
			 if(nCurrIndex == 5){
				 mNextBt.setTag(5);
				 backBtn.setVisibility(View.INVISIBLE);
	    	 }
			 // On the naming page, Next gets tag 4 and the finish label, so the next click submits
			 // the name.
			 if (nCurrIndex == 4) {
				 backBtn.setVisibility(View.INVISIBLE);
				 mNextBt.setTag(4);
				 mNextBt.setText(getResources().getString(R.string.finish));
				
			 }
			 // Arms the 30 s failure timeout. mIsNeedFinding is set again so that the listener,
			 // which started on page 2, keeps reopening its socket.
			 if (nCurrIndex == 3) {
				 setLight(mUserLight);
				 mConfigWifiInfo.setTextColor(getResources().getColor(
				 R.color.more_item_text_color));
				 mConfigWifiInfo.setText(R.string.mini_ipc_page41);
				 mConfigWifiInfo.setVisibility(View.INVISIBLE);
				 mIsNeedFinding = true;
				 backBtn.setVisibility(View.INVISIBLE);
				 configingText.setVisibility(View.VISIBLE);
				 mHandler.sendEmptyMessageDelayed(MSG_SEARCH_TIMEOUT, TIMEOUT);
				 backBtn.setVisibility(View.INVISIBLE);
				 mNextBt.setEnabled(false);
				 mNextBt.setVisibility(View.INVISIBLE);
				 mProgressBar.setVisibility(View.VISIBLE);
				
			 } else if (nCurrIndex == 2) {
				 setLight(204);
				 new ImageLoadTask().execute(mSsidTextView.getText() + "\n" + mSSIDPWd.getText().toString());
				 // Any earlier socket is closed and the reference to the old thread dropped before
				 // a new listener starts. The old thread then sees mSearch != this and exits.
				 if(socket != null) {
					 socket.close();
					 socket = null;
				 }
				 if(mSearch != null) {
					 mSearch = null;
				 }
				 StartServerReceviedByUdp();
			 } else if (nCurrIndex == 1) {
				 setLight(mUserLight);
				 // On the password page, Next stays off for a 5 GHz network or for a network that
				 // needs a password, because the password field is empty on arrival. The
				 // TextWatcher turns it on later.
				 if(NetworkManager.isWifi(getBaseContext())){
					 setCurrSSID();
					 WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
					 WifiInfo wifiInfo = wifiManager.getConnectionInfo();
					 LogUtils.e("SSID " + wifiInfo.getSSID());
					
					 final String nSSID = wifiInfo.getSSID().replace("\"", "");
					 boolean is5G = is5G(nSSID);
					 if(is5G){
						 WifiTips.setVisibility(View.VISIBLE);
						 mNextBt.setEnabled(false);
					 }
					
					 else{
						 WifiTips.setVisibility(View.GONE);
						 if(mIsHavePwd)
							 mNextBt.setEnabled(false);
						 else
							 mNextBt.setEnabled(true);
					 }

				 }else{
					 network.openWifi();
					 mNextBt.setEnabled(false);
				 }
			 }
			 // The page dots are shown only on the guide page. goPreView shows them again when the
			 // user returns to page 0.
			 mRadioGroup.setVisibility(View.INVISIBLE);

		 }
	 }
	 public void setLight(int aValue) {
		 // Writes the system brightness, reads it back, and applies it to this window as a
		 // fraction. Example: 204 becomes 0.8. A value read back outside 0 to 255 leaves the
		 // window brightness unchanged.
		 android.provider.Settings.System.putInt(getContentResolver(),
		 android.provider.Settings.System.SCREEN_BRIGHTNESS, aValue);
		 int nValue = android.provider.Settings.System.getInt(
		 getContentResolver(),
		 android.provider.Settings.System.SCREEN_BRIGHTNESS, -1);
		 WindowManager.LayoutParams lp = getWindow().getAttributes();
		 if (nValue >= 0 && nValue <= 255) {
			 lp.screenBrightness = nValue / 255f;
		 }
		 getWindow().setAttributes(lp);
	 }
	 /**
	  * Defaults to true when there are no scan results or no SSID matches. Only the first matching
	  * entry decides, and a security type of 0 from NetworkManager.getSecurity means no password.
	  */
	 public boolean IsHavePwd(String aCurrSSID) {
		 boolean nIsHavePwd = true;
		 if (resultlist != null && resultlist.size() > 0) {
			 for (int i = 0; i < resultlist.size(); i++) {
				 if (resultlist.get(i).SSID.equalsIgnoreCase(aCurrSSID)) {
					 int passwdtype = network.getSecurity((resultlist.get(i)));
					 if (passwdtype == 0) {
						 nIsHavePwd = false;
						
					 }
					 break;
				 }
			 }
		 }
		 return nIsHavePwd;
	 }
	 /**
	  * The first scan entry with a matching SSID decides. A frequency of 5000 MHz or more counts
	  * as 5 GHz, so an SSID on both bands gets the band of whichever entry is listed first.
	  */
	 public boolean is5G(String aCurrSSID) {
		 boolean nIs5G = false;
		 if (resultlist != null && resultlist.size() > 0) {
			 for (int i = 0; i < resultlist.size(); i++) {
				 if (resultlist.get(i).SSID.equalsIgnoreCase(aCurrSSID)) {

					 if (resultlist.get(i).frequency >= 5000) {
						 nIs5G = true;
					 }
					 break;
				 }
			 }
		 }
		 return nIs5G;
	 }
	 public void setCurrSSID() {

		 WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		 WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		 LogUtils.e("SSID " + wifiInfo.getSSID());
		 // getSSID puts quotes around names it can decode, and these are removed so the name
		 // matches ScanResult.SSID and the QR text.
		 final String nSSID = wifiInfo.getSSID().replace("\"", "");
		 resultlist = network.getScanResults();
		  mIsHavePwd = IsHavePwd(nSSID);
		 mSsidTextView.setText(nSSID);
		
		 // Signal icon from the absolute RSSI: over 100 is level 0, over 80 is 1, over 70 is 2,
		 // over 60 is 3, otherwise 4. Example: -65 dBm gives 65, which is level 3. Protected
		 // networks get lock icons and open networks get unlock icons.
		 if (mIsHavePwd) {
			 if (Math.abs(wifiInfo.getRssi( )) > 100) {
				 mRssidLevel.setImageDrawable(getResources().getDrawable(
					 R.drawable.wifi_level0));
			
			 } else if (Math.abs(wifiInfo.getRssi( )) > 80) {
				 mRssidLevel.setImageDrawable(getResources().getDrawable(
					 R.drawable.wifi_lock_level1));
			
			 } else if (Math.abs(wifiInfo.getRssi( )) > 70) {
				 mRssidLevel.setImageDrawable(getResources().getDrawable(
					 R.drawable.wifi_lock_level2));
			
			 } else if (Math.abs(wifiInfo.getRssi( )) > 60) {
				 mRssidLevel.setImageDrawable(getResources().getDrawable(
					 R.drawable.wifi_lock_level3));
			 } else {
				 mRssidLevel.setImageDrawable(getResources().getDrawable(
					 R.drawable.wifi_lock_level4));
			
			 }
		 } else {
			 if (Math.abs(wifiInfo.getRssi( )) > 100) {
				 mRssidLevel.setImageDrawable(getResources().getDrawable(
					 R.drawable.wifi_level0));
			
			 } else if (Math.abs(wifiInfo.getRssi( )) > 80) {
				 mRssidLevel.setImageDrawable( getResources().getDrawable(
					 R.drawable.wifi_unlock_level1));
			
			 } else if (Math.abs(wifiInfo.getRssi( )) > 70) {
				 mRssidLevel.setImageDrawable(getResources().getDrawable(
					 R.drawable.wifi_unlock_level2));
			
			 } else if (Math.abs(wifiInfo.getRssi( )) > 60) {
				 mRssidLevel.setImageDrawable(getResources().getDrawable(
					 R.drawable.wifi_unlock_level3));
			
			 } else {
				 mRssidLevel.setImageDrawable(getResources().getDrawable(
					 R.drawable.wifi_unlock_level4));
			
			 }
		 }
	 }
	 public void goPreView() {
		 mViewFlipper.setInAnimation(this, R.anim.push_right_in);
		 mViewFlipper.setOutAnimation(this, R.anim.push_right_out);
		 mViewFlipper.showPrevious();
		 
		 int nCurrIndex = getCurrSelectedIndex();
		 // Every step back turns Next on and shows it. Returning to page 2 brightens the screen
		 // again but does not rebuild the QR code.
		 mNextBt.setEnabled(true);
		 mNextBt.setVisibility(View.VISIBLE);
		 if (nCurrIndex == 2) {
			 setLight(204);
		 } else {
			 setLight(mUserLight);
		 }
		 if (nCurrIndex == 0) {
			 mRadioGroup.setVisibility(View.VISIBLE);
			
		 }
	 }
	 @Override
	 public void doHandlerMessage(Message msg) {
		 // Sends a search broadcast every second for as long as mIsNeedFinding stays true.
		 if(msg.what == MSG_SEARCH) {
			 sendBroadcast(new Intent("search_mini_ipc"));
			 if(mIsNeedFinding)
				 mHandler.sendEmptyMessageDelayed(MSG_SEARCH, 1000);
		 }
		 else if(msg.what == MSG_SEARCH_TIMEOUT){
			 // Timeout: stops searching, shows the failure text in red, brings Back back, and
			 // closes the socket so the blocked listener exits.
			 if(mHandler.hasMessages(MSG_SEARCH))
				 mHandler.removeMessages(MSG_SEARCH);
			 mIsNeedFinding = false;
			 mProgressBar.setVisibility(View.GONE);
			 mNextBt.setEnabled(true);
			 mNextBt.setVisibility(View.INVISIBLE);
			 backBtn.setVisibility(View.VISIBLE);
			 mConfigWifiInfo.setVisibility(View.VISIBLE);
			 mConfigWifiInfo.setTextColor(getResources().getColor(
					 R.color.text_color_red));
			 mConfigWifiInfo.setText(R.string.mini_ipc_fail);
			 configingText.setVisibility(View.INVISIBLE);
			 if (socket != null && !socket.isClosed()) {
				 socket.close();
				 socket = null;
			 }
			 if (mSearch != null) {
				 mSearch.interrupt();
				 mSearch = null;
			 }
		 }
		 else if(msg.what == MSG_SEARCH_SUCESS){
			 if(mHandler.hasMessages(MSG_SEARCH))
				 mHandler.removeMessages(MSG_SEARCH);
			 mIsNeedFinding = false;
			 int nCurrIndex = getCurrSelectedIndex();
			 if (nCurrIndex != 3) {
				 showView(3);
			 }
			 mProgressBar.setVisibility(View.GONE);
			 mConfigWifiInfo.setVisibility(View.VISIBLE);
			 mConfigWifiInfo.setText(R.string.mini_ipc_wifi_success);
			 mNextBt.setEnabled(true);
			 mNextBt.setVisibility(View.VISIBLE);
			 configingText.setVisibility(View.INVISIBLE);
			 if(mHandler.hasMessages(MSG_SEARCH_TIMEOUT))
				 mHandler.removeMessages(MSG_SEARCH_TIMEOUT);
			 if (socket != null) {
				 socket.close();
				 socket = null;
			 }
			 if (mSearch != null) {
				 mSearch.interrupt();
				 mSearch = null;
			 }
		 }
		 else if(msg.what == MSG_SEARCH_LAN) {
			
			 // Starting from a count of 0, this sends three broadcasts 1.2 s apart. The third
			 // leaves the count at 3 and schedules no more.
			 sendBroadcast(new Intent("com.evdavel.zsight.device_search_lan_receiver"));
			 mLanSearchCount++;
			 if(mLanSearchCount < 3)
				 mHandler.sendEmptyMessageDelayed(MSG_SEARCH_LAN, 1200);
		 }
		 else if (msg.what == REQ_ADD_DEVICE_ID) {
			 // nResult is the server's "result" field, or "" when the response was empty, which is
			 // treated as a network failure. The activity finishes whatever the outcome, and only
			 // success opens MainActivity.
			 String nResult = (String) msg.obj;
			 if (TextUtils.isEmpty(nResult)) {
				 Toast.makeText(ZsightApp.context,
						 ZsightApp.context.getString(R.string.net_fail),
						 Toast.LENGTH_LONG).show();
			 } else {
				 final boolean nIsOK = Utils.IsSuccess(nResult);
				 if (nIsOK == true) {
					 Toast.makeText(ZsightApp.context,
							 ZsightApp.context.getString(R.string.add_dev_suc),
							 Toast.LENGTH_LONG).show();
					 Intent intent = new Intent(this, MainActivity.class);
					 intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					 startActivity(intent);
				 } else {
					 Toast.makeText(ZsightApp.context, Utils.getErrorStr(nResult), Toast.LENGTH_LONG).show();
				 }
			 }
			 finish();
		 }
		 else if (msg.what == REQ_Search_DEVICE_ID) {
			 // A device from the UDP listener is saved to the content provider as online and on
			 // the LAN, by update if its ID is stored and by insert otherwise.
			 final DeviceInfo nDeviceInfo = (DeviceInfo) msg.obj;
			 nDeviceInfo.LanIP();
			 
			 if(Utils.isExist(this, nDeviceInfo.deviceID, false)) {
				 updateDeviceInfo(nDeviceInfo, true, true, false ,false);
				
			 }
			 else {
				 insertDeviceInfo(nDeviceInfo, true);
				 
			 }
			 boolean isExist = Utils.isExistOrAdd(this, nDeviceInfo.deviceID, true);
			 
			 // A device that Utils.isExistOrAdd does not report as existing becomes mDevicesInfo,
			 // and success is scheduled only once. Otherwise the user is told it is already added
			 // and the wizard closes.
			 if(!isExist) {
				 mDevicesInfo = nDeviceInfo;
				 if(!mHandler.hasMessages(MSG_SEARCH_SUCESS)
				 && mIsNeedFinding) {
					 mHandler.sendEmptyMessageDelayed(MSG_SEARCH_SUCESS, 500);
					 mIsNeedFinding = false;
				 }
			 }
			 else {
				 if(mHandler.hasMessages(MSG_SEARCH_TIMEOUT))
					 mHandler.removeMessages(MSG_SEARCH_TIMEOUT);
				 Toast.makeText(ZsightApp.context,
						 ZsightApp.context.getString(R.string.device_added),
						 Toast.LENGTH_LONG).show();
				 finish();
			 }
		 }
	 }
	 @Override
	 public void doOnChange(boolean selfChange) {
	
	 }
	 @Override
	 public void doOnReceive(Context context, Intent intent) {
		 // A missing search_type defaults to 5, so intents without it are also accepted. Only IDs
		 // already stored in the provider produce a match.
		 int nSearchType = intent.getIntExtra("search_type", 5);
		 final String nDeviceID = intent.getStringExtra("search_mini_ipc_id");
		 if(nSearchType == 5
		 && !TextUtils.isEmpty(nDeviceID)){
			 Cursor cursor = null;
			 try {
				 cursor = getContentResolver().query(ProviderConstants.DeviceInfoDB.CONTENT_URI,
						 ProviderConstants.DeviceInfoDB.sProject,
						 "deviceID=?",
						 new String[] { nDeviceID }, null);
				 if (cursor != null && !cursor.isClosed()
						 && cursor.moveToFirst()) {
					
					 mDevicesInfo = DeviceInfoAdapter.getDevice(cursor);
					 mDevicesInfo.LanIP();
					 if(mHandler.hasMessages(MSG_SEARCH))
						 mHandler.removeMessages(MSG_SEARCH);
					
					 if(!mHandler.hasMessages(MSG_SEARCH_SUCESS)
					 && mIsNeedFinding) {
						 mHandler.sendEmptyMessageDelayed(MSG_SEARCH_SUCESS, 500);
						 mIsNeedFinding = false;
						 // Setting this lets goNextView move past the waiting page just as a UDP
						 // report would.
						 deviceReportStatus = true;
					 }
				 }
			 } finally {
				 if (null != cursor) {
					 cursor.close();
				 }
			 }
		 }
	 }
	 @Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
		 boolean result = true;
		 if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			 // Back is swallowed on pages 4 and 5, and on page 3 while the Back button is hidden,
			 // meaning during the wait. Other keys go to the default handling.
			 if (getCurrSelectedIndex() != 4
			 && getCurrSelectedIndex() != 5
			 && (getCurrSelectedIndex() != 3 ||backBtn.isShown())) {
				 final int nCurrIndex = getCurrSelectedIndex();
				 if (nCurrIndex == 0) {
					 onBackPressed();
				 } else if (nCurrIndex == 3) {
					 showView(1);
				 } else {
					 goPreView();
				 }
			 }
		 } else {
			 result = super.onKeyDown(keyCode, event);
		 }
		 return result;
	 }
	 @Override
	 public boolean onDown(MotionEvent e) {
		 return false;
	 }
	 @Override
	 public void onShowPress(MotionEvent e) {
	
	 }
	 @Override
	 public boolean onSingleTapUp(MotionEvent e) {
		 return false;
	 }
	 @Override
	 public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			 float distanceY) {
		 return false;
	 }
	 @Override
	 public void onLongPress(MotionEvent e) {
	
	 }
	 @Override
	 public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			 float velocityY) {
		 // Drift of more than 250 px vertically cancels the swipe. A left-to-right fling of more
		 // than 120 px at more than 400 px/s goes back, and a right-to-left fling goes forward.
		 // The two cases cannot both hold.
		 if (e1 != null && e2 != null) {
			 if (Math.abs(e1.getY() - e2.getY()) > swipe_max_off_path)
				 return false;
			 if (e2.getX() - e1.getX() > swipe_min_distance
			 && Math.abs(velocityX) > swipe_threshold_veloicty) {
				 goPreView();
			 }
			 if (e1.getX() - e2.getX() > swipe_min_distance
			 && Math.abs(velocityX) > swipe_threshold_veloicty) {
				 goNextView();
			 }
		 }
		 return false;
	 }
	 /**
	  * Timezone list adapter over the parallel lists. Each row reads " (offset)description" and
	  * shows the check image only on the selected zone.
	  */
	 public class MyAdapter extends BaseAdapter {
		 private LayoutInflater mInflater;
		 public MyAdapter() {
			
		 }
		 public MyAdapter(Context context) {
			 this.mInflater = LayoutInflater.from(context);
		 }
		 @Override
		 public int getCount() {
			 return dataList.size();
		 }
		 @Override
		 public Object getItem(int position) {
			 return dataList.get(position);
		 }
		 @Override
		 public long getItemId(int position) {
			 return position;
		 }
		 @Override
		 public View getView(int position, View convertView, ViewGroup parent) {
			 ViewHolder holder = null;
			 final String s = dataList.get(position);
			 if (convertView == null) {
				 holder = new ViewHolder();
				 // The no-argument constructor leaves mInflater null, so rows are then inflated
				 // from the application context.
				 if (mInflater != null) {
					 convertView = mInflater.inflate(R.layout.timezonelist, null);
				
				 } else {
					 convertView = LayoutInflater.from(getApplicationContext())
							 .inflate(R.layout.timezonelist, null);
				
				 }
				 holder.title1 = (TextView) convertView.findViewById(R.id.texttitle);
				
				 holder.iv = (ImageView) convertView.findViewById(R.id.imageselect);
				
				 convertView.setTag(holder);
			
			 } else {
				 holder = (ViewHolder) convertView.getTag();
			 }
			 holder.title1.setText(" (" + dataoffset.get(position) + ")" + dataDesc.get(position));
			
			 holder.iv.setVisibility(showViewVisiable.get(position));
			 return convertView;
		 }
		 public final class ViewHolder {
			 public TextView title1;
			 public ImageView iv;
		 }
	 }
	
	 /**
	  * Page 0 is a pager of the two guide pictures. Turning pages moves the radio dot, and Next is
	  * shown only on the second picture.
	  */
	 public View Step1View() {
		 View mStep1View = LayoutInflater.from(this).inflate(
				 R.layout.ezlink_guid, null);
		 mViewPager = (ViewPager) mStep1View.findViewById(R.id.guid_viewpager);
		 ArrayList<View> list = new ArrayList<View>();
		 list.add(getView(STEP_2));
		 list.add(getView(STEP_3));
		 ImageViewPageAdapter pagerAdapter = new ImageViewPageAdapter(list);
		 pagerAdapter.setViewPager(mViewPager);
		 mViewPager.setAdapter(pagerAdapter);
		 mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			 @Override
			 public void onPageSelected(int position) {
				 mRadioGroup.check(mRadioGroup.getChildAt(position).getId());
				 if(position==1){
					 mNextBt.setVisibility(View.VISIBLE);
				 }else{
					 mNextBt.setVisibility(View.INVISIBLE);
				 }
			 }
			 @Override
			 public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			 }
			 @Override
			 public void onPageScrollStateChanged(int state) {
			 }
		 });
		 mStep1View.setTag(0);
		 return mStep1View;
	 }
	 private View getView(int index) {
		 View mStep1View = LayoutInflater.from(this).inflate(
				 R.layout.step1view, null);
		 ImageView step1image = (ImageView) mStep1View.findViewById(R.id.image);
		 TextView view = (TextView) mStep1View.findViewById(R.id.tv_des);
		 TextView step1Text = (TextView) mStep1View.findViewById(R.id.tv_des);
		 if (index == STEP_1) {
			 step1image.setBackgroundResource(R.drawable.guid_wifi);
			 step1Text.setText(R.string.step1_text_1);
		
		 } else if (index == STEP_2) {
			 step1image.setBackgroundResource(R.drawable.guid_2);
			 step1Text.setText(R.string.step1_text_2);
		 }
		 else if (index == STEP_3) {
			 // The background from R.anim.blinking is cast to AnimationDrawable, so that resource
			 // must stay a frame animation for the cast and start() to work.
			 step1image.setBackgroundResource(R.anim.blinking);
			 step1Text.setText(R.string.step1_text_3);
			 final AnimationDrawable frameAnim = 
					 (AnimationDrawable) step1image.getBackground();
			 frameAnim.start();
		 }
		 return mStep1View;
	 }
	 public View Step2View() {
		 View mStep2View = LayoutInflater.from(this).inflate(
				 R.layout.step2view, null);
		 mStep2View.setTag(1);
		 mSsidTextView = (TextView) mStep2View.findViewById(R.id.ssid);
		 mRssidLevel = (ImageView) mStep2View.findViewById(R.id.signal);
		 mSSIDPWd = (EditText) mStep2View.findViewById(R.id.et_password);
		 WifiTips = (TextView) mStep2View.findViewById(R.id.tv_5g_tips);
		 WifiTips.setVisibility(View.GONE);
		 TextWatcher mTextWatcher = new TextWatcher() {
			 @Override
			 public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			 }
			 @Override
			 public void onTextChanged(CharSequence s, int start, int before,
					 int count) {
				 final String nPwdStr = mSSIDPWd.getText().toString();
				 // Next goes off while a needed password is empty. Otherwise it comes on only
				 // while the 5 GHz warning is hidden.
				 if(TextUtils.isEmpty(nPwdStr) && mIsHavePwd) {
					 mNextBt.setEnabled(false);
				 }
				 else if(WifiTips.getVisibility()!=View.VISIBLE){
					 mNextBt.setEnabled(true);
					
				 }
			 }
			 @Override
			 public void afterTextChanged(Editable s) {
				 
			 }
		 };
		 mSSIDPWd.addTextChangedListener(mTextWatcher);
		 CheckBox cb = (CheckBox) mStep2View.findViewById(R.id.showpwd);
		 cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			 @Override
			 public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				 if (isChecked) {
					 mSSIDPWd.setTransformationMethod(HideReturnsTransformationMethod
					 .getInstance());
				
				 } else {
					 mSSIDPWd.setTransformationMethod(PasswordTransformationMethod
					 .getInstance());
				
				 }
			 }
		 });
		 return mStep2View;
	 }
	 public View Step3View() {
		 View mStep3View = LayoutInflater.from(this).inflate(
				 R.layout.step3view, null);
		 mStep3View.setTag(2);
		 qrCodeImage = (ImageView) mStep3View.findViewById(R.id.qr_code);
		 LinearLayout.LayoutParams nParams = (LinearLayout.LayoutParams) qrCodeImage.getLayoutParams();
		 // The view is square at mWidth, the same size Create2DCode asks the encoder for, so the
		 // bitmap is not rescaled.
		 nParams.width = mWidth;
		 nParams.height = mWidth;
		 qrCodeImage.setLayoutParams(nParams);
		 qrCodeImage.requestLayout();
		 return mStep3View;
	 }
	 public View Step4View() {
		 View mStep4View = LayoutInflater.from(this).inflate(
				 R.layout.step4view, null);
		 mStep4View.setTag(3);
		 mConfigWifiInfo = (TextView) mStep4View.findViewById(R.id.configinfo);
		 mProgressBar = (ProgressBar) mStep4View.findViewById(R.id.pbar);
		
		 // The result text stays hidden until the timeout or success handler shows it.
		 mConfigWifiInfo.setVisibility(View.INVISIBLE);
		 configingText = (TextView) mStep4View.findViewById(R.id.more_item_text);
		
		 return mStep4View;
	 }
	 public View Step5View() {
		 View mStep5View = LayoutInflater.from(this).inflate(
				 R.layout.step5view, null);
		 mStep5View.setTag(4);
		 mMyDevice = (EditText) mStep5View.findViewById(R.id.mydeviceid);
		 mMyDevice.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			 @Override
			 public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {
				 // The keyboard's Done key submits just like Next on this page, hiding the
				 // keyboard first. Other editor actions return false and get default handling.
				 if (actionId == EditorInfo.IME_ACTION_DONE) {
					
					 mMyDeviceName = mMyDevice.getText().toString();
					
					 if(TextUtils.isEmpty(mMyDeviceName)) {
						 final String textError=getString(R.string.not_null);
						 mMyDevice.setError(Utils.StrToError(textError));
					 }
					 else {
						 InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						 imm.toggleSoftInput(0 , InputMethodManager.HIDE_NOT_ALWAYS);
						 AddDevices(mMyDeviceName,time_name);
					
					 }
					
					 return true;
				
				 }
				 return false;
			
			 }
		 });
		
		 return mStep5View;
	 }
	 public View Step6View() {
		 View mStep6View = LayoutInflater.from(this).inflate(
				 R.layout.step6view, null);
		
		 try {
			 // An empty or unreadable file gives "", which makes JSONArray throw, and the lists
			 // stay as they were. Each call appends, so calling it twice duplicates every row.
			 final String timezone = readFileData("timezone.txt");
			 final JSONArray array = new JSONArray(timezone);
			 final int arrayLen = array.length();
			
			 for (int i = 0; i < arrayLen; i++) {
				 final Map<String, String> map = JsonParser.parseJson(array.getString(i),new String[] { "timezone", "desc_zh", "desc_en", "offset" });

				 final String timezonename = map.get("timezone");
				 desc_zh = map.get("desc_zh");
				 desc_en = map.get("desc_en");
				 offset = map.get("offset");
				 dataList.add(timezonename);
				 dataoffset.add(offset);
				 if (time_name.equals(timezonename)) {
					 currentLine = i;
					 showViewVisiable.add(View.VISIBLE);
				 } else {
					 showViewVisiable.add(View.INVISIBLE);
				 }
				 if (Utils.isLunarSetting()) {
					 dataDesc.add(desc_zh);
				 } else {
					 dataDesc.add(desc_en);
				 }
			 }
		 } catch (JSONException e) {
			 e.printStackTrace();
		 }
		
		 mStep6View.setTag(5);
		 return mStep6View;
	 }
	 public Bitmap Create2DCode(String str) throws WriterException {
		 Hashtable hints = new Hashtable();
		 // UTF-8 so that non-ASCII SSIDs and passwords encode correctly. The margin is one module
		 // wide.
		 hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		 hints.put(EncodeHintType.MARGIN, 1);
		 BitMatrix matrix = new MultiFormatWriter().encode(str,
		 BarcodeFormat.QR_CODE, mWidth, mWidth, hints);
		
		 String modelStr = Build.MODEL;
		 int width = matrix.getWidth();
		 int height = matrix.getHeight();
		 int[] pixels = new int[width * height];
		 for (int y = 0; y < height; y++) {
		
			 // Pixels are stored row by row. Example: with width 480, cell (3, 2) is at index 963.
			 int offset = y * width;
			
			 for (int x = 0; x < width; x++) {
			
				 if (matrix.get(x, y)) {
					 pixels[offset + x] = 0xff000000;
				
				 } else if (!("MI 2".equals(modelStr))) {
					 pixels[offset + x] = 0xffffffff;

				 }
			 }
		
		 }
		 final Bitmap bitmap = Bitmap.createBitmap(width, height,
		 Bitmap.Config.ARGB_8888);
		
		 bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		 return bitmap;
	 }
	 public void StartServerReceviedByUdp() {
		 try {
			 // Taken once and kept until onDestroy. It lets the phone receive broadcast datagrams
			 // while the listener runs.
			 if(!hasLock) {
				 mWifiLock.acquire();
				 hasLock = true;
			 }
		
			 mSearch = new Thread() {
				 @Override
				 public void run() {
					 super.run();
					 mIsSearching = true;
					 try {
						 byte[] data = new byte[4096];					
						 // Each new listener starts without a report, so a report from an earlier
						 // round does not let goNextView skip the wait.
						 deviceReportStatus = false;
						 
						 while (true) {
							 try {
								 // A new socket is bound to port 18080 for each datagram and
								 // closed in the finally block. Reuse must be set before bind, so
								 // the port can be bound again straight away.
								 socket = new DatagramSocket(null);
								 LogUtils.e("start socket");
								 socket.setBroadcast(true);// 设置可以广播
								 socket.setReuseAddress(true);// 设置可以重复使用地址
								 socket.bind(new InetSocketAddress(18080));
							
								 DatagramPacket packet = new DatagramPacket(data, data.length);
							
								 socket.receive(packet);
								 // Once one report is accepted, later datagrams are read but
								 // ignored until the loop ends.
								 if (data != null && deviceReportStatus == false) {
									 LogUtils.e("receive data");
									 Header header = Header.parseHeader(data);
									 // The body length must fit inside the bytes actually received
									 // after the 12-byte header. Example: a 100-byte datagram
									 // allows a body of at most 88 bytes.
									 if (header != null && header.length >= 0
									 && header.length <= packet.getLength() - 12) {
										 final UDPDataPacket nUdppacket = new UDPDataPacket(); 
										 byte[] temp = new byte[header.length];
										 // the body follows the 12-byte header
										 System.arraycopy(data, 12, temp, 0,
										 header.length);
										
										 nUdppacket.parse(header, temp);
										 
										 DeviceInfo deviceInfo = new DeviceInfo();
										 deviceInfo.parse(nUdppacket.mOtherData, 0);
										 // The report is handed to the UI thread 300 ms later, and
										 // only while no earlier report is still pending.
										 if(!mHandler.hasMessages(REQ_Search_DEVICE_ID)) {
											 Message msg = mHandler.obtainMessage();
											 msg.what = REQ_Search_DEVICE_ID;
											 msg.obj = deviceInfo;
											 mHandler.sendMessageDelayed(msg,300);
											 deviceReportStatus = true;
											
										 }
									 }
								
								 }
							
							 } catch (SocketException e) {
								 e.printStackTrace();
								 LogUtils.e("Time out");
							 } catch (Exception e) {
								 e.printStackTrace();
								 LogUtils.e("error= " + e.getMessage());
							 }
							 finally {
								 try {
									 if (socket != null)
										 socket.close();
									
									 LogUtils.e("socket.close()");
								
								 } catch (Exception e) {
									 e.printStackTrace();
									 LogUtils.e("socket.close( ) error");
								
								 }
							 }
							 // The loop ends only here, after the socket is closed. The timeout
							 // and success handlers clear mIsNeedFinding and close the socket,
							 // which makes a blocked receive throw and reach this check. A
							 // listener that a newer one has replaced ends here too.
							 if (!mIsNeedFinding || mSearch != this) {
								 return;
							 }
						 }
					 } catch (Exception e) {
						 e.printStackTrace();
					 }
					 finally {
						 // Cleared however the thread ends, whether by a flag, a replacement
						 // listener or an exception.
						 mIsSearching = false;
						 LogUtils.e("server over");
					 }
						
				 }
			 };
			 mSearch.start();
		 } catch (Exception e) {
			 e.printStackTrace();
			
		 }
	 }
	 @Override
	 public void finish() {
	
		 // Clearing mIsNeedFinding first stops the listener from opening another socket. Closing
		 // the socket then releases its blocked receive before the activity goes away.
		 mIsNeedFinding = false;
		 if (socket != null && !socket.isClosed()) {
			 socket.close();
			 socket = null;
		 }
		 if (mSearch != null)
			 mSearch.interrupt();
		 super.finish();
	 }
	 public void AddDevices(String aName,String timename) {
		 // Builds the form body from the token, the reported device's ID and description, the
		 // chosen name and the timezone. mDevicesInfo must already hold a device. The reply
		 // arrives through HandleHttpData under REQ_ADD_DEVICE_ID.
		 String nParams = "tokenid=" + ZsightApp.mTokenID;
		
		 nParams += "&physical_id=" + mDevicesInfo.deviceID;
		 nParams += "&device_name=" + aName;
		 nParams += "&device_scene=1";
		
		 nParams += "&device_description="+mDevicesInfo.DeviceName;
		 nParams += "&time_zone=" + timename;
		 HttpClient.getInstance().setListener(this);
		 HttpClient.getInstance().AddHttpPostRquest(Constants.ADDDEVICEURL,nParams, REQ_ADD_DEVICE_ID);
	 }
	 @Override
	 public void HandleHttpData(String aJsonStr, int aRequestCode, int aError) {
		 if (aRequestCode == REQ_ADD_DEVICE_ID) {
			 // The result goes through mHandler so that the toast and navigation run in
			 // doHandlerMessage. An empty response is sent as "".
			 final Message msg = mHandler.obtainMessage();
			 msg.what = REQ_ADD_DEVICE_ID;
			 if (!TextUtils.isEmpty(aJsonStr)) {
				 String nResult = JsonParser.parseJson(aJsonStr, 
				 new String[] { "result" }).get("result");
				
				 msg.obj = nResult;
			 } else {
				 msg.obj = "";
			 }
			 mHandler.sendMessage(msg);
		 }
	 }
	 private void insertDeviceInfo(DeviceInfo deviceInfo, boolean isIntranet) {
		 // A new row starts marked online with its ID and channel count, and buildValues adds the
		 // remaining known fields.
		 ContentValues values = new ContentValues();
		
		 values.put("deviceID", deviceInfo.deviceID);
		 values.put("chNum", deviceInfo.chNum);
		 values.put("isOnline", Integer.valueOf(1));
		 buildValues(values, deviceInfo, isIntranet);
		 mResolver.insert(ProviderConstants.DeviceInfoDB.CONTENT_URI, values);
	 }
	
	 private int updateDeviceInfo(DeviceInfo deviceInfo, boolean isOnLine, boolean isIntranet, boolean isAll, boolean isForInsertExIntranet) {
		 ContentValues values = new ContentValues();
		 values.put("isOnline", Integer.valueOf(isOnLine ? 1 : 0));

		 String where = null;
		 String[] whereArgs = null;
		 // With a device, only its row is updated. With a null device, where stays null whatever
		 // isAll is, and the update covers every row.
		 if (deviceInfo != null) {
			 where = "deviceID =?";
			 whereArgs = new String[] { String.valueOf(deviceInfo.deviceID) };
			 buildValues(values, deviceInfo, isIntranet);
		 } else if (isAll) {
			 where = null;
		 }
		 return mResolver.update(ProviderConstants.DeviceInfoDB.CONTENT_URI, values, where, whereArgs);
		}
	 private void buildValues(
			 ContentValues values, DeviceInfo deviceInfo, boolean isIntranet) {
		
		 // Always stamps the current time in milliseconds. Fields at -1 or empty count as unknown
		 // and are skipped, so an update keeps their stored values. The LAN-only fields are
		 // written only when isIntranet is true.
		 values.put("upnptimeout", 
		 Long.valueOf(System.currentTimeMillis()));
		 if (deviceInfo.DeviceType != -1) {
			 values.put("DeviceType", deviceInfo.DeviceType);
		 }
		 if (deviceInfo.videoPort != -1) {
			 values.put("videoPort", deviceInfo.videoPort);
		 }
		 if (deviceInfo.webPort != -1) {
			 values.put("webPort", deviceInfo.webPort);
		 }
		 if (deviceInfo.phonePort != -1) {
			 values.put("phonePort", deviceInfo.phonePort);
		 }
		 if (!TextUtils.isEmpty(deviceInfo.ipaddr)) {
			 values.put("ipaddr", deviceInfo.ipaddr);
		 }
		 if (deviceInfo.resver != -1) {
			 values.put("resver", deviceInfo.resver);
		 }
		 if (deviceInfo.mCache != -1) {
			 values.put("mrecver", deviceInfo.mCache);
		 }
		 values.put("SupportAudioTalk", Boolean.valueOf(deviceInfo.SupportAudioTalk));
		 if (deviceInfo.VideoNum != -1) {
			 values.put("VideoNum", deviceInfo.VideoNum);
		 }
		 if (!TextUtils.isEmpty(deviceInfo.HardWareVersion)) {
			 values.put("HardWareVersion", deviceInfo.HardWareVersion);
		 }
		 if(isIntranet) {
			 if (!TextUtils.isEmpty(deviceInfo.DeviceName)) {
				 values.put("DeviceName", deviceInfo.DeviceName);
			 }
			 if (deviceInfo.AlarmInNum != -1) {
				 values.put("AlarmInNum", deviceInfo.AlarmInNum);
			 }
			 if (deviceInfo.AlarmOutNum != -1) {
				 values.put("AlarmOutNum", deviceInfo.AlarmOutNum);
			 }
			 values.put("SupportStore", Boolean.valueOf(deviceInfo.SupportStore));
			 values.put("SupportWifi", Boolean.valueOf(deviceInfo.SupportWifi));
			 if (!TextUtils.isEmpty(deviceInfo.gateway)) {
				 values.put("gateway", deviceInfo.gateway);
			 }
			 if (!TextUtils.isEmpty(deviceInfo.submask)) {
				 values.put("submask", deviceInfo.submask);
			 }
			 if (deviceInfo.AudioNum != -1) {
				 values.put("AudioNum", deviceInfo.AudioNum);
			 }
			 if (!TextUtils.isEmpty(deviceInfo.SerialNumber)) {
				 values.put("SerialNumber", deviceInfo.SerialNumber);
			 }
			 if (!TextUtils.isEmpty(deviceInfo.SoftWareVersion)) {
				 values.put("SoftWareVersion", deviceInfo.SoftWareVersion);
			
			 }
			 if (!TextUtils.isEmpty(deviceInfo.mac)) {
				 values.put("mac", deviceInfo.mac);
			
			 }
		 }
	
	 }
	 /**
	  * Returns the system timezone ID when timezone.txt lists it. Otherwise it returns the first
	  * entry whose hour offset string equals offset, with or without a leading plus sign (the local
	  * offset has none). If neither matches, or the file is not valid
	  * JSON, the ID comes back unchanged.
	  */
	 public String compareTimeZone(String timezone, String offset) {
		 try {
			 String time_name = timezone;
			 final String timezone_name = readFileData("timezone.txt");
			 final JSONArray array = new JSONArray(timezone_name);
			 final int arrayLen = array.length();
			 boolean find = false;
			 // First pass: an exact match on the system timezone ID keeps that ID.
			 for (int i = 0; i < arrayLen; i++) {
				 final Map<String, String> map = JsonParser.parseJson(array.getString(i),
				 new String[] { "timezone", "desc_zh", "desc_en", "offset" });
				
				 final String timezonename = map.get("timezone");
				 if (timezone.equals(timezonename)) {
					 find = true;
					 break;
				 }
			 }
			 if (!find) {
				 for (int i = 0; i < arrayLen; i++) {
					 final Map<String, String> map = JsonParser.parseJson(array.getString(i),
					 new String[] { "timezone", "desc_zh", "desc_en", "offset" });
					
					 final String timezonename = map.get("timezone");
					 final String offsetstr = map.get("offset");
					 // hour part of the offset without a leading zero, e.g. "+08" -> "+8"
					 char[] charArray = offsetstr.substring(0, offsetstr.indexOf(":")).toCharArray();
					 StringBuffer sb = new StringBuffer();
					 for (int j = 0; j < charArray.length; j++) {
						 // Drops a zero in the second character only. Example: "-05" gives "-5",
						 // "+10" stays "+10", and "+00" gives "+0", which matches the local offset
						 // "0" through the added plus sign.
						 if (j == 1 && charArray[1] == '0') continue;
						 sb.append(charArray[j]);
					
					 }
					 if (offset.equals(sb.toString()) || ("+" + offset).equals(sb.toString())) {
						 time_name = timezonename;
						 break;
					 }
				 }
			 }
			 return time_name;
		 } catch (JSONException e) {
			 e.printStackTrace();
		 }
		 // Reached only when the file is not valid JSON.
		 return timezone;
	 }
	 public String readFileData(String fileName) {
		 // Reads the whole file from app-private storage, using available() as its size. Any
		 // failure before the decode returns "".
		 String res = "";
		 try {
			 FileInputStream fin = openFileInput(fileName);
			 int length = fin.available();
			 byte[] buffer = new byte[length];
			 fin.read(buffer);
			 res = EncodingUtils.getString(buffer, "UTF-8");
			 fin.close();
		 } catch (Exception e) {
			 e.printStackTrace();
		 }
		 return res;
	 }
	 class ImageLoadTask extends AsyncTask<Object, Void, Bitmap> {
		 @Override
		 protected Bitmap doInBackground(Object... params) {
			 // Encoding runs off the UI thread. On failure null is returned, and the QR view keeps
			 // its previous image.
			 String str = (String) params[0];
			 Bitmap drawable = null;
			 try {
				 drawable = Create2DCode(str);
			 } catch (WriterException e) {
				 e.printStackTrace();
			 }
			 return drawable;
		 }
		 @Override
		 protected void onPostExecute(Bitmap result) {
			 if (result != null) {
				 qrCodeImage.setImageBitmap(result);
			 }
		 }
	 }
	/**
	 * Prepares the bundled beep at one tenth volume and rewinds after each play so it can play
	 * again. If preparing fails it returns null, which Play checks for and onDestroy releases
	 * around.
	 */
	private MediaPlayer buildMediaPlayer() { 
		 MediaPlayer mediaPlayer = new MediaPlayer();
		 mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		
	    	mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
		        @Override
		        public void onCompletion(MediaPlayer player) {
		          player.seekTo(0);
		        }
		    }); 	
	        AssetFileDescriptor file = getResources().openRawResourceFd( R.raw.beep); 	
	        try { 	
	            mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength()); 	
	            file.close(); 	
	            mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME); 	
	            mediaPlayer.prepare(); 	
	        } catch (IOException e) { 	
	            mediaPlayer = null; 	
	        } 	
	        return mediaPlayer; 	 
	    }
	public void Play(){
		if (mediaPlayer != null) {
			mediaPlayer.start();
		}
	}
	
}
