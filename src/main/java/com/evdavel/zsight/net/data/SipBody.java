/*
 * Plain holder of a device's identity, type, local and internet addresses, and local versus UPnP
 * port pairs for video, HTTP and phone traffic, with credentials kept alongside.
 */
package com.evdavel.zsight.net.data;

public class SipBody {
	public String usrName;
	public String password;

	public String devId;
	public int devType;
	public String localIp;
	public String internetIp;

	public int localVideoPort;
	public int upnpVideoPort;

	public int localHttpPort;
	public int upnpHttpPort;

	public int localPhonePort;
	public int upnpPhonePort;

	@Override
	public String toString() {
		// Lists every field except usrName and password, one per line.
		String retStr = " devId=" + devId;
		retStr += "\n devType=" + devType;
		retStr += "\n localIp=" + localIp;
		retStr += "\n internetIp=" + internetIp;
		retStr += "\n localVideoPort=" + localVideoPort;
		retStr += "\n upnpVideoPort=" + upnpVideoPort;
		retStr += "\n localHttpPort=" + localHttpPort;
		retStr += "\n upnpHttpPort=" + upnpHttpPort;
		retStr += "\n localPhonePort=" + localPhonePort;
		retStr += "\n upnpPhonePort=" + upnpPhonePort;
		return retStr;
	}

}
