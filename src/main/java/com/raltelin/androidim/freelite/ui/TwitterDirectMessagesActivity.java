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

/**
 * Shows one account's received (optionSelected 7) or sent (8) direct messages. The Inbox and Sent
 * buttons switch between the two; a row's context menu copies, answers or deletes a message.
 */
public class TwitterDirectMessagesActivity extends Activity {

	private ClipboardManager clipboardManager;
	private ListView directMessagesList;
	private AccountValue accountValue;
	private int optionSelected;

	@Override
	protected void onCreate(Bundle argSavedInstanceState) {
		// Started here and in onRestart, matching the unbind in onStop.
		IMServiceConnection.startService(this);
		super.onCreate(argSavedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The launching intent must carry "accountValue" and "optionSelected"; the list's adapter
		// reads them while the layout is inflated.
		setContentView(R.layout.direct_messages_layout);
		clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

		accountValue = (AccountValue) getIntent().getExtras().get("accountValue");
		optionSelected = getIntent().getExtras().getInt("optionSelected");

		TextView header = (TextView) findViewById(R.id.header);
		header.setText(getString(optionSelected == 8 ? R.string.sent_direct_msg
				: R.string.direct_msg_inbox) + " " + accountValue.alias);

		ImageView closeBtn = (ImageView) findViewById(R.id.btn_close_direct_messages);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View argV) {
				showLatestTweets();
			}
		});
		SwitchListener switchListener = new SwitchListener();
		findViewById(R.id.Inbox).setOnClickListener(switchListener);
		findViewById(R.id.Sent).setOnClickListener(switchListener);

		directMessagesList = (ListView) findViewById(R.id.messagelist);
		registerForContextMenu(directMessagesList);

		// With no rows yet and no network, the placeholder shows the network message and hides
		// its spinner; otherwise the adapter hides it once a row is drawn.
		LinearLayout populatingLayout = (LinearLayout) findViewById(R.id.lbl_populating_direct_messages);
		if (directMessagesList.getCount() > 0) {
			populatingLayout.setVisibility(View.GONE);
		} else if (!NetworkBroadcastReceiver.isNetworkAvailable) {
			TextView lbl = (TextView) populatingLayout
					.findViewById(R.id.populating_direct_messages_txt);
			lbl.setText(getString(R.string.network_unavailable));
			ProgressBar progressBar = (ProgressBar) populatingLayout
					.findViewById(R.id.progressbar);
			progressBar.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		IMServiceConnection.unBindService(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		IMServiceConnection.startService(this);
		((TwitterDirectMessagesAdapter) directMessagesList.getAdapter()).notifyDataSetChanged();
	}

	private void showLatestTweets() {
		Intent intent = new Intent(this, TwitterLatestTweetsActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	/**
	 * Fetches the other list through the service, as the tweets menus do, and shows it in place
	 * of this one.
	 */
	class SwitchListener implements View.OnClickListener {
		public void onClick(View argV) {
			int wanted = argV.getId() == R.id.Sent ? 8 : 7;
			if (wanted == optionSelected)
				return;
			if (!NetworkBroadcastReceiver.isNetworkAvailable) {
				Toast.makeText(TwitterDirectMessagesActivity.this,
						getString(R.string.network_unavailable), Toast.LENGTH_LONG).show();
				return;
			}
			int count;
			if (wanted == 8)
				count = IMServiceConnection.getIMService().getSentDirectMessage(
						accountValue.rowId, accountValue.userName);
			else
				count = IMServiceConnection.getIMService().getDirectMessage(accountValue.rowId,
						accountValue.userName);
			if (count > 0) {
				Intent intent = new Intent(TwitterDirectMessagesActivity.this,
						TwitterDirectMessagesActivity.class);
				intent.putExtra("accountValue", accountValue);
				intent.putExtra("optionSelected", wanted);
				startActivity(intent);
				finish();
			} else {
				Toast.makeText(TwitterDirectMessagesActivity.this,
						wanted == 8 ? R.string.no_sent_direct_msg : R.string.no_direct_msg,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Received messages can be copied, answered or deleted; sent ones copied or deleted.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu argMenu, View argView,
			ContextMenu.ContextMenuInfo argMenuInfo) {
		getMenuInflater().inflate(optionSelected == 8 ? R.menu.direct_message_sent_menu
				: R.menu.direct_messages_menu, argMenu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem argItem) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) argItem
				.getMenuInfo();
		// The adapter tags each row with a RosterValue: sender in contactjid, text in statusmsg,
		// local row id in messageRowid.
		RosterValue messageRosterValue = (RosterValue) info.targetView.getTag();
		Log.d("TwitterDirectMessagesActivity-onContextItemSelected()", "messageRosterValue : "
				+ messageRosterValue);

		switch (argItem.getItemId()) {
		case R.id.copy:
			TextView textView = (TextView) info.targetView.findViewById(R.id.follower_statusText);
			clipboardManager.setText(textView.getText().toString());
			break;
		case R.id.send_direct_message: {
			// The compose screen in direct-message mode, as from the followers list.
			int myTweetsCount = IMServiceConnection.getIMService().getMytweets(accountValue.rowId,
					accountValue.userName);
			Intent intent = new Intent(this, TwitterMyTweetsActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("tweetRosterValue", messageRosterValue);
			intent.putExtra("accountValue", accountValue);
			intent.putExtra("myTweetMode", 3);
			intent.putExtra("myTweetsCount", myTweetsCount);
			startActivity(intent);
			break;
		}
		case R.id.delete: {
			if (!NetworkBroadcastReceiver.isNetworkAvailable) {
				Toast.makeText(this, getString(R.string.network_unavailable), Toast.LENGTH_LONG)
						.show();
				return true;
			}
			// The service deletes by the message's Twitter id, not the local row id.
			Cursor cursor = getContentResolver().query(DataProvider.Tweets.CONTENT_URI, null,
					"_id = " + messageRosterValue.messageRowid, null, null);
			cursor.moveToFirst();
			long twitterId = cursor.getLong(cursor.getColumnIndexOrThrow("twitterid"));
			cursor.deactivate();
			cursor.close();
			Log.d("TwitterDirectMessagesActivity-onContextItemSelected()",
					"Deleting direct message -twitter id = " + twitterId + " and account id ="
							+ messageRosterValue.accountrowid);
			IMServiceConnection.getIMService().deleteDirectMessage(
					messageRosterValue.accountrowid, twitterId);
			break;
		}
		}
		return true;
	}
}
