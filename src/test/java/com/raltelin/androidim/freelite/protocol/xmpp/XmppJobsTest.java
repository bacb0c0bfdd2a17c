/*
 * Runs the Jabber, GTalk and Facebook paths of IMService against an XMPP server listening on port
 * 5222. Each test first calls signIn, which sets the row ids alice and bob and the jids a and b
 * that every later helper and query uses. Most tests then call friends to link the two accounts
 * through an add request and its acceptance. Checks read the Roster, Message and ActiveConference
 * rows through Host.roster and Host.value, keyed by owner jid and contact jid. Waits poll through
 * Host.waitFor with a limit of 10.
 */
package com.raltelin.androidim.freelite.protocol.xmpp;

import static com.raltelin.androidim.freelite.Host.roster;
import static com.raltelin.androidim.freelite.Host.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.widget.Adapter;
import android.widget.ListView;

import com.raltelin.androidim.freelite.Host;
import com.raltelin.androidim.freelite.R;
import com.raltelin.androidim.freelite.controller.IMService;
import com.raltelin.androidim.freelite.db.DataProvider;
import com.raltelin.androidim.freelite.protocol.ProtocolConstants;
import com.raltelin.androidim.freelite.ui.MessageActivity;
import com.raltelin.androidim.freelite.util.Config;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Objects;

/**
 * The Jabber, GTalk and Facebook jobs: alice and bob of one IMService signed in to prosody
 * (stubs/prosody), each job checked where the program stores it. Prosody keeps rosters between
 * runs, so every test starts by removing what an earlier one left.
 */
@RunWith(RobolectricTestRunner.class)
public class XmppJobsTest {
	private IMService service;
	private int alice, bob;
	private String a, b;

	@Before
	public void setUp() {
		service = Host.startService();
	}

	@After
	public void tearDown() {
		Config.isPurchased = false;
		Host.stopService();
	}

	/** Signs alice and bob of the service in, both with empty rosters. */
	private void signIn(int argService, String argDomain) throws Exception {
		// The jids carry the domain. Roster rows are keyed by these full jids, both as owner and
		// as contact.
		a = "alice@" + argDomain;
		b = "bob@" + argDomain;
		// a Jabber account keeps its server as host:port
		alice = Host.addAccount(argService, a, "secret", argService == 4 ? argDomain + ":5222" : "");
		bob = Host.addAccount(argService, b, "secret", argService == 4 ? argDomain + ":5222" : "");
		Host.signIn(alice);
		Host.signIn(bob);
		// what earlier runs left: a block list, contacts and requests
		for (int row : new int[] { alice, bob })
			((XMPPSession) service.mapSession.get(row)).send("<iq type='set' id='reset'><query xmlns='jabber:iq:privacy'><default/>"
					+ "</query></iq><iq type='set' id='reset'><query xmlns='jabber:iq:privacy'><list name='android_block_list'/></query></iq>");
		// Leftover contacts are removed through IMService, the same way the tests below remove
		// them.
		clear(alice, a);
		clear(bob, b);
		// Signing out and in again reloads both rosters. The assert below therefore checks what
		// the server still holds, not just rows removed locally; logout clears local roster rows,
		// as signingOutTakesTheAccountOffline shows.
		service.logout(alice, ProtocolConstants.PresenceState.OFFLINE_STR);
		service.logout(bob, ProtocolConstants.PresenceState.OFFLINE_STR);
		Host.signIn(alice);
		Host.signIn(bob);
		assertEquals("contacts left on the server", 0, contacts(a).size() + contacts(b).size());
	}

	private void clear(int argAccount, String argOwner) {
		for (String contact : contacts(argOwner)) {
			// State "1" is what a request still waiting for an answer reads on the asked side, as
			// aliceAsksBob shows, so it is denied. Any other contact is deleted.
			if ("1".equals(roster(argOwner, contact, "state")))
				service.denyAdd(Host.contact(argAccount, argOwner, contact));
			else
				service.contactActivity(Host.contact(argAccount, argOwner, contact), ProtocolConstants.CONTACT_DELETE);
		}
	}

	/** Alice asks bob to add her as the add-contact screen does; bob's session files the request. */
	private void aliceAsksBob() throws Exception {
		service.contactActivity(Host.newContact(alice, b, "Bobby", "Pals"), ProtocolConstants.CONTACT_ADD_SEND);
		// Alice's row reads "2" at once. Bob's reads "1" only after the request arrives.
		assertEquals("2", roster(a, b, "state"));
		waitRoster(b, a, "state", "1");
	}

