/*
 * Decodes H.264 samples with an Android MediaCodec that draws straight onto the SurfaceView's
 * surface, and optionally grabs one frame as a Bitmap. InitDecoder must run first: it configures
 * and starts the codec, fetches the buffer arrays and launches a render thread. decodeData then
 * pushes samples into input buffers while that thread drains output buffers until mIsStop is set.
 * A snapshot works through shared flags: getCurrDecodeBmp raises mIsGetBmp and waits, and the next
 * decodeData call software-decodes the last I-frame into mDecodeBmp and clears the flags.
 */
package com.evdavel.zsight.decode;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceView;

import com.evdavel.zsight.utils.LogUtils;
import com.evdavel.zsight.videodata.YUV2Bmp;

import java.nio.ByteBuffer;

// 硬解码
@SuppressLint("NewApi")
public class HardwareDecoderH264 extends H264Decoder {
	private MediaCodec decoder; /* 媒体编码 */
	public static final int MFIRSTBUFFER = 0;
	public static final int MSECONDBUFFER = 1;
	public static final int mTimeOut = 100000;
	public ByteBuffer[] inputBuffers; /* 输入缓冲 */
	public ByteBuffer[] outputBuffers; /* 输出缓冲 */
	public MediaFormat mMediaFormat; /* 媒体格式 */
	public MediaFormat format; /* 媒体格式 */
	public boolean mIDecoding = false;
	public static int MAXFRAMELEN = 307200;
	public MediaCodec.BufferInfo mInfo = null;
	public boolean mIsRenderRunning = false;
	private byte[] LastIFrame;
	public boolean mIsGetBmp = false;
	public boolean mIsGetting = false;
	private Thread renderThread = null;
	public boolean mIsStop = false;
	public boolean mIsRuung = false;

