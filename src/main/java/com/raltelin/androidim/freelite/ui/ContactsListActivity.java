/*
 * Shows the contact roster for the accounts that are currently logged in. Rows come from
 * DataProvider content URIs, are filtered and ordered from preferences in onResume, and are handed
 * to ContactListAdapter. Clicks on the bottom buttons open the accounts, tweets or chats screens;
 * flings do the same, because onTouch sets flags that onFling reads through a shared
 * GestureDetector. Menu actions store the chosen contact's RosterValue in the activity's own
 * Intent before calling showDialog, so onCreateDialog can read it back. A separate cursor of
 * roster rows in state 1, watched by RowObserver, controls the pending add-contact icon. The
 * static loadChatMessages and getMessageRowId open a chat at a computed starting message row.
 */
package com.raltelin.androidim.freelite.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.raltelin.androidim.freelite.R;
import com.raltelin.androidim.freelite.controller.IMService;
import com.raltelin.androidim.freelite.controller.IMServiceConnection;
import com.raltelin.androidim.freelite.controller.MunduIMNotificationManager;
import com.raltelin.androidim.freelite.controller.NotificationManagerInitException;
import com.raltelin.androidim.freelite.db.DataProvider;
import com.raltelin.androidim.freelite.preferences.ContactViewOptions;
import com.raltelin.androidim.freelite.util.Config;
import com.raltelin.androidim.freelite.util.FileTransferThread;
import com.raltelin.androidim.freelite.util.Log;
import com.raltelin.androidim.freelite.util.ResourceUtils;
import com.raltelin.androidim.freelite.value.ConferenceValue;
import com.raltelin.androidim.freelite.value.RosterValue;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ContactsListActivity extends Activity implements
		GestureDetector.OnGestureListener, View.OnTouchListener {
	/**
	 * Ids passed to showDialog. onCreateDialog also switches on R.string resource ids for the
	 * send-file, contact-info and SD-card dialogs, so these small values must not equal any of
	 * those ids.
	 */
	protected static final int DIALOG_CONFERENCE = 4;
	private static final int DIALOG_BLOCKED_CHAT = 5;
	private static final int DIALOG_SET_STATUS = 3;
	protected static final int DIALOG_ADD_CONTACT = 6;
	private static final int SHOWPROGRESS = 7;
	private static final int DIALOG_REMOVE = 1;

	/**
	 * Result codes matched in onActivityResult when the ACTIVECHATLIST request returns: success
	 * carries a roster or conference value, and failure shows a toast.
	 */
	public static final byte SUCESS = 1;
	public static final byte FAILURE = 2;

	/**
	 * Request codes for startActivityForResult: one for the active-chat picker opened by
	 * loadChatMessages, one for the camera capture used to send a photo.
	 */
	private static final byte ACTIVECHATLIST = 1;
	private static final byte CLICKANDSEND = 2;

	/**
	 * Built in onCreate with this activity as its listener and long-press turned off. onTouch
	 * passes it every touch on the bottom buttons, so onFling can fire.
	 */
	private GestureDetector gestureDetector;

	private View progressbar;

	/**
	 * Set on ACTION_DOWN over the matching bottom button and read by onFling. They stay true once
	 * set, and onFling checks them in the order accounts, chats, tweets.
	 */
	private boolean flingAccounts = false, flingTweets = false,
			flingChats = false;
	/**
	 * Starts from the launching intent's extra (default false) and is set true once the user
	 * confirms a contact removal.
	 */
	protected boolean updateUICallImmediate = false;

	/**
	 * The roster list. It receives the entry animation, the context-menu registration and the
	 * soft-keyboard request for search.
	 */
	private ContactListView contactListView;
	/**
	 * Static so the static getMessageRowId can read it. Each onResume reloads it from the
	 * showRecent preference, and it stays 0 until the first onResume in the process.
	 */
	private static int noOfChatsToDisplay;
	/**
	 * Shown once the state-1 roster cursor has rows. A click either opens the single pending
	 * request or shows the add-contact dialog.
	 */
	private ImageView addContactReceived;
	/**
	 * Copied from the launching intent in onCreate. When false, the list appears without the slide
	 * animation.
	 */
	private boolean enableAnimation = true;
	/**
	 * Base filter: rows not in state 1 that belong to logged-in accounts below presence 127.
	 * onResume starts from it and appends the preference-driven clauses.
	 */
	private static final String BASE_WHERE = "state!=1 "
			+ "and userid IN ( select userid from accounts where presencecode < 127 AND loginstate = 0)";
	/**
	 * Reset to BASE_WHERE at the start of each onResume, extended with the hide filters, then used
	 * in the roster query and passed to ContactListAdapter.
	 */
	private String globalWhere = BASE_WHERE;
	/**
	 * Public flag: true between onPause and the next onResume.
	 */
	public boolean contactsPaused = false;
	/**
	 * Roster rows in state 1 for the logged-in accounts. The runnable posted from onResume creates
	 * it once, RowObserver replaces it on each change, ClickListener reads it, and onDestroy
	 * closes it. It is null until that runnable has run.
	 */
	private Cursor cursor;
	/**
	 * Written by createLoggedInAccountString as a comma-separated list of SQL-escaped userids, or
	 * a single quote character when no account matched.
	 */
	String accountsLoggedInString;
	/**
	 * Makes the deferred state-1 query and its observer registration happen only on the first
	 * onResume of this instance.
	 */
	private boolean toCallOneTime = true;

	/**
	 * Used as the ORDER BY list of the roster query, not as a GROUP BY. onResume rebuilds it from
	 * the group preference plus the optional presence and name keys.
	 */
	private String groupBy;

	/**
	 * The last AlertDialog that onCreateDialog built, for whichever id it was. getAlertDialog
	 * returns it.
	 */
	private AlertDialog alertDialog;

	public AlertDialog getAlertDialog() {
		return alertDialog;
	}

	/**
	 * Passes the change to the superclass and logs it; no views are rebuilt here.
	 */
	@Override
	public void onConfigurationChanged(Configuration argNewConfig) {
		super.onConfigurationChanged(argNewConfig);
		Log.d("ContactsListActivity-onConfigurationChanged()", "");
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle argSavedInstanceState) {
		// Sets up the views, starts the service and wires the listeners. The roster query itself
		// waits for onResume, because it depends on preferences that can change while the activity
		// is stopped.
		super.onCreate(argSavedInstanceState);

		// Must run before setContentView, because a window feature cannot be requested after
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Starts the IM service before anything else. onStop unbinds it and onRestart starts it
		// again, so the two calls stay paired across visibility changes.
		IMServiceConnection.startService(this);
		setContentView(R.layout.contact_list);
		Intent intent = getIntent();
		String fromActivity = intent.getStringExtra("from");
		enableAnimation = intent.getBooleanExtra("enableAnimation", true);
		updateUICallImmediate = intent.getBooleanExtra("updateUICallImmediate",
				false);
		Log.d("ContactsListActivity-onCreate()", "====================>  "
				+ fromActivity);
		Animation animation;
		// The slide direction depends on the "from" extra: arriving from ChatActivity slides in
		// from the left, and any other source, including none, slides in from the right.
		if ("ChatActivity".equals(fromActivity)) {
			animation = AnimationUtils.loadAnimation(this,
					R.anim.slide_in_left);
		} else {
			animation = AnimationUtils.loadAnimation(this,
					R.anim.slide_in_right);
		}
		addContactReceived = (ImageView) findViewById(R.id.add_contact_recd);

		contactListView = (ContactListView) findViewById(R.id.contactlistview);
		if (enableAnimation)
			contactListView.startAnimation(animation);

		// Long-pressing a row then calls onCreateContextMenu with that row's
		// AdapterContextMenuInfo.
		registerForContextMenu(contactListView);

		/* Contact Presence UI goes here */
		View broadCastPresence = findViewById(R.id.change_global_presence_state);

		// Sets the header presence icon and text once here. After that, only the status dialog's
		// OK handler updates it.
		setGlobalPresenceUI(broadCastPresence);

		/* Broadcasting presence starts from here */
		broadCastPresence.setOnClickListener(new BroadCastPresence());

		// One ClickListener serves the add-contact icon and the three bottom buttons; it
		// dispatches on the view id.
		ClickListener clickListener = new ClickListener(this);
		addContactReceived.setOnClickListener(clickListener);
		View linearLayout = findViewById(R.id.buddies_to_accounts);
		View linearLayoutTweets = findViewById(R.id.buddies_to_tweets);
		// Each bottom button gets both listeners. onTouch swaps the pressed image and feeds the
		// gesture detector, and the click opens the target screen when no fling handled the
		// gesture.
		linearLayout.setOnTouchListener(this);
		linearLayout.setOnClickListener(clickListener);
		linearLayoutTweets.setOnTouchListener(this);
		linearLayoutTweets.setOnClickListener(clickListener);
		// Reuses the same variable for the chats button.
		linearLayout = findViewById(R.id.buddies_to_chats);
		linearLayout.setOnTouchListener(this);
		linearLayout.setOnClickListener(clickListener);
		// The one-argument constructor uses this activity as the OnGestureListener, so onFling and
		// the other gesture callbacks below receive the events.
		gestureDetector = new GestureDetector(this);
		gestureDetector.setIsLongpressEnabled(false);

		// The banner ad is added to the ad bar, and the bar made visible, only when
		// Config.isPurchased is false.
		if (!Config.isPurchased) {
			AdView adView = new AdView(this, AdSize.BANNER,
					getString(R.string.admob_publisher_current_in_use));

			LinearLayout layout = (LinearLayout) findViewById(R.id.adbar_contacts);
			layout.setVisibility(View.VISIBLE);
			layout.addView(adView);
			adView.loadAd(new AdRequest());
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Releases the service binding whenever the activity stops being visible.
		IMServiceConnection.unBindService(this);
	}

	@Override
	protected void onPause() {
		// The flag is set before super.onPause so it is already true while the pause completes.
		contactsPaused = true;
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
		try {
			// Clears the pending ADDCONTACT notifications each time the screen becomes visible. If
			// the notification manager is not initialised, the exception is only printed and start
			// continues.
			MunduIMNotificationManager
					.clearResetPendingNotifications("ADDCONTACT");
		} catch (NotificationManagerInitException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		IMServiceConnection.startService(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// This cursor is not handed to startManagingCursor, so it is closed here. The null check
		// covers an activity destroyed before the posted query ran.
		if (cursor != null) {
			cursor.deactivate();
			cursor.close();
		}
	}

	@Override
	protected void onResume() {
		// Rebuilds the roster query from the preferences on every resume, checks the account
		// state, and on the first resume defers the pending-requests query.
		super.onResume();
		contactsPaused = false;
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);

		// Defaults used when a preference is missing: show everything, hide offline (used only if
		// show-all is off), keep blocked, group 1, sorting on, sort by presence, name mode 1,
		// case-insensitive.
		boolean showAllContacts = sharedPreferences.getBoolean(
				"show_all_contacts", true);
		boolean hideOfflineContacts = sharedPreferences.getBoolean(
				"hide_offline_contacts", true);
		boolean hideBlockedContacts = sharedPreferences.getBoolean(
				"hide_blocked_contacts", false);
		// The grouping preference is stored as a string. A non-numeric value makes
		// Integer.parseInt throw NumberFormatException.
		int sortOrder = Integer
				.parseInt(sharedPreferences.getString(
						"view_contact_groupby",
						"1"));

		boolean enableSorting = sharedPreferences.getBoolean(
				"enable_sorting", true);
		boolean sortByPresence = sharedPreferences.getBoolean(
				"sort_by_presence", true);
		int sortByName = Integer.parseInt(sharedPreferences.getString(
				"sort_by_name", "1"));
		boolean caseSensitive = sharedPreferences.getBoolean(
				"case_sensitive", false);

		// Filter where clause
		globalWhere = BASE_WHERE;
		// The hide options apply only when show_all_contacts is off. hideCode packs them as 1 for
		// hide-offline plus 2 for hide-blocked, so both on gives 3, and 0 adds no clause.
		if (!showAllContacts) {
			byte hideCode = 0;
			if (hideOfflineContacts) {
				hideCode++;
			}

			if (hideBlockedContacts) {
				hideCode += 2;
			}

			switch (hideCode) {
			// Keeps rows whose presencecode is not 127 and also any blocked row, so a blocked
			// contact stays listed even at code 127.
			case 1: // only hideOffline
				globalWhere += " and ("
						+ "presencecode" + "!="
						+ 127 + " or "
						+ "blocked" + " = "
						+ 1 + ")";
				break;
			// Drops blocked rows whatever their presence.
			case 2: // only hide blocked
				globalWhere += " and "
						+ "blocked" + "!="
						+ 1;
				break;
			// Requires both conditions, so rows at presence 127 and blocked rows are both dropped.
			case 3: // both
				globalWhere += " and " + "presencecode"
						+ "!=" + 127 + " and "
						+ "blocked" + "!="
						+ 1;
				break;
			}
		}

		// The byte cast means values outside 1 to 3 (for example 300, which becomes 44) fall to
		// the default and sort by groupname, the same as 1.
		switch ((byte) sortOrder) {
		case 1:
			groupBy = "groupname";
			break;
		case 2:
			groupBy = "userservice";
			break;
		case 3:
			groupBy = "userid" + ","
					+ "userservice";
			break;
		default:
			groupBy = "groupname";
			break;
		}

		// Secondary keys are added after the group key. For example, group 2 with presence on,
		// name mode 1 and case-insensitive gives "userservice,presencecode,LOWER(contactalias)".
		if (enableSorting) {

			if (sortByPresence) {
				groupBy += ","
						+ "presencecode";
			}

			if (caseSensitive) {
				switch (sortByName) {
				case 1:
					groupBy += ","
							+ "contactalias";
					break;
				case 2:
					groupBy += "," + "contactjid";
					break;
				default: // Shouldn't reach here
					Log.d("ContactsListActivity-onResume()()",
							"Should not reach here");
					break;
				}
			} else {
				// Without case sensitivity, names are compared through LOWER(), so "bob" and "Bob"
				// sort together.
				switch (sortByName) {
				case 1:
					groupBy += ",LOWER(" + "contactalias"
							+ ")";
					break;
				case 2:
					groupBy += ",LOWER(" + "contactjid"
							+ ")";
					break;
				default: // Shouldn't reach here
					Log.d("ContactsListActivity-onResume()()",
							"Should not reach here");
					break;
				}
			}
		}
		// CUSTOMQUERY takes a complete SQL statement in the selection argument. The projection,
		// arguments and sort parameters are null because the statement already carries its WHERE
		// and ORDER BY.
		Cursor tempRosterCursor = this.getContentResolver().query(
				DataProvider.CUSTOMQUERY,
				null,
				"select * from roster where " + globalWhere + " order by "
						+ groupBy, null, null);
		// The activity manages this cursor's lifecycle, so the adapter's data is deactivated and
		// requeried along with the activity.
		startManagingCursor(tempRosterCursor);
		// The adapter also receives the filter and the group mode it was built with.
		final ContactListAdapter cursorAdapter = new ContactListAdapter(this,
				tempRosterCursor, true, globalWhere, sortOrder);

		final ContactListView listView = (ContactListView) findViewById(R.id.contactlistview);
		listView.setAdapter(cursorAdapter);

		SharedPreferences pref3 = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Number of recent messages a newly opened chat shows; getMessageRowId uses it. It
		// defaults to "10" when unset.
		noOfChatsToDisplay = Integer.valueOf(pref3.getString(
				"showRecent", "10"));
		// Counts logged-in accounts whose service is not 7. When there are none, the user is sent
		// to the accounts list, and that call also finishes this activity.
		Cursor tempCursor = this.getContentResolver().query(
				DataProvider.Accounts.CONTENT_URI,
				null,
				"presencecode<127 AND loginstate = 0 AND service != "
						+ 7, null, null);

		if (tempCursor.getCount() == 0) {
			loadAccountsListForNoActiveAccounts();
		}
		tempCursor.deactivate();
		tempCursor.close();

		// Logged-in accounts with service 7 decide whether the tweets button shows. The
		// accounts-list layout is centred when the tweets button is gone and moved to the bottom
		// when it shows.
		Cursor tweetLayoutCursor = this.getContentResolver().query(
				DataProvider.Accounts.CONTENT_URI,
				new String[] { "_id" },
				"presencecode<127 AND loginstate = 0 AND service = "
						+ 7, null, null);

		LinearLayout tweetView = (LinearLayout) findViewById(R.id.buddies_to_tweets);
		LinearLayout accountsLayout = (LinearLayout) findViewById(R.id.layout_accounts_list);

		if (tweetLayoutCursor.getCount() == 0) {
			// Means no twitter accounts available.
			tweetView.setVisibility(View.GONE);
			accountsLayout.setGravity(Gravity.CENTER_HORIZONTAL
					| Gravity.CENTER_VERTICAL);
		} else {
			// Twitter accounts present.
			tweetView.setVisibility(View.VISIBLE);
			accountsLayout.setGravity(Gravity.BOTTOM);
		}
		tweetLayoutCursor.deactivate();
		tweetLayoutCursor.close();

		// Posting to a new Handler on the main thread runs the work after onResume returns. The
		// flag is cleared first, so later resumes rely on RowObserver to keep the cursor current.
		if (toCallOneTime) {
			toCallOneTime = false;
			Handler callLater = new Handler();
			callLater.post(new Runnable() {
				public void run() {
					createLoggedInAccountString();
					String rosterWhere;
					// The lone quote is the "no logged-in account" marker. In that case every
					// roster row in state 1 is selected, whatever account it belongs to.
					if (accountsLoggedInString.equals("'"))
						rosterWhere = "state"
								+ " = " + 1;
					else
						rosterWhere = "state"
								+ " = " + 1 + " and "
								+ "userid" + " in "
								+ "( " + accountsLoggedInString + ")";
					cursor = getContentResolver()
							.query(DataProvider.Roster.CONTENT_URI, null,
									rosterWhere, null, null);
					// The observer is registered on the cursor, and the cursor is tied to the
					// Roster URI, so any notifyChange on that URI makes RowObserver requery.
					RowObserver rowObserver = new RowObserver(new Handler(),
							DataProvider.Roster.CONTENT_URI);
					cursor.registerContentObserver(rowObserver);
					cursor.setNotificationUri(getContentResolver(),
							DataProvider.Roster.CONTENT_URI);
					// This only ever shows the icon; no code here hides it again when the count
					// returns to 0.
					if (cursor.getCount() > 0)
						addContactReceived.setVisibility(View.VISIBLE);
					Integer.parseInt(PreferenceManager
							.getDefaultSharedPreferences(
									ContactsListActivity.this)
							.getString(
									"view_contact_groupby",
									"1"));
				}
			});
		}
	}

	/**
	 * Picks one header presence from all logged-in accounts whose service is not 7, with priority
	 * code 1, then code 2, then code 5. For example, accounts at codes {2, 5, 2} give
	 * availableCount 0 and busyCount 2, so code 2 is shown.
	 */
	private void setGlobalPresenceUI(View argBroadCastPresence) {
		// for global presence, we are checking for all online
		// account's presence.
		// if any one of the account has AVAILABLE presence, that is set as
		// global presence
		// if any one has BUSY, that should be set as current presence
		// otherwise it is set to INVISIBLE
		int availableCount = 0;
		int busyCount = 0;

		int count, i;
		byte presenceCode;

		// Only the presencecode column is fetched; the sort-order argument is an empty string.
		Cursor presenceCursor = this.getContentResolver().query(
				DataProvider.Accounts.CONTENT_URI,
				new String[] { "presencecode" },
				"presencecode" + " < "
						+ 127 + " AND "
						+ "loginstate" + " = "
						+ 0
						+ " and "
						+ "service" + " != "
						+ 7, null, "");

		count = presenceCursor.getCount();
		// Only codes 1 and 2 are counted. Every other code, including 5, falls into the final
		// branch.
		for (i = 0; i < count; i++) {
			presenceCursor.moveToPosition(i);
			presenceCode = (byte) presenceCursor
					.getInt(presenceCursor
							.getColumnIndexOrThrow("presencecode"));

			if (1 == presenceCode)
				availableCount++;
			else if (2 == presenceCode)
				busyCount++;
		}

		ImageView statusImageView = (ImageView) findViewById(R.id.contact_presence_state_img);
		TextView statusTextView = (TextView) findViewById(R.id.contact_presence_state_txt);

		if (availableCount > 0) {
			statusImageView.setImageResource(ResourceUtils
					.getStatusImage(1));
			statusTextView.setText(ResourceUtils
					.getStatusText(1));
		} else {
			// This branch is reached only with availableCount at 0, so it depends only on
			// busyCount.
			if (availableCount == 0 && busyCount > 0) {
				statusImageView.setImageResource(ResourceUtils
						.getStatusImage(2));
				statusTextView.setText(ResourceUtils
						.getStatusText(2));
			} else {
				// Also covers the case of no logged-in accounts, where both counts are 0.
				statusImageView.setImageResource(ResourceUtils
						.getStatusImage(5));
				statusTextView.setText(ResourceUtils
						.getStatusText(5));
			}
		}

		// Closed here, since this cursor is not managed by the activity.
		presenceCursor.deactivate();
		presenceCursor.close();
	}

	@Override
	public void onCreateContextMenu(ContextMenu argMenu, View argView,
			ContextMenu.ContextMenuInfo argMenuInfo) {
		// Builds the long-press menu for one contact row. The menu resource depends on the block
		// state, and items are then removed by presence, service, the location setting and
		// purchase state.
		RosterValue rosterValue = null;

		MenuInflater inflater = getMenuInflater();
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) argMenuInfo;
		// The RosterValue is either the row's own tag or, for rows that wrap the contact view, the
		// tag of the first_child view inside the row.
		Object object = info.targetView.getTag();
		Log.d("ContactsListActivity-onCreateContextMenu()",
				"creating the context menu " + object);
		if (object instanceof RosterValue) {
			rosterValue = (RosterValue) object;
		} else {
			rosterValue = (RosterValue) ((AdapterView.AdapterContextMenuInfo) argMenuInfo).targetView
					.findViewById(R.id.first_child).getTag();
		}
		if (rosterValue != null) {
			argMenu.setHeaderTitle(rosterValue.contactalias);
			// Block code 1 selects the blocked menu; any other value selects the unblocked one.
			if (rosterValue.contactBlockCode != 1) {
				inflater.inflate(R.menu.contacts_context_menu_unblocked,
						argMenu);
			} else {
				inflater.inflate(R.menu.contacts_context_menu_blocked, argMenu);
			}

			// At presence 127, conference and location are removed.
			if (rosterValue.contactPresencecode == 127) {
				argMenu.removeItem(R.id.start_conference);
				argMenu.removeItem(R.id.buddy_location);
			}

			// Contacts of service 8 lose conference, edit and remove.
			if (rosterValue.contactservice == 8) {
				argMenu.removeItem(R.id.start_conference);
			}

			if (rosterValue.contactservice == 8) {
				argMenu.removeItem(R.id.edit_buddy);
				argMenu.removeItem(R.id.remove_buddy);
			}
			// Location is offered only when the service's munduBuddyLocationEnable flag is set.
			if (!IMService.munduBuddyLocationEnable) {
				argMenu.removeItem(R.id.buddy_location);
			}
			// Without purchase, conference, send-file and location are removed whatever the other
			// checks decided.
			if (!Config.isPurchased) {
				argMenu.removeItem(R.id.start_conference);
				argMenu.removeItem(R.id.send_file);
				argMenu.removeItem(R.id.buddy_location);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem argItem) {
		// Resolves the contact the same way as onCreateContextMenu, fills in its account row id,
		// then dispatches on the chosen item. It always returns true, which marks the selection as
		// handled.
		RosterValue rosterValue = null;
		Object object = ((AdapterView.AdapterContextMenuInfo) argItem
				.getMenuInfo()).targetView.getTag();
		if (object instanceof RosterValue) {
			rosterValue = (RosterValue) object;
		} else {
			rosterValue = (RosterValue) ((AdapterView.AdapterContextMenuInfo) argItem
					.getMenuInfo()).targetView.findViewById(R.id.first_child)
					.getTag();
		}

		// Finding out account rowID
		Cursor tempAccountCursor = this.getContentResolver().query(
				DataProvider.Accounts.CONTENT_URI,
				null,
				"userid" + "="
						+ DatabaseUtils.sqlEscapeString(rosterValue.userid)
						+ " and " + "service" + "="
						+ rosterValue.userservice, null, null);
		tempAccountCursor.moveToFirst();
		rosterValue.accountrowid = tempAccountCursor
				.getInt(tempAccountCursor
						.getColumnIndex("_id"));
		tempAccountCursor.deactivate();
		tempAccountCursor.close();

		switch (argItem.getItemId()) {
		case R.id.send_file:
			// The extra goes into the activity's own intent because onCreateDialog receives only
			// the id. Send-file uses the key "rostervalue"; remove and contact-info use "contact".
			getIntent().putExtra("rostervalue", (Parcelable) rosterValue);
			showDialog(R.string.DIALOG_SEND_FILE);
			break;
		case R.id.edit_buddy:
			Intent intent = new Intent(getBaseContext(),
					EditContactActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("contact", (Parcelable) rosterValue);
			startActivity(intent);
			break;
		case R.id.remove_buddy:
			getIntent().putExtra("contact", (Parcelable) rosterValue);
			showDialog(DIALOG_REMOVE);
			break;
		case R.id.contact_info:
			getIntent().putExtra("contact", (Parcelable) rosterValue);
			showDialog(R.string.DIALOG_CONTACT_INFO);
			break;
		case R.id.view_past_chats:
			// viewLevel 1 opens the archive for this one contact; the options menu opens it with
			// 0.
			intent = new Intent(getBaseContext(), ArchiveActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("viewLevel", 1);
			intent.putExtra("contact", (Parcelable) rosterValue);
			startActivity(intent);
			break;
		case R.id.start_conference: {

			intent = new Intent(getBaseContext(),
					ConferenceInviteActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("accountrowid", rosterValue.accountrowid);
			intent.putExtra("userid", rosterValue.userid);
			intent.putExtra("contactid", rosterValue.contactjid);
			intent.putExtra("userservice", rosterValue.userservice);
			startActivity(intent);
			break;
		}

		case R.id.buddy_location: {
			// Sends a location request to the contact through the service, then opens the location
			// screen for that contact.
			IMServiceConnection.getIMService().sendMessage(rosterValue,
					"<mundu ver='1.0' deviceid='1.0' type='get'><loc/></mundu>");
			Intent buddyintent = new Intent(getBaseContext(),
					BuddyLocationActivity.class);
			buddyintent.putExtra("rostervalue", (Parcelable) rosterValue);
			startActivity(buddyintent);
			break;
		}
		default:
			Log.d("ContactsListActivity-onContextItemSelected()",
					"SHOULD NOT REACH HERE");
			break;
		}
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Builds each dialog from its id. Dialogs that depend on a contact read it from the
		// intent's "contact" extra, which is null when no menu action stored one. Only the remove
		// and blocked-chat dialogs dereference it directly.
		Dialog dialog = null;
		RosterValue rosterValue = (RosterValue) getIntent().getParcelableExtra(
				"contact");
		Log.d("ContactsListActivity-onCreateDialog()", rosterValue + "");
		LayoutInflater factory = LayoutInflater.from(this);

		switch (id) {
		case DIALOG_REMOVE:
			// Yes calls contactActivity with 0 for the stored contact. removeDialog throws away
			// the cached instance, so the next showDialog rebuilds it and its title uses the newly
			// stored contact.
			alertDialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.question)
					.setTitle(getString(R.string.delete_title,
							rosterValue.contactjid))
					.setPositiveButton(R.string.btn_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface argDialog,
										int argWhich) {
									IMServiceConnection.getIMService()
											.contactActivity(rosterValue,
													0);
									Log.d("ContactsListActivity-onCreateDialog()",
											"deleted");
									removeDialog(DIALOG_REMOVE);
									updateUICallImmediate = true;
								}
							})
					.setNegativeButton(R.string.btn_no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									removeDialog(DIALOG_REMOVE);
								}
							}).create();
			dialog = alertDialog;
			break;
		// Presence dialog: offers saved custom statuses for autocomplete, preselects the current
		// presence, and on OK sends the chosen presence and text to every logged-in account whose
		// service is not 7.
		case DIALOG_SET_STATUS:
			Log.d("ContactsListActivity-onCreateDialog()",
					"clicked on change status");
			final View statusView = factory.inflate(
					R.layout.custom_status_dialog, null);
			final AutoCompleteTextView statusTextView = (AutoCompleteTextView) statusView
					.findViewById(R.id.custom_status_edit);
			// Every saved status row fills the autocomplete list; only the first column of each
			// row is read.
			statusTextView.setText("");
			Cursor statusListCursor = getContentResolver().query(
					DataProvider.Status.CONTENT_URI, null, null, null, null);

			String tempStatus;
			ArrayList<String> tempStatusList = new ArrayList<String>();
			while (statusListCursor.moveToNext()) {
				tempStatus = statusListCursor.getString(0);
				tempStatusList.add(tempStatus);
			}
			statusListCursor.deactivate();
			statusListCursor.close();
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_dropdown_item_1line, tempStatusList);
			statusTextView.setAdapter(adapter);

			// Rows are sorted by presencecode, so the first row holds the lowest code. The
			// mixed-presence branch below depends on that.
			Cursor tempCursor = this.getContentResolver().query(
					DataProvider.Accounts.CONTENT_URI,
					new String[] { "presencecode",
							"statusmsg" },
					"presencecode" + "<"
							+ 127 + " AND "
							+ "loginstate" + " = "
							+ 0
							+ " and " + "service"
							+ " != " + 7, null,
					"presencecode");
			// 127 marks "no code seen yet". Example: rows at codes 1, 1, 2 give presenceCodeList
			// [1, 2], and isPresenceSame becomes false when 2 arrives.
			boolean isPresenceSame = true;
			int tempPresenceCode = 127;
			int tempSwitchPresenceCode;
			String tempSwitchStatus;
			List<Integer> presenceCodeList = new ArrayList<Integer>();
			List<String> statusList = new ArrayList<String>();
			while (tempCursor.moveToNext()) {
				tempSwitchPresenceCode = tempCursor.getInt(tempCursor
						.getColumnIndexOrThrow("presencecode"));
				tempSwitchStatus = tempCursor.getString(tempCursor
						.getColumnIndexOrThrow("statusmsg"));
				if (!presenceCodeList.contains(tempSwitchPresenceCode)) {
					presenceCodeList.add(tempSwitchPresenceCode);
					if (tempPresenceCode == 127) {
						tempPresenceCode = tempSwitchPresenceCode;
					} else {
						if (tempPresenceCode != tempSwitchPresenceCode) {
							isPresenceSame = false;
						}
					}
				}
				// Distinct status texts in row order. When presence is uniform, only the first is
				// put into the text field.
				if (!statusList.contains(tempSwitchStatus)) {
					statusList.add(tempSwitchStatus);
				}
			}
			LinearLayout ly = (LinearLayout) statusView
					.findViewById(R.id.status_dialog_layout);
			final RadioGroup rB = (RadioGroup) ly.getChildAt(0);

			// every second child is a radio button; tag them with their presence codes
			int radiobuttons = rB.getChildCount();
			// Children at positions 0, 2 and 4 are tagged with the Bytes 1, 2 and 5; odd positions
			// are skipped. The OK handler reads the presence to send from the checked button's
			// tag.
			byte[] tags = new byte[] { 1, 2, 5 };
			int t = 0;
			for (int h = 0; h < radiobuttons; h = h + 2) {
				rB.getChildAt(h).setTag(new Byte(tags[t++]));
			}
			final RadioGroup statusRadioGroup = (RadioGroup) statusView
					.findViewById(R.id.group1);
			// With no logged-in account, no radio button is preselected and the text field stays
			// empty.
			if (presenceCodeList.isEmpty()) {
				Log.d("ContactsListActivity-onCreateDialog()",
						"no logged-in account");
			} else if (isPresenceSame) {
				// One shared code selects its radio button, and the first saved status text fills
				// the field.
				switch (presenceCodeList.get(0)) {
				case 1:
					statusRadioGroup.check(R.id.option1);
					break;

				case 2:
					statusRadioGroup.check(R.id.option2);
					break;
				case 5:
					statusRadioGroup.check(R.id.option3);
					break;

				default: // should not reach here
					Log.d("ContactsListActivity-onCreateDialog()- if part",
							"should not reach here");
					break;
				}
				statusTextView.setText(statusList.get(0));
			} else {
				// Mixed codes: the first row holds the lowest code, so accounts at 2 and 5
				// preselect option2. The status text is left empty.
				tempCursor.moveToFirst();
				switch (tempCursor.getInt(tempCursor
						.getColumnIndex("presencecode"))) {
				case 1:
					statusRadioGroup.check(R.id.option1);
					break;

				case 5:
					statusRadioGroup.check(R.id.option3);
					break;

				case 2:
					statusRadioGroup.check(R.id.option2);
					break;
				default: // should not reach here
					Log.d("ContactsListActivity-onCreateDialog()- else part",
							"should not reach here");
					break;
				}
			}
			tempCursor.deactivate();
			tempCursor.close();

			final LinearLayout layoutAvailable = (LinearLayout) statusView
					.findViewById(R.id.status_available);
			final LinearLayout layoutBusy = (LinearLayout) statusView
					.findViewById(R.id.status_busy);
			final LinearLayout layoutInvisible = (LinearLayout) statusView
					.findViewById(R.id.status_invisible);

			// Clears the orange highlights on the three rows and on the radio button passed in
			// msg.obj.
			final Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					layoutAvailable.setBackgroundColor(Color.TRANSPARENT);
					layoutBusy.setBackgroundColor(Color.TRANSPARENT);
					layoutInvisible.setBackgroundColor(Color.TRANSPARENT);
					((RadioButton) msg.obj)
							.setBackgroundColor(Color.TRANSPARENT);
				}
			};

			// A row click turns the row and its radio button orange and checks the button. The
			// highlight is cleared 150 ms later through handler, which gives a short flash.
			class PresenceSelectListener implements View.OnClickListener {
				RadioButton radioButton = null;

				public PresenceSelectListener(RadioButton argButton) {
					this.radioButton = argButton;
				}

				public void onClick(View argV) {
					argV.setBackgroundColor(Color.rgb(247, 127, 0));
					this.radioButton.setBackgroundColor(Color.rgb(247, 127, 0));
					this.radioButton.setChecked(true);

					Message message = new Message();
					message.obj = this.radioButton;
					handler.sendMessageDelayed(message, 150/*
															 * (150)ms delay
															 */);
				}
			}

			// The three rows are bound to radio buttons 0, 2 and 4, matching the tag order 1, 2,
			// 5.
			RadioButton rb = (RadioButton) rB.getChildAt(0);
			layoutAvailable.setOnClickListener(new PresenceSelectListener(rb));
			rb = (RadioButton) rB.getChildAt(2);
			layoutBusy.setOnClickListener(new PresenceSelectListener(rb));
			rb = (RadioButton) rB.getChildAt(4);
			layoutInvisible.setOnClickListener(new PresenceSelectListener(rb));

			alertDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.presence_dialog)
					.setIcon(R.drawable.disable_bg)
					.setView(statusView)
					.setPositiveButton(R.string.btn_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									// The presence comes from the tag of the checked button. Code
									// 5 always sends an empty status text, whatever was typed.
									String newStatusText = statusTextView
											.getText().toString().trim();
									int id = rB
											.getCheckedRadioButtonId();
									byte presenceStatusSend = ((Byte) statusView
											.findViewById(id).getTag())
											.byteValue();
									if (presenceStatusSend == 5) {
										newStatusText = "";
									}
									// Presence is sent per account _id, one call for each
									// logged-in account whose service is not 7, the same set the
									// dialog was prefilled from.
									Cursor tempCursor = getContentResolver()
											.query(DataProvider.Accounts.CONTENT_URI,
													new String[] { "_id" },
													"presencecode"
															+ "<"
															+ 127
															+ " AND "
															+ "loginstate"
															+ " = "
															+ 0
															+ " AND "
															+ "service"
															+ " != "
															+ 7,
													null, null);
									while (tempCursor.moveToNext()) {
										IMServiceConnection
												.getIMService()
												.sendPresence(
														tempCursor
																.getInt(tempCursor
																		.getColumnIndex("_id")),
														presenceStatusSend,
														newStatusText);
									}
									tempCursor.deactivate();
									tempCursor.close();

									// Only non-empty texts are saved, so they appear in the
									// autocomplete list next time.
									if (newStatusText.length() > 0) {
										ContentValues statusContentValues = new ContentValues();
										statusContentValues.put(
												"customstatus",
												newStatusText);
										getContentResolver()
												.insert(DataProvider.Status.CONTENT_URI,
														statusContentValues);
									}

									// The header is updated from the sent code directly, not by
									// recounting accounts as setGlobalPresenceUI does. This
									// statusTextView is the activity's header view, not the dialog
									// field declared above.
									ImageView statusImageView = (ImageView) findViewById(R.id.contact_presence_state_img);
									statusImageView
											.setImageResource(ResourceUtils
													.getStatusImage(presenceStatusSend));
									TextView statusTextView = (TextView) findViewById(R.id.contact_presence_state_txt);
									statusTextView.setText(ResourceUtils
											.getStatusText(presenceStatusSend));
									// Removed after each use, so the next open re-reads the
									// accounts and statuses.
									removeDialog(DIALOG_SET_STATUS);
								}
							}).setNegativeButton(R.string.btn_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									removeDialog(DIALOG_SET_STATUS);
								}
							}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						// Cancelling also drops the cached dialog, so it is rebuilt from the
						// current account state.
						public void onCancel(DialogInterface argDialog) {
							removeDialog(DIALOG_SET_STATUS);
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							removeDialog(DIALOG_SET_STATUS);
						}
					}).create();
			dialog = alertDialog;
			break;

		case DIALOG_CONFERENCE:
			// Shows only the conference_dialog layout, with no buttons. Nothing in this class
			// removes it, so later showDialog calls reuse the same instance.
			View dialogLayout = factory
					.inflate(R.layout.conference_dialog, null);

			alertDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.choose_account)
					.setIcon(R.drawable.disable_bg)
					.setInverseBackgroundForced(true).setView(dialogLayout)
					.create();
			dialog = alertDialog;
			break;
		case DIALOG_BLOCKED_CHAT:
			// Yes calls contactActivity with 2 for the stored contact, sets that contact's
			// chatstate to 2, notifies Roster observers, marks the local value with block code 2
			// and opens the chat for it.
			alertDialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.question)
					.setTitle(getString(R.string.blocked_chat_title,
							rosterValue.contactjid))
					.setPositiveButton(R.string.btn_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface argDialog,
										int argWhich) {
									IMServiceConnection.getIMService()
											.contactActivity(rosterValue,
													2);
									removeDialog(DIALOG_BLOCKED_CHAT);

									// The row is matched on userid, contactjid and userservice
									// together; both strings are escaped with sqlEscapeString.
									String where = "userid"
											+ "=" + DatabaseUtils.sqlEscapeString(rosterValue.userid)
											+ " and "
											+ "contactjid" + "="
											+ DatabaseUtils.sqlEscapeString(rosterValue.contactjid) + " and "
											+ "userservice" + "="
											+ rosterValue.userservice;

									ContentValues contentValues = new ContentValues();
									contentValues.put("chatstate",
											Byte.valueOf((byte) 2));
									getContentResolver().update(
											DataProvider.Roster.CONTENT_URI,
											contentValues, where, null);
									getContentResolver()
											.notifyChange(
													DataProvider.Roster.CONTENT_URI,
													null);

									rosterValue.contactBlockCode = 2;
									loadChatMessages(ContactsListActivity.this,
											rosterValue);
								}
							})
					.setNegativeButton(R.string.btn_no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									removeDialog(DIALOG_BLOCKED_CHAT);
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							removeDialog(DIALOG_BLOCKED_CHAT);
						}
					}).create();
			dialog = alertDialog;
			break;
		case DIALOG_ADD_CONTACT:
			// Shows the add_contact_dialog layout under the add-contact title, with no buttons.
			View function = factory.inflate(R.layout.add_contact_dialog, null);
			alertDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.add_contact).setView(function).create();
			dialog = alertDialog;
			break;
		case SHOWPROGRESS:
			// An indeterminate progress dialog that the user cannot cancel; it closes only through
			// code.
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.show_progress));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			dialog = progressDialog;
			break;

		case R.string.DIALOG_SEND_FILE: {
			// Lets the user pick between the file browser and the camera for the contact stored
			// under "rostervalue".
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View inflate = inflater.inflate(R.layout.send_file_option_dialog,
					null);
			Button btnSendByBrowser = (Button) inflate
					.findViewById(R.id.btn_browser);
			btnSendByBrowser.setOnClickListener(new View.OnClickListener() {

				public void onClick(View argV) {
					// The chooser is removed before the browser dialog is shown, so only one of
					// them is on screen.
					removeDialog(R.string.DIALOG_SEND_FILE);
					showDialog(R.string.DIALOG_SEND_FILE_BY_BROWSER);
				}
			});
			Button btnSendByCamera = (Button) inflate
					.findViewById(R.id.btn_camera);
			btnSendByCamera.setOnClickListener(new View.OnClickListener() {
				public void onClick(View argV) {
					// The camera is launched only if ResourceUtils reports an SD card. Its result
					// comes back to onActivityResult as CLICKANDSEND; otherwise the SD-card error
					// dialog is shown.
					if (ResourceUtils.checkForSDCard(getBaseContext())) {
						Intent cameraIntent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						cameraIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivityForResult(cameraIntent, CLICKANDSEND);
					} else {
						showDialog(R.string.sd_card_error_message);
					}
					// The chooser is removed in both branches.
					removeDialog(R.string.DIALOG_SEND_FILE);
				}
			});

			alertDialog = new AlertDialog.Builder(this)
					.setView(inflate)
					.setIcon(R.drawable.question)
					.setTitle(getString(R.string.select_source))
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface argDialog) {
							removeDialog(R.string.DIALOG_SEND_FILE);

						}
					}).create();
			dialog = alertDialog;
			break;
		}
		case R.string.DIALOG_CONTACT_INFO: {
			// The contact-info view is built from the "contact" extra stored by the contact_info
			// menu item.
			ContactInfoDialog contactInfo = new ContactInfoDialog(this, null,
					rosterValue);

			alertDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.view_contactinfo)
					.setInverseBackgroundForced(true).setView(contactInfo)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface argDialog) {
							removeDialog(R.string.DIALOG_CONTACT_INFO);
						}
					}).create();
			dialog = alertDialog;
			break;
		}
		case R.string.DIALOG_SEND_FILE_BY_BROWSER: {
			// Reads the "rostervalue" extra stored by the send_file menu item; its alias goes into
			// the title.
			RosterValue tempRosterValue = (RosterValue) getIntent()
					.getParcelableExtra("rostervalue");

			FileBrowserDialog fileBrowserDialog = new FileBrowserDialog(this,
					null);
			alertDialog = new AlertDialog.Builder(this)
					.setView(fileBrowserDialog)
					.setTitle(
							getString(R.string.send_file_by_browser_title,
									tempRosterValue.contactalias))
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface argDialog) {
							removeDialog(R.string.DIALOG_SEND_FILE_BY_BROWSER);
						}
					}).create();
			dialog = alertDialog;
			break;
		}
		case R.string.sd_card_error_message:
			// Simple message dialog; both OK and cancel remove it.
			alertDialog = new AlertDialog.Builder(this)
					.setMessage(R.string.sd_card_error_message)
					.setPositiveButton(R.string.btn_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface argDialog,
										int argWhich) {
									removeDialog(R.string.sd_card_error_message);
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface argDialog) {
							removeDialog(R.string.sd_card_error_message);
						}
					}).create();
			dialog = alertDialog;
			break;

		default:
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu argMenu) {
		// Inflates the menu, then disables add-contact only when exactly one account is logged in
		// and its service is 8. With zero accounts the count test fails first, so getInt never
		// reads the empty cursor.
		Log.d("ContactsListActivity-onCreateOptionsMenu()", "create menu");
		argMenu.clear();
		getMenuInflater().inflate(R.menu.contacts_menu, argMenu);

		Cursor cursor = this.getContentResolver().query(
				DataProvider.Accounts.CONTENT_URI,
				new String[] { "service" },
				"presencecode"
						+ " < "
						+ 127
						+ " and "
						+ "loginstate" + " = "
						+ 0, null, null);
		cursor.moveToFirst();
		if ((cursor.getCount() == 1)
				&& (cursor.getInt(cursor
						.getColumnIndex("service")) == 8)) {
			argMenu.findItem(R.id.addContact).setEnabled(false);
		} else {
			argMenu.findItem(R.id.addContact).setEnabled(true);
		}
		cursor.deactivate();
		cursor.close();
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu argMenu) {
		Log.d("ContactsListActivity-onPrepareOptionsMenu()", "create menu");
		argMenu.clear();
		getMenuInflater().inflate(R.menu.contacts_menu, argMenu);
		Cursor cursor = this.getContentResolver().query(
				DataProvider.Accounts.CONTENT_URI,
				new String[] { "service" },
				"presencecode"
						+ " < "
						+ 127
						+ " and "
						+ "loginstate" + " = "
						+ 0, null, null);
		argMenu.findItem(R.id.addContact).setEnabled(false);
		while (cursor.moveToNext()) {
			if (cursor
					.getInt(cursor
							.getColumnIndex("service")) != 8) {
				argMenu.findItem(R.id.addContact).setEnabled(true);
			}
		}

		// Conference and pounce list are removed when Config.isPurchased is false.
		if (!Config.isPurchased) {
			argMenu.removeItem(R.id.conference);
			argMenu.removeItem(R.id.pouncelist);
		}
		cursor.deactivate();
		cursor.close();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem argItem) {
		Intent intent;
		switch (argItem.getItemId()) {
		case R.id.searchBuddy:

			// Search asks for the soft keyboard on the list view. When a hardware keyboard is
			// exposed, a toast also tells the user to just start typing.
			Configuration config = getResources().getConfiguration();
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.showSoftInput(contactListView, 0);

			if (config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
				Toast.makeText(this, R.string.start_typing_to_search,
						Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.addContact:
			intent = new Intent(getBaseContext(), AddContactActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		case R.id.conference:
			showDialog(DIALOG_CONFERENCE);
			break;
		case R.id.pouncelist:
			intent = new Intent(getBaseContext(), BuddyPounceListActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		case R.id.archive:
			intent = new Intent(getBaseContext(), ArchiveActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// viewLevel 0 opens the archive for all contacts; the per-contact menu item passes 1.
			intent.putExtra("viewLevel", 0);
			startActivity(intent);
			break;
		case R.id.view_options:
			intent = new Intent(getBaseContext(), ContactViewOptions.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		default:
			break;
		}
		return false;
	}

	/**
	 * Clicking the header presence area opens the presence dialog.
	 */
	private class BroadCastPresence implements View.OnClickListener {

		public void onClick(View argV) {
			showDialog(DIALOG_SET_STATUS);
		}

	}

	/**
	 * Routes clicks on the add-contact icon and the three bottom buttons. ctx is the activity used
	 * for queries and for launching.
	 */
	class ClickListener implements View.OnClickListener {

		Activity ctx = null;

		public ClickListener(Activity argContext) {
			ctx = argContext;
		}

		public void onClick(View argV) {
			switch (argV.getId()) {
			case R.id.add_contact_recd:
				// With exactly one pending request, that row is loaded, its account _id is looked
				// up by userid and service, and the request screen opens directly. Any other count
				// shows the add-contact dialog. This uses the cursor field, which exists only
				// after the deferred onResume query.
				if (cursor.getCount() == 1) {
					RosterValue rosterValue = new RosterValue();
					cursor.moveToFirst();
					rosterValue.populateRosterValue(cursor);
					Cursor tempCursor = ctx.getContentResolver().query(
							DataProvider.Accounts.CONTENT_URI,
							new String[] { "_id" },
							"userid" + "="
									+ DatabaseUtils.sqlEscapeString(rosterValue.userid)
									+ " and "
									+ "service" + "="
									+ rosterValue.userservice, null, null);
					tempCursor.moveToFirst();
					rosterValue.accountrowid = tempCursor
							.getInt(tempCursor
									.getColumnIndexOrThrow("_id"));
					tempCursor.deactivate();
					tempCursor.close();

					Intent intent = new Intent(ctx,
							AddContactReceivedActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("rostervalue", rosterValue);
					ctx.startActivity(intent);
				} else {
					showDialog(DIALOG_ADD_CONTACT);
				}
				break;

			case R.id.buddies_to_accounts:
				// Opens the accounts list, which also finishes this activity.
				loadAccountsList();
				break;
			case R.id.buddies_to_tweets:
				loadTweetsList();
				break;
			case R.id.buddies_to_chats:
				// A null object makes loadChatMessages ask the service which chat to open.
				loadChatMessages(ContactsListActivity.this, null);
				break;
			}
		}
	}

	public boolean onTouch(View argV, MotionEvent argEvent) {
		// Swaps each bottom button's image between pressed and unpressed, arms the fling flag for
		// that button, then returns the gesture detector's verdict.
		Log.d("ContactsListActivity-onTouch()", argV + " - "
				+ argEvent.getAction() + " - " + argV.getId());

		// A touch that lands on the icon is mapped to its parent layout, so the switch can match
		// the button's layout id.
		if (argV instanceof ImageView) {
			argV = (LinearLayout) argV.getParent();
		}
		switch (argV.getId()) {
		case R.id.buddies_to_accounts:
			// The image that changes is the child icon found inside the touched layout.
			argV = argV.findViewById(R.id.btn_account_list);
			switch (argEvent.getAction()) {
			case MotionEvent.ACTION_DOWN:
				((ImageView) argV).setImageResource(R.drawable.accounts_press);
				flingAccounts = true;
				break;

			case MotionEvent.ACTION_UP:
				((ImageView) argV)
						.setImageResource(R.drawable.accounts_unpress);
				break;
			}
			break;
		case R.id.buddies_to_tweets:
			argV = argV.findViewById(R.id.btn_tweets_list);
			switch (argEvent.getAction()) {
			case MotionEvent.ACTION_DOWN:
				((ImageView) argV).setImageResource(R.drawable.tweets_press_1);
				flingTweets = true;
				break;
			case MotionEvent.ACTION_UP:
				((ImageView) argV)
						.setImageResource(R.drawable.tweets_unpress_1);
				break;
			}
			break;
		case R.id.buddies_to_chats:
			argV = argV.findViewById(R.id.btn_chat_list);
			switch (argEvent.getAction()) {
			case MotionEvent.ACTION_DOWN:
				((ImageView) argV).setImageResource(R.drawable.chat_press);
				flingChats = true;
				break;
			case MotionEvent.ACTION_UP:
				((ImageView) argV).setImageResource(R.drawable.chat_unpress);
				break;
			}
			break;
		}
		// The detector returns false for the press because onDown returns false, so the view's own
		// click handling still runs.
		return this.gestureDetector.onTouchEvent(argEvent);
	}

	// A fling opens the accounts list, the chats or the tweets,
	// depending on which bottom button was pressed
	public boolean onFling(MotionEvent argE1, MotionEvent argE2,
			float argVelocityX, float argVelocityY) {
		Log.d("ContactsListActivity-onFling()", "X : " + argVelocityX
				+ " Y : " + argVelocityY + " " + argE1 + "  " + argE2);
		// Only the flags decide the target; the velocities and direction are logged and never
		// checked.
		if (flingAccounts) {
			loadAccountsList();
		} else if (flingChats) {
			loadChatMessages(this, null);
		} else if (flingTweets) {
			loadTweetsList();
		}
		return false;
	}

	/**
	 * Returning false keeps onTouch from consuming the press, so the click listener can still
	 * fire.
	 */
	public boolean onDown(MotionEvent argE) {
		return false;
	}

	public void onLongPress(MotionEvent argE) {
	}

	public boolean onScroll(MotionEvent argE1, MotionEvent argE2,
			float argDistanceX, float argDistanceY) {
		return false;
	}

	public void onShowPress(MotionEvent argE) {
	}

	public boolean onSingleTapUp(MotionEvent argE) {
		return false;
	}

	public void loadAccountsList() {
		// The "contactlist" extra is "true". finish() removes this screen, so pressing back on the
		// accounts list does not return here.
		Intent intent = new Intent(this, AccountsListActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("contactlist", "true");
		startActivity(intent);
		finish();

	}

	private void loadTweetsList() {
		Intent intent = new Intent();
		// A wait toast is shown before the tweets screen starts. Unlike loadAccountsList, this
		// activity is not finished.
		Toast.makeText(this, R.string.wait_message, Toast.LENGTH_SHORT).show();
		intent = new Intent(this, TwitterLatestTweetsActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	public void loadAccountsListForNoActiveAccounts() {
		// Same path as a manual switch to the accounts list; onResume calls it when no account
		// other than service 7 is logged in.
		loadAccountsList();
	}

	/**
	 * Opens the chat screen for the given roster or conference value, or for
	 * the service's current chat when it is null.
	 * 
	 * @param argContext
	 * @param argObj
	 */
	public static void loadChatMessages(Activity argContext, Object argObj) {
		// A null object defers to the service's current chat value: an Integer roster row id, a
		// ConferenceValue, or anything else, which opens the active-chat list. The picker is
		// started for result from argContext, so the result goes to that activity.
		Log.d("ContactsListActivity-loadChatMessages()",
				"============================> Object : " + argObj);
		String messageRowId = "0";
		if (argObj == null) {
			Object value = IMServiceConnection.getIMService().getValueForChat();
			Log.d("ContactsListActivity-loadChatMessages()",
					"============================> valueForChat : " + value);

			if (value instanceof Integer) {
				int rosterRowId = (Integer) IMServiceConnection.getIMService()
						.getValueForChat();
				Uri rosterRowUri = ContentUris.withAppendedId(
						DataProvider.Roster.CONTENT_URI, rosterRowId);
				Cursor tempCursor = argContext.getContentResolver().query(
						rosterRowUri, null, null, null, null);
				// The row id from the service may no longer exist. An empty cursor falls through
				// to the active-chat list instead of a chat.
				if (tempCursor.getCount() > 0) {
					tempCursor.moveToFirst();
					RosterValue rosterValue = new RosterValue();
					rosterValue.populateRosterValue(tempCursor);
					// The start row is computed before the update below, so the row's stored
					// messagerowid and chatstate 2 are written together and the chat screen
					// receives the same value.
					messageRowId = getMessageRowId(argContext, rosterValue);
					String where = "userid" + "="
							+ DatabaseUtils.sqlEscapeString(rosterValue.userid) + " and "
							+ "contactjid" + "="
							+ DatabaseUtils.sqlEscapeString(rosterValue.contactjid) + " and "
							+ "userservice" + "="
							+ rosterValue.userservice;

					ContentValues contentValues = new ContentValues();
					contentValues.put("chatstate",
							Byte.valueOf((byte) 2));
					contentValues.put("messagerowid",
							messageRowId);
					argContext.getContentResolver().update(
							DataProvider.Roster.CONTENT_URI, contentValues,
							where, null);
					argContext.getContentResolver().notifyChange(
							DataProvider.Roster.CONTENT_URI, null);

					// Switching to Chat Screen
					Intent intent = new Intent(argContext, MessageActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("messagerowid", messageRowId);
					intent.putExtra("contactlist", "true");
					intent.putExtra("rostervalue", (Parcelable) rosterValue);
					argContext.startActivity(intent);
					tempCursor.deactivate();
					tempCursor.close();
				} else {
					tempCursor.deactivate();
					tempCursor.close();
					Intent intent = new Intent(argContext, ActiveChatListActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("contactlist", "true");
					argContext.startActivityForResult(intent, ACTIVECHATLIST);
				}

			} else if (value instanceof ConferenceValue) {
				Intent intent = new Intent(argContext, ConferenceActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("conferencevalue", (ConferenceValue) value);
				argContext.startActivity(intent);
			} else {
				Intent intent = new Intent(argContext, ActiveChatListActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("contactlist", "true");
				argContext.startActivityForResult(intent, ACTIVECHATLIST);
			}

		} else if (argObj instanceof RosterValue) {
			RosterValue rosterValue = (RosterValue) argObj;
			// A RosterValue passed in directly opens the chat without updating the roster row.
			messageRowId = getMessageRowId(argContext, rosterValue);

			// Switching to Chat Screen
			Intent intent = new Intent(argContext, MessageActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("messagerowid", messageRowId);
			intent.putExtra("contactlist", "true");
			intent.putExtra("rostervalue", (Parcelable) rosterValue);
			argContext.startActivity(intent);

		} else if (argObj instanceof ConferenceValue) {
			// Open the conference screen
			Intent intent = new Intent(argContext, ConferenceActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("conferencevalue", (ConferenceValue) argObj);
			argContext.startActivity(intent);
		}
	}

	/**
	 * @param argContext
	 * @param argRosterValue
	 * @return message Row Id
	 */
	public static String getMessageRowId(Context argContext,
			RosterValue argRosterValue) {
		// Returns the message _id a chat should start from, as a string. A stored messageRowid is
		// returned as is, unless chatState is 127 and messageRowid is 0; in that case a new start
		// row is computed.
		String go = "0";
		if (argRosterValue.chatState == 127
				&& argRosterValue.messageRowid == 0) {
			// With n recent messages to show, the query skips count minus n matching rows and
			// takes the next one. For example, 25 messages and n = 10 give offset 15, the
			// sixteenth row. With no matching rows, the result stays "0".
			if (noOfChatsToDisplay != 0) {
				Log.d("ContactsListActivity-getMessageRowId()",
						"showing some chats");
				String messagewhere = "userid"
						+ "=" + DatabaseUtils.sqlEscapeString(argRosterValue.userid) + " and "
						+ "contactjid" + "="
						+ DatabaseUtils.sqlEscapeString(argRosterValue.contactjid) + " and "
						+ "userservice" + "="
						+ argRosterValue.userservice;

				String query = "select " + "_id" + " from "
						+ "message" + " where "
						+ messagewhere + " limit 1 offset ( "
						+ "( select count(" + "_id"
						+ ") from " + "message"
						+ " where " + messagewhere + " ) - "
						+ noOfChatsToDisplay + ")";
				Cursor tempCursor = argContext.getContentResolver().query(
						DataProvider.CUSTOMQUERY, null, query, null, null);
				// Loops over the rows, though LIMIT 1 leaves at most one.
				while (tempCursor.moveToNext()) {
					go = tempCursor.getString(tempCursor
							.getColumnIndex("_id"));
				}
				tempCursor.deactivate();
				tempCursor.close();
			} else {
				Log.d("ContactsListActivity-getMessageRowId()",
						"not showing any chats");

				// With 0 recent messages, the start is one past the highest _id over all messages,
				// so no stored message is shown. For example, a maximum of 41 gives "42".
				String query = "select MAX(" + "_id" + ") from "
						+ "message";
				Cursor tempCursor2 = argContext
						.getContentResolver()
						.query(DataProvider.CUSTOMQUERY, null, query,
								null, null);
				if (tempCursor2.getCount() > 0) {
					tempCursor2.moveToFirst();
					go = String.valueOf(tempCursor2.getInt(0) + 1);
					tempCursor2.deactivate();
					tempCursor2.close();
				} else {
					Log.d("ContactsListActivity-getMessageRowId()",
							"no chats saved");
					tempCursor2.deactivate();
					tempCursor2.close();
				}
			}
		} else {
			go = String.valueOf(argRosterValue.messageRowid);
		}
		return go;
	}

	@Override
	protected void onActivityResult(int argRequestCode, int argResultCode,
			Intent argData) {
		// Handles the active-chat picker result, which opens the picked chat or conference, and
		// the camera result, which sends the captured photo.
		super.onActivityResult(argRequestCode, argResultCode, argData);
		Log.d("ContactsListActivity-onActivityResult()", "Data : " + argData);
		Log.d("ContactsListActivity-onActivityResult()",
				"============================> HERE " + argRequestCode + " "
						+ argResultCode);
		switch (argRequestCode) {
		case ACTIVECHATLIST:
			switch (argResultCode) {
			case SUCESS:
				// argData is read without a null check, so a success result must come with extras.
				// A roster value is used first, a conference value only when there is no roster
				// value.
				Object valueObject = argData.getExtras().get("rostervalue");
				Object valueObject1 = argData.getExtras().get(
						"conferencevalue");
				Log.d("ContactsListActivity-onActivityResult()",
						"============================> rostervalue "
								+ valueObject);
				Log.d("ContactsListActivity-onActivityResult()",
						"============================> conferencevalue "
								+ valueObject1);
				if (valueObject != null) {
					loadChatMessages(this, valueObject);
				} else if (valueObject1 != null) {
					loadChatMessages(this, valueObject1);
				}
				break;

			case FAILURE:
				// The toast is posted to the main thread's queue, so it appears after the result
				// handling returns.
				Handler progressHandler = new Handler();
				progressHandler.post(new Runnable() {

					public void run() {
						Toast.makeText(ContactsListActivity.this,
								R.string.no_active_chat, 4000).show();

					}
				});

			default:
				break;
			}
			break;
		case CLICKANDSEND: {
			switch (argResultCode) {
			case RESULT_OK:
				Log.d("ContactsListActivity-onActivityResult()",
						"User decided to send photo");

				// The camera returns a content URI. Its _data column gives the file path; a
				// missing URI ends the handling after a log line.
				Uri uri = argData.getData();
				if (uri == null) {
					Log.d("ContactsListActivity-onActivityResult()",
							"No photo location returned");
					break;
				}
				Cursor cursor = getContentResolver().query(uri, null, null,
						null, null);
				cursor.moveToFirst();

				String image_path = cursor.getString(cursor
						.getColumnIndexOrThrow("_data"));

				cursor.deactivate();
				cursor.close();

				File file = new File(image_path);

				Log.d("ContactsListActivity-onActivityResult()", "File retrieved : "
						+ file.getAbsolutePath());
				// The stub inflates only once. On later calls findViewById of the stub returns
				// null, and the resulting NullPointerException switches to the already inflated
				// layout's id.
				if (progressbar == null) {
					try {
						progressbar = ((ViewStub) findViewById(R.id.progressbar_layout))
								.inflate();
					} catch (NullPointerException nullPointerException) {
						progressbar = findViewById(R.id.progressbar_inflated);
					}
				}
				progressbar.setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.filename)).setText(getString(
						R.string.sending_file, image_path));
				try {
					// A failing notification manager only prints its exception; the transfer still
					// starts.
					MunduIMNotificationManager.notifySendingFile();
				} catch (NotificationManagerInitException e) {
					e.printStackTrace();
				}

				// The transfer thread receives the file, this activity and the progress view.
				new FileTransferThread(file, this, progressbar).start();
				break;
			default:
				Log.d("ContactsListActivity-onActivityResult()",
						"User decided not to send photo");
				break;
			}
		}
		default:
			break;
		}
	}

	private void createLoggedInAccountString() {
		// Unlike the account checks in onResume, this does not exclude any service, so every
		// logged-in account counts.
		String accountWhere = "presencecode < 127 and loginstate = 0";
		String currentAccount;
		Cursor tempAccountCursor = getContentResolver().query(
				DataProvider.Accounts.CONTENT_URI,
				new String[] { "userid" }, accountWhere,
				null, null);
		StringBuilder loggedInAccounts = new StringBuilder();
		// Each userid is quoted by sqlEscapeString and joined with commas. For example, accounts a
		// and b give 'a','b', ready for an IN ( ... ) clause.
		while (tempAccountCursor.moveToNext()) {
			currentAccount = tempAccountCursor.getString(tempAccountCursor
					.getColumnIndex("userid"));
			if (loggedInAccounts.length() > 0)
				loggedInAccounts.append(',');
			loggedInAccounts.append(DatabaseUtils.sqlEscapeString(currentAccount));
		}
		// sqlEscapeString always wraps its value in quotes, so a real list is never a single quote
		// character. That makes "'" safe as the empty marker that callers test for.
		accountsLoggedInString = loggedInAccounts.length() > 0 ? loggedInAccounts
				.toString() : "'";
		Log.d("ContactsListActivity-createLoggedInAccountString()",
				"accountsLoggedInString : " + accountsLoggedInString);
		tempAccountCursor.deactivate();
		tempAccountCursor.close();
	}

	/**
	 * Requeries the pending-requests cursor whenever the Roster URI reports a change, and
	 * re-registers itself on each new cursor.
	 */
	class RowObserver extends ContentObserver {
		private Uri uri = null;

		public RowObserver(Handler argHandler, Uri argUri) {
			super(argHandler);
			uri = argUri;
		}

		@Override
		public void onChange(boolean argSelfChange) {
			// Once onDestroy has closed the cursor, changes are ignored, so no new cursor is
			// opened after the activity is gone.
			if (!cursor.isClosed()) {
				createLoggedInAccountString();
				String rosterWhere;
				if (accountsLoggedInString.equals("'"))
					rosterWhere = "state"
							+ " = " + 1;
				else
					rosterWhere = "state"
							+ " = " + 1 + " and "
							+ "userid" + " in " + "( "
							+ accountsLoggedInString + ")";
				// The new cursor is built, observed and assigned before the old one is closed, so
				// the field never holds a closed cursor while the activity is alive.
				Cursor oldCursor = cursor;
				cursor = getContentResolver().query(
						DataProvider.Roster.CONTENT_URI, null, rosterWhere,
						null, null);
				cursor.registerContentObserver(this);
				cursor.setNotificationUri(getContentResolver(),
						DataProvider.Roster.CONTENT_URI);
				oldCursor.close();
				// Like the first query, this only shows the icon; it is not hidden when the count
				// reaches 0.
				if (cursor.getCount() > 0)
					addContactReceived.setVisibility(View.VISIBLE);
			}
		}
	}

}
