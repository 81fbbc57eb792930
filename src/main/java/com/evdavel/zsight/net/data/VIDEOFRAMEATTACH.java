package com.evdavel.zsight.net.data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class VIDEOFRAMEATTACH {

	/**
	 * 28 = frame length 4 + four 1-byte fields + offset 4 + timestamp 8 + alarm 4 + reserved 4.
	 */
	public static final int LENGTH = 28;

	public int m_nVFrameLen; // 以字节为单位
	public byte m_u8Hour;
	public byte m_u8Minute;
	public byte m_u8Sec;
	public byte m_u8Pad0;
	public int m_nILastOffset; // 相对图片之间的偏移量

	public long m_lVPts; // 时间戳
	public int m_nAlarmInfo;
	public int m_nReserved;

	public VIDEOFRAMEATTACH() {

	}

	public void parseBytes(byte[] aData, int aOffset) {
		// If fewer than 28 bytes remain after aOffset, it returns and leaves every field
		// unchanged.
		if (aData == null || aData.length - aOffset < LENGTH)
			return;

		ByteBuffer nBuffer = ByteBuffer.allocate(LENGTH);
		nBuffer.order(ByteOrder.LITTLE_ENDIAN);
		nBuffer.put(aData, aOffset, LENGTH);
		nBuffer.position(0);

		m_nVFrameLen = nBuffer.getInt() & 0xFFFFFFFF;
		m_u8Hour = (byte) (nBuffer.get() & 0x00FF);
		m_u8Minute = (byte) (nBuffer.get() & 0x00FF);
		m_u8Sec = (byte) (nBuffer.get() & 0x00FF);
		m_u8Pad0 = (byte) (nBuffer.get() & 0x00FF);
		m_nILastOffset = nBuffer.getInt() & 0xFFFFFFFF;

		// Keeps all 64 bits of the timestamp.
		m_lVPts = nBuffer.getLong();
		m_nAlarmInfo = nBuffer.getInt() & 0xFFFFFFFF;

		m_nReserved = nBuffer.getInt() & 0xFFFFFFFF;
	}

	/**
	 * I-frames give 0 whatever the alarm info. Otherwise bits 1 to 4 give the type, as in
	 * MediaHeader: 0 gives -1, 1 gives 1, 2 or 3 give 2, and any other gives 3.
	 */
	public int getVideoFrameType(boolean aIsIFrame) {
		if (aIsIFrame)
			return 0;

			int aVideoFrameType = -1;
			// event bits of the alarm info
			int aEventType = (m_nAlarmInfo & 0x001E) >> 1;
			switch (aEventType) {
			case 0:
				break;

			case 1:
				aVideoFrameType = 1;
				break;

			case 2:
			case 3:
				aVideoFrameType = 2;
				break;

			default:
				aVideoFrameType = 3;
				break;
			}

		return aVideoFrameType;
	}

	@Override
	public String toString() {
		String aDesc = " m_nVFrameLen=" + m_nVFrameLen;
		aDesc += " Time " + m_u8Hour + ":" + m_u8Minute + ":" + m_u8Sec;
		aDesc += " m_nILastOffset=" + m_nILastOffset;
		aDesc += " m_lVPts=" + m_lVPts;
		aDesc += " m_nAlarmInfo=" + m_nAlarmInfo;
		return aDesc;
	}
}
