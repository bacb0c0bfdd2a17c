/*
 * Shows the mentions list for the AccountValue passed as the "accountValue" extra, titled with
 * that account's alias. It starts the IM service on create and restart and unbinds it on stop;
 * restarting also refreshes the list's adapter. A long press offers copy and delete, where delete
 * is kept only when the tweet's buddyscreenname equals the row's userid. Deleting needs the
 * network and goes through the IM service's deleteMyTweet with the tweet's twitterid and the
 * account row id. The close button returns to the latest-tweets screen.
 */
package com.raltelin.androidim.freelite.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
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

public class TwitterMentionsActivity extends Activity {
	ListView mentionsList;
	private ClipboardManager clipboardManager;

	@Override
	protected void onCreate(Bundle argIcicle) {
		// The IM service is started before super.onCreate.
		IMServiceConnection.startService(this);
		super.onCreate(argIcicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.twitter_mentions_layout);
		clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

		// The launching intent must carry extras holding an AccountValue under "accountValue"; the
		// chained getExtras call fails when the intent has no extras.
		AccountValue accountValue = (AccountValue) getIntent().getExtras()
				.get("accountValue");
		TextView userAlias = (TextView) findViewById(R.id.mentions_top_bar_text);

		userAlias.setText(getString(R.string.mentions_header) + " "
				+ accountValue.alias);

		mentionsList = (ListView) findViewById(R.id.mentionslist);
		// Row tags are read by both context-menu handlers below.
		registerForContextMenu(mentionsList);

		LinearLayout mentions_progressLayout = (LinearLayout) TwitterMentionsActivity.this
				.findViewById(R.id.lbl_populating_mentions);
		ImageView showTweets = (ImageView) findViewById(R.id.btn_close_mentions);
		showTweets.setOnClickListener(new CloseButtonListener());
		// With rows present the progress layout is hidden. With none and no network, its text
		// becomes the network message and the spinner is hidden; otherwise the populating message
		// stays.
		if (mentionsList.getCount() > 0)
			mentions_progressLayout.setVisibility(View.GONE);
		// show message that network is unavailable
		else if (!NetworkBroadcastReceiver.isNetworkAvailable) {
			TextView lbl = (TextView) mentions_progressLayout
					.findViewById(R.id.populating_tweets_txt);
			lbl.setText(getString(R.string.network_unavailable));
			ProgressBar progressBar = (ProgressBar) mentions_progressLayout
					.findViewById(R.id.progressbar);
			progressBar.setVisibility(View.GONE);
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
		// Paired with startService in onCreate and onRestart, so the service is bound again
		// whenever the activity returns.
		IMServiceConnection.unBindService(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		IMServiceConnection.startService(this);
		// The cast expects the list's adapter to be a TwitterMentionsAdapter.
		TwitterMentionsAdapter adapter = (TwitterMentionsAdapter) mentionsList
				.getAdapter();
		adapter.notifyDataSetChanged();
	}

	class CloseButtonListener implements View.OnClickListener {

		@Override
		public void onClick(View argView) {
			showLatestTweets();
		}

	}

	//for taking you back to latest tweets window
	private void showLatestTweets() {
		Intent latestTweets = new Intent(this,
				TwitterLatestTweetsActivity.class);
		// CLEAR_TOP removes activities above an existing latest-tweets instance, and finish then
		// drops this screen.
		latestTweets.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		latestTweets.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(latestTweets);
		finish();
	}

	/**
	 * Called when context menu is to be created
	 * 
	 * @param argMenu
	 *            the context menu
	 * @param argView
	 *            view over which the menu appears
	 * @param argMenuInfo
	 *            info about the menu to be created
	 */
	@Override
	public void onCreateContextMenu(ContextMenu argMenu, View argView,
			ContextMenu.ContextMenuInfo argMenuInfo) {
		// The full menu is inflated first, and then items that don't apply are removed.
		getMenuInflater().inflate(R.menu.mytweets_context_menu, argMenu);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) argMenuInfo;
		RosterValue tweetRosterValue = (RosterValue) info.targetView.getTag();
		Log.d("TwitterMentionsActivity-onCreateContextMenu()",
				"tweetRosterValue : " + tweetRosterValue);
		// If the tagged tweet row no longer exists, delete is removed and the cursor closed before
		// returning.
		Cursor tweetsCursor = getContentResolver().query(
				DataProvider.Tweets.CONTENT_URI, null,
				"_id = " + tweetRosterValue.messageRowid,
				null, null);
		if (!tweetsCursor.moveToFirst()) {
			argMenu.removeItem(R.id.delete);
			tweetsCursor.close();
			return;
		}
		String senderName = tweetsCursor
				.getString(tweetsCursor
						.getColumnIndex("buddyscreenname"));
		// Only a tweet whose sender screen name equals the account's userid keeps the delete item.
		if (!senderName.equals(tweetRosterValue.userid)) {

			argMenu.removeItem(R.id.delete);
		}
		tweetsCursor.deactivate();
		tweetsCursor.close();
	}

	/**
	 * Called when each of the context menu items is selected
	 * 
	 * @param argItem
	 *            the menu item selected
	 * @return true
	 */
	@Override
	public boolean onContextItemSelected(MenuItem argItem) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) argItem
				.getMenuInfo();
		RosterValue tweetRosterValue = (RosterValue) info.targetView.getTag();
		Log.d("TwitterMentionsActivity-onContextItemSelected()",
				"tweetRosterValue : " + tweetRosterValue);

		switch (argItem.getItemId()) {
		case R.id.copy:
			// Copies the text shown in the row view rather than rereading the database.
			TextView tweetsText = (TextView) info.targetView
					.findViewById(R.id.tweet_text);

			clipboardManager.setText(tweetsText.getText().toString());
			break;
		case R.id.delete:
			// Without network only a toast is shown and nothing is deleted.
			if (!NetworkBroadcastReceiver.isNetworkAvailable) {
				Toast.makeText(this, getString(R.string.network_unavailable),
						Toast.LENGTH_LONG).show();
			} else {
				Cursor tweetsCursor = getContentResolver()
						.query(
								DataProvider.Tweets.CONTENT_URI,
								null,
								"_id = "
										+ tweetRosterValue.messageRowid, null,
								null);
				tweetsCursor.moveToFirst();
				// The Twitter-side twitterid, not the local _id, is what gets passed to
				// deleteMyTweet with the account row id.
				Long id = tweetsCursor.getLong(tweetsCursor
						.getColumnIndexOrThrow("twitterid"));

				Log.d("TwitterMentionsActivity-onContextItemSelected()",
						"Deleting tweet -twitter id = " + id + " and account id ="
								+ tweetRosterValue.accountrowid);
				IMServiceConnection.getIMService().deleteMyTweet(
						tweetRosterValue.accountrowid, id);
				tweetsCursor.deactivate();
				tweetsCursor.close();
			}
			break;

		}

		// Returns true for every item, including those the switch doesn't handle, so the selection
		// counts as consumed.
		return true;
	}

}
