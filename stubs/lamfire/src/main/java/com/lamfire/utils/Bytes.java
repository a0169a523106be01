/*
 * Stand-in for the com.lamfire library, which no registry here serves. Only the members this
 * project calls.
 */
package com.lamfire.utils;

import java.nio.ByteBuffer;

/**
 * Big-endian conversions.
 */
public class Bytes {

	public static byte[] toBytes(int value) {
		return ByteBuffer.allocate(4).putInt(value).array();
	}

	public static long toLong(byte[] bytes) {
		return ByteBuffer.wrap(bytes).getLong();
	}
}
