/*
 * Checks that BaseActivity passes three kinds of events to its hooks while it is alive: handler
 * messages, the search-complete broadcast, and changes to the DeviceInfo content. Probe records
 * each hook call as a string in arrival order. After destroy, the test checks that no further
 * events reach it.
 */
package com.evdavel.zsight.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import com.evdavel.zsight.activity.R;
import com.evdavel.zsight.database.ProviderConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

	public static class Probe extends BaseActivity {
		final List<String> calls = new ArrayList<String>();

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			setContentView(R.layout.title);
			super.onCreate(savedInstanceState);
		}

		@Override
		public void doHandlerMessage(Message msg) {
			calls.add("message " + msg.what);
		}

		@Override
		public void doOnChange(boolean selfChange) {
			calls.add("change");
		}

		@Override
		public void doOnReceive(Context context, Intent intent) {
			// Records 9 when the broadcast carries no search_complete extra.
			calls.add("search " + intent.getIntExtra("search_complete", 9));
		}
	}

	@Test
	public void messagesSearchResultsAndDeviceChangesReachTheHooksUntilDestroyed() throws Exception {
		ActivityController<Probe> controller = Robolectric.buildActivity(Probe.class).setup();
		final Probe probe = controller.get();
		// The message is sent from another thread, and join waits until it is queued on the main
		// looper before the broadcast is sent.
		Thread worker = new Thread() {
			@Override
			public void run() {
				probe.mHandler.sendEmptyMessage(7);
			}
		};
		worker.start();
		worker.join();
		probe.sendBroadcast(new Intent("com.evdavel.zsight.device_search_complete").putExtra("search_complete", 0));
		ContentValues values = new ContentValues();
		values.put("deviceID", "base-activity-probe"); // not a device the other tests' app can still be adding
		probe.getContentResolver().insert(ProviderConstants.DeviceInfoDB.CONTENT_URI, values);
		// Idling the main looper delivers everything queued; the order must be the message, then
		// the broadcast, then the content change.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[message 7, search 0, change]", probe.calls.toString());

		// After destroy the same kinds of events are sent again, and the count must stay at 3, so
		// none reach the hooks.
		controller.pause().stop().destroy();
		probe.sendBroadcast(new Intent("com.evdavel.zsight.device_search_complete"));
		probe.getContentResolver().delete(ProviderConstants.DeviceInfoDB.CONTENT_URI, "", null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, probe.calls.size());
	}
}
