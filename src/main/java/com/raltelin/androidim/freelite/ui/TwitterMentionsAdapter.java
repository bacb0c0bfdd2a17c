/*
 * Lists the Twitter mentions stored for one account, inside the hosting TwitterMentionsActivity.
 * The constructor reads the account from the activity's intent extras and queries the Tweets
 * provider for that user's rows, newest first. A ContentObserver on that cursor calls
 * notifyDataSetChanged, which runs the query again if the cursor was closed and requeries it
 * otherwise. getView binds each row from the cursor, shows a "more" button only on the last row,
 * and tags every row with a RosterValue for later handlers.
 */
package com.raltelin.androidim.freelite.ui;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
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
import com.raltelin.androidim.freelite.value.AccountValue;
import com.raltelin.androidim.freelite.value.RosterValue;

public class TwitterMentionsAdapter extends BaseAdapter {
	private TwitterMentionsActivity context;
	private LayoutInflater inflater;
	private Cursor mentionsCursor;
	private TwitterMoreButttonClickListner moreButtonClickListener;
	/**
	 * Row id of the account from the intent extras; it becomes the more button's tag.
	 */
	private int accountRowId;
	/**
	 * The account's user name, used as the userid filter of every mentions query.
	 */
	private String userId;
	/**
	 * Registered on each new mentions cursor, both in the constructor and in notifyDataSetChanged.
	 */
	private LatestMentionsObserver accountObserver;
	
	public TwitterMentionsAdapter(TwitterMentionsActivity argContext,  int arglayout) {
		context = argContext;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Created on the constructing thread, so observer callbacks run on that thread's looper.
		Handler handler = new Handler();
		// The intent must carry an AccountValue under "accountValue"; without it, the field reads
		// below throw a NullPointerException.
		Bundle intentExtras = argContext.getIntent().getExtras();
		AccountValue accountValue = (AccountValue) intentExtras
				.get("accountValue");
		accountRowId = accountValue.rowId;
		userId =accountValue.userName;
		Log.d("TwitterMentionsAdapter-TwitterMentionsAdapter()", "USERID : " + userId);
		accountObserver = new LatestMentionsObserver(handler);			
		// tweetercode 4 marks mentions
		mentionsCursor = context.managedQuery(DataProvider.Tweets.CONTENT_URI,new String[] { "_id", "buddyname","buddyscreenname","imagesrc","tweettext", "date","userid"}, "userid=? AND tweetercode = 4", new String[] { String.valueOf(userId) },
				"date DESC");
		// The observer and the notification URI together make any notifyChange on the Tweets URI
		// refresh this list.
		mentionsCursor.registerContentObserver(accountObserver);
		mentionsCursor.setNotificationUri(context.getContentResolver(),
				DataProvider.Tweets.CONTENT_URI);
		// One listener instance serves the more button on every row; it is built with the same
		// value 4 that the query uses for mentions.
		moreButtonClickListener = new TwitterMoreButttonClickListner(context,4);
	}

	@Override
	public int getCount() {
		return mentionsCursor.getCount();
	}

	@Override
	public Object getItem(int position) {
		// Both accessors move the shared cursor, so they change its position for whatever reads it
		// next.
		mentionsCursor.moveToPosition(position);
		// Returns only the sender's display name, not a full record.
		return mentionsCursor.getString(mentionsCursor
				.getColumnIndex("buddyname"));
	}

