package com.raltelin.androidim.freelite.protocol.yahoo;

import java.util.ArrayList;

/**
 * A run of key/value pairs, kept flat as key, value, key, value. A packet body is one; so is
 * each part of it that YMSG9Packet.getToken cuts out.
 */
public class YMSG9PacketToken {
	public String[] body;

	public YMSG9PacketToken(String[] argBody) {
		body = argBody;
	}

	/**
	 * The value of the first pair with this key, or null.
	 */
	public String getValue(String argKey) {
		for (int i = 0; i + 1 < body.length; i += 2) {
			if (body[i].equals(argKey)) {
				return body[i + 1];
			}
		}
		return null;
	}

	/**
	 * The values of every pair with this key, in order; empty when there is none.
	 */
	public String[] getValues(String argKey) {
		ArrayList<String> values = new ArrayList<String>();
		for (int i = 0; i + 1 < body.length; i += 2) {
			if (body[i].equals(argKey)) {
				values.add(body[i + 1]);
			}
		}
		return values.toArray(new String[values.size()]);
	}
}
