package com.raltelin.androidim.freelite.protocol.msn;

/**
 * Helps in managing byte array conversions - This wraps a standard Java Byte[]
 * array. this provides methods for byte ordering reverse engineering, custom
 * appending of byte arrays, etc.
 */

public class ByteBlock {
	/**
	 * Starts empty with m_offset 0 and LENGTH_DEFINED false, so the first put grows the array from
	 * zero.
	 */
	private byte[] m_objByteBlock = new byte[] {};

	/**
	 * This is the next write position for the relative put methods. Blocks built empty, from a
	 * byte[], or after clear() keep m_offset equal to the array length while growing, and the
	 * growing puts rely on that.
	 */
	private int m_offset; // to denome the offset as some of the methods
	// implemented like putShort(putShort)
	// which modify the underlying byte array form the origin.
	private boolean LENGTH_DEFINED; // useful for cases where we have to build
	// up a byte[] for lengths which are not known till
	// the end . if true , then the array is considered
	// of a fixed known length.

	/** initializes a ByteBlock of specified length */
	public ByteBlock(int size) {
		// Fixed-length mode: puts write in place at m_offset and never grow the array, so writing
		// past its size throws ArrayIndexOutOfBoundsException.
		m_objByteBlock = new byte[size];
		LENGTH_DEFINED = true;
	}

	/** initializes an empty ByteBlock */
	public ByteBlock() {
	}

	/**
	 * copy constructor
	 * 
	 * @param bb
	 */
	public ByteBlock(ByteBlock bb) {

		// Copies the bytes, so the two blocks never share an array.
		m_objByteBlock = new byte[bb.getSize()];
		System.arraycopy(bb.getAllBytes(), 0, m_objByteBlock, 0, bb.getSize());
		m_offset = bb.getOffset();
		LENGTH_DEFINED = bb.getLENGTH_DEFINED();
	}

	/**
	 * constructs a <code>ByteBlock</code> from an existing byte[]
	 * 
	 * @param t_bt
	 */
	public ByteBlock(byte[] t_bt) {
		// Wraps the given array without copying. In-place writes show up in the caller's array
		// until a growing put replaces it.
		m_objByteBlock = t_bt;
		m_offset = m_objByteBlock.length; // to ensure that if you want to
		// append. all appends happen
		// beyond this ....
	}

	/**
	 * returns current offset. useful in cases where we are appending bytes to
	 * the array.
	 * 
	 * @return offset
	 */
	int getOffset() {
		return m_offset;
	}

	/**
	 * answers if fixed length has been set for this array.
	 * 
	 * @return boolean flag
	 */

	boolean getLENGTH_DEFINED() {
		return LENGTH_DEFINED;
	}

	/**
	 * returns all bytes of this ByteBlock
	 * 
	 * @return byte[] all bytes of this ByteBlock
	 */
	public byte[] getAllBytes() {
		// Returns the backing array itself, so writes to it change this block.
		return m_objByteBlock;
	}

	/**
	 * returns an array of length "length" bytes from the byteblock starting
	 * from the ofsett"off"
	 * 
	 * @return byte[] all bytes
	 */
	public byte[] getBytes(int off, int length) {
		byte[] newBt = new byte[length];
		// Throws IndexOutOfBoundsException if off and length reach past the array.
		System.arraycopy(m_objByteBlock, off, newBt, 0, length);
		return newBt;
	}

	/*
	 * returns teh bytes starting from offset till the end of the array.
	 */
	public byte[] getBytes(int off) {
		int len = m_objByteBlock.length - off;
		byte[] newBt = new byte[len];
		System.arraycopy(m_objByteBlock, off, newBt, 0, len);
		return newBt;
	}

	/**
	 * returns a new byteblock starting at off to the end of this bytearray
	 * 
	 * @param off
	 * @return
	 */
	public ByteBlock getByteBlock(int off) {
		return new ByteBlock(getBytes(off));
	}

	/**
	 * returns a new byteblock starting at off of length length.
	 * 
	 * @param off
	 * @return
	 */
	public ByteBlock getByteBlock(int off, int length) {
		return new ByteBlock(getBytes(off, length));
	}

