/*
 * Exercises the AIM and ICQ paths of IMService end to end. Each test starts a local OscarServer
 * holding four accounts and starts the service through Host. It then signs accounts in and drives
 * IMService as the screens do. Finally it polls the content provider until the expected account,
 * roster, message or conference row appears. The server and service fields are rebuilt for every
 * test, but Config.isPurchased is static, so tearDown puts it back. Most waits go through
 * waitForContact and waitForMessage, which both end in Host.settle with a limit of 15.
 */
package com.raltelin.androidim.freelite.protocol.oscar;

import static com.raltelin.androidim.freelite.Host.contact;
import static com.raltelin.androidim.freelite.Host.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.raltelin.androidim.freelite.Host;
import com.raltelin.androidim.freelite.controller.IMService;
import com.raltelin.androidim.freelite.db.DataProvider;
import com.raltelin.androidim.freelite.protocol.ProtocolConstants;
import com.raltelin.androidim.freelite.stubs.oscar.OscarServer;
import com.raltelin.androidim.freelite.util.Config;
import com.raltelin.androidim.freelite.value.RosterValue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

/**
 * The AIM and ICQ jobs through IMService, as the screens call it, against the OSCAR stand-in;
 * results are read where the program puts them: account, roster, message and conference rows.
 */
@RunWith(RobolectricTestRunner.class)
public class OscarJobsTest {
	private static final int AIM = ProtocolConstants.Services.AIM, ICQ = ProtocolConstants.Services.ICQ;

	private OscarServer server;
	private IMService service;

	@Before
	public void setUp() throws Exception {
		// The server and its accounts exist before Host.startService runs, so any sign-in made
		// later in a test can reach them.
		server = OscarServer.start();
		// All four accounts share the password "secret" that signIn sends. The two numeric names
		// are the ones the ICQ test signs in with.
		for (String name : new String[] { "alice", "bob", "123456789", "987654321" }) {
			server.addAccount(name, "secret");
		}
		service = Host.startService();
	}

	@After
	public void tearDown() throws Exception {
		// The conference test sets this static flag to true. Resetting it here keeps it from
		// carrying into later tests run in the same process.
		Config.isPurchased = false;
		// The server's stop method is handed to Host.stopService as a callback rather than called
		// here directly.
		Host.stopService(server::stop);
	}

	/**
	 * Returns the account row id. Every other helper takes this id to find the account's userid,
	 * roster and message rows.
	 */
	private static int signIn(int serviceCode, String name) throws Exception {
		int row = Host.addAccount(serviceCode, name, "secret");
		Host.signIn(row);
		return row;
	}

	/** Two accounts listing each other, signed in, each seeing the other online. */
	private int[] buddies(int serviceCode, String a, String b) throws Exception {
		// Both server lists name the other under "Friends" before either account signs in. Each
		// roster therefore arrives with the sign-in and needs no add request.
		server.addBuddy(a, b, "Friends");
		server.addBuddy(b, a, "Friends");
		int[] rows = { signIn(serviceCode, a), signIn(serviceCode, b) };
		waitForContact(rows[0], b, "online", c -> c.contactPresencecode == 1);
		waitForContact(rows[1], a, "online", c -> c.contactPresencecode == 1);
		return rows;
	}

	/**
	 * Host.settle: the provider writes roster changes in one batch, 5 s after the first, from a
	 * delayed message on the main looper.
	 */
	private static void await(String what, Callable<Boolean> condition) throws Exception {
		Host.settle(what, 15, condition);
	}

	/**
	 * The predicate is tested only once the row exists. After the wait the row is read again, so
	 * the caller gets a fresh RosterValue rather than the one the predicate saw.
	 */
	private static RosterValue waitForContact(int account, String jid, String what, Predicate<RosterValue> condition) throws Exception {
		await(jid + " " + what + " for " + Host.account(account, "userid"), () -> {
			RosterValue c = contact(account, jid);
			return c != null && condition.test(c);
		});
		return contact(account, jid);
	}

