/*
 * Encodes and decodes one 8-byte little-endian time-table entry: start and end shorts, a valid
 * byte, a reserved byte and a short of valid channels. toArray writes them in that order. The
 * byte-array parse overloads copy bytes into a fresh buffer, then read them back in the same order
 * through parse(ByteBuffer, int).
 */
package com.evdavel.zsight.net.data;

import com.evdavel.zsight.utils.LogUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class TimeTblSection {
	public static final int LENGTH = 8;
	public short startTime;
	public short endTime;
	public byte valid;
	public byte reserved = 0;
	public short validChannel = 0;

	public TimeTblSection()
	{}

	public TimeTblSection(short startTime_, short endTime_, byte valid_,
			short validChannel_)
	{
		startTime = startTime_;
		endTime = endTime_;
		valid = valid_;
		validChannel = validChannel_;
	}

	public byte[] toArray()
	{
		final ByteBuffer headerBuffer = ByteBuffer
				.allocate(LENGTH);
		headerBuffer.order(ByteOrder.LITTLE_ENDIAN);

		headerBuffer.putShort(startTime);
		headerBuffer.putShort(endTime);
		headerBuffer.put(valid);
		headerBuffer.put(reserved);
		headerBuffer.putShort(validChannel);

		return headerBuffer.array();
	}

	/**
	 * length_ must be at most LENGTH, and offset_ plus length_ must lie within bytes_. A shorter
	 * length leaves the trailing fields read as zero from the fresh buffer.
	 */
	public void parse(byte[] bytes_, int offset_, int length_)
	{
		final ByteBuffer headerBuffer = ByteBuffer
				.allocate(LENGTH);
		headerBuffer.order(ByteOrder.LITTLE_ENDIAN);
		headerBuffer.put(bytes_, offset_, length_);
		parse(headerBuffer, 0);

		return;
	}

	public void parse(byte[] bytes_)
	{
		// A null or wrong-length array is logged and leaves every field unchanged.
		if ((null == bytes_) || (bytes_.length != LENGTH))
		{
			LogUtils.e(D, " bytes is bad data! ");
			return;
		}
		final ByteBuffer headerBuffer = ByteBuffer
				.allocate(LENGTH);
		headerBuffer.order(ByteOrder.LITTLE_ENDIAN);
		headerBuffer.put(bytes_);
		parse(headerBuffer, 0);

		return;
	}

	public void parse(ByteBuffer bytes_, int offset_)
	{
		// Reading starts at offset_ and advances the caller's buffer position by 8 bytes.
		bytes_.position(offset_);
		startTime = bytes_.getShort();
		endTime = bytes_.getShort();
		valid = bytes_.get();
		reserved = bytes_.get();
		validChannel = bytes_.getShort();
		return;
	}
	private static final boolean D = true;
}
