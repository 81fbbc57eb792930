/*
 * Draws a playback progress bar: a background scaled to the view, start and end time labels at the
 * two sides, a nine-patch track between them and a fill bar whose length follows currentTime
 * within startTime..endTime. setStartAndEndTime must run before the first draw, because
 * drawProgress uses the formatted strings and their measured widths. setCurrentTime uses
 * postInvalidate, so it can be called off the UI thread. onMeasure rescales the background
 * whenever the measured size changes.
 */
package com.evdavel.zsight.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.evdavel.zsight.activity.R;

public class VideoPlayProgressView extends View {

	public String strStartTime;
	public String strEndTime;
	private Bitmap bg, bgScaled, bar, barBox;
	private NinePatchDrawable barBoxBound;
	private int paddingLeft, paddingRight;
	private long startTime, endTime;
	private long currentTime;
	private int mWidth;
	/**
	 * Pixel widths of the two labels; the track starts after startLen and ends endLen before the
	 * right padding.
	 */
	public float startLen, endLen;

	public Paint mPaint;
	/**
	 * Calls initView, since setStartAndEndTime and onDraw need the bitmaps and paint it
	 * creates.
	 */
	public VideoPlayProgressView(Context context) {
		super(context);
		initView();
	}

	public VideoPlayProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public VideoPlayProgressView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	private void TestData() {
		startTime = 10;
		endTime = 1000;
		currentTime = 300;
	}

	private void initView() {
		paddingLeft = getPaddingLeft();
		paddingRight = getPaddingRight();
		bg = BitmapFactory.decodeResource(getResources(),
				R.drawable.video_play_view_bg);

		barBox = BitmapFactory.decodeResource(getResources(),
				R.drawable.progress_bg);
		// Passing the bitmap's nine-patch chunk lets the track stretch only its stretchable
		// regions when it is sized to the track rectangle.
		byte[] chunk = barBox.getNinePatchChunk();    
		barBoxBound = new NinePatchDrawable(barBox,chunk,new Rect(),null);

		bar = BitmapFactory.decodeResource(getResources(), R.drawable.progress_bar);
		
		mPaint = new Paint();
		mPaint.setColor(Color.rgb(174, 184, 203));
		mPaint.setTextSize(mPaint.getTextSize() + 5);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = measureHeight(heightMeasureSpec);
		int width = measureWidth(widthMeasureSpec);

		setMeasuredDimension(width, height);
		// Scales the original bg, only when the measured size is non-zero and has changed.
		if (width > 0 && height > 0 && (bgScaled == null
				|| bgScaled.getWidth() != width || bgScaled.getHeight() != height)) {
			bgScaled = Bitmap.createScaledBitmap(bg, width, height, true);
		}
	}

	/**
	 * Takes the spec size under AT_MOST or EXACTLY; otherwise it falls back to 50 px, as
	 * measureWidth falls back to 500 px.
	 */
	private int measureHeight(int measureSpec) {
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		int result = 50;
		if (specMode == MeasureSpec.AT_MOST) {
			result = specSize;
		} else if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		}
		return result;
	}

	private int measureWidth(int measureSpec) {
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		int result = 500;
		if (specMode == MeasureSpec.AT_MOST) {
			result = specSize;
		} else if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		}
		return result;
	}

	public void setStartAndEndTime(long starttime, long endtime) {
		startTime = starttime;
		endTime = endtime;
		
		// Both times are cast to int and treated as seconds.
		strStartTime = FormatTime((int)startTime);
		strEndTime = FormatTime((int)endTime);

		startLen = mPaint.measureText(strStartTime);
		endLen = mPaint.measureText(strEndTime);
	}

	public void setCurrentTime(long currenttime) {
		currentTime = currenttime;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (bgScaled != null) {
			canvas.drawBitmap(bgScaled, 0, 0,null);
		}
		drawProgress(canvas);
	}
	
	/**
	 * Formats seconds as HH:MM:SS, with hours wrapping at 24; for example 3725 gives 1 h, 2 min
	 * and 5 s, so "01:02:05", and 90000 gives hour 25 % 24 = 1, so "01:00:00".
	 */
	private String FormatTime(int time){
		int hour = (time/3600)%24;
		int min = (time/60)%60;
		int sec = time%60;
		StringBuffer buffer = new StringBuffer();
		if(hour >= 0){
			if(hour < 10){
				buffer.append("0");
			}
			buffer.append(hour);
			buffer.append(":");
		}
		if(min < 10){
			buffer.append("0");
		}
		buffer.append(min);
		buffer.append(":");
		if(sec < 10){
			buffer.append("0");
		}
		buffer.append(sec);
		return buffer.toString();
	}

	private void drawProgress(Canvas canvas) {
		
		canvas.drawText(strStartTime, getPaddingLeft(), getHeight()/2 + 5, mPaint);
		canvas.drawText(strEndTime, getWidth() - getPaddingRight() - endLen, getHeight()/2 + 5, mPaint);
		
		int start_x = (int) (getPaddingLeft() + startLen);
		int end_x = (int) (getWidth() - getPaddingRight() - endLen);
		int start_y = getHeight()/2 - barBox.getHeight()/2;
		int end_y = getHeight()/2 + barBox.getHeight()/2;
		
		// The fill's full span is 10 px shorter than the track.
		mWidth = end_x - start_x - 10;
		
		Rect dstrect = new Rect(start_x, start_y, end_x, end_y);
		barBoxBound.setBounds(dstrect);
		barBoxBound.draw(canvas);
		
		// Uses the bar bitmap without its right-most 20 px.
		Rect srcRect = new Rect(0, 0, bar.getWidth() - 20, bar.getHeight());
		
		int end_x_progress = 0;
		if (endTime > startTime)
		{
			// The product is computed in long before dividing, and the guard avoids a zero
			// divisor. For example, with start_x 100, mWidth 290 and times 10, 1000 and 300, the
			// result is 100 + 290*290/990 = 184.
			end_x_progress = start_x + (int)((currentTime - startTime) * mWidth / (endTime - startTime));
		}

		// Clamps the fill to the track end, and shows it as full from the last second onward.
		if (end_x_progress > end_x || currentTime >= endTime - 1)
			end_x_progress = end_x;
		
		// The fill is centred vertically using its own bitmap height, not the track's.
		start_y = getHeight()/2 - bar.getHeight()/2;
		end_y = getHeight()/2 + bar.getHeight()/2;
		Rect dstrect1 = new Rect(start_x, start_y, end_x_progress, end_y);
		canvas.drawBitmap(bar, srcRect, dstrect1,null);
	}
}
