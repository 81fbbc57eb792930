/*
 * Plays a device's live stream that arrives through P2PManager, either directly (P2P) or through a
 * relay. The manager calls OnFrameData and OnStatusReport on this object. decode splits each
 * packet into audio, which goes to the audio player, and video, which goes into a BufferWrap
 * queue; the "zsp decoder" thread drains that queue and paces frames by their PTS. While
 * recording, packets are also written to a file. Status reports drive mTimeOutHandler, which
 * closes the transfer after failures and re-requests video after closure. The shared mIsstop flag
 * gates all of these paths, and the usual order is requestVideo, initVideoDecoder, then Stop.
 */
package com.evdavel.zsight.videodata;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceView;

import com.evdavel.P2PClientEvents;
import com.evdavel.zsight.ZsightApp;
import com.evdavel.zsight.net.client.P2PManager;
import com.evdavel.zsight.net.data.DeviceInfo;
import com.evdavel.zsight.net.data.MediaHeader;
import com.evdavel.zsight.ui.fragment.LiveVideoFragment;
import com.evdavel.zsight.ui.view.TalkButton;
import com.evdavel.zsight.utils.LogUtils;

import java.util.Random;

/**
 * P2P播放器实现类
 * @see Player
 * 扩展：通过实现{@link P2PClientEvents}接口实现对P2P状态的监听
 */
public class P2PPlayerImpl extends Player implements P2PClientEvents {

    /**
     * Shared manager obtained in the constructor; registering this object as its event sink routes
     * frames and status reports here, and Stop(false) and clear() unregister it.
     */
    private P2PManager mP2PManager;
    /**
     * Created with the no-argument Handler constructor, so it runs on the Looper of the thread
     * that builds this player; that thread must have a Looper.
     */
    public Handler mTimeOutHandler;
    /**
     * Queue of 100 entries between decode, which fills it, and the decoder thread, which empties
     * it.
     */
    public BufferWrap mBufferWrap;
    private Context mContext;
    /**
     * Set by a successful requestVideo and by status reports; it picks the mode for MSGRECON
     * reconnects, the openSound path and the connect type that is broadcast.
     */
    private boolean isUDT = false; //P2P模式播放还是转发模式，true表示P2P模式播放
    /**
     * Set only in the CLOSESTREAM branch of mTimeOutHandler.
     */
    public boolean mIsClosing = false;
    public boolean mIsHaveRequesting = false;
    /**
     * Master stop flag: set after a failed request or stream switch, and by stopThread, clear and
     * dealOffLine. It ends the decoder thread, blocks decode and suppresses every handler action.
     */
    public boolean mIsstop = false;
    /**
     * Becomes true when a P2P failure reports "Device Not Available"; status 20000 then reports
     * offline instead of reconnecting. Nothing in this class resets it.
     */
    private boolean p2pDeviceOffline;

    /**
     * Message codes handled by mTimeOutHandler; dealOffLine(true) also passes CLOSESTREAM to the
     * base sendMessage.
     */
    public static final int CLOSESTREAM = 5;
    public static final int MSGRECON = 4;
    public static final int MSGOFFLINE = 9;
    public static final int ENABLESOUND = 6;
	public static final int ENABLETALK = 8;
    private EvdavelVideoFile mRecordFile;
    /**
     * Copy of the latest whole I-frame packet (32-byte header plus payload), refreshed only while
     * not recording, so a new recording can begin with a keyframe.
     */
    private byte[] mIFrameMedia;
    private int mIFrameMediaLen;

