/*
 * Exercises the Media tab end to end under Robolectric. setUp signs in with saved credentials
 * through the Logo screen and waits for MainActivity, whose insert method the tests use to list
 * files written straight to the app's folders. photo() and record() write a snapshot or a
 * recording in the formats and folders the live screens use. The tests then open the tab with
 * mediaTab(), tap a grid cell to reach ImageDetailActivity and check playback or deletion, polling
 * the harness with a time limit and reading the Media provider through rows().
 */
package com.evdavel.zsight.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.evdavel.zsight.AppHarness;
import com.evdavel.zsight.activity.R;
import com.evdavel.zsight.database.ProviderConstants;
import com.evdavel.zsight.net.data.DeviceInfo;
import com.evdavel.zsight.ui.activity.ImageDetailActivity;
import com.evdavel.zsight.ui.activity.Logo;
import com.evdavel.zsight.ui.activity.MainActivity;
import com.evdavel.zsight.ui.view.PictureVideoView;
import com.evdavel.zsight.ui.view.PlayBackVideoViewEx;
import com.evdavel.zsight.ui.view.VideoPlayProgressView;
import com.evdavel.zsight.utils.FileUtils;
import com.evdavel.zsight.utils.Utils;
import com.evdavel.zsight.videodata.EvdavelVideoFile;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;

/** The Media tab: photos and recordings made on the phone, a recording played back, deleting. */
@RunWith(RobolectricTestRunner.class)
public class GalleryJobsTest {
	AppHarness h;
	MainActivity main;
	/**
	 * The device the media is filed under; only its deviceID is set, in setUp.
	 */
	final DeviceInfo cam = new DeviceInfo();

	@Before
	public void setUp() throws Exception {
		h = new AppHarness();
		// Saved credentials let Logo sign in without typing and move on to MainActivity, which is
		// awaited for up to 15 s.
		h.saveUser("ann@mail.example", "secret1");
		h.open(Logo.class, new Intent());
		main = h.runUntil(MainActivity.class, 15000);
		cam.deviceID = AppHarness.DEVICE_ID;
	}

	@After
	public void tearDown() {
		h.stop();
	}

	@Test
	public void aRecordingInTheGalleryPlaysToItsEnd() throws Exception {
		photo(0);
		// named as the live screen names a QVGA recording of 09:00:00 to 09:00:03
		String name = FileUtils.getFileName(cam, 7).replaceFirst("####", "32400").replaceFirst("XXXX", "32403");
		// Three seconds from 32400, matching the name; record() makes the last of them blue.
		record(Utils.DIR_VIDEO + name + ".264", 32400, 3);
		// A thumbnail in the video cache, listed by insert together with the recording's path.
		Utils.savePic(Utils.DIR_VIDEO_CACHE + name + ".jpeg", green(), Bitmap.CompressFormat.JPEG);
		main.insert(0, cam, Utils.DIR_VIDEO_CACHE + name + ".jpeg", Utils.DIR_VIDEO + name + ".264");

		GridView grid = mediaTab(2);
		// The grid holds one photo and one recording in either order; this picks the recording's
		// cell.
		int pos = ((PictureVideoView) grid.getChildAt(0)).isVideo ? 0 : 1;
		grid.performItemClick(grid.getChildAt(pos), pos, 0);
		ImageDetailActivity detail = h.runUntil(ImageDetailActivity.class, 15000);
		ViewPager pager = (ViewPager) detail.findViewById(R.id.picture_pager);
		// Waits until the pager has built a page holding a video item.
		until(() -> pager.isShown() && item(pager, true) != null, 15000);
		assertTrue(AppHarness.screenText(detail).contains(detail.getString(R.string.view_video)));

		PictureVideoView video = item(pager, true);
		video.performClick(); // plays in place
		// Climbs from the item to the pager's direct child, its page, so the player and progress
		// views are looked up only within that page.
		View page = video;
		while (page.getParent() != pager)
			page = (View) page.getParent();
		PlayBackVideoViewEx view = (PlayBackVideoViewEx) page.findViewById(R.id.video_play_view);
		// Red in the left half first, then blue once playback reaches the final second, frames 20
		// to 29.
		until(() -> shows(view.GetCurrBmp(), 0xFF0000), 15000); // the recorded picture
		until(() -> shows(view.GetCurrBmp(), 0x0000FF), 15000); // and its last second
		VideoPlayProgressView progress = (VideoPlayProgressView) page.findViewById(R.id.video_play_progress);
		// The times shown come from the recording and match the 32400 and 32403 in its name and
		// frames.
		assertEquals("09:00:00 09:00:03", progress.strStartTime + " " + progress.strEndTime);
		View play = page.findViewById(R.id.btn_play);
		// The play button coming back marks that playback stopped at the end of the file.
		until(() -> play.getVisibility() == View.VISIBLE, 15000); // the end of the file
	}

