/*
 * Runs the MSN jobs end to end. setUp starts an MsnServer with two accounts, starts IMService
 * through Host, binds IMServiceConnection through a bare Activity, and adds both accounts to the
 * provider. Each test calls IMService as the screens do, then waits with Host.settle until the
 * provider's roster, account, message or conference rows show the expected value. tearDown stops
 * the service with the server, then clears the static conference lists, the purchase flag and the
 * connection's current activity, because these statics outlive a single test.
 */
package com.raltelin.androidim.freelite.protocol.msn;

import static com.raltelin.androidim.freelite.Host.roster;
import static com.raltelin.androidim.freelite.Host.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.raltelin.androidim.freelite.Host;
import com.raltelin.androidim.freelite.controller.IMService;
import com.raltelin.androidim.freelite.controller.IMServiceConnection;
import com.raltelin.androidim.freelite.db.DataProvider;
import com.raltelin.androidim.freelite.protocol.ProtocolConstants;
import com.raltelin.androidim.freelite.stubs.msn.MsnServer;
import com.raltelin.androidim.freelite.util.Config;
import com.raltelin.androidim.freelite.value.AccountValue;
import com.raltelin.androidim.freelite.value.RosterValue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

/**
 * The MSN jobs through IMService, the way the screens call it, with two accounts signed in to one
 * service against the stand-in server; results are read where the program puts them.
 */
@RunWith(RobolectricTestRunner.class)
public class MsnJobsTest {
	/**
	 * The sign-in names on both sides. The passwords given to the server and to Host.addAccount
	 * must match for a sign-in to succeed.
	 */
	private static final String ALICE = "alice@hotmail.com", BOB = "bob@hotmail.com";
	private MsnServer server;
	private IMService service;
	/**
	 * Provider row ids of the two accounts, returned by Host.addAccount and passed to the service
	 * and Host calls.
	 */
	private int alice, bob;

	@Before
	public void setUp() throws Exception {
		server = MsnServer.start();
		server.addAccount(ALICE, "secret-a");
		server.addAccount(BOB, "secret-b");
		service = Host.startService();
		// MSNSession reaches the service through IMServiceConnection, which a screen binds
		IMServiceConnection.startService(Robolectric.buildActivity(Activity.class).setup().get());
		// Lets the main looper run what startService posted, so the connection is in place before
		// any account signs in.
		ShadowLooper.idleMainLooper();
		alice = Host.addAccount(2, ALICE, "secret-a");
		bob = Host.addAccount(2, BOB, "secret-b");
	}

	@After
	public void tearDown() throws Exception {
		// The server's stop is handed to Host.stopService, so both shut down together.
		Host.stopService(server::stop);
		MSNSBSession.finalConferenceList.clear();
		MSNSBSession.confIDList.clear();
		// The conference test sets this static to true, so it is reset here for the other tests.
		Config.isPurchased = false;
		// no later test may reach this screen through the connection's statics
		IMServiceConnection.currentActivity = null;
	}

	/**
	 * Makes each account a contact of the other before sign-in, so each roster holds the other. It
	 * returns only once both see the other with presence code "1".
	 */
	private void signInFriends() throws Exception {
		server.befriend(ALICE, BOB);
		Host.signIn(alice);
		Host.signIn(bob);
		waitRoster(ALICE, BOB, "presencecode", "1");
		waitRoster(BOB, ALICE, "presencecode", "1");
	}

	/** Waits with the device's clock running: the provider writes roster changes in batches 5 s apart. */
	private static void await(String what, Callable<Boolean> condition) throws Exception {
		Host.settle(what, 15, condition);
	}

	/**
	 * expected sits on the left, so a missing roster row (null) just means keep waiting instead of
	 * throwing.
	 */
	private static void waitRoster(String user, String contact, String column, String expected) throws Exception {
		await(user + "'s " + contact + " " + column + " " + expected, () -> expected.equals(roster(user, contact, column)));
	}

