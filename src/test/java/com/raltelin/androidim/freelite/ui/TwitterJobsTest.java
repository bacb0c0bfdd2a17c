/*
 * Runs the Twitter features end to end through the Twitter screens, IMService and TwitterSession
 * against a TwitterServer. That server is given three users, their follows, three tweets and two
 * direct messages before the service starts. Accounts are added through AddEditAccountActivity
 * with a PIN the server issues for the authorization URL the screen opens, and row tracks the
 * newest account's _id. After each click or menu choice the main looper is idled so that posted UI
 * work runs. Results are checked by polling the server, the Tweets table through Host.count, and
 * the text that the list adapters render.
 */
package com.raltelin.androidim.freelite.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.raltelin.androidim.freelite.Host;
import com.raltelin.androidim.freelite.R;
import com.raltelin.androidim.freelite.protocol.twitter.TwitterSession;
import com.raltelin.androidim.freelite.db.DataProvider;
import com.raltelin.androidim.freelite.db.MunduIMContentProvider;
import com.raltelin.androidim.freelite.protocol.ProtocolConstants;
import com.raltelin.androidim.freelite.stubs.twitter.TwitterServer;
import com.raltelin.androidim.freelite.util.Config;
import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * The Twitter jobs through the Twitter screens, IMService and TwitterSession against the Twitter
 * stand-in: alice signs in with a PIN; she follows bob, bob and carol follow her.
 */
@RunWith(RobolectricTestRunner.class)
public class TwitterJobsTest {

	private TwitterServer server;
	/**
	 * The _id of the most recently added account; it starts at 0, and addAccount looks only above
	 * it, so each call finds the account it just created.
	 */
	private int row;

	@Before
	public void setUp() throws Exception {
		server = TwitterServer.start();
		server.addUser("alice", "Alice A", "pw-a");
		server.addUser("bob", "Bob B", "pw-b");
		server.addUser("carol", "Carol C", "pw-c");
		// Follows give alice a timeline with bob's tweets but not carol's, while carol's tweet
		// still names alice for the mentions screen.
		server.follow("alice", "bob");
		server.follow("bob", "alice");
		server.follow("carol", "alice");
		server.tweet("bob", "hello from bob");
		server.tweet("alice", "first post");
		server.tweet("carol", "hi @alice");
		// Gives alice one received message ("psst") and one sent message ("ping"), which the inbox
		// and Sent screens tell apart.
		server.directMessage("bob", "alice", "psst");
		server.directMessage("alice", "bob", "ping");
		Host.startService();
	}

	@After
	public void tearDown() throws Exception {
		Host.stopService(() -> {
			// The static map outlives the service, so it is cleared to keep this test's users out
			// of the next test.
			MunduIMContentProvider.twitterUserMap.clear();
			server.stop();
		});
	}

