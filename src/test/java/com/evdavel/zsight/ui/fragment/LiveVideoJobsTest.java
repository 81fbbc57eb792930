/*
 * Covers live viewing under Robolectric, from tapping a device in MainActivity to
 * VideoViewActivity. watch() registers the camera on the harness's account server, signs in
 * through Logo and opens the listed device; the tests then tap the live screen's actions and check
 * what the harness camera received or what the app drew, played or stored. The video field that
 * watch() sets is shared by view(), picture(), until() and tearDown. until() advances the harness
 * and fires the surface-created callbacks of each newly shown video view, as Android would, and
 * surfaces remembers which views already got them.
 */
package com.evdavel.zsight.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.evdavel.zsight.AppHarness;
import com.evdavel.zsight.activity.R;
import com.evdavel.zsight.database.ProviderConstants;
import com.evdavel.zsight.decode.G711;
import com.evdavel.zsight.net.data.DeviceInfo;
import com.evdavel.zsight.net.data.DataUtils;
import com.evdavel.zsight.ui.activity.Logo;
import com.evdavel.zsight.ui.activity.MainActivity;
import com.evdavel.zsight.ui.activity.RemoteControlActivity;
import com.evdavel.zsight.ui.activity.VideoViewActivity;
import com.evdavel.zsight.ui.view.PtzControlView;
import com.evdavel.zsight.ui.view.VideoViewEx;
import com.evdavel.zsight.utils.MD5Utils;
import com.evdavel.zsight.utils.Utils;
import com.evdavel.zsight.videodata.P2PPlayerImpl;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** Live video and its jobs, from the device list (MainActivity) to VideoViewActivity + LiveVideoFragment. */
@RunWith(RobolectricTestRunner.class)
public class LiveVideoJobsTest {
	static final String ID = AppHarness.DEVICE_ID;
	/** Device capacity bits: 9 pan/tilt, 16 microphone (talk). */
	static final int PT = 1 << 9, MIC = 1 << 16;

	AppHarness h;
	VideoViewActivity video;
	/**
	 * Video views whose surface callbacks until() has already fired, so each view gets
	 * surfaceCreated only once.
	 */
	final Set<View> surfaces = new HashSet<View>();

	@Before
	public void setUp() throws Exception {
		h = new AppHarness();
	}

