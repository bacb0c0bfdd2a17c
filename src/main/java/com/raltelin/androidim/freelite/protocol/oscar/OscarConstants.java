/*
 * Holds the fixed values the OSCAR protocol code uses: presence texts, privacy codes, connection
 * channel codes, SNAC family and subtype numbers, prebuilt header and packet bytes, SSI item
 * types, charset names, user-facing messages, and the default server host and port. The only
 * executable code is a probe that runs once during class initialization and records whether the
 * platform can encode ISO-8859-1. Several strings and the host and port are not final, so code can
 * replace them at runtime.
 */
package com.raltelin.androidim.freelite.protocol.oscar;

import java.io.UnsupportedEncodingException;

/**
 * Constants Class 
 *
 */
public final class OscarConstants
{

	/**
	 * Display texts for presence states; they are plain strings, separate from the byte codes in
	 * PresenceStatusMessages.
	 */
	public static final String STATUS_MESSAGE_DO_NOT_DISTURB	  =  "Do not disturb";
	public static final String STATUS_MESSAGE_FREE_INVISIBLE	  =  "Invisible";
	public static final String STATUS_MESSAGE_FREE_FOR_CHAT 	  =  "Free for Chat";
	public static final String STATUS_MESSAGE_NOT_AVAILABLE 	  =  "Not Available";
	public static final String STATUS_BUSY						  =  "Busy";

	/** Privacy TLV, Used in sending SSI TLV */
    public final static byte ALLOWONLY_PERMITLIST =3;
    /**
     * Privacy codes are stored as single bytes; the values defined are 0, 1, 3, 4 and 5, and none
     * is defined for 2.
     */
    public final static byte BLOCKONLY_DENYLIST =4;
    public final static byte ALLOWONLY_BUDDYLIST = 5;
    public final static byte ALLOALLUSERS =1;
    public final static byte PRIVACYSETTINGS_0 =0;
    
    /** Constants for AIM Connections */
    public static final byte NEW_CONNECTION_CHANNEL= 0x01;
    /**
     * Like the privacy codes these are byte-typed, so each can be assigned to a one-byte field
     * without a narrowing cast.
     */
    public static final byte SNAC_DATA_CHANNEL= 0x02;
    public static final byte CLOSE_CONNECTION_CHANNEL=0x04;
    
    /** AIM SNAC DEFINITIONS */
    // SNAC Family 1
    public final static short AIM_GENERIC_SNAC = 1;
    /**
     * Subtypes of family AIM_GENERIC_SNAC. Snac keeps family and subtype in separate shorts, and
     * the same subtype number recurs across families (0x0B here and in
     * AIM_BUDDYLIST_SNAC_ONCOMING_BUDDY), so a subtype identifies a packet only together with its
     * family.
     */
    public final static short AIM_GENERIC_SNAC_SERVER_READY = 3;
    public final static short AIM_GENERIC_SNAC_RATE_INFO_REQUEST = 6;
    public final static short AIM_GENERIC_SNAC_RATE_INFO = 7;
    public final static short AIM_GENERIC_SNAC_REDIRECT  = 5;
    public final static short AIM_GENERIC_SNAC_SERVER_PAUSE  = 0x0B;
    public final static short AIM_GENERIC_SNAC_SERVER_RESUME   = 0x0D;
    public final static short AIM_GENERIC_SNAC_SELF_INFO_REPLY = 0x0F;
    public final static short AIM_GENERIC_SNAC_SERVER_MIGRATION = 0x12;
    public final static short AIM_GENERIC_SNAC_MESSAGE_OF_THE_DAY  = 0x13;
    public final static short AIM_GENERIC_SNAC_CAPABILITIES  = 0x17;
    public final static short AIM_GENERIC_SNAC_CAPABILITIES_ACK = 0x18;
    
    //SNAC Family 2
    public final static short AIM_LOCATION_SNAC = 2;
    /**
     * These subtypes identify a packet only when Snac.familyID equals AIM_LOCATION_SNAC.
     */
    public final static short AIM_LOCATION_SNAC_SET_USER_INFO  =4;
    public final static short AIM_LOCATION_SNAC_USER_INFO  = 6;
    public final static short AIM_LOCATION_SNAC_GET_USER_INFO =0x15;
    
	//SNAC Family 3
    public final static short AIM_BUDDYLIST_SNAC = 3;     
    public final static short AIM_BUDDYLIST_SNAC_ONCOMING_BUDDY  =0x0b;
    public final static short AIM_BUDDYLIST_SNAC_OFFLINE_BUDDY = 0x0c;
    