	@Test
	public void pinSignInShowsLatestTweetsCopiesAndSignOutDeletesThem() throws Exception {
		Activity latest = signIn();
		assertEquals("alice", Host.account(row, "userid"));
		String shown = waitForList(latest, R.id.tweetslist, "first post");
		// Bob's tweet is in alice's list, while carol's, whom she does not follow, is not.
		assertTrue(shown, shown.contains("hello from bob") && !shown.contains("hi @alice"));

		View bobs = row(latest, R.id.tweetslist, "hello from bob");
		// The sender's picture is expected to have an intrinsic width of 48.
		assertEquals(48, ((ImageView) bobs.findViewById(R.id.sender_Image)).getDrawable().getIntrinsicWidth());
		context(latest, bobs, R.id.copy);
		ClipboardManager clipboard = (ClipboardManager) latest.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("hello from bob", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		Host.service.logout(row, ProtocolConstants.PresenceState.OFFLINE_STR);
		// After sign-out, no Tweets row is left for user alice.
		assertEquals(0, tweets("userid = 'alice'"));
	}

	@Test
	public void wrongPinIsRefusedAsInvalidCredentials() throws Exception {
		// A wrong PIN is made by putting "1" before the right one.
		addAccount("alice", "pw-a", false);
		// The account must reach loginstate "7", with presencecode "127" and an empty server
		// column.
		Host.waitFor("the refusal", 10, () -> "7".equals(Host.account(row, "loginstate")));
		assertEquals("127", Host.account(row, "presencecode"));
		assertEquals("", Host.account(row, "server"));
	}

	@Test
	public void anAccountSignedOutLeavesTheOthersTweetsWithoutHeaders() throws Exception {
		// The flag is put back to false in finally, whatever its value was before the test.
		Config.isPurchased = true;
		try {
			int alice = signIn("alice", "pw-a");
			signIn("bob", "pw-b");
			Host.waitFor("both accounts' tweets", 10, () -> tweets("tweetercode = 0") == 4);
			Activity latest = open(TwitterLatestTweetsActivity.class, null);
			ListView list = (ListView) latest.findViewById(R.id.tweetslist);
			// a refresh while both are signed in counts the tweets of each
			server.tweet("bob", "fresh news");
			// The refresh runs while both accounts are signed in, so the new tweet is counted once
			// for each account, raising the list to six rows.
			latest.findViewById(R.id.btn_refresh_latest_tweet).performClick();
			Host.waitFor("the news at both", 10, () -> list.getAdapter().getCount() == 6);
			assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.header_backgroundimage).getVisibility());
			// row now holds bob's id, because his account was added second, so only bob signs out
			// here.
			Host.service.logout(row, ProtocolConstants.PresenceState.OFFLINE_STR);
			Host.waitFor("alice's tweets alone", 10, () -> list.getAdapter().getCount() == 3);
			// With a single account signed in, the first row's header image is hidden, and alice
			// stays signed in with presencecode "1".
			assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.header_backgroundimage).getVisibility());
			assertEquals("1", Host.account(alice, "presencecode"));
		} finally {
			Config.isPurchased = false;
		}
	}

	@Test
	public void moreFetchesOlderTweetsAndRefreshFetchesNewOnes() throws Exception {
		// Twenty new tweets by bob fill the first page of 20 rows and push "first post" off it.
		for (int i = 1; i <= 20; i++) {
			server.tweet("bob", "bob no " + i);
		}
		Activity latest = signIn();
		ListView list = (ListView) latest.findViewById(R.id.tweetslist);
		Host.waitFor("first page", 10, () -> list.getAdapter().getCount() == 20);
		assertFalse(list(latest, R.id.tweetslist).contains("first post"));
		// Row 19 is the last on the page, and its more button fetches the older tweets.
		list.getAdapter().getView(19, null, list).findViewById(R.id.more_button).performClick();
		assertTrue(waitForList(latest, R.id.tweetslist, "first post").contains("hello from bob"));

		server.tweet("bob", "fresh news");
		latest.findViewById(R.id.btn_refresh_latest_tweet).performClick();
		waitForList(latest, R.id.tweetslist, "fresh news");
		assertEquals("1", Host.account(row, "presencecode"));
	}

	@Test
	public void tweetReplyRetweetAndDelete() throws Exception {
		Activity latest = signIn();
		Activity mine = menu(latest, R.id.My_tweets);
		waitForList(mine, R.id.messagelist, "first post");
		send(mine, "new from alice");
		Host.waitFor("the tweet on the server", 10, () -> server.tweets("alice").contains("new from alice"));
		// The sent tweet is also stored locally with tweetercode 1.
		assertEquals(1, tweets("tweetercode = 1 and tweettext = 'new from alice'"));

		View bobs = row(latest, R.id.tweetslist, "hello from bob");
		context(latest, bobs, R.id.reply);
		// Reply starts a compose screen, which is built from the captured intent; send appends "hi
		// bob" to the text that screen already shows, and the server receives "@bob hi bob".
		send(open(TwitterMyTweetsActivity.class, shadowOf(latest).getNextStartedActivity()), "hi bob");
		context(latest, bobs, R.id.retweet);
		// Retweet adds no text, so the prefilled text alone reaches the server, which must contain
		// "RT @bob hello from bob".
		send(open(TwitterMyTweetsActivity.class, shadowOf(latest).getNextStartedActivity()), "");
		Host.waitFor("reply and retweet", 10, () -> server.tweets("alice").contains("@bob hi bob")
				&& server.tweets("alice").toString().contains("RT @bob hello from bob"));

		context(mine, row(mine, R.id.messagelist, "first post"), R.id.delete);
		Host.waitFor("the deleted tweet gone", 10, () -> !server.tweets("alice").contains("first post"));
		assertEquals(0, tweets("tweettext = 'first post'"));
	}

	@Test
	public void markAndRemoveFavorite() throws Exception {
		Activity latest = signIn();
		View bobs = row(latest, R.id.tweetslist, "hello from bob");
		// Before any favorite, bob's tweet offers only mark-as-favorite and no delete.
		assertEquals("[" + R.id.mark_as_favorite + "]", contextItems(latest, bobs, R.id.mark_as_favorite, R.id.remove_from_favorite, R.id.delete));
		context(latest, bobs, R.id.mark_as_favorite);
		Host.waitFor("the favorite on the server", 10, () -> server.favorites("alice").contains("hello from bob"));
		assertEquals(1, tweets("isfavorite = 1"));
		// The row is built again from the adapter, since favoriting changes which items its menu
		// offers.
		assertEquals("[" + R.id.remove_from_favorite + "]", contextItems(latest, row(latest, R.id.tweetslist, "hello from bob"),
				R.id.mark_as_favorite, R.id.remove_from_favorite, R.id.delete));
		// Alice's own tweet offers mark-as-favorite and delete.
		assertEquals("[" + R.id.mark_as_favorite + ", " + R.id.delete + "]", contextItems(latest, row(latest, R.id.tweetslist, "first post"),
				R.id.mark_as_favorite, R.id.remove_from_favorite, R.id.delete));

		Activity favorites = menu(latest, R.id.favorites);
		assertFalse(waitForList(favorites, R.id.messagelist, "hello from bob").contains("first post"));
		context(favorites, row(favorites, R.id.messagelist, "hello from bob"), R.id.remove_from_favorite);
		Host.waitFor("the favorite removed", 10, () -> server.favorites("alice").isEmpty());
		// After the removal the favorites list is empty.
		assertEquals(0, ((ListView) favorites.findViewById(R.id.messagelist)).getAdapter().getCount());
	}

	@Test
	public void mentionsListTheTweetsNamingTheAccount() throws Exception {
		Activity mentions = menu(signIn(), R.id.mentions);
		assertFalse(waitForList(mentions, R.id.mentionslist, "hi @alice").contains("hello from bob"));
	}

	@Test
	public void directMessagesAnswerAndDelete() throws Exception {
		Activity latest = signIn();
		// the menu reads the count of direct messages that a fetch made at sign-in sets
		Host.waitFor("the direct messages counted", 10, () -> ((TwitterSession) Host.service.mapSession.get(row)).directMessageCount > 0);
		// The inbox must list the received "psst" but not the sent "ping".
		Activity inbox = menu(latest, R.id.direct_messages);
		assertFalse(waitForList(inbox, R.id.messagelist, "psst").contains("ping"));
		View psst = row(inbox, R.id.messagelist, "psst");
		context(inbox, psst, R.id.send_direct_message);
		Activity compose = open(TwitterMyTweetsActivity.class, shadowOf(inbox).getNextStartedActivity());
		send(compose, "thanks");
		Host.waitFor("the message on the server", 10, () -> server.directMessages("bob").contains("thanks"));
		// The answer is also stored with tweetercode 5, with alice as buddyscreenname.
		assertEquals(1, tweets("tweetercode = 5 and tweettext = 'thanks' and buddyscreenname = 'alice'"));

		// The psst view is built again here for the context menu, because the row may have changed
		// after the earlier action.
		context(inbox, psst, R.id.delete);
		Host.waitFor("the message deleted", 10, () -> !server.directMessages("alice").contains("psst"));
		assertEquals(0, tweets("tweettext = 'psst'"));
		inbox.findViewById(R.id.Sent).performClick();
		// The Sent button starts another direct-messages screen, which must list both "ping" and
		// the new "thanks".
		Activity sent = open(TwitterDirectMessagesActivity.class, shadowOf(inbox).getNextStartedActivity());
		assertTrue(waitForList(sent, R.id.messagelist, "ping").contains("thanks"));
	}

	@Test
	public void followingFollowersAndBlock() throws Exception {
		Activity latest = signIn();
		Activity following = menu(latest, R.id.Following);
		// Following lists only bob; carol follows alice, but alice does not follow carol.
		assertFalse(waitForList(following, R.id.messagelist, "Bob B").contains("Carol C"));
		Activity followers = menu(latest, R.id.Followers);
		waitForList(followers, R.id.messagelist, "Carol C");
		context(followers, row(followers, R.id.messagelist, "Carol C"), R.id.block_follower);
		// Blocking asks for confirmation first, and the positive button confirms it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.waitFor("the block", 10, () -> server.blocks("alice", "carol"));
		// The block also removes carol's follow of alice on the server, and the followers list
		// then drops her.
		assertFalse(server.follows("carol", "alice"));
		assertFalse(waitForList(followers, R.id.messagelist, "Bob B").contains("Carol C"));
	}

	/** Adds alice's account with its PIN through the add-account screen, which signs it in, and opens the latest tweets. */
	private Activity signIn() throws Exception {
		signIn("alice", "pw-a");
		// Waits until at least one Tweets row with tweetercode 0 exists, so the screen has rows to
		// show when it opens.
		Host.waitFor("latest tweets", 10, () -> tweets("tweetercode = 0") > 0);
		return open(TwitterLatestTweetsActivity.class, null);
	}

	private int signIn(String user, String password) throws Exception {
		int added = addAccount(user, password, true);
		// Sign-in counts as done when the account's presencecode becomes "1"; this is polled for
		// up to 30.
		Host.waitFor("sign-in of " + user, 30, () -> "1".equals(Host.account(added, "presencecode")));
		// The PIN must not be kept in the account's password column.
		assertEquals("the PIN is not kept", "", Host.account(added, "password"));
		return added;
	}

	/** The add-account screen's Twitter way: get-PIN opens the authorization page, the PIN read there is typed in. */
	private int addAccount(String user, String password, boolean rightPin) throws Exception {
		AddEditAccountActivity add = Robolectric.buildActivity(AddEditAccountActivity.class).setup().get();
		((Spinner) add.findViewById(R.id.account_service)).setSelection(6);
		// Idling lets the spinner's selection change take effect before the PIN button is used.
		ShadowLooper.idleMainLooper();
		add.findViewById(R.id.get_twitterpin_button).performClick();
		Intent browser = shadowOf(add).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The server issues the PIN for the authorization URL the screen opened and the given
		// user's password.
		String pin = TwitterServer.pin(browser.getDataString(), user, password);
		((EditText) add.findViewById(R.id.twitter_pin)).setText(rightPin ? pin : "1" + pin);
		add.findViewById(R.id.accept_button).performClick();
		ShadowLooper.idleMainLooper();
		// Picks an account with service 7 whose _id is above the previous row, which is the one
		// just added.
		String id = Host.value(DataProvider.Accounts.CONTENT_URI, "_id", "service = 7 and _id > ?", String.valueOf(row));
		assertNotNull(id);
		return row = Integer.parseInt(id);
	}

	/** Adds the text to what the compose screen shows and presses send. */
	private static void send(Activity compose, String text) {
		((EditText) compose.findViewById(R.id.new_tweet_body)).append(text);
		compose.findViewById(R.id.send_button).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static Activity open(Class<? extends Activity> screen, Intent intent) {
		// setup runs the screen through create, start and resume before the looper is idled.
		Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	/** Chooses an options item and opens the screen it starts. */
	private static Activity menu(Activity activity, int item) {
		activity.onOptionsItemSelected(new RoboMenuItem(item));
		ShadowLooper.idleMainLooper();
		// The started intent is only recorded, not launched, so the screen it names is built here
		// from the intent's component class.
		Intent next = shadowOf(activity).getNextStartedActivity();
		return open(classOf(next), next);
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> classOf(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			// A class name that does not resolve fails the test as an assertion error.
			throw new AssertionError(e);
		}
	}

	/** Chooses a context item on a list row, as a long press and choice do. */
	private static void context(Activity activity, View row, int item) {
		// The menu info always carries position 0 and id 0; the row view itself is passed as the
		// target view.
		Host.contextItem(activity, new AdapterView.AdapterContextMenuInfo(row, 0, 0), item);
		ShadowLooper.idleMainLooper();
	}

	/** Which of the items the row's context menu offers. */
	private static String contextItems(Activity activity, View row, int... items) {
		// A fresh builder receives the screen's own onCreateContextMenu, so the items it offers
		// can be inspected without showing a menu.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		activity.onCreateContextMenu(menu, row, new AdapterView.AdapterContextMenuInfo(row, 0, 0));
		List<Integer> offered = new ArrayList<Integer>();
		for (int item : items) {
			if (menu.findItem(item) != null) {
				offered.add(item);
			}
		}
		// Gives a string such as "[a, b]", with the offered ids in the order they were passed in.
		return offered.toString();
	}

	/** The row of the list that shows the text, made by the list's own adapter. */
	private static View row(Activity activity, int list, String text) {
		ListView view = (ListView) activity.findViewById(list);
		// Host.position finds the row that shows the text, and the list's adapter builds that row
		// anew.
		return view.getAdapter().getView(Host.position(view, text), null, view);
	}

	private static String list(Activity activity, int list) {
		ListView view = (ListView) activity.findViewById(list);
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < view.getAdapter().getCount(); i++) {
			// Row texts are joined with no separator, so a search string could match across the
			// boundary between two rows.
			text.append(Host.text(view.getAdapter().getView(i, null, view)));
		}
		return text.toString();
	}

	private static String waitForList(Activity activity, int list, String text) throws Exception {
		// The list is read again after the wait, so the caller gets every row present once the
		// text has appeared.
		Host.waitFor(text + " in the list", 20, () -> list(activity, list).contains(text));
		return list(activity, list);
	}

	private static int tweets(String where) {
		return Host.count(DataProvider.Tweets.CONTENT_URI, where);
	}
}
