/*
 * Holds a device's network settings as a set of section records, one nested class per section,
 * each with a fixed LENGTH and a toArray. Each toArray packs its fields in declaration order,
 * little-endian, into a zero-filled buffer of exactly that size. The nested classes are inner
 * classes, so each instance is made through an enclosing NetworkParameter, as in outer.new FTP().
 * changeInfo holds UPDATE_ flags, for example UPDATE_DNS | UPDATE_FTP = 0x82. Every byte array
 * must hold its LENGTH_ count of bytes before toArray runs: a null or longer array makes put
 * throw, and a shorter one shifts later fields forward and leaves zeros at the end.
 */
package com.evdavel.zsight.net.data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**@brief The NetworkParameter struct*/
public final class NetworkParameter{
	/**
	 * The flags are distinct single bits from 0x1 to 0x400, so any set of them ORs into changeInfo
	 * without overlap; NO_UPDATE is the empty set.
	 */
	public static final int NO_UPDATE = 0x00000000;
	public static final int UPDATE_CENTERNET = 0x00000001;
	public static final int UPDATE_DNS = 0x00000002;
	public static final int UPDATE_ETH0CONFIG = 0x00000004;
	public static final int UPDATE_ETH1CONFIG = 0x00000008;
	public static final int UPDATE_PPPOESET = 0x00000010;
	public static final int UPDATE_NATCONFIG = 0x00000020;
	public static final int UPDATE_DOMAINCONFIG = 0x00000040;
	public static final int UPDATE_FTP = 0x00000080;
	public static final int UPDATE_EMAIL = 0x00000100;
	public static final int UPDATE_NTP = 0x00000200;
	public static final int UPDATE_WIFICONFIG = 0x00000400;
	
	/**
	 * 640 bytes, which equals the section LENGTHs (48+8+28+28+68+8+72+84+188+4+100 = 636,
	 * NetworkDevice counted once each for eth0Config and eth1Config) plus 4 for changeInfo.
	 */
	public static final int LENGTH = 128 * 5;
	public int changeInfo;
	
	/**
	 * Section objects stay null until assigned, because the constructor creates none of them.
	 */
	public CenterNetwork centerNet;
	public NetworkDNS dns;
	public NetworkDevice eth0Config;
	public NetworkDevice eth1Config;
	public PPPOE pppoeSet;
	public NatSet natConfig;
	public DynamicDomain domainConfig;
	public FTP ftp;
	public Email email;
	public NetworkNTP ntp;
	public WIFIDevice wifiConfig;
	 
	public NetworkParameter(){
		this.changeInfo = 0;
	}
	
	public final class CenterNetwork{
		public static final int LENGTH_CENTERIP = 4;
		public static final int LENGTH_DEVICEID = 15;
		public static final int LENGTH_PASSWD = 16;
		
		/**
		 * 4+1+15+16+4+2*4 = 48 bytes: the IP, the switch byte, the device id, the password, the
		 * heartBeat int and four short ports.
		 */
		public static final int LENGTH = LENGTH_CENTERIP + 1 + LENGTH_DEVICEID + LENGTH_PASSWD
				+ 4 + 2 * 4;
		
		public byte[] centerIP;
		public byte mSwitch;
		public byte[] deviceId;
		public byte[] passwd;
		public int heartBeat;
		public short phonePort;
		public short videoPort;
		public short httpPort;
		public short enrolPort;
		public CenterNetwork(){
			
		}
		/**
		 * Writes centerIP, mSwitch, deviceId, passwd, heartBeat and then the four ports. A short
		 * keeps its bit pattern, so a port of 40000 stored as (short) 40000 comes out as the bytes
		 * 0x40 0x9C.
		 */
		public byte[] toArray(){
	    		ByteBuffer aBuffer = ByteBuffer.allocate(CenterNetwork.LENGTH);
	    		aBuffer.order(ByteOrder.LITTLE_ENDIAN);
	    		aBuffer.put(this.centerIP);
	    		aBuffer.put(this.mSwitch);
	    		aBuffer.put(this.deviceId);
	    		aBuffer.put(this.passwd);
	    		aBuffer.putInt(this.heartBeat);
	    		aBuffer.putShort(this.phonePort);
	    		aBuffer.putShort(this.videoPort);
	    		aBuffer.putShort(this.httpPort);
	    		aBuffer.putShort(this.enrolPort);
	    		
	    		return aBuffer.array();
	    	}
	}
	
