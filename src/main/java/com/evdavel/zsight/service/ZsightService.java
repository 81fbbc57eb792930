/*
 * Runs device searches on a background handler thread and records what it finds in the content
 * provider's device table. App broadcasts and connectivity changes queue messages that doMessage
 * dispatches. A LAN search sends a UDP ping whose replies arrive in handleRecData; if it ends
 * without a match, handleError queues an extranet search through P2PManager, whose answer comes
 * back via OnStatusReport or the SIP transaction callbacks and is resolved by dealResult. Every
 * outcome goes through sendCompleteBroadcast, which reports a result code and resets the shared
 * search state. The service also re-logs in over HTTP and, on creation, reconciles the media table
 * with files on disk.
 */
package com.evdavel.zsight.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.evdavel.P2PClientEvents;
import com.evdavel.zsight.ZsightApp;
import com.evdavel.zsight.database.ProviderConstants;
import com.evdavel.zsight.net.client.BaseClient;
import com.evdavel.zsight.net.client.INewNetListener;
import com.evdavel.zsight.net.client.NetEngine;
import com.evdavel.zsight.net.client.P2PManager;
import com.evdavel.zsight.net.data.DeviceInfo;
import com.evdavel.zsight.net.datapacket.BaseDataPacket;
import com.evdavel.zsight.net.datapacket.DeviceStatusInfoPacket;
import com.evdavel.zsight.net.datapacket.UDPDataPacket;
import com.evdavel.zsight.net.httpclient.HttpClient;
import com.evdavel.zsight.ui.activity.Constants;
import com.evdavel.zsight.utils.FileUtils;
import com.evdavel.zsight.utils.JsonParser;
import com.evdavel.zsight.utils.LogUtils;
import com.evdavel.zsight.utils.MD5Utils;
import com.evdavel.zsight.utils.SipUtils;
import com.evdavel.zsight.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;

import org.zoolu.sip.transaction.TransactionClient;
import org.zoolu.sip.transaction.TransactionClientListener;

/**
 * Implements four callback interfaces so one object can receive UDP/TCP replies from NetEngine,
 * SIP transaction results, P2P status reports and HTTP responses, all of which share the search
 * fields below.
 */
public class ZsightService extends Service implements INewNetListener, TransactionClientListener, P2PClientEvents, HttpClient.HttpResult {

	/**
	 * Handled only by mMainHandler, so it cannot collide with the SearchHandler message codes
	 * below.
	 */
	private static final int INIT_ZSP = 100;
	
	/**
	 * Used both as the probe timeout for Utils.IsValidateIP and as the delay of the second LAN
	 * search queued on a connectivity change.
	 */
	public static final int TRYIPTIMEOUT = 1500;// 局域网寻找时间
	private static final long UPNP_TIME = 30000;
	/**
	 * Request codes passed to HttpClient and matched again in HandleHttpData to tell a login
	 * response from a time-zone response.
	 */
	public static final int REQ_LOGIN_CODE = 1015;
	public static final int REQ_TIME_CODE = 10;
	public static final int MSG_TIMEZONE = 11;

	/**
	 * Message codes for SearchHandler. mStatus only ever holds SEARCH_QR_ID, SEARCH_LAN or -1
	 * (idle or cancelled).
	 */
	private static final int SEARCH_QR_ID = 1;
	private static final int SEARCH_LAN = 2;
	private static final int SEARCH_EXTRANET = 3;
	private static final int APP_EXIT = 4;
	private static final int APP_LOGIN_SUCCESS = 5;
	private static final int SEARCH_MINI_IPC_LAN = 7;
	private static final int APP_RE_LOGIN = 6;

	private static final int APP_LOGOUT = 100000;
	private static final int APP_START = 0;
	public static final String CONNECTIVITY_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";

	/**
	 * True from resetStatus until sendCompleteBroadcast; while set, new search requests are
	 * re-queued 500 ms later instead of starting.
	 */
	private boolean isSearching = false;
	/**
	 * Returned by handleRecData to NetEngine after each reply; the cancel paths, a matching reply
	 * and sendCompleteBroadcast all set it to end the current search.
	 */
	private boolean isStop =  false;
	/**
	 * Counts 500 ms retries of a waiting QR search. At 30, about 15 s, the running search is
	 * forced to reset.
	 */
	private int searchCount;
	/**
	 * Selects how handleRecData treats a UDP reply and whether sendCompleteBroadcast sends
	 * anything; -1 means no search result should be reported.
	 */
	private int mStatus		=  -1;
	
	private Context mContext;
	private ContentResolver mResolver;
	private NetEngine mNetEngine;
	private P2PManager mP2pManager;
	private SearchHandler mHandler;
	private WifiManager.MulticastLock mWifiLock;

	private String mCurrentQR = null;
	private DeviceInfo mDeviceInfo = null;
	private HandlerThread mThread;

	/**
	 * Tracks whether the multicast lock is held, so it is released at most once, in handleError or
	 * onDestroy.
	 */
	private boolean  hasLock = false;
	/**
	 * Holds the ports already handed out by getPort so none repeats; it is cleared on every reset.
	 */
	private HashSet<Integer> mPortSet = new HashSet<Integer>();
	public boolean mIsNeedSync = false;
	/**
	 * Set by SEARCH_MINI_IPC_LAN and cleared by sendCompleteBroadcast. While set, a new mini IPC
	 * reply stops the LAN search and its ID is copied into mMiniIPCDevicesID for the completion
	 * broadcast.
	 */
	public  boolean mIsSearchMiniIPC 	=  false;
	public String 	mMiniIPCDevicesID	=  "";
	
