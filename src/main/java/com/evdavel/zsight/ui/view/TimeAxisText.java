/*
 * A centred TextView drawn over a filled rounded rectangle that covers the whole view. The
 * background Paint is built lazily and cached, and setBkgColor drops the cache so the next draw
 * rebuilds it with the new colour.
 */
package com.evdavel.zsight.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class TimeAxisText extends TextView {
	
	public static final int DEF_ROUNDRECT_RATE = 10;
	
	protected Context mContext;
	protected int mBkgColor = 0xFF24BCFB;
	private Paint mBkgPaint;

	public TimeAxisText(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init(context, attrs);
	}
	
	public void setBkgColor(int clr) {
		mBkgColor = clr;
		// Clearing the cache makes getBkgPaint rebuild the paint, but no redraw is requested here.
		mBkgPaint = null;
	}
	
	private void init(Context context, AttributeSet attrs) {
		mContext = context;
		
		setGravity(Gravity.CENTER);
	}
	
	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		RectF rc = new RectF(0, 0, getWidth(), getHeight());
		// The background is drawn before super.onDraw so the text lands on top; the corner radius
		// is 10 px on both axes.
		canvas.drawRoundRect(rc, DEF_ROUNDRECT_RATE, DEF_ROUNDRECT_RATE, getBkgPaint());
		
		super.onDraw(canvas);
	}
	
	private Paint getBkgPaint() {
		if (mBkgPaint == null) {
			mBkgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

			mBkgPaint.setAntiAlias(true);
			mBkgPaint.setColor(mBkgColor);
			mBkgPaint.setStyle(Paint.Style.FILL);
			mBkgPaint.setStrokeWidth(5.0f);
		}
		return mBkgPaint;
	}

}
