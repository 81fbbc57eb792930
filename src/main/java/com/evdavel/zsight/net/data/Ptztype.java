/*
 * Holds one PTZ control packet (channel, command, two parameters and a check byte) and packs it
 * into an 8-byte little-endian array.
 */
package com.evdavel.zsight.net.data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**@brief The Ptztype struct*/
public class Ptztype {
	public final static int LENGTH = 8;
	public final static short PtzCmd = (short) 0xA300;
	public final static byte Ptz_Head = (byte) 0xFF;
	public byte ch;
    public byte cmd;
    public byte para0;
    public byte para1;
    public  byte chk;			// special flag,用来检验该给包是否为PTZ控制
    public byte[] reserved;
    public int echocmd = -1;
    public class ControlArgData {
    	public int arg1;
    	public int arg2;
    	public int arg3;
    	public int arg4;
    }
    
	/**
	 * Command codes are ints, but every value here is below 128, so (byte) CMD_x keeps its value
	 * when stored in cmd.
	 */
	public static final int CMD_STOP = 0;
	public static final int CMD_LEFT = 1;
	public static final int CMD_RIGHT = 2;
	public static final int CMD_UP = 3;
	public static final int CMD_DOWN = 4;
	public static final int CMD_CRIUSE = 54;
	public static final int CMD_AUTOSCAN = 19;
	public static final int CMD_SETPRESET = 53;
	public static final int CMD_AUTOSCANSPEED = 63;

	
	public static final int CMD_FOCUSFAR = 35;
	public static final int CMD_FOCUSNAER = 36;
	public static final int CMD_IRISOPEN = 37;
	public static final int CMD_IRISCLOSE = 38;
	public static final int CMD_ZOOMTELE = 39;
	public static final int CMD_ZOOMWIDE = 40;
	public static final int CMD_CALLPRESET = 21;
	public static final int CMD_SET_CRIUSE_P = 50;
	public static final int CMD_CALL_CRIUSE = 18;
	public static final int CMD_KINDSCAN_START = 58;
	public static final int CMD_KINDSCAN_END = 59;
	public static final int CMD_CALL_KINDSCAN = 22;
	public static final int CMD_CLR_SCAN_LINE = 61;
	public static final int CMD_CLRCRIUES_LINE = 60;
	public static final int CMD_STOPSCAN = 56;
	public static final int CMD_CLRPRESET = 55;
	public static final int CMD_SET_DWELLTIME = 57;
	public static final int CMD_CLR_KINDSCAN = 62;
	public static final int CMD_V_SCAN = 68;
	public static final int CMD_SET_RESET = 67;
	/** 预置位联动设置 */
	 
	public static final int CMD_SET_PRESET = 64;
	public static final int CMD_CAL_PRESET = 65;
	public static final int CMD_DEL_PRESET = 69;
	public static final int CMD_GET_PRESET = 66;
	
	public Ptztype() {

		// chk is the low 8 bits of ch+cmd+para0+para1. It is taken here while all four still hold
		// their default 0, so chk starts as 0, and nothing later recomputes it.
		chk = (byte) (ch + cmd + para0 + para1);
	}
	
	/**
	 * Only ch, cmd, para0, para1 and chk are written. The last three of the 8 bytes stay zero from
	 * allocate, and neither reserved nor echocmd is packed.
	 */
	public byte[] toArray(){
		ByteBuffer aBuffer = ByteBuffer.allocate(Ptztype.LENGTH);
	    aBuffer.order(ByteOrder.LITTLE_ENDIAN);
	    aBuffer.put(this.ch);
	    aBuffer.put(this.cmd);
	    aBuffer.put(this.para0);
	    aBuffer.put(this.para1);
	    aBuffer.put(this.chk);
	    
	    return aBuffer.array();
	}
}