	@Test
	public void deletingRemovesTheItemAndTheLastLeavesTheScreen() throws Exception {
		photo(0);
		photo(1);
		GridView grid = mediaTab(2);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		ImageDetailActivity detail = h.runUntil(ImageDetailActivity.class, 15000);
		ViewPager pager = (ViewPager) detail.findViewById(R.id.picture_pager);
		until(() -> pager.isShown() && item(pager, false) != null, 15000);

		delete(detail);
		// After one delete, the database holds one row and the pager one page.
		until(() -> rows() == 1 && pager.getAdapter().getCount() == 1, 15000); // the pager shows the other
		delete(detail);
		// Deleting the last item also finishes the detail screen.
		until(() -> rows() == 0 && detail.isFinishing(), 15000);
		h.back(detail);
		TextView empty = (TextView) main.findViewById(R.id.picture_video_empty);
		// Back on the Media tab, the empty-text view appears because no media is left.
		until(() -> empty.isShown(), 15000);
	}

	// ------------------------------------------------------------------ media and steps

	/** A snapshot of channel aChannel, saved and listed as the video screens do it. */
	void photo(int aChannel) {
		// The file name as the snapshot code builds it for this channel.
		String name = FileUtils.GetSnapShotFileName(aChannel);
		Utils.savePic(Utils.DIR_PHOTO + name, green(), Bitmap.CompressFormat.JPEG);
		// The row gets the bare file name and a null video path, while the file itself is written
		// under Utils.DIR_PHOTO.
		main.insert(0, cam, name, null);
	}

	/** Whether the left half of the picture shows the colour (0xRRGGBB). */
	static boolean shows(Bitmap b, int aRgb) {
		// Samples one pixel at a quarter of the width and half the height; a null or recycled
		// bitmap counts as 0, so it matches only colours near black.
		int p = b == null || b.isRecycled() ? 0 : b.getPixel(b.getWidth() / 4, b.getHeight() / 2);
		// Shifts 0, 8 and 16 compare the blue, green and red bytes, each allowed to differ by 40;
		// e.g. a red of 0xF0 against 0xFF passes.
		for (int s = 0; s < 24; s += 8)
			if (Math.abs((p >> s & 0xFF) - (aRgb >> s & 0xFF)) > 40)
				return false;
		return true;
	}

