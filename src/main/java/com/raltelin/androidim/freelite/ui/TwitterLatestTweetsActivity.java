/*
 * Shows the latest tweets of the online Twitter accounts and lets the user move from there to
 * per-account Twitter views, act on single tweets, refresh, or return to the accounts list.
 * Options-menu items open an account's own tweets, following, followers, mentions, direct messages
 * or favorites. When more than one account is in MunduIMContentProvider.twitterUserMap, they show
 * an account chooser dialog instead. Context-menu items act on the long-pressed row through the
 * RosterValue kept in its view tag. The refresh button asks the IM service for fresh tweets and
 * rewrites account rows. The service is started in onCreate and onRestart and unbound in onStop,
 * so every service call here runs between those points.
 */
package com.raltelin.androidim.freelite.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.raltelin.androidim.freelite.R;
import com.raltelin.androidim.freelite.controller.IMServiceConnection;
import com.raltelin.androidim.freelite.controller.MunduIMNotificationManager;
import com.raltelin.androidim.freelite.controller.NetworkBroadcastReceiver;
import com.raltelin.androidim.freelite.controller.NotificationManagerInitException;
import com.raltelin.androidim.freelite.db.DataProvider;
import com.raltelin.androidim.freelite.db.MunduIMContentProvider;
import com.raltelin.androidim.freelite.util.Config;
import com.raltelin.androidim.freelite.util.Log;
import com.raltelin.androidim.freelite.util.LogWriter;
import com.raltelin.androidim.freelite.value.AccountValue;
import com.raltelin.androidim.freelite.value.RosterValue;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.Iterator;

/**
 * Implements OnTouchListener only so the refresh button can swap its pressed and unpressed images,
 * while its separate click listener does the actual refresh.
 */
public class TwitterLatestTweetsActivity extends Activity  implements View.OnTouchListener{

	private ListView tweetsListView;
	/**
	 * Filled in onCreate and used only by the copy context item, which puts the tweet's text on
	 * the clipboard.
	 */
	private ClipboardManager clipboardManager;
	private Menu menu;
	
	/**
	 * Holds which options item was picked last: 1 my tweets, 2 following, 3 followers, 4 mentions,
	 * 5 direct messages, 6 favorites. It is set before the account chooser dialog is shown, so the
	 * value names the option that dialog belongs to.
	 */
	public byte menuOptionSelected =0;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The IM service is started before anything else, because the menu, refresh and context
		// actions all call IMServiceConnection.getIMService().
		IMServiceConnection.startService(this);
		
		super.onCreate(savedInstanceState);
		