	@Override
	public void InitDecoder(Handler ahandler, int aChannelID,
			SurfaceView aSurfaceView, int aW, int aH) {
		try {
			isRealStop = false;
			super.InitDecoder(ahandler, aChannelID, aSurfaceView, aW, aH);
			mIsStop = false;
			
			LogUtils.e(true, "HardwareDecoderH264" + " aw=" + aW + " aH=" + aH
					+ " which=" + aChannelID);
			
			mIsStop = false;
			mIsGetBmp = false;
			mIsGetting = false;
			mInfo = new MediaCodec.BufferInfo();
			format = MediaFormat.createVideoFormat("video/avc",
					aW, aH);
			// Shared by every instance, so the last InitDecoder wins. Example: 640x480 gives
			// 307200 >> 1 = 153600 bytes. decodeData drops any sample larger than the size set
			// on this instance's format.
			MAXFRAMELEN = aW * aH >> 1;
			format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, MAXFRAMELEN);

			decoder = MediaCodec.createDecoderByType("video/avc");

			decoder.configure(format, mSurfaceView.getHolder().getSurface(),
					null, 0);
			decoder.start();

			try {
				// Blocks the calling thread for 500 ms after start, before the buffer arrays are
				// read.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// decodeData indexes these arrays with the index that dequeueInputBuffer returns, so
			// they must come from the started codec.
			inputBuffers = decoder.getInputBuffers();
			outputBuffers = decoder.getOutputBuffers();

			startRender();
			mIsRuung = false;
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@SuppressLint("NewApi")
	public void Test() {
		int nCount = MediaCodecList.getCodecCount();
		for (int i = 0; i < nCount; i++) {
			String nStr = "";
			MediaCodecInfo nInfo = MediaCodecList.getCodecInfoAt(i);
			nStr += "name=" + nInfo.getName() + " ";
			String[] nTypes = nInfo.getSupportedTypes();
			int nj = 0;
			for (String aType : nTypes) {
				nStr += "type" + nj + "=" + aType + "  ";
				MediaCodecInfo.CodecCapabilities nCodecCap = nInfo.getCapabilitiesForType(aType);
				nStr += "CodecCap" + nj + "=" + nCodecCap.toString() + "  ";
				nj++;
			}
			LogUtils.e(true, "nInfo=" + nStr);
		}
	}

	@SuppressLint("NewApi")
	private void startRender() {
		renderThread = new Thread("render Thread") {
			@SuppressLint("NewApi")
			@Override
			public void run() {
				super.run();
				mIsRenderRunning = true;
				try {
					// Runs until mIsStop is seen after a dequeue, or until decoder is null.
					while (decoder != null) {
						try {
							/* 获取可用的输出缓冲区（outputBuffer）的索引 */
							int outIndex = decoder.dequeueOutputBuffer(mInfo,
									mTimeOut);
							if (mIsStop)
								break;
							switch (outIndex) {
							case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
								outputBuffers = decoder.getOutputBuffers();
								break;

							case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
								// This is the only place mMediaFormat is set, so the width and
								// height getters return 0 until the codec reports its first output
								// format.
								mMediaFormat = decoder.getOutputFormat();
								break;

							case MediaCodec.INFO_TRY_AGAIN_LATER:
								LogUtils.e(false,
										"dequeueOutputBuffer timed out!================================");
								break;
							case -10:
								LogUtils.d(false,
										"dequeueOutputBuffer error!");
								break;
							default:
								if (!mIsStop) {
									// A true render flag draws the buffer to the surface, and
									// false drops it; either way the buffer goes back to the
									// codec.
									decoder.releaseOutputBuffer(outIndex,
											mCanShow);

									callBackJni();
								}

								break;
							}
						} catch (Exception e) {
							if (e != null)
								LogUtils.e(false, "render error111="
										+ e.getMessage());
						}
						if (mIsStop)
							break;
					}// while

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					mIsRenderRunning = false;
					try {
						try {
							// Flushes the codec on every exit path, then notifies the handler with
							// what=16.
							decoder.flush();
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (mHandler != null) {
							Message message = mHandler.obtainMessage();
							message.what = 16;
							mHandler.sendMessage(message);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

			}
		};
		renderThread.start();
	}

	@Override
	public Bitmap getCurrDecodeBmp() {
		Bitmap nGetedBmp = null;
		// Returns null at once unless the render thread is marked running and frames are shown.
		if (mIsRenderRunning && mCanShow) {
			mDecodeBmp = null;
			mIsGetting = false;
			// Screenshot only runs from decodeData, so this waits for the next incoming sample
			// while an I-frame is cached.
			mIsGetBmp = true;
			long nTime = System.currentTimeMillis();
			while (true) {
				Thread.yield();
				// Gives up after 3000 ms by clearing the flag; the caller's thread spins the whole
				// time.
				if (System.currentTimeMillis() - nTime > 3000) {
					mIsGetBmp = false;
				}
				if (mDecodeBmp != null || !mIsGetBmp)
					break;
			}
			mIsGetBmp = false;
			nGetedBmp = mDecodeBmp;
		}
		return nGetedBmp;
	}

	private void Screenshot(byte[] aFrameData) {
		int nW = GetVideoWidth();
		int nH = GetVideoHeight();
		// The size is known only after an output-format change; before that the request is
		// cancelled and getCurrDecodeBmp returns null.
		if (nW <= 0 || nH <= 0) {
			mIsGetBmp = false;
			return;
		}

		int nSize = nW * nH;
		// Holds a planar YUV 4:2:0 frame: 640x480 gives 307200 * 3 / 2 = 460800 bytes.
		byte[] nYUV = new byte[nSize * 3 / 2];
		// Blocks decodeData from starting a second screenshot while this one runs.
		mIsGetting = true;
		Bitmap nBmp = Bitmap.createBitmap(nW, nH, Bitmap.Config.ARGB_8888);
		H264SoftDecoder decord = new H264SoftDecoder();


		// Uses a fresh software decoder per screenshot, so only the single cached I-frame is
		// decoded.
		decord.InitDecoder(mChannelID);
		int nLen = decord.decoderYUV(aFrameData, nYUV, aFrameData.length,
				mChannelID);
		// A zero-length result gets one more attempt with the same data.
		if (nLen == 0) {
			nLen = decord.decoderYUV(aFrameData, nYUV, aFrameData.length,
					mChannelID);
		}
		if (nLen > 0) {
			YUV2Bmp.naGetConvertedFrame(nBmp, nYUV, nW, nH);
		}

		// The bitmap is published even when decoding failed, left without converted pixels.
		mDecodeBmp = nBmp;
		if (mDecodeBmp != nBmp) {
			nBmp.recycle();
			nBmp = null;
		}
		decord.releaseDecoder();
		decord = null;

		// Clearing mIsGetBmp ends the wait loop in getCurrDecodeBmp.
		mIsGetBmp = false;
		mIsGetting = false;
	}

	/**
	 * 送入数据解码，返回1表示已处理，0表示未送入，-1表示出错
	 * */
	@SuppressLint("NewApi")
	@Override
	public int decodeData(byte[] aFrameData, int sampleSize, long aTs, boolean aIsIFrame) {
		int nReturnLen = 0;
		try {

			if (!mIsStop && decoder != null) {
				// Calling decodeData marks the decoder as running again, which getCurrDecodeBmp
				// checks.
				mIsRenderRunning = true;
				if (aIsIFrame) // 是I帧的时候
					LastIFrame = aFrameData;
				if (mIsGetBmp && !mIsGetting && LastIFrame != null) {
					Screenshot(LastIFrame);
				}
				// Samples larger than this format's max input size are dropped and reported as 0.
				if (sampleSize > format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE)) {
					nReturnLen = 0;
				} else {
					// Waits up to 100 ms for a free input buffer; a negative index means none was
					// free, and the call returns 0.
					int index = decoder.dequeueInputBuffer(mTimeOut);
					if (index >= 0) {
						// fill inputBuffers[inputBufferIndex] with valid data
						ByteBuffer inputbuffer = inputBuffers[index];
						// A negative size queues an empty end-of-stream buffer instead of data.
						if (sampleSize < 0) {
							decoder.queueInputBuffer(index, 0, 0, 0,
									MediaCodec.BUFFER_FLAG_END_OF_STREAM);
						} else {
							inputbuffer.clear();
							inputbuffer.put(aFrameData, 0, sampleSize);
							decoder.queueInputBuffer(index, 0, sampleSize, aTs, 0);
						}
						nReturnLen = 1;
					}
				}
			} else {
				nReturnLen = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (mHandler != null) {
				// Queues message 504 after a one-second delay, but only if one is not already
				// pending, so a burst of errors sends one message.
				if (!mHandler.hasMessages(504))
					mHandler.sendEmptyMessageDelayed(504,
							1000);
			}
			nReturnLen = -1;
		}
		return nReturnLen;
	}

	@SuppressLint("NewApi")
	@Override
	public int GetVideoHeight() {
		return mMediaFormat != null ? mMediaFormat.getInteger("height") : 0;
	}

	@SuppressLint("NewApi")
	@Override
	public int GetVideoWidth() {
		// Example: after a 640x480 format change this returns 640, and GetVideoSize returns
		// "640X480".
		return mMediaFormat != null ? mMediaFormat.getInteger("width") : 0;
	}

	@SuppressLint("NewApi")
	@Override
	public String GetVideoSize() {
		return mMediaFormat != null ? mMediaFormat.getInteger("width") + "X"
				+ mMediaFormat.getInteger("height") : "";
	}

	@SuppressLint("NewApi")
	@Override
	public void releaseDecoder() {
		mIsRenderRunning = false;
		try {
			// Set first so the render loop exits after its current dequeue, which waits at most
			// 100 ms; the join below allows 2000 ms.
			mIsStop = true;

			if (decoder != null) {
				decoder.stop();
			}

			if (renderThread != null) {
				try {
					renderThread.join(2000);
					if (!renderThread.isAlive()) {
						renderThread.interrupt();
					}
					renderThread = null;
				} catch (InterruptedException e) {// 异常事件
					e.printStackTrace();
				}
			}
			renderThread = null;
			if (decoder != null) {
				LogUtils.e(true, "decoder.release()");
				// Released only after the join attempt, so a thread that has finished no longer
				// touches the codec.
				decoder.release();
			}
			decoder = null;
			mInfo = null;
			inputBuffers = null;
			outputBuffers = null;
			mMediaFormat = null;
			isRealStop = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.releaseDecoder();
	}

	@Override
	public void clear() {
		super.clear();
		// Drops the cached I-frame, so screenshots wait for the next I-frame.
		LastIFrame = null;
	}

}
