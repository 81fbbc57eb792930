/*
 * Plays a device stream that arrives through the P2P manager. Each frame callback is parsed by its
 * header: audio payloads go to the audio player, and video payloads are queued in a BufferWrap,
 * and either kind may also be written to a recording file. A background decoder thread drains that
 * buffer, paces frames against their timestamps and the buffer's decoder speed, and feeds them to
 * the decoder. The mIsstop flag is shared by the callback, the thread and the stop path.
 * initVideoDecoder must start the thread before frames can be shown, and Stop waits up to two
 * seconds for the thread to clear runner.
 */
package com.evdavel.zsight.videodata;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceView;

import com.evdavel.P2PClientEvents;
import com.evdavel.zsight.ZsightApp;
import com.evdavel.zsight.net.client.P2PManager;
import com.evdavel.zsight.net.data.DeviceInfo;
import com.evdavel.zsight.net.data.MediaHeader;
import com.evdavel.zsight.utils.LogUtils;

import java.text.DecimalFormat;
import java.util.Random;

public class CloudPlayerImpl extends Player implements P2PClientEvents {

	private P2PManager			mP2PManager;

	public Handler				mTimeOutHandler;

	private Context				mContext;

	public BufferWrap			mBufferWrap;

	private boolean				isUDT	= false;

	private EvdavelVideoFile		mRecordFile;

	public boolean				mIsClosing				= false;

	public static final int		CLOSESTREAM				= 5;

	public static final int		MSGRECON				= 4;

	public static final int		ENABLETALK				= 8;

	public static final int		MSGOFFLINE				= 9;

	public boolean				mIsHaveRequesting		= false;

	public boolean				mIsstop					= false;

	public static final int		ENABLESOUND				= 6;

	private byte[]				mIFrameMedia;

	private int					mIFrameMediaLen;

	public Random				mRandom					= new Random();

	private volatile Thread		runner;

	private long				mPtsInterval;
	private long				firstmPts;

	/**
	 * Reseeds from the current time on every call, so the result is in 100 to 299 and two calls
	 * within the same millisecond return the same value.
	 */
	public int getRandom() {
		mRandom.setSeed(System.currentTimeMillis());
		return mRandom.nextInt(200) + (100);
	}

	/**
	 * Registers this object as the event listener of the shared P2P manager, so frame and status
	 * callbacks arrive here; the buffer wrap is created with argument 100.
	 */
	public CloudPlayerImpl(Context context, DeviceInfo deviceInfo, Handler aHandler) {
		super(deviceInfo, aHandler);
		mContext = context;
		mP2PManager = P2PManager.getInstance(mContext);
		mP2PManager.setEvents(this);
		mBufferWrap = new BufferWrap(100);

		mIsstop = false;
	}

