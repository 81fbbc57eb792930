package com.evdavel.zsight.ui.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.evdavel.zsight.AppHarness;
import com.evdavel.zsight.ZsightApp;
import com.evdavel.zsight.activity.R;
import com.evdavel.zsight.net.data.DeviceInfo;
import com.evdavel.zsight.utils.MD5Utils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** The route the job tests share: the stand-ins, Ann signed in with her device, and checks on the account server. */
abstract class JobRoute {
	static final String ID = AppHarness.DEVICE_ID;

	AppHarness h;
	MainActivity main;
	VideoViewActivity video;

	@Before
	public void setUp() throws Exception {
		h = new AppHarness();
	}

	@After
	public void tearDown() {
		if (video != null) // Ann leaves the video screen
			((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().callActivityOnDestroy(video);
		h.app.sendBroadcast(new Intent("com.evdavel.zsight.app_exit")); // and the app
		shadowOf(Looper.getMainLooper()).idle();
		h.stop();
	}

	/** Runs the app until the condition holds (at most ms), and checks that it does. */
	void until(BooleanSupplier condition, long ms) throws Exception {
		h.until(condition, ms);
	}

	/** Posts a form to the account server stand-in and returns its JSON answer. */
	JSONObject post(String path, String form) {
		return h.post(path, form);
	}

	/** The device's settings as the account server holds them. */
	JSONObject device() {
		return post("device/devget", "tokenid=" + ZsightApp.mTokenID + "&physical_id=" + ID).optJSONObject("data");
	}

	/** Ann owns the device: it is known to the account server and added to her there. */
	void own(int capacity) {
		h.account.addDevice(ID, 0, 1, capacity, "V1.0");
		h.saveUser("ann@mail.example", "secret1");
		String token = post("user/usrlogin", "username=ann@mail.example&password=" + MD5Utils.MD5("secret1")).optString("addition");
		post("device/devadd", "tokenid=" + token + "&physical_id=" + ID + "&device_name=Porch");
	}

	/** Ann starts the app, which signs her in and shows her device list: returns the list. */
	ListView startApp() throws Exception {
		h.open(Logo.class, new Intent());
		main = h.runUntil(MainActivity.class, 20000);
		final ListView list = (ListView) main.findViewById(R.id.device_list);
		until(() -> list.getChildCount() > 2, 10000); // pull-down header, the device's row, footer on screen
		return list;
	}

	/** Taps the device in the list: returns what the list hands to VideoViewActivity. */
	DeviceInfo tapDevice(int capacity) throws Exception {
		own(capacity);
		startApp().performItemClick(null, 1, 0);
		return (DeviceInfo) shadowOf(h.app).getNextStartedActivity().getSerializableExtra("deviceinfo");
	}

	/** The hub as VideoViewActivity's settings button opens it, for the device tapped in the list, reached. */
	CameraSettingActivity openSettings(int capacity) throws Exception {
		DeviceInfo d = tapDevice(capacity);
		final CameraSettingActivity hub = h.open(CameraSettingActivity.class,
				new Intent(main, CameraSettingActivity.class).putExtra("Device", d).putExtra("offline", false));
		until(() -> hub.findViewById(R.id.update).isShown(), 10000);
		return hub;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
