/*
 * Builds talk commands as a 12-byte header plus an optional payload, and decodes the replies to
 * talk on and audio switch. Every send path goes through the private packagePacket, which sizes
 * the buffer, writes the header and then the payload.
 */
package com.evdavel.zsight.net.datapacket;

import com.evdavel.zsight.net.data.AudioCoderParam;
import com.evdavel.zsight.net.data.DataUtils;
import com.evdavel.zsight.net.data.Header;

/**
 * <p>Description: audio command packet
 * </p>
 *   
 */
public class AudioDataPacket extends BaseDataPacket {
	/** audio consult */
	public AudioCoderParam param;
	/**
	 * Stays -2, the same as the base default, until a reply to talk on or audio switch has been
	 * parsed.
	 */
	private int backCode = -2;

	/**
	 * new command
	 */
	public AudioDataPacket() {
		super(0);
	}

	/**
	 * parse the packet from the given buffer
	 * 
	 * @param aHeaderData
	 */
	public AudioDataPacket(byte[] aHeaderData) {
		super(aHeaderData);
	}

	// send the audio talk on command
	public void talkOn(int channel) {
		packagePacket(channel, CMDConstants.CMD_TALK_ON, null);
	}

	// send the audio talk off command
	public void talkOff(int channel) {
		packagePacket(channel, CMDConstants.CMD_TALK_OFF, null);
	}

	// send the audio data
	public void sendAudioData(int channel, byte[] audioData) {
		// A null payload sends nothing and leaves the buffer as it was.
		if (audioData != null) {
			packagePacket(channel, CMDConstants.CMD_TALK_DATA, audioData);
		}
	}

	/**
	 * Opens or closes the sending of audio data
	 * @param lChannel
	 * @param isOpen
	 */
	public void setAudioSwitch(int lChannel,boolean isOpen){
		byte []data=null;
		if(isOpen){
			data= DataUtils.intToByte(1);
		}else{
			data= DataUtils.intToByte(0);
		}
		packagePacket(lChannel, CMDConstants.CMD_SET_AUDIOSWITCH, data);
	}
	
	private void packagePacket(int channel, short cmd, byte[] bytes) {
		int len = 0;
		switch (cmd) {
		case CMDConstants.CMD_TALK_ON:
		case CMDConstants.CMD_TALK_OFF:
			len = 0;
			break;
		case CMDConstants.CMD_TALK_DATA:
			len = bytes.length;
			break;
		case CMDConstants.CMD_SET_AUDIOSWITCH:
			len = bytes.length;
			break;
		default:
			return;
		}
		// reSetBuffer adds another 12, so 320 audio bytes give a 344-byte buffer; after the header
		// and payload the position is 332, the length toArrayByte returns.
		reSetBuffer(len + 12);
		setHeader(len, (byte) channel, cmd);
		super.packagePacket();
		if (bytes != null) {
			putContentData(bytes);
		}
	}

	@Override
	public String toString() {
		return super.toString();
	}

	@Override
	public void parsePacket() {
		super.parsePacket();
		// Back code and param are reset first, so a reply to another command does not keep old
		// values.
		backCode=-2;
		param=null;
		switch (this.mHeader.commd) {
		case CMDConstants.CMD_TALK_ON:
			backCode=this.getInt();
			this.param=new AudioCoderParam();
			this.param.parse(this.mBuff);
			break;
		case CMDConstants.CMD_SET_AUDIOSWITCH:
			backCode=this.getInt();
			break;
		default:
			break;
		}
	}

	@Override
	public void parse(Header header, byte[] data) {
		super.parse(header, data);
		// Unlike parsePacket, param is not cleared here, so it keeps its last value unless this
		// reply is to talk on.
		backCode=-2;
		switch (this.mHeader.commd) {
		case CMDConstants.CMD_TALK_ON:
			backCode=this.getInt();
			this.param=new AudioCoderParam();
			this.param.parse(this.mBuff);
			break;
		case CMDConstants.CMD_SET_AUDIOSWITCH:
			backCode=this.getInt();
			break;
		default:
			break;
		}
	}

	@Override
	public int getBackCode() {
		return this.backCode;
	}
}
