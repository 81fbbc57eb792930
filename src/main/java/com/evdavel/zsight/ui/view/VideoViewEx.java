/*
 * Shows a live video stream from a DeviceInfo on a GL surface, sizes itself to the stream's aspect
 * ratio, and lets the user pinch-zoom and drag the picture. With decoder type 3, frames go through
 * a YUVRender in render-when-dirty mode, and mDst tells the renderer where to draw: left/top hold
 * the offset and right/bottom hold the drawn width and height. start() builds a P2PPlayerImpl or
 * PlayerLiveImpl and asks it for video, but only once surfaceCreated has set mIsInitOK; until then
 * it reposts itself through mDecodeHandler every 50 ms. Stream-size changes post message 1, whose
 * requestLayout makes onMeasure recompute the size, while touch gestures reshape mDst through
 * setScale and setFrame before requesting a render.
 */
package com.evdavel.zsight.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;

import com.evdavel.zsight.ZsightApp;
import com.evdavel.zsight.net.client.NetEngine;
import com.evdavel.zsight.net.data.DeviceInfo;
import com.evdavel.zsight.ui.fragment.LiveVideoFragment;
import com.evdavel.zsight.utils.LogUtils;
import com.evdavel.zsight.utils.Utils;
import com.evdavel.zsight.videodata.P2PPlayerImpl;
import com.evdavel.zsight.videodata.Player;
import com.evdavel.zsight.videodata.PlayerLiveImpl;
import com.evdavel.zsight.videodata.YUVRender;

/**
 * 视频播放控件
 */
@SuppressLint("NewApi")
public class VideoViewEx extends GLSurfaceView {
    /**
     * 显示视频的矩形大小
     */
    public Rect mDst;

    private boolean isReceiveStream;

    /**
     * Stream size in pixels, 320x240 until changed; it feeds the aspect ratio in onMeasure,
     * requestVideo, Switch and the renderer size in SetRenderWH.
     */
    public int streamHeight = 240, streamWidth = 320;

    /**
     * Holder taken in Init; its pixel format is set to RGB_565 on both decoder paths.
     */
    private SurfaceHolder mHolder;

    /**
     * Built only when the decoder type is 3; setFrame writes to it without a null check, so zoom
     * and drag depend on that path.
     */
    public YUVRender mYUVRender;

    /**
     * 播放接口
     */
    private Player mPlayDao;

    /**
     * Stream command sent to requestVideo and Switch; the default equals the value the default
     * branch of setDataStream picks.
     */
    private int mCmd = 0xFFFF90A2;

    /**
     * Set after requestVideo and cleared by stop(), even if Stop throws; getNetEngine returns null
     * while it is false.
     */
    private boolean mIsRunning = false;

    /**
     * surfaceview 是否初始化完成
     */
    private boolean mIsInitOK = false;

    /**
     * Remembers that a pending start retry was dropped on detach, so onAttachedToWindow can post
     * it again.
     */
    private boolean mRetryStart = false;

    /**
     * 消息处理机制
     */
    private Handler mDecodeHandler;

    /**
     * Set by setDataStream to 6, 5, 4 or 7; start() reads 6 or 7 to force 352x240 for device types
     * 4 and 7.
     */
    public int mVideoType = 6;

    /**
     * Instance number copied from the static Tag counter in Init and used only in the log line
     * there.
     */
    private int nIndex = 1;

    /**
     * 用于接收通知
     */
    private Handler mActivityHandler;

    /**
     * 解码方式
     */
    private int mDecoderType = 3;

    /**
     * 当前播放的设备
     */
    private DeviceInfo mDevice;

    // surface 初始化完成后重新启动播放的消息
    public static final int INITOKMSG = 10;

    /**
     * Shared by all instances; Init takes its value and increments it, so views are numbered 1, 2,
     * 3 in creation order.
     */
    private static int Tag = 1;

    /**
     * Gesture state: DRAG after the first finger goes down, ZOOM once exactly two pointers are
     * down, NONE after any finger lifts.
     */
    public enum Mode {
        NONE, DRAG, ZOOM
    }

    /* ======== 视频图像可滚动范围判断的参数 ======== */
    private int mOriginBottom = -1;

    /**
     * The view's layout bounds, captured by dispatchTouchEvent on the first touch after reset();
     * -1 means not yet captured.
     */
    private int mOriginLeft = -1;

    private int mOriginRight = -1;

    private int mOriginTop = -1;