	@Override
	public long getItemId(int position) {
		mentionsCursor.moveToPosition(position);
		return mentionsCursor.getInt(mentionsCursor
				.getColumnIndex("_id"));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Hides the activity's loading label once at least one mention exists; this runs on every
		// bind.
		if(getCount() > 0){
			View noTweets = context.findViewById(R.id.lbl_populating_mentions); 
			noTweets.setVisibility(View.GONE);
		}
		View row = convertView;
		// Views are reused when offered, so every field set below must be set again on every pass.
		if(row == null)
		{
			row = inflater.inflate(R.layout.tweets_row, parent, false);
		}	
		if (mentionsCursor.getCount() > 0) {
			mentionsCursor.moveToPosition(position);				
			String senderScreenName = mentionsCursor.getString(mentionsCursor.getColumnIndex("buddyscreenname"));			
			String senderName = mentionsCursor.getString(mentionsCursor.getColumnIndex("buddyname"));			
			TextView name = (TextView) row.findViewById(R.id.sender_name);		
			name.setText(senderName);		
			String imageUrl = mentionsCursor.getString(mentionsCursor.getColumnIndex("imagesrc"));
			Drawable image = GetTweeterImage.ImageOperations(imageUrl);	
			ImageView buddyImage = (ImageView)row.findViewById(R.id.sender_Image);		
			buddyImage.setImageDrawable(image);			
			String statusText = mentionsCursor.getString(mentionsCursor.getColumnIndex("tweettext"));		
			TextView status = (TextView) row.findViewById(R.id.tweet_text);		
			status.setText(statusText);			
			String tweet_date = mentionsCursor.getString(mentionsCursor.getColumnIndex("date"));		
			TextView date = (TextView) row.findViewById(R.id.tweet_date);		
			date.setText(tweet_date);			
			// service 7 is the Twitter account
			Cursor accountCursor = context.managedQuery(DataProvider.Accounts.CONTENT_URI,
					null,
					"userid = ? and service = 7",
					new String[] { String.valueOf(mentionsCursor
							.getString(mentionsCursor
									.getColumnIndexOrThrow("userid"))) },
					null);
			// The getInt calls below read this first row, so they assume that a Twitter account
			// row exists for the mention's userid.
			accountCursor.moveToFirst();
			
			RelativeLayout moreTweetsLayout = (RelativeLayout) row.findViewById(R.id.more_layout);
			// Only the last position gets the more button; with 10 mentions, that is position 9.
			if(mentionsCursor.getCount()-1 == position){
				moreTweetsLayout.setVisibility(View.VISIBLE);
				Button moreButton = (Button) row.findViewById(R.id.more_button);
				moreButton.setOnClickListener(moreButtonClickListener);
				moreButton.setTag(accountRowId);
				// presencecode 2 disables the button; TwitterMyTweetsActivity writes that value to
				// each Twitter account when it starts a refresh.
				if(accountCursor.getInt(accountCursor.getColumnIndexOrThrow("presencecode"))== 2){
					moreTweetsLayout.setEnabled(false);
					moreButton.setEnabled(false);
				}else{
					moreTweetsLayout.setEnabled(true);
					moreButton.setEnabled(true);
				}				
			}else{
				// Hidden explicitly because a recycled view may come from the last row with the
				// layout still visible.
				moreTweetsLayout.setVisibility(View.GONE);
			}				
			// The tag carries sender, account, text and tweet row id, so click or menu handlers
			// can act on the row without the cursor.
			RosterValue rosterValue=new RosterValue();
			rosterValue.contactjid=senderScreenName;
			rosterValue.contactalias=senderName;
			rosterValue.userid=mentionsCursor.getString(mentionsCursor.getColumnIndex("userid"));
			rosterValue.accountrowid=accountCursor.getInt(accountCursor.getColumnIndexOrThrow("_id"));	
			rosterValue.statusmsg=statusText;
			rosterValue.messageRowid=mentionsCursor.getInt(mentionsCursor.getColumnIndex("_id"));
			row.setTag(rosterValue);				
		}
		return row;
	}
	@Override
	public void notifyDataSetChanged()
	{
		// A closed cursor cannot be requeried, so the same query runs again and the observer and
		// notification URI are set up on the new cursor.
		if(mentionsCursor.isClosed()){
				mentionsCursor = context.managedQuery(DataProvider.Tweets.CONTENT_URI,new String[] { "_id", "buddyname","buddyscreenname","imagesrc","tweettext", "date","userid"}, "userid=? AND tweetercode = 4", new String[] { String.valueOf(userId) },
						"date DESC");
				mentionsCursor.registerContentObserver(accountObserver);
				mentionsCursor.setNotificationUri(context.getContentResolver(),
						DataProvider.Tweets.CONTENT_URI);
			}else{
				mentionsCursor.requery();
			}
		// Called last so the list redraws from the refreshed cursor.
		super.notifyDataSetChanged();
	}
	
	/**
	 * Forwards every content change to notifyDataSetChanged, which refreshes the cursor before the
	 * list redraws.
	 */
	class LatestMentionsObserver extends ContentObserver
	{
		public LatestMentionsObserver(Handler argHandler)
		{
			super(argHandler);
		}
		
		public void onChange(boolean argSelfChange)
		{
			notifyDataSetChanged();
		}
	}

}
