/*
 * Part of the device stand-in (see DeviceStandIn): the media a camera makes. Video is real
 * H.264 (Baseline, Annex-B, an IDR frame with SPS/PPS every second at 10 frames a second) made
 * with JCodec from a test picture: four vertical colour bars (white, red, green, blue, left to
 * right) and a 16x16 black square moving along the bottom edge. Audio is a 1 kHz tone, 8 kHz,
 * G.711 packets of 160 samples made with the app's own G711 encoder (4-byte prefix + 160 bytes).
 * Frames carry the headers the app parses: a 4-byte flag ("00dc" I, "01dc" P, "01wb" audio), then
 * for video u32 len, u8 hour, min, sec, pad, u32 last I offset, u64 pts (us), u32 alarm info,
 * u32 reserved; for audio u32 len, u64 pts. All little-endian.
 */
package com.evdavel.standin;

import com.evdavel.zsight.decode.G711;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class DeviceMedia {

	static final int I_FLAG = 0x63643030, P_FLAG = 0x63643130, A_FLAG = 0x62773130;
	static final int FPS = 10;

	private static final Map<String, List<byte[]>> sGops = new HashMap<String, List<byte[]>>();
	private static byte[] sAudio;

	private DeviceMedia() {
	}

	/** One second of H.264 at w x h: an IDR access unit, then FPS - 1 P access units. */
	static synchronized List<byte[]> gop(int w, int h) {
		List<byte[]> nGop = sGops.get(w + "x" + h);
		if (nGop == null) {
			nGop = new ArrayList<byte[]>();
			H264Encoder nEncoder = H264Encoder.createH264Encoder();
			nEncoder.setKeyInterval(FPS);
			for (int n = 0; n < FPS; n++) {
				VideoEncoder.EncodedFrame nFrame = nEncoder.encodeFrame(picture(w, h, n),
						ByteBuffer.allocate(w * h * 3));
				ByteBuffer nData = nFrame.getData();
				byte[] nBytes = new byte[nData.remaining()];
				nData.get(nBytes);
				nGop.add(nBytes);
			}
			sGops.put(w + "x" + h, nGop);
		}
		return nGop;
	}

	private static Picture picture(int w, int h, int n) {
		Picture nPic = Picture.create(w, h, ColorSpace.YUV420J);
		byte[][] nPlanes = nPic.getData();
		// Y, U, V (BT.601 video range) of white, red, green, blue
		int[][] nBars = { { 235, 128, 128 }, { 81, 90, 240 }, { 145, 54, 34 }, { 41, 240, 110 } };
		int nSqX = n * (w - 16) / (FPS - 1);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				boolean nSquare = y >= h - 16 && x >= nSqX && x < nSqX + 16;
				int[] nYuv = nSquare ? new int[] { 16, 128, 128 } : nBars[x * 4 / w];
				nPlanes[0][y * w + x] = (byte) (nYuv[0] - 128);
				if ((x & 1) == 0 && (y & 1) == 0) {
					nPlanes[1][(y / 2) * (w / 2) + x / 2] = (byte) (nYuv[1] - 128);
					nPlanes[2][(y / 2) * (w / 2) + x / 2] = (byte) (nYuv[2] - 128);
				}
			}
		}
		return nPic;
	}

	/** A G.711 packet (prefix + 160 samples) of a 1 kHz tone; 20 ms holds whole periods. */
	static synchronized byte[] audioPacket() {
		if (sAudio == null) {
			byte[] nPcm = new byte[320];
			for (int i = 0; i < 160; i++) {
				short nSample = (short) (8000 * Math.sin(2 * Math.PI * 1000 * i / 8000.0));
				nPcm[2 * i] = (byte) nSample;
				nPcm[2 * i + 1] = (byte) (nSample >> 8);
			}
			sAudio = new byte[164];
			G711.PCMToG711(nPcm, sAudio, 160);
		}
		return sAudio;
	}

	/** Flag + 28-byte video header + the access unit. */
	static byte[] videoFrame(byte[] aUnit, boolean aIsI, int aSecOfDay, long aPtsUs) {
		ByteBuffer nBuff = ByteBuffer.allocate(32 + aUnit.length).order(ByteOrder.LITTLE_ENDIAN);
		nBuff.putInt(aIsI ? I_FLAG : P_FLAG).putInt(aUnit.length);
		nBuff.put((byte) (aSecOfDay / 3600 % 24)).put((byte) (aSecOfDay / 60 % 60)).put((byte) (aSecOfDay % 60)).put((byte) 0);
		// P frames are marked as referenced P frames (bits 1-4 = 2), so none may be dropped
		nBuff.putInt(0).putLong(aPtsUs).putInt(aIsI ? 0 : 2 << 1).putInt(0);
		return nBuff.put(aUnit).array();
	}

	/** Flag + u32 len + u64 pts + the G.711 packet. */
	static byte[] audioFrame(long aPtsUs) {
		byte[] nPacket = audioPacket();
		ByteBuffer nBuff = ByteBuffer.allocate(16 + nPacket.length).order(ByteOrder.LITTLE_ENDIAN);
		return nBuff.putInt(A_FLAG).putInt(nPacket.length).putLong(aPtsUs).put(nPacket).array();
	}

	/**
	 * A recording file as the device stores it: a 512-byte header (magic 0x12345678, begin and
	 * end time, one channel, no index: movie data from 512), then the frames of aSeconds seconds
	 * from aStartSec (seconds of the day), each padded to 8 bytes.
	 */
	static byte[] recording(int w, int h, int aYear, int aMonth, int aDay, int aStartSec, int aSeconds) {
		ByteArrayOutputStream nOut = new ByteArrayOutputStream();
		ByteBuffer nTop = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
		nTop.putInt(0x12345678);
		nTop.position(37);
		int nEnd = aStartSec + aSeconds;
		nTop.put(new byte[] { (byte) (aYear % 100), (byte) aMonth, (byte) aDay, (byte) (aStartSec / 3600),
				(byte) (aStartSec / 60 % 60), (byte) (aStartSec % 60), (byte) (aYear % 100), (byte) aMonth,
				(byte) aDay, (byte) (nEnd / 3600), (byte) (nEnd / 60 % 60), (byte) (nEnd % 60), 1 });
		nOut.write(nTop.array(), 0, 512);
		List<byte[]> nGop = gop(w, h);
		for (int nTick = 0; nTick < aSeconds * 50; nTick++) {
			long nPts = nTick * 20000L;
			writePadded(nOut, audioFrame(nPts), 16);
			if (nTick % (50 / FPS) == 0) {
				int n = nTick / (50 / FPS);
				writePadded(nOut, videoFrame(nGop.get(n % FPS), n % FPS == 0, aStartSec + n / FPS, nPts), 32);
			}
		}
		return nOut.toByteArray();
	}

	private static void writePadded(ByteArrayOutputStream aOut, byte[] aFrame, int aHeadLen) {
		aOut.write(aFrame, 0, aFrame.length);
		int nLen = aFrame.length - aHeadLen;
		aOut.write(new byte[((nLen + 7) & ~7) - nLen], 0, ((nLen + 7) & ~7) - nLen);
	}
}
