/*
 * A list of contacts that belongs to ContactsListActivity and handles clicks on its rows. A click
 * turns the row into a RosterValue and looks up that contact's account row. It then asks the
 * activity to open either the blocked-chat dialog or the chat messages. After inflation, an empty
 * list makes the view query accounts, and it switches the activity to the accounts list when no
 * account matches.
 */
package com.raltelin.androidim.freelite.ui;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.raltelin.androidim.freelite.R;
import com.raltelin.androidim.freelite.db.DataProvider;
import com.raltelin.androidim.freelite.util.Log;
import com.raltelin.androidim.freelite.value.RosterValue;

public class ContactListView extends ListView implements AdapterView.OnItemClickListener {
	ContactsListActivity context;
	
	private boolean showloading = true;
	private static final int DIALOG_BLOCKED_CHAT = 5;
	
	public ContactListView(Context argContext, AttributeSet attrs) {
		super(argContext, attrs);
		// The cast throws ClassCastException if this view is inflated in any other context. The
		// stored activity is what onFinishInflate and onItemClick call back into.
		context=(ContactsListActivity)argContext;
		Log.d("ContactListView-ContactListView()", "argContext "+argContext);
		this.setOnItemClickListener(this);
		
		this.setTextFilterEnabled(true);

	}
	protected void onFinishInflate(){
		super.onFinishInflate();
		
		if(context instanceof ContactsListActivity){
			Log.d("ActiveChatsListView-onFinishInflate()", " getCount() "+getCount());
			switch(getCount()){
			case 0 :{
				// no contacts shown: fall back to the accounts list when no account is active
				Cursor tempCursor = context.getContentResolver().query(DataProvider.Accounts.CONTENT_URI, null, "presencecode<127 AND loginstate = 0 AND service != 7", null, null);
				// Only when no account row matches the filter is the activity switched to the
				// accounts list; the cursor is closed in both cases.
				if (tempCursor.getCount() == 0){
					context.loadAccountsListForNoActiveAccounts();
				}
				tempCursor.deactivate();
				tempCursor.close();
				break;
			}
			default:
				break;
			}
		}
		if(showloading){
			showloading = false;
		}
	}
	
	
	@Override
	public  void onItemClick(AdapterView<?> argParent, View argView, int argPosition,
			long argId) {
		Object objTag  = argView.getTag();
		Log.d("ContactListView-onItemClick()", "onItemClick "+objTag+" argPosition "+argPosition +" argId "+argId);
		// A row with no tag is ignored, and so is one whose roster value resolves to null.
		if(objTag!=null){
			RosterValue rosterValue = null; 
			if(objTag instanceof RosterValue){
				rosterValue = (RosterValue)objTag; 
			}else{
				// When the row's own tag is not a RosterValue, the value is taken from the child
				// view with id first_child. Any other tag type there throws ClassCastException.
				rosterValue = (RosterValue)argView.findViewById(R.id.first_child).getTag(); 
			}
			if(rosterValue == null ){
				return;
			}
			// The userid is bound as an argument and the service is appended as an int. If no
			// account row matches, the click is dropped.
			Cursor c=context.getContentResolver().query(DataProvider.Accounts.CONTENT_URI, null, "userid=? and service="+(int)rosterValue.userservice, new String[]{String.valueOf(rosterValue.userid)},null);
			if(!c.moveToFirst()){
				c.deactivate();
				c.close();
				return;
			}
			// The account row id is written into the roster value so that the dialog or the chat
			// loader receives it.
			rosterValue.accountrowid=c.getInt(c.getColumnIndex("_id"));
			c.deactivate();
			c.close();
			
			// Block code 1 marks a blocked contact. The value is stored as the "contact" extra on
			// the activity's intent so that the dialog with id 5 can read it.
			if(1 == rosterValue.contactBlockCode){
				Parcelable rosterValueForBlockedChatDialog = rosterValue ;
				context.getIntent().putExtra("contact", rosterValueForBlockedChatDialog);
				context.showDialog(DIALOG_BLOCKED_CHAT);
			}else{
				context.loadChatMessages(context, rosterValue);
				
			}
			
		}
	}


	
	
}
