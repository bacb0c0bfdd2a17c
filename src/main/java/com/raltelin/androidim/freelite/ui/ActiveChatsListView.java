/*
 * Shows the active conversations, both roster contacts and conferences, as a list filled by
 * ActiveChatListAdapter, and routes a tap to the chosen chat. What happens depends on the hosting
 * activity. In ActiveChatListActivity, onFinishInflate settles the screen at once when there are
 * zero or one entries, and a tap either returns the choice as a result or opens the chat. In
 * MessageActivity a tap swaps the open conversation in place, and in ConferenceActivity it starts
 * MessageActivity. Taps clear pending notifications keyed by row id plus a suffix and tell the IM
 * service which chat is now current.
 */
package com.raltelin.androidim.freelite.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.raltelin.androidim.freelite.R;
import com.raltelin.androidim.freelite.controller.IMServiceConnection;
import com.raltelin.androidim.freelite.controller.MunduIMNotificationManager;
import com.raltelin.androidim.freelite.controller.NotificationManagerInitException;
import com.raltelin.androidim.freelite.db.DataProvider;
import com.raltelin.androidim.freelite.util.Log;
import com.raltelin.androidim.freelite.util.ResourceUtils;
import com.raltelin.androidim.freelite.value.ConferenceValue;
import com.raltelin.androidim.freelite.value.RosterValue;

public class ActiveChatsListView extends ListView implements AdapterView.OnItemClickListener{
	/**
	 * The hosting activity, cast in the constructor, so inflating this view with a Context that is
	 * not an Activity throws ClassCastException.
	 */
	Activity context;
	public ActiveChatsListView(Context argContext, AttributeSet argAttrs) {
		super(argContext, argAttrs);
		context = (Activity) argContext;
		setTextFilterEnabled(true);
		// The adapter is set during construction, so the item count is already known when
		// onFinishInflate runs.
		ActiveChatListAdapter mAdapter = new ActiveChatListAdapter (context, R.layout.active_chatlist_row);
		setAdapter(mAdapter);
		Log.d("ActiveChatsListView-ActiveChatsListView() ",getCount()+"");
		setOnItemClickListener(this);
	}
	
