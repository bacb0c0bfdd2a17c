package com.raltelin.androidim.freelite.protocol.oscar;

import java.io.InputStream;

/**
 * This class contains the FlapHeader and FlapData instances.
 * It has methods which take data from the network and create a FlapPacket instance out of it,
 * as well as methods which take a FlapHeader and FlapData instance and combines them to form
 * a ByteBlock which can then be sent on the network.
 */
public class FlapPacket
{
    public FlapHeader flapHeader;
    public FlapData flapData;

    /**
     * Takes an InputStream coming in from the network and creates a FlapPacket instance out of it.
     * @param in the InputStream coming in from the network
     * @throws Exception
     */
    public FlapPacket(InputStream in) throws Exception
    {
        flapHeader = new FlapHeader(in);
        // The header is read first because its dataLength sets how many payload bytes FlapData
        // takes from the stream.
        flapData = new FlapData(in,flapHeader.dataLength);
    }
    public FlapPacket(FlapHeader fh, FlapData fd)
    {
        flapHeader = new FlapHeader(fh);
        // dataLength is recomputed from the payload; the (short) cast keeps only the low 16 bits
        // of the size.
        flapHeader.dataLength = (short)fd.getSize();
        flapData = fd;
    }

    public FlapPacket(FlapHeader fh, Snac s)
    {
        flapHeader = new FlapHeader(fh);
        flapHeader.dataLength = (short)s.getSize();
        flapData = new FlapData(s.getByteBlock());
    }

    public byte[] getAllBytes()
    {
        ByteBlock b = new ByteBlock();
        b.putBytes(flapHeader.getAllBytes());
        b.putBytes(flapData.getFlapDataByteBlock().getAllBytes());
        return b.getAllBytes();
    }
    public ByteBlock getByteBlock()
    {
        ByteBlock b = new ByteBlock();
        b.putBytes(flapHeader.getAllBytes());
        b.putBytes(flapData.getFlapDataByteBlock().getAllBytes());
        return b;    	
    }
    public FlapPacket(ByteBlock b)
    {
        flapHeader = new FlapHeader(b);
        ByteBlock d = new ByteBlock(b.getBytes(6));
        flapData = new FlapData(d,flapHeader.dataLength);
    }
    public int getSize()
    {
        // Adds the 6-byte header to the payload length; a dataLength of 10 gives 16.
        return flapHeader.dataLength + 6;
    }
    /**
     * After this both fields are null, so any later call on this packet throws
     * NullPointerException.
     */
    public void cleanUp()
    {
        if (flapData != null)
        {
            flapData.cleanUp();
        }
        flapData = null;
        flapHeader = null;
    }
}
