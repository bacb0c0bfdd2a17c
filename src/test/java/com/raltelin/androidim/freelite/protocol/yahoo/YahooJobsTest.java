/*
 * Runs the Yahoo paths of IMService against a local YahooServer holding ann and bob. setUp has
 * already added both accounts to the app under service code 1. Tests sign in through friends,
 * which puts each account on the other's server list, or through annAsksBob, which starts from
 * empty lists and sends an add request. Results are read from roster, account, message and
 * conference rows. Most waits go through Host.settle with a limit of 20.
 */
package com.raltelin.androidim.freelite.protocol.yahoo;

import static com.raltelin.androidim.freelite.Host.roster;
import static com.raltelin.androidim.freelite.Host.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.raltelin.androidim.freelite.Host;
import com.raltelin.androidim.freelite.controller.IMService;
import com.raltelin.androidim.freelite.db.DataProvider;
import com.raltelin.androidim.freelite.protocol.ProtocolConstants;
import com.raltelin.androidim.freelite.stubs.yahoo.YahooServer;
import com.raltelin.androidim.freelite.util.Config;
import com.raltelin.androidim.freelite.value.RosterValue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Objects;
import java.util.concurrent.Callable;

/**
 * The Yahoo jobs, two accounts of one IMService against the stand-in server, each checked where
 * the program stores it: account rows, roster, messages and conference tables.
 */
@RunWith(RobolectricTestRunner.class)
public class YahooJobsTest {
	private YahooServer server;
	private IMService service;
	private int ann, bob;

	@Before
	public void setUp() throws Exception {
		// The server is started and given both accounts before the service starts.
		server = YahooServer.start();
		server.addAccount("ann", "pw-ann");
		server.addAccount("bob", "pw-bob");
		service = Host.startService();
		// with kept passwords, so that an account signed out can sign in again
		ann = Host.addAccount(1, "ann", "pw-ann");
		bob = Host.addAccount(1, "bob", "pw-bob");
	}

	@After
	public void tearDown() throws Exception {
		// Reset because the conference test sets this static flag.
		Config.isPurchased = false;
		Host.stopService(server::stop);
	}

	/** Waits while the clock runs on: the provider writes roster changes in batches seconds later. */
	private static void await(String argWhat, Callable<Boolean> argCondition) throws Exception {
		Host.settle(argWhat, 20, argCondition);
	}

	private static void waitRoster(String argOwner, String argContact, String argColumn, String argValue) throws Exception {
		await(argOwner + "'s " + argContact + " " + argColumn + " " + argValue,
				() -> Objects.equals(argValue, roster(argOwner, argContact, argColumn)));
	}

	/** Waits for a message from the contact in the owner's chat. */
	private static void waitMessage(String argOwner, String argContact, String argBody) throws Exception {
		await(argOwner + " receives " + argBody, () -> Host.received(argOwner, argContact, argBody));
	}

	private void friends() throws Exception {
		// The server's addBuddy takes the owner, then the group, then the buddy.
		server.addBuddy("ann", "Friends", "bob");
		server.addBuddy("bob", "Friends", "ann");
		Host.signIn(bob);
		Host.signIn(ann);
		// Both sides must see the other at code 1 before any test goes on.
		waitRoster("ann", "bob", "presencecode", "1");
		waitRoster("bob", "ann", "presencecode", "1");
	}

	/** Ann asks bob to add her as the add-contact screen does; bob's session files the request. */
	private void annAsksBob() throws Exception {
		Host.signIn(bob);
		Host.signIn(ann);
		service.contactActivity(Host.newContact(ann, "bob", "Bobby", "Friends"), ProtocolConstants.CONTACT_ADD_SEND);
		// Ann's row reads "2" as soon as the request is sent. Bob's row for ann reaches "1" once
		// his session files it.
		assertEquals("2", roster("ann", "bob", "state"));
		waitRoster("bob", "ann", "state", "1");
	}

