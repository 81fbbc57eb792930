/*
 * Checks MD5Utils.MD5 against the known digests of "" and "abc", and expects an empty string for
 * null.
 */
package com.evdavel.zsight.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MD5UtilsTest {

	@Test
	public void givesTheLowercaseHexDigest() {
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", MD5Utils.MD5(""));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5Utils.MD5("abc"));
		assertEquals("", MD5Utils.MD5(null));
	}
}
