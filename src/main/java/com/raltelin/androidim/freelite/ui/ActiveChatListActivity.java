package com.raltelin.androidim.freelite.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.raltelin.androidim.freelite.R;
import com.raltelin.androidim.freelite.controller.IMServiceConnection;

/**
 * Screen listing the active chats, conferences and pending conference invitations. The list
 * itself (ActiveChatsListView) picks the chat, returns it to a caller that asked for a result,
 * or leaves at once when there is nothing or only one thing to choose.
 */
public class ActiveChatListActivity extends Activity implements View.OnTouchListener {

	@Override
	protected void onCreate(Bundle argSavedInstanceState) {
		// Started before the layout, so the list finds the service and IMService sees this
		// screen as the current one while the invitations are on show.
		IMServiceConnection.startService(this);
		super.onCreate(argSavedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.active_chats);

		View chatsToContacts = findViewById(R.id.chats_to_contacts);
		chatsToContacts.setOnTouchListener(this);
		chatsToContacts.setOnClickListener(new View.OnClickListener() {
			public void onClick(View argV) {
				showContactsList();
			}
		});
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Paired with startService in onCreate and onRestart.
		IMServiceConnection.unBindService(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		IMServiceConnection.startService(this);
	}

	/**
	 * Swaps the contacts button image on press and release; returning false leaves the click to
	 * the view.
	 */
	public boolean onTouch(View argV, MotionEvent argEvent) {
		ImageView btnContactList = (ImageView) argV.findViewById(R.id.btn_contact_list);
		switch (argEvent.getAction()) {
		case MotionEvent.ACTION_DOWN:
			btnContactList.setImageResource(R.drawable.buddies_press_1);
			break;
		case MotionEvent.ACTION_UP:
			btnContactList.setImageResource(R.drawable.buddies_unpress_1);
			break;
		}
		return false;
	}

	/**
	 * Same way back as the chat screen: CLEAR_TOP reuses the contact list below, and finishing
	 * keeps this screen off the back stack.
	 */
	private void showContactsList() {
		Intent contactsList = new Intent(this, ContactsListActivity.class);
		contactsList.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		contactsList.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		contactsList.putExtra("from", "ChatActivity");
		startActivity(contactsList);
		finish();
	}
}
