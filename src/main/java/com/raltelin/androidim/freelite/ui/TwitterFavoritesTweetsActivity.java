/*
 * Shows the account's favorite tweets with a close button and a context menu for copy, reply,
 * retweet, delete and unfavorite. The account comes from the launching intent. Each row's
 * RosterValue tag, set when the row was bound, supplies the local tweet _id used to read the tweet
 * back from the Tweets provider. Reply and retweet open TwitterMyTweetsActivity with a mode extra,
 * while delete and unfavorite call the IM service directly. The service is started in onCreate and
 * onRestart and unbound in onStop.
 */
package com.raltelin.androidim.freelite.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.raltelin.androidim.freelite.R;
import com.raltelin.androidim.freelite.controller.IMServiceConnection;
import com.raltelin.androidim.freelite.controller.NetworkBroadcastReceiver;
import com.raltelin.androidim.freelite.db.DataProvider;
import com.raltelin.androidim.freelite.util.Log;
import com.raltelin.androidim.freelite.value.AccountValue;
import com.raltelin.androidim.freelite.value.RosterValue;

public class TwitterFavoritesTweetsActivity extends Activity {

	private AccountValue	accountValue;
	private String userId ;
	private int	rowId;
	private ClipboardManager clipboardManager;

	/**
	 * Called when the activity is first created.
	 */
	public void onCreate(Bundle savedInstanceState) {
		IMServiceConnection.startService(TwitterFavoritesTweetsActivity.this);

		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.twitter_favorites_layout);
		clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		TextView heaader = (TextView) findViewById(R.id.header);

		// Expects an accountValue extra in the launching intent.
		accountValue = (AccountValue) getIntent().getExtras().get("accountValue");

		userId = accountValue.userName;
		rowId = accountValue.rowId;

        ImageView closeBtn = (ImageView) this.findViewById(R.id.btn_close_favorites);
        closeBtn.setOnClickListener(new CloseButtonListener());
        
		heaader.setText(getString(R.string.favorite_header) + " " + accountValue.alias);
		
		ListView favoritesListView = (ListView) findViewById(R.id.messagelist);
		LinearLayout populatingFavoritesLayout = (LinearLayout) findViewById(R.id.lbl_populating_favorites);
		registerForContextMenu(favoritesListView);
		
		// If rows are already present, the populating label is hidden. With no network, its text
		// becomes the unavailable message and its progress bar is hidden. With a network and no
		// rows, the label stays as laid out.
		if(favoritesListView.getCount()>0){
			populatingFavoritesLayout.setVisibility(View.GONE);	
		}else if(!NetworkBroadcastReceiver.isNetworkAvailable){
			TextView networkUnavailableTxt = (TextView)populatingFavoritesLayout.findViewById(R.id.populating_favorites_txt);
			networkUnavailableTxt.setText(getString(R.string.network_unavailable));
			ProgressBar progressBar = (ProgressBar)populatingFavoritesLayout.findViewById(R.id.progressbar);
			progressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Inflates the shared latest-tweets menu and removes the mark-as-favorite item for this list.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.latest_tweets_context_menu, menu);
		menu.removeItem(R.id.mark_as_favorite);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		
		RosterValue tweetRosterValue = (RosterValue) info.targetView.getTag();
		Log.d("TwitterFavoritesTweetsActivity-onCreateContextMenu()",
				"tweetRosterValue : " + tweetRosterValue);
		
		// Reads the tweet back by the _id stored in the row's tag, then compares its
		// buddyscreenname with the tag's userid.
		Cursor cursor = getContentResolver().query(DataProvider.Tweets.CONTENT_URI, null,
				"_id = " + tweetRosterValue.messageRowid, null, null);
			
		cursor.moveToFirst();
		String buddyScreenName = cursor.getString(cursor.getColumnIndex("buddyscreenname"));
		
		// only the user's own tweets can be deleted
		if (!buddyScreenName.equals(tweetRosterValue.userid)) {
			menu.removeItem(R.id.delete);
		}

