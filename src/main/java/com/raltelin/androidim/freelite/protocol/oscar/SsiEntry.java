package com.raltelin.androidim.freelite.protocol.oscar;

class SsiEntry
{
	public short groupID;

    private String buddyName;

    private short  buddyID;

    private short  buddyType;

    private Tlv[] tlvs;

	public SsiEntry()
	{
		
	}
    /**
     * Create a copy of the given SSI entry.
     *
     * @param argSE The SSI entry to copy.
     */
    public SsiEntry(SsiEntry argSE)
    {
		this.buddyName = argSE.buddyName;
		this.groupID  = argSE.groupID;
    	this.buddyID  = argSE.buddyID;
        this.buddyType  = argSE.buddyType;

        try
    	{
			this.tlvs = new Tlv[argSE.tlvs.length];
			System.arraycopy( argSE.tlvs,0,tlvs,0,(argSE.tlvs.length));
    	}
    	catch (Exception e)
		{
		}
    }
    /**
     * Create a new SSI entry.
     *
     * @param argBuddyName
     * @param argGroupID
     * @param argBuddyID
     * @param argBuddyType
     * @param argTlvs_t The TLVs of the SSI entry.
     */
    public SsiEntry(String argBuddyName, short argGroupID, short argBuddyID, short  argBuddyType, Tlv[] argTlvs_t)
    {
		this.buddyName = argBuddyName;
		this.groupID  = argGroupID;
    	this.buddyID  = argBuddyID;
        this.buddyType  = argBuddyType;
        this.tlvs = argTlvs_t;
    }
    
    /**
    * Creates a new SSI entry with given ByteBlock.
    **/
    public SsiEntry(ByteBlock argB)
    {
    	short buddyNameLength = argB.getShort(0);
    	this.buddyName = new String(argB.getBytes(2,buddyNameLength));
    	this.groupID   = argB.getShort(2+buddyNameLength);
    	this.buddyID   = argB.getShort(4+buddyNameLength);
    	this.buddyType = argB.getShort(6+buddyNameLength);
    	
    	int tlvLength = argB.getShort(8+buddyNameLength);//total tlv's length
    	tlvs = Tlv.getTlvArray(new ByteBlock(argB.getBytes(10+buddyNameLength,tlvLength)));
    }
    

    /**
     * Create a new SSI entry using the given byte array.
     *
     * @param argB The byte array to use.
     */
    public SsiEntry(byte[] argB)
    {
        short buddyNameLength = ByteBlock.getShort(argB,0);
    	this.buddyName = new String(ByteBlock.getBytes(argB,2,buddyNameLength));
    	this.groupID  =    ByteBlock.getShort(argB,2+buddyNameLength);
    	this.buddyID  =   ByteBlock.getShort(argB,4+buddyNameLength);
    	this.buddyType  =  ByteBlock.getShort(argB, 6+buddyNameLength);
    	
    	int tlvLength =  ByteBlock.getShort(argB,8+buddyNameLength);//total tlv's length
    	tlvs = Tlv.getTlvArray(new ByteBlock(ByteBlock.getBytes(argB,10+buddyNameLength,tlvLength)));
    }

    /**
     * Returns the SSI entry data as a byte array.
     *
     * @return The SSI entry data.
     */
    public byte[] getAllBytes()
    {
        ByteBlock b = new ByteBlock();
        byte[] buddyNameBytes= null;
        if(buddyName != null)
        {
	        try
	        {
	        	buddyNameBytes= buddyName.getBytes(OscarConstants.UTF_8_Encoding);
	        }
	        catch(Exception e)
	        {
				buddyNameBytes= buddyName.getBytes();
	        }
        }
        
		if(buddyName != null){
			b.putShort( (short) buddyNameBytes.length);
			b.putBytes(buddyNameBytes);
		}
		else
	    {		b.putShort( (short) 0);
    	}
			b.putShort( groupID);
			b.putShort( buddyID);
			b.putShort( buddyType);
		
		if(tlvs!=null)
        {
			ByteBlock bt = new ByteBlock();
			for(int i=0;i<tlvs.length;i++)
			{
				bt.putBytes(tlvs[i].getAllBytes());
			}
				
			
			b.putShort( bt.getSize());
			b.putBytes(bt.getAllBytes());
		
        }
		
		else
		{
			b.putShort( (short) 0);
		}
		return b.getAllBytes();
    }

    /**
     * Returns size of SSI entry in bytes.
     *
     * @return size of SSI entry.
     */
    public int getSize()
    {
        int buddyNameLength = 0;
        int tlvsSize = 0;
        if(buddyName != null)
        {
        	try
        	{
        		buddyNameLength = buddyName.getBytes(OscarConstants.UTF_8_Encoding).length;
        	}
        	catch(Exception e)
        	{
        		buddyNameLength = buddyName.getBytes().length;
        	}
        }
        if(tlvs!=null)
        {
			for(int i=0;i<tlvs.length;i++)
			{
				tlvsSize+=tlvs[i].getSize();
			}
		}
		return buddyNameLength + 2 + 8 +tlvsSize;//ulength+buddyName+groupID+buddyID+buddyType+tlv length+total tlv size
    }
 
	/**
    * Returns the TLV within the SSI of given type.
    *
    * @param argType The TLV type to look for in the SSI.
    * @return The TLV if found, otherwise null.
 */ 
    
    public Tlv getTlv(short argType)
    {
		Tlv tlv = null;
		
		try
		{
		  	for(int i = 0; i < tlvs.length; i++)
		  	{
				 if(tlvs[i].type == argType)
					 return tlvs[i];
		  	}
		}
		catch(Exception e)
		{
			 
		}
		
		return tlv;
    }
	/**
	* Puts new TLV to ssi entry
	* @param tlv 
	**/
	public void putTlv(Tlv tlv)
	{
		try
		{
		   if(tlvs !=null)
		   {
		   
			Tlv[]  newTlv_t = new Tlv[tlvs.length+1];
			System.arraycopy(tlvs,0,newTlv_t,0,tlvs.length  );
			newTlv_t[newTlv_t.length-1] = tlv;
			tlvs = newTlv_t;
		   }
		   else
		   {
			   tlvs=new Tlv[]{tlv};
		   }
		  
		}
		catch(Exception e)
	   {
		   e.printStackTrace();
	   }
	}
}
