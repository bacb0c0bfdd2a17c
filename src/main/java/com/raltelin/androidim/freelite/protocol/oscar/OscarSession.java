/*
 * Runs one account's session over OSCAR. A login thread signs on at the authorizer, moves to the
 * BOS server with the returned cookie, loads the server-side list into roster rows through
 * serviceCallback, then hands the socket to run(), which sends each SNAC to its handler. Every
 * outgoing request goes through sendPacket, which numbers FLAP frames under a lock, so the login,
 * reader and UI threads can all send. The maps rosterMap, buddies, aliases and denyList are keyed
 * by the normalised screen name and groups by group name; together they tie protocol names to
 * roster rows and server list items, and the add, edit, block and delete methods update them
 * together. Conference rooms are created or joined through ConferenceMgr, whose own socket and
 * thread feed the conference login handler.
 */
package com.raltelin.androidim.freelite.protocol.oscar;

import android.content.ContentValues;

import com.raltelin.androidim.freelite.controller.IMServiceCallback;
import com.raltelin.androidim.freelite.controller.IMServiceConnection;
import com.raltelin.androidim.freelite.protocol.MunduSession;
import com.raltelin.androidim.freelite.protocol.ProtocolConstants;
import com.raltelin.androidim.freelite.util.Log;
import com.raltelin.androidim.freelite.util.LogWriter;
import com.raltelin.androidim.freelite.util.MunduLocationLocator;
import com.raltelin.androidim.freelite.util.MunduLocationParser;
import com.raltelin.androidim.freelite.value.RosterValue;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * One AIM or ICQ account over OSCAR. Login runs FLAP channel 1 and the MD5 sign-on (SNAC 17,06 /
 * 17,07 / 17,02 / 17,03) at the authorizer, then connects to the BOS server named in the reply
 * with its cookie, sets up the service, rates and the SSI roster, and reads the BOS connection on
 * its own thread. Conferences use conferenceMgr (the chat navigation connection, driven by
 * OscarConfLoginHandler) and one OscarConferenceChatMgr per room. Screen names are compared in
 * their normalised form: lower case without spaces.
 */
public class OscarSession extends MunduSession implements Runnable {
	/**
	 * Appended after the server's key and the password, in that order, to form the MD5 hash that
	 * authorize sends.
	 */
	private static final String AIM_MD5_STRING = "AOL Instant Messenger (SM)";
	/**
	 * Families announced in setUpServices and in the ready message of login; families 1 and 0x13
	 * get version 4 and the others version 1 in both places.
	 */
	private static final short[] FAMILIES = {1, 2, 3, 4, 0x13};
	/**
	 * Status bits that sendPresence writes into TLV 6 and that updatePresence tests on a buddy's
	 * TLV 6.
	 */
	private static final int STATUS_AWAY = 0x0001;
	private static final int STATUS_OCCUPIED = 0x0010;
	private static final int STATUS_INVISIBLE = 0x0100;
	/**
	 * Shared by the session's ICBM cookies and the conference ids it makes; getRandom hands it
	 * out.
	 */
	private static final Random random = new Random();

	/** Normalised own screen name; OscarConferenceChatMgr compares room members with it. */
	String username;
	/**
	 * Set in sendConferenceInvitation once the room it asks for has been queued.
	 */
	boolean userConfInitiatedAndJoinedRoom = false;
	/**
	 * Holds the rooms and the chat navigation connection; it is created with the session, so it
	 * exists before any redirect arrives.
	 */
	ConferenceMgr conferenceMgr = new ConferenceMgr();

	/** The user name as the account row holds it; roster and message rows carry it as userid. */
	private String userId;
	private String password;
	private byte service;
	/**
	 * Sent once, through the IM service, after login has finished.
	 */
	private byte initialPresence;
	private String initialPresenceStatus;
	/**
	 * Reassigned by connect, first for the authorizer and then for BOS; ins is read only by the
	 * login thread until run starts, and only by run after that.
	 */
	private Socket socket;
	private DataInputStream ins;
	private OutputStream dos;
	/**
	 * Next FLAP sequence number; it is advanced only inside sendPacket, under the dos lock.
	 */
	private short bosSeqNo = 0;
	/**
	 * Request id of the last SNAC sent; sendSnac increments it before each send, so the first SNAC
	 * carries 1.
	 */
	private int snacId = 0;
	/**
	 * Read by the reader thread and cleared by logout on another thread, hence volatile; both
	 * run's loop and its failure report depend on it.
	 */
	private volatile boolean loginStatus = false;
	/**
	 * Highest group or item id seen in the list or handed out; nextItemId returns the next value
	 * above it, so new items get ids not already in use.
	 */
	private short lastItemId = 0;
	private OscarConfLoginHandler confLoginHandler = new OscarConfLoginHandler();
	private HTMLTagRemover htmlTagRemover = new HTMLTagRemover();
	private MunduLocationParser locationParser;
	/** Normalised contact name to roster row id. */
	private Map<String, Integer> rosterMap = Collections.synchronizedMap(new HashMap<String, Integer>());
	/** Buddy items of the SSI list by normalised name; buddyName keeps the name as listed. */
	private Hashtable<String, ContactTransactionData> buddies = new Hashtable<String, ContactTransactionData>();
	/**
	 * Alias per buddy, keyed by normalised name; buddyEntry writes it into TLV 0x131, so it must
	 * be set before an item is sent.
	 */
	private Hashtable<String, String> aliases = new Hashtable<String, String>();
	/**
	 * Group name to group id, as listed on the server or as created by groupId.
	 */
	private Hashtable<String, Short> groups = new Hashtable<String, Short>();
	/** Deny items by normalised name, holding their item id. */
	private Hashtable<String, Short> denyList = new Hashtable<String, Short>();
	/** Buddies added by us whose authorization has not arrived. */
	private List<String> pendingOutList = Collections.synchronizedList(new ArrayList<String>());
	/** Conference invitations not yet answered, by conference id (the room name). */
	private Hashtable<String, OscarConfInfo> invitations = new Hashtable<String, OscarConfInfo>();

	/**
	 * Keeps the name twice: userId as given, for rows and callbacks, and username normalised, for
	 * comparisons and sign-on.
	 */
	public OscarSession(int argRowid, String argUserName, String argPassword, IMServiceCallback argCallback,
			byte argService, byte argPresenceCode, String argStatusMsg) throws Exception {
		super(argRowid, argCallback, argPresenceCode, argStatusMsg);
		userId = argUserName;
		username = normalize(argUserName);
		password = argPassword;
		service = argService;
		initialPresence = argPresenceCode;
		initialPresenceStatus = argStatusMsg;
		locationParser = new MunduLocationParser();
	}

	public static Random getRandom() {
		return random;
	}

	/**
	 * Removes every space and lowers the case: "My Buddy" becomes "mybuddy".
	 */
	private static String normalize(String argName) {
		return argName.replace(" ", "").toLowerCase();
	}

	/**
	 * OSCAR sends UTF-16 big-endian without a byte order mark, so "UTF-16" is written that way.
	 */
	public static byte[] getMessageBytes(String argMsg, String argEncoding) {
		// If the platform does not support the encoding, the text is encoded with the platform's
		// default charset instead, so this never throws.
		try {
			return argMsg.getBytes(OscarConstants.UTF_16_Encoding.equals(argEncoding) ? "UTF-16BE" : argEncoding);
		} catch (Exception e) {
			return argMsg.getBytes();
		}
	}

	/**
	 * Decodes the bytes as UTF-16BE and encodes the text again as UTF-8.
	 */
	public static byte[] converUTF16ToUTF8(byte[] argUtf16) {
		return getMessageBytes(decode(argUtf16, "UTF-16BE"), OscarConstants.UTF_8_Encoding);
	}

	/**
	 * Same fallback as getMessageBytes: a charset name the platform does not know decodes with the
	 * platform default.
	 */
	private static String decode(byte[] argBytes, String argEncoding) {
		try {
			return new String(argBytes, argEncoding);
		} catch (Exception e) {
			return new String(argBytes);
		}
	}

	/**
	 * Reads one whole FLAP frame. A frame must start with 0x2A; the stream ending inside a frame
	 * throws EOFException.
	 */
	static FlapPacket readFlap(DataInputStream argIn) throws IOException {
		// FLAP header: the marker 0x2A, the channel, a 2-byte sequence number and a 2-byte data
		// length.
		byte[] header = new byte[6];
		argIn.readFully(header);
		if (header[0] != 0x2A) {
			throw new IOException("FLAP frame does not start with 0x2A");
		}
		FlapHeader fh = new FlapHeader(header);
		// The length is masked so that sizes above 32767 read as positive: a stored 0x8000 gives
		// 32768 bytes.
		byte[] data = new byte[fh.dataLength & 0xFFFF];
		argIn.readFully(data);
		return new FlapPacket(fh, new FlapData(data));
	}

