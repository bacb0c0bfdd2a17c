package com.raltelin.androidim.freelite.protocol.oscar;

import java.io.InputStream;

/**
 * A FLAP header is six bytes: 0x2A, channel, then a 2-byte sequence number and a 2-byte data
 * length, both big-endian.
 */
public class FlapHeader {

	private static final byte COMMAND_START = 0x2a; // 42 in decimal Start Byte
													// of the Command
	/* Field Channel */
	private byte channel;

	/* Field Sequence No */
	public short seqnum;

	/* Field Data Field Length No */
	public short dataLength;

	public FlapHeader() {
	}

	/*
	 * Constructor for FlapHeader given all the FlapHeader fields
	 */
	public FlapHeader( byte t_channel, short t_seqnum, short t_dataLength ) {
		seqnum = t_seqnum;
		channel = t_channel;
		dataLength = t_dataLength;
	}

	/*
	 * Constructor for FlapHeader without length given all the FlapHeader fields
	 */
	public FlapHeader( byte t_channel, short t_seqnum) {
		seqnum = t_seqnum;
		channel = t_channel;
	}
	/*
	 * Constructor for FlapHeader with only given channel field and
	 * sequence field - which is initialized
	 */

	public FlapHeader( byte t_channel ) {
		// dataLength stays 0 here.
		seqnum = 0;
		channel = t_channel;
	}

	/*
	 * Constructor for FlapHeader with only given channel field and sequence
	 * field - which is initialized
	 */

	public FlapHeader( int t_channel ) {
		seqnum = 0;
		channel = (byte) t_channel;
	}

	/*
	 * Constructor for FlapHeader Creates a FLAPHeader Object from an
	 * inputstream
	 */

	public FlapHeader( InputStream in ) throws Exception {
		// All six header bytes must be buffered. If the header cannot be read or the first byte
		// is not 0x2A, the header block is null and an exception is thrown.
		if( in.available() < 6 ) {
			throw( new Exception(
					"In FlapHeader:  NOT SUFFICIENT BYTES TO MAKE HEADER" ) );
		}

		// Header Byte Block
		ByteBlock b = getHeaderByteBlock( in );
		if( b == null ) {
			throw( new Exception(
					"In FlapHeader:  COULD NOT READ A VALID HEADER" ) );
		}

		// channel
		channel = b.getByte( 1 );

		// sequence
		seqnum = b.getShort( 2 );

		// length
		dataLength = b.getShort( 4 );
	}

	/*
	 * Constructor for FlapHeader Creates a FLAPHeader Object from a byte array
	 * header
	 */
	public FlapHeader( byte[] header ) {
		// Header Byte Block
		ByteBlock b = getHeaderByteBlock( header );
		// channel
		channel = b.getByte( 1 );

		// sequence
		seqnum = b.getShort( 2 );

		// length
		dataLength = b.getShort( 4 );
	}

	/*
	 * Constructor for FlapHeader Creates a New FLAPHeader Object from an
	 * existing FlapHeader
	 * - Deep Copy 
	 */
	public FlapHeader( FlapHeader fh ) {
		// All fields are primitives, so copying them gives an independent header.
		channel = fh.channel;
		seqnum = fh.seqnum;
		dataLength = fh.dataLength;
	}

	
	public FlapHeader( ByteBlock b ) {
		// No start-byte check here; the fields come from offsets 1, 2 and 4.
		channel = b.getByte( 1 );
		seqnum = b.getShort( 2 );
		dataLength = b.getShort( 4 );
	}
	
	/*
	 * Modify the Header of the FLAP Packet given a byte Array
	 */
	public void modifyFlapHeader( byte[] header ) throws Exception {
		// Throws when the first byte is not 0x2A; otherwise re-reads all three fields.
		if( (header[0] != COMMAND_START)
				&& ( (header[1] != 0x01) || (header[1] != 0x02)
						|| (header[1] != 0x03) || (header[1] != 0x04) || (header[1] != 0x05) ) ) {
			throw( new Exception(
					"In modifyFlapHeader-- FIRST BYTE IS NOT 2A" ) );
		}

		// Header Byte Block
		ByteBlock b = getHeaderByteBlock( header );

		// channel
		channel = b.getByte( 1 );

		// sequence
		seqnum = b.getShort( 2 );

		// length
		dataLength = b.getShort( 4 );
	}

	/*
	 * Return the Header Byte Block given an input stream
	 */
	private ByteBlock getHeaderByteBlock( InputStream in ) {
		byte[] header = new byte[6];
		ByteBlock b = null;

		try {
			// The count returned by read is not checked. An I/O error or a bad start byte yields
			// null.
			in.read( header, 0, 6 );
			b = getHeaderByteBlock( header );
		}
		catch( Exception e ) {
		}
		return b;
	}

	/*
	 * Return the Header Byte Block Given a Byte Array representing the header
	 * Returns null if header is invalid
	 */
	private ByteBlock getHeaderByteBlock( byte[] header ) {
		ByteBlock b = null;
		try {
			b = new ByteBlock( header );
			// Input not starting with 0x2A is reported as null rather than as an exception.
			if( b.getByte( 0 ) != COMMAND_START ) {
				throw( new Exception( "Invalid Start byte of Flap Packet" ) );
			}
		}
		catch( Exception ex ) {
			b = null;
		}

		return b;
	}

	/*
	 * returns All the values of the Flap Header in a byte array
	 */

	public byte[] getAllBytes() {
		// For example, channel 2, sequence 1 and length 10 give 2A 02 00 01 00 0A.
		ByteBlock b = new ByteBlock();
		b.putByte( COMMAND_START );
		b.putByte( channel );
		b.putShort( seqnum );
		b.putShort( dataLength );

		return b.getAllBytes();
	}

	/*
	 * Return the Channel
	 */

	public byte getChannel() {
		return channel;
	}
}
