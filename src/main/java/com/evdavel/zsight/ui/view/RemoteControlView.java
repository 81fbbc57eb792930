/*
 * A five-key directional pad (up, down, left, right and centre) that reports each key's press and
 * release to a RemoteControlListener. The attribute constructor inflates remotecontrolview into
 * this layout and makes this view the touch listener of every key. onTouch turns DOWN into status
 * 0 and UP or CANCEL into status 1, and onAction maps the touched key's id to that key's own code.
 */
package com.evdavel.zsight.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evdavel.zsight.activity.R;

public class RemoteControlView extends LinearLayout implements View.OnTouchListener
{
    private ImageView mUpBt;

    private ImageView mDownBt;

    private ImageView mLeftBt;

    private ImageView mRightBt;

    private ImageView mOKBt;
    
    private RemoteControlListener mListener;

    private boolean mActioning = false;

    /**
     * Only the attribute constructor calls init, so a view built with this one has no keys.
     */
    public RemoteControlView(Context context)
    {
        super(context);
    }

    public RemoteControlView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }
    
    /**
     * Returns the spec size for AT_MOST or EXACTLY and 500 for UNSPECIFIED; measureWidth follows
     * the same rule.
     */
    private int measureHeight(int measureSpec)
    {
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        int result = 500;
        if (specMode == MeasureSpec.AT_MOST)
        {
            result = specSize;
        }
        else if (specMode == MeasureSpec.EXACTLY)
        {
            result = specSize;
        }
        return result;
    }
    
    private int measureWidth(int measureSpec)
    {
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        int result = 500;
        if (specMode == MeasureSpec.AT_MOST)
        {
            result = specSize;
        }
        else if (specMode == MeasureSpec.EXACTLY)
        {
            result = specSize;
        }
        return result;
    }
    
    private void init(Context context)
    {
        View control = LayoutInflater.from(context).inflate(R.layout.remotecontrolview, this, true);

        mUpBt = (ImageView) control.findViewById(R.id.up);
        mDownBt = (ImageView) control.findViewById(R.id.down);
        mLeftBt = (ImageView) control.findViewById(R.id.left);
        mRightBt = (ImageView) control.findViewById(R.id.right);
        mOKBt = (ImageView) control.findViewById(R.id.center);
        
        mUpBt.setOnTouchListener(this);
        mDownBt.setOnTouchListener(this);
        mLeftBt.setOnTouchListener(this);
        mRightBt.setOnTouchListener(this);
        mOKBt.setOnTouchListener(this);
	    }
        
    /**
     * It takes a RemoteControlListener, so it overloads View.setOnClickListener rather than
     * replacing it.
     */
    public void setOnClickListener(RemoteControlListener listener)
    {
        mListener = listener;
    }
    
    public interface RemoteControlListener
    {
        public void onRemoteControlClick(int code, int aKey);
    }
    
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        final int action = event.getAction();
        // ACTION_MASK strips the pointer index, so secondary-pointer events fall through to
        // default and are ignored.
        switch (action & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN:
                mActioning = true;
                v.setSelected(true);
                onAction(v,0);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mActioning = false;
                // The release is reported before the key is deselected, and CANCEL counts as a
                // release, so each reported press is paired with a status 1.
                onAction(v,1);
                v.setSelected(false);
                break;
            default:
                break;
        }
        // Returning true consumes every event, so the key's own onTouchEvent and any ordinary
        // click listener on it never run.
        return true;
    }
    
    private void onAction(View v,int aStatus)
    {
        // With no listener set, a press only changes the key's selected state. Ids other than the
        // five keys are ignored.
        if (mListener != null)
        {
            switch (v.getId())
            {
                case R.id.center:
                    mListener.onRemoteControlClick(0x10000014,aStatus);
                    break;
                case R.id.up:
                    mListener.onRemoteControlClick(0x10000012,aStatus);
                    break;
                case R.id.down:
                    mListener.onRemoteControlClick(0x10000013,aStatus);
                    break;
                case R.id.left:
                    mListener.onRemoteControlClick(0x10000010,aStatus);
                    break;
                case R.id.right:
                    mListener.onRemoteControlClick(0x10000011,aStatus);
                    break;

            }
        }
    }
    
    
}
