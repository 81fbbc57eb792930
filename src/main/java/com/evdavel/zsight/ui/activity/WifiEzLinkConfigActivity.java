/*
 * Runs a three-page Wi-Fi setup flow in one ViewFlipper, using view tags 1, 2 and 3 to tell the
 * pages apart. The first page shows the phone's current SSID, its signal and whether it needs a
 * password. The second page draws a QR code of the SSID and password and starts a background UDP
 * listener. The third page lists each distinct device address that the listener reports through
 * mHandler. Brightness, the multicast lock, the shared socket and the mIsNeedFinding flag are set
 * on page changes and reset in finish and onDestroy.
 */
package com.evdavel.zsight.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.evdavel.wifi.SmartLinkAPI;
import com.evdavel.zsight.activity.R;
import com.evdavel.zsight.net.data.DeviceInfo;
import com.evdavel.zsight.net.data.Header;
import com.evdavel.zsight.net.datapacket.UDPDataPacket;
import com.evdavel.zsight.utils.LogUtils;
import com.evdavel.zsight.utils.NetworkManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.apache.http.util.EncodingUtils;

public class WifiEzLinkConfigActivity extends BaseActivity
{

	/**
	 * True only between the single acquire in StartServerReceviedByUdp and the release in
	 * onDestroy. The lock is reference counted, so this guard keeps the acquires and releases
	 * paired one to one.
	 */
	private boolean hasLock = false;
	
	public RadioGroup mRadioGroup;
	public Button mNextBt;
	
	public ViewFlipper mViewFlipper;
	
	public TextView mSsidTextView;
	public EditText mSSIDPWd;
	private ImageView qrCodeImage;
	/**
	 * Side length in pixels of the square QR image and bitmap, derived from the screen in
	 * onCreate.
	 */
	private int mWidth = 320;
	
	public ViewPager mViewPager;
    /**
     * Brightness read in onCreate, with a default of 255. It is restored whenever the flow leaves
     * the QR page and again in onDestroy.
     */
    public int mUserLight = 100;
    private static final float BEEP_VOLUME = 0.10f;
    MediaPlayer mediaPlayer;
    
    /**
     * Held while the UDP listener runs so the Wi-Fi stack passes multicast and broadcast packets
     * on to the app.
     */
    private WifiManager.MulticastLock mWifiLock;
    
