/*
 * Central table of the app's shared names and numbers: string keys for Intent extras and stored
 * values, package-prefixed action strings, integer codes for handler messages and device or login
 * states, and the server endpoint URLs. The URL fields are plain static strings, each built once
 * at class load by prefixing HOST, so they hold the default host until init() runs. init() reads
 * the stored "currIdc" value through ZsightApp.mProfileUtils, chooses HOST from it and rebuilds
 * every URL. It therefore has to run after that setting changes and before any URL is read again.
 */
package com.evdavel.zsight.ui.activity;

import com.evdavel.zsight.ZsightApp;

public class Constants {
	public static final String APP_FIRST_START_KEY = "app_first_start_key";
	/**
	 * These values carry the package prefix, while APP_TOKENID_INVALIDATE does not; a sender and
	 * its receiver only match when both use the same constant, so the string itself must not be
	 * edited on one side only.
	 */
	public static final String APP_EXIT = "com.evdavel.zsight.app_exit" ;
	public static final String APP_LOGOUT = "com.evdavel.zsight.app_logout" ;
	public static final String APP_TOKENID_INVALIDATE = "TOKENID_INVALIDATE" ;
	public static final String DEVICE_UUID_KEY = "device_uuid_key";
	public static final String LIST_TO_LIVE_DEVICEINO = "deviceinfo";
	public static final String LIST_TO_LIVE_LOGIN_STATUS = "login_status";
	public static final String PROFILEUTILS_KEEPALIVE_KEY = "keepalive";
	public static final String DEVICE_FIRST_SETTING_KEY = "device_first_setting_key" ;
	/* 搜索局域网下的设备 */
	public static final String SEARCH_LAN_RECEIVER = "com.evdavel.zsight.device_search_lan_receiver";
	public static final String SEARCH_QR_ID_RECEIVER = "com.evdavel.zsight.device_search_qr_id_receiver";
	public static final String P2P_STATUS_RECEIVER = "com.evdavel.zsight.p2p_status_receiver";
	
