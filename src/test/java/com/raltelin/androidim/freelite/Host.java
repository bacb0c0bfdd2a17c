package com.raltelin.androidim.freelite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.raltelin.androidim.freelite.controller.IMService;
import com.raltelin.androidim.freelite.controller.IMServiceConnection;
import com.raltelin.androidim.freelite.db.DataProvider;
import com.raltelin.androidim.freelite.protocol.ProtocolConstants;
import com.raltelin.androidim.freelite.ui.ContactsListActivity;
import com.raltelin.androidim.freelite.value.AccountValue;
import com.raltelin.androidim.freelite.value.RosterValue;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * What the phone does around the program and Robolectric leaves to the test: a device id, the
 * IMService that IMServiceConnection binds, and waiting for session threads while the main
 * looper runs; and the account, roster, screen and dialog steps the job tests share.
 */
public final class Host {

	public static IMService service;

	private static ServiceController<IMService> controller;

	/** Gives the phone its id and makes bindService(IMService) reach a created service. */
	public static IMService startService() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		controller = Robolectric.buildService(IMService.class).create();
		service = controller.get();
		Intent intent = new Intent(app, IMService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, IMService.class), service.onBind(intent));
		// as an activity's IMServiceConnection.startService does, so that sessions reach the service
		app.bindService(intent, IMServiceConnection.mConnection, Context.BIND_AUTO_CREATE);
		ShadowLooper.idleMainLooper();
		return service;
	}

	/** Adds an account row as the add-account screen stores it, password remembered, and returns its row id. */
	public static int addAccount(int service, String user, String password) {
		ContentValues values = new ContentValues();
		values.put("userid", user);
		values.put("password", password);
		values.put("rememberpassword", 1);
		values.put("service", service);
		values.put("presencecode", 127);
		values.put("loginstate", 0);
		Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(DataProvider.Accounts.CONTENT_URI, values);
		return Integer.parseInt(uri.getLastPathSegment());
	}

	/** addAccount with the server the add-account screen stores (a Jabber account's host or host:port). */
	public static int addAccount(int service, String user, String password, String server) {
		int row = addAccount(service, user, password);
		ContentValues values = new ContentValues();
		values.put("server", server);
		RuntimeEnvironment.getApplication().getContentResolver().update(
				ContentUris.withAppendedId(DataProvider.Accounts.CONTENT_URI, row), values, null, null);
		return row;
	}

	/** The value of one column of an account row. */
	public static String account(int rowId, String column) {
		Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(DataProvider.Accounts.CONTENT_URI,
				new String[] { column }, "_id = ?", new String[] { String.valueOf(rowId) }, null);
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	/** The account row as the accounts list hands it to IMService.login. */
	public static AccountValue accountValue(int rowId) {
		Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
				ContentUris.withAppendedId(DataProvider.Accounts.CONTENT_URI, rowId), null, null, null, null);
		cursor.moveToFirst();
		AccountValue account = new AccountValue();
		account.populateAccountValue(cursor);
		cursor.close();
		return account;
	}

	/** Signs the account in through IMService, as the accounts list does, and waits until it is available. */
	public static void signIn(int rowId) throws Exception {
		service.login(accountValue(rowId));
		waitFor("sign-in of account " + rowId, 30, () -> "1".equals(account(rowId, "presencecode")));
	}

	/**
	 * Adds Jabber accounts for the two users on their domain's server, signs both in and makes them
	 * each other's online contacts, as the add-contact screen and the accepted request do; returns their rows.
	 */
	public static int[] signInPair(String a, String b) throws Exception {
		int rowA = addAccount(4, a, "secret", a.substring(a.indexOf('@') + 1));
		int rowB = addAccount(4, b, "secret", b.substring(b.indexOf('@') + 1));
		signIn(rowA);
		signIn(rowB);
		// earlier tests may have left the two subscribed, or only asked: their roster comes in the provider's
		// next batch, and an add before it would put a second, offline row beside it
		try {
			settle(b + " in " + a + "'s roster", 8, () -> roster(a, b, "_id") != null);
		} catch (AssertionError notYetAsked) {
			service.contactActivity(newContact(rowA, b, b, "Friends"), ProtocolConstants.CONTACT_ADD_SEND);
		}
		waitFor(b + "'s roster row of " + a, 20, () -> roster(b, a, "_id") != null);
		if ("1".equals(roster(b, a, "state"))) {
			RosterValue request = newContact(rowB, a, a, "Friends");
			request.rosterRowId = Integer.parseInt(roster(b, a, "_id"));
			service.acceptAdd(request);
		}
		waitFor(a + " and " + b + " online", 20,
				() -> "1".equals(roster(a, b, "presencecode")) && "1".equals(roster(b, a, "presencecode")));
		return new int[] { rowA, rowB };
	}

	/** A contact as the add-contact screen fills it in for the account. */
	public static RosterValue newContact(int accountRow, String jid, String alias, String group) {
		RosterValue contact = new RosterValue();
		contact.accountrowid = accountRow;
		contact.userid = account(accountRow, "userid");
		contact.userservice = contact.contactservice = Byte.parseByte(account(accountRow, "service"));
		contact.contactjid = jid;
		contact.contactalias = alias;
		contact.contactGroup = group;
		return contact;
	}

	/** The owner's roster row for the contact as the screens read it, for the account row given. */
	public static RosterValue contact(int account, String owner, String contact) {
		return contact(account, owner, contact, false);
	}

	/** The account's roster row of the contact as the contacts list hands it to IMService, or null. */
	public static RosterValue contact(int accountRow, String jid) {
		return contact(accountRow, account(accountRow, "userid"), jid, true);
	}

	private static RosterValue contact(int account, String owner, String contact, boolean orNull) {
		Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(DataProvider.Roster.CONTENT_URI, null,
				"userid = ? and contactjid = ?", new String[] { owner, contact }, null);
		try {
			if (!cursor.moveToFirst() && orNull) {
				return null;
			}
			RosterValue value = new RosterValue();
			value.populateRosterValue(cursor);
			value.accountrowid = account;
			return value;
		} finally {
			cursor.close();
		}
	}

	/** A column of the owner's roster row of the contact, or null without one. */
	public static String roster(String owner, String contact, String column) {
		return value(DataProvider.Roster.CONTENT_URI, column, "userid = ? and contactjid = ?", owner, contact);
	}

	/** Whether the owner has received the message from the contact. */
	public static boolean received(String owner, String contact, String body) {
		return value(DataProvider.Message.CONTENT_URI, "_id", "userid = ? and contactjid = ? and messagebody = ? and isbyuser = 0",
				owner, contact, body) != null;
	}

	/** The column of the first row that matches, or null. */
	public static String value(Uri uri, String column, String where, String... args) {
		return value(false, uri, column, where, args);
	}

	/** The column of the last (newest) row that matches, or null. */
	public static String last(Uri uri, String column, String where, String... args) {
		return value(true, uri, column, where, args);
	}

	private static String value(boolean last, Uri uri, String column, String where, String... args) {
		Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, new String[] { column }, where, args,
				null);
		try {
			return (last ? cursor.moveToLast() : cursor.moveToFirst()) ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	/** How many rows match. */
	public static int count(Uri uri, String where, String... args) {
		Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, where, args, null);
		try {
			return cursor.getCount();
		} finally {
			cursor.close();
		}
	}

	/** A clean-up step that may throw, such as a stand-in server's stop. */
	public interface Step {
		void run() throws Exception;
	}

	/** stopService, then the test's own clean-up, which runs even when a sign-out throws. */
	public static void stopService(Step argCleanUp) throws Exception {
		try {
			stopService();
		} finally {
			argCleanUp.run();
		}
	}

	/** Signs every account out and ends the service, so no session thread outlives the test. */
	public static void stopService() {
		if (service != null) {
			try {
				service.logoutAllAccounts();
				ShadowLooper.idleMainLooper();
			} finally {
				controller.destroy();
				IMServiceConnection.mConnection.onServiceDisconnected(null);
				service = null;
			}
		}
	}

	/**
	 * Runs the main looper, its clock moving on half a second a round (the provider writes roster
	 * changes in delayed batches), until the condition holds, for at most the given seconds.
	 */
	public static void waitFor(String what, int seconds, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
			if (Boolean.TRUE.equals(condition.call())) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/** waitFor with the main looper's clock moved on a further second a round, for what happens seconds apart. */
	public static void settle(String what, int seconds, Callable<Boolean> condition) throws Exception {
		waitFor(what, seconds, () -> {
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			return condition.call();
		});
	}

	/** Waits for the notification whose text holds the given text. */
	public static Notification notification(String text) throws Exception {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(
				Context.NOTIFICATION_SERVICE);
		Notification[] found = new Notification[1];
		waitFor("a notification of " + text, 20, () -> {
			for (Notification notification : shadowOf(manager).getAllNotifications()) {
				if (String.valueOf(shadowOf(notification).getContentText()).contains(text)) {
					found[0] = notification;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** The activity the given one has just started, created and shown. */
	public static <T extends Activity> T next(Activity from, Class<T> screen) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** The contacts list, reached through the accounts list's buddies button. */
	public static ContactsListActivity contacts(Activity accounts) {
		accounts.findViewById(R.id.accounts_to_buddies).performClick();
		return next(accounts, ContactsListActivity.class);
	}

	/** Picks an item of a context menu, as a long press on what the menu info names does. */
	public static void contextItem(Activity screen, ContextMenu.ContextMenuInfo info, int item) {
		screen.onContextItemSelected(new RoboMenuItem(item) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
	}

	/** Presses a button of the alert dialog shown last. */
	public static void click(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** The title of the alert dialog shown last. */
	public static String dialogTitle() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	/** The position of the first row of the list whose text contains the given text. */
	public static int position(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (text(list.getAdapter().getView(i, null, list)).contains(text)) {
				return i;
			}
		}
		throw new AssertionError("no row shows " + text);
	}

	/** Taps the row whose text contains the given text. */
	public static void tap(ListView list, String text) {
		int i = position(list, text);
		list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
	}

	/** The text of every text view in the view, one line each, shown or not. */
	public static String text(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText() + "\n";
		}
		StringBuilder text = new StringBuilder();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			text.append(text(((ViewGroup) view).getChildAt(i)));
		}
		return text.toString();
	}

	/** The visible text of an activity's views, one line each. */
	public static String visibleText(Activity activity) {
		StringBuilder text = new StringBuilder();
		collect(activity.getWindow().getDecorView(), text);
		return text.toString();
	}

	private static void collect(View view, StringBuilder text) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			text.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), text);
			}
		}
	}
}
