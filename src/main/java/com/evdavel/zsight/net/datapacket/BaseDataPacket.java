package com.evdavel.zsight.net.datapacket;

import com.evdavel.zsight.net.data.Header;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * <p>
 * Description: high-level command packet<br>
 * 
 * </p>
 */

public class BaseDataPacket {
	public ByteBuffer mBuff;
	public Header mHeader;
	public byte[] mOtherData = null;

	/**
	 * constructor of BaseDataPacket
	 * 
	 * @param length :
	 *            the data length of the packet
	 */
	public BaseDataPacket(int length) {
		mBuff = ByteBuffer.allocate(length + 12);
		mHeader = new Header();
	}

	/**
	 * constructor of BaseDataPacket
	 * 
	 * @param data :
	 *            parse the header of the packet
	 */
	public BaseDataPacket(byte[] data) {
		mHeader = Header.parseHeader(data);
		mBuff = ByteBuffer.allocate(mHeader.length + 12);
		mBuff.order(ByteOrder.LITTLE_ENDIAN);
		mBuff.put(data);
	}

	/**
	 * put the content data into the packet
	 * 
	 * @param content :
	 *            the content data to be add into the packet
	 */
	public void putContentData(byte[] content) {
		if (content != null && content.length > 0) {
			((Buffer) mBuff).position(12);
			mBuff.put(content);
		}
	}

	/**
	 * set the header
	 * 
	 * @param commd
	 */
	public void setHeader(short commd) {
		setHeader(commd, (byte) 0);
	}

	/**
	 * set the header
	 * 
	 * @param commd
	 * @param channel
	 */
	public void setHeader(short commd, byte channel) {
		setHeader(0, (byte) 0, channel, commd);
	}

	/**
	 * set the header
	 * 
	 * @param length
	 * @param commd
	 */
	public void setHeader(int length, short commd) {
		setHeader(length, (byte) 0, (byte) 0, commd);
	}

	/**
	 * set the header
	 * 
	 * @param length
	 * @param channel
	 * @param commd
	 */
	public void setHeader(int length, byte channel, short commd) {
		setHeader(length, (byte) 0, channel, commd);
	}

	/**
	 * set the header
	 * 
	 * @param length
	 * @param type
	 * @param channel
	 * @param commd
	 */
	public void setHeader(int length, byte type, byte channel, short commd) {
		mHeader = new Header(length, type, channel, commd);
	}

	/**
	 * to package the packet
	 */
	public void packagePacket() {
		((Buffer) mBuff).clear();
		mBuff.order(ByteOrder.LITTLE_ENDIAN);
		mBuff.put(mHeader.toArray());
	}

	/**
	 * to parse the packet
	 */
	public void parsePacket() {
		((Buffer) mBuff).position(12);
	}

	/**
	 * to transfer the buffer in this packet to the byte array
	 */
	public byte[] toArrayByte() {
		int pos = mBuff.position();
		((Buffer) mBuff).limit(pos);
		((Buffer) mBuff).position(0);

		byte[] nData = new byte[mBuff.remaining()];
		mBuff.get(nData);

		return nData;
	}
	
	/**
	 * put the data and fill the byte array
	 * @param data
	 * @param fill
	 */
	public void putByte(byte[] data, int fill) {
		if (data != null) {
			if (data.length >= fill) {
				mBuff.put(data);
			} else {
				mBuff.put(data);
				int nLen = fill - data.length;
				for (int i = 0; i < nLen; i++) {
					mBuff.put((byte) 0);
				}
			}
		}
	}
	
	public int getNextByte(){
		return mBuff.get()&0xff;
	}

	/**
	 * to get the next bytes
	 * @param count : the number of bytes to read
	 * @return
	 */
	public byte[] getBytes(int count) {
		byte[] nDatas=new byte[count];
		mBuff.get(nDatas);
		return nDatas;
	}

	/**
	 * to get the next number stored in buffer as an int
	 * 
	 * @return
	 */
	public int getInt() {
		return mBuff.getInt() & 0xffffffff;
	}

	/**
	 * Gets the next short stored in this buffer and converts it to an int memory.
	 * @return a short between 0 and 65535
	 */
	public int getShort() {
		return mBuff.getShort() & 0xffff;
	}

	/**
	 * release the packet
	 */
	public void release() {
		mHeader = null;
		if (mBuff != null) {
			((Buffer) mBuff).clear(); 
			mBuff = null;
		}
		mOtherData = null;
	}

