package com.evdavel.zsight.net.client;

import com.evdavel.zsight.net.datapacket.BaseDataPacket;

/**
 * 网络连接监听
 */
public interface INetListener {
    /**
     * 接收数据包处理
     */
    int handleRecData(BaseClient client, BaseDataPacket aRecPacket);

    /**
     * 连接正常的提示
     */
    void onRunning(BaseClient client);
}
