/*
 * Runs a two-page Wi-Fi setup screen: the first page shows the connected network's SSID, a signal
 * icon and a password field, and Next flips to a second page that lists devices as they report in.
 * Leaving the first page starts two background threads: one hands the SSID and password to
 * SmartLinkAPI, and the other listens for UDP packets on a multicast socket and parses each one
 * into a DeviceInfo. Each new device address is posted through mHandler to doHandlerMessage, which
 * adds a row to the list. When four distinct addresses have been seen, a completion message stops
 * SmartLink, closes the socket and hides the progress bar. The UI thread and the listener thread
 * share socket, mSearch, mIsNeedFinding and ipList, and finish() and onDestroy tear all of this
 * down.
 */
package com.evdavel.zsight.ui.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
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

import com.evdavel.wifi.SmartLinkAPI;
import com.evdavel.zsight.activity.R;
import com.evdavel.zsight.net.data.DeviceInfo;
import com.evdavel.zsight.net.data.Header;
import com.evdavel.zsight.net.datapacket.UDPDataPacket;
import com.evdavel.zsight.ui.adapter.SearchDeviceInfoAdapter;
import com.evdavel.zsight.ui.view.LoadView;
import com.evdavel.zsight.utils.LogUtils;
import com.evdavel.zsight.utils.NetworkManager;

