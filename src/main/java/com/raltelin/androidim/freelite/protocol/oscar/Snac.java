package com.raltelin.androidim.freelite.protocol.oscar;

public class Snac {

    public short familyID;

    public short subtype;

    private byte flag0;

    public byte flag1;

    public int id;

    private ByteBlock snacData;

    /**
     * Construct from raw snac packet
     *
     * @param b ByteBlock
     */
    public Snac(ByteBlock b) {
        try {

            familyID = b.getShort(0);
            subtype = b.getShort(2);

            flag0 = b.getByte(4);
            flag1 = b.getByte(5);

            id = b.getInt(6);

            ByteBlock data = new ByteBlock(b.getBytes(10));

            /* Check if data starts with additional length indicator */
            boolean isContainsVersionOfFamilyTlv = ByteBlock.getBit(flag0, 0);
            if(isContainsVersionOfFamilyTlv) {

                try {

                    //it was expressing as a "word" (short). 2 bytes
                    int lengthOfAdditionalData = data.getShort(0);

                    int offFromActualSnacDataStarts = 2 + lengthOfAdditionalData;

                    ByteBlock tempNewSnacDataByteBlock = new ByteBlock(data.getBytes(offFromActualSnacDataStarts));

                    snacData = tempNewSnacDataByteBlock;

                }
                catch (Exception exception) {
                    /**
                     * Error in reading lenght. Simply assign data to snacData
                     */
                    snacData = data;
                }
            }

            if(isContainsVersionOfFamilyTlv == false) {
                snacData = data;
            }
        }
        catch (Exception ignored) {
            if (snacData == null) {
                snacData = new ByteBlock();
            }
        }
    }

    /**
     * Shallow copy of snac
     * Everything is copied accept SNacData
     * SnacDataRef to snacData is copied to new one
     *
     * @param s Snac to make copy
     */
    public Snac(Snac s) {
        this.familyID = s.familyID;
        this.subtype = s.subtype;
        this.flag0 = s.flag0;
        this.flag1 = s.flag1;
        this.id = s.id;

        //Copy reference for snac data
        this.snacData = s.snacData;
    }

    public Snac(int t_familyID, int t_subtype, int t_flag0, int t_flag1, int t_id, ByteBlock sd) {
        familyID = (short) t_familyID;
        subtype = (short) t_subtype;
        flag0 = (byte) t_flag0;
        flag1 = (byte) t_flag1;
        id = t_id;
        snacData = sd;
    }

    public byte[] getAllBytes() {
        ByteBlock bb = new ByteBlock();
        bb.putShort(familyID);
        bb.putShort(subtype);
        bb.putByte(flag0);
        bb.putByte(flag1);
        bb.putInt(id);
        bb.putBytes(snacData.getAllBytes());
        return bb.getAllBytes();
    }

    public ByteBlock getByteBlock() {
        return new ByteBlock(getAllBytes());
    }

    public int getSize() {
        return (new ByteBlock(getAllBytes())).getSize();
    }

    /**
     * Access SNAC data as ByteBlock
     */
    public ByteBlock snacData() {
        return snacData;
    }

}
