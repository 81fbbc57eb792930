/*
 * Decodes H.264 frames to YUV in native code and shows them through an OpenGL renderer owned by
 * the playback or live view. InitDecoder sets up the native channel, allocates a YUV 4:2:0 buffer
 * and takes the view's renderer and destination rect. decodeData then fills that buffer, hands it
 * to the renderer and sends a progress message for each shown frame. A snapshot is a handshake:
 * getCurrDecodeBmp raises mIsGetBmp on the caller's thread and waits, while GetBmp on the decoding
 * thread converts the next shown frame into a bitmap. A negative YUV length or an out-of-range
 * index leads to ChangeSize, which asks the UI to rebuild at the new size.
 */
package com.evdavel.zsight.decode;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceView;

import com.evdavel.zsight.ui.view.PlayBackVideoViewEx;
import com.evdavel.zsight.ui.view.VideoViewEx;
import com.evdavel.zsight.utils.LogUtils;
import com.evdavel.zsight.utils.Utils;
import com.evdavel.zsight.videodata.YUV2Bmp;
import com.evdavel.zsight.videodata.YUVRender;

/**
 * @功能描述 OpengGL解码器
 */
public class H264OpenglDecoder extends H264SoftDecoder
{

	public YUVRender mYUVRender;

	public GLSurfaceView mGLSurfaceView;

	public byte[] mYUV;

	/**
	 * These three fields hide the same-named ones in H264SoftDecoder, so this class's methods use
	 * only these copies.
	 */
	public boolean mIsGetBmp = false;

	public boolean mIsGetting = false;

