/*
 * Base player that connects one device's stream to an H.264 decoder and, when the device supports
 * talk, an audio player. Setup is lazy: requestVideo or decode calls Init, which builds both once
 * until Stop releases them and clears the flag. The decoder class comes from the app's stored
 * decoder type, and the shared ZsightApp.openDecoderCount rises on each decoder setup and falls on
 * each teardown. Status reaches the UI as mHandler messages.
 */
package com.evdavel.zsight.videodata;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.SurfaceView;

import com.evdavel.zsight.ZsightApp;
import com.evdavel.zsight.audiodata.AudioPlayer;
import com.evdavel.zsight.decode.H264Decoder;
import com.evdavel.zsight.decode.H264OpenglDecoder;
import com.evdavel.zsight.decode.H264SoftDecoder;
import com.evdavel.zsight.decode.HardwareDecoderH264;
import com.evdavel.zsight.net.client.NetEngine;
import com.evdavel.zsight.net.data.DeviceInfo;
import com.evdavel.zsight.utils.LogUtils;

public abstract class Player {
    /**
     * Codes returned by ZsightApp.readDecoderType; getSmartDecoder gives only 0 and 1 their own
     * classes and sends every other value to the OpenGL decoder.
     */
    public static final int HARDWAREDECODERH264 = 0;
    public static final int H264SOFTDECODER = 1;
    public static final int H264SOFTDECODEREX = 2;
    public static final int H264OPENGLDECODER = 3;
    public static final int A_FRAME_FLAG = 0x62773130;
    public static final int I_FRAME_FLAG = 0x63643030;
    public static final int INFO_FRAME = 0x63643930;
    public static final int P_FRAME_FLAG = 0x63643130;
    public static final int P2P_MEDIA_TYPE_QVGA = 0;
    public static final int P2P_MEDIA_TYPE_VGA = 1;
    public static final int P2P_MEDIA_TYPE_720P = 2;
    public Handler mHandler; // 句柄
    public DeviceInfo mDeviceInfo;
    public H264Decoder mDecoder;
    public AudioPlayer mAudioPlayer;
    public SurfaceView mSurfaceView;
    public int mVideoWidth = 320;
    public int mVideoHeight = 240;
    public int mCmd = -28510;
    public int mWhich = 0;
    private boolean isInit = false;
    protected boolean mIsNeedAesDecode = false;

    /**
     * AES decoding is flagged only when a device info with a non-empty aes_key is given; the
     * device info is then read for which, so a null argument throws.
     */
    public Player(DeviceInfo aDeviceInfo, Handler aHandler) {
        if (aDeviceInfo != null && !TextUtils.isEmpty(aDeviceInfo.aes_key)) {
            mIsNeedAesDecode = true;
        }
        mDeviceInfo = aDeviceInfo;
        mHandler = aHandler;
        mWhich = mDeviceInfo.which;
    }

    public Bitmap GetCurrBmp() {
        if (mDecoder != null) {
            return mDecoder.getCurrDecodeBmp();
        }
        return null;
    }

    /**
     * Tears down the decoder before the audio player, and only if Init has run, so a second Stop
     * does nothing.
     */
    public void Stop(boolean aFinishCurrDiplayBupArg) {
        if (isInit) {
            unInitVideoDecode();

            unInitAudioPlayer();
            isInit = false;
        }
    }

    /**
     * 释放音频播放器
     */
    public void clear() {
        unInitAudioPlayer();
    }

    /**
     * 视屏请求
     */
    public void requestVideo(int aCmd, SurfaceView aSurfaceView, int aWidth, int aHeight, boolean aIsP2P) {
        // Surface and size are stored before Init because initVideoDecoder reads them; when
        // already initialized, Init returns at once and these values wait for the next Stop and
        // Init.
        mCmd = aCmd;
        mSurfaceView = aSurfaceView;
        mVideoWidth = aWidth;
        mVideoHeight = aHeight;

        Init();
    }

    public void requestVideo(int aCmd, SurfaceView aSurfaceView, int aWidth, int aHeight) {
        mCmd = aCmd;
        mSurfaceView = aSurfaceView;
        mVideoWidth = aWidth;
        mVideoHeight = aHeight;
        Init();
    }

