package com.raltelin.androidim.freelite.protocol.yahoo;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Builds a YMSG packet body: each key and each value is written as UTF-8 text followed by the
 * separator 0xC0 0x80.
 */
public class PacketBodyBuffer {
	private static final byte[] SEPARATOR = { (byte) 0xC0, (byte) 0x80 };

	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	public void addElement(String argKey, String argValue) {
		write(argKey);
		write(argValue);
	}

	private void write(String argText) {
		try {
			byte[] text = argText.getBytes("UTF-8");
			buffer.write(text, 0, text.length);
			buffer.write(SEPARATOR, 0, 2);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	public byte[] getBuffer() {
		return buffer.toByteArray();
	}

	public void reset() {
		buffer.reset();
	}
}