	@Test
	public void signInBringsTheRosterAndPresence() throws Exception {
		friends();
		assertEquals("Friends", roster("ann", "bob", "groupname"));
		// Bob's status text right after sign-in is the ONLINE_FROM_MUNDUIM text.
		assertEquals(ProtocolConstants.PresenceState.ONLINE_FROM_MUNDUIM, roster("ann", "bob", "statusmsg"));

		// Codes sent and codes seen at ann: 2 stays 2 with its text, 5 shows as 127, and 1 as 1.
		// The account row takes bob's text with no wait.
		service.sendPresence(bob, 2, "At lunch");
		waitRoster("ann", "bob", "statusmsg", "At lunch");
		assertEquals("2", roster("ann", "bob", "presencecode"));
		assertEquals("At lunch", Host.account(bob, "statusmsg"));
		service.sendPresence(bob, 5, "");
		waitRoster("ann", "bob", "presencecode", "127");
		service.sendPresence(bob, 1, "");
		waitRoster("ann", "bob", "presencecode", "1");
	}

	@Test
	public void chatGoesBothWaysWithTyping() throws Exception {
		friends();
		// Ann's typing notice reaches bob's row before the message, and the message then clears
		// it.
		service.sendTypingNotification(Host.contact(ann, "ann", "bob"), ProtocolConstants.CONTACT_TYPING);
		waitRoster("bob", "ann", "typingstatus", "1");
		service.sendMessage(Host.contact(ann, "ann", "bob"), "hi bob");
		waitMessage("bob", "ann", "hi bob");
		waitRoster("bob", "ann", "typingstatus", "0");
		// Bob's text is wrapped in a font tag, and ann's chat is expected to hold "hi ann" from
		// bob.
		service.sendMessage(Host.contact(bob, "bob", "ann"), "<font face=\"Arial\">hi ann</font>");
		waitMessage("ann", "bob", "hi ann");
	}

	@Test
	public void anAliasInAnyScriptIsKeptOnTheServer() throws Exception {
		friends();
		RosterValue edit = Host.contact(ann, "ann", "bob");
		// A six-character alias in a non-Latin script, with the group emptied. Signing out and in
		// again reloads the roster, so the alias seen afterwards comes from the server.
		edit.contactalias = "\u5f20\u4e09\u674e\u56db\u738b\u4e94";
		edit.contactGroup = "";
		service.contactActivity(edit, ProtocolConstants.CONTACT_EDIT);
		service.logout(ann, ProtocolConstants.PresenceState.OFFLINE_STR);
		Host.signIn(ann);
		waitRoster("ann", "bob", "contactalias", "\u5f20\u4e09\u674e\u56db\u738b\u4e94");
	}

	@Test
	public void anAcceptedRequestMakesBothBuddies() throws Exception {
		annAsksBob();
		RosterValue answer = Host.contact(bob, "bob", "ann");
		// Bob files ann under "Pals" as he accepts.
		answer.contactGroup = "Pals";
		service.acceptAdd(answer);
		waitRoster("ann", "bob", "state", "127");
		waitRoster("ann", "bob", "presencecode", "1");
		// bob's own request back is answered by ann's session at once
		waitRoster("bob", "ann", "state", "127");
		waitRoster("bob", "ann", "presencecode", "1");
	}

	@Test
	public void aDeniedRequestRemovesTheContactOnBothSides() throws Exception {
		annAsksBob();
		service.denyAdd(Host.contact(bob, "bob", "ann"));
		// Denying removes bob's row at once. Ann's row for bob goes only once the refusal reaches
		// her session.
		assertNull(roster("bob", "ann", "_id"));
		await("ann's row for bob to go", () -> roster("ann", "bob", "_id") == null);
	}

	@Test
	public void aDeletedContactStaysOffTheRoster() throws Exception {
		friends();
		service.contactActivity(Host.contact(bob, "bob", "ann"), ProtocolConstants.CONTACT_DELETE);
		// Bob's row goes at once, and signing out and in again shows the server does not bring it
		// back. Ann's row for bob and its group stay.
		assertNull(roster("bob", "ann", "_id"));
		service.logout(bob, ProtocolConstants.PresenceState.OFFLINE_STR);
		Host.signIn(bob);
		assertNull(roster("bob", "ann", "_id"));
		assertEquals("Friends", roster("ann", "bob", "groupname"));
	}

