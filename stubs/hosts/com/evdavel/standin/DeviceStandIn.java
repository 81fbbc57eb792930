/*
 * Stand-in for a camera/DVR of this maker (and, on its P2P port, for the P2P/relay/cloud server
 * that libzsip reaches). It listens on 127.0.0.1, on free ports but for TCP, which takes 8000 (a
 * LAN camera's video port) where that is free:
 * - TCP (tcpPort): the device protocol the app's NetEngine, TCPClient and net/datapacket classes
 *   write and read: a 12-byte little-endian header (net/data/Header) and a body. Login checked
 *   against the user table of its settings block (cipher: the app's DataUtils), the settings block
 *   read (0x9100) and written (0xA100), device record (0x9800), live video/audio (0x9002, 0x90A2,
 *   0x5000; stop 0x9003), talk (0x9006/0x9008/0x9007), NVR audio and talk (0x9004/0x9005), PTZ
 *   (0xA300), remote keys (0x9075), recording search (0x9900) and play (0x9903, stop 0x9905),
 *   Wi-Fi list (0xA112) and connect (0xA113).
 * - UDP (udpPort): the LAN search (a 12-byte 0x9050 header) answered with the 244-byte device
 *   record, ipaddr 127.0.0.1 and videoPort tcpPort; and SmartLink datagrams from the SmartLinkAPI
 *   stand-in ("SMARTLINK <mode>\n<ssid>\n<password>"), after which it joins that Wi-Fi and
 *   announces itself (the same 12 + 244 bytes) to UDP port 18080 of the sender, 20 times 500 ms
 *   apart.
 * - P2P (p2pPort): the link of ShadowP2PClient. Each message is: UTF kind, short n, n UTF
 *   arguments, int length, length bytes (java.io.DataOutputStream). From the app: InitZSip,
 *   IsUPNPSport, P2PRequest, CloseTransfer, ChangeStreamType, EnableSound, EnableTalk, SendData,
 *   QueryOrSetting, StartCloudPlay, StopCloudPlay, PTZConfig, ReleaseClient (first argument the
 *   client handle). To the app: "status" (handle, group, status, text), "frame" (handle; the
 *   bytes are one whole frame) and "msg" (type, status, text for P2PManager.HandlerMsg).
 * Media: see DeviceMedia. The SD card holds two recordings made at start, today 08:00:00 (normal)
 * and 12:30:00 (alarm), 10 s each, 320x240.
 */
package com.evdavel.standin;

import android.content.Context;

