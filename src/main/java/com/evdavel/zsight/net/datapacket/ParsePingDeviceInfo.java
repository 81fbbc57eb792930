/*
 * A single lazily created instance that decodes a DeviceInfo from a byte array starting at
 * aOffset; each parse call returns a new DeviceInfo.
 */
package com.evdavel.zsight.net.datapacket;

import com.evdavel.zsight.net.data.DeviceInfo;

public class ParsePingDeviceInfo {

	private static ParsePingDeviceInfo mParseDevInfo = null;

	private ParsePingDeviceInfo() {

	}

	public static ParsePingDeviceInfo getInstance() {
		if (null == mParseDevInfo)
			mParseDevInfo = new ParsePingDeviceInfo();
		return mParseDevInfo;
	}

	public DeviceInfo parse(byte[] aBytesArray, int aOffset) {
		final DeviceInfo nDeviceInfo = new DeviceInfo();
		nDeviceInfo.parse(aBytesArray, aOffset);
		return nDeviceInfo;
	}
}
