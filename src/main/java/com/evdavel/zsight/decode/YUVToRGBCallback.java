package com.evdavel.zsight.decode;

/**
 * Single no-argument notification; implementers receive no data, only the signal.
 */
public interface YUVToRGBCallback {
    public void YUVToRGBComplete();
}