	private static void waitForMessage(int account, String from, String text) throws Exception {
		// Requires exactly one incoming row (isbyuser = 0) for that owner, sender and body, so a
		// message stored twice keeps the wait from ending. The owner's userid is read from the
		// account row.
		await("\"" + text + "\" from " + from, () -> count(DataProvider.Message.CONTENT_URI,
				"userid = ? and contactjid = ? and messagebody = ? and isbyuser = 0", Host.account(account, "userid"), from, text) == 1);
	}

	@Test
	public void aimSignInBringsRosterAndPresence() throws Exception {
		// The buddy is listed as "Bob" while the account is "bob". Alice's roster row is looked up
		// by the name as listed.
		server.addBuddy("alice", "Bob", "Friends");
		int alice = signIn(AIM, "alice");
		// Read with no wait, so the test expects the roster row to be stored by the time
		// Host.signIn returns.
		RosterValue bob = contact(alice, "Bob");
		assertEquals("Friends", bob.contactGroup);
		// Bob has not signed in yet, so his row's code has 127 in its low byte. The mask ignores
		// any higher bits of the stored code.
		assertEquals(127, bob.contactPresencecode & 0xFF);

		int bobRow = signIn(AIM, "bob");
		String online = ProtocolConstants.PresenceState.ONLINE_FROM_MUNDUIM;
		waitForContact(alice, "Bob", "online with the status sent at sign-in", c -> c.contactPresencecode == 1 && online.equals(c.statusmsg));
		service.sendPresence(bobRow, ProtocolConstants.PresenceState.AWAY, "at lunch");
		// The account row is expected to show the new code at once, before anything comes back
		// from the server.
		assertEquals("3", Host.account(bobRow, "presencecode"));
		waitForContact(alice, "Bob", "away", c -> c.contactPresencecode == ProtocolConstants.PresenceState.AWAY && "at lunch".equals(c.statusmsg));
	}

	@Test
	public void aimChatGoesBothWaysWithTypingNotices() throws Exception {
		int[] rows = buddies(AIM, "alice", "bob");
		// The typing notice goes out before any message, so bob's row can be checked for
		// CONTACT_TYPING on its own.
		service.sendTypingNotification(contact(rows[0], "bob"), ProtocolConstants.CONTACT_TYPING);
		waitForContact(rows[1], "alice", "typing", c -> c.typingStatus == ProtocolConstants.CONTACT_TYPING);
		service.sendMessage(contact(rows[0], "bob"), "hello bob");
		waitForMessage(rows[1], "alice", "hello bob");
		// Receiving the message is expected to clear the typing state and set chatState to 1 on
		// bob's row for alice.
		RosterValue alice = waitForContact(rows[1], "alice", "no longer typing, the chat open",
				c -> c.typingStatus == ProtocolConstants.CONTACT_NOT_TYPING && c.chatState == 1);
		service.sendMessage(alice, "hi alice");
		waitForMessage(rows[0], "bob", "hi alice");
		// a text of 17,000 characters takes more than 0x7FFF bytes in its TLVs and still arrives
		String longText = "a".repeat(17000);
		service.sendMessage(alice, longText);
		waitForMessage(rows[0], "bob", longText);
	}

	@Test
	public void icqNumbersSignInAtTheirHostAndChat() throws Exception {
		int[] rows = buddies(ICQ, "123456789", "987654321");
		// Contacts of an ICQ account are stored with the ICQ service code.
		assertEquals(ICQ, contact(rows[0], "987654321").contactservice);
		service.sendMessage(contact(rows[0], "987654321"), "ping");
		waitForMessage(rows[1], "123456789", "ping");
		service.sendMessage(contact(rows[1], "123456789"), "pong");
		waitForMessage(rows[0], "987654321", "pong");
	}

