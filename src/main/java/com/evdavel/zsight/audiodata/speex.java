/*
 * Java bindings for native Speex codec and echo functions in the speex_jni library, which each new
 * instance loads. init opens the codec through the native open with compression 8.
 */
package com.evdavel.zsight.audiodata;

public class speex {
    private static final int DEFAULT_COMPRESSION = 8;

    public native void close();

    public native int decode(byte[] encoded, short[] decoded, int size);

    public native void echoCancel(short[] capture, short[] play, short[] out);

    public native int echocapture(short[] capture, short[] out);

    public native void echoclose();

    public native int echoinit(int frameSize, int filterLength);

    public native int echoplayback(short[] play);


    public native int encode(short[] pcm, int offset, byte[] encoded, int size);

    public native int getFrameSize();

    public native int open(int compression);

    public speex() {
        load();
    }

    public void init() {
        open(DEFAULT_COMPRESSION);
    }

    public void load() {
        try {
            System.loadLibrary("speex_jni");
        } catch (Throwable cause) {
            cause.printStackTrace();
        }
    }
}
