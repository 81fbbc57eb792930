package com.evdavel.zsight;

import android.app.Activity;

import com.evdavel.zsight.ui.activity.Logo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the app as Android starts it (ZsightApp, then the launcher Logo) under Robolectric,
 * with the account server and the device stand-ins on 127.0.0.1. A user who signed in on an
 * earlier run is saved, so Logo signs in again by itself. Prints what Logo's screen shows, then
 * the screen it moves on to.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		AppHarness h = new AppHarness();
		h.saveUser("user@example.com", "123456");
		Activity logo = h.open(Logo.class, null);
		h.run(1000);
		System.out.println("== " + logo.getClass().getSimpleName() + " ==\n" + AppHarness.screenText(logo));
		Activity next = h.run(4000);
		System.out.println("== " + next.getClass().getSimpleName() + " ==\n" + AppHarness.screenText(next));
		h.stop();
	}
}
