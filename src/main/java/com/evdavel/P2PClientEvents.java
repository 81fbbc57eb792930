/*
 * Defines the callbacks through which the native layer behind P2PClient reports connection status
 * and delivers media frames. An implementation is passed to P2PClient.InitClient or
 * SetEventObject, and each call carries the client handle. The constants are the codes those
 * callbacks use. Stream kinds run from 0 to 5. Session statuses are grouped by hundreds: 1xx P2P,
 * 2xx deliver, 3xx cloud, 4xx playback, 5xx sound and talk, and 6xx stream and PTZ. Login and
 * closed have their own codes.
 */
package com.evdavel;

public interface P2PClientEvents {
    static final int stSIP = 0;
    static final int stStream = 1;
    static final int stNatType = 2;
    static final int stUpnp = 3;
    static final int stConfig = 4;
    static final int stApp = 5;

    // ssStatus
    static final int ssLogin = 10000;
    static final int ssClosed = 20000;
    static final int ssUnknownError = -1;

    /**
     * Within each group a success code is followed by its failure code, for example 100 succeeded
     * and 101 failed.
     */
    static final int ssP2PConnectSucc = 100;
    static final int ssP2PConnectFailed = 101;
    static final int ssP2PDisconnect = 102;
    static final int ssP2PRecvFailed = 103;
    static final int ssP2pSendFailed = 104;

    static final int ssDeliverConnectSucc = 200;
    static final int ssDeliverConnectFailed = 201;
    static final int ssDeliverDisconnect = 202;
    static final int ssDeliverRecvFailed = 203;
    static final int ssDeliverSendFailed = 204;

    static final int ssCloudConnectSucc = 300;
    static final int ssCloudConnectFailed = 301;
    static final int ssCloudDisconnect = 302;
    static final int ssCloudRecvFailed = 303;

    //播放录像的相关状态

    static final int ssPlayBackReqSucc = 400;
    static final int ssPlayBackReqFailed = 401;
    static final int ssPlayBackStop = 402;

    static final int ssOpenSoundSucc = 500;
    static final int ssOpenSoundFailed = 501;
    static final int ssCloseSoundSucc = 502;
    static final int ssCloseSoundFailed = 503;
    static final int ssOpenTalkSucc = 504;
    static final int ssOpenTalkFailed = 505;
    static final int ssCloseTalkSucc = 506;
    static final int ssCloseTalkFailed = 507;

    static final int ssChangeToQVGA = 600;
    static final int ssChangeToVGA = 601;

    static final int ssChangeStreamSucc = 602;
    static final int ssChangeStreamFailed = 603;
    //云台消息反馈
    static final int ssPTZCfgSucc = 604;
    static final int ssPTZCfgFailed = 605;
    //云台预值点消息反馈
    static final int ssPTZGetPresetSucc = 606;
    static final int ssPTZGetPresetFailed = 607;


    /**
     * These values also match stApp and stUpnp-range numbers from other groups, so a receiver must
     * know which group a code comes from before comparing it.
     */
    static final int upnpQueryUpnpSucc = 5;
    static final int upnpQueryUpnpFailed = 6;

    static final int sipsMessage = 0;
    static final int sipsSessionTimeout = 1;

    /**
     * 此方法是给上层返回连接的状态，底层通过此方法，可以知道连接成功与否，可以回传给用户
     *
     * @param aHandle 此参数，是底层建立连接成功时，系统赋予的一个句柄
     * @param aStatus 底层状态的变化
     * @param aValue  状态附带的值
     */
    void OnStatusReport(int aHandle, int aStatus, String aValue);

    /**
     * 此方法是回调方法，用于给上层返回底层获取到的音视频字节流数据
     *
     * @param aHandle   此参数，是底层建立连接成功时，系统赋予的一个句柄
     * @param aFrameData 帧数据
     * @param aDataLength 数据长度
     */
    void OnFrameData(int aHandle, byte[] aFrameData, int aDataLength);
}