		// A window feature must be requested before setContentView, or the framework throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.tweets_layout);
		clipboardManager = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);

		tweetsListView = (ListView) findViewById(R.id.tweetslist);
		LinearLayout populatingLayout = (LinearLayout) findViewById(R.id.lbl_populating_tweets);

		
		// Registering the list makes a long press on a row call onCreateContextMenu and later
		// onContextItemSelected for that row.
		registerForContextMenu(tweetsListView);
	
		ImageView closeBtn = (ImageView) findViewById(R.id.btn_close_tweet);
		closeBtn.setOnClickListener( new CloseButtonListener());
		
		ImageView refreshBtn = (ImageView) findViewById(R.id.btn_refresh_latest_tweet);
		// The same button gets a touch listener for its image swap and a click listener for the
		// refresh itself; onTouch has to leave the event unconsumed for the click to still happen.
		refreshBtn.setOnTouchListener(this);
		refreshBtn.setOnClickListener( new RefreshButtonListner());
		
		// The selection is a literal string, so only account rows matching both column values are
		// returned.
		Cursor twitterOnlineAccCursor = getContentResolver().query(
				DataProvider.Accounts.CONTENT_URI, null,
				"service='7' and presencecode=1", null, null);
		
		// With an empty cursor, getCount is 0 and the loop never reads the unpositioned row.
		// Otherwise each pass reads the current row and then advances.
		twitterOnlineAccCursor.moveToFirst();

		// Clear pending tweet notifications of every online twitter account
		for (int i =0; i< twitterOnlineAccCursor.getCount();i++)
		{
			String rowId = twitterOnlineAccCursor.getString(twitterOnlineAccCursor.getColumnIndex("_id"));
			try {
				// The notification key is the account row id with "TWEET" appended; for example,
				// row id 3 clears "3TWEET". A failure is only logged, so the remaining accounts
				// are still cleared.
				MunduIMNotificationManager.clearResetPendingNotifications(rowId + "TWEET");
			
				
			} catch (NotificationManagerInitException e) {
				LogWriter.info(e.toString());
				e.printStackTrace();
			}
			
			
			twitterOnlineAccCursor.moveToNext();
		}
		
		// The cursor is deactivated and closed once the loop ends, so no cursor stays open after
		// onCreate.
		twitterOnlineAccCursor.deactivate();
		twitterOnlineAccCursor.close();
		// The "populating" label is hidden only if the list already has rows at this point;
		// otherwise it stays visible.
		int count = tweetsListView.getCount();
		if (count > 0) {populatingLayout.setVisibility(View.GONE);}
		
		
		// Add ad bar only if the app is not purchased. otherwise no need to display the ad
		if (!Config.isPurchased)
		{
			// The banner is built from the publisher id string resource. It is added into the ad
			// bar layout, which is made visible only on this path.
			AdView adView = new AdView(this, AdSize.BANNER, getString(R.string.admob_publisher_current_in_use));
			LinearLayout layout = (LinearLayout)findViewById(R.id.adbar_latest_tweets);
			layout.setVisibility(View.VISIBLE);
			layout.addView(adView);
			adView.loadAd(new AdRequest());
		}
		
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.menu = menu;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.tweets_menu, menu);
		return true;
	}

	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		
		// Every item except My tweets needs the network. Without it a toast is shown, and
		// returning true marks the selection handled without opening anything.
		if ((!NetworkBroadcastReceiver.isNetworkAvailable) && item.getItemId() != R.id.My_tweets) {
			Toast.makeText(this,getString(R.string.network_unavailable), Toast.LENGTH_LONG).show();	
			return true;
		}		
		
	
		// The account used by every single-account branch is the first key this iterator yields.
		// The map must hold at least one entry, since next() on an empty iterator throws
		// NoSuchElementException.
		Iterator<Integer> iterator = MunduIMContentProvider.twitterUserMap.keySet().iterator();
		Integer accountrowid = iterator.next();
		String userid = MunduIMContentProvider.twitterUserMap.get(accountrowid);
		
		 // The row id is concatenated straight into the selection, so exactly one account row is
		 // expected; its alias goes into the AccountValue passed to the opened screens.
		 Cursor c = getContentResolver().query(DataProvider.Accounts.CONTENT_URI,new String[]{
				"alias"}, "_id = " + accountrowid, null, null);
		 c.moveToFirst();
		 
		 AccountValue accountValue = new AccountValue();
		 accountValue.userName = userid;
		 accountValue.rowId = accountrowid;
		 
		 accountValue.alias = c.getString(c.getColumnIndexOrThrow("alias"));
		 
		 c.deactivate();
		 c.close();
		 
		// Each case first records its option number. With more than one Twitter account it only
		// shows the chooser dialog. With exactly one, it asks the service for a count and opens
		// the matching screen.
		switch (item.getItemId()) {

		case R.id.My_tweets:
			menuOptionSelected = 1;
			if (MunduIMContentProvider.twitterUserMap.size()> 1)
			{
				showDialog(R.string.DIALOG_CHOOSE_TWITTER_ACCOUNT);
			}
			else
			{
				RosterValue t = new RosterValue();
				t.accountrowid = accountrowid;
				t.userid = userid;
				
				
					// The wait toast goes up before the service call, so it is on screen while
					// getMytweets runs.
					Toast.makeText(this,
						R.string.wait_message, Toast.LENGTH_LONG)
						.show();
				
				// Unlike the other cases, My tweets opens its screen whatever the returned count,
				// and passes the count on as myTweetsCount.
				int myTweetTotalCount = IMServiceConnection.getIMService().getMytweets(t.accountrowid,
						t.userid);
				
				Intent intent = new Intent(this,TwitterMyTweetsActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);				

				intent.putExtra("accountValue", accountValue);
				
				intent.putExtra("tweetRosterValue", t);
				intent.putExtra("myTweetsCount", myTweetTotalCount);
				startActivity(intent);
				
			}
			
			break;
		case R.id.Following:
			menuOptionSelected = 2;
			
			if (MunduIMContentProvider.twitterUserMap.size()> 1)
			{
				showDialog(R.string.DIALOG_CHOOSE_TWITTER_ACCOUNT);
			}
			else
			{
				
				int followingCount = IMServiceConnection.getIMService().getFollowing(accountrowid,
						userid);
				
				// The following screen opens only for a positive count; 0 or a negative value
				// shows the no-following toast instead.
				if (followingCount > 0) 
				{

					Toast.makeText(this,
							R.string.wait_message, Toast.LENGTH_LONG)
							.show();
					
					Intent intent = new Intent(this,TwitterFollowersFollowingActivity.class);
					intent.putExtra("optionSelected", 2);
					intent.putExtra("accountValue", accountValue);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
				else {
					Toast.makeText(this, R.string.no_following,
							Toast.LENGTH_LONG).show();
				}
			}
			break;
		case R.id.Followers:
			menuOptionSelected = 3;
			if (MunduIMContentProvider.twitterUserMap.size()> 1)
			{
				showDialog(R.string.DIALOG_CHOOSE_TWITTER_ACCOUNT);
			}
			else
			{
				
				int followersCount = IMServiceConnection.getIMService().getFollowers(accountrowid,
						userid);
			
				// Same rule as following: the followers screen opens only for a count above zero.
				if (followersCount > 0) 
				{

					Toast.makeText(this,
							R.string.wait_message, Toast.LENGTH_LONG)
							.show();
					
					Intent intent = new Intent(this,TwitterFollowersFollowingActivity.class);
					intent.putExtra("accountValue", accountValue);
					intent.putExtra("optionSelected", 3);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
				else {
					Toast.makeText(this, R.string.no_followers,
							Toast.LENGTH_LONG).show();
				}
			}
			
			break;
		case R.id.mentions:
			
			menuOptionSelected = 4;
			if (MunduIMContentProvider.twitterUserMap.size()> 1)
			{
				showDialog(R.string.DIALOG_CHOOSE_TWITTER_ACCOUNT);
			}
			else
			{
				
				
				int mentionCount = IMServiceConnection.getIMService().getMentions(accountrowid,
						userid);

				// Mentions shows no wait toast and opens only when the service reports at least
				// one mention.
				if (mentionCount > 0) 
				{

					Intent intent = new Intent(this,TwitterMentionsActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				
					
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("accountValue", accountValue);

					intent.putExtra("optionSelected", 4);
					startActivity(intent);
				}
				else {
					Toast.makeText(this, R.string.no_mentions,	Toast.LENGTH_LONG).show();
				}
			}
			break;
		case R.id.direct_messages:
			menuOptionSelected = 5;
			
			if (MunduIMContentProvider.twitterUserMap.size()> 1)
			{
				showDialog(R.string.DIALOG_CHOOSE_TWITTER_ACCOUNT);
			}
			else
			{
				// Received direct messages are tried first and open the screen with optionSelected
				// 7. Only if that count is not positive are sent messages fetched. For example, 0
				// received and 3 sent opens the screen with optionSelected 8.
				int directMessageCount = IMServiceConnection.getIMService().getDirectMessage(accountrowid,
						userid);
				if (directMessageCount > 0)
				{
					Intent intent = new Intent(this,TwitterDirectMessagesActivity.class);
		
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("accountValue", accountValue);

					intent.putExtra("optionSelected", 7);
					startActivity(intent);
				}
				else
				{
					int sentDirectMessagesCount = IMServiceConnection.getIMService().getSentDirectMessage(accountrowid,
							userid);
					
					if (sentDirectMessagesCount > 0)
					{
						// This intent gets no NEW_TASK or CLEAR_TOP flags, unlike every other
						// launch here.
						Intent intent = new Intent(this,TwitterDirectMessagesActivity.class);
						intent.putExtra("accountValue", accountValue);

						intent.putExtra("optionSelected", 8);
						startActivity(intent);
					}
					else
					{
						Toast.makeText(this,	R.string.no_direct_msg, Toast.LENGTH_LONG).show();	
					}
					
				}
			}
			break;
		case R.id.favorites:
			menuOptionSelected = 6;
			
			if (MunduIMContentProvider.twitterUserMap.size()> 1)
			{
				showDialog(R.string.DIALOG_CHOOSE_TWITTER_ACCOUNT);
			}
			else
			{
				Toast.makeText(this,R.string.wait_message, Toast.LENGTH_LONG)
					.show();
				// The wait toast is shown before the service call. The favorites screen opens only
				// for a positive count, with optionSelected 6.
				int favoriteCount = IMServiceConnection.getIMService().getFavoriteTweets(accountrowid,
						userid);
				
				if (favoriteCount > 0)
				{
					Intent intent = new Intent(this,TwitterFavoritesTweetsActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

					intent.putExtra("accountValue", accountValue);
					intent.putExtra("optionSelected", 6);
					startActivity(intent);
					
				}
				else
				{
					Toast.makeText(this,R.string.no_favorite_tweets,	Toast.LENGTH_LONG).show();	
				}
				
			}			
			break;
		
			
		default:
			break;
		}

		// Even after a case has handled the item, the result comes from the superclass rather than
		// a fixed true.
		return super.onOptionsItemSelected(item);

	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The long-pressed row's view tag must hold a RosterValue; its account row id and message
		// row id drive every action below.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		View v = info.targetView;
		
		RosterValue tweetRosterValue = (RosterValue)v.getTag();
		Log.d("TweetsActivity-onContextItemSelected()", "tweetRosterValue : " + tweetRosterValue );
		{
			// The account row is looked up by the tweet's account id. Its alias, _id and userid
			// fill the AccountValue that reply and retweet pass on.
			Cursor accountCursor = getContentResolver().query(
					DataProvider.Accounts.CONTENT_URI, null,
					"_id = " + tweetRosterValue.accountrowid,
					null, null);

			accountCursor.moveToFirst();

			AccountValue accountValue = new AccountValue();
			accountValue.alias = accountCursor.getString(accountCursor
					.getColumnIndexOrThrow("alias"));
			accountValue.rowId = accountCursor.getInt(accountCursor
					.getColumnIndexOrThrow("_id"));
			accountValue.userName = accountCursor.getString(accountCursor
					.getColumnIndexOrThrow("userid"));
			
			accountCursor.deactivate();
			accountCursor.close();
			
			// The intent is prepared before the switch, but only the reply and retweet cases start
			// it; they differ only in myTweetMode, 1 for reply and 2 for retweet.
			Intent intent = new Intent(this, TwitterMyTweetsActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("tweetRosterValue", tweetRosterValue);
			intent.putExtra("accountValue", accountValue);

			int myTweetsCount;
			
			switch (item.getItemId()) {

			case R.id.copy:
				
				// Copy reads the tweet_text view of the pressed row and puts its text on the
				// clipboard as a plain string.
				TextView textViewCopy = (TextView) ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).targetView.findViewById(R.id.tweet_text);
				clipboardManager.setText(textViewCopy.getText().toString()); 

				break;
			case R.id.reply:
				
				// The count is fetched from the service just before launch and passed on as
				// myTweetsCount, the same way the My tweets option does.
				myTweetsCount = IMServiceConnection.getIMService().getMytweets(accountValue.rowId,
						accountValue.userName);
				
				intent.putExtra("myTweetMode", 1);
				intent.putExtra("myTweetsCount", myTweetsCount);
				startActivity(intent);
				break;
			case R.id.retweet:
				
				myTweetsCount = IMServiceConnection.getIMService().getMytweets(accountValue.rowId,
						accountValue.userName);
				intent.putExtra("myTweetMode", 2);
				intent.putExtra("myTweetsCount", myTweetsCount);

				startActivity(intent);
				break;

			case R.id.delete:

				// Delete and both favorite actions need the network; without it a toast is shown
				// and true is returned without touching the tweet.
				if (!NetworkBroadcastReceiver.isNetworkAvailable) {
					Toast
							.makeText(this,
									getString(R.string.network_unavailable),
									Toast.LENGTH_LONG).show();
					return true;
				}

				// The local tweet row is found by messageRowid only to read its twitterid, which
				// is the id the service call needs.
				Cursor tweetToBeDeleted = 
					getContentResolver().query(
							DataProvider.Tweets.CONTENT_URI, null,
							"_id = " + tweetRosterValue.messageRowid,
							null, null);
				
				tweetToBeDeleted.moveToFirst();
								
				Long twitterIdForDeleteTweet = tweetToBeDeleted.getLong(
						tweetToBeDeleted.getColumnIndexOrThrow("twitterid"));
			
				
				Log.d("TwitterLatestTweetsActivity-onContextItemSelected()", "Deleting tweet -twitter id = "
						+ twitterIdForDeleteTweet + " and account id ="
						+ tweetRosterValue.accountrowid);

				// Delete uses the tweet's accountrowid, while the favorite cases use
				// accountValue.rowId. Both are the same number, because the account row was
				// queried by that id.
				IMServiceConnection.getIMService().deleteMyTweet(
						tweetRosterValue.accountrowid, twitterIdForDeleteTweet);

				tweetToBeDeleted.deactivate();
				tweetToBeDeleted.close();

				break;
			case R.id.mark_as_favorite:

				if (!NetworkBroadcastReceiver.isNetworkAvailable) {
					Toast
							.makeText(this,
									getString(R.string.network_unavailable),
									Toast.LENGTH_LONG).show();
					return true;
				}

				Cursor tweetToBeMarkedFavorite = 
					getContentResolver().query(
							DataProvider.Tweets.CONTENT_URI, null,
							"_id = " + tweetRosterValue.messageRowid,
							null, null);
				
				tweetToBeMarkedFavorite.moveToFirst();
								
				Long twitterIdForMarkFavorite = tweetToBeMarkedFavorite.getLong(
						tweetToBeMarkedFavorite.getColumnIndexOrThrow("twitterid"));

				Log.d("TweetsActivity-onContextItemSelected()", "Marking tweet as favorite -twitter id = "
						+ twitterIdForMarkFavorite);

				// The service marks the tweet as a favorite using the twitterid read from the
				// local row; this handler writes nothing to the local row itself.
				IMServiceConnection.getIMService().markTweetFavorite(
						accountValue.rowId, twitterIdForMarkFavorite);
				
				tweetToBeMarkedFavorite.deactivate();
				tweetToBeMarkedFavorite.close();

				break;

			case R.id.remove_from_favorite:

				if (!NetworkBroadcastReceiver.isNetworkAvailable) {
					Toast
							.makeText(this,
									getString(R.string.network_unavailable),
									Toast.LENGTH_LONG).show();
					return true;
				}

				Cursor tweetToBeMarkedUnfavorite = 
					getContentResolver().query(
							DataProvider.Tweets.CONTENT_URI, null,
							"_id = " + tweetRosterValue.messageRowid,
							null, null);
				
				tweetToBeMarkedUnfavorite.moveToFirst();
								
				Long twitterIdForMarkUnfavorite = tweetToBeMarkedUnfavorite.getLong(
						tweetToBeMarkedUnfavorite.getColumnIndexOrThrow("twitterid"));

				Log.d("TweetsActivity-onContextItemSelected()", "Removing tweet from favorites -twitter id = "
						+ twitterIdForMarkUnfavorite);

				// The reverse of marking a favorite: the same twitterid lookup, then the unmark
				// call to the service.
				IMServiceConnection.getIMService().unmarkTweetFavorite(
						accountValue.rowId, twitterIdForMarkUnfavorite);
				
				tweetToBeMarkedUnfavorite.deactivate();
				tweetToBeMarkedUnfavorite.close();

				break;
			}
		}
		// True is returned for every item, including ids this switch does not match.
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		MenuInflater mi = getMenuInflater();
		// The full menu is inflated first, then items that do not fit this tweet are removed.
		mi.inflate(R.menu.latest_tweets_context_menu, menu);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		v = info.targetView;
		RosterValue tweetRosterValue = (RosterValue)v.getTag();
		Log.d("TweetsActivity-onCreateContextMenu()", "tweetRosterValue : " + tweetRosterValue );

		{
				Cursor tweetCursorForContextMenuItem = getContentResolver().query(
						DataProvider.Tweets.CONTENT_URI, null,
						"_id = " + tweetRosterValue.messageRowid,
						null, null);

				tweetCursorForContextMenuItem.moveToFirst();
				
				int isfavorite = tweetCursorForContextMenuItem
						.getInt(tweetCursorForContextMenuItem.getColumnIndex("isfavorite"));
				
				// An isfavorite value of exactly 1 drops "mark as favorite"; any other value drops
				// "remove from favorite". So exactly one of the two items is always left.
				if (isfavorite == 1)
				{
					menu.removeItem(R.id.mark_as_favorite);
					
				}
				else
				{
					menu.removeItem(R.id.remove_from_favorite);
				}
			
				String tweetSender = 
					tweetCursorForContextMenuItem
						.getString(tweetCursorForContextMenuItem
								.getColumnIndex("buddyscreenname"));

				// Only the sender's own tweets can be deleted
				if (!tweetSender.equals(tweetRosterValue.userid))
				{
					menu.removeItem(R.id.delete);
				}
				
				// The cursor is closed before returning, after the menu has been trimmed.
				tweetCursorForContextMenuItem.deactivate();
				tweetCursorForContextMenuItem.close();
				
		}
		return ;

	}
	
	@Override
	  protected Dialog onCreateDialog(int id)
	  {
	    Dialog dialog = null;
		LayoutInflater factory = LayoutInflater.from(this);
		
	    switch (id)
	    {
	      // A string resource id serves as the dialog id, and the showDialog calls in
	      // onOptionsItemSelected use the same value. Any other id makes this method return null.
	      case R.string.DIALOG_CHOOSE_TWITTER_ACCOUNT:
	    	 // The dialog body comes from the chooser layout; no buttons are set here, so choices
	    	 // are handled by whatever that layout's views are wired to.
	    	 final View textEntryView = factory.inflate(R.layout.choose_twitter_account_dialog, null);
		     dialog = new AlertDialog.Builder(TwitterLatestTweetsActivity.this)
		    
	            .setTitle(R.string.DIALOG_CHOOSE_TWITTER_ACCOUNT)
	            .setIcon(R.drawable.disable_bg)
	            .setInverseBackgroundForced(true)
	            .setView(textEntryView)
	            .setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						// Removing the dialog on cancel drops the activity's cached copy, so the
						// next showDialog builds a fresh one through onCreateDialog.
						removeDialog(R.string.DIALOG_CHOOSE_TWITTER_ACCOUNT);
					}
				})
			
	            
	             .create();
	          break;
	    }
	    return dialog;
	  }



	@Override
	protected void onStop() {

		super.onStop();
		
		// Unbinding here pairs with startService in onRestart, which rebinds when the screen comes
		// back.
		IMServiceConnection.unBindService(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
		IMServiceConnection.startService(this);
		
		// The adapter must be a TwitterLatestTweetsAdapter or this cast throws.
		// notifyDataSetChanged makes the list redraw its rows after the screen was stopped.
		TwitterLatestTweetsAdapter tweetsAdapter = (TwitterLatestTweetsAdapter) tweetsListView.getAdapter();
		tweetsAdapter.notifyDataSetChanged();
	
	}

	private void showAccountsList()
    {
   	 	Intent intent = new Intent(this,AccountsListActivity.class);
   	 	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
   	 	// The "from" extra tells the accounts list that it was opened from this screen.
   	 	intent.putExtra("from","TweetActivity");
		startActivity(intent);	
		
		// Finishing after the launch leaves this screen off the back stack, so Back from the
		// accounts list does not return here.
		TwitterLatestTweetsActivity.this.finish();
    }
	
	class CloseButtonListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			showAccountsList();
		}
		
	}
	
	class RefreshButtonListner implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (!NetworkBroadcastReceiver.isNetworkAvailable) 
			{
				    	 
    	    	 Toast.makeText(TwitterLatestTweetsActivity.this,getString(R.string.network_unavailable), Toast.LENGTH_LONG).show(); 

			}
			else
			{
		    	 Toast.makeText(TwitterLatestTweetsActivity.this,R.string.refresh_wait_message, Toast.LENGTH_LONG).show();
		    	 // The launching intent's selectedAccount extra decides the branch: when present,
		    	 // only that user's account is refreshed; when absent, every account in
		    	 // twitterUserMap is.
		    	 String singleAccount = getIntent().getStringExtra("selectedAccount");
		    	
		    	 Iterator<Integer> iterator = MunduIMContentProvider.twitterUserMap.keySet().iterator();
 
		    	 if (singleAccount != null)
		    	 {
		    		 Log.d("TweetsActivity-RefreshButtonListner-onClick()", "Refreshing for single twitter account :"+singleAccount);

		    		 Integer key = null;
		    		 // A linear search over the map values stops at the first value equal to
		    		 // selectedAccount. If none matches, key is left at the last key visited.
		    		 while (iterator.hasNext())
		    		 {
		    			 key = iterator.next();
		    			 if (MunduIMContentProvider.twitterUserMap.get(key).equals(singleAccount))
		    			 {		    				 
		    				 break;
		    			 }
		    		 }
		    		 
		    		 // The service fetch comes first. Then the account row gets presencecode 2 and
		    		 // a change notification on its own URI, so observers of that row reload.
		    		 IMServiceConnection.getIMService().getLatestTweetsPeriodically(key);
		    		 ContentValues values = new ContentValues();
		    		 values.put("presencecode", (byte) 2);
		    	    
		    	    
		    	     Uri contentUri = 
		    	 		ContentUris.withAppendedId(DataProvider.Accounts.CONTENT_URI, key);
		    	    	
		    	     getContentResolver().update(contentUri,
		    	    	values, null, null);
		    	    
		    	     getContentResolver().notifyChange(
		    	    	contentUri, null);
		    	 
		    	 }
		    	 else
		    	 {  
		    		 Log.d("TweetsActivity-RefreshButtonListner-onClick()", "Refreshing for multiple twitter accounts ");

		    		 Integer key = null;
			    	 // The same three steps run for each key in the map, one account row at a
			    	 // time, in the iterator's order.
			    	 while (iterator.hasNext())
			    	 {  
			    		 key = iterator.next();
			    		
			    		 IMServiceConnection.getIMService().getLatestTweetsPeriodically(key);
			    		 ContentValues values = new ContentValues();
			    		 values.put("presencecode", (byte) 2);
			    	    
			    	    
			    	     Uri contentUri = 
			    	 		ContentUris.withAppendedId(DataProvider.Accounts.CONTENT_URI, key);
			    	    	
			    	     getContentResolver().update(contentUri,
			    	    	values, null, null);
			    	    
			    	     getContentResolver().notifyChange(
			    	    	contentUri, null);
		    	 	}
		    	 
		    	 }
			}


		}
		
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		
		// The log line holds the view, the action code and the view id of every touch, including
		// moves.
		Log.d("TwitterLatestTweetsActivity-onTouch()", v + " - " + event.getAction() + " - " + v.getId());
		
		switch (v.getId())
		{
		
		case R.id.btn_refresh_latest_tweet:
			// findViewById on a view with its own id returns that view, so v stays the same
			// refresh ImageView.
			v = v.findViewById(R.id.btn_refresh_latest_tweet);
			switch (event.getAction())
			{
			// Press shows the pressed image and lift restores the normal one. Other actions, such
			// as cancel, leave the image as it is.
			case MotionEvent.ACTION_DOWN:
				((ImageView)v).setImageResource(R.drawable.refresh_press);
				break;
				
			case MotionEvent.ACTION_UP:
				((ImageView)v).setImageResource(R.drawable.refresh_unpress);
				break;
				
				default:
			}
			
			// The returned value is whatever Activity.onTouchEvent gives. When it is false, the
			// button still handles the touch itself, which is how its click listener fires.
			return super.onTouchEvent(event);
			
			default:
				// Only the refresh button is given this listener in onCreate, so other ids are
				// just logged.
				Log.d("TwitterLatestTweetsActivity-onTouch()","should not reach here");
				break;
		}
		
		return super.onTouchEvent(event);
	}
}
