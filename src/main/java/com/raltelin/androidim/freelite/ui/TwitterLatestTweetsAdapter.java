/*
 * Backs the latest-tweets list with Tweets rows (tweetercode 0) sorted by userid and then newest
 * date, so each account's tweets form one contiguous block. Without a "selectedAccount" intent
 * extra it shows every account with service 7 and presencecode 1; with the extra it shows that
 * account alone. The constructor runs the queries, registers content observers and records where
 * each userid's block starts. notifyDataSetChanged requeries and rebuilds per-account tweet counts
 * and their running totals, which getView uses to place account headers and "more" buttons.
 * AccountObserver separately enables the activity's refresh button only while no Twitter account
 * has presencecode 2.
 */
package com.raltelin.androidim.freelite.ui;

import android.app.Activity;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Handler;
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
import com.raltelin.androidim.freelite.util.Log;
import com.raltelin.androidim.freelite.util.TwitterMoreButttonClickListner;
import com.raltelin.androidim.freelite.value.RosterValue;

import java.util.ArrayList;
import java.util.HashMap;

public class TwitterLatestTweetsAdapter extends BaseAdapter {

	/**
	 * The activity is used to inflate rows, run queries, create the managed cursor and find the
	 * progress label and refresh button.
	 */
	private TwitterLatestTweetsActivity context;
	private LayoutInflater inflater;
	protected Cursor latestTweetsCursor;
	protected Cursor busyTwitterAccountsCursor;
	private TwitterMoreButttonClickListner buttonClickListener;
	/**
	 * Written only by AccountObserver: it is false while any Twitter account has presencecode 2.
	 */
	private boolean enableButtons;
	/**
	 * Maps each userid to the position of its first row in latestTweetsCursor. It is filled in
	 * the constructor and rebuilt by notifyDataSetChanged.
	 */
	private HashMap<String, Integer> headerAndMoreButtonPositionMap = new HashMap<String, Integer>();
	/**
	 * Parallel lists in userid order: index i of tweetCountlist is the tweet count of the account
	 * at index i of tweetAccountlist. Both stay empty until notifyDataSetChanged first runs.
	 */
	private ArrayList<String> tweetAccountlist = new ArrayList<String>();
	private ArrayList<Integer> tweetCountlist = new ArrayList<Integer>();
	/**
	 * Running totals of the account counts, marking the row where each following account's block
	 * starts. Counts [3,2] give [3].
	 */
	private ArrayList<Integer> finalMoreButtonPostionlist = new ArrayList<Integer>();
	/**
	 * An empty string means all-accounts mode. getView checks its length to allow headers and more
	 * buttons inside the list.
	 */
	private String selectedSingleTwitterAccount = "";
	/**
	 * Kept so notifyDataSetChanged can reissue the same query if the cursor has been closed. The
	 * args stay null in all-accounts mode, where the account ids are written into the clause
	 * itself.
	 */
	private String latestTweetsSelection;
	private String[] latestTweetsSelectionArgs;

