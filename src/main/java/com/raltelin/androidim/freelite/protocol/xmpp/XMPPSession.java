/*
 * Runs one XMPP client session over a single socket, turning the server's stanzas into roster,
 * message and conference updates for the service callback. The subclass calls connect() and then
 * login(), which sends the stream header, and runs run(). From there processStanza() drives
 * authentication, resource binding, session start and the roster request in reply to the server's
 * answers. Inbound presences and messages are matched to contacts through rosterMap and
 * pendingMap, which are shared with the outbound methods called from other threads. All output
 * goes through the synchronized send(). close() sets loggedOut, so a stream that ends afterwards
 * is not reported as a network failure.
 */
package com.raltelin.androidim.freelite.protocol.xmpp;

import android.content.ContentValues;

import com.raltelin.androidim.freelite.controller.IMServiceCallback;
import com.raltelin.androidim.freelite.controller.IMServiceConnection;
import com.raltelin.androidim.freelite.protocol.MunduSession;
import com.raltelin.androidim.freelite.protocol.ProtocolConstants;
import com.raltelin.androidim.freelite.util.Base64;
import com.raltelin.androidim.freelite.util.Log;
import com.raltelin.androidim.freelite.util.LogWriter;
import com.raltelin.androidim.freelite.util.MessageUtil;
import com.raltelin.androidim.freelite.util.MunduLocationLocator;
import com.raltelin.androidim.freelite.util.MunduLocationParser;
import com.raltelin.androidim.freelite.value.RosterValue;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * One XMPP account over a plain TCP stream: SASL PLAIN, resource binding, session, roster,
 * presence, messages, chat states and conference messages. The subclasses connect, call login()
 * and then this run(), and answer the IQs, the roster and the conference presences themselves.
 */
public abstract class XMPPSession extends MunduSession
{
	/**
	 * The domain and a closing quote and bracket are appended to this; the same header is sent
	 * again after SASL success to restart the stream.
	 */
	private static final String STREAM_HEADER = "<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' version='1.0' to='";
	private static final String MUC_USER = "http://jabber.org/protocol/muc#user";
	private static final String CHAT_STATES = "http://jabber.org/protocol/chatstates";
	private static final Charset UTF_8 = Charset.forName("UTF-8");
	/**
	 * Any one of these chat states in a message without a body clears the contact's typing flag.
	 */
	private static final String[] STOPPED_TYPING = { "paused", "active", "inactive", "gone" };

	/**
	 * The account as given, e.g. "name@host"; it also fills RosterValue.userid and marks our own
	 * nick in group chats.
	 */
	String jid;
	String username;
	private String password;
	String SERVER;
	/**
	 * Default XMPP client port; a subclass may change it before connect().
	 */
	int PORT = 5222;
	String DOMAIN;
	byte SERVICE;
	String CONFERENCE_SERVER;
	/** Set by JabberSession for a Facebook name without the chat.facebook.com domain. */
	boolean X_Facebook_Platform = false;

	Socket socket;
	private Reader reader;
	private Writer writer;
	private XMPPParser parser;
	private MunduLocationParser locationParser;
	private boolean loggedOut = false;

	/**
	 * Bare contact JID to roster row id. Only contacts found here or in pendingMap get presence
	 * and message updates.
	 */
	Map<String, Integer> rosterMap = Collections.synchronizedMap(new HashMap<String, Integer>());
	/**
	 * Contacts asked to accept us and not yet answered. They join rosterMap once they accept:
	 * until then a presence probe (GTalkSession sends one on every roster push of a known
	 * contact) is answered with unsubscribed, which cancels the request at the server.
	 */
	private HashMap<String, Integer> pendingMap = new HashMap<String, Integer>();

	byte initialPresence;
	String initialPresenceStatus;

	/** Presence as last sent: the show and status elements, ready to be put in a presence. */
	String show;
	String status = "";
	/**
	 * Lets a later sendPresence() restore the normal privacy list once, and only after
	 * invisibility was set.
	 */
	boolean isInvisible = false;

