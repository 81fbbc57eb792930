/*
 * Hosts playback of a recorded video, either from a device through start or from a local file
 * through PlayLocalFile, and hands this view to PlayBackImpl for decoding. The decoder type from
 * ZsightApp chooses the path. Type 3 renders YUV frames through an OpenGL ES 2 YUVRender, drawn
 * only on request; other types skip the GL surface handling. The resolution setters change the
 * stream size and mCmd, then post to mDecodeHandler to request a new layout. onMeasure fits the
 * view to the stream's aspect ratio, and onLayout copies the view size into mDst for the renderer.
 * Both play methods wait for surfaceCreated to set mIsInitOK, and surfaceDestroyed stops playback
 * unless a local file is paused.
 */
package com.evdavel.zsight.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import com.evdavel.zsight.ZsightApp;
import com.evdavel.zsight.net.data.DeviceInfo;
import com.evdavel.zsight.net.data.RecordFileName;
import com.evdavel.zsight.utils.FileUtils;
import com.evdavel.zsight.utils.LogUtils;
import com.evdavel.zsight.utils.ReflectUtils;
import com.evdavel.zsight.utils.Utils;
import com.evdavel.zsight.videodata.PlayBackImpl;
import com.evdavel.zsight.videodata.YUVRender;

import java.io.File;

public class PlayBackVideoViewEx extends GLSurfaceView {
	/**
	 * Set by OnVideoPuase, cleared by OnVideoResume and stopPlayLockVideo; together with
	 * mIsLocalPlay it keeps a paused local playback alive when the surface is destroyed.
	 */
	public boolean mIsPuase = false;
	public boolean mIsLocalPlay = false;
	public boolean mIsFullScreen = false;
	/**
	 * Starts at the same value SetVGA assigns; each resolution setter overwrites it.
	 */
	public int mCmd = -28670;
	public PlayBackImpl mPlayBack;
	public Handler mDecodeHandler;
	public boolean mIsRunning = false;
	public boolean mIsFirst = true;
	/**
	 * Set by surfaceCreated and polled by start and PlayLocalFile before they begin playback.
	 */
	public boolean mIsInitOK = false;
	public SurfaceHolder mHolder;
	public String mCurrLocalFileName = "";
	private int mDecoderType = 3;
	public DeviceInfo mDevice;
	private int streamWidth = 640;
	private int streamHeight = 480;
	/**
	 * Starts at the stream size and is replaced by the view's own size on every layout; it is
	 * passed to the renderer by SetRenderWH and read by StartOpengl.
	 */
	public Rect mDst;
	public YUVRender mYUVRender;
	public Handler mActivityHandler;

	public PlayBackVideoViewEx(Context context) {
		super(context);
		Init();
	}

