/*
 * Converts between TLV fields and bytes: each field is a two-byte type, a two-byte length read as
 * unsigned, and that many value bytes. An instance holds the type and a ByteBlock value and writes
 * them back in the order type, value size, value. The static readers walk a ByteBlock from its
 * start: they read one header, take the value, then re-wrap the bytes after it. They collect the
 * entries either into a Hashtable keyed by type, where later duplicates win, or into an ordered
 * Tlv array. SsiEntry parses its TLV section with getTlvArray and uses getAllBytes and getSize to
 * write it back.
 */
package com.raltelin.androidim.freelite.protocol.oscar;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Tlv represents Type Length Value format. Eg:
 * 00 06  type
 * 00 1f  length
 * VALUE  variable length
 *
 * The class is more like a construct which provides necessary
 * functions to create/parse TLV byte blocks
 */

public class Tlv {

    /**
     * Signed short, so a type above 0x7FFF reads back negative; lookups such as SsiEntry.getTlv
     * must compare against the same short cast.
     */
    public short type;

    /**
     * Left null by the no-arg constructor until set; getSize then counts only the 4 header bytes.
     */
    public ByteBlock value;

	public Tlv()
	{
	}

    /**
     * Constructor
     * @param t_type short
     * @param t_value ByteBlock
     */
	public Tlv(int t_type, ByteBlock t_value)
	{
		type = (short) t_type;
		value = new ByteBlock(t_value);
	}

    public Tlv(int t_type, String t_value) {
		type = (short) t_type;
		// getBytes() without a charset uses the platform default, unlike the UTF-8 that SsiEntry
		// uses for names.
		value = new ByteBlock(t_value.getBytes());
	}

    public Tlv(int t_type, int t_value) {
        type = (short) t_type;
        ByteBlock b = new ByteBlock();
        // Overloads decide the value width: Tlv(5, 1) stores a 4-byte value, while Tlv(5, (short)
        // 1) picks the short constructor and stores 2 bytes.
        b.putInt(t_value);
        value = new ByteBlock(b);
    }

    public Tlv(int t_type, short t_value) {
        type = (short) t_type;
        ByteBlock b = new ByteBlock();
        b.putShort(t_value);
        value = new ByteBlock(b);
    }

    public Tlv(ByteBlock b) {
        type = b.getShort(0);
        // Masking makes the length unsigned: bytes 0x80 0x00, read as the short -32768, become
        // 32768.
        int l = b.getShort(2) & 0xFFFF;
        value = new ByteBlock(b.getBytes(4, l));
    }

	public byte[] getAllBytes()
	{
        ByteBlock bb = new ByteBlock();
        bb.putShort(type);
        // Only the low 16 bits of the size fit the length field, so a value over 65535 bytes does
        // not round-trip.
        bb.putShort( (short) value.getSize() );
        bb.putBytes(value.getAllBytes());
        return bb.getAllBytes();
   }

    /**
     * Writes the same bytes as getAllBytes but returns them as a ByteBlock instead of an array.
     */
    public ByteBlock getByteBlock()
    {
        ByteBlock bb = new ByteBlock();
        bb.putShort(type);
        bb.putShort( (short) value.getSize() );
        bb.putBytes(value.getAllBytes());
        return bb;
   }

	public int getSize()
	{
		// Four header bytes plus the value; for example, a 3-byte value gives 7.
		return value != null? value.getSize() + 4:4;
	}
	
    public static byte[] getTlvBytes(int type,byte[] value)
    {
        // Builds the header by hand, high byte first: type 0x0102 with a 3-byte value gives 01 02
        // 00 03 followed by the value. Only the low 16 bits of the type and the length are kept.
        byte[] tlvByteArray =new byte[value.length+4];
        tlvByteArray[1]=(byte) type;
        tlvByteArray[0]=(byte) (type>>>8);
        tlvByteArray[3]=(byte) (value.length);
        tlvByteArray[2]=(byte) (value.length >>>8);
        System.arraycopy(value,0,tlvByteArray,4,value.length);
        return tlvByteArray;
    }

	//Only get TLV's type and value in hashtable and ignore its length
	public static Hashtable<Short, byte[]> getTlvHashtable(ByteBlock b, int totalTlvies)
	{
        Hashtable<Short, byte[]> ht = new Hashtable<Short, byte[]>();

        int bytesRead = 0;

        int l = 0;
        // Reads at most totalTlvies entries and stops early at the first read that throws, such as
        // one on a truncated value; a repeated type overwrites the earlier entry.
        for(int i = 0; i < totalTlvies; i++)
        {
            try
            {
                Short t = new Short(b.getShort(0));

                l = b.getShort(2) & 0xFFFF;
    			byte[] v = b.getBytes(4, l);

                ht.put(t, v);
            }
            catch(Exception e) { break; }

            int off = 4 + l;
            // Re-wraps the remaining bytes so the next header always starts at offset 0.
            b = new ByteBlock(b.getBytes(off));

            //update data read
            bytesRead += off;
        }

        return ht;

  }