	// Privacy lists (XEP-0016) used for block, unblock and the invisible state
	boolean defaultPLExists = false;
	String defaultPLName;
	Stanza defaultPLQueryStanza;
	Stanza tempDefaultPLQueryStanza;
	/**
	 * Serialized item elements of the default privacy list; sendPresence() copies them into the
	 * invisible list.
	 */
	String strDefaultPLItems = "";
	String strTempDefaultPLItems = "";
	int itemOrder = 0;
	String contactToBlockUnBlock;
	RosterValue rosterValueToBlockUnBlock;

	protected XMPPSession(int argRowid, String argUsername, String argPassword, IMServiceCallback argCallback, byte argPresenceCode,
			String argStatusMsg) throws Exception
	{
		super(argRowid, argCallback, argPresenceCode, argStatusMsg);
		jid = argUsername;
		password = argPassword;
		initialPresence = argPresenceCode;
		initialPresenceStatus = argStatusMsg;

		// "a@b" gives username "a" and DOMAIN "b"; with no '@', username is the whole string and
		// DOMAIN is left unset here.
		int at = argUsername.indexOf('@');
		username = (at == -1) ? argUsername : argUsername.substring(0, at);
		if (at != -1)
			DOMAIN = argUsername.substring(at + 1);

		parser = new XMPPParser();
		locationParser = new MunduLocationParser();
	}

	abstract void processIQ(Stanza argStanza);

	abstract void populateRoster(Stanza argQueryStanza);

	abstract void processConferencePresence(Stanza argStanza);

	/**
	 * Opens the TCP connection. A failure is reported as XMPP_CONNECTION_FAILURE.
	 */
	boolean connect(String argServer, int argPort)
	{
		try
		{
			// The reader and writer both use UTF-8 to match the stream encoding.
			socket = new Socket(argServer, argPort);
			reader = new InputStreamReader(socket.getInputStream(), UTF_8);
			writer = new OutputStreamWriter(socket.getOutputStream(), UTF_8);
			return true;
		}
		catch (IOException e)
		{
			Log.d("XMPPSession-connect()", "cannot connect to " + argServer + ":" + argPort + " " + e);
			LogWriter.info(strRowId + "XMPPSession-connect() " + e);
			serviceCallback.setLoginState(rowid, ProtocolConstants.LoginStateString.XMPP_CONNECTION_FAILURE);
			return false;
		}
	}

	/**
	 * Opens the stream. The rest of the login (authentication, binding, session, roster) follows
	 * the server's answers in run().
	 */
	void login()
	{
		send(STREAM_HEADER + DOMAIN + "'>");
	}

	/**
	 * Reads the stream until it ends and handles each stanza. A stream that ends without logout
	 * is a NETWORK_FAILURE.
	 */
	public void run()
	{
		// Stanzas can be split across reads, so each chunk goes to the same parser instance, one
		// read at a time.
		char[] buffer = new char[4096];
		try
		{
			int count;
			while ((count = reader.read(buffer)) != -1)
			{
				for (Stanza stanza : parser.parse(new String(buffer, 0, count)))
				{
					// A RuntimeException from one stanza is logged and skipped, so one bad stanza
					// does not stop the read loop.
					try
					{
						processStanza(stanza);
					}
					catch (RuntimeException e)
					{
						Log.d("XMPPSession-run()", "cannot handle " + stanza + " : " + e);
						LogWriter.info(strRowId + "XMPPSession-run() " + e);
					}
				}
			}
		}
		catch (IOException e)
		{
			Log.d("XMPPSession-run()", "stream closed : " + e);
		}
		// loggedOut is true after close() or a conflict error, so only an unexpected end of stream
		// is logged out as NETWORK_FAILURE.
		if (!loggedOut)
		{
			LogWriter.info(strRowId + "XMPPSession-run() Logout-Network Failure");
			logout(ProtocolConstants.LoginStateString.NETWORK_FAILURE);
		}
	}

