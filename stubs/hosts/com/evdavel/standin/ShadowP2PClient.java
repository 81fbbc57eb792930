/*
 * Stand-in (Robolectric shadow) for com.evdavel.P2PClient, the JNI face of the maker's P2P library
 * libzsip (+ stlport_shared), which can't run on the JVM. The static initializer loads nothing;
 * each native call is carried over TCP to the server named in InitZSip's JSON (ServerIP /
 * ServerPort, i.e. the account server's login reply sip_address / port): the P2P port of the
 * device stand-in (see DeviceStandIn for the messages). Its answers come back on this shadow's own
 * reader thread, as the library's did: P2PClientEvents.OnStatusReport (group, status, text),
 * OnFrameData (one whole frame per call) to the events object of the client handle, and
 * P2PManager.HandlerMsg for pushed messages. Calls return true once sent, false with no link.
 * CryptData decrypts with AES (ECB, the key's bytes zero-padded to 16, 24 or 32).
 */
package com.evdavel.standin;

import com.evdavel.P2PClient;
import com.evdavel.P2PClientEvents;
import com.evdavel.zsight.net.client.P2PManager;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@Implements(value = P2PClient.class, isInAndroidSdk = false)
public class ShadowP2PClient {

	private static Socket sSocket;
	private static DataOutputStream sOut;
	private static int sNextHandle = 1;
	private static final Map<Integer, P2PClientEvents> sEvents = new ConcurrentHashMap<Integer, P2PClientEvents>();

	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected static synchronized boolean InitZSip(P2PManager aManager, String aParams) {
		ReleaseZSip();
		try {
			JSONObject p = new JSONObject(aParams);
			final Socket s = new Socket(p.getString("ServerIP"), Integer.parseInt(p.getString("ServerPort")));
			sSocket = s;
			sOut = new DataOutputStream(s.getOutputStream());
			DeviceStandIn.send(sOut, "InitZSip", null, p.optString("TokenId"), p.optString("UsrId"));
			Thread t = new Thread("P2PClient stand-in") {
				public void run() {
					receive(s);
				}
			};
			t.setDaemon(true);
			t.start();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Implementation
	protected static synchronized void ReleaseZSip() {
		if (sSocket != null) {
			try {
				sSocket.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		sSocket = null;
		sOut = null;
	}

	@Implementation
	protected static int CryptData(String aKey, byte[] aSource, int aLen, byte[] aOut) {
		try {
			byte[] k = aKey.getBytes(StandardCharsets.UTF_8);
			k = Arrays.copyOf(k, k.length <= 16 ? 16 : k.length <= 24 ? 24 : 32);
			Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
			c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k, "AES"));
			int n = aLen / 16 * 16;
			c.doFinal(aSource, 0, n, aOut, 0);
			System.arraycopy(aSource, n, aOut, n, aLen - n);
			return aLen;
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	@Implementation
	protected int InitClient(P2PClientEvents aEvents) {
		synchronized (ShadowP2PClient.class) {
			int h = sNextHandle++;
			SetEventObject(h, aEvents);
			return h;
		}
	}

	@Implementation
	protected void SetEventObject(int aHandle, P2PClientEvents aEvents) {
		if (aEvents == null) {
			sEvents.remove(aHandle);
		} else {
			sEvents.put(aHandle, aEvents);
		}
	}

	@Implementation
	protected void ReleaseClient(int aHandle) {
		call("ReleaseClient", null, aHandle);
		sEvents.remove(aHandle);
	}

	@Implementation
	protected boolean SendData(int aHandle, byte[] aData, int aLen) {
		return call("SendData", Arrays.copyOf(aData, aLen), aHandle);
	}

	@Implementation
	protected boolean P2PRequest(int aHandle, String aDeviceID, int aChannel, int aMediaType, int aIsP2P, String aAesKey) {
		return call("P2PRequest", null, aHandle, aDeviceID, aChannel, aMediaType, aIsP2P, aAesKey);
	}

	@Implementation
	protected void CloseTransfer(int aHandle) {
		call("CloseTransfer", null, aHandle);
	}

	/** P2PManager passes (device ID, channel, JSON, message ID, direct); the answer is group 4, status = message ID. */
	@Implementation
	protected boolean QueryOrSetting(int aHandle, String aKey, int aIsInt, String aParam, int aValue, int aValueLen) {
		return call("QueryOrSetting", null, aHandle, aKey, aIsInt, aParam, aValue);
	}

	/** P2PManager passes (channel, media type, 1). */
	@Implementation
	protected boolean ChangeStreamType(int aHandle, int aStreamType, int aChannel, int aWidth) {
		return call("ChangeStreamType", null, aHandle, aStreamType, aChannel, aWidth);
	}

	@Implementation
	protected boolean EnableSound(int aHandle, boolean aEnable) {
		return call("EnableSound", null, aHandle, aEnable ? 1 : 0);
	}

	@Implementation
	protected boolean EnableTalk(int aHandle, boolean aEnable) {
		return call("EnableTalk", null, aHandle, aEnable ? 1 : 0);
	}

	/** The device ID is passed as aLanIP; the answer is group 3 (status 5 with the JSON, or 6). */
	@Implementation
	protected boolean IsUPNPSport(int aHandle, String aLanIP) {
		return call("IsUPNPSport", null, aHandle, aLanIP);
	}

	/** P2PManager passes (device ID, channel, rtmp URL, time-out). */
	@Implementation
	protected boolean StartCloudPlay(int aHandle, String aPlayBackFileName, int aChannel, String aAESKey, int aMediaType) {
		return call("StartCloudPlay", null, aHandle, aPlayBackFileName, aChannel, aAESKey);
	}

	@Implementation
	protected void StopCloudPlay(int aHandle, String aPlayBackFileName, int aChannel) {
		call("StopCloudPlay", null, aHandle, aPlayBackFileName, aChannel);
	}

	/** P2PManager passes the PTZ command as aBoardrateID. */
	@Implementation
	protected boolean PTZConfig(int aHandle, int aBoardrateID, short aPanSpeed, short aTiltSpeed) {
		return call("PTZConfig", null, aHandle, aBoardrateID);
	}

	@Resetter
	public static void reset() {
		ReleaseZSip();
		sEvents.clear();
	}

	private static boolean call(String aKind, byte[] aData, Object... aArgs) {
		DataOutputStream nOut = sOut;
		if (nOut == null) {
			return false;
		}
		try {
			DeviceStandIn.send(nOut, aKind, aData, aArgs);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private static void receive(Socket s) {
		try {
			DataInputStream in = new DataInputStream(s.getInputStream());
			while (true) {
				DeviceStandIn.Msg m = DeviceStandIn.Msg.read(in);
				try {
					if (m.kind.equals("msg")) {
						P2PManager.HandlerMsg(m.i(0), m.i(1), m.a[2]);
						continue;
					}
					P2PClientEvents e = sEvents.get(m.i(0));
					if (e == null) {
						continue;
					}
					if (m.kind.equals("status")) {
						e.OnStatusReport(m.i(1), m.i(2), m.a[3]);
					} else if (m.kind.equals("frame")) {
						e.OnFrameData(m.i(0), m.data, m.data.length);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			// link closed
		}
	}
}
