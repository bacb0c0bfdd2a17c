package com.raltelin.androidim.freelite.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.Preference;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.raltelin.androidim.freelite.Host;
import com.raltelin.androidim.freelite.R;
import com.raltelin.androidim.freelite.db.DataProvider;
import com.raltelin.androidim.freelite.preferences.SettingsMainActivity;
import com.raltelin.androidim.freelite.value.RosterValue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

/** The archive on Jabber between erin and frank: a chat kept, browsed, exported, then cleared from settings. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveJobsTest {

	static final String ERIN = "erin@jabber.org", FRANK = "frank@jabber.org";

	static int erin, frank;

	@After
	public void signOut() {
		Host.stopService();
	}

	/** Starts the service and the accounts list, signs erin and frank in and makes them each other's online contacts. */
	static Activity signInPair() throws Exception {
		Host.startService();
		Activity accounts = Robolectric.buildActivity(AccountsListActivity.class).setup().get();
		erin = jabberAccount(ERIN);
		frank = jabberAccount(FRANK);
		Host.signIn(erin);
		Host.signIn(frank);
		if (roster(ERIN, FRANK, "_id") == null)
			Host.service.contactActivity(contact(erin, ERIN, FRANK), 3);
		Host.waitFor("frank's roster row of erin", 20, () -> roster(FRANK, ERIN, "_id") != null);
		if ("1".equals(roster(FRANK, ERIN, "state"))) {
			RosterValue request = contact(frank, FRANK, ERIN);
			request.rosterRowId = Integer.parseInt(roster(FRANK, ERIN, "_id"));
			Host.service.acceptAdd(request);
		}
		waitOnline(ERIN, FRANK);
		waitOnline(FRANK, ERIN);
		return accounts;
	}

	/** A Jabber account row as the add-account screen stores it, with its server and the password remembered. */
	private static int jabberAccount(String argUser) {
		int row = Host.addAccount(4, argUser, "secret");
		ContentValues values = new ContentValues();
		values.put("server", "jabber.org");
		values.put("rememberpassword", 1);
		RuntimeEnvironment.getApplication().getContentResolver().update(DataProvider.Accounts.CONTENT_URI, values, "_id=" + row, null);
		return row;
	}

	static RosterValue contact(int argAccount, String argUser, String argContact) {
		RosterValue value = new RosterValue();
		value.accountrowid = argAccount;
		value.userid = argUser;
		value.contactjid = value.contactalias = argContact;
		value.userservice = value.contactservice = 4;
		value.contactGroup = "Friends";
		return value;
	}

	static void waitOnline(String argUser, String argContact) throws Exception {
		Host.waitFor(argContact + " online for " + argUser, 20, () -> "1".equals(roster(argUser, argContact, "presencecode")));
	}

	static String roster(String argUser, String argContact, String argColumn) {
		Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(DataProvider.Roster.CONTENT_URI,
				new String[] { argColumn }, "userid=? and contactjid=?", new String[] { argUser, argContact }, null);
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	static int count(Uri argUri) {
		Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(argUri, null, null, null, null);
		try {
			return cursor.getCount();
		} finally {
			cursor.close();
		}
	}

	/** The activity the given one has just started, created and shown. */
	static <T extends Activity> T next(Activity argFrom, Class<T> argScreen) {
		Intent intent = shadowOf(argFrom).getNextStartedActivity();
		assertEquals(argScreen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(argScreen, intent).setup().get();
	}

	/** The contacts list, reached through the accounts list's buddies button. */
	static ContactsListActivity contacts(Activity argAccounts) {
		argAccounts.findViewById(R.id.accounts_to_buddies).performClick();
		return next(argAccounts, ContactsListActivity.class);
	}

	/** The position of the first row of the list whose text contains the given text. */
	static int position(ListView argList, String argText) {
		for (int i = 0; i < argList.getAdapter().getCount(); i++)
			if (text(argList.getAdapter().getView(i, null, argList)).contains(argText))
				return i;
		throw new AssertionError("no row with " + argText);
	}

	/** Taps the row whose text contains the given text. */
	static void tap(ListView argList, String argText) {
		int i = position(argList, argText);
		argList.performItemClick(argList.getAdapter().getView(i, null, argList), i, argList.getAdapter().getItemId(i));
	}

	/** Picks an item of a row's context menu, as a long press on that row does. */
	static void contextItem(Activity argScreen, ListView argList, int i, int argItem) {
		ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(argList.getAdapter().getView(i, null, argList), i,
				argList.getAdapter().getItemId(i));
		argScreen.onContextItemSelected(new RoboMenuItem(argItem) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
	}

	static String text(View argView) {
		if (argView instanceof TextView)
			return ((TextView) argView).getText() + "\n";
		StringBuilder text = new StringBuilder();
		for (int i = 0; argView instanceof ViewGroup && i < ((ViewGroup) argView).getChildCount(); i++)
			text.append(text(((ViewGroup) argView).getChildAt(i)));
		return text.toString();
	}

	/** Waits for the notification whose text names the given text. */
	static Notification notification(String argText) throws Exception {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification[] found = new Notification[1];
		Host.waitFor("a notification of " + argText, 20, () -> {
			for (Notification notification : shadowOf(manager).getAllNotifications())
				if (String.valueOf(shadowOf(notification).getContentText()).contains(argText))
					found[0] = notification;
			return found[0] != null;
		});
		return found[0];
	}

	/** Answers yes in the dialog shown last. */
	static void yes() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void chatIsArchivedBrowsedAndExported() throws Exception {
		Activity accounts = signInPair();
		ContactsListActivity contacts = contacts(accounts);
		tap((ListView) contacts.findViewById(R.id.contactlistview), FRANK);
		MessageActivity chat = next(contacts, MessageActivity.class);
		((TextView) chat.findViewById(R.id.send_msg)).setText("archive me, frank");
		chat.findViewById(R.id.btn_send_msg).performClick();
		Host.waitFor("frank's copy of the message", 20, () -> count(DataProvider.Message.CONTENT_URI) == 2);

		contacts.onOptionsItemSelected(new RoboMenuItem(R.id.archive));
		ArchiveActivity archive = next(contacts, ArchiveActivity.class);
		ListView list = (ListView) archive.findViewById(R.id.archive_row);
		assertEquals(2, list.getCount());
		tap(list, ERIN + "\n" + FRANK + "\n");
		ArchiveActivity days = next(archive, ArchiveActivity.class);
		String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
		tap((ListView) days.findViewById(R.id.archive_row), today);
		ArchiveActivity messages = next(days, ArchiveActivity.class);
		String shown = text(((ListView) messages.findViewById(R.id.archive_row)).getAdapter().getView(0, null, null));
		assertTrue(shown, shown.contains("archive me, frank"));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		messages.onOptionsItemSelected(new RoboMenuItem(R.id.export));
		File file = new File(Environment.getExternalStorageDirectory(), "mundumsgr/archive/Jabber/" + ERIN + "/" + FRANK + "/" + today + ".txt");
		Host.waitFor("the exported day", 10, () -> file.exists() && new String(Files.readAllBytes(file.toPath())).contains(" - " + ERIN + " - archive me, frank\n"));
	}

	@Test
	public void settingsClearTheArchive() throws Exception {
		Host.startService();
		ContentValues message = new ContentValues();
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
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == clear)
				list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
		yes();
		assertEquals(0, count(DataProvider.Message.CONTENT_URI));
	}
}
