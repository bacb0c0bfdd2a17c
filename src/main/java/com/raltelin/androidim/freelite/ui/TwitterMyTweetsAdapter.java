/*
 * Lists the signed-in user's own tweets from the Tweets content provider, newest first. The
 * constructor reads the RosterValue passed in the hosting activity's intent and opens a managed
 * cursor filtered by that user id and tweetercode '1'. It registers an observer so that provider
 * changes call notifyDataSetChanged, which requeries or reopens the cursor before the list
 * redraws. getView reads the requested row from that shared cursor and looks up the owning account
 * (service 7) to decide whether the last row's more button is enabled. It then tags each row with
 * a RosterValue holding the account and tweet row ids.
 */
package com.raltelin.androidim.freelite.ui;

import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raltelin.androidim.freelite.R;
import com.raltelin.androidim.freelite.db.DataProvider;
import com.raltelin.androidim.freelite.util.TwitterMoreButttonClickListner;
import com.raltelin.androidim.freelite.value.RosterValue;

public class TwitterMyTweetsAdapter extends BaseAdapter
{
	private LayoutInflater			inflater;
	/**
	 * Every method shares this cursor and moves its position, so each read must come right after a
	 * moveToPosition for the wanted row.
	 */
	private Cursor					myTweetsCursor;
	private TwitterMyTweetsActivity	context;
	private TwitterMoreButttonClickListner moreButtonClickListener;
	/**
	 * Account row id from the intent; it becomes the more button's tag.
	 */
	private int rowId;
	/**
	 * Query argument used both here and when notifyDataSetChanged rebuilds a closed cursor.
	 */
	private String userId;
	
	public TwitterMyTweetsAdapter(TwitterMyTweetsActivity argContext, int arglayout)
	{
		context = argContext;
		Handler mHandler = new Handler();
		inflater = (LayoutInflater) context.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
		
		// The intent must carry a RosterValue under "tweetRosterValue"; without it, reading userid
		// throws a NullPointerException.
		Bundle params = argContext.getIntent().getExtras();
		userId = ((RosterValue) params.get("tweetRosterValue")).userid;
		rowId = ((RosterValue) params.get("tweetRosterValue")).accountrowid;
		// The activity manages this cursor and may close it, which is why notifyDataSetChanged
		// checks isClosed before requerying.
		myTweetsCursor = context.managedQuery(DataProvider.Tweets.CONTENT_URI, null,
		                                      "userid=? AND tweetercode='1'",
		                                      new String[] { String.valueOf(userId) }, "date DESC");
		MyTweetsObserver observer = new MyTweetsObserver(mHandler);
		myTweetsCursor.registerContentObserver(observer);
		// With the notification URI set to the whole Tweets URI, the observer fires on any tweet
		// change, not only this user's.
		myTweetsCursor.setNotificationUri(context.getContentResolver(), DataProvider.Tweets.CONTENT_URI);
		
		moreButtonClickListener = new TwitterMoreButttonClickListner(context,1);
	}
	
	@Override
	public int getCount()
	{
		int numOftweets = myTweetsCursor.getCount();
		return numOftweets;
	}
	
	@Override
	public Object getItem(int position)
	{
		// Returns the userid column, which is the same for every row because the query filters on
		// a single userid.
		myTweetsCursor.moveToPosition(position);
		return myTweetsCursor.getString(myTweetsCursor.getColumnIndex("userid"));
	}
	
