package com.raltelin.androidim.freelite.controller;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;

import com.raltelin.androidim.freelite.R;
import com.raltelin.androidim.freelite.db.DataProvider;
import com.raltelin.androidim.freelite.ui.AccountsListActivity;
import com.raltelin.androidim.freelite.ui.ActiveChatListActivity;
import com.raltelin.androidim.freelite.ui.AddContactReceivedActivity;
import com.raltelin.androidim.freelite.ui.BuddyLocationActivity;
import com.raltelin.androidim.freelite.ui.ContactsListActivity;
import com.raltelin.androidim.freelite.ui.LocationRequestReceivedActivity;
import com.raltelin.androidim.freelite.ui.MessageActivity;
import com.raltelin.androidim.freelite.ui.TwitterLatestTweetsActivity;
import com.raltelin.androidim.freelite.util.Log;
import com.raltelin.androidim.freelite.value.GPSLocationValue;
import com.raltelin.androidim.freelite.value.RosterValue;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Static wrapper around Android's NotificationManager; IMService calls init before anything else.
 * <p>
 * Pending notifications are kept under a key made of a row id (or conference id) and a type:
 * "42CHATIM" (messages of roster row 42), "confCONFIM" (conference messages), "confCONFINV"
 * (conference invitation), "3TWEET" (new tweets of account row 3), "42ADDCONTACT" (add request of
 * roster row 42) and "42POUNCE" (buddy pounce of roster row 42). Each key counts its unread items
 * until clearResetPendingNotifications is called with it, or with the bare type to clear that
 * whole type.
 * <p>
 * Android ids: messages, conference messages and invitations are posted with their key as tag and
 * id MESSAGE, tweets with their key as tag and id TWEET. Untagged, row-based: an add request under
 * the roster row id, a pounce under row id + 8, a received location under row id + 9 and a
 * location request under row id + 10 (cancelNotification takes these). Tagged with TAG: the
 * ongoing notice ONGOING, the file being sent SENDING_FILE and sign-out and contact notices
 * NOTICE. cancelNotifications takes the fixed ids (ONGOING, MESSAGE, TWEET, SENDING_FILE, NOTICE).
 */
public class MunduIMNotificationManager {

	public static final int ONGOING = 0;
	public static final int MESSAGE = 1;
	public static final int TWEET = 2;
	public static final int SENDING_FILE = 3;
	public static final int NOTICE = 4;

	private static final String TAG = "MunduIM";
	private static final String CHANNEL_ID = "munduim";
	private static final String[] TYPES = { "CHATIM", "CONFIM", "CONFINV", "TWEET", "ADDCONTACT", "POUNCE" };

	private static Context context;
	private static NotificationManager notificationManager;

	/** key -> { unread count, account row id } */
	private static final LinkedHashMap<String, int[]> pending = new LinkedHashMap<String, int[]>();

