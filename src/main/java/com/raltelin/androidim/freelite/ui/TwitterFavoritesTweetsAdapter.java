/*
 * Lists the account's favorite tweets from the Tweets provider: rows for the account's user name
 * with tweetercode 6, or with isfavorite 1 and tweetercode 0, newest first within each userid. A
 * TweetsRowObserver on the cursor, tied to the Tweets URI, routes provider changes to
 * notifyDataSetChanged, which requeries or rebuilds the cursor before the list redraws. getView
 * binds name, image and text, and tags the row with a RosterValue. It shows a more button on the
 * last row only, enabled by the account's presence code.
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

public class TwitterFavoritesTweetsAdapter extends BaseAdapter {

	/** The adapters cursor. */
	private Cursor				cursor;

	/** The context. */
	private TwitterFavoritesTweetsActivity	context;

	/** The inflater. */
	private LayoutInflater		inflater;
	/**
	 * Built once with option 6 and shared by the more button of every bound last row.
	 */
	private TwitterMoreButttonClickListner	moreButtonClickListener;
    private String userId;
    private int	rowId;

    /**
	 * Instantiates a new tweets adapter. Primary constructor, used for
	 * instantiating the adapter.
	 * 
	 * @param argContext
	 *            The activity in which the tweets list adapter is operating.
	 * @param followers_row_layout
	 *            The row layout
	 */
	public TwitterFavoritesTweetsAdapter(TwitterFavoritesTweetsActivity argContext, int followers_row_layout) {
		context = argContext;

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		Handler handler = new Handler();
		// Expects an accountValue extra on the hosting activity's intent.
		AccountValue accountValue = (AccountValue) context.getIntent().getExtras().get("accountValue");

		userId = accountValue.userName;
		rowId = accountValue.rowId;
		// The twitterid column is fetched here too. sqlEscapeString quotes the user name, so
		// O'Neil becomes 'O''Neil' in the clause.
		cursor = context.managedQuery(DataProvider.Tweets.CONTENT_URI, new String[] { "_id",
				"userid", "buddyname", "buddyscreenname",
				"imagesrc", "tweettext", "twitterid"}, 
			    "(tweetercode=6 OR (isfavorite = 1 AND tweetercode = 0)) AND userid = "
				+ DatabaseUtils.sqlEscapeString(String.valueOf(userId)), null,
				"userid,date DESC");

		// Set up observer to watch for new data.
		TweetsRowObserver rowObserver = new TweetsRowObserver(handler);

		Log.d("TwitterFavoritesTweetsAdapter-TwitterFavoritesTweetsAdapter()", "cursor.getCount : "+cursor.getCount());
		// setNotificationUri on the next line lets notifyChange on the Tweets URI reach this
		// observer. managedQuery leaves deactivation and requery to the activity.
		cursor.registerContentObserver(rowObserver);
		cursor.setNotificationUri(context.getContentResolver(), DataProvider.Tweets.CONTENT_URI);

		// instantiate the more_button click listener
		moreButtonClickListener = new TwitterMoreButttonClickListner(context,
				6);
	}

	public void notifyDataSetChanged() {
		// A cursor closed by the activity is replaced with the same query and a new observer,
		// because the old registration stayed with the old cursor. An open cursor is only
		// requeried. super then tells the ListView to redraw.
		if (cursor.isClosed()) {
			cursor = context.managedQuery(DataProvider.Tweets.CONTENT_URI, new String[] { "_id",
					"userid", "buddyname", "buddyscreenname",
					"imagesrc", "tweettext", "twitterid"}, 
				    "(tweetercode=6 OR (isfavorite = 1 AND tweetercode = 0)) AND userid = "
					+ DatabaseUtils.sqlEscapeString(String.valueOf(userId)), null,
					"userid,date DESC");
			cursor.registerContentObserver(new TweetsRowObserver(new Handler()));
			cursor.setNotificationUri(context.getContentResolver(), DataProvider.Tweets.CONTENT_URI);
		} else {
			cursor.requery();
		}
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
			View discovery_layout = context.findViewById(R.id.lbl_populating_favorites);
			discovery_layout.setVisibility(View.GONE);
		}

		// Reused row views are fully rebound below, including the visibility of the more layout.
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
		
		String buddyScreenName = cursor.getString(cursor.getColumnIndexOrThrow("buddyscreenname"));
		
		RosterValue rosterValue = new RosterValue();
		rosterValue.contactjid = buddyScreenName;
		rosterValue.contactalias = buddyName;
		// Unlike the direct-messages rows, userid and accountrowid come from the intent's account,
		// not from the cursor or the account query.
		rosterValue.userid = userId;
		rosterValue.accountrowid = rowId;
		rosterValue.statusmsg = statusText;
		rosterValue.messageRowid = cursor.getInt(cursor.getColumnIndex("_id"));

		// The account row with service 7 is read here only for its presencecode.
		Cursor accountCursor = context.getContentResolver().query(DataProvider.Accounts.CONTENT_URI, null, "userid = "
				+ DatabaseUtils.sqlEscapeString(String.valueOf(cursor.getString(cursor.getColumnIndex("userid")))) + " and service = 7", null, null);
		accountCursor.moveToFirst();

		RelativeLayout more_layout = (RelativeLayout) convertView.findViewById(R.id.more_layout);
		// Only the last position shows the more button: with 12 rows, that is position 11. Other
		// positions hide it, so a recycled view loses it.
		if ((cursor.getCount() - 1) == position) {
			more_layout.setVisibility(View.VISIBLE);
			Button more_btn = (Button) convertView.findViewById(R.id.more_button);
			more_btn.setOnClickListener(moreButtonClickListener);
			// The account row id travels on the button tag to the listener.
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

		// This query is not managed by the activity, so its cursor is closed on every bind.
		accountCursor.deactivate();
		accountCursor.close();
		
		convertView.setTag(rosterValue);
		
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
			// Every observed change goes through the adapter's own refresh, which requeries before
			// redrawing.
			notifyDataSetChanged();
		}
	}
}
