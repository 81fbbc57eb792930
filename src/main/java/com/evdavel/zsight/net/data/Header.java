/*
 * Builds and reads the fixed 12-byte packet header, which holds a 4-byte marker, a 4-byte data
 * length, a type byte, a channel byte and a 2-byte command, all little-endian. The constructors
 * fill any unspecified field with its default, toArray serializes the fields, and getHeader and
 * parseHeader rebuild a Header from a stream or an array.
 */
package com.evdavel.zsight.net.data;

import com.evdavel.zsight.utils.LogUtils;
import com.evdavel.zsight.utils.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Header {

	public static final int DEFAULT_HEAD = 0xaaaa5555;
	public static final int DEFAULT_LENGTH = 0;
	public static final byte DEFAULT_TYPE = 0;
	public static final byte DEFAULT_CHANNEL = 0;
	public static final short DEFAULT_COMMAND = 0;
	public static final int HEAD_LENGTH = 4 + 4 + 1 + 1 + 2;

	public int head = DEFAULT_HEAD;
	public int length = DEFAULT_LENGTH; // 数据长度
	public byte type = DEFAULT_TYPE;
	public byte channel = DEFAULT_CHANNEL; // 通道号
	public short commd = DEFAULT_COMMAND;

	public Header() {};

	public Header(int length, byte type, byte channel, short commd) {
		this.length = length;
		this.type = type;
		this.channel = channel;
		this.commd = commd;
	}

	/**
	 * The one- to three-argument constructors all call the four-argument one, using DEFAULT_TYPE
	 * and, where not given, zero length and channel 0.
	 */
	public Header(short commd) {
		this(commd, DEFAULT_CHANNEL);
	}

	public Header(short commd, byte channel) {
		this(DEFAULT_LENGTH, DEFAULT_TYPE, channel, commd);
	}

	public Header(int length, short commd) {
		this(length, DEFAULT_TYPE, DEFAULT_CHANNEL, commd);
	}

	public Header(int length, byte channel, short commd) {
		this(length, DEFAULT_TYPE, channel, commd);
	}

	public byte[] toArray() {
		ByteBuffer mBb = ByteBuffer.allocate(HEAD_LENGTH);
		// 采用小端序
		mBb.order(ByteOrder.LITTLE_ENDIAN);
		mBb.putInt(head);
		mBb.putInt(length);
		mBb.put(type);
		mBb.put(channel);
		mBb.putShort(commd);
		return mBb.array();
	}

	/**
	 * Reads one header's worth of bytes through StreamUtils.readByte and parses them; returns null
	 * when the reported count is not positive.
	 */
	public static final Header getHeader(InputStream input) throws IOException {
		Header mHeader = null;
		byte[] value = new byte[HEAD_LENGTH];
		int len = StreamUtils.readByte(input, value, HEAD_LENGTH);
		if (len > 0) {
			mHeader = parseHeader(value);
		}
		return mHeader;
	}

	/** 解析数据包的头字节 */
	public static final Header parseHeader(byte[] data) {
		// A null array or one shorter than 12 bytes gives null; bytes past the first 12 are
		// ignored, and the marker is stored as read.
		if (data != null && data.length >= HEAD_LENGTH) {
			Header mHead = new Header();
			ByteBuffer buff = ByteBuffer.allocate(HEAD_LENGTH);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.put(data, 0, HEAD_LENGTH);
			buff.position(0);
			mHead.head = buff.getInt() & 0xFFFFFFFF;
			mHead.length = buff.getInt() & 0xFFFFFFFF;
			mHead.type = (byte) (buff.get() & (0xff));
			mHead.channel = (byte) (buff.get() & 0xff);
			mHead.commd = (short) (buff.getShort() & 0xffff);
			return mHead;
		} else {
			return null;
		}
	}

	public String toString() {
		// Integer.toHexString sign-extends the short, so commd=(short)0x8001 prints as ffff8001;
		// each call also writes the command to the log.
		String command = Integer.toHexString(commd);
		LogUtils.e(false,"command = " + command);
		return "len=" + length + "  type=" + type + " channel=" + channel
				+ " commd=Ox" + command;
	}
}