	public PlayBackVideoViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init();
	}

	/**
	 * Builds the renderer late when Init did not, i.e. when the decoder type is 3 and mYUVRender
	 * is still null. Because the real surface callbacks have already happened, it pauses the GL
	 * thread and replays created, then changed, using the current mDst size. The format passed to
	 * surfaceChanged is PixelFormat.RGB_565, matching the holder format.
	 */
	private void StartOpengl() {
		if ((mDecoderType == 3) && (mYUVRender == null)) {
			this.setEGLContextClientVersion(2);
			this.mHolder.setFormat(PixelFormat.RGB_565);
			mYUVRender = new YUVRender(this.getContext());
			this.setRenderer(mYUVRender);
			this.onPause();
			this.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
			this.surfaceCreated(this.mHolder);
			try {
				// An interrupt during the pause is only logged, and the replay continues.
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			this.surfaceChanged(this.mHolder, PixelFormat.RGB_565, mDst.width(), mDst.height());
			this.requestRender();
			this.onResume();
		}
	}

	public void Init() {
		mHolder = this.getHolder();
		mDst = new Rect();
		mDst.top = 0;
		mDst.left = 0;
		mDst.right = streamWidth;
		mDst.bottom = streamHeight;
		// Read once here to choose GL or non-GL setup; surfaceChanged reads it again on each call.
		mDecoderType = ZsightApp.readDecoderType();
		if (mDecoderType == 3) {
			this.setEGLContextClientVersion(2);
			this.mHolder.setFormat(PixelFormat.RGB_565);
			mYUVRender = new YUVRender(this.getContext());
			this.setRenderer(mYUVRender);
			this.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		} else {
			mHolder.addCallback(this);
		}

		mIsInitOK = false;
		mIsRunning = false;
		mIsFirst = true;
		mPlayBack = new PlayBackImpl(this.getContext());
		// Message 1 makes the view request a layout, so onMeasure reruns with the stream size the
		// setters just stored.
		mDecodeHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == 1) {
					PlayBackVideoViewEx.this.requestLayout();
				}
			}
		};
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		mDst.top = 0;
		mDst.left = 0;
		// After layout mDst covers the whole view, e.g. 0,0 to 1080,810.
		mDst.right = this.getWidth();
		mDst.bottom = this.getHeight();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int heightSize = measureHeight(heightMeasureSpec);
		int widthSize = measureWidth(widthMeasureSpec);

		// Worked example: stream 640x480 gives scan = 1.333. Offered 1080x1920, the height is 810,
		// which fits, so the result is 1080x810. Offered 1080x600, 810 does not fit, so the width
		// becomes 600 * 1.333 = 800 and the result is 800x600.
		float myheight = streamWidth;

		float scan = myheight / streamHeight;

		// 优先保证宽度，设置高度
		int height = (int) (widthSize / scan);

		if (height < heightSize) {
			setMeasuredDimension(widthSize, height);
		} else {
			int width = (int) (heightSize * scan);
			setMeasuredDimension(width, heightSize);
		}
	}

	private int measureHeight(int measureSpec) {
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		// An UNSPECIFIED height falls back to 50 px; AT_MOST and EXACTLY both take the offered
		// size.
		int result = 50;
		if (specMode == MeasureSpec.AT_MOST) {
			result = specSize;
		} else if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		}

		return result;
	}

	private int measureWidth(int measureSpec) {
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		// An UNSPECIFIED width falls back to 500 px.
		int result = 500;
		if (specMode == MeasureSpec.AT_MOST) {
			result = specSize;
		} else if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		}

		return result;
	}

	public void setFullScreen() {
		mIsFullScreen = true;
	}

	public Bitmap GetCurrBmp() {
		LogUtils.e(true, "getCurrDecodeBmp>>");
		if (mPlayBack != null) {
			return mPlayBack.GetCurrBmp();
		} else {
			return null;
		}
	}

	public String GetVideoSize() {
		if (mPlayBack != null) {
			// Yields text such as "1280X720".
			return mPlayBack.GetVideoWidth() + "X" + mPlayBack.GetVideoHeight();
		} else {
			return "";
		}
	}

	public Bitmap SnapShot(String nFileName) {
		LogUtils.e(true, "SnapShot>>");
		Bitmap nBitmap = this.GetCurrBmp();
		// Saves and plays the sound only for a usable bitmap, but returns whatever was obtained,
		// including null.
		if ((nBitmap != null) && (nBitmap.isRecycled() == false)) {
			Utils.savePic(nFileName, nBitmap, Bitmap.CompressFormat.JPEG);
			ZsightApp.PlaySound();
		}
		return nBitmap;
	}

	public void Set720p() {
		mCmd = 0x5000;
		streamHeight = 720;
		streamWidth = 1280;
		if (mDecodeHandler != null)
			mDecodeHandler.sendEmptyMessage(1);
	}

	public void Set1080p() {
		// Unlike the other setters, this one does nothing and posts no layout request when the
		// width is already 1920.
		if (streamWidth != 1920) {
			mCmd = 0x5001;
			streamHeight = 1080;
			streamWidth = 1920;
			if (mDecodeHandler != null)
				mDecodeHandler.sendEmptyMessage(1);
		}
	}

	public void SetVGA() {
		mCmd = -28670;
		streamHeight = 480;
		streamWidth = 640;
		if (mDecodeHandler != null)
			mDecodeHandler.sendEmptyMessage(1);
	}

	public void SetQVGA() {
		mCmd = -28510;
		streamHeight = 240;
		streamWidth = 320;
		if (mDecodeHandler != null)
			mDecodeHandler.sendEmptyMessage(1);
	}

	public void SetCIF() {
		// Shares mCmd with QVGA but uses a 352-pixel width.
		mCmd = -28510;
		streamHeight = 240;
		streamWidth = 352;
		if (mDecodeHandler != null)
			mDecodeHandler.sendEmptyMessage(1);
	}

	public String GetDeviceInfo() {
		if (mDevice != null) {
			return mDevice.ipaddr + ":" + mDevice.videoPort;
		} else {
			return "";
		}
	}

	@SuppressLint("NewApi")
	public void start(boolean aIsUseFileName, DeviceInfo aDevice, RecordFileName.RecDirent aRecFile, Handler handler, long aOffset) {
		mIsLocalPlay = false;
		mActivityHandler = handler;
		// wait briefly for the surface to be created
		int i = 0;
		// Yields up to 1000 times and then continues even if the surface never reported creation.
		do {
			Thread.yield();
		} while ((++i <= 1000) && !mIsInitOK);
		mIsFirst = false;

		mDevice = aDevice;
		// Deletes any leftover video.tmp in the project directory before each playback.
		String nFileName = FileUtils.GetProjectDirPath("video.tmp");
		File nFile = new File(nFileName);
		if (nFile.exists()) {
			nFile.delete();
		}

		if (aIsUseFileName) {
			// Size code 7 selects QVGA, 6 selects VGA and any other code selects 720p; when
			// aIsUseFileName is false the current stream size is kept.
			int nType = aRecFile.getReFileVideoSize();
			if (nType == 7) {
				SetQVGA();
			} else if (nType == 6) {
				this.SetVGA();
			} else {
				this.Set720p();
			}
		}

		// Runs before PlayBackImpl is initialised with the stream width and height.
		StartOpengl();

		mPlayBack.Init(aRecFile, mDevice, streamWidth, streamHeight, handler);
		try {
			mPlayBack.PlayBackRecFile(aOffset, this);
			// mIsRunning becomes true only when PlayBackRecFile returns without throwing.
			mIsRunning = true;
		} catch (Exception e) {
			e.printStackTrace();
			mIsRunning = false;
		}
	}

	public int getLocalFileVideoSize(String aFileName) {
		int nType = 5;
		String nFName = Utils.GetShortFileName(aFileName);
		// The code is the first character of the sixth dash-separated field; "a-b-c-d-e-7x" gives
		// 7. Fewer than six fields, or a non-digit there, keeps 5, which the callers treat as
		// 720p.
		String[] nArray = nFName.split("-");
		if ((nArray != null) && (nArray.length >= 6)) {
			try {
				String nStr = nArray[5].substring(0, 1);
				nType = Integer.valueOf(nStr);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return nType;
	}

	public void PlayLocalFile(boolean aIsUseFileName, DeviceInfo aDevice, String aFileName, Handler handler, long aOffset) {
		mIsLocalPlay = true;
		mCurrLocalFileName = aFileName;
		mActivityHandler = handler;

		int i = 0;
		// Allows up to 10000 yields for surface creation, ten times the remote path, then
		// continues regardless.
		do {
			Thread.yield();
		} while ((++i <= 10000) && !mIsInitOK);
		mIsFirst = false;

		// Marks the device online before it is handed to PlayBackImpl.
		aDevice.isOnline = true;
		mDevice = aDevice;
		String nFileName = FileUtils.GetProjectDirPath("video.tmp");
		File nFile = new File(nFileName);
		if (nFile.exists()) {
			nFile.delete();
		}

		int nType = this.getLocalFileVideoSize(aFileName);
		if (aIsUseFileName) {
			if (nType == 7) {
				SetQVGA();
			} else if (nType == 6) {
				SetVGA();
			} else {
				Set720p();
			}
		}

		this.mPlayBack.Init(aDevice, aFileName, streamWidth, streamHeight, handler);

		try {
			this.mPlayBack.PlayLocalFile(aOffset, this);
			mIsRunning = true;
		} catch (Exception e) {
			e.printStackTrace();
			mIsRunning = false;
		}
	}

	public void StopOpengl() {
		try {
			LogUtils.e(true, "opengles requestExitAndWait");
			// Reaches GLSurfaceView's private mGLThread by reflection and asks it to exit, waiting
			// for it; any failure is only logged.
			Object nGLThread = ReflectUtils.getProperty("android.opengl.GLSurfaceView", this, "mGLThread");
			if (nGLThread != null) {
				ReflectUtils.invokeMethod(nGLThread, "requestExitAndWait", null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void stop() {
		try {
			if (mPlayBack != null) {
				mPlayBack.Stop();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The finally block clears mIsRunning even when Stop throws.
			mIsRunning = false;
		}

	}

	public void stopPlayLockVideo() {
		try {
			mIsPuase = false;
			if (mPlayBack != null) {
				mPlayBack.stopPlayLockVideo();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			mIsRunning = false;
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Reads the type again so only type 3 forwards size changes to GLSurfaceView; other types
		// ignore them.
		mDecoderType = ZsightApp.readDecoderType();
		if (mDecoderType == 3) {
			try {
				super.surfaceChanged(holder, format, width, height);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (mDecoderType == 3) {
			try {
				super.surfaceCreated(holder);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// Non-GL path only sets the holder format; mIsInitOK is set on both paths, even when
			// super threw.
			mHolder.setFormat(PixelFormat.RGB_565);
		}
		mIsInitOK = true;
	}

	@Override
	protected void onDetachedFromWindow() {
		try {
			super.onDetachedFromWindow();
		} catch (Exception e) {
			LogUtils.e(true, e.getMessage());
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		try {
			super.surfaceDestroyed(holder);
		} catch (Exception e) {
			LogUtils.e(true, e.getMessage());
		}

		// Playback stops unless it is both paused and local, e.g. a paused device stream stops,
		// but a paused local file is kept.
		if ((mIsPuase == false) || (mIsLocalPlay == false)) {
			if (mPlayBack != null) {
				synchronized (mPlayBack) {
					stop();
				}
			}
		}
	}

	public void seekPlay(int key, int nKeyType) {
		// Relies on mPlayBack, which Init creates during construction.
		mPlayBack.DragPlay(key, nKeyType);
	}

	public void setVoice(boolean b) {
		if (mPlayBack != null) {
			mPlayBack.setVoice(b);
		}
	}

	public void OnVideoPuase() {
		mIsPuase = true;
		if (mPlayBack != null) {
			mPlayBack.OnPuase();
		}
	}

	public void OnVideoResume() {
		mIsPuase = false;
		if (mPlayBack != null) {
			mPlayBack.OnResume();
		}
	}

	public void ReStart(boolean aIsUseFileName) {
		// Replays the last local file from offset 0 with the stored device and handler, so
		// PlayLocalFile must have run first.
		this.PlayLocalFile(aIsUseFileName, mDevice, mCurrLocalFileName, mActivityHandler, 0);
	}

	public void SetVideoSize(int aVideoW) {
		// Maps a width to a preset: 352 gives CIF, 640 VGA, 1280 720p, 1920 1080p; an unlisted
		// width such as 800 gives QVGA.
		if (aVideoW == 320) {
			SetQVGA();
		}
		if (aVideoW == 352) {
			SetCIF();
		} else if (aVideoW == 640) {
			SetVGA();
		} else if (aVideoW == 1280) {
			Set720p();
		} else if (aVideoW == 1920) {
			Set1080p();
		} else {
			SetQVGA();
		}
	}

	public void SetVideoSize(int aVideoW, int aVideoH) {
		// Accepts any size but leaves mCmd unchanged.
		streamWidth = aVideoW;
		streamHeight = aVideoH;
		if (mDecodeHandler != null) {
			mDecodeHandler.sendEmptyMessage(1);
		}
	}

	public void switchSize() {
		if (mDecoderType == 3) {
			this.SetRenderWH();
		}
	}

	public void SetRenderWH() {
		if (mYUVRender != null) {
			// queueEvent runs the update on the GL thread, where the renderer reads the current
			// stream size and mDst.
			this.queueEvent(new Runnable() {
				public void run() {
					mYUVRender.SetRenderWH(streamWidth, streamHeight, mDst);
				}
			});
		}
	}
}