	public final class NetworkDNS{
		public static final int LENGTH_MDNSIP = 4;
		public static final int LENGTH_SDNSIP = 4;
		
		/**
		 * 8 bytes: mDNSIP then sDNSIP, 4 bytes each.
		 */
		public static final int LENGTH = LENGTH_MDNSIP + LENGTH_SDNSIP;
		
		public byte[] mDNSIP;
		public byte[] sDNSIP;
		
		public NetworkDNS(){
			
		}
		public byte[] toArray(){
	    		ByteBuffer aBuffer = ByteBuffer.allocate(NetworkDNS.LENGTH);
	    		aBuffer.order(ByteOrder.LITTLE_ENDIAN);
	    		aBuffer.put(this.mDNSIP);
	    		aBuffer.put(this.sDNSIP);
	    		
	    		return aBuffer.array();
	    	}
	}
	public final class NetworkDevice{
		/**
		 * Values for the dhcp and upnp bytes.
		 */
		public static final byte DHCP_OFF = 0;
		public static final byte DHCP_ON = 1;
		
		public static final byte UPNP_OFF = 0;
		public static final byte UPNP_ON = 1;
		
		public static final int LENGTH_LOCALIP = 4;
		public static final int LENGTH_MASK = 4;
		public static final int LENGTH_GATEWAY = 4;
		public static final int LENGTH_MAC = 6;
		
		/**
		 * 4+4+4+6+1+1+4*2 = 28 bytes; both eth0Config and eth1Config use this same layout.
		 */
		public static final int LENGTH = LENGTH_LOCALIP + LENGTH_MASK + LENGTH_GATEWAY
				+ LENGTH_MAC + 1 + 1 + 4*2;
		
		public byte[] localIP;
		public byte[] mask;
		public byte[] gateWay;
		public byte[] mac;
		public byte dhcp;
		public byte upnp;
		public short videoPort;
		public short httpPort;
		public short platPort;
		public short phonePort;

		public NetworkDevice(){
			
		}
		/**
		 * Packs the three 4-byte addresses and the 6-byte mac, then the dhcp and upnp bytes, then
		 * videoPort, httpPort, platPort and phonePort as little-endian shorts.
		 */
		public byte[] toArray(){
    		ByteBuffer aBuffer = ByteBuffer.allocate(NetworkDevice.LENGTH);
    		aBuffer.order(ByteOrder.LITTLE_ENDIAN);
    		aBuffer.put(this.localIP);
    		aBuffer.put(this.mask);
    		aBuffer.put(this.gateWay);
    		aBuffer.put(this.mac);
    		aBuffer.put(this.dhcp);
    		aBuffer.put(this.upnp);
    		aBuffer.putShort(this.videoPort);
    		aBuffer.putShort(this.httpPort);
    		aBuffer.putShort(this.platPort);
    		aBuffer.putShort(this.phonePort);
    		
    		return aBuffer.array();
    	}
	}
	
	public final class NetworkNTP{
		public static final int LENGTH_RESERVED = 3;
		
		/**
		 * One switch byte plus 3 reserved bytes, 4 in all.
		 */
		public static final int LENGTH = 1 + LENGTH_RESERVED;
		///NTP_cfg
		public byte ntp_switch;
		public byte[] reserved;
		public NetworkNTP(){
			
		}
		public byte[] toArray(){
    		ByteBuffer aBuffer = ByteBuffer.allocate(NetworkNTP.LENGTH);
    		aBuffer.order(ByteOrder.LITTLE_ENDIAN);
    		aBuffer.put(this.ntp_switch);
    		aBuffer.put(this.reserved);
    		
    		return aBuffer.array();
    	}
		
	}
	public final class PPPOE{
	 	public static final byte PPPOE_OFF = 0;
	 	public static final byte PPPOE_ON = 1;
	 	
	 	public static final int LENGTH_PPPOEIP = 4;
		public static final int LENGTH_USERNAME = 32;
		public static final int LENGTH_PASSWD = 16;
		public static final int LENGTH_RESERVED = 3;
		
		/**
		 * LENGTH_PPPOEIP*4 counts four ints of 4 bytes each, so the total is 16+16+32+1+3 = 68
		 * bytes; the sum lists passwd before userName, but only the total matters here.
		 */
		public static final int LENGTH = LENGTH_PPPOEIP*4 + LENGTH_PASSWD + LENGTH_USERNAME
				+1 + LENGTH_RESERVED;
		
