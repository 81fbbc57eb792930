/*
 * Builds a header-only stop-video request, command 0x9003, for one channel, and adds no reply
 * decoding.
 */
package com.evdavel.zsight.net.datapacket;

public class StopVideoDataPacket extends BaseDataPacket {

	public final static short CMD_STOP_VIDEO = (short)0x9003;
	
	public StopVideoDataPacket() {
		super(0x0);
	}

	public StopVideoDataPacket(byte[] aHeaderData) {
		super(aHeaderData);
	}

	public void packagePacket(int aChannel) {
		setHeader(0, (byte) aChannel,CMD_STOP_VIDEO);
		super.packagePacket();
	}
	
}
