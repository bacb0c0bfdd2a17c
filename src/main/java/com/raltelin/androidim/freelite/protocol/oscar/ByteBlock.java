package com.raltelin.androidim.freelite.protocol.oscar;

/**
 * This class is a Byte Block, any pair of bytes or group of bytes 
 * can be converted to any data type 
 * ( only considered primitive ) from this byte block
 */

public class ByteBlock {


	/**
	 * Constructor Creating an empty, growable ByteBlock
	 */
	public ByteBlock() {
		// Growable mode: every put reallocates the array and copies all existing bytes, so each
		// append costs time proportional to the current size.
		m_objByteBlock = new byte[0];
	}

	/**
	 * Constructor Creating an ByteBlock
	 */

	public ByteBlock(byte[] t_bt) {
		// Wraps the given array without copying it. The write offset starts at its end, so later
		// puts append after the existing bytes.
		m_objByteBlock = t_bt;
		m_offset = t_bt.length;
	}

	/**
	 * Fixed-length mode: puts write into this array starting at offset 0 and never grow it.
	 * Writing past the size throws ArrayIndexOutOfBoundsException.
	 */
	public ByteBlock(int size) {
		m_objByteBlock = new byte[size];
		LENGTH_DEFINED = true;
	}

	public ByteBlock(ByteBlock bb) {
		// Copies the bytes; the write offset and the fixed-length mode carry over unchanged.
		m_objByteBlock = new byte[bb.getSize()];
		System.arraycopy(bb.getAllBytes(), 0, m_objByteBlock, 0, bb.getSize());
		m_offset = bb.getOffset();
		LENGTH_DEFINED = bb.getLENGTH_DEFINED();
	}

	/**
	 * @returns int Get the Offset value
	 */

	int getOffset() {
		return m_offset;
	}

	/**
	 * @returns whether the block has a fixed length
	 */

	boolean getLENGTH_DEFINED() {
		return LENGTH_DEFINED;
	}

	/**
	 * To Get All the Bytes in the Byte Block
	 * 
	 * @return array of bytes
	 */

	public byte[] getAllBytes() {
		return m_objByteBlock;
	}

	/**
	 * To Get Bytes Between Given Offset to Given Length
	 * 
	 * @param offset
	 *            integer value.
	 * @param length
	 *            integer value.
	 * @return array of bytes
	 */

	public byte[] getBytes(int off, int length) {
		// Returns a copy. off plus length must stay within the block, or arraycopy throws.
		byte[] newBt = new byte[length];
		System.arraycopy(m_objByteBlock, off, newBt, 0, length);
		return newBt;
	}

	/**
	 * To Get Bytes Between Given Offset to end of the Byte Block
	 * 
	 * @param offset
	 *            integer value.
	 * @return array of bytes
	 */

	public byte[] getBytes(int off) {
		// Copies from off to the end; off equal to the size yields an empty array.
		int len = m_objByteBlock.length - off;
		byte[] newBt = new byte[len];
		System.arraycopy(m_objByteBlock, off, newBt, 0, len);
		return newBt;
	}
	
	public ByteBlock getByteBlock( int off ) {
		return new ByteBlock( getBytes(off) );
	}

	public ByteBlock getByteBlock( int off, int length ) {
		return new ByteBlock( getBytes(off, length) );
	}


	/**
	 * To Get Bytes from the Start upto Given Length
	 * 
	 * @param len
	 *            integer value.
	 * @return array of bytes
	 */

	public byte[] cutAndGetBytes(int len) {
		// Removes the first len bytes from the block and returns them; afterwards the block holds
		// only the remainder.
		byte[] newBt = new byte[len];
		System.arraycopy(m_objByteBlock, 0, newBt, 0, len);
		m_objByteBlock = getBytes(len);
		m_offset = Math.max(m_offset - len, 0);
		return newBt;
	}

	/**
	 * To Add the bytes to the Byte Block
	 */

	public void putBytes(byte[] b) {
		// A null array is ignored and leaves the write offset unchanged.
		if (b != null) {
			if (!LENGTH_DEFINED) {
				int newLength = m_objByteBlock.length + b.length;
				byte[] newBt = new byte[newLength];
				System.arraycopy(m_objByteBlock, 0, newBt, 0,
						m_objByteBlock.length);
				System.arraycopy(b, 0, newBt, m_objByteBlock.length, b.length);
				m_objByteBlock = newBt;
			} else {
				// Writes in place at the offset, so the array must already have room for all of b.
				System.arraycopy(b, 0, m_objByteBlock, m_offset, b.length);
			}
			m_offset = m_offset + b.length;
		}
	}


	/**
	 * To Add a String to the Byte Block
	 */

	public void putString(String s) {
		// Encodes with the platform default charset, unlike getUTFString.
		putBytes(s.getBytes());
	}

