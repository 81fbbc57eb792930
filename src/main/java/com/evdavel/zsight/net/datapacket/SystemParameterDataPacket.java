/*
 * Builds and parses the device's system-parameter packets, which carry one large byte block. A GET
 * request (preDownloadSystemData) asks for the block, and parsePacket or parse stores the reply in
 * mData. The typed getters then copy fixed regions out of mData. The setters (setVideoRecord,
 * setPassword, setWIFIStatue) edit mData in place and resend the whole block as a SET packet.
 * Because the SET path needs the block first, a GET reply must be parsed before any setter is
 * called. backCode holds -2 until a SET reply supplies the device's result int.
 */
package com.evdavel.zsight.net.datapacket;

import com.evdavel.zsight.net.data.CameraMD;
import com.evdavel.zsight.net.data.CameraParameter;
import com.evdavel.zsight.net.data.DataUtils;
import com.evdavel.zsight.net.data.GroupRecordTask;
import com.evdavel.zsight.net.data.Header;
import com.evdavel.zsight.net.data.SystemParameter;
import com.evdavel.zsight.utils.LogUtils;

/**
 * <p/>
 * Description：系统参数数据包
 */
public class SystemParameterDataPacket extends BaseDataPacket {
    public static final int SAVE_PASS_TYPE = 8;
    public static final int MD_RECORD_TYPE = 10;
    public static final int TIMER_RECORD_TYPE = 9;
    private static final int MD_POSITION = 11392;
    private static final int GET_CAMERAPARAMETER_TYPE = 11;
    private static final int GET_RECORD_TYPE = 12;
    private static final int GET_CAMERAMD_TYPE = 14;
    public static final int GET_RECORD_DELAY_TYPE = 15;
    public static final int GET_RECORD_OUTMODE_TYPE = 16;
    private static final int PASSWD_POSITION = 21320;
    private static final int DEVICE_WIFI_POSTINO = 536;
    private static final int RECORD_POSITION = 27248;
    private static final short CMD_GET_SYSTEM_DATA = (short) -28416;
    private static final short CMD_SET_SYSTEM_DATA = (short) -24320;
    /**
     * Set by setVideoRecord(int, RecordData) and written into the block by setDelayTime only for
     * motion-detection records.
     */
    private byte delay = -1;//录像延时 delay time
    /**
     * Whole system block from the last GET reply, or the array handed to setWIFIStatue; null until
     * then, or when the reply length was invalid.
     */
    private byte[] mData;
    private SystemParameter system = new SystemParameter();
    /**
     * -2 means no SET reply has been parsed since the last send or parse.
     */
    private int backCode = -2;

    /**
     * Empty outgoing packet; the request methods size the buffer themselves.
     */
    public SystemParameterDataPacket() {
        super(0);
    }

    public SystemParameterDataPacket(byte[] recvData) {
        super(recvData);
    }

    public boolean isNeedDownloadSystemData() {
        return true;
    }

    public void preDownloadSystemData() {
        // A GET carries no body, so the buffer is reset to zero content before the header is
        // written.
        reSetBuffer(0);
        setHeader(CMD_GET_SYSTEM_DATA);
        packagePacket();
    }

    /**
     * Stores the delay first because setData reads the field when flag is MD_RECORD_TYPE.
     */
    public void setVideoRecord(int flag, RecordData recordData) {
        delay = recordData.delay;
        setParameter(flag, recordData.getByte(), recordData.channel, recordData.week, recordData.isEnable);
    }

    public void setPassword(String passwd) {
        // Null or passwords over 16 characters are ignored silently, and no packet is built.
        if (passwd == null || (passwd.length() > 16)) {
            return;
        }
        setParameter(SAVE_PASS_TYPE, DataUtils.zmdEnCrypt(passwd), 0, (byte) 0x00, false);
    }

