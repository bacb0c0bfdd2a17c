/*
 * Drives the contacts screens through Robolectric against a local YahooServer whose buddy lists
 * signIn sets up before each test. Each test opens screens the way a user would, by clicking a
 * button or menu item and then building the started activity from its intent with next. Results
 * are checked in the roster and account rows through Host and in the rows the list actually lays
 * out. Every check that depends on a provider write or on presence goes through settle, because
 * those changes arrive later. The static fields carry the server, the account ids and the open
 * accounts list between the helpers; signOut stops the service and the server after each test.
 */
package com.raltelin.androidim.freelite.ui;

import static com.raltelin.androidim.freelite.Host.roster;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.raltelin.androidim.freelite.Host;
import com.raltelin.androidim.freelite.R;
import com.raltelin.androidim.freelite.db.DataProvider;
import com.raltelin.androidim.freelite.preferences.ContactViewOptions;
import com.raltelin.androidim.freelite.stubs.yahoo.YahooServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * The contacts jobs on two Yahoo accounts, alice and bob, signed in to one IMService: alice has
 * bob in Friends and carol (offline) in Work.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsJobsTest {

	/**
	 * Replaced in every signIn; static so that the static helpers and their lambdas reach it.
	 */
	static YahooServer server;
	/**
	 * Account ids returned by Host.addAccount; menuAfterEveryAccountSignedOutOffersNoAdd reads
	 * each account's presencecode through them.
	 */
	static int alice, bob;
	/**
	 * Every contacts screen in these tests is started from this activity, through openContacts.
	 */
	static Activity accounts;

	/** Starts the Yahoo stand-in and the service and signs alice and bob in from the accounts list. */
	@Before
	public void signIn() throws Exception {
		server = YahooServer.start();
		// carol gets a server account here but no app account; tests that need her signed in add
		// and sign her in themselves.
		for (String user : new String[] { "alice", "bob", "carol" }) {
			server.addAccount(user, "pw");
		}
		// bob lists only alice, and carol lists nobody; emptyRosterListsTheSignedInAccount relies
		// on carol's empty list.
		server.addBuddy("alice", "Friends", "bob");
		server.addBuddy("alice", "Work", "carol");
		server.addBuddy("bob", "Friends", "alice");
		Host.startService();
		alice = Host.addAccount(1, "alice", "pw");
		bob = Host.addAccount(1, "bob", "pw");
		// The accounts list is open while accounts sign in, as on the phone.
		accounts = Robolectric.buildActivity(AccountsListActivity.class).setup().get();
		Host.signIn(alice);
		Host.signIn(bob);
		// Tests start only once presence has reached the roster, so rows and icons show bob online
		// from the start.
		settle("bob online for alice", () -> "1".equals(roster("alice", "bob", "presencecode")));
	}

	@After
	public void signOut() throws Exception {
		// server::stop is handed to Host.stopService, so the server goes down together with the
		// service.
		Host.stopService(server::stop);
	}

	/** Waits with the clock running on, since the provider writes roster changes seconds later. */
	static void settle(String what, Callable<Boolean> condition) throws Exception {
		// Every wait in the class goes through here with the same limit of 20; the description
		// names the wait being made.
		Host.settle(what, 20, condition);
	}

	/** The accounts list's buddies button. */
	static ContactsListActivity openContacts() {
		accounts.findViewById(R.id.accounts_to_buddies).performClick();
		// next fails the test unless the click started ContactsListActivity.
		return (ContactsListActivity) next(accounts, ContactsListActivity.class);
	}

	/** Builds the activity that argFrom started last, after checking its class. */
	static Activity next(Activity argFrom, Class<? extends Activity> argClass) {
		// Robolectric removes the intent it returns, so the same start cannot be read twice; if
		// nothing was started the intent is null and the next line throws.
		Intent intent = shadowOf(argFrom).getNextStartedActivity();
		assertEquals(argClass.getName(), intent.getComponent().getClassName());
		// setup() runs the activity through create, start and resume; idling the main looper then
		// lets work posted during those steps, such as list loading, run before the caller looks
		// at views.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(argClass, intent).setup();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		return controller.get();
	}

	/** The list row showing this contact name. */
	static View row(Activity argActivity, String argName) {
		ListView list = (ListView) argActivity.findViewById(R.id.contactlistview);
		// Only laid-out children are searched, so a row scrolled out of view is not found; a name
		// view that is not VISIBLE is skipped.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView name = (TextView) list.getChildAt(i).findViewById(R.id.buddy_name);
			if (name.getVisibility() == View.VISIBLE && argName.contentEquals(name.getText())) {
				return list.getChildAt(i);
			}
		}
		// Tests rely on null to assert that a contact is absent, as after filtering or hiding
		// offline contacts.
		return null;
	}

	/** Picks an item of the row's context menu. */
	static void contextItem(ContactsListActivity argActivity, View argRow, int argId) {
		// The menu info carries the row as its target view, with position and id both 0.
		// RoboMenuItem has no menu info of its own, so getMenuInfo is overridden below to hand it
		// over.
		final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(argRow, 0, 0);
		argActivity.onContextItemSelected(new RoboMenuItem(argId) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
	}

	static void click(int argButton) {
		// Clicks a button on the most recently shown dialog, then idles the main looper so that
		// work posted by the click handler runs before the caller checks results.
		ShadowAlertDialog.getLatestAlertDialog().getButton(argButton).performClick();
		ShadowLooper.idleMainLooper();
	}

	static int icon(View argRow, int argId) {
		Drawable drawable = ((ImageView) argRow.findViewById(argId)).getDrawable();
		// Gives the resource id the drawable was created from, or 0 when the ImageView holds no
		// drawable, so a comparison with an R.drawable id fails instead of throwing.
		return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
	}

	@Test
	public void listShowsGroupsPresenceAndViewOptions() throws Exception {
		ContactsListActivity contacts = openContacts();
		String text = Host.visibleText(contacts);
		// (?s) lets .* cross newlines, so the pattern only fixes the order of the visible text:
		// Friends, alice, bob, Work, carol.
		assertTrue(text, text.matches("(?s).*Friends\nalice\n.*bob\n.*Work\ncarol\n.*"));
		assertEquals(R.drawable.available, icon(row(contacts, "bob"), R.id.first_child_presence));
		assertEquals(R.drawable.offline, icon(row(contacts, "carol"), R.id.first_child_presence));

		// alice turns busy: bob's list shows it and sorts her below bob within Friends.
		Host.service.sendPresence(alice, 2, "meeting");
		// The icon on alice's row is polled because the presence change reaches the list later.
		settle("alice busy", () -> icon(row(contacts, "alice"), R.id.first_child_presence) == R.drawable.busy);
		assertEquals("meeting", ((TextView) row(contacts, "alice").findViewById(R.id.status_msg)).getText().toString());
		text = Host.visibleText(contacts);
		// With the status message set, alice now follows bob within Friends, and her status line
		// follows her name.
		assertTrue(text, text.matches("(?s).*Friends\nbob\n.*alice\nmeeting\n.*"));

		// View options: group by account, hide offline contacts.
		contacts.onOptionsItemSelected(new RoboMenuItem(R.id.view_options));
		// The options screen is built from the intent the menu item started, so its preferences
		// are the real ones.
		ActivityController<ContactViewOptions> options = Robolectric.buildActivity(ContactViewOptions.class,
				shadowOf(contacts).getNextStartedActivity()).setup();
		((ListPreference) options.get().findPreference("view_contact_groupby")).setValue("3");
		((CheckBoxPreference) options.get().findPreference("show_all_contacts")).setChecked(false);
		// Destroying the options screen is expected to start a fresh ContactsListActivity, which
		// next then checks and builds.
		options.pause().stop().destroy();
		ContactsListActivity regrouped = (ContactsListActivity) next(options.get(), ContactsListActivity.class);
		text = Host.visibleText(regrouped);
		// Grouped by account, each account name heads its own contacts: alice above bob, then bob
		// above alice; carol is hidden because show_all_contacts is unchecked.
		assertTrue(text, text.matches("(?s).*alice\nbob\n.*bob\nalice\n.*"));
		assertNull(row(regrouped, "carol"));
	}

	@Test
	public void emptyRosterListsTheSignedInAccount() throws Exception {
		// With alice and bob signed out and carol's server list empty, only carol's account header
		// can appear.
		Host.service.logoutAllAccounts();
		int carol = Host.addAccount(1, "carol", "pw");
		Host.signIn(carol);
		ContactsListActivity contacts = openContacts();
		settle("account header", () -> Host.visibleText(contacts).contains("carol"));
		ListView list = (ListView) contacts.findViewById(R.id.contactlistview);
		// Exactly one adapter entry, the account header, whose parent image is the Yahoo icon.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(R.drawable.yahoo, icon(list.getChildAt(0), R.id.parent_image));
	}

	@Test
	public void searchAndContactInfo() throws Exception {
		ContactsListActivity contacts = openContacts();
		ListView list = (ListView) contacts.findViewById(R.id.contactlistview);
		contacts.onOptionsItemSelected(new RoboMenuItem(R.id.searchBuddy));
		// The filter runs later, so the check waits until "car" keeps carol and drops bob.
		list.setFilterText("car");
		settle("filtered", () -> row(contacts, "bob") == null && row(contacts, "carol") != null);
		list.clearTextFilter();
		settle("unfiltered", () -> row(contacts, "bob") != null);

		contextItem(contacts, row(contacts, "bob"), R.id.contact_info);
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Friends", ((TextView) info.findViewById(R.id.contact_group_view)).getText().toString());
		assertEquals(contacts.getString(R.string.str_available),
				((TextView) info.findViewById(R.id.presence_state)).getText().toString());
	}

	@Test
	public void switchesToAccountsChatsAndTweets() throws Exception {
		ContactsListActivity contacts = openContacts();
		// The chats start is checked only by class name, without building the screen; the accounts
		// button is followed through next, and the contacts screen must be finishing.
		contacts.findViewById(R.id.buddies_to_chats).performClick();
		assertEquals(ActiveChatListActivity.class.getName(),
				shadowOf(contacts).getNextStartedActivity().getComponent().getClassName());
		contacts.findViewById(R.id.buddies_to_accounts).performClick();
		next(contacts, AccountsListActivity.class);
		assertTrue(contacts.isFinishing());

		// A signed-in Twitter account brings the tweets button.
		ContentValues online = new ContentValues();
		online.put("presencecode", 1);
		// Writes presencecode 1 straight into the new account's row, so that account counts as
		// signed in without any server.
		RuntimeEnvironment.getApplication().getContentResolver().update(ContentUris.withAppendedId(
				DataProvider.Accounts.CONTENT_URI, Host.addAccount(7, "tweeter", "")), online, null, null);
		// A fresh contacts screen is opened after the update, and its tweets button must be
		// showing.
		contacts = openContacts();
		View tweets = contacts.findViewById(R.id.buddies_to_tweets);
		assertEquals(View.VISIBLE, tweets.getVisibility());
		tweets.performClick();
		assertEquals(TwitterLatestTweetsActivity.class.getName(),
				shadowOf(contacts).getNextStartedActivity().getComponent().getClassName());
	}

	/** The add screen from the contacts menu: the account at that place in its spinner asks argJid. */
	static void addContact(int argAccount, String argJid) {
		// argAccount is a spinner position, not an account id; with accounts added as alice, bob
		// and then carol, position 1 selects bob.
		ContactsListActivity contacts = openContacts();
		contacts.onOptionsItemSelected(new RoboMenuItem(R.id.addContact));
		AddContactActivity add = (AddContactActivity) next(contacts, AddContactActivity.class);
		((Spinner) add.findViewById(R.id.spinner_select_account)).setSelection(argAccount);
		// Lets the spinner's selection callback run before the jid is typed.
		ShadowLooper.idleMainLooper();
		((EditText) add.findViewById(R.id.contact_jid)).setText(argJid);
		add.findViewById(R.id.button_add).performClick();
	}

	/** Waits for a notification that opens this screen and returns the intent it opens it with. */
	static Intent notified(Class<? extends Activity> argScreen) throws Exception {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// A one-element array lets the lambda hand the intent out; when several notifications
		// match, the last one in the list wins.
		Intent[] found = new Intent[1];
		settle("a notification opening " + argScreen.getSimpleName(), () -> {
			for (Notification notification : shadowOf(manager).getAllNotifications()) {
				// Notifications without a content intent are skipped; getSavedIntent gives the
				// intent the PendingIntent was made from.
				Intent intent = notification.contentIntent == null ? null
						: shadowOf(notification.contentIntent).getSavedIntent();
				if (intent != null && argScreen.getName().equals(intent.getComponent().getClassName())) {
					found[0] = intent;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	@Test
	public void addsContactAndAcceptsRequest() throws Exception {
		// A jid containing a space is refused with a toast and leaves no roster row; the plain jid
		// then gets state "2" in bob's roster.
		addContact(1, "carol x");
		assertEquals(accounts.getString(R.string.invalid_buddy_name), ShadowToast.getTextOfLatestToast());
		assertNull(roster("bob", "carol x", "state"));
		addContact(1, "carol");
		settle("request sent", () -> "2".equals(roster("bob", "carol", "state")));

		// carol signs in and finds the request on her contacts list.
		Host.signIn(Host.addAccount(1, "carol", "pw"));
		settle("request received", () -> "1".equals(roster("carol", "bob", "state")));
		// The accounts list now holds carol too, so her pending request shows on the contacts
		// screen.
		ContactsListActivity carolsList = openContacts();
		View requests = carolsList.findViewById(R.id.add_contact_recd);
		assertEquals(View.VISIBLE, requests.getVisibility());
		requests.performClick();
		next(carolsList, AddContactReceivedActivity.class).findViewById(R.id.btn_add).performClick();
		settle("bob sees carol", () -> "1".equals(roster("bob", "carol", "presencecode")));
		// Accepting the request makes carol appear online to bob and brings bob's row in carol's
		// roster to state "127".
		settle("carol keeps bob", () -> "127".equals(roster("carol", "bob", "state")));
	}

	@Test
	public void requestNotificationOpensDenial() throws Exception {
		Host.signIn(Host.addAccount(1, "carol", "pw"));
		// Position 2 selects carol, who asks bob; the notification on bob's side opens the
		// received screen, and the assertion reads carol's jid there.
		addContact(2, "bob");
		Activity received = Robolectric.buildActivity(AddContactReceivedActivity.class,
				notified(AddContactReceivedActivity.class)).setup().get();
		assertEquals("carol", ((TextView) received.findViewById(R.id.contact_jid)).getText().toString());
		received.findViewById(R.id.btn_deny).performClick();
		// After denial, neither side keeps a roster row for the other.
		settle("denied", () -> roster("bob", "carol", "state") == null && roster("carol", "bob", "state") == null);
	}

	@Test
	public void editRemoveBlockAndUnblock() throws Exception {
		ContactsListActivity contacts = openContacts();
		// Opens the edit screen from bob's context menu; spinner position 1 moves bob to Work.
		contextItem(contacts, row(contacts, "bob"), R.id.edit_buddy);
		EditContactActivity edit = (EditContactActivity) next(contacts, EditContactActivity.class);
		((EditText) edit.findViewById(R.id.contact_alias)).setText("Bobby");
		((Spinner) edit.findViewById(R.id.contact_group)).setSelection(1);
		((CheckBox) edit.findViewById(R.id.block_buddy)).performClick();
		// Ticking block brings up a confirming dialog, which must be accepted before saving.
		click(AlertDialog.BUTTON_POSITIVE);
		edit.findViewById(R.id.button_save).performClick();
		settle("edited", () -> "Bobby".equals(roster("alice", "bob", "contactalias"))
				&& "1".equals(roster("alice", "bob", "blocked")));
		assertEquals("Work", roster("alice", "bob", "groupname"));

		// A blocked contact's chat asks to unblock first.
		ContactsListActivity again = openContacts();
		settle("blocked icon", () -> icon(row(again, "Bobby"), R.id.first_child_state) == R.drawable.block);
		ListView list = (ListView) again.findViewById(R.id.contactlistview);
		View bobby = row(again, "Bobby");
		// Clicking the blocked row asks to unblock first; confirming sets blocked to "2" and opens
		// the chat, which next checks.
		list.performItemClick(bobby, list.indexOfChild(bobby), 0);
		click(AlertDialog.BUTTON_POSITIVE);
		settle("unblocked", () -> "2".equals(roster("alice", "bob", "blocked")));
		next(again, MessageActivity.class);

		// Removal also goes through a confirming dialog, after which carol's row is gone from both
		// the roster and the list.
		contextItem(again, row(again, "carol"), R.id.remove_buddy);
		click(AlertDialog.BUTTON_POSITIVE);
		settle("removed", () -> roster("alice", "carol", "contactjid") == null);
		assertFalse(Host.visibleText(again).contains("carol"));
	}

	@Test
	public void requestsDialogFollowsTheRequestsLeft() throws Exception {
		ContentValues request = new ContentValues();
		request.put("state", 1);
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		// Marks both of alice's contacts as pending requests straight through the provider, with
		// no server traffic.
		resolver.update(DataProvider.Roster.CONTENT_URI, request, "userid = 'alice' and contactjid in ('bob', 'carol')", null);
		settle("two requests", () -> "1".equals(roster("alice", "bob", "state")) && "1".equals(roster("alice", "carol", "state")));
		ContactsListActivity contacts = openContacts();
		contacts.findViewById(R.id.add_contact_recd).performClick();
		// ConferenceJobsTest.find searches the dialog's view tree for the requests list.
		ListView requests = ConferenceJobsTest.find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(),
				AddContactsListView.class);
		assertEquals(2, requests.getCount());
		// one request is answered elsewhere while the dialog shows
		request.put("state", 127);
		resolver.update(DataProvider.Roster.CONTENT_URI, request, "userid = 'alice' and contactjid = 'carol'", null);
		settle("one request left", () -> requests.getCount() == 1);
	}

	@Test
	public void menuAfterEveryAccountSignedOutOffersNoAdd() throws Exception {
		ContactsListActivity contacts = openContacts();
		Host.service.logoutAllAccounts();
		// Waits until both accounts read presencecode "127" before the menu is prepared.
		settle("signed out", () -> "127".equals(Host.account(alice, "presencecode")) && "127".equals(Host.account(bob, "presencecode")));
		// A fresh menu is prepared after sign-out, and its add item must come back disabled.
		RoboMenu menu = new RoboMenu(contacts);
		contacts.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.addContact).isEnabled());
	}
}
