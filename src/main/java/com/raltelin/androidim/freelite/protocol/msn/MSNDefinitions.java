/*
 * Holds the constants shared by the MSN protocol code: command verbs, command parameters and list
 * codes, numeric command IDs, server error codes and replies to add requests. The packet
 * validators read UBX_COMMAND and MSG_COMMAND to choose how to split incoming text, and NEWLINE is
 * the same CRLF they split on. Because this is an interface, every field is implicitly public,
 * static and final, and each is a compile-time constant, so its value is copied into the classes
 * that use it; a changed value only takes effect in classes that are recompiled.
 */
package com.raltelin.androidim.freelite.protocol.msn;

/**
 * <code> MSNDefinitions </code> is a interface maintains all the static data
 * that is used by the MSN plugin.
 * 
 */

public interface MSNDefinitions {
	/*****************************************************************************************************************************************************************
	 * These are MSN specific commands.
	 ****************************************************************************************************************************************************************/
	public static final String XFR_COMMAND = "XFR";

	public static final String VER_COMMAND = "VER";

	public static final String CVR_COMMAND = "CVR";

	public static final String USR_COMMAND = "USR";

	public static final String CHL_COMMAND = "CHL";

	public static final String SYN_COMMAND = "SYN";

	public static final String LSG_COMMAND = "LSG";

	public static final String LST_COMMAND = "LST";

	public static final String CHG_COMMAND = "CHG";

	public static final String ILN_COMMAND = "ILN";

	public static final String NLN_COMMAND = "NLN";

	public static final String FLN_COMMAND = "FLN";

	public static final String OUT_COMMAND = "OUT";

	public static final String REM_COMMAND = "REM";

	public static final String QNG_COMMAND = "QNG";

	public static final String ADG_COMMAND = "ADG";

	public static final String ADC_COMMAND = "ADC";

	public static final String SBP_COMMAND = "SBP";

	public static final String CAL_COMMAND = "CAL";

	public static final String RNG_COMMAND = "RNG";

	public static final String ANS_COMMAND = "ANS";

	public static final String BYE_COMMAND = "BYE";

	/**
	 * MessagePacketValidator cuts data starting with this verb by the byte count at the end of its
	 * header line rather than at CRLF. It also searches for CRLF followed by this verb to split a
	 * read that mixes other commands with a message.
	 */
	public static final String MSG_COMMAND = "MSG";

	public static final String IRO_COMMAND = "IRO";

	public static final String JOI_COMMAND = "JOI";

	public static final String UUX_COMMAND = "UUX";

	/**
	 * MSNPacketValidator treats a line starting with this verb as one that may be followed by a
	 * <Data> XML body. It keeps such a line open until </Data> arrives, or until the next line
	 * starts with this verb.
	 */
	public static final String UBX_COMMAND = "UBX";

	/**
	 * Unlike the other verbs, this value already ends in CRLF, so it is a complete line on its
	 * own; adding NEWLINE to it would send an extra empty line.
	 */
	public static final String PNG_COMMAND = "PNG\r\n";

	public static final String SPACE = " ";

	/*****************************************************************************************************************************************************************
	 * These are MSN specific command parameters AND other values.
	 ****************************************************************************************************************************************************************/
	public static final String UNKNOWN1 = " 0x0409 winnt 5.0 i386 MSNMSGR 8.5.1302 MSMSGS ";

	public static final String MSN_CLIENT_ID = "1985855532";

	public static final String SUPPORTED_VERSION = "MSNP11 MSNP10 CVR0";
	
	public static final String SUPPORTED_VERSION_15 = "MSNP15 MSNP14 MSNP13 CVR0";

	/**
	 * Same CRLF sequence that both packet validators use to find the end of a command line.
	 */
	public static final String NEWLINE = "\r\n";

	public static final String FORWARD_LIST = "FL";

	public static final String REVERSE_LIST = "RL";

	public static final String ALLOW_LIST = "AL";

	public static final String BLOCK_LIST = "BL";

	public static final String PENDING_LIST = "PL";

	public static final String LUN_PARAM = "LUN";

	public static final String PHN_PARAM = "PHN";

	public static final String HIDE_PARAM = "HDN";

	public static final String IDL_PARAM = "IDL";

	public static final String BSY_PARAM = "BSY";

	public static final String BRB_PARAM = "BRB";

	public static final String AWY_PARAM = "AWY";

	public static final String AT_THE_RATE = "@";

	public static final String DEFAULT_GROUP = "Other Contacts";

