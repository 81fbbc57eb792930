/*
 * Wraps a native P2PClient behind one background HandlerThread so that most SDK calls run one at a
 * time off the caller's thread. Public methods pack their arguments into a Bundle under keys arg0,
 * arg1, … through sendMessage, post it to mHandler, then wait on mLock for up to 20 seconds while
 * dealMessage makes the call and notifies. The SDK result comes back through the shared mStatus
 * field. The first message other than close or shutdown triggers checkInit, which creates the
 * client and its handle before anything else is sent. Pushed messages and token expiry arrive
 * through the static HandlerMsg, and shutdown releases the client, quits the thread and clears the
 * singleton.
 */
package com.evdavel.zsight.net.client;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evdavel.P2PClient;
import com.evdavel.P2PClientEvents;
import com.evdavel.zsight.ZsightApp;
import com.evdavel.zsight.net.data.MessageBean;
import com.evdavel.zsight.utils.JsonParser;
import com.evdavel.zsight.utils.LogUtils;
import com.evdavel.zsight.utils.NotificationExtend;
import com.evdavel.zsight.utils.Utils;

import java.lang.reflect.Type;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 与P2PClient接口交互的主要方法类
 */
public final class P2PManager {

    /**
     * Message codes used as Message.what; ClearMsg removes codes 0 through P2P_SETEVENT (13) only.
     */
    private static final int P2P_INIT = 0;// 初始化Init_SDK

    private static final int P2P_REQUEST = 1;// 开始请求对方传送视频数据

    private static final int P2P_CLOSE = 2;// 关闭数据的传送

    private static final int P2P_ISUPNP = 3;// 通过SN查询连接方式

    private static final int P2P_SHUTDOWN = 4;// 关闭传送，并且释放资源

    private static final int P2P_QUERYNATTYPE = 5;// 给出Client的NAT类型

    private static final int P2P_CHANGESTREAMTYPE = 6;// 发送命令修改视频流的方式

    private static final int P2P_ENABLESOUND = 7;// 是否传送声音

    private static final int P2P_ENABLETALK = 8;// 是否传送对讲

    private static final int P2P_SENDDATA = 9;// 由UI传进来的对讲数据

    private static final int P2P_LOGIN = 10;// 登录

    private static final int P2P_CHANGEPASSWORD = 11;// 修改密码

    private static final int P2P_REQPLAYBACK = 12;// 请求对方传送录像数据

    private static final int P2P_SETEVENT = 13;// 重新设置回调事件

    /**
     * dealMessage passes the command code from arg0 to PTZConfig, with the two remaining arguments
     * fixed at 0.
     */
    private static final int P2P_PTZ = 14;

    /**
     * Carries arg0 to arg4 as device ID, channel, JSON parameters, message ID and direction for
     * QueryOrSetting.
     */
    private static final int P2P_DEVICECONFIG = 15;
    
    /**
     * Codes 16 and 17 lie outside ClearMsg's 0 to 13 range, so closeTransfer leaves pending
     * cloud-play messages queued.
     */
    private static final int Start_CloudPlay = 16;
    
    private static final int Stop_CloudPlay = 17;

    /**
     * Created on the worker thread by init and set to null by the shutdown message.
     */
    private P2PClient mClient;

    /**
     * The single worker thread on which every dealMessage call runs in order.
     */
    private HandlerThread mThread;

    private Handler mHandler;

    private Context mContext;

    private P2PClientEvents mEvents;

    /**
     * Zero-length array used only as a monitor: callers wait on it in lock() and the worker
     * notifies it after each message.
     */
    private Object[] mLock = new Object[0]; // 线程锁

    private String mTokenID = null;

    private String mUserId = null;

    /**
     * Handle returned by InitClient. While it is 0, sendMessage posts nothing and dealMessage
     * skips every code except P2P_INIT.
     */
    private int mHandle = 0;

    /**
     * Set by init on the worker thread and cleared by shutdown. While false, close and shutdown
     * requests return true without being posted.
     */
    private boolean isInit = false;

    /**
     * Written by the worker inside dealMessage and read by the caller after its wait ends.
     * sendMessage resets it to false first, so a call that is skipped or times out reads false.
     */
    private boolean mStatus = false; // 消息处理的返回状态

    /**
     * Blocks a second request until requestVideoOver, ClearMsg or shutdown resets it.
     */
    public boolean mIsRequestVideo = false; // 是否正请求视频流中