	public TwitterLatestTweetsAdapter(TwitterLatestTweetsActivity argContext,
			int arglayout) {
		this.context = argContext;
		// The handler is bound to the thread that runs the constructor, so both observers'
		// onChange calls, which touch views, are posted back to that thread.
		Handler handler = new Handler();
		inflater = (LayoutInflater) context
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		enableButtons = true;

		//find accounts that are in busy state
		busyTwitterAccountsCursor = context.getContentResolver().query(
				DataProvider.Accounts.CONTENT_URI, null,
				"service = 7 AND presencecode = 2", null, null);
		
		AccountObserver accountsObserver = new AccountObserver(handler);
		 busyTwitterAccountsCursor.registerContentObserver(accountsObserver);
		 // The notification URI plus the registered observer make any change under the Accounts
		 // URI call AccountObserver.onChange.
		 busyTwitterAccountsCursor.setNotificationUri(context.getContentResolver(), 
				 DataProvider.Accounts.CONTENT_URI);
		 //find accounts that are online
		if (context.getIntent().getExtras() == null || 
				!context.getIntent().getExtras().containsKey("selectedAccount")) {

		// Each matching account's userid is ORed into the clause. Accounts a and b give " and
		// (userid = 'a' or userid = 'b')". With no match the clause stays empty, and the selection
		// "tweetercode = 0" alone matches tweets of every userid.
		Cursor onlineTwitterAccountsCursor = context
				.getContentResolver().query(DataProvider.Accounts.CONTENT_URI, null,
						"service = 7 AND presencecode = 1", null, null);
			String cursorClause = "";
			if (onlineTwitterAccountsCursor.getCount() > 0) {
					cursorClause += " and (userid = '";
			}
				while (onlineTwitterAccountsCursor.moveToNext()) {
					String account = onlineTwitterAccountsCursor
							.getString(onlineTwitterAccountsCursor
									.getColumnIndex("userid"));
					cursorClause += account;
					// The last account closes the quote and the parenthesis; every other account
					// opens the next alternative.
					if (!onlineTwitterAccountsCursor.isLast())
						cursorClause += "' or userid = '";
				else
						cursorClause += "')";
				}
			Log.d("TwitterLatestTweetsAdapter-TwitterLatestTweetsAdapter()",
					"where clause = " + cursorClause);
			latestTweetsSelection = "tweetercode = 0" + cursorClause;
			// The "userid,date DESC" order keeps each account's tweets adjacent, and the position
			// tables below depend on that.
			latestTweetsCursor = 
					context.managedQuery(DataProvider.Tweets.CONTENT_URI, null,
					latestTweetsSelection, null,
					"userid,date DESC");
				
				// This cursor was needed only to build the clause.
				onlineTwitterAccountsCursor.deactivate();
				onlineTwitterAccountsCursor.close();
		} else {
			selectedSingleTwitterAccount = context
					.getIntent()
					.getExtras()
					.getString("selectedAccount");

			
			Log.d("TwitterLatestTweetsAdapter-TwitterLatestTweetsAdapter()",
					"Showing latest tweets of only one twitter account : "
							+ selectedSingleTwitterAccount);
			latestTweetsSelection = "tweetercode = 0 and userid = ?";
			// The single account is passed as a bound argument rather than written into the
			// clause.
			latestTweetsSelectionArgs = new String[] { String.valueOf(selectedSingleTwitterAccount) };
			latestTweetsCursor = context.managedQuery(
					DataProvider.Tweets.CONTENT_URI, null,
					latestTweetsSelection, latestTweetsSelectionArgs,
					"userid,date DESC");

		}
		LatestTweetsObserver tweetsObserver = new LatestTweetsObserver(handler);
		// Any change under the Tweets URI then calls the adapter's notifyDataSetChanged through
		// LatestTweetsObserver.
		latestTweetsCursor.registerContentObserver(tweetsObserver);
		latestTweetsCursor.setNotificationUri(context.getContentResolver(), 
		DataProvider.Tweets.CONTENT_URI);
		Log.d("TwitterLatestTweetsAdapter-TwitterLatestTweetsAdapter()",
				"latestTweetCursor count = " + latestTweetsCursor.getCount());

		// Because rows are grouped by userid, the first row seen for a userid is the start of its
		// block. Userids a,a,a,b,b give {a=0, b=3}.
		for (int i = 0; i < latestTweetsCursor.getCount(); i++) {
			latestTweetsCursor.moveToPosition(i);
			String userID = latestTweetsCursor
					.getString(latestTweetsCursor
							.getColumnIndex("userid"));
			if (!headerAndMoreButtonPositionMap.containsKey(userID)) {
				headerAndMoreButtonPositionMap.put(userID, i);
				Log
						.d(
								"TwitterLatestTweetsAdapter-TwitterLatestTweetsAdapter()",
								"updated headerPositionMap = "
										+ headerAndMoreButtonPositionMap);
			}
		}

		// A single listener is shared by every more button. Each button's tag carries the account
		// row id that tells them apart.
		buttonClickListener = new TwitterMoreButttonClickListner(context, 0);

	}

	@Override
	public int getCount() {
		int numOftweets = latestTweetsCursor.getCount();

		return numOftweets;
	}

	@Override
	public Object getItem(int position) {
		// Returns the row's userid, not the tweet itself.
		latestTweetsCursor.moveToPosition(position);
		return latestTweetsCursor.getString(latestTweetsCursor
				.getColumnIndex("userid"));
	}

	@Override
	public long getItemId(int position) {
		latestTweetsCursor.moveToPosition(position);
		return latestTweetsCursor.getInt(latestTweetsCursor
				.getColumnIndexOrThrow("_id"));
	}