	// 推送或者其他各种Intent extra
	public static final String EXTRA_APP_START = "app_start"; // 应用启动
	/**
	 * Extra keys are matched by exact string between the code that puts an extra and the code that
	 * reads it, so renaming a value silently turns every read into a missing extra.
	 */
	public static final String EXTRA_P2P_STATUS = "p2p_status";
	public static final String EXTRA_P2P_CONNECT = "p2p_connect";
	public static final String EXTRA_SEARCH_TYPE = "search_type";
	public static final String EXTRA_SEARCH_DEVICE = "search_device";
	public static final String EXTRA_SEARCH_CONNECTTYPE = "connecttype";
	public static final String EXTRA_SEARCH_COMPLETE = "search_complete";
	public static final String EXTRA_SEARCH_QR_ID = "search_qr_id";
	public static final String EXTRA_SEARCH_MINI_IPC_ID = "search_mini_ipc_id";
	public static final String EXTRA_PICTURE_VIDEO_VIDEO = "picture_video_video";
	public static final String EXTRA_PICTURE_VIDEO_POSITION = "picture_video_position";
	public static final String EXTRA_PICTURE_VIDEO_COUNT = "picture_video_count";
	public static final String EXTRA_PICTURE_VIDEO_PICTURE = "picture_video_picture";
	public static final String EXTRA_PICTURE_VIDEO_TYPE = "picture_video_type";
	public static final String EXTRA_LIVE_VIDEO_PATH = "live_video_path";
	// 获取设备sd的Intent 字段
	public static final String DEVICE_SD_RESULTCODE = "resultcode_sd" ; 
	/**
	 * Apart from DEVICE_SD_RESULTCODE, the SD-card keys share the "resultreason_" prefix and
	 * differ only in their suffix, so each suffix must stay unique within an Intent.
	 */
	public static final String DEVICE_SD_RESULTREASON = "resultreason_sd";
	public static final String DEVICE_SD_FREE = "resultreason_sdfree" ;
	public static final String DEVICE_SD_USED = "resultreason_sdused" ;
	public static final String DEVICE_SD_CARD ="resultreason_sdcard" ;
	// 设备的设置静音的intent字段
	public static final String DEVICE_MUTE_RESULTCODE = "resultcode_mute" ; 
	public static final String DEVICE_MUTE_RESULTREASON = "resultreason_mute";
	/**
	 * Handler what-codes for UI updates; they only need to differ from other codes sent to the
	 * same handler, and none of the values in this group repeat within it.
	 */
	public static final int CHANGE_VIDEO_SIZE_UI = 404 ;
	public static final int CHANGE_VIDEO_DECODER_UI2 = 504 ;
	public static final int DO_TALKON_RESULT_UI = 704 ;
	public static final int CHANGE_DEFAULT_PASSWORD_UI = 604 ;
	public static final int PLAYBACK_VIDEO_PLAYING_UI = 104 ;
	public static final int PLAYBACK_VIDEO_PLAYNEXT_UI = 204 ;
	public static final int PICTURE_VIDEO_LOADED_UI = 304 ;
	public static final int PICTURE_VIDEO_LOADED_ERROR = 305 ;
	// Intent action启动app的接收消息
	public static final String SEARCH_COMPLETE = "com.evdavel.zsight.device_search_complete" ;
	public static final String STOP_SEARCH = "com.evdavel.zsight.stop_search" ;
	public static final String SEARCH_MINI_IPC = "search_mini_ipc" ;
	public static final String DEVICE_MUTE_COMPLETE = "com.evdavel.zsight.device_mute_complete";
	// 设备ID搜索状态
	/**局域网搜索*/
	public static final int SEARCH_DEVICE_INLAN = 0 ;
    /**路由检测搜索*/
	public static final int SEARCH_DEVICE_UPNP = 1 ;
	/**P2P ping搜索*/
	public static final int SEARCH_DEVICE_P2P = 2 ;
	/**devliver查找设备状态*/
	public static final int SEARCH_DEVICE_DELIVER= 3 ;
	/**device play查找设备状态*/
	public static final int SEARCH_DEVICE_PLAY= 4 ;
	/**查找到设备*/
	public static final int SEARCH_DEVICE= 5 ;
	/**设备信息同步结束*/
	public static final int SYNC_DEVICE = 6 ;
    /**APP同步完成*/
	public static final int APP_SYNC_COMPELETE = 7;
	/**网络通讯 TCP*/
	public static final int DEVICE_STREAM_TCP = 5001;
	/**网络通讯 UDT*/
	public static final int DEVICE_STREAM_UDT = 5000;
	/**SD卡状态给服务器的消息ID*/
	public static final int DEVICESD_MSG_ID = 9;
	/**接收配置SD卡得到的消息ID*/
	public static final int DEVICESD_CONFIG_ID = 10;
	/**MUTE给服务器的消息ID*/
	public static final int MUTE_MSG_ID = 8;
	
