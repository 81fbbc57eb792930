/*
 * Stand-in for com.evdavel.wifi.SmartLinkAPI, the maker's SmartLink Wi-Fi set-up library
 * (libSmartLink.so): it hands the phone's Wi-Fi name and password to cameras listening on the air.
 * Here it sends them over UDP to the address of the app's LAN search ("lanSearchAddr" in the
 * zsight_decode profile, host:port, default the broadcast 255.255.255.255:8080), where the device
 * stand-in joins that network and announces itself on UDP port 18080 as a camera does.
 *
 * Datagram (UTF-8 text): "SMARTLINK <mode>\n<ssid>\n<password>", sent every 200 ms while
 * SmartLinkRun runs.
 */
package com.evdavel.wifi;

import com.evdavel.zsight.ZsightApp;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

public class SmartLinkAPI {

	private static DatagramSocket sSocket;
	private static volatile boolean sRunning;

	public static synchronized int SmartLinkStartup() {
		try {
			if (sSocket == null) {
				sSocket = new DatagramSocket();
				sSocket.setBroadcast(true);
			}
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	/** Sends until SmartLinkStop; returns 0 once stopped, -1 if it could not send. */
	public static int SmartLinkRun(String aSsid, String aPassword, int aMode) {
		DatagramSocket nSocket = sSocket;
		if (nSocket == null) {
			return -1;
		}
		sRunning = true;
		try {
			String[] nAddr = ZsightApp.mProfileUtils.ReadStrValue("lanSearchAddr", "255.255.255.255:8080").split(":");
			byte[] nData = ("SMARTLINK " + aMode + "\n" + aSsid + "\n" + aPassword).getBytes(StandardCharsets.UTF_8);
			DatagramPacket nPacket = new DatagramPacket(nData, nData.length, InetAddress.getByName(nAddr[0]),
					Integer.parseInt(nAddr[1]));
			while (sRunning) {
				nSocket.send(nPacket);
				Thread.sleep(200);
			}
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	public static int SmartLinkStop() {
		sRunning = false;
		return 0;
	}

	public static synchronized int SmartLinkClearup() {
		sRunning = false;
		if (sSocket != null) {
			sSocket.close();
			sSocket = null;
		}
		return 0;
	}
}
