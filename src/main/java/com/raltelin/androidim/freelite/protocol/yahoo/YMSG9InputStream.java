package com.raltelin.androidim.freelite.protocol.yahoo;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Reads YMSG packets. The 20-byte header is "YMSG", version (2 bytes), vendor id (2), body
 * length (2), service (2), status (4) and session id (4), all big-endian; the body is key/value
 * text, each key and each value ended by 0xC0 0x80.
 */
public class YMSG9InputStream extends DataInputStream {
	private static final int SIGNATURE = 0x594D5347; // "YMSG"

	public YMSG9InputStream(InputStream argIn) {
		super(argIn);
	}

	/**
	 * A stream that ends inside a packet throws EOFException, and a header without the "YMSG"
	 * signature throws IOException, since the framing is lost either way. A body that does not
	 * split into whole key/value pairs is consumed and null is returned, so the next packet can
	 * still be read.
	 */
	public YMSG9Packet readPacket() throws IOException {
		if (readInt() != SIGNATURE) {
			throw new IOException("Not a YMSG packet");
		}
		readInt(); // version and vendor id
		int length = readUnsignedShort();
		YMSG9Packet packet = new YMSG9Packet();
		packet.service = readUnsignedShort();
		packet.status = readInt();
		packet.sessionId = readInt() & 0xFFFFFFFFL;
		byte[] data = new byte[length];
		readFully(data);

		ArrayList<String> fields = new ArrayList<String>();
		int start = 0;
		for (int i = 0; i + 1 < length; i++) {
			if (data[i] == (byte) 0xC0 && data[i + 1] == (byte) 0x80) {
				fields.add(new String(data, start, i - start, "UTF-8"));
				start = i + 2;
				i++;
			}
		}
		if (start != length || fields.size() % 2 != 0) {
			return null;
		}
		packet.body = fields.toArray(new String[fields.size()]);
		return packet;
	}
}
