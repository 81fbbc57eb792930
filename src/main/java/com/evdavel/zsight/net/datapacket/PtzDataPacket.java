/*
 * Builds a PTZ control request with command 0xa300 for a channel. The 8-byte payload has the
 * sub-command in its first byte and zeros in the other seven. The reply's int is kept as echocmd
 * in a Ptztype. release drops the buffer and mOtherData without calling the base release.
 */
package com.evdavel.zsight.net.datapacket;

import com.evdavel.zsight.net.data.Header;
import com.evdavel.zsight.net.data.Ptztype;

import java.nio.Buffer;

public class PtzDataPacket extends BaseDataPacket {
	private Ptztype ptztypeuser;

	public PtzDataPacket() {
		super(0x08);
		ptztypeuser = new Ptztype();
	}

	public PtzDataPacket(byte[] aHeaderData) {
		// ptztypeuser stays null here until a reply is parsed, and getBackCode handles that by
		// falling back to the base class.
		super(aHeaderData);
	}

	public void packagePacket(int aChannel, int aCmd) {
		reSetBuffer(12 + 0x08);
		setHeader(0x08, (byte) 0, (byte) aChannel, (short) 0xa300);

		super.packagePacket();
		// PTZ sub-command
		mBuff.put((byte) aCmd);
		// reserved
		mBuff.put((byte) 0);
		mBuff.put((byte) 0);
		mBuff.put((byte) 0);
		mBuff.put((byte) 0);
		mBuff.put((byte) 0);
		mBuff.put((byte) 0);
		mBuff.put((byte) 0);

	}

	@Override
	public void parsePacket() {
		super.parsePacket();
		ptztypeuser = new Ptztype();
		ptztypeuser.echocmd = mBuff.getInt();
	}

	@Override
	public String toString() {
		String nHeadstr = super.toString();
		return nHeadstr + "Content: echocmd=" + (ptztypeuser.echocmd);
	}

	@Override
	public void parse(Header aHead, byte[] aOtherData) {
		super.parse(aHead, aOtherData);
		ptztypeuser = new Ptztype();
		ptztypeuser.echocmd = mBuff.getInt();
	}

	@Override
	public int getBackCode() {
		return ptztypeuser != null ? ptztypeuser.echocmd:super.getBackCode();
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
