/*
 * Checks YMSG packet handling with no network. frame builds bytes as the session sends them, and
 * stream joins frames into one YMSG9InputStream. The tests read packets back with readPacket,
 * build bodies with PacketBodyBuffer and look values up in YMSG9Packet. The reader cases covered
 * are a cut stream, a wrong signature and bodies whose pairs don't close.
 */
package com.raltelin.androidim.freelite.protocol.yahoo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

/**
 * YMSG framing: a 20-byte header ("YMSG", version, vendor id, body length, service, status,
 * session id) and a body of key/value texts, each ended by 0xC0 0x80.
 */
public class YMSG9PacketTest {

	/** A frame laid out as YSession.sendPacket writes it. */
	private static byte[] frame(int argService, int argStatus, int argSessionId, byte[] argBody) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Four signature bytes, then four more for version and vendor id. With the length,
		// service, status and session id below, the header comes to 4+4+2+2+4+4 = 20 bytes.
		out.write(new byte[] { 'Y', 'M', 'S', 'G', 0, 0x10, 0, 0 });
		// The length field counts only the body's bytes, not the header.
		out.writeShort(argBody.length);
		out.writeShort(argService);
		out.writeInt(argStatus);
		out.writeInt(argSessionId);
		out.write(argBody);
		return bytes.toByteArray();
	}

	private static YMSG9InputStream stream(byte[]... argFrames) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (byte[] frame : argFrames) {
			bytes.write(frame);
		}
		return new YMSG9InputStream(new ByteArrayInputStream(bytes.toByteArray()));
	}

	@Test
	public void bodyEndsEveryKeyAndValueWithTheSeparator() throws Exception {
		PacketBodyBuffer body = new PacketBodyBuffer();
		body.addElement("14", "h\u00e9");
		body.addElement("13", "");
		// "é" is written as its two UTF-8 bytes 0xC3 0xA9. The empty value of key 13 still gets
		// its separator, giving two separators in a row.
		assertArrayEquals(new byte[] { '1', '4', (byte) 0xC0, (byte) 0x80, 'h', (byte) 0xC3, (byte) 0xA9, (byte) 0xC0,
				(byte) 0x80, '1', '3', (byte) 0xC0, (byte) 0x80, (byte) 0xC0, (byte) 0x80 }, body.getBuffer());
		// reset empties the buffer so it can be reused for another body.
		body.reset();
		assertEquals(0, body.getBuffer().length);
	}

	@Test
	public void headerAndBodyAreReadBack() throws Exception {
		PacketBodyBuffer body = new PacketBodyBuffer();
		body.addElement("4", "bob");
		body.addElement("14", "h\u00e9");
		body.addElement("13", "");
		// 0xFEDCBA98 is negative as an int. Expecting 0xFEDCBA98L back shows status and session id
		// are read as unsigned 32-bit values.
		YMSG9Packet packet = stream(frame(0xD6, 0x5a55aa56, 0xFEDCBA98, body.getBuffer())).readPacket();
		assertEquals(0xD6, packet.service);
		assertEquals(0x5a55aa56L, packet.status);
		assertEquals(0xFEDCBA98L, packet.sessionId);
		assertArrayEquals(new String[] { "4", "bob", "14", "h\u00e9", "13", "" }, packet.body);
	}

	@Test
	public void valuesAreFoundByKeyAndTokensStartAtEachKey() {
		YMSG9Packet packet = new YMSG9Packet();
		packet.body = new String[] { "0", "me", "7", "ann", "10", "99", "19", "Away", "7", "bob", "10", "0" };
		assertEquals("ann", packet.getValue("7"));
		assertNull(packet.getValue("47"));
		// getValues keeps every value for the key in body order, while getValue returns only the
		// first.
		assertArrayEquals(new String[] { "99", "0" }, packet.getValues("10"));
		assertEquals(0, packet.getValues("47").length);
		// Each token starts at an occurrence of key 7 and runs up to the next one. The first token
		// holds ann's pairs, and the second holds bob's, with no 19 in it.
		YMSG9PacketToken[] tokens = packet.getToken("7");
		assertEquals(2, tokens.length);
		assertEquals(Arrays.asList("7", "ann", "10", "99", "19", "Away"), Arrays.asList(tokens[0].body));
		assertNull(tokens[1].getValue("19"));
		assertEquals("0", tokens[1].getValue("10"));
	}

	@Test
	public void aStreamEndingInsideAPacketThrowsEOF() throws Exception {
		byte[] whole = frame(6, 0, 1, new byte[] { '1', (byte) 0xC0, (byte) 0x80, 'a', (byte) 0xC0, (byte) 0x80 });
		// The frame is 20+6 = 26 bytes. The cuts at 0, 12 and 25 end the stream before any byte,
		// inside the header, and one byte short of the body. Each must throw EOFException rather
		// than return null.
		for (int cut : new int[] { 0, 12, whole.length - 1 }) {
			try {
				stream(Arrays.copyOf(whole, cut)).readPacket();
				fail("read a packet cut at " + cut);
			} catch (EOFException e) {
				// expected
			}
		}
	}

	@Test(expected = IOException.class)
	public void aHeaderWithoutTheSignatureIsRejected() throws Exception {
		byte[] broken = frame(6, 0, 1, new byte[0]);
		broken[0] = 'X';
		stream(broken).readPacket();
	}

	@Test
	public void aBodyOfBrokenPairsIsSkippedAndTheNextPacketRead() throws Exception {
		YMSG9InputStream in = stream(frame(6, 0, 1, new byte[] { '1', (byte) 0xC0, (byte) 0x80, 'a' }),
				frame(6, 0, 1, new byte[] { '1', (byte) 0xC0, (byte) 0x80 }), frame(0x12, 0, 1, new byte[0]));
		// The first body ends inside a value, and the second has a key without a value. Each read
		// returns null but consumes its whole frame, so the third frame, service 0x12, is read
		// intact.
		assertNull(in.readPacket());
		assertNull(in.readPacket());
		assertEquals(0x12, in.readPacket().service);
	}
}