    public boolean mIsClose = false; // 是否已经停止视频流

    public boolean mIsClosing = false; // 是否已经在停止视频流过程中

    public boolean mIsKeepAlive = false; // SIP 是否在线

    private static P2PManager sInstance;

    /**
     * Reports the keep-alive flag that InitZsip sets and shutdown clears.
     */
    public boolean IsRunning() {
        return mIsKeepAlive;
    }
    
    /**
     * Sets both keep-alive flags and then starts SIP directly on the caller's thread. The same
     * ZsightApp server and port are passed as both the STUN address and the server address.
     */
    public void InitZsip() {
    	ZsightApp.mIsKeepAlive = true;
    	mIsKeepAlive = true;
    	String params = buildParams(ZsightApp.getTokenId(), ZsightApp.mId, ZsightApp.mSipServer, ZsightApp.mPort, ZsightApp.mSipServer, ZsightApp.mPort);
    	P2PClient.InitZSip(this,params);
    }
    

    /**
     * Static callback. It does nothing unless ZsightApp.mIsKeepAlive is true. Status 0 is a pushed
     * message and status 1 means the token ID is no longer valid. Both branches use sInstance for
     * its context.
     */
    public static void HandlerMsg(int aType, int aStatus, String aMsg) {
        LogUtils.e("******************************* aType=" + aType
                + " aStatus=" + aStatus + " aMsg=" + aMsg);
        if (ZsightApp.mIsKeepAlive) {
            if (aStatus == 0) { // 0 标示推送的消息
                // The sender's from_id identifies the device, and the device name shown in the
                // notification is looked up from it.
                String nDevicesId = JsonParser.ParseJson(aMsg, "from_id");

                String nDeviceName = Utils.getDeviceName(ZsightApp.context,
                        nDevicesId);

                Gson gson = new Gson();
                Type type = new TypeToken<MessageBean>() {
                }.getType();

                MessageBean msgBean = gson.fromJson(aMsg, type);
                // Defaults to the current time, but a parsed bean replaces it with create_time in
                // seconds times 1000; for example, 1234 becomes 1234000 ms.
                long nCreateTime = System.currentTimeMillis();

                if (msgBean != null) {
                    nCreateTime = msgBean.create_time * 1000L;
                    int nSmallIconID ;

                    // Type 0 uses alerts_2 and type 5 uses alerts_3; every other type, including 1
                    // to 4, uses alerts_1.
                    switch (msgBean.type) {
                        case 0:
                            nSmallIconID = com.evdavel.zsight.activity.R.drawable.alerts_2;
                            break;
                        case 1:
                            nSmallIconID = com.evdavel.zsight.activity.R.drawable.alerts_1;
                            break;
                        case 2:
                            nSmallIconID = com.evdavel.zsight.activity.R.drawable.alerts_1;
                            break;
                        case 3:
                            nSmallIconID = com.evdavel.zsight.activity.R.drawable.alerts_1;
                            break;
                        case 4:
                            nSmallIconID = com.evdavel.zsight.activity.R.drawable.alerts_1;
                            break;
                        case 5:
                            nSmallIconID = com.evdavel.zsight.activity.R.drawable.alerts_3;
                            break;
                        default:
                            nSmallIconID = com.evdavel.zsight.activity.R.drawable.alerts_1;
                            break;
                    }

                    // Title and text both come from notify_title, with the device name appended to
                    // the text; the device ID is passed along with the icon and time.
                    new NotificationExtend(sInstance.mContext)
                            .showNotification(
                                    sInstance.mContext
                                            .getString(com.evdavel.zsight.activity.R.string.notify_title),
                                    sInstance.mContext
                                            .getString(com.evdavel.zsight.activity.R.string.notify_title)
                                            + " " + nDeviceName, nDevicesId,
                                    nSmallIconID, nCreateTime);
                }
            } else if (aStatus == 1) { // 1 标示TokenID失效，关闭并通知
                // Shuts the manager down first, then broadcasts TOKENID_INVALIDATE so that
                // receivers elsewhere can react.
                P2PManager manager = sInstance;
                manager.shutdown();
                manager
                        .mContext
                        .sendBroadcast(new Intent(
                                "TOKENID_INVALIDATE"));
            }
        }
    }

    /**
     * Resets the video-request flag and drops queued messages with codes 0 to 13, so that a
     * message posted next is not stuck behind stale work.
     */
    public void ClearMsg() {
        mIsRequestVideo = false;
        for (int i = 0; i <= P2P_SETEVENT; i++) {
            if (mHandler.hasMessages(i)) {
                mHandler.removeMessages(i);
            }
        }
    }