  	public final static String CONNECTIVITY_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
  	/**
  	 * Loop flag for the listener thread. Clearing it makes the thread exit after its current
  	 * receive returns or fails.
  	 */
  	public  boolean mIsNeedFinding = true;
  	public boolean mIsSearching = false;
  	/**
  	 * Shared between the UI thread and the listener thread. Closing it from the UI thread makes a
  	 * blocked receive throw, which frees the listener loop.
  	 */
  	private DatagramSocket socket = null;
  	/**
  	 * Whether the current network needs a password. It comes from IsHavePwd on each SSID refresh,
  	 * and the buttons also set it directly.
  	 */
  	public boolean mIsHavePwd = true;
  	private NetworkManager network;
  	/**
  	 * Latest Wi-Fi scan results, refreshed in setCurrSSID. Both is5G and IsHavePwd search this
  	 * list.
  	 */
  	private List<ScanResult> resultlist;
  	public DeviceInfo mDevicesInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.config_wifi);
    	super.onCreate(savedInstanceState);

        // Prepared up front so Play can start the beep with no delay. It is null if the raw
        // resource could not be loaded.
        mediaPlayer = buildMediaPlayer();
        
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        

		DisplayMetrics dm = new DisplayMetrics();					   
		getWindowManager().getDefaultDisplay().getMetrics(dm);	
		int padding =getResources().getDimensionPixelSize(R.dimen.camera_setting_paddingLeft);
		// Example: a width of 720 px with 20 px padding gives 720 - 40 = 680.
		mWidth=dm.widthPixels-padding-padding;
		// On a 960 px tall screen, four more paddings are removed, so 680 becomes 600.
		if (dm.heightPixels==960) {
			mWidth=mWidth-padding-padding-padding-padding;
		}
		// Keeps four fifths of the width: 680 * 4 / 5 = 544, or 600 * 4 / 5 = 480 on the 960 px
		// case.
		mWidth=mWidth*4/5;
       
        
		/* 获得当前的系统亮度 */
		mUserLight = android.provider.Settings.System.getInt(getContentResolver(),
				android.provider.Settings.System.SCREEN_BRIGHTNESS, 255);

		// initView must run first because it creates mSsidTextView, mSSIDPWd and mNextBt, which
		// the network receiver uses as soon as it is registered.
		initView();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(CONNECTIVITY_CHANGE_ACTION);
		// 设置优先级
		intentFilter.setPriority(1000);
		registerReceiver(mNetReceiver, intentFilter);
		mIsNeedFinding = true;
		
		WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		mWifiLock = wm.createMulticastLock("udp server");		
		// Only created here. It is acquired later, when the QR page starts the listener.
		mWifiLock.setReferenceCounted(true);
		
		network = new NetworkManager(this);
		
		// Starts a scan early so that setCurrSSID can find the current network in getScanResults
		// for the 5 GHz and password checks.
		network.startScan();

    }
    
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		
		/* 注销以后，设置亮度仍是用户设置值 */
		setLight( mUserLight );
		
		// The lock is released only if it was acquired, which happens only when the QR page was
		// reached.
		if (hasLock) {
			mWifiLock.release();
			hasLock = false;
		}
		
		mIsNeedFinding = false;
		unregisterReceiver(mNetReceiver);
		
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
    
    @Override
    public void doOnChange(boolean selfChange) {
    }
    
    /**
     * Wires the title back button and the next button, then adds the three pages in order with
     * tags 1, 2 and 3. The flipper therefore starts on the SSID page.
     */
    private void initView() {
    	
    	setTitleStatus(R.id.back, View.VISIBLE);
    	setTitleStatus(R.id.title_right_button,View.INVISIBLE);
    	
    	setTitleContent(R.string.add_es);
    	backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Back behaviour by page: page 1 leaves the screen. Page 2 clears the password,
				// marks it as not needed and returns to page 1. Any other page finishes.
				int nCurrIndex = getCurrSelectedIndex();
				if (nCurrIndex == 1)
				{
					onBackPressed();
				} 
				else if (nCurrIndex == 2)
				{
					if (mSSIDPWd != null) {
						if (mSSIDPWd.getText().toString().length() > 0) {
							mSSIDPWd.setText("");
						}
						mIsHavePwd = false;
					}
					goPreView();
				}
				else
				{
					finish();
				}
			}
		});
    	
    	mNextBt = (Button)findViewById(R.id.next);
    	// The next button's tag holds the action: 0 means advance a page. goNextView sets it to 3
    	// on the last page, and any non-zero tag finishes.
    	mNextBt.setTag(0);
    	mNextBt.setVisibility(View.VISIBLE);
    	mNextBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				mIsHavePwd = true;
				
				// mIsHavePwd is set back to true before moving on, so the password check applies
				// again on page 1.
				int nstep = (Integer) v.getTag();
				if (nstep == 0)
					goNextView();
				else
					finish();
				
			}
		});
    	
    	mViewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper1);
    	
    	mRadioGroup = (RadioGroup) findViewById(R.id.page);
    	mRadioGroup.setVisibility(View.INVISIBLE);
    	
    	// The flipper never advances by itself; pages change only through goNextView and
    	// goPreView.
    	mViewFlipper.setAutoStart(false);
    	mViewFlipper.addView(Step2View());
    	mViewFlipper.addView(Step3View());
    	mViewFlipper.addView(Step4View());
    }
    
    /**
     * Reads the tag of the visible page, either 1, 2 or 3. It throws if a page without an Integer
     * tag is showing.
     */
    public int getCurrSelectedIndex()
    {
		View nView = mViewFlipper.getCurrentView();
    	return (Integer) nView.getTag();
    }
    
    public void goNextView()
    {
    	mViewFlipper.setInAnimation(this, R.anim.push_left_in);
        mViewFlipper.setOutAnimation(this, R.anim.push_left_out);

        getCurrSelectedIndex();
        
        mViewFlipper.showNext();
    	
    	int nCurrIndex = getCurrSelectedIndex();
    	// Page 3 is the result list. The back button is hidden and the next button becomes a
    	// finish button with tag 3.
    	if (nCurrIndex == 3) /* 配置界面 */
    	{
    		setLight(mUserLight);
    		
    		mIsNeedFinding = true;
    		
    		backBtn.setVisibility(View.INVISIBLE);
    		mNextBt.setVisibility(View.VISIBLE);
    		mNextBt.setText(getResources().getString(R.string.finish));
    		mNextBt.setTag(3);
    		
    		mProgressBar.setVisibility(View.VISIBLE);
    	} 
    	else if (nCurrIndex == 2) //显示二维码
    	{
    		// Raises brightness to 204 / 255 = 80% so the QR code is easier to scan.
    		setLight(204); //80%的亮度
    		
    		// The QR text is the SSID, a newline and the password. It is encoded off the UI
    		// thread.
    		new ImageLoadTask().execute(mSsidTextView.getText() +"\n"+ mSSIDPWd.getText().toString());
    		
    		// Closes any socket left from an earlier visit before a new listener starts.
    		if(socket != null)
    		{
    			socket.close();
    			socket = null;
    			mIsNeedFinding = false;
    		}
    		// Dropping the old reference lets an older listener thread see that mSearch is no
    		// longer itself, so it ends its loop.
    		if(mSearch != null) {
    			mSearch = null;
    		}
    		
    		mIsNeedFinding = true;
    		// mIsNeedFinding must be true before the thread starts, or the loop ends after its
    		// first receive.
    		StartServerReceviedByUdp();
    		
    	}
    	else if (nCurrIndex == 1)
    	{	
    		setLight(mUserLight);
    		
    		// On the SSID page, the next button stays disabled if the phone is on 5 GHz or the
    		// network needs a password. The text watcher enables it once a password is typed.
    		if (NetworkManager.isWifi(getBaseContext())) {
    			setCurrSSID();
    			
    			WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
    	    	WifiInfo wifiInfo = wifiManager.getConnectionInfo();
    	    	LogUtils.e("SSID " + wifiInfo.getSSID());
    	    	// getSSID returns the name in double quotes, so the quotes are stripped to compare
    	    	// with ScanResult.SSID.
    	    	String nSSID = wifiInfo.getSSID().replace("\"", "");

    			if (is5G(nSSID)) {
    				WifiTips.setVisibility(View.VISIBLE);
    				mNextBt.setEnabled(false);
    			} else {
    				WifiTips.setVisibility(View.GONE);
    				
    				/* 判断密码输入框 */
    				if (mIsHavePwd) {
    					mNextBt.setEnabled(false);
    				} else {
    					mNextBt.setEnabled(true);
    				}
    			}
			} else {
				// Wi-Fi is off, so it is switched on and the button stays disabled. mNetReceiver
				// enables it once a Wi-Fi connection appears.
				network.openWifi();
				mNextBt.setEnabled(false);
			}
    		
    		
    	}

    	
    	mRadioGroup.setVisibility(View.INVISIBLE);

    }
   
    /**
     * 设置系统屏幕亮度，需要 android.permission.WRITE_SETTINGS
     */
    public void setLight( int aValue )
    {
    	/* 设置系统亮度 */
    	android.provider.Settings.System.putInt(
    			getContentResolver(),
    			android.provider.Settings.System.SCREEN_BRIGHTNESS,
    			aValue);
    	
    	/* 读回系统亮度并应用到当前窗口 */
    	int nValue = android.provider.Settings.System.getInt(
    			getContentResolver(),
    			android.provider.Settings.System.SCREEN_BRIGHTNESS,
    			-1);
    	// If the read fails it returns -1, and the window keeps its current brightness.
    	WindowManager.LayoutParams lp = getWindow().getAttributes();
    	// Maps 0–255 onto 0.0–1.0; for example, 204 becomes 0.8.
    	if (nValue >= 0 && nValue <= 255 )
    		lp.screenBrightness = nValue / 255.0f;
    	getWindow().setAttributes(lp);
    }
    
    /**
     * Uses the first scan entry whose SSID matches, ignoring case. An empty list or no match gives
     * false.
     */
    public boolean is5G (String aCurrSSID)
    {
    	boolean nIs5G = false;
    	if (( resultlist != null) && (resultlist.size() > 0)) {			
    		for (int i = 0; i < resultlist.size(); i ++) {
          		if (resultlist.get(i).SSID.equalsIgnoreCase(aCurrSSID)) {
          			
          			// A frequency in MHz of 5000 or more counts as 5 GHz; for example, 5180 is
          			// true and 2437 is false.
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
     * Refreshes the scan list, the password need, the SSID text and the signal icon from the
     * current connection.
     */
    public void setCurrSSID ()
    {
    	WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
    	WifiInfo wifiInfo = wifiManager.getConnectionInfo();
    	LogUtils.e("SSID " + wifiInfo.getSSID());
    	
    	String nSSID = wifiInfo.getSSID().replace("\"", "");
    	
    	// Has to run before IsHavePwd, which searches this list.
    	resultlist = network.getScanResults();
    	
    	/* 判断是否需要输入密码 */
    	mIsHavePwd = IsHavePwd(nSSID);
    	
    	mSsidTextView.setText(nSSID);
    	
    	if (mIsHavePwd) {
			// RSSI is negative dBm, so its absolute value grows as the signal weakens. For
			// example, -65 gives 65, which is above 60 but not above 70, so level 3 is shown.
			// Above 100 shows the level 0 icon with no lock state.
			if (Math.abs(wifiInfo.getRssi()) > 100) {
				mRssidLevel.setImageDrawable(getResources().getDrawable(R.drawable.wifi_level0));
			} else if (Math.abs(wifiInfo.getRssi()) > 80) {
				mRssidLevel.setImageDrawable(getResources().getDrawable(R.drawable.wifi_lock_level1));
			} else if (Math.abs(wifiInfo.getRssi()) > 70) {
				mRssidLevel.setImageDrawable(getResources().getDrawable(R.drawable.wifi_lock_level2));
			} else if (Math.abs(wifiInfo.getRssi()) > 60) {
				mRssidLevel.setImageDrawable(getResources().getDrawable(R.drawable.wifi_lock_level3));
			} else {
				mRssidLevel.setImageDrawable(getResources().getDrawable(R.drawable.wifi_lock_level4));
			}
			
		} else {
			if (Math.abs(wifiInfo.getRssi()) > 100) {
				mRssidLevel.setImageDrawable(getResources().getDrawable(R.drawable.wifi_level0));
			} else if (Math.abs(wifiInfo.getRssi()) > 80) {
				mRssidLevel.setImageDrawable(getResources().getDrawable(R.drawable.wifi_unlock_level1));
			} else if (Math.abs(wifiInfo.getRssi()) > 70) {
				mRssidLevel.setImageDrawable(getResources().getDrawable(R.drawable.wifi_unlock_level2));
			} else if (Math.abs(wifiInfo.getRssi()) > 60) {
				mRssidLevel.setImageDrawable(getResources().getDrawable(R.drawable.wifi_unlock_level3));
			} else {
				mRssidLevel.setImageDrawable(getResources().getDrawable(R.drawable.wifi_unlock_level4));
			}
		}
    }
    
    /**
     * Steps back one page with right-to-left animations. The next button is enabled and shown on
     * every page it lands on.
     */
    public void goPreView() {
    	
    	mViewFlipper.setInAnimation(this, R.anim.push_right_in);
        mViewFlipper.setOutAnimation(this, R.anim.push_right_out);
		mViewFlipper.showPrevious();
		
		int nCurrIndex = getCurrSelectedIndex();
		
		mNextBt.setEnabled(true);
		mNextBt.setVisibility(View.VISIBLE);
		
    	// Only the QR page keeps 80% brightness; every other page restores the user's value.
    	if (nCurrIndex == 2)
    	{
    		setLight(204);
    	} else {
    		
			setLight(mUserLight);
    	}
    	
    	// A tag of 0 never occurs among the three added pages, so this branch only applies if such
    	// a page is added.
    	if (nCurrIndex == 0)
			mRadioGroup.setVisibility(View.VISIBLE);

	}
    
    @Override
	public void doHandlerMessage(Message _msg) {
		switch (_msg.what) 
		{
		case Complete_Search_DEVICE_ID:
			// Each new device address becomes one row in the page-3 list. The listener has already
			// dropped duplicates through ipList.
			DeviceInfo deviceInfo = (DeviceInfo) _msg.obj;
			
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ItemText", deviceInfo.ipaddr);
			listItem.add(map);
			listItemAdapter.notifyDataSetChanged();
			
			// The first report moves the QR page on to the result page. Later reports only add
			// rows.
			if (getCurrSelectedIndex() == 2) {
				goNextView();
			}
			
			// One report is enough to stop searching: the flag, the socket close and the interrupt
			// all end the listener thread.
			mIsNeedFinding = false;
			SmartLinkAPI.SmartLinkStop();
			SmartLinkAPI.SmartLinkClearup();
			if(socket != null)
			{
				socket.close();
				socket = null;
			}
			
			if(mSearch != null)
			{
				mSearch.interrupt();
				mSearch = null;
			}
			
			mProgressBar.setVisibility(View.GONE);	
			break;
		}
	}
    
    /**
     * A no-op if the beep could not be prepared.
     */
    public void Play() {
    	if (null != mediaPlayer){
    		mediaPlayer.start();
    	}
    }
    
    private MediaPlayer buildMediaPlayer(){
		MediaPlayer mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	    // Rewinds after each play so the next start plays the beep from the beginning.
	    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer player) {
				player.seekTo(0);
			}
	    });
	    AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.beep);
	    try {
	    	mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
	    	// The player has already taken the file descriptor range, so the asset descriptor can
	    	// be closed.
	    	file.close();
	    	mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
	    	mediaPlayer.prepare();
	    } catch (IOException e) {
	    	// If loading fails, null is returned, and every use of mediaPlayer checks for null.
	    	mediaPlayer = null;
	    }
	    return mediaPlayer;
	}
    
    /**
     * Backing list for the result-page adapter. doHandlerMessage appends to it.
     */
    ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();   
    

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
       if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN)
       {
		   	// The hardware back key is ignored on the result page while the back button is hidden.
		   	// Only the finish button leaves that page.
		   	if (getCurrSelectedIndex() == 3 && !backBtn.isShown()) {
		   		return true;
		   	}
		   	
		   	int nCurrIndex = getCurrSelectedIndex();
			if (nCurrIndex == 1)
			 {
				finish();	
			 } 
			 else if (nCurrIndex == 2)
			 {
				 goPreView();
			 }
			else
			{
				finish();
			}
       }
       else
       {
    	   // Other keys, and back events that are not ACTION_DOWN, use the default handling.
    	   flag = super.onKeyDown(keyCode, event);
       }
       
       return flag;
	}
    
    
    /* 监听网络连接变化 */
    private BroadcastReceiver mNetReceiver = new BroadcastReceiver() {
    	
      @Override
      public void onReceive(Context context, Intent intent) {

        // Any connectivity change that leaves Wi-Fi connected refreshes the SSID, password need
        // and signal icon. On the first page the next button stays disabled on 5 GHz or while a
        // needed password is empty.
        if(NetworkManager.isWifi(getBaseContext())) {
        	setCurrSSID ();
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
    
    
    /**
     * Builds page 1 (tag 1) and stores its views in fields that other methods use on every
     * refresh.
     */
    public View Step2View() {
    	
    	View mStep2View = null;
    	mStep2View = LayoutInflater.from(this).inflate(R.layout.step2view, null);
    	mStep2View.setTag(1); 
    	mSsidTextView=(TextView) mStep2View.findViewById(R.id.ssid);
    	mRssidLevel=(ImageView) mStep2View.findViewById(R.id.signal);
    	mSSIDPWd = (EditText)mStep2View.findViewById(R.id.et_password);
    	WifiTips=(TextView) mStep2View.findViewById(R.id.tv_5g_tips);
    	WifiTips.setVisibility(View.GONE);

		TextWatcher nTextWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The button is disabled while a needed password is empty. Otherwise it is enabled
				// unless the 5 GHz tip is showing, so typing never overrides the 5 GHz block.
				String nPwdStr = mSSIDPWd.getText().toString();

				/* 密码为空且当前网络需要密码时，禁用下一步 */
				if (TextUtils.isEmpty(nPwdStr) && mIsHavePwd) {
					mNextBt.setEnabled(false);
				} else {
					if (WifiTips.getVisibility() != View.VISIBLE) {
						mNextBt.setEnabled(true);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		};
		mSSIDPWd.addTextChangedListener(nTextWatcher);

    	CheckBox cb = (CheckBox) mStep2View.findViewById(R.id.showpwd);
    	// When checked, the password is shown in plain text; when unchecked, it is masked.
    	cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked){  
					mSSIDPWd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());  
				
				}else{  
					mSSIDPWd.setTransformationMethod(PasswordTransformationMethod.getInstance());  
				}  
			}
		});
    	return mStep2View;
    }
    
    /**
     * Builds page 2 (tag 2) and sizes the QR view to an mWidth square so it matches the bitmap
     * from Create2DCode.
     */
    public View Step3View() {
		View mStep3View = null;
		mStep3View = LayoutInflater.from(this).inflate(R.layout.step3view, null);
		mStep3View.setTag(2);
		
		qrCodeImage = (ImageView) mStep3View.findViewById(R.id.qr_code);
		// Assumes the qr_code view sits in a LinearLayout; any other parent type would make this
		// cast throw.
		LinearLayout.LayoutParams nParams = (LinearLayout.LayoutParams) qrCodeImage.getLayoutParams();
		nParams.width=mWidth;
		nParams.height=mWidth;

			qrCodeImage.setLayoutParams(nParams);
			qrCodeImage.requestLayout();
    	return mStep3View;
    }
    
    
	/**
	 * Builds page 3 (tag 3) and binds each map's ItemText value in listItem to the row's ItemText
	 * view.
	 */
	public View Step4View() {
    	View mStep4View = null;
		mStep4View = LayoutInflater.from(this).inflate(R.layout.ezlink_wificonfig_test_view, null);
		mStep4View.setTag(3);
		
		mProgressBar = (ProgressBar) mStep4View.findViewById(R.id.pbar);
		configingText = (TextView) mStep4View.findViewById(R.id.more_item_text);
		
		listview = (ListView) mStep4View.findViewById(R.id.listView);
		listItemAdapter = new SimpleAdapter(this, listItem, R.layout.wifi_conf_device_items, 
				new String[] { "ItemText" }, new int[] { R.id.ItemText });  
		
		listview.setAdapter(listItemAdapter);
		
		return mStep4View;
    }
    
	public ProgressBar mProgressBar;
	public ImageView mRssidLevel;
	private TextView WifiTips;
	
	private ListView listview;
	  
	private SimpleAdapter listItemAdapter;
	
	private TextView configingText;
	
    /**
     * Encodes the text as a QR code of mWidth by mWidth with a one-module margin, then copies the
     * matrix into an ARGB bitmap.
     */
    public Bitmap Create2DCode(String str) throws WriterException {
        Hashtable hints = new Hashtable();
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 1);
        //生成二维矩阵,编码时指定大小
        BitMatrix matrix = new MultiFormatWriter().encode(str,  
                BarcodeFormat.QR_CODE, mWidth, mWidth,
                hints);

        // On one device model, unset modules are left as 0, which is transparent, instead of being
        // painted white.
        String nModel = android.os.Build.MODEL;
        
        int width = matrix.getWidth();  
        int height = matrix.getHeight();  
        //二维矩阵转为一维像素数组
        int[] pixels = new int[width * height]; 
        // Row-major copy: the cell (x, y) lands at index y * width + x. For example, with width
        // 544, (3, 2) goes to 1091.
        for (int y = 0; y < height; y++) {  
            for (int x = 0; x < width; x++) {  
                if (matrix.get(x, y)){
                    pixels[y * width + x] = 0xff000000;
                } else if (!"MI 2".equals(nModel)) {
                	pixels[y * width + x] = 0xffffffff;
                }
            }  
        }  
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);  
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;  
    }
    
    
	/**
	 * The current listener thread. A running thread exits when this no longer refers to it.
	 */
	private Thread mSearch;
	private boolean deviceReportStatus;
	/**
	 * Message code posted by the listener and handled in doHandlerMessage.
	 */
	private static final int Complete_Search_DEVICE_ID = 1002;
	/**
	 * Addresses already reported. It is only appended to, so an address is reported once per
	 * activity instance.
	 */
	private List<String> ipList = new ArrayList<String>();
    /**
     * Takes the multicast lock once, then starts a thread that reopens a UDP socket for every
     * datagram it receives.
     */
    public void StartServerReceviedByUdp() {
		
		try{
			if (!hasLock) 
			{
				mWifiLock.acquire();//没有锁就加一把锁
				hasLock = true;
			}
			mSearch = new Thread() {
				@Override
				public void run() {
					super.run();		
					mIsSearching = true;
					try {
						byte[] rece = new byte[4096];
						deviceReportStatus = false;
						

						while (true) {
							try{
								// A new socket is created for each packet because the finally
								// block closes it after every receive.
								socket = new DatagramSocket(null);
								LogUtils.e("start socket");
								socket.setBroadcast(true); 
								// 设置允许端口号重用
				                socket.setReuseAddress(true);
				                // setReuseAddress must be called before bind, which is why the
				                // socket is created unbound.
				                socket.bind(new InetSocketAddress(18080));
								DatagramPacket recePacket = new DatagramPacket(rece, rece.length);
								// Blocks until a datagram arrives or another thread closes the
								// socket.
								socket.receive(recePacket);

								if (rece != null && !deviceReportStatus) 
								{	
									LogUtils.e("receive data");
									Header header = Header.parseHeader(rece);
									// The length check keeps the copy below within the received
									// bytes. A packet holding a 12-byte header plus 40 bytes
									// allows header.length up to 40.
									if(header != null && header.length >= 0
											&& header.length <= recePacket.getLength() - 12) //header as a flage
									{
										UDPDataPacket nUdppacket = new UDPDataPacket();
										byte[] dataPacket = new byte[header.length];
										// The payload starts right after the 12-byte header.
										System.arraycopy(rece, 12, dataPacket, 0, header.length);
										nUdppacket.parse(header, dataPacket);
										DeviceInfo deviceInfo = new DeviceInfo();
										deviceInfo.parse(nUdppacket.mOtherData, 0);
										// A packet whose parsed address is null or empty ends the
										// listener.
										if(deviceInfo.ipaddr != null && !"".equals(deviceInfo.ipaddr))
										{
											if(!ipList.contains(deviceInfo.ipaddr))
											{
												LogUtils.v(true, "Zsight.Print", "deviceInfo.ipaddr = " + deviceInfo.ipaddr);	
												ipList.add(deviceInfo.ipaddr);
												
												Message msg = mHandler.obtainMessage();
												msg.what = Complete_Search_DEVICE_ID;
												msg.obj = deviceInfo;
												// Delivered 300 ms later through mHandler, where
												// doHandlerMessage updates the UI.
												mHandler.sendMessageDelayed(msg,300);
											}
										}
										else
										{
											// 设备没有给出地址时结束监听
											break;
										}
									}

								}
							} catch (SocketException e) {
								// This also covers the socket being closed by another thread. The
								// flag check below then decides whether to keep listening.
								e.printStackTrace();
								LogUtils.e("Time out");
							} catch (Exception e) {
								
								e.printStackTrace();
								LogUtils.e("error= " + e.getMessage());
							} finally{
								try {
									if (socket != null) {
										// The loop below keeps listening until mIsNeedFinding is
										// cleared or a newer listener replaces this one.
										socket.close();// 每次接收完UDP数据后，关闭并释放端口资源
									}
									LogUtils.e("socket.close()");
								} catch (Exception e) {
									e.printStackTrace();
									LogUtils.e("socket.close( ) error");
									mIsNeedFinding = false;
								}
							}
							
							// Ends the loop once searching is turned off or a newer listener has
							// replaced this thread.
							if (!mIsNeedFinding || mSearch != this) {
								break;
							}
						}
						
						
					} catch (Exception e) {
						e.printStackTrace();
					} finally{
						// Set on every exit path, including exceptions, so mIsSearching reflects
						// whether a listener is running.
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
    	mIsNeedFinding = false;
    	// Closing the socket unblocks a pending receive, so the listener thread can see the
    	// cleared flag and stop.
    	if(socket != null && !socket.isClosed())
    	{
    		socket.close();
    		socket = null;
    	}
    	
    	if(mSearch != null)
		{
    		mSearch.interrupt();
		}
    	super.finish();
    }
    
    /**
     * Reads a private app file as UTF-8, sizing the buffer from available(). It returns "" if the
     * file cannot be opened or read.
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
    	catch(Exception ex){
    		ex.printStackTrace();
    	}
    	return res;
    }
    
    /**
     * Defaults to true when the SSID has no matching scan entry. A matching entry with security
     * type 0 means an open network.
     */
    public boolean IsHavePwd(String aCurrSSID) {
    	boolean nIsHavePwd = true;
    	
    	if ((resultlist != null) && (resultlist.size() > 0)) {
			for (int i = 0; i < resultlist.size(); i++) {
				if (resultlist.get(i).SSID.equalsIgnoreCase(aCurrSSID)) {
					int passwdtype = network.getSecurity(resultlist.get(i));
					
					if (passwdtype == 0) {
						nIsHavePwd = false;
					} else {
						nIsHavePwd = true;
					}
					
					break;
				}
			}
		}
    	return nIsHavePwd;
    }

	/**
	 * Encodes the QR bitmap in the background and sets it on the UI thread.
	 */
	class ImageLoadTask extends AsyncTask<Object, Void, Bitmap>{

		@Override
		protected Bitmap doInBackground(Object... params) {
			String str = (String) params[0];
			Bitmap bmp = null;
			try {
				bmp = Create2DCode(str);
			} catch (WriterException e) {
				e.printStackTrace();
			}
			return bmp;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			// If encoding failed, the image view keeps whatever it showed before.
			if(result!= null){
				qrCodeImage.setImageBitmap(result);
			}
		}
		
	}
	
    
	@Override
	public void doOnReceive(Context context, Intent intent) {
		
	}
}