	/**
	 * Values in these groups overlap: LOGIN_SUCCESS and LIVE_VIDEO_PING_DEVICE are both 0, and
	 * CHANGE_PASSWORD_SUCCESS and LIVE_VIDEO_LOGIN_RESULT_UI are both 3. A code therefore means
	 * something only when compared with constants from its own group.
	 */
	public static final int CLOUDCONNECTFAILED = 11 ;// 链接云通知GUI通知
	public static final int CLOUDCONNECTSUCC = 12;// 链接云通知GUI通知
	public static final int CLOUDRECVFAILED = 13;// 链接云通知GUI通知
	public static final int CHANGE_PASSWORD_FAILED = 4 ;// 修改失败
	public static final int CHANGE_PASSWORD_SUCCESS = 3 ;// 修改成功
	public static final int LIVE_VIDEO_UPDATE_TALK_UI = 1 ;//直播界面update对讲状态的GUI
	public static final int LIVE_VIDEO_PING_DEVICE = 0 ;//ping设备
	public static final int LIVE_VIDEO_LOGIN_DEVICE = 2 ;//login设备
	public static final int LIVE_VIDEO_LOGIN_RESULT_UI = 3 ;//login设备结果
	public static final int LIVE_VIDEO_START_PLAY_UI = 4 ;//开始播放 
	/**
	 * Failure results of the live-video flow are negative, so they can never collide with the step
	 * codes 0 to 5 of the same group.
	 */
	public static final int LIVE_VIDEO_START_PLAY_FAILD = -1;//开始播放失败
	public static final int LIVE_VIDEO_DEVICE_OFFLINE = -2;//设备离线
	public static final int LIVE_VIDEO_START_PLAY_TIMEOUT = 5;//播放超时
	public static final int AUTO_PLAY = 1709; //播放
	public static final int OPEN_TALK = 2714; //对讲
	public static final int CONNECT_DEVICE_ERROR = -3; // 连接失败
	public static final int LOGIN_SUCCESS = 0 ;// 设备列表的login状态 表示成功
	public static final int LOGIN_FAILED_PASSWORD_ERROR = 1 ;// 设备列表的login状态 表示密码错误
	public static final int LOGIN_FAILED_USER_NOT_EXIST = 2 ;// 设备列表的login状态 表示用户不存在
	
	/**
	 * DEVICE_OFFLINE is 5, the same value as LIVE_VIDEO_START_PLAY_TIMEOUT, and it differs from
	 * LIVE_VIDEO_DEVICE_OFFLINE, which is -2; use the constant that belongs to the code path being
	 * checked.
	 */
	public static final int DEVICE_OFFLINE = 5;
	
	/**
	 * Together with DEVICE_STREAM_UDT (5000) and DEVICE_STREAM_TCP (5001), these audio and talk
	 * results fill 5000 to 5009 with no value used twice, so a new code in this series has to
	 * start at 5010.
	 */
	public static final int DEVICE_OPEN_SOUND_FAILED = 5002;
	public static final int DEVICE_OPEN_TALK_FAILED = 5004;
	public static final int DEVICE_OPEN_TALK_SUCC = 5007;
	public static final int DEVICE_OPEN_SOUND_SUCC = 5008;
	public static final int DEVICE_SEND_DATA_FAILED = 5006;
	public static final int DEVICE_CLOSE_TALK_FAILED = 5005;
	public static final int DEVICE_CLOSE_SOUND_FAILED = 5003;
	public static final int DEVICE_CLOSE_TALK_SUCC = 5009;
		
	// super name and super password
	public static final String super_name = "smart_device";
	public static final String super_pwd = "smart_device"; 
	

	
	/**
	 * HOST and the URLs are left non-final so that init() can point them at another host; the
	 * initializers below give the default-host values seen before init() is called.
	 */
	public static String HOST = "https://openapi.service.example/";
	public static String LOGINURL = HOST + "user/usrlogin";
	public static String REGISTERURL = HOST + "user/add";
	public static String FORGETPWDURL = HOST + "user/forgetpwd";
	public static String MODIFYPWDURL = HOST + "user/modifypwd";
	public static String MODIFYNAMEURL = HOST + "user/modifyname";
	public static String SETALARMURL = HOST + "device/devsetalarm";
	
	public static String SETMIC = HOST +"device/set_mute";
	
	// GetSchedule
	public static String GetSchedule = HOST +"device/schedule_get";
	// SetSchedule
	public static String SetSchedule = HOST +"device/schedule_set";
	// DelSchedule
	public static String DelSchedule = HOST +"device/schedule_del";
	
