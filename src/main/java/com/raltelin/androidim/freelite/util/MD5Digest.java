package com.raltelin.androidim.freelite.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 in the update/doFinal style: feed bytes with update, then doFinal writes the 16-byte digest
 * and starts over.
 */
public class MD5Digest {

	private final MessageDigest md5;

	public MD5Digest() {
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public void update(byte[] argIn, int argOffset, int argLength) {
		md5.update(argIn, argOffset, argLength);
	}

	/**
	 * Writes the digest into argOut from argOffset and returns its length, 16.
	 */
	public int doFinal(byte[] argOut, int argOffset) {
		byte[] digest = md5.digest();
		System.arraycopy(digest, 0, argOut, argOffset, digest.length);
		return digest.length;
	}

	/**
	 * Lower-case hex, two digits a byte: {0x0f, 0xa0} gives "0fa0".
	 */
	public static String toHex(byte[] argData) {
		StringBuilder hex = new StringBuilder(argData.length * 2);
		for (byte b : argData) {
			hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return hex.toString();
	}
}