    // 构造方法
    public P2PPlayerImpl(Context context, DeviceInfo deviceInfo, Handler playHandler) {
        super(deviceInfo, playHandler);
        mContext = context;
        mP2PManager = P2PManager.getInstance(mContext);
        mP2PManager.setEvents(this);
        mBufferWrap = new BufferWrap(100);
        mIsstop = false;
        mTimeOutHandler = new Handler() {
            @Override
            public void handleMessage(Message m) {
                super.handleMessage(m);
                // Reconnect re-issues the request with the parameters the base requestVideo stored
                // and the last known mode.
                if (m.what == MSGRECON) {
                    if (!mIsstop) {
                        LogUtils.e(true, "requestVideo isUDT=" + isUDT);
                        LogUtils.d(true, "Zsight.Print", "重连" + (isUDT ? "P2P" : "中转"));
                        requestVideo(mCmd, mSurfaceView, mVideoWidth, mVideoHeight, isUDT);
                    }
                } else if (m.what == CLOSESTREAM) {
                    if (mP2PManager != null && !mIsstop) {
                        //断开视频连接
                        mIsClosing = true;
                        mP2PManager.closeTransfer();
                    }
                } else if (m.what == ENABLESOUND) {
					if (ZsightApp.mIsOpenLiveTalk && mDeviceInfo.SupportAudioTalk) {
						mTimeOutHandler.sendEmptyMessageDelayed(ENABLETALK, getRandom());
					}
					if (!mIsstop && mDeviceInfo.SupportAudioTalk) {
						mP2PManager.enableSound(ZsightApp.mIsOpenLiveAudio);
					}
                } else if (m.what == ENABLETALK) {
					// The global talk flag is cleared before talk is enabled, so a later
					// ENABLESOUND does not re-enable it.
					if (!mIsstop) {
						ZsightApp.mIsOpenLiveTalk = false;
						mP2PManager.enableTalk(true);
					}
				}
            }
        };
    }

	public Random mRandom = new Random();
	/**
	 * Reseeds from the current time on each call and returns a delay from 100 to 299 ms, used for
	 * every delayed handler message.
	 */
	public int getRandom() {
		mRandom.setSeed(System.currentTimeMillis());
		return mRandom.nextInt(200) + 100;
	}

