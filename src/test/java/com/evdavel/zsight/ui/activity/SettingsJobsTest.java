/*
 * Tests the settings hub and the screens it leads to, notifications aside, against h.account and
 * h.device. Most tests enter through openSettings with a capacity mask that decides which hub
 * buttons appear; the Wi-Fi test goes the long way through openSettingsFromVideo. After each
 * action until polls while the requests finish. Results are checked on screen, in toasts and on
 * the server through device() or post. share and joinOffice fill in and confirm the sharing and
 * Wi-Fi dialogs.
 */
package com.evdavel.zsight.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evdavel.zsight.AppHarness;
import com.evdavel.zsight.ZsightApp;
import com.evdavel.zsight.activity.R;
import com.evdavel.zsight.net.data.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** The device settings jobs of the settings hub (CameraSettingActivity) and the screens it opens, but for notifications. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest extends JobRoute {
	/** Device capacity bits: 6 time zone, 16 microphone, 17 SD card. */
	static final int ZONE = 1 << 6, MIC = 1 << 16, SD = 1 << 17;

	@Test
	public void hubSwitchesAlarmOnAndMutesTheMicrophone() throws Exception {
		// MIC shows the alarm row, and the alarm starts off.
		final CameraSettingActivity hub = openSettings(MIC);
		assertEquals(View.VISIBLE, hub.alarm_layout.getVisibility());
		assertTrue(!hub.mOpenAlarm.isSelected());

		hub.mOpenAlarm.performClick();
		until(() -> hub.mOpenAlarm.isShown(), 10000);
		assertEquals(hub.getString(R.string.alarm_open_success), ShadowToast.getTextOfLatestToast());
		assertEquals("4294967295", device().getString("device_mdalarm"));

		hub.mMicrophone.performClick();
		until(() -> hub.mMicrophone.isShown(), 10000);
		assertEquals(hub.getString(R.string.micphone_mute), ShadowToast.getTextOfLatestToast());
		assertTrue(hub.mMicrophone.isSelected());
		assertEquals("1", device().getString("mute"));
	}

	@Test
	public void hubUpgradesTheFirmwareAndPollsUntilItIsDone() throws Exception {
		// V2.0 is published before the hub opens, so the update button offers it.
		h.account.publishFirmware("V2.0", "http://127.0.0.1/fw/V2.0.bin", 1500);
		final CameraSettingActivity hub = openSettings(0);
		assertEquals("V2.0 " + hub.getString(R.string.update_to), hub.mUpdate.getText().toString());
		assertTrue(hub.mUpdate.isEnabled());

		hub.mUpdate.performClick();
		until(() -> ShadowToast.showedToast(hub.getString(R.string.update_submit_success)), 10000);
		// After the submit toast the button is hidden, and the server records device_upgrade as 1.
		h.run(300);
		assertTrue(!hub.mUpdate.isShown());
		assertEquals("1", device().getString("device_upgrade"));
		until(() -> { // each status query, 3 s after the last, until the device is done
			// idleFor moves the main looper's clock 3 s each round, so a status query posted with
			// that delay runs in each poll.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			return hub.mUpdate.isShown();
		}, 10000);
		assertEquals(hub.getString(R.string.update_over), ShadowToast.getTextOfLatestToast());
		assertEquals("V2.0", hub.mUpdate.getText().toString());
		assertEquals("V1.0;V2.0", device().getString("device_version"));
	}

	@Test
	public void sharingWithAUserListsTheShareAndDeletingItEndsIt() throws Exception {
		// bob must exist as a user for the share to be accepted.
		h.account.addUser("bob@mail.example", "secret2");
		CameraSettingActivity hub = openSettings(0);
		hub.findViewById(R.id.btn_sharing).performClick();
		final ShareManagement shares = h.runUntil(ShareManagement.class, 5000);

		share(shares, "nobody@mail.example"); // no such user: refused, nothing listed
		until(() -> ShadowToast.showedToast(hub.getString(R.string.email_not_exist)), 10000);
		share(shares, "bob@mail.example");
		until(() -> shares.mShareListview.getCount() == 1, 10000);
		assertTrue(AppHarness.screenText(shares).contains("bob@mail.example"));

		shares.mShareListview.performItemClick(null, 0, 0);
		final ShareOperationActivity op = h.runUntil(ShareOperationActivity.class, 5000);
		assertTrue(!op.findViewById(R.id.btn_resend).isEnabled()); // pending: bob has not answered
		op.findViewById(R.id.btn_del).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.okbt).performClick();
		until(op::isFinishing, 10000);
		// h.back returns to ShareManagement, which must reload an empty list; the server's
		// sharelist is checked as well.
		h.back(op);
		until(() -> shares.mShareListview.getCount() == 0, 10000);
		assertEquals(0, post("device/sharelist", "tokenid=" + ZsightApp.mTokenID + "&physical_id=" + ID).getJSONArray("data").length());
	}

	@Test
	public void cameraIsSwitchedOffFromItsScheduleScreenOpenedByTheHub() throws Exception {
		CameraSettingActivity hub = openSettings(0);
		// Opens SwitchSettingActivity the way the hub would, with the hub's DeviceInfo and request
		// code, so the result goes back to the hub.
		DeviceInfo held = ReflectionHelpers.getField(hub, "deviceInfo");
		hub.startActivityForResult(new Intent(hub, SwitchSettingActivity.class).putExtra("device_item", held),
				CameraSettingActivity.REQ_CAMERA_SCHEDULE_SET);
		final SwitchSettingActivity sw = h.runUntil(SwitchSettingActivity.class, 5000);
		final View schedule = sw.findViewById(R.id.item_schedule_set);
		assertTrue(schedule.isShown()); // the camera is on

		sw.findViewById(R.id.item_switch_set).findViewById(R.id.item_iv_switch).performClick();
		// Turning the camera off hides the schedule row.
		until(() -> !schedule.isShown() && sw.findViewById(R.id.item_iv_switch).isShown(), 10000);
		assertEquals("0", device().getString("device_on"));
		sw.findViewById(R.id.back).performClick();
		h.back(sw);
		// The hub's DeviceInfo now holds device_on 0, taken from the returned result.
		assertEquals(0, ((DeviceInfo) ReflectionHelpers.getField(hub, "deviceInfo")).device_on);
	}

	@Test
	public void timeZonePickedFromTheTableIsPostedByTheHub() throws Exception {
		final CameraSettingActivity hub = openSettings(ZONE);
		hub.findViewById(R.id.btn_timezone).performClick();
		// TimeZone here is the app's activity in this package, since this file does not import
		// java.util.TimeZone.
		TimeZone table = h.runUntil(TimeZone.class, 5000);
		ListView rows = (ListView) table.findViewById(R.id.listView);
		assertTrue(rows.getCount() > 10);
		// The sixth zone is picked; h.back then returns to the hub, which posts it and shows the
		// success toast.
		String zone = table.dataList.get(5);
		rows.performItemClick(null, 5, 5);
		h.back(table);
		until(() -> ShadowToast.showedToast(hub.getString(R.string.timezone_success)), 10000);
		assertEquals(zone, ZsightApp.time_zone);
		assertEquals(zone, device().getString("time_zone"));
	}

	@Test
	public void deviceJoinsTheWifiNetworkPickedAndIsFoundAgain() throws Exception {
		CameraSettingActivity hub = openSettingsFromVideo(0);
		assertTrue(hub.findViewById(R.id.btn_wifi).isShown());
		hub.findViewById(R.id.btn_wifi).performClick();
		final WifiSettingActivity wifi = h.runUntil(WifiSettingActivity.class, 5000);
		final ListView aps = (ListView) wifi.findViewById(R.id.lv_wiifi);
		until(() -> aps.isShown() && aps.getCount() == 3, 10000); // the networks the camera sees
		assertTrue(((CheckBox) wifi.findViewById(R.id.cb_connect)).isChecked());
		wifi.findViewById(R.id.title_right_button).performClick(); // refreshed twice, before the list is back
		wifi.findViewById(R.id.title_right_button).performClick();
		h.run(1500);
		// Once the refreshes settle, the list still holds three networks.
		assertEquals(3, aps.getCount());

		// A wrong password fails, and the device is left on no network.
		joinOffice(wifi, aps, "guess");
		until(() -> ShadowToast.showedToast(wifi.getString(R.string.wifi_connect_faild)), 10000);
		assertEquals(null, h.device.wifiNetwork());
		joinOffice(wifi, aps, "office2024");
		until(() -> wifi.findViewById(R.id.connect_suc).isShown(), 10000);
		assertEquals("Office", h.device.wifiNetwork());
		until(() -> wifi.findViewById(R.id.btn_know).isEnabled(), 10000); // found on the LAN under its Wi-Fi MAC
		wifi.findViewById(R.id.btn_know).performClick();
		// The result carries the device found again, whose mac must be the Wi-Fi one.
		assertEquals("00:1A:2B:3C:4D:5F", ((DeviceInfo) shadowOf(wifi).getResultIntent().getSerializableExtra("Device")).mac);
		h.back(wifi);
		hub.findViewById(R.id.btn_wifi).performClick(); // the list again: Office's row says it is connected
		final ListView now = (ListView) h.runUntil(WifiSettingActivity.class, 5000).findViewById(R.id.lv_wiifi);
		until(() -> now.isShown() && now.getCount() == 3, 10000);
		// Row 1's view is built straight from the adapter to read its connected label.
		View office = now.getAdapter().getView(1, null, now).findViewById(R.id.tv_isconnect);
		assertEquals(View.VISIBLE, office.getVisibility());
		assertEquals(hub.getString(R.string.connectsucc), ((TextView) office).getText().toString());

		WifiSettingActivity again = (WifiSettingActivity) h.top(); // a join that fails, then the switch turned off
		// Toasts are cleared so that the earlier failure toast cannot satisfy the next wait.
		ShadowToast.reset();
		// Row 0 is a network other than the connected Office.
		now.performItemClick(null, 0, 0);
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.password)).setText("guess");
		d.findViewById(R.id.save).performClick();
		until(() -> ShadowToast.showedToast(hub.getString(R.string.wifi_connect_faild)), 10000);
		// Unticking cb_connect then takes the device off Wi-Fi.
		again.findViewById(R.id.cb_connect).performClick();
		until(() -> h.device.wifiNetwork() == null, 10000);
	}

	void joinOffice(WifiSettingActivity wifi, ListView aps, String password) {
		// Position 1 is the Office row in the list of networks the camera sees.
		aps.performItemClick(null, 1, 1);
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.password)).setText(password);
		d.findViewById(R.id.save).performClick();
	}

	@Test
	public void sdCardStatusIsShownAndTheCardFormatted() throws Exception {
		CameraSettingActivity hub = openSettings(SD);
		hub.findViewById(R.id.btn_sdcard).performClick();
		final SdcardConfig sd = h.runUntil(SdcardConfig.class, 5000);
		// Waits for the card status to fill in before reading it.
		until(() -> text(sd, R.id.totalspaceid).length() > 0, 10000);
		assertEquals("7.6 GB", text(sd, R.id.totalspaceid));
		assertTrue(sd.findViewById(R.id.formatid).isEnabled());

		sd.findViewById(R.id.formatid).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until(() -> text(sd, R.id.loadfailedid).equals(sd.getString(R.string.sdformatting)), 10000);
		until(() -> sd.getString(R.string.formatfinal).equals( // the first status poll, 12 s on
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 20000);
		// The final dialog comes with the progress bar full, at 100.
		assertEquals(100, ((ProgressBar) sd.findViewById(R.id.progressBar1)).getProgress());
	}

	/**
	 * The hub the whole way: Ann pulls the device list down (a LAN search), taps the device, and
	 * once the video screen has reached it taps its settings button; the video screen then stops,
	 * as under another screen.
	 */
	CameraSettingActivity openSettingsFromVideo(int capacity) throws Exception {
		own(capacity);
		h.onWifi("HomeNet"); // the phone is on the camera's Wi-Fi
		ListView list = startApp();
		// A drag from y 5 to y 1005 pulls the list down, which starts the LAN search.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 5, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, 1005, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 1005, 0));
		// Waits for the search-complete broadcast whose search_complete extra is 0.
		until(() -> shadowOf(h.app).getBroadcastIntents().stream().anyMatch(
				i -> "com.evdavel.zsight.device_search_complete".equals(i.getAction()) && i.getIntExtra("search_complete", -1) == 0), 10000);
		list.performItemClick(null, 1, 0);
		video = h.runUntil(VideoViewActivity.class, 10000);
		// Settings are tapped only once the video screen is online.
		until(() -> !video.offline, 10000);
		video.findViewById(R.id.title_right_button).performClick();
		final CameraSettingActivity hub = h.runUntil(CameraSettingActivity.class, 5000);
		Instrumentation i = ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
		// Pause, then stop, in the order Android uses, as the video screen would get when covered.
		i.callActivityOnPause(video);
		i.callActivityOnStop(video);
		// The hub is treated as ready once its update row shows.
		until(() -> hub.findViewById(R.id.update).isShown(), 10000);
		return hub;
	}

	void share(ShareManagement shares, String email) {
		// Opens the share dialog, types the address and confirms; the caller checks the outcome.
		shares.findViewById(R.id.title_right_button).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.et_name)).setText(email);
		d.findViewById(R.id.okbt).performClick();
	}

}
