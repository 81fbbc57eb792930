/*
 * Robolectric shadow standing in for the native libraries "ffmpeg" and "decoder" behind
 * com.evdavel.zsight.decode.H264SoftDecoder (System.loadLibrary cannot run on this host): its static
 * initializer (which loads them) and its six natives. Decoding is real: each frame, one H.264
 * access unit in Annex-B form, goes to JCodec's H264Decoder (Baseline profile).
 * As in the native library, the decoder state belongs to the channel, shared by every decoder object:
 * init creates or resets it, release frees it.
 */
package com.evdavel.standin;

import android.graphics.Bitmap;

import com.evdavel.zsight.decode.H264SoftDecoder;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rect;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

@Implements(H264SoftDecoder.class)
public class ShadowH264SoftDecoder {

    private static final Map<Integer, Channel> CHANNELS = new HashMap<Integer, Channel>();

    @RealObject
    private H264SoftDecoder mRealDecoder;

    @Resetter
    public static void reset() {
        synchronized (CHANNELS) {
            CHANNELS.clear();
        }
    }

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected int init(int channel) {
        synchronized (CHANNELS) {
            CHANNELS.put(channel, new Channel());
        }
        return 0;
    }

    /**
     * Decodes one frame. When a picture comes out and aBitmap has its size, the picture is drawn into
     * aBitmap and callBackJni() tells the decoder object; with another size aBitmap is left alone, and
     * the caller learns the new size from GetVideoWidth/GetVideoHeight.
     * Returns 1 when a picture came out, 0 while none has (no SPS/PPS yet), -1 for undecodable data
     * or a channel that was not initialised. The whole array is decoded: every caller passes a frame
     * exactly as long as its array, and aLen, a short, wraps for frames over 32767 bytes.
     */
    @Implementation
    protected int decoder(byte[] aFrameData, short aLen, Bitmap aBitmap, int aChannel) {
        Channel ch = channel(aChannel);
        if (ch == null) {
            return -1;
        }
        byte[] yuv;
        int w;
        int h;
        synchronized (ch) {
            try {
                yuv = ch.decode(aFrameData, aFrameData.length);
            } catch (RuntimeException e) {
                return -1;
            }
            if (yuv == null) {
                return 0;
            }
            w = ch.mWidth;
            h = ch.mHeight;
        }
        if (aBitmap != null && !aBitmap.isRecycled() && aBitmap.getWidth() == w && aBitmap.getHeight() == h) {
            ShadowYUV2Bmp.convert(yuv, w, h, aBitmap);
            mRealDecoder.callBackJni();
        }
        return 1;
    }

    /**
     * Decodes aLen bytes of aFrameData into aYUV as tightly packed I420 (Y, U, V). Returns the bytes
     * written, 0 while no picture comes out (also for undecodable data or an uninitialised channel),
     * or minus the size needed when aYUV is too small (nothing is written then).
     */
    @Implementation
    protected int decoderYUV(byte[] aFrameData, byte[] aYUV, int aLen, int aChannel) {
        Channel ch = channel(aChannel);
        if (ch == null) {
            return 0;
        }
        synchronized (ch) {
            byte[] yuv;
            try {
                yuv = ch.decode(aFrameData, aLen > 0 && aLen <= aFrameData.length ? aLen : aFrameData.length);
            } catch (RuntimeException e) {
                return 0;
            }
            if (yuv == null) {
                return 0;
            }
            if (aYUV == null || aYUV.length < yuv.length) {
                return -yuv.length;
            }
            System.arraycopy(yuv, 0, aYUV, 0, yuv.length);
            return yuv.length;
        }
    }

    /** Width of the channel's last picture, 0 before any. */
    @Implementation
    protected int GetVideoWidth(int channel) {
        Channel ch = channel(channel);
        return ch == null ? 0 : ch.mWidth;
    }

    /** Height of the channel's last picture, 0 before any. */
    @Implementation
    protected int GetVideoHeight(int channel) {
        Channel ch = channel(channel);
        return ch == null ? 0 : ch.mHeight;
    }

    /** Frees the channel; a channel already released is left as it is. */
    @Implementation
    protected void release(int channel) {
        synchronized (CHANNELS) {
            CHANNELS.remove(channel);
        }
    }

    private static Channel channel(int channel) {
        synchronized (CHANNELS) {
            return CHANNELS.get(channel);
        }
    }

    private static final class Channel {
        private final H264Decoder mDecoder = new H264Decoder();
        private byte[][] mPlanes;
        private int mWidth;
        private int mHeight;

        /** The picture of one access unit as I420, or null while none comes out. */
        byte[] decode(byte[] frame, int len) {
            if (hasSps(frame, len)) {
                VideoCodecMeta meta = mDecoder.getCodecMeta(ByteBuffer.wrap(frame, 0, len));
                if (meta != null) {
                    // Planes cover whole macroblocks (and field pairs).
                    int size = ((meta.getSize().getWidth() + 15) & ~15) * ((meta.getSize().getHeight() + 31) & ~31);
                    if (mPlanes == null || mPlanes[0].length < size) {
                        mPlanes = new byte[3][size];
                    }
                }
            }
            if (mPlanes == null) {
                return null;
            }
            Picture pic = mDecoder.decodeFrame(ByteBuffer.wrap(frame, 0, len), mPlanes);
            if (pic == null) {
                return null;
            }
            Rect crop = pic.getCrop();
            int x0 = crop == null ? 0 : crop.getX();
            int y0 = crop == null ? 0 : crop.getY();
            int w = crop == null ? pic.getWidth() : crop.getWidth();
            int h = crop == null ? pic.getHeight() : crop.getHeight();
            int cw = (w + 1) / 2;
            int chh = (h + 1) / 2;
            byte[] out = new byte[w * h + 2 * cw * chh];
            copyPlane(pic, 0, x0, y0, w, h, out, 0);
            copyPlane(pic, 1, x0 / 2, y0 / 2, cw, chh, out, w * h);
            copyPlane(pic, 2, x0 / 2, y0 / 2, cw, chh, out, w * h + cw * chh);
            mWidth = w;
            mHeight = h;
            return out;
        }

        /** JCodec keeps 8-bit samples minus 128. */
        private static void copyPlane(Picture pic, int plane, int x0, int y0, int w, int h, byte[] out, int off) {
            byte[] src = pic.getPlaneData(plane);
            int stride = pic.getPlaneWidth(plane);
            for (int y = 0; y < h; y++) {
                int s = (y0 + y) * stride + x0;
                for (int x = 0; x < w; x++) {
                    out[off++] = (byte) (src[s + x] + 128);
                }
            }
        }

        private static boolean hasSps(byte[] f, int len) {
            for (int i = 0; i + 3 < len; i++) {
                if (f[i] == 0 && f[i + 1] == 0 && f[i + 2] == 1 && (f[i + 3] & 0x1F) == 7) {
                    return true;
                }
            }
            return false;
        }
    }
}