    /**
     * Order matters: the block is patched first, then the buffer is sized to the full block, the
     * header and packet prefix are written, and the patched block is appended as the body. Throws
     * NullPointerException when no block has been downloaded.
     */
    private void setParameter(int flag, byte[] changeinfo, int channel, byte week, boolean isEnable) {
        if (mData == null) {
            throw new NullPointerException("Must download system parameter data before!!!");
        }
        setData(flag, channel, mData, changeinfo, week, isEnable);
        reSetBuffer(mData.length);
        setHeader(mData.length, CMD_SET_SYSTEM_DATA);
        packagePacket();
        putByte(mData, mData.length);
        backCode = -2;
    }

    private void setData(int flag, int channel, byte[] allData, byte[] changeinfo, byte week, boolean isEnable) {
        switch (flag) {
            case SAVE_PASS_TYPE://密码
                // The user table holds 16 slots of 40 bytes; each slot has a 16-byte encoded name
                // followed by a 16-byte password field.
                int position = PASSWD_POSITION;
                for (int i = 0; i < 16; i++) {
                    if (allData[position + i * 40] == 0x00) {// 空用户
                        continue;
                    }
                    byte[] adminzip = new byte[16];
                    System.arraycopy(allData, position + i * 40, adminzip, 0, adminzip.length);
                    // A 5-character name must end with a zero at byte 5; any other slot cannot
                    // match the encoded "admin".
                    if (adminzip[5] != 0x00) {// 用户名不是5位
                        continue;
                    }
                    byte[] admincomparaData = DataUtils.zmdEnCrypt("admin");
                    boolean isEqual = true;
                    for (int j = 0; j < 5; j++) {
                        if (adminzip[j] != admincomparaData[j]) {
                            isEqual = false;
                            break;
                        }
                    }
                    if (isEqual) {
                        // Example: a match in slot 2 writes the password at 21320 + 80 + 16 =
                        // 21416 and zero-fills the rest of the 16 bytes.
                        position = PASSWD_POSITION + i * 40 + 16;
                        int addnumber = 0;
                        for (int j = 0; j < changeinfo.length; j++) {
                            allData[position + j] = changeinfo[j];
                            addnumber++;
                        }
                        int differ = 16 - addnumber;
                        position = PASSWD_POSITION + i * 40 + 16 + addnumber;
                        for (int j = 0; j < differ; j++) {
                            allData[position + j] = 0x00;
                        }
                        // The slot bit is passed on as the channel mask; if no slot matches,
                        // channel stays 0 and that 0 is still written at the password marker.
                        channel = 1 << i;
                        break;
                    }
                }
                break;
            case TIMER_RECORD_TYPE://定时录像
            case MD_RECORD_TYPE://移动侦测录像
                setVideoRecord(flag, channel, allData, changeinfo, week, isEnable);
                break;
            default:
                break;
        }
        // After the data itself is written, the 4-byte markers for the flag are written.
        setDataForChangeinfo(flag, channel, allData);
    }

    private void setDataForChangeinfo(int flag, int channel, byte[] allData) {
        int position = -1;
        switch (flag) {
            case MD_RECORD_TYPE:// 移动侦测录像
                // Motion detection writes the channel mask at 21184, 1 at 1244 and at 1552, then
                // the mask again at 44848 below.
                position = 21184;
                setChangeinfo(channel, position, allData);
                position = 1244;
                setChangeinfo(1, position, allData);
                position = 1552;
                setChangeinfo(1, position, allData);

                position = 44848;
                break;
            case TIMER_RECORD_TYPE://定时录像
                position = 44848;
                break;
            case SAVE_PASS_TYPE://密码
                position = 21960;
                break;
            default:
                break;
        }

        setChangeinfo(channel, position, allData);
    }

    /**
     * Does nothing when position or channel is -1. Otherwise it writes the four bytes of
     * DataUtils.int2Byte(channel) into allData in reverse order.
     */
    private void setChangeinfo(int channel, int position, byte allData[]) {
        if (position == -1 || channel == -1) {
            return;
        }
        byte[] changifo = DataUtils.int2Byte(channel);
        for (int j = 0; j < 4; j++) {
            allData[position + j] = changifo[3 - j];
        }
    }

