/*
 * A ListView that only adds the two-argument constructor, which layout inflation calls.
 */
package com.raltelin.androidim.freelite.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class MessageList extends ListView {

	public MessageList(Context context, AttributeSet attrset) {
		super(context, attrset);
	}

}
