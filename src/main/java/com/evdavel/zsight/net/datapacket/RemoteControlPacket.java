/*
 * Builds remote control request 0x9075 for a channel, with two ints as payload, aCmd then aStatus.
 * The reply's int is kept as echocmd, which getBackCode returns. release drops the buffer and
 * mOtherData without calling the base release.
 */
package com.evdavel.zsight.net.datapacket;

import com.evdavel.zsight.net.data.Header;

import java.nio.Buffer;

public class RemoteControlPacket extends BaseDataPacket {

	public int echocmd;
	public RemoteControlPacket() {
		super(0x04);
	}

	public RemoteControlPacket(byte[] aHeaderData) {
		super(aHeaderData);
	}

	public void packagePacket(int aChannel, int aCmd, int aStatus) {
		reSetBuffer(12 + 0x04);
		// The channel is cast to a byte, so only its low 8 bits reach the header.
		setHeader(0x04, (byte) 0, (byte) aChannel, (short) 0x9075);
		super.packagePacket();
		mBuff.putInt(aCmd);
		mBuff.putInt(aStatus);
	}

	@Override
	public void parsePacket() {
		super.parsePacket();
		echocmd = mBuff.getInt();
	}

	@Override
	public String toString() {
		String nHeadstr = super.toString();
		return nHeadstr + "Content: echocmd=" + echocmd;
	}

	@Override
	public void parse(Header aHead, byte[] aOtherData) {
		super.parse(aHead, aOtherData);
		echocmd = mBuff.getInt();
	}

	@Override
	public int getBackCode() {
		return echocmd;
	}

	@Override
	public void release() {
		if (mBuff != null) {
			((Buffer) mBuff).clear();
			mBuff = null;
		}
		mOtherData = null;
	}

}
