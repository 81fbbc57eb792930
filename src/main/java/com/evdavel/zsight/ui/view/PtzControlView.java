/*
 * A joystick for pan-tilt control: a knob bitmap is drawn at mRockerPosition inside a wheel
 * centred on mCtrlPoint, and touches move the knob and report direction codes to a
 * SingleRudderListener. init(scale) must run before use, since it sizes the knob and wheel from
 * dp, loads the idle and pressed knob bitmaps and sets the centre; until then onDraw draws
 * nothing. Dragging past the wheel edge picks one of four codes from the angle, and releasing
 * sends 0.
 */
package com.evdavel.zsight.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.evdavel.zsight.activity.R;
import com.evdavel.zsight.utils.MathUtils;

public class PtzControlView extends View
{

	private float scale;
	
	public int isHide = 0;

	private Paint mPaint;

	public Point mCtrlPoint;

	private int mRudderRadius = 25;

	public int mWheelRadius = 80;

	public Point mRockerPosition;

	private Bitmap bitmap2, bitmap3, bitmap4, bitmap5, bitmap;

	private int currDirection = -1;

	public Canvas canvas;
	
    public PtzControlView(Context context)
    {
        super(context);
    }

    public PtzControlView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void init(float scalei)
    {
    	scale=scalei;
    	// With scale 2.0 the knob radius is 30 px and the wheel radius 90 px, so the centre lands
    	// at (120, 120).
    	mRudderRadius=dip2px(15);
    	mWheelRadius=dip2px(45);
    	bitmap2 = BitmapFactory.decodeResource(getResources(), R.drawable.print2);
		bitmap3 = BitmapFactory.decodeResource(getResources(), R.drawable.print3);
		
		bitmap4 = Bitmap.createScaledBitmap(bitmap2, mRudderRadius * 2, mRudderRadius * 2,
                false);
		bitmap5 = Bitmap.createScaledBitmap(bitmap3, mRudderRadius * 2, mRudderRadius * 2,
                false);

		bitmap=bitmap4;
		
	    mCtrlPoint = new Point(mRudderRadius + mWheelRadius, mRudderRadius + mWheelRadius);

	    mPaint = new Paint();
		mPaint.setAntiAlias(true);
		
		mRockerPosition = new Point(mCtrlPoint);
    }

    public  int dip2px(float dpValue) {
        // Adding 0.5 before truncating rounds to the nearest pixel; for example, scale 1.5 and 15
        // dp give 22.5 + 0.5 = 23.
        return (int) (scale * dpValue + 0.5f);
    }

	@Override
	protected void onDraw(Canvas canvas) {
		if (bitmap!=null) {
		this.canvas=canvas;
        canvas.drawBitmap(bitmap, mRockerPosition.x - mRudderRadius, mRockerPosition.y  - mRudderRadius, mPaint);
		}
		super.onDraw(canvas);
	}

	private SingleRudderListener listener = null;

	public void setSingleRudderListener(SingleRudderListener rockerListener) {
		listener = rockerListener;
	}

	public interface SingleRudderListener {
		void onSteeringWheelChanged(int action);
	}
	int len;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try
		{
			// While isHide is non-zero, the event only causes a 200 ms sleep; the method still
			// redraws and returns true.
			if(isHide==0){
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			currDirection = -1;
			/**
			 * 如果摇杆移动到圆外面，跳出
			 * */
			len = MathUtils.getLength(mCtrlPoint.x,mCtrlPoint.y, event.getX(), event.getY());
			// A press outside the wheel returns at once and skips the sleep and the redraw, but
			// the later MOVE events of that gesture are still handled.
			if (len > mWheelRadius) {
				return true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			bitmap=bitmap5;
			len = MathUtils.getLength(mCtrlPoint.x, mCtrlPoint.y, event.getX(), event.getY());
			// Inside the wheel the knob follows the finger and no direction is sent. Directions
			// are reported only past the wheel radius, where the knob is pinned to the rim.
			if (len <= mWheelRadius) {
				mRockerPosition.set((int) event.getX(), (int) event.getY());
			} else {
				mRockerPosition = MathUtils.getBorderPoint(mCtrlPoint, new Point((int) event.getX(), (int) event.getY()), mWheelRadius);
				float radian = MathUtils.getRadian(mCtrlPoint, new Point((int) event.getX(), (int) event.getY()));
				int direction = getDirection(radian);
				// Sends 0 and then the new code, and only when the code differs from
				// currDirection, so holding the finger in one sector reports it once.
				if (listener != null && direction != -1 && direction != currDirection) {
					currDirection = direction;
					listener.onSteeringWheelChanged(0);
					listener.onSteeringWheelChanged(direction);
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			currDirection = -1;
			bitmap=bitmap4;
			mRockerPosition = new Point(mCtrlPoint);
			if (listener != null)
				listener.onSteeringWheelChanged(0);
			break;
		}
			Thread.sleep(40);
		}
			else{
					Thread.sleep(200);
			}
		}
		catch (Exception e)
		{
			
		}
		invalidate();
		return true;
	}
	
	public void setSize(int aWidth,int aHeight)
	{
		ViewGroup.LayoutParams lp = getLayoutParams();
		lp.width = aWidth;
		lp.height = aHeight;
	}

	private int getDirection(float radian) {
		// Folds the angle into 0–360: negative values are negated and the rest become 360 minus
		// the value. For example, −90 gives 90 (direction 3), 45 gives 315 (direction 4), and 0
		// gives 360 (direction 2).
		int degrees = (int) Math.round(radian / Math.PI * 180);
		degrees = degrees < 0 ? -degrees : 180 - degrees + 180;
		int direction = -1;
		if (degrees > 315 || degrees <= 45)
			direction = 2;
		else if (degrees > 45 && degrees <= 135)
			direction = 3;
		else if (degrees > 135 && degrees <= 225)
			direction = 1;
		else if (degrees > 225 && degrees <= 315)
			direction = 4;
		return direction;
	}
}
