/*
 * Screen for composing a tweet from one Twitter account and viewing that account's own tweets.
 * onCreate reads the roster value, account, tweet count and mode from the intent extras, prefills
 * the editor for a reply, retweet or direct message, and keeps a live 140-character counter that
 * gates the send button. Sending either posts a direct message or adds a tweet and then starts a
 * refresh of every Twitter account. The options menu asks the IM service for counts before opening
 * other Twitter screens, and the list's context menu copies or deletes a tweet. The service is
 * started in onCreate and onRestart and unbound in onStop.
 */
package com.raltelin.androidim.freelite.ui;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.raltelin.androidim.freelite.R;
import com.raltelin.androidim.freelite.controller.IMServiceConnection;
import com.raltelin.androidim.freelite.controller.NetworkBroadcastReceiver;
import com.raltelin.androidim.freelite.db.DataProvider;
import com.raltelin.androidim.freelite.db.MunduIMContentProvider;
import com.raltelin.androidim.freelite.util.Config;
import com.raltelin.androidim.freelite.util.GetTweeterImage;
import com.raltelin.androidim.freelite.util.Log;
import com.raltelin.androidim.freelite.value.AccountValue;
import com.raltelin.androidim.freelite.value.RosterValue;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.Iterator;

public class TwitterMyTweetsActivity extends Activity {
	private EditText newTweetEditBox;
	private Button sendButton;
	private RosterValue rosterValue;
	private int accountRowId;
	/**
	 * 0 for a plain tweet, otherwise one of the modes listed in onCreate; it is reset to 0 after a
	 * successful send.
	 */
	private int myTweetMode;
	private ClipboardManager clipboardManager;
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// getIMService() is used later in this method, so the service is started first.
		IMServiceConnection.startService(this);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);	
		setContentView(R.layout.my_tweets_layout);
		clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		this.myTweetMode = 0;
		Bundle requestBundle = getIntent().getExtras();
		// The roster value supplies the reply target, the retweet text and the account row id.
		rosterValue=(RosterValue)requestBundle.get("tweetRosterValue");
		AccountValue accountValue = (AccountValue) requestBundle.get("accountValue");
		// Bundle.getInt returns 0 when the key is absent, which leads to the "no tweets" message
		// below.
		int myTweetCount  = getIntent().getExtras().getInt("myTweetsCount");
		this.accountRowId = rosterValue.accountrowid;
		this.myTweetMode = requestBundle.getInt("myTweetMode");
		TextView topText = (TextView) findViewById(R.id.tweets_top_panel_text);	
		topText.setText(getString(R.string.my_tweets_header)+" "+accountValue.alias);
		newTweetEditBox = (EditText) findViewById(R.id.new_tweet_body);
		sendButton = (Button) findViewById(R.id.send_button);	
		sendButton.setEnabled(false);
		// 1 = reply, 2 = retweet, 3 = direct message
		switch (this.myTweetMode) {
		case 1:
			// For contactjid "alice", the editor starts with "@alice "; the retweet case appends
			// the quoted status text after "RT @alice ".
			newTweetEditBox.setText("@"+rosterValue.contactjid+" ");
			break;
		case 2:
			newTweetEditBox.setText("RT @"+rosterValue.contactjid+" "+rosterValue.statusmsg+" ");
			break;
		case 3:
			newTweetEditBox.setText("D @"+rosterValue.contactjid+" ");
			break;
		}
		newTweetEditBox.requestFocus();
		// Runs after prefilling so the counter and send button match the starting text; "@alice "
		// is 7 characters, which leaves 133 and enables send.
		editLetterCount();
		// Both the key listener and the text watcher call editLetterCount, so the counter follows
		// typed and pasted text alike.
		newTweetEditBox.setOnKeyListener(new NewTweetKeyListener());
		newTweetEditBox.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				editLetterCount();

			}

			@Override
			public void afterTextChanged(Editable s) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}
		});
		ImageView closeMyTweetsBtn = (ImageView) findViewById(R.id.btn_close_mytweet);
		closeMyTweetsBtn.setOnClickListener(new CloseButtonListener());
		sendButton.setOnClickListener(new SendButtonClickListener());

		RelativeLayout bottomPanel = (RelativeLayout) findViewById(R.id.tweets_bottom_panel);
		bottomPanel.setVisibility(View.VISIBLE);

		Drawable image = GetTweeterImage.ImageOperations(IMServiceConnection.getIMService()
				.getProfileImage(accountRowId));
		
	
		ImageView my_image = (ImageView) findViewById(R.id.my_image);
		
		my_image.setImageDrawable(image);
		ListView mytweetsListView = (ListView) TwitterMyTweetsActivity.this
		.findViewById(R.id.messagelist);
		LinearLayout lblPopulatingMytweets = (LinearLayout) findViewById(R.id.lbl_populating_mytweets);
		registerForContextMenu(mytweetsListView);
		// If the list already has rows, the loading label is hidden. Otherwise, offline shows a
		// network message with no spinner, and a count of 0 shows the no-tweets text; online with
		// a nonzero count keeps the loading label.
		if (mytweetsListView.getCount() > 0) {
			lblPopulatingMytweets.setVisibility(View.GONE);
		}else{
			if(!NetworkBroadcastReceiver.isNetworkAvailable){
				TextView lbl = (TextView) lblPopulatingMytweets.findViewById(R.id.populating_mytweets_txt);
				lbl.setText(getString(R.string.network_unavailable));
				ProgressBar progressBar = (ProgressBar) lblPopulatingMytweets.findViewById(R.id.progressbar);
				progressBar.setVisibility(View.GONE);
			}else{
				if(myTweetCount == 0){
					lblPopulatingMytweets.setVisibility(View.GONE);
					TextView noTweetMsg=(TextView) findViewById(R.id.no_tweets_text);
					noTweetMsg.setVisibility(View.VISIBLE);
				}
			}

		}
		// The banner is added only when the app is not purchased.
		if (!Config.isPurchased) {

			AdView adView = new AdView(this, AdSize.BANNER,
					getString(R.string.admob_publisher_current_in_use));

			RelativeLayout adbartop = (RelativeLayout) findViewById(R.id.adbar_my_tweets);
			adbartop.setVisibility(View.VISIBLE);
			adbartop.addView(adView);
			adView.loadAd(new AdRequest());
		}

	}
	@Override
	public boolean onCreateOptionsMenu(Menu argmenu)
	{
		Menu menu = argmenu;
		getMenuInflater().inflate(R.menu.my_tweets_menu, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Offline, every item except tweets is refused with a toast.
		if( (!NetworkBroadcastReceiver.isNetworkAvailable) && (item.getItemId() != R.id.tweets) ) {
			Toast.makeText(this, getString(R.string.network_unavailable), Toast.LENGTH_LONG ).show();
			return true;
		}
		// The account row is looked up by id to get its user name and alias; moveToFirst assumes
		// that the row exists.
		Cursor accoutCursor = getContentResolver().query(
				DataProvider.Accounts.CONTENT_URI, new String[] {
						"userid",
			"alias" }, "_id = "+ accountRowId, null,null);
		accoutCursor.moveToFirst();
		int selectedAccountRowId =accountRowId;
		String serviceScreenName=accoutCursor.getString(accoutCursor.getColumnIndexOrThrow("userid"));
		AccountValue accountValue =new AccountValue();
		accountValue.userName=serviceScreenName;
		accountValue.rowId=accountRowId;
		accountValue.alias=accoutCursor.getString(accoutCursor.getColumnIndexOrThrow("alias"));
		// The values are already copied into accountValue, so the cursor is closed before the
		// switch.
		accoutCursor.deactivate();
		accoutCursor.close();
		switch (item.getItemId()) {

		case R.id.Following: {
			// The service returns a count; the screen opens only when it is above 0, with
			// optionSelected 2 for following and 3 for followers.
			int followingCount = IMServiceConnection.getIMService()
			.getFollowing(selectedAccountRowId, serviceScreenName);
			if (followingCount > 0) {
				Toast.makeText(TwitterMyTweetsActivity.this,
						R.string.wait_message, Toast.LENGTH_LONG).show();
				Intent followingIntent = new Intent(TwitterMyTweetsActivity.this,
						TwitterFollowersFollowingActivity.class);
				followingIntent.putExtra("optionSelected",
						2);
				followingIntent.putExtra("accountValue", accountValue);
				followingIntent
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				followingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(followingIntent);
			} else {
				Toast.makeText(TwitterMyTweetsActivity.this,
						R.string.no_following, Toast.LENGTH_LONG).show();
			}

		}
		break;
		case R.id.Followers: {
			int followersCount = IMServiceConnection.getIMService()
			.getFollowers(selectedAccountRowId, serviceScreenName);
			if (followersCount > 0) {
				Toast.makeText(TwitterMyTweetsActivity.this,
						R.string.wait_message, Toast.LENGTH_LONG).show();

				Intent followersIntent = new Intent(TwitterMyTweetsActivity.this,
						TwitterFollowersFollowingActivity.class);
				followersIntent.putExtra("accountValue", accountValue);
				followersIntent.putExtra("optionSelected",
						3);				
				followersIntent
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				followersIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);			
				startActivity(followersIntent);
			}else{
				Toast.makeText(TwitterMyTweetsActivity.this,
						R.string.no_followers, Toast.LENGTH_LONG).show();
			}
		}
		break;

		// Opens the latest-tweets screen and passes only the account's user name, under
		// "selectedAccount".
		case R.id.tweets: {	

			RosterValue rosterValue=new RosterValue();
			rosterValue.accountrowid=selectedAccountRowId;
			rosterValue.userid=serviceScreenName;
			Toast.makeText(TwitterMyTweetsActivity.this,
					R.string.wait_message, Toast.LENGTH_LONG).show();

			Intent tweetsIntent = new Intent(TwitterMyTweetsActivity.this,
					TwitterLatestTweetsActivity.class);	
			tweetsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			tweetsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);				
			tweetsIntent.putExtra("selectedAccount",
					accountValue.userName);
			startActivity(tweetsIntent);
		}
		break;	
		case R.id.mentions: {				
			// Mentions open with optionSelected 4, the same code the mentions query uses.
			int mentionsCount = IMServiceConnection.getIMService()
			.getMentions(selectedAccountRowId, serviceScreenName);		
			if (mentionsCount > 0) {
				Intent mentionsIntent = new Intent(
						TwitterMyTweetsActivity.this,
						TwitterMentionsActivity.class);
				mentionsIntent
						.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mentionsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mentionsIntent.putExtra(
						"accountValue", accountValue);
				mentionsIntent.putExtra("optionSelected",
						4);
				startActivity(mentionsIntent);
			} else {
				Toast.makeText(
						TwitterMyTweetsActivity.this,
						R.string.no_mentions,
						Toast.LENGTH_LONG).show();
			}

		}
		break;
		case R.id.direct_messages: {
			// Received messages open with optionSelected 7; when there are none, sent messages are
			// tried and open with 8.
			int dMcount = IMServiceConnection.getIMService()
			.getDirectMessage(selectedAccountRowId, serviceScreenName);

			if (dMcount > 0) {
				Intent dMIntent = new Intent(TwitterMyTweetsActivity.this,
						TwitterDirectMessagesActivity.class);
				dMIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				dMIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				dMIntent.putExtra("accountValue", accountValue);
				dMIntent.putExtra("optionSelected",
						7);
				startActivity(dMIntent);
			} else {
				int sentDMCount = IMServiceConnection.getIMService()
						.getSentDirectMessage(selectedAccountRowId,
								serviceScreenName);
				if (sentDMCount > 0) {
					Intent sentDMIntent = new Intent(
							TwitterMyTweetsActivity.this,
							TwitterDirectMessagesActivity.class);
					
					// This intent is started without the new-task and clear-top flags that the
					// other branches set.
					sentDMIntent.putExtra("accountValue", accountValue);
					sentDMIntent
							.putExtra(
									"optionSelected",
									8);
					
					startActivity(sentDMIntent);

				} else {
					Toast.makeText(TwitterMyTweetsActivity.this,
							R.string.no_direct_msg, Toast.LENGTH_LONG).show();
				}
			}
		}
		break;

		case R.id.favorites: {
			// Favorites open with optionSelected 6 when the service reports at least one.
			int favoriteCount = IMServiceConnection.getIMService()
			.getFavoriteTweets(selectedAccountRowId, serviceScreenName);
			if (favoriteCount > 0) {
				Intent favIntent = new Intent(TwitterMyTweetsActivity.this,
						TwitterFavoritesTweetsActivity.class);
				favIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				favIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				favIntent.putExtra("accountValue", accountValue);
				favIntent.putExtra("optionSelected",
						6);
				startActivity(favIntent);
			} else {
				Toast.makeText(TwitterMyTweetsActivity.this,
						R.string.no_favorite_tweets, Toast.LENGTH_LONG).show();
			}
		}
		break;

		}
		// Items handled above also fall through to the superclass result.
		return super.onOptionsItemSelected(item);

	}	
	/**
	 * Counts down from 140 and disables send when the text is empty or over the limit; 145
	 * characters shows -5 and disables it. Whitespace-only text enables the button, but the send
	 * handler then ignores it.
	 */
	public void editLetterCount() {
		int letterCount = newTweetEditBox.length();
		int letterRem = (140 - letterCount);
		String letterRemStr = String.valueOf(letterRem);
		TextView letters = (TextView) findViewById(R.id.letters);
		letters.setText(letterRemStr);

		if (letterRem < 0 || letterRem == 140) {
			sendButton.setEnabled(false);
		} else {
			sendButton.setEnabled(true);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Paired with the start calls in onCreate and onRestart.
		IMServiceConnection.unBindService(TwitterMyTweetsActivity.this);

	}

	@Override
	protected void onRestart() {
		super.onRestart();
		IMServiceConnection.startService(this);
	}

	/**
	 * Returns to the latest-tweets screen with new-task and clear-top flags and finishes this
	 * activity.
	 */
	private void showLatestTweets() {
		Intent homeIntent = new Intent(TwitterMyTweetsActivity.this,
				TwitterLatestTweetsActivity.class);
		homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(homeIntent);
		finish();
	}

	class CloseButtonListener implements View.OnClickListener {
		public void onClick(View v) {
			showLatestTweets();
		}
	}

	class NewTweetKeyListener implements View.OnKeyListener {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			editLetterCount();
			// Returning false lets the EditText still handle the key.
			return false;
		}

	}

	class SendButtonClickListener implements View.OnClickListener {

		public void onClick(View compose_view) {
			String tweet_body_text = newTweetEditBox.getText().toString();
			// Blank or whitespace-only text does nothing.
			if ((tweet_body_text != null)
					&& (tweet_body_text.trim().length() > 0)) {
				if (!NetworkBroadcastReceiver.isNetworkAvailable) {
					Toast.makeText(TwitterMyTweetsActivity.this,
							getString(R.string.network_unavailable),
							Toast.LENGTH_LONG).show();
				} else {

					try {
						// In direct-message mode, the text after the "D @name " prefix becomes the
						// message; "D @alice hi" splits into "" and "hi". If the prefix was
						// removed, index 1 does not exist and the catch block shows the failure
						// toast.
						if (myTweetMode == 3) {
							String[] dmValues = tweet_body_text.split("D @"
									+ rosterValue.contactjid + " ");
							String tweetText = dmValues[1];
							rosterValue.statusmsg = tweetText;
							IMServiceConnection.getIMService().sendDirectMessage(accountRowId, rosterValue);
						} else {
							Toast.makeText(TwitterMyTweetsActivity.this,
									R.string.updating_status,
									Toast.LENGTH_SHORT).show();
							// A plain tweet is added through the service; then each Twitter
							// account is refreshed and marked.
							IMServiceConnection.getIMService().addMyTweet(
									accountRowId,tweet_body_text);
							Iterator<Integer> twitterAccountsIDIterator = MunduIMContentProvider.twitterUserMap
									.keySet().iterator();

							// refresh every Twitter account and mark it as fetching
							while (twitterAccountsIDIterator.hasNext()) {
								Integer mapKey = twitterAccountsIDIterator
										.next();

								IMServiceConnection.getIMService()
										.getLatestTweetsPeriodically(mapKey);

								// Writes presencecode 2 to each account row, which disables the
								// mentions screen's more button; notifyChange tells observers of
								// that row.
								ContentValues values = new ContentValues();
								values.put(
										"presencecode",
										(byte) 2);
								Uri rowUri = ContentUris.withAppendedId(
										DataProvider.Accounts.CONTENT_URI,
										mapKey);
								getContentResolver().update(rowUri, values,
										null, null);
								getContentResolver().notifyChange(rowUri, null);
							}
						}
						// Clearing the text re-runs the counter, which disables send; mode 0 makes
						// the next send a plain tweet.
						newTweetEditBox.setText("");
						myTweetMode = 0;
					} catch (Exception ex) {
						Toast.makeText(TwitterMyTweetsActivity.this,
								R.string.messageSendingFailed,
								Toast.LENGTH_LONG).show();
						Log.d("TweetsActivity-ButtonClickListener",
								"Unable to update status");
						ex.printStackTrace();
					}
				}
			}
		}
	}
	@Override
	public void onCreateContextMenu(ContextMenu argMenu, View argView,
			ContextMenuInfo argMenuInfo) {
		getMenuInflater().inflate(R.menu.mytweets_context_menu, argMenu);		
	}
	@Override
	public boolean onContextItemSelected(MenuItem argItem) {
		AdapterContextMenuInfo info=(AdapterContextMenuInfo)argItem.getMenuInfo();
		// Each list row's tag is cast to RosterValue, which the copy case does not use but the
		// delete case does.
		RosterValue tweetRosterValue=(RosterValue)info.targetView.getTag();		
		switch (argItem.getItemId()) {		
		case R.id.copy:
			// Copies the shown text of the long-pressed row's tweet view.
			TextView textView =(TextView)(((AdapterContextMenuInfo)argItem.getMenuInfo()).targetView.findViewById(R.id.my_tweet_text));
			clipboardManager.setText(textView.getText().toString());			
			break;	
		case R.id.delete:
			// Offline, deletion is refused with a toast.
			if (!NetworkBroadcastReceiver.isNetworkAvailable) {
				Toast.makeText(TwitterMyTweetsActivity.this,
						getString(R.string.network_unavailable),
						Toast.LENGTH_LONG).show();
				break;
			} else {
			// The tweet row is found by its row id to read the Twitter id that the service deletes
			// by, using the account row id from the tag.
			Cursor deleteTweetCursor = getContentResolver().query(
					DataProvider.Tweets.CONTENT_URI, null, "_id = "
							+ tweetRosterValue.messageRowid, null, null);
			deleteTweetCursor.moveToFirst();
			long twitterId = (deleteTweetCursor.getLong(deleteTweetCursor
					.getColumnIndexOrThrow("twitterid")));
			Log.d("TwitterMyTweetsActivity-onContextItemSelected()", "Deleting tweet -twitter id = "
					+ twitterId + " and account id ="
					+ tweetRosterValue.accountrowid);			
			IMServiceConnection.getIMService().deleteMyTweet(tweetRosterValue.accountrowid,
					twitterId);	
			deleteTweetCursor.deactivate();
			deleteTweetCursor.close();
			}
			break;		
		default:
			break;
		}					
		// Returning true marks every context item as handled, including ones that match no case.
		return true;
	}

}