    /* ======= 双指缩放，单指拖动的控制参数 ======= */
    private float lastX = 0;

    /**
     * Previous touch position, so each move event drags by the distance since the last event, not
     * since the finger went down.
     */
    private float lastY = 0;

    private float dx;

    private float dy;

    private Mode mode = Mode.NONE;

    /**
     * Position of the finger that started the current gesture.
     */
    private int mStartX;

    private int mStartY;

    /**
     * Ratio of current to previous finger spacing for one zoom step.
     */
    private float mScale;

    private TextView scaleText;

    /**
     * Largest zoom factor; setZoomRange sets it and the scale label shows it once the limit is
     * reached.
     */
    private float maxScale;

    /**
     * Finger spacing at the last applied zoom step; onTouchMove updates it after each step, so
     * every step scales relative to the one before.
     */
    private float mBeforeLenght;

    private float mAfterLenght;

    /**
     * Bounds on mDst.right (the drawn width): mMin is the view width and mMax is the view width
     * times maxScale.
     */
    private float mMax;

    private float mMin;

    /**
     * Current centre of mDst and the view centre; setScale shifts the picture by their difference.
     */
    private Point dstCenterPoint;

    private Point dstNewCenterPoint;

    /**
     * Drag is allowed only while the zoomed picture covers the original bounds vertically or
     * horizontally; setScale sets these flags when zooming in.
     */
    private boolean isControlV = false;

    private boolean isControlH = false;

    /**
     * Size from the last onMeasure; surfaceChanged passes it to the GL surface in full-screen
     * mode.
     */
    private int measuredWidth;

    private int measuredHeight;

    /**
     * Set only by the four-argument constructor; with the XML constructor it stays null, and touch
     * handling and the full-screen checks are skipped.
     */
    private LiveVideoFragment liveVideoFragment;

    /**
     * 构造函数
     * 
     * @param context
     */
    public VideoViewEx(Context context, ViewPager mvdieo, TextView scaleText,
            LiveVideoFragment liveVideoFragment) {
        // The ViewPager argument is not stored.
        super(context);
        this.scaleText = scaleText;
        this.liveVideoFragment = liveVideoFragment;
        // Init needs scaleText and the fragment assigned before it runs, so it comes after them.
        Init();
    }

    /**
     * XML constructor: scaleText and liveVideoFragment stay null, so onTouchEvent always returns
     * false.
     */
    public VideoViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init();

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Start from the offered size, then shrink one side so the view keeps the chosen
        // width-to-height ratio.
        measuredHeight = measureHeight(heightMeasureSpec);
        measuredWidth = measureWidth(widthMeasureSpec);

        float dWHRatio, myWHRatio = 16 / 9f;
        // A 352-wide stream is shown as 16:9 instead of its own 352:240 ratio.
        if (streamWidth != 352)
            myWHRatio = streamWidth / (float) streamHeight;

        // Full screen (state 2) uses the stream's own ratio, device types 4 and 7 use myWHRatio,
        // and everything else is shown as 16:9.
        if (liveVideoFragment != null && liveVideoFragment.getIsFullScreen() == 2) {
            dWHRatio = streamWidth / (float) streamHeight;
        } else if (mDevice != null && (mDevice.DeviceType == 4 || mDevice.DeviceType == 7)) {
            dWHRatio = myWHRatio;
        } else {
            dWHRatio = 16 / 9f;
        }