    private byte[] readSystemData() {
        int len = getDataLen();
        // Returns null for a negative length or for more bytes than remain, so a short reply
        // leaves mData null instead of throwing.
        if (len < 0 || len > mBuff.remaining()) {
            return null;
        }
        byte[] data = new byte[len];
        mBuff.get(data);
        return data;
    }

    @Override
    public void parsePacket() {
        super.parsePacket();
        LogUtils.d(true, toString());
        short cmd = getCmd();
        // Reset before dispatch so a GET reply never leaves an old SET result behind.
        backCode = -2;
        switch (cmd) {
            case CMD_GET_SYSTEM_DATA:
                mData = readSystemData();
                break;
            case CMD_SET_SYSTEM_DATA:
                // A SET reply's body starts with the device's result int, which getBackCode
                // exposes.
                backCode = mBuff.getInt();
                LogUtils.e(true, " backCode = " + backCode);
                break;
            default:
                break;
        }
    }

    @Override
    public String toString() {
        return super.toString();
    }

    /**
     * Each set bit i (0-15) of channel selects an 1100-byte channel record. Each set bit j (0-6)
     * of week selects a 136-byte day entry inside it. Motion detection writes 32 bytes further in.
     * Example: channel bit 1, week bit 2, motion: 27248 + 1100 + 272 + 32 = 28652.
     */
    private void setVideoRecord(int flag, int channel, byte[] allData, byte[] changeinfo, byte week, boolean isEnable) {
        if (MD_RECORD_TYPE == flag) {
            // Only delay index 0 is written, so every channel shares the delay at byte 697.
            setDelayTime(0, allData);
        }
        for (int i = 0; i < 16; i++) {
            int temp = 1 << i;
            int result = temp & channel;
            if (result != 0) {
                for (int j = 0; j < 7; j++) {
                    int temp1 = 1 << j;
                    if ((temp1 & week) != 0) {
                        int position = i * 1100 + j * 136;
                        if (MD_RECORD_TYPE == flag) {
                            position += 32;
                        }
                        for (int t = 0; t < changeinfo.length; t++) {
                            allData[RECORD_POSITION + position + t] = changeinfo[t];
                        }
                    }
                }
                if (MD_RECORD_TYPE == flag) {
                    byte noflag[] = null;
                    // Each channel has a 612-byte motion record. For i = 0, 1 is written at
                    // MD_POSITION + 592, and the enable value (32 or 0) at + 608. That is the
                    // offset getDelayOutMode reads as the output mode.
                    int position = (i + 1) * 612 - 20;
                    noflag = DataUtils.intToByte(1);
                    for (int j = 0; j < 4; j++) {
                        allData[MD_POSITION + position + j] = noflag[3 - j];
                    }
                    position += 16;
                    if (isEnable) {
                        noflag = DataUtils.intToByte(32);
                    } else {
                        noflag = DataUtils.intToByte(0);
                    }
                    for (int j = 0; j < 4; j++) {
                        allData[MD_POSITION + position + j] = noflag[3 - j];
                    }
                }
            }
        }
    }

    private void setDelayTime(int index, byte[] allData) {
        int position = 697;

        allData[position + index * 36] = delay;
    }

    public CameraParameter getCameraParameter() {
        int channel = -1;
        // The channel is ignored for this type; the result is null if the block is missing or
        // shorter than 668 + 576 bytes.
        byte[] data = getParameter(GET_CAMERAPARAMETER_TYPE, channel);
        return system.getCameraParameter(data);
    }

    public GroupRecordTask getGroupRecordTask() {
        int channel = -1;
        // Copies 16 * 11 * 100 = 17600 bytes from RECORD_POSITION, or null if the block is too
        // short.
        byte[] data = getParameter(GET_RECORD_TYPE, channel);
        return system.getGroupRecordTask(data);
    }

    public CameraMD getCameraMD() {
        int channel = -1;
        // Copies 16 * 2 * 306 = 9792 bytes from MD_POSITION, or null if the block is too short.
        byte[] data = getParameter(GET_CAMERAMD_TYPE, channel);
        return system.getCameraMD(data);

    }

