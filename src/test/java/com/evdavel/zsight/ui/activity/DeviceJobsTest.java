/*
 * Tests the device list on MainActivity: pull-down sync, long-press delete, and accepting or
 * refusing devices another user shares. Changes are posted straight to the account server through
 * DeviceSteps, the way another phone would make them. The list is then checked by finding rows
 * through their visible text. pullDown builds the raw touch gesture that starts a refresh.
 */
package com.evdavel.zsight.ui.activity;

import static com.evdavel.zsight.ui.activity.DeviceSteps.ID;
import static com.evdavel.zsight.ui.activity.DeviceSteps.PWD;
import static com.evdavel.zsight.ui.activity.DeviceSteps.USER;
import static com.evdavel.zsight.ui.activity.DeviceSteps.list;
import static com.evdavel.zsight.ui.activity.DeviceSteps.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.evdavel.zsight.AppHarness;
import com.evdavel.zsight.activity.R;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The device list (DeviceInfosFragment): sync and refresh, delete, and shares from other users. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
	AppHarness h;
	DeviceSteps s;

	@Before
	public void setUp() throws Exception {
		h = new AppHarness();
		s = new DeviceSteps(h);
	}

	@After
	public void tearDown() {
		h.stop();
	}

	@Test
	public void pullingTheListDownSyncsItWithTheServer() throws Exception {
		MainActivity main = s.signIn(ID);
		assertTrue(row(main, "Porch") != null);
		// meanwhile, from another phone: Porch is deleted, Yard added
		String token = s.token(USER, PWD);
		h.account.addDevice("1308000400", 0, 1, 0, "V1.0");
		s.post("device/devadd", "tokenid=" + token + "&physical_id=1308000400&device_name=Yard");
		s.post("device/devdel", "tokenid=" + token + "&id=" + ID);
		// Half a second without a pull leaves the old list on screen, so the server changes do not
		// appear by themselves.
		h.run(500);
		assertTrue(row(main, "Porch") != null);

		pullDown(list(main));
		// After the pull the list must show the added device and drop the deleted one within 3000
		// ms.
		s.until(() -> row(main, "Yard") != null && row(main, "Porch") == null, 3000);
	}

	@Test
	public void pullingAnEmptyListDownEndsTheRefresh() throws Exception {
		ListView l = list(s.signIn());
		pullDown(l);
		// Refreshing is on as soon as the finger lifts, and it must turn off again even though no
		// devices come back.
		assertTrue(ReflectionHelpers.<Boolean>getField(l, "mRefreshing"));
		s.until(() -> !ReflectionHelpers.<Boolean>getField(l, "mRefreshing"), 3000);
	}

	@Test
	public void longPressDeletesTheDevice() throws Exception {
		MainActivity main = s.signIn(ID);
		ListView l = list(main);
		View porch = row(main, "Porch");
		// Calls the long-click listener directly with the row and its position, which opens the
		// confirm dialog.
		l.getOnItemLongClickListener().onItemLongClick(l, porch, l.getPositionForView(porch), 0);
		// Confirming through okbt sends the delete; the server list ends up empty.
		ShadowDialog.getLatestDialog().findViewById(R.id.okbt).performClick();
		s.until(() -> row(main, "Porch") == null, 5000);
		assertEquals(main.getString(R.string.del_succss), ShadowToast.getTextOfLatestToast());
		assertEquals(0, s.serverList().length());
	}

	@Test
	public void aDeviceSharedByAnotherUserIsAcceptedOrRefused() throws Exception {
		s.ann();
		h.account.addUser("bob@mail.example", "bob-pass");
		String bob = s.token("bob@mail.example", "bob-pass");
		// Another account adds two devices and shares both with this user, so each shows up as a
		// share request row.
		for (String[] d : new String[][] { { "1308000501", "Gate" }, { "1308000502", "Shed" } }) {
			h.account.addDevice(d[0], 0, 1, 0, "V1.0");
			s.post("device/devadd", "tokenid=" + bob + "&physical_id=" + d[0] + "&device_name=" + d[1]);
			s.post("device/share", "tokenid=" + bob + "&physical_id=" + d[0] + "&to_email=" + USER);
		}
		MainActivity main = s.signIn();
		s.until(() -> row(main, "bob@mail.example wants to share the device Gate") != null
				&& row(main, "bob@mail.example wants to share the device Shed") != null, 3000);

		// btn_loading accepts the Gate share, and its row then shows where the device came from.
		row(main, "device Gate").findViewById(R.id.opbt).findViewById(R.id.btn_loading).performClick();
		s.until(() -> row(main, "From: bob@mail.example") != null, 3000);
		assertTrue(row(main, "Gate") == row(main, "From: bob"));

		// btn2_loading refuses the Shed share, and its row leaves the list.
		row(main, "device Shed").findViewById(R.id.opbt).findViewById(R.id.btn2_loading).performClick();
		s.until(() -> row(main, "Shed") == null, 3000);
		JSONArray server = s.serverList();
		// The server still lists both devices; the accepted one has is_owner 0 and the refused one
		// 3.
		assertEquals(2, server.length());
		for (int i = 0; i < 2; i++)
			assertEquals(server.getJSONObject(i).getString("device_name").equals("Gate") ? 0 : 3,
					server.getJSONObject(i).getInt("is_owner"));
	}

	/** A finger pulls the top of the list down and lets go. */
	static void pullDown(ListView l) {
		// DOWN at y 20, then 15 MOVE events every 40 px from 60 to 620, then UP at 620, with event
		// times rising to t + 700.
		long t = SystemClock.uptimeMillis();
		l.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
		for (int y = 60; y <= 620; y += 40)
			l.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		l.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 620, 0));
	}
}