		/**
		 * Each element is written as a 4-byte little-endian int; the array needs exactly
		 * LENGTH_PPPOEIP (4) elements to fill the 16 bytes set aside for it.
		 */
		public int[] PPPOEIP;
        public byte[] userName;
		public byte[] passwd;
		public byte PPPOESelected;
		public byte[] reserved;
		
		public PPPOE(){
			
		}
		public byte[] toArray(){
    		ByteBuffer aBuffer = ByteBuffer.allocate(PPPOE.LENGTH);
    		aBuffer.order(ByteOrder.LITTLE_ENDIAN);
    		// The loop runs over the array's actual length: a fifth int overflows the buffer,
    		// while fewer ints shift userName and the later fields forward.
    		for(int i=0;i<PPPOEIP.length;i++){
    			aBuffer.putInt(this.PPPOEIP[i]);
    		}
    		aBuffer.put(this.userName);
    		aBuffer.put(this.passwd);
    		aBuffer.put(this.PPPOESelected);
    		aBuffer.put(this.reserved);
    		
    		return aBuffer.array();
    	}
		
	}
	public final class NatSet{
		public static final int LENGTH_IP = 4;
		public static final int LENGTH_RESERVED = 3;
		
		/**
		 * 4+1+3 = 8 bytes.
		 */
		public static final int LENGTH = LENGTH_IP + 1 + LENGTH_RESERVED;
		
		public byte[] natIP;
		public byte valid;
		public byte[] reserved;
		
		public NatSet(){
			
		}
		public byte[] toArray(){
    		ByteBuffer aBuffer = ByteBuffer.allocate(NatSet.LENGTH);
    		aBuffer.order(ByteOrder.LITTLE_ENDIAN);
    		aBuffer.put(this.natIP);
    		aBuffer.put(this.valid);
    		aBuffer.put(this.reserved);
    		
    		return aBuffer.array();
    	}
		
	}
	public final class DynamicDomain{
	 	/**
	 	 * Codes for the server byte; the SELECTED_ values go in selected.
	 	 */
	 	public static final byte SERVER_3322 = 1;
    	public static final byte SERVER_DYNDDNS = 2;
    	
    	public static final byte SELECTED_OFF = 0;
    	public static final byte SELECTED_ON = 1;
    	
    	public static final int LENGTH_NAME = 32;
		public static final int LENGTH_USERNAME = 16;
		public static final int LENGTH_PASSWD = 16;
		public static final int LENGTH_RESERVED = 6;
		
		/**
		 * 32+16+16+2+6 = 72 bytes; the 2 covers the selected and server bytes.
		 */
		public static final int LENGTH = LENGTH_NAME + LENGTH_PASSWD +LENGTH_USERNAME 
				+2 + LENGTH_RESERVED;
		
		public byte[] name;
        public byte[] userName;
        public byte[] passwd;
        public byte selected;
        public byte server;
        public byte[] reserved;
		
		public DynamicDomain(){
			
		}
		/**
		 * The write order is name, userName, passwd, selected, server, reserved.
		 */
		public byte[] toArray(){
    		ByteBuffer aBuffer = ByteBuffer.allocate(DynamicDomain.LENGTH);
    		aBuffer.order(ByteOrder.LITTLE_ENDIAN);
    		aBuffer.put(this.name);
    		aBuffer.put(this.userName);
    		aBuffer.put(this.passwd);
    		aBuffer.put(this.selected);
    		aBuffer.put(this.server);
    		aBuffer.put(this.reserved);
    		
    		return aBuffer.array();
    	}
		
	}
	public final class FTP{
		public static final int LENGTH_SERVER = 32;
		public static final int LENGTH_ACCOUNT = 32;
		public static final int LENGTH_PASSWORD = 16;
		
		/**
		 * 32+32+16+4 = 84 bytes, ending with port as a 4-byte int.
		 */
		public static final int LENGTH = LENGTH_SERVER + LENGTH_ACCOUNT + LENGTH_PASSWORD
				+ 4;
		
		public byte[] server;
		public byte[] account;
		public byte[] password;
		public int port;
		
		public FTP(){
			
		}
		public byte[] toArray(){
    		ByteBuffer aBuffer = ByteBuffer.allocate(FTP.LENGTH);
    		aBuffer.order(ByteOrder.LITTLE_ENDIAN);
    		aBuffer.put(this.server);
    		aBuffer.put(this.account);
    		aBuffer.put(this.password);
    		aBuffer.putInt(this.port);
    		
    		return aBuffer.array();
    	}
	}
	
