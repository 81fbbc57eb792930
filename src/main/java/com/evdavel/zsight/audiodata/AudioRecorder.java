/*
 * Captures microphone audio for two-way talk, encodes it to G.711 and sends it to a device. The
 * constructor starts two threads. The record thread reads PCM frames into a BufferWrap while
 * talking and waits on mLock while paused. The send thread takes each frame, encodes it, and sends
 * it through a NetEngine for ordinary network devices, NVRAudioManager for network device types 4,
 * 5 and 7, or P2PManager for P2P devices. startTalk, StopTalk and Release move the shared mStatus
 * between RUNNING, PAUSE and STOP, and startTalk and Release also unlock mLock so a waiting record
 * thread rechecks the status.
 */
package com.evdavel.zsight.audiodata;

import android.annotation.SuppressLint;
import android.media.AudioRecord;

import com.evdavel.zsight.ZsightApp;
import com.evdavel.zsight.decode.G711;
import com.evdavel.zsight.net.client.BaseClient;
import com.evdavel.zsight.net.client.INetListener;
import com.evdavel.zsight.net.client.NVRAudioManager;
import com.evdavel.zsight.net.client.NetEngine;
import com.evdavel.zsight.net.client.P2PManager;
import com.evdavel.zsight.net.data.AudioCoderParam;
import com.evdavel.zsight.net.data.DeviceInfo;
import com.evdavel.zsight.net.datapacket.AudioDataPacket;
import com.evdavel.zsight.net.datapacket.BaseDataPacket;
import com.evdavel.zsight.net.datapacket.CMDNvrTalkOnDataPacket;
import com.evdavel.zsight.net.datapacket.P2PAudioDataPacket;
import com.evdavel.zsight.ui.view.TalkButton;
import com.evdavel.zsight.utils.LogUtils;
import com.evdavel.zsight.utils.ObjectLock;
import com.evdavel.zsight.videodata.BufferWrap;

public class AudioRecorder {
    private static final int PACKET_COUNT = 1;
    public static final int PAUSE = 2;
    public static final int RUNNING = 1;
    public static final int STOP = 0;
    private int bufferSize;
    private AudioRecord mAudioRecord;
    public BufferWrap mBufferWrap;
    public DeviceInfo mDevice;
    /**
     * Frame length in samples: at least 160, raised by a larger framelen from the codec
     * parameters. record reads twice this many bytes per frame, since each 16-bit sample takes
     * two.
     */
    public int mFrameLen;
    public ObjectLock mLock;
    public NetEngine mNetEngine;
    /**
     * Read by both threads without locking; it stays PAUSE until startTalk, StopTalk sets it back
     * to PAUSE, and STOP from Release ends both loops.
     */
    public int mStatus = PAUSE;
    private int frequency = 8000;
    private int channelConfiguration = 2;
    private int audioEncoding = 2;
    /**
     * Lets StopTalk end a partial frame read in the record thread without waiting for the frame to
     * fill.
     */
    private boolean isRecord = false;
    private Thread mSendThread;
    public Thread mStartTalk;