	/** Alice asks bob, as the add-contact screen fills the request, and waits for his account to receive it. */
	private RosterValue askBob(int alice, int bob) throws Exception {
		// Host.newContact fills alias "Bobby" and group "Buddies" for the request. Bob's row for
		// alice reaches subscription 1 only once the request arrives.
		service.contactActivity(Host.newContact(alice, "bob", "Bobby", "Buddies"), ProtocolConstants.CONTACT_ADD_SEND);
		assertEquals("sent and waiting", 2, contact(alice, "bob").subscription);
		return waitForContact(bob, "alice", "asking to be added", c -> c.subscription == 1);
	}

	@Test
	public void aimAddRequestIsDenied() throws Exception {
		int alice = signIn(AIM, "alice"), bob = signIn(AIM, "bob");
		// denyAdd removes bob's row for alice at once, as the next assert checks. Alice's row and
		// her server item go only after the refusal travels back, hence the wait.
		service.denyAdd(askBob(alice, bob));
		assertNull(contact(bob, "alice"));
		await("alice's request refused and bob off her list", () -> contact(alice, "bob") == null && !server.hasItem("alice", "bob", 0));
	}

	@Test
	public void aimAddRequestIsAccepted() throws Exception {
		int alice = signIn(AIM, "alice"), bob = signIn(AIM, "bob");
		service.acceptAdd(askBob(alice, bob));
		// The accepted contact reaches subscription 127 and keeps the alias given in the request.
		RosterValue added = waitForContact(alice, "bob", "authorized and online", c -> c.subscription == 127 && c.contactPresencecode == 1);
		assertEquals("Bobby", added.contactalias);
		// After acceptance each server list holds the other, though only alice asked.
		assertTrue(server.hasItem("alice", "bob", 0) && server.hasItem("bob", "alice", 0));
		waitForContact(bob, "alice", "online for the accepting side", c -> c.contactPresencecode == 1);
	}

	@Test
	public void aimDeleteRemovesTheContactFromRosterAndList() throws Exception {
		int[] rows = buddies(AIM, "alice", "bob");
		service.contactActivity(contact(rows[0], "bob"), ProtocolConstants.CONTACT_DELETE);
		assertNull(contact(rows[0], "bob"));
		await("bob leaves alice's list", () -> !server.hasItem("alice", "bob", 0));
		// The group item stays on alice's server list after its only member has gone.
		assertTrue(server.hasItem("alice", "Friends", 1));
	}

	@Test
	public void aimBlockHidesBothWaysUntilUnblocked() throws Exception {
		int[] rows = buddies(AIM, "alice", "bob");
		service.contactActivity(contact(rows[0], "bob"), ProtocolConstants.CONTACT_BLOCK);
		// Blocking is expected to mark bob's row blocked and show him offline together. Bob in
		// turn sees alice offline.
		RosterValue bob = waitForContact(rows[0], "bob", "blocked and offline", c -> c.contactBlockCode == 1 && (c.contactPresencecode & 0xFF) == 127);
		waitForContact(rows[1], "alice", "hidden from the blocked contact", c -> (c.contactPresencecode & 0xFF) == 127);
		// While bob is blocked, the server keeps an item of kind 3 for him on alice's list. The
		// unblock removes it, as the later assertFalse checks.
		assertTrue(server.hasItem("alice", "bob", 3));

		service.contactActivity(bob, ProtocolConstants.CONTACT_UNBLOCK);
		waitForContact(rows[0], "bob", "unblocked", c -> c.contactBlockCode == 2);
		waitForContact(rows[1], "alice", "visible again", c -> c.contactPresencecode == 1);
		assertFalse(server.hasItem("alice", "bob", 3));
		// the presence sent on unblocking came while the row still read blocked; the next one shows
		service.sendPresence(rows[1], ProtocolConstants.PresenceState.BUSY, "busy");
		waitForContact(rows[0], "bob", "shown busy", c -> c.contactPresencecode == ProtocolConstants.PresenceState.BUSY);
		service.sendMessage(contact(rows[1], "alice"), "back");
		waitForMessage(rows[0], "bob", "back");
	}

