/*
 * Plays a device's live stream. requestVideo connects the NetEngine, the listener's onRunning
 * sends a video request, and a zero back code in handleRecData starts a reader thread through
 * receiveVideo. The reader parses each frame, made of a 4-byte media header and then a 12-byte
 * audio or 28-byte video header plus payload. It feeds audio to the AudioPlayer, queues video into
 * mBufferWrap and copies frames into the active record file. A second thread from startThread
 * takes buffers from mBufferWrap, paces them by PTS and decodes them. The flags isDecoding, isRead
 * and mIsstop and the runner field are shared between these threads, and Stop waits on them for up
 * to 3 seconds before releasing the decoder and closing the client.
 */
package com.evdavel.zsight.videodata;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceView;

import com.evdavel.P2PClient;
import com.evdavel.zsight.ZsightApp;
import com.evdavel.zsight.audiodata.AudioPlayer;
import com.evdavel.zsight.exception.ReconnectException;
import com.evdavel.zsight.exception.SwichVideoFailth;
import com.evdavel.zsight.net.client.BaseClient;
import com.evdavel.zsight.net.client.INetListener;
import com.evdavel.zsight.net.client.NetEngine;
import com.evdavel.zsight.net.data.AudioFrameHeader;
import com.evdavel.zsight.net.data.DeviceInfo;
import com.evdavel.zsight.net.data.MediaHeader;
import com.evdavel.zsight.net.data.VideoFrameHeader;
import com.evdavel.zsight.net.datapacket.BaseDataPacket;
import com.evdavel.zsight.net.datapacket.StopVideoDataPacket;
import com.evdavel.zsight.net.datapacket.VideoDataPacket;
import com.evdavel.zsight.ui.activity.VideoViewActivity;
import com.evdavel.zsight.ui.view.TalkButton;
import com.evdavel.zsight.utils.LogUtils;
import com.evdavel.zsight.utils.StreamUtils;

import java.io.InputStream;

/** 播放实时流
 */
public class PlayerLiveImpl extends Player {
	/**
	 * Non-null only while recording; the reader thread reads it into a local and writes under that
	 * object's lock, and StopRecord sets it back to null.
	 */
	private EvdavelVideoFile mRecordFile = null;
	private INetListener listener;
	private NetEngine mClient;
	private SurfaceView mSurfaceView;
	private InputStream mIs;
	/**
	 * Payload of the frame just read; decode queues it and then resets it to null.
	 */
	private byte[] nFrameData;
	private byte[] mIFrameMediaHead;
	private byte[] mIFrameVideoHead;
	private byte[] mIFrameVideoData;
	private int mIFrameVideoLen;
	private final Object mIFrameLock = new Object();
	/**
	 * Keeps the reader loop running; Switch, recoonect and Stop clear it, and the reader's finally
	 * block reconnects only while it is still true.
	 */
	private boolean isDecoding = true;
	private int mCurrCmd;
	private int mVideoWidth = 320;
	private int mVideoHeight = 240;
	private AudioPlayer mAudioPlayer;
	/**
	 * True while the reader is inside a loop iteration; recoonect and Stop poll it before tearing
	 * down.
	 */
	private boolean isRead = false;
	private int mCurrPlayTime;
	private int ReConnectTime = 0;
	private int ErrorReConnectTime = 0;

	/**
	 * The decoder thread, or null when none is running; its own finally block resets it, which
	 * lets the next startThread create a new one.
	 */
	private volatile Thread runner;

	public boolean mIsstop = false;

	/**
	 * Queue that hands video frames from the reader thread to the decoder thread.
	 */
	public BufferWrap mBufferWrap = new BufferWrap(100);