	public void reSetBuffer(int length) {
		if (mBuff != null) {
			((Buffer) mBuff).clear(); 
			mBuff = null;
		}
		mBuff = ByteBuffer.allocate(length + 12);
	}

	public int getDataLen() {
		return mHeader.length;
	}

	public int getType() {
		return mHeader.type;
	}

	public int getChannel() {
		return mHeader.channel;
	}

	public short getCmd() {
		return mHeader.commd;
	}

	public String toString() {
		String nStr;
		if (mHeader != null) {
			nStr = "head:" + mHeader.toString() + "\r\n";
		} else {
			nStr = "no header, may be released!\n";
		}
		return nStr;
	}

	/**
	 * to parse the packet
	 * @param header
	 * @param data
	 */
	public void parse(Header header, byte[] data) {
		this.mHeader = header;
		if (mBuff != null) {
			((Buffer) mBuff).clear(); 
			mBuff = null;
		}
		mBuff = ByteBuffer.allocate(mHeader.length + 12);
		mBuff.order(ByteOrder.LITTLE_ENDIAN);
		mBuff.put(mHeader.toArray());
		mBuff.put(data);
		((Buffer) mBuff).position(12);

	}
	/**
	 * to get the back code of the packet
	 * @return
	 */
	public int getBackCode(){
		return -2;
	}
	
	public static short getHeaderCmd(byte[] head) {
		short nCmd=-1;
		if (head != null && head.length >= 12) {
			ByteBuffer nBuff = ByteBuffer.allocate(12);
			nBuff.order(ByteOrder.LITTLE_ENDIAN);
			nBuff.put(head, 0, 12);
			((Buffer) nBuff).position(10);
			nCmd=(short)(nBuff.getShort()&0xffff);
		}
		return nCmd;
	}
	
	public static int getDataLen(byte[] head) {
		int nLen=-1;
		if (head != null && head.length >= 12) {
			ByteBuffer nBuff = ByteBuffer.allocate(12);
			nBuff.order(ByteOrder.LITTLE_ENDIAN);
			nBuff.put(head, 0, 12);
			((Buffer) nBuff).position(4);
			nLen=nBuff.getInt()&0xffffffff;
		}
		return nLen;
	}
	
	/**
	 * to parse the command packet according to the receive data
	 * @param receiveData
	 * @return
	 */
	public final static BaseDataPacket parsePacket(byte[] receiveData) {
		BaseDataPacket nPacket = null;
		short nCmd = getHeaderCmd(receiveData);
		switch (nCmd) {
		case CMDConstants.CMD_START_VIDEO:
		case CMDConstants.CMD_START_SUBVIDEO:
		case CMDConstants.CMD_START_720P:
			nPacket = new VideoDataPacket(receiveData);
			break;
		case CMDConstants.CMD_PLAYBACK_PLAY: // replay the video data
		case CMDConstants.CMD_R_SEARCH_PLAYLIST: // search the play list
			nPacket = new PlayBackDataPacket(receiveData);
			break;
		case CMDConstants.CMD_S_DEV_PARA: // set parameter
		case CMDConstants.CMD_R_DEV_PARA:// read parameter
			nPacket = new SystemParameterDataPacket(receiveData);
			break;
		case CMDConstants.CMD_REQ_LOGIN:
			nPacket = new LoginDataPacket(receiveData);
			break;
		case CMDConstants.CMD_NVR_AUDIO_ON:
			nPacket = new CMDNvrAudioOnDataPacket(receiveData);
			break;
		case CMDConstants.CMD_TALK_ON:
		case CMDConstants.CMD_TALK_OFF:
		case CMDConstants.CMD_TALK_DATA:
		case CMDConstants.CMD_SET_AUDIOSWITCH:
			nPacket = new AudioDataPacket(receiveData);
			break;
		case CMDConstants.CMD_G_WIFI_AP:// CMD_G_WIFI_AP
			nPacket = new DeviceWifi(receiveData);
			break;
		case CMDConstants.CMD_S_WIFI_CONNECT:// CMD_S_WIFI_CONNECT
			nPacket = new DeviceWifi(receiveData);
			break;
		case CMDConstants.CMD_ID_PING:// CMD_ID_PING
			nPacket = new CMDIDPingDataPacket(receiveData);
			break;
		case -28555:// remote control
			nPacket = new RemoteControlPacket(receiveData);
			break;
		case -23808: // control direction
			nPacket = new PtzDataPacket(receiveData);
			break;
		default:
			break;
		}
		return nPacket;
	}
}
