/*
 * Plays a recorded video file and takes snapshots from it, with stop, mute and delete controls.
 * onCreate splits the file's short name into a record date, start and end times, a device ID and a
 * channel number, and these values set up the progress bar and the DeviceInfo passed to the
 * player. Playback starts from a delayed handler message, and the player view reports back through
 * the same Handler, which shows toasts and moves the progress bar. A tap on the snapshot button
 * saves a frame and plays a scale animation over the screen.
 */
package com.evdavel.zsight.ui.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdavel.zsight.activity.R;
import com.evdavel.zsight.net.data.DeviceInfo;
import com.evdavel.zsight.ui.view.PlayBackVideoViewEx;
import com.evdavel.zsight.ui.view.VideoPlayProgressView;
import com.evdavel.zsight.utils.FileUtils;
import com.evdavel.zsight.utils.LogUtils;
import com.evdavel.zsight.utils.Utils;

import java.io.File;

public class VideoPlayActivity extends Activity {
	private Button back;
	private Button right;
	private TextView title;
	private Button btnDelete;
	private Button btnScreenshots;
	private Button btnStop;
	private Button btnVoice;

	private String fileName;
	public String mRecordDate;
	/**
	 * mStartTime and mEndTime come from the file name and bound the progress bar; mCurrTime
	 * follows the time reported in handler messages.
	 */
	public int mStartTime;
	public int mEndTime;
	public int mCurrTime;
	
	public DeviceInfo mDevice;
	
	public Handler mHandler;

