/*
 * A list view that builds its own invite adapter from the hosting activity and toggles a contact's
 * selection when a row is tapped. The checked state is kept as a "true"/"false" string tag on the
 * row's check image. The adapter's populateView sets that tag and this class flips it, so the
 * image, the tag and the adapter's selection maps change together.
 */
package com.raltelin.androidim.freelite.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.raltelin.androidim.freelite.R;
import com.raltelin.androidim.freelite.value.RosterValue;

public class ConferenceInviteListView extends ListView implements AdapterView.OnItemClickListener {

	Context context;

	public ConferenceInviteListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		// The context must be a ConferenceInviteActivity, or this cast throws during inflation.
		// Each row is built from conference_invite_row.
		setAdapter(new ConferenceInviteListViewAdapter((ConferenceInviteActivity) context,
		    R.layout.conference_invite_row));
		setOnItemClickListener(this);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The RosterValue tag is attached to the row by the adapter's populateView.
		RosterValue rosterValue = (RosterValue) view.getTag();
		ImageView flagSelected = (ImageView) view.findViewById(R.id.check_invite);
		Object tag = flagSelected.getTag();
		// A null tag counts as unselected, so the first tap selects the row.
		if (tag == null || "false".equals((String)tag)) {
		  flagSelected.setImageResource(R.drawable.tick_box);
		  flagSelected.setTag("true");
		  ((ConferenceInviteListViewAdapter)getAdapter()).addToInviteList(rosterValue);
		}
		else {
		  flagSelected.setImageResource(R.drawable.box);
		  flagSelected.setTag("false");
		  ((ConferenceInviteListViewAdapter)getAdapter()).removeFromInviteList(rosterValue);
		}
	}
}
