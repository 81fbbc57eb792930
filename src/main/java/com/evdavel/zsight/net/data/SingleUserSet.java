/*
 * Holds one user account entry and serializes it into a 40-byte little-endian record: encrypted
 * user name, encrypted password, an int permission, a valid byte and reserved bytes. permit starts
 * at -1 and backcode at OTHER, one of the four result codes listed at the end.
 */
package com.evdavel.zsight.net.data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class SingleUserSet {
	public static final int LENGTH_USERNAME = 16;
	public static final int LENGTH_PASSWORD = 16;
	public static final int LENGTH_RESERVED = 3;
	public static final int LENGTH_COMMAND = LENGTH_USERNAME + LENGTH_PASSWORD;
	/**
	 * 16 name bytes, 16 password bytes, 4 for permit, 1 for valid and 3 reserved make up the 40
	 * bytes.
	 */
	public static final int LENGTH = 32 + 8;
	public static final int SUPER = 0;
	public static final int NORMAL = 1;
	public byte[] userName;
	public byte[] password;
	public int permit = -1;
	public byte valid;
	public byte[] reserved;
	public int backcode = OTHER;
	public SingleUserSet() {
	}
	public SingleUserSet(byte[] userName_, byte[] password_) {
		userName = userName_;
		password = password_;
	}

	public byte[] toArray()
	{
		final ByteBuffer headerBuffer = ByteBuffer.allocate(
				LENGTH);
		headerBuffer.order(ByteOrder.LITTLE_ENDIAN);

		// The encrypted fields and reserved must together fit LENGTH less the 5 bytes of permit
		// and valid; a larger write overflows the buffer.
		headerBuffer.put(DataUtils.zmdEnCrypt(userName));
		headerBuffer.put(DataUtils.zmdEnCrypt(password));
		headerBuffer.putInt(permit);
		headerBuffer.put(valid);
		headerBuffer.put(reserved);

		return headerBuffer.array();
	}
	public final static int LOGINOK = 0;	//登陆成功
	public final static int PASSWORDERROR = 1;	//登陆时密码错误
	public final static int USERNOTEXIST = 2;	//用户不存在
	public final static int OTHER = 3;	//初始化有效值
}
