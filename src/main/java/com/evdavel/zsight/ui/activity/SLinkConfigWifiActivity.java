/*
 * Walks the user through five pages that join a camera to the phone's Wi-Fi and then register it:
 * two instruction pages, a page with the current SSID and a password field, a waiting page and a
 * naming page. On the waiting page one thread broadcasts the SSID and password through
 * SmartLinkAPI, and a second thread listens for a UDP report on multicast port 18080. mHandler
 * drives the flow with delayed messages for timeout, found device and success. A found device is
 * written to the device_info content provider, and the chosen name is posted through HttpClient,
 * whose answer returns via HandleHttpData and mHandler. Each page is identified by its view tag,
 * not its flipper position, and the volatile flags, socket and mSearch are shared between the UI
 * thread and the listener thread.
 */
package com.evdavel.zsight.ui.activity;

import android.app.Dialog;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Html;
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
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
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

import com.evdavel.wifi.SmartLinkAPI;
import com.evdavel.zsight.ZsightApp;
import com.evdavel.zsight.activity.R;
import com.evdavel.zsight.database.ProviderConstants.DeviceInfoDB;
import com.evdavel.zsight.net.data.DeviceInfo;
import com.evdavel.zsight.net.data.Header;
import com.evdavel.zsight.net.datapacket.UDPDataPacket;
import com.evdavel.zsight.net.httpclient.HttpClient;
import com.evdavel.zsight.ui.adapter.DeviceInfoAdapter;
import com.evdavel.zsight.ui.adapter.SearchDeviceInfoAdapter;
import com.evdavel.zsight.ui.view.LoadView;
import com.evdavel.zsight.utils.JsonParser;
import com.evdavel.zsight.utils.LogUtils;
import com.evdavel.zsight.utils.NetworkManager;
import com.evdavel.zsight.utils.Utils;

import java.io.FileInputStream;
import java.net.DatagramPacket;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class SLinkConfigWifiActivity extends BaseActivity implements GestureDetector.OnGestureListener,
        View.OnClickListener, AdapterView.OnItemClickListener,HttpClient.HttpResult
{
    /**
     * Handler code that sends the device search broadcast again every second for as long as
     * mIsNeedFinding stays true.
     */
    public final static int MSG_SEARCH = 1;

    /**
     * 100 * 1000 ms, that is 100 seconds, from starting SmartLink on the waiting page to
     * MSG_SEARCH_TIMEOUT reporting failure.
     */
    public final static int TIMEOUT = 100 * 1000;
    /**
     * Posted with the TIMEOUT delay when the waiting page opens, and removed on success and by
     * goNextView, goPreView and showView.
     */
    public static final int MSG_SEARCH_TIMEOUT = 102;
    /**
     * Posted 500 ms after a device report is accepted; its handler moves from the waiting page to
     * the naming page.
     */
    public static final int MSG_SEARCH_SUCESS = 103;
    /**
     * Serves as the HTTP request code for the add-device call and as the handler code that carries
     * its result string to the UI thread.
     */
    private static final int REQ_ADD_DEVICE_ID = 10;
    /**
     * Handler code that carries a DeviceInfo parsed by the listener thread over to the UI thread.
     */
    private static final int REQ_Search_DEVICE_ID = 1001;
    public static final String CONNECTIVITY_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
    /**
     * The value 5 matches the Next tag set on success; goNextView only advances while the next tag
     * stays below it, unless a device has already reported.
     */
    public static final int STEP_1 = 5;
    public static final int STEP_2 = 6;
    public static final int STEP_3 = 7;
    /**
     * Fling limits: minimum horizontal travel and maximum vertical drift in pixels, and minimum
     * speed in pixels per second.
     */
    private final int swipe_min_distance = 120;
    private final int swipe_max_off_path = 250;
    private final int swipe_threshold_veloicty = 400;
    /**
     * Reference-counted, so each acquire needs its own release; hasLock keeps it to one acquire,
     * which the single release in onDestroy balances.
     */
    private WifiManager.MulticastLock mWifiLock;
    private boolean hasLock = false;
    /**
     * Read only in doOnChange, where a true value blocks startQuery.
     */
    private boolean isStop = false;
    public Dialog mRenameDlg;
    public EditText mMyDevice;
    public EditText mSSIDPWd;
    private EditText mEditText;
    private String mMyDeviceName;
    public ViewFlipper mViewFlipper;
    public ViewPager mViewPager;
    public int mLanSearchCount;
    private NetworkManager network;
    private ListView mListView;
    private LoadView mLoading;
    private TextView mNoSearch;
    private View searchFaildLayout;
    private QueryHandler mQueryHandler;
    private SearchDeviceInfoAdapter mAdapter;
    public DeviceInfo mDevicesInfo;
    private ContentResolver mResolver;
    /**
     * True while the listener thread's body runs; cleared in that thread's outer finally.
     */
    public boolean mIsSearching=false;
    private boolean mIsSearchID=false;
    /**
     * Whether the connected Wi-Fi needs a password, recomputed by setCurrSSID from the scan list;
     * it stays true when the SSID is not in that list.
     */
    public boolean mIsHavePwd=true;
    private LinearLayout btnScanQr;
    public TextView mSsidTextView;
    public ImageView mRssidLevel;
    public RadioGroup mRadioGroup;
    /**
     * Step indicator boxes for pages 0 to 4, driven by setCheckBoxCheck and setCheckBoxUnCheck.
     */
    public CheckBox checkBox0,checkBox1,checkBox2,checkBox3,checkBox4;
    public ProgressBar mProgressBar;
    private ProgressBar finishProgressBar;
    /**
     * Its Integer tag picks the click action: 0 advances a page and 5 registers the found device.
     */
    public Button mNextBt;
    public TextView infoText;
    private TextView WifiTips;
    public TextView deviceText;
    /**
     * Time zone name chosen once in initView by compareTimeZone and sent with the add-device
     * request.
     */
    private String time_name;
    /**
     * Brightness read at start, 255 when the setting is missing, and restored when leaving the
     * waiting page and in onDestroy.
     */
    public int mUserLight=100;
    /**
     * Latest Wi-Fi scan results, refreshed by setCurrSSID and searched by IsHavePwd and is5G.
     */
    private List<ScanResult> resultlist;
    /**
     * Volatile because the listener thread reads it as its loop condition while the UI thread
     * clears it.
     */
    public volatile boolean mIsNeedFinding=true;
    /**
     * Set when the search times out so the listener drops any later packet; showView and goPreView
     * clear it again.
     */
    private boolean isTimeOut;
    /**
     * Set by the listener once it hands a device to the handler, so later packets are dropped; it
     * also lets goNextView move past the waiting page.
     */
    private boolean deviceReportStatus;
    /**
     * The current listener thread; that thread's loop ends as soon as this field points at another
     * thread or at null.
     */
    private Thread mSearch ;
    /**
     * Socket of the current listen round, volatile so the UI thread can close it and break the
     * listener out of a blocked receive.
     */
    private volatile MulticastSocket socket = null;
@Override  
protected void onCreate(Bundle savedInstanceState) {  
    setContentView(R.layout.slink_config_wifi);
    super.onCreate(savedInstanceState);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    DisplayMetrics dMetrics = new DisplayMetrics();  
    getWindowManager().getDefaultDisplay().getMetrics(dMetrics);  

    getResources().getDimensionPixelSize(R.dimen.camera_setting_paddingLeft);  
    // The user's brightness is saved before any page changes it, so it can be put back later.
    mUserLight = android.provider.Settings.System.getInt(getContentResolver(),  
            "screen_brightness", 255);  
    mResolver = getContentResolver();
    // initView finds infoText before it builds the page views, and Step4View writes into infoText,
    // so this order matters.
    initView();
    IntentFilter filter = new IntentFilter();  
    filter.addAction(CONNECTIVITY_CHANGE_ACTION);  
    filter.setPriority(1000);  
    // Registered here and unregistered in onDestroy; the receiver keeps the SSID, signal icon and
    // Next state in step with Wi-Fi changes.
    registerReceiver(mNetReceiver, filter);
    mIsNeedFinding = true;
    WifiManager wifi = (WifiManager) getSystemService(WIFI_SERVICE);  
    // Created here but acquired only when the UDP listener starts.
    mWifiLock= wifi.createMulticastLock("udp server");  
    mWifiLock.setReferenceCounted(true);
    network = new NetworkManager(this);
    // Starts a scan so that setCurrSSID later has results for the password and 5 GHz checks.
    network.startScan();  
}  
@Override
protected void onDestroy() {
    super.onDestroy();
    // Puts back the brightness saved in onCreate.
    setLight(mUserLight);  
    // Releases only when StartServerReceviedByUdp actually acquired the lock.
    if (hasLock) {
        mWifiLock.release();
        hasLock = false;
    }
    if (mHandler.hasMessages(MSG_SEARCH)) {
        mHandler.removeMessages(MSG_SEARCH);
    }
    mIsNeedFinding = false;
    unregisterReceiver(mNetReceiver);
    
    if (mQueryHandler != null) {
        // Token 0 matches the token used by startQuery, so a pending device query is dropped.
        mQueryHandler.cancelOperation(0);
        
        if (mAdapter != null) {
            mAdapter.Clear();
            mAdapter.Release();
        }
    }
}
/**
 * Sets up the title bar, the Back and Next actions and the step boxes, works out the time zone
 * name, and adds the five pages in order.
 */
private void initView() {
    setTitleStatus(R.id.back, View.VISIBLE);
    setTitleStatus(R.id.title_right_button, View.INVISIBLE);
    setTitleContent(R.string.add_sl);
    // Back resets Next to advance mode, then by page tag: 0 leaves the activity, 4 (the waiting or
    // naming page) returns to the password page at position 2, and any other tag steps back one
    // page.
    backBtn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	mNextBt.setTag(0);
        	int nCurrIndex =getCurrSelectedIndex();
        	if (nCurrIndex == 0 ) {
        		SLinkConfigWifiActivity.this.onBackPressed();
			}else if(nCurrIndex == 1){
				 goPreView();
	        }else if(nCurrIndex ==4 ){
	        	showView(2);
	        }else {
	        	 goPreView();
			}
        }
    });

    infoText=(TextView) findViewById(R.id.text_info);
    mNextBt=(Button) findViewById(R.id.next);
    mNextBt.setTag(0);
    mNextBt.setVisibility(View.VISIBLE);
	mNextBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reset before advancing; when the password page opens, setCurrSSID recomputes it
				// from the scan results.
				mIsHavePwd = true;
				int nstep = (Integer) v.getTag();
				if (nstep == 0) {
					goNextView();
				} else if (nstep == 5) {
					mMyDeviceName = mMyDevice.getText().toString();
		            if (TextUtils.isEmpty(mMyDeviceName)) {
		            	mMyDevice.setError(Utils.StrToError(getString(R.string.not_null)));
		            }else {
		            	finishProgressBar.setVisibility(View.VISIBLE);
		            	mNextBt.setVisibility(View.INVISIBLE);
		            	AddDevices(mMyDeviceName,time_name);
				    }
				}
			}
		});
		mViewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper1);

		mRadioGroup = (RadioGroup) findViewById(R.id.sl_page);
		mRadioGroup.setVisibility(View.VISIBLE);

		checkBox0 = (CheckBox) findViewById(R.id.page0);
		checkBox1 = (CheckBox) findViewById(R.id.page1);
		checkBox2 = (CheckBox) findViewById(R.id.page2);
		checkBox3 = (CheckBox) findViewById(R.id.page3);
		checkBox4 = (CheckBox) findViewById(R.id.page4);
		
		// The formatter only supplies the default time zone; the offset in ms is cut to whole
		// hours, so +5:30 gives 19,800,000 ms and the string "5".
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH-mm-ss");
        java.util.TimeZone currentTime = timeFormat.getTimeZone();
        int offset = currentTime.getOffset(new Date().getTime());
        String localOffset = String.valueOf(offset / 3600 / 1000);
       	time_name = compareTimeZone(currentTime.getID(), localOffset);

		// The pages carry tags 0, 1, 3, 4 and 4, which is what getCurrSelectedIndex returns for
		// each of them.
		mViewFlipper.setAutoStart(false);
		mViewFlipper.addView(Step1View());
		mViewFlipper.addView(Step2View());
		mViewFlipper.addView(Step3View());
		mViewFlipper.addView(Step4View());
		mViewFlipper.addView(Step5View());
}



