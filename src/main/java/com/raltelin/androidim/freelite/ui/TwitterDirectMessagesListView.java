package com.raltelin.androidim.freelite.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.raltelin.androidim.freelite.R;

public class TwitterDirectMessagesListView extends ListView {

	/**
	 * Instantiates a new direct messages list view.
	 * 
	 * @param context
	 *            The context for the list view
	 * @param attrs
	 *            The attributes of the list view.
	 */
	public TwitterDirectMessagesListView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The context is cast to TwitterDirectMessagesActivity, so this view can only be inflated
		// inside that activity. Its intent must carry "accountValue".
		TwitterDirectMessagesAdapter followersAdapter = new TwitterDirectMessagesAdapter(
				(TwitterDirectMessagesActivity) context, R.layout.followers_follwoing_row);
		setAdapter(followersAdapter);
	}

}