    public void Switch(SurfaceView aSurfaceView, int aCmd,
                       boolean aIsOpenAudio, int aWidth, int aHeight, int aWhich) {
        // Only records the new settings and keeps mDeviceInfo.which in step with mWhich; nothing
        // is rebuilt, so the new surface and size take effect at the next initVideoDecoder.
        mWhich = aWhich;
        mDeviceInfo.which = aWhich;
        mCmd = aCmd;
        mSurfaceView = aSurfaceView;
        mVideoWidth = aWidth;
        mVideoHeight = aHeight;
    }

    public NetEngine getNetEngine() {
        return null;
    }

    public void StartRecord(String aFilePath) {
    }

    public int StopRecord() {
        return 0;
    }

    public void decode(int aType, byte[] aData, int aSize) {
        // In this base class a frame only triggers lazy setup, so the first frame builds the
        // decoder with whatever size fields were set, 320 by 240 if none were.
        Init();
    }

    public void Init() {
        if (!isInit) {
            initAudioPlayer();
            initVideoDecoder();
            isInit = true;
        }
    }

    public void initAudioPlayer() {
        if (mAudioPlayer != null) {
            synchronized (mAudioPlayer) {
                mAudioPlayer.stop();
                mAudioPlayer = null;
            }
        }

        if (mDeviceInfo.SupportAudioTalk) { // 设备支持对讲时才创建音频播放器
            mAudioPlayer = new AudioPlayer(null);
        }
    }

    public void initVideoDecoder() {
        // The counter rises on every call, including when this call replaces an existing decoder.
        ZsightApp.openDecoderCount++;
        if (mDecoder != null) {
            mDecoder.releaseDecoder();
            mDecoder = null;
        }
        mDecoder = getSmartDecoder();
        mDecoder.InitDecoder(mHandler, mDeviceInfo.which, mSurfaceView,
                mVideoWidth, mVideoHeight);
        LogUtils.e(true, "InitDecoder  mVideoWidth=" + mVideoWidth
                + " mVideoHeight=" + mVideoHeight);

    }

    public void unInitVideoDecode() {
        if (mDecoder != null) {
            // Release and clear run under the decoder's monitor so code synchronizing on the same
            // decoder does not use it halfway through teardown.
            synchronized (mDecoder) {
                mDecoder.releaseDecoder();
                mDecoder.clear();
            }
            mDecoder = null;
        }
        ZsightApp.openDecoderCount--;
    }

    public void unInitAudioPlayer() {
        if (mAudioPlayer != null) {
            mAudioPlayer.stop();
        }
        mAudioPlayer = null;
    }

    /**
     * Falls back to 0 rather than the requested size when no decoder exists.
     */
    public int GetVideoHeight() {
        if (mDecoder != null) {
            return mDecoder.GetVideoHeight();
        }
        return 0;
    }

    public int GetVideoWidth() {
        if (mDecoder != null) {
            return mDecoder.GetVideoWidth();
        }
        return 0;
    }

    public static H264Decoder getSmartDecoder() {
        H264Decoder nDecoder = null;

        // For example a stored type of 2 (H264SOFTDECODEREX) fails both checks and yields an
        // H264OpenglDecoder.
        int nDecoderType = ZsightApp.readDecoderType();
        if (nDecoderType == HARDWAREDECODERH264) {
            nDecoder = new HardwareDecoderH264();
            LogUtils.e(true, "HardwareDecoderH264==========================");
        } else if (nDecoderType == H264SOFTDECODER) {
            nDecoder = new H264SoftDecoder();
            LogUtils.e(true, "H264SoftDecoder==========================");
        } else {
            nDecoder = new H264OpenglDecoder();
            LogUtils.e(true, "H264OpenglDecoder==========================");
        }

        return nDecoder;
    }

    public boolean openSound(boolean aIsOpen) {
        return false;
    }

    public boolean enableTalk(boolean aIsOpen) {
        return false;
    }

    public void sendMessage(int aWhat) {
        sendMessage(aWhat, -1, -1, null, null);
    }

    public void sendMessage(int aWhat, int aArg1, int aArg2, Object aObj,
                            Bundle aBundle) {
        // Without a handler the message is dropped; the bundle is attached only when given.
        if (mHandler != null) {
            Message nMessage = mHandler.obtainMessage(aWhat, aArg1, aArg2, aObj);
            if (aBundle != null) {
                nMessage.setData(aBundle);
            }
            mHandler.sendMessage(nMessage);
        }
    }
}
