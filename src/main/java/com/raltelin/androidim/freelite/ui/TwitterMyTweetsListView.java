/*
 * ListView inflated from layout XML that builds and attaches its own TwitterMyTweetsAdapter.
 */
package com.raltelin.androidim.freelite.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.raltelin.androidim.freelite.R;

public class TwitterMyTweetsListView extends ListView
{
	public TwitterMyTweetsListView(Context argContext, AttributeSet argAttrs)
	{
		super(argContext, argAttrs);
		// The context must be a TwitterMyTweetsActivity, or this cast throws ClassCastException.
		TwitterMyTweetsAdapter baseAdapter = new TwitterMyTweetsAdapter((TwitterMyTweetsActivity) argContext, R.layout.my_tweets_row);
		setAdapter(baseAdapter);
	}
}
