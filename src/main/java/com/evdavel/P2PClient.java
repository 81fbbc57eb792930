package com.evdavel;

import com.evdavel.zsight.net.client.P2PManager;

/**
 * 底层 zsip 库的 JNI 封装，事件和帧数据通过 P2PClientEvents 回调给上层
 */
public class P2PClient {
    static {
        //加载动态链接库
        System.loadLibrary("stlport_shared");
        // zsip is loaded after stlport_shared so that the C++ runtime zsip links against is
        // already in the process when zsip loads.
        System.loadLibrary("zsip");
    }
    public static native boolean InitZSip(P2PManager aManager,String aSipServer);
    /**
     * This method is called to destroy ZSip. then will stop all connect.
     */
    public native static void ReleaseZSip();

    public static native int CryptData(String aSipServer, byte[] aSource, int aCryptLen,byte[] aCryptData);

    /**
     * Events for this client are delivered through the P2PClientEvents object passed here; the
     * other per-client calls take an aClientHandle value.
     */
    public native int InitClient(P2PClientEvents events);
    public native boolean SendData(int aClientHandle,byte[] aData,int aDataLength);

    public native void ReleaseClient(int aClientHandle);
    /**
     * Replaces the callback receiver for an existing handle without creating a new client.
     */
    public native void SetEventObject(int aClientHandle, P2PClientEvents aEventObject);

    public native boolean P2PRequest(int aClientHandle, String aDeviceID, int aChannel, int aMediaType, int aIsP2P, String aAesKey);
    /**
     * Overload for Java callers that maps the flag to the int the native method takes: true
     * becomes 1, false becomes 0.
     */
    public boolean P2PRequest(int aClientHandle, String aDeviceID, int aChannel, int aMediaType, boolean aIsP2P, String aAesKey){
        return this.P2PRequest(aClientHandle, aDeviceID, aChannel, aMediaType, (aIsP2P ? 1 : 0), aAesKey);
    }
    public native void CloseTransfer(int aClientHandle);
    /**
     * 查询或者设置，可以传递任意key，value 类型参数。
     *
     * @param aClientHandle 底层句柄，
     * @param aKey   进行操作的key值，比如查询端口，设置实时流参数之类
     * @param aIsInt  值是否为int类型
     * @param aParam  参数值，它用key描述。
     * @param aValue int类型的值
     * @param aValueLen 值的长度
     * @return true：成功，false：失败。
     */
    public native boolean  QueryOrSetting(int aClientHandle, String aKey, int aIsInt, String aParam, int aValue, int aValueLen);
    public native boolean ChangeStreamType(int aClientHandle, int aStreamType, int aChannel, int aWidth);

    /**
     * 开启低延迟语音
     *
     * @param aClientHandle   此参数，是底层建立连接成功时，系统赋予的一个句柄
     *               当需要操作此接口时，需要给该接口传递这个句柄
     * @param aEnable: true：打开，false：关闭.
     */
    public native boolean EnableSound(int aClientHandle, boolean aEnable);
    /**
     * 开启语音对讲
     *
     * @param aClientHandle   此参数，是底层建立连接成功时，系统赋予的一个句柄
     *               当需要操作此接口时，需要给该接口传递这个句柄
     * @param aEnable: true：打开，false：关闭.
     */
    public native boolean EnableTalk(int aClientHandle, boolean aEnable);

    /**
     * 代理服务器类型的查询
     *
     * @param aClientHandle   此参数，是底层建立连接成功时，系统赋予的一个句柄
     *               当需要操作此接口时，需要给该接口传递这个句柄
     */
    public native boolean QueryNatType(int aClientHandle);

    /**
     * 设备UPnP 端口的查询
     *
     * @param aClientHandle   此参数，是底层建立连接成功时，系统赋予的一个句柄
     *               当需要操作此接口时，需要给该接口传递这个句柄
     * @param aLanIP 内网地址。
     */
    public native boolean IsUPNPSport(int aClientHandle, String aLanIP);
    /**
     * 设置超时时间
     *
     * @param aTimeOut   超时时间。
     */
    public native void SetTimeOut(int aTimeOut);
    /**
     * 历史录像的请求
     *
     * @param aClientHandle   此参数，是底层建立连接成功时，系统赋予的一个句柄
     *               当需要操作此接口时，需要给该接口传递这个句柄
     * @param aChannel 设备对应的通道
     * @param aPlayBackFileName 录像的文件名。
     */
    public native boolean StartCloudPlay(int aClientHandle, String aPlayBackFileName, int aChannel, String aAESKey,int aMediaType);
    /**
     * Takes the same file name and channel as StartCloudPlay, but not its AES key or media type.
     */
    public native void StopCloudPlay(int aClientHandle, String aPlayBackFileName, int aChannel);

    public native boolean PTZConfig(int aClientHandle,int aBoardrateID,short aPanSpeed ,short aTiltSpeed);

    public native boolean GetPTZPreset(int aClientHandle);

}