	@Override
	public View getView(int argPosition, View argConvertView, ViewGroup parent) {
		View view = argConvertView;
		// Once the list has rows, the activity's "populating" label is hidden.
		if (getCount() > 0)
			context.findViewById(R.id.lbl_populating_tweets).setVisibility(
					View.GONE);

		// Recycled rows are reused as they are, so every branch below has to set visibility
		// explicitly.
		if (view == null) {
			view = inflater.inflate(R.layout.tweets_row, parent, false);
		}
		if (latestTweetsCursor.getCount() > 0) {
			latestTweetsCursor.moveToPosition(argPosition);
			// Looks up the account row with this tweet's userid and service 7, which supplies the
			// alias, the _id and the presencecode. The first match is used.
			Cursor twitterAccountCursor = context.getContentResolver().query(
					DataProvider.Accounts.CONTENT_URI,
					null,
					"userid = '"
							+ latestTweetsCursor.getString(latestTweetsCursor
									.getColumnIndex("userid"))
							+ "' and service = 7", null, null);
			twitterAccountCursor.moveToFirst();


			RelativeLayout moreTweetsLayout = (RelativeLayout) view
					.findViewById(R.id.more_layout);
			Button moreButton = (Button) view.findViewById(R.id.more_button);
			// A more button goes on the row just before a running-total position (all-accounts
			// mode only), or on the very last row. Counts [3,2] give totals [3], so rows 2 and 4
			// get a button.
			if (((finalMoreButtonPostionlist.contains(argPosition + 1)
					&& selectedSingleTwitterAccount.length() == 0) || (latestTweetsCursor
					.getCount() - 1 == argPosition))
					) {
				Log
						.d("TwitterLatestTweetsAdapter-getView()",
								"More button displayed because of finalMoreButtonPositionList =>"
										+ finalMoreButtonPostionlist);
				moreTweetsLayout.setVisibility(View.VISIBLE);
				moreButton.setOnClickListener(buttonClickListener);
				moreButton.setTag(twitterAccountCursor.getInt(twitterAccountCursor.getColumnIndexOrThrow("_id")));
		
				// presencecode 2, the state the busy-account query selects, disables both the
				// layout and the button.
				if (twitterAccountCursor
						.getInt(twitterAccountCursor
								.getColumnIndexOrThrow("presencecode")) == 2)
					moreTweetsLayout.setEnabled(false);
				else
					moreTweetsLayout.setEnabled(true);
				moreButton.setEnabled(moreTweetsLayout.isEnabled());
			} else if (headerAndMoreButtonPositionMap
					.containsValue(argPosition + 1)
					&& selectedSingleTwitterAccount.length() == 0
					&& headerAndMoreButtonPositionMap.size() > 1) {
				Log.d("TwitterLatestTweetsAdapter-getView()",
						"More button displayed because of headerPositionMap =>"
								+ headerAndMoreButtonPositionMap);
				String userID = latestTweetsCursor
						.getString(latestTweetsCursor
								.getColumnIndex("userid"));
				if (!tweetAccountlist.contains(userID)) {
					moreTweetsLayout.setVisibility(View.VISIBLE);
					moreButton.setOnClickListener(buttonClickListener);
					moreButton.setTag(twitterAccountCursor.getInt(twitterAccountCursor.getColumnIndexOrThrow("_id")));
					if (twitterAccountCursor
							.getInt(twitterAccountCursor
									.getColumnIndexOrThrow("presencecode")) == 2)
						moreTweetsLayout.setEnabled(false);
					else
						moreTweetsLayout.setEnabled(true);
					moreButton.setEnabled(moreTweetsLayout.isEnabled());
				}
			} else {
				// Rows that qualify for neither branch hide the more area.
				moreTweetsLayout.setVisibility(View.GONE);
			}

			RelativeLayout headerlayout = (RelativeLayout) view
					.findViewById(R.id.header_backgroundimage);
			TextView headerText = (TextView) view.findViewById(R.id.header_text);
			// A header opens each block found from the running totals, plus row 0, but only when
			// more than one account has been counted. Counts [3,2] put headers on rows 0 and 3.
			if (((finalMoreButtonPostionlist.contains(argPosition) && selectedSingleTwitterAccount.length() == 0) || argPosition == 0)
					&& tweetCountlist.size() > 1 ) {
				Log.d("TwitterLatestTweetsAdapter-getView()",
						"header displayed because of finalMoreButtonPostionlist");
				headerlayout.setVisibility(View.VISIBLE);
				latestTweetsCursor
						.getString(latestTweetsCursor
								.getColumnIndex("userid"));
				String buddyAlias = twitterAccountCursor.getString(twitterAccountCursor
						.getColumnIndexOrThrow("alias"));
				headerText.setText(buddyAlias);

			} else if (headerAndMoreButtonPositionMap
					.containsValue(argPosition)
					&& headerAndMoreButtonPositionMap.size() > 0) {
				Log
						.d(
								"TwitterLatestTweetsAdapter-getView()",
								"header displayed because of headerAndMoreButtonPositionMap");

				String userID = latestTweetsCursor
						.getString(latestTweetsCursor
								.getColumnIndex("userid"));
				if (!tweetAccountlist.contains(userID)) {
					String buddyAlias = twitterAccountCursor.getString(twitterAccountCursor
							.getColumnIndexOrThrow("alias"));

					headerlayout.setVisibility(View.VISIBLE);
					headerText.setText(buddyAlias);
				} else {
					headerlayout.setVisibility(View.GONE);
				}

			} else {
				headerlayout.setVisibility(View.GONE);
			}

			String buddyname = latestTweetsCursor
					.getString(latestTweetsCursor
							.getColumnIndex("buddyname"));
			TextView senderName = (TextView) view.findViewById(R.id.sender_name);
			senderName.setText(buddyname);

			String senderScreenName = latestTweetsCursor
					.getString(latestTweetsCursor
							.getColumnIndex("buddyscreenname"));
			String text = latestTweetsCursor
					.getString(latestTweetsCursor
							.getColumnIndex("tweettext"));
			// The tag carries the userid, the account row id and the tweet _id as messageRowid, so
			// context-menu handlers can look the tweet up again.
			RosterValue tweetRosterValue = new RosterValue();
			tweetRosterValue.contactjid = senderScreenName;
			tweetRosterValue.contactalias = buddyname;
			tweetRosterValue.userid = latestTweetsCursor
					.getString(latestTweetsCursor
							.getColumnIndex("userid"));
			tweetRosterValue.accountrowid = twitterAccountCursor.getInt(twitterAccountCursor.getColumnIndexOrThrow("_id"));
			tweetRosterValue.statusmsg = text;
			tweetRosterValue.messageRowid = latestTweetsCursor
					.getInt(latestTweetsCursor
							.getColumnIndex("_id"));

			// Set the RosterValue as the row tag.
			view.setTag(tweetRosterValue);
			// Closed only after the alias, _id and presencecode reads above; any new read from it
			// must go before this line.
			twitterAccountCursor.deactivate();
			twitterAccountCursor.close();
			
			
			
			ImageView senderImage = (ImageView) view
					.findViewById(R.id.sender_Image);
			String url = latestTweetsCursor.getString(latestTweetsCursor
					.getColumnIndex("imagesrc"));
			Drawable img = null;
	
			// The sender image is fetched from the row's imagesrc value each time the row is
			// bound.
			img = GetTweeterImage.ImageOperations(url);

			senderImage.setImageDrawable(img);

			TextView tweetBody = (TextView) view.findViewById(R.id.tweet_text);

			tweetBody.setText(text);

			String tweet_date = latestTweetsCursor
					.getString(latestTweetsCursor
							.getColumnIndex("date"));
			TextView tweetdate = (TextView) view.findViewById(R.id.tweet_date);
			tweetdate.setText(tweet_date);

			int isfavorite = latestTweetsCursor.getInt(latestTweetsCursor
					.getColumnIndex("isfavorite"));
			TextView favoriteIndicator = (TextView) view
					.findViewById(R.id.favoriteIndicator);
			// Only the value 1 shows the favorite indicator; any other value hides it.
			if (isfavorite == 1)
				favoriteIndicator.setVisibility(View.VISIBLE);
			else
				favoriteIndicator.setVisibility(View.GONE);
		}

		return view;
	}

