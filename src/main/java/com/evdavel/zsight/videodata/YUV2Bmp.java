/*
 * Converts frames made of a full-size Y plane plus two quarter-size planes into a shared Bitmap on
 * a background thread, using a native library. A producer calls setYUVData, which copies the frame
 * into mDataYUV, marks it pending and wakes the thread; run converts it under the buffer's lock,
 * fires the callback, then waits up to one second on mLock. Start must be used instead of start so
 * the loop keeps running, and Stop clears the flags and wakes the thread so it exits.
 */
package com.evdavel.zsight.videodata;

import android.graphics.Bitmap;

import com.evdavel.zsight.decode.YUVToRGBCallback;
import com.evdavel.zsight.utils.LogUtils;

/**
 * YUV转化成RGB的一个本地线程
 */
public class YUV2Bmp extends Thread {
    public String TAG = "YUVRender";

    public int mWidth = 0;
    public int mHeight = 0;
    public int mWidth2 = 0;
    public int mHeight2 = 0;

    public byte[] mDataYUV;

    public boolean mIsRunning = false;
    public boolean mIsNeedRender = false;

    public Bitmap mCurrBmp;
    public YUVToRGBCallback mCallBack; //回调函数，告诉更新UI线程
    /**
     * mIsLock is true only while run is waiting on mLock, so Stop and setYUVData notify just then.
     */
    public boolean mIsLock;
    public Object mLock;

    public int mYSize;  //YUV中Y的大小
    public int mUVSize; //YUV中UV的大小

    static {
        // A load failure is only printed, so the class still loads but native calls will fail
        // later.
        try {
            System.loadLibrary("yuv2rgb");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public YUV2Bmp(int aW, int aH, Bitmap aCurrBmp, YUVToRGBCallback aCallBack) {
        mCurrBmp = aCurrBmp;
        mCallBack = aCallBack;
        mIsLock = false;
        mLock = new Object();
        mIsRunning = false;
        mIsNeedRender = false;
        SetupRender(aW, aH);
    }

    public void Start() {
        mIsRunning = true;
        super.start();
    }

    public void Stop() {
        mIsNeedRender = false;
        mIsRunning = false;
        synchronized (mLock) {
            if (mIsLock) {
                mLock.notifyAll();
            }
        }
    }

    public void SetupRender(int aW, int aH) {
        mWidth = aW;
        mHeight = aH;
        mWidth2 = mWidth >> 1;
        mHeight2 = mHeight >> 1;
        mYSize = mHeight * mWidth;
        // For 320 by 240, Y is 76800 bytes, each UV plane 19200, and the whole buffer 115200.
        mUVSize = (mHeight * mWidth) >> 2;
        mDataYUV = new byte[mYSize + mUVSize + mUVSize];
        LogUtils.e(true, "w=" + mWidth + " h=" + aH + "nYSize=" + mYSize + " nUVSize=" + mUVSize);
    }

    /**
     * @param aData YUV数据
     */
    public void setYUVData(byte[] aData) {
        LogUtils.e(true, "setYUVData==========================>");
        synchronized (mDataYUV) {
            mIsNeedRender = true;
            // aData must not be longer than the buffer or arraycopy throws; the copy holds
            // mDataYUV so run never converts a half-written frame.
            System.arraycopy(aData, 0, mDataYUV, 0, aData.length);
            synchronized (mLock) {
                if (mIsLock) {
                    mLock.notifyAll();
                }
            }
        }
        LogUtils.e(true, "setYUVData==========================over");
    }

    public boolean IsWaitting() {
        return mIsNeedRender;
    }

    @Override
    public void run() {
        while (true) {
            try {

                if (mIsNeedRender) {
                    synchronized (mDataYUV) {
                        LogUtils.e(true, "naGetConvertedFrame565>>");
                        naGetConvertedFrame(mCurrBmp, mDataYUV, mWidth, mHeight);
                        LogUtils.e(true, "naGetConvertedFrame565==================");
                        if (mCallBack != null) {
                            mCallBack.YUVToRGBComplete();
                        }

                        mIsNeedRender = false;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                synchronized (mLock) {
                    // sleep
                    mIsLock = true;
                    mLock.wait(1000);
                    mIsLock = false;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Exit is checked only after the wait, so a Stop during conversion lets the current
            // pass finish.
            if (mIsRunning == false) {
                break;
            }
        }
    }

    public static native void naGetConvertedFrame(Bitmap aBmp, byte[] aData, int aW, int aH);

    public static native void naGetConvertedFrame565(Bitmap aBmp, byte[] aData, int aW,
                                                     int aH);
}