	/**
	 * removes the first "len" entries an returns a new byte[]
	 * 
	 * @param len
	 * @return
	 */
	public byte[] cutAndGetBytes(int len) {
		byte[] newBt = new byte[len];
		System.arraycopy(m_objByteBlock, 0, newBt, 0, len);

		// The array is replaced; m_offset moves back by the cut length.
		m_objByteBlock = getBytes(len); // delete the wanted part
		m_offset = Math.max(m_offset - len, 0);
		return newBt;
	}

	/**
	 * Appends a byte[] to this ByteBlock
	 * 
	 * @param b
	 */
	public void putBytes(byte[] b) {
		if (b != null) {
			if (!LENGTH_DEFINED) { // if the length is not defined, then we have
				// to add the lenghts together and build a
				// byt[] out of them. Else
				// it means we know the complete lenght of the bytearray to be
				// pumped in.
				int newLength = m_objByteBlock.length + b.length;
				byte newBt[] = new byte[newLength];
				System.arraycopy(m_objByteBlock, 0, newBt, 0,
						m_objByteBlock.length);
				// Growing mode appends at the array end, not at m_offset. The two agree only while
				// m_offset equals the length.
				System.arraycopy(b, 0, newBt, m_objByteBlock.length, b.length);
				m_objByteBlock = newBt;
			} else {
				// Fixed mode: b must fit between m_offset and the end of the array.
				System.arraycopy(b, 0, m_objByteBlock, m_offset, b.length);
			}

			m_offset = m_offset + b.length;
		}
	}

	/**
	 * overloaded putbytes()
	 * 
	 * @param s
	 */
	public void putString(String s) {
		// Encodes with the platform default charset.
		putBytes(s.getBytes());
	}

	/**
	 * makes the byte[]zero sized.
	 * 
	 */
	public void clear() {
		m_objByteBlock = new byte[] {};
		m_offset = 0;
		LENGTH_DEFINED = false;
	}

	public void cleanUp() {
		// After this, every method that touches the array throws NullPointerException until
		// clear() is called.
		m_objByteBlock = null;
	}

	/**
	 * returns the size of this ByteBlock
	 * 
	 * @return
	 */
	public int getSize() {
		return m_objByteBlock.length;
	}

	public byte getByte(int off) {
		return getByte(m_objByteBlock, off);
	}

	public short getShort(int off) {
		return getShort(m_objByteBlock, off);
	}

	public int getInt(int off) {
		return getInt(m_objByteBlock, off);
	}

	public String getString(int off, int len) {
		// Decodes with the platform default charset; getUTFString forces UTF-8 instead.
		return new String(m_objByteBlock, off, len);
	}

	/**
	 * @param off
	 * @param len
	 * @return UTF Strings as in Chines and other UTF characters
	 */
	public String getUTFString(int off, int len) {
		String s;
		try {
			s = new String(m_objByteBlock, off, len, "UTF-8");
		} catch (Exception ex) {
			ex.printStackTrace();
			// Falls back to the platform default charset if UTF-8 decoding throws.
			s = new String(m_objByteBlock, off, len); // default
		}
		return s;
	}

	public void putByte(byte val) {
		if (!LENGTH_DEFINED) { // if the length is not defined, then we have to
			// add the lenghts together and build a newx0 object
			byte newBt[] = new byte[m_objByteBlock.length + 1];
			System.arraycopy(m_objByteBlock, 0, newBt, 0,
					m_objByteBlock.length);
			m_objByteBlock = newBt;
		}

		// Writes at m_offset, which must equal the old length for the newly added slot to be the
		// one filled.
		putByte(m_objByteBlock, m_offset, val);
		m_offset++;
	}

