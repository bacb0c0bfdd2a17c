/*
 * Drives Jabber conferences between carol and dave, both signed in on one phone in the purchased
 * build. start picks carol's account in the conference dialog, invites dave and returns her
 * conference screen. answer opens dave's invitation notification and presses accept or deny on the
 * newest matching row, and join chains the two, then waits until carol sees dave join. The tests
 * check messages on both screens and in the ConferenceMessage table, the people list and the empty
 * invite list, a declined invitation followed by a second one, that an MSN invitation row drawn
 * twice starts one conference screen, and leaving. signIn saves Config.isPurchased and signOut
 * restores it.
 */
package com.raltelin.androidim.freelite.ui;

import static com.raltelin.androidim.freelite.Host.last;
import static com.raltelin.androidim.freelite.Host.next;
import static com.raltelin.androidim.freelite.Host.tap;
import static com.raltelin.androidim.freelite.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.raltelin.androidim.freelite.Host;
import com.raltelin.androidim.freelite.R;
import com.raltelin.androidim.freelite.db.DataProvider;
import com.raltelin.androidim.freelite.util.Config;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * Conferences on Jabber between carol and dave, both signed in on this phone: carol starts one
 * from the contacts list and invites dave, who accepts or denies from the invitation list; they
 * chat, dave leaves.
 */
@RunWith(RobolectricTestRunner.class)
public class ConferenceJobsTest {

	static final String CAROL = "carol@jabber.org", DAVE = "dave@jabber.org";

	/**
	 * The value of Config.isPurchased before the test, put back by signOut.
	 */
	private boolean purchased;

	private Activity accounts;

	@Before
	public void signIn() throws Exception {
		purchased = Config.isPurchased;
		accounts = signInCarolAndDave();
	}

	@After
	public void signOut() {
		Host.stopService();
		Config.isPurchased = purchased;
	}

	/** The purchased build with carol and dave signed in as each other's contacts; returns the accounts list. */
	static Activity signInCarolAndDave() throws Exception {
		Config.isPurchased = true;
		Host.startService();
		// The accounts list is built after the service starts and before the pair signs in.
		Activity accounts = Robolectric.buildActivity(AccountsListActivity.class).setup().get();
		Host.signInPair(CAROL, DAVE);
		return accounts;
	}

	/**
	 * Depth-first search that checks the view itself first. The loop stops at once if the view
	 * already matches or is no ViewGroup, and returns the first match found among its children.
	 * The last line returns the view cast to the type, or null if nothing matched.
	 */
	static <T extends View> T find(View argView, Class<T> argType) {
		for (int i = 0; !argType.isInstance(argView) && argView instanceof ViewGroup && i < ((ViewGroup) argView).getChildCount(); i++) {
			T found = find(((ViewGroup) argView).getChildAt(i), argType);
			if (found != null)
				return found;
		}
		return argType.isInstance(argView) ? argType.cast(argView) : null;
	}

