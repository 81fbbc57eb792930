/*
 * Builds the id ping request as a 12-byte header with zero payload length and CMD_ID_PING; parsing
 * a reply only moves the buffer past the header.
 */
package com.evdavel.zsight.net.datapacket;

/**
 * <p>
 * Description: command of the id ping<br>
 * 
 */
public class CMDIDPingDataPacket extends BaseDataPacket {
	//payload length
	private static int LENGH = 0;

	public CMDIDPingDataPacket() {
		super(LENGH);
	}

	public CMDIDPingDataPacket(byte[] aHeaderData) {
		super(aHeaderData);
	}

	@Override
	public void packagePacket() {
		setHeader(LENGH, CMDConstants.CMD_ID_PING);
		super.packagePacket();
	}

	@Override
	public void parsePacket() {
		super.parsePacket();
	}
}