		// This cursor is not managed, so it is deactivated and closed here.
		cursor.deactivate();
		cursor.close();
	}

	public boolean onContextItemSelected(MenuItem aItem) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) aItem.getMenuInfo();

		RosterValue tweetRosterValue = (RosterValue) info.targetView.getTag();
		Log.d("TwitterFavoriteTweets-onContextItemSelected()",
				"tweetRosterValue : " + tweetRosterValue);

		// The intent is built for every item, but only reply and retweet start it. CLEAR_TOP
		// closes activities above an existing TwitterMyTweetsActivity in the task.
		Intent intent = new Intent(this, TwitterMyTweetsActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("tweetRosterValue", tweetRosterValue);
		intent.putExtra("accountValue", accountValue);
		int myTweetCount = 0;

		switch (aItem.getItemId()) {
			case R.id.copy: {
				TextView currentTextView = (TextView) info.targetView.findViewById(R.id.follower_statusText);
				clipboardManager.setText(currentTextView.getText().toString());
				break;
			}
			case R.id.reply: {
				// Reply sends mode 1 and retweet sends mode 2. Both attach the account's tweet
				// count returned by the service.
				myTweetCount = IMServiceConnection.getIMService().getMytweets(rowId, userId);
				intent.putExtra("myTweetMode", 1);
				intent.putExtra("myTweetsCount", myTweetCount);
				startActivity(intent);
				break;
			}
			case R.id.retweet: {
				myTweetCount = IMServiceConnection.getIMService().getMytweets(rowId, userId);
				intent.putExtra("myTweetMode", 2);
				intent.putExtra("myTweetsCount", myTweetCount);
				startActivity(intent);
				break;
			}
			case R.id.delete: {
				// Without a network, delete only shows a toast and still reports the item as
				// handled.
				if(!NetworkBroadcastReceiver.isNetworkAvailable){
					Toast.makeText(this, getString(R.string.network_unavailable), Toast.LENGTH_LONG).show();
					return true;
				}
				Cursor cursor = getContentResolver().query(DataProvider.Tweets.CONTENT_URI, null,
						"_id = " + tweetRosterValue.messageRowid, null, null);

				cursor.moveToFirst();
				// The service call takes the stored twitterid; the local _id only locates the row.
				Long twitterId = cursor.getLong(cursor.getColumnIndexOrThrow("twitterid"));
				Log.d("TwitterFavoritesTweetsActivity-onContextItemSelected()",
						"Deleting tweet -twitter id = " + twitterId + " and account id =" + tweetRosterValue.accountrowid);
				// The account row id comes from the row's tag.
				IMServiceConnection.getIMService().deleteMyTweet(tweetRosterValue.accountrowid, twitterId);

				cursor.deactivate();
				cursor.close();
				break;
			}
			case R.id.remove_from_favorite: {
				if(!NetworkBroadcastReceiver.isNetworkAvailable){
					Toast.makeText(this, getString(R.string.network_unavailable), Toast.LENGTH_LONG).show();
					return true;
				}
				Cursor cursor = getContentResolver().query(DataProvider.Tweets.CONTENT_URI, null,
						"_id = " + tweetRosterValue.messageRowid, null, null);

				cursor.moveToFirst();
				Long twitterId = cursor.getLong(cursor.getColumnIndexOrThrow("twitterid"));
				Log.d("TwitterFavoritesTweets-onContextItemSelected()",
						"Removing tweet from favorites -twitter id = " + twitterId );
				// Unlike delete, unfavoriting uses the activity's own rowId field.
				IMServiceConnection.getIMService().unmarkTweetFavorite(rowId, twitterId);
				cursor.deactivate();
				cursor.close();
				break;
			}
			default:
				break;
		}
		// Every item, including ones not matched above, is reported as handled.
		return true;

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		finish();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Unbinds on every stop; onRestart starts the service again.
		IMServiceConnection.unBindService(TwitterFavoritesTweetsActivity.this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		IMServiceConnection.startService(TwitterFavoritesTweetsActivity.this);
	}
	
	/**
	 * Opens the latest tweets list and finishes this activity, so closing does not leave it on the
	 * back stack.
	 */
	private void showLatestTweets() {
        Intent intent = new Intent(this, TwitterLatestTweetsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
	
	class CloseButtonListener implements OnClickListener {
        public void onClick(View v) {
        	showLatestTweets();
        }
    }

}