	/**
	 * To Reset the Byte Block to an empty, growable block
	 */

	public void clear() {
		// Returns to an empty, growable block, even if the block was fixed-length before.
		m_objByteBlock = new byte[0];
		m_offset = 0;
		LENGTH_DEFINED = false;
	}

	public void cleanUp() {
		// After this, every method that touches the bytes throws NullPointerException until clear
		// is called.
		m_objByteBlock = null;
	}


	/**
	 * To Get The Size of The Byte Block
	 * 
	 * @return size in bytes
	 */

	public int getSize() {
		return m_objByteBlock.length;
	}

	/**
	 * To Get a Byte from the Byte Block with a given offset
	 * 
	 * @param off
	 *            integer value.
	 * @return byte value
	 */
	public byte getByte(int off) {
		return getByte(m_objByteBlock, off);
	}
	
	/**
	 * To Get a Short from the Byte Block with a given offset
	 * 
	 * @param off
	 *            integer value.
	 * @return short value
	 */

	public short getShort(int off) {
		return getShort(m_objByteBlock, off);
	}

	/**
	 * To Get a Integer from the Byte Block with a given offset
	 * 
	 * @param off
	 *            integer value.
	 * @return int value
	 */
	public int getInt(int off) {
		return getInt(m_objByteBlock, off);
	}

	/**
	 * To Get a String from the Byte Block with a given offset and length
	 * 
	 * @param off
	 *            integer value.
	 * @param len
	 *            integer value. length of bytes to get
	 * @return String
	 */

	public String getString(int off, int len) {
		// Decodes with the platform default charset.
		return new String(m_objByteBlock, off, len);
	}


	/**
	 * To Get a UTF-8 String from the Byte Block with a given offset and length
	 * 
	 * @param off
	 *            integer value.
	 * @param len
	 *            integer value. length of bytes to get
	 * @return String
	 */

	public String getUTFString(int off, int len) {
		String s;
		try {
			// If UTF-8 decoding throws, this prints the stack trace and falls back to the platform
			// default charset.
			s = new String(m_objByteBlock, off, len, "UTF-8");
		} catch (Exception ex) {
			ex.printStackTrace();
			s = new String(m_objByteBlock, off, len);
		}
		return s;
	}

	/**
	 * To Add a Byte to the Byte Block
	 * 
	 * @param byte
	 *            value to be added.
	 */

	public void putByte(byte val) {
		if (!LENGTH_DEFINED) {
			// Growing by one assumes the write offset equals the old length, so the new byte lands
			// at the end.
			byte[] newBt = new byte[m_objByteBlock.length + 1];
			System.arraycopy(m_objByteBlock, 0, newBt, 0,
					m_objByteBlock.length);
			m_objByteBlock = newBt;
		}
		putByte(m_objByteBlock, m_offset, val);
		m_offset = m_offset + 1;
	}
	
	public void putShortReverse(short val) {
		if (!LENGTH_DEFINED) {
			byte[] newBt = new byte[m_objByteBlock.length + 2];
			System.arraycopy(m_objByteBlock, 0, newBt, 0,
					m_objByteBlock.length);
			m_objByteBlock = newBt;
		}
		// Little-endian, the opposite of putShort: 0x1234 is written as 0x34 then 0x12.
		m_objByteBlock[m_offset] = (byte)val;
		m_objByteBlock[m_offset+1] = (byte)(val >>> 8);
		m_offset += 2;
	}

	/**
	 * To Add a Short to the Byte Block as 2 Bytes
	 * 
	 * @param int
	 *            value to be added.
	 */

	public void putShort( int int_val ) {
		// Keeps only the low 16 bits: 0x12345 is written as 0x23 0x45.
		putShort( (short)int_val );
	}

	/**
	 * To Add a Short to the Byte Block as 2 Bytes
	 * 
	 * @param short
	 *            value to be added.
	 */

	public void putShort(short val) {
		if (!LENGTH_DEFINED) {
			byte[] newBt = new byte[m_objByteBlock.length + 2];
			System.arraycopy(m_objByteBlock, 0, newBt, 0,
					m_objByteBlock.length);
			m_objByteBlock = newBt;
		}
		putShort(m_objByteBlock, m_offset, val);
		m_offset = m_offset + 2;
	}

	/**
	 * To Add a Int to the Byte Block as 4 Bytes
	 * 
	 * @param int
	 *            value to be added.
	 */

	public void putInt(int val) {
		if (!LENGTH_DEFINED) {
			byte[] newBt = new byte[m_objByteBlock.length + 4];
			System.arraycopy(m_objByteBlock, 0, newBt, 0,
					m_objByteBlock.length);
			m_objByteBlock = newBt;
		}
		putInt(m_objByteBlock, m_offset, val);
		m_offset = m_offset + 4;
	}

