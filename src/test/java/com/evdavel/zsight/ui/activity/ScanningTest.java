/*
 * Feeds Scanning a generated camera frame and checks what it does with the decoded text. frame
 * draws a ZXing QR code into an NV21 buffer. scan builds the activity, fires its surface callbacks
 * so that mCamera is set, hands the frame to the camera's preview callback and idles the main
 * looper until the activity finishes. With no extras the code comes back as the result; with
 * ismainmenu it opens EnterPasswordActivity and broadcasts the code.
 */
package com.evdavel.zsight.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.evdavel.zsight.activity.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;

/** A camera frame showing a QR code, read by Scanning and handed on. */
@RunWith(RobolectricTestRunner.class)
public class ScanningTest {

	private static final String ID = "1308000312";

	/** An NV21 frame of the camera's 640x480 preview with the QR code of text in it. */
	private static byte[] frame(String text) throws Exception {
		int w = 640, h = 480;
		// NV21 holds a full-size luma plane followed by half as many chroma bytes: 640 * 480 * 3 /
		// 2 = 460800.
		byte[] data = new byte[w * h * 3 / 2];
		// Chroma 128 is neutral and luma 255 is white, so the frame starts out as a white picture.
		Arrays.fill(data, (byte) 128);
		Arrays.fill(data, 0, w * h, (byte) 255);
		BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
		// Dark modules are written as luma 0, with the 240 x 240 code centred: (640 - 240) / 2 =
		// 200 across and (480 - 240) / 2 = 120 down.
		for (int y = 0; y < 240; y++)
			for (int x = 0; x < 240; x++)
				if (qr.get(x, y))
					data[(120 + y) * w + 200 + x] = 0;
		return data;
	}

	/** Opens Scanning, lets its surface appear, shows the camera the frame and waits for the end. */
	private Scanning scan(Intent intent, byte[] frame) throws Exception {
		Scanning a = Robolectric.buildActivity(Scanning.class, intent).setup().get();
		SurfaceView preview = (SurfaceView) a.findViewById(R.id.preview_view);
		// The callbacks are copied first, so changes to the holder's list during a callback don't
		// disturb the loop.
		for (SurfaceHolder.Callback cb : new ArrayList<SurfaceHolder.Callback>(
				shadowOf(preview).getFakeSurfaceHolder().getCallbacks()))
			cb.surfaceCreated(preview.getHolder());
		Camera camera = ReflectionHelpers.getField(a, "mCamera");
		shadowOf(camera).invokePreviewCallback(frame);
		// At most 250 rounds of 20 ms, about 5 s; sleeping and idling in turn lets work posted to
		// the main looper from other threads run.
		for (int i = 0; i < 250 && !a.isFinishing(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return a;
	}

	@Test
	public void returnsTheCodeOfAQrFrame() throws Exception {
		Scanning a = scan(new Intent(), frame(ID));
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(ID, shadowOf(a).getResultIntent().getStringExtra("Code"));
		// A plain scan starts no other activity.
		assertEquals(null, shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void fromTheMainMenuAsksThePasswordOfANewDevice() throws Exception {
		Scanning a = scan(new Intent().putExtra("ismainmenu", true), frame(ID));
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(EnterPasswordActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(ID, next.getStringExtra("search_qr_id"));
		// The last broadcast sent must be the search for the scanned id.
		Intent search = shadowOf(a.getApplication()).getBroadcastIntents().get(
				shadowOf(a.getApplication()).getBroadcastIntents().size() - 1);
		assertEquals("com.evdavel.zsight.device_search_qr_id_receiver", search.getAction());
		assertEquals(ID, search.getStringExtra("search_qr_id"));
	}
}