	/**
	 * Login follows this order: features with mechanisms, then auth and success, a second stream
	 * header, features with bind, bind_1, session_1, and finally the roster_info request. The
	 * remaining iq, presence and message stanzas are dispatched after that.
	 */
	private void processStanza(Stanza argStanza)
	{
		String tag = argStanza.getTagName();
		String type = argStanza.getAttributeValue("type");
		String id = argStanza.getAttributeValue("id");

		if ("features".equals(tag))
		{
			Stanza mechanisms = argStanza.getFirstChildStanza("mechanisms");
			// The features of the first stream carry mechanisms; after the restart they carry
			// bind, so the same tag leads to different steps.
			if (mechanisms != null)
				authenticate(mechanisms);
			else if (argStanza.getFirstChildStanza("bind") != null)
				send("<iq type='set' id='bind_1'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><resource>android</resource></bind></iq>");
		}
		else if ("success".equals(tag))
		{
			// the stream starts again after authentication
			send(STREAM_HEADER + DOMAIN + "'>");
		}
		else if ("failure".equals(tag))
		{
			Log.d("XMPPSession-processStanza()", "authentication failed " + argStanza);
			close(ProtocolConstants.LoginStateString.INVALID_USERNAME_PASSWORD);
		}
		else if ("error".equals(tag))
		{
			// stream error: conflict means the same resource signed in somewhere else
			if (argStanza.getFirstChildStanza("conflict") != null)
			{
				// Set before the callback so that run() does not report a network failure when the
				// server then closes the stream.
				loggedOut = true;
				serviceCallback.userLogout(rowid, jid, jid + " " + ProtocolConstants.LoginStateString.LOGGED_IN_FROM_ANOTHER_SERVICE);
			}
		}
		else if ("iq".equals(tag) && "result".equals(type) && "bind_1".equals(id))
		{
			// The session request starts only after the bind result with id bind_1.
			send("<iq type='set' id='session_1'><session xmlns='urn:ietf:params:xml:ns:xmpp-session'/></iq>");
		}
		else if ("iq".equals(tag) && "session_1".equals(id))
		{
			// Any iq with id session_1 moves on to the roster, whether its type is result or
			// error.
			serviceCallback.setLoginState(rowid, ProtocolConstants.LoginStateString.RETRIEVING_ROSTER);
			// GTalk gets the google:roster extension attribute; other servers get the plain roster
			// query.
			if (SERVICE == ProtocolConstants.Services.GTALK)
				send("<iq type='get' id='roster_info'><query xmlns='jabber:iq:roster' xmlns:gr='google:roster' gr:ext='2'/></iq>");
			else
				send("<iq type='get' id='roster_info'><query xmlns='jabber:iq:roster'/></iq>");
		}
		else if ("iq".equals(tag))
		{
			// Every iq not matched above, roster_info included, is handled by the subclass.
			processIQ(argStanza);
		}
		else if ("presence".equals(tag))
		{
			processPresence(argStanza);
		}
		else if ("message".equals(tag))
		{
			processMessage(argStanza);
		}
	}

	private void authenticate(Stanza argMechanisms)
	{
		// Only PLAIN is used; when no mechanism element reads PLAIN, the code falls through and
		// closes the connection.
		ArrayList<Stanza> mechanismList = argMechanisms.getChildStanzaList("mechanism");
		if (mechanismList != null)
		{
			for (Stanza mechanism : mechanismList)
			{
				if ("PLAIN".equals(mechanism.getText()))
				{
					byte[] authcid = username.getBytes(UTF_8);
					byte[] secret = password.getBytes(UTF_8);
					// Two extra bytes hold the NUL separators. For user "bob" and password "pw"
					// this gives 7 bytes: 0, b, o, b, 0, p, w. The zeros come from the new array.
					byte[] plain = new byte[authcid.length + secret.length + 2];
					// authorization id (empty), NUL, user name, NUL, password
					System.arraycopy(authcid, 0, plain, 1, authcid.length);
					// The password starts after the user name and the second NUL, at offset
					// authcid.length + 2, which is 5 in the example.
					System.arraycopy(secret, 0, plain, authcid.length + 2, secret.length);
					send("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>" + new String(Base64.encode(plain)) + "</auth>");
					return;
				}
			}
		}
		Log.d("XMPPSession-authenticate()", "no supported mechanism in " + argMechanisms);
		close(ProtocolConstants.LoginStateString.XMPP_CONNECTION_FAILURE);
	}

