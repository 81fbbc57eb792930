/*
 * Round-trips the app's file names. A recording name built by FileUtils.getFileName is parsed back
 * by VideoPlayActivity and PlayBackVideoViewEx, and a snapshot name is found by FileUtils.getFiles
 * when it lists .jpeg files.
 */
package com.evdavel.zsight.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.evdavel.zsight.net.data.DeviceInfo;
import com.evdavel.zsight.ui.activity.VideoPlayActivity;
import com.evdavel.zsight.ui.view.PlayBackVideoViewEx;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

	@Test
	public void recordingNameIsParsedBackByThePlayers() throws Exception {
		DeviceInfo device = new DeviceInfo();
		device.deviceID = "1308000312";
		device.which = 2;
		// as LiveVideoFragment.record() names a finished recording
		String name = FileUtils.getFileName(device, 7).replaceFirst("####", "63453")
				.replaceFirst("XXXX", "63467");
		String path = Utils.DIR_VIDEO + name + ".264";

		VideoPlayActivity player = new VideoPlayActivity();
		// fileName is private, so it is set by reflection and ParseFileName can run without
		// starting the activity.
		Field f = VideoPlayActivity.class.getDeclaredField("fileName");
		f.setAccessible(true);
		f.set(player, path);
		player.ParseFileName();
		assertEquals(63453, player.mStartTime);
		assertEquals(63467, player.mEndTime);
		assertEquals("1308000312", player.mDevice.deviceID);
		assertEquals(2, player.mDevice.which);
		assertTrue(player.mRecordDate.matches("\\d{4}-\\d{2}-\\d{2}"));

		// The 7 passed to getFileName must come back from the path as the local file's video size.
		assertEquals(7, new PlayBackVideoViewEx(RuntimeEnvironment.getApplication()).getLocalFileVideoSize(path));
	}

	@Test
	public void snapshotNamesAreJpegsTheMediaSyncFinds() throws Exception {
		File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo");
		FileUtils.MakeDirs(dir.getPath());
		String name = FileUtils.GetSnapShotFileName(1);
		new File(dir, name).createNewFile();
		new File(dir, "clip.264").createNewFile();
		// A .264 file and a directory named sub.jpeg are both in the folder; only the snapshot
		// file's full path may be listed.
		new File(dir, "sub.jpeg").mkdir();
		assertEquals(Arrays.asList(dir.getPath() + "/" + name), FileUtils.getFiles(dir.getPath() + "/", ".jpeg"));
	}
}
