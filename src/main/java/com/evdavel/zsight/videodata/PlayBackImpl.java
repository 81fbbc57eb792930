/*
 * Streams a recorded video from a device over TCP, or reads one from a local file, into an
 * EvdavelVideoFile buffer that a PlayBack264Ex player decodes onto a SurfaceView. A caller picks a
 * source with one of the Init overloads and then starts playback with PlayBackRecFile or
 * PlayLocalFile. For network playback, a download thread sends the playback request, checks the
 * reply and writes the stream into the buffer, while a second thread decodes from that buffer.
 * Both threads post failures as negative codes to mThreadHandler, which reconnects at the current
 * file position, re-downloads from the write position, or tells the UI handler to move on. Stop
 * tears down both threads, the socket, the player and the buffer, and each restart path calls it
 * before starting again.
 */
package com.evdavel.zsight.videodata;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceView;

import com.evdavel.zsight.decode.PlayBack264Ex;
import com.evdavel.zsight.net.client.TCPClient;
import com.evdavel.zsight.net.data.DeviceInfo;
import com.evdavel.zsight.net.data.PlaybackNode;
import com.evdavel.zsight.net.data.RecFileTop;
import com.evdavel.zsight.net.data.RecordFileName;
import com.evdavel.zsight.net.datapacket.BaseDataPacket;
import com.evdavel.zsight.net.datapacket.PlayBackDataPacket;
import com.evdavel.zsight.net.datapacket.StopPlayBackDataPacket;
import com.evdavel.zsight.ui.activity.VideoViewActivity;
import com.evdavel.zsight.utils.FileUtils;
import com.evdavel.zsight.utils.LogUtils;
import com.evdavel.zsight.utils.StaticProcs;
import com.evdavel.zsight.utils.StreamUtils;

import java.io.IOException;
import java.io.InputStream;

public class PlayBackImpl {

	public static final int IDX_MAGIC = 0x08070620;
	public static final int IDX_FLAG = 0x31584449;
	/**
	 * Thread that opens the player on mVideoFile and runs StartDecode; Stop joins it.
	 */
	private Thread mDecordThread = null;
	public Context mContext;
	public Handler mHandler;
	public RecordFileName.RecDirent mRecFile;
	public DeviceInfo mDevice;
	public String mLocalFileName;
	public TCPClient mClient;
	public PlayBack264Ex mPlayer;
	/**
	 * Byte position in the recorded file where the next playback request starts; it is also the
	 * reconnect position when no buffer exists yet.
	 */
	public long mOffset = 0;
	/**
	 * Download progress as a whole percent of nMinFileSize, updated per chunk in the receive
	 * loops.
	 */
	public int mDownLoadPercent = 0;
	private SurfaceView mSurfaceView;
	public EvdavelVideoFile mVideoFile = null;
	/**
	 * Set by Stop and by a failed decode() so that loops end and SendThreadMsg posts nothing; each
	 * playback start clears it.
	 */
	public boolean mIsStop = false;
	public int mVideoWidth = 1280;
	public int mVideoHeight = 720;
	public boolean mIsRunning;
	/**
	 * Back-off counter for SendThreadMsg: it grows by 3 for each delayed post and resets to 0 when
	 * the device accepts a playback request.
	 */
	public int mReconnectCount = 0;
	/**
	 * Milliseconds the last Stop took, measured from entry to the end of its cleanup.
	 */
	public int mStopUseTime = 1000;
	private Thread mDownloadThread = null;

	/**
	 * While true, ReConnect and reDownDownload do nothing, so no retry starts during a pause.
	 */
	public boolean mIsPause = false;

	public static int MaxFileDistance = 10 * 1024 * 1024;

	public boolean mIsLocalFile = false;

	/**
	 * mFailCount counts -6 download failures against mMaxFailCount; mDecodeFailCount counts -3
	 * failures against mMaxDecodeFailCount.
	 */
	public int mFailCount = 0;
	public int mDecodeFailCount = 0;
	public int mMaxDecodeFailCount = 3;
	public int mMaxFailCount = 10;
	/**
	 * Bytes written to the buffer since ReceiDataAndDecode last reset it; reciveFile keeps adding
	 * to it, so progress carries on across re-downloads.
	 */
	long nCurrSize = 0;

	/**
	 * Parses a 512-byte record header with RecFileTop and returns its m_MovieOffset, which
	 * reciveFile treats as the number of index bytes to skip after the header.
	 */
	public int getIndexLength(byte[] aIdxHeader) {
		RecFileTop fileTop = new RecFileTop();
		fileTop.parseHeader(aIdxHeader);
		return fileTop.mVideoFileInfo.m_MovieOffset;
	}
	