/**
 * Opens the password entry screen for the found device with back navigation off, then finish stops
 * the listener and SmartLink.
 */
public  void gotoAddDevices()
{
	Intent mIntent = new Intent(SLinkConfigWifiActivity.this,EnterPasswordActivity.class);   
    mIntent.putExtra("deviceinfo", mDevicesInfo);
    mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    mIntent.putExtra("iscanback", false);
    startActivity(mIntent);
	finish();
}

/**
 * Returns the current page's tag, not its position: the third page gives 3, and the fourth and
 * fifth pages both give 4.
 */
public int getCurrSelectedIndex() {
    View nView = mViewFlipper.getCurrentView();
    return (Integer) nView.getTag();
}

/**
 * Takes a flipper position, not a tag. Position 2, the password page, stops SmartLink, clears
 * every search message, restores brightness and checks Wi-Fi again; other positions only set
 * right-slide animations.
 */
public void showView(int aPageIndex) {
	
	if (aPageIndex == 2) {
		SmartLinkAPI.SmartLinkStop();
		SmartLinkAPI.SmartLinkClearup();
		
		if (mHandler.hasMessages(MSG_SEARCH)) {
			mHandler.removeMessages(MSG_SEARCH);
		}
		if (mHandler.hasMessages(MSG_SEARCH_TIMEOUT)) {
			mHandler.removeMessages(MSG_SEARCH_TIMEOUT);
		}
		if (mHandler.hasMessages(MSG_SEARCH_SUCESS)) {
			mHandler.removeMessages(MSG_SEARCH_SUCESS);
		}
		mViewFlipper.setInAnimation(this, R.anim.push_left_in);
        mViewFlipper.setOutAnimation(this, R.anim.push_left_out);
        setLight(mUserLight);
        mNextBt.setEnabled(true);
        mNextBt.setVisibility(View.VISIBLE);
        mNextBt.setText(getResources().getString(R.string.add_next));
        
        // Without Wi-Fi it asks to turn it on and keeps Next disabled until the receiver sees a
        // Wi-Fi connection.
        if (NetworkManager.isWifi(getBaseContext())) {
            setCurrSSID();
            mNextBt.setEnabled(true);
       }else {
    	   network.openWifi();
    	   mNextBt.setEnabled(false);
		}
	}else {
		mViewFlipper.setInAnimation(this, R.anim.push_right_in);
        mViewFlipper.setOutAnimation(this, R.anim.push_right_out);
	}

    mViewFlipper.setDisplayedChild(aPageIndex);
    int nCurrIndex = getCurrSelectedIndex();
    infoText.setVisibility(View.INVISIBLE);
     // Checks the boxes below the shown tag and clears the rest; for the password page, tag 3,
     // boxes 0 to 2 are checked and 4 and 3 cleared.
     for (int i = 0; i <= nCurrIndex-1; i++) {
     	setCheckBoxCheck(i);
     }
     for (int i = 4; i > nCurrIndex-1; i--) {
     	setCheckBoxUnCheck(i);
     }

     // Clearing the flag lets a new listener round accept packets again.
     isTimeOut = false;
}
/**
 * Moves one page forward, first removing all pending search messages, then sets up the new page by
 * its tag.
 */