	private void processPresence(Stanza argStanza)
	{
		String from = argStanza.getAttributeValue("from");
		if (from == null)
			return;

		// A presence with a MUC user x element comes from a room and goes to the subclass before
		// any contact lookup.
		if (getMucUser(argStanza) != null)
		{
			processConferencePresence(argStanza);
			return;
		}

		// The resource is dropped, so "friend@host/phone" is looked up as "friend@host".
		String contact = from.split("/")[0];
		String type = argStanza.getAttributeValue("type");
		// getRowId() checks pending requests first, so a contact we have just asked counts as
		// known.
		Integer contactRowId = getRowId(contact);

		if ("subscribe".equals(type))
		{
			// This is the case where the request is accepted without asking the user.
			if (contactRowId != null)
			{
				// a contact already in the list (or asked by us) is accepted at once
				send("<presence to='" + MessageUtil.replaceSpecialChars(contact) + "' type='subscribed'/>");
			}
			else
			{
				// An unknown requester becomes a new RosterValue in the group "Friends", handed to
				// the service as a received add request.
				RosterValue rosterValue = new RosterValue();
				rosterValue.accountrowid = rowid;
				rosterValue.userid = jid;
				rosterValue.contactjid = contact;
				rosterValue.userservice = SERVICE;
				rosterValue.contactservice = SERVICE;
				rosterValue.contactalias = contact;
				rosterValue.contactGroup = "Friends";
				rosterValue.subscription = 0;
				IMServiceConnection.getIMService().contactActivity(rosterValue, ProtocolConstants.CONTACT_ADD_RECIVED);
			}
			return;
		}

		// Apart from subscribe requests, presences from contacts in neither map are ignored.
		if (contactRowId == null)
			return;

		ContentValues values = new ContentValues();
		if (type == null)
		{
			Stanza showStanza = argStanza.getFirstChildStanza("show");
			Stanza statusStanza = argStanza.getFirstChildStanza("status");
			String showText = (showStanza == null) ? "" : showStanza.getText();

			// The show value maps as dnd to busy, away or xa to away, and anything else (chat,
			// none or missing) to available.
			if ("dnd".equals(showText))
				values.put("presencecode", ProtocolConstants.PresenceState.BUSY);
			else if ("away".equals(showText) || "xa".equals(showText))
				values.put("presencecode", ProtocolConstants.PresenceState.AWAY);
			else
				values.put("presencecode", ProtocolConstants.PresenceState.AVAILABLE);
			values.put("statusmsg", (statusStanza == null) ? "" : statusStanza.getText());
		}
		else if ("unavailable".equals(type))
		{
			values.put("presencecode", ProtocolConstants.PresenceState.OFFLINE);
			values.put("statusmsg", "");
		}
		else if ("subscribed".equals(type))
		{
			// Both maps change under the pendingMap lock, so getRowId() never sees the contact in
			// neither map.
			synchronized (pendingMap)
			{
				pendingMap.remove(contact);
				rosterMap.put(contact, contactRowId);
			}
			values.put("state", 127);
		}
		else if ("unsubscribed".equals(type) && removePending(contact))
		{
			// the contact refused our add request
			serviceCallback.contactDeclinedAddRequest(contactRowId);
			return;
		}
		else
		{
			// Other types, and unsubscribed from a contact that was not pending, are ignored
			// without a roster update.
			return;
		}
		serviceCallback.updateRoster(contactRowId, values);
	}

