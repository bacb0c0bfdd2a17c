/*
 * Lists archived chat messages at three drill-down levels, each shown by a new instance of this
 * same activity: conversations of the active accounts, the days with messages in one conversation,
 * and the messages of one day. The "viewLevel", "contact" and "day" intent extras pick the level
 * and its filter. The adapter builds the SQL for that level and stores the result in the shared
 * cursor field, which the options menu, export and onDestroy then use. Tags set on the rows carry
 * the key for the next level down. A content observer reloads the list when the message table
 * changes, and chat-level rows offer a copy-to-clipboard context menu.
 */
package com.raltelin.androidim.freelite.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.raltelin.androidim.freelite.R;
import com.raltelin.androidim.freelite.controller.IMServiceConnection;
import com.raltelin.androidim.freelite.db.DataProvider;
import com.raltelin.androidim.freelite.util.ArchiveWriter;
import com.raltelin.androidim.freelite.util.Log;
import com.raltelin.androidim.freelite.util.MessageUtil;
import com.raltelin.androidim.freelite.util.ResourceUtils;
import com.raltelin.androidim.freelite.value.RosterValue;

/**
 * displays the archives
 * 
 */
public class ArchiveActivity extends Activity {

	/** represents the list view in which the archives are populated */
	private ListView listView;

	/** represents the archive */
	private Cursor cursor;

	/** represents the current level in which the archives are displayed */
	private int viewLevel;

	/** represents the ACCOUNT_LEVEL of archive view */
	private final int ACCOUNT_LEVEL = 0;

	/** represents the CONTACT_LEVEL of archive view */
	private final int CONTACT_LEVEL = 1;

	/** represents the CHAT_LEVEL of archive view */
	private final int CHAT_LEVEL = 2;

	/** represents the rosterValue */
	private RosterValue rosterValue;

	/** represents the obJect tag */
	private String objTag;

	/**
	 * represents the clipboard manager for copying the archive text into the
	 * clip board
	 */
	private ClipboardManager clipboardManager;

	/** represents the text view to display no archives label */
	private TextView lblNoArchives;

	/**
	 * returns the ClipboardManager instance
	 * 
	 * @return
	 */
	public ClipboardManager getClipboardManager() {
		return clipboardManager;
	}

