/*
 * Lists stored tweet rows with tweetercode 5 for the account's user name, taking the account and
 * an option number from the hosting activity's intent. The constructor picks one of two queries by
 * that option. It registers a TweetsRowObserver on the cursor and ties the cursor to the Tweets
 * URI, so changes notified on that URI reach notifyDataSetChanged, which requeries or rebuilds the
 * cursor before the list redraws. getView binds each row, tags it with a RosterValue and shows the
 * more button only on the last row, enabled by the account's presence code.
 */
package com.raltelin.androidim.freelite.ui;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raltelin.androidim.freelite.R;
import com.raltelin.androidim.freelite.db.DataProvider;
import com.raltelin.androidim.freelite.util.GetTweeterImage;
import com.raltelin.androidim.freelite.util.TwitterMoreButttonClickListner;
import com.raltelin.androidim.freelite.value.AccountValue;
import com.raltelin.androidim.freelite.value.RosterValue;

public class TwitterDirectMessagesAdapter extends BaseAdapter {

	/** The adapters cursor. */
	private Cursor				cursor;

	/** The context. */
	private TwitterDirectMessagesActivity	context;

	/** The inflater. */
	private LayoutInflater		inflater;

	/** The listener of the "more" button. */
	private TwitterMoreButttonClickListner	moreButtonClickListener;
	/**
	 * Account user name. sqlEscapeString quotes it for both filters, so a name such as O'Neil
	 * becomes the literal 'O''Neil' in the clause.
	 */
	private String userId ;
	private int	rowId;
	/**
	 * Chooses the query: 7 keeps rows whose buddyscreenname differs from userId, and 8 keeps rows
	 * where it equals userId. Only these two values are handled here and in notifyDataSetChanged.
	 */
	private int optionSelected;
	
	/**
	 * Instantiates a new direct messages adapter. Primary constructor, used for
	 * instantiating the adapter.
	 * 
	 * @param argContext
	 *            The activity in which the direct messages adapter is operating.
	 * @param followers_row_layout
	 *            The row layout
	 */
	public TwitterDirectMessagesAdapter(TwitterDirectMessagesActivity argContext, int followers_row_layout) {
		context = argContext;

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The handler is bound to the thread that builds the adapter, so observer callbacks run on
		// that thread's looper.
		Handler handler = new Handler();

		// Expects an accountValue extra and an optionSelected int in the intent. getInt yields 0
		// when the int is absent, and 0 matches neither branch.
		AccountValue accountValue = (AccountValue) context.getIntent().getExtras().get("accountValue");

		userId = accountValue.userName;
		rowId = accountValue.rowId;
		optionSelected = context.getIntent().getExtras().getInt("optionSelected");

		if(optionSelected == 7){
			// managedQuery leaves deactivation and requery to the activity's lifecycle. Rows are
			// sorted by userid, then newest date first.
			cursor = context.managedQuery(DataProvider.Tweets.CONTENT_URI, new String[] { "_id", "userid",
					"buddyname", "buddyscreenname", "imagesrc", "tweettext" },
					"tweetercode=5 AND userid = " + DatabaseUtils.sqlEscapeString(String.valueOf(userId)) + " and "
					+ "buddyscreenname != " + DatabaseUtils.sqlEscapeString(String.valueOf(userId)), null, "userid,date DESC");		
		}else if(optionSelected == 8){
			cursor = context.managedQuery(DataProvider.Tweets.CONTENT_URI, new String[] { "_id", "userid",
					"buddyname", "buddyscreenname", "imagesrc", "tweettext" },
					"tweetercode=5 AND userid = " + DatabaseUtils.sqlEscapeString(String.valueOf(userId)) + " and "
					+ "buddyscreenname = " + DatabaseUtils.sqlEscapeString(String.valueOf(userId)), null, "userid,date DESC");
		}
		
		// Set up observer to watch for new data.
		TweetsRowObserver rowObserver = new TweetsRowObserver(handler);

		Log.d("TwitterGetDirectMessagesAdapter-TwitterGetDirectMessagesAdapter()", "cursor.getCount : "+cursor.getCount());
		// The observer fires when this cursor's content changes. setNotificationUri on the next
		// line makes notifyChange calls on the Tweets URI reach it.
		cursor.registerContentObserver(rowObserver);
		cursor.setNotificationUri(context.getContentResolver(), DataProvider.Tweets.CONTENT_URI);
		if(optionSelected == 7){
			moreButtonClickListener = new TwitterMoreButttonClickListner(context,
					optionSelected);
		}else if(optionSelected == 8){
			moreButtonClickListener = new TwitterMoreButttonClickListner(context,
					optionSelected);
		}	
	}

	/**
	 * Refreshes the data before telling the list. A cursor closed by the activity is rebuilt with
	 * the same query and gets a new observer, because the old registration stayed with the old
	 * cursor. An open cursor is requeried in place.
	 */
	public void notifyDataSetChanged() {
		if (cursor.isClosed()) {
			if(optionSelected == 7){
				cursor = context.managedQuery(DataProvider.Tweets.CONTENT_URI, new String[] { "_id", "userid",
						"buddyname", "buddyscreenname", "imagesrc", "tweettext" },
						"tweetercode=5 AND userid = " + DatabaseUtils.sqlEscapeString(String.valueOf(userId)) + " and "
						+ "buddyscreenname != " + DatabaseUtils.sqlEscapeString(String.valueOf(userId)), null, "userid,date DESC");		
			}else if(optionSelected == 8){
				cursor = context.managedQuery(DataProvider.Tweets.CONTENT_URI, new String[] { "_id", "userid",
						"buddyname", "buddyscreenname", "imagesrc", "tweettext" },
						"tweetercode=5 AND userid = " + DatabaseUtils.sqlEscapeString(String.valueOf(userId)) + " and "
						+ "buddyscreenname = " + DatabaseUtils.sqlEscapeString(String.valueOf(userId)), null, "userid,date DESC");
			}
			cursor.registerContentObserver(new TweetsRowObserver(new Handler()));
			cursor.setNotificationUri(context.getContentResolver(), DataProvider.Tweets.CONTENT_URI);
		} else {
			cursor.requery();
		}
		// The base class notifies the ListView only after the cursor is current, so the getCount
		// and getView calls that follow see the new rows.
		super.notifyDataSetChanged();
	}

