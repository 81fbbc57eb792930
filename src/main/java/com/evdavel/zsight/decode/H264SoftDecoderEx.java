/*
 * Software decoder in which native code decodes H.264 into a YUV 4:2:0 buffer and a YUV2Bmp thread
 * converts that buffer into an ARGB_8888 bitmap, which is then drawn on the view's Canvas.
 * decodeData fills mYUV, detects a size change from the returned length, and otherwise passes the
 * buffer to UpdateScreen. The converter is given this object as its callback, and YUVToRGBComplete
 * draws the frame and posts progress through callBackJni. InitDecoder must run before decodeData,
 * since it creates the buffer, bitmap, native channel and converter thread.
 */
package com.evdavel.zsight.decode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceView;

import com.evdavel.zsight.ui.view.PlayBackVideoViewEx;
import com.evdavel.zsight.ui.view.VideoViewEx;
import com.evdavel.zsight.utils.LogUtils;
import com.evdavel.zsight.utils.Utils;
import com.evdavel.zsight.videodata.YUV2Bmp;

/**
 * <pre>
 * 软件解码器，YUV数据由YUV2Bmp线程转换为位图后绘制
 * </pre>
 */
public class H264SoftDecoderEx extends H264SoftDecoder implements
		YUVToRGBCallback
{
	public YUV2Bmp mYUV2Bmp;

	public byte[] mYUV;

	public Rect mSrcRect;

	@Override
	public void InitDecoder(Handler handler, int which,
			SurfaceView surfaceView, int aW, int aH)
	{
		// Sets the fields itself instead of calling super.InitDecoder, so H264SoftDecoder's
		// RGB_565 bitmap is not created here.
		System.gc();
		mHandler = handler;
		mChannelID = which;
		mSurfaceView = surfaceView;
		mWidth = aW;
		mHeight = aH;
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
		LogUtils.e(true, "H264SoftDecoderEx aw=" + aW + " aH=" + aH
				+ " which=" + which);
		mDecodeBmp = Bitmap.createBitmap(aW, aH, Bitmap.Config.ARGB_8888);
		mSrcRect = new Rect(0, 0, aW, aH);
		synchronized (Utils.INITIALLOCK)
		{
			// 初始化，须加锁
			init(which);
		}
		int nSize = aH * aW;
		mYUV = new byte[(nSize * 3) >> 1];
		mYUV2Bmp = new YUV2Bmp(aW, aH, mDecodeBmp, this);
		mYUV2Bmp.Start();
	}

	public void UpdateScreen(byte[] aYUV)
	{
		// Frames that arrive while the converter reports IsWaitting are dropped.
		if (mYUV2Bmp == null || mYUV2Bmp.IsWaitting())
			return;
		mYUV2Bmp.setYUVData(aYUV);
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

		int nType = 7;
		// Same mapping by YUV length: 460800 (640x480) gives 6, and 320x240 or 352x240 give 7.
		// 1280x720 or any unknown length gives 5, and an unknown length leaves the size unchanged.
		if (640 * 480 * 3 / 2 == aYUVLen)
		{
			// 640*480
			mWidth = 640;
			mHeight = 480;
			nType = 6;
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
		else
		{
			if (1280 * 720 * 3 / 2 == aYUVLen)
			{
				// 1280*720
				mWidth = 1280;
				mHeight = 720;
			}
			nType = 5;
		}
		return nType;

	}

	/**
	 * @功能描述 解码函数
	 */
	@Override
	public int decodeData(byte[] aFrameData, int sampleSize, long aTs,
			boolean aIsIFrame)
	{
		try
		{
			int nReturn = decoderYUV(aFrameData, mYUV, sampleSize, mChannelID);
			if (nReturn > 0)
			{
				// A returned length other than the buffer's, for example 1382400 written into a
				// 460800 buffer, means the stream size changed; screen updates stop and the UI is
				// told once.
				if (!mIsDecodeStop && mYUV.length != nReturn)
				{
					mIsDecodeStop = true;
					ParseWH(nReturn);// 重新设定宽高
					if (mHandler != null)
					{
						Message msg = mHandler.obtainMessage();
						msg.arg1 = GetVideoWidth(mChannelID);
						msg.arg2 = GetVideoHeight(mChannelID);
						if (msg.arg1 == 0 || msg.arg2 == 0)
							return 1;
						msg.what = 404;
						mHandler.sendMessage(msg);
					}
				}
				if (!mIsDecodeStop)
					UpdateScreen(mYUV);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return 1;
	}

	@Override
	public void YUVToRGBComplete()
	{
		callBackJni();
	}

	@Override
	protected void MyDraw()
	{
		if (mCanShow && mDecodeBmp != null)
		{
			if (!mDecodeBmp.isRecycled())
			{
				Canvas nCanvas = mSurfaceView.getHolder().lockCanvas();
				if (nCanvas != null)
				{
					// mSrcRect covers the whole bitmap, so the full frame is scaled into mRect.
					nCanvas.drawBitmap(mDecodeBmp, mSrcRect, mRect, null);
					mSurfaceView.getHolder().unlockCanvasAndPost(nCanvas);
				}
			}
		}
	}

	@Override
	public void releaseDecoder()
	{
		// The converter thread is stopped and waited for before the native channel is released
		// and the bitmap recycled, so it no longer converts into or draws the bitmap.
		if (mYUV2Bmp != null)
		{
			mYUV2Bmp.Stop();
			try
			{
				mYUV2Bmp.join();
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			mYUV2Bmp = null;
		}
		super.releaseDecoder();
		mSrcRect = null;
		mYUV = null;
		mSrcRect = null;
	}

}
