package com.evdavel.zsight.utils;

/**
 * Byte helpers for the device's little-endian frame and file headers.
 */
public final class StaticProcs {
	private StaticProcs(){}

	/**
	 * The 4 bytes at offset read as a little-endian int: {0x00,0x00,0x00,0x01} gives 0x01000000.
	 */
	public static int byteArrayToLittleInt(byte[] aData, int aOffset) {
		return (aData[aOffset] & 0xFF)
				| (aData[aOffset + 1] & 0xFF) << 8
				| (aData[aOffset + 2] & 0xFF) << 16
				| (aData[aOffset + 3] & 0xFF) << 24;
	}
}
