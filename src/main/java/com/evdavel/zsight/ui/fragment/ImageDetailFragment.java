/*
 * Shows one saved picture or recorded video and lets a video be played, paused, snapshotted or put
 * into delete mode. newInstance stores the position, type and paths as arguments.
 * onActivityCreated checks that the files exist and either loads the picture through the host's
 * ImageWorker or asks the host for a dialog. Tapping a video parses the device and time range from
 * its file name, switches to the play panel, and sends message 4 to mHandler, which starts
 * PlayLocalFile. mStatus (STOP, PAUSE, PLAY) drives the host's startPlay and orientation calls and
 * the visibility of the bars. The host must implement OnLocalPlayListener and be an
 * ImageDetailActivity, and it routes button ids into doAction.
 */
package com.evdavel.zsight.ui.fragment;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.evdavel.zsight.ZsightApp;
import com.evdavel.zsight.activity.R;
import com.evdavel.zsight.net.data.DeviceInfo;
import com.evdavel.zsight.ui.activity.ImageDetailActivity;
import com.evdavel.zsight.ui.activity.OnLocalPlayListener;
import com.evdavel.zsight.ui.view.PictureVideoView;
import com.evdavel.zsight.ui.view.PlayBackVideoViewEx;
import com.evdavel.zsight.ui.view.VideoPlayProgressView;
import com.evdavel.zsight.utils.FileUtils;
import com.evdavel.zsight.utils.ImageWorker;
import com.evdavel.zsight.utils.LogUtils;
import com.evdavel.zsight.utils.Utils;

import java.io.File;

public class ImageDetailFragment extends Fragment implements View.OnClickListener
{
	/**
	 * Stays -1 if no arguments were set. It is compared with the host's current item to decide
	 * whether this page is the one on screen.
	 */
	private int mPosition = -1;
	private PictureVideoView mImageView;

	private LinearLayout mDetail;
	private RelativeLayout mPlay;

	/**
	 * 当前播放位置
	 */
	private int mCurrTime;

	/**
	 * True while delete mode is on, between btn_delete and cancelbt. onResume and onPause leave
	 * playback alone while it is set.
	 */
	private boolean mDelete = false;
	/**
	 * The last sound choice, applied again when message 404 restarts the player.
	 */
	private boolean mVoice = true;
	/** 图片加载器 **/
	private ImageWorker mImageWorker;
	/** 播放 **/
	private PlayBackVideoViewEx mPlayback;
	/** 视频距离开始时间 **/
	private int mStartTime, mEndTime;
	/** 停止 **/
	public static final int STOP = 0;
	/** 暂停 **/
	public static final int PAUSE = 1;
	/** 播放 **/
	public static final int PLAY = 2;
	private DeviceInfo mDevice;
	private VideoPlayProgressView mVideoProgress;
	/** 播放状态 **/
	private int mStatus = STOP;
	/** 任务队列消息处理器 **/
	private Handler mHandler;
	/** 播放暂停按钮 **/
	private ImageButton imgBtn;
	/** 加载对画图 **/
	private ProgressBar mLoading;
	private View bottom_Layout;

	/** 快照动画 **/
	private ImageView SnapAnim;
	/** 解码器类型 **/
	private int mDecoderType = 3;
	/** 回调接口 **/
	private OnLocalPlayListener mCallBack;