	private static boolean conferenceRow(int account, String conference, String jid, int state) {
		return count(DataProvider.ActiveConference.CONTENT_URI, "conferenceid = ? and userid = ? and contactjid = ? and state = ?",
				conference, Host.account(account, "userid"), jid, String.valueOf(state)) == 1;
	}

	@Test
	public void aimConferenceInviteJoinChatAndLeave() throws Exception {
		// Set before anything else so the conference calls run with the flag on.
		Config.isPurchased = true;
		int[] rows = buddies(AIM, "alice", "bob");
		// The returned room name serves as conferenceid in both accounts' rows and as the key of
		// the server's member list.
		String room = service.sendConferenceInvitation(rows[0], new String[] { "bob" });
		assertNotNull(room);
		// Alice's row for bob reads INVITER right after the call. Bob's INVITEE row for alice
		// appears only after the invitation reaches his session.
		assertTrue(conferenceRow(rows[0], room, "bob", ProtocolConstants.ActiveConferenceState.INVITER));
		await("bob's invitation", () -> conferenceRow(rows[1], room, "alice", ProtocolConstants.ActiveConferenceState.INVITEE));

		service.acceptConference(rows[1], room);
		await("bob in the room", () -> conferenceRow(rows[0], room, "bob", ProtocolConstants.ActiveConferenceState.JOINED));
		// The server's member list is expected in exactly this order.
		assertEquals(Arrays.asList("alice", "bob"), server.roomMembers(room));
		service.sendConferenceMessage(rows[0], room, "welcome");
		// The userid 'bob' is written as a literal, so the check relies on the AIM account's
		// userid being its sign-in name.
		await("the room message at bob", () -> count(DataProvider.ConferenceMessage.CONTENT_URI,
				"conferenceid = ? and userid = 'bob' and contactjid = 'alice' and messagebody = 'welcome'", room) == 1);

		service.leaveConference(rows[1], room);
		// Leaving removes bob's row from alice's conference rows entirely rather than changing its
		// state.
		await("bob gone from alice's conference", () -> count(DataProvider.ActiveConference.CONTENT_URI,
				"conferenceid = ? and userid = 'alice' and contactjid = 'bob'", room) == 0);
		assertEquals(Arrays.asList("alice"), server.roomMembers(room));
	}

	@Test
	public void aimSignOutEndsTheSessionAndItsRoster() throws Exception {
		int[] rows = buddies(AIM, "alice", "bob");
		// Right after logout the account row holds the offline code and loginstate 0, and the
		// roster row for bob is gone with no wait. Only bob's view of alice needs polling.
		service.logout(rows[0], ProtocolConstants.PresenceState.OFFLINE_STR);
		assertEquals("127", Host.account(rows[0], "presencecode"));
		assertEquals("0", Host.account(rows[0], "loginstate"));
		assertNull(contact(rows[0], "bob"));
		waitForContact(rows[1], "alice", "offline", c -> (c.contactPresencecode & 0xFF) == 127);
		assertFalse(server.isOnline("alice"));
	}

	@Test
	public void aimWrongPasswordEndsInTheInvalidLoginState() throws Exception {
		// The account is added with "wrong" while the server holds "secret". login is called
		// directly on the account value and the outcome is polled from the account row.
		int row = Host.addAccount(AIM, "alice", "wrong");
		service.login(Host.accountValue(row));
		await("the refused sign-in", () -> "7".equals(Host.account(row, "loginstate")));
		assertEquals("127", Host.account(row, "presencecode"));
		assertEquals(ProtocolConstants.PresenceState.OFFLINE_STR, Host.account(row, "statusmsg"));
		// No session stays in mapSession for a refused account.
		assertFalse(service.mapSession.containsKey(row));
		assertFalse(server.isOnline("alice"));
	}
}
