/*
 * Decodes an audio frame header into flag, length and timestamp, all little-endian. One form takes
 * a 12-byte header of length then an 8-byte timestamp, with the flag taken from a MediaHeader. The
 * other reads a 16-byte header that starts with the flag. Short or null input leaves the fields
 * unchanged.
 */
package com.evdavel.zsight.net.data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 音频帧头
 *
 */
public class AudioFrameHeader
{
	public int m_nVHeaderFlag;// 帧头标志
	public int m_nVFrameLen;// 帧长度
	public long m_lVPts;// 帧时间戳
	public static final int LEN = 12;
	
	// 帧头解析
	public void parseHeader(MediaHeader aHeader, byte[] aFrameHead) {
		if ((aFrameHead != null) && (aFrameHead.length >= LEN)) {
			ByteBuffer nBuff = ByteBuffer.allocate(LEN);
			nBuff.order(ByteOrder.LITTLE_ENDIAN);
			nBuff.put(aFrameHead, 0, LEN);
			nBuff.position(0);

			// aHeader is not checked and must be non-null.
			m_nVHeaderFlag = aHeader.m_nVHeaderFlag;
			m_nVFrameLen = nBuff.getInt() & 0xFFFFFFFF;
			m_lVPts = nBuff.getLong();

			nBuff.clear();
		}
	}

	// 帧头解析
	public void parseHeader(byte[] aFrameHead) {
		if ((aFrameHead != null) && (aFrameHead.length >= 16)) {
			ByteBuffer nBuff = ByteBuffer.allocate(16);
			nBuff.order(ByteOrder.LITTLE_ENDIAN);
			nBuff.put(aFrameHead, 0, 16);
			nBuff.position(0);

			m_nVHeaderFlag = nBuff.getInt() & 0xFFFFFFFF;
			m_nVFrameLen = nBuff.getInt() & 0xFFFFFFFF;
			m_lVPts = nBuff.getLong();

			nBuff.clear();
		}
	}

	public String toString() {
		StringBuffer nBuffer = new StringBuffer();
		nBuffer.append("m_nVHeaderFlag=" + m_nVHeaderFlag + " m_lVPts="
				+ m_lVPts + " m_nVFrameLen=" + m_nVFrameLen);

		return nBuffer.toString();
	}
}