    public byte getWIFIStatue() {
        byte[] wifiData = new byte[28];
        // Throws if no block is held; only byte 536 is returned.
        System.arraycopy(mData, DEVICE_WIFI_POSTINO, wifiData, 0, wifiData.length);
        return wifiData[0];
    }

    public byte[] getData() {
        return mData;
    }

    public void setWIFIStatue(byte[] data, boolean isOpend) {
        // Adopts the caller's array as the block and sends it as a SET in the same way as
        // setParameter, so it also serves when no GET reply was parsed.
        this.mData = data;
        if (isOpend) {
            mData[DEVICE_WIFI_POSTINO] = 0x01;
        } else {
            mData[DEVICE_WIFI_POSTINO] = 0x00;
        }
        mData[537] = 0x01;
        mData[637] = 0x04;
        reSetBuffer(mData.length);
        setHeader(mData.length, CMD_SET_SYSTEM_DATA);
        packagePacket();
        putByte(mData, mData.length);
        backCode = -2;
    }

    /**
     * Returns -1 when the region is unavailable; otherwise it reads an int from the first four
     * bytes. For the delay type, only byte 0 is filled.
     */
    public int getInt(int type, int channel) {
        byte[] data = getParameter(type, channel);
        int result = -1;
        if (data == null) {
            return result;
        }
        result = DataUtils.bytesToInt(data, 0);
        return result;
    }

    private byte[] getParameter(int type, int channel) {
        return getData(type, mData, channel);
    }

    private byte[] getData(int type, byte[] allData, int channel) {
        byte[] data = null;
        int position = -1;
        switch (type) {
            case GET_CAMERAPARAMETER_TYPE:
                data = new byte[96 * 6];
                position = 668;
                break;
            case GET_RECORD_TYPE:
                data = new byte[16 * 11 * 100];
                position = RECORD_POSITION;
                break;
            case GET_CAMERAMD_TYPE:
                data = new byte[16 * 2 * 306];
                position = MD_POSITION;
                break;
            case GET_RECORD_DELAY_TYPE:
            case GET_RECORD_OUTMODE_TYPE:
                data = getDelayOutMode(type, allData, channel);
                return data;
            default:
                break;
        }
        // Types that fall through to the default branch return null without copying.
        if (position > 0 && data != null) {
            if (allData == null || allData.length - position < data.length) {
                return null;
            }
            System.arraycopy(allData, position, data, 0, data.length);
        }
        return data;
    }

    private byte[] getDelayOutMode(int type, byte[] allData, int channel) {
        byte[] data = null;
        // Only the lowest set bit of channel is used; with a mask of 0, the result is null.
        for (int i = 0; i < 16; i++) {
            int temp = 1 << i;
            int result = temp & channel;
            if (result == 0) {
                continue;
            }
            data = new byte[4];
            if (type == GET_RECORD_DELAY_TYPE) {
                // The delay is read from byte 697 for every channel, matching setDelayTime.
                int position = 697;
                if (allData == null || allData.length <= position) {
                    return null;
                }
                data[0] = allData[position];
            } else if (type == GET_RECORD_OUTMODE_TYPE) {
                int position = MD_POSITION;
                // Example: channel 0 reads the four bytes at MD_POSITION + 608, where
                // setVideoRecord writes the enable value.
                int index = (i + 1) * 612 - 4;
                if (allData == null || allData.length - position - index < data.length) {
                    return null;
                }
                for (int j = 0; j < data.length; j++) {
                    data[j] = allData[position + index + j];
                }
            }
            break;
        }
        return data;
    }

    @Override
    public void parse(Header header, byte[] datas) {
        super.parse(header, datas);
        LogUtils.d(true, toString());
        short cmd = getCmd();
        backCode = -2;
        switch (cmd) {
            case CMD_GET_SYSTEM_DATA:
                mData = readSystemData();
                break;
            case CMD_SET_SYSTEM_DATA:
                backCode = mBuff.getInt();
                LogUtils.e(true, " backCode = " + backCode);
                break;
            default:
                break;
        }

    }

    @Override
    public int getBackCode() {
        return backCode;
    }
}