	public final class Email{
		public static final int LENGTH_TITLE = 64;
	    public static final int LENGTH_SERVER = 32;
	    public static final int LENGTH_ADDR = 32;
	    public static final int LENGTH_ACCOUNT = 32;
	    public static final int LENGTH_PASSWORD = 16;
	    public static final int SSL_OFF = 0;
	    public static final int SSL_ON = 1;
	    
	    /**
	     * 64+32+32+32+16 = 176 bytes of text fields plus three 4-byte ints, 188 in all.
	     */
	    public static final int LENGTH = LENGTH_TITLE + LENGTH_SERVER + LENGTH_ADDR 
	    		+ LENGTH_ACCOUNT + LENGTH_PASSWORD + 4 + 4 + 4;
		
		public byte[] title;
		public byte[] server;
		public byte[] addr;
		public byte[] account;
		public byte[] password;
		public int mode;
		/**
		 * Holds SSL_OFF or SSL_ON and is written as a full 4-byte int, as u16SslPort is.
		 */
		public int u8Sslswitch;//enum
		public int u16SslPort;
		
		public Email(){
			
		}
		/**
		 * The three ints follow the five byte arrays in the order mode, u8Sslswitch, u16SslPort.
		 */
		public byte[] toArray(){
    		ByteBuffer aBuffer = ByteBuffer.allocate(Email.LENGTH);
    		aBuffer.order(ByteOrder.LITTLE_ENDIAN);
    		aBuffer.put(this.title);
    		aBuffer.put(this.server);
    		aBuffer.put(this.addr);
    		aBuffer.put(this.account);
    		aBuffer.put(this.password);
    		aBuffer.putInt(this.mode);
    		aBuffer.putInt(this.u8Sslswitch);
    		aBuffer.putInt(this.u16SslPort);
    		
    		return aBuffer.array();
    	}
	}
	
	public final class WIFIDevice{
		/**
		 * Fixed at 100 bytes. WIFIDevice has no toArray of its own; wifiAddrMode packs through
		 * WIFIAddr.toArray into 28 of those bytes.
		 */
		public static final int LENGTH = 100;
		
		public WIFIAddr wifiAddrMode;
		public WIFIAp loginWifiDev;
		
		public WIFIDevice(){
			
		}
	}
	
	public final class WIFIAddr{
		public final static byte WIFI_OFF = 0;		
		public final static byte WIFI_ON = 1;	
		public final static byte DHCP_OFF = 0;		
		public final static byte DHCP_ON = 1;	
		
	    public final static int LENGTH_LOCALIP = 4;// IP
	    public final static int LENGTH_MASK = 4; //mask
	    public final static int LENGTH_GATEWAY = 4; //NetworkGate
	    public final static int LENGTH_MAC = 6; //MAC 
	    public final static int LENGTH_mDNSIP = 4; //main DNS
	    public final static int LENGTH_sDNSIP = 4; //slave DNS	
	    
	    /**
	     * 1+1+4+4+4+6+4+4 = 28 bytes, with the two flag bytes first.
	     */
	    public final static int LENGTH = 1 + 1 + LENGTH_LOCALIP + LENGTH_MASK + LENGTH_GATEWAY  
	    		+ LENGTH_MAC +LENGTH_mDNSIP + LENGTH_sDNSIP;
	    
	    
	    //WIFI_SELECTED
    	public byte u8Selected;		// 1:0
    	public byte dhcp;			// dhcp 1:0

	    public byte[] localIP;// IP
	    public byte[] mask; //mask
	    public byte[] gateWay; //NetworkGate
	    public byte[] mac; //MAC 
	    public byte[] mDNSIP; //main DNS
	    public byte[] sDNSIP; //slave DNS
		
	    public WIFIAddr(){
	    	
	    }
	    /**
	     * Starts with u8Selected and dhcp, then the addresses in declaration order; unlike
	     * NetworkDevice, this record also carries both DNS addresses.
	     */
	    public byte[] toArray(){
    		ByteBuffer aBuffer = ByteBuffer.allocate(WIFIAddr.LENGTH);
    		aBuffer.order(ByteOrder.LITTLE_ENDIAN);
    		aBuffer.put(this.u8Selected);
    		aBuffer.put(this.dhcp);
    		aBuffer.put(this.localIP);
    		aBuffer.put(this.mask);
    		aBuffer.put(this.gateWay);
    		aBuffer.put(this.mac);
    		aBuffer.put(this.mDNSIP);
    		aBuffer.put(this.sDNSIP);
    		return aBuffer.array();
    	}
	}
	
}