public void goNextView() {
	
	infoText.setTextColor(getResources().getColor(R.color.more_item_text_color));
	if (mHandler.hasMessages(MSG_SEARCH)) {
		mHandler.removeMessages(MSG_SEARCH);
	}
	if (mHandler.hasMessages(MSG_SEARCH_TIMEOUT)) {
		mHandler.removeMessages(MSG_SEARCH_TIMEOUT);
	}
	if (mHandler.hasMessages(MSG_SEARCH_SUCESS)) {
		mHandler.removeMessages(MSG_SEARCH_SUCESS);
	}
	mViewFlipper.setInAnimation(this, R.anim.push_left_in);
    mViewFlipper.setOutAnimation(this, R.anim.push_left_out);
    int nCurrIndex = getCurrSelectedIndex();
    
    // Advances from tags 0, 1 and 3 since tag+1 stays below 5; from tag 4 it only advances after
    // deviceReportStatus is set.
    if(deviceReportStatus ||nCurrIndex+1 < STEP_1){
    	mViewFlipper.showNext();
    	nCurrIndex = getCurrSelectedIndex();
    	
    	infoText.setVisibility(View.GONE);
    	if (nCurrIndex == 1) {
    		 for (int i = 0; i <= nCurrIndex; i++) {
                 setCheckBoxCheck(i);
             }
    		 for (int i = 4; i > nCurrIndex; i--) {
                 setCheckBoxUnCheck(i);
             }
             
		} else if (nCurrIndex==3) {
             
            setLight(mUserLight);
            if (NetworkManager.isWifi(getBaseContext())) {
            	setCurrSSID();
            	WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);  
	            WifiInfo wifiInfo= wifiManager.getConnectionInfo();
	            LogUtils.e("SSID " + wifiInfo.getSSID());
	            // getSSID returns the name wrapped in quotes; they are stripped so it matches
	            // ScanResult.SSID.
	            String nSSID = wifiInfo.getSSID().replace("\"", "");
            	mSSIDPWd.setText("");
                mSSIDPWd.clearFocus();
                // On 5 GHz the tip is shown and Next stays disabled; otherwise Next waits for a
                // password if one is needed, and the text watcher enables it.
                if (is5G(nSSID)) {
                	WifiTips.setVisibility(View.VISIBLE);
                	mNextBt.setEnabled(false);
    			}else {
    				WifiTips.setVisibility(View.GONE);
					if (mIsHavePwd) {
						mNextBt.setEnabled(false);
					}else {
						mNextBt.setEnabled(true);
					}
    			}
		}else {
			network.openWifi();
			mNextBt.setEnabled(false);
			
		}
            // On the password page boxes 0 to 2 are checked and 3 and 4 cleared.
            for (int i = 0; i <= 2; i++) {
                setCheckBoxCheck(i);
            }
            for (int i = 4; i > 2; i--) {
                setCheckBoxUnCheck(i);
            }
		}else if (nCurrIndex==4) {
            // Closes any socket left from an earlier round and drops the old thread, so the old
            // loop ends once it sees mSearch changed.
            if (socket != null) {
               	socket.close();
               	socket = null;
            }
            if (mSearch != null) {
                mSearch = null;
			}
            mIsNeedFinding = true;
            StartServerReceviedByUdp();
            setLight(mUserLight);
            infoText.setTextColor(getResources().getColor(R.color.more_item_text_color));
            // The SmartLink broadcast runs on its own thread; mode 1 is passed for Chinese locales
            // and 2 for all others.
            new Thread() {  
    	        public void run() {  
    				SmartLinkAPI.SmartLinkStartup();
    				if (isZh()) {
    					SmartLinkAPI.SmartLinkRun(mSsidTextView.getText().toString(), mSSIDPWd.getText().toString(), 1);
    				}else {
    					SmartLinkAPI.SmartLinkRun(mSsidTextView.getText().toString(), mSSIDPWd.getText().toString(), 2);
    				}
    				
    			}  
    		}.start();
            // If no device reports within 100 seconds, MSG_SEARCH_TIMEOUT shows the failure text.
            mHandler.sendEmptyMessageDelayed(MSG_SEARCH_TIMEOUT, TIMEOUT);
            // Back and Next are hidden while configuring; they come back on timeout or on success.
            backBtn.setVisibility(View.INVISIBLE);
            mNextBt.setVisibility(View.INVISIBLE);
            mProgressBar.setVisibility(View.VISIBLE);
            infoText.setVisibility(View.VISIBLE);
            infoText.setText(R.string.smartLink_step4_text1_1);
            for (int i = 0; i <= 3; i++) {
                setCheckBoxCheck(i);
            }
            for (int i = 4; i > 3; i--) {
                setCheckBoxUnCheck(i);
            }
		}
	}

}

/**
 * Writes the system brightness, reads it back and applies it to this window as a 0 to 1 fraction,
 * so 204 gives 0.8; a read-back outside 0 to 255 leaves the window value as it was.
 */
public void setLight(int aValue) {
    Settings.System.putInt(getContentResolver(), "screen_brightness", aValue);  
    int nValue = Settings.System.getInt(getContentResolver(), "screen_brightness", -1);  
    WindowManager.LayoutParams lp = getWindow().getAttributes();
    if( nValue >= 0 && nValue <= 255 ) {
        lp.screenBrightness = nValue / 255f;
    }
    getWindow().setAttributes(lp);
}  

/**
 * Scans the cached results for the first entry whose SSID matches without regard to case; an empty
 * list or no match counts as needing a password.
 */
public boolean IsHavePwd(String aCurrSSID){
	boolean nIsHavePwd = true;
	if (resultlist != null && resultlist.size() > 0) {
		for (int i = 0; i < resultlist.size(); i++) {
			if (resultlist.get(i).SSID.equalsIgnoreCase(aCurrSSID)) {
				int passwdtype = network.getSecurity(resultlist.get(i));
				// security type 0 means an open network
				if (passwdtype == 0){
					nIsHavePwd = false;
				}
				break;
			}
		}
	}
	return nIsHavePwd;
}

/**
 * True only when the first matching scan entry is at 5000 MHz or above, so 5180 gives true and
 * 2437 gives false; no match gives false.
 */