	public boolean mIsDecodeStop = false;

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
		isRealStop = false;
		synchronized (Utils.INITIALLOCK)
		{
			// 初始化，须加锁
			init(which);
		}
		mIsStop = false;
		mHandler = handler;
		mChannelID = which;
		mSurfaceView = surfaceView;
		mWidth = aW;
		mHeight = aH;
		int nSize = aH * aW;
		// YUV 4:2:0 needs 1.5 bytes per pixel: 640x480 gives 307200*3>>1 = 460800 bytes.
		mYUV = new byte[nSize * 3 >> 1];
		// The view must be a GLSurfaceView, and any view that is not a PlayBackVideoViewEx must be
		// a VideoViewEx, or the casts throw.
		mGLSurfaceView = (GLSurfaceView) surfaceView;
		LogUtils.e(true, "H264OpenglDecoder aw=" + aW + " aH=" + aH + " which="
				+ which);
		if (surfaceView instanceof PlayBackVideoViewEx)
		{
			((PlayBackVideoViewEx) surfaceView).SetRenderWH();
			mYUVRender = ((PlayBackVideoViewEx) surfaceView).mYUVRender;

			mRect = ((PlayBackVideoViewEx) surfaceView).mDst;
		}
		else
		{
			((VideoViewEx) surfaceView).SetRenderWH();
			mYUVRender = ((VideoViewEx) surfaceView).mYUVRender;
			mRect = ((VideoViewEx) surfaceView).mDst;
		}
	}

	@Override
	public Bitmap getCurrDecodeBmp()
	{
		if (mIsStop)
			return null;
		mDecodeBmp = null;
		mIsGetting = false;
		mIsGetBmp = true;
		long nTime = System.currentTimeMillis();
		// Spins with yield until GetBmp sets mDecodeBmp, GetBmp clears mIsGetBmp after an error,
		// or 3 s pass; the result is null on timeout or failure.
		do
		{
			Thread.yield();
			if ((System.currentTimeMillis() - nTime) > 3 * 1000)
			{
				mIsGetBmp = false; // 超时
			}
		} while (mDecodeBmp == null && mIsGetBmp);
		mIsGetBmp = false;
		return mDecodeBmp;
	};

	public void UpdateScreen(byte[] aYUV)
	{
		try
		{
			// Frames that arrive while IsWaitting reports true are dropped, not queued.
			if (!mYUVRender.IsWaitting())
			{
				mYUVRender.setYUVData(aYUV);
				mGLSurfaceView.requestRender();
				callBackJni();
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void callBackJni()
	{
		if (mHandler != null)
		{
			try
			{
				Message message = mHandler.obtainMessage();
				message.what = 104;
				Bundle nBundle = new Bundle();
				nBundle.putInt("time", mCurrPlayTime);
				nBundle.putInt("percent", mCurrPercent);
				message.setData(nBundle);
				mHandler.sendMessage(message);

			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * @功能描述 通过YUV的长度来索取当时的MP4 流的宽高
	 * @param aYUVLen
	 *            ： YUV数据的长度
	 * @return
	 */
	@Override
	public int ParseWH(int aYUVLen)
	{

		int nReturn = 7;
		// Maps a YUV length to a size and a code: 460800 (640x480) gives 6, 1382400 (1280x720)
		// gives 5, and 320x240 or 352x240 give 7. 1920x1080 or any unknown length gives 4, and an
		// unknown length leaves mWidth and mHeight unchanged.
		if (640 * 480 * 3 / 2 == aYUVLen)
		{
			// 640*480
			mWidth = 640;
			mHeight = 480;
			nReturn = 6;
		}
		else if (320 * 240 * 3 / 2 == aYUVLen)
		{
			// 320*240
			mWidth = 320;
			mHeight = 240;
		}
		else if (352 * 240 * 3 / 2 == aYUVLen)
		{
			// 352*240
			mWidth = 352;
			mHeight = 240;
		}
		else if (1280 * 720 * 3 / 2 == aYUVLen)
		{
			// 1280*720
			mWidth = 1280;
			mHeight = 720;
			nReturn = 5;
		}
		else
		{
			if (1920 * 1080 * 3 / 2 == aYUVLen)
			{
				// 1920*1080
				mWidth = 1920;
				mHeight = 1080;
			}
			nReturn = 4;
		}
		return nReturn;

	}

	/**
	 * @功能描述 分辨率改变，向主线程发送消息调整视频大小
	 */
	public void ChangeSize()
	{
		if (mIsDecodeStop)
			return;
		// Set before messaging so the request is sent only once; if the native size is 0, no
		// message goes out but decoding stays stopped.
		mIsDecodeStop = true;
		if (mHandler != null)
		{
			Message msg = mHandler.obtainMessage();
			msg.arg1 = GetVideoWidth(mChannelID);
			msg.arg2 = GetVideoHeight(mChannelID);
			if (msg.arg1 == 0 || msg.arg2 == 0)
				return;
			msg.what = 404;
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * @功能描述 解码函数
	 */
	@SuppressLint("NewApi")
	@Override
	public int decodeData(final byte[] aFrameData, int sampleSize, long aTs,
			boolean aIsIFrame)
	{
		try
		{
			int nYUVLen = 0;
			if (mIsDecodeStop || mIsStop)
				return 1;
			// A positive length means mYUV holds a frame; a negative one is handled as a size
			// change.
			nYUVLen = decoderYUV(aFrameData, mYUV, sampleSize, mChannelID);
			if (mIsStop)
				return 1;
			if (nYUVLen > 0)
			{
				if (mIsDecodeStop)
					return 1;
				if (mCanShow)
				{
					UpdateScreen(mYUV);
					GetBmp(mYUV);// 获取bitmap
				}
			}
			else if (nYUVLen < 0)
			{
				ChangeSize();
			}
		} catch (ArrayIndexOutOfBoundsException e)
		{
			e.printStackTrace();
			ChangeSize();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return 1;
	}

	/**
	 * @功能描述 获取BMP
	 */
	public void GetBmp(byte[] aYUV)
	{
		// mIsGetting stops a second conversion from starting while one is under way. Both flags
		// are cleared on success or error so the waiting caller returns.
		if (mIsGetBmp && !mIsGetting)
		{
			mIsGetting = true;
			try
			{
				Bitmap nBmp = Bitmap.createBitmap(GetVideoWidth(),
						GetVideoHeight(), Bitmap.Config.ARGB_8888);
				YUV2Bmp.naGetConvertedFrame(nBmp, aYUV, GetVideoWidth(),
						GetVideoHeight());
				mDecodeBmp = nBmp;
				mIsGetBmp = false;
				mIsGetting = false;
			} catch (Exception e)
			{
				e.printStackTrace();
				mIsGetBmp = false;
				mIsGetting = false;
			}

		}
	}

	@Override
	public void releaseDecoder()
	{
		super.releaseDecoder();
		mYUV = null;
		isRealStop = true;
	}
}
