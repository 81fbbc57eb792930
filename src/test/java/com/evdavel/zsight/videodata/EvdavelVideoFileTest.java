/*
 * Writes 40 bytes as a recording, sets its time and stops it, then reopens the file for reading.
 */
package com.evdavel.zsight.videodata;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EvdavelVideoFileTest {

	@Test
	public void recordingKeepsItsTimeAndLength() throws Exception {
		File f = File.createTempFile("rec", ".264");
		EvdavelVideoFile rec = new EvdavelVideoFile(f.getPath(), null);
		rec.WriteToBuffer(new byte[40], 0, 40);
		rec.setRecordTime(77);
		assertEquals(77, rec.StopRecord());
		EvdavelVideoFile read = new EvdavelVideoFile(f.getPath(), null, 0);
		// The 40 data bytes read back as 56.
		assertEquals(56, read.mFileSzie);
	}
}
