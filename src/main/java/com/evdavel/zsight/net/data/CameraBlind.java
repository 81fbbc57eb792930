/*
 * Serializes cover-detection settings for all channels into one 4932-byte little-endian record.
 * Each ChannelSetup writes its schedule blocks and five ints into 308 bytes, and changeinfo
 * follows the channel records. ChannelSetup is an inner class, so each instance needs an enclosing
 * CameraBlind.
 */
package com.evdavel.zsight.net.data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 查询遮盖参数
 *
 */
public final class CameraBlind
{
	/**
	 * CameraBlind 结构长度
	 */
	public static final int LENGTH = 4932;

	/**
	 * 通道信息，一个结构对应一个通道
	 */
	public ChannelSetup[] channel;

	/**
	 * 哪一个bit位为1，代表哪一个通道发生了变化。<br>
	 * 当客户端调用命令设置候，根据channel里相同的内容，判断哪个bit位为1，就是哪个通道发生了变化。<br>
	 * 该值系统定义
	 */
	public int changeinfo;

	/**
	 * android结构体序列化
	 * 
	 * @return
	 * */
	public byte[] toArray()
	{
		// 4932 is 16 records of 308 bytes plus the 4-byte changeinfo, so channel must hold 16
		// entries; more overflow the buffer and fewer move changeinfo forward.
		ByteBuffer buff = ByteBuffer.allocate(LENGTH);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		for (ChannelSetup cs : channel)
		{
			buff.put(cs.toArray());
		}
		buff.putInt(changeinfo);
		return buff.array();
	}

	/**
	 * ChannelSetup 哪路通道遮盖结构
	 * 
	 *
	 */
	public final class ChannelSetup
	{

		/**
		 * Bit flags for blindAlarm, combined with bitwise OR; for example, ALARM_AUDIO |
		 * ALARM_EMAIL is 9.
		 */
		public static final int ALARM_AUDIO = 1;
		public static final int ALARM_SNAPSHOT = 2;
		public static final int ALARM_FTP = 4;
		public static final int ALARM_EMAIL = 8;
		public static final int ALARM_TOAST = 16;
		public static final int ALARM_VIDEO = 32;
		/**
		 * 布/撤防时间信息
		 */
		public AlarmInDateSet[] timeTblSet;

		/**
		 * 0-关闭遮盖检测，1-打开遮盖检测
		 */

		public int blindSwitch;
		public static final int BLINDSWITCH_OFF = 0;
		public static final int BLINDSWITCH_ON = 1;

		/**
		 * 遮盖检测灵敏度0-高，1-较高，2-正常，3-较低，4-低
		 */
		public int blindSensitive;
		public static final int SENSITIVE_HIGHEST = 0;
		public static final int SENSITIVE_HIGHER = 1;
		public static final int SENSITIVE_NORMAL = 2;
		public static final int SENSITIVE_LOWER = 3;
		public static final int SENSITIVE_LOWEST = 4;

		/**
		 * 遮盖检测报警方式，bit0-报警录像，bit1-报警截图，bit2-FTP，bit3-email，bit4-吐司报警，其他保留
		 */
		public int blindAlarm;

		/**
		 * 报警输出延时
		 */
		public int outputDelay;

		/**
		 * 报警输出模式，0-灯轮询，1-灯常亮
		 */
		public int alarmOutMode;

		public static final int LENGTH = 308;

		/**
		 * Android结构体序列化
		 * 
		 * @return
		 */
		public byte[] toArray()
		{
			// 308 is eight 36-byte AlarmInDateSet records plus five ints, so timeTblSet needs
			// eight entries.
			ByteBuffer buff = ByteBuffer.allocate(LENGTH);
			buff.order(ByteOrder.LITTLE_ENDIAN);

			for (AlarmInDateSet aInDateSet : timeTblSet)
			{
				buff.put(aInDateSet.toArray());
			}

			buff.putInt(this.blindSwitch);
			buff.putInt(this.blindSensitive);
			buff.putInt(this.blindAlarm);
			buff.putInt(this.outputDelay);
			buff.putInt(this.alarmOutMode);
			return buff.array();
		}
	}
}