	/** Bob accepts alice's request: each sees the other. */
	private void friends() throws Exception {
		aliceAsksBob();
		// Only bob accepts. Alice's row reaching "127" shows the answer came back to her side.
		service.acceptAdd(Host.contact(bob, b, a));
		waitRoster(a, b, "state", "127");
		waitRoster(a, b, "presencecode", "1");
		waitRoster(b, a, "presencecode", "1");
	}

	private static ArrayList<String> contacts(String argOwner) {
		ArrayList<String> contacts = new ArrayList<String>();
		// Lists every contact jid in the Roster table owned by argOwner. The cursor is closed
		// before returning.
		Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(DataProvider.Roster.CONTENT_URI,
				new String[] { "contactjid" }, "userid = ?", new String[] { argOwner }, null);
		while (cursor.moveToNext())
			contacts.add(cursor.getString(0));
		cursor.close();
		return contacts;
	}

	private static void waitRoster(String argOwner, String argContact, String argColumn, String argValue) throws Exception {
		// Objects.equals lets a missing row, read as null, match only when null is the expected
		// value.
		Host.waitFor(argOwner + "'s " + argContact + " " + argColumn + " " + argValue, 10,
				() -> Objects.equals(argValue, roster(argOwner, argContact, argColumn)));
	}

	private static void waitMessage(String argOwner, String argContact, String argBody) throws Exception {
		Host.waitFor(argOwner + " receives " + argBody, 10, () -> Host.received(argOwner, argContact, argBody));
	}

	@Test
	public void anAcceptedContactComesBackWithTheRoster() throws Exception {
		signIn(4, "jabber.org");
		friends();
		// Bob's row for alice is already "127" when friends returns, with no wait.
		assertEquals("127", roster(b, a, "state"));
		service.logout(alice, ProtocolConstants.PresenceState.OFFLINE_STR);
		waitRoster(b, a, "presencecode", "127");
		// Signing in again reloads alice's roster, so the group and alias chosen in the request
		// come back from the server.
		Host.signIn(alice);
		assertEquals("Pals", roster(a, b, "groupname"));
		assertEquals("Bobby", roster(a, b, "contactalias"));
		waitRoster(a, b, "presencecode", "1");
	}

	@Test
	public void presenceChangesReachTheContact() throws Exception {
		signIn(4, "jabber.org");
		friends();
		service.sendPresence(bob, ProtocolConstants.PresenceState.BUSY, "At lunch");
		waitRoster(a, b, "statusmsg", "At lunch");
		assertEquals("2", roster(a, b, "presencecode"));
		assertEquals("At lunch", Host.account(bob, "statusmsg"));
		service.sendPresence(bob, ProtocolConstants.PresenceState.AWAY, "");
		waitRoster(a, b, "presencecode", "3");
		service.sendPresence(bob, ProtocolConstants.PresenceState.AVAILABLE, "");
		waitRoster(a, b, "presencecode", "1");
	}