	/**
	 * To Add a Long to the Byte Block
	 * 
	 * @param long
	 *            value to be added.
	 */

	public void putLong(long val) {
		if (!LENGTH_DEFINED) {
			byte[] newBt = new byte[m_objByteBlock.length + 8];
			System.arraycopy(m_objByteBlock, 0, newBt, 0,
					m_objByteBlock.length);
			m_objByteBlock = newBt;
		}
		putLong(m_objByteBlock, m_offset, val);
		m_offset = m_offset + 8;
	}

	/**
	 * To Add an Integer to the Byte Block as 8 Bytes
	 * 
	 * @param int
	 *            value to be added.
	 */

	public void putDouble(int val) {
		if (!LENGTH_DEFINED) {
			byte[] newBt = new byte[m_objByteBlock.length + 8];
			System.arraycopy(m_objByteBlock, 0, newBt, 0,
					m_objByteBlock.length);
			m_objByteBlock = newBt;
		}
		// The int is sign-extended to 8 big-endian bytes. For example, 1 becomes 00 00 00 00 00 00
		// 00 01, and -1 becomes eight 0xFF bytes.
		putDouble(m_objByteBlock, m_offset, val);
		m_offset = m_offset + 8;
	}

	/**
	 * To Add a Short to the Byte Block with given offset
	 * 
	 * @param int
	 *            offset
	 * @param short
	 *            value to be added.
	 */

	public void putShort(int off, short val) {
		// Overwrites at an absolute position. It never grows the block and does not move the write
		// offset.
		putShort(m_objByteBlock, off, val);
	}

	/**
	 * To Add a Integer to the Byte Block with given offset
	 * 
	 * @param int
	 *            offset
	 * @param int
	 *            value to be added.
	 */

	public void putInt(int off, int val) {
		// Overwrites 4 bytes at an absolute position without growing the block or moving the write
		// offset.
		putInt(m_objByteBlock, off, val);
	}

	/**
	 * To Get A Byte from the Array from a Specific Location As Byte
	 * 
	 * @param byte[]
	 *            byte array
	 * @param int
	 *            offset of the byte
	 * @return byte value
	 */

	byte getByte(byte[] b, int off) {
		return b[off];
	}


	/**
	 * To Get A Short from the Array from a Specific Location As Short
	 * 
	 * @param byte[]
	 *            byte array
	 * @param int
	 *            offset of the first byte
	 * @return short value
	 */

	public static short getShort(byte[] b, int off) {
		short short_val;
		// Big-endian. Masking with 0xff stops sign extension, so bytes 0x01 0xFF read as 0x01FF =
		// 511.
		short_val = (short) ((b[off + 1] & 0xff) + ((b[off] & 0xff) << 8));
		return short_val;
	}

	/**
	 * To Get A Integer from the Array from a Specific Location As Integer
	 * 
	 * @param byte[]
	 *            byte array
	 * @param int
	 *            offset of the first byte
	 * @return int value
	 */

	public static int getInt(byte[] b, int off) {
		int int_val;
		// Big-endian: bytes 00 00 01 00 give 256. A first byte of 0x80 or more gives a negative
		// int.
		int_val = ((b[off + 3] & 0xff) + ((b[off + 2] & 0xff) << 8)
				+ ((b[off + 1] & 0xff) << 16) + ((b[off] & 0xff) << 24));
		return int_val;
	}


	/**
	 * To Add a Byte to the Byte Array at the Specified Location
	 * 
	 * @param byte[]
	 *            byte array
	 * @param int
	 *            offset to write at
	 * @param byte
	 *            value to be added to the array.
	 */

	void putByte(byte[] b, int off, byte val) {
		b[off] = val;
	}

	/**
	 * To Add a Short to the Byte Array at the Specified Location
	 * 
	 * @param byte[]
	 *            byte array
	 * @param int
	 *            offset to write at
	 * @param short
	 *            value to be added to the array.
	 */

	public static void putShort(byte[] b, int off, short val) {
		// Big-endian: 0x1234 is stored as 0x12 at off, then 0x34.
		b[off + 1] = (byte) val;
		b[off] = (byte) (val >>> 8);
	}

	/**
	 * To Add a Integer to the Byte Array at the Specified Location
	 * 
	 * @param byte[]
	 *            byte array
	 * @param int
	 *            offset to write at
	 * @param int
	 *            value to be added to the array.
	 */

	private static void putInt(byte[] b, int off, int val) {
		// Big-endian, with the most significant byte at off.
		b[off + 3] = (byte) val;
		b[off + 2] = (byte) (val >>> 8);
		b[off + 1] = (byte) (val >>> 16);
		b[off] = (byte) (val >>> 24);
	}

	/**
	 * To Add a Long to the Byte Array at the Specified Location
	 * 
	 * @param byte[]
	 *            byte array
	 * @param int
	 *            offset to write at
	 * @param long
	 *            value to be added to the array.
	 */

