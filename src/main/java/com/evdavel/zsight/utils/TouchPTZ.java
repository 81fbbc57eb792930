/*
 * Turns a touch drag into at most one direction per gesture. Each move is measured from the point
 * where the finger went down. Once the offset on the dominant axis passes a quarter of the screen,
 * the direction is reported through OnTouchResult and later moves are ignored. Lifting or
 * cancelling after a reported direction sends GESTURE_MOVEOVER, and each new press re-arms
 * detection.
 */
package com.evdavel.zsight.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.WindowManager;

public class TouchPTZ 
{
    private Context mContext;
    private OnTouchResult mOnTouchResult;
    private DisplayMetrics dm;

    public static final int GESTURE_UP      = 0x00;
    public static final int GESTURE_DOWN    = 0x01;
    public static final int GESTURE_LEFT    = 0x02;
    public static final int GESTURE_RIGHT   = 0x03;
    public static final int GESTURE_MOVEOVER= 0x04;

    public int MIN_MOVE_DUT = 100;

    public float MOVE_MIN_X = 0;
    public float MOVE_MIN_Y = 0;

    public float mLastEventX;
    public float mLastEventY;

    /* stateMachine */
    public static final int IDIE = 0;
    public static final int START = 1;
    /**
     * Stays IDIE until a direction is reported in the current gesture, then becomes START; only
     * doResult sets START.
     */
    public int mState = IDIE;

    public TouchPTZ(Context c, OnTouchResult onTouchResult)
    {
        mContext = c;
        mOnTouchResult = onTouchResult;

        dm = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(dm);

        // The division is done in integers before widening, so a display 1080 pixels wide gives
        // 270.
        MOVE_MIN_X = dm.widthPixels/4;
        MOVE_MIN_Y = (dm.heightPixels/4);
    }

    public void onTouchEvent(MotionEvent event)
    {
        if(event.getAction() ==MotionEvent.ACTION_DOWN)
        {
            mLastEventX = event.getX();
            mLastEventY = event.getY();
            mState = IDIE;
        }
        else if(event.getAction() ==MotionEvent.ACTION_MOVE)
        {
            if (mState != IDIE) return;

            // Offsets stay relative to the down point, because mLastEventX and mLastEventY are not
            // updated during moves.
            float lXOff = event.getX() - mLastEventX;
            float lYOff = event.getY() - mLastEventY;

            float expandX = Math.abs(lXOff);
            float expandY = Math.abs(lYOff);

            // Ties go to the horizontal axis. An offset must be strictly beyond the threshold, so
            // the <= 0 branches only ever see negative offsets.
            if (expandX >= expandY) {
                if (lXOff > MOVE_MIN_X || lXOff < -(MOVE_MIN_X)) {
                    if (lXOff > 0) {
                        doResult(GESTURE_RIGHT);
                    } else if (lXOff <= 0) {
                        doResult(GESTURE_LEFT);
                    }
                }
            } else {
                if (lYOff > MOVE_MIN_Y || lYOff < -(MOVE_MIN_Y)) {
                    if (lYOff > 0) {
                        doResult(GESTURE_DOWN);
                    } else if (lYOff <= 0) {
                        doResult(GESTURE_UP);
                    }
                }
            }
        }
        else if(event.getAction() ==MotionEvent.ACTION_UP || event.getAction() ==MotionEvent.ACTION_CANCEL)
        {
            if (mState == START) {
                doResult(GESTURE_MOVEOVER);
            }
            mState = IDIE;
        }
    }

    /**
     * With no listener, nothing is reported and the state stays IDIE, so later moves keep being
     * checked.
     */
    public void doResult(int result)
    {
        if(mOnTouchResult!=null)
        {
            mState = START;
            mOnTouchResult.OnPTResult(result);
        }
    }

    public interface OnTouchResult
    {
        public void OnPTResult(int result);
    }

}
