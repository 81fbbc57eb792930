/*
 * Java bindings for native echo-cancellation functions. Each new instance loads the library: the
 * file at ZsightApp.mEchoLibFileName on CPUs reporting NEON, or the library named echo otherwise.
 */
package com.evdavel.zsight.audiodata;

import com.evdavel.zsight.ZsightApp;
import com.evdavel.zsight.utils.CPUInfoUtils;

public class echo {
    public native int Close();

    public native int Init(int sampleRate, short frameSize, short delayTime);

    public native int Process(short[] capture, short[] out, short delayTime);

    public native int PutFarEnd(short[] play);


    public echo() {
        load();
    }

    public void load() {
        try {
            if (CPUInfoUtils.IsHaveNeonFeature()) {
                System.load(ZsightApp.mEchoLibFileName);
            } else {
                System.loadLibrary("echo");
            }
        } catch (Throwable cause) {
            cause.printStackTrace();
        }
    }
}
