package com.evdavel.zsight.ui.activity;

import android.net.Uri;
import android.view.View;

/**
 * Fragment host callbacks similar to OnCaptureLandListener. Here setRequestedOrientation takes no
 * extra argument and there is no cancelAnimation.
 */
public interface OnShowFragmentListener extends OnBaseListener{
	/**获取标题栏*/
	View getTitleView();
	/**
	 * 上传图片或视频至服务器
	 * @param params 参数可能为General类，AlbumData类
	 * @return 返回插入到provider的Uri，可能为空。
	 * */
	Uri insert(int aProviderType, Object... params);
	
	/**设置屏幕的方向*/
	void setRequestedOrientation(int requestedOrientation);
	
	/**开启录像等的动画效果*/
	void startAnimation(boolean isRecorder, View... views);
	
	void updateUpnpTimeOut();
	
	/**
	 * 展示分享对话框
	 * @param dialogType 对话框类型
	 * */
	void showWhichDialog(int dialogType);
}
