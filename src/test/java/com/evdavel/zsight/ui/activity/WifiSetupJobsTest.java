/*
 * Drives Wi-Fi set-up and background device jobs through the app's screens under Robolectric. Each
 * test builds an AppHarness, which holds the camera, account server and network state the screens
 * talk to, and a DeviceSteps helper bound to it for signing in, polling and reading list rows. The
 * set-up tests reach their screen through more(), which puts the phone on Wi-Fi before signing in
 * and resends the connectivity broadcast once the screen exists. The other tests change the
 * harness's network or token state mid-test, then poll with a time limit until the list or the
 * stored token shows the change.
 */
package com.evdavel.zsight.ui.activity;

import static com.evdavel.zsight.ui.activity.DeviceSteps.ID;
import static com.evdavel.zsight.ui.activity.DeviceSteps.list;
import static com.evdavel.zsight.ui.activity.DeviceSteps.row;
import static com.evdavel.zsight.ui.activity.DeviceSteps.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.evdavel.zsight.AppHarness;
import com.evdavel.zsight.ZsightApp;
import com.evdavel.zsight.activity.R;
import com.evdavel.zsight.net.data.DeviceInfo;
import com.evdavel.zsight.ui.adapter.DeviceInfoAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Wi-Fi set-up of a camera from the More tab, and what ZsightService does in the background. */
@RunWith(RobolectricTestRunner.class)
public class WifiSetupJobsTest {
	/**
	 * Made anew for each test and stopped after it, so no camera, server or network state carries
	 * over between tests.
	 */
	AppHarness h;
	DeviceSteps s;

	@Before
	public void setUp() throws Exception {
		h = new AppHarness();
		s = new DeviceSteps(h);
	}

	@After
	public void tearDown() {
		// Stops the harness so nothing it started outlives the test.
		h.stop();
	}

	@Test
	public void smartLinkFromTheMoreTabPutsTheCameraOnThePhonesWifi() throws Exception {
		WifiSmLinkConfigActivity sm = more(R.id.menu_more_smartlink_wifi_conf, WifiSmLinkConfigActivity.class);
		// The SSID label is filled from the Wi-Fi the phone is on, the HomeNet set in more().
		assertEquals("HomeNet", sm.mSsidTextView.getText().toString());
		sm.mSSIDPWd.setText("home-pass");
		// The first press of Next sends the SSID and typed password; a second press on the result
		// page ends the screen.
		sm.mNextBt.performClick();
		ListView found = (ListView) sm.findViewById(R.id.listView);
		s.until(() -> texts(found).contains("127.0.0.1"), 5000); // the camera reports from the network
		// Checks the camera's own network, so the test shows the camera joined HomeNet and not
		// only that the list filled.
		assertEquals("HomeNet", h.device.wifiNetwork());
		sm.mNextBt.performClick();
		assertTrue(sm.isFinishing());
	}

	@Test
	public void ezFromTheMoreTabShowsTheCodeTheCameraReads() throws Exception {
		WifiEzLinkConfigActivity ez = more(R.id.menu_more_ezlink_wifi_conf, WifiEzLinkConfigActivity.class);
		assertEquals("HomeNet", ez.mSsidTextView.getText().toString());
		ez.mSSIDPWd.setText("home-pass");
		ez.mNextBt.performClick();
		// EZ link first shows a code image, which showCode checks before the test waits for the
		// camera.
		assertTrue(s.showCode((ImageView) ez.findViewById(R.id.qr_code)));
		ListView found = (ListView) ez.findViewById(R.id.listView);
		// Waits for the list to be on screen as well as filled, since this screen shows the code
		// first.
		s.until(() -> found.isShown() && texts(found).contains("127.0.0.1"), 5000);
		assertEquals("HomeNet", h.device.wifiNetwork());
		ez.mNextBt.performClick();
		assertTrue(ez.isFinishing());
	}

