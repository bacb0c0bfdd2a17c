/*
 * Supplies the followers or following list rows from the Tweets table. Rows are filtered by
 * tweetercode, 3 when the activity's "optionSelected" extra is 3 and 2 otherwise, and by the
 * account's userid from the "accountValue" extra, ordered by _id. A content observer on the
 * cursor, together with a notification URI on Tweets, calls notifyDataSetChanged. That method
 * requeries, or reruns the query if the managed cursor was closed. getView fills each row, looks
 * up the owning account, shows a "More" button only on the last row, and tags the row with a
 * RosterValue that the activity's context menu reads.
 */
package com.raltelin.androidim.freelite.ui;

import android.content.Context;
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
import com.raltelin.androidim.freelite.value.AccountValue;
import com.raltelin.androidim.freelite.value.RosterValue;

/**
 * Works directly on a Cursor, with the row layout hard-coded in getView.
 */
public class TwitterFollowersFollowingAdapter extends BaseAdapter {

    private LayoutInflater inflater;

    /**
     * Managed by the activity through managedQuery, so it may be closed outside this class;
     * notifyDataSetChanged checks for that.
     */
    private Cursor cursor;

    private String userId;

    private TwitterFollowersFollowingActivity context;

    private int menuOptionSelected;

    private TwitterMoreButttonClickListner moreButtonClickListener;

    public TwitterFollowersFollowingAdapter(TwitterFollowersFollowingActivity argContext, int followers_row_layout){
        context = argContext;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Handler handler = new Handler();
        menuOptionSelected = context.getIntent().getExtras().getInt("optionSelected");
        AccountValue accountValue = (AccountValue) context.getIntent().getExtras().get("accountValue");
        userId = accountValue.userName;

        if (menuOptionSelected == 3) {
            // Same projection and order in both branches; only tweetercode differs.
            // notifyDataSetChanged repeats the query, so both places must change together.
            cursor = context.managedQuery(DataProvider.Tweets.CONTENT_URI, new String[] { "_id", "userid", "buddyname", "buddyscreenname", "imagesrc", "tweettext" }, "tweetercode=3 AND userid = ?", new String[] { userId }, "_id");
        } else {
            // for followings
            cursor = context.managedQuery(DataProvider.Tweets.CONTENT_URI, new String[] { "_id", "userid", "buddyname", "buddyscreenname", "imagesrc", "tweettext" }, "tweetercode=2 AND userid = ?", new String[] { userId }, "_id");
        }

        TweetsRowObserver tweetsRowObserver = new TweetsRowObserver(handler);
        Log.d("TwitterGetFollowersFollowingAdapter-TwitterGetFollowersFollowingAdapter()", "cursor.getCount : " + cursor.getCount());
        cursor.registerContentObserver(tweetsRowObserver);
        // Lets a notifyChange on the Tweets URI, such as the one after blocking, reach the
        // observer just registered.
        cursor.setNotificationUri(context.getContentResolver(), DataProvider.Tweets.CONTENT_URI);
        moreButtonClickListener = new TwitterMoreButttonClickListner(context, menuOptionSelected);
    }
    @Override
    public void notifyDataSetChanged() {
        if (cursor.isClosed()) {
            if (menuOptionSelected == 3) {
                cursor = context.managedQuery(DataProvider.Tweets.CONTENT_URI, new String[] { "_id", "userid", "buddyname", "buddyscreenname", "imagesrc", "tweettext" }, "tweetercode=3 AND userid = ?", new String[] { userId }, "_id");
            } else {
                // for followings
                cursor = context.managedQuery(DataProvider.Tweets.CONTENT_URI, new String[] { "_id", "userid", "buddyname", "buddyscreenname", "imagesrc", "tweettext" }, "tweetercode=2 AND userid = ?", new String[] { userId }, "_id");
            }
            cursor.registerContentObserver(new TweetsRowObserver(new Handler()));
            cursor.setNotificationUri(context.getContentResolver(), DataProvider.Tweets.CONTENT_URI);
        } else {
            cursor.requery();
        }
        super.notifyDataSetChanged();
    }
    /**
     * The Handler is created on the thread that builds the observer, so onChange runs there and
     * refreshes the list on that thread.
     */
    class TweetsRowObserver extends ContentObserver {
        public TweetsRowObserver(Handler argHandler) {
            super(argHandler);
        }

