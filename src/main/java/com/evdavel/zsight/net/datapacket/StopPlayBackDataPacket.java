/*
 * Holds an error code and a progress state for a stop-playback exchange, and getErrorCode
 * documents 0 as success. No code here changes either field, so they stay -1 and 0.
 */
package com.evdavel.zsight.net.datapacket;

public class StopPlayBackDataPacket extends BaseDataPacket {

	private int errorCode = -1;
	private int state = 0;
	private static final int LENGH = 0;

	public StopPlayBackDataPacket() {
		super(0x0);
	}

	public StopPlayBackDataPacket(byte[] aHeaderData) {
		super(aHeaderData);
	}

	
	@Override
	public void parsePacket() {
		super.packagePacket();
	}
	
	/**
	 * 获取运行状态(进度)
	 * @return
	 */
	public int getProgress(){
		return state;
	}
	
	/**
	 * 获取退出状态
	 * @return 0 == success,else failed
	 */
	public int getErrorCode() {
		return errorCode;
	}

	@Override
	public String toString() {
		String nHeadstr = super.toString();
		return nHeadstr + "Content: errorCode=" + errorCode
				+ "state" + state;
	}
}
