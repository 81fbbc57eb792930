/*
 * Decodes the little-endian header in front of each media frame, where a 4-byte flag selects the
 * layout. Audio uses 16 bytes: flag, frame length and an 8-byte pts. Video uses 32 bytes: flag,
 * frame length, hour, minute, second, pad, last offset, pts, alarm info and reserved. Fields start
 * at -1 and keep that value when parseHeader returns early or the flag matches neither layout.
 */
package com.evdavel.zsight.net.data;

import com.evdavel.zsight.utils.LogUtils;
import com.evdavel.zsight.utils.StaticProcs;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MediaHeader {

	public int m_nVHeaderFlag;
	public int m_nVFrameLen;
	public byte m_u8Hour;
	public byte m_u8Minute;
	public byte m_u8Sec;
	public byte m_u8Pad0;
	public int m_nILastOffset;
	public long m_lVPts;
	public int m_nAlarmInfo;
	public int m_nReserved;

	public static final int LEN = 4;
	public static final int VIDEO_LEN = 32;
	public static final int AUDIO_LEN = 16;

	public MediaHeader() {
		m_nVHeaderFlag = -1;
		m_nVFrameLen = -1;
		m_u8Hour = -1;
		m_u8Minute = -1;
		m_u8Sec = -1;
		m_u8Pad0 = -1;
		m_nILastOffset = -1;
		m_lVPts = -1;
		m_nAlarmInfo = -1;
		m_nReserved = -1;
	}

	/**
	 * With headFlag true, data begins with the flag and the flag is read from it. With false, data
	 * begins right after the flag and the stored flag picks the layout; for example, pos=4 means
	 * audio needs size ≥ 12 and copies from data[0].
	 */
	public void parseHeader(byte[] data, int size, boolean headFlag) {
		if (data == null || size < LEN) {
			return;
		}
		int pos = 0;
		if (headFlag) {
			m_nVHeaderFlag = StaticProcs.byteArrayToLittleInt(data, pos);
		} else {
			pos = LEN;
		}
		ByteBuffer buff = null;
		if (isAudio()) {
			if (size < AUDIO_LEN - pos)
				return;
			buff = ByteBuffer.allocate(AUDIO_LEN + pos);
			buff.put(data, LEN - pos, AUDIO_LEN - LEN);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.position(0);
			m_nVFrameLen = buff.getInt() & 0xFFFFFFFF;
			m_lVPts = buff.getLong();
		} else if (isVideo()) {
			if (size < VIDEO_LEN - pos)
				return;
			// LENGTH-pos is where the frame length sits in both modes; 28 bytes follow the flag.
			buff = ByteBuffer.wrap(data, LEN - pos, VIDEO_LEN - LEN);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.position(LEN - pos);
			m_nVFrameLen = buff.getInt() & 0xFFFFFFFF;
			m_u8Hour = (byte) (buff.get() & 0xff);
			m_u8Minute = (byte) (buff.get() & 0xff);
			m_u8Sec = (byte) (buff.get() & 0xff);
			m_u8Pad0 = (byte) (buff.get() & 0xff);
			m_nILastOffset = buff.getInt() & 0xFFFFFFFF;
			m_lVPts = buff.getLong();
			m_nAlarmInfo = buff.getInt() & 0xFFFFFFFF;
			m_nReserved = buff.getInt() & 0xFFFFFFFF;
		}
		if (null != buff) {
			buff.clear();
		}
	}

	public void parseHeader(byte[] data, int size) {
		parseHeader(data, size, true);
	}

	// 音频帧标志
	public boolean isAudio() {
		return m_nVHeaderFlag == 1651978544;
	}

	// 视频帧标志: I帧或其他视频帧
	public boolean isVideo() {
		return m_nVHeaderFlag == 1667510320 || m_nVHeaderFlag == 1667510576;
	}

	/**
	 * Accepts one flag value that neither isAudio nor isVideo accepts; for that value parseHeader
	 * reads only the flag.
	 */
	public boolean isValid() {
		return m_nVHeaderFlag == 1667510320 || m_nVHeaderFlag == 1651978544
				|| m_nVHeaderFlag == 1667510576
				|| m_nVHeaderFlag == 1667512624;
	}

	/**
	 * 获取视频帧类型。判断音视频帧 在外部使用，务必使用isVideo()
	 * @return 未知数据，则返回-1；
	 */
	public int getVideoFrameType() {
		int nFrameType = -1;
		if (isVideo()) {
			if (m_nVHeaderFlag == 1667510320) {
				nFrameType = 0;
			} else {
				// Bits 1–4 of m_nAlarmInfo give the type. For example, 0x6 gives (0x6 & 0x1e) >> 1
				// = 3, which maps to 2; the values 0 and anything above 4 return -1.
				int nType = (m_nAlarmInfo & 0x001e) >> 1;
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
					LogUtils.e("nType =" + nType);
					break;
				}
			}

		}
		return nFrameType;
	}

	public String toString() {
		StringBuffer nBuffer = new StringBuffer();
		nBuffer.append("m_nVHeaderFlag=" + m_nVHeaderFlag);
		return nBuffer.toString();
	}
}