	public PlayerLiveImpl(DeviceInfo aDevice, Handler handler) {
		super(aDevice, handler);
		mIsstop = false;
		listener = new INetListener() {
			@Override
			public void onRunning(BaseClient aClient) {
				// Cleared when a connection comes up and set again as soon as any reply is
				// handled.
				VideoViewActivity.mChangeTable = false; 
				
				// Each connection gets a fresh AudioPlayer; the old one is stopped under its own
				// lock first.
				if (mAudioPlayer != null) {
					synchronized (mAudioPlayer) {
						mAudioPlayer.stop();
						mAudioPlayer = null;
						mAudioPlayer = new AudioPlayer(null);
					}
				} else {
					mAudioPlayer = new AudioPlayer(null);
				}
				VideoDataPacket nVideoRequestPacket = new VideoDataPacket();
				// Uses mCurrCmd, which requestVideo stores before connecting.
				nVideoRequestPacket.packagePacket(mDeviceInfo.which, mCurrCmd);
				mClient.sendDataByThread(nVideoRequestPacket, mDeviceInfo.ipaddr, mDeviceInfo.videoPort);
			}

			@Override
			public int handleRecData(BaseClient aClient,
					BaseDataPacket aRecPacket) {
				// Stays -1 unless the reply is a VideoDataPacket.
				int nResult = -1;
				VideoViewActivity.mChangeTable = true;
				if (aRecPacket instanceof VideoDataPacket) {
					nResult = ((VideoDataPacket) aRecPacket).getBackCode();
				}

				LogUtils.e(true, " ****** nResult ***** " + nResult);
				if (nResult == 0) {
					try {
						// Counts zero back codes since the last requestVideo or Switch; the fourth
						// one sends -1 and resets the count instead of starting another reader.
						ErrorReConnectTime++;
						if (ErrorReConnectTime > 3) {
							sendMessage(-1);
							ErrorReConnectTime = 0;
							return -1;
						}
						// receiveVideo only starts the reader thread and returns, so message 4
						// follows at once, even after a caught exception.
						receiveVideo();
					} catch (InterruptedException e) {
						e.printStackTrace();
						LogUtils.w(true, "error5=" + e.getMessage());
					} catch (ReconnectException e) {
						e.printStackTrace();
						LogUtils.w(true, "error4=" + e.getMessage());
					} catch (SwichVideoFailth e) {
						e.printStackTrace();
						LogUtils.w(true, "error3=" + e.getMessage());
					}
					sendMessage(4);
					ReConnectTime = 0;
				} else if (nResult == -1) {
					VideoViewActivity.mChangeTable = true;
					// Backoff on -1 replies: the first waits 2 s, the second 4 s, the third 6 s
					// before reconnecting, and from the fourth on only -1 is sent. A zero reply
					// resets the count.
					ReConnectTime++;
					ErrorReConnectTime = 0;
					if (ReConnectTime > 3) {
						sendMessage(-1);
					} else if (mDecoder == null) {
						sendMessage(-1);
						return 0;
					} else {
						try {
							Thread.sleep(ReConnectTime * 2000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						} finally {
							// Placed in finally so that an interrupted sleep still reconnects.
							recoonect();
						}
					}
				} else {
					VideoViewActivity.mChangeTable = true;
					sendMessage(-1);
				}
				return -1;
			}
		};
		mClient = new NetEngine(listener);
	}

	
	@Override
	public void requestVideo(int aCmd, SurfaceView aSurfaceView, int aVideoWidth,
			int aVideoHeight, boolean isP2P) {
		// Stored for onRunning and initDecode, which run after the connection comes up.
		mVideoHeight = aVideoHeight;
		mVideoWidth = aVideoWidth;
		mSurfaceView = aSurfaceView;
		mCurrCmd = aCmd;
		LogUtils.d(true, "Zsight.Print", "ZSP连接开始时间：");
		// Counters restart with each new request.
		mClient.connect(mDeviceInfo.ipaddr, mDeviceInfo.videoPort);
		ErrorReConnectTime = 0;
	}

	@Override
	public void Switch(SurfaceView aSurfaceView, int aCmd,
			boolean aIsOpenAudio, int aVideoWidth, int aVideoHeight, int aWhich) {
		mWhich = aWhich;
		// Ends the running reader loop after its current frame, so the old stream is not
		// reconnected by the reader's finally block.
		isDecoding = false;
		requestVideo(aCmd, aSurfaceView, aVideoWidth, aVideoHeight, true);
		ErrorReConnectTime = 0;
	}

	public void recoonect() {
		LogUtils.d(true, "Zsight.Print", "重连 ZSP");
		LogUtils.w(true, "重连  ------------->>>>>> recoonect() ");
		// Waits up to 5 × 100 ms for the reader to leave its current iteration, then reconnects
		// either way.
		isDecoding = false;
		int nCount = 0;
		while (isRead && nCount < 5) {
			isDecoding = false;
			nCount++;
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		mClient.reconnect();
	}

	public void receiveVideo() throws InterruptedException,
			ReconnectException, SwichVideoFailth {
		Log.e("LivePlayer", "ZSP接收数据：");
		// The stream is taken on the calling thread, before the reader starts.
		mIs = mClient.getSocketInputStream();
		new Thread() {
			public void run() {
				super.run();
				isDecoding = true;
				boolean nIsNeedReconnect = false;
				try {
					int nReadLen;
					// Reused for every frame; the sizes match the fixed header lengths read below.
					byte[] videoFrameBytes = new byte[28];
					byte[] mediaBytes = new byte[4];
					byte[] audioFrameBytes = new byte[12];
					AudioFrameHeader audioFrameHeader = new AudioFrameHeader();
					VideoFrameHeader videoframeHeader = new VideoFrameHeader();
					MediaHeader mediaHeader = new MediaHeader();

					// If decoder setup fails, -1 is sent and the thread returns; the outer finally
					// still sends STOP and closes, but does not reconnect because nIsNeedReconnect
					// is false.
					try {
						mIsstop = false;
						initDecode();
						if (mBufferWrap != null) {
							mBufferWrap.ReStart();
						}
						startThread();
						Thread.sleep(200);
					} catch (Exception e) {
						e.printStackTrace();
						sendMessage(-1);
						return;
					}

					while (isDecoding) {
						isRead = true;
						// Each short read or bad header sets nIsNeedReconnect and returns, which
						// leads to the finally block.
						nReadLen = StreamUtils.readByte(mIs, mediaBytes, 4);
						if (nReadLen < 4 || mediaBytes == null) {
							LogUtils.w(true, "Close videoFrameBytes="+ nReadLen);
							nIsNeedReconnect = true;
							return;
						}
						mediaHeader.parseHeader(mediaBytes, 4);
						// An invalid media header is skipped, isRead stays true, and the next 4
						// bytes are read as a new header.
						if (mediaHeader.isValid()) {
							if (mediaHeader.isAudio()) {
								nReadLen = StreamUtils.readByte(mIs, audioFrameBytes, 12);
								if (nReadLen < 12
										|| audioFrameBytes == null) {
									LogUtils.w(true, "Close videoFrameBytes=" + nReadLen);
									nIsNeedReconnect = true;
									return;
								}
								audioFrameHeader.parseHeader(mediaHeader,audioFrameBytes);
								if(audioFrameHeader.m_nVFrameLen<=0){
									LogUtils.w(true, "Close FrameDataLen=0");
									nIsNeedReconnect = true;
									return;
								}
								nFrameData = StreamUtils.readByte(mIs,audioFrameHeader.m_nVFrameLen);
								EvdavelVideoFile nRecordFile = mRecordFile;
								if (nRecordFile != null) {
									synchronized (nRecordFile) {
										nRecordFile.WriteToBuffer(mediaBytes, 0, 4);
										nRecordFile.WriteToBuffer(audioFrameBytes, 0, 12);
										nRecordFile.WriteToBuffer(nFrameData, 0, audioFrameHeader.m_nVFrameLen);

										// pad the frame to an 8-byte boundary
										int nTotalLen = ((audioFrameHeader.m_nVFrameLen + 7) & (~7));
										// For example, a 13-byte frame is padded to 16 with 3 zero
										// bytes, while a 16-byte frame gets no padding.
										if (nTotalLen - audioFrameHeader.m_nVFrameLen > 0) {
											byte[] nFreeData = new byte[nTotalLen - audioFrameHeader.m_nVFrameLen];
											nRecordFile.WriteToBuffer(nFreeData,0, nFreeData.length);
										}
									}
								}
								// Read into a local because clear and onRunning may replace the
								// field on other threads.
								AudioPlayer nAudioPlayer = mAudioPlayer;
								if(nFrameData ==null || nAudioPlayer ==null){
									LogUtils.w(true, "Close FrameData=null  frameHeader.m_nVFrameLe="+ audioFrameHeader.m_nVFrameLen);
									nIsNeedReconnect = true;
									return;
								}
								// Audio is played only when no talk session is active and live
								// audio is enabled, but it is recorded either way.
								if (!ZsightApp.mIsOpenDVRLiveTalk
										&& !TalkButton.isRealTalking
										&& ZsightApp.mIsOpenLiveAudio) {
									nAudioPlayer.AddDataPacket(nFrameData);
								}
							} else {
								nReadLen = StreamUtils.readByte(mIs, videoFrameBytes, 28);
								if (nReadLen < 28
										|| videoFrameBytes == null) {
									LogUtils.w(true, "Close videoFrameBytes=" + nReadLen);
									nIsNeedReconnect = true;
									return;
								}

								videoframeHeader.parseHeader(mediaHeader, videoFrameBytes);
								// only the known video header flags are accepted; I_FRAME_FLAG marks an I frame
								if (videoframeHeader.m_nVHeaderFlag != I_FRAME_FLAG	&& videoframeHeader.m_nVHeaderFlag != A_FRAME_FLAG
										&& videoframeHeader.m_nVHeaderFlag != P_FRAME_FLAG
										&& videoframeHeader.m_nVHeaderFlag != INFO_FRAME) {
									nIsNeedReconnect = true;
									LogUtils.w(true, "frame Header Error ------------->>>>");
									return;
								}
								if (videoframeHeader.m_nVFrameLen <= 0) {
									LogUtils.w(true, "Close FrameDataLen=0");
									nIsNeedReconnect = true;
									return;
								}
								nFrameData = StreamUtils.readByte(mIs, videoframeHeader.m_nVFrameLen);
								if (videoframeHeader.m_nVHeaderFlag == I_FRAME_FLAG) {
									synchronized (mIFrameLock) {
										// Cloned because mediaBytes and videoFrameBytes are
										// overwritten by the next frame.
										mIFrameMediaHead = mediaBytes.clone();
										mIFrameVideoHead = videoFrameBytes.clone();
										mIFrameVideoData = nFrameData.clone();
										mIFrameVideoLen = videoframeHeader.m_nVFrameLen;
									}
								}
								// Seconds since midnight from the header, e.g. 01:02:03 gives 3600
								// + 120 + 3 = 3723.
								mCurrPlayTime = videoframeHeader.m_u8Hour*3600+videoframeHeader.m_u8Minute*60+videoframeHeader.m_u8Sec;

								EvdavelVideoFile nRecordFile = mRecordFile;
								if (nRecordFile != null) {
									synchronized (nRecordFile) {
										// Re-checked under the lock so no frame is written to a
										// file that StopRecord or StartRecord has just replaced.
										if (mRecordFile == nRecordFile) {
											nRecordFile.setRecordTime(mCurrPlayTime);
											nRecordFile.WriteToBuffer(mediaBytes, 0, 4);
											nRecordFile.WriteToBuffer(videoFrameBytes, 0, 28);
											// The copy lets the recorded bytes be transformed
											// without touching nFrameData, which still goes to the
											// decoder.
											byte[] iFragmDataTemp = new byte[videoframeHeader.m_nVFrameLen];
											System.arraycopy(nFrameData, 0,iFragmDataTemp, 0,videoframeHeader.m_nVFrameLen);
											if (videoframeHeader.m_nVHeaderFlag == I_FRAME_FLAG && mIsNeedAesDecode
													&& !TextUtils.isEmpty(mDeviceInfo.aes_key)
													&& iFragmDataTemp.length >= 256) {
												byte[] outputBuf = new byte[1024];
												P2PClient.CryptData(mDeviceInfo.aes_key, iFragmDataTemp,256, outputBuf);
												System.arraycopy(outputBuf, 0,iFragmDataTemp, 0, 256);
											}
											nRecordFile.WriteToBuffer(iFragmDataTemp, 0,videoframeHeader.m_nVFrameLen);
											int nTotalLen = ((videoframeHeader.m_nVFrameLen + 7)&(~7));
											if (nTotalLen - videoframeHeader.m_nVFrameLen > 0) {
												byte[] nFreeData = new byte[nTotalLen- videoframeHeader.m_nVFrameLen];
												nRecordFile.WriteToBuffer(nFreeData, 0,nFreeData.length);
											}
										}
									}
								}
								// Checked after recording and before queueing; decode only queues
								// non-empty data.
								if(nFrameData ==null){
									LogUtils.w(true, "Close FrameData=null  frameHeader.m_nVFrameLe="+ videoframeHeader.m_nVFrameLen);
									nIsNeedReconnect = true;
									return;
								}
								decode(0, videoframeHeader.getVideoFrameType());
							}
							isRead = false;
						}
					} //while
				} catch (Exception e) {
					nIsNeedReconnect = true;
					Log.e("LivePlayer", "receiveVideo error=" + e.getMessage());
				} finally {
					// On any exit, a STOP packet for the device is sent, then after 10 ms the
					// client is closed.
					try {
						if (mClient != null) {
							StopVideoDataPacket nStopDataPacket = new StopVideoDataPacket();
							nStopDataPacket.packagePacket(mDeviceInfo.which);
							mClient.sendData(nStopDataPacket);
							Thread.sleep(10);
							Log.e("LivePlayer", "Send STOP");
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (mClient != null) {
							mClient.close();
						}
						Log.e("LivePlayer", "Stop --- Send STOP");
						isRead = false;
						// Reconnects only after a read error while decoding is still wanted;
						// Switch, Stop and recoonect clear isDecoding, which prevents this.
						if (nIsNeedReconnect && isDecoding) {
							recoonect();
						}
					}//finally
				}
			};
		}.start();
	}

	public void startThread() {
		// Guarantees a single decoder thread per player.
		if (runner == null) {
			runner = new Thread() {
				boolean first = true;

				@Override
				public void run() {
					super.run();
					long nLastStartPts = 0;
					long nLastFrameStartPts = 0;
					try {
						boolean nIsFirstFrame = true;
						Log.e("LivePlayer", "start Decode Thread");
						while (true) {
							Log.e("LivePlayer", "decode Thread");
							if (mBufferWrap == null)
								break;
							BufferWrap.DataBuffer nBuffer = mBufferWrap.getBufferData();
							// A null buffer or a stop request ends the thread.
							if (mIsstop || nBuffer == null)
								break;
							if (nIsFirstFrame) {
								LogUtils.d(true, "Zsight.Print", "收到第一帧数据");
								nIsFirstFrame = false;
							}
							// The decoder's mCanShow follows the device's online state on every
							// frame.
							mDecoder.mCanShow = mDeviceInfo.isOnline;

							if (!nBuffer.mIsDropFrame && mDeviceInfo.isOnline) {
								int nSpeed = mBufferWrap.GetDecoderSpeed();
								if (nSpeed != -1) {
									// Pacing: nV1 is the PTS difference divided by 1000 and nV2 is
									// the wall-clock milliseconds since the last frame. With
									// nV1=40, nV2=10 and nSpeed=100 the wait is 30 ms; with
									// nSpeed=200 it is 15 ms. Only waits from 4 to 999 are slept.
									long nV1 = ((nBuffer.mPTS - nLastFrameStartPts)) / 1000;
									long nV2 = System.currentTimeMillis()- nLastStartPts;
									nLastStartPts = System.currentTimeMillis();
									nLastFrameStartPts = nBuffer.mPTS;
									long nWaitTime = 100 * (nV1 - nV2) / nSpeed;
									if (nWaitTime > 3 && nWaitTime < 1000) {
										Thread.sleep(nWaitTime);
										nLastStartPts = System.currentTimeMillis();
										nLastFrameStartPts = nBuffer.mPTS;
									}
									if (mIsstop)
										break;
								}
							} else {
								// Dropped frames, or frames while offline, only reset the timing
								// baselines and are not delayed.
								nLastStartPts = System.currentTimeMillis();
								nLastFrameStartPts = nBuffer.mPTS;
							}

							mDecoder.SetPlayTime(nBuffer.mTime, 0);
							Log.e("LivePlayer", "decode===============" + " BufFrameCount=" + mBufferWrap.GetCurrFrames());
							// For frame type 0 of at least 256 bytes, the first 256 bytes go
							// through CryptData before decoding.
							if (mIsNeedAesDecode
									&& !TextUtils.isEmpty(mDeviceInfo.aes_key)
									&& nBuffer.mFrameType == 0
									&& nBuffer.mBuffer != null
									&& nBuffer.mBuffer.length >= 256) {
								byte[] outputBuf = new byte[1024];
								P2PClient.CryptData(mDeviceInfo.aes_key,nBuffer.mBuffer, 256, outputBuf);
								Log.e("LivePlayer", "I Frame:,raw:"+ nBuffer.mBuffer + ",des:" + outputBuf);
								System.arraycopy(outputBuf, 0, nBuffer.mBuffer,0, 256);
							}
							mDecoder.decodeData(nBuffer.mBuffer,nBuffer.mBuffer.length, 0,nBuffer.mFrameType == 0);
							Log.e("LivePlayer", "decode video frame");
							// The first flag only controls a one-time log once a frame can be
							// shown.
							if (first && mDecoder.mCanShow) {
								Log.e("LivePlayer", "reconnect()---- show");
								Log.e("LivePlayer", "第一帧显示时间");
								Log.e("LivePlayer", "本次连接过程结束");
								first = false;
							}
							if (mIsstop
									|| Thread.currentThread().isInterrupted()) {
								break;
							}
						} // while
						LogUtils.e(true, "over mIsstop=" + mIsstop);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						runner = null;
					}
				}
			};
			runner.start();
		}
	}

	public void stopThread() {
		LogUtils.e(true, "stopThread");
		// mIsstop is checked by the decoder loop; the interrupt and BufferWrap.Stop serve to get
		// it past a wait.
		mIsstop = true;
		if (runner != null) {
			runner.interrupt();
		}
		if (mBufferWrap != null) {
			mBufferWrap.Stop();
		}
	}

	private void decode(long aTs, int aFrameType) throws Exception {
		// Frames are dropped when there is no decoder or buffer.
		if (nFrameData != null && nFrameData.length > 0 && mDecoder != null
				&& mBufferWrap != null) {
			mBufferWrap.setBufferData(nFrameData, aFrameType, mCurrPlayTime,
					0, aTs, 0);
		}
		nFrameData = null;
	}

	private void initDecode() throws Exception {
		// Counter is incremented here and decremented in unInitDecode.
		ZsightApp.openDecoderCount++;
		isDecoding = true;
		// Any previous decoder is released before a new one is built with the stored surface and
		// size.
		if (mDecoder != null) {
			mDecoder.releaseDecoder();
			mDecoder = null;
		}
		mDecoder = getSmartDecoder();
		mDecoder.mCanShow = mDeviceInfo.isOnline;
		mDecoder.InitDecoder(mHandler, mDeviceInfo.which, mSurfaceView,
				mVideoWidth, mVideoHeight);
	}

	private void unInitDecode() {
		if (mDecoder != null) {
			synchronized (mDecoder) {
				mDecoder.releaseDecoder();
				mDecoder.clear();
				mDecoder = null;
			}
		}
		ZsightApp.openDecoderCount--;
	}

	@Override
	public synchronized void Stop(boolean changeStream) {
		LogUtils.i(true, "stop decode");
		// Clearing isDecoding first ends the reader loop and blocks its reconnect.
		isDecoding = false;
		if (mDecoder != null) {
			mDecoder.stopDecoder();
		}
		stopThread();
		// Yields for up to 3000 ms until the reader is out of its iteration and the decoder thread
		// has exited; teardown continues even on timeout.
		long nTime = System.currentTimeMillis();
		while (true) {
			if ((System.currentTimeMillis() - nTime) > 3000) {
				LogUtils.d(true, "timeout Stop --->>>");
				break;
			}
			Thread.yield();
			if (!isRead && runner == null)
				break;
		}
		LogUtils.d(true, "Stop --->>>");
		unInitDecode();
		if (mClient != null) {
			mClient.close();
		}
		// Only this player's reference to the listener is dropped.
		listener = null;
	}

	@Override
	public NetEngine getNetEngine() {
		return mClient;
	}

	@Override
	public void clear() {
		// Stops and drops the audio player; onRunning will create a new one.
		listener = null; 
		if(mAudioPlayer!=null){
			mAudioPlayer.stop();
			mAudioPlayer = null;
		}
	}

	@Override
	public void StartRecord(String aFileName) {
		EvdavelVideoFile nVideoFile = new EvdavelVideoFile(aFileName, mHandler);
		if (nVideoFile != null && mIFrameMediaHead != null) {
			synchronized (mIFrameLock) {
				nVideoFile.WriteToBuffer(mIFrameMediaHead, 0, 4);
				nVideoFile.WriteToBuffer(mIFrameVideoHead, 0, 28);
				byte[] iFrameVideoDataTemp = new byte[mIFrameVideoLen];
				System.arraycopy(mIFrameVideoData, 0, iFrameVideoDataTemp, 0,mIFrameVideoLen);
				if (mIsNeedAesDecode && !TextUtils.isEmpty(mDeviceInfo.aes_key)
						&& iFrameVideoDataTemp.length >= 256) {
					byte[] outputBuf = new byte[1024];
					P2PClient.CryptData(mDeviceInfo.aes_key,iFrameVideoDataTemp, 256, outputBuf);
					System.arraycopy(outputBuf, 0, iFrameVideoDataTemp, 0, 256);
				}
				nVideoFile.WriteToBuffer(iFrameVideoDataTemp, 0, mIFrameVideoLen);
				int nTotalLen = ((mIFrameVideoLen + 7) & (~7));
				if (nTotalLen - mIFrameVideoLen > 0) {
					byte[] nFreeData = new byte[nTotalLen - mIFrameVideoLen];
					nVideoFile.WriteToBuffer(nFreeData, 0, nFreeData.length);
				}
				mIFrameMediaHead = null;
				mIFrameVideoHead = null;
				mIFrameVideoData = null;
			}
		}
		mRecordFile = nVideoFile;
	}

	@Override
	public int StopRecord() {
		// Returns the value from the file's StopRecord, or 0 when nothing is being recorded.
		int nTime = 0;
		if (mRecordFile != null) {
			synchronized (mRecordFile) {
				nTime = mRecordFile.StopRecord();
				mRecordFile.Close();
				mRecordFile = null;
			}
		}
		return nTime;
	}
}