        @Override
        public void onChange(boolean argSelfChange) {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return cursor.getCount();
    }

    @Override
    public Object getItem(int position) {
        cursor.moveToPosition(position);
        return cursor.getString(cursor.getColumnIndex("userid"));
    }

    @Override
    public long getItemId(int position) {
        cursor.moveToPosition(position);
        return cursor.getInt(cursor.getColumnIndex("_id"));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Hides the activity's "populating" label as soon as any row is drawn.
        if (getCount() > 0) {
            context.findViewById(R.id.lbl_populating_followers_following).setVisibility(View.GONE);
        }

        // Reuses recycled row views, so every branch below must reset visibility and enabled
        // state.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.followers_follwoing_row, parent, false);
        }

        // Bring the data at the correct position
        cursor.moveToPosition(position);

        String followersName = cursor.getString(cursor.getColumnIndexOrThrow("buddyname"));
        TextView name;

        name = (TextView) convertView.findViewById(R.id.follower_name);
        name.setText(followersName);

        String followersScreenName = cursor.getString(cursor.getColumnIndexOrThrow("buddyscreenname"));

        String imageUrl = cursor.getString(cursor.getColumnIndexOrThrow("imagesrc"));
        ImageView followersImage = (ImageView) convertView.findViewById(R.id.follower_Image);
        Drawable image = GetTweeterImage.ImageOperations(imageUrl);
        followersImage.setImageDrawable(image);

        String statusText = cursor.getString(cursor.getColumnIndexOrThrow("tweettext"));

        TextView status;
        status = (TextView) convertView.findViewById(R.id.follower_statusText);
        status.setText(statusText);

        // Looks up the Accounts row (service 7) whose userid matches this Tweets row. moveToFirst
        // assumes a match exists; without one, the reads of _id below throw.
        Cursor accountCursor = context.getContentResolver().query(DataProvider.Accounts.CONTENT_URI, null, "userid = ? and service = 7", new String[] { cursor.getString(cursor.getColumnIndex("userid")) }, null);
        accountCursor.moveToFirst();

        RelativeLayout  moreTweetsLayout = (RelativeLayout)convertView.findViewById(R.id.more_layout);
        // Only the last row shows "More"; with 10 rows, only position 9 gets it. The button's tag
        // is the account _id.
        if (cursor.getCount() - 1 == position) {
            moreTweetsLayout.setVisibility(View.VISIBLE);
            Button moreButton = (Button)convertView.findViewById(R.id.more_button);
            moreButton.setOnClickListener(moreButtonClickListener);
            moreButton.setTag(accountCursor.getInt(accountCursor.getColumnIndexOrThrow("_id")));
            // presencecode 2 is what refresh sets, so the button stays disabled while a reload is
            // pending.
            if(accountCursor.getInt(accountCursor.getColumnIndexOrThrow("presencecode")) == 2) {
                moreTweetsLayout.setEnabled(false);
                moreButton.setEnabled(false);
            } else {
                moreTweetsLayout.setEnabled(true);
                moreButton.setEnabled(true);
            }
        } else {
            moreTweetsLayout.setVisibility(View.GONE);
        }
        // contactjid carries the screen name and contactGroup carries the image URL. The activity
        // reads the screen name for its copy, message and block actions.
        RosterValue rosterValue = new RosterValue();
        rosterValue.contactjid = followersScreenName;
        rosterValue.contactalias = followersName;
        rosterValue.userid = cursor.getString(cursor.getColumnIndex("userid"));
        rosterValue.accountrowid = accountCursor.getInt(accountCursor.getColumnIndexOrThrow("_id"));
        rosterValue.statusmsg = statusText;
        rosterValue.messageRowid = cursor.getInt(cursor.getColumnIndex("_id"));
        rosterValue.contactGroup = imageUrl;
        convertView.setTag(rosterValue);
        // This cursor is opened for each row drawn and closed before returning.
        accountCursor.deactivate();
        accountCursor.close();
        return convertView;
    }


}
