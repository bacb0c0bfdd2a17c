/*
 * A ListView, built from layout XML, that installs its own TwitterLatestTweetsAdapter; its context
 * must be a TwitterLatestTweetsActivity, or the cast throws ClassCastException.
 */
package com.raltelin.androidim.freelite.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.raltelin.androidim.freelite.R;

public class TwitterLatestTweetsListView extends ListView {
	public TwitterLatestTweetsListView(Context argContext, AttributeSet argAttrs) {
		super(argContext, argAttrs);
		TwitterLatestTweetsAdapter baseAdapter = new TwitterLatestTweetsAdapter((TwitterLatestTweetsActivity)argContext, 
				R.layout.tweets_row);
		setAdapter(baseAdapter);
	}
}