	@Override
	public void notifyDataSetChanged() {

		// A closed cursor cannot be requeried, so the saved selection is run again. The new cursor
		// object needs its own observer and notification URI.
		if (latestTweetsCursor.isClosed()) {
			latestTweetsCursor = context.managedQuery(
					DataProvider.Tweets.CONTENT_URI, null, latestTweetsSelection,
					latestTweetsSelectionArgs, "userid,date DESC");
			latestTweetsCursor.registerContentObserver(new LatestTweetsObserver(new Handler()));
			latestTweetsCursor.setNotificationUri(context.getContentResolver(), DataProvider.Tweets.CONTENT_URI);
		} else
			latestTweetsCursor.requery();

		// Rebuilt from scratch, so userids that no longer have tweets drop out.
		headerAndMoreButtonPositionMap.clear();
		for (int i = 0; i < latestTweetsCursor.getCount(); i++) {
			latestTweetsCursor.moveToPosition(i);
			String userID = latestTweetsCursor.getString(latestTweetsCursor
					.getColumnIndex("userid"));
			if (!headerAndMoreButtonPositionMap.containsKey(userID))
				headerAndMoreButtonPositionMap.put(userID, i);
		}

		//recompute the tweet count of each online account and the positions of the more buttons
		Cursor twitterAccountCursor = context.getContentResolver().query(
				DataProvider.Accounts.CONTENT_URI,
				null,
				"service = '7' and presencecode = '1'", null,
				"userid");

		// Rebuilt from the accounts online now, so one gone offline leaves no count behind.
		tweetAccountlist.clear();
		tweetCountlist.clear();
		for (int i = 0; i < twitterAccountCursor.getCount(); i++) {
			twitterAccountCursor.moveToPosition(i);
			String account = twitterAccountCursor.getString(
					twitterAccountCursor.getColumnIndex(
							"userid"));
			// Counts tweetercode 0 tweets per account regardless of the adapter's selection, so in
			// single-account mode the counts still cover every account with presencecode 1.
			Cursor singleTwitterAccountCursor = 
				context.getContentResolver().query(DataProvider.Tweets.CONTENT_URI, null,
					"userid = '" + account
					+ "' and tweetercode = 0",
					null, null);
					
				// Keeps one "default" slot so that index i always exists for the remove(i)/add(i)
				// pair below. The lists were cleared above, so slot i is that placeholder and the
				// accounts end up in userid order.
				if (!tweetAccountlist.contains("default")) {
				tweetAccountlist.add("default");
				tweetCountlist.add(0);
			}
				tweetAccountlist.remove(i);
				tweetCountlist.remove(i);
				tweetAccountlist.add(i, account);
				tweetCountlist.add(i, singleTwitterAccountCursor.getCount());
				singleTwitterAccountCursor.deactivate();
				singleTwitterAccountCursor.close();
			
		}

		// Cleared before the totals are recomputed, so stale positions from earlier data never
		// linger.
		finalMoreButtonPostionlist.clear();
		int totaltweetCount = 0;
		// The running totals skip the last entry. Counts [3,2] give [3], so rows 0 to 2 belong to
		// the first account and row 3 starts the second.
		for (int i = 0; i < tweetCountlist.size() - 1; i++) {
			totaltweetCount += tweetCountlist.get(i);
			finalMoreButtonPostionlist.add(totaltweetCount);
		}
		// The account cursor is closed only after the loop has read every row.
		twitterAccountCursor.deactivate();
		twitterAccountCursor.close();

		// Called last so the list redraws through getView only after all position tables match the
		// new cursor.
		super.notifyDataSetChanged();
	}

