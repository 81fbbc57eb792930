/*
 * Plays a stream of G.711 audio packets through an AudioTrack. AddDataPacket queues each incoming
 * packet in a BufferWrap and stores its length in the static PacketLen. A play thread started by
 * the constructor takes packets from the queue, decodes them to PCM in a reusable cache sized from
 * PacketLen, and writes the result to the track. stop sets the STOP status and interrupts the
 * thread, waits for the thread to clear mPlayer as it exits, then releases the track.
 */
package com.evdavel.zsight.audiodata;

import android.media.AudioTrack;

import com.evdavel.zsight.decode.G711;
import com.evdavel.zsight.net.data.AudioCoderParam;
import com.evdavel.zsight.videodata.BufferWrap;

public class AudioPlayer {
    public static final int MAXCOUNT = 100;
    public static final int PAUSE = 2;
    public static final int RUNNING = 1;
    public static final int STOP = 0;
    /**
     * Static flag shared with AudioRecorder: startTalk sets it, StopTalk and createAudioParam
     * clear it, and AudioRecorder.testRecord keeps reading only while it is true.
     */
    public static boolean isSpeek = false;
    /**
     * Length of the most recent packet, shared by every player; the play thread reads it again for
     * each decode.
     */
    public static int PacketLen = 164;
    private AudioTrack mAudioTrack;
    public int mStatus = PAUSE;
    private int frequency = 8000;
    public int mFrameLen = 320;
    public int COUNT = 1;
    /**
     * These sizes are set once from the static PacketLen at construction; the play thread grows the
     * PCM cache when longer packets arrive. With 164 and COUNT 1, the PCM cache is
     * (164 - 4) * 2 = 320 bytes, two bytes per decoded sample.
     */
    public int MAXG711UFFER = PacketLen * this.COUNT;
    public int MAXPCMUFFER = (PacketLen - 4) * 2 * this.COUNT;
    byte[] mCache = new byte[this.MAXPCMUFFER];
    public BufferWrap mBufferWrap = new BufferWrap(100);
    public Thread mPlayer;

    public AudioPlayer(AudioCoderParam aParams) {
        this.mStatus = PAUSE;
        if (aParams != null) {
            this.frequency = aParams.getFrequency();
            this.mFrameLen = aParams.framelen;
        }

        createAudioParam();
        this.mPlayer = new Thread("play sound") {
            @Override
            public void run() {
                byte[] nbytes;
                // The status becomes running as soon as the thread starts, even though the
                // constructor just set PAUSE, unless stop() has already been called.
                synchronized (AudioPlayer.this) {
                    if (AudioPlayer.this.mStatus != STOP) {
                        AudioPlayer.this.mStatus = RUNNING;
                    }
                }


                try {
                    // Each pass takes COUNT packets if any are queued. The cache grows when
                    // PacketLen rises and is never shrunk; for example, a 324-byte packet needs
                    // (324 - 4) * 2 = 640 bytes.
                    do {
                        nbytes = AudioPlayer.this.mBufferWrap.getBufferData(AudioPlayer.this.COUNT);
                        if (nbytes != null) {
                            int nPacketLen = AudioPlayer.PacketLen;
                            int nNeed = (nPacketLen - 4) * 2 * AudioPlayer.this.COUNT;
                            if (AudioPlayer.this.mCache.length < nNeed) {
                                AudioPlayer.this.mCache = new byte[nNeed];
                            }
                            int len = G711.G711ToPCMMulti(nbytes, AudioPlayer.this.mCache, nPacketLen);
                            // State 1 is STATE_INITIALIZED; if the track failed to initialize,
                            // packets are still drained and decoded but not played.
                            if (AudioPlayer.this.mAudioTrack != null && AudioPlayer.this.mAudioTrack.getState() == 1) {
                                AudioPlayer.this.mAudioTrack.write(AudioPlayer.this.mCache, 0, len);
                            }
                        } else {
                            Thread.yield();
                        }
                    } while (AudioPlayer.this.mStatus != STOP && !Thread.currentThread().isInterrupted());


                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Only an exit under STOP tears down the queue; setting mPlayer to null is the
                    // signal stop() waits for.
                    if (AudioPlayer.this.mStatus == STOP) {
                        if (AudioPlayer.this.mBufferWrap != null) {
                            AudioPlayer.this.mBufferWrap.Stop();
                            AudioPlayer.this.mBufferWrap.release();
                            AudioPlayer.this.mBufferWrap = null;
                        }
                        AudioPlayer.this.mPlayer = null;
                        AudioPlayer.this.mCache = null;
                    }
                }
            }
        };
        this.mPlayer.start();
    }

    /**
     * Status is set under the same lock the thread takes at startup, so a stop before the thread
     * runs keeps it from switching to RUNNING, and its loop ends after one pass.
     */
    public void stop() {
        synchronized (this) {
            this.mStatus = STOP;
        }
        if (this.mPlayer != null) {
            this.mPlayer.interrupt();
        }


        long nLastTime = System.currentTimeMillis();

        // wait up to 2 seconds for the play thread to finish
        do {
            // The empty branch busy-waits. After 2000 ms, or as soon as mPlayer is null, the track
            // is released and the method returns; the code after the loop covers mPlayer becoming
            // null between this check and the loop test.
            if (System.currentTimeMillis() - nLastTime <= 2000 && this.mPlayer != null) {
            } else if (this.mAudioTrack != null) {
                this.mAudioTrack.release();
                this.mAudioTrack = null;
                return;
            } else {
                return;
            }
        } while (this.mPlayer != null);
        if (this.mAudioTrack != null) {
            this.mAudioTrack.release();
            this.mAudioTrack = null;
        }
    }

    @SuppressWarnings("deprecation")
    private void createAudioParam() {
        try {
            // Channel 4 and encoding 2 are mono output and 16-bit PCM, with the minimum buffer
            // size. Playback starts at once so that streaming writes from the play thread are
            // heard as they arrive.
            int maxjitter = AudioTrack.getMinBufferSize(this.frequency, 4, 2);
            this.mAudioTrack = new AudioTrack(3, this.frequency, 4, 2, maxjitter, 1);
            if (this.mAudioTrack != null && this.mAudioTrack.getState() == 1) {
                this.mAudioTrack.play();
            }
            isSpeek = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void AddDataPacket(byte[] aAudioPacket) {
        if (this.mStatus != STOP) {
            int nLen = aAudioPacket.length;

            // Every packet overwrites the shared length, so each decode uses the length that was
            // set last.
            PacketLen = nLen;
            if (aAudioPacket != null) {
                this.mBufferWrap.setBufferData(aAudioPacket, BufferWrap.DataBuffer.AudioFrame, 0, 0, 0L, 0);
            }
        }
    }
}
