/*
 * Builds the stop-video-stream command for a channel and reads the single int a reply carries. The
 * reply int is stored in echmcmd by parsePacket or parse, and it is returned as the back code.
 */
package com.evdavel.zsight.net.datapacket;

import com.evdavel.zsight.net.data.Header;

/**
 * <p>
 * Description：视频命令的数据包
 * </p>
 */
public class VideoDataPacket extends BaseDataPacket {
    /**
     * The int is cast to short when it is put into the header.
     */
    private static final int CMD_STOP_VIDEO_STREAMS = -28669;

    public int echmcmd;

    public VideoDataPacket() {
        super(0);
    }

    public VideoDataPacket(byte[] aHeaderData) {
        super(aHeaderData);
    }

    public void stopVideo(int aChannel) {
        packagePacket(aChannel, CMD_STOP_VIDEO_STREAMS);
    }

    public void packagePacket(int aChannel, int aCmd) {
        // Only the low byte of aChannel reaches the header because of the cast.
        setHeader((short) aCmd, (byte) aChannel);
        packagePacket();
    }

    @Override
    public void parsePacket() {
        super.parsePacket();
        // The first int of the reply body; a reply with fewer than four bytes left throws.
        echmcmd = mBuff.getInt();
    }

    @Override
    public String toString() {
        String nHeadstr = super.toString();
        StringBuilder nResultStr = new StringBuilder(String.valueOf(nHeadstr));
        nResultStr.append("Content: echmcmd=").append(echmcmd);
        return nResultStr.toString();
    }

    @Override
    public void parse(Header header, byte[] datas) {
        super.parse(header, datas);
        echmcmd = mBuff.getInt();
    }

    @Override
    public int getBackCode() {
        return echmcmd;
    }
}
