/*
 * Shows the chat history with one contact of one account as a list, and keeps the chat screen's
 * typing icon, presence icon and send panel in step with the roster and account data. The
 * constructor runs three provider queries (messages, the signed-in account and the contact's
 * roster row) and puts an observer on each cursor, so later provider changes requery them on the
 * main thread's Handler. The passed Activity is cast to MessageActivity, and views are looked up
 * in its top panel, so the adapter must be built after that activity's layout is set. Every list
 * method moves the shared message cursor before it reads.
 */
package com.raltelin.androidim.freelite.ui;

import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltelin.androidim.freelite.R;
import com.raltelin.androidim.freelite.db.DataProvider;
import com.raltelin.androidim.freelite.util.Log;
import com.raltelin.androidim.freelite.util.MessageUtil;
import com.raltelin.androidim.freelite.util.ResourceUtils;
import com.raltelin.androidim.freelite.value.RosterValue;

public final class MessageAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	protected Cursor cursor;
	private MessageActivity context;
	private MessageUtil messageUtil;
	protected Cursor contactRowCursor;
	private ImageView presenceImage;
	private ImageView typingImage;
	protected Cursor accountsCursor;
	private RosterValue rosterValue;
	private Message msg;

	public MessageAdapter(Activity context, RosterValue rosterValue) {
		this.context = (MessageActivity) context;
		this.rosterValue = rosterValue;
		LinearLayout topPane = (LinearLayout) this.context
				.findViewById(R.id.chats_top_panel);
		this.typingImage = (ImageView) topPane
				.findViewById(R.id.typing_indicator);
		this.presenceImage = (ImageView) topPane.findViewById(R.id.presence_img);
		Bundle bundle = this.context.getIntent().getExtras();
		String messageRowId = bundle.getString("messagerowid");
		// A non-zero rosterValue.messageRowid wins over the "messagerowid" extra. If both are
		// missing or blank, "0" is used, so the _id>=? filter matches every row. For example,
		// messageRowid 42 shows only messages whose _id is 42 or more.
		if (rosterValue.messageRowid != 0) {
			messageRowId = "" + rosterValue.messageRowid;
		} else if (messageRowId == null || messageRowId.trim().length() == 0) {
			messageRowId = "0";
		}
		// userservice is joined into the SQL text, while the user id, contact jid and start id are
		// passed as bound arguments.
		String where = "userid=? and "
				+ "contactjid" + "=? and "
				+ "userservice" + "="
				+ this.rosterValue.userservice + " and "
				+ "_id" + ">=?";
		String[] whereArgs = new String[] {
				String.valueOf(this.rosterValue.userid),
				String.valueOf(this.rosterValue.contactjid),
				messageRowId.trim() };
		cursor = context.getContentResolver().query(DataProvider.Message.CONTENT_URI, null,
				where, whereArgs, null);
		RowObserver rowObserver = new RowObserver(new Handler(),
				DataProvider.Message.CONTENT_URI);
		// With both the observer and the notification URI set, any notify on the message URI
		// requeries this cursor and refreshes the list.
		cursor.registerContentObserver(rowObserver);
		cursor.setNotificationUri(context.getContentResolver(),
				DataProvider.Message.CONTENT_URI);
		where = "userid=?"
				+ " and service=" + (int) this.rosterValue.userservice
				+ " and presencecode < 127 AND loginstate = 0";
		// Matches only this user's account on this service with presencecode below 127 and
		// loginstate 0. If the count later falls to zero, AccountRowObserver disables the send
		// panel.
		accountsCursor = this.context.getContentResolver().query(
				DataProvider.Accounts.CONTENT_URI, null, where,
				new String[] { String.valueOf(this.rosterValue.userid) }, null);
		AccountRowObserver accountRowObserver = new AccountRowObserver(
				new Handler(), DataProvider.Accounts.CONTENT_URI);
		accountsCursor.registerContentObserver(accountRowObserver);
		accountsCursor.setNotificationUri(context.getContentResolver(),
				DataProvider.Accounts.CONTENT_URI);
		accountsCursor.moveToFirst();
		where = "_id=" + this.rosterValue.rosterRowId;
		contactRowCursor = context.getContentResolver().query(
				DataProvider.Roster.CONTENT_URI, null, where, null, null);
		ContactRowObserver contactRowObserver = new ContactRowObserver(
				new Handler(), DataProvider.Roster.CONTENT_URI);
		// The contact observer is registered only when the roster row exists, so a missing row
		// means the header icons never update later.
		if (contactRowCursor.getCount() > 0) {
			contactRowCursor.moveToFirst();
			contactRowCursor.registerContentObserver(contactRowObserver);
			contactRowCursor.setNotificationUri(context.getContentResolver(),
					DataProvider.Roster.CONTENT_URI);
			// A typingstatus of 1 shows the pencil, and any other value clears the icon.
			if (contactRowCursor.getInt(contactRowCursor
					.getColumnIndexOrThrow("typingstatus")) == 1) {
				typingImage.setImageResource(R.drawable.pencil);
			} else {
				typingImage.setImageDrawable(null);
			}
			// Narrowed to byte and stored in the shared rosterValue, which the observers overwrite
			// on later changes.
			this.rosterValue.contactPresencecode = (byte) contactRowCursor
					.getInt(contactRowCursor
							.getColumnIndexOrThrow("presencecode"));
			ImageView presenceImg = (ImageView) topPane
					.findViewById(R.id.presence_img);
			presenceImg.setImageResource(ResourceUtils
					.getStatusImage(this.rosterValue.contactPresencecode));
		} else {
			// With no roster row, the header is left as laid out, and the message cursor is
			// requeried and the list refreshed at once by calling the observer directly.
			rowObserver.onChange(false);
		}
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.messageUtil = MessageUtil.getInstance(context);
	}

	public int getCount() {
		return cursor.getCount();
	}

	public Object getItem(int position) {
		cursor.moveToPosition(position);
		return cursor.getString(cursor
				.getColumnIndex("messagebody"));
	}

	public long getItemId(int position) {
		cursor.moveToPosition(position);
		return cursor.getInt(cursor.getColumnIndex("_id"));
	}

	/**
	 * A recycled convertView is reused and only its text is reset. The isbyuser flag is narrowed
	 * to byte and passed with the alias and service so MessageUtil can format the row.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		cursor.moveToPosition(position);
		View v = convertView;
		if (v == null) {
			v = inflater.inflate(R.layout.message_row, parent, false);
		}
		TextView messageTextView = (TextView) v.findViewById(R.id.msg_row_view);
		messageTextView.setText(this.messageUtil
				.parseMessageForTextView(this.rosterValue.userid,
						this.rosterValue.contactalias, cursor
								.getString(cursor
										.getColumnIndex("messagebody")),
						(byte) cursor.getInt(cursor
								.getColumnIndex("isbyuser")),
						this.rosterValue.userservice));
		return v;
	}
	
	class RowObserver extends ContentObserver {
		/**
		 * Kept only so the logs can show which URI the observer watches.
		 */
		private Uri uri = null;

		public RowObserver(Handler handler, Uri uri) {
			super(handler);
			this.uri = uri;
			Log.d("MessageAdapter-RowObserver()", "uri : "+uri);
		}

		/*
		 * It keeps watching the data changes
		 */
		@Override
		public void onChange(boolean selfChange) {
			Log.d("MessageAdapter-onChange()", "uri : "+uri);
			cursor.requery();
			notifyDataSetChanged();
		}
	}
	/**
	 * Only ever disables the send panel, either when its cursor is closed or when a requery finds
	 * no matching account. It never enables the panel again.
	 */
	class AccountRowObserver extends ContentObserver {

		public AccountRowObserver(Handler handler, Uri uri) {
			super(handler);
		}

		/*
		 * It keeps watching the data changes
		 */
		@Override
		public void onChange(boolean selfChange) {
			if (!accountsCursor.isClosed()) {
				accountsCursor.requery();
				Log.d("AccountRowObserver-onChange()",
						"=====> C H A N G E   I N   A C C O U N T =================== "
								+ accountsCursor.getCount());
				if (accountsCursor.getCount() == 0) {
					Log.d("AccountRowObserver-onChange()",
							"========> BOTTON PANEL : FALSE ");
					MessageAdapter.this.context.setBottomPanelEnabled(false);
				}
			} else {
				Log.d("AccountRowObserver-onChange()",
						"========> BOTTON PANEL : FALSE ");
				MessageAdapter.this.context.setBottomPanelEnabled(false);
			}
		}

	}

	/**
	 * Refreshes the header from the roster row and can turn the send panel on or off. The typing
	 * icon is cleared first and set again only while typingstatus is 1.
	 */
	class ContactRowObserver extends ContentObserver {

		public ContactRowObserver(Handler handler, Uri uri) {
			super(handler);
		}

		/*
		 * It keeps watching the data changes
		 */
		@Override
		public void onChange(boolean selfChange) {
			if (!contactRowCursor.isClosed()) {
				contactRowCursor.requery();
				if (contactRowCursor.getCount() > 0) {
					contactRowCursor.moveToFirst();
					typingImage.setImageDrawable(null);
					if (contactRowCursor
							.getInt(contactRowCursor
									.getColumnIndexOrThrow("typingstatus")) == 1) {
						typingImage.setImageResource(R.drawable.pencil);
						// A new Message is made on each change with typing on, and the msg field
						// keeps only the latest one. With what=1, it reaches the activity's
						// typingHandler 20000 ms (20 s) later.
						msg = new Message();
						msg.what = 1;
						context.typingHandler.sendMessageDelayed(msg,
								20000L);
					}
					rosterValue.contactPresencecode = (byte) contactRowCursor
							.getInt(contactRowCursor
									.getColumnIndexOrThrow("presencecode"));
					rosterValue.contactBlockCode = (byte) contactRowCursor
							.getInt(contactRowCursor
									.getColumnIndexOrThrow("blocked"));
					// A blocked value of 2 enables the panel. The service-8 check below runs after
					// it, so for service 8 with presence 127 and blocked 2 the panel ends up
					// disabled.
					if (rosterValue.contactBlockCode == 2) {
						Log.d("MessageAdapter.ContactRowObserver-onChange()",
								"Enabling Send button because contact is unblocked");
						context.setBottomPanelEnabled(true);
					}

					if (rosterValue.contactservice == 8) {
						if ( rosterValue.contactPresencecode == 127 ) {
							context.setBottomPanelEnabled(false);
						}
					}
					
					presenceImage.setImageResource(ResourceUtils
							.getStatusImage(rosterValue.contactPresencecode));
				}
			}
		}
	}
}