	public static Hashtable<Short, byte[]> getTlvHashtable(ByteBlock b)
	{
        Hashtable<Short, byte[]> ht = new Hashtable<Short, byte[]>();

        int bytesRead = 0;
		int TotalLength	= b.getSize();

        int l = 0;
        // Runs until the consumed sizes reach the block size. Unlike the counted overload, a
        // failed read is printed and the loop still advances by 4 plus the last length read.
        while(bytesRead < TotalLength)
        {
            try
            {
                Short t = new Short(b.getShort(0));

                l = b.getShort(2) & 0xFFFF;
    			byte[] v = b.getBytes(4, l);

                ht.put(t, v);
            }
            catch(Exception e) { e.printStackTrace(); }

            int off = 4 + l;
            b = new ByteBlock(b.getBytes(off));

            //update data read
            bytesRead += off;
        }
        return ht;
	}

	public static boolean containsTlv(Hashtable tlvHashtable, int type)
	{
    	// Keys are Short, so the int type is narrowed first; for example, 6 looks up Short 6.
    	return tlvHashtable.containsKey(new Short((short) type));
  	}

	public static byte[] getTlvValue(Hashtable tlvHashtable, int type)
	{
        return (byte[])tlvHashtable.get(new Short((short) type));
  	}

	public static byte[] getTlv(Hashtable tlvHashtable, int type)
	{
    	ByteBlock b = new ByteBlock();
        // If no entry has this type, value is null and value.length throws NullPointerException.
        byte[] value = (byte[])tlvHashtable.get(new Short((short) type));

    	b.putShort(type);
    	b.putShort(value.length);
        b.putBytes(value);

      	return b.getAllBytes();
  	}

	public static Tlv[] getTlvArray(ByteBlock b)
	{
        Vector vt = new Vector(1, 1);

        int bytesRead = 0;
		int TotalLength	= b.getSize();

        int l = 0;
        // Same walk as getTlvHashtable, but keeps every entry in order, duplicates included. It
        // stops at the first failed read and returns the entries parsed so far.
        while(bytesRead < TotalLength)
        {
            try
            {
                short t = b.getShort(0);
                l = b.getShort(2) & 0xFFFF;
                ByteBlock v = new ByteBlock(b.getBytes(4, l));

                vt.addElement( new Tlv(t, v) );
            }
            catch(Exception e) { break; }

            int off = 4 + l;
            b = new ByteBlock(b.getBytes(off));

            //update data read
            bytesRead += off;
        }
        
        int totalTlv = vt.size();               
    	// copyInto fills an array sized exactly to the number of entries parsed.
    	Tlv[] t = new Tlv[totalTlv];
		vt.copyInto(t);
		
        return t;
  	}
	
	public static Tlv[] tlvSplitter(ByteBlock Tlv_Block)
    {   
     
            int count = 0, pointer = 0,i=0;
        
            // The first pass only counts entries so the array can be sized; for example, 00 01 00
            // 02 AA BB 00 03 00 00 moves the pointer to 6, then to 10, giving a count of 2.
            while(pointer < Tlv_Block.getSize())
            {
                    Tlv temp = new Tlv();
        
                    temp.type = Tlv_Block.getByteBlock(pointer, 2).getShort(0);
                    pointer += 2;
               
                    int length = Tlv_Block.getByteBlock(pointer, 2).getShort(0) & 0xFFFF;
                    pointer += 2;
                  
                    temp.value = Tlv_Block.getByteBlock(pointer, length);
                    pointer += length;
                
                    ++count;
					++i;                    
               
            }
            
            Tlv t[]= new Tlv[count];

            // The second pass rereads from the start, this time copying each value's bytes into
            // its own ByteBlock.
            i = pointer = 0;
            while(i < count)
            {
                    t[i] = new Tlv();

                    t[i].type = Tlv_Block.getByteBlock(pointer, 2).getShort(0);
                    pointer += 2;
                
                    int length = Tlv_Block.getByteBlock(pointer, 2).getShort(0) & 0xFFFF;
                    pointer += 2;
                
                    t[i].value = new ByteBlock( Tlv_Block.getBytes(pointer, length) );
                    pointer += length;
                    ++i;
               
            }
            
            return t;
    }	
	
}
