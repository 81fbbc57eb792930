package com.evdavel.zsight.net.data;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * <p>
 * Description: The access point structure body, which is the AP structure for
 * searching wifi. <br>
 * </p>
 * 
 */
public final class WIFIAp {
	public static final byte KEY_ASCII = 0x00;// ASCII key type
	public static final byte KEY_HEX = 0x01;// HEX key type

	public static final byte STATUS_OFF = 0x00; // closed status
	public static final byte STATUS_ON = 0x01; // opened status

	public static final int 	LENGTH = 72;
	public static final int	 	LENGTH_ROUTENAME= 32;
	public static final int 	LENGTH_PASSWD= 32;

	/**
	 * In the following, TYPE_NO_PASSWD, TYPE_WEP, and TYPE_WPA are passwd
	 * encryption types.
	 */
	public static final int TYPE_NO_PASSWD = 0x11;// no need for passwd
	public static final int TYPE_WEP = 0x12;// WEP encryption protocol
	public static final int TYPE_WPA = 0x13;// WPA encryption protocol

	/** The network device name */
	public byte[] routeDeviceName;
	/** The AP passwd */
	public byte[] passwd;
	/** The network authentication mode */
	public byte authenticationMode;
	/** The network encryption protocol, WEP, WPA... */
	public byte encryptionProtocol;
	/** The index */
	public byte index;
	/** signal level */
	public byte signalLevel;
	/** The current connection status */
	public byte connectStatus = 0x00; // 0: not connected; 1: connected.
	/**
	 * Is the passwd HEX or ASCII. HEX: 1; ASCII: 0.
	 */
	public byte wepKeyMode = KEY_ASCII;
	/** Backup flag */
	public byte backupFlag;
	/** WEP key authentication type */
	public byte wepKeyAuthenType;

	public byte[] toArray() {
		ByteBuffer nBuff = ByteBuffer.allocate(LENGTH);
		nBuff.order(ByteOrder.LITTLE_ENDIAN);
		nBuff.put(routeDeviceName);
		for (int i = LENGTH_ROUTENAME - routeDeviceName.length; i >0; i--) {
			nBuff.put((byte) 0);
		}
		byte[] nkey= DataUtils.zmdEnCrypt(passwd);
		nBuff.put(nkey);
		for (int i = LENGTH_PASSWD - nkey.length; i >0; i--) {
			nBuff.put((byte) 0);
		}
		nBuff.put(authenticationMode);
		nBuff.put(encryptionProtocol);
		nBuff.put(index);
		nBuff.put(signalLevel);
		nBuff.put(connectStatus);
		nBuff.put(wepKeyMode);
		nBuff.put(backupFlag);
		nBuff.put(wepKeyAuthenType);
		return nBuff.array();
	}
	
	public static WIFIAp toWifiAp(byte[] bytes){
		WIFIAp ap= new WIFIAp();
		ByteBuffer nBuff = ByteBuffer.allocate(LENGTH);
		nBuff.order(ByteOrder.LITTLE_ENDIAN);
		nBuff.put(bytes);
		((Buffer) nBuff).position(0);
		byte[] temp=new byte[LENGTH_ROUTENAME];
		nBuff.get(temp);
		ap.routeDeviceName= DataUtils.stringToBytes(new String(temp), LENGTH_PASSWD);
		temp=new byte[LENGTH_PASSWD];
		nBuff.get(temp);
		ap.passwd= DataUtils.stringToBytes(DataUtils.zmdDeCrypt(temp), LENGTH_PASSWD);
		ap.authenticationMode=nBuff.get();
		ap.encryptionProtocol=nBuff.get();
		ap.index=nBuff.get();
		ap.signalLevel=nBuff.get();
		ap.connectStatus=nBuff.get();
		ap.wepKeyMode=nBuff.get();
		ap.backupFlag=nBuff.get();
		ap.wepKeyAuthenType=nBuff.get();
		return ap;
	}

	@Override
	public String toString() {
		return new String(routeDeviceName).trim();
	}
}