	public static synchronized void init(Context argContext) {
		context = argContext.getApplicationContext();
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= 26) {
			notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
		}
	}

	private static NotificationManager manager() throws NotificationManagerInitException {
		if (notificationManager == null) {
			throw new NotificationManagerInitException("MunduIMNotificationManager.init was not called");
		}
		return notificationManager;
	}

	/**
	 * A chat ("CHATIM" key) message opens the chat with that roster row; a conference ("CONFIM"
	 * key) message opens the active chats.
	 */
	public static synchronized void notifyReceivedMessage(String argMessage, String argContact, String argKey,
			int argUserRowId) throws NotificationManagerInitException {
		manager();
		int count = addPending(argKey, 1, argUserRowId);
		Intent intent = new Intent(context, ActiveChatListActivity.class);
		RosterValue rosterValue = argKey.endsWith("CHATIM") ? readRosterRow(rowOf(argKey, "CHATIM")) : null;
		if (rosterValue != null) {
			intent = new Intent(context, MessageActivity.class).putExtra("rostervalue", rosterValue);
		}
		show(argKey, MESSAGE, R.drawable.message_icon,
				context.getString(R.string.incoming_message_ticker_text, argContact, argMessage),
				argContact, argMessage, count, intent, false);
	}

	/**
	 * A conference invitation ("CONFINV" key); opens the active chats, where it is accepted or
	 * denied.
	 */
	public static synchronized void notifyConferenceInvitation(String argContact, String argKey, int argUserRowId)
			throws NotificationManagerInitException {
		manager();
		addPending(argKey, 1, argUserRowId);
		String text = context.getString(R.string.incoming_conference_invitation, argContact);
		show(argKey, MESSAGE, R.drawable.conference, text, context.getString(R.string.conference), text, 1,
				new Intent(context, ActiveChatListActivity.class), false);
	}

	/**
	 * argCount new tweets for account argRowId ("TWEET" key), the newest from argSender; opens the
	 * latest tweets.
	 */
	public static synchronized void notifyReceivedTweet(String argText, String argSender, String argUsername,
			String argKey, int argRowId, int argCount) throws NotificationManagerInitException {
		manager();
		int count = addPending(argKey, argCount, argRowId);
		show(argKey, TWEET, R.drawable.twitter,
				context.getString(R.string.incoming_tweet_ticker_text, argSender, argText), argUsername,
				context.getString(R.string.unread_tweet, count), count,
				new Intent(context, TwitterLatestTweetsActivity.class), false);
	}

	/**
	 * An add request from argContact, stored as roster row "rowid" of the key "rowidADDCONTACT";
	 * opens the add-request screen for that row.
	 */
	public static synchronized void notifyAddContactRequest(String argContact, String argKey, int argAccountRowId)
			throws NotificationManagerInitException {
		manager();
		addPending(argKey, 1, argAccountRowId);
		int rowId = idOf(argKey);
		RosterValue rosterValue = readRosterRow(rowId);
		Intent intent = null;
		if (rosterValue != null) {
			rosterValue.accountrowid = argAccountRowId;
			intent = new Intent(context, AddContactReceivedActivity.class).putExtra("rostervalue", rosterValue);
		}
		String text = context.getString(R.string.incoming_add_buddy_text, argContact);
		show(null, rowId, R.drawable.add_request, text, context.getString(R.string.add_req_rec), text, 1, intent, false);
	}

	/**
	 * The contact of roster row argRowId declined the user's add request; called before the row is
	 * removed.
	 */
	public static synchronized void notifyDeclineAddReceived(int argRowId) throws NotificationManagerInitException {
		manager();
		RosterValue rosterValue = readRosterRow(argRowId);
		String contact = (rosterValue != null) ? rosterValue.contactjid : "";
		notice(context.getString(R.string.decline_add_received, contact), null,
				new Intent(context, ContactsListActivity.class));
	}

	/**
	 * argContact removed the user argUserId from its contacts.
	 */
	public static synchronized void notifyRemoveReceivedFromContact(String argUserId, String argContact)
			throws NotificationManagerInitException {
		manager();
		notice(context.getString(R.string.contact_remove_received, argContact, argUserId), null,
				new Intent(context, ContactsListActivity.class));
	}

	/**
	 * The pounced buddy of roster row argContactRowId came online; opens the chat with it.
	 */
	public static synchronized void notifyOnlineBuddyPounce(int argContactRowId, int argAccountRowId)
			throws NotificationManagerInitException {
		manager();
		addPending(argContactRowId + "POUNCE", 1, argAccountRowId);
		RosterValue rosterValue = readRosterRow(argContactRowId);
		String contact = "";
		Intent intent = null;
		if (rosterValue != null) {
			rosterValue.accountrowid = argAccountRowId;
			contact = (rosterValue.contactalias != null && rosterValue.contactalias.length() > 0)
					? rosterValue.contactalias : rosterValue.contactjid;
			intent = new Intent(context, MessageActivity.class).putExtra("rostervalue", rosterValue);
		}
		String text = context.getString(R.string.online_pounce_notification, contact);
		show(null, argContactRowId + 8, R.drawable.buddypounce_online, text,
				context.getString(R.string.buddy_pounce), text, 1, intent, false);
	}

	/**
	 * A contact's location arrived; opens the map with it.
	 */
	public static synchronized void notifyBuddyLocationRecd(GPSLocationValue argLocation)
			throws NotificationManagerInitException {
		manager();
		String text = context.getString(R.string.location_recd_ticker, argLocation.contact);
		show(null, argLocation.rowid + 9, R.drawable.location_recd, text, context.getString(R.string.location_recd),
				text, 1, new Intent(context, BuddyLocationActivity.class).putExtra("locationValue", argLocation), false);
	}

	/**
	 * argFromContact (roster row argBuddyRowId) asks for the user's location; opens the screen that
	 * answers it.
	 */
	public static synchronized void notifyLocationRequestRecd(int argAccountRowId, int argBuddyRowId,
			String argFromContact, byte argBuddyService) throws NotificationManagerInitException {
		manager();
		Intent intent = new Intent(context, LocationRequestReceivedActivity.class);
		intent.putExtra("fromContact", argFromContact);
		intent.putExtra("accountRowId", argAccountRowId);
		intent.putExtra("buddyId", argBuddyRowId);
		intent.putExtra("buddyService", argBuddyService);
		String text = context.getString(R.string.location_req_recd, argFromContact);
		show(null, argBuddyRowId + 10, R.drawable.location_request, text, context.getString(R.string.location_req),
				text, 1, intent, false);
	}

	/**
	 * argUserName was signed out because of argErrorMessage; opens the accounts list.
	 */
	public static synchronized void notifyUserLogsOut(String argUserName, String argErrorMessage)
			throws NotificationManagerInitException {
		manager();
		notice(context.getString(R.string.userlogsout, argUserName), argErrorMessage,
				new Intent(context, AccountsListActivity.class));
	}

	/**
	 * Shown while the service runs with no screen open: the counts of unread messages and pending
	 * conference invitations; opens the accounts list.
	 */
	public static synchronized void notifyOngoingApplication() throws NotificationManagerInitException {
		manager();
		int messages = 0;
		int invitations = 0;
		for (String key : pending.keySet()) {
			if (key.endsWith("CHATIM") || key.endsWith("CONFIM")) {
				messages += pending.get(key)[0];
			} else if (key.endsWith("CONFINV")) {
				invitations++;
			}
		}
		show(TAG, ONGOING, R.drawable.logo, null, context.getString(R.string.app_name),
				context.getString(R.string.pending_messages_confinvitations, messages, invitations), 0,
				new Intent(context, AccountsListActivity.class), true);
	}

	public static synchronized void notifySendingFile() throws NotificationManagerInitException {
		manager();
		String text = context.getString(R.string.file_transfer_sending_file);
		show(TAG, SENDING_FILE, R.drawable.send_file, text, text, null, 0, null, true);
	}

	/**
	 * Ends the sending-file notice; does nothing before init.
	 */
	public static synchronized void clearNotifySendingFile() {
		if (notificationManager != null) {
			notificationManager.cancel(TAG, SENDING_FILE);
		}
	}

	/**
	 * Cancels a row-based notification (add request, pounce, location).
	 */
	public static synchronized void cancelNotification(int argId) throws NotificationManagerInitException {
		manager().cancel(argId);
	}

	/**
	 * Cancels the notifications with these fixed ids; unread counts are kept.
	 */
	public static synchronized void cancelNotifications(int[] argIds) throws NotificationManagerInitException {
		NotificationManager manager = manager();
		for (int id : argIds) {
			manager.cancel(TAG, id);
			for (String key : pending.keySet()) {
				if (tagOf(key) != null && idOf(key) == id) {
					manager.cancel(key, id);
				}
			}
		}
	}

	public static synchronized void clearAllNotfications() throws NotificationManagerInitException {
		manager().cancelAll();
		pending.clear();
	}

	/**
	 * Clears what is pending for the account of row argAccountRowId (it signed out).
	 */
	public static synchronized void clearAllUserNotifications(int argAccountRowId)
			throws NotificationManagerInitException {
		manager();
		for (String key : new ArrayList<String>(pending.keySet())) {
			if (pending.get(key)[1] == argAccountRowId) {
				clearKey(key);
			}
		}
	}

	/**
	 * Clears the notification and unread count of argKey; a bare type ("ADDCONTACT") clears every
	 * key of that type.
	 */
	public static synchronized void clearResetPendingNotifications(String argKey)
			throws NotificationManagerInitException {
		manager();
		boolean isType = false;
		for (String type : TYPES) {
			isType |= type.equals(argKey);
		}
		if (!isType) {
			clearKey(argKey);
			return;
		}
		for (String key : new ArrayList<String>(pending.keySet())) {
			if (key.endsWith(argKey)) {
				clearKey(key);
			}
		}
	}

	/**
	 * Unread items under argKey, 0 when none.
	 */
	public static synchronized int getCountForNotificationID(String argKey) {
		int[] entry = pending.get(argKey);
		return (entry == null) ? 0 : entry[0];
	}

	private static int addPending(String argKey, int argCount, int argAccountRowId) {
		int[] entry = pending.get(argKey);
		if (entry == null) {
			entry = new int[] { 0, argAccountRowId };
			pending.put(argKey, entry);
		}
		entry[0] += argCount;
		return entry[0];
	}

	private static void clearKey(String argKey) {
		pending.remove(argKey);
		notificationManager.cancel(tagOf(argKey), idOf(argKey));
	}

	private static String tagOf(String argKey) {
		return (argKey.endsWith("ADDCONTACT") || argKey.endsWith("POUNCE")) ? null : argKey;
	}

	private static int idOf(String argKey) {
		if (argKey.endsWith("ADDCONTACT")) {
			return rowOf(argKey, "ADDCONTACT");
		} else if (argKey.endsWith("POUNCE")) {
			return rowOf(argKey, "POUNCE") + 8;
		}
		return argKey.endsWith("TWEET") ? TWEET : MESSAGE;
	}

	/** The row id a key of this type starts with: "42CHATIM" gives 42. */
	private static int rowOf(String argKey, String argType) {
		return Integer.parseInt(argKey.substring(0, argKey.length() - argType.length()));
	}

	private static RosterValue readRosterRow(int argRowId) {
		Cursor cursor = context.getContentResolver().query(
				ContentUris.withAppendedId(DataProvider.Roster.CONTENT_URI, argRowId), null, null, null, null);
		if (cursor == null) {
			return null;
		}
		try {
			if (!cursor.moveToFirst()) {
				return null;
			}
			RosterValue rosterValue = new RosterValue();
			rosterValue.populateRosterValue(cursor);
			return rosterValue;
		} finally {
			cursor.close();
		}
	}

	private static void notice(String argTitle, String argText, Intent argIntent) {
		show(TAG, NOTICE, R.drawable.messenger, argTitle, argTitle, argText, 0, argIntent, false);
	}

	private static void show(String argTag, int argId, int argIcon, String argTicker, String argTitle, String argText,
			int argNumber, Intent argIntent, boolean argOngoing) {
		Notification.Builder builder = (Build.VERSION.SDK_INT >= 26)
				? new Notification.Builder(context, CHANNEL_ID) : new Notification.Builder(context);
		builder.setSmallIcon(argIcon).setTicker(argTicker).setContentTitle(argTitle).setContentText(argText)
				.setWhen(System.currentTimeMillis()).setOngoing(argOngoing).setAutoCancel(!argOngoing);
		if (argNumber > 1) {
			builder.setNumber(argNumber);
		}
		if (argIntent != null) {
			argIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			builder.setContentIntent(PendingIntent.getActivity(context, (argTag + argId).hashCode(), argIntent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		Log.d("MunduIMNotificationManager-show()", "[tag] " + argTag + " [id] " + argId + " [title] " + argTitle);
		notificationManager.notify(argTag, argId, builder.build());
	}
}