	/**
	 * stores a short in the reverse byte ordering.
	 * 
	 * @param val
	 */
	public void putShortReverse(short val) {
		if (!LENGTH_DEFINED) { // if the length is not defined, then we have to
			// add the lenghts together and build a newx0 object
			byte newBt[] = new byte[m_objByteBlock.length + 2];
			System.arraycopy(m_objByteBlock, 0, newBt, 0,
					m_objByteBlock.length);
			m_objByteBlock = newBt;
		}

		// to store the short value in the reverse order..
		m_objByteBlock[m_offset] = (byte) val;
		// Little-endian: 0x1234 is stored as 0x34 then 0x12.
		m_objByteBlock[m_offset + 1] = (byte) (val >>> 8);

		m_offset = m_offset + 2; // increment offset.... short=2 bytes
	}

	public void putShort(int val) {
		// Keeps only the low 16 bits, so 0x12345 is written as 0x2345.
		putShort((short) val);
	}

	public void putShort(short val) {
		if (!LENGTH_DEFINED) { // if the length is not defined, then we have to
			// add the lenghts together and build a newx0 object
			byte newBt[] = new byte[m_objByteBlock.length + 2];
			System.arraycopy(m_objByteBlock, 0, newBt, 0,
					m_objByteBlock.length);
			m_objByteBlock = newBt;
		}

		// Big-endian: 0x1234 is stored as 0x12 then 0x34.
		putShort(m_objByteBlock, m_offset, val);
		m_offset = m_offset + 2; // increment offset.... short=2 bytes
	}

	public void putInt(int val) {
		if (!LENGTH_DEFINED) { // if the length is not defined, then we have to
			// add the lenghts together and build a newx0 object
			byte newBt[] = new byte[m_objByteBlock.length + 4];
			System.arraycopy(m_objByteBlock, 0, newBt, 0,
					m_objByteBlock.length);
			m_objByteBlock = newBt;
		}

		// Big-endian: 0x01020304 is stored as 01 02 03 04.
		putInt(m_objByteBlock, m_offset, val);
		m_offset = m_offset + 4; // increment offset .... int=4 bytes.
	}

	/**
	 * stores the byte values in the big endian form.
	 * 
	 * @param val
	 */
	public void putLong(long val) {
		if (!LENGTH_DEFINED) { // if the length is not defined, then we have to
			// add the lenghts together and build a newx0 object
			byte newBt[] = new byte[m_objByteBlock.length + 8];
			System.arraycopy(m_objByteBlock, 0, newBt, 0,
					m_objByteBlock.length);
			m_objByteBlock = newBt;
		}

		putLong(m_objByteBlock, m_offset, val);
		m_offset = m_offset + 8; // increment offset
	}

	public void putDouble(int val) {
		if (!LENGTH_DEFINED) { // if the length is not defined, then we have to
			// add the lenghts together and build a newx0 object
			byte newBt[] = new byte[m_objByteBlock.length + 8];
			System.arraycopy(m_objByteBlock, 0, newBt, 0,
					m_objByteBlock.length);
			m_objByteBlock = newBt;
		}

		// Writes the int sign-extended into 8 big-endian bytes, not as an IEEE double. For
		// example, 5 gives 00 00 00 00 00 00 00 05 and -1 gives eight 0xFF bytes.
		putDouble(m_objByteBlock, m_offset, val);
		m_offset = m_offset + 8; // increment offset .... double=8 bytes
	}

	public void putShort(int off, short val) {
		// Absolute write: m_offset does not move and the array does not grow.
		putShort(m_objByteBlock, off, val);
	}

	public void putInt(int off, int val) {
		putInt(m_objByteBlock, off, val);
	}

	byte getByte(byte[] b, int off) {
		return b[off];
	}

	public static short getShort(byte[] b, int off) {
		// Big-endian. The & 0xff stops each byte from sign-extending, so 0x12 0xFE gives 0x12FE
		// and 0xFF 0xFE gives -2.
		return (short) (((b[off + 1] & 0xff) + ((b[off] & 0xff) << 0x8)));
	}

	public static int getInt(byte[] b, int off) {
		// Big-endian. The shifted parts never overlap, so + gives the same result as |.
		return ((b[off + 3] & 0xff) + ((b[off + 2] & 0xff) << 0x8)
				+ ((b[off + 1] & 0xff) << 0x10) + ((b[off] & 0xff) << 0x18));
	}

