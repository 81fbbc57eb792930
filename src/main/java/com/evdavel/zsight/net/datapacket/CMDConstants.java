package com.evdavel.zsight.net.datapacket;

/**
 * <p>Description: all the commands constants for the packet commands
 * </p>
 *   
 */
public final class CMDConstants {
	/** the ping packet for the device */
	public final static short CMD_PING = (short) 0x9001;//
	/** stop receiving the video data */
	public final static short CMD_STOP_VIDEO = (short) 0x9003;//
	/** replay the video data */
	public final static short CMD_PLAYBACK_PLAY = (short) 0x9903;
	/** search the play list */
	public final static short CMD_R_SEARCH_PLAYLIST = (short) 0x9900;
	/** stop replaying the video data */
	public final static short CMD_PLAYBACK_STOP = (short) 0x9905;

	/** the id ping packet for the device */
	public final static short CMD_ID_PING = (short) 0x9050;
	/** get channel info */
	public final static short CMD_R_CHNINFO = (short) 0x9022;
	/** request the status */
	public final static short CMD_R_DEV_INFO = (short) 0x9800;
	/** get the camera parameters */
	public final static short CMD_R_DEV_PARA = (short) 0x9100;
	/** set the camera parameter */
	public final static short CMD_S_DEV_PARA = (short) 0xA100;

	/** start the video data 1080P */
	public final static short CMD_START_1080P = (short) 0x5001;
	/** start the video data */
	public final static short CMD_START_VIDEO = (short) 0x9002;
	/** start the sub video data */
	public final static short CMD_START_SUBVIDEO = (short) 0x90A2;
	/** start the video data 720P */
	public final static short CMD_START_720P = (short) 0x5000;
	
	/** request login */
	public final static short CMD_REQ_LOGIN = (short) 0x9A00;

	/** set the switch of audio data */
	public final static short CMD_SET_AUDIOSWITCH = (short) 0x9066;
	/** audio talk on command */
	public final static short CMD_TALK_ON = (short) 0x9006;
	/** audio talk off command */
	public final static short CMD_TALK_OFF = (short) 0x9007;
	/** audio talk data command */
	public final static short CMD_TALK_DATA = (short) 0x9008;

	/**
	 * NVR talk on data command
	 */
	public final static short CMD_NVR_TALK_ON_DATA = (short) 0x9005;
	/** NVR audio on */
	public final static short CMD_NVR_AUDIO_ON = (short) 0x9004;

	/** get wifi status */
	public final static short CMD_G_WIFI_STATUS = (short) 0xA114;
	/** get the access points of the device */
	public final static short CMD_G_WIFI_AP = (short) 0xA112;
	/** set wifi */
	public final static short CMD_S_WIFI_CONNECT = (short) 0xA113;
}