	@Test
	public void ezGoesOnToTheResultPageBeforeTheCameraReports() throws Exception {
		WifiEzLinkConfigActivity ez = more(R.id.menu_more_ezlink_wifi_conf, WifiEzLinkConfigActivity.class);
		ez.mSSIDPWd.setText("home-pass");
		ez.mNextBt.performClick();
		assertTrue(s.showCode((ImageView) ez.findViewById(R.id.qr_code)));
		ez.mNextBt.performClick(); // the user goes on while the camera joins
		ListView found = (ListView) ez.findViewById(R.id.listView);
		s.until(() -> texts(found).contains("127.0.0.1"), 5000);
		// The result page still fills once the camera reports, and its list is visible.
		assertTrue(found.isShown());
	}

	@Test
	public void joiningWifiFindsTheCamerasOnTheLanInTheBackground() throws Exception {
		MainActivity main = s.signIn(ID); // on a mobile network: no LAN search
		ListView l = list(main);
		// The list has header views, so its adapter is a HeaderViewListAdapter; the
		// DeviceInfoAdapter inside holds the DeviceInfo entries the background search updates.
		DeviceInfoAdapter listed = (DeviceInfoAdapter) ((HeaderViewListAdapter) l.getAdapter()).getWrappedAdapter();
		// The LAN address in the ip:port form that address() builds.
		String lan = "127.0.0.1:" + h.device.tcpPort();
		assertNotEquals(lan, address(listed.getDeviceInfo(0)));
		// Switching to Wi-Fi alone is not enough: the connectivity broadcast on the next line is
		// what makes the app search the LAN.
		h.onWifi("HomeNet");
		h.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Polls for up to 5 s until the first listed device carries the LAN address.
		s.until(() -> lan.equals(address(listed.getDeviceInfo(0))), 5000);
		// tapping the camera hands its LAN address to the live view
		View porch = row(main, "Porch");
		l.performItemClick(porch, l.getPositionForView(porch), 0);
		// The deviceinfo extra of the started activity must carry the LAN address found above.
		assertEquals(lan, address((DeviceInfo) shadowOf(h.app).getNextStartedActivity().getSerializableExtra("deviceinfo")));
	}

	@Test
	public void aStaleTokenMakesTheAppSignInAgain() throws Exception {
		MainActivity main = s.signIn(ID);
		String stale = ZsightApp.mTokenID;
		h.account.expireTokens();
		DeviceJobsTest.pullDown(list(main)); // refused with "1002"
		// A token different from the one before expiry means the app signed in again on its own.
		s.until(() -> !stale.equals(ZsightApp.mTokenID), 4000);
		// the saved credentials got a new token, which the server takes
		assertEquals("ok", s.post("device/devlist", "tokenid=" + ZsightApp.mTokenID).getString("result"));
		// the refused pull ended, so the next one asks again
		h.account.addDevice("1308000400", 0, 1, 0, "V1.0");
		s.post("device/devadd", "tokenid=" + ZsightApp.mTokenID + "&physical_id=1308000400&device_name=Yard");
		DeviceJobsTest.pullDown(list(main));
		s.until(() -> row(main, "Yard") != null, 3000);
	}

	/** Ann, on Wi-Fi HomeNet, opens the More tab and taps the row: the Wi-Fi set-up screen. */
	<T extends android.app.Activity> T more(int rowId, Class<T> screen) throws Exception {
		// Wi-Fi is set before sign-in, so the app starts already on HomeNet.
		h.onWifi("HomeNet");
		MainActivity main = s.signIn();
		main.findViewById(R.id.rb_more).performClick();
		// Lets the tab switch settle before its row is looked up.
		h.run(200);
		main.findViewById(rowId).performClick();
		// Waits up to 3 s for the activity of the given class and returns it.
		T t = h.runUntil(screen, 3000);
		h.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)); // as on a phone, sticky
		h.run(100);
		return t;
	}

	/**
	 * Joins IP address and video port as ip:port; a device with no IP yields an empty part before
	 * the colon, so it never equals a LAN address.
	 */
	static String address(DeviceInfo d) {
		return (d.ipaddr == null ? "" : d.ipaddr) + ":" + d.videoPort;
	}
}