public boolean is5G(String aCurrSSID){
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
/**
 * Reads the connected SSID, refreshes the scan list and the password flag, and picks a locked or
 * open signal icon from the RSSI.
 */
public void setCurrSSID(){
	WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);  
    WifiInfo wifiInfo= wifiManager.getConnectionInfo();
    LogUtils.e("SSID " + wifiInfo.getSSID());
    String nSSID = wifiInfo.getSSID().replace("\"", "");
    resultlist=network.getScanResults();
    mIsHavePwd = IsHavePwd(nSSID);
    mSsidTextView.setText(nSSID);
    if (mIsHavePwd) {
	    // Uses the RSSI's absolute value: -75 dBm gives 75, which is above 70 but not above 80, so
	    // level 2 is shown.
	    if (Math.abs(wifiInfo.getRssi()) > 100) {
	    	 mRssidLevel.setImageDrawable(getResources().getDrawable(R.drawable.wifi_level0));
		}else if (Math.abs(wifiInfo.getRssi()) > 80) {
			mRssidLevel.setImageDrawable(getResources().getDrawable(R.drawable.wifi_lock_level1));
		}else if(Math.abs(wifiInfo.getRssi()) > 70){
			mRssidLevel.setImageDrawable(getResources().getDrawable(R.drawable.wifi_lock_level2));
		}else if(Math.abs(wifiInfo.getRssi()) > 60){
			mRssidLevel.setImageDrawable(getResources().getDrawable(R.drawable.wifi_lock_level3));
		}else {
			mRssidLevel.setImageDrawable(getResources().getDrawable(R.drawable.wifi_lock_level4));
		}
    }else {
    	if (Math.abs(wifiInfo.getRssi()) > 100) {
	    	 mRssidLevel.setImageDrawable(getResources().getDrawable(R.drawable.wifi_level0));
		}else if (Math.abs(wifiInfo.getRssi()) > 80) {
			mRssidLevel.setImageDrawable(getResources().getDrawable(R.drawable.wifi_unlock_level1));
		}else if(Math.abs(wifiInfo.getRssi()) > 70){
			mRssidLevel.setImageDrawable(getResources().getDrawable(R.drawable.wifi_unlock_level2));
		}else if(Math.abs(wifiInfo.getRssi()) > 60){
			mRssidLevel.setImageDrawable(getResources().getDrawable(R.drawable.wifi_unlock_level3));
		}else {
			mRssidLevel.setImageDrawable(getResources().getDrawable(R.drawable.wifi_unlock_level4));
		}
	}
}

/**
 * Steps back one page, re-enables Next in advance mode, updates the step boxes and removes all
 * pending search messages.
 */
public void goPreView() {
	isTimeOut = false;
	mNextBt.setEnabled(true);
	mNextBt.setText(getResources().getString(R.string.add_next));
    mViewFlipper.setInAnimation(this, R.anim.push_right_in);
    mViewFlipper.setOutAnimation(this, R.anim.push_right_out);
    mViewFlipper.showPrevious();
    int nCurrIndex = getCurrSelectedIndex();
    for (int i = 0; i <= nCurrIndex; i++) {
    	setCheckBoxCheck(i);
    }
    for (int i = 4; i > nCurrIndex; i--) {
    	setCheckBoxUnCheck(i);
    }
    // Landing on a page tagged 4 stops and clears SmartLink.
    if (nCurrIndex == 4) {
    	SmartLinkAPI.SmartLinkStop();
		SmartLinkAPI.SmartLinkClearup();
    }
    if (nCurrIndex == 5) {
    	for (int i = 0; i <= 4; i++) {
			setCheckBoxCheck(i);
		}
	}
    mNextBt.setEnabled(true);
    mNextBt.setVisibility(View.VISIBLE);
	if (mHandler.hasMessages(MSG_SEARCH)) {
		mHandler.removeMessages(MSG_SEARCH);
	}
	if (mHandler.hasMessages(MSG_SEARCH_TIMEOUT)) {
		mHandler.removeMessages(MSG_SEARCH_TIMEOUT);
	}
	if (mHandler.hasMessages(MSG_SEARCH_SUCESS)) {
		mHandler.removeMessages(MSG_SEARCH_SUCESS);
	}
    infoText.setTextColor(getResources().getColor(R.color.more_item_text_color));
    if (nCurrIndex == 2) {
    	// A tag of 2 sets brightness to 204, 80 percent of full.
    	setLight(204);
	}
    if (nCurrIndex==0) {
		mRadioGroup.setVisibility(View.VISIBLE);
	}
    infoText.setVisibility(View.GONE);
}

/**
 * Runs on the UI thread through mHandler and handles every message code the activity posts: search
 * repeat, timeout, success, add result, device found and code 3.
 */