	/**
	 * Finishing inflation is where the zero-entry and one-entry cases are settled, before the user
	 * sees the list.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		Log.d("ActiveChatsListView-onFinishInflate()", "");
		// Only ActiveChatListActivity gets this automatic handling; other hosts show the list
		// unchanged.
		if(context instanceof ActiveChatListActivity){
			// This intent has no target component and serves as the result data carrier when the
			// screen was opened for a result.
			Intent lActiveChatListActivity = new Intent();
			lActiveChatListActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			lActiveChatListActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			Log.d("ActiveChatsListView-onFinishInflate()"," getCount() "+getCount());
			switch (getCount()){
				// With no active chats there is nothing to show. A launch without extras goes on
				// to the accounts list, while a launch with extras reports result code 2 with no
				// data; both paths finish the screen.
				case 0:
					Bundle extras = context.getIntent().getExtras();          	
		        	if(extras == null){
		        		lActiveChatListActivity = new Intent(context, AccountsListActivity.class);
		        		lActiveChatListActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        		lActiveChatListActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    			context.startActivity(lActiveChatListActivity); 
		        	}else {
		        		context.setResult(2, null);
		        	} 
		        	context.finish();
					break;
				// With exactly one chat the list is skipped and that single conversation is used
				// directly.
				case 1:
					final Object lActiveChatObject = ((ActiveChatListAdapter)getAdapter()).getItem(0);
					Log.d("ActiveChatsListView-onFinishInflate()", "============================> OBJECT : "+lActiveChatObject);
					Log.d("ActiveChatsListView-onFinishInflate()", "============================> context : "+context.getCallingActivity());
					// A null calling activity means the screen was started without asking for a
					// result, so the chat is opened here; otherwise the value goes back to the
					// caller with result code 1.
					if(context.getCallingActivity() == null) {
					if(lActiveChatObject instanceof RosterValue) {
						RosterValue mRosterValue = (RosterValue)lActiveChatObject;
						try {
							// The notification key is the row id joined to a suffix, for example
							// row 5 gives "5CHATIM"; conferences use "CONFIM" instead.
							MunduIMNotificationManager.clearResetPendingNotifications(mRosterValue.rosterRowId + "CHATIM");
						} catch (NotificationManagerInitException e) {
							e.printStackTrace();
						}
						lActiveChatListActivity.putExtra("rostervalue", mRosterValue);
						ContactsListActivity.loadChatMessages(context, lActiveChatObject);
			    		context.finish();
					} else if (lActiveChatObject instanceof ConferenceValue){
						ConferenceValue mConferenceValue = (ConferenceValue)lActiveChatObject;
						ContactsListActivity.loadChatMessages(context, mConferenceValue);
						try {
							MunduIMNotificationManager.clearResetPendingNotifications(mConferenceValue.conferenceid + "CONFIM");
						} catch (NotificationManagerInitException e) {
							e.printStackTrace();
						}
						context.finish();
					}
					} else {
						if(lActiveChatObject instanceof RosterValue) {
							RosterValue mRosterValue = (RosterValue)lActiveChatObject;
							lActiveChatListActivity.putExtra("rostervalue", mRosterValue);
							context.setResult(1,lActiveChatListActivity);
							context.finish();
						} else if (lActiveChatObject instanceof ConferenceValue){
							lActiveChatListActivity.putExtra("conferencevalue", (ConferenceValue)lActiveChatObject);
							context.setResult(1,lActiveChatListActivity);
							context.finish();
						}
					}
					break;
				// With two or more chats the list stays on screen for the user to choose from.
				default:
				break;
			}
			
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// The clicked value is read from the row view's tag rather than from the adapter position.
		// A null tag, or one that is neither a RosterValue nor a ConferenceValue, makes the click
		// do nothing.
		Object lObject = view.getTag();
		Log.d("ActiveChatsListView-onItemClick()", "============================>  C L I C K E D : "+lObject);
		if ( lObject != null ){
			if (lObject instanceof RosterValue) {
				Log.d("ActiveChatsListView-onItemClick()", "============================> obj instanceof R O S T E R V A L U E ");
				RosterValue mRosterObject = (RosterValue) lObject;
				TextView contactNameTextView = (TextView) view.findViewById(R.id.contact_name);
				contactNameTextView.setText(mRosterObject.contactalias);
				
				if(context instanceof MessageActivity){
					Log.d("ActiveChatsListView-onItemClick()", "============================> context instanceof MessageActivity ");
					// CHAT_ID is a static string shared through ChatActivity and compared against
					// the row id as text, for example 12 against "12". When a different contact is
					// chosen, the pending draft is dropped and CHAT_ID is reset to "-1".
					if(!(mRosterObject.rosterRowId+"").equals(ChatActivity.CHAT_ID)){
						ChatActivity.CHAT_MESSAGE="";
						ChatActivity.CHAT_ID="-1";
						((MessageActivity) context).txtMsg.setText("");
					}
					// The old adapter's cursor is closed before a new MessageAdapter for the
					// chosen contact replaces it.
					ListView mMessageListView=(ListView) context.findViewById(R.id.messagelist);
					Cursor mCursor = ((MessageAdapter)mMessageListView.getAdapter()).accountsCursor;
					mCursor.deactivate();
					mCursor.close();
					mMessageListView.setAdapter(new MessageAdapter((MessageActivity)context,mRosterObject));
					mMessageListView.invalidate();
					(context.findViewById(R.id.active_chats_layout)).startAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_out_right));
					(context.findViewById(R.id.active_chats_button)).setBackgroundDrawable(null);
					ImageView lChatListIcon = (ImageView)context.findViewById(R.id.btn_open_chatlist);
					lChatListIcon.startAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_out_right));
					(lChatListIcon ).setImageResource(R.drawable.active_chats);
					(context.findViewById(R.id.active_chats_layout)).setVisibility(View.GONE);
					((ImageView) context.findViewById(R.id.service_img)).setImageResource(ResourceUtils.getServiceIcon(mRosterObject.contactservice));
					((TextView) context.findViewById(R.id.contactname)).setText(mRosterObject.contactalias);
					// The contact's owning account is looked up by userid, which is bound as an
					// argument, and by service number, which is written into the selection.
					Cursor cursor = context.getContentResolver().query(DataProvider.Accounts.CONTENT_URI,null,"userid=? and service="+(int) mRosterObject.userservice, new String[]{String.valueOf(mRosterObject.userid)},null);
					// The code expects at least one matching account row, because the first row is
					// read without checking.
					cursor.moveToFirst();
					int gAccountPresenceCode = cursor.getInt(cursor.getColumnIndexOrThrow("presencecode"));
					int gAccountAccountState = cursor.getInt(cursor.getColumnIndexOrThrow("loginstate"));
					// The input panel is enabled only if the contact is not blocked (code 1), the
					// account presence is below 127 and the login state is 0. For example, a
					// presence of 127 disables it.
					if(mRosterObject.contactBlockCode!=1 && gAccountPresenceCode<127 && gAccountAccountState==0) {
						Log.d("ActiveChatsListView-onItemClick()", "=====> BOTTOM PANEL : TRUE ");
						((MessageActivity) context).setBottomPanelEnabled(true);
					} else {
						((MessageActivity) context).setBottomPanelEnabled(false);
					}
					// For service 8, a contact presence of 127 disables the panel even when the
					// check above passed.
					if(mRosterObject.contactservice==8 && mRosterObject.contactPresencecode==127) {
						Log.d("ActiveChatsListView-onItemClick()", "=====> BOTTOM PANEL : FALSE ");
						((MessageActivity) context).setBottomPanelEnabled(false);
					}
					((ChatActivity) context).setSidePanelEnabled(true);
					// The account row id is copied onto the roster value before the cursor is
					// closed, because a closed cursor can no longer be read.
					mRosterObject.accountrowid =  cursor.getInt(cursor.getColumnIndex("_id"));
					cursor.deactivate();
					cursor.close();
					// The activity's intent and fields are updated so later reads in
					// MessageActivity and ChatActivity see the newly chosen contact.
					context.getIntent().putExtra("rostervalue", mRosterObject);
					((MessageActivity)context).rosterValue = mRosterObject;
					((ChatActivity)context).chatObject = mRosterObject;
					((ChatActivity) context).isTypingDisplayed = false;
		        	try {
						MunduIMNotificationManager.clearResetPendingNotifications(mRosterObject.rosterRowId + "CHATIM");
						// The id is plain integer addition, so row 5 cancels notification 13.
						MunduIMNotificationManager.cancelNotification(mRosterObject.rosterRowId + 8);
					} catch (NotificationManagerInitException e) {
						e.printStackTrace();
					}
				} else if( context instanceof ConferenceActivity ) { 
					Log.d("ActiveChatsListView-onItemClick()", "============================> context instanceof ConferenceActivity ");
					// Here the conference's own CONFERENCE_ID is compared with the shared CHAT_ID.
					// On a mismatch the draft is cleared and CHAT_ID becomes an empty string
					// rather than "-1".
					if(!((ConferenceActivity) context).CONFERENCE_ID.equals(ChatActivity.CHAT_ID)) {
						ChatActivity.CHAT_MESSAGE="";
						((ConferenceActivity) context).txtMsg.setText("");
						ChatActivity.CHAT_ID="";
					}
					// The message row id is looked up and passed to MessageActivity along with the
					// contact and contactlist set to "false".
					String messageRowId = ContactsListActivity.getMessageRowId(context, mRosterObject);
					Intent mMessageActivity = new Intent(context, MessageActivity.class);
					mMessageActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mMessageActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					mMessageActivity.putExtra("messagerowid", messageRowId);
					mMessageActivity.putExtra("contactlist", "false");
					mMessageActivity.putExtra("rostervalue", mRosterObject);
					try {
						MunduIMNotificationManager.clearResetPendingNotifications(mRosterObject.rosterRowId + "CHATIM");
					} catch (NotificationManagerInitException e) {
						e.printStackTrace();
					}
					context.startActivity(mMessageActivity);
					context.finish();
				} else if ( context instanceof ActiveChatListActivity ) {
					Log.d("ActiveChatsListView-onItemClick()", "============================> context instanceof ActiveChatListActivity ");
					try {
						MunduIMNotificationManager.clearResetPendingNotifications(mRosterObject.rosterRowId + "CHATIM");
					} catch (NotificationManagerInitException e) {
						e.printStackTrace();
					}	
		        	Log.d("ActiveChatsListView-onItemClick()", "============================> context.getCallingActivity() "+context.getCallingActivity());
					// The same split as in onFinishInflate: return the contact with result code 1
					// to a waiting caller, or open the chat directly.
					if ( context.getCallingActivity() != null ) {
						Intent lActiveChatListActivity = new Intent();
						lActiveChatListActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						lActiveChatListActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						lActiveChatListActivity.putExtra("rostervalue", mRosterObject);
						context.setResult(1, lActiveChatListActivity);
						context.finish();
					} else {
						ContactsListActivity.loadChatMessages(context, mRosterObject);
						context.finish();
					}
				}
				// This runs after whichever host branch was taken, including when no branch
				// matched. finish() only schedules closing, so the service still records the
				// chosen row id.
				IMServiceConnection.getIMService().setValueForChat(new Integer(mRosterObject.rosterRowId));
			} else if ( lObject instanceof ConferenceValue ) {
				Log.d("ActiveChatsListView-onItemClick()", "============================> obj instanceof C O N F E R E N C E V A L U E ");
					ConferenceValue mConferenceValue = (ConferenceValue) lObject;
					// A conference tap opens ConferenceActivity from any host and then finishes
					// the current screen.
					Intent mConferenceActivity = new Intent(context, ConferenceActivity.class);
					mConferenceActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mConferenceActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					mConferenceActivity.putExtra("conferencevalue", mConferenceValue);
					try {
						MunduIMNotificationManager.clearResetPendingNotifications(mConferenceValue.conferenceid + "CONFIM");
					} catch (NotificationManagerInitException e) {
						e.printStackTrace();
					}
					context.startActivity(mConferenceActivity);
					context.finish();
				// This runs after finish() and marks the conference as the current chat in the IM
				// service.
				IMServiceConnection.getIMService().setValueForChat(mConferenceValue);
			}
		}
	}
}
