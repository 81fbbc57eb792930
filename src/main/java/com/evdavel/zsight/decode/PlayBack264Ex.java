package com.evdavel.zsight.decode;

import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceView;

import com.evdavel.P2PClient;
import com.evdavel.zsight.ZsightApp;
import com.evdavel.zsight.audiodata.AudioPlayer;
import com.evdavel.zsight.net.data.DeviceInfo;
import com.evdavel.zsight.net.data.RecFileTop;
import com.evdavel.zsight.net.data.VIDEOFRAMEATTACH;
import com.evdavel.zsight.utils.LogUtils;
import com.evdavel.zsight.utils.StaticProcs;
import com.evdavel.zsight.videodata.BufferWrap;
import com.evdavel.zsight.videodata.PlayerLiveImpl;
import com.evdavel.zsight.videodata.EvdavelVideoFile;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class PlayBack264Ex {
	/**
	 * Upper bound for a padded payload length; GetDecodeFrameData treats a frame of this size or
	 * larger as a read error and reads no payload.
	 */
	public static final int BUFFERSIZE = 2073600;
	public final static int STREAM_TYPE_VIDEO = 0;
	public final static int STREAM_TYPE_AUDIO = 1;
	public final static int STREAM_TYPE_BINARY = 2;
	public final static int STREAM_TYPE_BUTT = 3;
	/**
	 * Markers that precede each I, P and audio frame; the scanners compare raw little-endian ints
	 * read from the file against these values.
	 */
	public final static int I_FRAME_FLAG = 0x63643030;
	public final static int P_FRAME_FLAG = 0x63643130;
	public final static int A_FRAME_FLAG = 0x62773130;
	/**
	 * Clears the low four bits before a marker is compared in FindDataFrameHeader, so marker words
	 * differing only in those bits match the same case.
	 */
	public final static int FRAME_MASK = 0xFFFFFFF0;

	public int PlayCurIFrameId;
	public int MaxIFrameId;
	public List<IFRAMELISTCONTENT> mFrameIdxList;

	public long mStartPts;

	public static final int FRAME_I_TYPE = 0;
	public static final int FRAME_P_TYPE = 1;
	public static final int FRAME_A_TYPE = 2;
	public static final int FRAME_INFO = 3;

	/**
	 * Bytes per index entry: a 4-byte time followed by a 4-byte offset.
	 */
	public static final int FRAMEINDEXLEN = 8;
	/**
	 * The first two ints of an index block must equal these for parseIdxHeader to accept it.
	 */
	public static final int IDX_MAGIC = 134678048;
	public static final int IDX_FLAG = 827868233;
	/**
	 * Accepted by FindNextFrame as a resynchronisation point, alongside the three frame markers.
	 */
	public static final int INFO_FRAME = 1667512624;
	public H264Decoder mDecoder;

	/**
	 * Set by the consumer thread when its loop exits; the finally block of StartDecode stops
	 * waiting on it.
	 */
	public volatile boolean mIsDeoderStop = false;
	public volatile boolean mIsPause = false;
	public Handler mHandler;
	public DeviceInfo mDevice;
	public int mCurrPlayTime = 0;
	public int mDragPlayTime = 0;
	public long mLastFrameStartPts;
	public long mLastStartPts;
	private Thread mDecodeThread;
	public volatile boolean mIsRunning = true;
	/**
	 * Kept as a field so the find-header, read-attach and read-payload states of
	 * GetDecodeFrameData carry over between calls.
	 */
	public int DecodeDataState = 0;
	public EvdavelVideoFile mVideoFile;
	public boolean mIsDrag = false;
	/**
	 * Drag position scaled so that 10000 means the whole file; StartDecode divides by 10000 when
	 * picking an index entry.
	 */
	public int mPercent = 0;
	public int mIndexLen = 0;
	/**
	 * Set after a drag seek; VideoPlayer clears it and resets its timing baseline on the next
	 * video frame.
	 */
	public boolean mIsJumpPlay = false;
	public int mMaxFrameLen = 300 * 1024;
	public int mJumpCount = 0;

	public RecFileTop mHeader;
	public SurfaceView mSurfaceView;
	/**
	 * Frame queue between the producer loop in StartDecode and the consumer thread in
	 * DecodeThread.
	 */
	public BufferWrap mBufferWrap = new BufferWrap(100);
	public Handler mThreadHandler;
	/**
	 * True when the file lacks the header marker; it selects which application audio switch
	 * StartDecode honours.
	 */
	public boolean mIsLocalFile = false;
	public String mAesKey;

	public AudioPlayer mAudioPlayer;

	public PlayBack264Ex(DeviceInfo aDevice, SurfaceView aSurfaceView, int aW, int aH,
			Handler aHandler, String aesKey) {

		mIndexLen = 0;

		mHeader = new RecFileTop();
		mDevice = aDevice;
		mHandler = aHandler;
		mAesKey = aesKey;
        mDecoder = PlayerLiveImpl.getSmartDecoder();
		mSurfaceView = aSurfaceView;

		// The decoder must be initialised here, before StartDecode pushes any frames; the device's
		// online state then decides whether it shows output.
		mDecoder.InitDecoder(mHandler, mDevice.which, mSurfaceView, aW, aH);
        // 默认值
        mDecoder.mCanShow = mDevice.isOnline;

		mAudioPlayer = new AudioPlayer(null);
	}

	/**
	 * These return null or 0 once StopDecoder has released and nulled the decoder.
	 */
	public Bitmap GetCurrBmp() {
		return mDecoder != null ? mDecoder.getCurrDecodeBmp() : null;
	}

	public int GetVideoHeight() {
		return mDecoder != null ? mDecoder.GetVideoHeight() : 0;
	}

	public int GetVideoWidth() {
		return mDecoder != null ? mDecoder.GetVideoWidth() : 0;
	}

	public class IdxHeader {
		public int m_magic;
		public int m_header;
	}

	public class IFRAMELISTCONTENT {
		public int m_iframetime;
		public int m_offset;
	}

	/**
	 * Assumes entries sorted by ascending time. It returns the offset of the last entry at or
	 * before aTime. With times 10, 20, 30 and aTime 25, index 1 is used; aTime 5 uses index 0;
	 * aTime 35 finds nothing and returns -1.
	 */
	public long GetIdxOffset(int aTime) {
		int nOffset = -1;
		for (int i = 0; i < mFrameIdxList.size(); i++) {
			if (aTime > mFrameIdxList.get(i).m_iframetime) {
				continue;
			} else if (aTime == mFrameIdxList.get(i).m_iframetime) {
				nOffset = mFrameIdxList.get(i).m_offset;
				break;
			} else {
				if (i > 0) {
					nOffset = mFrameIdxList.get(i - 1).m_offset;
				} else {
					nOffset = mFrameIdxList.get(0).m_offset;
				}
				break;
			}
		}

		return nOffset;
	}

	/**
	 * Resets the I-frame counters and index list, then parses the header. A failure is only
	 * printed, so the caller cannot tell a bad file from a good one here.
	 */
	public void Open(EvdavelVideoFile aFile, Handler aHandler) {
		mThreadHandler = aHandler;
		PlayCurIFrameId = 0;
		MaxIFrameId = 1;
		try {
			mFrameIdxList = new ArrayList<PlayBack264Ex.IFRAMELISTCONTENT>();
			mVideoFile = aFile;
			readHeader();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only records the target; the StartDecode loop performs the seek when it next sees mIsDrag.
	 * mVideoFile must already be set by Open.
	 */
	public void DragPlay(int aPercent, int aTime) {
		mDragPlayTime = aTime;
		mCurrPlayTime = mDragPlayTime;
		mIsDrag = true;
		mPercent = aPercent;
		if (mDecoder != null) {
			mDecoder.SetPlayTime(mCurrPlayTime,
					mVideoFile.GetCurrPlayPercent());
		}
	}

	/**
	 * Clearing mIsRunning first makes the producer, consumer and scanners leave their loops before
	 * the decoder is torn down.
	 */
	public void stop() {
		mIsRunning = false;
		if (mDecodeThread != null) {
			StopDecoder();
		}

		long nTime = System.currentTimeMillis();
		while (true) {
			// wait thread exit;
			Thread.yield();
			// StopDecoder nulls mDecoder, so this wait ends at once if it ran; otherwise it spins
			// for at most three seconds.
			if (System.currentTimeMillis() - nTime > 3000 || mDecoder == null) {
				break;
			}
		}
		// Releases the file lock held for playback, whether or not the thread had started.
		if (mVideoFile != null && mVideoFile.mFileLock != null) {
			mVideoFile.mFileLock.ReleaseLockManual();
		}
	}

	/**
	 * Parses the index block: two little-endian header ints, then 8-byte entries of time and
	 * offset appended to mFrameIdxList. A header mismatch leaves the list and m_MovieOffset
	 * untouched.
	 */
	public void parseIdxHeader(byte[] aIdxHeader) {
		if (aIdxHeader == null) {
			return;
		}

		ByteBuffer nBuff = ByteBuffer.allocate(aIdxHeader.length);
		nBuff.order(ByteOrder.LITTLE_ENDIAN);
		nBuff.put(aIdxHeader, 0, aIdxHeader.length);
		nBuff.position(0);

		int m_magic = nBuff.getInt() & 0xFFFFFFFF;
		int m_header = nBuff.getInt() & 0xFFFFFFFF;
		if (m_magic == IDX_MAGIC && m_header == IDX_FLAG) {

			mIndexLen = nBuff.remaining();
			// For example, an 808-byte block leaves 800 bytes after the header, giving 100
			// entries.
			MaxIFrameId = mIndexLen / FRAMEINDEXLEN;
			int LastIFrameOffset = 0xFFFF;
			for (int i = 0; i < MaxIFrameId; i++) {
				IFRAMELISTCONTENT nFrameIdx = new IFRAMELISTCONTENT();
				nFrameIdx.m_iframetime = nBuff.getInt() & 0xFFFFFFFF;
				nFrameIdx.m_offset = nBuff.getInt() & 0xFFFFFFFF;
				mFrameIdxList.add(nFrameIdx);
				// Keeps the first offset that is 512 or more. Offsets 0, 300, 600, 900 give 0,
				// then 300, then 600, which is kept; if none reaches 512, the last offset read is
				// stored.
				if (LastIFrameOffset < 512 || LastIFrameOffset == 0xFFFF) {
					LastIFrameOffset = nFrameIdx.m_offset;
				}
			}
			mHeader.mVideoFileInfo.m_MovieOffset = LastIFrameOffset;
		}
	}

	/**
	 * Peeks at the first int for the fixed header marker and seeks back four bytes so the read
	 * position is unchanged.
	 */
	public boolean HaveHeader() {
		boolean nHaveHeader = false;
		int nIsIdx = mVideoFile.ReadInt() & 0xFFFFFFFF;
		if (nIsIdx == 0x12345678) {
			nHaveHeader = true;
		}
		mVideoFile.ReadSeek(mVideoFile.mReadPos - 4);
		return nHaveHeader;
	}

	/**
	 * With a header, reads the 512-byte file header and the index that follows it, then seeks to
	 * the movie data. Without one, the file is treated as local and reading starts at byte 16.
	 */
	public void readHeader() {
		// read header
		try {
			mVideoFile.ReadSeek(0);
			if (HaveHeader()) {
				mIsLocalFile = false;
				byte[] nData = mVideoFile.ReadBytes(512);
				if (nData != null) {
					mHeader.parseHeader(nData); // Video header
					// Before parsing, m_MovieOffset holds the index length read from the header;
					// parseIdxHeader may overwrite it with the first index offset of 512 or more.
					int nIdxLen = mHeader.mVideoFileInfo.m_MovieOffset;
					if (nIdxLen > 0) {
						mVideoFile.setIndexLen(nIdxLen);
						// seek index info
						nData = mVideoFile.ReadBytes(nIdxLen);
						if (nData != null) {
							parseIdxHeader(nData);
						}
						mVideoFile.ReadSeek(mHeader.mVideoFileInfo.m_MovieOffset);
					}
					else
					{
						mVideoFile.ReadSeek(512);
					}
				}
				// An unset or too-small offset means the movie data position is unknown, so
				// reading falls back to just after the 512-byte header.
				if (mHeader.mVideoFileInfo.m_MovieOffset == 0xFFFF
						|| mHeader.mVideoFileInfo.m_MovieOffset < 512) {
					// if some error,read file from header
					mVideoFile.ReadSeek(512);
				}
			} else {
				mIsLocalFile = true;
				mVideoFile.ReadSeek(16);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads ints until a frame marker appears and returns FRAME_I_TYPE, FRAME_P_TYPE or
	 * FRAME_A_TYPE. Filler words are skipped. An unknown word returns -2, but after a filler word
	 * the loop keeps reading past unknown words. A read failure also returns -2.
	 */
	public int FindDataFrameHeader() {
		int nIsOK = 1;
		int nIsStop = 1;
		int frametype = -1;
		int type = 0;
		try {
			do {
				try {
					type = mVideoFile.ReadInt();
					if (nIsOK == -1) {
						return -2;
					}

				} catch (Exception e) {
					nIsOK = -1;
					e.printStackTrace();
					if (nIsOK == -1) {
						return -2;
					}
				}

				type = type & FRAME_MASK;
				switch (type) {
				// Filler word between frames; clearing nIsStop makes the loop read the next int.
				case -1431677611 & FRAME_MASK:
					nIsStop = 0;
					break;
				case A_FRAME_FLAG:
					frametype = FRAME_A_TYPE;
					nIsStop = 1;
					break;
				case P_FRAME_FLAG:
					frametype = FRAME_P_TYPE;
					nIsStop = 1;
					break;
				case I_FRAME_FLAG:
					frametype = FRAME_I_TYPE;
					nIsStop = 1;
					break;
				default:
					frametype = -2;
					break;
				}
			} while (nIsStop == 0);
		} catch (Throwable e) {
			if (nIsOK == 1) {
				throw e;
			}
			frametype = -2;
		}
		return frametype;
	}

	/**
	 * Reads the attach data after a marker into attachinfo and returns 0, or -1 on a short read,
	 * an unknown type, an exception or a stopped player.
	 */
	public int GetFramelenORTimeStamp(int type, VIDEOFRAMEATTACH attachinfo) {
		int result = -1;
		int info_len, info_type;
		try {
			switch (type) {
			case FRAME_P_TYPE:
			case FRAME_I_TYPE:
				// Video frames carry a 28-byte attach block, which VIDEOFRAMEATTACH.parseBytes
				// decodes into length, PTS, time and alarm info.
				byte nData[] = mVideoFile.ReadBytes(28);
				if (nData == null) {
					return result;
				}
				attachinfo.parseBytes(nData, 0);
				break;
			case FRAME_A_TYPE:
				attachinfo.m_nVFrameLen = mVideoFile.ReadInt();
				attachinfo.m_lVPts = mVideoFile.ReadLong();
				// Audio lengths are rounded up to a multiple of 8, e.g. 321 becomes 328.
				attachinfo.m_nVFrameLen = (attachinfo.m_nVFrameLen + 7)
						& 0xFFFFFFF8; // len & 0xFFFFFFF8;
				break;
			// Info frames carry a length, a type stored in m_u8Pad0, and one further int that is
			// read and dropped.
			case FRAME_INFO:
				info_len = mVideoFile.ReadInt();
				info_type = mVideoFile.ReadInt();
				mVideoFile.ReadInt();
				attachinfo.m_nVFrameLen = info_len;
				attachinfo.m_u8Pad0 = (byte) info_type;
				break;
			default:
				return result;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return result;
		}
		// A stop request turns a successful read into -1 so the caller leaves its loop.
		if (mIsRunning) {
			result = 0;
		}
		return result;
	}

	/**
	 * Reused by StartDecode for every frame; each read overwrites its fields, and u32Type keeps
	 * its old value for frame types other than I, P and audio.
	 */
	public class ASF_FRAME_S {
		int u32Size;
		long u64Pts;
		long u64Dts;
		int u32Type;
		int u32KeyFlags;
		int u32Duration;
		int mFrameType;
		int alarmInfo;
		byte[] pU8Data;
	}

	/**
	 * State machine that fills aAsfFrame with the next whole frame: state 0 finds a marker, 1
	 * reads attach data, 2 reads the payload. It returns 0 with pU8Data set, or -1 when stopped or
	 * at end of file.
	 */
	int GetDecodeFrameData(ASF_FRAME_S aAsfFrame) {
		int IsFoundFrame = 0;
		int FrameType = 0;
		while (IsFoundFrame == 0 && mIsRunning && !mVideoFile.IsReadOver()) {
			switch (DecodeDataState) {
			case 0: // find header
				if (!mIsRunning) {
					// stop now
					return -1;
				}

				FrameType = FindDataFrameHeader();
				if (FrameType == -1) {
					return -1;
				}
				// Unknown data: resynchronise by seeking to the next recognised marker and staying
				// in state 0.
				if (FrameType == -2) {
					DecodeDataState = 0;
					long nIFramePos = FindNextFrame(mVideoFile.mReadPos);
					LogUtils.e(true, "jump=======================");
					mVideoFile.ReadSeek(nIFramePos);
					continue;
				}
				if (!mIsJumpPlay) {
					mJumpCount = 0; 
				}
				DecodeDataState++;
				continue;

			case 1: // get frame head
				if (!mIsRunning) {
					// stop now
					return -1;
				}
				VIDEOFRAMEATTACH AttachInfo = new VIDEOFRAMEATTACH();
				int nRet = GetFramelenORTimeStamp(FrameType, AttachInfo);
				// If the attach read fails the state stays at 1, so the next pass reads attach
				// data again from the current position.
				if (nRet == 0) {
					DecodeDataState++;
				}

				if (FrameType == FRAME_I_TYPE) {
					aAsfFrame.u32KeyFlags = 1;
					aAsfFrame.u32Type = STREAM_TYPE_VIDEO;
				} else if (FrameType == FRAME_P_TYPE) {
					aAsfFrame.u32KeyFlags = 0;
					aAsfFrame.u32Type = STREAM_TYPE_VIDEO;
				} else if (FrameType == FRAME_A_TYPE) {
					aAsfFrame.u32KeyFlags = 0;
					aAsfFrame.u32Type = STREAM_TYPE_AUDIO;
				}

				if (aAsfFrame.u32Type == STREAM_TYPE_VIDEO) {
					// Play time in seconds from the attach clock; 1:02:03 gives 3723.
					mCurrPlayTime = AttachInfo.m_u8Hour * 3600 + AttachInfo.m_u8Minute * 60
							+ AttachInfo.m_u8Sec;
				}

				aAsfFrame.u32Size = AttachInfo.m_nVFrameLen;
				if (mIsJumpPlay) {
					LogUtils.e(true, "aAsfFrame.u32Size=" + aAsfFrame.u32Size);
				}
				aAsfFrame.mFrameType = AttachInfo
						.getVideoFrameType((FrameType == FRAME_I_TYPE));
				aAsfFrame.u64Pts = AttachInfo.m_lVPts;
				aAsfFrame.alarmInfo = AttachInfo.m_nAlarmInfo;
				continue;
			case 2: // get frame data
				if (!mIsRunning) {
					// stop now
					return -1;
				}

				if (FrameType == FRAME_I_TYPE) {
					PlayCurIFrameId++;
				}

				if (aAsfFrame.u32Size < 0) {
					LogUtils.e(true, "frame len=" + aAsfFrame.u32Size);
					LogUtils.e(true, "VideoFile ReadPos=" + mVideoFile.mReadPos);
					LogUtils.e(true,
							"aAsfFrame.u32Size=" + aAsfFrame.u32Size);
				}
				// Payloads are padded to 8 bytes, so a size of 1001 reads 1008 bytes.
				int nTotalLen = ((aAsfFrame.u32Size + 7) & 0xFFFFFFF8);

				// Zero, negative or oversized lengths read no payload; the state returns to 0 and
				// scanning continues from the current position.
				if (nTotalLen < BUFFERSIZE && nTotalLen > 0) {
					aAsfFrame.pU8Data = null;
					try {
						if (!mIsRunning) {
							// stop now
							return -1;
						}
						aAsfFrame.pU8Data = mVideoFile.ReadBytes(nTotalLen);
						// Checks that a known marker follows the payload. On success it seeks back
						// four bytes so state 0 reads that marker again; otherwise the payload is
						// dropped.
						int nFrameType = mVideoFile.ReadInt();
						nFrameType = nFrameType & FRAME_MASK;
						if (nFrameType != I_FRAME_FLAG
								&& nFrameType != P_FRAME_FLAG
								&& nFrameType != A_FRAME_FLAG
								&& nFrameType != (-1431677611 & FRAME_MASK)) {
							// read Error
							
							LogUtils.e(true, "数据有问题====================" + "pts="+aAsfFrame.u64Pts +" size="+ aAsfFrame.u32Size + " mVideoFile.mReadPos"+ mVideoFile.mReadPos);
		
							aAsfFrame.pU8Data = null;
							// Rescans from the payload start, because the stated length cannot be
							// trusted.
							long nIFramePos = FindNextFrame(mVideoFile.mReadPos - nTotalLen);
							mVideoFile.ReadSeek(nIFramePos);
							LogUtils.e(true, "jump 2=======================" + " mVideoFile.mReadPos"+ mVideoFile.mReadPos);
							
					
						} else {
							// seek header
							mVideoFile.ReadSeek(mVideoFile.mReadPos - 4);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					DecodeDataState = 0;
					IsFoundFrame = 1;
					// A dropped or failed payload keeps the loop running to find another frame.
					if (aAsfFrame.pU8Data == null) {
						IsFoundFrame = 0;
					}
					continue;
				} else {
					// error
					DecodeDataState = 0;
					IsFoundFrame = 0;
					
					LogUtils.e(true, "VideoFile ReadPos=" + mVideoFile.mReadPos);
					LogUtils.e(true,
							"aAsfFrame.u32Size=" + aAsfFrame.u32Size);
					
					continue;
				}
			default:
				return -1;
			}
		}

		// Reaching the end of file or a stop request makes the caller end playback.
		if (!mIsRunning || mVideoFile.IsReadOver()) {
			return -1;
		}
		return 0;
	}

	/**
	 * Returns the absolute position of the next I-frame marker at or after aFilePos, or -1 when
	 * stopped or at end of file. It is synchronized with the other scanners because they all move
	 * the shared read position.
	 */
	public synchronized long FindIFrame(long aFilePos) {
		int nLen = 1024 * 5;
		int nOffset = 0;
		long nStartPos = aFilePos;
		mVideoFile.ReadSeek(nStartPos);
		int nAllOffset = 0;
		boolean nIsFound = false;
		do {
			byte[] nData = mVideoFile.ReadBytes(nLen);
			// query I frame position;
			nOffset = 0;
			while (nOffset < nData.length) {
				if (StaticProcs.byteArrayToLittleInt(nData, nOffset) == I_FRAME_FLAG) {
					nAllOffset = nAllOffset + nOffset;
					nIsFound = true;
					break;
				}
				nOffset += 4;
			}

			if (nIsFound) {
				break;
			}

			nOffset = 0;
			// Second pass: every byte offset, stopping 32 bytes early so the 4-byte marker plus
			// 28-byte attach and the payload start fit in the chunk.
			int nDataLen = nData.length - 32;
			while (nOffset < nDataLen) {
				if (StaticProcs.byteArrayToLittleInt(nData, nOffset) == I_FRAME_FLAG) {
		            int alarmInfo = StaticProcs.byteArrayToLittleInt(nData,
		                    nOffset+24);
		            // Bit 14 of the alarm info at offset +24 marks an encrypted frame. When a key
		            // is set and no start code is visible in clear, the first 256 payload bytes
		            // are decrypted as a trial.
		            if (!TextUtils.isEmpty(mAesKey) && ((alarmInfo >> 14) & 1) != 0
		                    && !isVideo(nData, nOffset + 32)) {
		                Log.e("PlayBackLog",
		                        "Find out I frame-- jia mi");
		                // 加密的 数据
		                byte[] inputBuf = new byte[1024];
		                System.arraycopy(nData, nOffset + 32, inputBuf, 0,
		                        Math.min(256, nData.length - nOffset - 32));
		                byte[] outputBuf = new byte[1024];
		                // Accepts the marker only if the trial decryption yields a NAL start code;
		                // the decrypted copy is discarded.
		                P2PClient.CryptData(mAesKey, inputBuf, 256, outputBuf);
		                if (isVideo(outputBuf, 0)) {
		                    nAllOffset = nAllOffset + nOffset;
		                    Log.e("PlayBackLog", "Found IF Frame=" + nAllOffset);
		                    nIsFound = true;
		                    break;
		                }
		            } else {
		                Log.e("PlayBackLog","Find out I frame-- not jia mi");
		                if (isVideo(nData,nOffset+32)) {
		                    nAllOffset = nAllOffset + nOffset;
		                    Log.e("PlayBackLog","Found IF Frame=" + nAllOffset);
		                    nIsFound = true;
		                    break;
		                }
		            }
				}
				nOffset++;
			}

			if (nIsFound) {
				break;
			}
			// Chunks overlap by 32 bytes, so a marker with its attach block that spans a chunk
			// border is still found in the next chunk.
			if (nData.length > 32) {
				nAllOffset = nAllOffset + nData.length - 32;
				mVideoFile.ReadSeek(nStartPos + nAllOffset);
			} else {
				nAllOffset = nAllOffset + nData.length;
			}
		} while (mIsRunning && !mVideoFile.IsReadOver());

		if (!mIsRunning || mVideoFile.IsReadOver()) {
			return -1;
		} else {
			return nAllOffset + nStartPos;
		}
	}

	/**
	 * Like FindIFrame but accepts any frame or info marker at any byte offset, and does no payload
	 * check; used by GetDecodeFrameData to resynchronise after bad data.
	 */
	public synchronized long FindNextFrame(long aFilePos) {
		LogUtils.d(true,"FindIFrame aFilePos=" + aFilePos);
		int nLen = 1024 * 5;
		int nOffset = 0;
		long nStartPos = aFilePos;
		mVideoFile.ReadSeek(nStartPos);
		int nAllOffset = 0;
		boolean nIsFound = false;
		do {
			byte[] nData = mVideoFile.ReadBytes(nLen);
			// query next frame position;

			nOffset = 0;
			int nDataLen = nData.length - 32;
			while (nOffset < nDataLen) {
				int nFrameType = StaticProcs.byteArrayToLittleInt(nData,
						nOffset);
				if (nFrameType == I_FRAME_FLAG || nFrameType == P_FRAME_FLAG
						|| nFrameType == A_FRAME_FLAG
						|| nFrameType == INFO_FRAME) {
					nAllOffset = nAllOffset + nOffset;
					LogUtils.d(true,"Found NEXT Frame=" + nAllOffset);
					nIsFound = true;
					break;
				}
				nOffset++;
			}
			if (nIsFound) {
				break;
			}

			if (nData.length > 32) {
				nAllOffset = nAllOffset + nData.length - 32;
				mVideoFile.ReadSeek(nStartPos + nAllOffset);
			} else {
				nAllOffset = nAllOffset + nData.length;
			}
		} while (mIsRunning && !mVideoFile.IsReadOver());

		if (!mIsRunning || mVideoFile.IsReadOver()) {
			return -1;
		} else {
			LogUtils.d(true,"FindIFrame IFramePos=" + (nAllOffset + nStartPos));
			return nAllOffset + nStartPos;
		}
	}

	// checks for the 00 00 00 01 NAL start code
	private boolean isVideo(byte[] nData,int nOffset) {
        // byteArrayToLittleInt reads little-endian, so the bytes 00 00 00 01 form 0x01000000.
        if (StaticProcs.byteArrayToLittleInt(nData, nOffset) == 0x01000000) {
            return true;
        } else {
            return false;
        }
    }

	public synchronized long FindIFrameByTime(long aFilePos, int aTime) {
		LogUtils.d(true, "FindIFrame aFilePos=" + aFilePos);
		int nLen = 1024 * 5;
		int nOffset = 0;
		long nStartPos = aFilePos;
		mVideoFile.ReadSeek(nStartPos);
		int nAllOffset = 0;
		boolean nIsFound = false;
		VIDEOFRAMEATTACH AttachInfo = new VIDEOFRAMEATTACH();
		while (mIsRunning && !mVideoFile.IsReadOver()) {
			byte[] nData = mVideoFile.ReadBytes(nLen);
			// query I frame position;

			nOffset = 0;
			int nDataLen = nData.length - 32;
			while (nOffset < nDataLen) {
				if (StaticProcs.byteArrayToLittleInt(nData, nOffset) == I_FRAME_FLAG) {
					// The attach block starts right after the 4-byte marker.
					AttachInfo.parseBytes(nData, nOffset + 4);
					int nTime = AttachInfo.m_u8Hour * 3600
							+ AttachInfo.m_u8Minute * 60 + AttachInfo.m_u8Sec;
					// With int values this is the same as nTime >= aTime; for aTime 3723, a frame
					// at 3723 or later matches.
					if (nTime == aTime || nTime > aTime - 1) {
						nAllOffset = nAllOffset + nOffset;
						LogUtils.d(true, "Found IF Frame=" + nAllOffset);
						nIsFound = true;
						break;
					}

				}
				nOffset++;
			}
			if (nIsFound) {
				break;
			}
			// Moves on by a full chunk without reseeking, so the next read continues where this
			// one ended.
			nAllOffset = nAllOffset + nData.length;
		}

		if (!mIsRunning || mVideoFile.IsReadOver()) {
			return -1;
		} else {
			LogUtils.d(true, "FindIFrame IFramePos=" + (nAllOffset + nStartPos));
			return nAllOffset + nStartPos;
		}
	}

	public void StartDecode() {
		mIsPause = false;
		if (mBufferWrap != null) {
			mBufferWrap.ReStart();
		}

		mJumpCount = 0;

		boolean nIsFirst = true;
		int IFrameFirst = 0;
		mIsDrag = false;
		ASF_FRAME_S nFrameData = new ASF_FRAME_S();
		mIsRunning = true;
		try {
			{
				long nPos = FindIFrame(mVideoFile.mReadPos);
				mVideoFile.ReadSeek(nPos);
			}

			mIsJumpPlay = false;

			// Starts the consumer thread, then sleeps 200 ms before the first frame is queued.
			DecodeThread();
			try {
				Thread.sleep(200);
			} catch (Exception e) {
				e.printStackTrace();
			}

			while (true) {
				if (!mIsRunning || mVideoFile.IsReadOver()) {
					// read over break;
					break;
				}

				// Pausing only yields; the read position and queued frames stay as they were.
				if (mIsPause) {
					Thread.yield();
					continue;
				}

				if (mIsDrag) {
					long nLocalFilePos = -1;
					mIsDrag = false;
					if (mFrameIdxList.size() > 0) {
						// With 100 entries and mPercent 2550, entry 25 is chosen and
						// PlayCurIFrameId restarts there.
						int nIndex = mFrameIdxList.size() * mPercent / 10000;
						if (nIndex >= 0 && nIndex < MaxIFrameId) {
							PlayCurIFrameId = nIndex;
							if (mFrameIdxList.get(nIndex).m_offset >0) {
								nLocalFilePos = mVideoFile.GetLocalFilePos(mFrameIdxList
										.get(nIndex).m_offset);	
							}
						}
						if(nLocalFilePos < 0){
							// Falls back to a percentage seek when the index has no usable offset,
							// and finally to the current offset.
							nLocalFilePos = mVideoFile.DragSeek(mPercent);
						}
					} else {
						nLocalFilePos = mVideoFile.DragSeek(mPercent);
					}
					if (nLocalFilePos < 0) {
						nLocalFilePos = mVideoFile.mCurrOffset;
					}

					LogUtils.e(true, "nLocalFilePos=" + nLocalFilePos);
					long nIFramePos = FindIFrame(nLocalFilePos);
					mVideoFile.ReadSeek(nIFramePos);
					mIsJumpPlay = true;
				}

				int ret = GetDecodeFrameData(nFrameData);
				if (mIsDrag) {
					mCurrPlayTime = mDragPlayTime;
				}

				if (ret < 0 || !mIsRunning) {
					LogUtils.e(true, "break111");
					break;
				}

				if (ret == 0) {
					if (nFrameData.u32Type == STREAM_TYPE_VIDEO) {
						// A nonzero result means the player stopped, which ends the loop.
						int nRet = VideoPlayer(nFrameData, nIsFirst);
						if (nRet == 0) {
							if (nIsFirst) {
								nIsFirst = false;
							}
						} else {
							break;
						}
					} else {
						// Audio plays only if the application switch for this file kind is on;
						// otherwise the payload is dropped.
						if (mIsLocalFile) {
							if (ZsightApp.mIsOpenLocalPlaybackAudio) {
								AudioPlayer(nFrameData, nIsFirst);
							} else {
								nFrameData.pU8Data = null;
							}
						} else {
							if (ZsightApp.mIsOpenPlaybackAudio) {
								AudioPlayer(nFrameData, nIsFirst);
							} else {
								nFrameData.pU8Data = null;
							}
						}
					}
				}

				if (nFrameData.u32KeyFlags == 1 && mFrameIdxList.size() > 0) {
					if (PlayCurIFrameId >= MaxIFrameId) {
						LogUtils.e(true, "break444");
						break;
					}
				}

				if (mVideoFile.IsReadOver()) {
					LogUtils.e(true, "break555");
					break;
				}

				if (IFrameFirst == 0 && nFrameData.u32KeyFlags == 0) {
					IFrameFirst = 1;
				}
			}
		} catch (Exception e) {
			LogUtils.e(true, "break6666");
			e.printStackTrace();
			mIsRunning = false;
			LogUtils.e(true, "Decoder error" + e.getMessage());
		} finally {
			long nTime = System.currentTimeMillis();
			// Waits until the consumer drains the queue, exits or playback is stopped, so buffered
			// frames are shown before teardown.
			while (!mIsDeoderStop && mIsRunning && mBufferWrap.GetCurrFrames() > 0) {
				Thread.yield();
			}
			// PlayOver is reported only for a natural end, not after a stop or a download error.
			if (mIsRunning && mDecoder != null && mVideoFile.mIsDownError == false) {
				mDecoder.PlayOver();
			}
			StopDecoder();
			LogUtils.e(true, "Decoder Over");
			LogUtils.e(true, "Decoder Over");
			LogUtils.e(true, "Decoder Over");
		}
	}

	/**
	 * Queues the payload on the audio player; the result is 0 in every case.
	 */
	public int AudioPlayer(ASF_FRAME_S aFrameData, boolean aIsFirst) {
		int ret = 0;
		mAudioPlayer.AddDataPacket(aFrameData.pU8Data);
		return ret;
	}

	public void DropFrames() {
	}

	/**
	 * Starts the consumer thread. Each pass takes a frame from mBufferWrap, waits to match its PTS
	 * gap against wall-clock time, decrypts it if flagged, and passes it to the decoder.
	 */
	public void DecodeThread() {
		mDecodeThread = new Thread() {
			public void run() {
				super.run();
				long nTime1, nTime2;
				long nLastStartPts = 0;
				long nLastFrameStartPts = 0;
				long nNextFrameStartPts = 0;
				long nThisTurnDelayTime = 0;
				mIsDeoderStop = false;

				while (true) {
					if (!mIsPause) {
						if (mBufferWrap == null) {
							break;
						}
						// PTS is in microseconds: elapsed wall milliseconds times 1000 added to
						// the last PTS gives the PTS expected now.
						if (nLastFrameStartPts == 0) {
							nNextFrameStartPts = 0;
						} else {

							nTime2 = System.currentTimeMillis() - nLastStartPts;

							nNextFrameStartPts = nLastFrameStartPts
									+ (nTime2 * 1000);
						}

						BufferWrap.DataBuffer nBuffer = mBufferWrap
								.getBufferData(nNextFrameStartPts);
						// A null buffer ends the consumer, e.g. once mBufferWrap has been stopped.
						if (nBuffer == null) {
							break;
						}
						// Frames less than a second ahead of the expected PTS, and those behind
						// it, are paced by their exact gap.
						if (nBuffer.mPTS - nNextFrameStartPts < 1000000) {
							nTime1 = (nBuffer.mPTS - nLastFrameStartPts) / 1000;
							nTime2 = System.currentTimeMillis() - nLastStartPts;
							nThisTurnDelayTime = nTime1 - nTime2;

							// Last PTS 1,000,000 and new PTS 1,040,000 give 40 ms; with 15 ms
							// already elapsed it sleeps 25 ms. Delays of 3 ms or less, or 1000 ms
							// or more, are not slept.
							if (nThisTurnDelayTime > 3
									&& nThisTurnDelayTime < 1000) {
								try {
									Thread.sleep(nThisTurnDelayTime);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}

							nLastStartPts = System.currentTimeMillis();
							nLastFrameStartPts = nBuffer.mPTS;
						} else if (nBuffer.mPTS - nNextFrameStartPts < 1000000 * 8
								&& nBuffer.mPTS - nNextFrameStartPts >= 1000000 * 12) {
							nLastStartPts = System.currentTimeMillis();
							nLastFrameStartPts = nBuffer.mPTS;
						} else {

							// Frames a second or more ahead sleep a quarter of the remaining gap,
							// capped below 3000 ms, so a large PTS jump does not stall playback.
							nTime1 = (nBuffer.mPTS - nLastFrameStartPts) / 1000;
							nTime2 = System.currentTimeMillis() - nLastStartPts;
							nThisTurnDelayTime = (nTime1 - nTime2) / 4;
							if (nThisTurnDelayTime > 3
									&& nThisTurnDelayTime < 3000) {
								try {
									Thread.sleep(nThisTurnDelayTime);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}

							nLastStartPts = System.currentTimeMillis();
							nLastFrameStartPts = nBuffer.mPTS;

						}

						if (mDecoder != null) {
							mDecoder.SetPlayTime(nBuffer.mTime, 0);
							// 解密
							
							   if (!TextUtils.isEmpty(mAesKey)
							            && ((nBuffer.alarmInfo >> 14) & 1) != 0
							            && !isVideo(nBuffer.mBuffer,0) && nBuffer.mFrameType == BufferWrap.DataBuffer.IFrame){
							                int nCryptLen = Math.min(256, nBuffer.mBuffer.length);
							                byte[] inputBuf = new byte[1024];
							                System.arraycopy(nBuffer.mBuffer, 0, inputBuf, 0, nCryptLen);
							                byte[] outputBuf = new byte[1024];
							                P2PClient.CryptData(mAesKey, inputBuf, 256, outputBuf);
							                System.arraycopy(outputBuf, 0, nBuffer.mBuffer, 0, nCryptLen);
							            }
							
							
							mDecoder.decodeData(nBuffer.mBuffer,
									nBuffer.mBuffer.length, 0,
									nBuffer.mFrameType == BufferWrap.DataBuffer.IFrame);
						}
					} else {
						Thread.yield();
					}

					if (mIsPause) {
						Thread.yield();
					}
					// Leaves the loop on a stop request, a released decoder or an interrupt from
					// StopDecoder.
					if (mIsRunning && mDecoder != null
							&& !Thread.currentThread().isInterrupted()) {

					} else {
						break;
					}
				}
				// Signals StartDecode's final wait and stops the buffer.
				mIsDeoderStop = true;
				mBufferWrap.Stop();
			}
		};

		mDecodeThread.start();
	}

	/**
	 * Queues one video frame with its play time, percent, PTS and alarm info. The first frame and
	 * the first after a jump reset the timing baseline used by Sync.
	 */
	public int VideoPlayer(ASF_FRAME_S aFrameData, boolean aIsFirst) {
		int ret = 0;

		if (aIsFirst) {
			LogUtils.e(true, "First Decode>>>");
			mStartPts = aFrameData.u64Pts;
			mLastStartPts = System.currentTimeMillis();
			mLastFrameStartPts = aFrameData.u64Pts;
			LogUtils.d(true, "First");
		} else {
			if (mIsJumpPlay) {
				mIsJumpPlay = false;
				mLastStartPts = System.currentTimeMillis();
				mLastFrameStartPts = aFrameData.u64Pts;
				LogUtils.d(true, "mIsJumpPlay");
			}
		}

		// Returning -1 makes StartDecode leave its loop; the frame is still queued.
		if (!mIsRunning) {
			// stop now
			ret = -1;
			LogUtils.e(true, "break222");
		}

		if (mBufferWrap != null) {
			mBufferWrap.setBufferData(aFrameData.pU8Data, aFrameData.mFrameType,
					mCurrPlayTime, mVideoFile.GetCurrPlayPercent(), aFrameData.u64Pts, aFrameData.alarmInfo);
		}

		return ret;
	}

	/**
	 * Synchronized teardown: the buffer is stopped first so a consumer waiting in getBufferData
	 * can return, then the thread is interrupted and joined for at most three seconds before the
	 * decoder and audio player are released.
	 */
	public synchronized void StopDecoder() {
		LogUtils.e(true, "StopDecoder");
		if (mBufferWrap != null) {
			mBufferWrap.Stop();
		}
		if (mDecodeThread != null) {
			try {
				mDecodeThread.interrupt();
				if(mDecodeThread !=null)
					mDecodeThread.join( 3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mDecodeThread = null;
		}

		// After this, GetCurrBmp and the size getters return null or 0, and stop() ends its wait.
		if (mDecoder != null) {
            mDecoder.stopDecoder();
			mDecoder.releaseDecoder();
			mDecoder.clear();
			mDecoder = null;
		}
		if (mAudioPlayer != null) {
			mAudioPlayer.stop();
			mAudioPlayer = null;
		}
	}

	/**
	 * Returns how many ms to wait before showing a frame: the PTS gap minus wall time elapsed,
	 * then moves the baseline. A 40,000 gap with 15 ms elapsed returns 25.
	 */
	public long Sync(long aCurrFrameTs) {

		long nTime1 = (aCurrFrameTs - mLastFrameStartPts) / 1000;

		long nTime2 = System.currentTimeMillis() - mLastStartPts;

		mLastStartPts = System.currentTimeMillis();
		mLastFrameStartPts = aCurrFrameTs;
		return nTime1 - nTime2;
	}

	/**
	 * Both the producer and consumer loops poll mIsPause and yield while it is set.
	 */
	public void OnPuase() {
		mIsPause = true;
	}

	public void OnResume() {
		mIsPause = false;
	}

	public void setVoice(boolean aIsPlay) {

	}
}
