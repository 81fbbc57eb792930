/*
 * Builds the UDP discovery and IP-setting command packets, and keeps the raw reply body. idPing
 * sends a search with no body. ping with type 0 sends a set-IP with no body; any other type
 * appends four fixed 20-byte fields. The private packagePacket sizes the buffer, writes the
 * header, and then appends the body.
 */
package com.evdavel.zsight.net.datapacket;

import android.text.TextUtils;

import com.evdavel.zsight.net.data.DataUtils;
import com.evdavel.zsight.net.data.Header;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class UDPDataPacket extends BaseDataPacket {
    private static final short CMD_UDP_SET_IP = (short) -28671;
    private static final short CMD_UDP_SEARCH = (short) -28592;

    public UDPDataPacket() {
        super(0);
    }

    public void idPing() {
        packagePacket(CMD_UDP_SEARCH, (byte) 0, null);
    }

    public void ping(int type, String ipAddress, String gateway, String mask, String mac) {
        // Type 0 sends only the command and option byte, and the four strings are ignored.
        if (type == 0) {
            packagePacket(CMD_UDP_SET_IP, (byte) type, null);
        } else {
            // ip, gateway, mask, mac: 20 bytes each
            int length = 4 * 20;
            ByteBuffer byteBuff = ByteBuffer.allocate(length);
            byteBuff.order(ByteOrder.LITTLE_ENDIAN);
            String[] datas = new String[]{
                    ipAddress, gateway, mask, mac
            };
            for (String data : datas) {
                // Null or empty fields become 20 zero bytes, so every field keeps its fixed offset
                // in the 80-byte body.
                if (TextUtils.isEmpty(data)) {
                    for (int index = 0; index < 20; index++) {
                        byteBuff.put((byte) 0);
                    }
                } else  {
                    byteBuff.put(DataUtils.stringToBytes(data, 20));
                }
            }
            packagePacket(CMD_UDP_SET_IP, (byte) type, byteBuff.array());
        }
    }

    private void packagePacket(short nCmdID, byte nCmdopt, byte[] nData) {
        int nContentLen = 0;
        switch (nCmdID) {
            case CMD_UDP_SET_IP:
                if (nData != null) {
                    nContentLen = nData.length;
                }
                break;
            case CMD_UDP_SEARCH:
                break;
            // Unknown commands return before the buffer is touched, so nothing is built.
            default:
                return;
        }

        // The buffer holds the content plus 12 more bytes; the search command always has a content
        // length of 0.
        reSetBuffer(nContentLen + 12);
        setHeader(nContentLen, nCmdopt, (byte) 0x00, nCmdID);
        packagePacket();
        if (nData != null) {
            putContentData(nData);
        }
    }

    @Override
    public void parse(Header header, byte[] datas) {
        super.parse(header, datas);
        // The reply body is kept unparsed for callers to read from mOtherData.
        mOtherData = datas;
    }
}
