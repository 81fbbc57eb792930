/*
 * An ImageView that can be pinch-zoomed between its first laid-out width and twice that width, and
 * dragged while enlarged. On the first touch, dispatchTouchEvent records the original frame.
 * onTouchEvent then routes each action: DOWN starts a drag, a second pointer starts a zoom, MOVE
 * applies whichever mode is active, and UP or CANCEL ends it. setScale resizes the frame through
 * setFrame and sets isControlH and isControlV, which onTouchMove reads to decide whether each axis
 * may be dragged.
 */
package com.evdavel.zsight.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.evdavel.zsight.utils.LogUtils;

public class HelpImageView extends ImageView {

	public HelpImageView(Context context) {
		super(context);
	}

	public HelpImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Edges of the frame before any zoom, captured on the first dispatched touch; -1 in
	 * mOriginBottom means they have not been captured yet.
	 */
	private int mOriginBottom = -1;
	private int mOriginLeft = -1;
	private int mOriginRight = -1;
	private int mOriginTop = -1;

	public boolean dispatchTouchEvent(MotionEvent event) {
		// They are captured only once, so a later relayout does not refresh these bounds.
		if (mOriginBottom == -1) {
			mOriginBottom = getBottom();
			mOriginLeft = getLeft();
			mOriginRight = getRight();
			mOriginTop = getTop();
			LogUtils.e(true, " mOriginTop: " + mOriginTop + " mOriginBottom: " + mOriginBottom + " mOriginLeft: " + mOriginLeft
					+ " mOriginRight: " + mOriginRight);
		
		    // Width limits for zooming. For example, origin left 0 and right 300 give mMin 300 and
		    // mMax 600; setScale grows the view only while its width is at most mMax and shrinks
		    // it only while its width is at least mMin.
		    mMax=2*(mOriginRight-mOriginLeft);
		    mMin=mOriginRight-mOriginLeft;
			
		}

		return super.dispatchTouchEvent(event);
	}

