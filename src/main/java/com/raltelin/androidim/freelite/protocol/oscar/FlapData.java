package com.raltelin.androidim.freelite.protocol.oscar;

import java.io.InputStream;

public class FlapData {

	
	public FlapData( ByteBlock t_ByteBlock ) {
		// Stores the block without copying, so cleanUp here also empties the caller's block.
		flapDataByteBlock = t_ByteBlock;
	}
	
	/*
	 * Constrcutor for Flap Data - Creates Flap Data from an Inputstream
	 * representing an open TCPSocket; waits until lengthOfData bytes have arrived
	 * Throws Exception if the stream ends or fails before that
	 */
	public FlapData(InputStream in, short lengthOfData) throws Exception {
		// Get the Data Byte Block, waiting until lengthOfData bytes have arrived.
		ByteBlock b = getDataByteBlock( in, lengthOfData & 0xFFFF );	
		// Fails if the stream ended or failed before lengthOfData bytes could be read.
		if( b == null ) {
			throw(new Exception("In FlapData:  NOT SUFFICIENT BYTES TO MAKE FLAP DATA"));
		}
		flapDataByteBlock = b;
	}
 
	/*
	 * Constrcutor for Flap Data - - Creates a Flap Data 
	 * from the Byte Block 
	 */
	public FlapData(ByteBlock b, short lengthOfData) {
		// Copies the first lengthOfData bytes; a shorter block leaves the data null.
		flapDataByteBlock = getDataByteBlock( b, lengthOfData );	
	}

	
	/*
	 * Constructor for Flap Data - Creates Flap Data from a given byte array
	 * The Length of the byte array is interpreted as the length of data
	 */
	public FlapData(byte data[]) {
		flapDataByteBlock = new ByteBlock(data);
	}
	
	/*
	 * Constructor for Flap Data - Makes new Flap Data from Existing Flap Data
	 * - Deep Copy
	 */
	public FlapData(FlapData fd) { 
		// Copies the bytes, so cleanUp on either object leaves the other intact.
		flapDataByteBlock = new ByteBlock( fd.flapDataByteBlock );
	}

	
	/*
	 * Constructor for Flap Data - Makes new Flap Data from the Byte Block
	 * of a Snac
	 */
	public FlapData( Snac t_snac ) {		
		flapDataByteBlock = t_snac.getByteBlock();
	}
	
	
	/*
	 * Return the ByteBlock Data of the the Flap Data given an Inputstream
	 * Returns null if fewer bytes than requested could be read
	 */
	private ByteBlock getDataByteBlock(InputStream in, int lengthOfData) {
		byte[] data = new byte[lengthOfData];
		ByteBlock b = null;
		
		try {
			// Reads until every requested byte has arrived; end of stream or an I/O error yields
			// null.
			int off = 0;
			while ( off < lengthOfData ) {
				int n = in.read(data, off, lengthOfData - off);
				if ( n < 0 )
					throw new Exception();
				off += n;
			}
			b = new ByteBlock(data);		
		} 
		catch (Exception e) {
		}
		return b;
	}

	/*
	 * Return the ByteBlock Data of the the Flap Data given an Byteblock Object
	 * 
	 */
	private ByteBlock getDataByteBlock(ByteBlock b, int lengthOfData) {
		byte[] data = new byte[lengthOfData];
		ByteBlock dataByteBlock = null;
		
		try {
			data = b.getBytes(0, lengthOfData);
			dataByteBlock = new ByteBlock(data);					
		} 
		catch (Exception e) {
		}
		return dataByteBlock;
	}

	
	/**
	 * Return the length of the FLAPDATA
	 */

	int getSize() {
		return flapDataByteBlock.getSize();
	}
	
	public Snac getSnac( ) {
		return new Snac( flapDataByteBlock );
	}
	
	public ByteBlock getFlapDataByteBlock( ) {
		return flapDataByteBlock;
	}
	
	
	public void cleanUp() {
		if( flapDataByteBlock != null )
			flapDataByteBlock.cleanUp();
		flapDataByteBlock = null;
	}
	
	/*
	 * Data of the Flap Packet In ByteBlock
	 */
    private  ByteBlock flapDataByteBlock = null;
    
	
}
