/*
 * Builds a 96-byte little-endian search request for recorded files: a C-style time block, device
 * type, channel bit mask, record and search types, and two 17-byte text fields, each followed by a
 * zero byte. Callers set the channel through setCurrChannel and the time through SetTime, then
 * call toArray, which writes everything through putByteBuffer in a fixed order.
 */
package com.evdavel.zsight.net.data;

import android.text.format.DateFormat;

import com.evdavel.zsight.utils.LogUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.Date;

public class TagFindFileType {

	public static final int LENGTH = 96;

	/**
	 * Eleven int fields written in declaration order make up the first 44 bytes of the request.
	 */
	public class Time {
		public int tm_sec; // second [0,59]
		public int tm_min; // minute [0,59]
		public int tm_hour; // hour [0,23]
		public int tm_mday; // day of the month
		public int tm_mon;
		public int tm_year;
		public int tm_wday; // weekday
		public int tm_yday; // day in the year
		public int tm_isdst; // daylight saving time
		public int tm_gmtoff;
		public int tm_zone;

		public void putByteBuffer(ByteBuffer aBuffer) {
			aBuffer.putInt(tm_sec);
			aBuffer.putInt(tm_min);
			aBuffer.putInt(tm_hour);
			aBuffer.putInt(tm_mday);
			aBuffer.putInt(tm_mon);
			aBuffer.putInt(tm_year);
			aBuffer.putInt(tm_wday);
			aBuffer.putInt(tm_yday);
			aBuffer.putInt(tm_isdst);
			aBuffer.putInt(tm_gmtoff);
			aBuffer.putInt(tm_zone);
		}

		@Override
		public String toString() {
			String retStr = " tm_sec=" + tm_sec;

			retStr += " tm_min=" + tm_min;
			retStr += " tm_hour=" + tm_hour;
			retStr += " tm_mday=" + tm_mday;
			retStr += " tm_mon=" + tm_mon;
			retStr += " tm_year=" + tm_year;
			retStr += " tm_wday=" + tm_wday;
			retStr += " tm_yday=" + tm_yday;
			retStr += " tm_isdst=" + tm_isdst;
			retStr += " tm_gmtoff=" + tm_gmtoff;
			retStr += " tm_zone=" + tm_zone;
			return retStr;
		}
	}

	public Time mTime;

	/**
	 * These must stay 17 bytes: 44 time bytes, plus 16 int bytes, plus 2 x (17 + 1) fills LENGTH
	 * exactly, and a longer array overflows the buffer.
	 */
	public byte[] m_drivername = new byte[17];
	public byte[] m_vehiclenum = new byte[17];

	public int devType = 0;
	public int channel = 0;
	public int RecordType = 0;
	public int SearchType = 0;

	public TagFindFileType() {
		mTime = new Time();
	};

	public void putByteBuffer(ByteBuffer abuffer) {
		mTime.putByteBuffer(abuffer);
		abuffer.putInt(devType);
		abuffer.putInt(channel);
		abuffer.putInt(RecordType);
		abuffer.putInt(SearchType);
		abuffer.put(m_drivername);
		abuffer.put((byte) 0);
		abuffer.put(m_vehiclenum);
		abuffer.put((byte) 0);
	}

	public byte[] toArray() {
		final ByteBuffer m_buffer = ByteBuffer.allocate(LENGTH);
		m_buffer.order(ByteOrder.LITTLE_ENDIAN);
		putByteBuffer(m_buffer);

		return m_buffer.array();
	}

	// 设置通道，用位移表示通道。
	public void setCurrChannel(int aCurrChannel) {
		// Channel n becomes bit n, so channel 3 gives 0x08; the shift uses only the low five bits
		// of n.
		channel = 1 << aCurrChannel;
	}

	// 设置搜索时间。
	public void SetTime(int year, int month, int day, int hour, int minute) {

		// Builds the date in the default time zone from a 1-based month, then fills the time block
		// from a Calendar: the year keeps only its last two digits, the month goes back to
		// 1-based, and the weekday takes Calendar's 1 (Sunday) to 7 numbering.
		Date dt = new Date(year - 1900, month - 1, day, hour, minute, 0);
		Calendar cal = Calendar.getInstance();
		cal.setTime(dt);
		CharSequence nDateStr = DateFormat.format("yyyy-MM-dd  hh:mm:ss", dt);
		LogUtils.d(true, "Search datestr=" + nDateStr.toString());

		mTime.tm_year = cal.get(Calendar.YEAR) % 100;
		mTime.tm_mon = cal.get(Calendar.MONTH) + 1;
		mTime.tm_mday = cal.get(Calendar.DATE);
		mTime.tm_hour = cal.get(Calendar.HOUR_OF_DAY);
		mTime.tm_min = cal.get(Calendar.MINUTE);
		mTime.tm_sec = cal.get(Calendar.SECOND);

		mTime.tm_yday = cal.get(Calendar.DAY_OF_YEAR);
		mTime.tm_wday = cal.get(Calendar.DAY_OF_WEEK);
		// tm_isdst and tm_zone hold Calendar's DST and zone offsets in milliseconds.
		mTime.tm_isdst = cal.get(Calendar.DST_OFFSET);
		mTime.tm_zone = cal.get(Calendar.ZONE_OFFSET);
		// Subtracts both offsets from the instant; tm_gmtoff then holds the shifted instant in
		// seconds since the epoch.
		cal.add(Calendar.MILLISECOND,
				-(mTime.tm_zone + mTime.tm_isdst));
		mTime.tm_gmtoff = (int) (cal.getTime().getTime() / 1000);

	}

	/**
	 * Leaves out the two text fields.
	 */
	@Override
	public String toString() {
		String retStr = " nDataTime=" + new String(mTime.toString());
		retStr += " devType=" + devType;
		retStr += " channel=" + channel;
		retStr += " RecordType=" + RecordType;
		retStr += " SearchType=" + SearchType;
		return retStr;
	}
}