	// a container class for handling and delegating content observer callbacks
	class LatestTweetsObserver extends ContentObserver {
		public LatestTweetsObserver(Handler argHandler) {
			super(argHandler);
		}

		@Override
		public void onChange(boolean argSelfChange) {
			TwitterLatestTweetsAdapter.this.notifyDataSetChanged();
		}
	}
	/**
	 * Its own private notifyDataSetChanged shadows the adapter's method. It refreshes only the
	 * busy-account cursor and the refresh button, never the list rows.
	 */
	class AccountObserver extends ContentObserver {
		public AccountObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean argSelfChange) {
			notifyDataSetChanged();
		}

		private void notifyDataSetChanged() {
			// A closed cursor is replaced by a fresh query; an open one is requeried in place.
			if(busyTwitterAccountsCursor.isClosed())
				busyTwitterAccountsCursor = context.getContentResolver().query(
						DataProvider.Accounts.CONTENT_URI, null,
						"service = 7 AND presencecode = 2", null, null);
			else
				busyTwitterAccountsCursor.requery();
			Log.d("AccountObserver-notifyDataSetChanged()", "accountsCursor : " + busyTwitterAccountsCursor.getCount());
			// One or more busy accounts disable the refresh button; none re-enables it.
			if (busyTwitterAccountsCursor.getCount() > 0)
				enableButtons = false;
			else
				enableButtons = true;

			ImageView refreshLatestTweets = (ImageView) context.findViewById(R.id.btn_refresh_latest_tweet);
			if (!enableButtons) {
				Log.d("AccountObserver-notifyDataSetChanged()", "DISABLING REFRESH BUTTON");
				refreshLatestTweets.setEnabled(false);
			} else {
				Log.d("AccountObserver-notifyDataSetChanged()", "ENABLING REFRESH BUTTON");
				refreshLatestTweets.setEnabled(true);
			}
			}
		

	}
}
