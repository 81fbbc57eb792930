/*
 * Reads and writes motion-detection settings for 16 channels as a 9796-byte little-endian record.
 * parse splits the data into 16 records of 612 bytes. MDSetup decodes each into eight schedule
 * blocks, a 300-byte mask, 4 padding bytes and five ints. toArray writes the same layout followed
 * by changeinfo, and getMDSetup needs parse to have run first.
 */
package com.evdavel.zsight.net.data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 查询或设置动检参数，最大16路
 *
 */
public final class CameraMD
{
	public MDSetup[] setup;

	public static final int LENGTH = 9796;

	public int changeinfo; // 确定是那几个通道修改了

	/**
	 * 反序列化android结构体
	 * 
	 * @param data
	 */
	public void parse(byte[] data)
	{
		// data must hold at least 16 × 612 = 9792 bytes, or put throws IndexOutOfBoundsException;
		// the trailing changeinfo is not read and keeps its current value.
		setup = new MDSetup[16];

		for (int i = 0; i < 16; i++)
		{
			// Each record gets its own buffer, so every MDSetup parse starts at position 0.
			ByteBuffer buff = ByteBuffer.allocate(MDSetup.LENGTH);
			buff.order(ByteOrder.LITTLE_ENDIAN);

			buff.put(data, MDSetup.LENGTH * i, MDSetup.LENGTH);
			buff.position(0);
			setup[i] = new MDSetup();
			setup[i].parse(buff);
		}
	}

	public MDSetup getMDSetup(int appChannel)
	{
		MDSetup mdSetup = null;
		for (int i = 0; i < 16; i++)
		{
			// Picks the lowest set bit: appChannel 6 (bits 1 and 2) returns setup[1], and 0 or
			// only bits above 15 return null.
			if ((appChannel & (1 << i)) != 0)
			{
				mdSetup = setup[i];
				break;
			}
		}
		return mdSetup;
	}

	public byte[] toArray()
	{
		ByteBuffer buffer = ByteBuffer.allocate(LENGTH);
		buffer.order(ByteOrder.LITTLE_ENDIAN);

		for (MDSetup m : setup)
		{
			buffer.put(m.toArray());
		}

		buffer.putInt(changeinfo);
		return buffer.array();
	}

	/**
	 * 动检信息
	 * 
	 *
	 */
	public final class MDSetup
	{
		/**
		 * 布/撤防时间信息
		 */
		public AlarmInDateSet[] timeTblSet;

		/**
		 * 区域，每一个bit代表一个宏块
		 */
		public byte[] MDMask;
		public static final int LENGTH_MDMASK = 300;

		/**
		 * 四字节对齐
		 */
		public static final int LENGTH_RESERVED = 4;
		public byte[] resver;

		/**
		 * 0-不检测，1-检测
		 */
		public int MDSwitch;
		public static final int SWITCH_OFF = 0;
		public static final int SWITCH_ON = 1;

		/**
		 * 检测灵敏度，0-高，1-较高，2-正常，3-低
		 */
		public int MDSensitive;
		public static final int SENSITIVE_HIGHEST = 0;
		public static final int SENSITIVE_HIGHER = 1;
		public static final int SENSITIVE_NORMAL = 2;
		public static final int SENSITIVE_LOW = 3;

		/**
		 * 动检报警方式，bit0 - 开启报警录像,bit1 - 开启截图上传,bit2 - 开启 FTP 上传,bit3 - 开启 Email 上传,bit4 - 开启 APP 报警,bit5 - 开启抓捕视频,bit6 - 开启动检抓捕图片并上传
		 */

		public int MDAlarm;
		public static final int ALARM_AUDIO = 1;
		public static final int ALARM_SNAPSHOT = 2;
		public static final int ALARM_FTP = 4;
		public static final int ALARM_EMAIL = 8;
		public static final int ALARM_TOAST = 16;
		public static final int ALARM_VIDEO = 32;
		public static final int ALARM_UPLOAD = 64;

		/**
		 * 报警延迟
		 */
		public int outputDelay;

		/**
		 * 报警输出模式，0-灯轮询，1-灯常亮
		 */
		public int alarmOutMode;

		/**
		 * 结构长度
		 */
		public static final int LENGTH = 612;

		/**
		 * android结构体序列化
		 * 
		 * @return
		 */
		public byte[] toArray()
		{
			ByteBuffer buff = ByteBuffer.allocate(LENGTH);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			for (AlarmInDateSet ASet : timeTblSet)
			{
				buff.put(ASet.toArray());
			}
			buff.put(MDMask);
			buff.put(resver);

			buff.putInt(this.MDSwitch);
			buff.putInt(this.MDSensitive);
			buff.putInt(this.MDAlarm);
			buff.putInt(this.outputDelay);
			buff.putInt(this.alarmOutMode);

			return buff.array();
		}

		/**
		 * 反序列化
		 * 
		 * @param buff
		 */
		public void parse(ByteBuffer buff)
		{
			// Passes i × 36 as the addition, so the eight blocks get 0, 36, … 252, and the mask
			// starts at byte 288.
			timeTblSet = new AlarmInDateSet[8];

			for (int i = 0; i < 8; i++)
			{
				timeTblSet[i] = new AlarmInDateSet();
				timeTblSet[i].parse(buff, i * AlarmInDateSet.LENGTH);
			}
			MDMask = new byte[LENGTH_MDMASK];
			buff.get(MDMask);

			resver = new byte[LENGTH_RESERVED];
			buff.get(resver);

			// Byte order comes from the caller's buffer, which CameraMD.parse sets to
			// little-endian.
			this.MDSwitch = buff.getInt();
			this.MDSensitive = buff.getInt();
			this.MDAlarm = buff.getInt();
			this.outputDelay = buff.getInt();
			this.alarmOutMode = buff.getInt();
		}
	}
}
