/*
 * Serializable plain holder for alarm list items. It has a second, parallel set of fields suffixed
 * _1 or 1, whose image URL array has one slot instead of five. No field is checked or linked to
 * another.
 */
package com.evdavel.zsight.net.data;

import java.io.Serializable;

public class AlarmMessage implements Serializable {
	private static final long serialVersionUID = 1L;

	public int alarmType;// 报警类型，1-普通
	public int[] channel;// 视频通道
	public String alarmTime;// 报警时间,yyyy-MM-dd HH:mm:ss
	public String[] smallImageUrl=new String[5];// 报警小图URL
	public int itemType;// 布撤防:alarmTime字段无效,同时,0-撤防，1-布防；String 类型的count：待定

	public int imageCount;
	public int count;
	public String messageId;
	public boolean isRead;
	public String itemDate;
	public long time;
	/**
	 * Boxed, but starts as false, so it is null only if assigned null.
	 */
	public Boolean delete_flag=false;
	
	public int alarmType_1;// 报警类型，1-普通
	public int[] channel_1;// 视频通道
	public String alarmTime_1;// 报警时间,yyyy-MM-dd HH:mm:ss
	public String[] smallImageUrl_1=new String[1];// 报警小图URL
	public int itemType_1;// 布撤防:alarmTime字段无效,同时,0-撤防，1-布防；String 类型的count：待定

	public int imageCount1;
	public String messageId_1;
	public boolean isRead_1;
	public String itemDate_1;
	public long time_1;
	public Boolean delete_flag1=false;
}
