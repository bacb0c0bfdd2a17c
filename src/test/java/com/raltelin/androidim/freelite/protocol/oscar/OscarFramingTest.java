/*
 * Checks the OSCAR framing helpers on hand-built bytes. FlapPacket, FlapHeader and FlapData encode
 * FLAP frames, while OscarSession.readFlap reads them and numberFrames renumbers them. Snac lays
 * out and parses SNAC headers, and Tlv builds, splits and looks up TLVs. Byte input is written as
 * int lists through stream(), so values above 0x7F need no casts.
 */
package com.raltelin.androidim.freelite.protocol.oscar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;

import org.junit.Test;

/**
 * FLAP, SNAC and TLV framing as the OSCAR session reads and writes it.
 */
public class OscarFramingTest {

	/**
	 * Each int is cast to byte, which keeps only its low 8 bits.
	 */
	private static DataInputStream stream(int... bytes) {
		byte[] b = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			b[i] = (byte) bytes[i];
		}
		return new DataInputStream(new ByteArrayInputStream(b));
	}

	@Test
	public void flapFrameIsStartByteChannelSequenceLengthAndData() {
		// Channel 2 and sequence 0x0107 become the bytes 2, 1, 7. The three data bytes give the
		// big-endian length 0, 3.
		FlapPacket fp = new FlapPacket(new FlapHeader((byte) 2, (short) 0x0107), new FlapData(new byte[] {9, 8, 7}));
		assertArrayEquals(new byte[] {0x2A, 2, 1, 7, 0, 3, 9, 8, 7}, fp.getAllBytes());
	}

	@Test
	public void readFlapTakesOneWholeFrameAtATime() throws IOException {
		// Two frames sit back to back: channel 1 with four data bytes, then channel 5 with none.
		// readFlap must consume exactly one frame so that the second call starts at the second
		// 0x2A.
		DataInputStream in = stream(0x2A, 1, 0, 0, 0, 4, 0, 0, 0, 1, 0x2A, 5, 0, 1, 0, 0);
		FlapPacket first = OscarSession.readFlap(in);
		assertEquals(1, first.flapHeader.getChannel());
		assertArrayEquals(OscarConstants.PROTOCOL_VERSION, first.flapData.getFlapDataByteBlock().getAllBytes());
		assertEquals(5, OscarSession.readFlap(in).flapHeader.getChannel());
	}

	@Test(expected = IOException.class)
	public void readFlapRefusesAFrameNotStartingWith2A() throws IOException {
		OscarSession.readFlap(stream(0x2B, 2, 0, 0, 0, 0));
	}

	@Test(expected = EOFException.class)
	public void readFlapRefusesAFrameShorterThanItsLength() throws IOException {
		// The header declares 5 data bytes but only 2 follow, so the read runs out.
		OscarSession.readFlap(stream(0x2A, 2, 0, 0, 0, 5, 1, 2));
	}

	@Test(expected = Exception.class)
	public void flapPacketFromAStreamNeedsTheWholeHeaderAvailable() throws Exception {
		// Only three of the six header bytes are present.
		new FlapPacket(new ByteArrayInputStream(new byte[] {0x2A, 2, 0}));
	}

	@Test
	public void everyFrameOfASendGetsTheNextSequenceNumber() {
		// Both frames carry sequence 0. Starting at 5, the first frame gets 5 and the second gets
		// 6, and the call returns 7 for the next send. The first frame's length of 2 is what lets
		// it step over the data 1, 1.
		byte[] frames = {0x2A, 2, 0, 0, 0, 2, 1, 1, 0x2A, 5, 0, 0, 0, 0};
		assertEquals(7, OscarSession.numberFrames(frames, (short) 5));
		assertArrayEquals(new byte[] {0x2A, 2, 0, 5, 0, 2, 1, 1, 0x2A, 5, 0, 6, 0, 0}, frames);
	}

	@Test
	public void snacIsFamilySubtypeFlagsRequestIdThenData() {
		// Family 0x13, subtype 8, zero flags and request id 0x01020304 are written as 2, 2, 2 and
		// 4 big-endian bytes, in that order, before the data.
		Snac s = new Snac(0x13, 0x08, 0, 0, 0x01020304, new ByteBlock(new byte[] {0x55}));
		assertArrayEquals(new byte[] {0, 0x13, 0, 8, 0, 0, 1, 2, 3, 4, 0x55}, s.getAllBytes());
		Snac read = new FlapData(s).getSnac();
		assertEquals(0x13, read.familyID);
		assertEquals(8, read.subtype);
		assertEquals(0x01020304, read.id);
		assertArrayEquals(new byte[] {0x55}, read.snacData().getAllBytes());
	}

	@Test
	public void snacFlagHighBitSkipsTheFamilyVersionBlock() {
		// Flags 0x8000 mean a 2-byte length (0, 2) follows the 10-byte header. Its block 0x11,
		// 0x22 is skipped, which leaves 0x33 as the data.
		Snac s = new Snac(new ByteBlock(new byte[] {0, 1, 0, 3, (byte) 0x80, 0, 0, 0, 0, 1, 0, 2, 0x11, 0x22, 0x33}));
		assertArrayEquals(new byte[] {0x33}, s.snacData().getAllBytes());
	}

	@Test
	public void tlvIsTypeLengthValueAndAListSplitsInOrder() {
		// Type 5 with length 2 and "ab", then type 6 with length 0.
		byte[] two = new byte[] {0, 5, 0, 2, 'a', 'b', 0, 6, 0, 0};
		assertArrayEquals(two, concat(new Tlv(5, "ab").getAllBytes(), new Tlv(6, new ByteBlock()).getAllBytes()));
		Hashtable tlvs = Tlv.getTlvHashtable(new ByteBlock(two));
		assertArrayEquals(new byte[] {'a', 'b'}, Tlv.getTlvValue(tlvs, 5));
		assertEquals(0, Tlv.getTlvValue(tlvs, 6).length);
		assertFalse(Tlv.containsTlv(tlvs, 7));
		Tlv[] list = Tlv.tlvSplitter(new ByteBlock(two));
		assertEquals(5, list[0].type);
		assertEquals(6, list[1].type);
	}

	@Test(expected = RuntimeException.class)
	public void tlvLongerThanItsBlockIsRefused() {
		// The declared length is 9, but only one value byte follows.
		new Tlv(new ByteBlock(new byte[] {0, 1, 0, 9, 'x'}));
	}

	private static byte[] concat(byte[] a, byte[] b) {
		ByteBlock bb = new ByteBlock();
		bb.putBytes(a);
		bb.putBytes(b);
		return bb.getAllBytes();
	}
}
