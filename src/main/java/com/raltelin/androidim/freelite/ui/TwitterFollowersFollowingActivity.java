/*
 * Shows one Twitter account's followers or following list. The "optionSelected" extra picks the
 * list: 3 for followers, any other value for following. The "accountValue" extra supplies the
 * account. onCreate copies these into rowId, userId and optionSelected, which the later handlers
 * share. A long press on a row reads the RosterValue the adapter tagged it with, and offers to
 * copy its status, send a direct message through TwitterMyTweetsActivity, or block the follower
 * after a confirmation dialog. Refresh asks the IM service to reload the list and marks the
 * account busy, and close goes back to TwitterLatestTweetsActivity.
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
import android.view.MenuItem;
import android.view.MotionEvent;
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
 * Activity for Followers, Following list.
 */
public class TwitterFollowersFollowingActivity extends Activity implements View.OnTouchListener {

    private ClipboardManager clipboardManager;

    private ListView followListView;

    /**
     * Row id of the account in the Accounts table. It is passed to every IM service call here and
     * addresses the row that refresh updates.
     */
    public int rowId;

    /**
     * Screen name of the row last long-pressed. onContextItemSelected sets it before the block
     * dialog is built, and the dialog's title and Yes handler both read it.
     */
    public String followersScreenName;

    /**
     * Twitter user id of the account. It scopes the Tweets rows deleted when a follower is
     * blocked.
     */
    public String userId;

    /**
     * 3 means the followers list and 2 means the following list. A value of 2 also strips the
     * message and block items from the context menu. The refresh request passes it to the service
     * unchanged.
     */
    public int optionSelected;

    /**
     * Dialog id shared by showDialog, removeDialog and onCreateDialog.
     */
    private final byte DIALOG_BLOCK_FOLLOWER = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Starts the IM service on creation. onStop unbinds it and onRestart starts it again,
        // matching the visible lifetime of the screen.
        IMServiceConnection.startService(this);
        super.onCreate(savedInstanceState);
        // The window feature has to be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.followers_following_layout);
        clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

        TextView header;
        header = (TextView) findViewById(R.id.header);

        // Both extras are required: getExtras() returns null when the intent has no extras, and a
        // missing accountValue makes the next lines throw a NullPointerException.
        optionSelected = getIntent().getExtras().getInt("optionSelected");

        AccountValue accountValue = (AccountValue) getIntent().getExtras().get("accountValue");
        userId = accountValue.userName;
        rowId = accountValue.rowId;

        ImageView closeFollowersFollowingBtn = (ImageView) findViewById(R.id.btn_close_followers_following);
        closeFollowersFollowingBtn.setOnClickListener(new CloseButtonListener());

        ImageView refreshLatestTweetsBtn = (ImageView) findViewById(R.id.btn_refresh_followers_following);
        refreshLatestTweetsBtn.setOnTouchListener(this);
        refreshLatestTweetsBtn.setOnClickListener(new RefreshButtonListner());

        followListView = (ListView) findViewById(R.id.messagelist);
        registerForContextMenu(followListView);

        if (optionSelected == 3) {
            // show follower list.
            header.setText(getString(R.string.follower_header) + " " + accountValue.alias);
            registerForContextMenu(followListView);
        } else {
            // show following list.
            header.setText(getString(R.string.following_header) + " " + accountValue.alias);
        }

