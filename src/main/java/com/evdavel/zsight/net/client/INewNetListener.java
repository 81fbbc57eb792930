package com.evdavel.zsight.net.client;

import com.evdavel.zsight.net.datapacket.BaseDataPacket;

/**
 * <strong>网络连接监听</strong><br/>
 */
public interface INewNetListener {

    /** TCP套接子异常 */
    int TCP_SOCKET_TIMEOUT = 2;
    /** UDP套接子异常 */
    int UDP_SOCKET_TIMEOUT = 5;
    /** TCP, UDP关闭回调通知 */
    int CLIENT_CLOSE_OVER = -1;
    /** TCP ip为空 */
    int TCP_IP_NULL = 0;
    /** TCP数据送取异常 */
    int TCP_IO_ERROR = 1;
    /** 未知异常 */
    int UNKNOWN_ERROR = 3;
    /** 信令No responese */
    int CALLBACK_NO_RESPONSE = 4;

    /**
     * 网络连接异常
     */
     void handleError(short commandID, int errorType);

    /**
     * 接收数据包处理
     */
     boolean handleRecData(BaseClient client, BaseDataPacket aRecPacket);
}