	void putByte(byte[] b, int off, byte val) {
		b[off] = val;
	}

	public static void putShort(byte[] b, int off, short val) {
		b[off + 1] = (byte) (val);
		b[off] = (byte) (val >>> 8);
	}

	private static void putInt(byte[] b, int off, int val) {
		b[off + 3] = (byte) val;
		b[off + 2] = (byte) (val >>> 8);
		b[off + 1] = (byte) (val >>> 16);
		b[off] = (byte) (val >>> 24);
	}

	void putLong(byte[] b, int off, long val) {
		b[off + 7] = (byte) val;
		b[off + 6] = (byte) (val >>> 8);
		b[off + 5] = (byte) (val >>> 16);
		b[off + 4] = (byte) (val >>> 24);
		b[off + 3] = (byte) (val >>> 32);
		b[off + 2] = (byte) (val >>> 40);
		b[off + 1] = (byte) (val >>> 48);
		b[off] = (byte) (val >>> 56);
	}

	void putDouble(byte[] b, int off, int val) {
		long j = val;
		b[off + 7] = (byte) j;
		b[off + 6] = (byte) (j >>> 8);
		b[off + 5] = (byte) (j >>> 16);
		b[off + 4] = (byte) (j >>> 24);
		b[off + 3] = (byte) (j >>> 32);
		b[off + 2] = (byte) (j >>> 40);
		b[off + 1] = (byte) (j >>> 48);
		b[off] = (byte) (j >>> 56);
	}

	/**
	 * reverses the underlying bytearray for this ByteBlock. returns a reversed
	 * array if you want it to do so ...
	 * 
	 * @return
	 */
	public ByteBlock reverse() {
		// Swaps in place: size 4 swaps 1,2 then 0,3; size 5 leaves index 2 alone; sizes 0 and 1 do
		// nothing.
		int n = this.getSize() - 1;
		for (int j = (n - 1) >> 1; j >= 0; j--) {
			byte temp = m_objByteBlock[j];
			m_objByteBlock[j] = m_objByteBlock[n - j];
			m_objByteBlock[n - j] = temp;
		}
		// The returned block shares this block's array, with its offset at the end and in growing
		// mode.
		return new ByteBlock(m_objByteBlock);
	}

	/**
	 * compares this bytearray with a bytearray of equal size. this compaison is
	 * case sensitive.
	 */
	public boolean isEquals(byte[] b) {

		int size = getSize();
		// Throws NullPointerException if b is null.
		if (size == b.length) {
			for (int i = 0; i < size; i++) {
				try {
					if (m_objByteBlock[i] != b[i]) {
						return false;
					}
				} catch (Exception e) {
					return false;
				}
			}
		} else
			return false;

		return true;
	}

	public static boolean isEquals(byte[] b1, int off1, byte[] b2, int off2,
			int length)
	{

		// Out-of-range indexes give false rather than an exception, and a length of 0 gives true.
		for (int i = 0; i < length; i++) {
			try {

				if (b1[off1 + i] != b2[off2 + i])
				{
					return false;
				}
			} catch (Exception e) {
				return false;
			}
		}
		return true;
	}

	/**
	 * static method to return the bytes of an array from an offset to its end.
	 */
	public static byte[] getBytes(byte[] b, int off) {
		int len = b.length - off;
		byte[] newBt = new byte[len];
		System.arraycopy(b, off, newBt, 0, len);
		return newBt;
	}

	/**
	 * static methods to return the set of bytes within an offset and length.
	 */
	public static byte[] getBytes(byte[] b, int off, int len) {
		byte[] newBt = new byte[len];
		System.arraycopy(b, off, newBt, 0, len);
		return newBt;

	}

	public static boolean getBit(byte data, int n) {
		// Bit 0 is the most significant bit. For example, 0x40 with n = 1 is true, and 0x01 needs
		// n = 7; n above 7 wraps modulo 8.
		return ((((data & 0xff) >> (7 - (n % 8))) & 1) == 1);
	}
}
