package com.evdavel.zsight;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evdavel.standin.AccountServer;
import com.evdavel.standin.DeviceStandIn;
import com.evdavel.zsight.service.ZsightService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.concurrent.TimeUnit;

/**
 * Runs the app as Android would under Robolectric: the stand-ins on 127.0.0.1 with the app's
 * settings pointing at them, the service the application starts, and each activity the app
 * starts, opened in turn.
 */
public class AppHarness {
	public final Application app = RuntimeEnvironment.getApplication();
	public final AccountServer account;
	public final DeviceStandIn device;
	public final List<Activity> activities = new ArrayList<Activity>();
	private ServiceController<ZsightService> service;

	public AppHarness() throws Exception {
		// A new process: no user loaded yet (tests share one JVM)
		ZsightApp.mUserName = ZsightApp.mPwd = ZsightApp.mId = ZsightApp.mEmail = ZsightApp.mTokenID = ZsightApp.time_zone = null;
		account = AccountServer.start();
		device = DeviceStandIn.start(DEVICE_ID, "admin", "111111");
		account.setP2pPort(device.p2pPort());
		AccountServer.pointApp(app);
		DeviceStandIn.pointApp(app);
		Intent intent = shadowOf(app).getNextStartedService();
		if (intent != null)
			service = Robolectric.buildService(ZsightService.class, intent).create().startCommand(0, 1);
	}

	public static final String DEVICE_ID = "1308000312";

	/** A user of the account server, saved as the app saves one that signed in on an earlier run. */
	public int saveUser(String email, String pwd) {
		int id = account.addUser(email, pwd);
		ZsightApp.mProfileUtils.AddStrItem("curruser", "" + id);
		ZsightApp.mProfileUtils.AddStrItem("USER_" + id, id + "&#=" + email + "&#=" + pwd + "&#=" + email
				+ "&#=127.0.0.1&#=0");
		return id;
	}

	public <T extends Activity> T open(Class<T> cls, Intent intent) {
		T a = Robolectric.buildActivity(cls, intent).setup().get();
		activities.add(a);
		return a;
	}

	/** The phone joins the Wi-Fi network ssid (the default is a mobile network, where no LAN search runs). */
	public void onWifi(String ssid) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
				NetworkInfo.State.DISCONNECTED));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setRssi(-55);
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	/** Runs the main looper for about ms milliseconds, opening each activity the app starts. */
	@SuppressWarnings("unchecked")
	public Activity run(long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null && next.getComponent() != null)
				open((Class<Activity>) Class.forName(next.getComponent().getClassName()), next);
			Thread.sleep(20);
		}
		return top();
	}

	/** Runs until the top activity is of the given class, for at most ms milliseconds. */
	public <T extends Activity> T runUntil(Class<T> cls, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end && !cls.isInstance(top()))
			run(100);
		return cls.cast(top());
	}

	/** Runs the app until the condition holds, for at most ms milliseconds, and asserts that it does. */
	public void until(BooleanSupplier condition, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
			run(40);
		assertTrue(condition.getAsBoolean());
	}

	/** Posts a form to the account server stand-in and returns its JSON answer. */
	public JSONObject post(String path, String form) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(account.baseUrl() + path).openConnection();
			c.setDoOutput(true);
			try (OutputStream o = c.getOutputStream()) {
				o.write(form.getBytes(StandardCharsets.UTF_8));
			}
			return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public Activity top() {
		for (int i = activities.size() - 1; i >= 0; i--)
			if (!activities.get(i).isFinishing())
				return activities.get(i);
		return null;
	}

	/** The texts a person sees on the activity's screen, one a line. */
	public static String screenText(Activity a) {
		StringBuilder sb = new StringBuilder();
		collect(a.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (!v.isShown())
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), sb);
	}

	public void stop() {
		endProcess();
		// the service ends with the process: its search thread must not outlive this run
		if (service != null)
			service.destroy();
		service = null;
		account.stop();
		device.stop();
	}

	/**
	 * Goes back from an activity that has finished to the one below it, as Android does: the
	 * result it set reaches the caller's onActivityResult (if it was started for one), then the
	 * caller resumes. Returns the caller.
	 */
	public Activity back(Activity from) {
		Activity to = null;
		for (int i = activities.indexOf(from) - 1; i >= 0 && to == null; i--)
			if (!activities.get(i).isFinishing())
				to = activities.get(i);
		org.robolectric.shadows.ShadowActivity s = shadowOf(from);
		try {
			shadowOf(to).receiveResult(from.getIntent(), s.getResultCode(), s.getResultIntent());
		} catch (NullPointerException e) {
			if (!String.valueOf(e.getMessage()).startsWith("No intent matches"))
				throw e; // else it was not started for a result
		}
		((android.app.ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().callActivityOnResume(to);
		shadowOf(Looper.getMainLooper()).idle();
		return to;
	}

	/**
	 * Ends the app's process as Android does between two runs (tests share one JVM): the screens
	 * still open are left (ending their searches and listeners), and the singletons that hold the
	 * last run's database, context and HTTP worker go, so the next run starts them afresh.
	 */
	public void endProcess() {
		for (Activity a : activities)
			if (!a.isFinishing())
				a.finish();
		com.evdavel.zsight.database.ZsightDatabaseHelper db = org.robolectric.util.ReflectionHelpers
				.getStaticField(com.evdavel.zsight.database.ZsightDatabaseHelper.class, "mInstance");
		if (db != null)
			db.close();
		if (com.evdavel.zsight.net.httpclient.HttpClient.mInstance != null)
			com.evdavel.zsight.net.httpclient.HttpClient.mInstance.Stop();
		com.evdavel.zsight.net.httpclient.HttpClient.mInstance = null;
		org.robolectric.util.ReflectionHelpers.setStaticField(com.evdavel.zsight.database.ZsightDatabaseHelper.class,
				"mInstance", null);
		org.robolectric.util.ReflectionHelpers.setStaticField(com.evdavel.zsight.net.client.P2PManager.class,
				"sInstance", null);
	}
}