	static Bitmap green() {
		// A plain green 64×48 bitmap, used as photo and as thumbnail, which shows() tells apart
		// from red and blue.
		Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.GREEN);
		return b;
	}

	/**
	 * A recording written as the live players write one (EvdavelVideoFile, each frame its flag,
	 * 28-byte header and H.264 data padded to 8 bytes), 10 frames a second: its left half red,
	 * blue in the last second, its right half a fixed noise (a camera's detail: large frames).
	 */
	static void record(String aPath, int aStartSec, int aSeconds) {
		// One 320×240 picture is reused for every frame; only its left half and its colour planes
		// change.
		Picture pic = Picture.create(320, 240, ColorSpace.YUV420J);
		// Seed 1 gives the same luma noise on every run; the left half is overwritten below, so
		// the noise stays on the right.
		new Random(1).nextBytes(pic.getPlaneData(0));
		H264Encoder enc = H264Encoder.createH264Encoder();
		// A key frame every 10 frames, once a second at 10 frames a second, matching the frames
		// where n % 10 == 0 get the key flag below.
		enc.setKeyInterval(10);
		EvdavelVideoFile file = new EvdavelVideoFile(aPath, null);
		for (int n = 0; n < aSeconds * 10; n++) {
			// The last 10 frames are blue; with 3 seconds that is frames 20 to 29.
			boolean blue = n >= (aSeconds - 1) * 10;
			for (int y = 0; y < 240; y++) {
				// Fills the luma of the left 160 columns; samples are stored as value minus 128 in
				// signed bytes.
				Arrays.fill(pic.getPlaneData(0), y * 320, y * 320 + 160, (byte) ((blue ? 41 : 81) - 128));
				// Chroma planes are half size in both directions, so every other luma row maps to
				// one chroma row of 160 samples, of which the left 80 are filled.
				if (y % 2 == 0) {
					Arrays.fill(pic.getPlaneData(1), y / 2 * 160, y / 2 * 160 + 80, (byte) ((blue ? 240 : 90) - 128));
					Arrays.fill(pic.getPlaneData(2), y / 2 * 160, y / 2 * 160 + 80, (byte) ((blue ? 110 : 240) - 128));
				}
			}
			ByteBuffer unit = enc.encodeFrame(pic, ByteBuffer.allocate(320 * 240 * 3)).getData();
			// The second of the day for this frame, advancing every 10 frames.
			int sec = aStartSec + n / 10, len = unit.remaining();
			// A 32-byte header (4-byte flag, then 28 bytes) plus the data padded up to a multiple
			// of 8; e.g. 13 bytes of data give 32 + 16.
			ByteBuffer frame = ByteBuffer.allocate(32 + (len + 7) / 8 * 8).order(ByteOrder.LITTLE_ENDIAN);
			// Key frames get one flag and the others another, followed by the unpadded data
			// length.
			frame.putInt(n % 10 == 0 ? 0x63643030 : 0x63643130).putInt(len);
			// Hour, minute and second bytes, e.g. 32401 gives 9, 0, 1, then a zero byte.
			frame.put((byte) (sec / 3600)).put((byte) (sec / 60 % 60)).put((byte) (sec % 60)).put((byte) 0);
			// Then int 0, a long of n × 100000 rising by 100000 per frame, 0 for key frames and 4
			// (2 << 1) for the others, int 0 and the data; 4+4+4+4+8+4+4 makes the 32 header
			// bytes.
			frame.putInt(0).putLong(n * 100000L).putInt(n % 10 == 0 ? 0 : 2 << 1).putInt(0).put(unit);
			// The record time is set before each frame is written.
			file.setRecordTime(sec);
			file.WriteToBuffer(frame.array(), 0, frame.capacity());
		}
		// Stops the recording before the file is closed.
		file.StopRecord();
		file.Close();
	}

	/** Taps the Media tab and waits for its grid to show aCount cells. */
	GridView mediaTab(int aCount) throws Exception {
		main.findViewById(R.id.rb_storage).performClick();
		// The grid may not exist yet right after the tap, so it is looked up again inside the
		// condition.
		until(() -> main.findViewById(R.id.picture_video) != null
				&& ((GridView) main.findViewById(R.id.picture_video)).getChildCount() == aCount, 15000);
		return (GridView) main.findViewById(R.id.picture_video);
	}

	/**
	 * Depth-first search for the first PictureVideoView whose isVideo matches; a nested group that
	 * matches is searched twice, once to test and once to return.
	 */
	static PictureVideoView item(ViewGroup g, boolean aVideo) {
		for (int i = 0; i < g.getChildCount(); i++) {
			View c = g.getChildAt(i);
			if (c instanceof PictureVideoView && ((PictureVideoView) c).isVideo == aVideo)
				return (PictureVideoView) c;
			if (c instanceof ViewGroup && item((ViewGroup) c, aVideo) != null)
				return item((ViewGroup) c, aVideo);
		}
		return null;
	}

	static void delete(ImageDetailActivity aDetail) {
		aDetail.findViewById(R.id.btn_delete).performClick();
		// Confirms in the latest dialog, the one the delete button opened.
		ShadowDialog.getLatestDialog().findViewById(R.id.okbt).performClick();
	}

	int rows() {
		// try-with-resources closes the cursor; every Media row is counted, whatever added it.
		try (Cursor c = main.getContentResolver().query(ProviderConstants.Media.CONTENT_URI, null, null, null, null)) {
			return c.getCount();
		}
	}

	void until(BooleanSupplier condition, long ms) throws Exception {
		h.until(condition, ms);
	}
}
