/*
 * Describes a device's system configuration as a set of fixed-size binary records laid out in
 * little-endian order. Each record class fixes its byte size in LENGTH. Where it has a toArray,
 * that method allocates exactly that many zero-filled bytes, writes the fields in wire order and
 * returns the backing array, so a field array of the wrong size shifts or overflows everything
 * after it. Composite records such as AlarmZoneGroupSet, GroupExceptHandle and DefenceScheduleSet
 * append each child's toArray output in array order, and most of them end with a 4-byte changeinfo
 * int. Reading goes through SystemParameter's get methods, which build a new record from bytes and
 * store it in the matching public field, replacing the previous one. Most nested classes are inner
 * classes and need an enclosing SystemParameter instance to be created, while ApSettings and
 * WifiSecurity are static and parse themselves.
 */
package com.evdavel.zsight.net.data;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public final class SystemParameter {

    public static final int LENGTH = 48362;

    public static final int DISPLAY_MAX_NUM = 10;

    public static final int LOGDISPLAYMAX = 12;
    public static final int CHANNEL = 16;
    public static final int ALARMOUTPORTNUM = 8;
    public static final int BACKCODE_OK = 0x00;
    /**
     * As a Java int, 0xFFFFFFFF is -1, so a signed status code read from a buffer matches this
     * constant when its value is -1.
     */
    public static final int BACKCODE_FAILED = 0xFFFFFFFF;
    public static final int MAX_ALARM_ZONE = 16;

    /**
     * These fields hold the current sub-records; the get methods further down replace a field with
     * a freshly built object rather than updating the existing one in place.
     */
    public PTZParameter ptzPara;

    public CameraParameter camera;

    public CameraAnalog analog;

    public NetworkParameter netWork;

    public G3GConfig g3G;

    public CommonParameter commPara;

    public VodevAnalog picVo;

    public CameraSensor sensor;

    public G3GDialConfig dial3G;

    public SystemMainetance sysMainetance;

    public GroupExceptHandle sysExcept;

    public Machine machine;

    public CameraVideoLoss cameraVideoLoss;

    public CameraMD cameraMD;

    public AlarmZoneGroupSet zoneGroup;

    public PELCOCmdCfg pelcoCfg;

    public CameraBlind camerBlind;

    public PictureTimer picTimer;

    public GroupRecordTask recordSchedule;

    public PCDIRConfig pcDir;

    public NetDecoderParameter netdecoder;

    public UserGroupSet users;

    public GroupZonePtzLinkSet ptzLink;

    public VideoOsdInsert osdInsert;

    public VideoDisplaySet displaySet;

    public AlarmOutPort alarmPort;

    public ParameterExtend paraExtend;

    public SystemParameter() {
    }

    /**
     * One output port's state is sent as a single 4-byte little-endian int, so the byte constants
     * STATUS_OFF and STATUS_ON are widened to int on the wire.
     */
    public final class AlarmPort {
        public static final int LENGTH = 4;
        public final static byte STATUS_OFF = 0;
        public final static byte STATUS_ON = 1;
        public int status;

        public AlarmPort() {
        }

        public byte[] toArray() {
            ByteBuffer temp = ByteBuffer.allocate(LENGTH);
            temp.order(ByteOrder.LITTLE_ENDIAN);
            temp.putInt(this.status);
            return temp.array();
        }

    }

    public final class AlarmOutPort {
        /**
         * Eight 4-byte ports plus a 4-byte changeinfo give 8 * 4 + 4 = 36 bytes.
         */
        public static final int LENGTH = AlarmPort.LENGTH * ALARMOUTPORTNUM
                + 0x04;
        public final static int NO_CHANGEINFO = 0x00;
        public final static int CHANGEINFO = 0x01;

        public AlarmPort[] ports;

        public int changeinfo;

        public AlarmOutPort() {
        }

        /**
         * Ports are written in array order and changeinfo comes last. With exactly ALARMOUTPORTNUM
         * entries the buffer fills exactly. More entries overflow the 36-byte buffer, and fewer
         * leave changeinfo earlier with zeros after it.
         */
        public byte[] toArray() {
            ByteBuffer temp = ByteBuffer.allocate(LENGTH);
            temp.order(ByteOrder.LITTLE_ENDIAN);
            for (AlarmPort ap : ports) {
                temp.put(ap.toArray());
            }
            temp.putInt(changeinfo);
            return temp.array();
        }

    }

    public final class VideoOsdInsert {
        /**
         * 1040 bytes is 1024 bytes of 16-byte overlay entries plus four 4-byte changeinfo ints, so
         * the four layer arrays together must hold 64 entries for the changeinfo values to end the
         * record.
         */
        public static final int LENGTH = 1040;

        public OverlaySet[] coverLay1;
        public OverlaySet[] coverLay2;
        public OverlaySet[] coverLay3;
        public OverlaySet[] coverLay4;
        public int changeinfo1;
        public int changeinfo2;
        public int changeinfo3;
        public int changeinfo4;

        /**
         * All four layer arrays are written one after another before any changeinfo, so the four
         * flags sit together at offsets 1024 to 1039 rather than beside their layers.
         */
        public byte[] toArray() {
            ByteBuffer temp = ByteBuffer.allocate(LENGTH);
            temp.order(ByteOrder.LITTLE_ENDIAN);
            for (OverlaySet os : coverLay1) {
                temp.put(os.toArray());
            }
            for (OverlaySet os : coverLay2) {
                temp.put(os.toArray());
            }
            for (OverlaySet os : coverLay3) {
                temp.put(os.toArray());
            }
            for (OverlaySet os : coverLay4) {
                temp.put(os.toArray());
            }
            temp.putInt(changeinfo1);
            temp.putInt(changeinfo2);
            temp.putInt(changeinfo3);
            temp.putInt(changeinfo4);
            return temp.array();
        }

    }

    public final class OverlaySet {
        /**
         * 16 bytes: four 2-byte coordinates, the 1-byte valid flag and 7 reserved bytes (8 + 1 +
         * 7).
         */
        public static final int LENGTH = 0x10;
        public byte overValid;
        public short X;
        public short Y;
        public short width;
        public byte[] reserved;
        public short height;
        public static final int LENGTH_RESERVED = 7;
        public final static byte OVERVALID_ON = 0x01;
        public final static byte OVERVALID_OFF = 0x00;

        /**
         * The wire order is X, Y, width, height, overValid, reserved, which differs from the
         * declaration order. A reserved array longer than LENGTH_RESERVED overflows the buffer,
         * and a shorter one leaves zeros at the end.
         */
        public byte[] toArray() {
            ByteBuffer temp = ByteBuffer.allocate(LENGTH);
            temp.order(ByteOrder.LITTLE_ENDIAN);
            temp.putShort(this.X);
            temp.putShort(this.Y);
            temp.putShort(this.width);
            temp.putShort(this.height);
            temp.put(this.overValid);
            temp.put(this.reserved);
            return temp.array();
        }
    }

    public final class VideoDisplaySet {
        /**
         * 20 bytes: six 1-byte settings, the 2-byte pad0, then three ints (6 + 2 + 12).
         */
        public static final int LENGTH = 0x14;
        public static final byte MODE_SINGLE = 0;
        public static final byte MODE_FOUR = 1;
        public static final byte MODE_NINE = 2;
        public static final byte MODE_16 = 3;
        public static final byte vga_800_600 = 0;
        public static final byte vga_1024_768 = 1;
        public static final byte vga_1280_1024 = 2;
        public static final byte SWITCH_ON = 1;
        public static final byte SWITCH_OFF = 0;
        public static final int LENGTH_PAD = 2;

        public byte alpha;
        public byte VGAMode;
        public byte cruiseInterval;
        public byte alarmCruiseInterval;
        public byte cruiseMode;
        public byte cruiseSwitch;
        public byte[] pad0;
        public int chValid;
        public int fourValid;

        public int changeinfo;
        public static final int NO_CHANGEINFO = 0x00;
        public static final int CHANGEINFO = 0x01;

        public byte[] toArray() {
            ByteBuffer temp = ByteBuffer.allocate(LENGTH);
            temp.order(ByteOrder.LITTLE_ENDIAN);
            temp.put(this.alpha);
            temp.put(this.VGAMode);
            temp.put(this.cruiseInterval);
            temp.put(this.alarmCruiseInterval);
            temp.put(this.cruiseMode);
            temp.put(this.cruiseSwitch);
            // pad0 has to be LENGTH_PAD bytes long so that chValid starts at offset 8 and the
            // three ints fill offsets 8 to 19.
            temp.put(this.pad0);
            temp.putInt(this.chValid);
            temp.putInt(this.fourValid);
            temp.putInt(this.changeinfo);
            return temp.array();
        }
    }

    public final class AlarmZoneGroupSet {
        /**
         * 1316 = 4 * 328 + 4, so the record holds four AlarmZoneSet entries followed by
         * changeinfo.
         */
        public final static int LENGTH = 1316;
        public static final int LENGTH_ALARM = 0x04;

        public final static int NO_CHANGEINFO = 0x00;
        public final static int CHANGEINFO = 0x01;

        public AlarmZoneSet[] alarmZone;

        public int changeinfo;

        public AlarmZoneGroupSet() {
        }

        /**
         * Each zone is serialized through its own toArray and appended in order; with four zones,
         * changeinfo lands at offset 1312.
         */
        public byte[] toArray() {
            ByteBuffer temp = ByteBuffer.allocate(LENGTH);
            temp.order(ByteOrder.LITTLE_ENDIAN);
            for (AlarmZoneSet azs : alarmZone) {
                temp.put(azs.toArray());
            }
            temp.putInt(changeinfo);
            return temp.array();
        }

    }

    public final class AlarmZoneSet {
        /**
         * After the schedule entries come four flag bytes and nine ints (4 + 36 = 40 bytes), so
         * the timeTblSet entries must supply the remaining 288 of the 328 bytes.
         */
        public final static int LENGTH = 328;
        public static final int LENGTH_TIMETBLSET = 0x08;
        public static final int ZONE_DISABLE = 0x00;
        public static final int ZONE_ENABLE = 0x01;
        public static final byte MODE_OFF = 0x00;
        public static final byte MODE_ON = 0x01;

        public AlarmInDateSet[] timeTblSet;

        public byte zoneEnable;
        public byte SDEnable;
        public byte rpCenter;
        public byte emailEnable;
        public int uionChannel;
        public int recEnable;
        public int shotEnable;
        public int outPutPort;
        public int voiceAlarm;
        public int detectTime;
        public int outputTime;
        public int ftp;
        public int mode;

        /**
         * Schedule entries are written first, then the four flag bytes, then the ints from
         * uionChannel through mode. The flags therefore start at offset 288 when the schedule
         * supplies its 288 bytes.
         */
        public byte[] toArray() {
            ByteBuffer temp = ByteBuffer.allocate(LENGTH);
            temp.order(ByteOrder.LITTLE_ENDIAN);
            for (AlarmInDateSet set : timeTblSet) {
                temp.put(set.toArray());
            }
            temp.put(this.zoneEnable);
            temp.put(this.SDEnable);
            temp.put(this.rpCenter);
            temp.put(this.emailEnable);
            temp.putInt(uionChannel);
            temp.putInt(recEnable);
            temp.putInt(shotEnable);
            temp.putInt(outPutPort);
            temp.putInt(voiceAlarm);
            temp.putInt(detectTime);
            temp.putInt(outputTime);
            temp.putInt(ftp);
            temp.putInt(mode);
            return temp.array();
        }

    }

    /**
     * Holds two-dimensional byte tables, one set prefixed pelcoD_ and one pelcoP_, plus
     * changeinfo. It has no toArray, so its 1384-byte layout is not produced by this class.
     */
    public final class PELCOCmdCfg {
        public static final int LENGTH = 1384;
        public static final int LENGTH_CHANGEINFO = 4 * 4;
        public static final int LENGTH_HORIZONTAL = 4;
        public static final int LENGTH_HORIZONTAL_REVER = 16;
        public static final int LENGTH_VERTICAL = 16;
        public static final int LENGTH_VERTICAL_DEFAULT = 9;

        public byte[][] pelcoD_enterMenu;

        public byte[][] pelcoD_pRever1;

        public byte[][] pelcoD_autoScan;

        public byte[][] pelcoD_cruiseOn;

        public byte[][] pelcoD_stopScan;

        public byte[][] pelcoD_default1;

        public byte[][] pelcoD_default2;

        public byte[][] pelcoD_default3;
        public byte[][] pelcoD_runpattern;

        public byte[][] pelcoP_enterMenu;
        public byte[][] pelcoP_pRever1;

        public byte[][] pelcoP_autoScan;

        public byte[][] pelcoP_cruiseOn;

        public byte[][] pelcoP_stopScan;

        public byte[][] pelcoP_default1;

        public byte[][] pelcoP_default2;

        public byte[][] pelcoP_default3;
        public byte[][] pelcoP_runpattern;

        public int changeinfo;
    }

    public final class GroupZonePtzLinkSet {
        /**
         * 16 zones of 128 bytes plus a 4-byte changeinfo: 128 * 16 + 4 = 2052 bytes.
         */
        public final static int LENGTH = FangZonePtzLinkSet.LENGTH
                * MAX_ALARM_ZONE + 4;

        public FangZonePtzLinkSet[] zone;

        public int changeinfo;

        /**
         * Zones are appended in array order and changeinfo follows the last one, so its offset is
         * 128 times the number of zones, which is 2048 for 16 zones.
         */
        public byte[] toArray() {
            ByteBuffer temp = ByteBuffer.allocate(LENGTH);
            temp.order(ByteOrder.LITTLE_ENDIAN);
            for (FangZonePtzLinkSet fzs : zone) {
                temp.put(fzs.toArray());
            }
            temp.putInt(changeinfo);
            return temp.array();
        }
    }

    public final class FangZonePtzLinkSet {
        /**
         * 128 bytes of PTZLinkAction entries and nothing else; unlike its group, this record
         * carries no changeinfo.
         */
        public final static int LENGTH = 128;

        public PTZLinkAction[] channel;

        /**
         * Entries are concatenated in array order. If they total less than 128 bytes, the rest
         * stays zero because ByteBuffer.allocate zero-fills; more than 128 throws
         * BufferOverflowException.
         */
        public byte[] toArray() {
            ByteBuffer temp = ByteBuffer.allocate(LENGTH);
            temp.order(ByteOrder.LITTLE_ENDIAN);
            for (PTZLinkAction chl : channel) {
                temp.put(chl.toArray());
            }
            return temp.array();
        }
    }

    public final class NetDecoderParameter {
        public static final int LENGTH = 1924;
        public DecoderBindParameter decBind;
        public int changeinfo;

        public NetDecoderParameter() {

        }

        public byte[] toArray() {
            ByteBuffer temp = ByteBuffer.allocate(LENGTH);
            temp.order(ByteOrder.LITTLE_ENDIAN);
            temp.putInt(changeinfo);
            return temp.array();
        }
    }

    public final class DecoderBindParameter {
        public static final int LENGTH_REMOTE = 0x20;
        public static final int LENGTH_DEVICE = 0x20;
        public static final int LENGTH_USERNAME = 0x10;
        public static final int LENGTH_PASSWD = 0x10;
        public static final int LENGTH_RESERVED = 0x0E;
        /**
         * Sums the four string fields, the 4-byte port, six 1-byte flags and 14 reserved bytes: 16
         * + 16 + 32 + 32 + 4 + 6 + 14 = 120 bytes.
         */
        public static final int LENGTH = LENGTH_USERNAME + LENGTH_PASSWD + LENGTH_REMOTE
                + LENGTH_DEVICE + 4 + 1 + 1 + 1 + 1 + 1 + 1
                + LENGTH_RESERVED;
        public byte[] deviceAliases;
        public byte[] remoteDomain;

        public byte[] userName;
        public byte[] passwd;
        public int remotePort;
        public byte remoteCh;
        public byte bindCh;
        public byte isEnable;
        public static final byte ENABLE = 0x01;
        public static final byte DISABLE = 0x00;
        public byte isConnectToAlarmServer;
        public static final byte CONNECTED = 0x01;
        public static final byte DISCONNECTED = 0x00;
        public byte forwardIsSuccess;

        public static final byte FORWARD_SUCCESS = 0x01;
        public static final byte FORWARD_FAILD = 0x00;
        public byte devChl;
        public byte[] reserved;

        /**
         * Strings go out in the order deviceAliases, remoteDomain, userName, passwd, not the order
         * summed in LENGTH. There is no padding step here, unlike ApSettings, so each array must
         * already be its full size or every later field shifts.
         */
        public byte[] toArray() {
            ByteBuffer temp = ByteBuffer.allocate(LENGTH);
            temp.order(ByteOrder.LITTLE_ENDIAN);
            temp.put(this.deviceAliases);
            temp.put(this.remoteDomain);
            temp.put(this.userName);
            temp.put(this.passwd);
            temp.putInt(this.remotePort);
            temp.put(this.remoteCh);
            temp.put(this.bindCh);
            temp.put(this.isEnable);
            temp.put(this.isConnectToAlarmServer);
            temp.put(this.forwardIsSuccess);
            temp.put(this.devChl);
            temp.put(this.reserved);
            return temp.array();
        }
    }

    public final class PCDIRConfig {
        public final static int LENGTH_DIR = 96;
        /**
         * Four 96-byte slots (three directories and reserved) plus changeinfo: 96 * 4 + 4 = 388
         * bytes.
         */
        public final static int LENGTH = LENGTH_DIR * 4 + 4;
        public byte[] pcSnapDir;
        public byte[] pcRecDir;
        public byte[] pcdLoadDir;
        public byte[] reserved;

        public int changeinfo;

        /**
         * Each directory array is written raw, so it must already be LENGTH_DIR bytes, zero-padded
         * by the caller, to keep the next field on its 96-byte boundary.
         */
        public byte[] toArray() {
            ByteBuffer temp = ByteBuffer.allocate(LENGTH);
            temp.order(ByteOrder.LITTLE_ENDIAN);
            temp.put(pcSnapDir);
            temp.put(pcRecDir);
            temp.put(pcdLoadDir);
            temp.put(reserved);
            temp.putInt(changeinfo);
            return temp.array();
        }
    }

    public final class PictureTimer {
        public final static int LENGTH = 292;
        public static final int LENGTH_ARRARY = 0x03;

        public AnalogChannel[] picChn;

        public TimeTblSection[] picTmr;

        public AnalogChannel[][] picChnDefault;

        public TimeTblSection[][] picTmrDefault;

        public int changeinfo;
    }

    /**
     * Reads a Machine from the buffer's current position in the same field order Machine.toArray
     * writes, advancing the position by 28 bytes. The int fields are decoded in whatever byte
     * order the caller set on the buffer, so values round-trip with toArray only when that order
     * is little-endian. The result also replaces the machine field.
     */
    public Machine getMachine(ByteBuffer buffer) {
        machine = new Machine();
        machine.machineId = buffer.getInt();
        machine.tvSystem = buffer.get();
        machine.hddOverWrite = buffer.get();
        machine.hddorSD = buffer.get();
        machine.cursorFb = buffer.get();
        machine.outputMode = buffer.get();
        // reserved is allocated fresh at LENGTH_RESERVED (7) bytes so that the bulk get consumes
        // exactly the 7 bytes between outputMode and serialId.
        machine.reserved = new byte[Machine.LENGTH_RESERVED];
        buffer.get(machine.reserved);
        machine.serialId = buffer.getInt();
        machine.chipType = buffer.getInt();
        machine.changeinfo = buffer.getInt();
        return machine;
    }

    /**
     * Null input returns null and leaves recordSchedule untouched. Otherwise the field is replaced
     * by the new object before parse runs, so it holds the new instance even if parsing throws.
     */
    public GroupRecordTask getGroupRecordTask(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        recordSchedule = new GroupRecordTask();
        recordSchedule.parse(bytes);
        return recordSchedule;
    }

    /**
     * Follows the same pattern as getGroupRecordTask: camera is reassigned before parse, and null
     * input returns null without touching the field.
     */
    public CameraParameter getCameraParameter(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        camera = new CameraParameter();
        camera.parse(bytes);
        return camera;
    }

    /**
     * Replaces the whole paraExtend field with a new ParameterExtend whose only populated member
     * is apInfo, so any earlier reserved bytes and changeinfo are dropped. Only the first 72 bytes
     * of the array are read.
     */
    public ApSettings getApSettings(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        paraExtend = new ParameterExtend();
        paraExtend.apInfo = new ApSettings();
        paraExtend.apInfo.parse(bytes);
        return paraExtend.apInfo;
    }

    /**
     * cameraMD is reassigned before parse, as in the other get methods; null input returns null
     * and leaves the field as it was.
     */
    public CameraMD getCameraMD(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        cameraMD = new CameraMD();
        cameraMD.parse(bytes);
        return cameraMD;
    }

    public final class Machine {
        /**
         * 4-byte machineId, five flag bytes, 7 reserved bytes and three ints: 4 + 5 + 7 + 12 = 28
         * bytes.
         */
        public static final int LENGTH = 28;
        public static final int LENGTH_RESERVED = 7;
        public static final int NO_CHANGEINFO = 0x00;
        public static final int CHANGEINFO = 0x01;

        public static final byte PAL = 0x00;
        public static final byte NTSC = 0x01;

        public static final byte OVERWRITE_CLOSE = 0x00;
        public static final byte OVERWRITE_OPEN = 0x01;

        public static final byte VGA = 0x00;
        public static final byte HDMI = 0x01;

        public static final int CHIP_3511 = 0x50000000;
        public static final int CHIP_3515 = 0x52000000;
        public static final int CHIP_3520 = 0x54000000;

        public int machineId;
        public byte tvSystem;
        public byte hddOverWrite;
        public byte hddorSD;
        public byte cursorFb;
        public byte outputMode;
        public byte[] reserved;
        public int serialId;
        public int chipType;
        public int changeinfo;

        /**
         * Mirrors getMachine field for field, so a Machine read from little-endian bytes
         * serializes back to the same 28 bytes as long as reserved still holds 7 bytes.
         */
        public byte[] toArray() {
            ByteBuffer temp = ByteBuffer.allocate(LENGTH);
            temp.order(ByteOrder.LITTLE_ENDIAN);
            temp.putInt(this.machineId);
            temp.put(this.tvSystem);
            temp.put(this.hddOverWrite);
            temp.put(this.hddorSD);
            temp.put(this.cursorFb);
            temp.put(this.outputMode);
            temp.put(this.reserved);
            temp.putInt(this.serialId);
            temp.putInt(this.chipType);
            temp.putInt(this.changeinfo);
            return temp.array();
        }
    }

    public final class UserGroupSet {
        /**
         * 644 = 640 bytes of user entries plus a 4-byte changeinfo.
         */
        public static final int LENGTH = 644;
        public static final int NO_CHANGEINFO = 0x00;
        public static final int CHANGEINFO = 0x01;

        public SingleUserSet[] userSets;

        public int changeinfo;

        /**
         * User entries are appended in array order, and changeinfo follows immediately after the
         * last one.
         */
        public byte[] toArray() {
            ByteBuffer temp = ByteBuffer.allocate(LENGTH);
            temp.order(ByteOrder.LITTLE_ENDIAN);
            for (SingleUserSet sus : userSets) {
                temp.put(sus.toArray());
            }
            temp.putInt(changeinfo);
            return temp.array();
        }
    }

    public final class SystemMainetance {
        /**
         * Eight 1-byte schedule fields plus a 4-byte changeinfo make 12 bytes, with changeinfo
         * starting at offset 8.
         */
        public static final int LENGTH = 12;
        public final static byte MODE_NOT = 0;
        public final static byte MODE_WEEK = 1;
        public final static byte MODE_DAY = 2;
        public static final int NO_CHANGEINFO = 0x00;
        public static final int CHANGEINFO = 0x01;

        public byte mode;

        public byte weekDayValid;
        public byte dayInterval;
        public byte weekHour;
        public byte weekMinute;
        public byte weekSec;

        public byte dateModeHour;
        public byte dateModeMinute;
        public int changeinfo;

        public byte[] toArray() {
            ByteBuffer temp = ByteBuffer.allocate(LENGTH);
            temp.order(ByteOrder.LITTLE_ENDIAN);
            temp.put(mode);
            temp.put(weekDayValid);
            temp.put(dayInterval);
            temp.put(weekHour);
            temp.put(weekMinute);
            temp.put(weekSec);
            temp.put(dateModeHour);
            temp.put(dateModeMinute);
            temp.putInt(changeinfo);
            return temp.array();
        }
    }

    public final class GroupExceptHandle {
        public static final int LENGTH_HANDLE = 0x08;
        /**
         * Eight 8-byte handles plus changeinfo: 8 * 8 + 4 = 68 bytes.
         */
        public static final int LENGTH = ExceptionHandle.LENGTH
                * LENGTH_HANDLE + 4;
        public ExceptionHandle[] exceptHandle;
        public int changeinfo;

        public byte[] toArray() {
            ByteBuffer temp = ByteBuffer.allocate(LENGTH);
            temp.order(ByteOrder.LITTLE_ENDIAN);
            for (ExceptionHandle eph : exceptHandle) {
                temp.put(eph.toArray());
            }
            temp.putInt(changeinfo);
            return temp.array();
        }
    }

    public final class ExceptionHandle {
        /**
         * Two ints per handle. MODE_AUDIO and MODE_VIDEO are distinct bits (0x01 and 0x02), so
         * OR-ing them into alarmMode gives 0x03.
         */
        public static final int LENGTH = 8;
        public static final int MODE_AUDIO = 0x01;
        public static final int MODE_VIDEO = 0x02;
        public final static int ALARM_ON = 0x01;
        public final static int ALARM_OFF = 0x00;
        public int alarmValid;
        public int alarmMode;

        public byte[] toArray() {
            ByteBuffer temp = ByteBuffer.allocate(LENGTH);
            temp.order(ByteOrder.LITTLE_ENDIAN);
            temp.putInt(alarmValid);
            temp.putInt(alarmMode);
            return temp.array();
        }
    }

    public final class G3GDialConfig {
        public static final int LENGTH_DEFAULT = 0x11;
        public static final int LENGTH_RESERVED = 0x10;
        public static final int LENGTH = 72;

        public byte[] g3mandialEnable;

        public byte[] g3CountryCode;

        public byte[] g3UserName;

        public byte[] g3Passwrd;

        public byte[] reserved;

        public int changeinfo;

    }

    public final class VodevAnalog {

        public static final int LENGTH = 36;
        public AnalogChannel SDPic;
        public AnalogChannel HDPic;

        public int changeinfo;

        public VodevAnalog() {

        }
    }

    public final class CameraSensor {
        /**
         * Five 4-byte ints written in declaration order: 5 * 4 = 20 bytes.
         */
        public final static int LENGTH = 4 * 5;
        public final static int COLOR_MODE = 0x01;
        public final static int BLACK_WHITE = 0x02;

        public final static int PICMODE_GENERAL = 0x01;
        public final static int PICMODE_MIRROR_FLIP = 0x02;

        public final static int POWERFREQ_50HZ = 0x01;
        public final static int POWERFREQ_60HZ = 0x02;

        public int colorMode;

        public int picMode;

        public int picFlip;

        public int picMirrorn;

        public int powerFreq;

        public byte[] toArray() {
            ByteBuffer temp = ByteBuffer.allocate(LENGTH);
            temp.order(ByteOrder.LITTLE_ENDIAN);
            temp.putInt(this.colorMode);
            temp.putInt(this.picMode);
            temp.putInt(this.picFlip);
            temp.putInt(this.picMirrorn);
            temp.putInt(this.powerFreq);
            return temp.array();
        }

    }

    /**
     * Static nested, so it can be built without a SystemParameter. 72 bytes = 32 ssid bytes + 4
     * single-byte settings + 36 bytes of WifiSecurity.
     */
    public static final class ApSettings {
        public static final int LENGTH = 0x48;
        public static final int LENGTH_NAME = 0x20;

        public byte[] ssid;

        public byte switchStatus;

        public byte networkMode;

        public byte channelNum;

        public byte reserved;

        public WifiSecurity security;

        public ApSettings() {
        }

        /**
         * Copies by round-tripping through toArray and parse, so the copy gets its own ssid and
         * password arrays. Because toArray forces switchStatus to 1, this also sets
         * info.switchStatus to 1.
         */
        public ApSettings(ApSettings info) {
            this.parse(info.toArray());
        }

        /**
         * An ssid shorter than 32 bytes is zero-padded. One longer than 32 makes the padding loop
         * run zero times, and a later put then overflows the 72-byte buffer with
         * BufferOverflowException.
         */
        public byte[] toArray() {
            ByteBuffer temp = ByteBuffer.allocate(LENGTH);
            temp.order(ByteOrder.LITTLE_ENDIAN);
            int length = 0;
            if (this.ssid != null) {
                length = this.ssid.length;
                temp.put(this.ssid);
            }
            // zero-pad the SSID field to its fixed size
            for (int i = 0; i < LENGTH_NAME - length; i++) {
                temp.put((byte) 0);
            }
            // the access point is always sent as switched on
            if (switchStatus != (byte) 1) {
                // The forced value is written back into the field, so calling toArray changes this
                // object as well as its output.
                switchStatus = (byte) 1;
            }
            temp.put(switchStatus);
            temp.put(networkMode);
            temp.put(channelNum);
            temp.put(reserved);
            temp.put(security.toArray());
            return temp.array();
        }

        /**
         * Copies exactly the first LENGTH (72) bytes into a fresh little-endian buffer, so extra
         * trailing bytes are ignored. An array shorter than 72 makes the copy throw
         * IndexOutOfBoundsException before any field changes.
         */
        public void parse(byte[] array) {
            ByteBuffer temp = ByteBuffer.allocate(LENGTH);
            temp.order(ByteOrder.LITTLE_ENDIAN);
            temp.put(array, 0, LENGTH);
            ((Buffer) temp).position(0);
            this.parse(temp);
        }

        /**
         * Consumes 72 bytes from the buffer's current position: 32 ssid bytes, four single bytes,
         * then 36 for WifiSecurity. Every field is a byte or byte array, so the buffer's byte
         * order has no effect on the result.
         */
        public void parse(ByteBuffer buffer) {
            // ssid keeps the full 32 bytes including trailing zeros, so toArray writes it back
            // unchanged and adds no padding.
            this.ssid = new byte[LENGTH_NAME];
            buffer.get(this.ssid);
            switchStatus = buffer.get();
            networkMode = buffer.get();
            channelNum = buffer.get();
            reserved = buffer.get();
            security = new WifiSecurity();
            security.parse(buffer);
        }

        /**
         * Compares serialized forms, so a 2-byte ssid "ab" equals a parsed 32-byte ssid holding
         * "ab" and 30 zeros; a null other always counts as changed. Because toArray forces
         * switchStatus to 1 on both objects, a difference only in switchStatus is never reported,
         * and both objects are modified by the check.
         */
        public boolean hasChange(ApSettings other) {
            if (other != null) {
                byte[] array = other.toArray();
                byte[] my = this.toArray();
                return !Arrays.equals(array, my);
            }
            return true;
        }
    }

    public static final class WifiSecurity {
        /**
         * Four single-byte settings plus a 32-byte password: 4 + 32 = 36 bytes.
         */
        public static final int LENGTH = 0x24;
        public static final int LENGTH_PASSWORD = 0x20;

        public byte encryMode;

        public byte wepKeyIndex;

        public byte encryKeyFormat;

        public byte wpaEncryKeyMode;

        public byte[] password;

        public WifiSecurity() {
        }

        /**
         * Uses the same padding scheme as ApSettings: a 5-byte password is followed by 27 zeros,
         * and one longer than 32 bytes overflows the 36-byte buffer.
         */
        public byte[] toArray() {
            ByteBuffer temp = ByteBuffer.allocate(LENGTH);
            temp.order(ByteOrder.LITTLE_ENDIAN);

            temp.put(encryMode);
            temp.put(wepKeyIndex);
            temp.put(encryKeyFormat);
            temp.put(wpaEncryKeyMode);
            int length = 0;
            if (this.password != null) {
                length = this.password.length;
                temp.put(this.password);
            }
            // zero-pad the password field to its fixed size
            for (int i = 0; i < LENGTH_PASSWORD - length; i++) {
                temp.put((byte) 0);
            }
            return temp.array();
        }

        /**
         * Reads 36 bytes and leaves the position just past them. ApSettings.parse calls this last,
         * so the buffer ends at the close of the 72-byte record.
         */
        public void parse(ByteBuffer buffer) {
            this.encryMode = buffer.get();
            this.wepKeyIndex = buffer.get();
            this.encryKeyFormat = buffer.get();
            this.wpaEncryKeyMode = buffer.get();
            this.password = new byte[LENGTH_PASSWORD];
            buffer.get(this.password);
        }
    }

    public final class ParameterExtend {
        public static final int LENGTH_RESERVED = 0xB8;
        /**
         * 72 + 184 + 4 = 260 bytes. This class has no toArray, and getApSettings fills only
         * apInfo.
         */
        public final static int LENGTH = ApSettings.LENGTH
                + LENGTH_RESERVED + 4;

        public ApSettings apInfo;

        public byte[] reserved;

        public int changeinfo;

    }

    public final class CommonParameter {
        /**
         * 28 = 8 leading flag bytes + the 4-byte manualRecValid + 7 more flag bytes + 5 reserved
         * bytes + the 4-byte changeinfo.
         */
        public final static int LENGTH = 28;
        public final static int LENGTH_RESERVED = 5;
        public byte idleTime;
        public byte timeInSert;
        public byte timeSyncMode;

        /**
         * date_mode is separate from the dateMode field further down. toArray sends dateMode at
         * offset 0 and date_mode at offset 12.
         */
        public byte date_mode;

        public final static byte DATE_MODE_0 = 0x2D;
        public final static byte DATE_MODE_1 = 0x7C;
        public final static byte DATE_MODE_2 = 0x2F;


        public byte self_start;

        public byte screen_save;
        public byte language;
        public byte diaphaneity;

        public byte timeMode;

        public byte weekDayStart;

        public byte weekDayEnd;

        public byte decodeMode;

        public byte acceptAlarmMsg;
        /**
         * Held as a long but 4 bytes on the wire: toArray keeps only the low 32 bits, so
         * 0x100000001 is sent as 1.
         */
        public long manualRecValid;

        public byte filePacketLen;

        public byte dateMode;
        public byte[] reserved;
        public int changeinfo;
        public final static int NO_CHANGEINFO = 0x00;
        public final static int CHANGEINFO = 0x01;

        public final static byte LANGUAGE_CN = 0x00;
        public final static byte LANGUAGE_EN = 0x01;

        public final static byte DECODEMODE_CIF = 0x00;
        public final static byte DECODEMODE_HD = 0x01;
        public final static byte DECODEMODE_D1 = 0x02;

        public final static byte TIMEMODE_24 = 0x00;
        public final static byte TIMEMODE_12 = 0x01;

        public static final byte DATEMODE_0 = 0x00;

        public static final byte DATEMODE_1 = 0x01;

        public static final byte ACCEPTALARMMSG_NO = 0x00;
        public static final byte ACCEPTALARMMSG_YES = 0x01;

        /**
         * The wire order differs from the declaration order: eight flag bytes starting with
         * dateMode, manualRecValid at offset 8, date_mode through acceptAlarmMsg at offsets 12 to
         * 18, reserved at 19 and changeinfo at 24. reserved must be LENGTH_RESERVED (5) bytes to
         * fill 28 exactly.
         */
        public byte[] toArray() {
            ByteBuffer temp = ByteBuffer.allocate(LENGTH);
            temp.order(ByteOrder.LITTLE_ENDIAN);
            temp.put(this.dateMode);
            temp.put(this.timeMode);
            temp.put(this.filePacketLen);
            temp.put(this.weekDayStart);
            temp.put(this.weekDayEnd);
            temp.put(this.idleTime);
            temp.put(this.timeInSert);
            temp.put(this.timeSyncMode);
            temp.putInt((int) this.manualRecValid);
            temp.put(this.date_mode);
            temp.put(this.self_start);
            temp.put(this.screen_save);
            temp.put(this.language);
            temp.put(this.diaphaneity);
            temp.put(this.decodeMode);
            temp.put(this.acceptAlarmMsg);
            temp.put(this.reserved);
            temp.putInt(this.changeinfo);
            return temp.array();
        }
    }

    public final class DeScheduleGroup {
        public static final int LENGTH_SINGLESLICE = 2;

        /**
         * Two 8-byte slices and no changeinfo: 8 * 2 = 16 bytes.
         */
        public static final int LENGTH = DefenceScheduleSliceSet.LENGTH
                * LENGTH_SINGLESLICE;

        public DefenceScheduleSliceSet[] singleSlice;

        public byte[] toArray() {
            ByteBuffer temp = ByteBuffer.allocate(LENGTH);
            temp.order(ByteOrder.LITTLE_ENDIAN);
            for (DefenceScheduleSliceSet pds : singleSlice) {
                temp.put(pds.toArray());
            }
            return temp.array();
        }
    }

    public final class DefenceScheduleSet {
        public static final int LENGTH_DEFTIME = 8;

        /**
         * Eight 16-byte groups plus changeinfo: 16 * 8 + 4 = 132 bytes.
         */
        public static final int LENGTH = DeScheduleGroup.LENGTH
                * LENGTH_DEFTIME + 4;
        public DeScheduleGroup[] defTime;
        public int changeinfo;

        /**
         * Each group delegates to its two slices, so with 8 groups of 2 slices, changeinfo lands
         * at offset 128.
         */
        public byte[] toArray() {
            ByteBuffer temp = ByteBuffer.allocate(LENGTH);
            temp.order(ByteOrder.LITTLE_ENDIAN);
            for (DeScheduleGroup dgs : defTime) {
                temp.put(dgs.toArray());
            }
            temp.putInt(changeinfo);
            return temp.array();
        }
    }

    public final class DefenceScheduleSliceSet {
        /**
         * Six 1-byte fields and 2 reserved bytes: 8 bytes per slice.
         */
        public static final int LENGTH = 8;
        public static final int LENGTH_RESERVED = 2;

        public byte startHour;
        public byte startMin;
        public byte endHour;
        public byte endMin;
        public byte valid;
        public static final byte TIME_VALID = 0x01;
        public static final byte TIME_INVALID = 0x00;

        public byte defMode;
        public static final byte MODE_REMOVE = 0x00;
        public static final byte MODE_DISPOSE = 0x01;

        public byte[] reserved;

        public byte[] toArray() {
            ByteBuffer temp = ByteBuffer.allocate(LENGTH);
            temp.order(ByteOrder.LITTLE_ENDIAN);
            temp.put(this.startHour);
            temp.put(this.startMin);
            temp.put(this.endHour);
            temp.put(this.endMin);
            temp.put(this.valid);
            temp.put(this.defMode);
            temp.put(this.reserved);
            return temp.array();
        }
    }

    public final class CameraAnalog {
        /**
         * 260 = 256 bytes of AnalogChannel entries plus a 4-byte changeinfo.
         */
        public final static int LENGTH = 260;

        public AnalogChannel channelAnalog[];
        public int changeinfo;

        public CameraAnalog() {

        }

        /**
         * Channel entries are appended in array order, and changeinfo follows the last one, so it
         * lands at offset 256 only when the entries fill 256 bytes.
         */
        public byte[] toArray() {
            ByteBuffer temp = ByteBuffer.allocate(LENGTH);
            temp.order(ByteOrder.LITTLE_ENDIAN);
            for (AnalogChannel cf : channelAnalog) {
                temp.put(cf.toArray());
            }
            temp.putInt(changeinfo);
            return temp.array();
        }
    }

}
