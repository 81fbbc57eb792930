/*
 * Covers app-wide jobs reached from the main screen after sign-in: the about page and support site
 * from the more menu, the help pages, the exit dialog, the saved time-zone table and the crash
 * handler. signIn runs before every test, so each one starts on MainActivity held in main. The
 * more and tap helpers come from AccountJobsTest. Results are read from WebView shadows, dialogs,
 * toasts, fields of ZsightApp and files the app wrote.
 */
package com.evdavel.zsight.ui.activity;

import static com.evdavel.zsight.ui.activity.AccountJobsTest.more;
import static com.evdavel.zsight.ui.activity.AccountJobsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.evdavel.zsight.ZsightApp;
import com.evdavel.zsight.activity.R;
import com.evdavel.zsight.ui.fragment.HelpFragment;
import com.evdavel.zsight.utils.Utils;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;
import java.util.TimeZone;

/** About, help, exit, the time-zone table and the crash report, each from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class OtherJobsTest extends JobRoute {
	@Before
	public void signIn() throws Exception {
		// A saved user lets Logo lead on to MainActivity, which is awaited for up to 6 s.
		h.saveUser("gus@example.com", "gus-pass");
		h.open(Logo.class, null);
		main = h.runUntil(MainActivity.class, 6000);
	}

	@Test
	public void aboutShowsTheBundledPageAndBackReturnsToMore() throws Exception {
		more(h, main, R.id.menu_more_copyright);
		// The about page is loaded from the app's assets, and the main menu is hidden while it
		// shows.
		assertEquals("file:///android_asset/about.html", shadowOf((WebView) main.findViewById(R.id.about)).getLastLoadedUrl());
		assertEquals(View.GONE, main.findViewById(R.id.main_menu_layout).getVisibility());
		// Back from the about page returns to the more menu, whose account manager item shows
		// again.
		main.onBackPressed();
		h.run(200);
		assertTrue(main.findViewById(R.id.accout_manager).isShown());
	}

	@Test
	public void supportOpensTheHelpSite() throws Exception {
		more(h, main, R.id.more_support);
		SupportActivity support = h.runUntil(SupportActivity.class, 2000);
		assertEquals("http://www.vendor.example/help_list_android",
				shadowOf((WebView) support.findViewById(R.id.wv_support)).getLastLoadedUrl());
		assertFalse(support.findViewById(R.id.title_video_playback).isShown());
	}

	@Test
	public void helpTopicOpensItsPagesInTheHost() throws Exception {
		// HelpFragment is put into the content frame directly before the camera-add topic is
		// tapped.
		main.getSupportFragmentManager().beginTransaction().replace(R.id.content, new HelpFragment()).commit();
		h.run(200);
		tap(main, R.id.help_camera_add);
		h.run(200);
		// That topic has three pages and three guide views, one for each page.
		assertEquals(3, ((ViewPager) main.findViewById(R.id.help_detail)).getAdapter().getCount());
		assertEquals(3, ((ViewGroup) main.findViewById(R.id.help_detail_guide_view)).getChildCount());
		assertEquals(main.getString(R.string.help_activity_title), main.contentTV.getText().toString());
		assertEquals(View.GONE, main.findViewById(R.id.main_menu_layout).getVisibility());
	}

	@Test
	public void signOutDialogKeepsRunningOrExits() throws Exception {
		// Back on the main screen opens the exit dialog, where keeplive starts checked.
		main.onBackPressed();
		Dialog dlg = ShadowDialog.getLatestDialog();
		assertTrue(((CheckBox) dlg.findViewById(R.id.keeplive)).isChecked());
		// OK with keeplive checked leaves the app running with keep-alive on.
		dlg.findViewById(R.id.okbt).performClick();
		h.run(600);
		assertFalse(main.mIsEixt);
		assertTrue(ZsightApp.mIsKeepAlive);

		main.onBackPressed();
		dlg = ShadowDialog.getLatestDialog();
		// Unticking keeplive first makes OK exit and turn keep-alive off.
		dlg.findViewById(R.id.keeplive).performClick();
		dlg.findViewById(R.id.okbt).performClick();
		h.run(600);
		assertTrue(main.mIsEixt);
		assertFalse(ZsightApp.mIsKeepAlive);
		assertFalse(dlg.isShowing());
		ReflectionHelpers.callInstanceMethod(Activity.class, main, "performResume", // it comes back before the process ends
				ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "back"));
	}

	@Test
	public void timeZoneTableIsSavedWithItsVersion() throws Exception {
		assertFalse(ZsightApp.mTimeZoneVersion.isEmpty()); // the table's version, as the login gave it
		// Polls for up to 3 s until the version saved in the profile matches the one in memory.
		until(() -> ZsightApp.mTimeZoneVersion.equals(ZsightApp.mProfileUtils.ReadStrValue("timezone_version", "")), 3000);
		// The table is read from timezone.txt in the app's files directory.
		JSONArray table = new JSONArray(new String(Files.readAllBytes(new File(main.getFilesDir(), "timezone.txt").toPath())));
		boolean hasOwnZone = false;
		for (int i = 0; i < table.length(); i++)
			hasOwnZone |= table.getJSONObject(i).getString("timezone").equals(TimeZone.getDefault().getID());
		assertTrue(hasOwnZone);
	}

	@Test
	public void crashIsLoggedMailedAndTheAppReopensAtLogin() throws Exception {
		// External storage is reported as mounted before the crash, because the log is looked for
		// under Utils.DIR_LOG.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Thread t = new Thread("crashing") {
			public void run() {
				throw new IllegalStateException("boom-42");
			}
		};
		t.start();
		t.join(5000); // ZsightApp's handler runs on the crashing thread
		// Exactly one file whose name starts with crash- must exist, holding the exception and its
		// message.
		File[] logs = new File(Utils.DIR_LOG).listFiles((d, n) -> n.startsWith("crash-"));
		assertEquals(1, logs.length);
		assertTrue(new String(Files.readAllBytes(logs[0].toPath())).contains("IllegalStateException: boom-42"));
		Intent restart = shadowOf(h.app).getNextStartedActivity(); // the latest first
		Intent mail = shadowOf(h.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(Uri.fromFile(logs[0]), mail.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals(LoginActivity.class.getName(), restart.getComponent().getClassName());
		// Opening LoginActivity with the restart intent shows the app_error toast.
		h.open(LoginActivity.class, restart);
		assertEquals(main.getString(R.string.app_error), ShadowToast.getTextOfLatestToast());
	}
}
