package com.evdavel.zsight.net.datapacket;

/**
 * <p>Description: 
 * nvr talk on的语音数据
 * </p>
 *   
 */
public class CMDNvrTalkOnDataPacket extends BaseDataPacket{

	public CMDNvrTalkOnDataPacket() {
		super(0);
	}

	public CMDNvrTalkOnDataPacket(byte[] aHeaderData) {
		super(aHeaderData);
	}

	public void sendAudioData(int channel, byte[] audioData) {
		if (audioData != null) {
			packagePacket(audioData);
		}
	}
	
	// payload: 16 byte frame header (flag, length, timestamp) followed by the audio data
	public void packagePacket(byte []bytes) {
		int len = bytes.length+16;
		reSetBuffer(len + 12);
		setHeader(len, CMDConstants.CMD_NVR_TALK_ON_DATA);
		super.packagePacket();
		mBuff.putInt(1651978544);
		mBuff.putInt(bytes.length);
		mBuff.putLong(System.currentTimeMillis());
		if (bytes != null&&bytes.length>0) {
			mBuff.put(bytes);
		}
	}
}
