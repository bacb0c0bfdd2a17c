/*
 * A list view embedded in ContactsListActivity that shows pending contact requests through
 * AddContactsListViewAdapter. Tapping a row opens AddContactReceivedActivity for that request,
 * dismisses the hosting dialog and finishes the hosting activity.
 */
package com.raltelin.androidim.freelite.ui;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.raltelin.androidim.freelite.R;
import com.raltelin.androidim.freelite.util.Log;
import com.raltelin.androidim.freelite.util.LogWriter;
import com.raltelin.androidim.freelite.value.RosterValue;

public class AddContactsListView extends ListView implements AdapterView.OnItemClickListener {
	ContactsListActivity activity = null;
	
	public AddContactsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // The cast requires this view to be inflated with a ContactsListActivity as its context;
        // any other context throws ClassCastException.
        activity = (ContactsListActivity)context;
        
        AddContactsListViewAdapter adapter = new AddContactsListViewAdapter(activity,R.layout.add_contact_dialog_row);
		this.setAdapter(adapter);
		this.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter's populateView stores a RosterValue, with accountrowid filled, as each row's
		// tag.
		RosterValue rosterValue = (RosterValue)view.getTag();
		LogWriter.info("AddContactsListView-onItemClick() "+rosterValue);
		Log.d("AddContactsListView-onItemClick()","============================>  "+rosterValue);
		Intent intent = new Intent(activity, AddContactReceivedActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Stored under the same key that AddContactReceivedActivity.onCreate reads.
		intent.putExtra("rostervalue", rosterValue);
		activity.startActivity(intent);	
		// the add contact dialog of ContactsListActivity
		activity.dismissDialog(6);
		activity.finish();
	
		
	}
	

}