	@Override
	public long getItemId(int position)
	{
		myTweetsCursor.moveToPosition(position);
		// The item id is the tweet's own _id, not the account's.
		return myTweetsCursor.getInt(myTweetsCursor.getColumnIndexOrThrow("_id"));
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Once any row exists, the loading label and empty-state text are hidden; nothing in this
		// adapter shows them again.
		if(getCount() > 0) {
			context.findViewById(R.id.lbl_populating_mytweets).setVisibility(View.GONE);
			((TextView)context.findViewById(R.id.no_tweets_text)).setVisibility(View.GONE);
		}
		// Recycled views keep their old contents, so each field set below overwrites the previous
		// row's value; a null date leaves the date view as it was.
		if (convertView == null)
			convertView = inflater.inflate(R.layout.my_tweets_row, parent, false);
		if(((myTweetsCursor.getCount() > 0))) {
			myTweetsCursor.moveToPosition(position);
			String statusText = myTweetsCursor.getString(myTweetsCursor.getColumnIndex("tweettext"));
			TextView status = (TextView) convertView.findViewById(R.id.my_tweet_text);
			status.setText(statusText);
			
			String tweetDate = myTweetsCursor.getString(myTweetsCursor.getColumnIndex("date"));
			if (tweetDate != null) {
				TextView date = (TextView) convertView.findViewById(R.id.tweet_date);
				date.setText(tweetDate);
			}
		}
		// Twitter account (service 7) owning this tweet
		Cursor currentCursor = context.getContentResolver().query(DataProvider.Accounts.CONTENT_URI, null,
		                                            "userid = ? and service = 7",
		                                            new String[] { String.valueOf(myTweetsCursor.getString(myTweetsCursor.getColumnIndex("userid"))) },
		                                            null);
		// Reads below take the first matching account row.
		currentCursor.moveToFirst();
		RelativeLayout moreBtnHolder = (RelativeLayout) convertView.findViewById(R.id.more_layout);
		// Only the last position shows the more button, e.g. position 19 of 20 tweets; other rows
		// hide it because a recycled view may have had it visible.
		if (myTweetsCursor.getCount() - 1 == position) {
			moreBtnHolder.setVisibility(View.VISIBLE);
			Button moreBtn = (Button) convertView.findViewById(R.id.more_button);
			moreBtn.setOnClickListener(moreButtonClickListener);
			moreBtn.setTag(Integer.valueOf(rowId));
			if (currentCursor.getInt(currentCursor.getColumnIndexOrThrow("presencecode")) == 2)
				moreBtnHolder.setEnabled(false);
			else
				moreBtnHolder.setEnabled(true);
			// Keeps the button's enabled state the same as its holder's.
			moreBtn.setEnabled(moreBtnHolder.isEnabled());
		} else
			moreBtnHolder.setVisibility(View.GONE);
		// Row tag carrying the account _id and this tweet's _id for whoever handles the row.
		RosterValue rosterValue = new RosterValue();
		rosterValue.accountrowid = currentCursor.getInt(currentCursor.getColumnIndexOrThrow("_id"));
		rosterValue.messageRowid = myTweetsCursor.getInt(myTweetsCursor.getColumnIndex("_id"));
		convertView.setTag(rosterValue);
		// The account cursor is opened per call and closed before returning.
		currentCursor.deactivate();
		currentCursor.close();
		return convertView;
	}
	
	
	@Override
	public void notifyDataSetChanged()
	{
		// A cursor closed by the activity is rebuilt with the same query, a fresh observer and the
		// notification URI; otherwise requery refreshes it in place before the superclass tells
		// the list to redraw.
		if (myTweetsCursor.isClosed()) {
			myTweetsCursor = context.managedQuery(DataProvider.Tweets.CONTENT_URI, null,
			                                      "userid=? AND tweetercode='1'",
			                                      new String[] { String.valueOf(userId) }, "date DESC");
			myTweetsCursor.registerContentObserver(new MyTweetsObserver(new Handler()));
			myTweetsCursor.setNotificationUri(context.getContentResolver(), DataProvider.Tweets.CONTENT_URI);
		} else
			myTweetsCursor.requery();
		super.notifyDataSetChanged();
	}
	
	/**
	 * Runs onChange on the thread of the Handler it was built with and forwards every change to
	 * notifyDataSetChanged.
	 */
	class MyTweetsObserver extends ContentObserver
	{
		public MyTweetsObserver(Handler argHandler)
		{
			super(argHandler);
		}
		
		@Override
		public void onChange(boolean argSelfChange)
		{
			notifyDataSetChanged();
		}
	}
}
