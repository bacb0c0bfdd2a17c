/*
 * Checks the message archive, first from a real chat between two signed-in Jabber accounts, then
 * from the settings screen. The chat test sends one message and waits until both copies are
 * stored. It then walks the archive screens from account pair to day to message list, and exports
 * that day as a text file under external storage. The settings test inserts one message row
 * straight into the provider, so no sign-in is needed, confirms the clear_archive preference, and
 * expects no message rows left.
 */
package com.raltelin.androidim.freelite.ui;

import static com.raltelin.androidim.freelite.Host.next;
import static com.raltelin.androidim.freelite.Host.tap;
import static com.raltelin.androidim.freelite.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Environment;
import android.preference.Preference;
import android.widget.ListView;
import android.widget.TextView;

import com.raltelin.androidim.freelite.Host;
import com.raltelin.androidim.freelite.R;
import com.raltelin.androidim.freelite.db.DataProvider;
import com.raltelin.androidim.freelite.preferences.SettingsMainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

/** The archive on Jabber between erin and frank: a chat kept, browsed, exported, then cleared from settings. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveJobsTest {

	/**
	 * The two Jabber user ids, used as the signed-in pair and as each other's contact.
	 */
	static final String ERIN = "erin@jabber.org", FRANK = "frank@jabber.org";

	/**
	 * Second element of the array Host.signInPair returns, set on each call to signInPair().
	 */
	static int frank;

	@After
	public void signOut() {
		Host.stopService();
	}

	/** Starts the service and the accounts list, signs erin and frank in and makes them each other's online contacts. */
	static Activity signInPair() throws Exception {
		Host.startService();
		// The list is built before the pair signs in and is returned so Host.contacts can open the
		// contacts screen from it.
		Activity accounts = Robolectric.buildActivity(AccountsListActivity.class).setup().get();
		frank = Host.signInPair(ERIN, FRANK)[1];
		return accounts;
	}

	@Test
	public void chatIsArchivedBrowsedAndExported() throws Exception {
		Activity accounts = signInPair();
		ContactsListActivity contacts = Host.contacts(accounts);
		tap((ListView) contacts.findViewById(R.id.contactlistview), FRANK);
		MessageActivity chat = next(contacts, MessageActivity.class);
		((TextView) chat.findViewById(R.id.send_msg)).setText("archive me, frank");
		chat.findViewById(R.id.btn_send_msg).performClick();
		// Two rows are expected: the sender's copy and the copy the other account receives.
		Host.waitFor("frank's copy of the message", 20, () -> Host.count(DataProvider.Message.CONTENT_URI, null) == 2);

		contacts.onOptionsItemSelected(new RoboMenuItem(R.id.archive));
		ArchiveActivity archive = next(contacts, ArchiveActivity.class);
		ListView list = (ListView) archive.findViewById(R.id.archive_row);
		assertEquals(2, list.getCount());
		// The top level lists entries by the two user ids, each followed by a newline in the row's
		// text.
		tap(list, ERIN + "\n" + FRANK + "\n");
		ArchiveActivity days = next(archive, ArchiveActivity.class);
		// The day level is keyed by today's date in yyyy-MM-dd, because the message was just sent.
		String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
		tap((ListView) days.findViewById(R.id.archive_row), today);
		ArchiveActivity messages = next(days, ArchiveActivity.class);
		String shown = text(((ListView) messages.findViewById(R.id.archive_row)).getAdapter().getView(0, null, null));
		assertTrue(shown, shown.contains("archive me, frank"));

		// Export writes to external storage, so its state is set to mounted first.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		messages.onOptionsItemSelected(new RoboMenuItem(R.id.export));
		// The expected path nests service, user id, contact and day, ending in .txt.
		File file = new File(Environment.getExternalStorageDirectory(), "mundumsgr/archive/Jabber/" + ERIN + "/" + FRANK + "/" + today + ".txt");
		// The export is polled until the file exists and holds a line with the sender and the
		// message text.
		Host.waitFor("the exported day", 10, () -> file.exists() && new String(Files.readAllBytes(file.toPath())).contains(" - " + ERIN + " - archive me, frank\n"));
	}

	@Test
	public void settingsClearTheArchive() throws Exception {
		Host.startService();
		ContentValues message = new ContentValues();
		// A message row with no account signed in; the test needs only its presence in the table,
		// not a real chat.
		message.put("userservice", 4);
		message.put("userid", ERIN);
		message.put("contactjid", FRANK);
		message.put("isbyuser", true);
		message.put("messagebody", "kept until cleared");
		message.put("time", "2024-05-01 10:00:00");
		RuntimeEnvironment.getApplication().getContentResolver().insert(DataProvider.Message.CONTENT_URI, message);
		SettingsMainActivity settings = Robolectric.buildActivity(SettingsMainActivity.class).setup().get();
		Preference clear = settings.findPreference("clear_archive");
		ListView list = settings.getListView();
		// Finds the settings list row whose item is the clear_archive preference and clicks it, as
		// a tap would, which opens a confirmation dialog.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == clear)
				list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
		// Confirming clears every message row, so the count drops to 0.
		Host.click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, Host.count(DataProvider.Message.CONTENT_URI, null));
	}
}