	private void processMessage(Stanza argStanza)
	{
		String from = argStanza.getAttributeValue("from");
		String type = argStanza.getAttributeValue("type");
		// Error messages are dropped before any other handling.
		if (from == null || "error".equals(type))
			return;

		String contact = from.split("/")[0];
		Stanza bodyStanza = argStanza.getFirstChildStanza("body");
		Stanza mucUser = getMucUser(argStanza);

		if ("groupchat".equals(type))
		{
			// the room sends our own messages back under our nick
			String nick = (from.indexOf('/') == -1) ? null : from.substring(from.indexOf('/') + 1);
			// From "room@conf/nick" the nick is "nick". A from without a resource, or a message
			// without a body, is not stored.
			if (bodyStanza != null && nick != null && !nick.equals(jid))
			{
				ContentValues values = new ContentValues();
				values.put("userservice", SERVICE);
				values.put("userid", jid);
				values.put("isbyuser", false);
				values.put("contactjid", nick);
				values.put("messagebody", bodyStanza.getText());
				values.put("time", System.currentTimeMillis());
				values.put("conferenceid", contact);
				serviceCallback.conferenceMessageReceived(values, rowid);
			}
		}
		else if (mucUser != null && mucUser.getFirstChildStanza("invite") != null)
		{
			// the inviter is named by a real JID or, in a room that hides them, by the room nick
			String inviter = mucUser.getFirstChildStanza("invite").getAttributeValue("from");
			// For contact "room@conf", the inviter "room@conf/nick" becomes "nick",
			// "user@host/res" becomes "user@host", and a missing inviter falls back to the room
			// itself.
			if (inviter == null)
				inviter = contact;
			else if (inviter.startsWith(contact + "/"))
				inviter = inviter.substring(contact.length() + 1);
			else
				inviter = inviter.split("/")[0];
			ArrayList<ContentValues> arrContentValues = new ArrayList<ContentValues>();
			ContentValues values = new ContentValues();
			values.put("conferenceid", contact);
			values.put("userservice", SERVICE);
			values.put("userid", jid);
			values.put("contactjid", inviter);
			values.put("state", ProtocolConstants.ActiveConferenceState.INVITEE);
			arrContentValues.add(values);
			serviceCallback.addActiveConference(arrContentValues, rowid);
		}
		else if (mucUser != null && mucUser.getFirstChildStanza("decline") != null)
		{
			String decliner = mucUser.getFirstChildStanza("decline").getAttributeValue("from");
			if (decliner != null)
			{
				// The decliner's resource is dropped so the value matches the stored contactjid.
				decliner = decliner.split("/")[0];
				ContentValues values = new ContentValues();
				values.put("userservice", SERVICE);
				values.put("messagebody", decliner + ProtocolConstants.CONFERENCE_DENIED_MSG);
				values.put("time", System.currentTimeMillis());
				values.put("conferenceid", contact);
				serviceCallback.conferenceMessageReceived(values, rowid);
				// Single quotes are doubled for the SQL condition, so "a'b" becomes "a''b".
				serviceCallback.removeFromActiveConference("contactjid='" + decliner.replace("'", "''") + "' AND conferenceid='"
						+ contact.replace("'", "''") + "'");
			}
		}
		else if (getRowId(contact) != null)
		{
			int contactRowId = getRowId(contact);
			if (bodyStanza != null)
			{
				String body = bodyStanza.getText();
				// A body starting with "<mundu" is a location message and is never shown as chat
				// text.
				if (body.startsWith("<mundu"))
				{
					processLocationMessage(body, contact, contactRowId);
				}
				else
				{
					ContentValues values = new ContentValues();
					values.put("contactjid", contact);
					values.put("isbyuser", false);
					values.put("messagebody", body);
					values.put("time", System.currentTimeMillis());
					values.put("userid", jid);
					values.put("userservice", SERVICE);
					serviceCallback.messageReceived(contactRowId, values, rowid);
				}
			}
			else if (argStanza.getFirstChildStanza("composing") != null)
			{
				ContentValues values = new ContentValues();
				values.put("typingstatus", ProtocolConstants.CONTACT_TYPING);
				serviceCallback.updateRoster(contactRowId, values);
			}
			else
			{
				// The loop stops at the first matching state, so the roster is updated at most
				// once per message.
				for (String state : STOPPED_TYPING)
				{
					if (argStanza.getFirstChildStanza(state) != null)
					{
						ContentValues values = new ContentValues();
						values.put("typingstatus", ProtocolConstants.CONTACT_NOT_TYPING);
						serviceCallback.updateRoster(contactRowId, values);
						break;
					}
				}
			}
		}
	}

	/**
	 * A location message carries either a contact's position ("result") or a request for ours
	 * ("get").
	 */
	private void processLocationMessage(String argMessage, String argContact, int argContactRowId)
	{
		Log.d("XMPPSession-processLocationMessage()", "LOCATION : " + argMessage);
		locationParser.parse(argMessage);
		// The parser keeps the last message parsed. Types other than RESULT and GET are ignored.
		if (MunduLocationParser.RESULT.equals(locationParser.getType()))
		{
			ContentValues values = new ContentValues();
			values.put("buddylatitude", locationParser.getLatitude());
			values.put("buddylongitude", locationParser.getLongitude());
			serviceCallback.updateRoster(argContactRowId, values);
		}
		else if (MunduLocationParser.GET.equals(locationParser.getType()))
		{
			IMServiceConnection.getIMService().processLocationRequestReceived(rowid, argContactRowId, argContact, SERVICE);
		}
	}

