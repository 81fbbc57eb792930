/*
 * Callbacks to store a picture or video through a provider by type, set screen orientation with an
 * extra argument, and start or cancel animations on given views, with a recording flag.
 */
package com.evdavel.zsight.ui.activity;

import android.net.Uri;
import android.view.View;

public interface OnCaptureLandListener {
	/**
	 * 上传图片或视频至服务器
	 * @param params 参数可能为General类，AlbumData类
	 * @return 返回插入到provider的Uri，可能为空。
	 * */
	Uri insert(int aProviderType, Object... params);
	
	/**设置屏幕的方向*/
	void setRequestedOrientation(int requestedOrientation, int aExtra);
	
	/**开启录像等的动画效果*/
	void startAnimation(boolean isRecorder, View... views);
	
	/**取消动画*/
	void cancelAnimation(boolean isRecorder, View... views);
	
}
