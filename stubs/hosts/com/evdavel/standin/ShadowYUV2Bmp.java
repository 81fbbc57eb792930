/*
 * Robolectric shadow standing in for the native library "yuv2rgb" behind
 * com.evdavel.zsight.videodata.YUV2Bmp (System.loadLibrary cannot run on this host): its static
 * initializer (which only loads the library) and naGetConvertedFrame, the native the app calls, which
 * turns a tightly packed I420 picture (Y, then U, then V) into the pixels of an ARGB Bitmap.
 * The colours use BT.601 video range, as camera H.264 streams do.
 */
package com.evdavel.standin;

import android.graphics.Bitmap;

import com.evdavel.zsight.videodata.YUV2Bmp;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(YUV2Bmp.class)
public class ShadowYUV2Bmp {

    @Implementation
    protected static void __staticInitializer__() {
    }

    /** aData is an I420 picture of aW x aH; as much of it as the bitmap holds is converted. */
    @Implementation
    protected static void naGetConvertedFrame(Bitmap aBmp, byte[] aData, int aW, int aH) {
        convert(aData, aW, aH, aBmp);
    }

    /** Also the colour conversion of the decoder shadow, which draws into its caller's Bitmap. */
    static void convert(byte[] yuv, int w, int h, Bitmap bmp) {
        int bw = Math.min(w, bmp.getWidth());
        int bh = Math.min(h, bmp.getHeight());
        int cw = (w + 1) / 2;
        int uBase = w * h;
        int vBase = uBase + cw * ((h + 1) / 2);
        int[] argb = new int[bw * bh];
        for (int y = 0; y < bh; y++) {
            for (int x = 0; x < bw; x++) {
                int c = 298 * ((yuv[y * w + x] & 0xFF) - 16);
                int chroma = (y / 2) * cw + x / 2;
                int d = (yuv[uBase + chroma] & 0xFF) - 128;
                int e = (yuv[vBase + chroma] & 0xFF) - 128;
                int r = clip((c + 409 * e + 128) >> 8);
                int g = clip((c - 100 * d - 208 * e + 128) >> 8);
                int b = clip((c + 516 * d + 128) >> 8);
                argb[y * bw + x] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
        bmp.setPixels(argb, 0, bw, 0, 0, bw, bh);
    }

    private static int clip(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }
}