	private Integer getRowId(String argContact)
	{
		// Locks pendingMap because addContact(), deleteContact() and presence handling change both
		// maps from different threads.
		synchronized (pendingMap)
		{
			Integer contactRowId = pendingMap.get(argContact);
			return (contactRowId != null) ? contactRowId : rosterMap.get(argContact);
		}
	}

	/**
	 * Returns whether the contact was pending, so only our own unanswered requests count as
	 * declined.
	 */
	private boolean removePending(String argContact)
	{
		synchronized (pendingMap)
		{
			if (!pendingMap.containsKey(argContact))
				return false;
			pendingMap.remove(argContact);
			return true;
		}
	}

	private static Stanza getMucUser(Stanza argStanza)
	{
		ArrayList<Stanza> xList = argStanza.getChildStanzaList("x");
		if (xList != null)
		{
			for (Stanza x : xList)
			{
				// Returns the first x child in the MUC user namespace; other x extensions are
				// skipped.
				if (MUC_USER.equals(x.getNameSpace()))
					return x;
			}
		}
		return null;
	}

	/**
	 * Writes raw XML to the stream. Callers on any thread may send.
	 */
	synchronized void send(String argData)
	{
		// The method is synchronized so stanzas from several threads are not interleaved on the
		// writer. A write failure is only logged, and the caller is not told.
		try
		{
			writer.write(argData);
			writer.flush();
		}
		catch (Exception e)
		{
			Log.d("XMPPSession-send()", "cannot send " + argData + " : " + e);
			LogWriter.info(strRowId + "XMPPSession-send() " + e);
		}
	}

	/**
	 * Ends the stream and closes the socket, then reports the given login state.
	 */
	private void close(String argLoginState)
	{
		// Set before the socket closes, because the read failure that follows in run() must not
		// trigger a second logout.
		loggedOut = true;
		send("</stream:stream>");
		try
		{
			if (socket != null)
				socket.close();
		}
		catch (IOException e)
		{
			Log.d("XMPPSession-close()", "" + e);
		}
		serviceCallback.setLoginState(rowid, argLoginState);
	}

	@Override
	public void logout(String argLoginState)
	{
		// Unavailable presence is sent only while the session is still live; a second logout skips
		// it.
		if (!loggedOut)
			send("<presence type='unavailable'/>");
		close(argLoginState);
	}

	@Override
	public void sendMessage(RosterValue argRosterValue, String argMessage)
	{
		send("<message to='" + MessageUtil.replaceSpecialChars(argRosterValue.contactjid) + "' type='chat'><body>"
				+ MessageUtil.replaceSpecialChars(argMessage) + "</body></message>");
	}

	@Override
	public void closeMessage(String argContact)
	{
	}

	@Override
	public void sendTypingNotification(RosterValue argRosterValue, int argTypingStatus)
	{
		// Every status other than CONTACT_TYPING is sent as paused.
		String state = (argTypingStatus == ProtocolConstants.CONTACT_TYPING) ? "composing" : "paused";
		send("<message to='" + MessageUtil.replaceSpecialChars(argRosterValue.contactjid) + "' type='chat'><" + state + " xmlns='"
				+ CHAT_STATES + "'/></message>");
	}