	/**
	 * Matches the body exactly. A non-null _id means a stored row exists for that user, contact
	 * and body.
	 */
	private static boolean received(String user, String contact, String body) {
		return value(DataProvider.Message.CONTENT_URI, "_id", "userid = ? and contactjid = ? and messagebody = ?", user,
				contact, body) != null;
	}

	/**
	 * While ALICE is alone, BOB shows presence code "127". Once BOB signs in, both sides show "1".
	 * BOB's presence and status message then reach ALICE's roster and are also written to BOB's
	 * own account row.
	 */
	@Test
	public void signInBringsTheRosterAndPresence() throws Exception {
		server.befriend(ALICE, BOB);
		Host.signIn(alice);
		waitRoster(ALICE, BOB, "presencecode", "127");
		Host.signIn(bob);
		waitRoster(ALICE, BOB, "presencecode", "1");
		waitRoster(BOB, ALICE, "presencecode", "1");

		service.sendPresence(bob, 2, "in a meeting");
		waitRoster(ALICE, BOB, "presencecode", "2");
		waitRoster(ALICE, BOB, "statusmsg", "in a meeting");
		assertEquals("2", Host.account(bob, "presencecode"));
	}

	/**
	 * A message from ALICE lands in BOB's message table, and a typing notification sets BOB's
	 * typingstatus for ALICE to "1". BOB's reply reaches ALICE and leaves chatstate "1" on BOB's
	 * side.
	 */
	@Test
	public void chatGoesBothWaysWithTyping() throws Exception {
		signInFriends();
		RosterValue toBob = Host.contact(alice, ALICE, BOB);
		service.sendMessage(toBob, "hello bob");
		await("bob gets the message", () -> received(BOB, ALICE, "hello bob"));

		service.sendTypingNotification(toBob, ProtocolConstants.CONTACT_TYPING);
		waitRoster(BOB, ALICE, "typingstatus", "1");

		service.sendMessage(Host.contact(bob, BOB, ALICE), "hi alice");
		await("alice gets the answer", () -> received(ALICE, BOB, "hi alice"));
		waitRoster(BOB, ALICE, "chatstate", "1");
	}

	/**
	 * The sender's row reads state "2" right after the call, with no waiting. The receiver gets a
	 * pending row with state "1", and accepting it into "Friends" brings both sides online.
	 */
	@Test
	public void addRequestAcceptedShowsBothOnline() throws Exception {
		Host.signIn(alice);
		Host.signIn(bob);
		service.contactActivity(Host.newContact(alice, BOB, BOB, "Friends"), ProtocolConstants.CONTACT_ADD_SEND);
		assertEquals("2", roster(ALICE, BOB, "state"));
		waitRoster(BOB, ALICE, "state", "1");

		RosterValue request = Host.contact(bob, BOB, ALICE);
		request.contactGroup = "Friends";
		service.acceptAdd(request);
		waitRoster(ALICE, BOB, "presencecode", "1");
		waitRoster(BOB, ALICE, "presencecode", "1");
	}

	/**
	 * Denying removes the pending row at once. Signing in again shows the server stored the
	 * refusal as a block.
	 */
	@Test
	public void addRequestDeniedIsDropped() throws Exception {
		Host.signIn(alice);
		Host.signIn(bob);
		service.contactActivity(Host.newContact(alice, BOB, BOB, "Friends"), ProtocolConstants.CONTACT_ADD_SEND);
		waitRoster(BOB, ALICE, "state", "1");

		service.denyAdd(Host.contact(bob, BOB, ALICE));
		assertNull(roster(BOB, ALICE, "state"));
		// the server keeps the answer: signed in again (the password kept), bob has alice blocked, no longer pending
		service.logout(bob, ProtocolConstants.PresenceState.OFFLINE_STR);
		Host.signIn(bob);
		waitRoster(BOB, ALICE, "blocked", "1");
	}