	/**
	 * Writes consecutive sequence numbers, from argSeqNo, into every frame of argFrames and
	 * returns the next number.
	 */
	static short numberFrames(byte[] argFrames, short argSeqNo) {
		// Each frame is 6 header bytes plus its data length, taken from bytes 4-5 of the header.
		// For example, frames with 10 and 4 data bytes start at 0 and 16; from argSeqNo 5 they get
		// 5 and 6, and 7 is returned. Bytes after the last whole header are left as they are.
		for (int off = 0; off + 6 <= argFrames.length; off += 6 + (ByteBlock.getShort(argFrames, off + 4) & 0xFFFF)) {
			// The number goes in bytes 2-3 of each header and overwrites what was there; the
			// caller's array is changed in place.
			ByteBlock.putShort(argFrames, off + 2, argSeqNo++);
		}
		return argSeqNo;
	}

	private static byte[] md5(byte[] argData) throws Exception {
		return MessageDigest.getInstance("MD5").digest(argData);
	}

	public HTMLTagRemover getHtmlTagRemover() {
		return htmlTagRemover;
	}

	/**
	 * Sends whole FLAP frames on the BOS connection, numbering them first.
	 */
	public void sendPacket(byte[] argFrames) throws IOException {
		// Before connect has run there is no stream, so a send fails with an IOException that the
		// callers log.
		if (dos == null) {
			throw new IOException("not connected");
		}
		// Numbering and writing under one lock keeps frames from the login, reader and UI threads
		// in the same order as their sequence numbers.
		synchronized (dos) {
			bosSeqNo = numberFrames(argFrames, bosSeqNo);
			dos.write(argFrames);
			dos.flush();
		}
	}

	private void sendSnac(int argFamily, int argSubtype, ByteBlock argData) throws IOException {
		// Flags 0 and 0, and a new request id from snacId.
		Snac s = new Snac(argFamily, argSubtype, 0, 0, ++snacId, argData);
		sendPacket(new FlapPacket(new FlapHeader(OscarConstants.SNAC_DATA_CHANNEL), s).getAllBytes());
	}

	private void sendFlap(byte argChannel, ByteBlock argData) throws IOException {
		sendPacket(new FlapPacket(new FlapHeader(argChannel), new FlapData(argData)).getAllBytes());
	}

	/**
	 * Skips frames until a SNAC of the family (and subtype, unless -1) arrives. A close frame
	 * ends the wait with an IOException.
	 */
	private Snac waitForSnac(int argFamily, int argSubtype) throws IOException {
		while (true) {
			// Frames on other channels and SNACs that do not match are dropped, so anything that
			// arrives before the awaited reply is lost.
			FlapPacket fp = readFlap(ins);
			if (fp.flapHeader.getChannel() == OscarConstants.CLOSE_CONNECTION_CHANNEL) {
				throw new IOException("connection closed by server");
			}
			if (fp.flapHeader.getChannel() == OscarConstants.SNAC_DATA_CHANNEL) {
				Snac s = fp.flapData.getSnac();
				if (s.familyID == argFamily && (argSubtype == -1 || s.subtype == argSubtype)) {
					return s;
				}
			}
		}
	}

	private void connect(String argHost, int argPort) throws IOException {
		// Replaces the current socket and streams without closing the old ones; login closes the
		// authorizer socket before it calls this a second time.
		socket = new Socket(argHost, argPort);
		LogWriter.info(strRowId + "OscarSession-connect() " + socket);
		ins = new DataInputStream(socket.getInputStream());
		dos = socket.getOutputStream();
	}

	private void closeSocket() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	private ByteBlock protocolVersion() {
		ByteBlock b = new ByteBlock();
		b.putBytes(OscarConstants.PROTOCOL_VERSION);
		return b;
	}

	/**
	 * The old roster is cleared first; login blocks on the network, so it runs on its own thread.
	 */
	@Override
	public void startLogin() {
		// Runs on the caller's thread before the login thread starts, so the old rows are gone
		// before populateRoster adds the new ones.
		serviceCallback.deleteRosterForAccount(userId, service);
		new Thread(new Runnable() {
			public void run() {
				login();
			}
		}).start();
	}

	private void login() {
		// An account of the ICQ service signs on at SERVER_HOST_ICQ and any other at SERVER_HOST,
		// both on SERVER_PORT.
		String host = (service == ProtocolConstants.Services.ICQ) ? OscarConstants.SERVER_HOST_ICQ : OscarConstants.SERVER_HOST;
		try {
			// Each step reports its state through serviceCallback: CONNECTING, AUTHENTICATING,
			// RETRIEVING_ROSTER, then available or a failure state.
			serviceCallback.setLoginState(rowid, ProtocolConstants.LoginStateString.CONNECTING);
			connect(host, OscarConstants.SERVER_PORT);
		} catch (IOException e) {
			LogWriter.info(strRowId + "OscarSession-login() " + e);
			serviceCallback.setLoginState(rowid, ProtocolConstants.LoginStateString.NETWORK_FAILURE);
			return;
		}
		try {
			// A null result means the reply named no BOS server or no cookie, and it is reported
			// as a wrong name or password.
			BosInfo bosInfo = authorize();
			// The authorizer connection is closed in both cases; only the cookie and address carry
			// over to BOS.
			closeSocket();
			if (bosInfo == null) {
				serviceCallback.setLoginState(rowid, ProtocolConstants.LoginStateString.INVALID_USERNAME_PASSWORD);
				return;
			}
			connect(bosInfo.bosServer, bosInfo.bosPort);
			// The BOS server's first frame is read and not inspected before the cookie is sent.
			readFlap(ins);
			ByteBlock signOn = protocolVersion();
			// Channel 1 sign-on: the protocol version, then the cookie in TLV 6.
			signOn.putBytes(new Tlv(6, new ByteBlock(bosInfo.authCookie)).getAllBytes());
			sendFlap(OscarConstants.NEW_CONNECTION_CHANNEL, signOn);
			// The cookie is cleaned up only after the sign-on frame carrying it has been sent.
			bosInfo.cleanUp();
			setUpServices();
			serviceCallback.setLoginState(rowid, ProtocolConstants.LoginStateString.RETRIEVING_ROSTER);
			// 13,04 asks for the whole list; the login thread then blocks until the 13,06 list
			// arrives and skips any other SNAC.
			sendSnac(OscarConstants.AIM_SSI_SNAC, 0x04, new ByteBlock());
			populateRoster(waitForSnac(OscarConstants.AIM_SSI_SNAC, OscarConstants.AIM_SSI_SNAC_LIST).snacData());
			// Set before the reader thread starts, because run's loop ends at once while
			// loginStatus is false.
			loginStatus = true;
			serviceCallback.setLoginState(rowid, ProtocolConstants.PresenceState.AVAILABLE_STR);
			// From here on run owns ins; the login thread only writes, and its sends below go
			// through the same locked sendPacket as every other thread.
			new Thread(this).start();
			// 13,07 goes out only after the list has been read.
			sendSnac(OscarConstants.AIM_SSI_SNAC, 0x07, new ByteBlock());
			ByteBlock ready = new ByteBlock();
			// Each family gets four words: its id, the version used in setUpServices, then 0x0110
			// and 0x08F1.
			for (short family : FAMILIES) {
				ready.putShort(family);
				ready.putShort(family == 1 || family == 0x13 ? 4 : 1);
				ready.putShort(0x0110);
				ready.putShort(0x08F1);
			}
			sendSnac(OscarConstants.AIM_GENERIC_SNAC, 0x02, ready);
			// The initial presence given to the constructor goes out through the IM service; it is
			// skipped when no service is bound.
			if (IMServiceConnection.getIMService() != null) {
				IMServiceConnection.getIMService().sendPresence(rowid, initialPresence, initialPresenceStatus);
			}
		} catch (Exception e) {
			// Any failure after the first connect closes the socket and reports the account
			// offline.
			e.printStackTrace();
			LogWriter.info(strRowId + "OscarSession-login() Login process interrupted. " + e);
			closeSocket();
			serviceCallback.setLoginState(rowid, ProtocolConstants.PresenceState.OFFLINE_STR);
		}
	}

