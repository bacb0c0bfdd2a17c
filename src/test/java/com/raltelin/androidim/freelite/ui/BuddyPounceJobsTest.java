/*
 * Drives buddy pounces on Jabber in the purchased build. Before each test erin sets a pounce on
 * frank from the edit-contact screen, opened through the contact list's context menu, and the
 * roster's buddypounce column is polled until it reads "1". One test adds frank's pounce on erin,
 * checks both rows in the pounce list and removes them all, expecting both flags back at "0". The
 * other takes frank offline and back online, expecting a notification that opens the chat with
 * frank and a flag of "2".
 */
package com.raltelin.androidim.freelite.ui;

import static com.raltelin.androidim.freelite.Host.next;
import static com.raltelin.androidim.freelite.Host.roster;
import static com.raltelin.androidim.freelite.ui.ArchiveJobsTest.ERIN;
import static com.raltelin.androidim.freelite.ui.ArchiveJobsTest.FRANK;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.raltelin.androidim.freelite.Host;
import com.raltelin.androidim.freelite.R;
import com.raltelin.androidim.freelite.protocol.ProtocolConstants;
import com.raltelin.androidim.freelite.util.Config;
import com.raltelin.androidim.freelite.value.RosterValue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** Buddy pounce on Jabber: erin pounces on frank from the edit-contact screen (purchased build only). */
@RunWith(RobolectricTestRunner.class)
public class BuddyPounceJobsTest {

	/**
	 * The contacts list of the signed-in pair, used by the setup and by both tests.
	 */
	private ContactsListActivity contacts;

	@Before
	public void pounceOnFrank() throws Exception {
		Config.isPurchased = true;
		contacts = Host.contacts(ArchiveJobsTest.signInPair());
		ListView list = (ListView) contacts.findViewById(R.id.contactlistview);
		// No long press happens, so the context menu's info (row view, position and id) is built
		// from the adapter; edit_buddy then starts the edit screen by intent.
		int i = Host.position(list, FRANK);
		View row = list.getAdapter().getView(i, null, list);
		Host.contextItem(contacts, new AdapterView.AdapterContextMenuInfo(row, i, list.getAdapter().getItemId(i)), R.id.edit_buddy);
		pounce(shadowOf(contacts).getNextStartedActivity(), ERIN, FRANK);
	}

	/** Ticks the pounce on the edit screen the intent opens, saves it and waits for the contact's flag. */
	private static void pounce(Intent argEdit, String argUser, String argContact) throws Exception {
		// setup runs the activity up to resumed, so its views exist before the clicks.
		EditContactActivity edit = Robolectric.buildActivity(EditContactActivity.class, argEdit).setup().get();
		edit.findViewById(R.id.lbl_buddy_pounce).performClick();
		edit.findViewById(R.id.button_save).performClick();
		// Saving reaches the roster asynchronously, so the column is polled until it reads "1"
		// rather than checked at once.
		Host.waitFor(argUser + "'s pounce on " + argContact, 20, () -> "1".equals(roster(argUser, argContact, "buddypounce")));
	}

	@After
	public void signOut() {
		Host.stopService();
		Config.isPurchased = false;
	}

	@Test
	public void pouncesAreListedAndAllAreRemoved() throws Exception {
		// frank pounces on erin too, on the edit screen his own phone would open
		RosterValue erinAtFrank = Host.contact(ArchiveJobsTest.frank, ERIN);
		// Frank's edit screen is built from an explicit intent that carries his roster entry for
		// erin as the "contact" extra.
		pounce(new Intent(contacts, EditContactActivity.class).putExtra("contact", (Parcelable) erinAtFrank), FRANK, ERIN);
		contacts.onOptionsItemSelected(new RoboMenuItem(R.id.pouncelist));
		BuddyPounceListActivity pounces = next(contacts, BuddyPounceListActivity.class);
		ListView list = (ListView) pounces.findViewById(R.id.buddypounceListView);
		assertEquals(2, list.getCount());
		// Each row's text is the contact, then the user, each followed by a newline; both orders
		// must be present.
		Host.position(list, FRANK + "\n" + ERIN + "\n");
		Host.position(list, ERIN + "\n" + FRANK + "\n");
		pounces.onOptionsItemSelected(new RoboMenuItem(R.id.removeAllPounce));
		// Confirms the remove-all dialog.
		Host.click(DialogInterface.BUTTON_POSITIVE);
		// The list empties and the empty label shows at once, but the roster flags clear later, so
		// they are polled.
		assertEquals(0, list.getCount());
		assertEquals(View.VISIBLE, pounces.findViewById(R.id.lbl_empty_pouncelist).getVisibility());
		Host.waitFor("both pounce flags cleared", 20, () -> "0".equals(roster(ERIN, FRANK, "buddypounce"))
				&& "0".equals(roster(FRANK, ERIN, "buddypounce")));
	}

	@Test
	public void pounceNotifiesWhenTheContactComesOnline() throws Exception {
		// Frank logs out with the offline presence string; the wait treats presencecode "127" in
		// erin's roster as frank being offline.
		Host.service.logout(ArchiveJobsTest.frank, ProtocolConstants.PresenceState.OFFLINE_STR);
		Host.waitFor("frank offline for erin", 20, () -> "127".equals(roster(ERIN, FRANK, "presencecode")));
		Host.signIn(ArchiveJobsTest.frank);
		// Signing frank back in fires erin's pounce; the notification's text names frank.
		Notification notification = Host.notification(
				RuntimeEnvironment.getApplication().getString(R.string.online_pounce_notification, FRANK));
		Intent chat = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MessageActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(FRANK, ((RosterValue) chat.getParcelableExtra("rostervalue")).contactjid);
		// Once spent, erin's flag moves from "1" to "2".
		Host.waitFor("the pounce spent", 20, () -> "2".equals(roster(ERIN, FRANK, "buddypounce")));
	}
}