	private PlayBackVideoViewEx playback;
	public VideoPlayProgressView mVideoProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_play);
		
		// ParseFileName must run before initView, which passes mStartTime and mEndTime to the
		// progress view.
		fileName = Utils.DIR_VIDEO + "20130826-63453-63467-1308000312-0-7.264";
		ParseFileName();
		
		initView();
		this.mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				// Message codes: 204 is only logged, 1 to 3 toast the "msg" string from the
				// bundle, 4 starts playback, and 104 moves the progress bar.
				if (msg.what == 204) {
					LogUtils.e(true, "PlayNext()");
				} else if (msg.what == 1) {
					String nStr = "";
					nStr = nStr + "=========================>>\r\n ";
					nStr = nStr + msg.getData().getString("msg");
					nStr = nStr + "\r\n";
					Toast.makeText(VideoPlayActivity.this, nStr,
							Toast.LENGTH_SHORT).show();
				} else if (msg.what == 2) {
					String nMsg = msg.getData().getString("msg");
					Toast.makeText(VideoPlayActivity.this, nMsg,
							Toast.LENGTH_SHORT).show();
				} else if (msg.what == 3) {
					String nMsg = msg.getData().getString("msg");
					Toast.makeText(VideoPlayActivity.this, nMsg,
							Toast.LENGTH_SHORT).show();
				} else if (msg.what == 4) {
					InitVideoPlay();
				} else if (msg.what == 104) {
					Bundle nBundle = msg.getData();
					if (nBundle != null) {
						// The "time" value uses the same units as the start and end times parsed
						// from the file name.
						mCurrTime = nBundle.getInt("time");
						mVideoProgress.setCurrentTime(mCurrTime);
					}
				}
			}
		};
		addSnapAnim();
		// Defers the start by 300 ms, so the views and animation above are set up before playback
		// begins.
		this.mHandler.sendEmptyMessageDelayed( 4, 300);
	}
	
	private void InitVideoPlay(){
		// Passes mHandler so the playback view can post the progress and message codes handled in
		// onCreate.
		playback.PlayLocalFile(true, mDevice, fileName, mHandler, 0);		
	}
	
	/**
	 * Splits the short name on '-' and needs at least six fields, or it returns and leaves the
	 * fields at their defaults with mDevice null. For "ABCDEFGH-100-200-ID-0-7.264" it sets
	 * mRecordDate "ABCD-EF-GH", start 100, end 200, deviceID "ID" and which 0. A parse exception
	 * keeps the fields set before the failing step.
	 */
	public void ParseFileName() {
		//20130826-63453-63467-1308000312-0-7.264
		String nTmpFileName = Utils.GetShortFileName(fileName);
		String[] nArray = nTmpFileName.split("-");
		if (nArray == null || nArray.length < 6)
			return;

		try {
			this.mRecordDate = nArray[0].substring(0, 4) + "-"
					+ nArray[0].substring(4, 6) + "-"
					+ nArray[0].substring(6);
			this.mStartTime = Integer.valueOf(nArray[1]);
			this.mEndTime = Integer.valueOf(nArray[2]);

			mDevice = new DeviceInfo();
			mDevice.deviceID = nArray[3];
			mDevice.which = Integer.valueOf(nArray[4]);
			String nStr = nArray[5].substring(0, 1);
			Integer.valueOf(nStr);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private View.OnClickListener mListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// The snapshot name comes from the channel number and is saved under Utils.DIR_PHOTO;
			// a null bitmap means the capture failed.
			case R.id.btn_sna:
				String nFileName = FileUtils
						.GetSnapShotFileName(mDevice.which);
				Bitmap nBmp = playback
						.SnapShot(Utils.DIR_PHOTO + nFileName);
				if (nBmp != null) {
					// Resetting lets the animation restart on repeated taps.
					mScaleAnim.reset();
					SnapAnim.setBackgroundDrawable(new BitmapDrawable(nBmp));
					SnapAnim.setVisibility(View.VISIBLE);
					SnapAnim.startAnimation(mScaleAnim);
				} else {
					Toast.makeText(VideoPlayActivity.this,
							getString(R.string.snapshot_fail),
							Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.btn_voice:

				// The selected state means muted: selecting the button calls setVoice(false), and
				// deselecting it calls setVoice(true).
				if (!btnVoice.isSelected()) {
					btnVoice.setSelected(true);
					playback.setVoice(false);
				} else {
					btnVoice.setSelected(false);
					playback.setVoice(true);
				}
				break;
			case R.id.btn_stop:
				playback.stopPlayLockVideo();
				break;
			case R.id.btn_delete:
				DeleteFile();
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Stops playback before deleting the file, and leaves the activity open afterwards.
	 */
	private void DeleteFile() {
		playback.stopPlayLockVideo();
		File mFile = new File(fileName);
        if (mFile.exists()) {
            try {
            	mFile.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
	}
	
	private void initView() {
		title = (TextView) findViewById(R.id.title_content);
		title.setText(R.string.view_video);
		title.setVisibility(View.VISIBLE);
		back = (Button) findViewById(R.id.back);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				VideoPlayActivity.this.finish();

			}
		});

		right = (Button) findViewById(R.id.title_right_button);
		right.setVisibility(View.INVISIBLE);
		
		btnDelete = (Button) findViewById(R.id.btn_delete);
		btnDelete.setOnClickListener(mListener);
		
		btnScreenshots = (Button) findViewById(R.id.btn_sna);
		btnScreenshots.setOnClickListener(mListener);

		btnStop = (Button) findViewById(R.id.btn_stop);
		btnStop.setOnClickListener(mListener);
		
		btnVoice = (Button) findViewById(R.id.btn_voice);
		btnVoice.setOnClickListener(mListener);
		
		playback = (PlayBackVideoViewEx) findViewById(R.id.video_view);
		mVideoProgress = (VideoPlayProgressView) findViewById(R.id.videoprogress);
		this.mVideoProgress.setStartAndEndTime(mStartTime, mEndTime);
		this.mVideoProgress.setCurrentTime(mStartTime);

	}

	private ImageView SnapAnim;
	Animation mScaleAnim;

	private void addSnapAnim() {
		SnapAnim = (ImageView) findViewById(R.id.snapshot_animation);

		mScaleAnim = AnimationUtils.loadAnimation(this, R.anim.snap_anim);
		mScaleAnim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// GONE hides the snapshot overlay once the scale animation ends, until the next
				// snapshot shows it again.
				SnapAnim.setVisibility(View.GONE);
			}
		});

	}

	@Override
	protected void onPause() {
		// Stops playback whenever the activity leaves the foreground.
		playback.stopPlayLockVideo();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
