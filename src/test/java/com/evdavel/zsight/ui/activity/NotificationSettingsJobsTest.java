/*
 * Exercises NotificationConfActivity and the screens it leads to. Each test enters through
 * openSettings, with a capacity mask that decides which rows appear, and then openNotifications.
 * Changes are made with switches, radio buttons, dialogs and list rows. They are checked on the
 * server through device() or post, and often again on screen after going back and reopening, which
 * shows whether the value was kept. pickTime and addEmail fill in and confirm the time and e-mail
 * dialogs.
 */
package com.evdavel.zsight.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TimePicker;

import com.evdavel.zsight.ZsightApp;
import com.evdavel.zsight.activity.R;
import com.evdavel.zsight.net.data.DeviceInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The notification settings jobs: NotificationConfActivity, opened by the settings hub, and its screens. */
@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsJobsTest extends JobRoute {
	/** Device capacity bits: 0 and 1 push notifications, 18 "Disney" camera (motion sensitivity, alarm interval). */
	static final int PUSH = 3, DISNEY = 1 << 18;

	@Test
	public void notificationsTurnMotionAlertsOffAndTheHubKeepsTheChange() throws Exception {
		CameraSettingActivity hub = openSettings(PUSH);
		NotificationConfActivity conf = openNotifications(hub);
		final ImageView motion = (ImageView) conf.findViewById(R.id.item_notify_motion).findViewById(R.id.item_iv_switch);
		// With PUSH, motion alerts start switched on.
		assertTrue(motion.isSelected());
		motion.performClick();
		until(() -> motion.isShown() && !motion.isSelected(), 10000);
		assertEquals("2", device().getString("notify_when")); // sound only

		conf.findViewById(R.id.back).performClick();
		// Back is tapped and h.back then returns to the hub, so the reopened screen shows what the
		// hub now holds; sound must still be on and motion off.
		h.back(conf);
		conf = openNotifications(hub);
		assertTrue(!conf.findViewById(R.id.item_notify_motion).findViewById(R.id.item_iv_switch).isSelected());
		assertTrue(conf.findViewById(R.id.item_notify_sound).findViewById(R.id.item_iv_switch).isSelected());
	}

	@Test
	public void motionSensitivityIsSetHighAndHandedBackToTheNotificationsScreen() throws Exception {
		NotificationConfActivity conf = openNotifications(openSettings(PUSH | DISNEY));
		conf.findViewById(R.id.item_motion_detect_sensitive).performClick();
		final MotionSensitiveActivity sens = h.runUntil(MotionSensitiveActivity.class, 5000);
		assertTrue(((RadioButton) sens.findViewById(R.id.sensitive_default)).isChecked()); // the server's 2

		((RadioButton) sens.findViewById(R.id.sensitive_high)).performClick();
		until(() -> "3".equals(device().optString("sensitivity")), 10000);
		h.run(200);
		sens.findViewById(R.id.back).performClick();
		h.back(sens);
		// The sensitivity screen is reopened from the notifications screen, and High must still be
		// checked.
		conf.findViewById(R.id.item_motion_detect_sensitive).performClick();
		assertTrue(((RadioButton) h.runUntil(MotionSensitiveActivity.class, 5000).findViewById(R.id.sensitive_high)).isChecked());
	}

	@Test
	public void alarmIntervalOfOneMinuteIsSentAndChecked() throws Exception {
		NotificationConfActivity conf = openNotifications(openSettings(PUSH | DISNEY));
		conf.findViewById(R.id.item_loop_time).performClick();
		final SelectedLoopTimeActivity loop = h.runUntil(SelectedLoopTimeActivity.class, 5000);
		assertTrue(loop.findViewById(R.id.fiveselected).isShown()); // the server's 900 s

		loop.findViewById(R.id.one_m).performClick();
		// The tick moves from five minutes to one, and the server gets 60 seconds.
		until(() -> loop.findViewById(R.id.oneselected).isShown(), 10000);
		assertTrue(!loop.findViewById(R.id.fiveselected).isShown());
		assertEquals("60", device().getString("alarm_interval"));
	}

	@Test
	public void quietHoursScheduleIsAddedWithItsRepeatDaysThenDeleted() throws Exception {
		NotificationConfActivity conf = openNotifications(openSettings(PUSH));
		conf.findViewById(R.id.item_do_not_disturb).performClick();
		final ScheduleSetActivity set = h.runUntil(ScheduleSetActivity.class, 5000);
		final View add = set.findViewById(R.id.item_schedule_add);
		set.findViewById(R.id.item_switch_set).findViewById(R.id.item_iv_switch).performClick();
		until(() -> add.isShown(), 10000); // quiet hours on
		assertEquals("2", device().getString("notify_schedule"));

		add.performClick();
		final ScheduleAddActivity entry = h.runUntil(ScheduleAddActivity.class, 5000);
		assertEquals(entry.getString(R.string.quiethours), text(entry, R.id.title_content));
		entry.findViewById(R.id.offallday).performClick(); // times instead of all day
		// Off at 22:00 and on at 07:30 are confirmed; the later 9:15 pick is cancelled, so 07:30
		// must stay.
		pickTime(entry, R.id.turnoffat, 22, 0, R.id.dialog_positive);
		pickTime(entry, R.id.turnonat, 7, 30, R.id.dialog_positive);
		pickTime(entry, R.id.turnonat, 9, 15, R.id.dialog_cancel); // changed the mind
		// Times are shown in 12-hour form, so 22:00 reads 10:00 PM.
		assertEquals("10:00 PM", text(entry, R.id.turnofftvid));
		assertEquals("07:30 AM", text(entry, R.id.turnontvid));
		entry.findViewById(R.id.repeatevery).performClick();
		SelectedRepeateActivity days = h.runUntil(SelectedRepeateActivity.class, 5000);
		int[][] rows = { { R.id.monday, R.id.mondayselected, 1 }, { R.id.wednesday, R.id.wednesdayselected, 1 },
				{ R.id.friday, R.id.fridayselected, 1 }, { R.id.sunday, R.id.sundayselected, 0 },
				{ R.id.tuesday, R.id.tuesdayselected, 0 }, { R.id.thursday, R.id.thursdayselected, 0 },
				{ R.id.saturday, R.id.saturdayselected, 0 } };
		for (int[] r : rows) // ticks Mon, Wed and Fri, then unticks the rest (today's day starts ticked)
			if (days.findViewById(r[1]).isShown() != (r[2] == 1))
				days.findViewById(r[0]).performClick();
		days.findViewById(R.id.back).performClick();
		h.back(days);
		assertEquals("[Mon, Wed, Fri]", text(entry, R.id.repeateweekday));
		entry.findViewById(R.id.deleteentry).findViewById(R.id.btn_loading).performClick(); // commit
		until(entry::isFinishing, 10000);
		h.back(entry);
		// After the entry closes, the quiet-hours screen lists one schedule.
		assertEquals(1, ((ListView) set.findViewById(R.id.schedule_settings)).getCount());
		// The server keeps the times as HH:mm and the repeat days as one number, 42 for Mon, Wed
		// and Fri here.
		JSONObject s = post("device/schedule_get", "tokenid=" + ZsightApp.mTokenID + "&physical_id=" + ID + "&flag=1")
				.getJSONArray("data").getJSONObject(0);
		assertEquals("22:00 07:30 42", s.getString("off_at") + " " + s.getString("on_at") + " " + s.getString("repeat_day"));

		((ListView) set.findViewById(R.id.schedule_settings)).performItemClick(null, 0, 0);
		final ScheduleAddActivity edit = h.runUntil(ScheduleAddActivity.class, 5000);
		edit.findViewById(R.id.deleteentry).findViewById(R.id.btn_loading).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
		until(edit::isFinishing, 10000);
		h.back(edit);
		assertEquals(0, ((ListView) set.findViewById(R.id.schedule_settings)).getCount());
		// An "addition" of 0 means the server holds no schedule any more.
		assertEquals("0", post("device/schedule_get", "tokenid=" + ZsightApp.mTokenID + "&physical_id=" + ID + "&flag=1")
				.getString("addition"));
	}

	@Test
	public void alarmEmailsAreAddedAndDeletedFromTheNotificationsScreen() throws Exception {
		NotificationConfActivity conf = openNotifications(openSettings(PUSH));
		// Opens AlarmEmailActivity from conf with NotificationConfActivity's request code and
		// conf's own DeviceInfo, so the result of the e-mail screen returns to conf.
		conf.startActivityForResult(new Intent(conf, AlarmEmailActivity.class).putExtra("device_item",
				(DeviceInfo) ReflectionHelpers.getField(conf, "deviceInfo")), NotificationConfActivity.REQ_ALARM_EMAIL_SET);
		final AlarmEmailActivity mail = h.runUntil(AlarmEmailActivity.class, 5000);

		addEmail(mail, "not-an-address");
		assertTrue(ShadowDialog.getLatestDialog().isShowing()); // refused in the dialog
		ShadowDialog.getLatestDialog().findViewById(R.id.cancelbt).performClick();
		addEmail(mail, "alerts@mail.example");
		until(() -> mail.mEmailListview.getCount() == 1, 10000);
		addEmail(mail, "bob@mail.example");
		until(() -> mail.mEmailListview.getCount() == 2, 10000);
		// Addresses are stored on the server as one comma-separated string, in the order added.
		assertEquals("alerts@mail.example,bob@mail.example", device().getString("alarm_email"));

		mail.mEmailListview.getOnItemLongClickListener().onItemLongClick(mail.mEmailListview, null, 0, 0); // a long press
		ShadowDialog.getLatestDialog().findViewById(R.id.okbt).performClick();
		until(() -> mail.mEmailListview.getCount() == 1, 10000);
		assertEquals("bob@mail.example", device().getString("alarm_email"));
		mail.findViewById(R.id.back).performClick();
		h.back(mail);
		// After back, conf's DeviceInfo holds the shorter list handed back by the e-mail screen.
		assertEquals("bob@mail.example", ((DeviceInfo) ReflectionHelpers.getField(conf, "deviceInfo")).alarm_email);
	}

	NotificationConfActivity openNotifications(CameraSettingActivity hub) throws Exception {
		hub.findViewById(R.id.btn_notifications).performClick();
		return h.runUntil(NotificationConfActivity.class, 5000);
	}

	void addEmail(AlarmEmailActivity mail, String email) {
		// The title's right button opens the add dialog; whether the address is taken is left for
		// the caller to check.
		mail.findViewById(R.id.title_right_button).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.et_name)).setText(email);
		d.findViewById(R.id.okbt).performClick();
	}

	/** Taps a time row, sets the picker and leaves the dialog with the given button. */
	void pickTime(Activity a, int row, int hour, int minute, int button) {
		a.findViewById(row).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		TimePicker p = (TimePicker) d.findViewById(R.id.timepicker);
		// setCurrentHour takes 0 to 23, so 22 is 10 PM.
		p.setCurrentHour(hour);
		p.setCurrentMinute(minute);
		d.findViewById(button).performClick();
	}
}