import java.net.DatagramPacket;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class WifiSmLinkConfigActivity extends BaseActivity
{
    public static final int STEP_1 = 5;
    
    public TextView mSsidTextView;
    
    public ImageView mRssidLevel;
    
    public EditText mSSIDPWd;
    
    public EditText mMyDevice;
    
    private NetworkManager network;
    
    private final int swipe_min_distance = 120;
    
    private final int swipe_max_off_path = 250;
    
    private final int swipe_threshold_veloicty = 400;
    
    /**
     * True while this activity holds mWifiLock. Because the lock is reference counted, the guard
     * keeps acquires to at most one, so the single release in onDestroy balances it.
     */
    private boolean hasLock = false;
    
    public static final String CONNECTIVITY_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
    
    private WifiManager.MulticastLock mWifiLock;
    
    /**
     * Last scan results, refreshed by setCurrSSID; IsHavePwd and is5G search this list by SSID.
     */
    private List<ScanResult> resultlist;
    
    public TextView infoText = null;
    
    public TextView deviceText = null;
    
    /** 设备功能和相关解析类 **/
    public DeviceInfo mDevicesInfo;
    
    /** 下一步 **/
    public Button mNextBt;
    
    /** First layer **/
    public ViewFlipper mViewFlipper;
    
    /** progressbar **/
    public ProgressBar mProgressBar;
    
    /** 重命名Dialog **/
    public Dialog mRenameDlg;
    
    private boolean isStop = false;
    
    private ListView listview;
    
    private SimpleAdapter listItemAdapter;
    
    public boolean mIsSearching = false;
    
    private boolean mIsSearchID = false;
    
    public boolean mIsHavePwd = true;
    
    private EditText mEditText;
    
    public int mLanSearchCount = 0;
    
    /**
     * Taken from the "ConfigWiFi" extra; when true, finish() brings MainActivity back to the
     * front.
     */
    private boolean isWiFiConf;
    
    private ListView mListView;
    
    private SearchDeviceInfoAdapter mAdapter;
    
    private BaseFragmentActivity.QueryHandler mQueryHandler;
    
    private ContentResolver mResolver;
    
    /**
     * System brightness read in onCreate (255 if unset), passed to setLight in goNextView and
     * written back in onDestroy.
     */
    public int mUserLight = 100;
    
    /**
     * Loop flag for the listener thread, checked after every receive attempt; doHandlerMessage's
     * completion branch and finish() clear it.
     */
    public boolean mIsNeedFinding = true;
    
    /**
     * Replaced on every listener iteration and closed from the UI thread in goNextView,
     * doHandlerMessage and finish(); closing it makes a blocked receive throw.
     */
    private MulticastSocket socket = null;
    
    /**
     * The current listener thread. The loop exits once mSearch no longer points at itself, so
     * nulling or replacing this field retires an older listener after its next iteration.
     */
    private Thread mSearch;
    
    /**
     * Distinct device addresses seen so far, capped at four; only the listener thread adds to it.
     */
    private List<String> ipList = new ArrayList<String>();
    
    private TextView WifiTips;
    
    private TextView mNoSearch;
    
    private View searchFaildLayout;
    
    private LoadView mLoading;
    
    private LinearLayout btnScanQr;
    
    /**
     * Backing list of listItemAdapter; each map holds one address under "ItemText", which is bound
     * to R.id.ItemText.
     */
    ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        
        // The extra is read before any view setup, so finish() knows whether to return to
        // MainActivity.
        Intent intent = getIntent();
        if (intent != null)
        {
            isWiFiConf = intent.getBooleanExtra("ConfigWiFi", false);
        }
        // The layout is set before the base class's onCreate runs, and initView later uses
        // backBtn, which comes from the base class.
        setContentView(R.layout.slink_config_wifi);
        super.onCreate(savedInstanceState);
        // 设置屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        DisplayMetrics dMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dMetrics);
        // The user's current brightness is kept so onDestroy can restore it through setLight.
        mUserLight =
            Settings.System.getInt(getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS,
                255);
        mResolver = getContentResolver();
        // initView must come before the receiver is registered, because the receiver calls
        // setCurrSSID, which writes to mSsidTextView and mRssidLevel created in Step3View.
        initView();
        IntentFilter filter = new IntentFilter();
        filter.addAction(CONNECTIVITY_CHANGE_ACTION);
        filter.setPriority(1000);
        // Paired with the unregisterReceiver call in onDestroy.
        registerReceiver(mNetReceiver, filter);
        mIsNeedFinding = true;
        // Created here but only acquired when the listener starts in StartServerReceviedByUdp.
        mWifiLock = ((WifiManager)getSystemService(WIFI_SERVICE)).createMulticastLock("udp server");
        mWifiLock.setReferenceCounted(true);
        network = new NetworkManager(this);
        // Starts a scan so that network.getScanResults() has entries when setCurrSSID checks
        // whether the network needs a password.
        network.startScan();
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        setLight(mUserLight);
        // Releases the multicast lock only if StartServerReceviedByUdp acquired it, then clears
        // the flag so it is not released twice.
        if (hasLock)
        {
            mWifiLock.release();
            hasLock = false;
        }
        mIsNeedFinding = false;
        unregisterReceiver(mNetReceiver);
        if (mQueryHandler != null)
        {
            mQueryHandler.cancelOperation(0);
            if (mAdapter != null)
            {
                mAdapter.Clear();
                mAdapter.Release();
            }
        }
    }
    
    private void initView()
    {
        RadioGroup radioGroup = (RadioGroup)findViewById(R.id.sl_page);
        radioGroup.setVisibility(View.INVISIBLE);
        setTitleStatus(R.id.back, View.VISIBLE);
        setTitleStatus(R.id.title_right_button, View.INVISIBLE);
        setTitleContent(R.string.add_sl);
        // Back only leaves from the first page; goNextView hides this button once the second page
        // shows.
        backBtn.setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                mNextBt.setTag(0);
                int nCurrIndex = getCurrSelectedIndex();
                if (nCurrIndex == 0)
                {
                    onBackPressed();
                }
            }
        });
        
        infoText = (TextView)findViewById(R.id.text_info);
        mNextBt = (Button)findViewById(R.id.next);
        mNextBt.setTag(0);
        mNextBt.setVisibility(View.VISIBLE);
        mNextBt.setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                mIsHavePwd = true;
                
                // Tag 0, set in initView and by the back paths, means the first page, so Next
                // advances; goNextView sets tag 1, so a second press closes the screen.
                int nstep = (Integer)v.getTag();
                if (nstep == 0)
                {
                    goNextView();
                }
                else
                {
                    finish();
                }
            }
        });
        
        mViewFlipper = (ViewFlipper)findViewById(R.id.viewFlipper1);
        
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH-mm-ss");
        timeFormat.getTimeZone();
        
        mViewFlipper.setAutoStart(false);
        // Order matters: Step3View is tagged 0 and Step4View is tagged 1, and getCurrSelectedIndex
        // reads those tags. Step4View writes to infoText, so infoText must be looked up before
        // these calls.
        mViewFlipper.addView(Step3View());
        mViewFlipper.addView(Step4View());
    }
    
    /**
     * Passes mDevicesInfo to EnterPasswordActivity and closes this screen through the overridden
     * finish(), which also stops SmartLink and the listener.
     */
    public void gotoAddDevices()
    {
        Intent mIntent = new Intent(this, EnterPasswordActivity.class);
        mIntent.putExtra("deviceinfo", mDevicesInfo);
        mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mIntent.putExtra("iscanback", false);
        startActivity(mIntent);
        finish();
    }
    
    /**
     * Returns the tag of the visible flipper child: 0 for the Wi-Fi page and 1 for the search
     * page.
     */
    public int getCurrSelectedIndex()
    {
        View nView = mViewFlipper.getCurrentView();
        return (Integer)nView.getTag();
    }
    
    public void goNextView()
    {
        infoText.setTextColor(getResources().getColor(R.color.more_item_text_color));
        mViewFlipper.setInAnimation(this, R.anim.push_left_in);
        mViewFlipper.setOutAnimation(this, R.anim.push_left_out);
        mNextBt.setText(getResources().getString(R.string.finish));
        mNextBt.setTag(1);
        backBtn.setVisibility(View.INVISIBLE);
        mProgressBar.setVisibility(View.VISIBLE);
        // Only reached when Next's tag is 0, so showNext moves from page 0 to page 1 and the
        // branch below runs once per search.
        mViewFlipper.showNext();
        int nCurrIndex = getCurrSelectedIndex();
        if (nCurrIndex == 1)
        {
            // 开始扫描
            if (socket != null)
            {
                // Closing an earlier socket makes a blocked receive in an older listener throw,
                // and nulling mSearch makes that thread see it is no longer current and exit.
                socket.close();
                socket = null;
            }
            if (mSearch != null)
            {
                mSearch = null;
            }
            StartServerReceviedByUdp();
            setLight(mUserLight);
            infoText.setTextColor(getResources().getColor(R.color.more_item_text_color));
            mIsNeedFinding = true;
            // SmartLink runs off the UI thread, reading the SSID and password typed on page 0; the
            // third argument is 1 when isZh() is true and 2 otherwise.
            new Thread()
            {
                @Override
                public void run()
                {
                    SmartLinkAPI.SmartLinkStartup();
                    if (isZh())
                    {
                        SmartLinkAPI.SmartLinkRun(mSsidTextView.getText().toString(),
                            mSSIDPWd.getText().toString(),
                            1);
                    }
                    else
                    {
                        SmartLinkAPI.SmartLinkRun(mSsidTextView.getText().toString(),
                            mSSIDPWd.getText().toString(),
                            2);
                    }
                }
            }.start();
        }
    }
    
    /**
     * Writes the value to the system brightness setting, reads it back, and applies it to this
     * window as a fraction, for example 128 becomes 128/255, about 0.50. A read-back outside
     * 0..255, such as the -1 default, leaves the window attributes unchanged.
     */
    public void setLight(int aValue)
    {
        Settings.System.putInt(getContentResolver(),
            Settings.System.SCREEN_BRIGHTNESS,
            aValue);
        int nValue =
            Settings.System.getInt(getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS,
                -1);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        if (nValue >= 0 && nValue <= 255)
        {
            lp.screenBrightness = nValue / 255f;
        }
        
        getWindow().setAttributes(lp);
    }
    
    /**
     * Defaults to true when the scan list is empty or has no entry with this SSID. Otherwise the
     * first case-insensitive match decides: a getSecurity result of 0 means open, anything else
     * means a password is needed.
     */
    public boolean IsHavePwd(String aCurrSSID)
    {
        boolean nIsHavePwd = true;
        if (resultlist != null && resultlist.size() > 0)
        {
            for (int i = 0; i < resultlist.size(); i++)
            {
                
                if (resultlist.get(i).SSID.equalsIgnoreCase(aCurrSSID))
                {
                    int passwdtype = network.getSecurity(resultlist.get(i));
                    nIsHavePwd = (passwdtype != 0) ? true : false;
                    
                    break;
                }
            }
            
        }
        
        return nIsHavePwd;
    }
    
    /**
     * ScanResult.frequency is in MHz, so the first matching entry at 5000 or above counts as 5
     * GHz. For example 5180 gives true and 2437 gives false; no match gives false.
     */
    public boolean is5G(String aCurrSSID)
    {
        boolean nIs5G = false;
        if (resultlist != null && resultlist.size() > 0)
        {
            for (int i = 0; i < resultlist.size(); i++)
            {
                
                if (resultlist.get(i).SSID.equalsIgnoreCase(aCurrSSID))
                {
                    nIs5G = (resultlist.get(i).frequency >= 5000) ? true : false;
                    break;
                }
            }
            
        }
        
        return nIs5G;
    }
    
    private BroadcastReceiver mNetReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Only a Wi-Fi connection enables Next and refreshes the SSID; other connectivity
            // changes leave the page unchanged.
            if (NetworkManager.isWifi(getBaseContext()))
            {
                mNextBt.setEnabled(true);
                setCurrSSID();
            }
        }
    };
    
    public void setCurrSSID()
    {
        WifiManager wifiManager = (WifiManager)getSystemService(WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        LogUtils.e("SSID " + wifiInfo.getSSID());
        
        // Android returns the SSID wrapped in double quotes for UTF-8 names, while ScanResult.SSID
        // is unquoted, so the quotes are stripped before IsHavePwd compares them.
        String nSSID = wifiInfo.getSSID().replace("\"", "");
        resultlist = network.getScanResults();
        mIsHavePwd = IsHavePwd(nSSID);
        mSsidTextView.setText(nSSID);
        // getRssi is negative dBm, so its absolute value grows as the signal weakens. For example
        // -75 gives 75, which is above 70 but not above 80, so level 2; -55 gives level 4; -101
        // gives level 0. The lock or unlock icon set follows mIsHavePwd.
        if (mIsHavePwd)
        {
            if (Math.abs(wifiInfo.getRssi()) > 100)
            {
                mRssidLevel.setImageDrawable(getResources().getDrawable(R.drawable.wifi_level0));
            }
            else if (Math.abs(wifiInfo.getRssi()) > 80)
            {
                mRssidLevel.setImageDrawable(getResources().getDrawable(R.drawable.wifi_lock_level1));
            }
            else if (Math.abs(wifiInfo.getRssi()) > 70)
            {
                mRssidLevel.setImageDrawable(getResources().getDrawable(R.drawable.wifi_lock_level2));
            }
            else if (Math.abs(wifiInfo.getRssi()) > 60)
            {
                mRssidLevel.setImageDrawable(getResources().getDrawable(R.drawable.wifi_lock_level3));
            }
            else
            {
                mRssidLevel.setImageDrawable(getResources().getDrawable(R.drawable.wifi_lock_level4));
            }
        }
        else
        {
            if (Math.abs(wifiInfo.getRssi()) > 100)
            {
                mRssidLevel.setImageDrawable(getResources().getDrawable(R.drawable.wifi_level0));
            }
            else if (Math.abs(wifiInfo.getRssi()) > 80)
            {
                mRssidLevel.setImageDrawable(getResources().getDrawable(R.drawable.wifi_unlock_level1));
            }
            else if (Math.abs(wifiInfo.getRssi()) > 70)
            {
                mRssidLevel.setImageDrawable(getResources().getDrawable(R.drawable.wifi_unlock_level2));
            }
            else if (Math.abs(wifiInfo.getRssi()) > 60)
            {
                mRssidLevel.setImageDrawable(getResources().getDrawable(R.drawable.wifi_unlock_level3));
            }
            else
            {
                mRssidLevel.setImageDrawable(getResources().getDrawable(R.drawable.wifi_unlock_level4));
            }
        }
    }
    
    public static final int MSG_SEARCH_SUCESS = 0x67;
    
    private static final int REQ_Search_DEVICE_ID = 1001;
    
    private static final int Complete_Search_DEVICE_ID = 1002;
    
    @Override
    public void doHandlerMessage(Message msg)
    {
        // The completion path stops SmartLink, clears the loop flag and closes the socket.
        // Interrupting the thread does not unblock a socket receive; closing the socket does.
        if (msg.what == Complete_Search_DEVICE_ID)
        {
            
            SmartLinkAPI.SmartLinkStop();
            SmartLinkAPI.SmartLinkClearup();
            
            mIsNeedFinding = false;
            if (socket != null)
            {
                socket.close();
                socket = null;
            }
            if (mSearch != null)
            {
                mSearch.interrupt();
                mSearch = null;
            }
            
            mProgressBar.setVisibility(View.GONE);
        }
        else if (msg.what == REQ_Search_DEVICE_ID)
        {
            // msg.obj is the DeviceInfo the listener posted. The list and its adapter are changed
            // only here, not in the listener thread.
            DeviceInfo deviceInfo = (DeviceInfo)msg.obj;
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("ItemText", deviceInfo.ipaddr);
            listItem.add(map);
            listItemAdapter.notifyDataSetChanged();
        }
    }
    
    @Override
    public void doOnReceive(Context context, Intent intent)
    {
    }
    
    @Override
    public void doOnChange(boolean selfChange)
    {
    }
    
    /**
     * The back key is always consumed: it leaves from page 0 and does nothing on page 1, where
     * Next (now Finish) is the way out. Other keys go to the base class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean nRet = true;
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
        {
            int nCurrIndex = getCurrSelectedIndex();
            if (nCurrIndex == 0)
            {
                mNextBt.setTag(0);
                onBackPressed();
            }
        }
        else
        {
            nRet = super.onKeyDown(keyCode, event);
        }
        return nRet;
    }
    
    /**
     * Builds page 0 (tag 0) and stores its SSID, signal, password and 5 GHz tip views in fields
     * used by setCurrSSID and goNextView.
     */
    public View Step3View()
    {
        View mStep3View = LayoutInflater.from(this).inflate(R.layout.slink_step3view, null);
        mStep3View.setTag(0);
        mSsidTextView = (TextView)mStep3View.findViewById(R.id.ssid);
        TextView text1 = (TextView)mStep3View.findViewById(R.id.more_item_text);
        TextView text2 = (TextView)mStep3View.findViewById(R.id.more_item_text1);
        CharSequence s =
            Html.fromHtml("<font color=#6b6b6b>"
                + getString(R.string.smartLink_step3_text2)
                + "</font>");
        text1.getPaint().setFakeBoldText(true);
        text2.setText(s);
        mRssidLevel = (ImageView)mStep3View.findViewById(R.id.signal);
        mSSIDPWd = (EditText)mStep3View.findViewById(R.id.et_password);
        
        WifiTips = (TextView)mStep3View.findViewById(R.id.tv_5g_tips);
        WifiTips.setVisibility(View.GONE);
        
        // Enables Next once the password is non-empty or the network is open, unless the 5 GHz tip
        // is showing; this watcher never disables the button.
        TextWatcher mTextWatcher = new TextWatcher()
        {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                String nPwdStr = mSSIDPWd.getText().toString();
                if (TextUtils.isEmpty(nPwdStr) && mIsHavePwd)
                {
                    
                }
                else
                {
                    if (WifiTips.getVisibility() == View.VISIBLE)
                    {
                        
                    }
                    else
                    {
                        mNextBt.setEnabled(true);
                    }
                    
                }
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }
            
            @Override
            public void afterTextChanged(Editable s)
            {
            }
        };
        mSSIDPWd.addTextChangedListener(mTextWatcher);
        
        CheckBox cb = (CheckBox)mStep3View.findViewById(R.id.showpwd);
        // Checked shows the password as plain text; unchecked masks it again.
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                {
                    mSSIDPWd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
                else
                {
                    mSSIDPWd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    
                }
                
            }
        });
        return mStep3View;
    }
    
    /**
     * Builds page 1 (tag 1) and binds listItem to the list view; it uses infoText, so it must run
     * after initView has looked up infoText.
     */
    public View Step4View()
    {
        View mStep4View = LayoutInflater.from(this).inflate(R.layout.wifi_conf_search_test_view, null);
        mStep4View.setTag(1);
        listview = (ListView)mStep4View.findViewById(R.id.listView);
        mProgressBar = (ProgressBar)mStep4View.findViewById(R.id.pbar);
        infoText.setText(R.string.smartLink_step4_text1_1);
        listItemAdapter =
            new SimpleAdapter(this,
                listItem,
                R.layout.wifi_conf_device_items,
                new String[] { "ItemText" },
                new int[] { R.id.ItemText });
        
        listview.setAdapter(listItemAdapter);
        
        return mStep4View;
    }
    
    public void StartServerReceviedByUdp()
    {
        
        try
        {
            // At most one acquire per activity; onDestroy releases it when hasLock is set.
            if (!hasLock)
            {
                mWifiLock.acquire();
                hasLock = true;
            }
            
            mSearch = new Thread()
            {
                @Override
                public void run()
                {
                    super.run();
                    mIsSearching = true;
                    try
                    {
                        // One buffer is reused for every packet; DatagramPacket truncates
                        // datagrams longer than 4096 bytes.
                        byte[] data = new byte[4096];
                        while (true)
                        {
                            try
                            {
                                // Each iteration closes the previous socket and binds a new one on
                                // port 18080 before waiting for the next packet.
                                MulticastSocket oldSocket = socket;
                                if (oldSocket != null)
                                {
                                    oldSocket.close();
                                }
                                socket = new MulticastSocket(18080);
                                LogUtils.e("start socket");
                                DatagramPacket packet = new DatagramPacket(data, data.length);
                                // Blocks until a datagram arrives or another thread closes the
                                // socket, which raises SocketException.
                                socket.receive(packet);
                                if (data != null)
                                {
                                    LogUtils.e("receive data");
                                    Header header = Header.parseHeader(data);
                                    // The header takes the first 12 bytes, and its length field
                                    // must fit in the rest of the packet; for example, a 60-byte
                                    // packet allows a payload of at most 48 bytes.
                                    if (header != null && header.length >= 0
                                        && header.length <= packet.getLength() - 12)
                                    {
                                        UDPDataPacket nUdppacket = new UDPDataPacket();
                                        byte[] temp = new byte[header.length];
                                        System.arraycopy(data, 12, temp, 0, header.length);
                                        nUdppacket.parse(header, temp);
                                        
                                        DeviceInfo deviceInfo = new DeviceInfo();
                                        deviceInfo.parse(nUdppacket.mOtherData, 0);
                                        // A packet whose address parses as null or empty ends the
                                        // listener loop; the finally block still runs.
                                        if (deviceInfo.ipaddr != null
                                            && !"".equals(deviceInfo.ipaddr))
                                        {
                                            
                                        }
                                        else
                                        {
                                            break;
                                        }
                                        // Only an unseen address is added, while fewer than four
                                        // are stored; the UI update is posted 300 ms later.
                                        if (!ipList.contains(deviceInfo.ipaddr)
                                            && ipList.size() < 4)
                                        {
                                            LogUtils.v(true,
                                                "Zsight.Print",
                                                "deviceInfo.ipaddr = " + deviceInfo.ipaddr);
                                            ipList.add(deviceInfo.ipaddr);
                                            Message msg = mHandler.obtainMessage();
                                            msg.what = REQ_Search_DEVICE_ID;
                                            msg.obj = deviceInfo;
                                            mHandler.sendMessageDelayed(msg, 300);
                                        }
                                        // Once four addresses are stored, every further packet
                                        // that parses posts another completion message until the
                                        // loop flag is cleared.
                                        if (ipList.size() == 4)
                                        {
                                            Message msg = mHandler.obtainMessage();
                                            msg.what = Complete_Search_DEVICE_ID;
                                            msg.obj = deviceInfo;
                                            mHandler.sendMessageDelayed(msg, 300);
                                        }
                                        
                                    }
                                }
                            }
                            catch (SocketException e)
                            {
                                e.printStackTrace();
                                LogUtils.e("Time out");
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                                LogUtils.e("error= " + e.getMessage());
                            }
                            // This check runs after every packet and every caught failure, so
                            // clearing the flag, or a newer listener, stops the loop within one
                            // iteration.
                            if (mIsNeedFinding == false || mSearch != this)
                            {
                                break;
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    finally
                    {
                        // Cleared on every exit path, including a break or an exception thrown by
                        // the loop.
                        mIsSearching = false;
                        LogUtils.e("server over");
                    }
                }
            };
            mSearch.start();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    @Override
    public void finish()
    {
        mIsNeedFinding = false;
        if (socket != null)
        {
            socket.close();
            socket = null;
        }
        if (mSearch != null)
        {
            mSearch.interrupt();
        }
        SmartLinkAPI.SmartLinkStop();
        SmartLinkAPI.SmartLinkClearup();
        
        // When the screen was opened with "ConfigWiFi", MainActivity is restarted with clear-top,
        // which removes the activities above it.
        if (isWiFiConf)
        {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        super.finish();
    }
    
    /**
     * 当前界面语言是否为中文
     * 
     * @return
     */
    private boolean isZh()
    {
        // Matches when the language code ends in "zh", for example "zh" for Chinese locales.
        Locale locale = getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        if (language.endsWith("zh"))
            return true;
        else
            return false;
    }
}