	private int mMax;
	private int mMin;
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		LogUtils.e(false, event.toString());
		// Masking removes the pointer-index bits, so POINTER_DOWN and POINTER_UP match for any
		// finger.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			onTouchDown(event);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			mode = Mode.NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			onTouchMove(event);
			break;
		case MotionEvent.ACTION_UP:
			mode = Mode.NONE;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			onPointerDown(event);
			break;
		case MotionEvent.ACTION_CANCEL:
			mode = Mode.NONE;
			break;
		default:
			mode = Mode.NONE;
			break;
		}
		// Consuming every event keeps MOVE and UP arriving after DOWN.
		return true;

	}

	public enum Mode {
		NONE, DRAG, ZOOM
	}

	private Mode mode = Mode.NONE;

	public Mode getMode() {
		LogUtils.e(false, mode.toString());
		return mode;
	}

	/**
	 * mStartX and mStartY hold the touch point inside the view at DOWN; mEndX and mEndY hold the
	 * last raw screen point, updated on each drag move.
	 */
	private int mStartX;
	private int mStartY;
	private int mEndX;
	private int mEndY;

	private void onTouchDown(MotionEvent event) {
		mode = Mode.DRAG;
		mEndX = (int) event.getRawX();
		mEndY = (int) event.getRawY();
		mStartX = (int) event.getX();
		mStartY = (int) event.getY();
	}

	private float mBeforeLenght;
	private float mAfterLenght;
	private float mScale;

	private void onPointerDown(MotionEvent event) {
		// Zoom starts only when exactly two pointers are down; a third finger leaves the mode
		// unchanged.
		if (event.getPointerCount() == 2) {
			mode = Mode.ZOOM;
			mBeforeLenght = getDistance(event);
		}
	}

	private void onTouchMove(MotionEvent event) {
		LogUtils.e(false, "mode:" + mode.toString() + " mEndX: " + mEndX + " mStartX: " + mStartX + " mEndY: " + mEndY + " mStartY: "
				+ mStartY + " isControlH: " + isControlH + " isControlV: " + isControlV);
		if (mode == Mode.DRAG) {

			// Worked example: mEndX 150, mStartX 50 and mOriginLeft 0 give a left edge of 100.
			int left = mEndX - mStartX + mOriginLeft;
			int right = left + getWidth();
			int top = mEndY - mStartY;
			int bottom = top + getHeight();

			// The view may move horizontally only when the zoomed frame covers the original span.
			// The clamps keep left at or before mOriginLeft and right at or past mOriginRight; for
			// a width of 600 over an origin of 0..300, left stays within -300..0.
			if (isControlH) {
				if (left >= mOriginLeft) {
					left = mOriginLeft;
					right = left + getWidth();
				}

				if (right <= mOriginRight) {
					right = mOriginRight;
					left = right - getWidth();
				}
			} else {
				left = getLeft();
				right = getRight();
			}
			
			if(isControlV){
				if (top >= mOriginTop) {
					top = mOriginTop;
					bottom = top + getHeight();
				}

				if (bottom <= mOriginBottom) {
					bottom = mOriginBottom;
					top = bottom - getHeight();
				}
			} else {
				top = getTop();
				bottom = getBottom();
			}

			if (isControlH || isControlV) {
				layout(left, top, right, bottom);
			}

			// Saved so the next MOVE positions the view from this raw point.
			mEndX = (int) event.getRawX();
			mEndY = (int) event.getRawY();
		} else if (mode == Mode.ZOOM) {

			mAfterLenght = getDistance(event);
			float gapLenght = mAfterLenght - mBeforeLenght;
			// Changes of 5 pixels or less are ignored. The ratio is taken against the last applied
			// spacing, so a spacing that goes from 100 to 110 gives a scale of 1.1.
			if (Math.abs(gapLenght) > 5f) {
				mScale = mAfterLenght / mBeforeLenght;
				setScale(mScale);
				mBeforeLenght = mAfterLenght;
				
				// Ends the zoom gesture once the width is back to its minimum.
				if(getWidth()==mMin)
				 mode=Mode.NONE;

			}

		}
	}

	/**
	 * Distance between pointers 0 and 1; ZOOM is set only when two pointers are down and is
	 * cleared on POINTER_UP.
	 */
	private float getDistance(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * True while the zoomed frame covers the original span on that axis; written by setScale and
	 * read by onTouchMove.
	 */
	private boolean isControlH = false;
	private boolean isControlV = false;

	private void setScale(float scale) {
		// Half of the size change goes to each side. For example, width 300 at scale 1.1 gives
		// disX 15, so the width grows to 330.
		int disX = (int) (getWidth() * Math.abs(1 - scale)) / 2;
		int disY = (int) (getHeight() * Math.abs(1 - scale)) / 2;
		LogUtils.e(false, " mLeft: " + (getLeft() - mOriginLeft) + " mTop: " + getTop() + " mRight: " + (getRight() - mOriginLeft)
				+ " mBottom: " + getBottom() + " disX: " + disX + " disY: " + disY);
		int left;
		int top;
		int right;
		int bottom;
		if (scale > 1 && getWidth() <= mMax) {
			left = getLeft() - disX;
			top = getTop() - disY;
			right = getRight() + disX;
			bottom = getBottom() + disY;

			setFrame(left, top, right, bottom);

			// Each flag becomes true only when the grown frame reaches or passes both original
			// edges on that axis.
			if (top <= mOriginTop && bottom >= mOriginBottom) {
				isControlV = true;
			} else {
				isControlV = false;
			}

			if (left <= mOriginLeft && right >= mOriginRight) {
				isControlH = true;
			} else {
				isControlH = false;
			}

		} else if (scale < 1&&getWidth()>=mMin) {
			
			 // The shrink moves each edge inward by the same amount, keeping the frame centred
			 // unless an axis is pinned.
			 left = getLeft() + disX;
			 top = getTop() + disY;
			 right = getRight() - disX;
			 bottom = getBottom() - disY;
			
			// When the view is vertically pinned and shrinking would pull the top below the
			// original top, the top is held and the whole shrink comes off the bottom; if the
			// bottom then rises above the original bottom, both edges snap back and the flag
			// clears.
			if (isControlV && top >mOriginTop) {
				top = mOriginTop;
				bottom = getBottom() - disY * 2;
				if (bottom < mOriginBottom) {
					bottom = mOriginBottom;
					isControlV = false;
				}
			}
			if (isControlV && bottom < mOriginBottom) {
				bottom = mOriginBottom;
				top = getTop() + disY * 2;
				if (top > mOriginTop) {
					top = mOriginTop;
					isControlV = false;
				}
			}

			// Same rule horizontally: the left edge is held at its origin and the right edge
			// absorbs both halves of the shrink until it reaches the original right edge.
			if (isControlH && left >= mOriginLeft) {
				left = mOriginLeft;
				right = getRight() - disX * 2;
				if (right <= mOriginRight) {
					right = mOriginRight;
					isControlH = false;
				}
			}
			if (isControlH && right <= mOriginRight) {
				right = mOriginRight;
				left = getLeft() + disX * 2;
				if (left >= mOriginLeft) {
					left = mOriginLeft;
					isControlH = false;
				}

			}
			setFrame(left, top, right, bottom);
		}

	}

}