	/**
	 * Each URL declared here has a matching reassignment in init(); a new endpoint added only here
	 * keeps the default host even after init() switches HOST.
	 */
	public static String DEVICELISTURL = HOST + "device/devlist";
	public static String  ADDDEVICEURL = HOST + "device/devadd" ;
	public static String MODIFDEVICNAMEEURL = HOST + "device/devmodify" ;
	public static String UPDATEDEVICEURL = HOST + "device/devupdate" ;
	public static String UPDATEDEVICESTATUSURL = HOST + "device/devcheckupdate";
	public static String SYNCDEVICEURL = HOST + "device/devbatchadd";
	public static String MESSAGELISTURL = HOST + "message/msgsearch";
	public static String READMESSAGE = HOST + "message/msgread" ;
	public static String DEVICE_DELETE_URL = HOST + "device/devdel";
	public static String DEVICE_GET_URL = HOST + "device/devget";
	
	public static String USER_LOGOUT_URL = HOST + "user/logout";
	
	public static String SHARE_URL = HOST + "device/share";
	public static String SHARE_LIST_URL = HOST + "device/sharelist";
	public static String SHARE_OPERATE_URL = HOST + "device/shareoperate";
	
	public static String TIMEZONELIST = HOST + "common/timezonelist";
	public static String GETTIMEZONE = HOST + "common/gettimezone";
	
	public static String STORAGELIST = HOST + "device/storagelist";
	public static String RECORDLIST = HOST + "device/recordlist";
	public static String PLAYBACK = HOST + "device/playback";
	public static String MEGDELETE = HOST + "message/msgdelete";
	
	/**
	 * Takes the stored "currIdc" value, defaulting to "", as the new host. A non-empty value is
	 * used exactly as stored and each path is appended with no separator, so a stored host H turns
	 * LOGINURL into H + "user/usrlogin"; H must therefore end with a slash.
	 */
	public static void init(){
		String string = ZsightApp.mProfileUtils.ReadStrValue("currIdc", "");
		// Both null and "" fall back to the default host, so calling init() after clearing the
		// setting also undoes an earlier switch.
		if (string!= null && !string.equals("")) {
			HOST = string;
		}else{
			HOST = "https://openapi.service.example/";
		}
		// All reassignments must come after HOST is set; their order among themselves does not
		// matter because each depends only on HOST.
		LOGINURL = HOST + "user/usrlogin";
		REGISTERURL = HOST + "user/add";
		FORGETPWDURL = HOST + "user/forgetpwd";
		MODIFYPWDURL = HOST + "user/modifypwd";
		MODIFYNAMEURL = HOST + "user/modifyname";
		SETALARMURL = HOST + "device/devsetalarm";
		SETMIC = HOST +"device/set_mute";
		DEVICELISTURL = HOST + "device/devlist";
		ADDDEVICEURL = HOST + "device/devadd";
		MODIFDEVICNAMEEURL = HOST + "device/devmodify";
		UPDATEDEVICEURL = HOST + "device/devupdate";
		UPDATEDEVICESTATUSURL = HOST + "device/devcheckupdate";
		SYNCDEVICEURL = HOST + "device/devbatchadd";
		MESSAGELISTURL = HOST + "message/msgsearch";
		READMESSAGE = HOST + "message/msgread";
		DEVICE_DELETE_URL = HOST + "device/devdel";
		DEVICE_GET_URL = HOST + "device/devget";
		USER_LOGOUT_URL = HOST + "user/logout";
		SHARE_URL = HOST + "device/share";
		SHARE_LIST_URL = HOST + "device/sharelist";
		SHARE_OPERATE_URL = HOST + "device/shareoperate";
		TIMEZONELIST = HOST + "common/timezonelist";
		GETTIMEZONE = HOST + "common/gettimezone";
		STORAGELIST = HOST + "device/storagelist";
		RECORDLIST = HOST + "device/recordlist";
		PLAYBACK = HOST + "device/playback";
		MEGDELETE = HOST + "message/msgdelete";
		GetSchedule = HOST +"device/schedule_get";
		SetSchedule = HOST +"device/schedule_set";
		DelSchedule = HOST +"device/schedule_del";
		
	}
}
