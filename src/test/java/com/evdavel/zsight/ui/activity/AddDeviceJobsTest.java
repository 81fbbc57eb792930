/*
 * Walks each way of adding a camera through the app's own screens: LAN search, scanned QR code,
 * typed ID on two different screens, and the EZ and SmartLink Wi-Fi set-ups. setUp registers the
 * harness's camera ID on the account server. DeviceSteps signs the user in and opens an item of
 * the title menu. For the Wi-Fi flows h.device plays the camera, reading the code on screen and
 * reporting the network it joined. Most tests end in assertAdded, which checks both the device
 * list and the server's copy.
 */
package com.evdavel.zsight.ui.activity;

import static com.evdavel.zsight.ui.activity.DeviceSteps.ID;
import static com.evdavel.zsight.ui.activity.DeviceSteps.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.evdavel.zsight.AppHarness;
import com.evdavel.zsight.activity.R;
import com.evdavel.zsight.net.data.DeviceInfo;
import com.evdavel.zsight.utils.Utils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimeZone;

/** Adding a camera: by LAN search, its QR code, its ID (and password), EZ and SmartLink Wi-Fi set-up. */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceJobsTest {
	AppHarness h;
	DeviceSteps s;

	@Before
	public void setUp() throws Exception {
		h = new AppHarness();
		s = new DeviceSteps(h);
		// The account server knows the camera before any test tries to add it.
		h.account.addDevice(ID, 0, 1, 0, "V1.0");
	}

	@After
	public void tearDown() {
		// Stops whatever the harness started so the next test begins fresh.
		h.stop();
	}

	@Test
	public void aCameraFoundOnTheLanIsAddedWithItsNameAndTimeZone() throws Exception {
		h.onWifi("HomeNet");
		MainActivity main = s.signIn();
		SearchDeviceActivity search = s.menu(main, 3, SearchDeviceActivity.class);
		ListView found = (ListView) search.findViewById(R.id.device_list);
		// The test waits until the search list holds two entries and then clicks the one at
		// position 1.
		s.until(() -> found.getCount() == 2, 4000);
		found.performItemClick(found.getChildAt(1), 1, 0);
		DevNameTimeActivity name = h.runUntil(DevNameTimeActivity.class, 2000);
		((EditText) name.findViewById(R.id.devicenameid)).setText("Porch");
		name.findViewById(R.id.finishid).performClick();
		assertAdded(h.runUntil(MainActivity.class, 3000), "Porch");
		// The server's time zone for the device must equal the test JVM's default zone.
		assertEquals(TimeZone.getDefault().getID(), device().getString("time_zone"));
	}

	@Test
	public void aScannedQrCodeAndTheDevicePasswordAddTheCamera() throws Exception {
		MainActivity main = s.signIn();
		scan(s.menu(main, 2, Scanning.class), ID);
		EnterPasswordActivity pwd = h.runUntil(EnterPasswordActivity.class, 3000);
		// The password screen shows the ID decoded from the scanned code.
		assertEquals(ID, ((android.widget.TextView) pwd.findViewById(R.id.tv_id)).getText().toString());
		((EditText) pwd.findViewById(R.id.tv_device_name)).setText("Porch");
		((EditText) pwd.findViewById(R.id.et_password)).setText("cam-pass");
		pwd.findViewById(R.id.btn_submit).performClick();
		assertAdded(h.runUntil(MainActivity.class, 3000), "Porch");
		DeviceInfo d = Utils.isExistDevice(h.app, ID);
		// The stored record keeps the user "admin" together with the password typed on the screen.
		assertEquals("admin/cam-pass", d.user + "/" + d.password);
	}

	@Test
	public void aCameraOfAnotherUserIsRefused() throws Exception {
		h.account.addUser("bob@mail.example", "bob-pass");
		// A second account adds the camera first, so it already has an owner on the server when
		// this user tries.
		s.post("device/devadd", "tokenid=" + s.token("bob@mail.example", "bob-pass") + "&physical_id=" + ID);
		scan(s.menu(s.signIn(), 2, Scanning.class), ID);
		EnterPasswordActivity pwd = h.runUntil(EnterPasswordActivity.class, 3000);
		((EditText) pwd.findViewById(R.id.tv_device_name)).setText("Porch");
		pwd.findViewById(R.id.btn_submit).performClick();
		// The submit button showing again means the refused request has ended, and the screen
		// remains on top.
		s.until(() -> pwd.findViewById(R.id.btn_submit).isShown(), 3000);
		assertEquals(pwd.getString(R.string.device_owner_exist), ShadowToast.getTextOfLatestToast());
		assertEquals(pwd, h.top());
	}

	@Test
	public void theAddScreenLooksUpATypedIdAndAsksItsPassword() throws Exception {
		h.onWifi("HomeNet");
		s.signIn();
		AddDeviceActivity add = h.open(AddDeviceActivity.class, new Intent(h.app, AddDeviceActivity.class));
		EditText id = (EditText) add.findViewById(R.id.btn_enter_id);
		// Nine digits are refused with a toast before any lookup starts.
		id.setText("130800031");
		add.findViewById(R.id.btn_search_id).performClick();
		assertEquals(add.getString(R.string.qr_must_be_ten_digits), ShadowToast.getTextOfLatestToast());

		id.setText(ID);
		add.findViewById(R.id.btn_search_id).performClick();
		EnterPasswordActivity pwd = h.runUntil(EnterPasswordActivity.class, 4000);
		// The typed ID is looked up and handed to the password screen inside its DeviceInfo extra.
		assertEquals(ID, ((DeviceInfo) pwd.getIntent().getSerializableExtra("deviceinfo")).deviceID);
		((EditText) pwd.findViewById(R.id.tv_device_name)).setText("Porch");
		((EditText) pwd.findViewById(R.id.et_password)).setText("111111");
		pwd.findViewById(R.id.btn_submit).performClick();
		assertAdded(h.runUntil(MainActivity.class, 3000), "Porch");
	}

	@Test
	public void aTypedCameraIdIsAddedAndItsWifiSetUpFollows() throws Exception {
		h.account.addDevice("1308000999", 0, 1, 1 << 3, "V1.0"); // a camera that asks for its Wi-Fi
		s.signIn();
		EnterCameraIDActivity enter = h.open(EnterCameraIDActivity.class, new Intent(h.app, EnterCameraIDActivity.class));
		EditText id = (EditText) enter.findViewById(R.id.et_search_id);
		// Eleven digits are refused. This screen puts the message on the field as an error, where
		// AddDeviceActivity above shows a toast instead.
		id.setText("13080009990");
		((EditText) enter.findViewById(R.id.et_search_name)).setText("Attic");
		enter.findViewById(R.id.btn_search).performClick();
		assertEquals(enter.getString(R.string.qr_must_be_ten_digits), id.getError().toString());

		id.setText("1308000999");
		enter.findViewById(R.id.btn_search).performClick();
		WifiSmLinkConfigActivity wifi = h.runUntil(WifiSmLinkConfigActivity.class, 3000);
		// The camera's capacity makes the app continue into Wi-Fi set-up with ConfigWiFi true, and
		// the server already holds the typed name.
		assertTrue(wifi.getIntent().getBooleanExtra("ConfigWiFi", false));
		assertEquals("Attic", find(s.serverList(), "1308000999").getString("device_name"));
	}

	@Test
	public void theEzCodeShownOnThePhoneSetsTheCameraUpAndAddsIt() throws Exception {
		h.onWifi("HomeNet");
		ConfigWifiActivity ez = s.menu(s.signIn(), 0, ConfigWifiActivity.class);
		ez.mViewPager.setCurrentItem(1); // the guide's second page offers Next
		ez.mNextBt.performClick();
		assertEquals("HomeNet", ez.mSsidTextView.getText().toString());
		ez.mSSIDPWd.setText("home-pass");
		ez.mNextBt.performClick();
		// The app must draw a bitmap QR code that h.device can read; showCode returns false if it
		// cannot.
		assertTrue(s.showCode((ImageView) ez.findViewById(R.id.qr_code)));
		ez.mNextBt.performClick();
		s.until(() -> ez.mNextBt.isShown(), 4000); // the camera has reported on the network
		// The camera reports joining the network whose SSID the app filled in.
		assertEquals("HomeNet", h.device.wifiNetwork());
		ez.mNextBt.performClick();
		ez.mMyDevice.setText("Garden");
		ez.mNextBt.performClick();
		assertAdded(h.runUntil(MainActivity.class, 3000), "Garden");
	}

	@Test
	public void smartLinkSetsTheCameraUpAndAddsIt() throws Exception {
		h.onWifi("HomeNet");
		SLinkConfigWifiActivity sl = s.menu(s.signIn(), 1, SLinkConfigWifiActivity.class);
		// Two Next taps go through the guide pages to the page showing the SSID.
		sl.mNextBt.performClick();
		sl.mNextBt.performClick();
		assertEquals("HomeNet", sl.mSsidTextView.getText().toString());
		sl.mSSIDPWd.setText("home-pass");
		sl.mNextBt.performClick();
		// The name field appearing means the camera was reached; the test waits up to 5000 ms.
		s.until(() -> sl.mMyDevice.isShown(), 5000);
		assertEquals("HomeNet", h.device.wifiNetwork());
		sl.mMyDevice.setText("Garden");
		sl.mNextBt.performClick();
		assertAdded(h.runUntil(MainActivity.class, 3000), "Garden");
	}

	/** Ann's list shows the camera under its name, and the server has it as hers. */
	void assertAdded(MainActivity main, String name) throws Exception {
		// The row is searched by its visible text for up to 4000 ms; after that the server must
		// list the name with is_owner 1.
		s.until(() -> row(main, name) != null, 4000);
		assertEquals(name, device().getString("device_name"));
		assertEquals(1, device().getInt("is_owner"));
	}

	JSONObject device() throws Exception {
		// Asks the server again on every call, so each call reflects the latest state.
		return find(s.serverList(), ID);
	}

	/**
	 * Linear search by physical_id; an absent id fails the test, and the message includes the
	 * whole list.
	 */
	static JSONObject find(JSONArray list, String id) throws Exception {
		for (int i = 0; i < list.length(); i++)
			if (list.getJSONObject(i).getString("physical_id").equals(id))
				return list.getJSONObject(i);
		throw new AssertionError(id + " not in " + list);
	}

	/** The phone's camera looks at the QR code of text (as ScanningTest feeds a preview frame). */
	void scan(Scanning a, String text) throws Exception {
		SurfaceView preview = (SurfaceView) a.findViewById(R.id.preview_view);
		// Walking a copy of the callbacks means a callback that adds or removes callbacks cannot
		// disturb the loop.
		for (SurfaceHolder.Callback cb : new ArrayList<SurfaceHolder.Callback>(
				shadowOf(preview).getFakeSurfaceHolder().getCallbacks()))
			cb.surfaceCreated(preview.getHolder());
		int w = 640, hgt = 480;
		// An NV21 frame is a full-size luma plane followed by half as many chroma bytes: 640 × 480
		// × 3 / 2 = 460800 bytes.
		byte[] nv21 = new byte[w * hgt * 3 / 2];
		// Chroma set to 128 means no colour; the luma plane set to 255 makes the frame plain
		// white.
		Arrays.fill(nv21, (byte) 128);
		Arrays.fill(nv21, 0, w * hgt, (byte) 255);
		BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
		for (int y = 0; y < 240; y++)
			for (int x = 0; x < 240; x++)
				if (qr.get(x, y))
					nv21[(120 + y) * w + 200 + x] = 0;
		// Reads the activity's private camera field so its preview callback can be fed this frame.
		Camera camera = ReflectionHelpers.getField(a, "mCamera");
		shadowOf(camera).invokePreviewCallback(nv21);
	}
}