	@Test
	public void aBlockedContactIsSilencedUntilUnblocked() throws Exception {
		friends();
		service.contactActivity(Host.contact(bob, "bob", "ann"), ProtocolConstants.CONTACT_BLOCK);
		waitRoster("bob", "ann", "blocked", "1");
		// The blocked contact reads offline on bob's side right away.
		assertEquals("127", roster("bob", "ann", "presencecode"));
		// the server keeps the block: it lists ann as ignored at bob's next sign-in
		service.logout(bob, ProtocolConstants.PresenceState.OFFLINE_STR);
		Host.signIn(bob);
		// Read with no wait: the blocked flag is expected to be back once the sign-in returns.
		assertEquals("1", roster("bob", "ann", "blocked"));
		// Sent while bob ignores ann. It is checked only at the end, after a later message has
		// arrived.
		service.sendMessage(Host.contact(ann, "ann", "bob"), "blocked words");

		service.contactActivity(Host.contact(bob, "bob", "ann"), ProtocolConstants.CONTACT_UNBLOCK);
		waitRoster("bob", "ann", "blocked", "2");
		service.sendMessage(Host.contact(ann, "ann", "bob"), "heard again");
		waitMessage("bob", "ann", "heard again");
		// No row in the Message table holds the blocked text, for either account.
		assertNull(value(DataProvider.Message.CONTENT_URI, "_id", "messagebody = ?", "blocked words"));
	}

	@Test
	public void aConferenceIsJoinedChattedInAndLeft() throws Exception {
		Config.isPurchased = true;
		friends();
		// The returned name is the conference id in every row checked below.
		String conference = service.sendConferenceInvitation(ann, new String[] { "bob" });
		await("bob's invitation", () -> value(DataProvider.ActiveConference.CONTENT_URI, "state",
				"conferenceid = ? and userid = ? and contactjid = ?", conference, "bob", "ann") != null);
		service.acceptConference(bob, conference);
		// Bob's acceptance shows on ann's side as state "2" for her row about bob.
		await("bob joined", () -> "2".equals(value(DataProvider.ActiveConference.CONTENT_URI, "state",
				"conferenceid = ? and userid = ? and contactjid = ?", conference, "ann", "bob")));

		service.sendConferenceMessage(bob, conference, "hello all");
		waitConferenceMessage(conference, "ann", "bob", "hello all");
		service.sendConferenceMessage(ann, conference, "welcome");
		waitConferenceMessage(conference, "bob", "ann", "welcome");

		service.leaveConference(bob, conference);
		// Leaving removes ann's row for bob entirely.
		await("bob left", () -> value(DataProvider.ActiveConference.CONTENT_URI, "_id",
				"conferenceid = ? and userid = ? and contactjid = ?", conference, "ann", "bob") == null);
	}

	private static void waitConferenceMessage(String argConference, String argOwner, String argFrom, String argBody)
			throws Exception {
		await(argOwner + " reads " + argBody, () -> value(DataProvider.ConferenceMessage.CONTENT_URI, "_id",
				"conferenceid = ? and userid = ? and contactjid = ? and messagebody = ?", argConference, argOwner, argFrom,
				argBody) != null);
	}

	@Test
	public void signingOutTakesTheAccountOffline() throws Exception {
		friends();
		service.logout(bob, ProtocolConstants.PresenceState.OFFLINE_STR);
		assertNull(roster("bob", "ann", "_id"));
		waitRoster("ann", "bob", "presencecode", "127");
		// the closed connection is no network failure: nothing signs bob in again
		assertEquals("127", Host.account(bob, "presencecode"));
		assertEquals("0", Host.account(bob, "loginstate"));
	}

	@Test
	public void aWrongPasswordEndsInTheInvalidLoginState() throws Exception {
		// The app holds "nope" for carol while the server is given "right", so the sign-in is
		// refused.
		int wrong = Host.addAccount(1, "carol", "nope");
		server.addAccount("carol", "right");
		service.login(Host.accountValue(wrong));
		Host.waitFor("the refused sign-in", 10, () -> "7".equals(Host.account(wrong, "loginstate")));
		assertEquals("127", Host.account(wrong, "presencecode"));
		assertEquals(ProtocolConstants.PresenceState.OFFLINE_STR, Host.account(wrong, "statusmsg"));
	}

	@Test
	public void aTokenServerAnsweringEmptyPagesEndsTheSignIn() throws Exception {
		// With the token server answering empty pages, the sign-in is expected to end at
		// loginstate "7" and the offline code, like a wrong password.
		server.tokenServerEmpty = true;
		service.login(Host.accountValue(ann));
		Host.waitFor("the failed sign-in", 10, () -> "7".equals(Host.account(ann, "loginstate")));
		assertEquals("127", Host.account(ann, "presencecode"));
	}
}