	void putLong(byte[] b, int off, long val) {
		// Big-endian, with the most significant of the 8 bytes at off.
		b[off + 7] = (byte) val;
		b[off + 6] = (byte) (val >>> 8);
		b[off + 5] = (byte) (val >>> 16);
		b[off + 4] = (byte) (val >>> 24);
		b[off + 3] = (byte) (val >>> 32);
		b[off + 2] = (byte) (val >>> 40);
		b[off + 1] = (byte) (val >>> 48);
		b[off] = (byte) (val >>> 56);
	}

	/**
	 * To Add an Integer as 8 Bytes to the Byte Array at the Specified Location
	 * 
	 * @param byte[]
	 *            byte array
	 * @param int
	 *            offset to write at
	 * @param int
	 *            value to be added to the array.
	 */

	void putDouble(byte[] b, int off, int val) {
		long l_val = (long) val;
		b[off + 7] = (byte) l_val;
		b[off + 6] = (byte) (l_val >>> 8);
		b[off + 5] = (byte) (l_val >>> 16);
		b[off + 4] = (byte) (l_val >>> 24);
		b[off + 3] = (byte) (l_val >>> 32);
		b[off + 2] = (byte) (l_val >>> 40);
		b[off + 1] = (byte) (l_val >>> 48);
		b[off] = (byte) (l_val >>> 56);
	}

	/**
	 * Reverses the bytes of the Byte Block in place
	 * 
	 * @return a new ByteBlock wrapping the reversed array
	 */

	public ByteBlock reverse() {
		int n = getSize() - 1;
		// Swaps pairs in place from the middle outward. For size 4, j runs 1 then 0, swapping 1
		// with 2 and 0 with 3. Sizes 0 and 1 skip the loop.
		for (int j = (n - 1) >> 1; j >= 0; j--) {
			byte temp = m_objByteBlock[j];
			m_objByteBlock[j] = m_objByteBlock[n - j];
			m_objByteBlock[n - j] = temp;
		}
		// The returned block shares this array, so both blocks see the reversed bytes.
		return new ByteBlock(m_objByteBlock);
	}

	/**
	 * Method : isEquals @Description: This method is used to compare two byte
	 * array . @return boolean @param byte[] b @return boolean value returns.
	 */
	public boolean isEquals(byte[] b) {
		int size;
		boolean toCompare;
		toCompare = true;
		// Arrays of different lengths are unequal, and no bytes are read.
		if ((size = getSize()) == b.length) {
			try {
				for (int i = 0; i < size; i++) {
					if (m_objByteBlock[i] != b[i]) {
						return false;
					}
				}
			} catch (Exception e) {
				return false;
			}
		} else {
			toCompare = false;
		}
		return toCompare;
	}

	/**
	 * Method : isEquals @Description: This static method is used to compare two
	 * byte array . @return boolean @param byte[] b1,byte[] b2,int offset1,int
	 * offset2,size to compare @return boolean value returns.
	 */
	public static boolean isEquals(byte[] b1, int off1, byte[] b2, int off2,
			int length) {
		// An index past the end of either array makes the result false rather than throwing.
		try {
			for (int i = 0; i < length; i++) {
				if (b1[off1 + i] != b2[off2 + i])
					return false;
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Method : getBytes (Static Implementation of Function)
	 * 
	 * @param byte[]
	 *            b the source array
	 * @return the bytes from the offset to the end of the array
	 */
	public static byte[] getBytes(byte[] b, int off) {
		int len = b.length - off;
		byte[] newBt = new byte[len];
		System.arraycopy(b, off, newBt, 0, len);
		return newBt;
	}

	/**
	 * Method : getBytes (Static Implementation of Function)
	 * 
	 * @param byte[]
	 *            b the source array
	 * @return len bytes starting at the offset
	 */

	public static byte[] getBytes(byte[] b, int off, int len) {
		byte[] newBt = new byte[len];
		System.arraycopy(b, off, newBt, 0, len);
		return newBt;
	}
	
	/**
	 * @param data - the byte to be verified
	 * @param n - the nth bit to be tested
	 * @return - true if bit is set to 1 else false if it's 0
	 */
	public static boolean getBit (byte data, int n) {
		int unsigned = data & 0xFF;// to make it unsigned
		// Bit 0 is the most significant bit: for 0x80, n = 0 gives true and n = 7 gives false. n
		// is taken modulo 8.
		return ( ((unsigned >> (7 - n % 8)) & 1) == 1);
	}
	
	/** The Byte Block Represented byte Array **/
	private byte[] m_objByteBlock = new byte[0];

	/** The Offset Indicating Offset in the bytes **/
	private int m_offset;

	/** Whether the block has a fixed length instead of growing on writes **/
	private boolean LENGTH_DEFINED;

}
