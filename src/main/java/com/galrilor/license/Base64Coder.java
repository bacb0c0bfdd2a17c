package com.galrilor.license;

/**
 * Base64 encoding (RFC 4648 alphabet, padded, no line breaks) of the market API requests.
 */
public final class Base64Coder {

	private Base64Coder() {
	}

	public static char[] encode(byte[] in) {
		return java.util.Base64.getEncoder().encodeToString(in).toCharArray();
	}
}