	/**
	 * The header lines are joined with NEWLINE, but the text stops right after the EF= key with no
	 * value and no line ending, so anything built on it must add both.
	 */
	public static final String MSG_INITIALS = "MIME-Version: 1.0"
			+ MSNDefinitions.NEWLINE
			+ "Content-Type: text/plain; charset=UTF-8"
			+ MSNDefinitions.NEWLINE
			+ "X-MMS-IM-Format: FN=arial; EF=";

	/**
	 * Same charset as the one declared in the Content-Type line of MSG_INITIALS.
	 */
	public static final String ENCODING = "UTF-8";

	public static final String COLON = ":";

	/*****************************************************************************************************************************************************************
	 * Command IDS specific to MSN
	 ****************************************************************************************************************************************************************/

	public static final int FIRST_2_LOGIN_PACKETS_ID = 1;

	/**
	 * The two server kinds reuse the values 1 and 2, which also belong to FIRST_2_LOGIN_PACKETS_ID
	 * and XFR_COMMAND_ID. A bare int therefore cannot tell a server kind from a command ID.
	 */
	public static final int DISPATCH_SERVER = 1;

	public static final int NOTIFICATION_SERVER = 2;

	public static final int XFR_COMMAND_ID = 2;

	public static final int RECEIVED_FIRST_USR_COMMAND_ID = 3;

	public static final int SEND_FIRST_USR_COMMAND_ID = 4;

	public static final int RECEIVED_SECOND_USR_COMMAND_ID = 5;

	public static final int SYN_COMMAND_ID = 6;

	public static final int CHL_COMMAND_ID = 7;

	public static final int QRY_COMMAND_ID = 8;

	public static final String QRY_COMMAND = "QRY";

	public static final int LSG_COMMAND_ID = 9;

	public static final int LST_COMMAND_ID = 10;

	public static final int CHG_COMMAND_ID = 11;

	public static final int NLN_COMMAND_ID = 12;

	public static final int ILN_COMMAND_ID = 13;

	public static final int FLN_COMMAND_ID = 14;

	/**
	 * ACCEPT_CONTACT, DENY_CONTACT and DELETE_CONTACT name actions rather than verbs, but they
	 * share the command ID numbering. Every ID from 2 to 29 in this group is distinct.
	 */
	public static final int ADD_COMMAND_ID = 15;

	public static final int ACCEPT_CONTACT = 16;

	public static final int DENY_CONTACT = 17;

	public static final int ADG_COMMAND_ID = 18;

	public static final int DELETE_CONTACT = 19;

	public static final int REM_COMMAND_ID = 20;

	public static final int SBP_COMMAND_ID = 21;

	public static final int CAL_COMMAND_ID = 23;

	public static final int USR_COMMAND_ID = 24;

	public static final int RNG_COMMAND_ID = 25;

	public static final int ANS_COMMAND_ID = 26;

	public static final int UUX_COMMAND_ID = 28;

	public static final int UBX_COMMAND_ID = 29;

	/**
	 * Error codes are grouped by meaning, not sorted by value. All fifteen values are distinct.
	 */
	public static final int ERROR_MSN_INTERNAL_SERVER_ERR = 500;

	public static final int ERROR_MSN_INVALID_PRINCIPAL = 208;

	public static final int ERROR_MSN_ILLEGAL_NICKNAME = 209;

	public static final int ERROR_MSN_INVALID_CONTACT_NAME = 201;

	public static final int ERROR_MSN_CONTACT_ALREADY_EXISTS = 215;

	public static final int ERROR_MSN_CONTACT_NOT_INLIST = 216;

	public static final int ERROR_MSN_CONTACT_LST_FULL = 210;

	public static final int ERROR_MSN_TOO_MANY_GROUPS = 223;

	public static final int ERROR_MSN_GROUPNAME_TOO_LONG = 229;

	public static final int ERROR_MSN_SERVER_TOO_BUSY = 910;

	public static final int ERROR_MSN_AUTHENTICATION_FAILED = 911;

	public static final int ERROR_MSN_SERVER_BUSY = 921;

	public static final int ERROR_MSN_BAD_TICKET = 928;

	public static final int ERROR_MSN_ACCESSING_CONTACT_LIST = 403;

	public static final int ERROR_MSN_SERVER_UNAVAILABLE = 601;

	/**
	 * Because it is a member interface, it is implicitly static, so its constants are reached as
	 * MSNDefinitions.AddResponse.ACCEPT and so on. Its values are case-sensitive strings.
	 */
	public static interface AddResponse {
		/* Accept, AcceptandAdd, Deny */
		public static final String ACCEPT = "Accept";
		public static final String ACCEPTANDADD = "AcceptandAdd";
		public static final String DENY = "Deny";
	}
}