	/**
	 * MD5 sign-on. Returns the BOS address and cookie, or null when the authorizer refused the
	 * name or password.
	 */
	private BosInfo authorize() throws Exception {
		// The authorizer's first frame is read and ignored before our version frame is sent.
		readFlap(ins);
		sendFlap(OscarConstants.NEW_CONNECTION_CHANNEL, protocolVersion());
		serviceCallback.setLoginState(rowid, ProtocolConstants.LoginStateString.AUTHENTICATING);
		ByteBlock data = new ByteBlock();
		// TLV 1 carries the normalised screen name.
		data.putBytes(new Tlv(1, username).getAllBytes());
		sendSnac(OscarConstants.AIM_SIGNON_SNAC, 0x06, data);
		// Any 17,xx reply is accepted here: 17,07 carries the key, and any other subtype is read
		// for its TLVs as the final reply.
		Snac reply = waitForSnac(OscarConstants.AIM_SIGNON_SNAC, -1);
		if (reply.subtype == 0x07) {
			ByteBlock keyData = reply.snacData();
			// The key is a 2-byte length followed by that many bytes: a length of 10 gives the
			// string at bytes 2-11.
			String key = keyData.getString(2, keyData.getShort(0) & 0xFFFF);
			data = new ByteBlock();
			data.putBytes(new Tlv(1, username).getAllBytes());
			// The hash covers the key, then the password, then the fixed string; getBytes uses the
			// platform charset.
			data.putBytes(new Tlv(0x25, new ByteBlock(md5((key + password + AIM_MD5_STRING).getBytes()))).getAllBytes());
			sendSnac(OscarConstants.AIM_SIGNON_SNAC, 0x02, data);
			reply = waitForSnac(OscarConstants.AIM_SIGNON_SNAC, 0x03);
		}
		Hashtable tlvs = Tlv.getTlvHashtable(reply.snacData());
		// Both the BOS address (TLV 5) and the cookie (TLV 6) are required; a reply that lacks
		// either gives null.
		if (!Tlv.containsTlv(tlvs, 6) || !Tlv.containsTlv(tlvs, 5)) {
			return null;
		}
		// TLV 5 is either "host" or "host:port": "h:1234" gives host "h" and port 1234, while a
		// value with no colon uses SERVER_PORT.
		String bos = new String(Tlv.getTlvValue(tlvs, 5));
		int colon = bos.indexOf(OscarConstants.COLON);
		if (colon == -1) {
			return new BosInfo(bos, OscarConstants.SERVER_PORT, Tlv.getTlvValue(tlvs, 6));
		}
		// A port that is not a number throws NumberFormatException, and login's catch turns that
		// into the offline state.
		return new BosInfo(bos.substring(0, colon), Integer.parseInt(bos.substring(colon + 1)), Tlv.getTlvValue(tlvs, 6));
	}

	/**
	 * Family versions (01,17 / 01,18), then rate classes: every class of 01,07 is acknowledged in
	 * 01,08. Each rate class takes 35 bytes after the 2-byte count.
	 */
	private void setUpServices() throws IOException {
		// Waits for the server-ready SNAC before announcing the family versions.
		waitForSnac(OscarConstants.AIM_GENERIC_SNAC, OscarConstants.AIM_GENERIC_SNAC_SERVER_READY);
		ByteBlock versions = new ByteBlock();
		for (short family : FAMILIES) {
			versions.putShort(family);
			versions.putShort(family == 1 || family == 0x13 ? 4 : 1);
		}
		sendSnac(OscarConstants.AIM_GENERIC_SNAC, OscarConstants.AIM_GENERIC_SNAC_CAPABILITIES, versions);
		waitForSnac(OscarConstants.AIM_GENERIC_SNAC, OscarConstants.AIM_GENERIC_SNAC_CAPABILITIES_ACK);
		sendSnac(OscarConstants.AIM_GENERIC_SNAC, OscarConstants.AIM_GENERIC_SNAC_RATE_INFO_REQUEST, new ByteBlock());
		ByteBlock rates = waitForSnac(OscarConstants.AIM_GENERIC_SNAC, OscarConstants.AIM_GENERIC_SNAC_RATE_INFO).snacData();
		ByteBlock ack = new ByteBlock();
		// The count is the first 2-byte word and class i's id is read at 2 + i*35; with 3 classes
		// the ids come from offsets 2, 37 and 72, and 01,08 echoes them in that order.
		for (int i = 0; i < rates.getShort(0); i++) {
			ack.putShort(rates.getShort(2 + i * 35));
		}
		sendSnac(OscarConstants.AIM_GENERIC_SNAC, 0x08, ack);
	}

	private String defaultGroup() {
		return service == ProtocolConstants.Services.ICQ ? ProtocolConstants.DefaultGroupsMessages.ICQ
				: ProtocolConstants.DefaultGroupsMessages.AIM;
	}

	/**
	 * SSI list (13,06): version byte, item count, then items of name, group id, item id, type and
	 * TLVs. Buddies become roster rows; deny items mark them blocked.
	 */
	private void populateRoster(ByteBlock argList) {
		// Byte 0 is the list version and the item count is the 2-byte word at 1, so items begin at
		// offset 3.
		int count = argList.getShort(1) & 0xFFFF;
		int off = 3;
		Hashtable<Short, String> groupNames = new Hashtable<Short, String>();
		ArrayList<ContactTransactionData> found = new ArrayList<ContactTransactionData>();
		for (int i = 0; i < count; i++) {
			// For an item named "bob" at off, the name is at off+2 to off+4; group id, item id,
			// type and TLV length follow at off+5, +7, +9 and +11; the TLVs start at off+13, and
			// the next item starts at off+13 plus the TLV length.
			int nameLength = argList.getShort(off) & 0xFFFF;
			String name = argList.getUTFString(off + 2, nameLength);
			off += 2 + nameLength;
			short groupId = argList.getShort(off);
			short itemId = argList.getShort(off + 2);
			short type = argList.getShort(off + 4);
			int tlvLength = argList.getShort(off + 6) & 0xFFFF;
			Hashtable tlvs = Tlv.getTlvHashtable(argList.getByteBlock(off + 8, tlvLength));
			off += 8 + tlvLength;
			// Tracks the largest id seen so that nextItemId never hands out an id already on the
			// server list.
			lastItemId = (short) Math.max(lastItemId, Math.max(groupId, itemId));
			// A group item with an empty name is not recorded.
			if (type == OscarConstants.BUDDYTYPE_GROUP && name.length() > 0) {
				groupNames.put(groupId, name);
				groups.put(name, groupId);
			} else if (type == OscarConstants.BUDDYTYPE_DENY) {
				denyList.put(normalize(name), itemId);
			} else if (type == OscarConstants.BUDDYTYPE_BUDDY) {
				ContactTransactionData buddy = new ContactTransactionData(name, null);
				buddy.setGroupID(groupId);
				buddy.setBuddyID(itemId);
				// TLV 0x131 holds the alias in UTF-8; a buddy without one uses its listed name as
				// its alias.
				byte[] alias = Tlv.getTlvValue(tlvs, 0x131);
				aliases.put(normalize(name), alias == null ? name : decode(alias, OscarConstants.UTF_8_Encoding));
				// TLV 0x66 on a buddy item means our authorization request is still open; such
				// rows get state 2 instead of 127.
				if (Tlv.containsTlv(tlvs, 0x66)) {
					pendingOutList.add(normalize(name));
				}
				found.add(buddy);
			}
		}
		// Rows are built in a second pass because a buddy item may come before its group item; a
		// group id with no named group falls back to the service's default group.
		ArrayList<ContentValues> contentValueList = new ArrayList<ContentValues>();
		for (ContactTransactionData buddy : found) {
			String name = normalize(buddy.buddyName);
			String group = groupNames.get(buddy.groupID);
			buddy.setGroupName(group == null ? defaultGroup() : group);
			buddies.put(name, buddy);
			ContentValues values = new ContentValues();
			values.put("userservice", Byte.valueOf(service));
			values.put("userid", userId);
			values.put("contactjid", buddy.buddyName);
			values.put("contactservice", Byte.valueOf(service));
			values.put("contactalias", aliases.get(name));
			values.put("state", Integer.valueOf(pendingOutList.contains(name) ? 2 : 127));
			values.put("groupname", buddy.groupName);
			// 127 is the same presence code that updatePresence writes for an offline buddy, so
			// every buddy starts offline until an oncoming SNAC arrives.
			values.put("presencecode", Byte.valueOf((byte) 127));
			values.put("statusmsg", "");
			// blocked is 1 for names on the deny list and 2 for all others.
			values.put("blocked", Byte.valueOf((byte) (denyList.containsKey(name) ? 1 : 2)));
			values.put("chatstate", Byte.valueOf((byte) 127));
			values.put("conferencestate", Byte.valueOf((byte) 0));
			values.put("md5image", "");
			values.put("typingstatus", Byte.valueOf((byte) 0));
			contentValueList.add(values);
		}
		// The provider returns row ids keyed by jid; rosterMap stores them under the normalised
		// name so that incoming SNACs can find their row.
		HashMap<String, Integer> rowIds = serviceCallback.addRoster(contentValueList);
		for (String jid : rowIds.keySet()) {
			rosterMap.put(normalize(jid), rowIds.get(jid));
		}
	}

