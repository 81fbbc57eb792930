package com.evdavel.zsight.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.evdavel.zsight.AppHarness;
import com.evdavel.zsight.ZsightApp;
import com.evdavel.zsight.activity.R;
import com.evdavel.zsight.database.ProviderConstants;
import com.evdavel.zsight.net.data.DeviceInfo;
import com.evdavel.zsight.ui.activity.Logo;
import com.evdavel.zsight.ui.activity.MainActivity;
import com.evdavel.zsight.ui.activity.VideoViewActivity;
import com.evdavel.zsight.ui.view.PlayBackVideoViewEx;
import com.evdavel.zsight.ui.view.VideoSelectView;
import com.evdavel.zsight.ui.view.VideoViewEx;
import com.evdavel.zsight.utils.MD5Utils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Playback of the device's recordings (the stand-in's SD card holds today 08:00:00 and 12:30:00,
 * 10 s each) from VideoViewActivity's playback button, and the SD-card and cloud tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackJobsTest {
	static final String ID = AppHarness.DEVICE_ID;
	AppHarness h;

	@Before
	public void setUp() throws Exception {
		ZsightApp.time_zone = null; // a new process: no time zone chosen on the settings screen yet
		PlaybackFragmentSdcard.sdFormat = false; // nor an SD card formatted from it
		h = new AppHarness();
		h.account.addDevice(ID, 0, 1, 0, "V1.0");
	}

	@After
	public void tearDown() {
		h.stop();
	}

	@Test
	public void aDayOfRecordingsPlaysAndTheTimeLineSeeks() throws Exception {
		VideoViewActivity v = reachDevice();
		pickDate(1); // yesterday: nothing recorded
		until(() -> ShadowToast.showedToast(v.getString(R.string.playback_searchnofiles)), 15000);

		View page = fragment(v, R.id.video_playback_content).getView();
		page.findViewById(R.id.btn_date).performClick();
		pickDate(0);
		PlayBackVideoViewEx view = (PlayBackVideoViewEx) page.findViewById(R.id.video_view);
		TextView time = (TextView) page.findViewById(R.id.tv_showtime);
		until(() -> bars(view.GetCurrBmp()), 15000);
		assertTrue(time.getText().toString().startsWith("08:00:0"));

		// the user drags the time line to 12:30:04, inside the alarm recording
		VideoSelectView line = (VideoSelectView) page.findViewById(R.id.VideoselectView);
		float dx = (seconds(time) - (12 * 3600 + 30 * 60 + 4)) * (float) line.getWidth() / 86400;
		touch(line, MotionEvent.ACTION_DOWN, 200);
		touch(line, MotionEvent.ACTION_MOVE, 200 + dx);
		touch(line, MotionEvent.ACTION_UP, 200 + dx);
		until(() -> seconds(time) > 12 * 3600 + 30 * 60 + 4, 15000);
		assertTrue(time.getText().toString().startsWith("12:30:0"));
		assertTrue(bars(view.GetCurrBmp()));
	}

	@Test
	public void sdCardAndCloudTabsPlayTheirRecordings() throws Exception {
		VideoViewActivity v = reachDevice();
		// Nothing in the app creates PlaybackAllFragment: it is put where the playback button
		// puts PlaybackFragment, with the same arguments.
		PlaybackFragmentSdcard.sdFormat = true; // its card was formatted from the settings before
		PlaybackAllFragment all = new PlaybackAllFragment();
		all.setArguments(fragment(v, R.id.video_playback_content).getArguments());
		v.getSupportFragmentManager().beginTransaction().replace(R.id.video_playback_content, all).commit();
		until(() -> fragment(v, R.id.video_playback) instanceof PlaybackFragmentSdcard, 15000);
		View sd = fragment(v, R.id.video_playback).getView();
		sd.findViewById(R.id.btn_date).performClick();
		pickDate(0);
		until(() -> bars(((PlayBackVideoViewEx) sd.findViewById(R.id.video_view)).GetCurrBmp()), 15000);

		all.getView().findViewById(R.id.tabcloudtextview).performClick(); // nothing in the cloud yet
		until(() -> ShadowToast.showedToast(v.getString(R.string.cloudrecordfail)), 15000);
		until(() -> fragment(v, R.id.video_playback) instanceof PlaybackFragmentSdcard, 15000);

		long day = LocalDate.now(ZoneOffset.UTC).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
		h.account.addCloudRecord(ID, 0, day + 9 * 3600000L, day + 9 * 3600000L + 20000, 0);
		all.getView().findViewById(R.id.tabcloudtextview).performClick();
		until(() -> fragment(v, R.id.video_playback) instanceof PlaybackFragmentCloud, 15000);
		View cloud = fragment(v, R.id.video_playback).getView();
		VideoViewEx view = (VideoViewEx) cloud.findViewById(R.id.video_view); // inflated from its layout
		until(() -> bars(view.getBitmap()), 15000);
		assertEquals(1280, view.getBitmap().getWidth());
		assertEquals(LocalDate.now(ZoneOffset.UTC).toString(), ((TextView) cloud.findViewById(R.id.tv_showyeartime)).getText());
		assertTrue(((TextView) cloud.findViewById(R.id.tv_showtime)).getText().toString().startsWith("09:00:"));
		assertEquals(1, ReflectionHelpers.<List<?>>getField(cloud.findViewById(R.id.VideoselectView), "mTimes").size()); // the record, once
	}

	// ------------------------------------------------------------------ route and checks

	/**
	 * Ann owns the device; the app starts, signs her in and lists it; she taps it and, once the
	 * device is reached, the playback button, which opens the day's date dialog.
	 */
	VideoViewActivity reachDevice() throws Exception {
		h.saveUser("ann@mail.example", "secret1");
		String token = post("user/usrlogin", "username=ann@mail.example&password=" + MD5Utils.MD5("secret1")).getString("addition");
		post("device/devadd", "tokenid=" + token + "&physical_id=" + ID + "&device_name=Porch");
		h.open(Logo.class, new Intent());
		final MainActivity main = h.runUntil(MainActivity.class, 15000);
		final ListView list = (ListView) main.findViewById(R.id.device_list);
		until(() -> list.getCount() > 2, 15000);
		list.performItemClick(null, 1, 0);
		VideoViewActivity v = h.runUntil(VideoViewActivity.class, 15000);
		// its recordings are searched over the LAN: she waits until the app has found it there
		until(() -> onLan(main), 15000);
		h.run(1000); // (the activity takes the address up next)
		v.findViewById(R.id.title_video_playback).performClick();
		until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 15000);
		DeviceInfo d = (DeviceInfo) fragment(v, R.id.video_playback_content).getArguments().getSerializable("deviceinfo");
		assertTrue(!d.isP2P && d.ipaddr.equals("127.0.0.1") && d.videoPort == h.device.tcpPort());
		return v;
	}

	/** Whether the app has found her camera on the LAN (its address in her device table). */
	static boolean onLan(MainActivity aMain) {
		try (Cursor c = aMain.getContentResolver().query(ProviderConstants.DeviceInfoDB.CONTENT_URI,
				new String[] { "ipaddr", "videoPort" }, "deviceID=? AND isAdd=" + ZsightApp.getUserid(), new String[] { ID }, null)) {
			return c.moveToFirst() && !TextUtils.isEmpty(c.getString(0)) && c.getInt(1) > 0;
		}
	}

	/** Picks the day aDaysAgo in the date dialog and confirms. */
	static void pickDate(int aDaysAgo) {
		Dialog d = ShadowDialog.getLatestDialog();
		LocalDate day = LocalDate.now().minusDays(aDaysAgo);
		((DatePicker) d.findViewById(R.id.datePicker1)).updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
		d.findViewById(R.id.okbt).performClick();
	}

	static Fragment fragment(VideoViewActivity v, int aContainer) {
		return v.getSupportFragmentManager().findFragmentById(aContainer);
	}

	/** Whether the picture shows the camera's test bars: white, red, green, blue from the left. */
	static boolean bars(Bitmap b) {
		if (b == null || b.isRecycled())
			return false;
		int[] want = { 0xFFFFFF, 0xFF0000, 0x00FF00, 0x0000FF };
		for (int i = 0; i < 4; i++) {
			int p = b.getPixel(b.getWidth() * (2 * i + 1) / 8, b.getHeight() / 3);
			for (int s = 0; s < 24; s += 8)
				if (Math.abs((p >> s & 0xFF) - (want[i] >> s & 0xFF)) > 40)
					return false;
		}
		return true;
	}

	static int seconds(TextView aTime) {
		String[] t = aTime.getText().toString().split(":");
		return Integer.parseInt(t[0]) * 3600 + Integer.parseInt(t[1]) * 60 + Integer.parseInt(t[2]);
	}

	static void touch(View v, int aAction, float x) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, aAction, x, 10, 0));
	}

	void until(BooleanSupplier condition, long ms) throws Exception {
		h.until(condition, ms);
	}

	JSONObject post(String path, String form) throws Exception {
		return h.post(path, form);
	}
}
