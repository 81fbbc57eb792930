/*
 * Holds the 3G/wireless network settings block and converts it to and from little-endian bytes.
 * Parse fills a new instance from an array at a given offset, and toArray writes the fields back
 * in the same order, so the two must change together. The byte order differs from the declaration
 * order: g3card sits between ctlpwd and phonenum, and g3TypeSelCtl follows phonenum.
 */
package com.evdavel.zsight.net.data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

//3G配置
public class G3GConfig {
	public byte g3modenable;		//优先选择网络:0 无线,1 3G模块
	public byte g3conmethd;			//断开后连接方式:0 无线优先,不重连,1 断开后即连接, 2 断开后无线优先,3 断开后即连接
	public byte[] simcard = new byte[16];			//SIM Card NO
	public byte[] ctlpwd = new byte[16];		//CTL/PUK
	public byte[] phonenum = new byte[16];			//Receipt Tel
	public byte g3card;				//g3模块型号
	public byte g3TypeSelCtl;
	public byte[] reserved = new byte[4];				//补齐4字节
	public int changeinfo;
	
	public static final int LENGTH_SIMCARD = 16;			//SIM Card No Length
	public static final int LENGTH_CTLPWD = 16;				//CTL/PUK Length
	public static final int LENGTH_PHONENUM = 16;			//Receipt Tel Length
	public static final int LENGTH_RESERVED = 2;
	
	/** 长度 */
	public static final int LENGTH = 58;
	
	/**
	 * Byte codes for the g3card field; 0 means no module and 0xff covers any other model.
	 */
	public static final class G3CARDNAME {

		public static final byte NOCARD = 0;
		public static final byte HWEC169C = 1;
		public static final byte HWEC1261C = 2;
		public static final byte ZTMC8630C = 3;

		public static final byte HWE180W = 4;
		public static final byte HWE1750W = 5;
		public static final byte HWET128T = 6;
		public static final byte ZTMU350T = 7;
		public static final byte DL130WF = 8;
		public static final byte HWE1823 = 9;
		public static final byte QUALCOMM1006W = 10;
		public static final byte ZTMU351T = 11;
		public static final byte HWK4505 = 12;
		public static final byte OTHERS = (byte) 0xff;

	}
	
	/**
	 * Returns a new object and leaves this one untouched. It consumes 60 bytes from offset
	 * (1+1+16+16+1+16+1+4+4), so mData must hold offset+60 bytes or arraycopy throws.
	 */
	public G3GConfig Parse(byte[] mData, int offset){
		G3GConfig res = new G3GConfig();

		int startPos = offset;
		res.g3modenable = mData[startPos ++];
		res.g3conmethd = mData[startPos ++];
		System.arraycopy(mData, startPos, res.simcard, 0, LENGTH_SIMCARD);
		startPos += LENGTH_SIMCARD;
		System.arraycopy(mData, startPos, res.ctlpwd, 0, LENGTH_CTLPWD);
		startPos += LENGTH_CTLPWD;
		res.g3card = mData[startPos ++];
		System.arraycopy(mData, startPos, res.phonenum, 0, LENGTH_PHONENUM);
		startPos += LENGTH_PHONENUM;
		res.g3TypeSelCtl = mData[startPos ++];
		System.arraycopy(mData, startPos, res.reserved, 0, 4);
		startPos += 4;
		
		byte[] buf = new byte[4];
		System.arraycopy(mData, startPos, buf, 0, 4);
		startPos += 4;
		res.changeinfo = DataUtils.byteToIntLittleEndian(buf);

		return res;
	}
	
	public byte[] toArray(){
		// The size comes from the current arrays. With the default 16-byte arrays and the 4-byte
		// reserved array it is 2+16+16+1+16+1+4+4 = 60 bytes, so the arrays must keep those
		// lengths to match what Parse reads.
		ByteBuffer byteBuffer = ByteBuffer.allocate(2 + simcard.length + ctlpwd.length + 1 + phonenum.length + 1 + reserved.length + 4);
		// 采用小端序
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		byteBuffer.put(g3modenable);
		byteBuffer.put(g3conmethd);
		byteBuffer.put(simcard);
		byteBuffer.put(ctlpwd);
		byteBuffer.put(g3card);
		byteBuffer.put(phonenum);
		byteBuffer.put(g3TypeSelCtl);
		byteBuffer.put(reserved);
		byteBuffer.putInt(changeinfo);
		return byteBuffer.array();
	}
}
