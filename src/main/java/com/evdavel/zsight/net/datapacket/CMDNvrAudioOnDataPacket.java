/*
 * Requests NVR audio on with a header-only packet, and reads the reply as an int back code
 * followed by audio coder parameters from the same buffer.
 */
package com.evdavel.zsight.net.datapacket;

import com.evdavel.zsight.net.data.AudioCoderParam;

/**
 * <p>Description: 
 * nvr client打开音频通路
 * </p>
 *   
 */
public class CMDNvrAudioOnDataPacket extends BaseDataPacket{
	private static int LENGH = 0;

	/** back code */
	private int backCode=-2;
	public AudioCoderParam param;
	
	public CMDNvrAudioOnDataPacket() {
		super(LENGH);
	}

	public CMDNvrAudioOnDataPacket(byte[] aHeaderData) {
		super(aHeaderData);
	}

	@Override	
	public void packagePacket() {
		setHeader(CMDConstants.CMD_NVR_AUDIO_ON);
		super.packagePacket();
	}

	@Override
	public void parsePacket() {
		super.parsePacket();
		// getBackCode returns -2 until this has run.
		backCode=this.getInt();
		this.param=new AudioCoderParam();
		this.param.parse(this.mBuff);
	}

	@Override
	public int getBackCode(){
		return this.backCode;
	}
}