	@Override
	public void onConfigurationChanged(Configuration argNewConfig) {
		super.onConfigurationChanged(argNewConfig);
		Log.d("ArchiveActivity-onConfigurationChanged()", "");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this line has to stay above
		// the next one.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.archive_view);

		// Paired with unBindService in onStop; onRestart starts the service again after the
		// activity returns from being stopped.
		IMServiceConnection.startService(this);

		clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

		// obtaining the view level
		viewLevel = getIntent().getExtras().getInt("viewLevel");

		// The intent must carry extras because getExtras() is dereferenced directly; at account
		// level no "contact" is passed, so rosterValue stays null, and neither the default header
		// nor the account-level query reads it.
		rosterValue = (RosterValue) getIntent().getExtras().getParcelable(
				"contact");
		// At chat level this is the date text taken from a contact-level row; the adapter compares
		// it with strftime('%Y-%m-%d', time).
		objTag = getIntent().getExtras().getString("day");
		listView = (ListView) findViewById(R.id.archive_row);
		lblNoArchives = (TextView) findViewById(R.id.lbl_no_archive);
		TextView header = (TextView) findViewById(R.id.archive_header);

		switch (viewLevel) {
		case CONTACT_LEVEL:
			header.setText(rosterValue.contactalias);
			break;
		case CHAT_LEVEL:
			header.setText(rosterValue.contactalias + " :: " + objTag);
			// Only chat-level rows get the Copy context menu, because only they show message text.
			registerForContextMenu(listView);
			break;
		default:
			header.setText(getString(R.string.archive));
			break;
		}

		// Building the adapter runs the level's query and sets the cursor field, so the count
		// check below, the options menu and onDestroy all depend on this line running first.
		listView.setAdapter(new ArchiveAdapter(this, rosterValue));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> argParent, View argView,
					int argPosition, long argId) {
				// getView tags account rows with "userservice - userid - contactjid" and contact
				// rows with the date text, but sets no tag on chat rows, so chat-row clicks fall
				// through the null check.
				Object objTag = argView.getTag();
				if (null != objTag) {
					// The date tag is the text before the first space and so contains no " - ";
					// only the account-level tag matches, which makes this test tell the two row
					// kinds apart.
					if (((String) objTag).contains(" - ")) {
						// instantiates the roster value object
						rosterValue = new RosterValue();
						// query to get the userservice, userid, contactjid
						String rosterWhere = "contactjid="
								+ DatabaseUtils.sqlEscapeString(((String) objTag).split(" - ")[2])
								+ " and userid="
								+ DatabaseUtils.sqlEscapeString(((String) objTag).split(" - ")[1])
								+ " and userservice="
								+ Integer.parseInt(((String) objTag).split(" - ")[0].trim());
						// For the tag "1 - me@a - bob@b", split(" - ") gives "1", "me@a" and
						// "bob@b", read here as userservice, userid and contactjid; the first
						// matching message row supplies the fields copied into the new
						// RosterValue.
						Cursor tempCursor = getContentResolver().query(
								DataProvider.Message.CONTENT_URI, null,
								rosterWhere, null, null);

						tempCursor.moveToFirst();
						Intent intent = new Intent(ArchiveActivity.this,
								ArchiveActivity.class);
						intent.putExtra("viewLevel", CONTACT_LEVEL);
						rosterValue.contactjid = tempCursor
								.getString(tempCursor
										.getColumnIndexOrThrow("contactjid"));
						rosterValue.userid = tempCursor
								.getString(tempCursor
										.getColumnIndexOrThrow("userid"));
						rosterValue.userservice = (byte) tempCursor
								.getInt(tempCursor
										.getColumnIndexOrThrow("userservice"));

						String aliasQuery = "contactjid = "
								+ DatabaseUtils.sqlEscapeString(rosterValue.contactjid) + " and "
								+ "userid = " + DatabaseUtils.sqlEscapeString(rosterValue.userid)
								+ " and userservice = "
								+ (int) rosterValue.userservice;
						Log
								.d(
										"ArchiveActivity.onCreate(...).new OnItemClickListener() {...}-onItemClick()",
										"aliasQuery : " + aliasQuery);
						// The display name comes from the roster table, matched on the same three
						// keys.
						Cursor aliasCursor = ArchiveActivity.this
								.getContentResolver().query(
										DataProvider.Roster.CONTENT_URI,
										new String[] { "contactalias" },
										aliasQuery, null, null);
						Log
								.d(
										"ArchiveActivity.onCreate(...).new OnItemClickListener() {...}-onItemClick()",
										"aliasCursor : "
												+ aliasCursor.getCount());
						// A contact that is not in the roster falls back to showing its contactjid
						// as the alias.
						if (aliasCursor.moveToFirst())
							rosterValue.contactalias = aliasCursor
									.getString(aliasCursor
											.getColumnIndexOrThrow("contactalias"));
						else
							rosterValue.contactalias = rosterValue.contactjid;
						Parcelable archiveParcelable = rosterValue;
						// Both temporary cursors are closed before the next level starts, so only
						// the adapter's cursor stays open.
						aliasCursor.deactivate();
						aliasCursor.close();
						intent.putExtra("contact", archiveParcelable);
						intent.putExtra("day", (String) objTag);
						tempCursor.deactivate();
						tempCursor.close();
						startActivity(intent);
					} else {
						Intent intent = new Intent(ArchiveActivity.this,
								ArchiveActivity.class);
						// The date tag becomes the chat level's "day" filter, and this activity's
						// own contact is passed on unchanged.
						intent.putExtra("viewLevel", CHAT_LEVEL);
						Parcelable archiveParcelable = rosterValue;
						intent.putExtra("contact", archiveParcelable);
						intent.putExtra("day", (String) objTag);
						startActivity(intent);
					}
				}
			}
		});

		/** if the archives are available the no archives label is hidden */
		if (listView.getCount() > 0) {
			// After setAdapter the list count equals the cursor's row count, so the empty label
			// tracks the query result.
			lblNoArchives.setVisibility(View.GONE);
		} else {
			lblNoArchives.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu argMenu, View argV,
			ContextMenu.ContextMenuInfo argMenuInfo) {
		Log.d("ContactsListActivity-onCreateContextMenu()",
				"creating the context menu");
		// Only one item is added, so onContextItemSelected does not check which item was chosen.
		argMenu.add(getString(R.string.copy));
	}

	@Override
	public boolean onContextItemSelected(MenuItem argItem) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) argItem
				.getMenuInfo();
		TextView textView = (TextView) menuInfo.targetView
				.findViewById(R.id.archive_msg_row_view);
		// If the text has no " : ", indexOf returns -1, so the cut below starts at index 2.
		String selectedText = textView.getText().toString();
		// Drops everything up to " : ", so a line "x : hi" becomes "hi".
		selectedText = selectedText.substring(selectedText.indexOf(" : ") + 3);
		Log.d("ArchiveActivity-onContextItemSelected()", "Selected Text : "
				+ selectedText);
		clipboardManager.setText(selectedText);
		return true;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Rebinds the service that onStop unbound; the empty-label check below is repeated because
		// the observer may have reloaded the list while the activity was stopped.
		IMServiceConnection.startService(this);
		// the no archives label is hidden if archives are available
		if (listView.getCount() > 0) {
			lblNoArchives.setVisibility(View.GONE);
		} else {
			lblNoArchives.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		IMServiceConnection.unBindService(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the cursor the adapter opened, or the one that notifyDataSetChanged replaced it
		// with.
		cursor.deactivate();
		cursor.close();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu argMenu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.archive_activity_menu, argMenu);
		// Export is disabled when the current level's query returned no rows.
		if (cursor.getCount() == 0)
			argMenu.findItem(R.id.export).setEnabled(false);
		return true;
	}

	// Event Handling for Menu Items
	@Override
	public boolean onOptionsItemSelected(MenuItem argItem) {
		switch (argItem.getItemId()) {
		case (R.id.export):
			if (!Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				// A duration of 0 is Toast.LENGTH_SHORT.
				Toast.makeText(this, R.string.insert_sd_card, 0).show();
			} else {
				// The exporter receives the live cursor and this activity's intent, so it has the
				// same level, contact and day extras that built the list.
				new ArchiveWriter().exportArchive(cursor, getIntent(),
						getContentResolver());
			}
			break;
		}
		return false;
	}

	/**
	 * is the inner class of ArchiveActivity. Used to populate the list with
	 * archives
	 * 
	 * 
	 */
	private class ArchiveAdapter extends BaseAdapter {

		/**
		 * the context which invoked this ArchiveAdapter instance
		 */
		private Activity context;

		/**
		 * the layout inflater instance used to inflate the archive_row.xml
		 */
		private LayoutInflater inflater;

		/** represents the message */
		private MessageUtil messageUtil;

		/**
		 * the constructor which inatializes the member variables
		 * 
		 * @param argActivity
		 */
		private ArchiveAdapter(ArchiveActivity argActivity,
				RosterValue argRosterValue) {
			context = argActivity;
			// Assigns the outer rosterValue field the same value onCreate passed in.
			rosterValue = argRosterValue;
			/**
			 * initializes the Layout inflater by obtaining the layout service
			 * from the context
			 */
			inflater = (LayoutInflater) context
					.getSystemService(LAYOUT_INFLATER_SERVICE);

			messageUtil = MessageUtil.getInstance(context);

			String query = "";
			switch (viewLevel) {
			// One row per (userservice, userid, contactjid) conversation, limited to accounts with
			// presencecode below 127 and loginstate 0; with select * and group by, SQLite takes
			// the remaining columns from one row of each group.
			case ACCOUNT_LEVEL:
				query = "select * from message where "
						+ "userid IN ( "
						+ "select userid from accounts where "
						+ "presencecode < 127 and loginstate = 0"
						+ " ) group by userservice, userid, contactjid";
				break;
			// One row per calendar day of this conversation, because '%d/%m/%Y' maps every message
			// of the same day to the same group.
			case CONTACT_LEVEL:
				query = "select * from message where userid="
						+ DatabaseUtils.sqlEscapeString(rosterValue.userid) + " and contactjid="
						+ DatabaseUtils.sqlEscapeString(rosterValue.contactjid) + " and userservice="
						+ (int) rosterValue.userservice
						+ " group by strftime( '%d/%m/%Y', time)";
				break;
			// Every message of this conversation whose time falls on objTag's day, so objTag must
			// match the '%Y-%m-%d' form.
			case CHAT_LEVEL:
				query = "select * from message where userid="
						+ DatabaseUtils.sqlEscapeString(rosterValue.userid) + " and contactjid="
						+ DatabaseUtils.sqlEscapeString(rosterValue.contactjid) + " and userservice="
						+ (int) rosterValue.userservice
						+ " and strftime( '%Y-%m-%d',time) = "
						+ DatabaseUtils.sqlEscapeString(objTag);
				break;
			}

			// The whole SQL statement is passed in the selection slot of DataProvider.CUSTOMQUERY.
			cursor = context.getContentResolver().query(
					DataProvider.CUSTOMQUERY, null, query, null, null);

			// The Handler is bound to the thread running this constructor, which is the UI thread
			// during onCreate.
			ArchiveObserver archiveObserver = new ArchiveObserver(new Handler());

			// registering the database observer for message activity changes
			cursor.registerContentObserver(archiveObserver);

			// A change notified on the message URI reaches archiveObserver, which calls
			// notifyDataSetChanged to reload the rows.
			cursor.setNotificationUri(context.getContentResolver(),
					DataProvider.Message.CONTENT_URI);
		}

		@Override
		public int getCount() {
			Log.d("ArchiveAdapter-getCount()", "getCount : "
					+ cursor.getCount());
			return cursor.getCount();
		}

		@Override
		public Object getItem(int argPosition) {
			cursor.moveToPosition(argPosition);
			return cursor.getString(cursor
					.getColumnIndexOrThrow("messagebody"));
		}

		@Override
		public long getItemId(int argPosition) {
			cursor.moveToPosition(argPosition);
			return cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
		}

		@Override
		public View getView(int argPosition, View argConvertView,
				ViewGroup argParent) {

			if (null == argConvertView) {
				// if the convertView is not populated
				// the archive_row.xml is used to inflate the layout
				argConvertView = inflater.inflate(R.layout.archive_row,
						argParent, false);
				// Chat level uses archive_message_row in place of archive_row. Recycled views come
				// from the same list, whose level never changes, so they already have the right
				// layout.
				if (viewLevel == CHAT_LEVEL)
					argConvertView = inflater.inflate(
							R.layout.archive_message_row, argParent, false);
			}

			/**
			 * the cursor points to the correct position in the cursor wrt
			 * to the currentView
			 */
			cursor.moveToPosition(argPosition);

			// The cursor was moved to this row above, so every column read below belongs to it.
			switch (viewLevel) {
			case ACCOUNT_LEVEL:
				TextView accountLevelAccount = (TextView) argConvertView
						.findViewById(R.id.msg_row_account_name);
				TextView accountLevelContact = (TextView) argConvertView
						.findViewById(R.id.msg_row_contact_name);
				LinearLayout iconView = (LinearLayout) argConvertView
						.findViewById(R.id.msg_row_icon_view);
				ImageView accountLevelIcon = null;

				iconView.setVisibility(View.VISIBLE);
				accountLevelIcon = (ImageView) argConvertView
						.findViewById(R.id.msg_row_icon);

				// For userid "me@a" and contactjid "bob@b", text is "me@a - bob@b"; with
				// userservice "1" the tag is "1 - me@a - bob@b", which onItemClick splits back
				// into its three parts.
				String text = cursor.getString(cursor
						.getColumnIndexOrThrow("userid"))
						+ " - "
						+ cursor.getString(cursor
								.getColumnIndexOrThrow("contactjid"));

				String tag = cursor.getString(cursor
						.getColumnIndexOrThrow("userservice"))
						+ " - " + text;

				accountLevelIcon.setImageResource(ResourceUtils
						.getServiceIcon(cursor.getInt(cursor
								.getColumnIndexOrThrow("userservice"))));
				accountLevelAccount.setText(cursor.getString(cursor
						.getColumnIndexOrThrow("userid")));
				accountLevelContact.setText(cursor.getString(cursor
						.getColumnIndexOrThrow("contactjid")));
				LinearLayout msgRowView = (LinearLayout) argConvertView
						.findViewById(R.id.msg_row_view);
				msgRowView.setTag(tag);
				break;
			case CONTACT_LEVEL:
				TextView contactLevelView = (TextView) argConvertView
						.findViewById(R.id.msg_row_account_name);
				// setTextSize(float) uses scaled pixels.
				contactLevelView.setTextSize(20);
				TextView msgRowTime = (TextView) argConvertView
						.findViewById(R.id.msg_row_contact_name);
				// The second line is hidden so a day row shows only its date.
				msgRowTime.setVisibility(View.GONE);
				// The text before the first space of the time value is shown and also used as the
				// row tag that the chat level filters on.
				String temp = cursor.getString(
						cursor.getColumnIndexOrThrow("time")).split(" ")[0];
				contactLevelView.setText(temp);
				argConvertView.setTag(temp);
				break;
			case CHAT_LEVEL:
				TextView chatLevelView = (TextView) argConvertView
						.findViewById(R.id.archive_msg_row_view);
				// parses the message body for displaying in ArchiveActivity
				chatLevelView
						.setText(messageUtil
								.parseArchiveForTextView(
										cursor
												.getString(
														cursor
																.getColumnIndexOrThrow("time"))
												.split(" ")[1],
										rosterValue.userid,
										rosterValue.contactalias,
										cursor
												.getString(cursor
														.getColumnIndexOrThrow("messagebody")),
										(byte) cursor
												.getInt(cursor
														.getColumnIndexOrThrow("isbyuser")),
										rosterValue.userservice));
				break;
			}
			return argConvertView;
		}

		@Override
		public void notifyDataSetChanged() {
			// A closed cursor cannot be requeried, so the level's query is rebuilt (it matches the
			// constructor's) and run again; an open cursor is reloaded in place with requery.
			if (cursor.isClosed()) {
				String query = "";
				switch (viewLevel) {
				case ACCOUNT_LEVEL:
					query = "select * from message where "
							+ "userid IN ( "
							+ "select userid from accounts where "
							+ "presencecode < 127 and loginstate = 0"
							+ " ) group by userservice, userid, contactjid";
					break;
				case CONTACT_LEVEL:
					query = "select * from message where userid="
							+ DatabaseUtils.sqlEscapeString(rosterValue.userid) + " and contactjid="
							+ DatabaseUtils.sqlEscapeString(rosterValue.contactjid) + " and userservice="
							+ (int) rosterValue.userservice
							+ " group by strftime( '%d/%m/%Y', time)";
					break;
				case CHAT_LEVEL:
					query = "select * from message where userid="
							+ DatabaseUtils.sqlEscapeString(rosterValue.userid) + " and contactjid="
							+ DatabaseUtils.sqlEscapeString(rosterValue.contactjid) + " and userservice="
							+ (int) rosterValue.userservice
							+ " and strftime( '%Y-%m-%d',time) = "
							+ DatabaseUtils.sqlEscapeString(objTag);
					break;
				}

				// The new cursor replaces the shared field, so the options menu, export and
				// onDestroy use it from now on.
				cursor = context.getContentResolver().query(
						DataProvider.CUSTOMQUERY, null, query, null, null);
			} else
				cursor.requery();
			// Tells the ListView to call getCount and getView again against the reloaded cursor.
			super.notifyDataSetChanged();
		}

		/**
		 * is the inner class of ArchiveAdapter. Used to update the view if any
		 * changes occurs in database
		 * 
		 * 
		 */
		class ArchiveObserver extends ContentObserver {
			/**
			 * The handler given here decides which thread onChange runs on.
			 */
			public ArchiveObserver(Handler argHandler) {
				super(argHandler);
			}

			@Override
			public void onChange(boolean argSelfChange) {
				// Created with a Handler on the UI thread, so onChange is posted to that thread
				// rather than called on the notifying thread.
				notifyDataSetChanged();
			}
		}

	}

}
