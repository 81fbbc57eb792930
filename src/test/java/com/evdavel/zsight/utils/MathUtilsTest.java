/*
 * Checks MathUtils' distance, border-point and angle helpers. It then drives PtzControlView's
 * joystick to see the knob clamped to the wheel rim and the commands it sends.
 */
package com.evdavel.zsight.utils;

import static org.junit.Assert.assertEquals;

import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.evdavel.zsight.net.data.Ptztype;
import com.evdavel.zsight.ui.view.PtzControlView;

@RunWith(RobolectricTestRunner.class)
public class MathUtilsTest {

	@Test
	public void geometry() {
		// A 3-4-5 triangle: dx is 3 and dy is 4.
		assertEquals(5, MathUtils.getLength(1, 1, 4, 5));
		// The point lies 50 along the line from (100,100) towards (100,0).
		assertEquals(new Point(100, 50), MathUtils.getBorderPoint(new Point(100, 100), new Point(100, 0), 50));
		// A point straight up in screen coordinates (negative y) lies at −π/2.
		assertEquals(-Math.PI / 2, MathUtils.getRadian(new Point(0, 0), new Point(0, -7)), 1e-6);
	}

	@Test
	public void joystickPastTheRimSendsThatDirection() {
		PtzControlView ptz = new PtzControlView(RuntimeEnvironment.getApplication());
		ptz.init(1f); // centre (60,60), wheel radius 45
		final List<Integer> sent = new ArrayList<Integer>();
		ptz.setSingleRudderListener(new PtzControlView.SingleRudderListener() {
			@Override
			public void onSteeringWheelChanged(int action) {
				sent.add(action);
			}
		});
		touch(ptz, MotionEvent.ACTION_DOWN, 60, 60);
		touch(ptz, MotionEvent.ACTION_MOVE, 60, 0);
		// (60,0) is 60 from the centre, beyond the radius of 45, so the knob stops at y 60 − 45 =
		// 15.
		assertEquals(new Point(60, 15), ptz.mRockerPosition);
		touch(ptz, MotionEvent.ACTION_MOVE, 0, 60);
		// The expected order is a stop on touch down, up for the first move, then a stop before
		// left when the direction changes.
		assertEquals(Arrays.asList(Ptztype.CMD_STOP, Ptztype.CMD_UP, Ptztype.CMD_STOP, Ptztype.CMD_LEFT), sent);
	}

	private static void touch(PtzControlView v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.onTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}
}