	/**
	 * Busy is sent as dnd and away as away. Invisible keeps the session available behind the
	 * privacy list android_invisible_list, which holds the default list's items and denies all
	 * outgoing presence; leaving it makes the default list (or none) active again.
	 */
	@Override
	public void sendPresence(int argPresenceState, String argStatusMessage)
	{
		// show and status are stored in fields, so the presence sent when leaving invisible
		// carries the new values.
		if (argPresenceState == ProtocolConstants.PresenceState.BUSY)
			show = "<show>dnd</show>";
		else if (argPresenceState == ProtocolConstants.PresenceState.AWAY)
			show = "<show>away</show>";
		else
			show = "";

		// An empty or null status message sends no status element.
		if (argStatusMessage == null || argStatusMessage.length() == 0)
			status = "";
		else
			status = "<status>" + MessageUtil.replaceSpecialChars(argStatusMessage) + "</status>";

		if (argPresenceState == ProtocolConstants.PresenceState.INVISIBLE)
		{
			isInvisible = true;
			// The deny item is ordered after the copied items. split with limit -1 gives the
			// number of "<item" occurrences plus one: two items give 3, no items give 1.
			int order = strDefaultPLItems.split("<item", -1).length;
			// Unavailable is sent first, then the invisible list is defined and made active; the
			// plain presence sent at the end is hidden by that list.
			send("<presence type='unavailable'/>");
			send("<iq type='set' id='set_invisible'><query xmlns='jabber:iq:privacy'><list name='android_invisible_list'>"
					+ strDefaultPLItems + "<item action='deny' order='" + order + "'><presence-out/></item></list></query></iq>");
			send("<iq type='set' id='active_invisible'><query xmlns='jabber:iq:privacy'><active name='android_invisible_list'/></query></iq>");
		}
		else if (isInvisible)
		{
			isInvisible = false;
			// Leaving invisibility activates the named default list if one exists; otherwise an
			// empty active element clears the active list.
			if (defaultPLExists)
				send("<iq type='set' id='set_default_active'><query xmlns='jabber:iq:privacy'><active name='" + defaultPLName
						+ "'/></query></iq>");
			else
				send("<iq type='set' id='decline_active'><query xmlns='jabber:iq:privacy'><active/></query></iq>");
		}
		// Sent in every case, including invisible, so the session stays available to the server.
		send("<presence>" + show + status + "</presence>");
	}

	@Override
	public void addContact(RosterValue argRosterValue)
	{
		String contact = MessageUtil.replaceSpecialChars(argRosterValue.contactjid);
		String group = (argRosterValue.contactGroup == null) ? "" : "<group>" + MessageUtil.replaceSpecialChars(argRosterValue.contactGroup)
				+ "</group>";
		synchronized (pendingMap)
		{
			// Keyed by the raw JID, since presences are matched on unescaped values; the XML uses
			// the escaped form.
			pendingMap.put(argRosterValue.contactjid, argRosterValue.rosterRowId);
		}
		// The roster item is set first, then the subscribe request. A null group sends no group
		// element.
		send("<iq type='set' id='add_roster'><query xmlns='jabber:iq:roster'><item jid='" + contact + "' name='"
				+ MessageUtil.replaceSpecialChars(argRosterValue.contactalias) + "'>" + group + "</item></query></iq>");
		send("<presence to='" + contact + "' type='subscribe'/>");
	}

	/**
	 * Accepting lets the contact see our presence and asks to see theirs in turn.
	 */
	@Override
	public void acceptAdd(RosterValue argRosterValue)
	{
		// Sending subscribed before addContact() grants the contact our presence before our own
		// subscribe request goes out.
		send("<presence to='" + MessageUtil.replaceSpecialChars(argRosterValue.contactjid) + "' type='subscribed'/>");
		addContact(argRosterValue);
	}

	@Override
	public void denyAdd(String argContact, String argReason, int argService)
	{
		send("<presence to='" + MessageUtil.replaceSpecialChars(argContact) + "' type='unsubscribed'/>");
	}

	@Override
	public void deleteContact(String argGroup, String argContact, int argService)
	{
		// Removing from both maps first means later presences and messages from this contact are
		// ignored, except subscribe requests.
		synchronized (pendingMap)
		{
			rosterMap.remove(argContact);
			pendingMap.remove(argContact);
		}
		send("<iq type='set' id='remove_roster'><query xmlns='jabber:iq:roster'><item jid='" + MessageUtil.replaceSpecialChars(argContact)
				+ "' subscription='remove'/></query></iq>");
	}

	/**
	 * Sends our position to the contact, once one is known.
	 */
	@Override
	public void sendLocation(String argContact, byte argBuddyService)
	{
		// No location fix means nothing is sent, and the caller is not told.
		if (MunduLocationLocator.location != null)
		{
			send("<message to='" + MessageUtil.replaceSpecialChars(argContact) + "' type='chat'><body>"
					+ MessageUtil.replaceSpecialChars(MunduLocationLocator.getLocationMessage()) + "</body></message>");
		}
	}
}
