/*
 * Holds one video time span: start and end times plus a type byte, all set from the constructor's
 * arguments.
 */
package com.evdavel.zsight.net.data;

/** 
 * <p>Description: 
 * 视频时间结构体
 * </p>
 *   
 */
public class VideoTimeStruct {
	/** 开始时间 */
	public int mStartTime;
	/** 结束时间 */
	public int mEndTime;
	/** 类型 */
	public byte mType;
	
	public VideoTimeStruct(int starttime,int endtime,byte Type) {
		this.mStartTime = 0;
		this.mEndTime = 0;
		this.mType = 0;
		this.mStartTime = starttime;
		this.mEndTime = endtime;
		this.mType = Type;
	}
}