	/**
	 * Gets the count.
	 * 
	 * @return the count
	 */
	public int getCount() {
		return cursor.getCount();
	}

	/**
	 * Gets the item.
	 * 
	 * @param position
	 *            the position
	 * 
	 * @return the item
	 */
	public Object getItem(int position) {
		// Returns the row's userid string, not a row object.
		cursor.moveToPosition(position);
		return cursor.getString(cursor.getColumnIndex("userid"));
	}

	/**
	 * Gets the item id.
	 * 
	 * @param position
	 *            the position
	 * 
	 * @return the item id
	 */
	public long getItemId(int position) {
		cursor.moveToPosition(position);
		return cursor.getInt(cursor.getColumnIndex("_id"));
	}

	/**
	 * Gets the view.
	 * 
	 * @param position
	 *            the position
	 * @param convertView
	 *            the convert view
	 * @param parent
	 *            the parent
	 * 
	 * @return the view
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		// Hides the activity's populating label once any row exists. This repeats on every bind.
		if (getCount() > 0) {
			View discovery_layout = context.findViewById(R.id.lbl_populating_direct_messages);
			discovery_layout.setVisibility(View.GONE);
		}
		
		// Recycled views are fully rebound below, including the visibility of the more layout.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.followers_follwoing_row, parent, false);
		}

		cursor.moveToPosition(position);
		String buddyName = cursor.getString(cursor.getColumnIndexOrThrow("buddyname"));

		TextView text = (TextView) convertView.findViewById(R.id.follower_name);
		text.setText(buddyName);
		String imgPath = cursor.getString(cursor.getColumnIndexOrThrow("imagesrc"));
		ImageView img = (ImageView) convertView.findViewById(R.id.follower_Image);

		Drawable drawable = GetTweeterImage.ImageOperations(imgPath);
		img.setImageDrawable(drawable);

		String statusText = cursor.getString(cursor.getColumnIndexOrThrow("tweettext"));

		TextView statusMesageTextView = (TextView) convertView.findViewById(R.id.follower_statusText);
		statusMesageTextView.setText(statusText);

		// Finds the account row with service 7 for this tweet's userid. Its _id goes into the tag
		// and its presencecode controls the more button.
		Cursor accountCursor = context.getContentResolver().query(DataProvider.Accounts.CONTENT_URI, null, "userid = "
				+ DatabaseUtils.sqlEscapeString(String.valueOf(cursor.getString(cursor.getColumnIndex("userid")))) + " and service = 7", null, null);
		accountCursor.moveToFirst();
		
		String buddyScreenName = cursor.getString(cursor.getColumnIndex("buddyscreenname"));
		RosterValue rosterValue = new RosterValue();
		rosterValue.contactjid = buddyScreenName;
		rosterValue.contactalias = buddyName;
		rosterValue.userid = cursor.getString(cursor.getColumnIndex("userid"));
		rosterValue.accountrowid = accountCursor.getInt(accountCursor.getColumnIndexOrThrow("_id"));
		rosterValue.statusmsg = statusText;
		rosterValue.messageRowid = cursor.getInt(cursor.getColumnIndex("_id"));
		// The image path is carried in contactGroup, so code reading the tag can reach it.
		rosterValue.contactGroup = imgPath;
		
		// The tag lets menu and click handlers recover this row's data from the view alone.
		convertView.setTag(rosterValue);
		
		
		RelativeLayout more_layout = (RelativeLayout) convertView.findViewById(R.id.more_layout);
		// Only the last position shows the more button: with 20 rows, that is position 19. Other
		// positions hide it, so a recycled view loses it.
		if ((cursor.getCount() - 1) == position) {
			more_layout.setVisibility(View.VISIBLE);
			Button more_btn = (Button) convertView.findViewById(R.id.more_button);
			more_btn.setOnClickListener(moreButtonClickListener);
			more_btn.setTag(rowId);
			int serviceStatus = accountCursor.getInt(accountCursor.getColumnIndexOrThrow("presencecode"));
			// presence code 2: the account is offline
			if(serviceStatus==2){
				more_layout.setEnabled(false);
				more_btn.setEnabled(false);
			}else{
				more_layout.setEnabled(true);
				more_btn.setEnabled(true);
			}
		} else {
			more_layout.setVisibility(View.GONE);
		}

		// This cursor comes from the content resolver rather than managedQuery, so it is closed on
		// every bind.
		accountCursor.deactivate();
		accountCursor.close();
		
		return convertView;
	}

	/**
	 * The Class TweetsRowObserver.
	 */
	class TweetsRowObserver extends ContentObserver {
		/**
		 * Instantiates a new tweets row observer.
		 * 
		 * @param argHandler
		 *            the handler
		 */
		public TweetsRowObserver(Handler argHandler) {
			super(argHandler);
		}

		/**
		 * On change.
		 * 
		 * @param selfChange
		 *            selfChange
		 * @see android.database.ContentObserver#onChange(boolean)
		 */
		public void onChange(boolean selfChange) {
			notifyDataSetChanged();
		}
	}
}
