/*
 * Drives an XListView that holds two plain items with synthetic pulls and footer clicks, and
 * counts how often the listener's onRefresh and onLoadMore run. A second trigger while one is
 * still running must be ignored until stopRefresh or stopLoadMore, and once all pages are loaded
 * the footer must not load again.
 */
package com.evdavel.zsight.ui.view;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;

import com.evdavel.zsight.activity.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The list's hand-offs: a pull on the header to onRefresh, the footer to onLoadMore. */
@RunWith(RobolectricTestRunner.class)
public class XListViewTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private XListView list;
	private int refreshes, loads;

	@Before
	public void setUp() {
		list = new XListView(context, null);
		list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1,
				new String[] { "a", "b" }));
		list.setXListViewListener(new XListView.IXListViewListener() {
			public void onRefresh() {
				refreshes++;
			}

			public void onLoadMore() {
				loads++;
			}
		});
	}

	/**
	 * Moves in 10 px steps from y 10 up to dy, so the list sees a gradual drag rather than one
	 * jump: pull(40) gives four moves and pull(400) gives forty.
	 */
	private void pull(float dy) {
		long t = SystemClock.uptimeMillis();
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 0, 0));
		for (float y = 10; y <= dy; y += 10)
			list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, y, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, dy, 0));
	}

	@Test
	public void pullingTheHeaderPastItsHeightRefreshesOnceUntilStopped() {
		pull(40);
		// A 40 px pull stays below the header's trigger point, so no refresh starts.
		assertEquals(0, refreshes);
		pull(400);
		assertEquals(1, refreshes);
		// A second full pull while the first refresh is still running must not call onRefresh
		// again.
		pull(400);
		assertEquals(1, refreshes);
		// stopRefresh ends the running refresh, so the next full pull counts again.
		list.stopRefresh();
		pull(400);
		assertEquals(2, refreshes);
	}

	@Test
	public void theFooterLoadsMoreOnceAtATimeAndNotAfterTheLastPage() {
		list.getmFooterView().performClick();
		assertEquals(0, loads); // loading more is off
		list.setPullLoadEnable(true);
		list.getmFooterView().performClick();
		// The second click comes while the first load is still running, so only one onLoadMore is
		// expected.
		list.getmFooterView().performClick();
		assertEquals(1, loads);
		list.SetallLoadFinish(true);
		list.setLoadFinishString(R.string.no_message);
		// Once the list is marked all loaded, the stopped load leaves the footer inert and showing
		// the finish string.
		list.stopLoadMore();
		list.getmFooterView().performClick();
		assertEquals(1, loads);
		assertEquals(context.getString(R.string.no_message),
				list.getmFooterView().getmHintView().getText().toString());
	}
}
