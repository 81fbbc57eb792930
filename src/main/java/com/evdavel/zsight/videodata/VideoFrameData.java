/*
 * Holds one compressed video frame, its length and timestamp.
 */
package com.evdavel.zsight.videodata;

public class VideoFrameData {
    public byte[] mData;   ///压缩后的视频数据
    public int mDataLen;   ///数据的长度
    public long mPTS;   ///时间戳
    public int mTime;
    public int mPercent;
}