	/**
	 * Bound to the looper of mThread, so doMessage, including its blocking IP probes and provider
	 * writes, runs off the main thread one message at a time.
	 */
	private class SearchHandler extends Handler {
		public SearchHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			doMessage(msg);
			super.handleMessage(msg);
		}
	}

	/**
	 * Created while the service object is constructed, so it is bound to the main looper; InitZsip
	 * therefore runs on the main thread after a successful login.
	 */
	private Handler mMainHandler = new Handler(){
		@Override
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case INIT_ZSP:
				P2PManager.getInstance(ZsightService.this.mContext).InitZsip();
				break;
			default:
				break;
			}
			super.dispatchMessage(msg);
		};
	};
	@Override
	public void onCreate() {
		super.onCreate();
		mContext = this;
		mResolver = mContext.getContentResolver();
		mThread = new HandlerThread("Search Device");
		mThread.start();
		mHandler = new SearchHandler(mThread.getLooper());
		mNetEngine = NetEngine.getInstance();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.evdavel.zsight.device_search_qr_id_receiver");
		intentFilter.addAction("com.evdavel.zsight.device_search_lan_receiver");
		intentFilter.addAction("com.evdavel.zsight.app_exit");
		intentFilter.addAction("com.evdavel.zsight.app_logout");
		intentFilter.addAction("com.evdavel.zsight.stop_search");
		intentFilter.addAction("p2p_connect");
		intentFilter.addAction("TOKENID_INVALIDATE");
		intentFilter.addAction("search_mini_ipc");
		registerReceiver(mReceiver, intentFilter);

		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		mWifiLock = wifiManager.createMulticastLock("udp broadcast");
		mWifiLock.setReferenceCounted(true);
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(CONNECTIVITY_CHANGE_ACTION);
		filter.setPriority(1000);
		registerReceiver(mNetReceiver, filter);
		
		sync(false);

	}
	
	/**
	 * Posts the token to the time-zone URL; the response is handled in HandleHttpData under
	 * REQ_TIME_CODE.
	 */
	private void getTimeZoneList(){		
		String nParams = "tokenid="+ZsightApp.mTokenID;
		HttpClient.getInstance().setListener(this);
		HttpClient.getInstance().AddHttpPostRquest(Constants.TIMEZONELIST, nParams, REQ_TIME_CODE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null){
			boolean start =	intent.getBooleanExtra("app_start",false);
			if(start)
				mHandler.sendEmptyMessage(APP_START);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(hasLock){
			mWifiLock.release();
			hasLock = false;
		}
		if(mThread != null){
			if(mThread.isAlive())
				mThread.interrupt();
			mThread.quit();
		}
		
		mThread = null;
		unregisterReceiver(mReceiver);
		unregisterReceiver(mNetReceiver);
		mPortSet.clear();
		mNetEngine =null;
		mP2pManager =null;
	}
	
	private void doMessage(Message msg) {
		int what = msg.what;
		Bundle bundle = null;
		LogUtils.e(true, "what = " + what);
		switch (what) {
		case APP_START:			
			// Creates the P2P manager early. A null device gives a null where clause, so
			// upnptimeout is set to 0 on every device row.
			P2PManager.getInstance(mContext);
			setUPNPTimeOutToZero(null,0);
			break;
		case SEARCH_QR_ID:
			LogUtils.e(true,"SEARCH_QR_ID");
			// A search is still running. The request is re-posted with the same bundle every 500
			// ms; on the 30th retry mStatus is cleared first, so sendCompleteBroadcast only resets
			// state (isSearching false) without broadcasting, and the next retry then starts.
			if (isSearching) {
				LogUtils.e(true,"waitting");
				Message msg1 = mHandler.obtainMessage(SEARCH_QR_ID);
				msg1.setData(msg.getData());
				searchCount ++;
				LogUtils.d(true, "Zsight.Print", "searchCount = "+searchCount);
				if(searchCount == 30){
					searchCount = 0;
					mStatus = -1;
					sendCompleteBroadcast(-2);
				}
				mHandler.sendMessageDelayed(msg1, 500);
			} else {
				LogUtils.e(true,"SEARCH_QR_ID Running");
				bundle = msg.getData();
				mCurrentQR = bundle.getString("search_qr_id");
				mDeviceInfo = (DeviceInfo) bundle.getSerializable("search_device");
				mStatus = SEARCH_QR_ID;
				try {
					// Bit 16 or bit 11 of DeviceExtendCapacity marks audio talk support; for
					// example 0x800 >> 11 is 1, so SupportAudioTalk becomes true. With no device
					// in the bundle the exception is caught and the update below writes nothing.
					int value_mic = mDeviceInfo.DeviceExtendCapacity >> 16;
					int value_mic1 = mDeviceInfo.DeviceExtendCapacity >> 11;
					value_mic = value_mic & 0x01;
					value_mic1 = value_mic1 & 0x01;
					if (value_mic == 1 || value_mic1 == 1) {
						mDeviceInfo.SupportAudioTalk = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Stores the caller's device fields before searching; isIntranet false limits the
				// write to the common columns.
				updateDeviceInfo(mDeviceInfo, true, false, false,false);
				search(what);
			}
			break;
		
		case SEARCH_MINI_IPC_LAN:
			mIsSearchMiniIPC = true;
			// fall through to the LAN search
		case SEARCH_LAN:			
			if (isSearching) { // 当前大循环未结束，尝试发送
				mHandler.sendEmptyMessageDelayed(what, 500);
			} else {
				// Clearing the target makes the search below treat every reply as a LAN listing
				// rather than a match for one ID.
				mDeviceInfo = null;
				mCurrentQR = "";
				mStatus = SEARCH_LAN;
				search(what);
			}
			
			break;
		case SEARCH_EXTRANET:
			searchExtranetDevice();
			break;
		// deleteUnAddDeviceInfo drops rows that were never added, then stops the service and kills
		// the process.
		case APP_EXIT:
			mPortSet.clear();
			mStatus = -1;
			deleteUnAddDeviceInfo();
			if(mP2pManager != null){				
				mP2pManager.shutdown();
				mP2pManager=null;
			}
			SipUtils.clear();
			stopSelf();
			break;
		case APP_RE_LOGIN:
			ReLogin();
			break;
		case APP_LOGOUT:
			// Runs on the search thread so the provider delete stays off the main thread.
			mResolver.delete(ProviderConstants.DeviceInfoDB.CONTENT_URI, "", null);
			break;
		default:
			// Any other code, such as MSG_TIMEZONE, only resets the port set and status.
			mPortSet.clear();
			mStatus = -1;
			break;
		}
	}
	
	/**
	 * Runs on the main thread. It changes isStop and mStatus directly, so a search running on the
	 * search thread sees the cancel at its next reply, and it queues the follow-up work on
	 * mHandler.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (null != intent) {
				Bundle bundle = null;
				String action = intent.getAction();
				LogUtils.e(true,action);
				if ("com.evdavel.zsight.device_search_qr_id_receiver".equals(action)) {
					String qr_id = intent.getStringExtra("search_qr_id");
					if (!TextUtils.isEmpty(qr_id)) {
						// With mStatus at -1, further UDP replies of the running search fall into
						// the -1 case of handleRecData and stop it.
						isStop = true;
						mStatus = -1;
						// The search state is reset on the search thread, after the search that
						// is running there, which still uses it.
						mHandler.post(new Runnable() {
							public void run() {
								mStatus = -1;
								sendCompleteBroadcast(-2);
							}
						});
						// The runnable posted above is not removed here and stays ahead of the new
						// SEARCH_QR_ID, so isSearching is already false when the new search is
						// handled.
						mHandler.removeMessages(APP_START);
						mHandler.removeMessages(SEARCH_QR_ID);
						mHandler.removeMessages(SEARCH_LAN);						
						mHandler.removeMessages(SEARCH_EXTRANET);
						Message msg = mHandler.obtainMessage(SEARCH_QR_ID);
						bundle = new Bundle();
						// Copies every extra so doMessage can read both search_qr_id and
						// search_device.
						bundle.putAll(intent.getExtras());
						msg.setData(bundle);
						mHandler.sendMessage(msg);
					}
				} else if ("com.evdavel.zsight.device_search_lan_receiver".equals(action)) {
					mHandler.removeMessages(APP_START);
					mHandler.removeMessages(SEARCH_QR_ID);
					mHandler.removeMessages(SEARCH_EXTRANET);
					// A LAN search that is already running is left alone and no second one is
					// queued; pending SEARCH_LAN messages are kept.
					if(mStatus != SEARCH_LAN){
						isStop = true;
						mHandler.sendEmptyMessage(SEARCH_LAN);
					}
				} else if ("com.evdavel.zsight.app_exit".equals(action)) {
					isStop = true;
					mStatus = -1;
					
					mHandler.removeMessages(APP_START);
					mHandler.removeMessages(SEARCH_QR_ID);					
					mHandler.removeMessages(SEARCH_LAN);
					mHandler.sendEmptyMessage(APP_EXIT);
					mHandler.removeMessages(SEARCH_EXTRANET);
				} else if("com.evdavel.zsight.stop_search".equals(action)){
					isStop = true;
					mHandler.removeMessages(APP_START);
					mHandler.removeMessages(SEARCH_QR_ID);
					mHandler.removeMessages(SEARCH_LAN);
					mHandler.removeMessages(SEARCH_EXTRANET);
					// Only stops; mStatus keeps its value, so a result may still be broadcast by
					// the search that is running.
					mPortSet.clear();
				} else if("p2p_connect".equals(action)){
						// Without the extra the type defaults to 10, which ChangeConnect stores as
						// 10 << 8 = 2560.
						int nConnectType =	intent.getIntExtra("connecttype", 10);
						String nDeviceID = intent.getStringExtra("search_qr_id");
						ChangeConnect(nConnectType,nDeviceID);
				}else if ("search_mini_ipc".equals(action)) {
					mHandler.removeMessages(APP_START);
					mHandler.removeMessages(SEARCH_QR_ID);
					mHandler.removeMessages(SEARCH_EXTRANET);
					mHandler.removeMessages(SEARCH_LAN);
					// Unlike the plain LAN action, this also removes pending SEARCH_LAN messages
					// before queuing the mini IPC search.
					if(mStatus != SEARCH_LAN){
						isStop = true;
						mHandler.sendEmptyMessage(SEARCH_MINI_IPC_LAN);
					}
				} else if ("com.evdavel.zsight.app_logout".equals(action)) {
					mHandler.sendEmptyMessage(APP_LOGOUT);
				} else if("TOKENID_INVALIDATE".equals(action)){
					Message msg =  mHandler.obtainMessage(APP_RE_LOGIN);					
					mHandler.sendMessage(msg);					
				}
			}
		}
	};
	
	private BroadcastReceiver mNetReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only reacts when a network is up. Cached connect types are cleared, then two LAN
			// searches are queued: one now and one after TRYIPTIMEOUT, which is re-queued every
			// 500 ms while the first is still running.
			if (Utils.isNetWorkOk(context)) {								
				ClearCache();
				mHandler.sendEmptyMessage(SEARCH_LAN);
				mHandler.sendEmptyMessageDelayed(SEARCH_LAN, TRYIPTIMEOUT);
				if (!P2PManager.getInstance(mContext).mIsKeepAlive) {
					ReLogin();
				}
			}
			
		}
	};
	
	public void ReLogin(){
		// Logs in only when the network is up and the app-wide keep-alive flag is set. Credentials
		// are reloaded from the profile if the user name is empty, and the password is sent as its
		// MD5 hash. The response arrives in HandleHttpData as REQ_LOGIN_CODE.
		if(Utils.isNetWorkOk(mContext) && ZsightApp.mIsKeepAlive){
			if(TextUtils.isEmpty(ZsightApp.mUserName)){
				LoadCurrUser();
			}
			
			String nParams = "username="+ZsightApp.mUserName;
			nParams +="&password="+MD5Utils.MD5(ZsightApp.mPwd);
			nParams += "&usrtype=1";
			nParams +="&clienttype=0";
			HttpClient.getInstance().setListener(this);
			HttpClient.getInstance().AddHttpPostRquest(Constants.LOGINURL,nParams, REQ_LOGIN_CODE);
		}
	}
	
	public void ResetInLan(){
		ContentValues values = new ContentValues();
		
		int nNetIsChange = 1;
		// 1 + 768 = 769, so rows whose mrecver is 768 or 769 all end up at 769.
		int nCache = nNetIsChange + 768;
		int nWhereCache1 = 768;
		int nWhereCache2 = 769; 
		
		values.put("mrecver", nCache);
		String where = "mrecver =" +nWhereCache1 +" OR mrecver =" +nWhereCache2;
		mResolver.update(ProviderConstants.DeviceInfoDB.CONTENT_URI, values, where, null);
	}
	
	/**
	 * Writes the given time, not always zero. A null device leaves where and whereArgs null, so
	 * every row is updated.
	 */
	private void setUPNPTimeOutToZero(DeviceInfo deviceInfo,long time) {
		ContentValues values = new ContentValues();
		values.put("upnptimeout", time);
		String where = null;
		String[] whereArgs = null;
		if (deviceInfo != null) {
			where = "deviceID =?";
			whereArgs = new String[] { String.valueOf(deviceInfo.deviceID) };
		}
		
		mResolver.update(ProviderConstants.DeviceInfoDB.CONTENT_URI, values, where, whereArgs);
	}
	
	public void ClearCache(){
		ContentValues values = new ContentValues();
		
		int nNormall =  (0);
		int nWhereCache1 = 512;
		int nWhereCache2 = 768;
		int nWhereCache3 = 513;
		int nWhereCache4 = 769;
		values.put("mrecver", nNormall+1);
		// Sets mrecver to 1 on every row except those holding 512, 513, 768 or 769. ChangeConnect
		// stores 2 as 512 and 3 as 768, so those connect types survive a connectivity change while
		// type 0 (stored as 0) becomes 1.
		String where = ("mrecver !=" +nWhereCache1)
						 +" AND "+("mrecver !=" +nWhereCache2)
						 +" AND "+("mrecver !=" +nWhereCache3)
						 +" AND "+("mrecver !=" +nWhereCache4);
		mResolver.update(ProviderConstants.DeviceInfoDB.CONTENT_URI, values, where, null);
		
	}
	
	/**
	 * Synchronized because it is called from the main-thread receiver and from dealResult. The
	 * type is shifted into the second byte: 2 << 8 = 512 and 0 << 8 = 0.
	 */
	public synchronized void ChangeConnect(int aConnectType,String aDeviceID){
		ContentValues values = new ContentValues();
		int nNetIsChange = ((aConnectType<<8));
		int nNormall =  (0);
		values.put("mrecver", nNetIsChange+nNormall);
		String where = "deviceID =?";
		mResolver.update(ProviderConstants.DeviceInfoDB.CONTENT_URI, values, where, new String[] { String.valueOf(aDeviceID) });
	}

	private void deleteUnAddDeviceInfo() {
		// Rows with isAdd=0 are removed before the process is killed, so they do not outlive the
		// session.
		mResolver.delete(ProviderConstants.DeviceInfoDB.CONTENT_URI, "isAdd=0", null);
		stopSelf();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**********************************搜索局域网 start **************************************/

	private void search(int what) {
		// Expects doMessage to have set mStatus, mCurrentQR and mDeviceInfo. With no network it
		// reports -3 at once.
		if(mDeviceInfo != null){
	    	Log.v("zsight-log","----------本次连接 "+mCurrentQR+" 开始-------------start");
	    }
		boolean net = Utils.isNetWorkOk(mContext);
		if (!net){
			sendCompleteBroadcast(-3);
		} else {
			boolean is3G = Utils.is3G(mContext);
			int timeout = 1000;
			switch (what) {
			case APP_START:
			case SEARCH_QR_ID:
				Log.v("zsight-log","SEARCH_QR_ID search");
				break;
			// A LAN search reports -1 on mobile data, otherwise pings over UDP; it returns early
			// because searchDeviceInfo calls resetStatus itself. SEARCH_MINI_IPC_LAN (7) matches
			// no case and continues below with mDeviceInfo null.
			case SEARCH_LAN:				
				Log.v("zsight-log","SEARCH_LAN search");
				if(is3G){
					sendCompleteBroadcast(-1);
				}else{
						timeout = 1000;
						searchDeviceInfo(timeout);
				}
				
				return;
			}

			resetStatus();
			if (ZsightApp.isTestCount()) {
				searchExtranetDevice();
			} else {
				if (null != mDeviceInfo) {
					// A cached device last reached over type 3 on Wi-Fi, or over type 2 on any
					// network, is probed at ipaddr:videoPort for up to 1500 ms. Success reports 0
					// for type 3 on port 8000, otherwise 1. That report resets mStatus to -1, so
					// the LAN search that still follows only reaches the -1 case of handleRecData.
					if ((!is3G && mDeviceInfo.mLastConnectType == 3) || 
							(mDeviceInfo.mLastConnectType == 2)) {
						boolean isLAN = Utils.IsValidateIP(mDeviceInfo.ipaddr,
								mDeviceInfo.videoPort, TRYIPTIMEOUT);

						mDeviceInfo.mNetIsChange = 0;
						if (isLAN) {
							if (mDeviceInfo.mLastConnectType == 3
									&& mDeviceInfo.videoPort == 8000) {
								LogUtils.d(true,"Zsight.Print", "try LAN 成功");
								sendCompleteBroadcast(0);
							} else {
								LogUtils.d(true,"Zsight.Print", "try UPNP 成功");
								sendCompleteBroadcast(1);
							}
							
							searchDeviceInfo(timeout);
						} else { 
							searchDeviceInfo(timeout);
						}
					} else {
						searchExtranetDevice();
					}
				} else {
					// Without a cached device, Wi-Fi gets a UDP search, and mobile data goes
					// straight to the extranet lookup.
					if (!is3G) {
						searchDeviceInfo(timeout);
					} else {
						searchExtranetDevice();
					}
				}
			}
		}
	}

	/*******************************搜索局域网 end*************************************/

	private void resetStatus() {
		isSearching = true;
		isStop = false;
	}

	private void searchDeviceInfo(int timeout) {
		resetStatus();
		
		// The multicast lock lets the broadcast replies through Wi-Fi filtering; handleError
		// releases it when the search ends. Replies arrive in handleRecData and the end of the
		// search arrives in handleError.
		mWifiLock.acquire();
		hasLock = true;
		UDPDataPacket packet = new UDPDataPacket();
		packet.idPing();
		if(mDeviceInfo != null)
			LogUtils.d(true,"Zsight.Print","局域网搜索开始时间：");
		mNetEngine.sendByUDP(this, packet, 0x0100, 1, timeout);
	}

	/**
	 * New rows are marked online; buildValues adds only the fields the reply actually carried.
	 */
	private void insertDeviceInfo(DeviceInfo deviceInfo, boolean isIntranet) {
		ContentValues values = new ContentValues();
		values.put("deviceID", deviceInfo.deviceID);
		values.put("chNum", deviceInfo.chNum);
		values.put("isOnline", 1);
		buildValues(values, deviceInfo, isIntranet);
		mResolver.insert(ProviderConstants.DeviceInfoDB.CONTENT_URI, values);
	}

	/**
	 * Asks the device for its status over TCP at ipaddr:videoPort; the reply returns to
	 * handleRecData as a DeviceStatusInfoPacket and is stored under mCurrentQR.
	 */
	private void getDeviceStatusInfo(DeviceInfo deviceInfo){
		LogUtils.e(true, "get device info for extranet device ..........");
		DeviceStatusInfoPacket packet = new DeviceStatusInfoPacket();
		packet.getStatusInfo();
		mNetEngine.sendByTCP(deviceInfo.ipaddr,deviceInfo.videoPort, this,packet);
	}

	/**
	 * Updates the row whose deviceID matches and returns the number of rows changed, 0 if the
	 * device is unknown. With a null device nothing is written unless isAll is set. isOnLine is
	 * only logged.
	 */
	private int updateDeviceInfo(DeviceInfo deviceInfo, boolean isOnLine,
			boolean isIntranet, boolean isAll,boolean isForInsertExIntranet) {

		
		ContentValues values = new ContentValues();
		LogUtils.v(true,"zsight-online-log", "play device online = " + isOnLine);
		String where = null;
		int count = 0;
		
		if (deviceInfo != null) {
			where = "deviceID =?";
			buildValues(values, deviceInfo, isIntranet);
			count = mResolver.update(ProviderConstants.DeviceInfoDB.CONTENT_URI, values, where,
					new String[] { String.valueOf(deviceInfo.deviceID) });
			
	
		} else {
			if (isAll) {
				count = mResolver.update(ProviderConstants.DeviceInfoDB.CONTENT_URI, values,
						where, null);
			}
		}
			
		
		return count;
	}

	private void buildValues(ContentValues values, DeviceInfo deviceInfo,
			boolean isIntranet) {
		// Fields holding -1 or an empty string are treated as unknown and skipped, so an update
		// keeps the stored value. SupportAudioTalk is always written.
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
		
		if(deviceInfo.mCache != -1){
			// Shares the mrecver column with ChangeConnect, ClearCache and ResetInLan.
			values.put("mrecver",deviceInfo.mCache);
		}
		values.put("SupportAudioTalk", deviceInfo.SupportAudioTalk);
		if(deviceInfo.VideoNum != -1){
			values.put("VideoNum", deviceInfo.VideoNum);
		}
		
		if(!TextUtils.isEmpty(deviceInfo.HardWareVersion)){
			values.put("HardWareVersion", deviceInfo.HardWareVersion);
		}
		
		
		// Only intranet replies carry the LAN-only details: name, alarms, storage, Wi-Fi and
		// network settings, serial number, software version and MAC.
		if (isIntranet) {
			if(!TextUtils.isEmpty(deviceInfo.DeviceName))
				{values.put("DeviceName", deviceInfo.DeviceName);}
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
				values.put("SoftWareVersion",
						deviceInfo.SoftWareVersion);
			}
			if (!TextUtils.isEmpty(deviceInfo.mac)) {
				values.put("mac", deviceInfo.mac);
			}
		}
	}

	@Override
	public boolean handleRecData(BaseClient client, BaseDataPacket datapacket) {
		// A UDP reply is handled according to mStatus: -1 means the search was cancelled, so the
		// reply is dropped and the loop is told to stop. In the default case the row is updated
		// only when the device is already known or added.
		if (datapacket instanceof UDPDataPacket) {
			DeviceInfo deviceInfo = new DeviceInfo();
			deviceInfo.parse(datapacket.mOtherData, 0x00);
			
			switch (mStatus) {
			case -1: //重置循环
				isStop = true;
				break;
			case SEARCH_QR_ID:
				dealSearchQRID(deviceInfo,true);
				break;
			case SEARCH_LAN:
				deviceInfo.LanIP();
				dealSearchLan(deviceInfo,true);
				break;
			default:
				if(Utils.isExistOrAdd(mContext,deviceInfo.deviceID,true)){
					updateDeviceInfo(deviceInfo, true, true, false,false);
				}
			}
		}else if(datapacket instanceof DeviceStatusInfoPacket){
			DeviceInfo deviceInfo = new DeviceInfo();
			// The status reply is parsed from offset 0 over 140 bytes. It carries no ID of its
			// own, so the ID of the current QR search is used.
			deviceInfo.parse(datapacket.mOtherData, 0, 140);
			deviceInfo.deviceID = mCurrentQR;
			updateDeviceInfo(deviceInfo, true, true, false,true);
		}
		// The packet is released before returning; it must not be used after this.
		datapacket.release();
		return isStop;
	}

	private void dealSearchLan(DeviceInfo deviceInfo, boolean isIntranet) {
		// Replies without an ID are ignored; others update the existing row or insert a new one.
		if (!TextUtils.isEmpty(deviceInfo.deviceID)) {
			if (Utils.isExist(mContext, deviceInfo.deviceID, false)) {
				updateDeviceInfo(deviceInfo, true, isIntranet,false,false);
			} else {
				insertDeviceInfo(deviceInfo, isIntranet);
			}
			if(mIsSearchMiniIPC && deviceInfo.IsMiniIPC()){
				// A mini IPC that is not yet added ends the search, and its ID is kept for the
				// completion broadcast.
				if(!Utils.isExistOrAdd(mContext,deviceInfo.deviceID,true)){	
					isStop = true;
					mMiniIPCDevicesID = deviceInfo.deviceID;
				}
			}
		}
	}

	private void dealSearchQRID(DeviceInfo deviceInfo,boolean isIntranet) {
		// Only the reply whose ID matches the requested QR code counts. Its address is compared
		// with the cached one, or it is marked as LAN or validated when there is no cache. It is
		// then stored, and the search stops.
		if (deviceInfo.deviceID.equals(mCurrentQR)) {
			if(null != mDeviceInfo){
				deviceInfo.CheckChange(mDeviceInfo.ipaddr, mDeviceInfo.videoPort,mDeviceInfo.mLastConnectType);
			}else{
				if(isIntranet)
					deviceInfo.LanIP();
				else
					deviceInfo.IsValidateIP();
			}
			
			dealSearchLan(deviceInfo,isIntranet);
			isStop = true;
		}
	}

	@Override
	public void handleError(short cmd, int status) {
		LogUtils.e(true, "cmd : 0x" + Integer.toHexString(cmd)
				+ "--- status : " + status);
		switch (cmd) {	
		case (short) 0x9800:
			break;
		case (short) 0x9050:
			if (status == -1 && null != mDeviceInfo) 
				LogUtils.d(true, "Zsight.Print",
						"局域网搜索结束时间：");
		default:
			// If a QR search ended without a match, the extranet lookup is queued. A LAN search,
			// or a stopped search, reports 0.
			if (hasLock) {
				mWifiLock.release();
				hasLock = false;
			}
			
			
			if (mStatus != SEARCH_LAN && !isStop) {
				LogUtils.e(true, "search devices SEARCH_EXTRANET start");
				mHandler.sendEmptyMessage(SEARCH_EXTRANET);
			} else {
				LogUtils.e(true, "SEARCH_LAN over");
				sendCompleteBroadcast(0);
			}	
			break;
		}
	}

	private void searchExtranetDevice() {
		// A search that has already been stopped reports -1 instead of querying the P2P side.
		if(isStop){			
			sendCompleteBroadcast(-1);
		}else{
			Log.v("zsight-log","信息过时，搜索外网：");
			if(null != mDeviceInfo)
				LogUtils.d(true,"mDeviceInfo.mNetIsChange "+"="+(int) mDeviceInfo.mNetIsChange+" mDeviceInfo.mLastConnectType="+(int) mDeviceInfo.mLastConnectType);
				// Asks P2PManager about mCurrentQR; the result arrives through OnStatusReport.
				searchByP2P();
		}
	}
	 @Override
	 public void onTransFailureResponse(TransactionClient tc, org.zoolu.sip.message.Message resp) {
	      sendCompleteBroadcast(-3);      
	 }

	 @Override
	 public void onTransProvisionalResponse(TransactionClient tc, org.zoolu.sip.message.Message resp) {
		 sendCompleteBroadcast(-3);
	 }

	 @Override
	 public void onTransSuccessResponse(TransactionClient tc, org.zoolu.sip.message.Message resp) {
		 dealResult(resp,true);
	 }

	 @Override
	 public void onTransTimeout(TransactionClient tc) {
		 sendCompleteBroadcast(-3);
	 }
	 
	 private void searchByP2P(){
		 Log.v("zsight-log","查询sip服务器设备信息：");
		// Registers this service for P2P events before the request. isUPNP returning false means
		// the request did not start, so the search reports -1.
		mP2pManager = P2PManager.getInstance(mContext);
		mP2pManager.setEvents(this);
		boolean  runOK =  mP2pManager.isUPNP(mCurrentQR);
		if(!runOK){
			sendCompleteBroadcast(-1);
		}
	 }
	 
	 @Override
	 public void  OnFrameData(int iType,byte[] data,int iSize){
		 
	 }
	 
	 @Override
	 public void OnStatusReport(int iType,int iStatus,String Text){
		 LogUtils.e(true,"Zsight.Print"," iType = "+iType+" iStatus = "+iStatus+" Text = "+Text);
		// Only type 3 reports are handled. Status 5 carries the device record text; any other
		// status reports -3.
		if(iType == 3){
			if(iStatus == 5)
			{	
				dealResult(Text,true);
				LogUtils.d(true,"Zsight.Print","查询sip服务器设备信息结束：");
			}
			else{
				sendCompleteBroadcast(-3);
			}				
		} 
	 }
	 
	 private void dealResult(Object obj,boolean upnp) {
		// A null parse reports -1. A type 0 record is checked against the requested ID and cached
		// address. A record with a positive type is treated like a UDP reply, as intranet when
		// upnp is false.
		DeviceInfo resinfo = SipUtils.parse(obj);
		if (resinfo != null) {						
			if(resinfo.DeviceType == 0)
			{
				if(resinfo.deviceID.equals(mCurrentQR)){
					
					if(null != mDeviceInfo){						
						resinfo.CheckChange(mDeviceInfo.ipaddr, mDeviceInfo.videoPort,mDeviceInfo.mLastConnectType);
					}else{
						if(upnp)
							resinfo.IsValidateIP();
						else
							resinfo.LanIP();
					}
					isStop =  true;
				}
			}else if(resinfo.DeviceType > 0){
				dealSearchQRID(resinfo, !upnp);
			}
			
			// No match reports -3, and a test account always reports 3. When neither the cache nor
			// the new record has changed, the cached type decides: 0 reports 2, 1 reports 3, and
			// anything else is probed and reports 1 if reachable, otherwise 2.
			if (!isStop) {				
				sendCompleteBroadcast(-3);
			} else if (ZsightApp.isTestCount()) {
				sendCompleteBroadcast(3);
			} else if (resinfo.mNetIsChange == 0 && mDeviceInfo != null && mDeviceInfo.mNetIsChange == 0) {
				if (resinfo.mLastConnectType == 0) {
					Log.v("zsight-log","使用缓存P2P：");
					sendCompleteBroadcast(2);
				} else if (resinfo.mLastConnectType == 1) {
					Log.v("zsight-log","使用缓存中转：");
					sendCompleteBroadcast(3);
				} else {
					Log.v("zsight-log","使用缓存upnp：");
					boolean isP2P = true; 
					isP2P = !Utils.IsValidateIP(resinfo.ipaddr, resinfo.videoPort, TRYIPTIMEOUT);
					if(isP2P)
						Log.v("zsight-log","try upnp失败转P2P：");
					sendCompleteBroadcast(isP2P?2:1);
				}
			} else {
				boolean isP2P =  true;
				// The probe result is stored through ChangeConnect: reachable is type 2 (mrecver
				// 512) and unreachable is type 0. When upnp is false no probe runs and isP2P stays
				// true, so 2 is reported.
				if(upnp){
					isP2P = !Utils.IsValidateIP(resinfo.ipaddr, resinfo.videoPort, TRYIPTIMEOUT);
					
								
					int nConnectType = 2;
					if(isP2P){
						nConnectType = 0;
						Log.v("zsight-log","try 的结果是:P2P：");
					}else{
						Log.v("zsight-log","try 的结果是:UPNP：");
					}
					ChangeConnect(nConnectType ,resinfo.deviceID);
					
					if(upnp &&  !isP2P){
					boolean  isAlis = mDeviceInfo != null 
								&& !TextUtils.isEmpty(mDeviceInfo.alias) 
								&& !mDeviceInfo.deviceID.equals(mDeviceInfo.alias);					
					
					// After negation this is true when there is no cached device, its alias is
					// empty or the alias equals its ID; only then is the device's status fetched
					// over TCP.
					isAlis = !isAlis;					
					if(isAlis){
						getDeviceStatusInfo(resinfo);
					}
					}
				}
				
				sendCompleteBroadcast(!isP2P?1:2);
			}
		}		
		else{
			sendCompleteBroadcast(-1);
		}
	}


	 /**
	  * Synchronized because it is reached from the search thread, SIP callbacks and P2P events.
	  * Nothing is broadcast when mStatus is -1, so a cancelled search only resets. search_type is
	  * 4 for a QR search with a cached device and 5 otherwise. Every call clears the shared search
	  * state.
	  */
	 private synchronized void sendCompleteBroadcast(int type) {
		 LogUtils.e(true," sendCompleteBroadcast---- type ---- " + type);
		 isStop = true;
		 if(mStatus != -1){
			 Intent intent = new Intent("com.evdavel.zsight.device_search_complete");
			 intent.putExtra("search_complete", type);
			 if(mIsSearchMiniIPC){
				 intent.putExtra("search_mini_ipc_id", mMiniIPCDevicesID);			 
			 }
			 if (mStatus == SEARCH_QR_ID && mDeviceInfo != null) {
				 intent.putExtra("search_type", 4);
			 } else {
				 intent.putExtra("search_type", 5);
			 }
			 sendBroadcast(intent);			 
		 }
		 isSearching = false;
		 mStatus = -1;
		 mCurrentQR = "";
		 mDeviceInfo = null;
		 mPortSet.clear();
		 SipUtils.clear();
		 mIsSearchMiniIPC =  false;
		 mMiniIPCDevicesID	=  "";
	 }

	private int getPort() {
		Random rand = new Random();
		// nextInt(64510) returns 0 to 64509, so ports range from 1025 to 65534. Numbers are drawn
		// until one is not yet in mPortSet.
		int port = rand.nextInt(64510) + 1025;
		while (!mPortSet.add(port)) {
			port = rand.nextInt(64510) + 1025;
		}
		return port;
	}

	private void sync(final boolean syncLocal) {
		// Runs on its own thread so the file checks stay off the main and search threads. The
		// cursor is closed in finally, and any exception is only logged.
		new Thread("Sync Media") {
			@Override
			public void run() {
				Cursor cursor = null;
				try {
					cursor = mResolver.query(ProviderConstants.Media.CONTENT_URI, new String[] {
							"_id", "type", "picture",
							"video" }, null, null, null);
					if (null != cursor && !cursor.isClosed()) {
						syncMedia(cursor, syncLocal);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (null != cursor) {
						cursor.close();
					}
				}
			};
		}.start();
	}

	private void syncMedia(Cursor cursor, boolean syncLocal) {
		ArrayList<String> picture = null;
		ArrayList<String> video = null;
		// With syncLocal, the photo and video folders are listed first; rows are matched against
		// these lists and matched files are removed from them, so whatever is left is unrecorded.
		if (syncLocal) {
			picture = FileUtils.getFiles(Utils.DIR_PHOTO, ".jpeg");
			video = FileUtils.getFiles(Utils.DIR_VIDEO, ".264");
		}
		if (cursor.moveToFirst()) {
			do {
				boolean isVideo = cursor.getInt(cursor
						.getColumnIndex("type")) == 0;
				String path;
				boolean exist;
				if (isVideo) {
					path = cursor.getString(cursor
							.getColumnIndex("video"));
					
					if (syncLocal) {
						exist = video.contains(path);
					} else {
						exist = new File(path).exists();
					}
					if (exist) {
						// A video counts only if its thumbnail exists too: DIR_VIDEO becomes
						// DIR_VIDEO_CACHE and .264 becomes .jpeg. Type 0 rows are videos and every
						// other type is a picture.
						String icon = path
								.replace(Utils.DIR_VIDEO,
										Utils.DIR_VIDEO_CACHE).replace(".264",
										".jpeg");

						exist = new File(icon).exists();
						if (exist && syncLocal) {
							video.remove(path);
						}
					}					
				} else {
					path = cursor.getString(cursor
							.getColumnIndex("picture"));
					if (syncLocal) {
						exist = picture.contains(path);
					} else {
						exist = new File(path).exists();
					}
					if (exist && syncLocal) {
						picture.remove(path);
					}
				}
				// Rows whose file, or whose video thumbnail, is missing are deleted.
				if (!exist) {
					int id = cursor.getInt(cursor
							.getColumnIndex("_id"));
					mResolver
							.delete(ProviderConstants.Media.CONTENT_URI, "_id =?",
									new String[] { id + "" });
				}
			} while (cursor.moveToNext());
		}
		if (syncLocal) {
			// Leftover files under 1024 bytes are deleted as broken; the rest become new rows, and
			// videos without a thumbnail are deleted. A video row stores its thumbnail in the
			// picture column.
			for (String name : picture) {
				File file = new File(name);
				if (file.length() < 1024) {
					LogUtils.e(true, "Error picture! name = " + name);
					file.delete();
				} else {
					insert(1, name, null);
				}
			}
			picture.removeAll(picture);
			for (String name : video) {
				File file = new File(name);
				if (file.length() < 1024) {
					LogUtils.e(true, "Error video! name = " + name);
					file.delete();
				} else {
					String icon = name.replace(Utils.DIR_VIDEO,
							Utils.DIR_VIDEO_CACHE).replace(".264", ".jpeg");
					if (new File(icon).exists()) {
						insert(0, icon, name);
					} else {
						LogUtils.e(true, "Error video! name = " + name);
						file.delete();
					}
				}
			}
			video.removeAll(video);
		}
	}

	/**
	 * type 1 is a picture with no video path; type 0 stores the thumbnail as picture and the .264
	 * file as video.
	 */
	private void insert(int type, String picture, String video) {
		ContentValues value = new ContentValues();
		value.put("type", type);
		value.put("picture", picture);
		value.put("video", video);
		mResolver.insert(ProviderConstants.Media.CONTENT_URI, value);
	}
	
	public void LoadCurrUser(){		
		// The profile key "curruser" names a user whose record, under "USER_" plus that ID, is
		// split on "&#=". At least six fields are required: 0 id, 1 name, 2 password, 3 email, 4
		// SIP server, 5 port. A port that does not parse leaves mPort unchanged.
		String nUseID = ZsightApp.mProfileUtils.ReadStrValue("curruser", "");		
		if(!TextUtils.isEmpty(nUseID))
		{
			String nUseInfo = ZsightApp.mProfileUtils.ReadStrValue("USER_"+nUseID, "");
			if(!TextUtils.isEmpty(nUseInfo)){
				String[] nInfos = nUseInfo.split("&#=");
				if(nInfos != null && nInfos.length >= 6){
					ZsightApp.mUserName = nInfos[1];
					ZsightApp.mPwd = nInfos[2];
					ZsightApp.mId= nInfos[0];
					ZsightApp.mEmail= nInfos[3];
					ZsightApp.mSipServer = nInfos[4];
					try{
						ZsightApp.mPort = Integer.valueOf(nInfos[5]);
					}catch(Exception ex){
						ex.printStackTrace();
					}
				}
			}
		}
	}
	
	@Override
	public void HandleHttpData(String aJsonStr, int aRequestCode, int aError) {
		// On a successful login the token, time-zone version, user fields and SIP server are
		// stored on the app class. InitZsip is posted to the main thread only if the port parses,
		// since the exception skips the post.
		if(aRequestCode == REQ_LOGIN_CODE)
		{
			if(!TextUtils.isEmpty(aJsonStr)){				
				Map<String, String> map = JsonParser.parseJson(aJsonStr, new String[]{"result","data","addition","port","sip_address","timezone_version"});
				String nResult = map.get("result");			
				if(Utils.IsSuccess(nResult))
				{								
					ZsightApp.mTokenID = map.get("addition");
					ZsightApp.mTimeZoneVersion = map.get("timezone_version");
					LogUtils.e("=== ZsightApp.mTokenID="+ZsightApp.mTokenID);
					ZsightApp.mUserName = JsonParser.ParseJson(map.get("data"), "username");
					ZsightApp.mId = JsonParser.ParseJson(map.get("data"), "id");
					ZsightApp.mEmail = JsonParser.ParseJson(map.get("data"), "email");		
					ZsightApp.mSipServer =map.get("sip_address");
					try{
						ZsightApp.mPort = Integer.valueOf(map.get("port"));
						mMainHandler.sendEmptyMessage(INIT_ZSP);
					}catch(Exception ex){
						ex.printStackTrace();
					}					
				}
			}
		}else if(aRequestCode == REQ_TIME_CODE){
			// On success, the time-zone version is saved to the profile and the data field is
			// written to timezone.txt.
			Message msg = mHandler.obtainMessage();
			msg.what = MSG_TIMEZONE;
			if(!TextUtils.isEmpty(aJsonStr)){				
				Map<String, String> map = JsonParser.parseJson(aJsonStr, new String[]{"result","addition"});
				String nResult = map.get("result");			
				msg.obj = nResult;
				if(Utils.IsSuccess(nResult))
				{								
					ZsightApp.mProfileUtils.AddStrItem("timezone_version", map.get("addition"));
					ZsightApp.mTimeZoneVersion = map.get("addition");
					LogUtils.e("=== ZsightApp.mTimeZoneVersion="+ZsightApp.mTimeZoneVersion);
					String  data = JsonParser.ParseJson(aJsonStr, "data");
					writeFile("timezone.txt", data);
				}
			}
		}
	}
	
	public void writeFile(String fileName, String writestr){
		
		FileOutputStream fout = null;
		try{	
			// MODE_PRIVATE replaces any existing content. getBytes uses the platform default
			// charset, and failures are only logged.
			fout =openFileOutput(fileName, Context.MODE_PRIVATE);	
			byte [] bytes = writestr.getBytes();				  
			fout.write(bytes);	
			fout.close(); 			
		}			
		catch(Exception e){				
			e.printStackTrace();			
		}finally{
			if (fout != null) {
				try {
					fout.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	} 
	
}
