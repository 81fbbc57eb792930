/*
 * A Gallery that turns every fling into one D-pad step, so a swipe moves one item instead of
 * sliding freely. Each fling records its direction in isSlide/isLeftDirection and, when a Handler
 * was set, sends it a message whose what is 0x97 for a rightward finger move and 0xa1 otherwise.
 * Drag scrolling is routed through the onScrollListener, which decides whether the drag may move
 * the gallery, so a listener must be set before the user can scroll.
 */
package com.evdavel.zsight.ui.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

public class MyGallery extends Gallery {
	private boolean isLeftDirection;
	private boolean isFirst;
	private boolean isLast;
	private boolean isToasted;
	private boolean isSlide;
	private int FLINGTHRESHOLD;

	public boolean isLeftDirection() {
		return isLeftDirection;
	}

	public void setLeftDirection(boolean isLeftDirection) {
		this.isLeftDirection = isLeftDirection;
	}

	public boolean isSlide() {
		return isSlide;
	}

	public void setSlide(boolean isSlide) {
		this.isSlide = isSlide;
	}

	public MyGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Converts 20 dp to pixels with rounding; at density 2.0 this is 20 * 2.0 + 0.5 = 40.5,
		// truncated to 40.
		FLINGTHRESHOLD = (int) (20.0f * getResources().getDisplayMetrics().density + 0.5f);
	}

	private boolean isScrollingLeft(MotionEvent e1, MotionEvent e2) {
		// True when the finger moved right, e.g. e1.x = 100 and e2.x = 300, which the gallery
		// treats as going back toward earlier items.
		return e2.getX() > e1.getX();
	}

	private Handler mHandler;

	public Handler getmHandler() {
		return mHandler;
	}

	public void setmHandler(Handler mHandler) {
		this.mHandler = mHandler;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		int KeyCode = 0;
		isSlide = true;
		if (isScrollingLeft(e1, e2)) {
			KeyCode = KeyEvent.KEYCODE_DPAD_LEFT;
			if (mHandler != null) {
				isLeftDirection = true;
				Message msg = mHandler.obtainMessage();
				msg.what = 0x97;
				mHandler.sendMessage(msg);
			}
		} else {
			KeyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
			isLeftDirection = false;
			if (mHandler != null) {
				Message msg = mHandler.obtainMessage();
				msg.what = 0xa1;
				mHandler.sendMessage(msg);
			}
		}
		// Feeding a D-pad key into onKeyDown makes the gallery move by exactly one item instead of
		// running the velocity-based fling; returning true consumes the fling.
		onKeyDown(KeyCode, null);
		return true;
	}

	public onScrollListener scrollListener;

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,

	float distanceY) {
		// When the listener refuses, super still handles the scroll event but with zero distances,
		// so the gallery does not move.
		if (scrollListener.onScroll(isScrollingLeft(e1, e2))) {
			return super.onScroll(e1, e2, distanceX, distanceY);
		} else {
			return super.onScroll(e1, e2, 0, 0);
		}
	}

	public void setScrollListener(onScrollListener scrollListener) {
		this.scrollListener = scrollListener;
	}

	public interface onScrollListener {
		public boolean onScroll(boolean isLeft);
	}
}
