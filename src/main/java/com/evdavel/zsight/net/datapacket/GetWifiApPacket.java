/*
 * Requests a device's access point settings with command 0x9084 and an empty payload, then decodes
 * the reply. The reply holds a 4-byte result, followed by an ApSettings record only when that
 * result is 0. getApSettings returns null before a reply is parsed or when the result is non-zero.
 */
package com.evdavel.zsight.net.datapacket;

import com.evdavel.zsight.net.data.Header;
import com.evdavel.zsight.net.data.SystemParameter;
import com.evdavel.zsight.utils.LogUtils;

public class GetWifiApPacket extends BaseDataPacket {

    public static final short CMD_G_WIFI_AP_CONFIG = (short) 0x9084; /* 获取AP设置 */

    /**
     * Stays -1 until a reply is parsed.
     */
    private int mResult = -1;
    private SystemParameter.ApSettings mWifiApSet;

    public GetWifiApPacket() {
        super(0);
    }

    public GetWifiApPacket(byte[] aHeaderData) {
        super(aHeaderData);
    }

    @Override
    public void packagePacket() {
        setHeader(0, CMD_G_WIFI_AP_CONFIG);
        super.packagePacket();
    }

    @Override
    public void parsePacket() {
        super.parsePacket();
        mResult = mBuff.getInt();
        if (mResult == 0) {
            mWifiApSet = new SystemParameter.ApSettings();
            mWifiApSet.parse(mBuff);
        } else
            mWifiApSet = null;
    }

    @Override
    public void parse(Header aHead, byte[] aOtherData) {
        super.parse(aHead, aOtherData);
        // Cleared first, so a failed result leaves no settings over from an earlier reply.
        mWifiApSet = null;
        mResult = mBuff.getInt();
        if (mResult == 0) {
            mWifiApSet = new SystemParameter.ApSettings();
            mWifiApSet.parse(mBuff);
        }
        LogUtils.d(true, this.toString());
    }

    public SystemParameter.ApSettings getApSettings() {
        return mWifiApSet;
    }

    @Override
    public String toString() {
        return super.toString() + "mResult=" + mResult;
    }

}