	@Test
	public void chatGoesBothWaysWithTyping() throws Exception {
		signIn(4, "jabber.org");
		friends();
		// alice's chat screen with bob, opened as the contacts list opens it
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageActivity.class);
		intent.putExtra("messagerowid", "0");
		intent.putExtra("contactlist", "true");
		intent.putExtra("rostervalue", (Parcelable) Host.contact(alice, a, b));
		MessageActivity chat = Robolectric.buildActivity(MessageActivity.class, intent).setup().get();
		// A single key press in the text field is enough for bob's row to show typing.
		chat.txtMsg.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_H));
		waitRoster(b, a, "typingstatus", "1");
		// The angle brackets and ampersand must survive the send and arrive exactly as typed.
		chat.txtMsg.setText("hi <bob> & co");
		chat.findViewById(R.id.btn_send_msg).performClick();
		waitMessage(b, a, "hi <bob> & co");
		// The message is expected to end bob's typing state and mark the chat with chatstate "1".
		waitRoster(b, a, "typingstatus", "0");
		waitRoster(b, a, "chatstate", "1");

		service.sendTypingNotification(Host.contact(bob, b, a), ProtocolConstants.CONTACT_TYPING);
		waitRoster(a, b, "typingstatus", "1");
		service.sendTypingNotification(Host.contact(bob, b, a), ProtocolConstants.CONTACT_NOT_TYPING);
		waitRoster(a, b, "typingstatus", "0");
		service.sendMessage(Host.contact(bob, b, a), "hi alice");
		// The chat screen's list adapter holds message bodies in order: alice's sent text first,
		// bob's reply second.
		Adapter lines = ((ListView) chat.findViewById(R.id.messagelist)).getAdapter();
		Host.waitFor("the reply in alice's chat", 10, () -> lines.getCount() == 2 && "hi alice".equals(lines.getItem(1)));
		assertEquals("hi <bob> & co", lines.getItem(0));
	}

	@Test
	public void aDeniedRequestLeavesNoContact() throws Exception {
		signIn(4, "jabber.org");
		aliceAsksBob();
		service.denyAdd(Host.contact(bob, b, a));
		// Denying removes bob's row for alice at once. Alice's row for bob goes only once the
		// refusal reaches her session.
		assertNull(roster(b, a, "_id"));
		Host.waitFor("alice's row for bob to go", 10, () -> roster(a, b, "_id") == null);
	}

	@Test
	public void aDeletedContactStaysOffTheRoster() throws Exception {
		signIn(4, "jabber.org");
		friends();
		service.contactActivity(Host.contact(bob, b, a), ProtocolConstants.CONTACT_DELETE);
		// Bob's row goes at once.
		assertNull(roster(b, a, "_id"));
		// the server ends both subscriptions: alice no longer sees bob
		waitRoster(a, b, "presencecode", "127");
		// After bob signs in again, the server roster brings no row for alice back.
		service.logout(bob, ProtocolConstants.PresenceState.OFFLINE_STR);
		Host.signIn(bob);
		assertNull(roster(b, a, "_id"));
	}

	@Test
	public void aBlockedContactIsSilencedUntilUnblocked() throws Exception {
		signIn(4, "jabber.org");
		friends();
		service.contactActivity(Host.contact(bob, b, a), ProtocolConstants.CONTACT_BLOCK);
		waitRoster(b, a, "blocked", "1");
		// The blocked contact reads offline on bob's side right away.
		assertEquals("127", roster(b, a, "presencecode"));
		// bob vanishes for alice, and the server keeps the block for bob's next sign-in
		waitRoster(a, b, "presencecode", "127");
		service.logout(bob, ProtocolConstants.PresenceState.OFFLINE_STR);
		Host.signIn(bob);
		waitRoster(b, a, "blocked", "1");
		// Sent while bob blocks alice. It is checked only at the end, after a later message has
		// arrived.
		service.sendMessage(Host.contact(alice, a, b), "blocked words");

		service.contactActivity(Host.contact(bob, b, a), ProtocolConstants.CONTACT_UNBLOCK);
		waitRoster(b, a, "blocked", "2");
		waitRoster(a, b, "presencecode", "1");
		service.sendMessage(Host.contact(alice, a, b), "heard again");
		waitMessage(b, a, "heard again");
		// No row in the Message table holds the blocked text, for either account.
		assertNull(value(DataProvider.Message.CONTENT_URI, "_id", "messagebody = ?", "blocked words"));
	}

	@Test
	public void aConferenceIsJoinedChattedInAndLeft() throws Exception {
		Config.isPurchased = true;
		signIn(4, "jabber.org");
		friends();
		String conference = service.sendConferenceInvitation(alice, new String[] { b });
		assertTrue(conference, conference.endsWith("@conference.jabber.org"));
		Host.waitFor("bob's invitation", 10, () -> value(DataProvider.ActiveConference.CONTENT_URI, "state",
				"conferenceid = ? and userid = ? and contactjid = ?", conference, b, a) != null);
		service.acceptConference(bob, conference);
		// Bob's acceptance shows on alice's side as state "2" for her row about bob.
		Host.waitFor("bob joined", 10, () -> "2".equals(value(DataProvider.ActiveConference.CONTENT_URI, "state",
				"conferenceid = ? and userid = ? and contactjid = ?", conference, a, b)));

		service.sendConferenceMessage(bob, conference, "hello all");
		waitConferenceMessage(conference, a, b, "hello all");
		service.sendConferenceMessage(alice, conference, "welcome");
		waitConferenceMessage(conference, b, a, "welcome");

		service.leaveConference(bob, conference);
		// Leaving removes alice's row for bob entirely.
		Host.waitFor("bob left", 10, () -> value(DataProvider.ActiveConference.CONTENT_URI, "_id",
				"conferenceid = ? and userid = ? and contactjid = ?", conference, a, b) == null);
	}

	private static void waitConferenceMessage(String argConference, String argOwner, String argFrom, String argBody)
			throws Exception {
		Host.waitFor(argOwner + " reads " + argBody, 10, () -> value(DataProvider.ConferenceMessage.CONTENT_URI, "_id",
				"conferenceid = ? and userid = ? and contactjid = ? and messagebody = ?", argConference, argOwner, argFrom,
				argBody) != null);
	}

	@Test
	public void signingOutTakesTheAccountOffline() throws Exception {
		signIn(4, "jabber.org");
		friends();
		service.logout(bob, ProtocolConstants.PresenceState.OFFLINE_STR);
		// The account row and bob's roster row change with no wait. Only alice's view of bob needs
		// polling.
		assertEquals("127", Host.account(bob, "presencecode"));
		assertEquals("0", Host.account(bob, "loginstate"));
		assertNull(roster(b, a, "_id"));
		waitRoster(a, b, "presencecode", "127");
	}

	@Test
	public void gtalkSignsInAndChats() throws Exception {
		signIn(3, "gmail.com");
		friends();
		service.sendMessage(Host.contact(alice, a, b), "hi from gtalk");
		waitMessage(b, a, "hi from gtalk");
		// The stored message carries the sending account's service code, here 3.
		assertEquals("3", value(DataProvider.Message.CONTENT_URI, "userservice", "messagebody = ?", "hi from gtalk"));
		// a block sends well-formed XML, so bob's stream stays open
		service.contactActivity(Host.contact(bob, b, a), ProtocolConstants.CONTACT_BLOCK);
		service.sendMessage(Host.contact(bob, b, a), "still here");
		waitMessage(a, b, "still here");
	}

	@Test
	public void facebookSignsInAndChats() throws Exception {
		signIn(8, "chat.facebook.com");
		friends();
		service.sendMessage(Host.contact(bob, b, a), "hi from facebook");
		waitMessage(a, b, "hi from facebook");
		assertEquals("8", value(DataProvider.Message.CONTENT_URI, "userservice", "messagebody = ?", "hi from facebook"));
	}

	@Test
	public void aWrongPasswordEndsInTheInvalidLoginState() throws Exception {
		// The server is given explicitly, and the password differs from the "secret" used
		// elsewhere.
		int wrong = Host.addAccount(4, "alice@jabber.org", "wrong", "jabber.org:5222");
		service.login(Host.accountValue(wrong));
		Host.waitFor("the refused sign-in", 10, () -> "7".equals(Host.account(wrong, "loginstate")));
		assertEquals("127", Host.account(wrong, "presencecode"));
		assertEquals(ProtocolConstants.PresenceState.OFFLINE_STR, Host.account(wrong, "statusmsg"));
	}

	@Test
	public void aDroppedConnectionEndsInTheNetworkFailureState() throws Exception {
		// a relay between the session and prosody stands for the network; closing it drops the stream
		try (ServerSocket relay = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			alice = Host.addAccount(4, "alice@jabber.org", "secret", "127.0.0.1:" + relay.getLocalPort());
			service.login(Host.accountValue(alice));
			// The relay accepts the session's connection and opens its own to the server on 5222.
			// Two pump threads then copy each direction.
			try (Socket session = relay.accept(); Socket server = new Socket("127.0.0.1", 5222)) {
				pump(session, server);
				pump(server, session);
				// A sign-in made through the relay shows as presence code "1" on the account row.
				Host.waitFor("the sign-in", 10, () -> "1".equals(Host.account(alice, "presencecode")));
			}
		}
		// Leaving both try blocks closes the two sockets and the relay. The account row is then
		// expected to reach loginstate "1".
		Host.waitFor("the network failure", 10, () -> "1".equals(Host.account(alice, "loginstate")));
	}

	private static void pump(Socket argFrom, Socket argTo) {
		new Thread(() -> {
			try {
				// transferTo copies until the source ends or a socket fails. Closing either socket
				// ends the thread through the catch.
				argFrom.getInputStream().transferTo(argTo.getOutputStream());
			} catch (IOException e) {
				// the relay was closed
			}
		}).start();
	}
}
