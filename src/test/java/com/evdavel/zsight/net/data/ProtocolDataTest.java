/*
 * Checks the byte-level encoding and decoding of device protocol data under Robolectric: the
 * password cipher round trip, zero-padded strings, little-endian media and frame headers, config
 * fields, a login reply and a playback node's packed size. Tests that build input bytes use
 * little-endian ByteBuffers laid out field by field for the parser under test.
 */
package com.evdavel.zsight.net.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.evdavel.zsight.net.datapacket.CMDConstants;
import com.evdavel.zsight.net.datapacket.LoginDataPacket;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProtocolDataTest {

	@Test
	public void devicePasswordCipherRoundTrips() {
		String sealed = DataUtils.zmdEnCryptStr("111111");
		assertEquals("111111", DataUtils.zmdDeCryptStr(sealed));
	}

	@Test
	public void deviceRecordStringsAreRead() {
		byte[] rec = new byte[16];
		System.arraycopy("IPC-01".getBytes(), 0, rec, 0, 6);
		// Only 6 of the 16 bytes are set; the zero padding after them is not part of the result.
		assertEquals("IPC-01", DataUtils.bytesToString(rec, ""));
		byte[] name = new byte[40];
		System.arraycopy("20240101-1-2-dev-0-7.264junk".getBytes(), 0, name, 0, 28);
		// All 28 bytes are copied, but the result ends at ".264", so the trailing "junk" is cut
		// off.
		assertEquals("20240101-1-2-dev-0-7.264", DataUtils.get264FileName(name));
	}

	@Test
	public void audioHeaderGivesLengthAndPts() {
		ByteBuffer b = ByteBuffer.allocate(MediaHeader.AUDIO_LEN).order(ByteOrder.LITTLE_ENDIAN);
		// The pts needs more than 32 bits, so this checks that all eight bytes of the long are
		// read.
		b.putInt(1651978544).putInt(164).putLong(0xAB2345678L);
		MediaHeader h = new MediaHeader();
		h.parseHeader(b.array(), b.capacity(), true);
		assertEquals(164, h.m_nVFrameLen);
		assertEquals(0xAB2345678L, h.m_lVPts);
	}

	@Test
	public void fileFrameTypeFollowsAlarmBits() {
		ByteBuffer b = ByteBuffer.allocate(VIDEOFRAMEATTACH.LENGTH).order(ByteOrder.LITTLE_ENDIAN);
		// Fields are written in order, with 0x0002 as the fifth int; getVideoFrameType(false) must
		// map it to type 1.
		b.putInt(100).putInt(0).putInt(0).putLong(0).putInt(0x0002).putInt(0);
		VIDEOFRAMEATTACH a = new VIDEOFRAMEATTACH();
		a.parseBytes(b.array(), 0);
		assertEquals(1, a.getVideoFrameType(false));
	}

	@Test
	public void littleEndianNumbersReadEachByteUnsigned() {
		G3GConfig g = new G3GConfig();
		// The bytes 0x80 and 0xFF have their high bit set: a signed read would sign-extend them
		// over the upper bytes, so an exact round trip shows each byte is masked. 0x80, 0x90 gives
		// 0x9080, low byte first.
		g.changeinfo = 0x12C0FF80;
		assertEquals(0x12C0FF80, new G3GConfig().Parse(g.toArray(), 0).changeinfo);
		assertEquals(0x9080, DataUtils.byteToShort(new byte[] { (byte) 0x80, (byte) 0x90 }));
	}

	@Test
	public void loginReplyIsReadIntoAPacketMadeFromItsHeader() {
		Header head = new Header(8, CMDConstants.CMD_REQ_LOGIN);
		LoginDataPacket reply = new LoginDataPacket(head.toArray());
		// The packet is made from the header's bytes, then parse reads the body ints 1 and 7; the
		// back code is the second int.
		reply.parse(head, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(1).putInt(7).array());
		assertEquals(7, reply.getBackCode());
	}

	@Test
	public void playbackNodeNameIsCutToItsField() {
		PlaybackNode node = new PlaybackNode();
		node.d_name = new byte[100];
		// Byte 95 of the 100-byte name lands on the last output byte and the output stays at
		// LENGTH, so the name is written last and bytes 96 to 99 are dropped.
		node.d_name[95] = 9;
		byte[] out = node.toArray();
		assertEquals(PlaybackNode.LENGTH, out.length);
		assertEquals(9, out[PlaybackNode.LENGTH - 1]);
	}

	@Test
	public void deviceEqualsOnlyADeviceWithItsId() {
		DeviceInfo d = new DeviceInfo();
		d.deviceID = "1308000312";
		d.SupportAudioTalk = true;
		// Even a String equal to the device's id does not count as equal.
		assertFalse(d.equals("1308000312"));
	}
}