    /**
     * Starts the worker thread. Catching every exception around dealMessage keeps its looper
     * running after an SDK call throws.
     */
    private P2PManager(Context context) {
        mContext = context;
        mIsClose = false;
        mThread = new HandlerThread("P2P Connection");
        mThread.start();

        mHandler = new Handler(mThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                try {
                    dealMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Creates the manager with the given context on the first call, or after shutdown has cleared
     * sInstance; contexts passed on later calls are ignored.
     */
    public static P2PManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new P2PManager(context);
        }
        return sInstance;
    }

    /**
     * Runs on the worker thread. It can enter mLock only once the posting thread has released the
     * lock by calling wait() in lock().
     */
    private void dealMessage(Message msg) {
        synchronized (mLock) {
            // With no handle, only P2P_INIT is handled; any other code just releases the waiter,
            // which then reads mStatus as false.
            if (msg.what == P2P_INIT || mHandle != 0) {
                Bundle bundle = msg.getData();
                switch (msg.what) {
                    case P2P_INIT:// 初始化Init_SDK
                        init();
                        break;
                    case P2P_REQUEST:// 开始请求对方传送视频数据
                        if (bundle != null) {
                            String sn = bundle.getString("arg0");
                            int channel = bundle.getInt("arg1");
                            int type = bundle.getInt("arg2");
                            boolean nIsP2P = bundle.getBoolean("arg3");
                            String aesKey = bundle.getString("arg4");
                            mStatus = mClient.P2PRequest(mHandle, sn, channel,
                                    type, nIsP2P, aesKey);
                        }
                        break;
                    case P2P_CLOSE:// 关闭数据的传送
                        // Intercom is switched off, then there is a 500 ms pause before the
                        // transfer closes; the caller waiting in sendMessage is blocked through
                        // that pause too.
                        mStatus = mClient.EnableTalk(mHandle, false);
                        try {
                            Thread.sleep(500);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        mClient.CloseTransfer(mHandle);
                        break;
                    case P2P_ISUPNP:// 通过SN查询连接方式
                        if (bundle != null) {
                            String snString = bundle.getString("arg0");
                            LogUtils.v(true, "Zsight.Print", "upnp ------ search");
                            mStatus = mClient.IsUPNPSport(mHandle, snString);
                        }
                        break;
                    case P2P_SHUTDOWN:// 关闭传送，并且释放资源
                        // Teardown order is transfer, then client, then SIP. Resetting mHandle
                        // makes later sendMessage calls post nothing.
                        isInit = false;
                        mClient.CloseTransfer(mHandle);

                        mClient.ReleaseClient(mHandle);
                        P2PClient.ReleaseZSip();
                        mHandle = 0;

                        // quit ends the looper after this message. Clearing sInstance makes the
                        // next getInstance build a new manager with a new thread.
                        if (mThread != null){
                            if (mThread.isAlive()) {
                                mThread.interrupt();
                            }
                            mThread.quit();
                            LogUtils.e(true, "mThread ==null");
                        }
                        mThread = null;
                        mClient = null;
                        sInstance = null;
                        break;
                    case P2P_QUERYNATTYPE:// 给出Client的NAT类型
                        mStatus = mClient.QueryNatType(mHandle);
                        break;
                    case P2P_CHANGESTREAMTYPE:// 发送命令修改视频流的方式
                        if (bundle != null) {
                            // arg0 holds the stream type and arg1 the channel, following
                            // changeStreamType's parameter order; ChangeStreamType takes them the
                            // other way round.
                            int nSx = bundle.getInt("arg0");
                            int nChannel = bundle.getInt("arg1");
                            int nIsOpen = bundle.getInt("arg2");
                            mStatus = mClient.ChangeStreamType(mHandle,
                                    nChannel, nSx, nIsOpen);
                        }
                        break;
                    case P2P_ENABLESOUND:// 是否传送声音
                        if (bundle != null) {
                            boolean nOpen = bundle.getBoolean("arg0");
                            mStatus = mClient.EnableSound(mHandle, nOpen);
                        }
                        break;
                    case P2P_ENABLETALK:// 是否传送对讲
                        if (bundle != null) {
                            boolean nTalk = bundle.getBoolean("arg0");
                            mStatus = mClient.EnableTalk(mHandle, nTalk);
                            LogUtils.e(true, "enable talk send");
                        }
                        break;
                    case P2P_SENDDATA:// 由UI传进来的对讲数据
                        if (bundle != null) {
                            byte[] bBuf = bundle.getByteArray("arg0");
                            int nSize = bundle.getInt("arg1");
                            mStatus = mClient.SendData(mHandle, bBuf, nSize);
                        }
                        break;
                    case P2P_LOGIN:// 登录
                        if (bundle != null) {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            String nUser = bundle.getString("arg0");
                            bundle.getString("arg1");
                            LogUtils.e(true, "login user=" + nUser);
                        }
                        break;
                    case P2P_CHANGEPASSWORD:// 修改密码
                        if (bundle != null) {
                            bundle.getString("arg0");
                            bundle.getString("arg1");
                        }
                        break;
                    case P2P_REQPLAYBACK:// 请求对方传送录像数据
                        if (bundle != null) {
                            bundle.getString("arg0");
                            bundle.getInt("arg1");
                            bundle.getString("arg2");
                        }
                        break;
                    case P2P_SETEVENT:// 重新设置回调事件
                        // Hands the current mEvents, which may be null, to the live client; init
                        // gave the client the value mEvents had at that time.
                        mClient.SetEventObject(mHandle, mEvents);
                        break;
                    case P2P_PTZ:
                        if (bundle != null) {
                            int nPtCmd = bundle.getInt("arg0");
                            mStatus = mClient.PTZConfig(mHandle, nPtCmd,
                                    (short) 0, (short) 0);
                        }
                        break;
                    case P2P_DEVICECONFIG:
                        if (bundle != null) {
                            String device_id = bundle.getString("arg0");
                            int channel_id = bundle.getInt("arg1");
                            String json_params = bundle.getString("arg2");
                            int msg_id = bundle.getInt("arg3");
                            int direct = bundle.getInt("arg4");
                            mStatus = mClient.QueryOrSetting(mHandle, device_id, channel_id,
                            		json_params, msg_id, direct);
                        }
                        break;
                    case Start_CloudPlay:
                    	if (bundle != null) {
                            String device_id = bundle.getString("arg0");
                            int channel_id = bundle.getInt("arg1");
                            String rtmp_url = bundle.getString("arg2");
                            int timeout = bundle.getInt("arg3");
                            mStatus = mClient.StartCloudPlay(mHandle, device_id, channel_id, rtmp_url, timeout);
                        }
                    	break;
                    case Stop_CloudPlay:
                    	if (bundle != null) {
                            String device_id = bundle.getString("arg0");
                            int channel_id = bundle.getInt("arg1");
                            mClient.StopCloudPlay(mHandle, device_id, channel_id);
                        }
                        break;
                    default:
                        break;
                }
                // Releases the caller waiting in sendMessage. mIsClosing is reset after every
                // handled message, not only after P2P_CLOSE.
                mLock.notifyAll(); // 处理完成，放行等待的线程
                mIsClosing = false;
            } else {
                mLock.notifyAll(); // 发送失败线程放行
            }
        }
    }

    /**
     * When no user ID is cached, loads it and derives the token from it, so both values are
     * refreshed together.
     */
    public String getTokenID() {
        if (TextUtils.isEmpty(mUserId)) {
            mUserId = Utils.getUserID(mContext);
            setTokenID(mUserId);
        }
        return mTokenID;
    }

    public String getUserId() {
        if (TextUtils.isEmpty(mUserId)) {
            mUserId = Utils.getUserID(mContext);
            setTokenID(mUserId);
        }
        return mUserId;
    }

    private void setTokenID(String userId) {
        mUserId = userId;
        mTokenID = Utils.getTokenId(mContext, userId);
    }

    /**
     * Posts P2P_SETEVENT only when a different non-null listener is given, or when null is given
     * to clear it; passing the same listener again sends nothing.
     */
    public void setEvents(P2PClientEvents events) {
        if (events != null && !events.equals(mEvents)) {
            mEvents = events;
            sendMessage(P2P_SETEVENT, new Object[] {
                null
            });
        } else if (events == null) {
            mEvents = events;
            sendMessage(P2P_SETEVENT, new Object[] {
                null
            });
        }
    }

    /**
     * Calls the SDK directly on the caller's thread, not through the worker, and only when a
     * client handle exists.
     */
    public void setTimeOut() {
        if (mHandle != 0) {
            mClient.SetTimeOut(mHandle);
        }
    }

    /**
     * Runs on the worker thread under mLock. The handle returned by InitClient is what lets later
     * messages through in dealMessage.
     */
    private void init() {
        mClient = new P2PClient();
        mHandle = mClient.InitClient(mEvents);
        isInit = true;
    }

    public boolean isUPNP(String sn) {
        // Pattern shared by the query methods: sendMessage is true only if the message was queued,
        // and mStatus then holds the SDK result.
        return sendMessage(P2P_ISUPNP, sn) && mStatus;
    }

    public boolean SendPT(int nPtCmd) {
        return sendMessage(P2P_PTZ, nPtCmd) && mStatus;
    }

    public boolean QueryOrSetting(String device_id, int channel_id, String json_params, int msg_id, int direct) {
        return sendMessage(P2P_DEVICECONFIG, device_id, channel_id, json_params,msg_id, direct) && mStatus;
    }
    
    public boolean StartCloudPlay(String device_id, int channel_id, String rtmp_url, int timeout) {
        return sendMessage(Start_CloudPlay, device_id, channel_id, rtmp_url,timeout) && mStatus;
    }
    
    public boolean StopCloudPlay(String device_id, int channel_id) {
        return sendMessage(Stop_CloudPlay, device_id, channel_id) && mStatus;
    }

    public void shutdown() {
        // Acts only while keep-alive is true, so a second call, or a call before InitZsip, does
        // nothing.
        if (mIsKeepAlive) {
            mIsKeepAlive = false;
            mIsRequestVideo = false;
            sendMessage(P2P_SHUTDOWN, new Object[] {
                null
            });
        }
    }

    /**
     * 开始请求对方传送视频数据
     */
    public boolean request(String sn, int channel, int type, boolean aIsP2P, String aesKey) {
        // Clears the closed flag. While a request is marked active, further calls return false
        // without posting; for example, a second request before requestVideoOver returns false.
        mIsClose = false;
        if (!mIsRequestVideo) {
            mIsRequestVideo = true;
            return sendMessage(P2P_REQUEST, sn, channel, type, aIsP2P, aesKey)
                    && mStatus;
        }
        return false;
    }

    public void requestVideoOver() {
        mIsRequestVideo = false;
    }

    /**
     * 给出Client的NAT类型
     */
    public boolean queryNatType() {
        // The single null element adds nothing to the Bundle, because null matches none of the
        // instanceof branches in sendMessage.
        return sendMessage(P2P_QUERYNATTYPE, new Object[] {
            null
        })
                && mStatus;
    }

    /**
     * 发送命令修改视频流的方式
     */
    public boolean changeStreamType(int type, int aChannel, int aIsOpen) {
        return sendMessage(P2P_CHANGESTREAMTYPE, type, aChannel, aIsOpen)
                && mStatus;
    }

    /**
     * 关闭数据的传送
     */
    public void closeTransfer() {
        // mIsClosing stops duplicate closes until dealMessage handles its next message. Clearing
        // the queue first lets the close run without waiting behind older requests.
        if (!mIsClosing) {
            mIsClosing = true;
            mIsClose = true;
            ClearMsg();
            sendMessage(P2P_CLOSE, new Object[] {
                null
            });
        }
    }

    /**
     * 是否传送声音
     */
    public boolean enableSound(boolean nOpen) {
        // Returns true without posting when the requested state already matches
        // ZsightApp.mIsOpenLiveAudio. The flag is updated before posting, whatever the SDK
        // returns.
        if ((ZsightApp.mIsOpenLiveAudio && nOpen)
                || (!ZsightApp.mIsOpenLiveAudio && !nOpen)) {
            return true;
        }
        ZsightApp.mIsOpenLiveAudio = nOpen;
        return sendMessage(P2P_ENABLESOUND, nOpen) && mStatus;
    }

    /**
     * 是否传送对讲
     */
    public boolean enableTalk(boolean nTalk) {
        // Returns true without posting when the requested state matches ZsightApp.mIsOpenLiveTalk.
        if ((ZsightApp.mIsOpenLiveTalk && nTalk)
                || (!ZsightApp.mIsOpenLiveTalk && !nTalk)) {
            return true;
        }
        LogUtils.e(true, "enableTalk talk=" + nTalk);
        return sendMessage(P2P_ENABLETALK, nTalk) && mStatus;
    }

    /**
     * 由UI传进来的对讲数据
     */
    public boolean sendData(byte[] buf, int size) {
        // Adds size to ZsightApp.TotalRxBytes before posting; the buffer and size travel as arg0
        // and arg1.
        ZsightApp.TotalRxBytes += size;
        return sendMessage(P2P_SENDDATA, buf, size) && mStatus;
    }

    /**
     * 请求对方传送录像数据
     */
    public boolean reqPlayBack(String sn, int channel, String time) {
        return sendMessage(P2P_REQPLAYBACK, sn, channel, time) && mStatus;
    }

    /**
     * 登录
     */
    public boolean login(String user, String password) {
        return sendMessage(P2P_LOGIN, user, password) && mStatus;
    }

    /**
     * 修改密码
     */
    public boolean changePassword(String oldPassword, String newPassword) {
        return sendMessage(P2P_CHANGEPASSWORD, oldPassword, newPassword)
                && mStatus;
    }

    /**
     * Close and shutdown skip initialisation and return true when no client exists. Every other
     * code resets mStatus and first makes sure init has run. The message is posted while holding
     * mLock, and lock() then waits, which releases the monitor so the worker can run dealMessage.
     */
    private boolean sendMessage(int what, Object... objects) {
        switch (what) {
            case P2P_CLOSE:
            case P2P_SHUTDOWN:
                if (isInit == false) {
                    return true;
                }
                break;
            default:
                mStatus = false;
                checkInit();
                break;
        }

        boolean bRet = false;
        if (mHandle != 0) {
            synchronized (mLock) {
                Message msg = mHandler.obtainMessage(what);
                // Arguments are stored as arg plus their index, by type. For example,
                // request("A1", 2, 0, true, "k") gives arg0 "A1", arg1 2, arg2 0, arg3 true and
                // arg4 "k"; null or other types are skipped.
                if (objects != null) {
                    Bundle bundle = new Bundle();
                    int length = objects.length;
                    for (int i = 0; i < length; i++) {
                        Object object = objects[i];
                        if (object instanceof Integer) {
                            bundle.putInt("arg" + i, ((Integer) object).intValue());
                        } else if (object instanceof String) {
                            bundle.putString("arg" + i, ((String) object));
                        } else if (object instanceof Boolean) {
                            bundle.putBoolean("arg" + i, ((Boolean) object).booleanValue());
                        } else if (object instanceof byte[]) {
                            bundle.putByteArray("arg" + i, ((byte[]) object));
                        }
                    }
                    msg.setData(bundle);
                }
                // Only reports that the message was queued, not whether the SDK call succeeded.
                bRet = mHandler.sendMessage(msg);
                lock();
            }
        }
        return bRet;
    }

    /**
     * Posts P2P_INIT and waits under mLock until the worker has created the client, so the mHandle
     * check in sendMessage sees the new handle.
     */
    private void checkInit() {
        synchronized (mLock) {
            if (!isInit) {
                if (mHandler.sendEmptyMessage(P2P_INIT)) {
                    lock();
                }
            }
        }
    }

    /**
     * Must be called while holding mLock. The 20000 ms cap means a caller is never blocked longer
     * than that; an interrupt is logged and the method returns.
     */
    private void lock() {
        try {
            mLock.wait(20000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    
    public static String buildParams(String tokenId, String userId,
            String stunIP, int stunport, String serverIP, int serverPort) {
        String jsonresult = "";
        JSONObject jsonObj;
        try {
            jsonObj = new JSONObject();
            jsonObj.put("TokenId", tokenId);
            jsonObj.put("UsrId", userId);
            jsonObj.put("ClientIP", "0.0.0.0");
            jsonObj.put("ClientPort", "0");
            jsonObj.put("StunIP", stunIP);
            jsonObj.put("StunPort",stunport +"");
            jsonObj.put("ServerIP", serverIP);
            jsonObj.put("ServerPort", serverPort + "");
            jsonObj.put("UsrType", "3");
            jsonObj.put("SipKeepAlive", "180000000");
            jsonObj.put("SipReqTimeout", "5000000");
            jsonObj.put("P2PReqTimeout", "10000000");
            jsonObj.put("RegisterTimeout", "5000000");
            jsonObj.put("LoginTimeout", "4000000");
            jsonObj.put("StreamKeepAlive", "2000000");
            jsonObj.put("StreamTimeout", "8000000");

            jsonresult = jsonObj.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtils.e(true, "json string :" + jsonresult);
        return jsonresult;
    }
}