	/** Carol starts a conference from the contacts list's menu with her account and invites dave. */
	static ConferenceActivity start(Activity argAccounts) {
		ContactsListActivity contacts = Host.contacts(argAccounts);
		contacts.onOptionsItemSelected(new RoboMenuItem(R.id.conference));
		// The conference menu opens a dialog; its account list is found inside the dialog's decor
		// view, and carol's row is tapped.
		tap(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ConferenceDialogListView.class), CAROL);
		ConferenceInviteActivity invite = next(contacts, ConferenceInviteActivity.class);
		tap((ListView) invite.findViewById(R.id.conferencelist), DAVE);
		invite.findViewById(R.id.btn_done).performClick();
		return next(invite, ConferenceActivity.class);
	}

	/** Dave opens the invitation's notification and taps accept or deny on it in the list it opens. */
	static ActiveChatListActivity answer(int argButton) throws Exception {
		Notification invitation = Host.notification("Conference invitation from " + CAROL);
		ActiveChatListActivity chats = Robolectric.buildActivity(ActiveChatListActivity.class,
				shadowOf(invitation.contentIntent).getSavedIntent()).setup().get();
		ListView list = (ListView) chats.findViewById(R.id.activechatlistview);
		// Scans from the last row, so the newest invitation wins when carol has invited more than
		// once; with none, the error shows the screen's text.
		for (int i = list.getAdapter().getCount() - 1; i >= 0; i--) {
			View row = list.getAdapter().getView(i, null, list);
			if (text(row).contains("Conference invitation from " + CAROL)) {
				row.findViewById(argButton).performClick();
				return chats;
			}
		}
		throw new AssertionError("no invitation in " + Host.visibleText(chats));
	}

	/** Carol starts a conference and dave accepts; returns both conference screens. */
	static ConferenceActivity[] join(Activity argAccounts) throws Exception {
		ConferenceActivity carols = start(argAccounts);
		// Accepting leads from the list to dave's conference screen.
		ConferenceActivity daves = next(answer(R.id.btn_accept), ConferenceActivity.class);
		Host.waitFor("dave joined", 20, () -> Host.visibleText(carols).contains(DAVE + " joined the conference"));
		return new ConferenceActivity[] { carols, daves };
	}

	private static void say(ConferenceActivity argScreen, String argText) {
		((TextView) argScreen.findViewById(R.id.send_msg)).setText(argText);
		argScreen.findViewById(R.id.btn_send_msg).performClick();
	}

	@Test
	public void startInviteAcceptAndChat() throws Exception {
		ConferenceActivity[] screens = join(accounts);
		say(screens[0], "hello dave");
		say(screens[1], "hello carol");
		Uri messages = DataProvider.ConferenceMessage.CONTENT_URI;
		// Each account's copy from the other is read back from ConferenceMessage rows with
		// isbyuser=0: "hello dave" under dave's account from carol, and "hello carol" under
		// carol's account from dave.
		Host.waitFor("the messages on both screens and kept", 20, () -> Host.visibleText(screens[0]).contains("hello carol")
				&& Host.visibleText(screens[1]).contains("hello dave")
				&& "hello dave".equals(last(messages, "messagebody", "userid=? and contactjid=? and isbyuser=0", DAVE, CAROL))
				&& "hello carol".equals(last(messages, "messagebody", "userid=? and contactjid=? and isbyuser=0", CAROL, DAVE)));
		// the conference's people, from its top panel
		screens[0].findViewById(R.id.conference_contacts).performClick();
		// The people dialog lists carol first, then dave.
		ListAdapter people = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).getAdapter();
		assertEquals(CAROL, people.getItem(0));
		assertEquals(DAVE, people.getItem(1));
		// nobody left to invite: dave is in
		screens[0].onOptionsItemSelected(new RoboMenuItem(R.id.invite));
		ConferenceInviteActivity invite = next(screens[0], ConferenceInviteActivity.class);
		// With dave already in, the invite list is empty and done is disabled.
		assertEquals(0, ((ListView) invite.findViewById(R.id.conferencelist)).getCount());
		assertFalse(invite.findViewById(R.id.btn_done).isEnabled());
	}

	@Test
	public void denyTellsCarolWhoInvitesAgainFromTheConference() throws Exception {
		ConferenceActivity carols = start(accounts);
		answer(R.id.btn_deny);
		Host.waitFor("dave's refusal", 20, () -> Host.visibleText(carols).contains(DAVE + " declined the conference"));
		// After the refusal, no ActiveConference row is left for either contact.
		assertNull(last(DataProvider.ActiveConference.CONTENT_URI, "_id", "contactjid=?", DAVE));
		assertNull(last(DataProvider.ActiveConference.CONTENT_URI, "_id", "contactjid=?", CAROL));
		carols.onOptionsItemSelected(new RoboMenuItem(R.id.invite));
		ConferenceInviteActivity invite = next(carols, ConferenceInviteActivity.class);
		tap((ListView) invite.findViewById(R.id.conferencelist), DAVE);
		invite.findViewById(R.id.btn_done).performClick();
		// The second invitation shows as dave's row with carol in this conference at state "3",
		// the state the MSN test below inserts for an invitation.
		Host.waitFor("the second invitation", 20, () -> "3".equals(last(DataProvider.ActiveConference.CONTENT_URI, "state",
				"userid=? and contactjid=? and conferenceid=?", DAVE, CAROL, carols.conferenceValue.conferenceid)));
	}

	@Test
	public void anMsnInvitationIsAcceptedOnceHoweverOftenItsRowIsDrawn() {
		// An MSN account (service 2). The same ContentValues is inserted twice, first without a
		// contactjid and then with frank's.
		Host.addAccount(2, "erin@hotmail.com", "secret");
		ContentValues invitation = new ContentValues();
		invitation.put("conferenceid", "msn-1");
		invitation.put("userid", "erin@hotmail.com");
		invitation.put("userservice", 2);
		invitation.put("state", 3);
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		resolver.insert(DataProvider.ActiveConference.CONTENT_URI, invitation);
		invitation.put("contactjid", "frank@hotmail.com");
		resolver.insert(DataProvider.ActiveConference.CONTENT_URI, invitation);
		// Drains the activities started so far, so only those started by the list are counted
		// below.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null)
			;
		ActiveChatListActivity chats = Robolectric.buildActivity(ActiveChatListActivity.class).setup().get();
		ListView list = (ListView) chats.findViewById(R.id.activechatlistview);
		// the list draws a row more than once before the accepted invitation leaves it
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		int conferences = 0;
		for (Intent started; (started = shadowOf(chats).getNextStartedActivity()) != null;)
			if (ConferenceActivity.class.getName().equals(started.getComponent().getClassName()))
				conferences++;
		assertEquals(1, conferences);
	}

	@Test
	public void leaveTellsTheConference() throws Exception {
		ConferenceActivity[] screens = join(accounts);
		// conferencestate "2" in carol's roster means dave is in; after close it must drop to "0".
		Host.waitFor("dave in carol's conference", 5, () -> "2".equals(Host.roster(CAROL, DAVE, "conferencestate")));
		screens[1].findViewById(R.id.btn_close).performClick();
		Host.waitFor("dave out of carol's conference", 20, () -> "0".equals(Host.roster(CAROL, DAVE, "conferencestate")));
		// With a null selection, no ActiveConference row may remain at all; closing returns dave
		// to the contacts list.
		assertNull(last(DataProvider.ActiveConference.CONTENT_URI, "_id", null));
		assertEquals(ContactsListActivity.class.getName(), shadowOf(screens[1]).getNextStartedActivity().getComponent().getClassName());
	}
}