	/**
	 * Deleting removes the row on ALICE's side at once, and BOB then sees ALICE as "127".
	 */
	@Test
	public void deletedContactStopsSeeingTheUser() throws Exception {
		signInFriends();
		service.contactActivity(Host.contact(alice, ALICE, BOB), ProtocolConstants.CONTACT_DELETE);
		assertNull(roster(ALICE, BOB, "state"));
		waitRoster(BOB, ALICE, "presencecode", "127");
	}

	/**
	 * Blocking sets blocked "1" and unblocking sets "2". BOB sees ALICE go to "127" and come back
	 * to "1".
	 */
	@Test
	public void blockHidesTheUserAndUnblockShowsAgain() throws Exception {
		signInFriends();
		service.contactActivity(Host.contact(alice, ALICE, BOB), ProtocolConstants.CONTACT_BLOCK);
		waitRoster(ALICE, BOB, "blocked", "1");
		waitRoster(BOB, ALICE, "presencecode", "127");

		service.contactActivity(Host.contact(alice, ALICE, BOB), ProtocolConstants.CONTACT_UNBLOCK);
		waitRoster(ALICE, BOB, "blocked", "2");
		waitRoster(BOB, ALICE, "presencecode", "1");
	}

	/**
	 * The purchase flag is set before sign-in. BOB joins the invited conference with state "2". A
	 * conference message arrives as an ordinary message from ALICE, and BOB's direct reply is
	 * stored as a conference message.
	 */
	@Test
	public void conferenceInvitesChatsAndLeaves() throws Exception {
		Config.isPurchased = true;
		signInFriends();
		String conference = service.sendConferenceInvitation(alice, new String[] { BOB });
		assertNotNull(conference);
		await("bob joins", () -> "2".equals(value(DataProvider.ActiveConference.CONTENT_URI, "state",
				"conferenceid = ? and contactjid = ?", conference, BOB)));
		waitRoster(ALICE, BOB, "conferencestate", "2");

		service.sendConferenceMessage(alice, conference, "hello all");
		await("bob gets the conference message", () -> received(BOB, ALICE, "hello all"));
		service.sendMessage(Host.contact(bob, BOB, ALICE), "hello alice");
		await("the answer shows in the conference", () -> value(DataProvider.ConferenceMessage.CONTENT_URI, "_id",
				"conferenceid = ? and contactjid = ? and messagebody = ?", conference, BOB, "hello alice") != null);

		service.leaveConference(alice, conference);
		service.sendConferenceMessage(alice, conference, "after leaving");
		service.sendMessage(Host.contact(alice, ALICE, BOB), "one to one");
		// The direct message is sent after the post-leave conference message, so once it has
		// arrived, the missing "after leaving" row can be trusted.
		await("bob gets the direct message", () -> received(BOB, ALICE, "one to one"));
		assertFalse(received(BOB, ALICE, "after leaving"));
	}

	/**
	 * Signing out writes "127" to the account and keeps "msn11" as its server. The msn11 roster is
	 * removed and BOB sees ALICE offline.
	 */
	@Test
	public void signOutDropsTheRosterAndShowsOffline() throws Exception {
		signInFriends();
		service.logout(alice, ProtocolConstants.PresenceState.OFFLINE_STR);
		assertEquals("127", Host.account(alice, "presencecode"));
		assertEquals("msn11", Host.account(alice, "server"));
		assertNull("msn11 drops the roster", roster(ALICE, BOB, "state"));
		waitRoster(BOB, ALICE, "presencecode", "127");
	}

	/**
	 * A refused password ends with loginstate "7" and presence "127", and no session is kept in
	 * mapSession for the account.
	 */
	@Test
	public void wrongPasswordEndsInvalid() throws Exception {
		AccountValue account = Host.accountValue(alice);
		account.password = "not-it";
		service.login(account);
		await("the login state for a wrong password", () -> "7".equals(Host.account(alice, "loginstate")));
		assertEquals("127", Host.account(alice, "presencecode"));
		assertFalse(service.mapSession.containsKey(alice));
	}
}