    //SNAC Family 4
    public final static short AIM_MESSAGING_SNAC = 4;
    /**
     * The _04_0b suffix repeats family and subtype in hex, matching the SNAC_04_0B header bytes
     * further down.
     */
    public final static short AIM_MESSAGING_SNAC_ERROR=  0x01;
    public final static short AIM_MESSAGING_SNAC_OUTGOING= 0x06;
    public final static short AIM_MESSAGING_SNAC_INCOMING  =0x07;
    public final static short AIM_MESSAGING_SNAC_CLIENT_AUTO_RESPONSE_04_0b = 0x0b;
    public final static short AIM_MESSAGING_SNAC_MINI_TYPING_NOTIFICATION = 0x14;

    //SNAC Family 9 (0x09)
    public final static short AIM_BOS_SNAC                 = 0x09;
    public final static short AIM_BOS_SNAC_RIGHTS          = 0x03;

    //SNAC Family 0D (0x0D)
    public final static short AIM_CHAT_NAV                = 0x000D;
    /**
     * Family 0x000D is written as a full 16-bit short, the same numeric value as 0x0D.
     */
    public final static short AIM_CHAT_NAV_INFO            = 0x09;

    //SNAC Family 0E (0x0E)
    public final static short AIM_SSI_SERVER_ACK_0E        = 0x0E;

    //SNAC family 13 (0x13)
    public final static short AIM_SSI_SNAC                 = 0x13;
    /**
     * Suffixes such as _13_08 repeat the family and subtype in hex; each subtype identifies a
     * packet only with Snac.familyID equal to AIM_SSI_SNAC.
     */
    public final static short AIM_SSI_SNAC_LIST          = 0x06;
    public final static short AIM_SSI_SNAC_AUTH_REQUEST_13_19            = 0x19;
    public final static short AIM_SSI_SNAC_AUTH_REPLY_13_1B              = 0x1B;
    public final static short AIM_SSI_SNAC_YOU_WERE_ADDED_13_1C          = 0x1C;
    public final static short AIM_SSI_ADD_BUDDY_13_08                  = 0x08;
    public final static short AIM_SSI_MODIFY_BUDDY_13_09               = 0x09;
    public final static short AIM_SSI_DELETE_BUDDY_13_0A               = 0x0A;

    //SNAC family AIM_ICQ  (0x15)
    public final static short AIM_ICQ_SNAC  = 0x15;
    public final static short AIM_ICQ_SNAC_ICQ_RESPONSE = 0x03;
    
    //SNAC family AIM_SIGNON  (0x17)
    public final static short AIM_SIGNON_SNAC = 0x17;
    
    public final static byte[] SNAC_02_04_CHAT          ={0x74, (byte) 0x8f,0x24,0x20, 0x62, (byte) 0x87, 0x11, (byte) 0xd1, (byte) 0x82,0x22, 0x44, 0x45,0x53,0x54, 0x00, 0x00};

    public final static byte[] PROTOCOL_VERSION ={0,0,0,0x01};

 	 /* Important SNACS */
    public final static byte[] SNAC_01_03           ={0,1,0,3};
    /**
     * Like SNAC_01_03 above, each four-byte array is a two-byte family followed by a two-byte
     * subtype, in the field order Snac.getAllBytes writes; for example {0,1,0,0x18} pairs family 1
     * with the AIM_GENERIC_SNAC_CAPABILITIES_ACK subtype.
     */
    public final static byte[] SNAC_01_18           ={0,1,0,0x18};
    public final static byte[] SNAC_01_07           ={0,1,0,0x07};
    
    /**
     * Ten bytes is the full header that Snac(ByteBlock) parses: family at offset 0, subtype at 2,
     * flag bytes at 4 and 5, and a four-byte request id at 6. Here both flags are zero.
     */
    public final static byte[] SNAC_0D_09_02           ={0,0x0d,0,0x09, 0,0x00,0,0x00,0,0x02};
    
    /**
     * Same family, subtype and zero flags as SNAC_0D_09_02; only the four request id bytes differ.
     */
    public final static byte[] SNAC_0D_09_08           ={0,0x0d,0,0x09, 0,0x00,0x6e, (byte)0xbc,0,0x08};
    
    public final static byte[] SNAC_0E_03           ={0,0x0E,0,0x03};

    public final static byte[] SNAC_0E_04           ={0,0x0E,0,0x04};

    /**
     * Header start for the subtype named by AIM_MESSAGING_SNAC_CLIENT_AUTO_RESPONSE_04_0b.
     */
    public final static byte[] SNAC_04_0B           ={0,0x04,0,0x0b};
    
    public final static byte[] SNAC_0E_06           ={0,0x0E,0,0x06};
    
    public final static byte[] SNAC_01_01           ={0,0x01,0,0x01};

