package com.evdavel.zsight.decode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evdavel.zsight.audiodata.func;

import org.junit.Test;

public class G711Test {

	@Test
	public void pcmSurvivesAnALawRoundTrip() {
		short[] samples = new short[160];
		for (int i = 0; i < samples.length; i++) {
			samples[i] = (short) (20000 * Math.sin(i * 2 * Math.PI / 20));
		}
		byte[] packet = new byte[164];
		assertEquals(164, G711.PCMToG711(func.shortArray2ByteArray(samples), packet, 160));
		assertEquals(80, packet[2]); // prefix: payload length in 16-bit words

		byte[] pcm = new byte[320];
		assertEquals(320, G711.G711ToPCMMulti(packet, pcm, 164));
		short[] back = func.byteArray2ShortArray(pcm);
		for (int i = 0; i < samples.length; i++) {
			// A-law keeps 4 mantissa bits: the error stays within 1/32 of the value (+ 1/2 step)
			assertTrue(i + ": " + samples[i] + " vs " + back[i],
					Math.abs(samples[i] - back[i]) <= Math.abs(samples[i]) / 32 + 8);
		}
	}

	@Test
	public void decodingStopsAtTheEndOfTheOutput() {
		// a padded 168-byte packet into the 320-byte buffer the player sized for 164
		byte[] packet = new byte[168];
		G711.PCMToG711(new byte[328], packet, 164);
		assertEquals(320, G711.G711ToPCMMulti(packet, new byte[320], 168));
	}
}
