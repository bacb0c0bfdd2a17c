/*
 * Lists accounts inside a dialog; tapping one opens ConferenceInviteActivity for that account and
 * removes dialog 4 from the host activity. The context must be a ContactsListActivity because the
 * constructor casts it for the adapter.
 */
package com.raltelin.androidim.freelite.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.raltelin.androidim.freelite.R;
import com.raltelin.androidim.freelite.value.AccountValue;

public class ConferenceDialogListView extends ListView implements AdapterView.OnItemClickListener{

	Activity context;
	
	public ConferenceDialogListView(Context argContext, AttributeSet argAttrs) {
		super(argContext, argAttrs);
		context = (Activity)argContext;		
		setAdapter(new ConferenceDialogListViewAdapter((ContactsListActivity) argContext,R.layout.conference_dialog_list_row));		
		setOnItemClickListener(this);
	}

	public void onItemClick(AdapterView<?> argAdapterView, View argView, int argPosition, long argId) {
		// The row tag holds the AccountValue set by the adapter's getView.
		AccountValue ac = (AccountValue)argView.getTag();		
		Intent intent = new Intent(context, ConferenceInviteActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("accountrowid", ac.rowId);
		intent.putExtra("userid", ac.userName);
		intent.putExtra("userservice", ac.service);		
		context.startActivity(intent);
		// Closes the dialog that holds this list once the invite screen has started.
		context.removeDialog(4);
		
	}
}