    public AudioRecorder(DeviceInfo aDevice, AudioCoderParam aParams) {
        this.mFrameLen = 160;
        this.mStatus = PAUSE;
        this.mBufferWrap = new BufferWrap(100);
        this.mBufferWrap.ReStart();
        this.mDevice = aDevice;
        this.mLock = new ObjectLock();
        this.mStartTalk = null;
        this.mStartTalk = new Thread("record") {
            @Override
            public void run() {
                try {
                    AudioRecorder.this.record();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        this.mSendThread = new Thread("send sound") {
            @Override
            public void run() {
                try {
                    AudioRecorder.this.sendPacket();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // Only non-P2P devices get a NetEngine. Its onRunning sends the talk-on request for
        // mDevice.which, and handleRecData ignores incoming data by returning -1.
        if (!this.mDevice.isP2P) {
            this.mNetEngine = new NetEngine(new INetListener() {
                @Override
                public void onRunning(BaseClient client) {
                    if (AudioRecorder.this.mNetEngine != null) {
                        AudioDataPacket mAudioPacket = new AudioDataPacket();
                        mAudioPacket.talkOn(AudioRecorder.this.mDevice.which);
                        AudioRecorder.this.mNetEngine.sendData(mAudioPacket);
                    }
                }

                @Override
                public int handleRecData(BaseClient client, BaseDataPacket dataPacket) {
                    return -1;
                }
            });
        }
        if (aParams != null) {
            this.frequency = aParams.getFrequency();
            if (aParams.framelen >= this.mFrameLen) {
                this.mFrameLen = aParams.framelen;
            }
        }
        // The recorder is created before the threads start, so record sees either an initialized
        // AudioRecord or null.
        createAudioRecord();
        if (this.mSendThread != null) {
            this.mSendThread.start();
        }
        if (this.mStartTalk != null) {
            this.mStartTalk.start();
        }
    }

    @SuppressLint({"NewApi"})
    private void createAudioRecord() {
        try {
            // Minimum buffer size for mono 16-bit input; source 7 below is the voice-communication
            // source.
            this.bufferSize = AudioRecord.getMinBufferSize(this.frequency, 2, 2);
            if (this.mAudioRecord == null) {
                this.mAudioRecord = new AudioRecord(7, this.frequency, this.channelConfiguration, this.audioEncoding, this.bufferSize);
            }
            // If initialization fails, the recorder is released and set to null, so record skips
            // reading and no frames reach the queue.
            if (this.mAudioRecord.getState() != 1) {
                LogUtils.e(true, "AudioRecord Init Failed ");
                this.mAudioRecord.release();


                this.mAudioRecord = null;

            }
            LogUtils.d("audioRecord iniialized");


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Order matters. STOP is set first so both loops see it, and the recorder release is
     * synchronized with the read in record so it does not run mid-read. unLock comes last, so a
     * record thread waiting while paused wakes and returns on its STOP check.
     */
    public void Release() {
        this.mStatus = STOP;
        if (this.mSendThread != null) {
            this.mSendThread.interrupt();
            this.mSendThread = null;
        }
        if (this.mStartTalk != null) {
            this.mStartTalk.interrupt();
            this.mStartTalk = null;
        }
        if (this.mBufferWrap != null) {
            this.mBufferWrap.Stop();
        }
        if (!this.mDevice.isP2P && this.mNetEngine != null) {
            this.mNetEngine.close();
        }

        if (this.mAudioRecord != null) {
            synchronized (this.mAudioRecord) {
                this.mAudioRecord.release();
            }
        }

        this.mLock.unLock();
    }

    /**
     * Sends talk-off only when a NetEngine exists, that is, for non-P2P devices. Stopping the
     * recorder and clearing isRecord end any frame read in progress. Because the status is now
     * PAUSE, the record thread waits on mLock at its next pass.
     */
    public void StopTalk() {
        this.mStatus = PAUSE;
        try {
            if (this.mNetEngine != null) {
                AudioDataPacket mAudioPacket = new AudioDataPacket();
                mAudioPacket.talkOff(this.mDevice.which);
                this.mNetEngine.sendData(mAudioPacket);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (this.mAudioRecord != null) {
            this.mAudioRecord.stop();
        }
        this.isRecord = false;
        AudioPlayer.isSpeek = false;
    }

    /**
     * The engine is closed and reconnected so that onRunning, when the engine reports it, sends
     * talk-on again. The status changes before unLock, so the woken record thread sees RUNNING.
     */
    public void startTalk() {
        if (!this.mDevice.isP2P && this.mNetEngine != null) {
            this.mNetEngine.close();
            //重新连接设备
            this.mNetEngine.connect(this.mDevice.ipaddr, this.mDevice.videoPort);
        }
        if (this.mBufferWrap != null) {
            this.mBufferWrap.ReStart();
        }
        if (this.mAudioRecord != null) {
            this.mAudioRecord.startRecording();
        }
        this.mStatus = RUNNING;
        this.isRecord = true;
        AudioPlayer.isSpeek = true;
        this.mLock.unLock();
    }

    /**
     * Fills one frame of mFrameLen shorts, reading until it is full. The frame is queued as bytes
     * only if AudioPlayer.isSpeek is still true after the filling read; a read that returns zero
     * or less drops the frame.
     */
    public void testRecord(short[] ref) {
        int nLen = this.mFrameLen;
        if (this.mAudioRecord != null && this.mAudioRecord.getState() == 1) {
            short[] buf = new short[nLen];

            int needsize = nLen;
            int readsize = 0;
            do {
                if (readsize >= needsize) {
                    if (this.mBufferWrap != null) {
                        byte[] bbs = func.shortArray2ByteArray(buf);
                        this.mBufferWrap.setBufferData(bbs, BufferWrap.DataBuffer.AudioFrame, 0, 0, 0L, 0);
                        return;
                    }
                    return;
                }

                int ret = this.mAudioRecord.read(buf, readsize, needsize - readsize);
                if (ret <= 0) {
                    break;
                }
                readsize += ret;
            } while (AudioPlayer.isSpeek);
        }
    }

    //录音线程：读取PCM数据放入缓冲区，暂停时等待
    public void record() {
        // Bytes per frame, two per sample: 320 bytes for 160 samples.
        int nLen = this.mFrameLen + this.mFrameLen;
        android.os.Process.setThreadPriority(-2);
        try {


            while (true) {
                if (this.mStatus == STOP || Thread.currentThread().isInterrupted()) {
                    break;
                }
                // While paused, the thread waits on mLock until startTalk or Release unlocks it;
                // the STOP check right after lets Release end the thread.
                if (this.mStatus == PAUSE) {
                    this.mLock.Lock();
                }
                if (this.mStatus == STOP) {
                    return;
                }
                // State 1 is STATE_INITIALIZED. A new array for each frame means the one handed to
                // the queue is never written again by this thread.
                if (this.mAudioRecord != null && this.mAudioRecord.getState() == 1) {
                    byte[] buf = new byte[nLen];

                    int needsize = nLen;
                    int readsize = 0;
                    // Reads until the frame is full, a read fails, or StopTalk clears isRecord;
                    // the synchronized read pairs with the synchronized release in Release. A
                    // frame cut short is still queued at full length, with zeros in its unread
                    // tail.
                    while (readsize < needsize && this.isRecord) {
                        int ret;
                        synchronized (this.mAudioRecord) {
                            ret = this.mAudioRecord.read(buf, readsize, needsize - readsize);
                        }
                        if (ret <= 0) {
                            LogUtils.e(true, "ret=" + ret + " mAudioRecord.getState()=" + this.mAudioRecord.getState());
                            break;
                        } else {
                            readsize += ret;
                        }
                    }
                    // While talking is active, each frame is queued. Otherwise frames are counted
                    // in sendCount, and every 501st one queues a zero-filled silent frame; with
                    // 160-sample frames at 8000 Hz, that is about every 10 seconds of capture.
                    if (this.mBufferWrap != null && TalkButton.isRealTalking) {
                        this.mBufferWrap.setBufferData(buf, BufferWrap.DataBuffer.AudioFrame, 0, 0, 0L, 0);
                        sendCount = 0;
                    } else if (this.mBufferWrap != null && !TalkButton.isRealTalking) {
                        sendCount++;
                        if (sendCount > 500) {
                            byte[] buf1 = new byte[nLen];
                            this.mBufferWrap.setBufferData(buf1, BufferWrap.DataBuffer.AudioFrame, 0, 0, 0L, 0);
                            sendCount = 0;
                            LogUtils.e("send null AUDIO");
                        }
                    }
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.d("" + e);
        } finally {
            // State 0 is STATE_UNINITIALIZED, which a released recorder reports; only then is the
            // reference dropped.
            if (this.mAudioRecord != null && this.mAudioRecord.getState() == 0) {
                this.mAudioRecord = null;
            }
        }
    }

    /**
     * Static, so the record threads of every recorder share this one counter.
     */
    public static int sendCount = 0;

    //将录音之后将声音进行处理发送出去
    public void sendPacket() {

        // The output holds mFrameLen + 4 bytes, 164 for 160 samples, which matches the default
        // AudioPlayer.PacketLen. The input is one frame of mFrameLen * 2 = 320 PCM bytes.
        byte[] outG711Buf = new byte[this.mFrameLen + 4];
        int packetlen = this.mFrameLen * 2;
        byte[] tempByte = new byte[packetlen];
        android.os.Process.setThreadPriority(-1);
        try {
            // Polls for one queued frame per pass, where null means nothing was ready. The inner
            // loop runs once at offset 0, and a frame shorter than packetlen is skipped through
            // the caught copy exception.
            while (this.mStatus != STOP && !Thread.currentThread().isInterrupted()) {
                byte[] nbytes = this.mBufferWrap.getBufferData(1);


                if (nbytes != null) {
                    for (int i = 0; i < 1; i++) {
                        int i1 = i * packetlen;


                        try {
                            System.arraycopy(nbytes, i1, tempByte, 0, packetlen);
                        } catch (ArrayIndexOutOfBoundsException e) {
                            e.printStackTrace();
                            continue;
                        }
                        int len = G711.PCMToG711(tempByte, outG711Buf, this.mFrameLen);
                        AudioDataPacket nAudioPacket;
                        // Network device types 4, 5 and 7 get an NVR talk packet sent through
                        // NVRAudioManager; other network devices get an AudioDataPacket for
                        // mDevice.which on this recorder's NetEngine.
                        if (!this.mDevice.isP2P) {
                            if (this.mDevice.DeviceType != 4 && this.mDevice.DeviceType != 7 && this.mDevice.DeviceType != 5) {
                                //发送音频包
                                nAudioPacket = new AudioDataPacket();
                                nAudioPacket.sendAudioData(this.mDevice.which, outG711Buf);
                                this.mNetEngine.sendData(nAudioPacket);
                            } else {
                                //这里是nvr的一些系列包
                                CMDNvrTalkOnDataPacket nAudioPacket2 = new CMDNvrTalkOnDataPacket();
                                nAudioPacket2.packagePacket(outG711Buf);
                                NVRAudioManager.getInstance().sendTalk(nAudioPacket2);

                                LogUtils.e(true, "send Nvr==========================" + len);
                            }
                        } else {

                            LogUtils.e(true, "send Audio==========================" + len);
                            P2PAudioDataPacket p2pPacket = new P2PAudioDataPacket(outG711Buf);
                            // A failed P2P send pauses talking through StopTalk; the outer loop
                            // keeps polling because the status is PAUSE, not STOP.
                            if (!P2PManager.getInstance(ZsightApp.context).sendData(p2pPacket.toArrayByte(), p2pPacket.getArrayLen())) {
                                StopTalk();
                                break;
                            }
                        }


                        if (this.mStatus != RUNNING) {
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.d("" + e);
        } finally {
            // Both exit paths stop and release the queue that the record thread fills.
            if (this.mBufferWrap != null) {
                this.mBufferWrap.Stop();
                this.mBufferWrap.release();
            }
        }
    }

    /**
     * Doubles each of len / 2 samples starting at sample index off, clamping to ±32700: 10000
     * becomes 20000, and 20000 becomes 32700. The whole input is converted back, so samples
     * outside that range are returned unchanged.
     */
    byte[] calc2(byte[] lin, int off, int len) {
        int nLen = len / 2;
        short[] nTmp = func.byteArray2ShortArray(lin);


        for (int i = 0; i < nLen; i++) {
            int j = nTmp[i + off];
            if (j > 16350) {
                nTmp[i + off] = 32700;
            } else if (j < -16350) {
                nTmp[i + off] = -32700;
            } else {
                nTmp[i + off] = (short) (j << 1);
            }
        }
        return func.shortArray2ByteArray(nTmp);
    }

    public void record320() {
        int bufferReadResult;
        // One pass fills 3200 bytes, which is 1600 samples or 200 ms at 8000 Hz, then sends them
        // as five 320-sample G.711 packets. If the recorder is missing or a read fails, the method
        // waits on mLock and the next pass starts a fresh 3200-byte fill.
        byte[] buffer = new byte[3200];
        byte[] buf = new byte[640];
        byte[] outG711Buf = new byte[324];
        try {
            while (this.mStatus != STOP) {
                if (this.mStatus == PAUSE) {
                    this.mLock.Lock();
                }
                int iSize = 3200;
                int iIndex = 0;
                while (true) {
                    if (iSize <= 0) {
                        for (int i = 0; i < 5; i++) {
                            System.arraycopy(buffer, i * 640, buf, 0, 640);
                            G711.PCMToG711(buf, outG711Buf, 320);
                            if (!this.mDevice.isP2P) {
                                AudioDataPacket nAudioPacket = new AudioDataPacket();
                                nAudioPacket.sendAudioData(this.mDevice.which, outG711Buf);
                                this.mNetEngine.sendData(nAudioPacket);
                            } else {
                                LogUtils.e(true, "send Audio==========================+len");
                                P2PAudioDataPacket p2pPacket = new P2PAudioDataPacket(outG711Buf);
                                P2PManager.getInstance(ZsightApp.context).sendData(p2pPacket.toArrayByte(), p2pPacket.getArrayLen());
                            }
                        }
                        break;
                    }
                    if (this.mAudioRecord == null || this.mAudioRecord.getState() != 1) {
                        this.mLock.Lock();
                        break;
                    }
                    bufferReadResult = this.mAudioRecord.read(buffer, iIndex, iSize);
                    if (bufferReadResult <= 0) {
                        this.mLock.Lock();
                        break;
                    }
                    iIndex += bufferReadResult;
                    iSize -= bufferReadResult;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.d("" + e);
        }
    }
}