@Override
    public void doHandlerMessage(Message msg) {
        if (msg.what == MSG_SEARCH) {
            // 发广播给服务搜设备
            sendBroadcast(new Intent("search_mini_ipc"));
            // The repeat stops once mIsNeedFinding is cleared, on timeout, on success or in
            // finish.
            if(mIsNeedFinding)
            {
                mHandler.sendEmptyMessageDelayed(MSG_SEARCH, 1000);
            }
        }else if (msg.what == MSG_SEARCH_TIMEOUT){
        	// Set before the page check so the listener drops late packets even when the user has
        	// left the waiting page.
        	isTimeOut = true;
       	 if (mHandler.hasMessages(MSG_SEARCH)) {
       		 mHandler.removeMessages(MSG_SEARCH);
			}
       	 if (mHandler.hasMessages(MSG_SEARCH_SUCESS)) {
       		 mHandler.removeMessages(MSG_SEARCH_SUCESS);
			}
       	int nCurrIndex = getCurrSelectedIndex();
       	// Off the waiting page the timeout only clears messages and sets the flag; the failure
       	// screen is shown only on tag 4.
       	if (nCurrIndex != 4) {
       		return;
			}
       	 SmartLinkAPI.SmartLinkStop();
	     SmartLinkAPI.SmartLinkClearup();
       	 backBtn.setVisibility(View.VISIBLE);
         for (int i = 0; i <= 3; i++) {
            setCheckBoxCheck(i);
         }
         for (int i = 4; i > 3; i--) {
            setCheckBoxUnCheck(i);
         }
         infoText.setVisibility(View.VISIBLE);
         infoText.setText(R.string.smartLink_step4_text1_2);
         infoText.setTextColor(Color.RED);
         mNextBt.setVisibility(View.INVISIBLE);
         mProgressBar.setVisibility(View.INVISIBLE);
         mIsNeedFinding = false;
         // Closing the socket breaks a blocked receive in the listener; the thread is then
         // interrupted and dropped.
         if (socket != null) {
        	 socket.close();
        	 socket = null;
 		}
         if (mSearch != null) {
        	 mSearch.interrupt();
        	 mSearch = null;
 		}
		}else if (msg.what == MSG_SEARCH_SUCESS) {
			 if (mHandler.hasMessages(MSG_SEARCH)) {
	       		 mHandler.removeMessages(MSG_SEARCH);
				}
	       	 if (mHandler.hasMessages(MSG_SEARCH_TIMEOUT)) {
	       		 mHandler.removeMessages(MSG_SEARCH_TIMEOUT);
				}
	       	 SmartLinkAPI.SmartLinkStop();
		     SmartLinkAPI.SmartLinkClearup();
		     // SmartLink is stopped even when the user is no longer on the waiting page.
		     int nCurrIndex = getCurrSelectedIndex();
			 if (nCurrIndex != 4) {
				return;
			}
			 // Tag 5 turns Next into the finish action that validates the name and posts the add
			 // request.
			 mNextBt.setTag(5);
			 mNextBt.setText(getResources().getString(R.string.finish));
			 CharSequence s2 = Html.fromHtml("<font color=#6b6b6b>"+getString(R.string.smartLink_step5_text1_2)+ " " +mDevicesInfo.deviceID+"</font>");
			 deviceText.setText(s2);
			// Moves from the waiting page to the naming page.
			mViewFlipper.showNext();
			 
			 for (int i = 0; i <= 4; i++) {
				 setCheckBoxCheck(i);
			 }
			 for (int i = 4; i > 4; i--) {
                 setCheckBoxUnCheck(i);
             }
			 mNextBt.setVisibility(View.VISIBLE);
			 mNextBt.setEnabled(true);
			 infoText.setVisibility(View.GONE);
			 if (socket != null) {
				 socket.close();
				 socket = null;
			}
			if (mSearch != null) {
				mSearch.interrupt();
				mSearch = null;
			}
		 
		}else if(msg.what==REQ_ADD_DEVICE_ID){
			 // The result field from HandleHttpData; an empty string means no usable reply and
			 // shows the network failure toast.
			 String nResult = (String) msg.obj;  
			 if (TextUtils.isEmpty(nResult)) {  
			        Toast.makeText(ZsightApp.context, ZsightApp.context.getString(R.string.net_fail), Toast.LENGTH_LONG).show();  
			    }else {  
			        // Utils.IsSuccess decides from the result field; on failure Utils.getErrorStr
			        // supplies the toast text.
			        boolean nIsOK= Utils.IsSuccess(nResult);  
			        if (nIsOK) {  
			            Toast.makeText(ZsightApp.context, ZsightApp.context.getString(R.string.add_dev_suc), Toast.LENGTH_LONG).show();  
			               
			            Intent intent = new Intent(SLinkConfigWifiActivity.this,MainActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
			              
			        }else {  
			              
			            Toast.makeText(ZsightApp.context, Utils.getErrorStr(nResult), Toast.LENGTH_LONG).show();  
			              
			        }  
			    }  
			 // Finishes in every outcome, which also stops the listener and SmartLink.
			 finish();
		}else if(msg.what == REQ_Search_DEVICE_ID){
			DeviceInfo nDeviceInfo = (DeviceInfo) msg.obj;
		    nDeviceInfo.LanIP();
		    // Updates the stored row when the device ID already exists, otherwise inserts a new
		    // online row.
		    if(Utils.isExist(this,nDeviceInfo.deviceID, false)){
		    	updateDeviceInfo(nDeviceInfo, true, true, false, false);
		    }else{
		    	insertDeviceInfo(nDeviceInfo, true);
		    }
			// When the device is already added for this account, the timeout is removed and the
			// activity ends with a toast instead of going to naming.
			if (!Utils.isExistOrAdd(this,nDeviceInfo.deviceID,true)) {
				mDevicesInfo =nDeviceInfo;
				
				// The pending-message check and clearing mIsNeedFinding let only the first report
				// schedule success; clearing the flag also ends the listener loop.
				if (!mHandler.hasMessages(MSG_SEARCH_SUCESS)&&mIsNeedFinding) {
		            mHandler.sendEmptyMessageDelayed(MSG_SEARCH_SUCESS,500);
		            mIsNeedFinding = false;
		        }
			}else {
				if (mHandler.hasMessages(MSG_SEARCH_TIMEOUT)) {
					mHandler.removeMessages(MSG_SEARCH_TIMEOUT);
				}
				Toast.makeText(ZsightApp.context, ZsightApp.context.getString(R.string.device_added), Toast.LENGTH_LONG).show();
				finish();
			}
		}
		// Code 3 runs AddID, which looks up the device ID typed into mEditText.
		if (msg.what == 3) {
			AddID();
		 }
		
}

@Override
    public void doOnChange(boolean selfChange) {
	// Reloads the device list only when the current tag is 5, no ID search is running and isStop
	// is false.
	if (getCurrSelectedIndex() == 5 && (!mIsSearchID)&&(!isStop)) {
        startQuery();
	}
  }

@Override
    public void doOnReceive(Context context, Intent intent) {
    }

@Override 
public boolean onKeyDown(int keyCode, KeyEvent event) { 
	// While a page tagged 4 has Back hidden and Next visible, every key is consumed.
	int nCurrIndex = getCurrSelectedIndex();
	if (nCurrIndex==4&&backBtn.getVisibility() != View.VISIBLE&&mNextBt.getVisibility() == View.VISIBLE) {
		
		return true;
	}
    // Back resets Next to advance mode and then follows the same tag rules as the title Back
    // button, except that it is ignored while configuration is running.
    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) 
    { 
        mNextBt.setTag(0);
        if (nCurrIndex==0) {
    		SLinkConfigWifiActivity.this.onBackPressed();
		}else if(nCurrIndex ==4 && backBtn.getVisibility() != View.INVISIBLE){
        	showView(2);
        }else if(nCurrIndex ==4 && backBtn.getVisibility() == View.INVISIBLE){
        	// configuration in progress: ignore back
        }else {
    		 goPreView();
		}
    	return true;
    }
    return super.onKeyDown(keyCode, event); 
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
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

@Override
    public void onLongPress(MotionEvent e) {

    }

/**
 * Ignores flings that drift more than 250 px vertically. A left-to-right drag of over 120 px at
 * over 400 px/s goes back; right-to-left, for example 150 px at 500 px/s, goes forward.
 */
@Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (e1 == null || e2 == null) {
            return false;
        }
        if (Math.abs(e1.getY() - e2.getY()) > swipe_max_off_path) {
            return false;
        }

        // left to right swipe goes back, right to left swipe goes forward
        if (e2.getX() - e1.getX() > swipe_min_distance
                && Math.abs(velocityX) > swipe_threshold_veloicty) {
            goPreView();
        }
        if (e1.getX() - e2.getX() > swipe_min_distance
                && Math.abs(velocityX) > swipe_threshold_veloicty) {
            goNextView();
        }
        return false;
    }

/**
 * First instruction page, tag 0, with a bold title and grey HTML body text.
 */
public View Step1View() {
	View mStep1View = LayoutInflater.from(this).inflate(R.layout.slink_step1view, null);
	mStep1View.setTag(0);
	ImageView step1image = (ImageView) mStep1View.findViewById(R.id.image);
	TextView stepText1 = (TextView) mStep1View.findViewById(R.id.tv_des1);
	TextView stepText2 = (TextView) mStep1View.findViewById(R.id.tv_des2);
	step1image.setBackgroundResource(R.drawable.smartlink_guid1);
	
	CharSequence s = Html.fromHtml("<font color=#6b6b6b>"+ getString(R.string.smartLink_step1_text2)+"</font>");
	stepText1.setText(R.string.smartLink_step1_text1);
	stepText1.getPaint().setFakeBoldText(true);
	stepText2.setText(s);
	return 		mStep1View;
 }

/**
 * Second instruction page, tag 1; its frame animation is started when the view is built.
 */
public View Step2View() {
	View mStep2View = LayoutInflater.from(this).inflate(R.layout.slink_step2view, null);
	mStep2View.setTag(1);
	ImageView step2image = (ImageView) mStep2View.findViewById(R.id.image);
	TextView step2Text1 = (TextView) mStep2View.findViewById(R.id.tv_des1);
	TextView step2Text2 = (TextView) mStep2View.findViewById(R.id.tv_des2);
	CharSequence s = Html.fromHtml("<font color=#6b6b6b>"+getString(R.string.smartLink_step2_text2)+"</font>");
	step2Text1.setText(R.string.smartLink_step2_text1);
	step2Text1.getPaint().setFakeBoldText(true);
	step2Text2.setText(s);
	step2image.setBackgroundResource(R.anim.blinking_smartlink);  
	AnimationDrawable frameAnim = (AnimationDrawable) step2image.getBackground();  
	frameAnim.start(); 
	return 		mStep2View;
 }