    //初始化解码器
    @Override
    public void initVideoDecoder() {
        // Clears the stop flag and restarts the buffer before starting the thread, so the thread
        // does not exit at once; then sleeps 200 ms on the caller's thread.
        LogUtils.e(true, "initVideoDecoder");
        super.initVideoDecoder();
        try {
            mIsstop = false;
            if (mBufferWrap != null) {
                mBufferWrap.ReStart();
            }
            startThread();

            Thread.sleep(200);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Non-null while the decoder thread is alive; Stop polls it to wait for the thread to finish.
     */
    private volatile Thread runner;

    public void startThread() {
        // A call while a thread is already running does nothing, so only one consumer drains
        // mBufferWrap.
        if (runner == null) {
            runner = new Thread("zsp decoder") {

                // Stays true until an I-frame has been decoded and shown; until then non-I frames
                // are dropped.
                boolean first = true;
                boolean nfirstFrame = true;

                @Override
                public void run() {
                    super.run();
                    try {
                        LogUtils.e(true, "P2P decoder");
                        // Wall-clock time and stream PTS of the last pacing point, compared on
                        // each frame.
                        long nLastStartPts = 0;
                        long nLastFrameStartPts = 0;
                        do {
                            if (mBufferWrap == null) {
                                LogUtils.e(true, "mBufferWrap==null over");
                                break;
                            }
                            BufferWrap.DataBuffer nBuffer = mBufferWrap.getBufferData();
                            if (mIsstop) {
                                break;
                            }
                            // A null entry from the buffer ends the thread.
                            if (nBuffer == null) {
                                LogUtils.e(true, "DataBuffer==null over");
                                break;
                            }
                            // Decoded frames are shown only while the device is marked online.
                            mDecoder.mCanShow = mDeviceInfo.isOnline;
                            if (nfirstFrame) {
                                nfirstFrame = false;
                                LogUtils.d(true, "Zsight.Print", "第一帧帧类型：nBuffer.mFrameType=" + nBuffer.mFrameType);
                            }
                            // Pacing: wait = (PTS gap / 1000 − elapsed ms) × 100 / speed. For
                            // example, a PTS gap of 66000 with 20 ms elapsed at speed 100 gives 46
                            // ms, and at speed 200 gives 23 ms. Waits of 3 ms or less, or 1000 ms
                            // or more, are skipped, and a speed of -1 turns pacing off.
                            if (!nBuffer.mIsDropFrame && mDeviceInfo.isOnline) {
                                int nSpeed = mBufferWrap.GetDecoderSpeed();
                                if (nSpeed != -1) {
                                    long nV1 = (nBuffer.mPTS - nLastFrameStartPts) / 1000;
                                    long nV2 = System.currentTimeMillis() - nLastStartPts;
                                    nLastStartPts = System.currentTimeMillis();
                                    nLastFrameStartPts = nBuffer.mPTS;
                                    long nWaitTime = (nV1 - nV2) * 100 / nSpeed;
                                    if (nWaitTime > 3 && nWaitTime < 1000) {
                                        try {
                                            Thread.sleep(nWaitTime);
                                        } catch (InterruptedException e) {
                                            if (e != null) {
                                                e.printStackTrace();
                                            }
                                            break;
                                        }
                                        nLastStartPts = System.currentTimeMillis();
                                        nLastFrameStartPts = nBuffer.mPTS;
                                    }
                                    if (mIsstop) {
                                        break;
                                    }
                                }
                            } else {
                                // Dropped frames, or frames while offline, only move the pacing
                                // point, so the next wait is measured from here.
                                nLastStartPts = System.currentTimeMillis();
                                nLastFrameStartPts = nBuffer.mPTS;
                            }

                            mDecoder.SetPlayTime(nBuffer.mTime, 0);
                            // 播放第一帧需从I帧开始播放
                            if (first) {
                                // Frame type 0 is fed to the decoder; if it could not be shown
                                // because the device is offline, later I-frames keep being tried.
                                if (nBuffer.mFrameType == 0) {
                                    mDecoder.decodeData(nBuffer.mBuffer,
                                            nBuffer.mBuffer.length, 0, nBuffer.mFrameType == 0);
                                    if (mDecoder.mCanShow) {
                                        LogUtils.d(true, "Zsight.Print", "第一帧显示时间：");
                                        LogUtils.d(true, "Zsight.Print", "-------------本次连接过程结束-------------end");
                                        first = false;
                                    }
                                }
                            } else {
                                mDecoder.decodeData(nBuffer.mBuffer, nBuffer.mBuffer.length, 0, nBuffer.mFrameType == 0);
                            }
                        } while (!mIsstop && !Thread.currentThread().isInterrupted());
                        LogUtils.e(true, "over mIsstop=" + mIsstop);
                        // runner is cleared both here and in finally, so Stop's wait loop sees the
                        // exit even after an exception.
                        runner = null;
                        LogUtils.e(true, "runner = null");
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    } finally {
                        runner = null;
                    }
                }
            };
            runner.start();
        }
    }


    /**
     * 停止子线程
     */
    public void stopThread() {
        LogUtils.e(true, "stopThread");
        // The flag is set before the interrupt and before BufferWrap.Stop, so the woken thread
        // finds mIsstop true and leaves.
        mIsstop = true;
        if (runner != null) {
            runner.interrupt();
        }
        if (mBufferWrap != null) {
            mBufferWrap.Stop();
        }
    }

    /**
     * 请求视频
     *
     * @param width            SurfaceView的宽度
     * @param height           SurfaceView的高度
     * @param aIsP2P           当前播放转发还是P2P状态
     */
    @Override
    public void requestVideo(int cmd, SurfaceView surfaceView, int width, int height, boolean aIsP2P)
    {
        LogUtils.e(true, "-------------------------------");
        //连接
        if (aIsP2P) {
            LogUtils.d(true, "Zsight.Print", "P2P地址连接开始时间：");
        } else {
            LogUtils.d(true, "Zsight.Print", "中转地址连接开始时间：");
        }
        // The base call stores cmd, surface and size, which MSGRECON reuses when it reconnects.
        super.requestVideo(cmd, surfaceView, width, height, aIsP2P);
        // When no AES decoding is needed, the device key is blanked before it is sent with the
        // request.
        if (!mIsNeedAesDecode) {
            mDeviceInfo.aes_key = "";
        }

        // A false result from the manager sets the stop flag and reports offline through
        // dealOffLine(false), which passes -1 to the base sendMessage; the mode is recorded only
        // on success.
        mIsstop = !mP2PManager.request(mDeviceInfo.deviceID, mDeviceInfo.which, getMediaType(cmd), aIsP2P, mDeviceInfo.aes_key);
        LogUtils.v(true, "Zsight.Print", "mIsstop=" + mIsstop);
        if (mIsstop) {
            dealOffLine(false);
        }
        else
        {
            isUDT=aIsP2P;
        }
    }


    @Override
    public void Switch(SurfaceView surfaceView, int cmd, boolean aIsOpenAudio, int width, int height, int aWhich) {
        super.Switch(surfaceView, cmd, aIsOpenAudio, width, height, aWhich);

        // A false result from changeStreamType sets the stop flag.
        mIsstop = ! mP2PManager.changeStreamType(getMediaType(cmd), mDeviceInfo.which, 1);

        LogUtils.e(true, "changeStreamType=====>isStop=" + mIsstop);
    }

    /**
     * 停止视频播放
     *
     * @param changeStream true表示切换码流，false表示切换画面或者完全退出
     */
    @Override
    public void Stop(boolean changeStream) {
        // The decoder and thread stop first. For a full stop the transfer is closed, 200 ms pass,
        // and the event sink is removed; a stream change keeps both. The method then yields for up
        // to 2000 ms until the decoder thread has cleared runner, before the base Stop runs.
        if (mDecoder != null) {
            mDecoder.stopDecoder();
        }
        stopThread();
        if (!changeStream) {
            mP2PManager.closeTransfer();
            try {
                Thread.sleep(200);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mP2PManager.setEvents(null);
        }
        long nLastTime = System.currentTimeMillis();
        while (true) {
            if ((System.currentTimeMillis() - nLastTime) > 2000) {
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

    @Override
    public void clear() {
        super.clear();
        // Unregisters events and sets the stop flag, so later callbacks and handler messages do
        // nothing.
        mP2PManager.setEvents(null);
        mIsstop = true;
    }

    // 根据播放码流的类型获取到对应的类型值
    private int getMediaType(int cmd) {
        // 20480 maps to the 720P type, -28670 to the VGA type, and any other value to QVGA.
        switch (cmd) {
            case 20480:
                return P2P_MEDIA_TYPE_720P;
            case -28670:
                return P2P_MEDIA_TYPE_VGA;
            default:
                return P2P_MEDIA_TYPE_QVGA;
        }
    }

    /**
     * 解码数据
     */
    @Override
    public synchronized void decode(int iDataType, byte[] inBuffer, int iCount) {
        // 出错时停止播放
        boolean nClear = false;
        // Audio packets carry a 16-byte header and video packets a 32-byte one; the payload length
        // comes from m_nVFrameLen. Any exception stops playback through the base Stop(false) in
        // finally.
        try {
            super.decode(iDataType,inBuffer,iCount);
            MediaHeader nHeader = new MediaHeader();
            nHeader.parseHeader(inBuffer, iCount);
            if (nHeader.isAudio()) {
                if (nHeader.m_nVFrameLen > 0 && mAudioPlayer != null) {
                    int nLen = nHeader.m_nVFrameLen;
                    // The payload is clamped to the bytes present; for example, a 1000-byte buffer
                    // claiming 1000 bytes of audio keeps 984.
                    if (inBuffer.length - 16 < nHeader.m_nVFrameLen) {
                        LogUtils.e(true, "***********Incomplete frames************");
                        nLen = inBuffer.length - 16;
                    }
                    // The field is read once, so this write uses one file even if StopRecord
                    // clears the field meanwhile.
                    EvdavelVideoFile nRecordFile = mRecordFile;
                    if (nRecordFile != null) {
                        nRecordFile.WriteToBuffer(inBuffer, 0, nLen + 16);
                        // Rounds the payload up to a multiple of 8 and writes zero bytes as
                        // padding; a 13-byte payload gets 3 bytes. Both header sizes are multiples
                        // of 8, so each record stays 8-byte aligned.
                        int nTotalLen = (nLen + 7) & (~ 7);
                        if (nTotalLen - nLen > 0) {
                            byte[] nFreeData = new byte[nTotalLen - nLen];
                            nRecordFile.WriteToBuffer(nFreeData, 0, nFreeData.length);
                        }
                    }

                    // Audio is played only when live audio is on and no talk is in progress,
                    // copied from just past the 16-byte header.
                    if (ZsightApp.mIsOpenLiveAudio && !TalkButton.isRealTalking) {
                        byte[] nAudioData = new byte[nLen];
                        System.arraycopy(inBuffer, 16, nAudioData, 0, nLen);
                        if (mAudioPlayer != null) {
                            mAudioPlayer.AddDataPacket(nAudioData);
                        }
                    }
                }
            } else if (nHeader.isVideo()) {

                if (nHeader.m_nVFrameLen > 0 && mDecoder != null) {
                    int nLen = nHeader.m_nVFrameLen;
                    if (inBuffer.length - 32 < nHeader.m_nVFrameLen) {
                        LogUtils.e(true, "***********Incomplete frames************");
                        nLen = inBuffer.length - 32;
                    }

                    // Seconds since midnight; 13:05:09 gives 47109.
                    int nTime = nHeader.m_u8Hour * 3600 + nHeader.m_u8Minute * 60 + nHeader.m_u8Sec;
                    EvdavelVideoFile nRecordFile = mRecordFile;
                    if (nRecordFile != null) {
                        // Locks the file and checks it is still the current one, because
                        // StopRecord closes and clears it under the same lock.
                        synchronized (nRecordFile) {
                            if (nRecordFile == mRecordFile) {
                                nRecordFile.WriteToBuffer(inBuffer, 0, nLen + 32);
                                int nTotalLen = (nLen + 7) & (~ 7);
                                if (nTotalLen - nLen > 0) {
                                    byte[] nFreeData = new byte[nTotalLen - nLen];
                                    nRecordFile.WriteToBuffer(nFreeData, 0, nFreeData.length);
                                }
                                nRecordFile.setRecordTime(nTime);
                            }
                        }
                    }
                    // The whole I-frame packet is cached only while not recording; StartRecord
                    // writes it first.
                    if (nHeader.m_nVHeaderFlag == I_FRAME_FLAG && mRecordFile == null) {
                        mIFrameMedia = inBuffer.clone();
                        mIFrameMediaLen = nLen + 32;
                    }
                    byte[] nVideoData = new byte[nLen];
                    System.arraycopy(inBuffer, 32, nVideoData, 0, nLen);
                    // The payload is queued with its frame type, time, PTS and alarm info for the
                    // decoder thread.
                    if (mDecoder != null && mBufferWrap != null) {
                        mBufferWrap.setBufferData(nVideoData, nHeader.getVideoFrameType(), nTime, 0, nHeader.m_lVPts, nHeader.m_nAlarmInfo);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            nClear = true;
        } finally {
            if (nClear) {
                super.Stop(false);
            }
        }
    }

    @Override
    public void StartRecord(String aSaveFile) {
        // Writes the cached I-frame with the same 8-byte padding as decode, then drops the cache;
        // decode fills it again only after recording stops.
        mRecordFile = new EvdavelVideoFile(aSaveFile, mHandler);
        if (mRecordFile != null && mIFrameMedia != null) {
            synchronized (mIFrameMedia) {
                mRecordFile.WriteToBuffer(mIFrameMedia, 0, mIFrameMediaLen);
                // The cached length includes the 32-byte header, so the padding is computed from
                // the payload alone.
                int nLen = mIFrameMediaLen - 32;
                int nTotalLen = (nLen + 7) & (~ 7);
                if (nTotalLen - nLen > 0) {
                    byte[] nFreeData = new byte[nTotalLen - nLen];
                    mRecordFile.WriteToBuffer(nFreeData, 0, nFreeData.length);
                }
                mIFrameMedia = null;
            }
        }
    }

    @Override
    public int StopRecord() {
        // Returns the file's recorded time, or 0 when not recording; the lock matches the one
        // decode takes for video writes.
        int nRecordTime = 0;
        if (mRecordFile != null) {
            synchronized (mRecordFile) {
                nRecordTime = mRecordFile.StopRecord();
                mRecordFile.Close();
                mRecordFile = null;
            }
        }
        return nRecordTime;
    }

    @Override
    public boolean openSound(boolean enable) {
        boolean nresult;
        // In P2P mode the manager switches the sound; in relay mode only the global flag changes,
        // which decode checks before playing audio, and the result is always true.
        if (isUDT) {
            nresult = mP2PManager.enableSound(enable);
        } else {
            ZsightApp.mIsOpenLiveAudio = enable;
            nresult = true;
        }
        return nresult;
    }


    /**
     * P2P帧数据回调
     */
    @Override
    public void OnFrameData(int iDataType, byte[] recvBuf, int dataLen) {
        // The base decode and the byte counter run for every frame, even when stopped; this
        // class's decode runs only while playback is active.
        super.decode(iDataType, recvBuf, dataLen);
        ZsightApp.TotalRxBytes = ZsightApp.TotalRxBytes + dataLen;
        if (!mIsstop) {
            decode(iDataType, recvBuf, dataLen);
        }
    }

    /**
     * P2P播放状态通知
     */
    @Override
    public void OnStatusReport(int iType, int iStatus, String Text) {
        LogUtils.e(true, "Zsight.Print", " iType = " + iType + " iStatus = " + iStatus + " Text = " + Text);
        // Only type 1 reports act; type 0 is just logged.
        switch (iType) {
            case 0:
                switch (iStatus)
                {
                    case 1: //心跳超时
                        LogUtils.d(true, "Zsight.Print", "心跳超时：");
                        break;
                }
                break;
            case 1:
                switch (iStatus)
                {
                    case 100: //P2P连接成功
                        // Most branches first call requestVideoOver on the manager; success codes
                        // report 5000 (P2P) or 5001 (relay) to the base sendMessage unless stopped
                        // or the manager is closing.
                        mP2PManager.requestVideoOver();
                        if (!mIsstop && !mP2PManager.mIsClose) {
                            sendMessage(5000);
                            LogUtils.d(true, "Zsight.Print", "P2P地址连接结束时间：");
                            LogUtils.d(true, "Zsight.Print", "P2P连接库返回成功：");
                            isUDT = true;
                        }
                        break;
                    case 101: //P2P连接失败
                        mP2PManager.requestVideoOver();
                        LogUtils.d(true, "Zsight.Print", "P2P地址连接失败时间：");
                        isUDT = false;
                        // On failure, the device is flagged offline when the text matches. A
                        // CLOSESTREAM is scheduled after a random delay unless one is already
                        // pending, so repeated failures close the stream once.
                        if (Text != null && !"".equals(Text)) {
                            if (Text.equals("Device Not Available")) {
                                p2pDeviceOffline = true;
                            }
                        }
                        if (!mIsstop) {
                            if (!mTimeOutHandler.hasMessages(CLOSESTREAM)) {
                                mTimeOutHandler.sendEmptyMessageDelayed(CLOSESTREAM, getRandom());
                            } else {
                                LogUtils.e(true, "CLOSESTREAM is exist!");
                            }
                        }
                        break;
                    case 103:
                        mP2PManager.requestVideoOver();
                        isUDT = true;
                        if (!mIsstop) {
                            if (!mTimeOutHandler.hasMessages(CLOSESTREAM)) {
                                mTimeOutHandler.sendEmptyMessageDelayed(CLOSESTREAM, getRandom());
                            } else {
                                LogUtils.e(true, "CLOSESTREAM is exist!");
                            }
                        }
                        break;
                    case 102:
                    case 202:
                        mP2PManager.requestVideoOver();
                        LogUtils.v(true, "Zsight.Print", "status=" + iStatus);
                        break;
                    case 204: //中转发数据失败
                        mP2PManager.requestVideoOver();
                        LogUtils.d(true, "Zsight.Print", "中转发数据失败：");
                        isUDT = false;
                        if (!mIsstop) {
                            if (!mTimeOutHandler.hasMessages(CLOSESTREAM)) {
                                mTimeOutHandler.sendEmptyMessageDelayed(CLOSESTREAM, getRandom());
                            } else {
                                LogUtils.e(true, "CLOSESTREAM is exist!");
                            }
                        }
                        break;

                    case 203: //中转收数据失败
                        mP2PManager.requestVideoOver();
                        LogUtils.d(true, "Zsight.Print", "中转收数据失败：");
                        isUDT = false;
                        if (!mIsstop) {
                            if (!mTimeOutHandler.hasMessages(CLOSESTREAM)) {
                                mTimeOutHandler.sendEmptyMessageDelayed(CLOSESTREAM, getRandom());
                            } else {
                                LogUtils.e(true, "CLOSESTREAM is exist!");
                            }
                        }
                        break;

                    // Same as 103, but without the log when a close is already pending.
                    case 104:
                        mP2PManager.requestVideoOver();
                        isUDT = true;
                        if (!mIsstop) {
                            if (!mTimeOutHandler.hasMessages(CLOSESTREAM)) {
                                mTimeOutHandler.sendEmptyMessageDelayed(CLOSESTREAM, getRandom());
                            }
                        }
                        break;
                    case 603:
                        mP2PManager.requestVideoOver();
                        if (!mIsstop) {
                            if (!mTimeOutHandler.hasMessages(CLOSESTREAM)) {
                                mTimeOutHandler.sendEmptyMessageDelayed(CLOSESTREAM, getRandom());
                            } else {
                                LogUtils.e(true, "CLOSESTREAM is exist!");
                            }
                        }
                        break;
                    case 200: //中转连接建立
                        LogUtils.d(true, "Zsight.Print", "中转连接库返回成功：");
                        mP2PManager.requestVideoOver();
                        if (!mIsstop && !mP2PManager.mIsClose) {
                            isUDT = false;
                            LogUtils.d(true, "Zsight.Print", "中转连接建立时间：");
                            sendMessage(5001);
                            LogUtils.e(true, "stStream ssConnect==================");
                        }
                        break;
                    case 201: //中转连接失败
                    {
                        mP2PManager.requestVideoOver();
                        Log.v("zsight-log", "中转地址连接失败时间：");
                        // A relay connection failure reports offline with -1 and sets the stop
                        // flag.
                        dealOffLine(false);
                        break;
                    }
                    case 400:
                    case 401:
                    case 402:
                    case 502:
                    case 600:
                    case 601:
                        break;
                    case 500:
                        sendMessage(5008);
                        break;
                    case 501:
                        // Flips the global audio flag, then reports the change to the base class.
                        ZsightApp.mIsOpenLiveAudio = !ZsightApp.mIsOpenLiveAudio;
                        sendMessage(5002);
                        break;
                    case 503:
                        ZsightApp.mIsOpenLiveAudio = !ZsightApp.mIsOpenLiveAudio;
                        sendMessage(5003);
                        break;
                    case 504: //打开对讲成功
                        LogUtils.e(true, "ssOpenTalkSucc========================");
                        // Talk results are passed on only when LiveVideoFragment.talkstatus is 2.
                        if (LiveVideoFragment.talkstatus == 2) {
                            sendMessage(5007);
                        }
                        break;
                    case 505:
                        if (LiveVideoFragment.talkstatus == 2) {
                            sendMessage(5004);
                        }
                        break;
                    case 506: //关闭对讲成功
                        LogUtils.e(true, "ssCloseTalkSucc========================");
                        if (LiveVideoFragment.talkstatus == 2) {
                            sendMessage(5009);
                        }
                        break;
                    case 507:
                        if (LiveVideoFragment.talkstatus == 2) {
                            sendMessage(5005);
                        }
                        break;

                    case 10000: //登录
                        // Login while online and not stopped: ENABLESOUND is scheduled, connect
                        // type 0 (P2P) or 1 (relay) is broadcast, and status 0 is reported. Login
                        // while offline reports -1.
                        if (mDeviceInfo.isOnline) {
                            if (!mIsstop) {
                                mTimeOutHandler.sendEmptyMessageDelayed(ENABLESOUND, getRandom());
                                if (isUDT) {
                                    sendChangeBroadcast(0);
                                } else {
                                    sendChangeBroadcast(1);
                                }
                                callBackLoginStatus(true, 0);
                            }
                        } else {
                            LogUtils.d(true, "Zsight.Print", "开始登录：");
                            callBackLoginStatus(false, -1);
                        }
                        break;


                    case 20000: //连接已关闭
                        LogUtils.d(true, "Zsight.Print", "ssClosed：");
                        mP2PManager.requestVideoOver();
                        // A closed connection triggers a reconnect after a random delay unless one
                        // is pending; a device flagged offline reports -2 and stops instead.
                        if (!p2pDeviceOffline) {
                            if ((!mIsstop) && (!mTimeOutHandler.hasMessages(MSGRECON))) {
                                mTimeOutHandler.sendEmptyMessageDelayed(MSGRECON, getRandom());
                            }
                        } else {
                            dealOffLine();
                        }
                        break;
                    default:
                        LogUtils.d(true, "Zsight.Print", "default：");
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * 通过广播向UI发送登录状态
     */
    private void callBackLoginStatus(boolean login, int status) {
        // Stores the login state; on success it passes code 4 to the base sendMessage, which is
        // separate from mTimeOutHandler, then broadcasts the status.
        mDeviceInfo.isOnline = login;
        if (login) {
            sendMessage(MSGRECON);
        }
        sendBroadcast(status);
    }

    /**
     * 发送广播通知连接结果
     */
    private void sendBroadcast(int status) {
        if (mContext != null) {
            // The status goes in the "p2p_status" extra; nothing is sent when there is no context.
            Intent nIntent = new Intent("com.evdavel.zsight.p2p_status_receiver");
            nIntent.putExtra("p2p_status", status);
            mContext.sendBroadcast(nIntent);
        }
    }

    private void sendChangeBroadcast(int aConType) {
        if (mContext != null) {
            // Carries the connect type and the device ID, the ID under the "search_qr_id" key.
            Intent nIntent = new Intent("p2p_connect");
            nIntent.putExtra("connecttype", aConType);
            nIntent.putExtra("search_qr_id", mDeviceInfo.deviceID);
            mContext.sendBroadcast(nIntent);
        }
    }

    private void dealOffLine(boolean aIsTimeOut) {
        // CLOSESTREAM is sent for a timeout and -1 otherwise; in this class the method is only
        // called with false.
        if (aIsTimeOut) {
            sendMessage(CLOSESTREAM);
        } else {
            sendMessage(-1);
        }
        mIsstop = true;
    }

    private void dealOffLine() {
        // -2 marks the device-reported offline case, distinct from the -1 sent for a failed
        // connection.
        sendMessage(-2);
        mIsstop = true;
    }
}
