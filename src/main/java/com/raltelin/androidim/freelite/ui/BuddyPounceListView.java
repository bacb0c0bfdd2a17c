/*
 * ListView for use in XML layouts that, when constructed, attaches a BuddyPounceListAdapter using
 * buddypounce_row, so its context must be an Activity or the cast fails.
 */
package com.raltelin.androidim.freelite.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.raltelin.androidim.freelite.R;

public class BuddyPounceListView extends ListView {

    public BuddyPounceListView(final Context argContext, AttributeSet argAttrs) {
    	
        super(argContext, argAttrs);
        
        BuddyPounceListAdapter adapter = new BuddyPounceListAdapter(
        		(Activity)argContext, R.layout.buddypounce_row);
        setAdapter(adapter);
        
    }
	
    
}