/**
 * Password page, tagged 3 although it is the third page; it sets mSsidTextView, mRssidLevel,
 * mSSIDPWd and WifiTips, which the Wi-Fi checks use.
 */
public View Step3View() {
	View mStep3View = LayoutInflater.from(this).inflate(R.layout.slink_step3view, null);
	mStep3View.setTag(3);
	mSsidTextView = (TextView) mStep3View.findViewById(R.id.ssid);
	TextView text1 = (TextView) mStep3View.findViewById(R.id.more_item_text);
	TextView text2 = (TextView) mStep3View.findViewById(R.id.more_item_text1);
	CharSequence s = Html.fromHtml("<font color=#6b6b6b>"+getString(R.string.smartLink_step3_text2)+"</font>");
	text1.getPaint().setFakeBoldText(true);
	text2.setText(s);
	mRssidLevel = (ImageView) mStep3View.findViewById(R.id.signal);
	mSSIDPWd = (EditText) mStep3View.findViewById(R.id.et_password);
	WifiTips = (TextView) mStep3View.findViewById(R.id.tv_5g_tips);
	WifiTips.setVisibility(View.GONE);
	// Keeps Next disabled while a needed password is empty, and never enables it while the 5 GHz
	// tip is visible.
	TextWatcher mTextWatcher = new TextWatcher(){
		public void beforeTextChanged(CharSequence s, int start,
                int count, int after) {
        }
		public void onTextChanged(CharSequence s, int start,
                int before, int count) {
			String nPwdStr = mSSIDPWd.getText().toString();
			if (TextUtils.isEmpty(nPwdStr)&&mIsHavePwd) {
				mNextBt.setEnabled(false);
			}else {
				if (WifiTips.getVisibility() != View.VISIBLE) {
					mNextBt.setEnabled(true);
				}
			}
		}

        public void afterTextChanged(Editable s) {
        }
	};
	mSSIDPWd.addTextChangedListener(mTextWatcher);
	CheckBox cb = (CheckBox) mStep3View.findViewById(R.id.showpwd);
	// Switches the password field between plain and masked text.
	cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				mSSIDPWd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			} else {
				mSSIDPWd.setTransformationMethod(PasswordTransformationMethod.getInstance());
			}
		}
	});
	return 		mStep3View;
 }


/**
 * Waiting page, tag 4, which holds the progress bar shown during configuration.
 */
public View Step4View() {
	View mStep4View = LayoutInflater.from(this).inflate(R.layout.slink_step4view, null);
	mStep4View.setTag(4);
	mProgressBar = (ProgressBar) mStep4View.findViewById(R.id.pbar);
	infoText.setText(R.string.smartLink_step4_text1_1);
	return 		mStep4View;
 }

/**
 * Naming page, also tagged 4; it holds the device ID text, the name field and the progress bar
 * shown while the add request runs.
 */
public View Step5View() {
	View mStep5View = LayoutInflater.from(this).inflate(R.layout.slink_step5view, null);
	mStep5View.setTag(4);
	TextView descText1 = (TextView) mStep5View.findViewById(R.id.more_item_text);
	CharSequence s1 = Html.fromHtml("<font color=#6b6b6b>"+getString(R.string.smartLink_step5_text1_1)+"</font>");
	descText1.setText(s1);
	deviceText = (TextView) mStep5View.findViewById(R.id.more_item_text1);
	mMyDevice = (EditText) mStep5View.findViewById(R.id.mydeviceid);
	finishProgressBar = (ProgressBar) mStep5View.findViewById(R.id.pbar);
	 // The Done key checks the name and hides the keyboard, but does not send the add request;
	 // Next does that.
	 mMyDevice.setOnEditorActionListener(new TextView.OnEditorActionListener() {  
            @Override  
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {  
                boolean nHandled = false;  
                if (actionId == EditorInfo.IME_ACTION_DONE) {  
                	mMyDeviceName = mMyDevice.getText().toString();
		            if (TextUtils.isEmpty(mMyDeviceName)) {
		            	mMyDevice.setError(Utils.StrToError(getString(R.string.not_null)));
		            }else {
		            	 InputMethodManager mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
		                 mInputMethodManager.toggleSoftInput(0 ,InputMethodManager.HIDE_NOT_ALWAYS );  
				    }
                    nHandled = true;  
                }  
                return nHandled;  
            }  
        });    
	return 		mStep5View;
 }

private BroadcastReceiver mNetReceiver = new BroadcastReceiver() {  
    @Override  
    public void onReceive(Context context, Intent intent) {
    	// On any connectivity change that leaves the phone on Wi-Fi, this refreshes the SSID,
    	// signal icon and password flag. On the password page Next stays disabled on 5 GHz or
    	// while a needed password is empty.
    	if (NetworkManager.isWifi(getBaseContext())) {
    		setCurrSSID();
    		if (getCurrSelectedIndex() == 3) {
    			boolean nIs5G = is5G(mSsidTextView.getText().toString());
    			WifiTips.setVisibility(nIs5G ? View.VISIBLE : View.GONE);
    			// Example: on the password page with a 2.4 GHz network that needs a password and
    			// an empty field, Next stays disabled.
    			mNextBt.setEnabled(!nIs5G && !(mIsHavePwd && TextUtils.isEmpty(mSSIDPWd.getText().toString())));
    		} else {
    			// On the other pages, any Wi-Fi connection enables Next.
    			mNextBt.setEnabled(true);
    		}
		}
    }
};
/**
 * Acquires the multicast lock once, then starts a thread that opens a socket on port 18080 each
 * round and turns the first valid report into a REQ_Search_DEVICE_ID message.
 */
