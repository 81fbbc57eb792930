/*
 * Plain public-field holder for one pushed message, with no behavior.
 */
package com.evdavel.zsight.net.data;

/** 消息 推送 */
public class MessageBean {

	public String from_id;
	public String MethodName;
	public String url;
	public long create_time;
	public int type;
	public int channel;
}