	@Override
	public void initVideoDecoder() {
		LogUtils.e(true, "initVideoDecoder");
		super.initVideoDecoder();
		// mIsstop is cleared and the buffer restarted before the thread starts, because the
		// decoder loop exits as soon as mIsstop is set or the buffer returns null.
		try {
			mIsstop = false;
			if (mBufferWrap != null) {
				mBufferWrap.ReStart();
			}
			startThread();
			Thread.sleep(200);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void startThread() {
		// A new thread is made only while runner is null, and the thread clears runner itself when
		// its loop ends, so only one decoder thread is started from here at a time.
		if (null == runner) {
			runner = new Thread("zsp decoder") {

				boolean first      = true;
				boolean nfirstFrame=true;
				public void run() {
					super.run();
					try {
						LogUtils.e(true, "Cloud decoder");
						long nLastStartPts =0;
						long nLastFrameStartPts = 0;
						while (mBufferWrap != null) {
							BufferWrap.DataBuffer nBuffer = mBufferWrap.getCloudBufferData();
							// A null frame or a set mIsstop ends the loop and so the thread.
							if (mIsstop || nBuffer == null) {
								break;
							}
							mDecoder.mCanShow = true;
							if(nfirstFrame)
							{
								nfirstFrame=false;
								LogUtils.d(true, "Zsight.Print", "第一帧帧类型：nBuffer.mFrameType=" + nBuffer.mFrameType);
							}
							// A frame marked as dropped only resets the pacing reference (wall
							// clock and pts), so the next frame is not held back by the gap; it is
							// still passed to the decoder below.
							if (nBuffer.mIsDropFrame) {
								nLastStartPts = System.currentTimeMillis();
								nLastFrameStartPts = nBuffer.mPTS;
							} else {
								int nSpeed = mBufferWrap.GetDecoderSpeed();
								// A speed of -1 turns pacing off, so frames are decoded as fast as
								// they are taken.
								if (nSpeed != -1) {
									// firstmPts keeps the pts of the first paced frame; the
									// elapsed pts divided by 1,000,000 becomes the decoder's play
									// time, so a difference of 5,500,000 gives 5.
									if ((firstmPts == 0)) {
										firstmPts = nBuffer.mPTS;
									}
									if (firstmPts != 0) {
										mPtsInterval = nBuffer.mPTS - firstmPts;
										DecimalFormat df = new DecimalFormat("0");
										mDecoder.mCurrPlayTime = Integer.parseInt(df.format(mPtsInterval / 1000000l));
									}
									long nV1 = (nBuffer.mPTS - nLastFrameStartPts) / 1000l;// 采集两帧间隔时间

									long nV2 = System.currentTimeMillis() - nLastStartPts;// 解码两帧间隔时间

									nLastStartPts = System.currentTimeMillis();
									nLastFrameStartPts = nBuffer.mPTS;

									// The wait is the capture gap minus the decode gap, scaled by
									// 100/nSpeed: nV1 40 ms, nV2 10 ms and speed 200 give 15 ms.
									// Only waits from 4 to 999 ms are slept, so a large pts jump
									// is not waited out. After the sleep the references are reset
									// so the sleep itself is not counted as decode delay.
									long nWaitTime = (nV1 - nV2) * 100 / nSpeed;// 解码两帧间隔时间小于采集两帧间隔时间，需要sleep
									if ((nWaitTime > 3) && (nWaitTime < 1000)) {
										try {
											Thread.sleep(nWaitTime);
										}
										catch (InterruptedException e) {
											if (e != null) {
												e.printStackTrace();
											}
											// An interrupt from stopThread during the pacing sleep
											// ends the loop.
											break;
										}
										nLastStartPts = System.currentTimeMillis();
										nLastFrameStartPts = nBuffer.mPTS;
									}
									if (mIsstop) {
										break;
									}
								}
							}

							mDecoder.decodeData(nBuffer.mBuffer, nBuffer.mBuffer.length, 0, (nBuffer.mFrameType == 0));
							 if (first && mDecoder.mCanShow) {
							 LogUtils.d(true, "Zsight.Print", "第一帧显示时间：");
							 LogUtils.d(true, "Zsight.Print",
							 "-------------本次连接过程结束-------------end");
							 first = false;
							 }
							if (mIsstop) {
								break;
							}
							// The interrupt may arrive while the thread is not sleeping, so the
							// flag is checked here as well.
							if (Thread.currentThread().isInterrupted()) {
								break;
							}
						}
						runner = null;
						LogUtils.e(true, "runner = null");
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					finally {
						// runner is also cleared here so that Stop's wait loop ends even after an
						// exception.
						runner = null;
					}
				}
			};
			runner.start();
		}
	}

	/**
	 * Sets mIsstop, interrupts any pacing sleep and stops the buffer; it does not wait for the
	 * thread to finish, which Stop does.
	 */
	public void stopThread() {
		LogUtils.e(true, "stopThread");
		mIsstop = true;

		if (null != runner) {
			runner.interrupt();
		}
		if (mBufferWrap != null) {
			mBufferWrap.Stop();
		}

	}

	/**
	 * Without AES decoding the key is blanked before the request. A failed request sets mIsstop
	 * and reports the device offline with message -1. On success isUDT records whether the P2P
	 * path was used, which openSound relies on.
	 */
	public void requestVideo(int cmd, SurfaceView surfaceView, int width, int height, boolean aIsP2P) {
		if (aIsP2P) {
			LogUtils.d(true, "Zsight.Print", "P2P地址连接开始时间：");
		} else {
			LogUtils.d(true, "Zsight.Print", "中转地址连接开始时间：");
		}
		super.requestVideo(cmd, surfaceView, width, height, aIsP2P);
		if (!mIsNeedAesDecode) {
			mDeviceInfo.aes_key = "";
		}
		mIsstop = !mP2PManager.request(mDeviceInfo.deviceID, mDeviceInfo.which, getMediaType(cmd), aIsP2P,
				mDeviceInfo.aes_key);
		if (mIsstop) {
			dealOffLine(false);
		} else {
			isUDT = aIsP2P;
		}
	}

	@Override
	public void Switch(SurfaceView surfaceView, int cmd, boolean aIsOpenAudio, int width, int height, int aWhich) {
		super.Switch(surfaceView, cmd, aIsOpenAudio, width, height, aWhich);

		// A failed stream-type change leaves mIsstop set, which stops decoding in OnFrameData and
		// ends the decoder loop.
		mIsstop = !mP2PManager.changeStreamType(getMediaType(cmd), mDeviceInfo.which, 1);
		LogUtils.e(true, "changeStreamType=====>isStop=" + mIsstop);
	}

	@Override
	public void Stop(boolean changeStream) {
		if (mDecoder != null) {
			mDecoder.stopDecoder();
		}
		stopThread();
		if (!changeStream) {
			mP2PManager.closeTransfer();
			try {
				Thread.sleep(200);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			mP2PManager.setEvents(null);
		}
		long nLastTime = System.currentTimeMillis();
		// Spins with yield until the decoder thread clears runner, giving up after 2000 ms, before
		// the base class stop runs.
		while (true) {

			if ((System.currentTimeMillis() - nLastTime) > (2000)) {
				LogUtils.e(true, "stop timeout");
				break;
			}
			Thread.yield();
			if (runner == null) {
				break;
			}
		}
		super.Stop(changeStream);

	}

	/**
	 * Unregisters from the P2P manager and sets mIsstop, without stopping the thread or the
	 * decoder.
	 */
	public void clear() {
		super.clear();
		mP2PManager.setEvents(null);
		mIsstop = true;
	}

	// Maps the request command to the media type passed to the P2P manager.
	private int getMediaType(int iType) {
		// Any other command value maps to QVGA.
		int mediaType = P2P_MEDIA_TYPE_QVGA;
		switch (iType) {
			case -28670:
				mediaType = P2P_MEDIA_TYPE_VGA;
				break;
			case 20480:
				mediaType = P2P_MEDIA_TYPE_720P;
				break;
		}

		return mediaType;

	}

	/**
	 * Every received byte is added to the app-wide total even after stop, but frames are only
	 * decoded while mIsstop is false.
	 */
	public void OnFrameData(int mediaType, byte[] frameBuf, int dataLen) {
		super.decode(mediaType, frameBuf, dataLen);
		ZsightApp.TotalRxBytes += dataLen;
		if (!mIsstop) {
			decode(mediaType, frameBuf, dataLen);
		}
	}

	@Override
	public synchronized void decode(int mediaType, byte[] frameBuf, int dataLen) {
		int len;
		byte[] writeBuf;
		try {
			super.decode(mediaType, frameBuf, dataLen);
			MediaHeader media = new MediaHeader();
			media.parseHeader(frameBuf, dataLen);

			if (media.isAudio()) {
				if ((media.m_nVFrameLen > 0) && (mAudioPlayer != null)) {
					len = media.m_nVFrameLen;
					// If the header claims more bytes than the buffer holds, the length is clamped
					// to what is present: a 1000-byte buffer with a claim of 1200 gives 984.
					if (((frameBuf.length) - 16) < media.m_nVFrameLen) {
						LogUtils.e(true, "***********Incomplete frames************");
						len = frameBuf.length - 16;
					}
					EvdavelVideoFile nRecordFile = mRecordFile;
					if (nRecordFile != null) {
						nRecordFile.WriteToBuffer(frameBuf, 0, len + 16);
						// The payload is padded to a multiple of 8 in the recording: (len + 7) &
						// ~7 turns 13 into 16, so 3 zero bytes follow.
						int nTotalLen = ((len + 7) & 0xFFFFFFF8);
						if ((nTotalLen - len) > 0) {
							// 补齐8字节对齐
							byte[] nFreeData = new byte[nTotalLen - len];
							nRecordFile.WriteToBuffer(nFreeData, 0, nFreeData.length);
						}
					}
					// Audio reaches the player only while the app-wide cloud audio flag is on, but
					// it is recorded regardless.
					if (ZsightApp.mIsOpenCloudAudio) {
						writeBuf = new byte[len];
						System.arraycopy(frameBuf, 16, writeBuf, 0, len);

						if (mAudioPlayer != null) {
							mAudioPlayer.AddDataPacket(writeBuf);
						}
					}
				}
			} else if (media.isVideo()) {
				if ((media.m_nVFrameLen > 0) && (mDecoder != null)) {
					len = media.m_nVFrameLen;
					// Same clamp as for audio, with the 32-byte video header.
					if (((frameBuf.length) - 32) < media.m_nVFrameLen) {
						LogUtils.e(true, "***********Incomplete frames************");
						len = frameBuf.length - 32;
					}
					// The header's clock fields become seconds, so 1:02:03 gives 3723; this is
					// both the recording time and the time queued with the frame.
					int time = media.m_u8Hour * 3600 + media.m_u8Minute * 60 + media.m_u8Sec;
					EvdavelVideoFile nRecordFile = mRecordFile;
					if (nRecordFile != null) {
						// Locks the file and checks that it is still the current recording,
						// because StopRecord closes and clears it under the same lock.
						synchronized (nRecordFile) {
							if (nRecordFile == mRecordFile) {
								nRecordFile.WriteToBuffer(frameBuf, 0, len + 32);
								int nTotalLen = ((len + 7) & 0xFFFFFFF8);
								if ((nTotalLen - len) > 0) {
									// 补齐8字节对齐
									byte[] nFreeData = new byte[nTotalLen - len];
									nRecordFile.WriteToBuffer(nFreeData, 0, nFreeData.length);
								}
								nRecordFile.setRecordTime(time);
							}
						}
					}
					// Keep the last I-frame so a new recording can start with it
					if ((media.m_nVHeaderFlag == I_FRAME_FLAG) && (mRecordFile == null)) {
						// This cloned frame, with its length including the header, is what
						// StartRecord writes first.
						mIFrameMedia = frameBuf.clone();
						mIFrameMediaLen = len + 32;
					}
					writeBuf = new byte[len];
					System.arraycopy(frameBuf, 32, writeBuf, 0, len);
					if (mDecoder != null&&mBufferWrap!=null) {
						// The queued payload carries frame type, time, pts and alarm info for the
						// decoder thread.
						mBufferWrap.setBufferData(writeBuf, media.getVideoFrameType(), time, 0, media.m_lVPts, media.m_nAlarmInfo);
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			super.Stop(false);
		}
	}

	/**
	 * Opens a new recording and, if an I-frame was kept, writes it first with the same 8-byte
	 * padding as decode. It then drops that frame; decode keeps no new one while a recording is
	 * open.
	 */
	public void StartRecord(String aFileName) {
		mRecordFile = new EvdavelVideoFile(aFileName, mHandler);

		if (mRecordFile != null && mIFrameMedia != null) {
			synchronized (mIFrameMedia) {
				mRecordFile.WriteToBuffer(mIFrameMedia, 0, mIFrameMediaLen);
				// mIFrameMediaLen includes the 32-byte header, so the payload length is recovered
				// before padding.
				int nTotalLen = (((mIFrameMediaLen - 32) + 7) & 0xFFFFFFF8);
				if ((nTotalLen - (mIFrameMediaLen - 32)) > 0) {
					// 补齐8字节对齐
					byte[] nFreeData = new byte[nTotalLen - (mIFrameMediaLen - 32)];
					mRecordFile.WriteToBuffer(nFreeData, 0, nFreeData.length);
				}
				mIFrameMedia = null;
			}
		}
	}

	/**
	 * Returns the file's StopRecord result, or 0 when no recording is open; closing and clearing
	 * happen under the file lock that decode uses.
	 */
	public int StopRecord() {
		int ret = 0;
		if (mRecordFile != null) {
			synchronized (mRecordFile) {
				ret = mRecordFile.StopRecord();
				mRecordFile.Close();
				mRecordFile = null;
			}
		}
		return ret;
	}

	/**
	 * On a P2P link the device is asked to enable sound and its result is returned; otherwise only
	 * the app-wide live audio flag changes and true is returned.
	 */
	public boolean openSound(boolean isOpen) {
		boolean ret = true;
		if (isUDT) {
			ret = mP2PManager.enableSound(isOpen);
		} else {
			ZsightApp.mIsOpenLiveAudio = isOpen;
		}
		return ret;
	}

	/**
	 * Only type 1 statuses 300, 301 and 303 are forwarded to the handler, as messages 12, 11 and
	 * 13; every other report is only logged.
	 */
	public void OnStatusReport(int iType, int iStatus, String Text) {
		Message msg = mHandler.obtainMessage();
		LogUtils.e(true, " iType = " + iType + " iStatus = " + iStatus + " Text = " + Text);
		switch (iType) {
			case 1:
				switch (iStatus) {
					case 300:
						msg.what = 12;
						mHandler.sendMessage(msg);
						break;

					case 301:
						msg.what = 11;
						mHandler.sendMessage(msg);

						break;

					case 303:
						msg.what = 13;
						mHandler.sendMessage(msg);
						break;

					default:
						break;
				}
				break;

			default:
				break;
		}
	}

	/**
	 * A timeout sends CLOSESTREAM and any other case sends -1; either way mIsstop is set.
	 */
	private void dealOffLine(boolean aIsTimeOut) {
		if (aIsTimeOut) {
			sendMessage(CLOSESTREAM);
		} else {
			sendMessage(-1);
		}
		mIsstop = true;
	}
}
