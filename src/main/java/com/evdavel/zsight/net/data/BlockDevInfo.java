/*
 * Decodes a 28-byte storage device record: an exist flag, unsigned 32-bit capacity and free space,
 * and a 16-byte GBK name.
 */
package com.evdavel.zsight.net.data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 硬件存储设备信息
 *
 */
public class BlockDevInfo {
	/**
	 * 容量
	 */
	public long u32Capacity;

	/**
	 * 空闲空间
	 */
	public long u32FreeSpace;

	/**
	 * 是否存在，1存在
	 */
	public int u8Exist;

	/**
	 * 设备名称
	 */
	public String mDeviceName;

	// 结构大小
	public static final int LENGTH = 28;

	/**
	 * 反序列化结构体
	 *
	 * @param buff
	 */
	public void parse(ByteBuffer buff) {

		u8Exist = buff.getInt() & 0xFFFFFFFF;
		// Masking with a long widens the value as unsigned, so 0xFFFFFFFF reads as 4294967295
		// rather than -1.
		u32Capacity = buff.getInt() & 0xFFFFFFFFL;
		u32FreeSpace = buff.getInt() & 0xFFFFFFFFL;

		byte[] temp = new byte[16];
		buff.get(temp);
		mDeviceName = DataUtils.bytesToString(temp, "GBK");
	}

	public void parse(byte[] data) {
		// Copies the first 28 bytes into a little-endian buffer; shorter or null data changes
		// nothing.
		if ((data != null) && (data.length >= LENGTH)) {
			ByteBuffer buff = ByteBuffer.allocate(LENGTH);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			buff.put(data, 0, LENGTH);
			buff.position(0);

			parse(buff);
		}
	}

	public String toString() {
		StringBuffer buff = new StringBuffer();
		buff.append("u8Exist=" + u8Exist);
		buff.append(" u32Capacity=" + u32Capacity);
		buff.append(" u32FreeSpace=" + u32FreeSpace);
		buff.append(" mDeviceName=" + mDeviceName);
		return buff.toString();
	}
}
