/*
 * Wraps the native echo canceller set up for 160-sample frames at 8000 Hz with a base delay of
 * 290. echo_playback feeds far-end samples, echo_capture returns the processed microphone frame,
 * and free closes the native state.
 */
package com.evdavel.zsight.audiodata;

import java.util.concurrent.ConcurrentLinkedQueue;

public class EchoCancellation {
    /**
     * filterlength is computed once from this value when the class loads, so later changes to
     * framesize do not update it.
     */
    public static int framesize = 160;
    static final int filterlength = framesize * 5;
    public AudioRecorder record;
    private echo mEcho = new echo();
    private short baseDelaytime = 290;
    public boolean mIsstop = false;
    protected ConcurrentLinkedQueue<short[]> m_cap_q = new ConcurrentLinkedQueue<>();
    protected ConcurrentLinkedQueue<short[]> m_play_q = new ConcurrentLinkedQueue<>();
    protected ConcurrentLinkedQueue<short[]> m_out_q = new ConcurrentLinkedQueue<>();

    public EchoCancellation() {
        this.mEcho.Init(8000, (short) framesize, this.baseDelaytime);
        this.mIsstop = false;
    }

    public void SwitchFrame(int aFrameSize) {
    }

    public short[] echo_capture(short[] capture) {
        short[] out = null;
        // Only frames of exactly framesize samples are processed; null input, any other length,
        // and a Process result of 2 all return null.
        if (capture != null && capture.length == framesize) {
            out = new short[framesize];
            if (this.mEcho.Process(capture, out, this.baseDelaytime) == 2) {
                out = null;
            }
        }
        return out;
    }

    public void echo_playback(short[] play) {
        this.mEcho.PutFarEnd(play);
    }

    public void free() {
        if (this.mEcho != null) {
            this.mEcho.Close();
        }
        this.record = null;
    }
}
