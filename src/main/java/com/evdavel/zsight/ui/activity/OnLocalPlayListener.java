/*
 * Adds to OnCaptureLandListener access to the title and action bars, playing an item in a
 * direction, the current item index, an ImageWorker and dialogs by type.
 */
package com.evdavel.zsight.ui.activity;

import android.view.View;

import com.evdavel.zsight.utils.ImageWorker;

public interface OnLocalPlayListener extends OnCaptureLandListener{
	/**获取标题栏*/
	View getTitleView();
	
	/**获取底部操作栏*/
	View getActionView();
	
	/**开始播放指定的条目*/
	void startPlay(int aCurrentItem, int aDirection);
	
	/**获取当前Item的位置*/
	int getCurrentItem();
	
	/**获取加载或下载图片的工具类*/
	ImageWorker getImageWorker();

	/**
	 * 展示分享对话框
	 * @param aDialogType 对话框类型
	 * */
	void showWhichDialog(int aDialogType);
}
