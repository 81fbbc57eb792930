/*
 * Static helpers for the network data layer: a reversible byte scrambler with Base64 string
 * wrappers, conversions between little-endian bytes and short or int values, fixed-width string
 * fields, exact-length stream reads and host name lookup. The scrambler makes three cyclic passes
 * over the bytes, and the decoder undoes them in reverse order, so the two must change together.
 * The fixed-width helpers pair up: stringToBytes and putByteBuffer pad with zero bytes, and
 * bytesToString stops reading at the first zero.
 */
package com.evdavel.zsight.net.data;

import android.text.TextUtils;
import android.util.Base64;

import com.evdavel.zsight.utils.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class DataUtils {
	/** 加密用所需的KEY */
	private static final String KEY = "key";
	
	/**加密加码*/
	private static final String CRYPT = "crypt";

	private static final String XOR = "xor";

	/**
	 * Scrambles the string's default-charset bytes, then Base64-encodes them with NO_WRAP so the
	 * result has no line breaks; zmdDeCryptStr reverses both steps.
	 */
	public static final String zmdEnCryptStr(String src) {
		byte[] des = zmdEnCrypt(src);
		return new String(Base64.encode(des, Base64.NO_WRAP));
	}

	public static final String zmdDeCryptStr(String desStr) {
		byte[] des = Base64.decode(desStr.getBytes(), Base64.NO_WRAP);
		return zmdDeCrypt(des);
	}

	public static final byte[] zmdEnCrypt(String str) {
		byte[] src = str.getBytes();
		return zmdEnCrypt(src);
	}

	/**
	 * Works in place: src itself is changed and returned. Byte i first gets CRYPT byte i mod 5
	 * added, wrapping mod 256. It is then XORed with XOR byte i mod 3 and with KEY byte i mod 3.
	 * An empty array comes back unchanged.
	 */
	public static final byte[] zmdEnCrypt(byte[] src) {
		byte[] key = KEY.getBytes();
		byte[] img = CRYPT.getBytes();
		byte[] xor = XOR.getBytes();
		int srcLen = src.length;
		int imgLen = img.length;
		int keyLen = key.length;
		int xorLen = xor.length;
		int i = 0;
		for (i = 0; i < srcLen; i++) {
			src[i] += img[i % imgLen];
		}

		for (i = 0; i < srcLen; i++) {
			src[i] ^= xor[i % xorLen];
		}

		for (i = 0; i < srcLen; i++) {
			src[i] ^= key[i % keyLen];
		}
		return src;
	}

	/**
	 * Undoes zmdEnCrypt by running its passes backwards. Both XORs come first, since each undoes
	 * itself, and then CRYPT byte i mod 5 is subtracted, which reverses the wrapping addition. dst
	 * is overwritten, and the result is decoded with the default charset.
	 */
	public static final String zmdDeCrypt(final byte[] dst) {
		int desLen = dst.length;
		byte[] key = KEY.getBytes();
		byte[] xor = XOR.getBytes();
		byte[] img = CRYPT.getBytes();
		int imgLen = img.length;
		int keyLen = key.length;
		int xorLen = xor.length;
		int i = 0;
		for (i = 0; i < desLen; i++) {
			dst[i] ^= key[i % keyLen];
		}

		for (i = 0; i < desLen; i++) {
			dst[i] ^= xor[i % xorLen];
		}

		for (i = 0; i < desLen; i++) {
			dst[i] -= img[i % imgLen];
		}
		return new String(dst);
	}

	/**
	 * bytes 转换成String
	 * */
	public static final String bytesToString(byte[] b, String encoding) {
		if (null == b || b.length == 0) {
			return "";
		}
		return bytesToString(b, 0, b.length, encoding);
	}

	/**
	 * bytes 转换成String
	 * */
	public static final String bytesToString(byte[] buffer, int offset, int length, String encoding) {
		// len stops at the first zero byte, so the field is read as zero-terminated; e.g.
		// {'a','b',0,'c'} with length 4 yields "ab".
		int len = 0;
		for (len = 0; len < length; len++) {
			if (buffer[offset + len] == 0) {
				break;
			}
		}
		// A null or empty encoding falls back to UTF-8; an unknown encoding is logged and an empty
		// string is returned.
		if (TextUtils.isEmpty(encoding)) {
			encoding = "UTF-8";
		}
		String str = new String();
		try {
			str = new String(buffer, offset, len, encoding);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return str;
	}

	/**
	 * String转换成bytes
	 * */
	public static final byte[] stringToBytes(String str, int len) {
		byte[] b = null;
		// Null or empty input returns null, not a zero-filled buffer.
		if (null == str || str.getBytes().length == 0) {
			return b;
		} else {
			int strLen = str.getBytes().length;
			ByteBuffer buffer = ByteBuffer.allocate(len);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			// The result is always exactly len bytes: ("abc", 2) gives 'a','b' and ("ab", 4) gives
			// 'a','b',0,0. The byte order setting does not affect single-byte puts.
			if (strLen >= len) {
				buffer.put(str.getBytes(), 0, len);
			} else {
				buffer.put(str.getBytes());
				int nLen = len - strLen;
				for(int i = 0 ; i < nLen ; i ++){
					buffer.put((byte)0);
				}
			}
			return buffer.array();
		}
	}

	/**
	 * @Methods Name bytesToShort
	 * @param b
	 * @param start
	 * @return Short
	 * @function 将bytes 转换成 short 用小端字节序
	 */
	public static final short bytesToShort(byte[] b, int start) {
		short s = 0;
		int cnt = 2;
		for (int i = 0; i < cnt; i++) {
			// Little-endian: b[start] is the low byte, so {0x34, 0x12} gives 0x1234.
			s += (b[start + i] & 0xff) << (i * 8);
		}
		return s;
	}

	/**
	 * Reads data[0] as the low byte and data[1] as the high byte and returns 0 to 65535; {0xFF,
	 * 0xFF} gives 65535 rather than -1.
	 */
	public static final int byteToShort(byte[] data) {
		int result = 0;
		result = ( (data[1] & 0xff) << 8);
		result = (result + (data[0] & 0xff));
		result = shortToUnsigned((short) result);
		return result;
	}

	public static final int shortToUnsigned(short data) {
        // Moves negative shorts into 32768..65535, e.g. -1 becomes 65535.
        return data < 0 ? data + 65536 : data;
    }

	/**
	 * @param b
	 * @param start
	 *            the start index of the byte array
	 * */
	public static final int bytesToInt(byte[] b, int start) {
		// Little-endian read of 4 bytes from start: {0x78,0x56,0x34,0x12} gives 0x12345678.
		return ((b[start + 3] & 0xFF) << 24) + ((b[start + 2] & 0xFF) << 16) + ((b[start + 1] & 0xFF) << 8) + (b[start] & 0xFF);
	}

	/**
	 * Little-endian write and the inverse of bytesToInt: 0x12345678 becomes {0x78,0x56,0x34,0x12}.
	 */
	public static final byte[] intToByte(int value) {
		byte b[] = new byte[4];
		for (int i = 0; i < 4; i++) {
			int offset = i * 8;
			b[i] = (byte) ((value >> offset) & 0xFF);
		}
		return b;
	}
	
	/**
	 * Big-endian counterpart of intToByte: 0x12345678 becomes {0x12,0x34,0x56,0x78}.
	 */
	public static final byte[] int2Byte(int value)
    {
        byte b[] = new byte[4];

        for(int i = 0; i < 4; i++)
        {
            int offset = (b.length - 1 - i) * 8;
            b[i] = (byte)((value >> offset) & 0xff);
        }
        return b;
    }
	
	/**
	 * Writes exactly len bytes, truncating or zero-padding, so later fields keep their offsets;
	 * null or empty data writes nothing at all. buffer needs len bytes remaining, or put throws
	 * BufferOverflowException.
	 */
	public static final void putByteBuffer(byte[] data , int len ,ByteBuffer buffer){
		if(null == data || data.length == 0){
			return;
		}
		if(data.length >= len){
			buffer.put(data, 0, len);
		}else{
			buffer.put(data);
			int nLen = len - data.length;
			for(int i = 0 ; i < nLen ; i ++){
				buffer.put((byte)0);
			}
		}
	}

	/**
	 * @description 根据指定的byte数组构建新的byte数据，按数组顺序以小端顺序排列，即Little Endian
	 * */
	public static final byte[] build(byte[]... params) {
		// Concatenates the arrays in argument order, and no element may be null. Only byte arrays
		// are put, so the byte order has no effect on the result.
		int len = 0;
		for (byte[] param : params) {
			len += param.length;
		}
		ByteBuffer buffer = ByteBuffer.allocate(len);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		for (byte[] param : params) {
			buffer.put(param);
		}
		return buffer.array();
	}

	public static final int byteToIntLittleEndian(byte[] mData) {
		// Gives the same value as bytesToInt(mData, 0). The top byte needs no mask, because
		// shifting by 24 drops its sign-extended bits.
		int by = mData[3] << 24;
		by += (mData[2] & 0xff) << 16;
		by += (mData[1] & 0xff) << 8;
		by += mData[0] & 0xff;
		return by;
	}

	/**
	 * 将byte数组指定起始位置到指定长度多字节转换，并按Little Edian字节序返回相应的byte数组
	 * */
	public static final byte[] getBytes(byte[] src, int start, int length) {
		byte[] des = null;
		// Returns null for a non-positive length, a null or empty src, a negative start, or a
		// range running past the end; otherwise it returns a copy of length bytes from start.
		if (length <= 0 || length > Integer.MAX_VALUE || null == src || src.length <= 0) {
			return des;
		}
		int len = src.length;
		if (start < 0 || (len - start) < length) {
			return des;
		}
		ByteBuffer buffer = ByteBuffer.allocate(length);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.put(src, start, length);
		return buffer.array();
	}

	public static final byte[] getBytes(InputStream is, int len) {
		// read may return fewer bytes than asked, so the loop keeps reading until len bytes are
		// filled. End of stream or an IOException gives null, and len 0 gives an empty array.
		byte[] bytes = new byte[len];
		try {
			for (int offset = 0; offset < len;) {
				int cnt = is.read(bytes, offset, len - offset);
				if (cnt <= 0) {
					return null;
				}
				offset += cnt;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return bytes;
	}

	
	/**
	 * get ip by domain
	 * */
	public static String getIpAddressByDomainName(String domain_name) {
		String ipAdress = null;
		try {
			// Blocks while the name is resolved; any exception, including an unknown host, is
			// logged and null is returned.
			InetAddress inetAddress = InetAddress.getByName(domain_name);
			ipAdress = inetAddress.getHostAddress();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ipAdress;
	}
	
	/**
	 * @description 将byte[]转化为字符串 
	 * */
	public static String GetStrByBytes(byte[] aData) {
		if (null != aData) {
			// Trims only trailing zero bytes, unlike bytesToString, which stops at the first zero.
			// An all-zero array gives an empty string, and the default charset is used.
			int i = aData.length - 1;
			while (i >= 0 && aData[i] == 0) {
				i--;
			}
			return new String(aData, 0, i + 1);
		} else {
			return "";
		}
	}
	
	/**
	 * 从byte[]中取出264文件名
	 * */
	public static String get264FileName(byte[] aData) {
		String nFileName = GetStrByBytes(aData);
		// Cuts everything after the first ".264", e.g. "rec.264tmp" becomes "rec.264"; a name
		// without ".264" is logged and returned as is.
		if (null != nFileName && !nFileName.endsWith(".264")) {
			int nIndex = nFileName.indexOf(".264");
			if (nIndex >= 0 && nFileName.length() > 0) {
				nFileName = nFileName.substring(0, nIndex + 4);
			} else {
				LogUtils.e("" + nFileName);
			}
		}
		return nFileName;
	}

}
