/*
 * Defines the video-loss detection layout: a 4868-byte record that fits 16 channel records of 304
 * bytes plus changeinfo. Each ChannelVideoLoss serializes itself little-endian. ChannelVideoLoss
 * is an inner class, so instances need an enclosing CameraVideoLoss.
 */
package com.evdavel.zsight.net.data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 查询视频丢失参数
 *
 */
public final class CameraVideoLoss
{
	public static final int LENGTH = 4868;

	public ChannelVideoLoss[] channel;
	public int changeinfo;

	/**
	 * ChannelVideoLoss哪路通道视频丢失结构
	 * 
	 *
	 */
	public final class ChannelVideoLoss
	{
		/**
		 * Bit flags for blindAlarm, which holds the alarm modes for video loss.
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
		 * 0-关闭视频丢失检测，1-打开视频丢失检测
		 */
		public int videoLossSwitch;

		public static final int BLINDSWITCH_OFF = 0;
		public static final int BLINDSWITCH_ON = 1;
		/**
		 * 报警方式，bit0-报警录像，bit1-报警截图，bit2-FTP，bit3-email，bit4-吐司报警，其他保留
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

		public static final int LENGTH = 304;

		/**
		 * android结构体序列化
		 * 
		 * @return
		 */
		public byte[] toArray()
		{
			// 304 is eight 36-byte AlarmInDateSet records plus four ints, so timeTblSet needs
			// eight entries; more overflow the buffer.
			ByteBuffer buff = ByteBuffer.allocate(LENGTH);
			buff.order(ByteOrder.LITTLE_ENDIAN);

			for (AlarmInDateSet aid : timeTblSet)
			{
				buff.put(aid.toArray());
			}

			buff.putInt(this.videoLossSwitch);
			buff.putInt(this.blindAlarm);
			buff.putInt(this.outputDelay);
			buff.putInt(this.alarmOutMode);
			return buff.array();
		}
	}
}
