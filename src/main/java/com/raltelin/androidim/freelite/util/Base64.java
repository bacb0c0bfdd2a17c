package com.raltelin.androidim.freelite.util;

/**
 * Base64 with the standard alphabet and '=' padding, as bytes in and bytes out. encode writes no
 * line breaks; decode skips line breaks and spaces.
 */
public class Base64 {

	public static byte[] encode(byte[] argData) {
		return android.util.Base64.encode(argData, android.util.Base64.NO_WRAP);
	}

	public static byte[] decode(byte[] argData) {
		return android.util.Base64.decode(argData, android.util.Base64.DEFAULT);
	}
}