import com.evdavel.zsight.net.data.AudioCoderParam;
import com.evdavel.zsight.net.data.DataUtils;
import com.evdavel.zsight.net.data.Header;
import com.evdavel.zsight.net.data.SystemParameter;
import com.evdavel.zsight.net.data.WIFIAp;
import com.evdavel.zsight.utils.ProfileUtils;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceStandIn {

	// Offsets in the settings block (as SystemParameterDataPacket writes them)
	private static final int USERS = 21320, USER_MASK = 21960, WIFI_ON = 536;
	private static final String WIRED_MAC = "00:1A:2B:3C:4D:5E", WIFI_MAC = "00:1A:2B:3C:4D:5F";

	private static DeviceStandIn sLast;
	private final String mDeviceID;
	private final byte[] mBlock = new byte[SystemParameter.LENGTH];
	private int mDeviceType = 1, mChannels = 1; // a 720P IPC, one channel
	private volatile boolean mLanSearch = true, mUpnp = true, mStopped;
	private final ServerSocket mTcp, mP2P;
	private final DatagramSocket mUdp;
	private final Set<Socket> mSockets = Collections.newSetFromMap(new ConcurrentHashMap<Socket, Boolean>());
	private final Set<DataOutputStream> mP2PLinks = Collections.newSetFromMap(new ConcurrentHashMap<DataOutputStream, Boolean>());

	private final List<Integer> mPtz = new CopyOnWriteArrayList<Integer>();
	private final List<int[]> mKeys = new CopyOnWriteArrayList<int[]>();
	private final ByteArrayOutputStream mTalk = new ByteArrayOutputStream();
	private final List<String[]> mAir = new CopyOnWriteArrayList<String[]>(); // ssid, password, signal
	private volatile String mJoined;
	private final List<Rec> mRecs = new CopyOnWriteArrayList<Rec>();
	private volatile long mFormatEnd;
	private volatile boolean mStopPlayback;

	private static final class Rec {
		LocalDate date;
		int start, end, type, channel;
		String name;
		byte[] data;
	}

	private DeviceStandIn(String aDeviceID, String aUser, String aPassword) throws IOException {
		mDeviceID = aDeviceID;
		byte[] nUser = DataUtils.zmdEnCrypt(aUser), nPwd = DataUtils.zmdEnCrypt(aPassword);
		System.arraycopy(nUser, 0, mBlock, USERS, Math.min(16, nUser.length));
		System.arraycopy(nPwd, 0, mBlock, USERS + 16, Math.min(16, nPwd.length));
		mBlock[USER_MASK] = 1;
		mBlock[WIFI_ON] = 1;
		mAir.add(new String[] { "HomeNet", "12345678", "200" });
		mAir.add(new String[] { "Office", "office2024", "150" });
		mAir.add(new String[] { "Guest", "", "90" });
		LocalDate nToday = LocalDate.now();
		addRec(nToday, 8 * 3600, 10, 0);
		addRec(nToday, 12 * 3600 + 30 * 60, 10, 1);
		InetAddress nLocal = InetAddress.getByName("127.0.0.1");
		ServerSocket nTcp;
		try {
			nTcp = new ServerSocket(8000, 50, nLocal);
		} catch (IOException e) { // another stand-in holds it
			nTcp = new ServerSocket(0, 50, nLocal);
		}
		mTcp = nTcp;
		mP2P = new ServerSocket(0, 50, nLocal);
		mUdp = new DatagramSocket(0, nLocal);
	}

	public static DeviceStandIn start(String aDeviceID, String aUser, String aPassword) throws IOException {
		final DeviceStandIn d = new DeviceStandIn(aDeviceID, aUser, aPassword);
		sLast = d;
		d.thread("device tcp", new Runnable() {
			public void run() {
				d.accept(d.mTcp, false);
			}
		});
		d.thread("device p2p", new Runnable() {
			public void run() {
				d.accept(d.mP2P, true);
			}
		});
		d.thread("device udp", new Runnable() {
			public void run() {
				d.serveUdp();
			}
		});
		return d;
	}

	public int tcpPort() {
		return mTcp.getLocalPort();
	}

	public int p2pPort() {
		return mP2P.getLocalPort();
	}

	public int udpPort() {
		return mUdp.getLocalPort();
	}

	/**
	 * Points the app's LAN search (and SmartLink) at the stand-in started last: "lanSearchAddr"
	 * (host:port) in the zsight_decode profile.
	 */
	public static void pointApp(Context aContext) {
		new ProfileUtils(aContext, "zsight_decode").AddStrItem("lanSearchAddr", "127.0.0.1:" + sLast.udpPort());
	}

	public void stop() {
		mStopped = true;
		try {
			mTcp.close();
			mP2P.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		mUdp.close();
		for (Socket s : mSockets) {
			close(s);
		}
	}

	/** Device type as in DeviceInfo (0-3 IPC, 4 DVR, 5 NVR, 7 DVR) and number of channels. */
	public void setType(int aDeviceType, int aChannels) {
		mDeviceType = aDeviceType;
		mChannels = aChannels;
	}

	/** Whether it answers the LAN search (false: the app goes on to the P2P look-up). */
	public void answerLanSearch(boolean aAnswer) {
		mLanSearch = aAnswer;
	}

	/** Whether its router maps a UPnP port (false: the P2P look-up gives port 0, so the app uses P2P). */
	public void openUpnp(boolean aOpen) {
		mUpnp = aOpen;
	}

	public List<Integer> ptzCommands() {
		return mPtz;
	}

	/** Remote-control keys received, each {key, status}. */
	public List<int[]> remoteKeys() {
		return mKeys;
	}

	/** The talk audio received (TCP, NVR and P2P), as G.711 packets (4-byte prefix + samples). */
	public byte[] talkAudio() {
		synchronized (mTalk) {
			return mTalk.toByteArray();
		}
	}

	/** The current password of user slot 0 (changed by the app through the settings block). */
	public String password() {
		int n = 0;
		while (n < 16 && mBlock[USERS + 16 + n] != 0) {
			n++;
		}
		return DataUtils.zmdDeCrypt(Arrays.copyOfRange(mBlock, USERS + 16, USERS + 16 + n));
	}

	/** The Wi-Fi network it has joined, or null. */
	public String wifiNetwork() {
		return mJoined;
	}

	/** An alarm pushed to every app on its P2P link (P2PManager.HandlerMsg(0, 0, json)). */
	public void pushAlarm(int aType, int aChannel) {
		String nJson;
		try {
			nJson = new JSONObject().put("from_id", mDeviceID).put("MethodName", "AlarmPush").put("url", "")
					.put("create_time", System.currentTimeMillis() / 1000).put("type", aType).put("channel", aChannel)
					.toString();
		} catch (Exception e) {
			return;
		}
		for (DataOutputStream o : mP2PLinks) {
			try {
				send(o, "msg", null, 0, 0, nJson);
			} catch (IOException e) {
				mP2PLinks.remove(o);
			}
		}
	}

	/**
	 * The camera looks at the phone's screen: decodes the Wi-Fi QR code ("ssid\npassword") in the
	 * ARGB pixels, joins that network and announces itself to 127.0.0.1:18080.
	 */
	public boolean scanWifiCode(int[] aArgb, int aWidth, int aHeight) {
		try {
			String nText = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
					new RGBLuminanceSource(aWidth, aHeight, aArgb)))).getText();
			String[] nParts = nText.split("\n", 2);
			join(nParts[0], nParts.length > 1 ? nParts[1] : "", InetAddress.getByName("127.0.0.1"));
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	// ---------------------------------------------------------------- TCP

	private void accept(ServerSocket aServer, final boolean aIsP2P) {
		while (!mStopped) {
			try {
				final Socket s = aServer.accept();
				mSockets.add(s);
				thread("device conn", new Runnable() {
					public void run() {
						try {
							if (aIsP2P) {
								serveP2P(s);
							} else {
								serveTcp(s);
							}
						} catch (IOException e) {
							// connection ended
						} finally {
							close(s);
							mSockets.remove(s);
						}
					}
				});
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serveTcp(Socket s) throws IOException {
		DataInputStream in = new DataInputStream(s.getInputStream());
		OutputStream out = s.getOutputStream();
		Live nLive = null;
		byte[] nHead = new byte[12];
		while (true) {
			try {
				in.readFully(nHead);
			} catch (EOFException e) {
				break;
			}
			Header h = Header.parseHeader(nHead);
			if (h.length < 0 || h.length > SystemParameter.LENGTH) {
				break; // not this protocol
			}
			byte[] b = new byte[h.length];
			in.readFully(b);
			int ch = h.channel;
			switch (h.commd) {
			case (short) 0x9A00: // login
				reply(out, h, le(1, login(b)));
				break;
			case (short) 0x9100: // read the settings block
				synchronized (mBlock) {
					reply(out, h, mBlock.clone());
				}
				break;
			case (short) 0xA100: // write the settings block
				reply(out, h, le(writeBlock(b)));
				break;
			case (short) 0x9800: // device record
				reply(out, h, record());
				break;
			case (short) 0x9002:
			case (short) 0x90A2:
			case (short) 0x5000: // live video
				if (ch >= mChannels) {
					reply(out, h, le(1));
					break;
				}
				reply(out, h, le(0));
				if (nLive != null) {
					nLive.running = false;
				}
				nLive = new Live(tcpSink(out), h.commd == (short) 0x5000 ? 2 : h.commd == (short) 0x9002 ? 1 : 0, -1);
				nLive.audio = true;
				thread("device live", nLive);
				break;
			case (short) 0x9003: // stop video
				if (nLive != null) {
					nLive.running = false;
				}
				break;
			case (short) 0x9006: // talk on
				reply(out, h, concat(le(0), coderParam()));
				break;
			case (short) 0x9008: // talk data: a G.711 packet
				talk(b, 0);
				break;
			case (short) 0x9004: // NVR audio on: then audio frames on this connection
				reply(out, h, concat(le(0), coderParam()));
				nLive = new Live(tcpSink(out), -1, -1);
				nLive.audio = true;
				thread("device nvr audio", nLive);
				break;
			case (short) 0x9005: // NVR talk: 16-byte frame header + G.711
				talk(b, 16);
				break;
			case (short) 0xA300: // PTZ
				mPtz.add(b[0] & 0xFF);
				break;
			case (short) 0x9075: { // remote key: the app sends key and status under a length of 4
				byte[] nStatus = Arrays.copyOfRange(b, 4, 8);
				if (b.length < 8) {
					in.readFully(nStatus);
				}
				mKeys.add(new int[] { DataUtils.bytesToInt(b, 0), DataUtils.bytesToInt(nStatus, 0) });
				reply(out, h, Arrays.copyOf(b, 4));
				break;
			}
			case (short) 0x9900: // search recordings
				search(out, h, b);
				break;
			case (short) 0x9903: // play a recording
				if (play(out, h, b)) {
					return;
				}
				break;
			case (short) 0x9905:
				mStopPlayback = true;
				break;
			case (short) 0xA112: // Wi-Fi list
				reply(out, h, wifiList());
				break;
			case (short) 0xA113: // Wi-Fi connect
				reply(out, h, le(wifiConnect(b)));
				break;
			default:
				break;
			}
		}
		if (nLive != null) {
			nLive.running = false;
		}
	}

	private int login(byte[] b) {
		synchronized (mBlock) {
			for (int i = 0; i < 16; i++) {
				int nSlot = USERS + i * 40;
				if (mBlock[nSlot] != 0 && Arrays.equals(Arrays.copyOfRange(mBlock, nSlot, nSlot + 16),
						Arrays.copyOfRange(b, 0, 16))) {
					return Arrays.equals(Arrays.copyOfRange(mBlock, nSlot + 16, nSlot + 32),
							Arrays.copyOfRange(b, 16, 32)) ? 0 : 2;
				}
			}
		}
		return 1; // no such user
	}

	private int writeBlock(byte[] b) {
		if (b.length != mBlock.length) {
			return -1;
		}
		synchronized (mBlock) {
			System.arraycopy(b, 0, mBlock, 0, b.length);
			if (mBlock[WIFI_ON] == 0) {
				mJoined = null;
			}
		}
		return 0;
	}

	private static byte[] coderParam() {
		AudioCoderParam p = new AudioCoderParam();
		p.sampleRate = AudioCoderParam.SAMPLERATE_8K;
		p.audioType = AudioCoderParam.AUDIOTYPE_G711;
		p.enBitwidth = AudioCoderParam.ENBITWIDTH_16;
		p.recordVolume = 31;
		p.speakVolume = 31;
		p.framelen = 160;
		return p.toArray();
	}

	private void talk(byte[] b, int aSkip) {
		synchronized (mTalk) {
			if (b.length > aSkip) {
				mTalk.write(b, aSkip, b.length - aSkip);
			}
		}
	}

	/** The 244-byte device record of the LAN search, the announce and 0x9800. */
	private byte[] record() {
		ByteBuffer r = ByteBuffer.allocate(244).order(ByteOrder.LITTLE_ENDIAN);
		boolean nIpc = mDeviceType < 4;
		r.putInt((mDeviceType << 16) | (1 << 11) | (nIpc ? 1 << 9 : 0) | mChannels);
		put(r, nIpc ? "IPCAM" : "DVR", 32);
		put(r, mDeviceID, 32);
		put(r, "HW1.0", 32);
		put(r, "V1.0.0", 32);
		r.put(new byte[] { (byte) mChannels, 1, 1, 1, 1, 1, 1, 0 });
		r.putShort((short) 0).putShort((short) tcpPort()).putShort((short) tcpPort()).putShort((short) 0);
		put(r, "127.0.0.1", 20);
		put(r, "127.0.0.1", 20);
		put(r, "255.0.0.0", 20);
		put(r, mJoined != null ? WIFI_MAC : WIRED_MAC, 20);
		put(r, mDeviceID, 16);
		return r.array();
	}

	private static void put(ByteBuffer r, String s, int aLen) {
		byte[] b = Arrays.copyOf(s.getBytes(StandardCharsets.UTF_8), aLen);
		r.put(b);
	}

	// ---------------------------------------------------------------- recordings

	private void addRec(LocalDate aDate, int aStart, int aSeconds, int aType) {
		Rec r = new Rec();
		r.date = aDate;
		r.start = aStart;
		r.end = aStart + aSeconds;
		r.type = aType;
		String nDay = aDate.format(DateTimeFormatter.BASIC_ISO_DATE);
		// short name: ch-day-start-end-size, size 7 = QVGA (RecDirent reads parts 2, 3 and 4)
		r.name = String.format("/mnt/sd/%s/ch%02d-%s-%06d-%06d-7.264", nDay, r.channel, nDay,
				aStart / 3600 * 10000 + aStart / 60 % 60 * 100 + aStart % 60,
				r.end / 3600 * 10000 + r.end / 60 % 60 * 100 + r.end % 60);
		mRecs.add(r);
	}

	private byte[] data(Rec r) {
		synchronized (r) {
			if (r.data == null) {
				r.data = DeviceMedia.recording(320, 240, r.date.getYear(), r.date.getMonthValue(),
						r.date.getDayOfMonth(), r.start, r.end - r.start);
			}
			return r.data;
		}
	}

	private void search(OutputStream out, Header h, byte[] b) throws IOException {
		ByteBuffer q = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
		int nDay = q.getInt(16), nMonth = q.getInt(20), nYear = q.getInt(24), nMask = q.getInt(52);
		List<Rec> nFound = new ArrayList<Rec>();
		for (Rec r : mRecs) {
			if (r.date.getYear() % 100 == nYear && r.date.getMonthValue() == nMonth && r.date.getDayOfMonth() == nDay
					&& (nMask & (1 << r.channel)) != 0) {
				nFound.add(r);
			}
		}
		if (!nFound.isEmpty()) {
			ByteBuffer a = ByteBuffer.allocate(4 + 124 * nFound.size()).order(ByteOrder.LITTLE_ENDIAN);
			a.putInt(nFound.size());
			for (Rec r : nFound) {
				a.putShort((short) mRecs.indexOf(r)).putShort((short) 0).putInt(r.start).putInt(r.end)
						.putInt(data(r).length / 1000).putInt(r.channel).putInt(r.type).putInt(0);
				put(a, r.name, 96);
			}
			reply(out, h, a.array());
		}
		reply(out, h, new byte[0]); // end of the list
	}

	/** Replies to 0x9903; on success sends the file (header + movie data from p_offset) and returns true. */
	private boolean play(OutputStream out, Header h, byte[] b) throws IOException {
		ByteBuffer q = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
		int nOffset = q.getInt(4);
		String nName = new String(b, 24, 96, StandardCharsets.UTF_8).trim();
		for (Rec r : mRecs) {
			if (r.name.equals(nName) && r.channel == h.channel) {
				reply(out, h, le(0));
				byte[] nData = data(r);
				mStopPlayback = false;
				out.write(nData, 0, 512);
				for (int i = 512 + Math.max(0, nOffset); i < nData.length && !mStopPlayback; i += 4096) {
					out.write(nData, i, Math.min(4096, nData.length - i));
				}
				out.flush();
				return true;
			}
		}
		reply(out, h, le(1)); // no such recording
		return false;
	}

	// ---------------------------------------------------------------- Wi-Fi

	private byte[] wifiList() {
		if (mBlock[WIFI_ON] == 0) {
			return new byte[0];
		}
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (String[] n : mAir) {
			WIFIAp ap = new WIFIAp();
			ap.routeDeviceName = n[0].getBytes(StandardCharsets.UTF_8);
			ap.passwd = new byte[0];
			ap.authenticationMode = (byte) (n[1].isEmpty() ? WIFIAp.TYPE_NO_PASSWD : WIFIAp.TYPE_WPA);
			ap.encryptionProtocol = (byte) (n[1].isEmpty() ? 0 : 1);
			ap.index = (byte) mAir.indexOf(n);
			ap.signalLevel = (byte) Integer.parseInt(n[2]);
			ap.connectStatus = (byte) (n[0].equals(mJoined) ? 1 : 0);
			byte[] a = ap.toArray();
			o.write(a, 0, a.length);
		}
		return o.toByteArray();
	}

	/** 0 joined; -1 Wi-Fi off or no such network; -2 wrong password. */
	private int wifiConnect(byte[] b) {
		int n = 0;
		while (n < 32 && b[n] != 0) {
			n++;
		}
		String nSsid = new String(b, 0, n, StandardCharsets.UTF_8);
		for (String[] a : mAir) {
			if (a[0].equals(nSsid) && mBlock[WIFI_ON] != 0) {
				byte[] nExpect = Arrays.copyOf(DataUtils.zmdEnCrypt(a[1]), 32);
				if (!Arrays.equals(nExpect, Arrays.copyOfRange(b, 32, 64))) {
					return -2;
				}
				mJoined = nSsid;
				return 0;
			}
		}
		return -1;
	}

	private void join(String aSsid, String aPassword, final InetAddress aTo) {
		if (aSsid.equals(mJoined)) {
			return;
		}
		for (String[] a : mAir) {
			if (a[0].equals(aSsid)) {
				mAir.remove(a);
			}
		}
		mAir.add(new String[] { aSsid, aPassword, "220" });
		mBlock[WIFI_ON] = 1;
		mJoined = aSsid;
		thread("device announce", new Runnable() {
			public void run() {
				try {
					DatagramSocket s = new DatagramSocket();
					for (int i = 0; i < 20 && !mStopped; i++) {
						byte[] d = concat(new Header(244, (short) 0x9050).toArray(), record());
						s.send(new DatagramPacket(d, d.length, aTo, 18080));
						Thread.sleep(500);
					}
					s.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	// ---------------------------------------------------------------- UDP

	private void serveUdp() {
		byte[] nBuf = new byte[2048];
		while (!mStopped) {
			try {
				DatagramPacket p = new DatagramPacket(nBuf, nBuf.length);
				mUdp.receive(p);
				String nText = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
				Header h = Header.parseHeader(Arrays.copyOf(p.getData(), p.getLength()));
				if (nText.startsWith("SMARTLINK ")) {
					String[] nParts = nText.split("\n", 3);
					join(nParts[1], nParts.length > 2 ? nParts[2] : "", p.getAddress());
				} else if (h != null && h.commd == (short) 0x9050 && mLanSearch) {
					byte[] d = concat(new Header(244, (short) 0x9050).toArray(), record());
					mUdp.send(new DatagramPacket(d, d.length, p.getSocketAddress()));
				}
			} catch (IOException e) {
				// closed or a bad datagram
			}
		}
	}

	// ---------------------------------------------------------------- P2P server

	private void serveP2P(Socket s) throws IOException {
		DataInputStream in = new DataInputStream(s.getInputStream());
		final DataOutputStream out = new DataOutputStream(s.getOutputStream());
		mP2PLinks.add(out);
		Map<Integer, Live> nLives = new ConcurrentHashMap<Integer, Live>();
		try {
			while (true) {
				Msg m;
				try {
					m = Msg.read(in);
				} catch (EOFException e) {
					break;
				}
				if (m.kind.equals("InitZSip")) {
					continue;
				}
				final int hd = m.i(0);
				Live nLive = nLives.get(hd);
				if (m.kind.equals("IsUPNPSport")) {
					if (m.a[1].equals(mDeviceID)) {
						send(out, "status", null, hd, 3, 5, upnpJson());
					} else {
						send(out, "status", null, hd, 3, 6, "");
					}
				} else if (m.kind.equals("P2PRequest")) {
					boolean nIsP2P = m.i(4) == 1;
					stopLive(nLives, hd);
					if (!m.a[1].equals(mDeviceID) || m.i(2) >= mChannels) {
						send(out, "status", null, hd, 1, nIsP2P ? 101 : 201, "Device Not Available");
						continue;
					}
					send(out, "status", null, hd, 1, nIsP2P ? 100 : 200, "");
					send(out, "status", null, hd, 1, 10000, "");
					nLive = new Live(p2pSink(out, hd), m.i(3), -1);
					nLives.put(hd, nLive);
					thread("device p2p live", nLive);
				} else if (m.kind.equals("ChangeStreamType")) { // the app passes (channel, media type)
					if (nLive != null) {
						nLive.media = m.i(2);
					}
					send(out, "status", null, hd, 1, nLive != null ? 602 : 603, "");
				} else if (m.kind.equals("CloseTransfer") || m.kind.equals("ReleaseClient")
						|| m.kind.equals("StopCloudPlay")) {
					stopLive(nLives, hd);
				} else if (m.kind.equals("EnableSound")) {
					boolean nOn = m.i(1) == 1;
					if (nLive != null) {
						nLive.audio = nOn;
					}
					send(out, "status", null, hd, 1, nLive == null ? (nOn ? 501 : 503) : (nOn ? 500 : 502), "");
				} else if (m.kind.equals("EnableTalk")) {
					send(out, "status", null, hd, 1, m.i(1) == 1 ? 504 : 506, "");
				} else if (m.kind.equals("SendData")) { // 20-byte P2PAudioDataPacket header + G.711
					talk(m.data, 20);
				} else if (m.kind.equals("QueryOrSetting")) {
					send(out, "status", null, hd, 4, m.i(4), m.a[1].equals(mDeviceID) ? config(m.a[3]) : "no result");
				} else if (m.kind.equals("StartCloudPlay")) {
					stopLive(nLives, hd);
					int nStart = cloudStart(m.a[3]);
					if (!m.a[1].equals(mDeviceID) || nStart < 0) {
						send(out, "status", null, hd, 1, 301, "");
						continue;
					}
					send(out, "status", null, hd, 1, 300, "");
					nLive = new Live(p2pSink(out, hd), 2, nStart); // the cloud keeps the 720p main stream
					nLive.audio = true;
					nLives.put(hd, nLive);
					thread("device cloud play", nLive);
				} else if (m.kind.equals("PTZConfig")) {
					mPtz.add(m.i(1));
					send(out, "status", null, hd, 1, 604, "");
				}
			}
		} finally {
			mP2PLinks.remove(out);
			for (Integer hd : nLives.keySet()) {
				stopLive(nLives, hd);
			}
		}
	}

	private static void stopLive(Map<Integer, Live> aLives, int aHandle) {
		Live l = aLives.remove(aHandle);
		if (l != null) {
			l.running = false;
		}
	}

	private String upnpJson() {
		try {
			int nPort = mUpnp ? tcpPort() : 0;
			JSONObject q = new JSONObject();
			q.put("DevId", mDeviceID);
			q.put("UsrName", "admin");
			q.put("Password", "");
			q.put("DevType", (mDeviceType << 16) | (1 << 11) | (mDeviceType < 4 ? 1 << 9 : 0) | mChannels);
			q.put("LocalIp", "127.0.0.1");
			q.put("InternetIp", "127.0.0.1");
			q.put("LocalVideoPort", tcpPort());
			q.put("LocalHttpPort", 0);
			q.put("LocalPhonePort", tcpPort());
			q.put("UpnpVideoPort", nPort);
			q.put("UpnpHttpPort", 0);
			q.put("UpnpPhonePort", nPort);
			return new JSONObject().put("ReplyReason", "OK").put("QueryRes", q).toString();
		} catch (Exception e) {
			return "";
		}
	}

	/** Device configuration over P2P: SD-card status (GetDevStats) and format (config.sdexception). */
	private String config(String aJson) {
		try {
			JSONObject q = new JSONObject(aJson);
			String nMethod = q.optString("MethodName");
			JSONObject r = new JSONObject();
			if (nMethod.equals("GetDevStats")) {
				boolean nFormatting = System.currentTimeMillis() < mFormatEnd;
				long nUsed = 0;
				for (Rec rec : mRecs) {
					nUsed += data(rec).length;
				}
				nUsed = (nUsed + 999999) / 1000000; // MB
				r.put("ResultCode", "0").put("ResultReason", "ok").put("SD_Card", nFormatting ? "3" : "0");
				r.put("Free", String.valueOf(7600 - nUsed)).put("Used", String.valueOf(nUsed));
			} else if (nMethod.equals("config.sdexception") && q.optInt("Type") == 2) {
				mRecs.clear();
				mFormatEnd = System.currentTimeMillis() + 5000;
				r.put("ResultCode", "0").put("ResultReason", "ok");
			} else {
				return "no result";
			}
			return r.toString();
		} catch (Exception e) {
			return "no result";
		}
	}

	/** The start time (seconds of the day) in a cloud playback URL "...;start_time=yyyy-MM-dd HH:mm:ss", or -1. */
	private static int cloudStart(String aUrl) {
		int i = aUrl.indexOf("start_time=");
		try {
			return LocalDateTime.parse(aUrl.substring(i + 11).trim(), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
					.toLocalTime().toSecondOfDay();
		} catch (Exception e) {
			return -1;
		}
	}

	// ---------------------------------------------------------------- streams

	private interface Sink {
		void put(byte[] aFrame) throws IOException;
	}

	private static Sink tcpSink(final OutputStream out) {
		return new Sink() {
			public void put(byte[] aFrame) throws IOException {
				synchronized (out) {
					out.write(aFrame);
					out.flush();
				}
			}
		};
	}

	private static Sink p2pSink(final DataOutputStream out, final int aHandle) {
		return new Sink() {
			public void put(byte[] aFrame) throws IOException {
				send(out, "frame", aFrame, aHandle);
			}
		};
	}

	/** Live (aStartSec -1) or cloud stream: audio every 20 ms when on, video at FPS; media -1: audio only. */
	private final class Live implements Runnable {
		volatile boolean running = true, audio;
		volatile int media;
		final Sink sink;
		final int startSec;

		Live(Sink aSink, int aMedia, int aStartSec) {
			sink = aSink;
			media = aMedia;
			startSec = aStartSec;
		}

		public void run() {
			long t0 = System.currentTimeMillis();
			int nMedia = -2, n = 0;
			try {
				for (int nTick = 0; running && !mStopped; nTick++) {
					long nPts = nTick * 20000L;
					if (audio) {
						sink.put(DeviceMedia.audioFrame(nPts));
					}
					if (media >= 0 && nTick % (50 / DeviceMedia.FPS) == 0) {
						if (media != nMedia) {
							nMedia = media;
							n = 0;
						}
						int[] wh = size(nMedia);
						int nSec = startSec < 0 ? LocalTime.now().toSecondOfDay() : (startSec + nTick / 50) % 86400;
						sink.put(DeviceMedia.videoFrame(DeviceMedia.gop(wh[0], wh[1]).get(n % DeviceMedia.FPS),
								n % DeviceMedia.FPS == 0, nSec, nPts));
						n++;
					}
					long nWait = t0 + (nTick + 1) * 20L - System.currentTimeMillis();
					if (nWait > 0) {
						Thread.sleep(nWait);
					}
				}
			} catch (Exception e) {
				// the viewer went away
			}
		}
	}

	/** Picture size of a media type: 2 = 720p, 1 = main stream, 0 = sub stream. */
	private int[] size(int aMedia) {
		boolean nDvr = mDeviceType == 4 || mDeviceType == 7;
		if (aMedia == 2) {
			return new int[] { 1280, 720 };
		}
		if (nDvr) {
			return new int[] { 352, 240 };
		}
		return aMedia == 1 ? new int[] { 640, 480 } : new int[] { 320, 240 };
	}

	// ---------------------------------------------------------------- helpers

	private static void reply(OutputStream out, Header aRequest, byte[] aBody) throws IOException {
		byte[] d = concat(new Header(aBody.length, aRequest.channel, aRequest.commd).toArray(), aBody);
		synchronized (out) {
			out.write(d);
			out.flush();
		}
	}

	private static byte[] le(int... aValues) {
		ByteBuffer b = ByteBuffer.allocate(4 * aValues.length).order(ByteOrder.LITTLE_ENDIAN);
		for (int v : aValues) {
			b.putInt(v);
		}
		return b.array();
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	private void thread(String aName, Runnable r) {
		Thread t = new Thread(r, aName);
		t.setDaemon(true);
		t.start();
	}

	private static void close(Socket s) {
		try {
			s.close();
		} catch (IOException e) {
			// already closed
		}
	}

	/** A message of the P2P link (see the top of this file). */
	static final class Msg {
		String kind;
		String[] a;
		byte[] data;

		int i(int k) {
			return Integer.parseInt(a[k]);
		}

		static Msg read(DataInputStream in) throws IOException {
			Msg m = new Msg();
			m.kind = in.readUTF();
			m.a = new String[in.readShort()];
			for (int k = 0; k < m.a.length; k++) {
				m.a[k] = in.readUTF();
			}
			m.data = new byte[in.readInt()];
			in.readFully(m.data);
			return m;
		}
	}

	static void send(DataOutputStream out, String aKind, byte[] aData, Object... aArgs) throws IOException {
		synchronized (out) {
			out.writeUTF(aKind);
			out.writeShort(aArgs.length);
			for (Object o : aArgs) {
				out.writeUTF(String.valueOf(o));
			}
			out.writeInt(aData == null ? 0 : aData.length);
			if (aData != null) {
				out.write(aData);
			}
			out.flush();
		}
	}
}
