/*
 * A ListView that builds its own TwitterFollowersFollowingAdapter when inflated. The inflating
 * context must be a TwitterFollowersFollowingActivity, or the cast throws ClassCastException.
 */
package com.raltelin.androidim.freelite.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.raltelin.androidim.freelite.R;

public class TwitterFollowersFollowingListView extends ListView {
   
    public TwitterFollowersFollowingListView(Context argContext, AttributeSet argAttrs) {
        super(argContext, argAttrs);
        TwitterFollowersFollowingAdapter baseAdapter = new TwitterFollowersFollowingAdapter((TwitterFollowersFollowingActivity)argContext, R.layout.followers_follwoing_row);
        setAdapter(baseAdapter);
    }

}
