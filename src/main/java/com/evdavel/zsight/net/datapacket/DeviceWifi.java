/*
 * Builds and decodes Wi-Fi access point packets for two commands: listing the APs a device sees,
 * and telling the device to connect to one. The deprecated methods open their own TCPClient, send
 * the request and read the reply synchronously. getAllWifiAps() and setWifiAp(WIFIAp) only fill
 * the packet buffer through packagePacket and do no I/O. Replies already received are decoded by
 * parsePacket or parse, which switch on the command id to fill either mWifiAps or backCode. AP
 * records are 72 bytes each, and repeats with the same toString are dropped so that only the first
 * is kept.
 */
package com.evdavel.zsight.net.datapacket;

import com.evdavel.zsight.net.client.TCPClient;
import com.evdavel.zsight.net.data.DataUtils;
import com.evdavel.zsight.net.data.Header;
import com.evdavel.zsight.net.data.WIFIAp;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class DeviceWifi extends BaseDataPacket {


	/**
	 * Replaced by a new list on every list reply; null until one has been parsed.
	 */
	public List<WIFIAp> mWifiAps = null;//清单
	/**
	 * Stays -1 until a connect reply is parsed, then holds the int the device returned.
	 */
	private int backCode = -1;


	public DeviceWifi() {
		super(0);
	}


	public DeviceWifi(byte[] aHeaderData) {
		super(aHeaderData);
	}
	
	/**
	 * Deprecate!,此方法为旧的wifi读取方式.
	 * @param aP2PID
	 * @param aPort
	 * @param aRet
	 */
	@Deprecated
	public void getAllWifiAps(String aP2PID, int aPort, List<WIFIAp> aRet){

		final short cmdID  =CMDConstants.CMD_G_WIFI_AP;
		String tmpString = new String();
		//获取wifi列表
		Header header;
		// The client is closed in finally. Errors are printed rather than thrown, so after a
		// failure aRet keeps only the APs added before it.
		TCPClient client = new TCPClient();
		try 
		{
			header = new Header(cmdID);
			byte[] data = header.toArray();
			client.setInputStremTimeout(10000);
			client.connect(aP2PID, aPort);
			client.send(data);
			//接收数据包头
			InputStream is;
			is = client.receive();
			if (null != is) {
				header = Header.getHeader(is);
				if (null != header) {
					int dataLen = header.length;
					// Trailing bytes that don't fill a whole record are never read: a 220-byte
					// payload gives 3 records and leaves 4 bytes in the stream.
					int count = dataLen/72;
					for (int i = 0; i < count; ++i) {
						byte[] bytes = new byte[72];
						int len = 0;
						// read may return fewer bytes than asked for, so this loops until all 72
						// are in; a negative count means the stream ended.
						while (len < bytes.length) {
							int n = is.read(bytes, len, bytes.length - len);
							if (n < 0)
								throw new IOException("connection closed");
							len += n;
						}
						final WIFIAp ap = WIFIAp.toWifiAp(bytes);
						// skip access points already received
						if (tmpString.indexOf("-:" + ap.toString() + "-~~") != -1)
							continue;
						aRet.add(ap);
						// Each entry is wrapped in "-:" and "-~~" so that indexOf matches a whole
						// AP string and not part of a longer one.
						tmpString += "-:" + ap.toString() + "-~~"; 
					}//for
				}//if
			}//if
		} catch (IOException e1) {
			e1.printStackTrace();
		} finally {
			if (client != null)
				client.close();
		}//try
	}
	
	/**
	 * Deprecate!
	 * @param aSet---> WIFIAp
	 * @param aP2PID---> p2p id
	 * @param aPort
	 * @return Result---config set to device
	 */
	@Deprecated
	public boolean setWifiAp(WIFIAp aSet, String aP2PID, int aPort) {
		boolean result = false;
		final short cmdID = CMDConstants.CMD_S_WIFI_CONNECT;
		TCPClient client = new TCPClient();
		// Declares a 72-byte payload, the size of one AP record, to sit ahead of aSet's bytes.
		Header header = new Header(72,cmdID);
		byte[] data = DataUtils.build(header.toArray(), aSet.toArray());
		try {
			client.setInputStremTimeout(30000);//timeout to 30 seconds
			client.connect(aP2PID, aPort);
			client.send(data);
			InputStream is = client.receive();
			// The finally block still closes the client on this early return.
			if (null == is)
				return false;
			header = Header.getHeader(is);
			// Only a reply with a payload is read. Its first 4 bytes are the result code, and 0
			// means success; an empty reply or any other code yields false.
			if (null != header && header.length > 0) {
				final byte[] ret = new byte[4];
				new DataInputStream(is).readFully(ret);
				int code = DataUtils.bytesToInt(ret, 0);
				result = (0 == code ? true : false);
			}
		} catch (IOException e) {
			e.printStackTrace();
			result = false;
		} finally {
			if (null != client)
				client.close();
		}
		return result;
	}
	
	public void getAllWifiAps() {
		packagePacket(CMDConstants.CMD_G_WIFI_AP, null);
	}
	
	public void setWifiAp(WIFIAp aSet) {
		// A null AP leaves the buffer as it was.
		if (null == aSet)
			return;
		packagePacket(CMDConstants.CMD_S_WIFI_CONNECT, aSet.toArray());
	}
	
	private void packagePacket(short cmd, byte[] data) {
		int dataSize = 0;
		// Unknown commands return before the buffer is touched. The connect case needs non-null
		// data because it reads data.length.
		switch (cmd) {
		case CMDConstants.CMD_G_WIFI_AP://getList
			dataSize = 0;
			break;
		case CMDConstants.CMD_S_WIFI_CONNECT://connect to wifi
			dataSize = data.length;
			break;
		default:
			return;
		}
		// The buffer is sized to 12 plus the payload, e.g. 84 for a 72-byte AP or 12 for the list
		// request; the header and then any payload are written after.
		reSetBuffer(12 + dataSize);
		setHeader(dataSize, cmd);
		super.packagePacket();
		if (null != data)
			putContentData(data);
	}
	
	@Override
	public void parsePacket() {
		super.parsePacket();
		int dataLen;
		int count;
		// Command ids other than these two leave mWifiAps and backCode as they were.
		switch (getCmd()) {
		// Fills a fresh mWifiAps with getDataLen()/72 records read from mBuff. The HashSet keyed
		// on toString keeps the first AP of each string, and list order follows the reply; e.g.
		// 144 bytes holding the same AP twice give one entry.
		case CMDConstants.CMD_G_WIFI_AP://wifi ap收集
			if (null != mWifiAps) {
				mWifiAps.clear();
				mWifiAps = null;
			}
			mWifiAps = new ArrayList<WIFIAp>();
			dataLen = getDataLen();
			count = dataLen / 72;
			HashSet<String> hs = new HashSet<String>();
			for (int i = 0; i < count; ++i) {
				final byte[] bytes = new byte[72];
				mBuff.get(bytes);
				final WIFIAp ap = WIFIAp.toWifiAp(bytes);
				if (hs.add(ap.toString())) {
					mWifiAps.add(ap);
				}
			}
			hs.clear();
			
			break;
		case CMDConstants.CMD_S_WIFI_CONNECT://result to connect wifi
			backCode = getInt();
			break;
		}
		
	}
	/**
	 * @param aHead :设备头
	 * @param aOtherData :载入数据
	 */
	@Override
	public void parse(Header aHead, byte[] aOtherData) {
		// Same decoding as parsePacket, done after super.parse has taken the given header and
		// payload.
		super.parse(aHead, aOtherData);
		int dataLen;
		int count;
		switch (getCmd()) {
		case CMDConstants.CMD_G_WIFI_AP://wifi ap收集
			if (null != mWifiAps) {
				mWifiAps.clear();
				mWifiAps = null;
			}
			mWifiAps = new ArrayList<WIFIAp>();
			dataLen = getDataLen();
			count = dataLen / 72;
			HashSet<String> hs = new HashSet<String>();
			for (int i = 0; i < count; ++i) {
				final byte[] bytes = new byte[72];
				mBuff.get(bytes);
				final WIFIAp ap = WIFIAp.toWifiAp(bytes);
				if (hs.add(ap.toString())) {
					mWifiAps.add(ap);
				}
			}
			hs.clear();
			break;
		case CMDConstants.CMD_S_WIFI_CONNECT://result to connect wifi
			backCode = getInt();
			break;
		}
	}
	
	@Override
	public int getBackCode() {
		return backCode;
	}
	
	@Override
	public String toString() {
		// Shows only backCode, not the AP list.
		String nHeadstr = super.toString();
		return nHeadstr
				+ "Content: backCode="
				+ backCode;
	}
}
