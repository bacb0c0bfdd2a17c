package com.raltelin.androidim.freelite.protocol.yahoo;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * One received YMSG packet: the service, status and session id of its header, and its body as
 * flat key/value pairs.
 */
public class YMSG9Packet extends YMSG9PacketToken {
	public int service;
	public long status;
	public long sessionId;

	public YMSG9Packet() {
		super(new String[0]);
	}

	/**
	 * Cuts the body into one token per pair with this key: each token runs from that pair up to
	 * the next pair with the same key or the end. Pairs before the first one belong to no token.
	 */
	public YMSG9PacketToken[] getToken(String argKey) {
		ArrayList<YMSG9PacketToken> tokens = new ArrayList<YMSG9PacketToken>();
		int start = -1;
		for (int i = 0; i + 1 < body.length; i += 2) {
			if (body[i].equals(argKey)) {
				if (start >= 0) {
					tokens.add(new YMSG9PacketToken(Arrays.copyOfRange(body, start, i)));
				}
				start = i;
			}
		}
		if (start >= 0) {
			tokens.add(new YMSG9PacketToken(Arrays.copyOfRange(body, start, body.length)));
		}
		return tokens.toArray(new YMSG9PacketToken[tokens.size()]);
	}
}