	/**
	 * Prepares local-file playback; the handler's retry logic only runs for network files, and
	 * mMaxFailCount is fixed at 3.
	 */
	public void Init(DeviceInfo aDevice,String aFileName, int aW, int aH, Handler aHandler) {
		mFailCount = 0;
		mDecodeFailCount = 0;
		this.mIsLocalFile = true;
		this.mDevice = aDevice;

		this.mLocalFileName = aFileName;
		this.mHandler = aHandler;
		this.mVideoWidth = aW;
		this.mVideoHeight = aH;
		mMaxFailCount = 3;

	}

	public void Init(RecordFileName.RecDirent aRecFile, DeviceInfo aDevice, int aW, int aH, Handler handler) {
		this.mIsLocalFile = false;
		this.mRecFile = aRecFile;
		// Allows one download retry per 512 units of filesize: filesize 5120 gives 10 retries,
		// while anything under 512 gives 0, so the first -6 goes straight to the next-file
		// message.
		mMaxFailCount = mRecFile.filesize / 512;
		this.mDevice = aDevice;
		this.mHandler = handler;
		this.mVideoWidth = aW;
		this.mVideoHeight = aH;
		this.mFailCount = 0;
		this.mDecodeFailCount = 0;

	}

	public PlayBackImpl(Context aContext) {
		this.mContext = aContext;
		this.mFailCount = 0;
		this.mDecodeFailCount = 0;
		// The no-argument Handler binds to the Looper of the constructing thread, so every code
		// below is handled on that thread, one message at a time.
		this.mThreadHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Runs for every message, local or not, and marks the table as changeable again;
				// PlayBackRecFile clears this flag when it starts.
				VideoViewActivity.mChangeTable = true;
				if (!mIsLocalFile) {
					// -1: reconnect at the buffer's current network read position, or at mOffset
					// if no buffer exists yet.
					if (msg.what == -1) {
						long nOffset = mOffset;
						if (mVideoFile != null) {
							nOffset = mVideoFile.GetNetFilePos();
						}
						LogUtils.e(true, "reconnect pos=" + nOffset);
						ReConnect(nOffset);
					} else if (msg.what == -2) {
						LogUtils.e(true, "可能是这路没有视频");
						Message nMsg = mHandler.obtainMessage();
						nMsg.what = 204;
						nMsg.obj = mDevice.which;
						mHandler.sendMessage(nMsg);
					} else if (msg.what == 6) {
						Message nMsg = mHandler.obtainMessage();
						nMsg.what = 13;
						nMsg.obj = mDevice.which;
						mHandler.sendMessage(nMsg);
					} else if (msg.what == -3) {
						LogUtils.e(true, "解码异常");
						mDecodeFailCount++;
						if (mDecodeFailCount < mMaxDecodeFailCount) {
							long nOffset = mOffset;
							if (mVideoFile != null) {
								nOffset = mVideoFile.GetNetFilePos();
							}
							LogUtils.e(true, "reconnect pos=" + nOffset);
							ReConnect(nOffset);
						} else {
							LogUtils.e(true, "可能是视频有问题，播放下一个");
							Message nMsg = mHandler.obtainMessage();
							nMsg.what = 204;
							nMsg.obj = mDevice.which;
							mHandler.sendMessage(nMsg);
						}
					} else if (msg.what == -4) {
						LogUtils.e(true, "读写MAP文件出错");
						long nOffset = mOffset;
						if (mVideoFile != null) {
							nOffset = mVideoFile.GetNetFilePos();
						}
						LogUtils.e(true, "reconnect pos=" + nOffset);
						ReConnect(nOffset);
					} else if (msg.what == -5) {
						LogUtils.e(true, "解码文件出错");
						long nOffset = mOffset;
						if (mVideoFile != null) {
							nOffset = mVideoFile.GetNetFilePos();
						}
						LogUtils.e(true, "reconnect pos=" + nOffset);
						ReConnect(nOffset);
					} else if (msg.what == -6) {
						mFailCount++;
						LogUtils.e(true, "下载异常");
						if (mFailCount < mMaxFailCount) {
							if (mVideoFile != null) {
								reDownDownload(mVideoFile.GetNetWriteFilePos());
							}
						} else {
							LogUtils.e(true, "可能是视频有问题，播放下一个");
							Message nMsg = mHandler.obtainMessage();
							nMsg.what = 204;
							nMsg.obj = mDevice.which;
							mHandler.sendMessage(nMsg);
						}
					}
				}
			}
		};
	}

	/**
	 * Receives the rest of a record after reDownDownload's request is accepted. It appends to the
	 * existing mVideoFile rather than creating a new one, so the decoder keeps reading the same
	 * buffer.
	 */
	private void reciveFile(InputStream aIs) {
		Log.e("playback_dbg", "receive playback file stream");
		byte[] nData = new byte[1 * 1024 + 408];
		LogUtils.d(true, "download start");
		// Expected byte count is filesize times 1000, less the start offset and a 2000-byte
		// margin; filesize 3000 with mOffset 1,000,000 gives 3,000,000 - 1,002,000 = 1,998,000.
		long nMinFileSize = mRecFile.filesize * 1000;
		nMinFileSize -= mOffset + 2000;
		if (mRecFile.filesize < 0 || nMinFileSize == 0) {
			SendThreadMsg(-2);
			return;
		}
		// skip the file header and the index that follows it
		byte[] nHead = new byte[512];
		// The header read and index skip happen before any data is written; a failure here is only
		// printed, and the loop below still runs.
		try {
			StreamUtils.readByte(aIs, nHead, nHead.length);
			int length = getIndexLength(nHead);
			long nRemain = length;
			// Skips the index in chunks of at most 1432 bytes, so an index length of 3000 is
			// consumed as 1432, 1432 and 136; a non-positive read stops the skip early.
			while (nRemain > 0) {
				int nSkipLen = StreamUtils.readByte(aIs, nData, (int) Math.min(nData.length, nRemain));
				if (nSkipLen <= 0) {
					break;
				}
				nRemain -= nSkipLen;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		int nReadLen = -1;
		try {
			do {
				nReadLen = -1;
				// nReadLen is reset to -1 before each read, so a read that throws always ends the
				// loop.
				try {
					nReadLen = StreamUtils.readByte(aIs, nData, nData.length);
				} catch (Exception e1) {
					e1.printStackTrace();
					if (nReadLen <= 0) {
						LogUtils.d(true, "download error=" + e1.getMessage());
						break;
					}
				}
				if (mIsStop) {
					break;
				}
				if (nReadLen > 0) {
					mVideoFile.WriteToBuffer(nData, 0, nReadLen);
					nCurrSize += nReadLen;
					// Progress covers all bytes since the last full start, because nCurrSize is
					// not reset in this method.
					mDownLoadPercent = (int) (nCurrSize * 100 / nMinFileSize);
					if (mIsPause) {
						LogUtils.d(true, "已缓冲文件大小" + mVideoFile.getBufferDataSize());
					}
					// Throttles the download: while more than 20 MiB sit in the buffer, each chunk
					// adds a one-second pause.
					if (mVideoFile.getBufferDataSize() > 20 * 1024 * 1024) {
						try {
							Thread.sleep(1000);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} else if (nReadLen == -1) {
					break;
				}
			} while (!mIsStop);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.d(true, "download error3=" + e.getMessage());
		} finally {
			LogUtils.e(true, " nReadLen=" + nReadLen);
			// Only more than nMinFileSize bytes counts as complete. A shorter stream, including
			// one cut off by Stop, posts -6, which SendThreadMsg drops once mIsStop is set.
			if (nCurrSize > nMinFileSize) {
				LogUtils.e(true, "download Over");
				mVideoFile.DownLoadOver();
			} else {
				LogUtils.e(true, "download error");
				SendThreadMsg(-6);
			}
			nIsDownLoadRunning = false;
			LogUtils.e(true, "nIsDownLoadRunning=false");
		}
	}

	/**
	 * Restarts only the download, on a fresh connection at netOffset, leaving the decoder and
	 * buffer in place; it is ignored while stopped or paused.
	 */
	private void reDownDownload(final long netOffset) {
		if (mIsStop || mIsPause) {
			return;
		}
		mDownloadThread = new Thread() {
			@Override
			public void run() {
				super.run();
				mIsRunning = true;
				InputStream nIs = null;
				try {
					LogUtils.e(true, "mClient.connect=============> ");
					// Any previous client is closed first, so only one socket streams into the
					// buffer.
					if (mClient != null) {
						mClient.close();
					}
					mClient = new TCPClient();
					mClient.setConnectTimeout(3000);
					mClient.setInputStremTimeout(3000);
					mClient.connect(mDevice.ipaddr, mDevice.videoPort);
				} catch (Exception e2) {
					e2.printStackTrace();
					LogUtils.e(true, "88888888");
					SendThreadMsg(-6);
					mIsRunning = false;
					nIsDecodeRunning = false;
					nIsDownLoadRunning = false;
					return;
				}
				try {
					nIs = mClient.receive();
					if (nIs == null) {
						LogUtils.e(true, "QQQQQQQQ");
						SendThreadMsg(-3);
						mIsRunning = false;
						return;

					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				// nIsOk becomes true once the reply header read has been attempted, so branches
				// that already posted a code are not followed by a second -3 from finally; only an
				// exception leaves it false.
				boolean nIsOk = false;
				try {
					PlaybackNode nNode = mRecFile.toPlayBackNdoe();
					// netOffset is narrowed to int for the request field.
					nNode.p_offset = (int) netOffset;
					PlayBackDataPacket nPlayBackPacket = new PlayBackDataPacket();
					nPlayBackPacket.packagePacket(mDevice.which, nNode);
					LogUtils.e(true, "send(nPlayBackPacket.toArrayByte())");
					mClient.send(nPlayBackPacket.toArrayByte());
					LogUtils.e(true, "send(nPlayBackPacket.toArrayByte())>>>");
					// 读取返回命令，确认是否能播放
					byte[] nHeader = new byte[12];
					int nReadLen = 0;
					try {
						nReadLen = StreamUtils.readByte(nIs, nHeader, nHeader.length);
					} catch (Exception e) {
						e.printStackTrace();
					}
					LogUtils.e(true, "nIs.read(nHeader)");
					nIsOk = true;
					// The reply is a 12-byte header parsed into a packet, then getDataLen bytes of
					// content. Its echmcmd decides the outcome: 0 is accepted, 6 is forwarded, and
					// any other value posts -2.
					if (nReadLen >= 12) {
						BaseDataPacket nPacket = BaseDataPacket.parsePacket(nHeader);
						if (nPacket != null && nPacket instanceof PlayBackDataPacket) {
							PlayBackDataPacket nPlayBackPk = (PlayBackDataPacket) nPacket;
							byte[] nData = new byte[nPlayBackPk.getDataLen()];
							nReadLen = StreamUtils.readByte(nIs, nData, nData.length);
							if (nReadLen >= nPlayBackPk.getDataLen()) {
								nPlayBackPk.putContentData(nData);
								nPlayBackPk.parsePacket();

								LogUtils.e(true, "返回码 echmcmd = " + nPlayBackPk.echmcmd);
								if (nPlayBackPk.echmcmd == 0) {
									mReconnectCount = 0;
									// Runs on this download thread until the stream ends or Stop
									// is called.
									reciveFile(nIs);
								} else if (nPlayBackPk.echmcmd == 6) {
									LogUtils.e(true, "9999999");
									SendThreadMsg(6);
								} else {
									LogUtils.e(true, "11111111111111");
									SendThreadMsg(-2);
								}
							} else {
								LogUtils.e(true, "2222222222");
								SendThreadMsg(-3);
							}
						} else {
							LogUtils.e(true, "33333333333");
							SendThreadMsg(-3);
						}
					} else {
						LogUtils.e(true, "4444444444");
						SendThreadMsg(-3);
					}
				} catch (Exception err) {
					nIsOk = false;
					LogUtils.e(true, ">>>>>>>>>>>>>>error=" + err.getMessage());
					err.printStackTrace();
				} finally {
					// Posts -3 only when an exception escaped while the thread was still running
					// and not stopped.
					if (!nIsOk && mIsRunning && !mIsStop) {
						LogUtils.e(true, "66666666666666");
						SendThreadMsg(-3);
					}
					mIsRunning = false;
					LogUtils.e(true, "mIsRunning=false");
					LogUtils.e(true, "Over   Over   Over========================");
				}
			}

		};
		mDownloadThread.start();
	}

	/**
	 * Plays a local file from aOffset. decode() makes the player, then one thread opens it on a
	 * file-backed EvdavelVideoFile and decodes; no download thread is started.
	 */
	public void PlayLocalFile(long aOffset, SurfaceView aSurfaceView) {
		LogUtils.e(true, "#####################PlayBackRecFile===================>>>>>>>>>>> ");
		mIsStop = false;
		this.mSurfaceView = aSurfaceView;
		decode();
		// decode() sets mIsStop when the player could not be created.
		if (mIsStop) {
			return;
		}
		mOffset = aOffset;
		LogUtils.e(true, "mOffset=" + mOffset);
		// This buffer gets the UI handler mHandler, whereas network playback passes
		// mThreadHandler.
		mVideoFile = new EvdavelVideoFile(mLocalFileName, mHandler, aOffset);
		LogUtils.e(true, "EvdavelVideoFile mOffset=" + mOffset);
		mDownLoadPercent = 0;
		mIsStop = false;
		nIsDownLoadRunning = false;
		mDecordThread = new Thread() {
			@Override
			public void run() {
				super.run();
				try {
					if (mVideoFile != null && mPlayer != null) {
						LogUtils.d(true, "Open");
						mPlayer.Open(mVideoFile, mThreadHandler);
						LogUtils.e(true, "StartDecode");
						mPlayer.StartDecode();
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					nIsDecodeRunning = false;
					LogUtils.e(true, "nIsDecodeRunning=false;");
				}
			}
		};
		mDecordThread.start();
	}

	/**
	 * Seeks to aTime, or to aPercent in hundredths of a percent when the player has no index
	 * offset for that time. A target inside the buffered bytes is seeked in place; any other
	 * target stops playback and restarts it from that offset.
	 */
	public void DragPlay(int aPercent, int aTime) {
		long nOffSet = -1;
		if (mPlayer != null) {
			nOffSet = mPlayer.GetIdxOffset(aTime);
			LogUtils.e(true, "idxoffset=" + nOffSet);
		}

		if (nOffSet < 0) {
			// For example, aPercent 2500 on a file of 8,000,000 bytes gives 2,000,000.
			nOffSet = aPercent * mVideoFile.mFileSzie / 10000L;

			LogUtils.e(true, "Percentoffset=" + nOffSet);
		}

		// The buffered range runs from the network start offset to the network write position; a
		// target outside it needs a new request.
		if (nOffSet < mVideoFile.GetNetOffsetFilePos() || nOffSet > mVideoFile.GetNetWriteFilePos()) {
			LogUtils.e(true, "DragPlay.Stop===>>");
			// Runs synchronously on the caller's thread, so DragPlay can block for as long as Stop
			// takes.
			Stop();
			LogUtils.e(true, "DragPlay.Stop===<<");
			setPlayOffset(nOffSet);
			try {
				LogUtils.e(true, "DragPlay.Play===>>");
				PlayBackCurrRecFile();
				LogUtils.e(true, "DragPlay.Play===<<");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return;
		}
		if (mPlayer != null) {
			LogUtils.e(true, "mPlayer.DragPlay=" + aPercent);
			mPlayer.DragPlay(aPercent, aTime);
			LogUtils.e(true, "DragPlay.DragPlay===<<");
		}

	}

	/**
	 * Restarts network playback at mOffset on the last SurfaceView; DragPlay and ReConnect call it
	 * after Stop.
	 */
	public void PlayBackCurrRecFile() {
		PlayBackRecFile(mOffset, mSurfaceView);
	}

	/**
	 * Receives status and error codes from the worker threads; the constructor creates it.
	 */
	public Handler mThreadHandler;

	/**
	 * Starts network playback of mRecFile from byte aOffset. decode() builds the player, then a
	 * download thread connects and sends the request; if the device accepts, it calls
	 * ReceiDataAndDecode, which starts the decode thread and fills the buffer.
	 */
	public void PlayBackRecFile(long aOffset, SurfaceView aSurfaceView) {
		// Cleared here and set again when the download thread finishes or the handler receives any
		// message.
		VideoViewActivity.mChangeTable = false;
		mIsPause = false;
		LogUtils.e("PlayBackRecFile mIsPause=false");
		LogUtils.e(true,
				"#####################PlayBackRecFile===================>>>>>>>>>>> ");
		mIsStop = false;
		this.mSurfaceView = aSurfaceView;
		decode();
		if (mIsStop) {
			return;
		}
		mOffset = aOffset;
		LogUtils.e(true, "mOffset=" + mOffset);
		this.mDownloadThread = new Thread() {
			@Override
			public void run() {
				super.run();
				mIsRunning = true;
				InputStream nIs = null;
				try {
					LogUtils.e(true, "mClient.connect=============> ");
					mClient = new TCPClient();
					mClient.setConnectTimeout(3000);
					mClient.setInputStremTimeout(3000);
					mClient.connect(mDevice.ipaddr, mDevice.videoPort);
				} catch (Exception e2) {
					e2.printStackTrace();
					LogUtils.e(true, "88888888");
					// A connect failure asks for an uncounted reconnect (-1); the back-off in
					// SendThreadMsg spaces out the retries.
					SendThreadMsg(-1);
					mIsRunning = false;
					nIsDecodeRunning = false;
					nIsDownLoadRunning = false;
					return;
				}
				try {
					nIs = mClient.receive();
					if (nIs == null) {
						LogUtils.e(true, "QQQQQQQQ");
						SendThreadMsg(-3);
						mIsRunning = false;
						return;
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				boolean nIsOk = false;
				try {
					PlaybackNode nNode = mRecFile.toPlayBackNdoe();
					// Only a positive offset is sent; zero, or a value that turns non-positive
					// when narrowed to int, requests the start of the record.
					if ((int) mOffset > 0) {
						nNode.p_offset = (int) mOffset;
					} else {
						LogUtils.e(true, "name=" + mRecFile.GetFileName()
								+ "  start-end duta="
								+ (mRecFile.end_time - mRecFile.start_time)
								+ " mOffset=" + mOffset);
						nNode.p_offset = 0;
					}
					PlayBackDataPacket nPlayBackPacket = new PlayBackDataPacket();
					nPlayBackPacket.packagePacket(mDevice.which, nNode);
					LogUtils.e(true, "send(nPlayBackPacket.toArrayByte())");
					mClient.send(nPlayBackPacket.toArrayByte());
					LogUtils.e(true, "send(nPlayBackPacket.toArrayByte())>>>");
					// 读取返回命令，确认是否能播放
					byte[] nHeader = new byte[12];
					int nReadLen = 0;
					try {
						nReadLen = StreamUtils.readByte(nIs, nHeader,
								nHeader.length);
					} catch (Exception e) {
						e.printStackTrace();
					}
					LogUtils.e(true, "nIs.read(nHeader)");
					nIsOk = true;
					if (nReadLen >= 12) {
						BaseDataPacket nPacket = BaseDataPacket
								.parsePacket(nHeader);
						if (nPacket != null
								&& nPacket instanceof PlayBackDataPacket) {
							PlayBackDataPacket nPlayBackPk = (PlayBackDataPacket) nPacket;
							byte[] nData = new byte[nPlayBackPk.getDataLen()];
							nReadLen = StreamUtils.readByte(nIs, nData,
									nData.length);
							if (nReadLen >= nPlayBackPk.getDataLen()) {
								nPlayBackPk.putContentData(nData);
								nPlayBackPk.parsePacket();
								LogUtils.e(true,
										"返回码 echmcmd = "
												+ nPlayBackPk.echmcmd);
								if (nPlayBackPk.echmcmd == 0) {
									mReconnectCount = 0;
									ReceiDataAndDecode(nIs);
								} else if (nPlayBackPk.echmcmd == 6) {
									LogUtils.e(true, "9999999");
									SendThreadMsg(6);
								} else {
									LogUtils.e(true, "11111111111111");
									SendThreadMsg(-2);
								}
							} else {
								LogUtils.e(true, "2222222222");
								SendThreadMsg(-3);
							}
						} else {
							LogUtils.e(true, "33333333333");
							SendThreadMsg(-3);
						}
					} else {
						LogUtils.e(true, "4444444444");
						SendThreadMsg(-3);
					}

				} catch (Exception err) {
					nIsOk = false;
					LogUtils.e(true, ">>>>>>>>>>>>>>error=" + err.getMessage());
					err.printStackTrace();
				} finally {
					// Restored on every exit of the download thread, including after a normal end
					// of stream.
					VideoViewActivity.mChangeTable = true;
					if (!nIsOk && mIsRunning && !mIsStop) {
						LogUtils.e(true, "66666666666666");
						SendThreadMsg(-3);
					}
					mIsRunning = false;
					LogUtils.e(true, "mIsRunning=false");
					LogUtils.e(true, "Over   Over   Over========================");
				}
			}

		};
		mDownloadThread.start();

	}

	/**
	 * The decode and download threads set these while they work; Stop waits up to 3000 ms for them
	 * and mIsRunning to clear.
	 */
	public boolean nIsDecodeRunning;
	public boolean nIsDownLoadRunning;

	/**
	 * Sets mIsPause before pausing the player, so retries are suppressed for the whole pause.
	 */
	public void OnPuase() {
		mIsPause = true;
		LogUtils.e("OnPuase()");
		if (mPlayer != null) {
			mPlayer.OnPuase();
		}
	}

	/**
	 * Clears the pause flag; a retry that was skipped during the pause is not replayed.
	 */
	public void OnResume() {
		mIsPause = false;
		LogUtils.e("OnResume()");
		if (mPlayer != null) {
			mPlayer.OnResume();
		}
	}

	public void setPlayOffset(long aOffset) {
		this.mOffset = aOffset;
	}

	/**
	 * Restarts playback at aOffset on a new thread, which keeps Stop's joins (up to 3000 ms per
	 * thread plus up to 3000 ms of waiting) off the handler's thread. It is ignored while stopped
	 * or paused.
	 */
	public void ReConnect(final long aOffset) {
		if (mIsStop || mIsPause) {
			return;
		}
		Thread nThread = new Thread() {
			@Override
			public void run() {
				super.run();
				Stop();
				setPlayOffset(aOffset);
				try {
					PlayBackCurrRecFile();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		nThread.start();
	}

	/**
	 * Posts a status code to mThreadHandler with a growing delay; nothing is posted once Stop has
	 * set mIsStop.
	 */
	public void SendThreadMsg(int what) {
		LogUtils.e(true, "SendThreadMsg===========>mReconnectCount="
				+ mReconnectCount);
		if (mIsStop) {
			return;
		}

		Message nMsg = mThreadHandler.obtainMessage();
		nMsg.what = what;
		// -2 and 6 are final outcomes: they are sent at once, without clearing pending codes or
		// advancing the back-off.
		if (what == -2 || what == 6) {
			mThreadHandler.sendMessage(nMsg);
			return;
		}
		// Drops any queued retry codes, so only the newest failure is acted on.
		if (mThreadHandler != null) {
			if (mThreadHandler.hasMessages(-6)) {
				mThreadHandler.removeMessages(-6);
			}
			if (mThreadHandler.hasMessages(-5)) {
				mThreadHandler.removeMessages(-5);
			}
			if (mThreadHandler.hasMessages(-4)) {
				mThreadHandler.removeMessages(-4);
			}
			if (mThreadHandler.hasMessages(-3)) {
				mThreadHandler.removeMessages(-3);
			}
			if (mThreadHandler.hasMessages(-1)) {
				mThreadHandler.removeMessages(-1);
			}
		}
		// The delay is mReconnectCount * 100 ms: the first post is immediate, then 300 ms, 600 ms,
		// 900 ms, until an accepted request resets the count.
		if (mReconnectCount == 0) {
			mThreadHandler.sendMessage(nMsg);
		} else {
			mThreadHandler.sendMessageDelayed(nMsg, mReconnectCount * 100);
		}
		mReconnectCount += 3;
	}

	/**
	 * Creates the buffer and decode thread for an accepted request, then copies the socket stream
	 * into the buffer on the calling thread until the stream ends, Stop is called, or a read
	 * fails.
	 */
	public void ReceiDataAndDecode(InputStream aIs) {
		FileUtils.MakeDirs(FileUtils.GetProjectDirPath());
		// The buffer capacity nFileSize is filesize*1000 plus 1000, and nMinFileSize is
		// filesize*1000 less mOffset and 2000. For filesize 4000 and mOffset 0, the capacity is
		// 4,001,000 and the expected size is 3,998,000.
		long nMinFileSize = mRecFile.filesize * 1000;
		long nFileSize = nMinFileSize + 1000;
		nMinFileSize -= mOffset + 2000;
		// A negative filesize, or an expected size of exactly zero, posts -2 before anything is
		// allocated.
		if (mRecFile.filesize < 0 || nMinFileSize == 0) {
			SendThreadMsg(-2);
			return;
		}
		mVideoFile = new EvdavelVideoFile(nFileSize, mThreadHandler, mOffset,
				mContext);
		LogUtils.e(true, "EvdavelVideoFile mOffset=" + mOffset);
		mDownLoadPercent = 0;
		nCurrSize = 0;
		mIsStop = false;
		nIsDownLoadRunning = true;
		// The decoder runs at the same time as the writes below, reading from the same mVideoFile.
		mDecordThread = new Thread() {
			@Override
			public void run() {
				super.run();
				nIsDecodeRunning = true;
				try {
					if (mVideoFile != null && mPlayer != null) {
						LogUtils.d(true, "Open");
						mPlayer.Open(mVideoFile, mThreadHandler);
						LogUtils.e(true, "StartDecode");
						mPlayer.StartDecode();
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					nIsDecodeRunning = false;
					LogUtils.e(true, "nIsDecodeRunning=false;");
				}
			}
		};
		mDecordThread.start();
		byte[] nData = new byte[1 * 1024 + 408];
		LogUtils.d(true, "download start");
		int nReadLen = -1;
		try {
			do {
				nReadLen = -1;
				try {
					nReadLen = StreamUtils.readByte(aIs, nData, nData.length);
				} catch (Exception e1) {
					e1.printStackTrace();
					if (nReadLen <= 0) {
						LogUtils.d(true, "download error=" + e1.getMessage());
						break;
					}
				}
				if (mIsStop) {
					break;
				}
				if (nReadLen > 0) {

					// a file header carries the AES key at offset 112
					if (nReadLen >= 512 && StaticProcs.byteArrayToLittleInt(nData, 0) == 0x12345678) {
						// Only a chunk of at least 512 bytes that begins with this magic value is
						// examined, so a header is recognized only at the start of a chunk.
						Log.e("playback_dbg", "magic == 0x12345678");
						byte[] aesKeyInFileHeader = new byte[32];
						System.arraycopy(nData, 112, aesKeyInFileHeader, 0, aesKeyInFileHeader.length);
						String strAesKeyInFileHeader = new String(aesKeyInFileHeader);
						boolean isAeskeyNull = false;
						// The loop stops at the first non-zero byte; the copied 32 bytes replace
						// mPlayer.mAesKey only when such a byte exists.
						for (byte b : aesKeyInFileHeader) {
							if (b == 0) {
								isAeskeyNull = true;
								continue;
							} else {
								isAeskeyNull = false;
								break;
							}
						}
						if (isAeskeyNull) {
							Log.e("playback_dbg", "aesKeyInFileHeader null");
						} else {
							mPlayer.mAesKey = strAesKeyInFileHeader;
							Log.e("playback_dbg", "aesKeyInFileHeader set");
						}
					}
					// Every chunk, header or not, is written to the buffer unchanged.
					mVideoFile.WriteToBuffer(nData, 0, nReadLen);
					nCurrSize += nReadLen;
					mDownLoadPercent = (int) (nCurrSize * 100 / nMinFileSize);
					if (mIsPause) {
						LogUtils.d(true, "已缓冲文件大小" + mVideoFile.getBufferDataSize());
					}
					if (mVideoFile.getBufferDataSize() > 20 * 1024 * 1024) {
						try {
							Thread.sleep(1000);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} else if (nReadLen == -1) {
					break;
				}
			} while (!mIsStop);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.d(true, "download error3=" + e.getMessage());
		} finally {
			LogUtils.e(true, " nReadLen=" + nReadLen);
			// Uses the same completion rule as reciveFile: more than nMinFileSize bytes marks the
			// download over, and anything less posts -6 for a re-download.
			if (nCurrSize > nMinFileSize) {
				LogUtils.e(true, "download Over");
				mVideoFile.DownLoadOver();
			} else {
				LogUtils.e(true, "download error");
				SendThreadMsg(-6);
			}
			nIsDownLoadRunning = false;
			LogUtils.e(true, "nIsDownLoadRunning=false");
		}
	}

	/**
	 * These getters return 0 or null until a player exists and again after Stop.
	 */
	public int GetVideoHeight() {
		return (mPlayer != null) ? mPlayer.GetVideoHeight() : 0;
	}

	public int GetVideoWidth() {
		return (mPlayer != null) ? mPlayer.GetVideoWidth() : 0;
	}

	public Bitmap GetCurrBmp() {
		return (mPlayer != null) ? mPlayer.GetCurrBmp() : null;
	}

	/**
	 * Creates a new PlayBack264Ex on the current surface with the device's key; on failure it sets
	 * mIsStop, so the caller returns without starting threads.
	 */
	private void decode() {
		boolean nIsOK = false;
		LogUtils.d(true, "decode>>");
		try {
			mPlayer = new PlayBack264Ex(mDevice, mSurfaceView, mVideoWidth,
					mVideoHeight, mHandler, mDevice.aes_key);
			nIsOK = true;
		} catch (Exception ex) {
			LogUtils.e(true, "7777777777");
			ex.printStackTrace();
		} finally {
			if (!nIsOK) {
				mIsStop = true;
				SendThreadMsg(-3);
			}
		}
	}

	/**
	 * Removes every queued retry code (-6, -5, -4, -3 and -1); -2 and 6 stay in the queue.
	 */
	public void ClearMsg() {
		if (mThreadHandler != null) {
			if (mThreadHandler.hasMessages(-6)) {
				mThreadHandler.removeMessages(-6);
			}
			if (mThreadHandler.hasMessages(-5)) {
				mThreadHandler.removeMessages(-5);
			}
			if (mThreadHandler.hasMessages(-4)) {
				mThreadHandler.removeMessages(-4);
			}
			if (mThreadHandler.hasMessages(-3)) {
				mThreadHandler.removeMessages(-3);
			}
			if (mThreadHandler.hasMessages(-1)) {
				mThreadHandler.removeMessages(-1);
			}

		}
	}

	/**
	 * Marks the download as not running before stopping, so Stop's wait does not depend on that
	 * flag.
	 */
	public void stopPlayLockVideo() {
		this.nIsDownLoadRunning = false;
		Stop();
	}
	
    /**
     * Shuts playback down in order: drop queued retries, set mIsStop, stop the decoder, send the
     * stop command, join each thread for up to 3000 ms, then wait up to 3000 ms more for the
     * running flags. The finally block releases the socket, player and buffer even if the wait
     * throws. A second call returns at once because mPlayer is then null.
     */
    public synchronized void Stop(){
        if(mPlayer == null)
        	return;
        long startTime=System.currentTimeMillis();
        try{
            // This first ClearMsg removes retries queued earlier; the one at the end removes any
            // posted in between.
            ClearMsg();
            mIsStop = true;
            stopDecode();
            stopReceive();
            try {
    			if(mDecordThread!=null)
    			{
    				mDecordThread.join(3000);
    			}
    			if(mDownloadThread!=null)
    			{
    				mDownloadThread.join(3000);
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
        	long start = System.currentTimeMillis();
            // Busy-waits with yield, leaving as soon as all three flags are false, or after 3000
            // ms with the flags logged.
            while (true) {
            	Thread.yield();
            	if (System.currentTimeMillis() - start > 3000)
            	{
            		start =  System.currentTimeMillis();
                    LogUtils.e(true, "#####################stop playback status : " + nIsDecodeRunning + " " + nIsDownLoadRunning +" "+ mIsRunning);
            		break;
            	}
            	if (nIsDecodeRunning || nIsDownLoadRunning || mIsRunning)
            		continue;
            	else break;
            }        
        }finally{
        	if(mClient != null) {
        		mClient.close();
        		mClient = null;
        		LogUtils.e(true, "mClient.close()>>");
        	}
            if (mPlayer != null) {
        		mPlayer.StopDecoder();
        		mPlayer = null;
        	}
        	
            if (mVideoFile != null) {
            	mVideoFile.Close();
            	mVideoFile = null;
            }
            LogUtils.i(true, "stop Stop");
            System.gc();
            ClearMsg();
            mStopUseTime = (int)(System.currentTimeMillis()-startTime);
        }
    }

	/**
	 * Stops the player's decoding only; Stop releases the player object itself later.
	 */
	public void stopDecode() {
		if (mPlayer != null) {
			mPlayer.stop();
		}
	}

	/**
	 * Sends the stop-playback command, then shuts the socket input down, so a download thread
	 * blocked in a read can end before the 3000 ms stream timeout. Failures are only printed.
	 */
	public void stopReceive() {
		try {
            if(mClient != null)
            {
                synchronized(mClient)
                {
                    LogUtils.e(true, "CMD_PLAYBACK_STOP");
                    StopPlayBackDataPacket nPacket = new StopPlayBackDataPacket();
                    nPacket.setHeader((short) -26363);
                    nPacket.packagePacket();
                    try{
                        mClient.send(nPacket);

                        mClient.shutdownInput();

                    }catch(IOException e){
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

	/**
	 * Passes the sound on/off setting to the player; it does nothing when no player exists.
	 */
	public void setVoice(boolean b) {
		if (mPlayer != null) {
			mPlayer.setVoice(b);
		}
	}
}
