/*
 * Encodes small H.264 frames with jcodec's H264Encoder and feeds them to the decoder
 * Player.getSmartDecoder returns on this host, which must be an H264SoftDecoder. The handler
 * copies every message it gets into messages, and countWhat first idles the main looper so posted
 * messages arrive before they are counted. With the decoder started at the stream's 64x48, each
 * decoded frame lands in getCurrDecodeBmp with the expected colours and adds one 104 message.
 * Started at 320x240, the same frame yields no 104 and one 404 carrying the stream's width and
 * height.
 */
package com.evdavel.zsight.decode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.evdavel.zsight.ui.view.VideoViewEx;
import com.evdavel.zsight.videodata.Player;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Live H.264 frames through the decoder the players pick on this host, into the view's bitmap. */
@RunWith(RobolectricTestRunner.class)
public class H264SoftDecoderTest {

	// BT.601 video-range Y, U, V of red and of blue
	private static final int[] RED = { 81, 90, 240 };
	/**
	 * Worked from BT.601 for blue (0,0,255): Y = 16 + 24.97 = 41, U = 128 + 112 = 240, V = 128 -
	 * 18.2 = 110; red gives 81, 90, 240 in the same way.
	 */
	private static final int[] BLUE = { 41, 240, 110 };

	private final List<Message> messages = new ArrayList<Message>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			messages.add(Message.obtain(msg));
		}
	};
	private final H264Encoder encoder = H264Encoder.createH264Encoder();

	@Test
	public void framesAreDecodedIntoTheBitmapAndDrawn() {
		H264Decoder decoder = start(64, 48);
		byte[] iFrame = encode(RED, BLUE);
		assertTrue(decoder.isIFrame(iFrame));
		// A return of 1 goes with a frame that was decoded and drawn.
		assertEquals(1, decoder.decodeData(iFrame, iFrame.length, 0, true));
		assertColours(decoder.getCurrDecodeBmp(), Color.RED, Color.BLUE);
		assertEquals(1, countWhat(104));

		byte[] pFrame = encode(BLUE, RED);
		assertEquals(1, decoder.decodeData(pFrame, pFrame.length, 0, false));
		assertColours(decoder.getCurrDecodeBmp(), Color.BLUE, Color.RED);
		assertEquals(2, countWhat(104));
		decoder.releaseDecoder();
	}

	@Test
	public void aStreamOfAnotherSizeAsksForARestartAtItsSize() {
		H264Decoder decoder = start(320, 240);
		byte[] iFrame = encode(RED, BLUE);
		assertEquals(1, decoder.decodeData(iFrame, iFrame.length, 0, true));
		// At the wrong size the frame still returns 1, but instead of a draw message the decoder
		// posts a 404.
		assertEquals(0, countWhat(104));
		assertEquals(1, countWhat(404));
		for (Message m : messages)
			if (m.what == 404)
				assertEquals("64x48", m.arg1 + "x" + m.arg2);
	}

	private H264Decoder start(int w, int h) {
		H264Decoder decoder = Player.getSmartDecoder();
		assertTrue(decoder instanceof H264SoftDecoder);
		decoder.mCanShow = true;
		decoder.InitDecoder(handler, 0, new VideoViewEx(RuntimeEnvironment.getApplication(), null), w, h);
		return decoder;
	}

	/** A 64x48 Annex-B frame: the left half one colour, the right half the other. */
	private byte[] encode(int[] left, int[] right) {
		Picture pic = Picture.create(64, 48, ColorSpace.YUV420J);
		// For each plane, i % w gives the column, so columns below half the plane width take the
		// left colour: in a 32-wide chroma plane, columns 0 to 15. Each value is stored minus 128
		// as a signed byte, the sample form jcodec Picture planes use.
		for (int p = 0; p < 3; p++) {
			int w = pic.getPlaneWidth(p);
			byte[] data = pic.getPlaneData(p);
			for (int i = 0; i < data.length; i++)
				data[i] = (byte) ((i % w < w / 2 ? left : right)[p] - 128);
		}
		// The output buffer is sized by estimateBufferSize, and only the remaining bytes of the
		// result are copied out as the frame.
		ByteBuffer out = encoder.encodeFrame(pic, ByteBuffer.allocate(encoder.estimateBufferSize(pic))).getData();
		byte[] frame = new byte[out.remaining()];
		out.get(frame);
		return frame;
	}

	private static void assertColours(Bitmap bmp, int left, int right) {
		// Both samples are mid-height and 24 pixels away from the colour edge at x=32, where
		// compression and chroma blending blur the colours.
		assertNear(left, bmp.getPixel(8, 24));
		assertNear(right, bmp.getPixel(56, 24));
	}

	private static void assertNear(int want, int got) {
		String msg = Integer.toHexString(want) + " vs " + Integer.toHexString(got);
		// A margin of 40 on each channel allows for quantisation and YUV-to-RGB rounding.
		assertTrue(msg, Math.abs(Color.red(want) - Color.red(got)) < 40);
		assertTrue(msg, Math.abs(Color.green(want) - Color.green(got)) < 40);
		assertTrue(msg, Math.abs(Color.blue(want) - Color.blue(got)) < 40);
	}

	private int countWhat(int what) {
		shadowOf(Looper.getMainLooper()).idle();
		int n = 0;
		for (Message m : messages)
			if (m.what == what)
				n++;
		return n;
	}
}