    /**
     * Not final, so code can replace this default text at runtime, and later readers see the new
     * value.
     */
    public static String AUTHORIZATION_REQUEST="Please authorize my request and add me to your Contacts.";
    
    /**
     * Prebuilt packets used whole. The start and stop forms are identical except for the byte at
     * index 9 and the last byte, 0x11 versus 0x12.
     */
    public final static byte[] editStartPacket1311 = new byte[]
    { 0x2A, 0x02, 0x00, 0x00, 0x00, 0x0A, 0x00, 0x13, 0x00, 0x11, 0x00, 0x00, 0x00, 0x00, 0x00, 0x11 };
    public final static byte[] editStopPacket1312 = new byte[]
    { 0x2A, 0x02, 0x00, 0x00, 0x00, 0x0A, 0x00, 0x13, 0x00, 0x12, 0x00, 0x00, 0x00, 0x00, 0x00, 0x12 };

    /**
     * Item type codes, stored as the buddyType short that SsiEntry writes right after groupID and
     * buddyID.
     */
    public final static short BUDDYTYPE_BUDDY=0;
    public final static short BUDDYTYPE_GROUP=1;
    public final static short BUDDYTYPE_PERMIT=2;
    public final static short BUDDYTYPE_DENY =3;
    public final static short BUDDYTYPE_PIDINFO =4;
   
    public static final String MASTERGROUP_KEY = "@mastergroup";
    
    /**
     * Charset names passed to String.getBytes; an unsupported name makes getBytes throw
     * UnsupportedEncodingException, which the probe below relies on.
     */
    public static final String ISO8859_1_Encoding = "iso-8859-1";
    
    public static final String UTF_16_Encoding = "UTF-16";
    
    /**
     * SsiEntry encodes buddy names with this charset and falls back to the platform default if
     * getBytes throws.
     */
    public static final String UTF_8_Encoding = "UTF-8";
    
    /**
     * Computed once during class initialization by the method of the same name. The charset name
     * it reads is a compile-time constant, so the field's position in the class does not matter.
     */
    public static final boolean isEncoding_ISO8859_1_supported = isEncoding_ISO8859_1_supported();

    /**
     * The trailing space here and the leading space in ERROR_NO_SUPPORT_FOR_CONF_2 keep any text
     * placed between the two halves separated by single spaces.
     */
    public static String ERROR_NO_SUPPORT_FOR_CONF_1="Software of ";
    
    public static String ERROR_NO_SUPPORT_FOR_CONF_2=" does not support conference.";

    public static String ERROR_HIGH_MESSAGE_RATE_WARNING="Message rate too high!!!";
    
    /* ICQ Server disconnects client if user sends too many messages */
    public static String ERROR_HIGH_MESSAGE_RATE_DISCONNECTION="Please try sending message after some time.";
    
    public static String MSG_RATE_LIMIT_RELEASED="You may now send messages.";
    
    /**
     * Host and port are non-final defaults, so code can reassign them at runtime.
     */
    public static String SERVER_HOST = "login.oscar.aol.com";
    
    public static String SERVER_HOST_ICQ = "login.icq.com";

    public static int SERVER_PORT = 5190;
    
    public static final String COLON = ":";
    
    public interface PresenceStatusMessages
    {
    	/**
    	 * Presence codes run from 0 to 4 in one byte; INVALID is -1, outside that range, so it
    	 * cannot collide with a real state.
    	 */
    	byte AVAILABLE 	 = 0x00;
    	byte BUSY 		 = 0x01;
    	byte AWAY 		 = 0x02;
    	byte OFFLINE     = 0x03;
    	byte INVISIBLE   = 0x04;
    	byte INVALID 	 = -1;
     }

    public interface AddResponse
    {
    	String ACCEPT   	= "Accept";  //Confirmed
    	String DENY     	= "Deny"; //Rejected
    	String ACCEPTANDADD = "AcceptandAdd"; //Auto Confirmed
    }
    
    /**
     * Checks if encoding ISO8859_1 is existing on system.
     * Calling getBytes("ISO8859_1") throws UnsupportedEncodingException 
     * if encoding is not supported.
     *
     * @return true if suported otherwise false
     */
    public static boolean isEncoding_ISO8859_1_supported()
    {
    	// Starts false, so any failure of the probe reports the charset as unsupported.
    	boolean isEncoding_ISO8859_1_supported = false;
    	
	    try 
	    {
	    	"a".getBytes(ISO8859_1_Encoding);
	    	// Reached only if getBytes did not throw; the encoded bytes are discarded because only
	    	// success matters.
	    	isEncoding_ISO8859_1_supported = true;
	    }	
	    catch(UnsupportedEncodingException e) 
	    {	 
	    }
	    
	    return isEncoding_ISO8859_1_supported;
    }
    
}
