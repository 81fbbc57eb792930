package com.evdavel.zsight.ui.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evdavel.zsight.AppHarness;
import com.evdavel.zsight.activity.R;
import com.evdavel.zsight.utils.MD5Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.function.BooleanSupplier;

/** What the device jobs' users do and see: signing in, the menus, the list. */
class DeviceSteps {
	static final String ID = AppHarness.DEVICE_ID, USER = "ann@mail.example", PWD = "secret1";
	final AppHarness h;
	private boolean mAnn;

	DeviceSteps(AppHarness h) {
		this.h = h;
		// the Wi-Fi screens load a beep; any sound will do
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(300, 0));
	}

	/** Ann has an account, and the app remembers her from an earlier sign-in. */
	void ann() {
		if (!mAnn)
			h.saveUser(USER, PWD);
		mAnn = true;
	}

	/** Ann, who owns the devices named (on the account server), starts the app: her device list. */
	MainActivity signIn(String... owned) throws Exception {
		ann();
		String token = token(USER, PWD);
		for (String id : owned) {
			h.account.addDevice(id, 0, 1, 0, "V1.0");
			post("device/devadd", "tokenid=" + token + "&physical_id=" + id + "&device_name=Porch");
		}
		h.open(Logo.class, new Intent());
		MainActivity main = h.runUntil(MainActivity.class, 8000);
		until(() -> list(main).getCount() >= 2 + owned.length, 5000);
		return main;
	}

	String token(String email, String pwd) throws Exception {
		return post("user/usrlogin", "username=" + email + "&password=" + MD5Utils.MD5(pwd)).getString("addition");
	}

	/** Posts a form to the account server stand-in, as another user's app would, and returns its answer. */
	JSONObject post(String path, String form) throws Exception {
		return h.post(path, form);
	}

	/** Ann's devices as the account server lists them. */
	JSONArray serverList() throws Exception {
		JSONObject o = post("device/devlist", "tokenid=" + token(USER, PWD) + "&start=0&count=10");
		return o.has("data") ? o.getJSONArray("data") : new JSONArray();
	}

	/** Runs the app until the condition holds (at most ms), and checks that it does. */
	void until(BooleanSupplier condition, long ms) throws Exception {
		h.until(condition, ms);
	}

	static ListView list(MainActivity main) {
		return (ListView) main.findViewById(R.id.device_list);
	}

	/** The device list's row that shows the text, or null. */
	static View row(MainActivity main, String text) {
		ListView l = list(main);
		for (int i = 0; i < l.getChildCount(); i++)
			if (texts(l.getChildAt(i)).contains(text))
				return l.getChildAt(i);
		return null;
	}

	static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		if (v instanceof TextView && v.isShown())
			sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	/** The phone's screen shows the camera the Wi-Fi QR code in qr (EZ set-up): true if the camera read it. */
	boolean showCode(ImageView qr) throws Exception {
		until(() -> qr.getDrawable() instanceof BitmapDrawable, 3000);
		Bitmap code = ((BitmapDrawable) qr.getDrawable()).getBitmap();
		int[] argb = new int[code.getWidth() * code.getHeight()];
		code.getPixels(argb, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
		return h.device.scanWifiCode(argb, code.getWidth(), code.getHeight());
	}

	/** Taps the title's "+" and the item at pos of its menu (0 EZ, 1 SmartLink, 2 QR code, 3 LAN). */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	<T> T menu(MainActivity main, int pos, Class<T> screen) throws Exception {
		main.findViewById(R.id.title_right_button).performClick();
		ListView items = (ListView) shadowOf(h.app).getLatestPopupWindow().getContentView().findViewById(R.id.list);
		items.performItemClick(items.getChildAt(pos), pos, pos);
		return (T) h.runUntil((Class) screen, 3000);
	}
}
