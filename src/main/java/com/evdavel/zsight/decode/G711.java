package com.evdavel.zsight.decode;

/**
 * G.711 A-law (ITU-T G.711, A-law only) to and from 16-bit little-endian PCM.
 * A packet is a 4-byte prefix followed by one A-law byte per sample. The prefix is the
 * HiSilicon audio frame header: 0x00 0x01, then the payload length in 16-bit words
 * (little-endian short).
 */
public class G711 {

	public static final int HEADER_LEN = 4;

	/**
	 * Encodes nSamples 16-bit little-endian samples of pcm into out: the 4-byte prefix, then
	 * nSamples A-law bytes. Returns the bytes written (nSamples + 4).
	 */
	public static int PCMToG711(byte[] pcm, byte[] out, int nSamples) {
		out[0] = 0x00;
		out[1] = 0x01;
		out[2] = (byte) ((nSamples >> 1) & 0xFF);
		out[3] = (byte) ((nSamples >> 9) & 0xFF);
		for (int i = 0; i < nSamples; i++) {
			short sample = (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
			out[HEADER_LEN + i] = linearToALaw(sample);
		}
		return nSamples + HEADER_LEN;
	}

	/**
	 * Decodes the packets of packetLen bytes in g711 (each a 4-byte prefix and packetLen - 4
	 * A-law bytes) into 16-bit little-endian PCM in pcmOut, stopping when pcmOut is full.
	 * Returns the number of PCM bytes written.
	 */
	public static int G711ToPCMMulti(byte[] g711, byte[] pcmOut, int packetLen) {
		int out = 0;
		if (packetLen <= HEADER_LEN) {
			return 0;
		}
		for (int packet = 0; packet + HEADER_LEN < g711.length; packet += packetLen) {
			int end = Math.min(packet + packetLen, g711.length);
			for (int i = packet + HEADER_LEN; i < end && out + 1 < pcmOut.length; i++) {
				short sample = aLawToLinear(g711[i]);
				pcmOut[out++] = (byte) sample;
				pcmOut[out++] = (byte) (sample >> 8);
			}
		}
		return out;
	}

	private static final int[] SEG_END = { 0x1F, 0x3F, 0x7F, 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF };

	private static byte linearToALaw(short pcm) {
		int value = pcm >> 3; // 13-bit sample
		int mask;
		if (value >= 0) {
			mask = 0xD5;
		} else {
			mask = 0x55;
			value = -value - 1;
		}
		int seg = 0;
		while (seg < 8 && value > SEG_END[seg]) {
			seg++;
		}
		if (seg >= 8) {
			return (byte) (0x7F ^ mask);
		}
		int aval = seg << 4;
		aval |= (seg < 2) ? (value >> 1) & 0x0F : (value >> seg) & 0x0F;
		return (byte) (aval ^ mask);
	}

	private static short aLawToLinear(byte alaw) {
		int a = (alaw ^ 0x55) & 0xFF;
		int t = (a & 0x0F) << 4;
		int seg = (a & 0x70) >> 4;
		if (seg == 0) {
			t += 8;
		} else {
			t = (t + 0x108) << (seg - 1);
		}
		return (short) ((a & 0x80) != 0 ? t : -t);
	}
}