public void StartServerReceviedByUdp() {
    try {
    	if (!hasLock) {
    		mWifiLock.acquire();
    		hasLock = true;
		}
    	
        mSearch = new Thread() {  
	        public void run() {  
	            super.run();
	            mIsSearching = true;
	            try {
	            	byte data[] = new byte[1024 * 4];
	            	deviceReportStatus = false;
	                // The loop runs until mIsNeedFinding turns false, in finish, on the search timeout
	                // or once a device has been found, or until a newer listener replaces this one. A
	                // continue also jumps straight to that check.
	                do {
	                    try {
	                    	// A new socket is opened every round; receive blocks until a packet
	                    	// comes or another thread closes the socket.
	                    	socket = new MulticastSocket(18080);
	                    	// Checked after opening so that a stop that happened between rounds
	                    	// ends the loop before blocking.
	                    	if (!mIsNeedFinding) {
	                    		break;
	                    	}
	                    	LogUtils.e("start socket");
		                    DatagramPacket packet = new DatagramPacket(data, data.length);  
		                    socket.receive(packet);
		                    // Packets are dropped once a report has been accepted or the search
		                    // has timed out.
		                    if (data != null && !deviceReportStatus && !isTimeOut) {
		                    	LogUtils.e("receive data");
		                        Header header = Header.parseHeader(data);
		                        if (header == null) {
		                            continue;
		                        }
		                        // The first 12 bytes are the header, so a 100-byte packet allows
		                        // header.length up to 88; longer or negative lengths are skipped.
		                        if (header.length < 0 || header.length > packet.getLength() - 12) {
		                            continue;
		                        }
		                        UDPDataPacket nUdppacket = new UDPDataPacket();

		                        byte[] temp = new byte[header.length];
		                        System.arraycopy(data, 12, temp, 0, header.length);
		                        nUdppacket.parse(header, temp);

		                        DeviceInfo deviceInfo = new DeviceInfo();
		                        deviceInfo.parse(nUdppacket.mOtherData, 0);
		                        // An empty device ID ends the thread outright; the finally blocks
		                        // still close the socket and clear mIsSearching.
		                        if(deviceInfo.deviceID == null || "".equals(deviceInfo.deviceID))
		                            return;
		                        // Only one device message may be pending; it is delivered after
		                        // 300 ms.
		                        if (!mHandler.hasMessages(REQ_Search_DEVICE_ID)) {
		                            Message msg = mHandler.obtainMessage();
		                            msg.what = REQ_Search_DEVICE_ID;
		                            msg.obj = deviceInfo;
		                            mHandler.sendMessageDelayed(msg, 300);
		                            deviceReportStatus = true;
		                        }
		                    }
	                    } catch (SocketException e) {
	                    	e.printStackTrace();
	                    	LogUtils.e("Time out");
	                    } catch (Exception e) {
	                        e.printStackTrace();
	                        LogUtils.e("error= " + e.getMessage());;
	                    }
	                    finally{
	                    	try {
	                    		if (socket != null) {
			                        socket.close();
			                    }
	                    		LogUtils.e("socket.close()");
			                } catch (Exception e) {
			                	e.printStackTrace();
			                	 LogUtils.e("socket.close( ) error");
			                }
	                    }
	                } while (mIsNeedFinding && mSearch == this);
	            } catch (Exception e) {  
	                e.printStackTrace();  
	                }finally{
	                	mIsSearching = false;
	                	LogUtils.e("server over");
	                }  
	        }  
	    };  
    mSearch.start();
    	    }catch (Exception e) {  
    	      e.printStackTrace();
    }  
}
public void finish() {
	// Clearing mIsNeedFinding first stops the loop from opening another socket. Closing the
	// socket then breaks a blocked receive in the listener thread with a SocketException;
	// interrupt alone does not unblock a socket read.
    mIsNeedFinding = false;
	if (socket != null) {
		socket.close();
		socket = null;
	}
	if (mSearch != null) {
		mSearch.interrupt();
	}
    SmartLinkAPI.SmartLinkStop();
    SmartLinkAPI.SmartLinkClearup();
    super.finish();
}

/**
 * Builds a form-style parameter string with the token, device ID, chosen name, scene 1, the
 * device's own name and the time zone, and queues a POST; the reply comes back through
 * HandleHttpData.
 */
public void AddDevices(final String aName,final String timename)
{
    try {
    	String nParams = "tokenid="+ZsightApp.mTokenID;
    	nParams+="&physical_id=" + mDevicesInfo.deviceID;
    	nParams+="&device_name=" + aName;
    	nParams+="&device_scene=" + 1;
    	nParams+="&device_description=" + mDevicesInfo.DeviceName;
        nParams+="&time_zone=" +timename;
    	// Registers this activity as the listener before queuing the request, so HandleHttpData
    	// gets the reply.
    	HttpClient.getInstance().setListener(this);
    	HttpClient.getInstance().AddHttpPostRquest(Constants.ADDDEVICEURL, nParams, REQ_ADD_DEVICE_ID);
    } catch (Exception e) {
        e.printStackTrace();
    }
}
/**
 * Pulls the "result" field from the reply and hands it to mHandler under REQ_ADD_DEVICE_ID, using
 * an empty string when the body is empty; other request codes are ignored.
 */
@Override
   public void HandleHttpData(String aJsonStr, int aRequestCode, int aError) {
       if (aRequestCode == REQ_ADD_DEVICE_ID) {
           Message msg = mHandler.obtainMessage();
           msg.what = REQ_ADD_DEVICE_ID;
           if (!TextUtils.isEmpty(aJsonStr)) {
               Map<String, String> jsonMap = JsonParser.parseJson(aJsonStr, new String[] {
                    "result"
               });
               String nResult = jsonMap.get("result");
               msg.obj = nResult;
           } else {
               msg.obj = "";
           }
           mHandler.sendMessage(msg);
        }
   }
	/*
	* 对device_info 数据表进行一些操作
	*/
	private void insertDeviceInfo(DeviceInfo deviceInfo, boolean isIntranet) {
	    // New rows are marked online and carry the device ID and channel count besides the fields
	    // from buildValues.
	    ContentValues values = new ContentValues();
	    // 设备登录需要的信息
	    values.put("deviceID", deviceInfo.deviceID);
	    values.put("chNum", deviceInfo.chNum);
	    values.put("isOnline", 1);

	    // 设备按需显示的属性
	    buildValues(values, deviceInfo, isIntranet);
	    mResolver.insert(DeviceInfoDB.CONTENT_URI, values);
	}

	/**
	 * Marks the device online or offline and merges its known fields; with a device the update is
	 * limited to its deviceID row, otherwise the selection stays null. Returns the number of rows
	 * changed.
	 */
	private int updateDeviceInfo(DeviceInfo deviceInfo, boolean isOnLine, boolean isIntranet,
	        boolean isAll, boolean isForInsertExIntranet) {
	    ContentValues values = new ContentValues();
	    values.put("isOnline", isOnLine ? 1 : 0);
	    String where = null;
	    String[] whereArgs = null;
	    if (deviceInfo != null) {
	        where = "deviceID =?";
	        whereArgs = new String[] { deviceInfo.deviceID };

	        buildValues(values, deviceInfo, isIntranet);
	    } else if (isAll) {
	        where = null;
	    }

	    return mResolver.update(DeviceInfoDB.CONTENT_URI, values, where, whereArgs);
	}

	/**
	 * Always stamps upnptimeout with the current time; fields holding -1 or empty strings are left
	 * out so their stored columns keep their old values.
	 */
	private void buildValues(ContentValues values, DeviceInfo deviceInfo, boolean isIntranet) {
	    values.put("upnptimeout", System.currentTimeMillis());

	    // 内网和外网公有的属性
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
	        // mCache is stored under the mrecver column.
	        values.put("mrecver", deviceInfo.mCache);
	    }
	    values.put("SupportAudioTalk", deviceInfo.SupportAudioTalk);
	    if (deviceInfo.VideoNum != -1) {
	        values.put("VideoNum", deviceInfo.VideoNum);
	    }
	    if (!TextUtils.isEmpty(deviceInfo.HardWareVersion)) {
	        values.put("HardWareVersion", deviceInfo.HardWareVersion);
	    }

	    // 次属性经常需要按需保存，避免数据库保存NULL的情况。只有内网需要此操作。
	    if (isIntranet) {
	        if (!TextUtils.isEmpty(deviceInfo.DeviceName)) {
	            values.put("DeviceName", deviceInfo.DeviceName);
	        }
	        if (deviceInfo.AlarmInNum != -1) {
	            values.put("AlarmInNum", deviceInfo.AlarmInNum);
	        }
	        if (deviceInfo.AlarmOutNum != -1) {
	            values.put("AlarmOutNum", deviceInfo.AlarmOutNum);
	        }
	        values.put("SupportStore", deviceInfo.SupportStore);
	        values.put("SupportWifi", deviceInfo.SupportWifi);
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
	 * Reads a whole app-private file as UTF-8, sizing the buffer from available() and reading in
	 * one call; on any error the result stays at its initial value.
	 */
	public String readFileData(String fileName){
	    String res="";
	    try{
	        FileInputStream fin = openFileInput(fileName);
	        int length = fin.available();
	        byte [] buffer = new byte[length];
	        fin.read(buffer);         
	        res = EncodingUtils.getString(buffer, "UTF-8");
	        fin.close();
	    }
	    catch(Exception e){
	        e.printStackTrace();
	    }
	    return res;
	}

/**
 * Connects a listener to one of four title bar views by ID, and also enables the playback button;
 * other IDs are ignored.
 */
@Override
public void setListener(int btnId, View.OnClickListener listener) {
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
        video_playbackBtn.setEnabled(true);
        break;
    default:
        break;
    }
}

