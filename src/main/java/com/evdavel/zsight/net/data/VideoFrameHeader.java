package com.evdavel.zsight.net.data;

import com.evdavel.zsight.utils.LogUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * <p>
 * Description: frame header<br>
 * </p>
 */
public class VideoFrameHeader {
	/** length */
	public final static int LEN = 28;
	/** Audio/Video identification */
	public int m_nVHeaderFlag;
	/** frame length */
	public int m_nVFrameLen;
	public byte m_u8Hour;
	public byte m_u8Minute;
	public byte m_u8Sec;
	public byte m_u8Pad0;
	/** last offset */
	public int m_nILastOffset;
	/** video pts */
	public long m_lVPts;
	/** alarm type */
	public int m_nAlarmInfo;
	/** unused */
	public int m_nReserved;

	/**
	 * to parse the frame header
	 * 
	 * @param aHeader
	 * @param aFrameHead
	 */
	public void parseHeader(MediaHeader aHeader, byte[] aFrameHead) {
		if (aFrameHead != null && aFrameHead.length >= LEN) {
			ByteBuffer nBuff = ByteBuffer.allocate(LEN);
			nBuff.order(ByteOrder.LITTLE_ENDIAN);
			nBuff.put(aFrameHead, 0, LEN);
			((Buffer) nBuff).position(0);
			this.m_nVHeaderFlag = aHeader.m_nVHeaderFlag;
			this.m_nVFrameLen = nBuff.getInt() & 0xffffffff;
			this.m_u8Hour = (byte) (nBuff.get() & 0xff);
			this.m_u8Minute = (byte) (nBuff.get() & 0xff);
			this.m_u8Sec = (byte) (nBuff.get() & 0xff);
			this.m_u8Pad0 = (byte) (nBuff.get() & 0xff);
			this.m_nILastOffset = nBuff.getInt() & 0xffffffff;
			this.m_lVPts = nBuff.getLong();
			this.m_nAlarmInfo = nBuff.getInt() & 0xffffffff;
			this.m_nReserved = nBuff.getInt() & 0xffffffff;
			((Buffer) nBuff).clear();
		}
	}

	/**
	 * Returns the type of the video frame
	 * @return the frame type, or -1 if unknown
	 */
	public int getVideoFrameType() {
		int nFrameType = -1;
		if (m_nVHeaderFlag == 1667510320) {
			nFrameType = 0;
		} else {
			// the frame type is stored in bits 1-4 of the alarm info
			int nType = (m_nAlarmInfo & 0x1E) >> 1;
			switch (nType) {
			case 0:
				break;

			case 1:
				nFrameType = 1;
				break;
				
			case 2:	
			case 3:
				nFrameType = 2;
				break;
				
			case 4:	
				nFrameType = 3;
				break;

			default:
				LogUtils.e("nType ="+nType);
				break;
			}
		}
		return nFrameType;
	}

	@Override
	public String toString() {
		StringBuffer nBuffer = new StringBuffer();
		nBuffer.append("m_nVHeaderFlag=" + this.m_nVHeaderFlag + "  m_u8Hour="
				+ this.m_u8Hour + " m_u8Minute=" + this.m_u8Minute
				+ " m_u8Sec=" + this.m_u8Sec);
		nBuffer.append("m_u8Pad0=" + this.m_u8Pad0 + "  m_nILastOffset="
				+ this.m_nILastOffset + " m_lVPts=" + this.m_lVPts
				+ " m_nAlarmInfo=" + this.m_nAlarmInfo);
		return nBuffer.toString();
	}
}
