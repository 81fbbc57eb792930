/*
 * Sends access point settings with command 0x9085: a header declaring 72 bytes, followed by
 * ApSettings.toArray, the same record type GetWifiApPacket decodes. The reply's 4-byte result is
 * kept in mResult and returned by getBackCode; it stays -1 until a reply is parsed.
 */
package com.evdavel.zsight.net.datapacket;

import com.evdavel.zsight.net.data.Header;
import com.evdavel.zsight.net.data.SystemParameter;
import com.evdavel.zsight.utils.LogUtils;

public class SetWifiApPacket extends BaseDataPacket {

    public static final short CMD_S_WIFI_AP_CONFIG = (short) 0x9085; /* 设置AP设置 */

    public int mResult = -1;

    public SetWifiApPacket() {
        super(72);
    }

    public SetWifiApPacket(byte[] aHeaderData) {
        super(aHeaderData);
    }

    public void packagePacket(SystemParameter.ApSettings aWifiApSet) {
        setHeader(72, CMD_S_WIFI_AP_CONFIG);
        super.packagePacket();
        // aWifiApSet must not be null.
        mBuff.put(aWifiApSet.toArray());
    }

    @Override
    public void parsePacket() {
        super.parsePacket();
        mResult = mBuff.getInt();
    }

    @Override
    public void parse(Header aHead, byte[] aOtherData) {
        super.parse(aHead, aOtherData);
        mResult = mBuff.getInt();
        LogUtils.d(true, this.toString());
    }

    @Override
    public int getBackCode() {
        return mResult;
    }

    @Override
    public String toString() {
        return super.toString() + "mResult=" + mResult;
    }
}
