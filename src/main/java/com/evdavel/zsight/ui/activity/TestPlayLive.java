/*
 * Shows a VideoViewEx as the activity's whole content and drives it through a Handler. onCreate
 * posts message 2 to that handler. Message 2 fills a DeviceInfo with login, host, port and channel
 * mCurrChannel, selects the sub-video stream and starts the view, passing the same handler in.
 * Message 3 selects the main video stream and calls switchSize(true). Message 10 does nothing.
 */
package com.evdavel.zsight.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.evdavel.zsight.net.data.DeviceInfo;
import com.evdavel.zsight.net.datapacket.CMDConstants;
import com.evdavel.zsight.ui.view.VideoViewEx;

public class TestPlayLive extends Activity {

	public VideoViewEx mVideoView = null;
	public Handler mHandler = null;
	/**
	 * Channel index copied into DeviceInfo.which; nothing here changes it from 0.
	 */
	public int mCurrChannel = 0;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mVideoView = new VideoViewEx(this, null, null, null);

		this.setContentView(mVideoView);

		// A Handler built without a looper binds to the creating thread's looper, so the UI thread
		// runs these messages.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == 10) {
					// message 10 is ignored
				} else if (msg.what == 2) {

					DeviceInfo nDev = new DeviceInfo();
					nDev.deviceID = "";
					nDev.user = "admin";
					nDev.password = "111111";
					nDev.which = 0; // 通道号
					nDev.ipaddr = "192.168.10.150";
					nDev.videoPort = 8000;
					nDev.which = mCurrChannel;

					mVideoView.setDataStream(CMDConstants.CMD_START_SUBVIDEO);
					mVideoView.start(nDev, mHandler);

				} else if (msg.what == 3) {

					DeviceInfo nDev = new DeviceInfo();
					nDev.deviceID = "";
					nDev.user = "admin";
					nDev.password = "111111";
					nDev.which = 0; // 通道号
					nDev.ipaddr = "192.168.10.150";
					nDev.videoPort = 8000;
					nDev.which = mCurrChannel;

					mVideoView.setDataStream(CMDConstants.CMD_START_VIDEO);
					mVideoView.switchSize(true);

				}
			}
		};

		// start playback
		Message msg = mHandler.obtainMessage();
		msg.what = 2;
		// Queued rather than handled at once, so playback starts only after onCreate returns and
		// the view is the content.
		mHandler.sendMessage(msg);

	}

}