/**
 * Searches by the ID typed into mEditText: an empty field shows the not-null message, an ID
 * already added shows a toast, and any other ID is sent while loading shows and the keyboard
 * closes.
 */
private void search(){
    mIsSearchID = true;
    mNoSearch.setVisibility(View.GONE);
    String searchQr = mEditText.getEditableText().toString();
    if(searchQr!=null&&searchQr.length()>0){
        if (Utils.isExistOrAdd(this,searchQr,true)) {
            showToast(R.string.device_added);
        }else {
            send(searchQr);
            showLoading(true);
            closeKeyBoard(mEditText);
        }
    }else{
        mNoSearch.setText(R.string.not_null);
        mNoSearch.setVisibility(View.VISIBLE);
    }
}
/**
 * Scan-QR stays disabled while loading is shown, so only one search runs at a time.
 */
public void showLoading(boolean aIsShowLoading) {
    if (!aIsShowLoading) {
        mLoading.setVisibility(View.GONE);
        btnScanQr.setEnabled(true);
    } else {
        btnScanQr.setEnabled(false);
        mLoading.setVisibility(View.VISIBLE);
    }
}

@Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

@Override
    public void onClick(View v) {
    }

/**
 * Loads the online devices with an ID that are not added for the current user; the rows arrive in
 * onQueryComplete.
 */
private void startQuery() {
    if (mQueryHandler != null) {
        mQueryHandler.startQuery(0, null, DeviceInfoDB.CONTENT_URI,
                DeviceInfoDB.sProjection, "isOnline"
                        + "=1 and "
                        + "deviceID" + "  IS NOT NULL and "
                        + "isAdd"+"!=" + ZsightApp.getUserid(), null, null);
    }
}

/**
 * Receives the async device query and puts its cursor into mAdapter.
 */
public final class QueryHandler extends AsyncQueryHandler {

public QueryHandler(Context context) {
        super(context.getContentResolver());
    }

@Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
        try {
            mAdapter.changeCursor(cursor);
            mAdapter.notifyDataSetChanged();
            int count = mAdapter.getCount();
            LogUtils.e(true, "****************************count = " + count);
            // With rows, the list is shown and the loading and failure views hidden; with zero
            // rows the views are left as they are.
            if (count > 0) {
                mLoading.setVisibility(View.GONE);
                searchFaildLayout.setVisibility(View.GONE);
                mListView.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onQueryComplete(token, cookie, cursor);
    }
}

/**
 * Asks the search service to scan the LAN, then posts code 2 after 1200 ms.
 */
public void SearchLanDev() {
    // 发广播给服务搜设备
    sendBroadcast(new Intent("com.evdavel.zsight.device_search_lan_receiver"));
    if (mHandler != null) {
        mHandler.sendEmptyMessageDelayed(2, 1200);
    }
}

/**
 * Looks up the typed ID among online devices not added for the current user; a match opens
 * password entry for it, and no match shows the failure text and stops loading. The cursor is
 * closed in every case.
 */
public void AddID(){
    String searchQr = mEditText.getEditableText().toString();
    if (!TextUtils.isEmpty(searchQr)) {
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(
                    DeviceInfoDB.CONTENT_URI,
                    DeviceInfoDB.sProject,
                    "deviceID" + "=? AND " + "isOnline" + "=1 AND " + "isAdd"+"!=" + ZsightApp.getUserid(),
                    new String[] { searchQr }, null);
            if (cursor != null && cursor.getCount() >= 1) {
                cursor.moveToFirst();
                DeviceInfo deviceInfo = DeviceInfoAdapter.getDevice(cursor);
                Intent mIntent = new Intent(this,EnterPasswordActivity.class); 
                mIntent.putExtra("deviceinfo", deviceInfo);
                mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mIntent);
            }else {
                mNoSearch.setText(R.string.search_faild);
                mNoSearch.setVisibility(View.VISIBLE);
                showLoading(false);
            }
        } finally {
            if (null != cursor && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }
}

/**
 * Checks step box 0 to 4; any other index is ignored.
 */
public void setCheckBoxCheck(int index){
	
	switch (index) {
	case 0:
		checkBox0.setChecked(true);
		break;
	case 1:
		checkBox1.setChecked(true);
		break;
	case 2:
		checkBox2.setChecked(true);
		break;
	case 3:
		checkBox3.setChecked(true);
		break;
	case 4:
		checkBox4.setChecked(true);
		break;

	default:
		break;
	}
}
/**
 * Clears step box 0 to 4; any other index is ignored.
 */
public void setCheckBoxUnCheck(int index){
	switch (index) {
	case 0:
		checkBox0.setChecked(false);
		break;
	case 1:
		checkBox1.setChecked(false);
		break;
	case 2:
		checkBox2.setChecked(false);
		break;
	case 3:
		checkBox3.setChecked(false);
		break;
	case 4:
		checkBox4.setChecked(false);
		break;

	default:
		break;
	}
}
/**
 * Tests the locale's language code, for example "zh" for Chinese locales.
 */
private boolean isZh() {  
    Locale locale = getResources().getConfiguration().locale;  
    String language = locale.getLanguage();  
    if (language.endsWith("zh"))  
        return true;  
    else  
        return false;  
} 
/**
 * Matches the device time zone against the entries in timezone.txt: first by exact ID, then by
 * whole-hour offset, taking the first entry that matches. With no match, or with an unreadable or
 * non-JSON file, the local ID is returned unchanged.
 */
public  String compareTimeZone(String localTimeZone,String localOffset){  
    String timezonename=null;
    boolean find = false;
   try {
    	String timezone = readFileData("timezone.txt");  	  		
   		JSONArray array = new JSONArray(timezone);		
		int arrayLen = array.length();	
		
		for(int i = 0 ;i<arrayLen;i++){	
			Map<String, String> map = JsonParser.parseJson(array.getString(i), new String[] {"timezone","desc_zh","desc_en","offset"});			
			 timezonename= map.get("timezone");
			if(localTimeZone.equals(timezonename)){
				find = true;
				break;
			}
		}
		if (!find) {
			for(int i = 0 ;i<arrayLen;i++){
				
				Map<String, String> map = JsonParser.parseJson(array.getString(i), new String[] {"timezone","desc_zh","desc_en","offset"});			
				 timezonename= map.get("timezone");
				 String offset = map.get("offset");
				 //+--更改+04:00为4:00
				 char[] chars = offset.substring(0, offset.indexOf(":")).toCharArray();
				 StringBuffer sb = new StringBuffer();
				 for(int j=0;j<chars.length;j++){
					 if((j == 1 && chars[1]=='0') || chars[j]=='+'){
						 continue;
					 }
					 sb.append(chars[j]);
				 }
				 if(localOffset.equals(sb.toString())){
				    localTimeZone=timezonename;
				  break;	
				 }
				
			}
		}		
   }
	catch (JSONException e) {
		e.printStackTrace();
	}
    return localTimeZone;
}
}
