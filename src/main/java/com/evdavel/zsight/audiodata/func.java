package com.evdavel.zsight.audiodata;

/**
 * 16-bit PCM conversions between samples and little-endian bytes.
 */
public class func {

	public static byte[] shortArray2ByteArray(short[] data) {
		byte[] bytes = new byte[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			bytes[2 * i] = (byte) data[i];
			bytes[2 * i + 1] = (byte) (data[i] >> 8);
		}
		return bytes;
	}

	public static short[] byteArray2ShortArray(byte[] data) {
		short[] shorts = new short[data.length / 2];
		for (int i = 0; i < shorts.length; i++) {
			shorts[i] = (short) ((data[2 * i] & 0xFF) | (data[2 * i + 1] << 8));
		}
		return shorts;
	}
}