	/**
	 * Factory method to generate a new instance of the fragment for a picture
	 * or video.
	 * 
	 * @param position
	 *            The position of the item
	 * @param isVideo
	 *            Whether the item is a video
	 * @param picture
	 *            The picture path
	 * @param video
	 *            The video path
	 * @return A new instance of ImageDetailFragment with the extras defined
	 */
	public static ImageDetailFragment newInstance(int position, boolean isVideo, String picture, String video)
	{
		final ImageDetailFragment f = new ImageDetailFragment();
		final Bundle args = new Bundle();
		args.putInt("picture_video_position", position);
		args.putBoolean("picture_video_type", isVideo);
		args.putString("picture_video_picture", picture);
		args.putString("picture_video_video", video);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			mCallBack = (OnLocalPlayListener) activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement OnLocalPlayListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null)
		{
			mPosition = args.getInt("picture_video_position");
		}
		// This depends on onAttach having already set mCallBack, and it asks for portrait while
		// nothing is playing.
		mCallBack.setRequestedOrientation(mPosition, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View v = inflater.inflate(R.layout.image_detail_fragment, container, false);
		mDetail = (LinearLayout) v.findViewById(R.id.picture_video_detail);
		mPlay = (RelativeLayout) v.findViewById(R.id.video_play);
		mImageView = (PictureVideoView) v.findViewById(R.id.picture_imageView);
		mLoading = (ProgressBar) v.findViewById(R.id.picture_loading);
		mLoading.setVisibility(View.VISIBLE);
		// Any message from the image view just hides the loading spinner.
		mImageView.setHandler(new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				mLoading.setVisibility(View.GONE);
				super.handleMessage(msg);
			}
		});
		mImageView.setOnClickListener(this);
		bottom_Layout = v.findViewById(R.id.bottom);
		mVideoProgress = (VideoPlayProgressView) v.findViewById(R.id.video_play_progress);
		mPlayback = (PlayBackVideoViewEx) v.findViewById(R.id.video_play_view);
		mPlayback.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Configuration config = getResources().getConfiguration(); // 获取设置的配置信息
				if (config.orientation == Configuration.ORIENTATION_LANDSCAPE && mStatus == PLAY)
				{
					// Only in landscape during playback does tapping the video start the host's
					// animation of the title, action and bottom bars.
					mCallBack.startAnimation(false, mCallBack.getTitleView(), mCallBack.getActionView(), bottom_Layout);
				}
			}
		});

		SnapAnim = (ImageView) v.findViewById(R.id.snapshot_animation);

		imgBtn = (ImageButton) v.findViewById(R.id.btn_play);
		// The cast requires the host to be an ImageDetailActivity, which receives the play button
		// clicks.
		imgBtn.setOnClickListener((ImageDetailActivity) getActivity());
		setPlayStatus(false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		Bundle args = getArguments();
		if (args != null)
		{
			mImageWorker = mCallBack.getImageWorker();
			mImageView.isVideo = args.getBoolean("picture_video_type");
			mImageView.picture = args.getString("picture_video_picture");
			mImageView.video = args.getString("picture_video_video");
			File file1 = new File(mImageView.picture);
			boolean fileExists1 = file1.exists();
			// The video file is only checked for video items. A picture item counts as present
			// when its picture exists.
			boolean fileExists2 = true;
			if (mImageView.isVideo)
			{
				File file2 = new File(mImageView.video);
				fileExists2 = file2.exists();
			}
			if (fileExists1 && fileExists2)
			{
				mImageWorker.loadImage(mImageView.picture, mImageView);
			}else
			{
				// If a file is missing, nothing is loaded and the image view never sends its
				// message, so the spinner is hidden here instead.
				mCallBack.showWhichDialog(mPosition);
				mLoading.setVisibility(View.GONE);
			}
		}

		mHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				// Message 204 ends playback: it reports STOP to the host, stops decoding, shows
				// the play button again and returns to portrait.
				if (msg.what == 204)
				{
					LogUtils.e(true, "PlayNext()");
					mCallBack.startPlay(mPosition, STOP);
					stopDecode();
					imgBtn.setVisibility(View.VISIBLE);
					mCallBack.setRequestedOrientation(mPosition, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
				else if (msg.what == 1)
				{
					String str = "";
					str = str + "=========================>>\r\n " + msg.getData().getString("msg") + "\r\n";
					Toast.makeText(ZsightApp.context, str, Toast.LENGTH_SHORT).show();
				}
				else if (msg.what == 2)
				{
					String nMsg = msg.getData().getString("msg");
					Toast.makeText(ZsightApp.context, nMsg, Toast.LENGTH_SHORT).show();
				}
				else if (msg.what == 3) {
					String nMsg = msg.getData().getString("msg");
					Toast.makeText(ZsightApp.context, nMsg, Toast.LENGTH_SHORT).show();
				}
				else if (msg.what == 4 && mImageView != null)
				{
					// mDevice comes from ParseFileName. A blank DeviceInfo is used when the file
					// name did not parse. mHandler is passed so the player reports back through
					// these same message codes.
					mPlayback.PlayLocalFile(true, mDevice != null ? mDevice : new DeviceInfo(), mImageView.video, mHandler,0);
					mCallBack.setRequestedOrientation(mPosition, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				}
				else if (msg.what == 404)
				{
					LogUtils.e(true, "CHANGE_VIDEO_SIZE_UI");
					// Message 404 carries a new video size in arg1 and arg2. Decoding is stopped,
					// mStatus is set back to PLAY, and the player restarts at that size with the
					// saved sound setting.
					stopDecode();
					mStatus = PLAY;
					mPlayback.SetVideoSize(msg.arg1, msg.arg2);
					mPlayback.ReStart(false);
					mPlayback.setVoice(mVoice);
					mCallBack.setRequestedOrientation(mPosition, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				}
				else if (msg.what == 104)
				{
					Bundle nBundle = msg.getData();
					if (nBundle != null)
					{
						// The "time" value in message 104 moves the progress bar.
						mCurrTime = nBundle.getInt("time");
						mVideoProgress.setCurrentTime(mCurrTime);
					}
				}
				else if(msg.what==255){
					mPlayback.OnVideoResume();
				}
			}
		};
		// Every new page starts by reporting STOP for its position to the host.
		mCallBack.startPlay(mPosition, STOP);
	}

	/**
	 * 取消工作
	 */
	public void cancelWork()
	{
		mLoading.setVisibility(View.GONE);
		ImageWorker.cancelWork(mImageView);
		if (mImageView != null)
		{
			mImageView.setDrawable(null);
		}
	}

	/**
	 * 更多点击事件监听
	 */
	@Override
	public void onClick(View v)
	{
		// 如果是视频则开始播放
		if (mImageView != null && mImageView.isVideo)
		{
			mStatus = PLAY;
			mCallBack.startPlay(mPosition, PLAY);
			setPlayStatus(true);
			imgBtn.setVisibility(View.GONE);
			ParseFileName();
			mVideoProgress.setStartAndEndTime(mStartTime, mEndTime);
			mVideoProgress.setCurrentTime(mStartTime);
			// Playback starts only when message 4 arrives 300 ms later. The panel switch and
			// progress setup happen right away.
			mHandler.sendEmptyMessageDelayed(4, 300);
		}
	}

	private void setPlayStatus(boolean play)
	{
		// The detail and play panels are always shown opposite to each other.
		mDetail.setVisibility(play ? View.GONE : View.VISIBLE);
		mPlay.setVisibility(play ? View.VISIBLE : View.GONE);
	}

	/**
	 * 设置当前View是否显示
	 */
	private void setViewVisiblity()
	{
		// Does nothing while detached. Only landscape with PLAY hides the bars; every other case
		// restores them through clearAnimation.
		if (isAdded())
		{
			// 取得当前状态
			Configuration config = getResources().getConfiguration();
			if (config.orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				switch (mStatus)
				{
					case PLAY:
						bottom_Layout.setVisibility(View.GONE);
						mCallBack.getTitleView().setVisibility(View.GONE);
						mCallBack.getActionView().setVisibility(View.GONE);
						break;
					case PAUSE:
					case STOP:
						clearAnimation();
						break;
				}
			}
			else
			{
				clearAnimation();
			}
		}
	}

	/**
	 * 页面可见
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		mDecoderType = ZsightApp.readDecoderType();
		
		// With decoder type 0 a video is not resumed. In that mode onPause marks it STOP and
		// onStop leaves the screen.
		if(mDecoderType== 0 && mImageView.isVideo){
			return;
		}			
		if (!mDelete && mStatus == PLAY)
		{
			mCallBack.startPlay(mPosition, PLAY);
			imgBtn.setVisibility(View.GONE);
			mPlayback.OnVideoResume();
			LogUtils.e("onResume OnVideoResume");
			mCallBack.setRequestedOrientation(mPosition, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
	}
	
	

	@Override
	public void onPause()
	{
		super.onPause();
		// mDecoderType is the value read at the last onResume. In mode 0 the player is not paused,
		// only marked STOP, which is what onStop then checks.
		if (mDecoderType == 0)
		{
			mStatus = STOP;
		}
		else
		{
			if (!mDelete && mStatus == PLAY)
			{
				mCallBack.startPlay(mPosition, PAUSE);
				mPlayback.OnVideoPuase();
				LogUtils.e("onPause OnVideoPuase");
				imgBtn.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * 视频返回
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		mCallBack.setRequestedOrientation(mPosition, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		if (mDecoderType == 0)
		{
			if (mImageView.isVideo && mStatus == STOP)
			{
				((ImageDetailActivity) getActivity()).isPlaying = true;
				getActivity().onBackPressed();
			}
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		mCallBack.startPlay(mPosition, STOP);
		mImageView = null;
	}

	/**
	 * 解析文件名
	 */
	private void ParseFileName()
	{
		String name = Utils.GetShortFileName(mImageView.video);
		String[] strArray = name.split("-");

		// For "x-100-200-dev7-1-y" the parts give start 100, end 200, deviceID "dev7" and which 1.
		// Fewer than six parts, or a part that is not a number, leaves mStartTime, mEndTime and
		// mDevice unchanged, because they are assigned only after every parse succeeds.
		if (strArray != null && strArray.length >= 6)
		{
			try
			{
				int start = Integer.valueOf(strArray[1]);
				int end = Integer.valueOf(strArray[2]);
				int which = Integer.valueOf(strArray[4]);
				DeviceInfo device = new DeviceInfo();
				device.deviceID = strArray[3];
				device.which = which;
				mStartTime = start;
				mEndTime = end;
				mDevice = device;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * 事件根据ID 和对应的状态
	 * 
	 * @param id
	 * @param isVoice
	 * @param isPause
	 */
	public void doAction(int id, boolean isVoice, boolean isPause)
	{

		switch (id)
		{
			// 暂停或者播放
			case R.id.btn_play:
			case R.id.btn_stop:
				// From STOP the player restarts with the given sound setting. Otherwise isPause
				// chooses between pausing and resuming.
				if (mStatus == STOP)
				{
					mCallBack.setRequestedOrientation(mPosition, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
					mStatus = PLAY;
					mPlayback.ReStart(true);
					mPlayback.setVoice(isVoice);
					mVoice = isVoice;
					imgBtn.setVisibility(View.GONE);
				}
				else if (isPause)
				{
					mStatus = PAUSE;
					mPlayback.OnVideoPuase();
					LogUtils.e("R.id.btn_stop OnVideoPuase");
					imgBtn.setVisibility(View.VISIBLE);
				}
				else
				{
					mStatus = PLAY;
					mPlayback.OnVideoResume();
					LogUtils.e("R.id.btn_stop OnVideoResume");
					imgBtn.setVisibility(View.GONE);
				}
				setViewVisiblity();
				break;
			// 视频截图
			case R.id.btn_sna:

				// A snapshot needs the device parsed from the file name. The bitmap is saved under
				// Utils.DIR_PHOTO, and on success the host animates it and inserts the new file at
				// index 0.
				if (mDevice == null)
				{
					Toast.makeText(ZsightApp.context, getString(R.string.snapshot_fail), Toast.LENGTH_SHORT).show();
					break;
				}
				// 文件名
				String name = FileUtils.GetSnapShotFileName(mDevice.which);
				Bitmap map = mPlayback.SnapShot(Utils.DIR_PHOTO + name);
				if (map != null)
				{
					SnapAnim.setImageDrawable(new BitmapDrawable(getResources(), map));
					mCallBack.startAnimation(true, SnapAnim);
					mCallBack.insert(0, mDevice, name, null);

				}
				else
				{
					Toast.makeText(ZsightApp.context, getString(R.string.snapshot_fail), Toast.LENGTH_SHORT).show();
				}
				break;
			// 声音开关
			case R.id.btn_voice:
				mPlayback.setVoice(isVoice);
				mVoice = isVoice;
				break;
			// 视频删除开关
			case R.id.btn_delete:
				// mStatus stays PLAY, so cancelbt knows to resume the video.
				if (mStatus == PLAY)
				{
					mPlayback.OnVideoPuase();
				}
				mDelete = true;
				setViewVisiblity();
				break;
			// 取消删除开关
			case R.id.cancelbt:
				if (mStatus == PLAY)
				{
					mPlayback.OnVideoResume();
					imgBtn.setVisibility(View.GONE);
				}
				mDelete = false;
				setViewVisiblity();
				break;
			// 完成 停止播放
			case R.id.okbt:
			case R.id.back:
				stopPlay();
				break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		setViewVisiblity();
	}

	/**
	 * 停止播放
	 */
	private void stopPlay()
	{
		mCallBack.setRequestedOrientation(mPosition, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		stopDecode();
		setPlayStatus(false);
	}

	/**
	 * 停视频 解锁
	 */
	private void stopDecode()
	{
		// mStatus is set before setViewVisiblity so that the bars are restored, not hidden.
		mStatus = STOP;
		mPlayback.stopPlayLockVideo();
		setViewVisiblity();
	}

	/**
	 * 清除动画
	 */
	private void clearAnimation()
	{
		// Only the page that is currently on screen resets the host's shared title and action
		// views.
		if (isCurrentVisible())
		{
			mCallBack.cancelAnimation(false, mCallBack.getTitleView(), mCallBack.getActionView(), bottom_Layout);
			// 属性恢复以免动画停止了不显示
			mCallBack.getTitleView().setVisibility(View.VISIBLE);
			mCallBack.getActionView().setVisibility(View.VISIBLE);
			bottom_Layout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 当前View是否显示
	 */
	private boolean isCurrentVisible()
	{
		return mPosition == mCallBack.getCurrentItem();
	}
}