	@After
	public void tearDown() {
		if (video != null) { // Ann leaves the live screen
			// Pause, stop and destroy run through Instrumentation in that order, so the live
			// screen goes through its full teardown before the harness stops.
			Instrumentation i = ((android.app.ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
			i.callActivityOnPause(video);
			i.callActivityOnStop(video);
			i.callActivityOnDestroy(video);
		}
		h.app.sendBroadcast(new Intent("com.evdavel.zsight.app_exit")); // and exits the app
		// Idles the main looper so the exit broadcast is delivered before stop().
		shadowOf(Looper.getMainLooper()).idle();
		h.stop();
	}

	@Test
	public void liveVideoOverLanShowsTheCameraPictureAtTheChosenQuality() throws Exception {
		// Type 0, one channel, no capacity bits.
		watch(0, 1, 0);
		assertEquals(320, picture().getWidth()); // ld
		assertNull(ShadowDialog.getLatestDialog()); // IsNeedLogin() is false: no login, no unsafe-password dialog
		// The camera keeps its default password, since nothing in this flow changed it.
		assertEquals("111111", h.device.password());

		chooseQuality(R.id.live_video_data_stream_md);
		// Switching to md must bring a new stream 640 pixels wide.
		until(() -> picture() != null && picture().getWidth() == 640, 8000);
	}

	@Test
	public void liveVideoOverP2PShowsTheCameraPictureAtTheChosenQuality() throws Exception {
		// With no LAN answer and no UPnP, the camera can be reached only over P2P.
		h.device.answerLanSearch(false);
		h.device.openUpnp(false);
		watch(0, 1, 0);
		assertEquals(320, picture().getWidth());
		chooseQuality(R.id.live_video_data_stream_md);
		until(() -> picture() != null && picture().getWidth() == 640, 8000);
	}

	@Test
	public void fourChannelDvrShowsTheChannelSwipedTo() throws Exception {
		h.device.setType(4, 4);
		watch(2, 4, 0);
		assertEquals(352, picture().getWidth()); // a DVR starts at md
		VideoViewEx first = view();
		((ViewPager) video.findViewById(R.id.live_video_camera_video)).setCurrentItem(3);
		until(() -> view() != first && picture() != null, 8000);
		chooseQuality(R.id.live_video_data_stream_hd);
		until(() -> picture() != null && picture().getWidth() == 1280, 8000);
	}

	@Test
	public void dragOnThePtzPadTurnsTheCamera() throws Exception {
		h.device.answerLanSearch(false);
		h.device.openUpnp(false);
		// The PT capacity bit makes the pan/tilt pad visible.
		watch(0, 1, PT);
		PtzControlView pad = (PtzControlView) video.findViewById(R.id.live_video_ptz);
		assertEquals(View.VISIBLE, pad.getVisibility());
		int x = pad.mCtrlPoint.x, y = pad.mCtrlPoint.y;
		touch(pad, MotionEvent.ACTION_DOWN, x, y);
		touch(pad, MotionEvent.ACTION_MOVE, x + 2 * pad.mWheelRadius, y); // right, past the rim
		touch(pad, MotionEvent.ACTION_UP, x + 2 * pad.mWheelRadius, y);
		// Press, drag and release give three commands, expected as 0, 2 and 0.
		until(() -> h.device.ptzCommands().size() == 3, 3000);
		assertEquals(Arrays.asList(0, 2, 0), h.device.ptzCommands());
	}

	@Test
	public void soundPlaysTheCameraAndTalkReachesIt() throws Exception {
		final ByteArrayOutputStream played = new ByteArrayOutputStream();
		// Collects every byte the app writes to an AudioTrack.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.write(data, 0, data.length));
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] b, int off, int len, boolean blocking) {
				// Writes little-endian 16-bit samples of 8000 · sin(π·k/8), with k the sample
				// index mod 16: a period of 16 samples from phase 0.
				for (int i = off; i + 1 < off + len; i += 2) { // a 500 Hz tone at 8 kHz
					short s = (short) (8000 * Math.sin(Math.PI * ((i - off) / 2 % 16) / 8));
					b[i] = (byte) s;
					b[i + 1] = (byte) (s >> 8);
				}
				try { // a microphone gives 8000 samples a second
					// len bytes are len/2 samples, which take len/16 ms at 8000 samples a second;
					// e.g. 320 bytes sleep 20 ms.
					Thread.sleep(len / 16);
				} catch (InterruptedException e) {
					// An interrupted read returns no data.
					return 0;
				}
				return len;
			}
		});
		watch(0, 1, MIC);
		h.run(300);
		assertEquals(0, played.size()); // sound is off until switched on
		tap(R.id.live_video_action_audio);
		// 320 bytes are 160 samples, more than the 8 that assertTone checks.
		until(() -> played.size() >= 320, 3000);
		assertTone(played.toByteArray(), 8); // the camera's 1 kHz tone

		tap(R.id.live_video_action_talk);
		until(() -> LiveVideoFragment.popupWindow != null
				&& LiveVideoFragment.popupWindow.getContentView().findViewById(R.id.btn_talk).isShown(), 3000);
		View talk = LiveVideoFragment.popupWindow.getContentView().findViewById(R.id.btn_talk);
		touch(talk, MotionEvent.ACTION_DOWN, 1, 1);
		// Holds the button down until the camera has received at least 164 bytes of talk audio.
		until(() -> h.device.talkAudio().length >= 164, 3000);
		touch(talk, MotionEvent.ACTION_UP, 1, 1);
		byte[] pcm = new byte[320];
		// Decodes the first 164 bytes of G.711 the camera got into 16-bit PCM.
		G711.G711ToPCMMulti(Arrays.copyOf(h.device.talkAudio(), 164), pcm, 164);
		assertTone(pcm, 16); // what the microphone heard

		tap(R.id.live_video_action_audio); // sound off
		h.run(300);
		// With sound off, nothing more may be played over the next 300 ms.
		int n = played.size();
		h.run(300);
		assertEquals(n, played.size());
	}

	@Test
	public void snapshotSavesThePictureAndListsIt() throws Exception {
		watch(0, 1, 0);
		tap(R.id.live_video_action_capture);
		until(() -> media().size() == 1, 2000);
		ContentValues row = media().get(0);
		// Type 1 marks a snapshot row; the recording test expects 0.
		assertEquals(1, (int) row.getAsInteger("type"));
		Bitmap jpeg = BitmapFactory.decodeFile(row.getAsString("picture"));
		// The saved JPEG shows the camera's colour bars.
		assertTrue(bars(jpeg));
	}

	@Test
	public void recordingKeepsAClipOfTheStreamInTheVideosFolder() throws Exception {
		watch(0, 1, 0);
		tap(R.id.live_video_action_record);
		// 3.5 s of harness time, so the clip spans at least 3 whole seconds of the day.
		h.run(3500);
		tap(R.id.live_video_action_record);
		until(() -> media().size() == 1, 2000);
		ContentValues row = media().get(0);
		assertEquals(0, (int) row.getAsInteger("type"));
		File clip = new File(row.getAsString("video"));
		// getParent drops the trailing slash that Utils.DIR_VIDEO has.
		assertEquals(Utils.DIR_VIDEO, clip.getParent() + "/");
		String[] name = clip.getName().split("-"); // day-start-end-device-channel-type.264
		assertTrue(name[3].equals(ID) && name[5].endsWith(".264"));
		assertTrue(Integer.parseInt(name[2]) - Integer.parseInt(name[1]) >= 3); // seconds of the day: not too short
		ByteBuffer b = ByteBuffer.wrap(java.nio.file.Files.readAllBytes(clip.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("evdavel2", new String(b.array(), 0, 8, StandardCharsets.US_ASCII)); // the 8-byte tag
		// The long at offset 8 must be more than 16 and at most the file size.
		assertTrue(b.getLong(8) > 16 && b.getLong(8) <= clip.length()); // the length written
		// At offset 16 the stream begins with the flag that GalleryJobsTest.record gives its key
		// frames.
		assertEquals(0x63643030, b.getInt(16)); // then the stream, from an I-frame
		assertTrue(bars(BitmapFactory.decodeFile(row.getAsString("picture")))); // and its thumbnail
	}

	@Test
	public void p2pRecordingTakesItsTimesFromEveryFrame() throws Exception {
		DeviceInfo d = new DeviceInfo();
		d.deviceID = ID;
		// A player built directly, without the live screen, posting to a handler on the main
		// looper.
		P2PPlayerImpl player = new P2PPlayerImpl(h.app, d, new Handler(Looper.getMainLooper()));
		player.mSurfaceView = new VideoViewEx(h.app, null);
		LiveVideoFragment.mStartTime = 0; // as record() does
		player.StartRecord(new File(h.app.getFilesDir(), "clip.264").getPath());
		// Six frames from 10:00:00 (36000) to 10:00:05; 48 is the 32-byte header plus 16 bytes of
		// data.
		for (int t = 36000; t <= 36005; t++) // P-frames of 16 bytes: none needs padding to 8
			player.OnFrameData(0, frame(t, 16), 48);
		// StopRecord gives 36005, the time of the last frame, and the first frame's 36000 has been
		// stored in mStartTime.
		assertEquals(36005, player.StopRecord());
		assertEquals(36000, LiveVideoFragment.mStartTime);
		player.Stop(true);
	}

	/** A P-frame as the P2P link delivers it: flag, 28-byte header (time of day aSec), aLen bytes. */
	static byte[] frame(int aSec, int aLen) {
		// Only flag, length and hour, minute and second are set; the rest of the header and all
		// data stay zero. E.g. 36000 gives 10, 0, 0.
		ByteBuffer b = ByteBuffer.allocate(32 + aLen).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(0x63643130).putInt(aLen).put((byte) (aSec / 3600)).put((byte) (aSec / 60 % 60)).put((byte) (aSec % 60));
		return b.array();
	}

	@Test
	public void remoteControlKeysReachTheDvr() throws Exception {
		h.device.setType(4, 1);
		h.onWifi("HomeNet"); // the phone on the DVR's LAN
		watch(2, 1, 0);
		// The remote control button is shown for this device, with the phone on its LAN.
		assertTrue(video.findViewById(R.id.remotecontrol).isShown());
		tap(R.id.remotecontrol);
		RemoteControlActivity rc = h.runUntil(RemoteControlActivity.class, 2000);
		rc.findViewById(R.id.layout_menu).performClick();
		// The menu tap sends one key.
		until(() -> h.device.remoteKeys().size() == 1, 3000);
		View up = rc.findViewById(R.id.up);
		touch(up, MotionEvent.ACTION_DOWN, 1, 1);
		// Pressing up sends a second key, and releasing it a third.
		until(() -> h.device.remoteKeys().size() == 2, 3000);
		touch(up, MotionEvent.ACTION_UP, 1, 1);
		until(() -> h.device.remoteKeys().size() == 3, 3000);
		// Each key is an int pair printed by Arrays.toString: menu with 1, then up with 0 on press
		// and 1 on release.
		assertEquals(String.format("[%d, 1][%d, 0][%d, 1]", 0x10000024, 0x10000012, 0x10000012), // menu, then up held
				h.device.remoteKeys().stream().map(Arrays::toString).collect(Collectors.joining()));
	}

	// ------------------------------------------------------------------ route and checks

	/**
	 * Ann's device (account server type, channels, capacity), added to her account with its
	 * default user admin/111111; she starts the app, taps the device in the list, and the live
	 * screen runs until it shows the camera's picture.
	 */
	void watch(int type, int channels, int capacity) throws Exception {
		// Registers the device on the account server first, so the devadd call below finds it.
		h.account.addDevice(ID, type, channels, capacity, "V1.0");
		h.saveUser("ann@mail.example", "secret1");
		// Logs in with the MD5 of the password and takes the token from addition.
		String token = post("user/usrlogin", "username=ann@mail.example&password=" + MD5Utils.MD5("secret1")).getString("addition");
		// Adds the device as Porch with access user admin and its password encrypted by
		// DataUtils.zmdEnCryptStr.
		post("device/devadd", "tokenid=" + token + "&physical_id=" + ID + "&device_name=Porch&access_name=admin&access_password="
				+ DataUtils.zmdEnCryptStr("111111"));
		// Logo signs in with the saved user and moves on to MainActivity.
		h.open(Logo.class, new Intent());
		MainActivity main = h.runUntil(MainActivity.class, 15000);
		final ListView list = (ListView) main.findViewById(R.id.device_list);
		// Waits for more than two entries before position 1 is clicked; the click passes no view.
		until(() -> list.getCount() > 2, 8000);
		list.performItemClick(null, 1, 0);
		// Stores the live screen in video, which until() needs in order to find and prime its
		// views.
		video = h.runUntil(VideoViewActivity.class, 2000);
		// Waits up to 10 s for the first picture.
		until(() -> picture() != null, 10000);
	}

	void chooseQuality(int id) {
		tap(R.id.live_video_action_quality);
		// The quality menu opens as a popup window, and the row with the given id is clicked
		// inside it.
		shadowOf(h.app).getLatestPopupWindow().getContentView().findViewById(id).performClick();
	}

	void tap(int id) {
		video.findViewById(id).performClick();
	}

	static void touch(View v, int action, float x, float y) {
		// An event at the given point with down and event time 0, dispatched straight to the view.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	/** The rows of the Media table. */
	List<ContentValues> media() {
		List<ContentValues> rows = new ArrayList<ContentValues>();
		Cursor c = h.app.getContentResolver().query(ProviderConstants.Media.CONTENT_URI, null, null, null, null);
		// Copies each row into ContentValues in the order the provider returns them, then closes
		// the cursor.
		while (c.moveToNext()) {
			ContentValues v = new ContentValues();
			DatabaseUtils.cursorRowToContentValues(c, v);
			rows.add(v);
		}
		c.close();
		return rows;
	}

	/** The shown channel's view. */
	VideoViewEx view() {
		ViewGroup pager = (ViewGroup) video.findViewById(R.id.live_video_camera_video);
		// Returns the first visible child of the pager, cast to VideoViewEx, or null when none is
		// visible.
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i).getVisibility() == View.VISIBLE)
				return (VideoViewEx) pager.getChildAt(i);
		return null;
	}

	/** The picture shown (loading over) in the shown view, if it holds the stand-in's colour bars. */
	Bitmap picture() {
		VideoViewEx v = view();
		// There is no picture while the loading view is anything but GONE.
		if (video.findViewById(R.id.live_video_live_loading).getVisibility() != View.GONE)
			return null;
		Bitmap b = v == null ? null : v.getBitmap();
		// A bitmap without the colour bars counts as no picture, so a blank or half-drawn frame
		// does not pass.
		return b != null && bars(b) ? b : null;
	}

	/** Whether the bitmap shows the stand-in's four colour bars. */
	static boolean bars(Bitmap b) {
		int y = b.getHeight() / 2, w = b.getWidth();
		int[] colours = { Color.WHITE, Color.RED, Color.GREEN, Color.BLUE };
		for (int i = 0; i < 4; i++) {
			// Samples the middle row at the centres of four equal-width bars, x = w(2i+1)/8; for w
			// = 320 that is 40, 120, 200 and 280.
			int c = b.getPixel(w * (2 * i + 1) / 8, y), d = colours[i];
			// Each channel may differ by up to 40.
			if (Math.abs(Color.red(c) - Color.red(d)) > 40 || Math.abs(Color.green(c) - Color.green(d)) > 40
					|| Math.abs(Color.blue(c) - Color.blue(d)) > 40)
				return false;
		}
		return true;
	}

	/** Checks 16-bit PCM for a sine of amplitude 8000 and the given period in samples, from phase 0. */
	static void assertTone(byte[] pcm, int period) {
		for (int i = 0; i < period; i++) {
			// Little-endian signed sample: the low byte is taken unsigned and the high byte keeps
			// its sign.
			int s = (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
			// The tolerance of 400 is 5% of the amplitude.
			assertEquals(8000 * Math.sin(2 * Math.PI * i / period), s, 400);
		}
	}

	/** Runs the app until the condition holds (at most ms); Android creates the surface of each video view shown. */
	void until(BooleanSupplier condition, long ms) throws Exception {
		// ms is wall-clock time, not harness time; each pass runs the harness for 40 ms.
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			h.run(40);
			VideoViewEx v = video == null ? null : view();
			// A view shown for the first time gets surfaceCreated on every callback of its fake
			// holder, just once.
			if (v != null && surfaces.add(v))
				for (SurfaceHolder.Callback cb : shadowOf(v).getFakeSurfaceHolder().getCallbacks())
					cb.surfaceCreated(v.getHolder());
		}
		// Fails if the condition still does not hold at the deadline.
		assertTrue(condition.getAsBoolean());
	}

	JSONObject post(String path, String form) throws Exception {
		// Sends the form through the harness to the account server and returns its JSON answer.
		return h.post(path, form);
	}
}
