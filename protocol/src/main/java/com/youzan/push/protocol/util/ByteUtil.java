/*
 * Converts shorts, chars, ints and strings into byte buffers, and bytes back into strings, with
 * UTF-8 as the default charset.
 */
package com.youzan.push.protocol.util;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * byte类型转写工具类
 */
public class ByteUtil {
	
	/**
	 * Each numeric overload wraps a fixed-size array and writes big-endian, leaving the position
	 * at the end, so callers read the result through array() and not get().
	 */
	public static ByteBuffer getBytes(short data) {
		byte[] bytes = new byte[2];
		ByteBuffer bb = ByteBuffer.wrap(bytes);
		bb.putShort(data);
		return bb;
	}

	public static ByteBuffer getBytes(char data) {
		byte[] bytes = new byte[2];
		ByteBuffer bb = ByteBuffer.wrap(bytes);
		bb.putChar(data);
		return bb;
	}

	public static ByteBuffer getBytes(int data) {
		byte[] bytes = new byte[4];
		ByteBuffer bb = ByteBuffer.wrap(bytes);
		bb.putInt(data);
		return bb;
	}

	public static ByteBuffer getBytes(String data, String charsetName) {
		// Charset.forName throws on an unknown or illegal charset name.
		Charset charset = Charset.forName(charsetName);
		return ByteBuffer.wrap(data.getBytes(charset));
	}

	public static ByteBuffer getBytes(String data) {
	    return getBytes(data, "UTF-8");
	}
	public static String getString(byte[] bytes, String charsetName) {
		return new String(bytes, Charset.forName(charsetName));
	}

	public static String getString(byte[] bytes) {
	    return getString(bytes, "UTF-8");
	}
}
