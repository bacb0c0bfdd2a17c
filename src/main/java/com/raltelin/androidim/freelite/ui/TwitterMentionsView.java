/*
 * A ListView that builds its own mentions adapter, so it must be inflated inside a
 * TwitterMentionsActivity or the cast fails.
 */
package com.raltelin.androidim.freelite.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.raltelin.androidim.freelite.R;

public class TwitterMentionsView extends ListView {
	

	public TwitterMentionsView(Context argContext, AttributeSet argAttrs) {
		super(argContext, argAttrs);
		TwitterMentionsAdapter baseAdapter = new TwitterMentionsAdapter(
				(TwitterMentionsActivity) argContext,
				R.layout.tweets_row);
		setAdapter(baseAdapter);
	}

}
