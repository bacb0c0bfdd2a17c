/*
 * Cursor-backed adapter that shows a conference's messages in ConferenceActivity and disables its
 * bottom panel once the user's account is no longer online and logged in. The constructor queries
 * ConferenceMessage rows for the conference id, and a RowObserver requeries them on each change.
 * It also queries the matching accounts, using the ConferenceValue that ConferenceActivity must
 * already hold, and watches them with AccountRowObserver. Each row is formatted through
 * MessageUtil unless both userid and contactjid are null, in which case the body is shown as
 * stored.
 */
package com.raltelin.androidim.freelite.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Handler;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.raltelin.androidim.freelite.R;
import com.raltelin.androidim.freelite.db.DataProvider;
import com.raltelin.androidim.freelite.util.Log;
import com.raltelin.androidim.freelite.util.MessageUtil;
import com.raltelin.androidim.freelite.value.ConferenceValue;

public final class ConferenceMessageAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	protected Cursor cursor;
	protected Cursor accountsCursor;
	private ConferenceActivity context;
	private MessageUtil messageUtil;
	
	public ConferenceMessageAdapter(Activity context, String conferenceId) {
		// The activity passed in must be a ConferenceActivity, or this cast throws.
		this.context = (ConferenceActivity) context;

		Intent intent = this.context.getIntent();
		Parcelable obj = intent.getExtras().getParcelable("conferencevalue");
		String[] arrContacts = intent.getStringArrayExtra("confcontacts");
		String str = "";
		// The string is built only when no ConferenceValue was passed. For contacts {"a","b"} the
		// result is 'a' ,'b'.
		if (obj == null) {
			int size = arrContacts.length;
			for (int i = 0; i < size; i++) {
				if (i == (size - 1))
					str += "'" + arrContacts[i] + "'";
				else
					str += "'" + arrContacts[i] + "' ,";
			}
		}

		String where = "conferenceid" + "=" + quote(conferenceId);

		cursor = this.context.getContentResolver().query(DataProvider.ConferenceMessage.CONTENT_URI, null, where, null,
		    null);

		RowObserver rowObserver = new RowObserver(new Handler(), DataProvider.ConferenceMessage.CONTENT_URI);
		cursor.registerContentObserver(rowObserver);
		cursor.setNotificationUri(this.context.getContentResolver(), DataProvider.ConferenceMessage.CONTENT_URI);
		// conferenceValue must be set on the activity before this adapter is constructed, or the
		// next line dereferences null.
		ConferenceValue conferenceValue = this.context.conferenceValue;
		// Accounts of this user and service that are online and logged in
		where = "userid" + "=" + quote(conferenceValue.userid) + " and " + "service" + "="
		    + conferenceValue.userservice + " and " + "presencecode" + " < " + 127
		    + " AND " + "loginstate" + " = 0";

		// The cursor is non-empty while at least one account for this user and service is both
		// below presence 127 and at loginstate 0.
		accountsCursor = this.context.getContentResolver().query(DataProvider.Accounts.CONTENT_URI, null, where, null, null);

		AccountRowObserver accountRowObserver = new AccountRowObserver(new Handler(),
		    DataProvider.Accounts.CONTENT_URI);
		accountsCursor.registerContentObserver(accountRowObserver);
		accountsCursor.setNotificationUri(this.context.getContentResolver(), DataProvider.Accounts.CONTENT_URI);

		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// MessageUtil supplies the formatted text for rows that have sender details.
		messageUtil = MessageUtil.getInstance(this.context);
	}

	private static String quote(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	public int getCount() {
		return cursor.getCount();
	}

	public Object getItem(int position) {
		cursor.moveToPosition(position);
		return cursor.getString(cursor.getColumnIndex("messagebody"));
	}

	public long getItemId(int position) {
		cursor.moveToPosition(position);
		return cursor.getInt(cursor.getColumnIndex("_id"));
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		cursor.moveToPosition(position);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.message_row, parent, false);
		}
		TextView msgView = (TextView) convertView.findViewById(R.id.msg_row_view);
		String mUserId = cursor.getString(cursor.getColumnIndex("userid"));
		String mContactJId = cursor.getString(cursor.getColumnIndex("contactjid"));
		String mMessage = cursor.getString(cursor.getColumnIndex("messagebody"));
		byte mIsByUser = (byte) cursor.getInt(cursor.getColumnIndex("isbyuser"));
		byte mService = (byte) cursor.getInt(cursor.getColumnIndex("userservice"));
		// Rows with neither userid nor contactjid skip the parser and show their raw body.
		if (null == mUserId && null == mContactJId)
			msgView.setText(mMessage);
		else
			msgView.setText(messageUtil.parseMessageForTextView(mUserId, mContactJId, mMessage, mIsByUser, mService));
		return convertView;
	}

	class RowObserver extends ContentObserver {

		private Uri uri = null;

		public RowObserver(Handler handler, Uri uri) {
			super(handler);
			this.uri = uri;
			Log.d("ConferenceMessageAdapter-RowObserver()", "uri : " + uri);
		}

		@Override
		public void onChange(boolean selfChange) {
			Log.d("ConferenceMessageAdapter-onChange()", "uri : " + uri);
			// A closed cursor is skipped, so a change delivered after teardown is ignored.
			if (!cursor.isClosed()) {
				cursor.requery();
				notifyDataSetChanged();
			}
		}
	}

	class AccountRowObserver extends ContentObserver {

		/**
		 * Creates a content observer.
		 * 
		 * @param handler
		 *            The handler to run {@link #onChange} on, or null if none.
		 */
		public AccountRowObserver(Handler handler, Uri uri_) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {

			// When no qualifying account remains, or the cursor is already closed, the panel is
			// disabled. Nothing here enables it again.
			if (!accountsCursor.isClosed()) {
				accountsCursor.requery();
				Log.d("AccountRowObserver-onChange()", "=====> C H A N G E   I N   A C C O U N T =================== "
				    + accountsCursor.getCount());
				if (accountsCursor.getCount() == 0)
					context.setBottomPanelEnabled(false);
			} else
				context.setBottomPanelEnabled(false);

		}
	}
}
