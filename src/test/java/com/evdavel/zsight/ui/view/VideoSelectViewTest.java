/*
 * Checks how the playback time line formats times and handles drags. The view is laid out 720 px
 * wide and shows one hour, and each callback it fires is recorded as text in calls. Each test then
 * compares the exact order of selectTime, currentPostin and selectTimeEnd reports in one string.
 */
package com.evdavel.zsight.ui.view;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The playback time line: the time text and the time a drag lands on. */
@RunWith(RobolectricTestRunner.class)
public class VideoSelectViewTest {

	private VideoSelectView view;
	/**
	 * Records each callback as "time …", "pos …" or "end" in the order it fired, so one
	 * assertEquals checks both the values and their order.
	 */
	private final List<String> calls = new ArrayList<String>();

	@Before
	public void setUp() {
		view = new VideoSelectView(RuntimeEnvironment.getApplication(), null);
		view.layout(0, 0, 720, 100);
		view.setShowTimeLength(3600); // 720 px for an hour: 5 s a pixel
		view.setCallBack(new VideoSelectView.VideoSelectCallBack() {
			public void currentPostin(int pos) {
				calls.add("pos " + pos);
			}

			public void selectTime(String time, int posX) {
				calls.add("time " + time);
			}

			public void selectTimeEnd() {
				calls.add("end");
			}
		});
	}

	/**
	 * Sends the event straight to onTouchEvent with the same down time and event time; y 50 lies
	 * inside the 100 px height.
	 */
	private void touch(int action, float x) {
		long t = SystemClock.uptimeMillis();
		view.onTouchEvent(MotionEvent.obtain(t, t, action, x, 50, 0));
	}

	@Test
	public void formatsSecondsOfTheDay() {
		// With seconds shown, 3725 is 1 h 2 min 5 s; without them, only hours and minutes remain.
		assertEquals("01:02:05", view.FormatTime(3725, true));
		assertEquals("01:02", view.FormatTime(3725, false));
		assertEquals("23:59:59", view.FormatTime(86399, true));
	}

	@Test
	public void dragToTheLeftSeeksLaterAndIgnoresThePlayerMeanwhile() {
		view.setCurrentPos(36000);
		touch(MotionEvent.ACTION_DOWN, 400);
		// The drag goes 120 px to the left, and at 5 s a pixel that is 600 s later: 36000 + 600 =
		// 36600, which is 10:10:00.
		touch(MotionEvent.ACTION_MOVE, 280);
		view.setCurrentPos(50000); // a progress report while the finger is down
		// The expected string has no trace of the 50000 report, so a position set while the finger
		// is down must not move the drag result.
		touch(MotionEvent.ACTION_UP, 280);
		assertEquals("[time 10:10:00, pos 36600, end]", calls.toString());
	}

	@Test
	public void dragStopsAtTheStartOfTheDay() {
		view.setCurrentPos(300);
		touch(MotionEvent.ACTION_DOWN, 100);
		// A drag of 300 px to the right is 1500 s earlier, and 300 − 1500 = −1200, which must be
		// clamped to 0 (00:00:00).
		touch(MotionEvent.ACTION_MOVE, 400);
		touch(MotionEvent.ACTION_UP, 400);
		assertEquals("[time 00:00:00, pos 0, end]", calls.toString());
	}

	@Test
	public void aTapSeeksNothing() {
		view.setCurrentPos(36000);
		touch(MotionEvent.ACTION_DOWN, 400);
		// A move of 1 px (5 s) counts as a tap and must fire no callback at all.
		touch(MotionEvent.ACTION_UP, 401);
		assertEquals("[]", calls.toString());
	}
}