        // In full screen the view takes the whole display, as long as the fragment has its display
        // metrics; otherwise it keeps the offered size.
        if (liveVideoFragment != null && liveVideoFragment.getIsFullScreen() == 2) {
            if (liveVideoFragment.getmDisplayMetrics() != null) {
                measuredWidth = getResources().getDisplayMetrics().widthPixels;
                measuredHeight = getResources().getDisplayMetrics().heightPixels;
            } else {
                measuredWidth = measureWidth(widthMeasureSpec);
                measuredHeight = measureHeight(heightMeasureSpec);
            }
            setMeasuredDimension(measuredWidth, measuredHeight);
        } else {
            // Fit inside the offered box: width 1080 and ratio 16:9 give height 607; if only 500
            // is offered, the width becomes 500 * 16/9 = 888.
            int realHeight = (int) (measuredWidth / dWHRatio);

                if (realHeight <= measuredHeight) {
                    measuredHeight = realHeight;
                    setMeasuredDimension(measuredWidth, measuredHeight);
                } else {
                    measuredWidth = (int) (measuredHeight * dWHRatio);
                    setMeasuredDimension(measuredWidth, measuredHeight);
                }
        }
    }

    /**
     * UNSPECIFIED falls back to 50 px height (500 px width in measureWidth); AT_MOST and EXACTLY
     * both take the offered size.
     */
    private int measureHeight(int measureSpec) {
        int result = 50;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.AT_MOST) {
            result = specSize;
        } else if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        }
        return result;
    }

    private int measureWidth(int measureSpec) {
        int result = 500;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.AT_MOST) {
            result = specSize;
        } else if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        }
        return result;
    }

    /**
     * Builds the GLES 2 renderer and drives the surface callbacks by hand: it pauses the GL
     * thread, calls surfaceCreated (which sets mIsInitOK), waits 100 ms, calls surfaceChanged with
     * mDst's size, then requests a frame and resumes.
     */
    private void StartOpengl() {
        if (mDecoderType == 3) {
            setEGLContextClientVersion(2);
            mHolder.setFormat(PixelFormat.RGB_565);
            mYUVRender = new YUVRender(getContext());
            setRenderer(mYUVRender);
            onPause();
            setRenderMode(RENDERMODE_WHEN_DIRTY);

            surfaceCreated(mHolder);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            surfaceChanged(mHolder, PixelFormat.RGB_565, mDst.right, mDst.bottom);
            requestRender();
            onResume();
        }
    }

    @SuppressLint("NewApi")
    private void Init() {
        nIndex = Tag;
        Tag++;
        LogUtils.e(true, nIndex + "  Init");
        // The decoder type comes from application settings and decides, for the life of this view,
        // whether the GL renderer path is used.
        mDecoderType = ZsightApp.readDecoderType();
        mHolder = this.getHolder();
        if (mDecoderType == 3) {
            // Type 3 draws through YUVRender only when requestRender is called; other types
            // register this view as the holder callback.
            setEGLContextClientVersion(2);

            mHolder.setFormat(PixelFormat.RGB_565);
            mYUVRender = new YUVRender(getContext());
            setRenderer(mYUVRender);
            setRenderMode(RENDERMODE_WHEN_DIRTY);
        } else {
            mHolder.addCallback(this);
        }

        mIsInitOK = false;// surfaceview 是否初始化完成

        mDst = new Rect();
        mIsRunning = false;
        // The no-argument Handler binds to the looper of the constructing thread, so both messages
        // are handled there. Message 1 re-measures after a stream-size change, and INITOKMSG
        // retries start() with the stored device and handler.
        mDecodeHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 1) {
                    requestLayout();
                } else if (msg.what == INITOKMSG) {
                    start(mDevice, mActivityHandler);
                }
            }
        };
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        // After every layout mDst is reset to fill the whole view, so any zoom or drag offset is
        // dropped.
        super.onLayout(changed, left, top, right, bottom);
        mDst.top = 0;
        mDst.left = 0;
        mDst.right = this.getWidth();
        mDst.bottom = this.getHeight();

        // Passing INVISIBLE keeps the zoom label hidden whatever the 0/0 ratio works out to.
        setScaleText(0, 0, View.INVISIBLE);
    }

    /**
     * 获得缓存中的当前帧
     * 
     * @return 返回图片
     */
    public Bitmap getBitmap() {
        // Null when no player exists.
        return (mPlayDao != null) ? mPlayDao.GetCurrBmp() : null;
    }

    /**
     * 截屏
     * 
     * @param aFileName
     * @param format
     * @return
     */
    public Bitmap SnapShot(String aFileName, Bitmap.CompressFormat format) {
        // Returns the frame only if it was saved; a missing or recycled frame, or a failed save,
        // gives null. A null format saves as JPEG.
        Bitmap bitmap = getBitmap();
        boolean result = false;
        if (bitmap != null && !bitmap.isRecycled()) {
            result = Utils.savePic(aFileName, bitmap, (format == null) ? Bitmap.CompressFormat.JPEG : format);
        }
        if (!result) {
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * 设置视频数据类型
     */
    public void setDataStream(short cmd) {
        // The short is matched against int constants: 0xFFFF9002 is the sign-extended value of
        // (short)0x9002, so passing (short)0x9002 selects that case.
        switch (cmd) {
        case 0xFFFF9002:
            mCmd = 0xFFFF9002;
            // Device types 4 and 7 get 352x240 here; other devices get 640x480.
            if (mDevice != null && (mDevice.DeviceType == 4 || mDevice.DeviceType == 7)) {
                streamHeight = 240;
                streamWidth = 352;
            } else {
                streamHeight = 480;
                streamWidth = 640;
            }
            mVideoType = 6;
            break;
        case 0x00005000:// 720p
            mCmd = 0x00005000;
            streamHeight = 720;
            streamWidth = 1280;
            mVideoType = 5;
            break;
        case 0x00005001:// 1080p
            // Asks for 1920x1080 but sends the same command value as the 720p case.
            mCmd = 0x00005000;
            streamHeight = 1080;
            streamWidth = 1920;
            mVideoType = 4;
            break;
        default:
            mCmd = 0xFFFF90A2;

            if (mDevice != null && mDevice.DeviceType == 4) {
                streamHeight = 240;
                streamWidth = 352;
            } else {
                streamHeight = 240;
                streamWidth = 320;
            }
            mVideoType = 7;
            // Only this branch recomputes the zoom range and clears mDst.
            setZoomRange();
            reset();
            break;
        }
        // Message 1 makes the handler call requestLayout, so onMeasure applies the new aspect
        // ratio.
        if (mDecodeHandler != null) {
            mDecodeHandler.sendEmptyMessage(1);
        }
    }

    /**
     * mDevice的信息应该由外部设置过来，尽量不要改动设备对象的内部数据
     */
    public void start(DeviceInfo device, Handler parentHandler) {
        // The device is stored first, so an INITOKMSG retry later restarts with it; it must be
        // non-null once the surface is ready, because the branch below reads it without a check.
        mDevice = device;
        if (mDevice != null) {
            // Device types 4 and 7 that have not changed size are forced to 352x240 for video
            // types 6 and 7, which onMeasure then shows as 16:9.
            if (!mDevice.mIsChangeSize && (mDevice.DeviceType == 4 || mDevice.DeviceType == 7)){
                if(mVideoType == 6 || mVideoType == 7){
                     streamHeight = 240;
                     streamWidth = 352;
                }
            }
        }
        
        mActivityHandler = parentHandler;
        if (mYUVRender == null) {
            StartOpengl();
        }
        // The surface is not ready yet, so retry in 50 ms; the handler calls start again and the
        // retries continue until surfaceCreated sets mIsInitOK.
        if (!mIsInitOK) {
            mDecodeHandler.sendEmptyMessageDelayed(INITOKMSG, 50);
        } else {
            if (mPlayDao != null) {
                // The old player is stopped and cleared while holding its lock before being
                // dropped, so only one player feeds this view.
                synchronized (mPlayDao) {
                    mPlayDao.Stop(true);
                    mPlayDao.clear();
                    mPlayDao = null;
                }
            }

            if (mDevice.isP2P) {
                mPlayDao = new P2PPlayerImpl(getContext().getApplicationContext(), mDevice, mActivityHandler);
            } else {
                mPlayDao = new PlayerLiveImpl(mDevice, mActivityHandler);
            }

            // External network is assumed unless the last connection type was 1; test-count mode
            // always forces the local path.
            boolean isExternalNet = (mDevice.mLastConnectType == 1) ? false : true;

            if (ZsightApp.isTestCount()) {
                isExternalNet = false;
            }

            mPlayDao.requestVideo(mCmd, this, streamWidth, streamHeight, isExternalNet);
            mIsRunning = true;

        }
    }

    /**
     * 设置视频的分辨率
     * 
     * @param aVideoW 宽度
     * @param aVideoH 高度
     */
    public void SetVideoSize(int aVideoW, int aVideoH) {
        // Only stores the size and re-measures; the renderer picks it up when SetRenderWH runs.
        streamWidth = aVideoW;
        streamHeight = aVideoH;
        if (mDecodeHandler != null) {
            mDecodeHandler.sendEmptyMessage(1);
        }
    }

    /**
     * 设置渲染的大小，在surface呈现大小后调用
     */
    public void SetRenderWH() {
        if (mYUVRender != null) {
            // queueEvent runs on the GL thread, so the renderer is changed on the thread that
            // draws; stream size and mDst are read when the event runs, not when it is queued.
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    mYUVRender.SetRenderWH(streamWidth, streamHeight, mDst);
                }
            });
        }
    }

    /**
     * 关闭
     */
    public void stop() {
        // Any exception from the player is printed and dropped, and the running flag is cleared in
        // every case.
        try{
            if (mPlayDao != null) {
                mPlayDao.Stop(false);
            }
        }catch(Exception e){
            e.printStackTrace();
        } finally{
            mIsRunning = false;
        }
    }


    /**
     * 切换分辨率
     * 
     * @param aIsOpenAudio 切换完成后是否打开声音
     */
    public void switchSize(boolean aIsOpenAudio) {
        // Order matters: recompute the zoom bounds, stop the stream, clear mDst, then switch using
        // the current command, size and channel. mDevice must be non-null.
        if (mPlayDao != null) {
            if (mDecoderType == 3) {
                setZoomRange();
            }
            mPlayDao.Stop(true);
            reset();
            mPlayDao.Switch(this, mCmd, aIsOpenAudio, streamWidth, streamHeight, mDevice.which);
        }
    }

    /**
     * 切换视频通道
     * 
     * @param aWhich 通道数 从0开始
     * @param aIsOpenAudio 切换通道后是否需要同时打开声音
     */
    public void switchChannel(int aWhich, boolean aIsOpenAudio) {
        // The new channel is written into the shared DeviceInfo before Switch, so later calls and
        // restarts use it too.
        if (mPlayDao != null) {
            mPlayDao.Stop(true);
            SetRenderWH();
            mDevice.which = aWhich;
            mPlayDao.Switch(this, mCmd, aIsOpenAudio, streamWidth, streamHeight, mDevice.which);
        }
    }

    /**
     * 清空播放层的内部变量
     */
    public void clear() {
        if (mPlayDao != null) {
            mPlayDao.clear();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // Runs only for decoder type 3; zoom bounds are recomputed for the new width and mDst is
        // cleared. In full screen the GL surface gets the size from onMeasure instead of the
        // holder's size.
        if (mDecoderType == 3) {
            try {
                setZoomRange();
                reset();
                if (liveVideoFragment != null && liveVideoFragment.getIsFullScreen() == 2)
                    super.surfaceChanged(holder, format, measuredWidth, measuredHeight);
                else
                    super.surfaceChanged(holder, format, w, h);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // mIsInitOK becomes true on both decoder paths, which lets a pending start() go ahead.
        if (mDecoderType == 3) {
            try {
                super.surfaceCreated(holder);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            mHolder.setFormat(PixelFormat.RGB_565);
        }
        mIsInitOK = true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Posts the start retry that onDetachedFromWindow removed.
        if (mRetryStart) {
            mRetryStart = false;
            mDecodeHandler.sendEmptyMessageDelayed(INITOKMSG, 50);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // hasMessages must be read before removeMessages, or the pending retry would be forgotten.
        mRetryStart = mDecodeHandler.hasMessages(INITOKMSG);
        mDecodeHandler.removeMessages(INITOKMSG);
        try{
            super.onDetachedFromWindow();
        } catch(Exception e){
            LogUtils.e(true,e.getMessage());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        try {
            // Playback stops before the GL surface is torn down; clearing mIsInitOK makes the next
            // start() wait for a new surface.
            stop();
            super.surfaceDestroyed(holder);
        } catch (Exception e) {
            LogUtils.e(true, e.getMessage());
        }
        mIsInitOK = false;
    }

    /**
     * 获得netengine 在预览界面上需要获得当前预览的netengine 去获得当前帧
     * 
     * @return
     */
    public NetEngine getNetEngine() {
        // Depends on mIsRunning rather than a null check; mIsRunning is set only after a player is
        // created.
        return mIsRunning ? mPlayDao.getNetEngine() : null;
    }

    /**
     * 开始录像
     */
    public void StartRecord(String aFileName) {
        if (mPlayDao != null) {
            mPlayDao.StartRecord(aFileName);
        }
    }

    /**
     * 停止录像
     * 
     * @return
     */
    public int StopRecord() {
        // Returns 0 when no player exists.
        return (mPlayDao != null) ? mPlayDao.StopRecord() : 0;
    }

    /**
     * 打开/关闭声音
     * 
     * @param isOpen
     * @return
     */
    public boolean openSound(boolean isOpen) {
        // Sound and talk need both a player and a device that supports audio talk; otherwise the
        // result is false. A player without a device would fail here.
        return (mPlayDao != null && mDevice.SupportAudioTalk) ? mPlayDao.openSound(isOpen) : false;
    }

    /**
     * 设置是否打开/关闭麦克风说话
     * 
     * @param enable
     * @return
     */
    public boolean enableTalk(boolean enable) {
        return (mPlayDao != null && mDevice.SupportAudioTalk) ? mPlayDao.enableTalk(enable) : false;
    }

    public void setmPlayDao(Player mPlayDao) {
        this.mPlayDao = mPlayDao;
    }

    /**
     * mDevice的信息应该由外部设置过来，尽量不要改动设备对象的内部数据
     * 
     * @param device
     * @param parentHandler
     */
    public void setmDevice(DeviceInfo device, Handler parentHandler) {
        // Stores the device and handler without starting playback; a later INITOKMSG retry or
        // start() uses them.
        mActivityHandler = parentHandler;
        this.mDevice = device;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The layout bounds are captured once per reset(), before the gesture is handled, so
        // setScale compares against the unzoomed position.
        if (mOriginBottom == -1) {
            mOriginBottom = this.getBottom();
            mOriginLeft = this.getLeft();
            mOriginRight = this.getRight();
            mOriginTop = this.getTop();
            LogUtils.e(true, " mOriginTop: " + mOriginTop + " mOriginBottom: " + mOriginBottom + " mOriginLeft: " + mOriginLeft + " mOriginRight: " + mOriginRight);
        }
        return super.dispatchTouchEvent(event);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touch is handled only on the GL path, with a fragment present, its loading indicator
        // gone and the device online; otherwise false is returned and the event is not consumed.
        LogUtils.e(false, event.toString());
        boolean result = false;
        if (mDecoderType == 3) {
            if(liveVideoFragment != null && liveVideoFragment.getmLoading().getVisibility() == View.GONE && !liveVideoFragment.isOffline()){
                // Masking the action exposes ACTION_POINTER_DOWN and POINTER_UP, which carry the
                // pointer index in their high bits.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:// 单指触控
                        onTouchDown(event);
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:// 多指触控
                        onPointerDown(event);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        onTouchMove(event);
                        break;
                    case MotionEvent.ACTION_UP:// 单指手势结束触摸屏
                    case MotionEvent.ACTION_POINTER_UP:// 多指手势结束触摸屏中第一跟手指
                        mode = Mode.NONE;
                        break;
                    default:
                        mode = Mode.NONE;
                }
                result = true;
            }

        }
        return result;
    }

    public Mode getMode() {
        LogUtils.e(false, mode.toString());
        return mode;
    }
    private void onTouchDown(MotionEvent event) {

        // Each single-finger press also toggles the overlays, so a tap shows or hides them as well
        // as starting a drag.
        mode = Mode.DRAG;
        mStartX = (int) event.getX();
        mStartY = (int) event.getY();

        lastX = mStartX;
        lastY = mStartY;

        Configuration mConfiguration = this.getResources().getConfiguration(); //获取设置的配置信息
        int ori = mConfiguration.orientation; //获取屏幕方向
        // In landscape the action bar is toggled, and the PTZ panel is toggled only while the PT
        // button is visible.
        if (ori == Configuration.ORIENTATION_LANDSCAPE) {
            //横屏
            if(liveVideoFragment.getLive_video_horizontal_action_layout().getVisibility() == View.VISIBLE){
                liveVideoFragment.getLive_video_horizontal_action_layout().setVisibility(View.GONE);
            } else{
                liveVideoFragment.getLive_video_horizontal_action_layout().setVisibility(View.VISIBLE);
            }

            if(liveVideoFragment.getmPTbt().getVisibility() == View.VISIBLE){
                if(liveVideoFragment.getmPTZ().getVisibility() == View.VISIBLE){
                    liveVideoFragment.getmPTZ().setVisibility(View.GONE);
                } else {
                    liveVideoFragment.getmPTZ().setVisibility(View.VISIBLE);
                }

            }

        }

    }

    private void onPointerDown(MotionEvent event) {
        // Only exactly two pointers start zooming; a third finger leaves the mode unchanged.
        if (event.getPointerCount() == 2) {
            mode = Mode.ZOOM;
            mBeforeLenght = getDistance(event);
        }
    }

    private void onTouchMove(MotionEvent event) {
        float scalex = mDst.right / Float.valueOf(String.valueOf(this.getWidth()));
        float scaley = mDst.bottom / Float.valueOf(String.valueOf(this.getHeight()));
        float left = 0;
        float top = 0;

        if (mode == Mode.DRAG) {
            if (isControlH || isControlV) {
                // The vertical delta is negated, so moving the finger down by 20 px lowers
                // mDst.top by 20.
                dx = (event.getX() - lastX);
                dy = -(event.getY() - lastY);

                left = dx + mDst.left;
                top = dy + mDst.top;

            }

            // The offset cannot go past the right or bottom edge: view width 1080 and picture
            // width 2160 allow left down to -1080. setFrame caps it above at 0.
            if (left < getWidth() - mDst.right) {
                left = getWidth() - mDst.right;
            }

            if (top < getHeight() - mDst.bottom) {
                top = getHeight() - mDst.bottom;
            }

            if (isControlH || isControlV) {
                setFrame(left, top, mDst.right, mDst.bottom);
            }
        }

        else if (mode == Mode.ZOOM) {

            mAfterLenght = getDistance(event);
            dstNewCenterPoint = new Point(this.getWidth() / 2, this.getHeight() / 2);
            float gapLenght = mAfterLenght - mBeforeLenght;
            // Steps smaller than 5 px are ignored. From 300 to 330 px the scale is 1.1, and the
            // new spacing becomes the base for the next step.
            if (Math.abs(gapLenght) > 5f) {
                mScale = mAfterLenght / mBeforeLenght;
                setScale(mScale);
                mBeforeLenght = mAfterLenght;
                if (mDst.right == mMin) {
                    return;
                }
            }
        }
        // Skipped when a zoom step leaves the picture at minimum width, because of the return
        // above.
        lastX = event.getX();
        lastY = event.getY();
    }

    private float getDistance(MotionEvent event) {

        // Uses the first two pointers only.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);

        return (float) Math.sqrt(x * x + y * y);
    }

    @SuppressLint("NewApi")
    private void setScale(float scale) {
        int left, top, right, bottom;

        // Half of the size change goes to each side: width 1080 at scale 1.1 gives (int)(108)/2 =
        // 54 px.
        int disX = (int) (mDst.right * Math.abs(1 - scale)) / 2;
        int disY = (int) (mDst.bottom * Math.abs(1 - scale)) / 2;

        // Zooming in stops at mMax or once the label already shows the maximum (maxScale 4 prints
        // as 4.0X); zooming out stops at mMin.
        if ((scale > 1) && (mDst.right <= mMax)) {

            if (scaleText.getText().toString().equals("4.0X")) {
                return;
            }

            left = mDst.left - disX;
            top = mDst.top - disY;
            right = mDst.right + disX;
            bottom = mDst.bottom + disY;

            // The expanded edges decide whether dragging is allowed in each direction.
            if ((top <= mOriginTop) && (bottom >= mOriginBottom)) {
                isControlV = true;
            } else {
                isControlV = false;
            }

            if ((left <= mOriginLeft) && (right >= mOriginRight)) {
                isControlH = true;
            } else {
                isControlH = false;
            }
            // The final offset moves the picture by the gap between the view centre and the
            // picture centre: x is view minus picture, y is picture minus view, matching the
            // flipped vertical drag.
            dstCenterPoint = getRectCenterPoint();
            int DelX = dstNewCenterPoint.x - dstCenterPoint.x;
            int DelY = dstCenterPoint.y - dstNewCenterPoint.y;

            left = mDst.left + DelX;
            top = mDst.top + DelY;

        } else if ((scale < 1) && (mDst.right >= mMin)) {

            left = mDst.left + disX;
            top = mDst.top + disY;
            right = mDst.right - disX;
            bottom = mDst.bottom - disY;

        } else {
            return;
        }

        // The picture is never smaller than the view in either direction.
        if (bottom < getHeight()) {
            bottom = getHeight();
        }

        if (right < getWidth()) {
            right = getWidth();
        }

        // The zoom label changes only when the frame was accepted.
        if (setFrame(left, top, right, bottom)) {
            setScaleText(mDst.right, this.getWidth(), View.VISIBLE);
        }

    }

    private boolean setFrame(float left, float top, int right, int bottom) {

        // Rejects a width outside mMin..mMax before the zero substitution below.
        if (!check(left, top, right, bottom)) {
            return false;
        }

        // A cleared mDst has zero size; this treats it as filling the view.
        if (right == 0 || bottom == 0) {
            right = getWidth();
            bottom = getHeight();
        }

        if (right >= mMax || right < mMin) {
            return false;
        }

        // A current width already out of range blocks changes, unless it is zero after reset().
        if (mDst.right != 0 && (mDst.right > mMax || mDst.right < mMin)) {
            return false;
        }
        // Offsets stay at or below 0, so no gap opens at the top or left of the picture.
        if (left > 0) {
            left = 0;
        }
        if (top > 0) {
            top = 0;
        }

        if ((getWidth() >= 1080 && getWidth() != 1152) || (getWidth() != 1915)) {
            // Fixed pixel caps of 4090 wide and 2285 high; past them the label shows the maximum
            // factor and the frame is refused.
            if (right < -(4090 - getWidth()) || right > 4090) {

                CharSequence charSequence = Html.fromHtml(
                        "<font color=#FFFFFF>" +
                                maxScale + "X</font>");
                scaleText.setText(charSequence);
                return false;
            } else if (bottom < -(2285 - getHeight()) || bottom > 2285) {

                CharSequence charSequence = Html.fromHtml(
                        "<font color=#FFFFFF>" +
                                maxScale + "X</font>");
                scaleText.setText(charSequence);
                return false;
            }


        }

        // left/top are the offset and right/bottom the drawn size, the layout getRectCenterPoint
        // and the drag clamps rely on.
        mDst.left = Math.round(left);
        mDst.top = Math.round(top);
        mDst.right = right;
        mDst.bottom = bottom;

        // The renderer draws only on request, so the flag and requestRender are both needed for
        // the change to appear.
        mYUVRender.mIsNeedRender = true;
        this.requestRender();
        Log.v("zsight-zoom-log", "  left:  " + left + "  top:  " + top + "  right:  " + right + "  bottom  "
                + bottom);
        return true;
    }

    public void reset() {
        // A zero mDst makes setFrame use the view size, and -1 bounds make the next touch capture
        // them again.
        mDst.left = 0;
        mDst.top = 0;
        mDst.right = 0;
        mDst.bottom = 0;

        mOriginBottom = -1;
        mOriginLeft = -1;
        mOriginRight = -1;
        mOriginTop = -1;
    }

    public void setScaleText(int aScale, float layoutParamsWidth, int visibility) {

        if (scaleText != null) {

            // Ratio of drawn width to view width: 2160/1080 shows 2.0X. At 1.1 or below the label
            // is hidden, above 3.95 it shows maxScale, and above maxScale it is left unchanged.
            if (aScale / layoutParamsWidth > maxScale) {
                return;
            }

            if (aScale / layoutParamsWidth <= 1.1) {
                scaleText.setVisibility(View.INVISIBLE);
            } else {
                scaleText.setVisibility(visibility);
            }

            if (aScale / layoutParamsWidth > 3.95) {

                CharSequence charSequence = Html
                        .fromHtml("<font color=#FFFFFF>" + maxScale + "X</font>");
                scaleText.setText(charSequence);

            } else {
                // Keeps one decimal by cutting the string, not rounding: 2.37 shows 2.3X.
                String s = String.valueOf(aScale / layoutParamsWidth);
                CharSequence charSequence = Html
                        .fromHtml("<font color=#FFFFFF>"
                                + s.substring(0, s.indexOf(".") + 2)
                                + "X</font>");
                scaleText.setText(charSequence);

            }
        }

    }

    public void setZoomRange() {
        // Every branch gives a factor of 4. Before layout the width is 0, so mMax and mMin are
        // both 0.
        float zoomMaxW = (streamWidth > 320) ? 4 : 4;
        if (streamWidth > 640) {
            zoomMaxW = 4f;
        }

        if (streamWidth >= 1280) {
            zoomMaxW = 4f;
        }

        maxScale = zoomMaxW;
        // With a 1080 px view, widths from 1080 to 4320 are allowed.
        mMax = this.getWidth() * (zoomMaxW);
        mMin = this.getWidth();
    }

    public boolean check(float left, float top, int right, int bottom) {

        Rect temp = new Rect();

        // Only the width is tested; left, top and bottom are not checked.
        temp.left = Math.round(left);
        temp.top = Math.round(top);
        temp.right = right;
        temp.bottom = bottom;

        boolean isRight = temp.right > mMax;
        return !(isRight || temp.right < mMin);
    }

    /**
     * 获取显示矩形的中心坐标
     * 
     * @return 中心点
     */
    private Point getRectCenterPoint() {
        // The width and height are halved in integer arithmetic before the float conversion, so
        // 0 + 1001 / 2 gives 500.
        float x = mDst.left + mDst.right / 2;
        float y = mDst.top + mDst.bottom / 2;
        // Rounding is applied to the already-halved sizes.
        return new Point(Math.round(x), Math.round(y));
    }

    /**
     * Only stores the flag.
     */
    public void setReceiveStream(boolean isReceiveStream) {
        this.isReceiveStream = isReceiveStream;
    }
}