        LinearLayout lblPopulatingFollow = (LinearLayout) findViewById(R.id.lbl_populating_followers_following);
        // If the list already has rows, the "populating" label is hidden at once. Otherwise it
        // stays visible until the adapter's getView hides it. With no network, its text becomes
        // the unavailable message and its spinner is hidden, so it does not look like loading is
        // in progress.
        if (followListView.getCount() > 0) {
            lblPopulatingFollow.setVisibility(View.GONE);
        } else {
            if (!NetworkBroadcastReceiver.isNetworkAvailable) {
                TextView lbl = (TextView) lblPopulatingFollow.findViewById(R.id.populating_follow_txt);
                lbl.setText(getString(R.string.network_unavailable));
                ProgressBar progressBar = (ProgressBar) lblPopulatingFollow.findViewById(R.id.progressbar);
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem argItem) {
        // The tag is the RosterValue built in the adapter's getView, and its contactjid holds the
        // row's screen name.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) argItem.getMenuInfo();
        View targetView = info.targetView;
        RosterValue tweetRosterValue = (RosterValue) targetView.getTag();
        followersScreenName = tweetRosterValue.contactjid;

        switch (argItem.getItemId()) {

            case R.id.copy:
                TextView textView;
                // Copies the status text shown in the pressed row, not a value from the tag.
                AdapterView.AdapterContextMenuInfo info2 = (AdapterView.AdapterContextMenuInfo) argItem.getMenuInfo();
                View targetView2 = info2.targetView;
                textView = (TextView) targetView2.findViewById(R.id.follower_statusText);
                clipboardManager.setText(textView.getText().toString());
                break;
            case R.id.send_direct_message:
                // show direct message.
                int myTweetsCount = IMServiceConnection.getIMService().getMytweets(rowId, userId);
                Log.d("TweetsActivity-onContextItemSelected()", "tweetRosterValue : " + tweetRosterValue);
                // Builds a fresh AccountValue from the Accounts row named by the tag's
                // accountrowid. moveToFirst assumes that row exists; with no match the getters
                // throw.
                Cursor accountsCursor = getContentResolver().query(DataProvider.Accounts.CONTENT_URI, null, "_id = " + tweetRosterValue.accountrowid, null, null);
                accountsCursor.moveToFirst();
                AccountValue accountValue = new AccountValue();
                accountValue.alias = accountsCursor.getString(accountsCursor.getColumnIndexOrThrow("alias"));
                accountValue.rowId = accountsCursor.getInt(accountsCursor.getColumnIndexOrThrow("_id"));
                accountValue.userName = accountsCursor.getString(accountsCursor.getColumnIndexOrThrow("userid"));
                accountsCursor.deactivate();
                accountsCursor.close();
                // Opens the message screen in direct-message mode (myTweetMode 3). CLEAR_TOP
                // reuses an existing instance of it in the task.
                Intent intent = new Intent(this, TwitterMyTweetsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("tweetRosterValue", tweetRosterValue);
                intent.putExtra("accountValue", accountValue);
                intent.putExtra("myTweetMode", 3);
                intent.putExtra("myTweetsCount", myTweetsCount);
                startActivity(intent);
                break;
            case R.id.block_follower:
                // showDialog caches the dialog by id. It is removed first so the title is rebuilt
                // with the current followersScreenName.
                removeDialog(DIALOG_BLOCK_FOLLOWER);
                showDialog(DIALOG_BLOCK_FOLLOWER);
                break;
        }
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_BLOCK_FOLLOWER:
                // The title formats the current followersScreenName. That is why the caller
                // removes the cached dialog before each show.
                dialog = new AlertDialog.Builder(this).setIcon(R.drawable.question).setTitle(getString(R.string.block_follower_title, followersScreenName)).setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface argDialog, int argWhich) {

                        // Removes the follower's cached rows (tweetercode 3) for this account
                        // before asking the service to block them. notifyChange on the Tweets URI
                        // makes observers, such as the adapter's cursor, requery, so the row
                        // disappears from the list.
                        getContentResolver().delete(DataProvider.Tweets.CONTENT_URI, "tweetercode = 3 and buddyscreenname = ? and userid = ?", new String[] { followersScreenName, userId });
                        IMServiceConnection.getIMService().blockFollower(rowId, followersScreenName);
                        getContentResolver().notifyChange(DataProvider.Tweets.CONTENT_URI, null);
                        Log.d("TwitterGetFollowersFollowing- onCreateDialog-onClick()", "Blocking follower : " + followersScreenName);
                        // Drops the cached dialog after either answer, so the next block rebuilds
                        // it for another screen name.
                        removeDialog(DIALOG_BLOCK_FOLLOWER);
                    }

                }).setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        removeDialog(DIALOG_BLOCK_FOLLOWER);
                    }
                }).create();
                break;
            default:
                dialog = null;
        }
        return dialog;
    }

    @Override
    public void onCreateContextMenu(ContextMenu argMenu, View argView, ContextMenu.ContextMenuInfo argMenuInfo) {
        getMenuInflater().inflate(R.menu.followers_following_context_menu, argMenu);
        // For the following list (2), only the copy item stays in the menu.
        if (optionSelected == 2) {
            argMenu.removeItem(R.id.send_direct_message);
            argMenu.removeItem(R.id.block_follower);

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        finish();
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
    }

    /**
     * Returns to the latest-tweets screen and finishes this one. NEW_TASK with CLEAR_TOP brings an
     * existing instance of that screen to the front rather than stacking a new one.
     */
    private void showLatestTweets() {
        Intent intent = new Intent(this, TwitterLatestTweetsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onTouch(View argV, MotionEvent argEvent) {
        Log.d("TwitterFollowersFollowingActivity-onTouch()", argV + " - " + argEvent.getAction() + " - " + argV.getId());

        switch (argV.getId()) {
            case R.id.btn_refresh_followers_following:
                // View.findViewById matches the view itself first, so this is argV.
                View view1 = argV.findViewById(R.id.btn_refresh_followers_following);

                switch (argEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN: // press
                        ((ImageView) view1).setImageResource(R.drawable.refresh_press);
                        return super.onTouchEvent(argEvent);

                    case MotionEvent.ACTION_UP: // unpress
                        ((ImageView) view1).setImageResource(R.drawable.refresh_unpress);
                        return super.onTouchEvent(argEvent);

                    default:
                        return super.onTouchEvent(argEvent);
                }

        }

        Log.d("TwitterFollowersFollowingActivity-onTouch()", "should not reach here");
        return super.onTouchEvent(argEvent);
    }

    class CloseButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Close never simply finishes back to the previous screen; it always goes through
            // showLatestTweets.
            showLatestTweets();
        }
    }

    class RefreshButtonListner implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // With no network, only a toast is shown and nothing is requested.
            if (!NetworkBroadcastReceiver.isNetworkAvailable) {
                Toast.makeText(TwitterFollowersFollowingActivity.this, TwitterFollowersFollowingActivity.this.getString(R.string.network_unavailable), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(TwitterFollowersFollowingActivity.this, R.string.refresh_wait_message, Toast.LENGTH_LONG).show();
                // Asks the service to reload the list type in optionSelected for this account.
                IMServiceConnection.getIMService().refreshFollowingFollowers(rowId, optionSelected);
                ContentValues values = new ContentValues();
                // Sets presencecode to 2 on this account's row. The adapter disables the "More"
                // button while the value is 2, which stops repeat requests during the refresh.
                // notifyChange tells observers of that account row.
                values.put("presencecode", Byte.valueOf((byte) 2));
                Uri rowUri = ContentUris.withAppendedId(DataProvider.Accounts.CONTENT_URI, rowId);
                getContentResolver().update(rowUri, values, null, null);
                getContentResolver().notifyChange(rowUri, null);
            }
        }
    }

}
