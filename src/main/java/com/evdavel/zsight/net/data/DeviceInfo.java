/*
 * Holds one device's description, decoded from a fixed 244-byte little-endian record, along with
 * app-side state such as owner and sharing ids, alarm settings and how the device was last
 * reached. parse(byte[], ...) checks the slice bounds, copies the slice into a little-endian
 * buffer and passes it to parse(ByteBuffer, int). That method reads the fields in a fixed order
 * and, however it exits, derives picPath and alias from deviceID. The last connection type and a
 * network-changed flag are kept as separate byte fields and also packed into mCache. CheckChange,
 * IsValidateIP, LanIP and UPNPIP update both forms, and ParseCache rebuilds the bytes from mCache.
 */
package com.evdavel.zsight.net.data;

import android.text.TextUtils;

import com.evdavel.zsight.utils.LogUtils;
import com.evdavel.zsight.utils.Utils;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DeviceInfo implements Serializable {

    private static final long serialVersionUID = 0l;

    /**
     * 设备类型
     */
    private static final String IPC_CMOS_VGA_TYPE = "",
            IPC_CMOS_720P_TYPE = "",
            IPC_CMOS_1080P_TYPE = "",
            IPC_CCD_TYPE = "",
            DVR_TYPE = "",
            NVR_TYPE = "";

    /**
     * deviceInfo数组长度
     */
    public static final int LENGTH = 244;
    /**
     * 类型在数组中的长度
     */
    public static final int TYPE_INFO_LENGTH = 8;
    /**
     * 其他信息的长度
     */
    public static final int DEV_INFO_LENGTH = 140;
    /**
     * IPADDR长度
     */
    public static final int IPADDR_LENGTH = 80;
    /**
     * ID_LENGTH
     */
    public static final int ID_LENGTH = 16;

    /**
     * Values of DeviceType, taken from bits 16 to 23 of the record's first int; getDeviceType and
     * getNetDeviceType switch on them.
     */
    public static final int IPC_CMOS_VGA = 0;
    public static final int IPC_CMOS_720P = 1;
    public static final int IPC_CMOS_1080P = 2;
    public static final int IPC_CCD = 3;
    public static final int DVR = 4;
    public static final int NVR = 5;

    public static final int COSTDOWN_DVR = 7;

    /**
     * Values for mNetIsChange and mLastConnectType; a new instance starts with CONNECTFAILED as
     * its type and DELIVER (1) as its changed flag.
     */
    public static final int DELIVER = 1;
    public static final int CONNECTFAILED = 10;

    /**
     * 连接类型
     */
    public static final int P2P = 0;
    /**
     * Connection types stored in mLastConnectType by IsValidateIP, LanIP and UPNPIP, together with
     * P2P (0) above.
     */
    public static final int UPNP = 2;
    public static final int LAN = 3;

    // ///////////////////////////////////////////////////
    public int chNum = -1;
    /**
     * Stays -1 until parse reads a record; NetToDeviceType also sets it.
     */
    public int DeviceType = -1;
    /**
     * 设备名称
     */
    public String DeviceName;
    /**
     * 设备序列号
     */
    public String SerialNumber;
    /**
     * 硬件版本
     */
    public String HardWareVersion;
    /**
     * 软件版本
     */
    public String SoftWareVersion;

    /**
     * 视频流数量
     */
    public int VideoNum = -1;
    /**
     * 音频流数量
     */
    public int AudioNum = -1;
    /**
     * 报警输入数量
     */
    public int AlarmInNum = -1;
    /**
     * 报警输出数量
     */
    public int AlarmOutNum = -1;

    /**
     * 是否支持录像
     */
    public boolean SupportStore;
    /**
     * 是否支持对讲
     */
    public boolean SupportAudioTalk;
    /**
     * 是否支持Wifi
     */
    public boolean SupportWifi;
    /**
     * After parse, holds bit 8 of the record's first int (0 or 1); the byte read at its own offset
     * is overwritten.
     */
    public int resver = -1;
    /**
     * webport
     */
    public int webPort = -1;
    /**
     * videoPort
     */
    public int videoPort = -1;
    /**
     * 手机端port
     */
    public int phonePort = -1;

    // ///////////////////////////////////////////////////
    /**
     * IP地址
     */
    public String ipaddr;
    /**
     * 网关
     */
    public String gateway;
    /**
     * 子网掩码
     */
    public String submask;
    /**
     * 设备地址
     */
    public String mac;
    /**
     * p2p ID
     */
    public String deviceID;

    /**
     * 是否是添加的设备
     */
    public boolean isAdd;

    /**
     * 设备图片路径
     */
    public String picPath;

    /**
     * 设备别名
     */
    public String alias;

    /**
     * 设备在线状态
     */
    public boolean isOnline;

    public boolean isPT;

    public boolean isZoom;

    public String user;
    public String password;
    /**
     * 缓存
     */
    public int mCache = -1;
    public int which = 0;

    public boolean isP2P = false;

    /**
     * 设备扩展功能
     */
    public int DeviceExtendCapacity = 0;

    public int device_on = 0;

    /** 对象是否是拥有者 0 非拥有者，1拥有者 */
    public int mIsOwner = 0;

    /** 所拥有人 */
    public String mOwnerId = "";

    /** 被分享的id */
    public String mShareId = "";

    /** 当前 mOwnerId 分享给 mShareId 的账号 */
    public String mFromMail = "";

    /** 当前 mShareId接受共享的账号 */
    public String mToMail = "";

    /*** 设备系统时间 */
    public String time_zone;

    public int notification;

    public boolean mIsChangeSize = false;

    public String aes_key; // 设备密钥

    public int device_schedule;
    public int notify_when;
    public int notify_schedule;
    public int alarm_interval;
    public long videolostalarm;
    public long device_mdalarm;
    public long device_ioalarm;
    public int alarm_sensitivityl; // 报警灵敏度
    public int alarm_email_switch;
    public String alarm_email; // 报警邮箱
    public long upnpTimeout;

    public int mCPUType = 0;

    /**
     * 网络连接类型
     */
    public int mNetType = -1;

    /**
     * Kept in step with mCache, whose bits 8 to 15 hold the connection type and bits 0 to 7 the
     * changed flag.
     */
    public byte mLastConnectType = CONNECTFAILED;
    public byte mNetIsChange = DELIVER;

    /**
     * Starts as not yet connected with the network changed: mCache = (10 << 8) + 1 = 2561.
     */
    public DeviceInfo() {
        mLastConnectType = CONNECTFAILED;
        mNetIsChange = DELIVER;
        mCache = (mLastConnectType << 8) + mNetIsChange;
    }

    /**
     * 解析设备信息
     */
    public void parse(ByteBuffer buffer, int seek) {
        try {
            // Fields sit at fixed offsets: a 4-byte type, four 32-byte strings, seven single
            // bytes, resver, four shorts, four 20-byte strings and a 16-byte id, 244 bytes in all,
            // which equals LENGTH. The hasRemaining checks only catch an exhausted buffer. A field
            // longer than what remains throws BufferUnderflowException, and the finally block
            // still runs.
            buffer.position(seek);
            if (!buffer.hasRemaining()) {
                return;
            }

            //设备类型
            int deviceType = buffer.getInt();
            DeviceType = (deviceType >> 16) & 0xff;
            mCPUType = (deviceType >> 24) & 0xff;

            if (!buffer.hasRemaining()) {
                return;
            }
            //设备名称
            byte[] buf = new byte[32];
            buffer.get(buf);
            DeviceName = bytesToString(buf);

            if (!buffer.hasRemaining()) {
                return;
            }
            //设备序列号
            buf = new byte[32];
            buffer.get(buf);
            SerialNumber = bytesToString(buf);

            if (!buffer.hasRemaining()) {
                return;
            }
            //硬件版本
            buf = new byte[32];
            buffer.get(buf);
            HardWareVersion = Integer.toString(deviceType);

            if (!buffer.hasRemaining()) {
                return;
            }
            //软件版本
            buf = new byte[32];
            buffer.get(buf);
            SoftWareVersion = bytesToString(buf);

            if (!buffer.hasRemaining()) {
                return;
            }
            // 视频流数量
            VideoNum = buffer.get();

            if (!buffer.hasRemaining()) {
                return;
            }
            //音频流数量
            AudioNum = buffer.get();

            if (!buffer.hasRemaining()) {
                return;
            }
            //报警输入数量
            AlarmInNum = buffer.get();

            if (!buffer.hasRemaining()) {
                return;
            }
            //报警输出数量
            AlarmOutNum = buffer.get();

            if (!buffer.hasRemaining()) {
                return;
            }
            //是否支持对讲
            SupportAudioTalk = (buffer.get()) == 1;

            if (!buffer.hasRemaining()) {
                return;
            }
            //是否支持存储
            SupportStore = (buffer.get()) == 1;

            if (!buffer.hasRemaining()) {
                return;
            }
            //是否支持WIFI
            SupportWifi = (buffer.get()) == 1;

            if (!buffer.hasRemaining()) {
                return;
            }
            //resver
            resver = buffer.get();

            // Bit 8 of the type int replaces the byte just read; a type of -1 (all bits set) gives
            // 0 instead.
            if (deviceType != -1) {
                resver = (deviceType >> 8) & 0x01;
            } else {
                resver = 0;
            }

            if (!buffer.hasRemaining()) {
                return;
            }
            //webPort
            webPort = buffer.getShort() & 0xffff;

            if (!buffer.hasRemaining()) {
                return;
            }
            //videoPort
            videoPort = buffer.getShort() & 0xffff;

            if (!buffer.hasRemaining()) {
                return;
            }
            //phonePort
            phonePort = buffer.getShort() & 0xffff;

            if (!buffer.hasRemaining()) {
                return;
            }
            //reserved
            buffer.getShort();

            if (!buffer.hasRemaining()) {
                return;
            }
            //ip地址
            buf = new byte[20];
            buffer.get(buf);
            ipaddr = bytesToString(buf);

            if (!buffer.hasRemaining()) {
                return;
            }
            //网关gateway
            buf = new byte[20];
            buffer.get(buf);
            gateway = bytesToString(buf);

            if (!buffer.hasRemaining()) {
                return;
            }
            //子网掩码
            buf = new byte[20];
            buffer.get(buf);
            submask = bytesToString(buf);

            if (!buffer.hasRemaining()) {
                return;
            }
            //mac地址
            buf = new byte[20];
            buffer.get(buf);
            mac = bytesToString(buf);

            if (!buffer.hasRemaining()) {
                return;
            }
            //p2pid
            buf = new byte[16];
            buffer.get(buf);
            deviceID = bytesToString(buf);

            if (TextUtils.isEmpty(deviceID)) {
                LogUtils.e("deviceID=" + deviceID);
            }
        } finally {
            // Runs even after an early return or an exception, so alias always mirrors deviceID
            // (possibly null), and picPath is set only for a non-empty id.
            if (!TextUtils.isEmpty(deviceID)) {
                picPath = Utils.DIR_ICON + deviceID + ".png";
            }
            alias = deviceID;
        }
    }

    /**
     * 解析数据
     */
    public void parse(byte[] data, int offSet) {
        parse(data, offSet, LENGTH);
    }

    /**
     * 解析数据
     */
    public void parse(byte[] data, int seek, int len) {

        // Silently ignores a null array, a negative seek or a slice running past the end: with 488
        // bytes and len 244, seek 244 is accepted and 245 rejected.
        if (data == null || seek < 0 || seek > (data.length - len)) {
            return;
        }
        // The fresh buffer sets little-endian order for getInt and getShort. put leaves the
        // position at len, which is why parse is given 0 and repositions there.
        ByteBuffer buffer = ByteBuffer.allocate(len);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(data, seek, len);
        parse(buffer, 0);
    }

    /**
     * 设备类型描述
     */
    public String getDeviceType() {
        // Types outside 0 to 5, such as COSTDOWN_DVR or an unparsed -1, give null, which toString
        // prints as "null".
        switch (DeviceType) {
            case IPC_CMOS_VGA:
                return IPC_CMOS_VGA_TYPE;
            case IPC_CMOS_720P:
                return IPC_CMOS_720P_TYPE;
            case IPC_CMOS_1080P:
                return IPC_CMOS_1080P_TYPE;
            case IPC_CCD:
                return IPC_CCD_TYPE;
            case DVR:
                return DVR_TYPE;
            case NVR:
                return NVR_TYPE;
            default:
                return null;
        }
    }


    public void ParseCache() {
        // Inverse of the packing done elsewhere: e.g. mCache 768 gives a changed flag of 0 and
        // connection type 3 (LAN).
        mNetIsChange = (byte) (mCache & 0xff);

        mLastConnectType = (byte) ((mCache >> 8) & 0xff);
    }

    public void CheckChange(String aIp, int aPort, byte aLastConnectType) {
        // ipaddr must be non-null. A match on address (ignoring case) and video port clears the
        // flag and records aLastConnectType. Otherwise only the flag is set to 1, and the previous
        // type is kept in the repacked cache.
        if (ipaddr.equalsIgnoreCase(aIp) && videoPort == aPort) {
            mNetIsChange = 0;
            mLastConnectType = aLastConnectType;
        } else {
            mNetIsChange = 1;
        }
        mCache = (mLastConnectType << 8) + mNetIsChange;
    }

    public void IsValidateIP() {
        // A false result from Utils.IsValidateIP is treated as P2P and a true one as UPNP. Either
        // way the network is marked unchanged and mCache is repacked, e.g. UPNP gives 512.
        boolean isP2P = !Utils.IsValidateIP(ipaddr, videoPort, 1500);
        if (isP2P) {
            mLastConnectType = P2P;
            LogUtils.d(true, "", "");
        } else {
            mLastConnectType = UPNP;
            LogUtils.d(true, "", "");
        }
        mNetIsChange = 0;
        mCache = (mLastConnectType << 8) + mNetIsChange;
    }

    /**
     * LanIP and UPNPIP set a fixed type and clear the changed flag, which gives mCache 768 and 512
     * respectively.
     */
    public void LanIP() {
        mLastConnectType = LAN;
        mNetIsChange = 0;
        mCache = (mLastConnectType << 8) + mNetIsChange;
    }

    public void UPNPIP() {
        mLastConnectType = UPNP;
        mNetIsChange = 0;
        mCache = (mLastConnectType << 8) + mNetIsChange;
    }

    /**
     * 将byte[]转化为字符串
     */
    private String bytesToString(byte[] aData) {
        // An empty encoding makes DataUtils fall back to UTF-8, and any exception yields an empty
        // string instead of escaping from parse.
        String str = "";
        try {
            str = DataUtils.bytesToString(aData, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }

    @Override
    public String toString() {
        StringBuilder string = new StringBuilder();
        string.append("DeviceType:").append(getDeviceType()).append(";");
        string.append("DeviceName:").append(DeviceName).append(";");
        string.append("SerialNumber:").append(SerialNumber).append(";");
        string.append("HardWareVersion:").append(HardWareVersion).append(";");
        string.append("SoftWareVersion:").append(SoftWareVersion).append(";");
        string.append("VideoNum:").append(VideoNum).append(";");
        string.append("AudioNum:").append(AudioNum).append(";");
        string.append("AlarmInNum:").append(AlarmInNum).append(";");
        string.append("AlarmOutNum:").append(AlarmOutNum).append(";");

        string.append("SupportAudioTalk:").append(SupportAudioTalk).append(";");
        string.append("SupportStore:").append(SupportStore).append(";");
        string.append("SupportWifi:").append(SupportWifi).append(";");

        string.append("webPort:").append(webPort).append(";");
        string.append("videoPort:").append(videoPort).append(";");
        string.append("phonePort:").append(phonePort).append(";");

        string.append("ipaddr:").append(ipaddr).append(";");
        string.append("gateway:").append(gateway).append(";");
        string.append("submask:").append(submask).append(";");
        string.append("mac:").append(mac).append(";");
        string.append("deviceID:").append(deviceID);

        return string.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof DeviceInfo) {
            DeviceInfo nDest = (DeviceInfo) o;
            // Equality depends on deviceID alone, which must be non-null on this instance.
            return deviceID.equals(nDest.deviceID);
        }
        return false;
    }

    public boolean IsMiniIPC() {
        // mCPUType comes from the top byte of the record's type int.
        return 111 == mCPUType;
    }

    public void parsePTZ() {
        try {
            // Bit 9 of DeviceExtendCapacity sets isPT and bit 10 sets isZoom: 0x600 sets both,
            // 0x200 sets only isPT.
            isPT = ((DeviceExtendCapacity >> 9) & 0x1) == 1;
            isZoom = ((DeviceExtendCapacity >> 10) & 0x1) == 1;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * 0:Other 1:NVR 2:DVR
     */
    public int getNetDeviceType() {

        int deviceType = 0;
        // Values below DVR (the IPC types and an unparsed -1) map to 0, DVR maps to 2, and
        // anything above, NVR or COSTDOWN_DVR, maps to 1.
        if (this.DeviceType < DVR) {
            deviceType = 0;
        } else if (this.DeviceType == DVR) {
            deviceType = 2;
        } else {
            deviceType = 1;
        }
        return deviceType;

    }

    /**
     * 0:Other 1:NVR 其他:DVR
     */
    public void NetToDeviceType(int aNetDeviceType) {
        // Not a full inverse of getNetDeviceType. 0 becomes IPC_CMOS_VGA and 1 becomes NVR, so a
        // COSTDOWN_DVR comes back as NVR, and any other value becomes DVR.
        if (aNetDeviceType == 0) {
            this.DeviceType = 0;
        } else if (aNetDeviceType == 1) {
            this.DeviceType = NVR;
        } else {
            this.DeviceType = DVR;
        }
    }

    public static boolean parseIsWiFiConfig(int reserved) {
        // Tests bit 3: e.g. 8 or 9 gives true, 7 gives false.
        return ((reserved >> 3) & 0x1) == 1;
    }
}
