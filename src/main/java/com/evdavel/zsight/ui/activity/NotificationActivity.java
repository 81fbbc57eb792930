/*
 * Clears notification 0, then picks the next screen from the top running task and finishes
 * straight after starting it. When the base of that task is another activity of this package,
 * MessageActivity opens with the device id as an extra. Otherwise the id is left in
 * ZsightApp.mMsgDevicesID and MainActivity is brought forward. isRunningApp separately reports
 * whether a process named after this package runs in the foreground.
 */
package com.evdavel.zsight.ui.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.evdavel.zsight.ZsightApp;
import com.evdavel.zsight.utils.LogUtils;

import java.util.List;

/**
 *@Desc 异常中断图标点击界面
 */

public class NotificationActivity extends Activity {
	
	public ActivityManager activityManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Activity.NOTIFICATION_SERVICE); 
		// The id 0 must match the id the notification was posted with.
		mNotificationManager.cancel(0);
		activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		String nDevicesId = getIntent().getStringExtra("deviceid");
		Intent nNewIntent = null;
		// Only the top task is examined. If it was started by another activity of this package,
		// MessageActivity opens directly. Otherwise, the device id is left in ZsightApp for MainActivity.
		List<ActivityManager.RunningTaskInfo> task_info = activityManager.getRunningTasks(20);
		if(task_info != null && task_info.size() > 0 && task_info.get(0).baseActivity.getPackageName().equalsIgnoreCase(this.getPackageName())
				&& !task_info.get(0).baseActivity.getClassName().equals(getClass().getName())){
			nNewIntent = new Intent(this,MessageActivity.class);
			nNewIntent.putExtra("DEVICE_ID",nDevicesId);
			LogUtils.e("******************************* 异常中断 转到 MessageActivity");
		}else{
			ZsightApp.mMsgDevicesID = nDevicesId;
			nNewIntent = new Intent(this, MainActivity.class);
			// Brings an existing MainActivity to the front instead of stacking a new instance.
			nNewIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			LogUtils.e("******************************* 异常中断 转到 MessageActivity");
		}
		
		startActivity(nNewIntent); 
		finish();
	}

	/**
	 * 判断当前程序在前台运行还是后台运行
	 *
	 * @return     boolean
	 */
	public boolean isRunningApp( ) {
		boolean isAppOnForeground = false;  
		// Relies on activityManager, which onCreate sets, so it only works after onCreate.
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		if (appProcesses == null) {
			return isAppOnForeground;
		}
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			if (appProcess.processName.equals(this.getPackageName()) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				isAppOnForeground = true;
				break;
			}
		}
		return isAppOnForeground;
	}

}
