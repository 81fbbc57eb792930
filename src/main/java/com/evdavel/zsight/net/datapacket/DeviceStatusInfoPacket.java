/*
 * Sends the device status request as a bare header carrying CMD_R_DEV_INFO, and keeps the raw
 * reply payload in mOtherData for callers to decode.
 */
package com.evdavel.zsight.net.datapacket;

import com.evdavel.zsight.net.data.Header;

/**
 * <p>
 * Description: 获取主板信息，sd卡等信息 <br>
 * 
 */

public class DeviceStatusInfoPacket extends BaseDataPacket {

	public DeviceStatusInfoPacket() {
		super(0);
	}

	/**
	 * request the device status info
	 */
	public void getStatusInfo() {
		packagePacket(CMDConstants.CMD_R_DEV_INFO);
	}

	private void packagePacket(short cmd) {
		// reSetBuffer adds its own 12, giving 24 bytes, of which only the 12 header bytes are
		// written.
		reSetBuffer(12);
		setHeader(cmd);
		super.packagePacket();
	}
	
	@Override
	public void parse(Header header, byte[] data) {
		super.parse(header, data);
		this.mOtherData=data;
	}
	
	@Override
	public String toString() {
		return super.toString();
	}
}
