/*
 * Base decoder holding the channel id, frame size, output bitmap, target view and a Handler
 * through which decoding threads report to the UI. InitDecoder stores these. decodeData is a no-op
 * here for subclasses to override. SetPlayTime with callBackJni, and PlayOver, post progress and
 * end messages to the Handler, and releaseDecoder recycles the shared bitmap.
 */
package com.evdavel.zsight.decode;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceView;

import com.evdavel.zsight.utils.LogUtils;

/**
 * @功能描述 顶层解码器
 */
public class H264Decoder
{
	public Bitmap mDecodeBmp;

	public SurfaceView mSurfaceView;

	/**
	 * Subclasses draw or render frames only while this is true.
	 */
	public boolean mCanShow = false;

	public Handler mHandler;

	public int mChannelID = 0;

	public int mWidth;

	public int mHeight;

	/**
	 * Set by stopDecoder; subclasses check it to skip decoding and bitmap capture.
	 */
	public boolean mIsStop = false;

	public int mCurrPlayTime = 0;

	public int mCurrPercent = 0;

	public boolean isRealStop = false;

	public void InitDecoder(Handler handler, int which,
			SurfaceView asurfaceView, int aW, int aH)
	{
		mHandler = handler;
		mChannelID = which;
		mSurfaceView = asurfaceView;
		mWidth = aW;
		mHeight = aH;
		isRealStop = false;
	}

	/**
	 * @功能描述 解码函数
	 * @param aFrameData
	 *            ：要解码的数据
	 * @param sampleSize
	 * @param aTs
	 *            ： 时间戳
	 * @param aIsIFrame
	 *            ： 是否为I帧
	 */
	public int decodeData(final byte[] aFrameData, final int sampleSize,
			final long aTs, boolean aIsIFrame)
	{
		// The default does no decoding and returns 0; subclasses override this.
		return 0;
	}

	public int GetVideoHeight()
	{
		return mHeight;
	};

	public boolean IsHD()
	{
		// True from 720 lines up: 1280x720 gives true, 640x480 gives false.
		return mHeight >= 720;
	}

	public int GetVideoWidth()
	{
		return mWidth;
	};

	public String GetVideoSize()
	{
		return "";
	}

	/**
	 * @功能描述 获取当时正在播放数据流的一帧位图
	 * @return Bitmap ：返回位图，可能为null
	 */
	public Bitmap getCurrDecodeBmp()
	{
		return mDecodeBmp;
	}

	/**
	 * @功能描述 释放解码器：回收解码位图
	 */
	public void releaseDecoder()
	{
		if (mDecodeBmp != null)
		{
			// Locks on the bitmap object itself. The isRecycled check prevents a second recycle,
			// and clearing the field makes getCurrDecodeBmp return null afterwards.
			synchronized (mDecodeBmp)
			{
				if (!mDecodeBmp.isRecycled())
				{
					mDecodeBmp.recycle();
				}
				mDecodeBmp = null;
			}
		}
	}

	public void SetPlayTime(int aTime, int aPercent)
	{
		mCurrPlayTime = aTime;
		mCurrPercent = aPercent;
	}

	public void callBackJni()
	{
		if (mHandler != null)
		{
			try
			{
				Message message = mHandler.obtainMessage();
				message.what = 104;
				Bundle nBundle = new Bundle();
				// Posts the values last stored by SetPlayTime under the keys time and percent.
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

	public void stopDecoder()
	{
		mIsStop = true;
	}

	public void PlayOver()
	{
		if (mHandler != null)
		{
			LogUtils.e(true, "PlayOver");
			Message message = mHandler.obtainMessage();
			message.what = 204;
			mHandler.sendMessage(message);
		}
	};

	public void clear()
	{
		if (mHandler != null && mHandler.hasMessages(11))
		{
			mHandler.removeMessages(11);
		}
	}

	/**
	 * 是否是I帧
	 * 
	 * @param aFrameData
	 * @return
	 */
	public boolean isIFrame(byte[] aFrameData)
	{
		// Takes the low five bits of byte 4, the H.264 NAL unit type when a 4-byte start code
		// comes first, and returns true only for type 7; arrays shorter than 5 bytes throw.
		int nTagIndex = aFrameData[4] & 0x1F;
		if (nTagIndex == 0x7)
			return true;
		return false;
	}

}
