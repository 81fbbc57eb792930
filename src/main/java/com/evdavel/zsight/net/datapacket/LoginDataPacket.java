/*
 * Builds a login request whose 0x20-byte payload is the user name and the password, each run
 * through DataUtils.zmdEnCrypt. The reply's two ints, permit and then backcode, are decoded into a
 * SingleUserSet. getBackCode returns that backcode, or -1 before any reply.
 */
package com.evdavel.zsight.net.datapacket;

import com.evdavel.zsight.net.data.DataUtils;
import com.evdavel.zsight.net.data.Header;
import com.evdavel.zsight.net.data.SingleUserSet;
import com.evdavel.zsight.utils.LogUtils;

public class LoginDataPacket extends BaseDataPacket {

	private SingleUserSet user;
	/**for error code and result, taken from user.backcode */
	private int back_code = -1;

	public LoginDataPacket() {
		super(0x20);
		user = new SingleUserSet();
	}

	public LoginDataPacket(byte[] aHeaderData) {
		// On this path user stays null until a reply is parsed.
		super(aHeaderData);
	}

	public void login(String aUser, String aPasswd) {
		setHeader(0x20, CMDConstants.CMD_REQ_LOGIN);
		super.packagePacket();
		// The two 0x10 sizes add up to the 0x20 payload length set in the header.
		putByte(DataUtils.zmdEnCrypt(aUser), 0x10);
		putByte(DataUtils.zmdEnCrypt(aPasswd), 0x10);
	}

	@Override
	public void parsePacket() {
		super.parsePacket();
		user = new SingleUserSet();
		user.permit = mBuff.getInt();
		user.backcode = mBuff.getInt();
		
		back_code = user.backcode;
	}

	@Override
	public void parse(Header aHead, byte[] aOtherData) {
		super.parse(aHead, aOtherData);
		user = new SingleUserSet();
		user.permit = mBuff.getInt();
		user.backcode = mBuff.getInt();
		
		back_code = user.backcode;
		LogUtils.d(true, this.toString());
	}

	@Override
	public int getBackCode() {
		return back_code;
	}

	@Override
	public String toString() {
		String nHeadstr = super.toString();
		return nHeadstr + "Content: permit=" + user.permit + " backcode="
				+ user.backcode;
	}

}