	/**
	 * Reads the BOS connection until logout or a network failure.
	 */
	public void run() {
		try {
			// loginStatus is checked once per frame, so logout ends the loop at the next frame or
			// when closing the socket breaks the read.
			while (loginStatus) {
				FlapPacket fp = readFlap(ins);
				if (fp.flapHeader.getChannel() == OscarConstants.CLOSE_CONNECTION_CHANNEL) {
					// A close frame with TLV 9 is reported through userLogout with the
					// LOGGED_IN_FROM_ANOTHER_SERVICE text, and any other close frame as a network
					// failure; both end the reader.
					Hashtable tlvs = Tlv.getTlvHashtable(fp.flapData.getFlapDataByteBlock());
					if (Tlv.containsTlv(tlvs, 9)) {
						serviceCallback.userLogout(rowid, userId, userId + " " + ProtocolConstants.LoginStateString.LOGGED_IN_FROM_ANOTHER_SERVICE);
					} else {
						logout(ProtocolConstants.LoginStateString.NETWORK_FAILURE);
					}
					return;
				}
				if (fp.flapHeader.getChannel() == OscarConstants.SNAC_DATA_CHANNEL) {
					try {
						// An error while handling one SNAC is printed, and the loop goes on with
						// the next frame.
						handleSnac(fp);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			// Once logout has cleared loginStatus, the read error caused by closing the socket is
			// expected and is not reported a second time.
			if (loginStatus) {
				LogWriter.info(strRowId + "OscarSession-run() Logout-Network Failure");
				logout(ProtocolConstants.LoginStateString.NETWORK_FAILURE);
			}
		}
	}

	private void handleSnac(FlapPacket argFp) throws Exception {
		Snac s = argFp.flapData.getSnac();
		ByteBlock data = s.snacData();
		Log.d("OscarSession-handleSnac()", "family " + s.familyID + " subtype " + s.subtype);
		// Only the redirect, buddy oncoming and offline, incoming message, typing and the two
		// authorization SNACs are acted on; any other SNAC is logged and ignored.
		if (s.familyID == OscarConstants.AIM_GENERIC_SNAC && s.subtype == OscarConstants.AIM_GENERIC_SNAC_REDIRECT) {
			handleRedirect(argFp, data);
		} else if (s.familyID == OscarConstants.AIM_BUDDYLIST_SNAC) {
			if (s.subtype == OscarConstants.AIM_BUDDYLIST_SNAC_ONCOMING_BUDDY || s.subtype == OscarConstants.AIM_BUDDYLIST_SNAC_OFFLINE_BUDDY) {
				updatePresence(data, s.subtype == OscarConstants.AIM_BUDDYLIST_SNAC_ONCOMING_BUDDY);
			}
		} else if (s.familyID == OscarConstants.AIM_MESSAGING_SNAC) {
			if (s.subtype == OscarConstants.AIM_MESSAGING_SNAC_INCOMING) {
				receiveIcbm(data);
			} else if (s.subtype == OscarConstants.AIM_MESSAGING_SNAC_MINI_TYPING_NOTIFICATION) {
				receiveTypingNotification(data);
			}
		} else if (s.familyID == OscarConstants.AIM_SSI_SNAC) {
			if (s.subtype == OscarConstants.AIM_SSI_SNAC_AUTH_REQUEST_13_19) {
				authorizationRequestReceived(data);
			} else if (s.subtype == OscarConstants.AIM_SSI_SNAC_AUTH_REPLY_13_1B) {
				authorizationReplyReceived(data);
			}
		}
	}

	/**
	 * Redirect (01,05): service 0x0D (chat navigation) goes to the conference login handler,
	 * service 0x0E to the room named by the echoed room cookie (TLV 1).
	 */
	private void handleRedirect(FlapPacket argFp, ByteBlock argData) throws Exception {
		Hashtable tlvs = Tlv.getTlvHashtable(argData);
		// TLV 0x0D carries the family number of the redirected service in its first word.
		byte[] family = Tlv.getTlvValue(tlvs, 0x0D);
		if (family == null) {
			return;
		}
		if (ByteBlock.getShort(family, 0) == OscarConstants.AIM_CHAT_NAV) {
			// A connection already made, or being made, takes no second one.
			if (!conferenceMgr.isConnected()) {
				confLoginHandler.notify(argFp, this);
			}
		} else if (ByteBlock.getShort(family, 0) == 0x0E && Tlv.containsTlv(tlvs, 1)) {
			// A room redirect is matched to its room by the room name inside the echoed cookie; a
			// redirect for an unknown room is dropped.
			OscarConferenceChatMgr chatMgr = conferenceMgr.getConferenceChatMgrByRoomName(roomName(Tlv.getTlvValue(tlvs, 1)));
			if (chatMgr != null) {
				chatMgr.getConfIPAndCookie(argData);
			}
		}
	}

	/**
	 * A room cookie block is exchange (2), cookie length (1), cookie, instance (2); the cookie is
	 * the room name.
	 */
	private static String roomName(byte[] argCookieBlock) {
		// Byte 2 is the cookie length: a block 00 04 05 followed by "rooms" and the instance gives
		// "rooms". The bytes are decoded with the platform charset.
		return new String(argCookieBlock, 3, argCookieBlock[2] & 0xFF);
	}

	/**
	 * Returns the offset just past a user info block (name length, name, warning level, TLV count,
	 * TLVs) starting at argOff.
	 */
	private static int skipUserInfo(ByteBlock argData, int argOff) {
		// A 1-byte name length, the name, a 2-byte warning level, then the 2-byte TLV count at
		// argOff+3+nameLength. For example, a 3-byte name at 0 with two TLVs of 2 and 4 value
		// bytes ends at 8 + 6 + 8 = 22.
		int nameLength = argData.getByte(argOff) & 0xFF;
		int count = argData.getShort(argOff + 3 + nameLength) & 0xFFFF;
		int off = argOff + 5 + nameLength;
		for (int i = 0; i < count; i++) {
			// Each TLV takes 2 bytes of type, 2 bytes of length, then its value.
			off += 4 + (argData.getShort(off + 2) & 0xFFFF);
		}
		return off;
	}

	private static String screenName(ByteBlock argData, int argOff) {
		// A 1-byte length followed by the name.
		return argData.getString(argOff + 1, argData.getByte(argOff) & 0xFF);
	}

	private static void putScreenName(ByteBlock argData, String argName) {
		byte[] name = argName.getBytes();
		argData.putByte((byte) name.length);
		argData.putBytes(name);
	}

	private String contactJid(String argName) {
		// Returns the name as the server list spells it when the buddy is listed, and otherwise
		// the name passed in.
		ContactTransactionData buddy = buddies.get(argName);
		return buddy == null ? argName : buddy.buddyName;
	}

	/**
	 * Oncoming (03,0B) and offline (03,0C) buddy. Status TLV 6 gives away or busy; TLV 0x1D holds
	 * the status message.
	 */
	private void updatePresence(ByteBlock argData, boolean argOnline) {
		// Presence for a name not in rosterMap is dropped.
		Integer rowId = rosterMap.get(normalize(screenName(argData, 0)));
		if (rowId == null) {
			return;
		}
		ContentValues values = new ContentValues();
		if (!argOnline) {
			values.put("presencecode", Byte.valueOf((byte) 127));
			values.put("statusmsg", "");
		} else {
			// The TLVs start after the 1-byte length, the name and two 2-byte words, and end where
			// skipUserInfo says the block ends.
			int start = 5 + (argData.getByte(0) & 0xFF);
			Hashtable tlvs = Tlv.getTlvHashtable(argData.getByteBlock(start, skipUserInfo(argData, 0) - start));
			// The status word is the low 16 bits of the first 4 bytes of TLV 6; a buddy with no
			// TLV 6 counts as available.
			int status = Tlv.containsTlv(tlvs, 6) ? ByteBlock.getInt(Tlv.getTlvValue(tlvs, 6), 0) & 0xFFFF : 0;
			byte code = ProtocolConstants.PresenceState.AVAILABLE;
			// Busy is tested first, so a status with both the occupied and the away bits shows as
			// busy.
			if ((status & (STATUS_OCCUPIED | 0x0002)) != 0) {
				code = ProtocolConstants.PresenceState.BUSY;
			} else if ((status & (STATUS_AWAY | 0x0004)) != 0) {
				code = ProtocolConstants.PresenceState.AWAY;
			}
			String statusMsg = "";
			byte[] note = Tlv.getTlvValue(tlvs, 0x1D);
			// The note's text length is the word at byte 4 and the text starts at byte 6, the same
			// layout that sendPresence writes.
			if (note != null && note.length >= 6) {
				statusMsg = decode(ByteBlock.getBytes(note, 6, ByteBlock.getShort(note, 4) & 0xFFFF), OscarConstants.UTF_8_Encoding);
			}
			values.put("presencecode", Byte.valueOf(code));
			values.put("statusmsg", statusMsg);
		}
		serviceCallback.updateRoster(rowId, values);
	}

	/**
	 * Incoming ICBM (04,07): cookie, channel, sender info, TLVs. Channel 1 is a message (TLV 2 with
	 * its text in TLV 0x0101: charset, subset, bytes); channel 2 with the chat capability is a
	 * conference invitation (type 0) or its refusal (type 1).
	 */
	private void receiveIcbm(ByteBlock argData) {
		// Cookie in bytes 0-7, channel word at 8, sender info from 10; the TLVs follow the sender
		// info.
		ByteBlock cookie = argData.getByteBlock(0, 8);
		short channel = argData.getShort(8);
		String name = normalize(screenName(argData, 10));
		Hashtable tlvs = Tlv.getTlvHashtable(argData.getByteBlock(skipUserInfo(argData, 10)));
		if (channel == 1 && Tlv.containsTlv(tlvs, 2)) {
			// TLV 2 holds inner TLVs; TLV 0x0101 is the text, with the charset at 0, the subset at
			// 2 and the text from byte 4.
			byte[] message = Tlv.getTlvValue(Tlv.getTlvHashtable(new ByteBlock(Tlv.getTlvValue(tlvs, 2))), 0x0101);
			short charset = ByteBlock.getShort(message, 0);
			// Charset 2 decodes as UTF-16BE and 3 as ISO-8859-1; any other value decodes as UTF-8.
			String text = decode(ByteBlock.getBytes(message, 4), charset == 2 ? "UTF-16BE"
					: (charset == 3 ? OscarConstants.ISO8859_1_Encoding : OscarConstants.UTF_8_Encoding));
			// HTML markup is removed so the stored message is plain text.
			if (htmlTagRemover.isHTML(text)) {
				text = htmlTagRemover.htmlStrip(text);
			}
			messageReceived(name, text);
		} else if (channel == 2 && Tlv.containsTlv(tlvs, 5)) {
			byte[] rendezvous = Tlv.getTlvValue(tlvs, 5);
			// The rendezvous data is a 2-byte type, an 8-byte ICBM cookie, a 16-byte capability
			// and then TLVs from byte 26; any capability other than chat is ignored.
			if (!ByteBlock.isEquals(rendezvous, 10, OscarConstants.SNAC_02_04_CHAT, 0, 16)) {
				return;
			}
			if (ByteBlock.getShort(rendezvous, 0) == 0) {
				Hashtable inner = Tlv.getTlvHashtable(new ByteBlock(ByteBlock.getBytes(rendezvous, 26)));
				byte[] confCookie = Tlv.getTlvValue(inner, 0x2711);
				if (confCookie != null) {
					// The invitation keeps the ICBM cookie, which is used later to refuse, and the
					// room cookie, which is used to join.
					conferenceInvitationReceived(name, new OscarConfInfo(cookie, confCookie));
				}
			} else {
				// Any nonzero type is treated as a refusal of one of our invitations and matched
				// to it by the ICBM cookie.
				conferenceDeclineReceived(name, cookie);
			}
		}
	}

	private void messageReceived(String argName, String argText) {
		// A message from a name not in rosterMap is logged and dropped.
		Integer rowId = rosterMap.get(argName);
		if (rowId == null) {
			Log.d("OscarSession-messageReceived()", "message from " + argName + " who is not in the roster");
			return;
		}
		// Text that starts with "<mundu" goes to the location parser and is never stored as chat.
		if (argText.startsWith("<mundu")) {
			processLocationMessage(argText, rowId, contactJid(argName));
			return;
		}
		ContentValues values = new ContentValues();
		values.put("contactjid", contactJid(argName));
		values.put("isbyuser", Boolean.valueOf(false));
		values.put("messagebody", argText);
		// time is the local clock when the message arrives.
		values.put("time", Long.valueOf(System.currentTimeMillis()));
		values.put("userid", userId);
		values.put("userservice", Byte.valueOf(service));
		serviceCallback.messageReceived(rowId, values, rowid);
	}

	private void processLocationMessage(String argMessage, int argRowId, String argContact) {
		// A RESULT stores the buddy's coordinates on the roster row; a GET hands the request to
		// the IM service, and is skipped when none is bound.
		locationParser.parse(argMessage);
		if (MunduLocationParser.RESULT.equals(locationParser.getType())) {
			ContentValues values = new ContentValues();
			values.put("buddylatitude", Integer.valueOf(locationParser.getLatitude()));
			values.put("buddylongitude", Integer.valueOf(locationParser.getLongitude()));
			serviceCallback.updateRoster(argRowId, values);
		} else if (MunduLocationParser.GET.equals(locationParser.getType()) && IMServiceConnection.getIMService() != null) {
			IMServiceConnection.getIMService().processLocationRequestReceived(rowid, argRowId, argContact, service);
		}
	}

	/**
	 * Typing notice (04,14): cookie, channel, name, then 0 finished, 1 typed or 2 begun.
	 */
	private void receiveTypingNotification(ByteBlock argData) {
		String name = normalize(screenName(argData, 10));
		Integer rowId = rosterMap.get(name);
		if (rowId != null) {
			ContentValues values = new ContentValues();
			// The type word follows the name: with a 3-byte name at 10 it is read at 14. Only 0
			// counts as not typing; 1 and 2 both count as typing.
			short type = argData.getShort(11 + (argData.getByte(10) & 0xFF));
			values.put("typingstatus", Byte.valueOf(type == 0 ? ProtocolConstants.CONTACT_NOT_TYPING : ProtocolConstants.CONTACT_TYPING));
			serviceCallback.updateRoster(rowId, values);
		}
	}

	/**
	 * Authorization request (13,19): name, message. A contact already listed is authorized at
	 * once; anyone else is handed to the service as a received add request.
	 */
	private void authorizationRequestReceived(ByteBlock argData) throws IOException {
		// The raw name is kept for the reply and the row, and the normalised name is used for
		// lookups.
		String jid = screenName(argData, 0);
		String name = normalize(jid);
		// A name already in rosterMap is granted without asking the user.
		if (rosterMap.containsKey(name)) {
			sendAuthorizationReply(jid, true);
			return;
		}
		// With no IM service bound, the request is dropped and no reply is sent.
		if (IMServiceConnection.getIMService() == null) {
			return;
		}
		RosterValue rosterValue = new RosterValue();
		rosterValue.accountrowid = rowid;
		rosterValue.userid = userId;
		rosterValue.userservice = service;
		rosterValue.contactjid = jid;
		rosterValue.contactservice = service;
		rosterValue.contactalias = jid;
		rosterValue.contactGroup = defaultGroup();
		rosterValue.subscription = 0;
		IMServiceConnection.getIMService().contactActivity(rosterValue, ProtocolConstants.CONTACT_ADD_RECIVED);
		// rosterRowId is read after contactActivity returns, so rosterMap gets whatever row id
		// that call leaves in rosterValue.
		rosterMap.put(name, rosterValue.rosterRowId);
	}

	/**
	 * Authorization reply (13,1B): name, 1 granted or 0 refused, message. A refusal removes the
	 * buddy from the list and the roster.
	 */
	private void authorizationReplyReceived(ByteBlock argData) {
		String name = normalize(screenName(argData, 0));
		// The flag byte follows the name, at 1 + the name length.
		boolean granted = argData.getByte(1 + (argData.getByte(0) & 0xFF)) == 1;
		Integer rowId = rosterMap.get(name);
		// The request is closed in either case, so later entries built by buddyEntry no longer
		// carry TLV 0x66.
		pendingOutList.remove(name);
		if (rowId == null) {
			return;
		}
		if (granted) {
			ContentValues values = new ContentValues();
			values.put("state", Integer.valueOf(127));
			serviceCallback.updateRoster(rowId, values);
		} else {
			// The server item is deleted first; the service is then told, using the row id read
			// before deleteContact removed the mapping.
			deleteContact(null, name, service);
			serviceCallback.contactDeclinedAddRequest(rowId);
		}
	}

	private void sendAuthorizationReply(String argJid, boolean argGranted) throws IOException {
		ByteBlock data = new ByteBlock();
		putScreenName(data, argJid);
		// Two zero words follow; authorizationReplyReceived reads its flag from the same position
		// after the name.
		data.putByte((byte) (argGranted ? 1 : 0));
		data.putShort(0);
		data.putShort(0);
		sendSnac(OscarConstants.AIM_SSI_SNAC, 0x1A, data);
	}

	private short nextItemId() {
		// Pre-increment: after a list whose largest id is 40, the next item gets 41.
		return ++lastItemId;
	}

	private void sendSsi(int argSubtype, SsiEntry argEntry) throws IOException {
		sendSnac(OscarConstants.AIM_SSI_SNAC, argSubtype, new ByteBlock(argEntry.getAllBytes()));
	}

	private SsiEntry buddyEntry(ContactTransactionData argBuddy) {
		String name = normalize(argBuddy.buddyName);
		// Built from the current aliases and pendingOutList, so those must already hold the values
		// the server item should carry.
		SsiEntry entry = new SsiEntry(argBuddy.buddyName, argBuddy.groupID, argBuddy.buddyID, OscarConstants.BUDDYTYPE_BUDDY, null);
		entry.putTlv(new Tlv(0x131, new ByteBlock(getMessageBytes(aliases.get(name), OscarConstants.UTF_8_Encoding))));
		if (pendingOutList.contains(name)) {
			// An empty TLV 0x66 marks the item as waiting for authorization.
			entry.putTlv(new Tlv(0x66, new ByteBlock()));
		}
		return entry;
	}

	/**
	 * The group's id, adding the group item first when the list has no such group.
	 */
	private short groupId(String argGroup) throws IOException {
		Short id = groups.get(argGroup);
		if (id == null) {
			id = nextItemId();
			// The id is recorded before the add is sent; group items use item id 0.
			groups.put(argGroup, id);
			sendSsi(OscarConstants.AIM_SSI_ADD_BUDDY_13_08, new SsiEntry(argGroup, id, (short) 0, OscarConstants.BUDDYTYPE_GROUP, null));
		}
		return id;
	}

	/**
	 * Adds a buddy item inside one SSI edit (13,11 ... 13,12); with argAskAuthorization the item
	 * is marked awaiting authorization (TLV 0x66) and a request (13,18) follows.
	 */
	private void addBuddy(String argJid, String argGroup, String argAlias, boolean argAskAuthorization) throws IOException {
		String name = normalize(argJid);
		// A name that is already listed is left unchanged, alias and group included.
		if (buddies.containsKey(name)) {
			return;
		}
		String group = (argGroup == null || argGroup.length() == 0) ? defaultGroup() : argGroup;
		ContactTransactionData buddy = new ContactTransactionData(argJid, group);
		// An empty alias falls back to the jid as given.
		aliases.put(name, (argAlias == null || argAlias.length() == 0) ? argJid : argAlias);
		if (argAskAuthorization) {
			pendingOutList.add(name);
		}
		// The shared edit-start frame is cloned because sendPacket writes sequence numbers into
		// the array it sends.
		sendPacket(OscarConstants.editStartPacket1311.clone());
		// Must be read before groupId runs, because groupId adds a missing group to groups.
		buddy.setContainsNewGroup(!groups.containsKey(group));
		// groupId may send the group item inside this same edit, ahead of the buddy item that
		// refers to it.
		buddy.setGroupID(groupId(group));
		buddy.setBuddyID(nextItemId());
		sendSsi(OscarConstants.AIM_SSI_ADD_BUDDY_13_08, buddyEntry(buddy));
		sendPacket(OscarConstants.editStopPacket1312.clone());
		// The buddy is stored in buddies only after every frame of the edit has been sent without
		// an IOException.
		buddies.put(name, buddy);
		if (argAskAuthorization) {
			ByteBlock data = new ByteBlock();
			putScreenName(data, argJid);
			// The request text is the fixed AUTHORIZATION_REQUEST string in UTF-8 with a 2-byte
			// length, followed by a zero word.
			byte[] reason = getMessageBytes(OscarConstants.AUTHORIZATION_REQUEST, OscarConstants.UTF_8_Encoding);
			data.putShort(reason.length);
			data.putBytes(reason);
			data.putShort(0);
			sendSnac(OscarConstants.AIM_SSI_SNAC, 0x18, data);
		}
	}

	public void addContact(RosterValue argRosterValue) {
		try {
			// Mapped before anything is sent, so the authorization reply and the presence for this
			// contact find its row.
			rosterMap.put(normalize(argRosterValue.contactjid), argRosterValue.rosterRowId);
			addBuddy(argRosterValue.contactjid, argRosterValue.contactGroup, argRosterValue.contactalias, true);
		} catch (IOException e) {
			e.printStackTrace();
			LogWriter.info("OscarSession-addContact() " + e);
		}
	}

	/**
	 * Grants the request and lists the requester in our own list as well.
	 */
	public void acceptAdd(RosterValue argRosterValue) {
		try {
			String name = normalize(argRosterValue.contactjid);
			// Locking the synchronized map makes the test and the put a single step; a row id of 0
			// is not stored.
			synchronized (rosterMap) {
				if (!rosterMap.containsKey(name) && argRosterValue.rosterRowId != 0) {
					rosterMap.put(name, argRosterValue.rosterRowId);
				}
			}
			// The grant is sent before the buddy is listed; addBuddy does nothing if the name is
			// already a buddy.
			sendAuthorizationReply(argRosterValue.contactjid, true);
			addBuddy(argRosterValue.contactjid, argRosterValue.contactGroup, argRosterValue.contactalias, false);
		} catch (IOException e) {
			e.printStackTrace();
			LogWriter.info("OscarSession-acceptAdd() " + e);
		}
	}

	public void denyAdd(String argContact, String argReason, int argNetwork) {
		try {
			// The mapping is removed before the refusal is sent.
			rosterMap.remove(normalize(argContact));
			sendAuthorizationReply(argContact, false);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void deleteContact(String argGroup, String argContact, int argNetwork) {
		String name = normalize(argContact);
		// The row mapping is dropped even for a name that is not on the server list.
		rosterMap.remove(name);
		ContactTransactionData buddy = buddies.remove(name);
		if (buddy == null) {
			return;
		}
		try {
			// buddyEntry still reads the alias and the pending state here, so those are removed
			// only after the delete has been sent.
			sendPacket(OscarConstants.editStartPacket1311.clone());
			sendSsi(OscarConstants.AIM_SSI_DELETE_BUDDY_13_0A, buddyEntry(buddy));
			sendPacket(OscarConstants.editStopPacket1312.clone());
		} catch (IOException e) {
			e.printStackTrace();
			LogWriter.info("OscarSession-deleteContact() " + e);
		}
		pendingOutList.remove(name);
		aliases.remove(name);
	}

	/**
	 * Blocking adds a deny item; the buddy item stays, as the roster row does.
	 */
	public void blockContact(RosterValue argRosterValue) {
		String name = normalize(argRosterValue.contactjid);
		if (denyList.containsKey(name)) {
			return;
		}
		try {
			// Deny items use group 0 and a new item id, and they are sent without an edit
			// start/stop pair.
			short itemId = nextItemId();
			denyList.put(name, itemId);
			sendSsi(OscarConstants.AIM_SSI_ADD_BUDDY_13_08, new SsiEntry(argRosterValue.contactjid, (short) 0, itemId, OscarConstants.BUDDYTYPE_DENY, null));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes the deny item. The presence the server then sends comes while the provider still
	 * holds the row as blocked (roster rows are written in batches), so the service drops it; the
	 * contact's next status change shows.
	 */
	public void unBlockContact(String argGroup, String argContact, int argNetwork) {
		// The stored item id lets the delete name the exact deny item; a name that is not on the
		// deny list does nothing.
		Short itemId = denyList.remove(normalize(argContact));
		if (itemId == null) {
			return;
		}
		try {
			sendSsi(OscarConstants.AIM_SSI_DELETE_BUDDY_13_0A, new SsiEntry(argContact, (short) 0, itemId, OscarConstants.BUDDYTYPE_DENY, null));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A new alias modifies the item (13,09); a new group moves it: the item is deleted and added
	 * again under the group. Empty fields keep their values.
	 */
	public void editContact(RosterValue argRosterValue) {
		String name = normalize(argRosterValue.contactjid);
		ContactTransactionData buddy = buddies.get(name);
		if (buddy == null) {
			return;
		}
		// An empty alias or group keeps the current value; when neither changes, nothing is sent.
		String alias = (argRosterValue.contactalias == null || argRosterValue.contactalias.length() == 0) ? aliases.get(name) : argRosterValue.contactalias;
		String group = (argRosterValue.contactGroup == null || argRosterValue.contactGroup.length() == 0) ? buddy.groupName : argRosterValue.contactGroup;
		if (group.equals(buddy.groupName) && alias.equals(aliases.get(name))) {
			return;
		}
		try {
			sendPacket(OscarConstants.editStartPacket1311.clone());
			// In the same group only the alias changes, and the item is modified in place.
			if (group.equals(buddy.groupName)) {
				aliases.put(name, alias);
				sendSsi(OscarConstants.AIM_SSI_MODIFY_BUDDY_13_09, buddyEntry(buddy));
			} else {
				// The delete entry is built before the alias and group change, so it names the
				// item as the server holds it; the add then gets a new item id under the new
				// group.
				sendSsi(OscarConstants.AIM_SSI_DELETE_BUDDY_13_0A, buddyEntry(buddy));
				aliases.put(name, alias);
				buddy.setGroupName(group);
				buddy.setGroupID(groupId(group));
				buddy.setBuddyID(nextItemId());
				sendSsi(OscarConstants.AIM_SSI_ADD_BUDDY_13_08, buddyEntry(buddy));
			}
			sendPacket(OscarConstants.editStopPacket1312.clone());
		} catch (IOException e) {
			e.printStackTrace();
			LogWriter.info("OscarSession-editContact() " + e);
		}
	}

	/**
	 * Sends a channel 1 ICBM (04,06) with the text in UTF-16.
	 */
	private void sendIcbm(String argContact, String argText) throws IOException {
		ByteBlock text = new ByteBlock();
		// Charset 2 and subset 0, which receiveIcbm decodes as UTF-16BE.
		text.putShort(2);
		text.putShort(0);
		text.putBytes(getMessageBytes(argText, OscarConstants.UTF_16_Encoding));
		ByteBlock fragments = new ByteBlock();
		// TLV 0x0501, holding the single byte 1, goes before the text TLV.
		fragments.putBytes(new Tlv(0x0501, new ByteBlock(new byte[] {1})).getAllBytes());
		fragments.putBytes(new Tlv(0x0101, text).getAllBytes());
		ByteBlock data = new ByteBlock();
		// A random 8-byte cookie, then channel 1, the name, and TLV 2 holding both fragments.
		data.putLong(random.nextLong());
		data.putShort(1);
		putScreenName(data, argContact);
		data.putBytes(new Tlv(2, fragments).getAllBytes());
		sendSnac(OscarConstants.AIM_MESSAGING_SNAC, OscarConstants.AIM_MESSAGING_SNAC_OUTGOING, data);
	}

	public void sendMessage(RosterValue argRosterValue, String argMessage) {
		try {
			sendIcbm(argRosterValue.contactjid, argMessage);
		} catch (IOException e) {
			e.printStackTrace();
			LogWriter.info("OscarSession-sendMessage() " + e);
		}
	}

	public void closeMessage(String argUserid) {
	}

	public void sendTypingNotification(RosterValue argRosterValue, int argContactState) {
		ByteBlock data = new ByteBlock();
		// A zero cookie and channel 1, then state 2 for typing and 0 otherwise; these are the
		// values receiveTypingNotification reads.
		data.putLong(0);
		data.putShort(1);
		putScreenName(data, argRosterValue.contactjid);
		data.putShort(argContactState == ProtocolConstants.CONTACT_TYPING ? 2 : 0);
		try {
			sendSnac(OscarConstants.AIM_MESSAGING_SNAC, OscarConstants.AIM_MESSAGING_SNAC_MINI_TYPING_NOTIFICATION, data);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Set status (01,1E): TLV 6 holds the status word (away, occupied or invisible), TLV 0x1D the
	 * status message as type 2, flags 4, length, then the text with its 2-byte length.
	 */
	public void sendPresence(int argState, String argStatusMessage) {
		int status = 0;
		// Any state not listed here, including available, sends status 0.
		switch (argState) {
			case ProtocolConstants.PresenceState.BUSY:
				status = STATUS_OCCUPIED;
				break;
			case ProtocolConstants.PresenceState.AWAY:
				status = STATUS_AWAY;
				break;
			case ProtocolConstants.PresenceState.INVISIBLE:
				status = STATUS_INVISIBLE;
				break;
		}
		byte[] text = getMessageBytes(argStatusMessage == null ? "" : argStatusMessage, OscarConstants.UTF_8_Encoding);
		// For "hi" the note is 00 02 04 06 00 02 'h' 'i' 00 00; the length byte counts the 2-byte
		// text length, the text and the 2-byte trailer.
		ByteBlock note = new ByteBlock();
		note.putShort(2);
		note.putByte((byte) 4);
		note.putByte((byte) (text.length + 4));
		note.putShort(text.length);
		note.putBytes(text);
		note.putShort(0);
		ByteBlock data = new ByteBlock();
		data.putBytes(new Tlv(6, status).getAllBytes());
		data.putBytes(new Tlv(0x1D, note).getAllBytes());
		try {
			sendSnac(OscarConstants.AIM_GENERIC_SNAC, 0x1E, data);
		} catch (IOException e) {
			e.printStackTrace();
			LogWriter.info("OscarSession-sendPresence() " + e);
		}
	}

	public void sendLocation(String argContact, byte argBuddyService) {
		// Nothing is sent until a location is known.
		if (MunduLocationLocator.location != null) {
			try {
				sendIcbm(argContact, MunduLocationLocator.getLocationMessage());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Leaves every room, closes the connections, and reports argLoginState.
	 */
	public void logout(String argLoginState) {
		// The earlier value decides whether the close frame is sent; clearing the flag first stops
		// run from reporting the socket's close as a second failure.
		boolean wasLoggedIn = loginStatus;
		loginStatus = false;
		// Each room's thread is stopped and the navigation connection is closed before the BOS
		// socket.
		for (OscarConferenceChatMgr chatMgr : conferenceMgr.chatMgrs.values()) {
			chatMgr.stopThread();
		}
		conferenceMgr.close();
		if (wasLoggedIn) {
			try {
				// A failure to send the close frame is ignored.
				sendFlap(OscarConstants.CLOSE_CONNECTION_CHANNEL, new ByteBlock());
			} catch (IOException e) {
			}
		}
		closeSocket();
		// The state is reported even when the session never finished logging in.
		serviceCallback.setLoginState(rowid, argLoginState);
	}

	public String getProfileImage() {
		return null;
	}

	private static String quote(String argValue) {
		// Wraps the value as an SQL string literal and doubles its quotes: o'neil becomes
		// 'o''neil', and null becomes the text 'null'.
		return "'" + String.valueOf(argValue).replace("'", "''") + "'";
	}

	/**
	 * A message row with no contact or userid, used for the joined, left and refused notices.
	 */
	private void postConferenceNotice(String argConferenceId, String argText) {
		ContentValues values = new ContentValues();
		values.put("userservice", Byte.valueOf(service));
		values.put("messagebody", argText);
		values.put("time", Long.valueOf(System.currentTimeMillis()));
		values.put("conferenceid", argConferenceId);
		serviceCallback.conferenceMessageReceived(values, rowid);
	}

	/**
	 * With no contact, only the conference id and the account columns are set; that row stands for
	 * the user.
	 */
	private ContentValues conferenceRow(String argConferenceId, String argContact, byte argState) {
		ContentValues values = new ContentValues();
		values.put("conferenceid", argConferenceId);
		values.put("userid", userId);
		values.put("userservice", Byte.valueOf(service));
		if (argContact != null) {
			values.put("contactjid", argContact);
			values.put("state", Byte.valueOf(argState));
		}
		return values;
	}

	/**
	 * Creates a room named by the new conference id; the contacts are invited once the room is
	 * joined.
	 */
	public String sendConferenceInvitation(String[] argParticipants) {
		// The id is also the room name: "conf", then "bob", then 12345 gives "confbob12345".
		String conferenceId = "conf" + username + Math.abs(random.nextInt());
		ArrayList<String> contacts = new ArrayList<String>();
		ArrayList<ContentValues> rows = new ArrayList<ContentValues>();
		// One row for the user, then one row per invited contact in INVITER state; they are stored
		// only after the room request has started.
		rows.add(conferenceRow(conferenceId, null, (byte) 0));
		for (String contact : argParticipants) {
			contacts.add(normalize(contact));
			rows.add(conferenceRow(conferenceId, normalize(contact), ProtocolConstants.ActiveConferenceState.INVITER));
		}
		// An empty cookie queues the room for creation; the chat manager keeps the contacts to
		// invite once the room is joined.
		conferenceMgr.addConference(conferenceId, new OscarConferenceChatMgr(this, conferenceId, contacts, true), new ByteBlock());
		userConfInitiatedAndJoinedRoom = true;
		try {
			confLoginHandler.notify(null, this);
		} catch (Exception e) {
			e.printStackTrace();
			LogWriter.info("OscarSession-sendConferenceInvitation() " + e);
			// On failure null is returned and no rows are stored, while the room stays queued in
			// conferenceMgr.
			return null;
		}
		serviceCallback.addActiveConference(rows, rowid);
		return conferenceId;
	}

	public void sendAdditionalInvitation(String argConferenceId, String[] argParticipants) {
		// A conference this session does not hold is ignored.
		OscarConferenceChatMgr chatMgr = conferenceMgr.chatMgrs.get(argConferenceId);
		if (chatMgr == null) {
			return;
		}
		ArrayList<String> contacts = new ArrayList<String>();
		ArrayList<ContentValues> rows = new ArrayList<ContentValues>();
		for (String contact : argParticipants) {
			contacts.add(normalize(contact));
			rows.add(conferenceRow(argConferenceId, normalize(contact), ProtocolConstants.ActiveConferenceState.INVITER));
		}
		try {
			// The rows are stored even when the invite fails to send.
			chatMgr.inviteMoreBuddies(contacts);
		} catch (IOException e) {
			e.printStackTrace();
		}
		serviceCallback.addActiveConference(rows, rowid);
	}

	public void sendConferenceMessage(String argConferenceId, String argMessage) {
		OscarConferenceChatMgr chatMgr = conferenceMgr.chatMgrs.get(argConferenceId);
		if (chatMgr != null) {
			try {
				// Plain text: not bold, italic or underlined, in colour 000000.
				chatMgr.sendConfMsg(argMessage, false, false, false, "000000");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Leaving closes the room connection; the server tells the others.
	 */
	public void sendConferenceLogoff(String argConferenceId) {
		// Removes any unanswered invitation with that id as well as any room already joined.
		invitations.remove(argConferenceId);
		OscarConferenceChatMgr chatMgr = conferenceMgr.chatMgrs.remove(argConferenceId);
		if (chatMgr != null) {
			chatMgr.stopThread();
		}
	}

	/**
	 * Joins the invitation's room through chat navigation with the room cookie.
	 */
	public void acceptConferenceRequest(String argConferenceId) {
		// The invitation is removed when it is used, so a second accept does nothing.
		OscarConfInfo info = invitations.remove(argConferenceId);
		if (info == null) {
			return;
		}
		// A non-empty cookie queues the room for joining rather than creating.
		conferenceMgr.addConference(argConferenceId, new OscarConferenceChatMgr(this, argConferenceId, new ArrayList<String>(), false),
				new ByteBlock(info.confCookie()));
		try {
			confLoginHandler.notify(null, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Refuses with a rendezvous cancel (type 1) on the invitation's cookie to the inviter,
	 * argContacts.
	 */
	public void denyConferenceRequest(String argConferenceId, String argContacts) {
		// Sent as a channel 2 ICBM to argContacts with the invitation's cookie; when the
		// invitation or the inviter is missing, nothing is sent.
		OscarConfInfo info = invitations.remove(argConferenceId);
		if (info != null && argContacts != null) {
			ByteBlock rendezvous = new ByteBlock();
			// Rendezvous type 1, then the cookie and the chat capability, in the layout that
			// receiveIcbm reads.
			rendezvous.putShort(1);
			rendezvous.putBytes(info.icbmCookie().getAllBytes());
			rendezvous.putBytes(OscarConstants.SNAC_02_04_CHAT);
			ByteBlock data = new ByteBlock();
			data.putBytes(info.icbmCookie().getAllBytes());
			data.putShort(2);
			putScreenName(data, argContacts);
			data.putBytes(new Tlv(5, rendezvous).getAllBytes());
			try {
				sendSnac(OscarConstants.AIM_MESSAGING_SNAC, OscarConstants.AIM_MESSAGING_SNAC_OUTGOING, data);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The conference's rows are removed in every case.
		serviceCallback.removeFromActiveConference("conferenceid=" + quote(argConferenceId));
	}

	public void getConferenceContacts(String argConferenceId) {
	}

	private void conferenceInvitationReceived(String argInviter, OscarConfInfo argInfo) {
		// The room name from the cookie becomes the conference id, so accept and deny find the
		// invitation by that name.
		String conferenceId = roomName(argInfo.confCookie());
		invitations.put(conferenceId, argInfo);
		ArrayList<ContentValues> rows = new ArrayList<ContentValues>();
		// Stored as a single INVITEE row for the inviter.
		rows.add(conferenceRow(conferenceId, argInviter, ProtocolConstants.ActiveConferenceState.INVITEE));
		serviceCallback.addActiveConference(rows, rowid);
	}

	private void conferenceDeclineReceived(String argContact, ByteBlock argIcbmCookie) {
		for (OscarConferenceChatMgr chatMgr : conferenceMgr.chatMgrs.values()) {
			// A refusal is matched to the room whose invitation used that ICBM cookie, and the
			// refuser's row is removed.
			if (chatMgr.geticbmCookie().isEquals(argIcbmCookie.getAllBytes())) {
				postConferenceNotice(chatMgr.getConfId(), argContact + ProtocolConstants.CONFERENCE_DENIED_MSG);
				serviceCallback.removeFromActiveConference("contactjid=" + quote(argContact) + " AND conferenceid=" + quote(chatMgr.getConfId()));
			}
		}
	}

	/**
	 * A member entered the room: marked joined, or listed when someone else invited them.
	 */
	public void onReceivedJoinConf(String argConferenceId, String argContact) {
		// A member already in the conference rows is set to JOINED; anyone else is added as a new
		// JOINED row.
		if (serviceCallback.getActiveConferenceContacts(argConferenceId, userId).contains(argContact)) {
			ContentValues values = new ContentValues();
			values.put("state", Byte.valueOf(ProtocolConstants.ActiveConferenceState.JOINED));
			serviceCallback.updateActiveConference(values, "contactjid=" + quote(argContact) + " AND conferenceid=" + quote(argConferenceId));
		} else {
			ArrayList<ContentValues> rows = new ArrayList<ContentValues>();
			rows.add(conferenceRow(argConferenceId, argContact, ProtocolConstants.ActiveConferenceState.JOINED));
			serviceCallback.addActiveConference(rows, rowid);
		}
		postConferenceNotice(argConferenceId, argContact + ProtocolConstants.CONFERENCE_JOINED_MSG);
	}

	public void leaveConference(String argConferenceId, String argContact) {
		postConferenceNotice(argConferenceId, argContact + ProtocolConstants.CONFERENCE_LEFT_MSG);
		serviceCallback.removeFromActiveConference("contactjid=" + quote(argContact) + " AND conferenceid=" + quote(argConferenceId));
	}

	/**
	 * Room messages come back to their sender too (reflection); those are already stored by the
	 * conference screen and are skipped.
	 */
	public void conferenceMessageReceived(String argConferenceId, String argContact, String argMessage, boolean argIsBold,
			boolean argIsItalic, boolean argIsUnderline, String argColour) {
		// Compared in normalised form, so "My Name" and "myname" both count as the user.
		if (username.equals(normalize(argContact))) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put("userservice", Byte.valueOf(service));
		values.put("userid", userId);
		values.put("isbyuser", Boolean.valueOf(false));
		// The sender is stored in normalised form.
		values.put("contactjid", normalize(argContact));
		values.put("messagebody", argMessage);
		values.put("time", Long.valueOf(System.currentTimeMillis()));
		values.put("conferenceid", argConferenceId);
		serviceCallback.conferenceMessageReceived(values, rowid);
	}

	public void onReceiveErrorInfo(String argError) {
		serviceCallback.showToast(argError);
	}

	/**
	 * The chat navigation connection (family 0x0D) and the rooms of this session. Its frames go to
	 * the conference login handler, which asks it to create or join the rooms waiting here.
	 */
	class ConferenceMgr implements Runnable {
		/**
		 * Room name to chat manager; logout and the conference methods look rooms up, or iterate
		 * over them, by this key.
		 */
		Hashtable<String, OscarConferenceChatMgr> chatMgrs = new Hashtable<String, OscarConferenceChatMgr>();
		/** Rooms to create (empty cookie) or to join (the room cookie block), by room name. */
		private Hashtable<String, ByteBlock> pendingRooms = new Hashtable<String, ByteBlock>();
		/**
		 * Its own socket, streams and sequence number, separate from the BOS connection.
		 */
		private Socket navSocket;
		private DataInputStream navIn;
		private OutputStream navOut;
		private short navSeqNo = 0;

		/**
		 * Synchronized with createOrJoinChatRoom, so no room can be added while the queued rooms
		 * are being sent.
		 */
		synchronized void addConference(String argRoom, OscarConferenceChatMgr argChatMgr, ByteBlock argJoinCookie) {
			chatMgrs.put(argRoom, argChatMgr);
			pendingRooms.put(argRoom, argJoinCookie);
		}

		boolean isConnected() {
			// False before connectToServer has run and after close.
			return navSocket != null && !navSocket.isClosed();
		}

		void connectToServer(String argHost, int argPort) throws IOException {
			navSocket = new Socket(argHost, argPort);
			navIn = new DataInputStream(navSocket.getInputStream());
			navOut = navSocket.getOutputStream();
		}

		void startThread() {
			new Thread(this).start();
		}

		synchronized void send(byte[] argFrames) throws IOException {
			// Numbers frames like sendPacket does, but with its own counter and under this
			// object's lock.
			navSeqNo = numberFrames(argFrames, navSeqNo);
			navOut.write(argFrames);
			navOut.flush();
		}

		OscarConferenceChatMgr getConferenceChatMgrByRoomName(String argRoom) {
			return chatMgrs.get(argRoom);
		}

		/**
		 * Create room (0D,08, request id 0xD8) with the name in TLV 0xD3, or room info by cookie
		 * (0D,04, request id 0xD4); the handler matches the replies by these ids.
		 */
		synchronized void createOrJoinChatRoom() throws IOException {
			for (String room : pendingRooms.keySet()) {
				ByteBlock cookie = pendingRooms.get(room);
				ByteBlock data = new ByteBlock();
				Snac s;
				// Create: exchange 4, the 6-byte cookie "create", instance 0xFFFF, then a byte 1
				// and a TLV count of 1 followed by the name TLV.
				if (cookie.getSize() == 0) {
					data.putShort(4);
					data.putByte((byte) 6);
					data.putString("create");
					data.putShort(0xFFFF);
					data.putByte((byte) 1);
					data.putShort(1);
					data.putBytes(new Tlv(0xD3, new ByteBlock(getMessageBytes(room, OscarConstants.UTF_8_Encoding))).getAllBytes());
					s = new Snac(OscarConstants.AIM_CHAT_NAV, 0x08, 0, 0, 0xD8, data);
				} else {
					// Join: the room cookie block as it came in the invitation, followed by the
					// byte 2.
					data.putBytes(cookie.getAllBytes());
					data.putByte((byte) 2);
					s = new Snac(OscarConstants.AIM_CHAT_NAV, 0x04, 0, 0, 0xD4, data);
				}
				send(new FlapPacket(new FlapHeader(OscarConstants.SNAC_DATA_CHANNEL), s).getAllBytes());
			}
			// Cleared only after every request has been sent, so each room is asked for once; a
			// failed send leaves all rooms queued.
			pendingRooms.clear();
		}

		public void run() {
			try {
				// Reads until the socket closes or a read fails; an error while handling one frame
				// is printed and reading goes on.
				while (isConnected()) {
					FlapPacket fp = readFlap(navIn);
					try {
						confLoginHandler.notify(fp, OscarSession.this);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (IOException e) {
				Log.d("OscarSession-ConferenceMgr-run()", "chat navigation closed " + e);
			}
			// Closing here makes isConnected false, so a later chat navigation redirect is handled
			// again.
			close();
		}

		void close() {
			if (navSocket != null) {
				try {
					navSocket.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
