/*
 * Drives the account screens end to end under Robolectric. Each test opens Logo through the
 * AppHarness that JobRoute sets up, types and taps into real views, and advances the app's time
 * with h.run or h.runUntil. It then checks the top screen, the latest toast, ZsightApp's static
 * fields, the saved profile and what the account server answers to direct posts. Those static
 * fields and Constants.LOGINURL are process-wide state that every test reads and writes, which is
 * why splash clears mPwd first.
 */
package com.evdavel.zsight.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.evdavel.standin.AccountServer;
import com.evdavel.zsight.AppHarness;
import com.evdavel.zsight.ZsightApp;
import com.evdavel.zsight.activity.R;
import com.evdavel.zsight.ui.view.LoadingBtnView;
import com.evdavel.zsight.utils.MD5Utils;
import com.evdavel.zsight.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The account jobs, each from the app's start (Logo) against the account server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends JobRoute {

	/**
	 * A LoadingBtnView gets its click on its inner btn_loading child, and any other view is
	 * clicked itself. An id that is absent from the screen leaves v null, and the call then throws
	 * a NullPointerException.
	 */
	static void tap(Activity a, int id) {
		View v = a.findViewById(id);
		(v instanceof LoadingBtnView ? v.findViewById(R.id.btn_loading) : v).performClick();
	}

	/**
	 * Throws ClassCastException if the id is not an EditText; the text is set directly, with no
	 * key events.
	 */
	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Opens the More tab, then one of its items. */
	static void more(AppHarness h, MainActivity main, int item) throws Exception {
		// Each 200 ms run lets the tab switch or the opened item settle before the next tap.
		tap(main, R.id.rb_more);
		h.run(200);
		tap(main, item);
		h.run(200);
	}

	/** Logo with no saved user, until it offers its buttons. */
	private Logo splash() throws Exception {
		ZsightApp.mPwd = null; // as in a new process: no password known yet
		final Logo logo = h.open(Logo.class, null);
		// The login button turning visible marks the point where Logo, having found no saved user,
		// waits for a choice; the test fails after 5000 ms.
		until(() -> logo.mLoginBt.getVisibility() == View.VISIBLE, 5000);
		return logo;
	}

	private MainActivity signIn(String email, String pwd) throws Exception {
		// With a saved user, Logo signs in by itself and goes straight to MainActivity, skipping
		// the login screen.
		h.saveUser(email, pwd);
		h.open(Logo.class, null);
		return h.runUntil(MainActivity.class, 6000);
	}

	@Test
	public void savedUserIsSignedInFromTheSplash() throws Exception {
		h.saveUser("ann@example.com", "secret1");
		Logo left = h.open(Logo.class, null);
		// Back is pressed before the splash has moved on, so it must drop the sign-in it would
		// have started.
		left.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertNull(h.run(4000)); // she left the splash at once: no sign-in follows
		// A second, untouched splash does the sign-in and finishes itself once MainActivity is
		// shown.
		Logo logo = h.open(Logo.class, null);
		MainActivity main = h.runUntil(MainActivity.class, 6000);
		assertTrue(logo.isFinishing());
		assertEquals("ann@example.com", ZsightApp.mEmail);
		assertTrue(AppHarness.screenText(main).contains(main.getString(R.string.device_list)));
	}

	@Test
	public void loginRefusesAWrongPasswordAndSignsInWithTheRightOne() throws Exception {
		h.account.addUser("bob@example.com", "right-pw");
		tap(splash(), R.id.btn_login);
		LoginActivity login = h.runUntil(LoginActivity.class, 2000);
		type(login, R.id.login_user, "bob@example.com");
		type(login, R.id.login_pwd, "wrong-pw");
		tap(login, R.id.btn_login);
		// The 1500 ms gives the refused login request time to return; the login screen staying on
		// top shows nothing moved on.
		h.run(1500);
		assertEquals(login, h.top());
		assertEquals(login.getString(R.string.nameorpwd_invalid), ShadowToast.getTextOfLatestToast());

		type(login, R.id.login_pwd, "right-pw");
		tap(login, R.id.btn_login);
		h.runUntil(MainActivity.class, 3000);
		assertEquals("bob@example.com", ZsightApp.mEmail);
		// The saved record is keyed by "USER_" plus the user id; the check requires the right
		// password, then the email, each between the app's separators.
		String saved = ZsightApp.mProfileUtils.ReadStrValue("USER_" + ZsightApp.mId, "");
		assertTrue(saved, saved.contains("&#=right-pw&#=bob@example.com&#="));
	}

	@Test
	public void registeredAccountIsOnTheServerAndOfferedAtLogin() throws Exception {
		Logo logo = splash();
		tap(logo, R.id.btn_regesiter);
		RegisterActivity reg = h.runUntil(RegisterActivity.class, 2000);
		type(reg, R.id.email, "cy@example.com");
		type(reg, R.id.pwd, "cy-pass1");
		type(reg, R.id.pwd_confirm, "cy-pass1");
		tap(reg, R.id.btn_register);
		h.run(1500);
		assertTrue(reg.isFinishing());
		// Logs in on the server directly with the MD5 of the password, which is the form the app
		// itself sends, to show the account now exists.
		assertEquals("ok", post("user/usrlogin", "username=cy@example.com&password=" + MD5Utils.MD5("cy-pass1"))
				.optString("result"));
		h.back(reg);
		tap(logo, R.id.btn_login);
		LoginActivity login = h.runUntil(LoginActivity.class, 2000);
		// The login screen comes up with the newly registered email already filled in.
		assertEquals("cy@example.com", ((EditText) login.findViewById(R.id.login_user)).getText().toString());
	}

	@Test
	public void passwordResetIsSentOnlyForAKnownEmail() throws Exception {
		h.account.addUser("dee@example.com", "dee-pass");
		tap(splash(), R.id.btn_login);
		LoginActivity login = h.runUntil(LoginActivity.class, 2000);
		tap(login, R.id.forgetpwd);
		ForgetActivity forget = h.runUntil(ForgetActivity.class, 2000);
		type(forget, R.id.forget_user, "nobody@example.com");
		tap(forget, R.id.forgetpwd_sumbit);
		h.run(1500);
		assertFalse(forget.isFinishing());
		// The expected toast is whatever Utils.getErrorStr returns for that server code, and the
		// screen stays open.
		assertEquals(Utils.getErrorStr("100000024"), ShadowToast.getTextOfLatestToast());

		type(forget, R.id.forget_user, "dee@example.com");
		tap(forget, R.id.forgetpwd_sumbit);
		h.run(1500);
		assertTrue(forget.isFinishing());
		assertEquals(forget.getString(R.string.forget_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void demoLinkSignsInTheDemoAccount() throws Exception {
		h.account.addUser(ZsightApp.testUserName, "TEST_ACCOUNT_PASSWORD");
		Logo logo = splash();
		logo.testAccount.performClick();
		h.runUntil(MainActivity.class, 3000);
		assertEquals(ZsightApp.testUserName, ZsightApp.mEmail);
		// The demo sign-in leaves "curruser" reading back as the default passed in, so it is not
		// stored as the current user.
		assertEquals("", ZsightApp.mProfileUtils.ReadStrValue("curruser", ""));
	}

	@Test
	public void passwordChangeNeedsTheOldPasswordAndTakesEffectOnTheServer() throws Exception {
		MainActivity main = signIn("eve@example.com", "eve-old1");
		more(h, main, R.id.accout_manager);
		tap(main, R.id.change_pwd);
		type(main, R.id.srcpwd, "eve-wrong");
		type(main, R.id.pwd, "eve-new1");
		type(main, R.id.pwd_confirm, "eve-new1");
		tap(main, R.id.btn_submit);
		h.run(1500);
		assertEquals(main.getString(R.string.old_pwd_error), ShadowToast.getTextOfLatestToast());

		// Only the old-password field is corrected, and the two new-password fields keep what was
		// typed above.
		type(main, R.id.srcpwd, "eve-old1");
		tap(main, R.id.btn_submit);
		h.run(1500);
		assertEquals(main.getString(R.string.change_pwd_success), ShadowToast.getTextOfLatestToast());
		// Both the local saved record and the server now take the new password.
		assertTrue(ZsightApp.mProfileUtils.ReadStrValue("USER_" + ZsightApp.mId, "").contains("&#=eve-new1&#="));
		assertEquals("ok", post("user/usrlogin", "username=eve@example.com&password=" + MD5Utils.MD5("eve-new1"))
				.optString("result"));
	}

	@Test
	public void logOutEndsTheSessionAndOpensLogin() throws Exception {
		MainActivity main = signIn("fay@example.com", "fay-pass");
		// The token is kept so the server can be asked afterwards whether it still accepts it.
		String token = ZsightApp.mTokenID;
		more(h, main, R.id.accout_manager);
		tap(main, R.id.logout_btn);
		LoginActivity login = h.runUntil(LoginActivity.class, 2000);
		h.run(500);
		assertTrue(main.isFinishing());
		assertTrue(main.mIsEixt);
		assertEquals("fay@example.com", ((EditText) login.findViewById(R.id.login_user)).getText().toString());
		assertFalse(ZsightApp.mProfileUtils.ReadStrValue("USER_" + ZsightApp.mId, "").contains("fay-pass"));
		// The old token no longer lists devices, and the server answers with the result code
		// asserted here.
		assertEquals("1002", post("device/devlist", "tokenid=" + token).optString("result"));
	}

	@Test
	public void serverSwitchKeepsOnlyAnAddressWhoseServerSignsInItsCheckAccount() throws Exception {
		MainActivity main = signIn(ZsightApp.testName, "idc-pass");
		// Starting and stopping a server leaves a port with nothing listening, so that address
		// cannot sign in.
		AccountServer gone = AccountServer.start();
		gone.stop();
		AccountServer other = AccountServer.start();
		other.addUser("accounts@vendor.example", "YOUR_PASSWORD");
		try {
			more(h, main, R.id.idc_manager);
			type(main, R.id.idc_addr, "127.0.0.1");
			type(main, R.id.idc_port, "" + gone.port());
			tap(main, R.id.btn_save);
			h.run(1500);
			assertEquals(main.getString(R.string.invalid_idc_address), ShadowToast.getTextOfLatestToast());
			// The rejected address leaves the login URL on the harness's own server.
			assertEquals(h.account.baseUrl() + "user/usrlogin", Constants.LOGINURL);

			type(main, R.id.idc_port, "" + other.port());
			tap(main, R.id.btn_save);
			// A reachable server that signs in its check account is kept, and the app returns to
			// the login screen.
			h.runUntil(LoginActivity.class, 3000);
			assertTrue(main.isFinishing());
			assertEquals(other.baseUrl() + "user/usrlogin", Constants.LOGINURL);
		} finally {
			// Only other is stopped here; gone was stopped before the try.
			other.stop();
		}
	}
}
