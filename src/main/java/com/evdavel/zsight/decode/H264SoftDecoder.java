/*
 * Software decoder that hands H.264 frames to a native library, which decodes each one into an
 * RGB_565 bitmap per channel, and then draws that bitmap onto the view's Canvas. The static block
 * chooses which native libraries to load, and InitDecoder creates the bitmap and the native
 * channel. decodeData decodes and watches for a change in the native frame size, while callBackJni
 * draws the bitmap and then sends the progress message. Native init and release run under shared
 * locks in Utils, and releaseDecoder frees the native channel before the bitmap is recycled.
 */
package com.evdavel.zsight.decode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceView;

import com.evdavel.zsight.ZsightApp;
import com.evdavel.zsight.ui.view.PlayBackVideoViewEx;
import com.evdavel.zsight.ui.view.VideoViewEx;
import com.evdavel.zsight.utils.CPUInfoUtils;
import com.evdavel.zsight.utils.LogUtils;
import com.evdavel.zsight.utils.Utils;

/**
 * @功能描述 软件解码器
 */
public class H264SoftDecoder extends H264Decoder
{

	private byte[] LastIFrame;

	public boolean mWHIsOk = true;

	public Rect mRect;

	public boolean mIsGetBmp = false;

	public boolean mIsGetting = false;

	public boolean mIsDecodeStop = false;

	/**
	 * On NEON-capable CPUs with API 11 or later, the libraries load from the file paths held in
	 * ZsightApp; otherwise the ffmpeg and decoder libraries load by name.
	 */
	static
	{
		try
		{
			if (CPUInfoUtils.IsHaveNeonFeature()
					&& Build.VERSION.SDK_INT >= 11)
			{
				System.load(ZsightApp.mLibFileName);
				System.load(ZsightApp.mDecodeLibFileName);
			}
			else
			{
				System.loadLibrary("ffmpeg");
				System.loadLibrary("decoder");
			}
		} catch (Exception t)
		{
			t.printStackTrace();
		}
	}

	/**
	 * @功能描述 初始化解码器
	 * @param which
	 *            ：通道id
	 * @param surfaceView
	 */
	@Override
	public void InitDecoder(Handler handler, int which, SurfaceView surfaceView,
			int aW, int aH)
	{
		System.gc();
		mWHIsOk = true;
		super.InitDecoder(handler, which, surfaceView, aW, aH);
		LogUtils.e(true, "H264SoftDecoder aw=" + aW + " aH=" + aH + " which="
				+ which);
		if (surfaceView instanceof PlayBackVideoViewEx)
		{
			// 回放
			mRect = ((PlayBackVideoViewEx) surfaceView).mDst;
		}
		else
		{
			// 点播
			mRect = ((VideoViewEx) surfaceView).mDst;
		}

		// Sized to the requested width and height; the native decoder writes each frame into it.
		mDecodeBmp = Bitmap.createBitmap(aW, aH, Bitmap.Config.RGB_565);
		synchronized (Utils.INITIALLOCK)
		{
			// 初始化，须加锁
			init(which);
		}
	}

	public void InitDecoder(int aChannel)
	{
		synchronized (Utils.INITIALLOCK)
		{
			// 初始化，须加锁
			init(aChannel);
		}
	}

	/**
	 * @功能描述 解码函数
	 * @param aFrameData
	 *            ：要解码的数据
	 * @param aLength
	 *            ：要解码的数据的长度
	 * @param aBitmap
	 *            ：解码输出的位图
	 * @return int : 解码结果，出错时为1
	 */
	public int decodeData(byte[] aFrameData, short aLength, Bitmap aBitmap,
			int which)
	{
		int nReturn = 1;
		try
		{
			nReturn = decoder(aFrameData, aLength, aBitmap, which);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return nReturn;
	}

	/**
	 * @功能描述 通过视频宽度来设定当时的流的宽高
	 * @param aVideoWidth
	 *            ： 视频宽度
	 * @return
	 */
	public int ParseWH(int aVideoWidth)
	{

		// Maps a width to a size and a code: 640 gives 480 lines and 6, and 320 or 352 give 240
		// lines and 7. 1280 gives 720 lines and 5, and any other width gives 5 with the size
		// unchanged.
		int nReturn = 7;
		if (aVideoWidth == 640)
		{
			// 640*480
			mWidth = 640;
			mHeight = 480;
			nReturn = 6;
		}
		else if (aVideoWidth == 320)
		{
			// 320*240
			mWidth = 320;
			mHeight = 240;
		}
		else if (aVideoWidth == 352)
		{
			// 352*240
			mWidth = 352;
			mHeight = 240;
		}
		else
		{
			if (aVideoWidth == 1280)
			{
				// 1280*720
				mWidth = 1280;
				mHeight = 720;
			}
			nReturn = 5;
		}
		return nReturn;

	}

	/**
	 * @功能描述 解码函数
	 */
	@Override
	public int decodeData(byte[] aFrameData, int aFrameLength, long aTs,
			boolean aIsIFrame)
	{
		int nReturn = 1;
		try
		{
			// The length is narrowed to short, so only values up to 32767 pass through unchanged.
			nReturn = decoder(aFrameData, (short) aFrameLength, mDecodeBmp,
					mChannelID);
			// Only a result of 1 triggers the size check, and only until mIsDecodeStop is set;
			// decoding itself continues afterwards.
			if (nReturn == 1 && !mIsDecodeStop)
			{
				if (mWidth != GetVideoWidth(mChannelID)
						|| mHeight != GetVideoHeight(mChannelID))
				{
					// 告诉主线程宽高发生了变化，需重新初始化，此时停止解码
					mIsDecodeStop = true;
					if (mHandler != null)
					{
						Message msg = mHandler.obtainMessage();
						msg.arg1 = GetVideoWidth(mChannelID);
						msg.arg2 = GetVideoHeight(mChannelID);
						// A native size of 0 sends nothing, yet mIsDecodeStop stays set.
						if (msg.arg1 == 0 || msg.arg2 == 0)
							return nReturn;
						msg.what = 404;
						mHandler.sendMessage(msg);
					}
					return nReturn;
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return nReturn;
	}

	@Override
	public void releaseDecoder()
	{
		// The native channel is freed before the base class recycles the bitmap it decodes into.
		synchronized (Utils.RELEASElOCK)
		{
			release(mChannelID);
		}
		isRealStop = true;
		super.releaseDecoder();
	}

	/**
	 * @功能描述 解码
	 * 
	 * @param aFrameData
	 * @param aLen
	 * @param aBitmap
	 * @return
	 */
	public native int decoder(byte[] aFrameData, short aLen, Bitmap aBitmap,
			int aChannel);

	public native int decoderYUV(byte[] aFrameData, byte[] aYUV, int aLen,
			int aChannel);

	public native int init(int channel);

	public native int GetVideoWidth(int channel);

	public native int GetVideoHeight(int channel);

	public native void release(int channel);

	@Override
	public void callBackJni()
	{
		// Draws first so the progress message follows the frame it reports.
		MyDraw();
		super.callBackJni();
	}

	protected void MyDraw()
	{
		if (mCanShow && mDecodeBmp != null)
		{
			if (!mDecodeBmp.isRecycled())
			{
				Canvas nCanvas = mSurfaceView.getHolder().lockCanvas();
				if (nCanvas != null)
				{
					// A null source rect scales the whole bitmap into the view's destination rect.
					nCanvas.drawBitmap(mDecodeBmp, null, mRect, null);
					mSurfaceView.getHolder().unlockCanvasAndPost(nCanvas);
				}
			}
		}
	}
}
