package com.evdavel.zsight.utils;

import android.graphics.Point;

/**
 * Plane geometry for the PTZ joystick (PtzControlView), in screen coordinates (y grows downwards).
 */
public final class MathUtils {
	private MathUtils(){}

	/**
	 * Distance between two points, truncated to whole pixels.
	 */
	public static int getLength(float x1, float y1, float x2, float y2) {
		return (int) Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
	}

	/**
	 * Angle of the touch seen from the centre, in radians from -PI to PI: 0 to the right, -PI/2
	 * above, PI/2 below, PI to the left.
	 */
	public static float getRadian(Point aCenter, Point aTouch) {
		return (float) Math.atan2(aTouch.y - aCenter.y, aTouch.x - aCenter.x);
	}

	/**
	 * The point on the circle of the given radius around the centre, in the direction of the touch.
	 */
	public static Point getBorderPoint(Point aCenter, Point aTouch, int aRadius) {
		float nRadian = getRadian(aCenter, aTouch);
		return new Point(aCenter.x + (int) Math.round(aRadius * Math.cos(nRadian)),
				aCenter.y + (int) Math.round(aRadius * Math.sin(nRadian)));
	}
}
