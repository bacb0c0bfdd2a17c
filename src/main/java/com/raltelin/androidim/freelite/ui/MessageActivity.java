/*
 * Shows a one-to-one chat with a single roster contact, passed in the "rostervalue" intent extra.
 * onCreate builds the top panel, restores a pending draft, checks the owning account, marks the
 * contact's roster rows as an open chat and clears its pending notifications. sendMessage stores
 * each outgoing message in the message provider before handing it to the IM service. Menus and
 * dialogs drive block and unblock, history, conference invites, buddy location and file sending.
 * The MessageAdapter owns the account, contact-row and message cursors that the menus and
 * sendMessage consult and that onDestroy closes.
 */
package com.raltelin.androidim.freelite.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.raltelin.androidim.freelite.R;
import com.raltelin.androidim.freelite.controller.IMService;
import com.raltelin.androidim.freelite.controller.IMServiceConnection;
import com.raltelin.androidim.freelite.controller.MunduIMNotificationManager;
import com.raltelin.androidim.freelite.controller.NotificationManagerInitException;
import com.raltelin.androidim.freelite.db.DataProvider;
import com.raltelin.androidim.freelite.util.Config;
import com.raltelin.androidim.freelite.util.FileTransferThread;
import com.raltelin.androidim.freelite.util.Log;
import com.raltelin.androidim.freelite.util.LogWriter;
import com.raltelin.androidim.freelite.util.ResourceUtils;
import com.raltelin.androidim.freelite.value.RosterValue;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Message Activity Screen
 *
 */
public class MessageActivity extends ChatActivity {

	/**
	 * Contact shown in this chat. Block and unblock change its contactBlockCode and put it back
	 * into the intent, so later reads of the "rostervalue" extra see the new state.
	 */
	public RosterValue rosterValue;
	/**
	 * Dialog id passed to showDialog and removeDialog and matched in onCreateDialog.
	 */
	protected static final int DIALOG_BLOCK_CONTACT = 5;
	private final int CLICKANDSEND = 1;
	SharedPreferences sharedPreferences;
	/**
	 * Day count read in onRestart from the "Log Chats" preference, stored as a string with a
	 * default of "30"; a stored value that is not numeric would make Integer.valueOf throw
	 * NumberFormatException.
	 */
	int logChats;
	protected final long TYPINGTIME = 20000; // ms
	/**
	 * Inflated the first time a camera result arrives, then reused for later transfers and handed
	 * to each FileTransferThread.
	 */
	private View progressbar;
	
	/** method to be executed on start of this activity */
	@Override
	protected void onCreate(Bundle argSavedInstanceState) {
		super.onCreate(argSavedInstanceState);
		// -------------------------- Starts the "IM Service" start if it is not running
		IMServiceConnection.startService(this);

		// ============================== ESTABLISHING USER SETTINGS ===========================
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The typing-status setting defaults to true when the user never changed it.
		sendTypingStatus = sharedPreferences.getBoolean("Show Typing Status", true);

		Log.d("MessageActivity-onCreate()", "LOG CHAT FOR NO OF DAYS : " + logChats);
		Log.d("MessageActivity-onCreate()", "TYPING STATUS SETTING : " + sendTypingStatus);

		// ========================== SETTING THE LAYOUT ===========================
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		((LinearLayout) topPanel).addView(inflater.inflate(R.layout.message_top_panel, null, true));
		// A new chat screen starts with no typing indicator shown.
		isTypingDisplayed = false;

		// ========================== ESTABLISHING ROSTER VALUE ====================

		rosterValue = getIntent().getExtras().getParcelable("rostervalue");
		// The contact must arrive as a Parcelable under "rostervalue"; an intent without extras
		// fails on the line above. The same object is also exposed to the parent as chatObject.
		chatObject = rosterValue;
		// A draft in CHAT_MESSAGE is restored only when CHAT_ID names this contact's row, as set
		// in onPause; for example CHAT_ID "42" with rosterRowId 42 puts the text back. Resetting
		// to "" and "-1" makes the draft usable once.
		if (CHAT_MESSAGE != null && CHAT_MESSAGE.length() > 0) {
			if (CHAT_ID != null && !CHAT_ID.equals("-1")) {
				if (CHAT_MESSAGE.length() > 0
						&& CHAT_ID.equals(""+ rosterValue.rosterRowId)) {
					txtMsg.setText(CHAT_MESSAGE);
					CHAT_MESSAGE = "";
					CHAT_ID = "-1";
				}
			}
		}

		// ========================== TESTING FOR USER BLOCK STATUS
		if (rosterValue.contactBlockCode == 1) {
			Log.d("MessageActivity-onCreate()", "========> BOTTON PANEL : FALSE ");
			setBottomPanelEnabled(false);
		}

		// ==================== INITIALIZING MESSAGE ADAPTER ========================
		messageList.setAdapter(new MessageAdapter(this, rosterValue));

		// ==================================== CONTEXT MENU =======================================
		registerForContextMenu(messageList);

		// ==================== MESSAGE ACTIVITY ACCOUNT INFO AND AVOIDING ACCOUNT NEED TO RE - LOGIN CODE ================================

		Cursor tempCursor1;
		// Looks up the account that owns this contact by user id and service.
		tempCursor1 = getContentResolver().query(DataProvider.Accounts.CONTENT_URI, null,
						"userid=? and service=?",
						new String[] { String.valueOf(rosterValue.userid), String.valueOf(rosterValue.userservice) }, null);
		// When no account row matches, the panel is left as it is and accountrowid keeps the value
		// parcelled with the contact.
		if (tempCursor1.moveToFirst()) {

		// re login code
		if (tempCursor1.getInt(tempCursor1.getColumnIndexOrThrow("presencecode")) == 127 ||
				tempCursor1.getInt(tempCursor1.getColumnIndexOrThrow("loginstate")) > 0
				) {
			// A presence code of 127 or any positive login state disables input for this chat.
			setBottomPanelEnabled(false);
		}

		rosterValue.accountrowid = tempCursor1.getInt(tempCursor1.getColumnIndex("_id"));
		}

		// The cursor is only needed for these reads and is closed at once.
		tempCursor1.deactivate();
		tempCursor1.close();

		// Cancelling the pending notification
		try {
			// Notification keys are the roster row id followed by "CHATIM" or "POUNCE"; a manager
			// that failed to initialise is only logged, and the screen still opens.
			MunduIMNotificationManager.clearResetPendingNotifications(rosterValue.rosterRowId + "CHATIM");
			MunduIMNotificationManager.clearResetPendingNotifications(rosterValue.rosterRowId + "POUNCE");
		} catch (NotificationManagerInitException e2) {
			LogWriter.info(e2.toString());
			e2.printStackTrace();
		}

		// Selects the roster rows of this contact under this user and service, used by the update
		// below.
		String messageWhere = "userid=? and contactjid=? and userservice=?";
		String[] messageWhereArgs = new String[] { String.valueOf(rosterValue.userid), String.valueOf(rosterValue.contactjid), String.valueOf(rosterValue.userservice) };

		// related values for the chat parameter //

		ContentValues tempContentValue = new ContentValues();

		String messagerowid = ContactsListActivity.getMessageRowId(this,rosterValue);

		// Writes chat state 2 and the message row id to the matching roster rows. notifyChange
		// then lets any observer of the roster URI refresh.
		tempContentValue.put("chatstate", Byte.valueOf((byte) 2));
		tempContentValue.put("messagerowid", messagerowid);

		// adding chat state on the highlested contact

		getContentResolver().update(DataProvider.Roster.CONTENT_URI, tempContentValue,messageWhere, messageWhereArgs);
		getContentResolver().notifyChange(DataProvider.Roster.CONTENT_URI, null);

		/* ====================== SETTING TOP PANEL MESSAGE ACTIVITY ===============================*/
		
		ContactsListListener listener = new ContactsListListener();
		btnClose = (ImageView)topPanel.findViewById(R.id.btn_close);
		btnClose.setOnClickListener(listener);
		ImageView serviceImg = (ImageView) topPanel.findViewById(R.id.service_img);
		serviceImg.setImageResource(ResourceUtils.getServiceIcon(rosterValue.contactservice));

		TextView name = (TextView) topPanel.findViewById(R.id.contactname);
		name.setText(rosterValue.contactalias);
		
		txtMsg.requestFocus(); // to not let focus on the top panel
		// Tells the IM service which roster row is the open chat.
		IMServiceConnection.getIMService().setValueForChat(new Integer(rosterValue.rosterRowId));
		
		// The banner ad is added and loaded only when the app is not purchased.
		if(!Config.isPurchased)
		{
			AdView adView = new AdView(this, AdSize.BANNER, getString(R.string.admob_publisher_current_in_use));

			LinearLayout layout = (LinearLayout)findViewById(R.id.ad_message_layout);
			layout.setVisibility(View.VISIBLE);
			layout.addView(adView);
			AdRequest adRequest = new AdRequest();

			adView.loadAd(adRequest);
		}
		
	}

	// ============================= OPTION MENU ================================
	@Override
	public boolean onPrepareOptionsMenu(Menu argMenu) {
		// Runs each time the menu is shown, so the menu is rebuilt from scratch to reflect the
		// current block and account state.
		argMenu.clear();
		MenuInflater aMenuInflator = getMenuInflater();
		// An empty account cursor means the account no longer exists, and the menu is left empty.
		Cursor tempCursor = ((MessageAdapter) messageList.getAdapter()).accountsCursor;
		Log.d("MessageActivity-onPrepareOptionsMenu()","MessageActivity-onPrepareOptionsMenu() " + tempCursor);

		// checking whether the account on which it initiated to chat is existing or not
		if (tempCursor.getCount() == 0)
			return true;
		else {
			// Without the side panel, the cleared menu is passed to the parent unchanged.
			if (isSidePanelEnabled) {
				if (rosterValue.contactBlockCode == 1)
					aMenuInflator.inflate(R.menu.message_menu_blocked, argMenu);
				else
					aMenuInflator.inflate(R.menu.message_menu_unblocked, argMenu);
				// Service 8 contacts get neither conference nor block entries.
				if (rosterValue.contactservice == 8) {
					argMenu.removeItem(R.id.conference);
					argMenu.removeItem(R.id.block_contact);
				}
				if (!IMService.munduBuddyLocationEnable)
					argMenu.removeItem(R.id.buddy_location);
				
				// Unpurchased builds drop conference, file sending and buddy location on top of
				// the removals above.
				if (!Config.isPurchased) {
					argMenu.removeItem(R.id.conference);
					argMenu.removeItem(R.id.send_file);
					argMenu.removeItem(R.id.buddy_location);
				}
			}
			return super.onPrepareOptionsMenu(argMenu);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem argItem) {
		switch (argItem.getItemId()) {
			// Id 2 has no case in this class's onCreateDialog and falls through to the parent's.
			case R.id.quick_text 			: showDialog(2); break;
			case R.id.send_file 			:
				showDialog(R.string.DIALOG_SEND_FILE);
				break;
			// First sends the location request stanza to the contact, then opens
			// BuddyLocationActivity for the same contact.
			case R.id.buddy_location 		:	IMServiceConnection.getIMService().sendMessage(rosterValue,"<mundu ver='1.0' deviceid='1.0' type='get'><loc/></mundu>");
												Intent buddyLocationIntent = new Intent(getBaseContext(),BuddyLocationActivity.class);
												buddyLocationIntent.putExtra("rostervalue", rosterValue);
												startActivity(buddyLocationIntent);
												break;
			case R.id.conference			:	Log.d("MessageActivity-onOptionsItemSelected()","rosterValue presence code: " + rosterValue.contactPresencecode);
												Intent conferenceinviteIntent = new Intent(getBaseContext(),ConferenceInviteActivity.class);
												conferenceinviteIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												conferenceinviteIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
												conferenceinviteIntent.putExtra("accountrowid",rosterValue.accountrowid);
												conferenceinviteIntent.putExtra("userid",rosterValue.userid);
												// The contact is only pre-selected for the invite
												// when its presence code is below 127.
												if (rosterValue.contactPresencecode < 127) {
													conferenceinviteIntent.putExtra("contactid",rosterValue.contactjid);
												}
												conferenceinviteIntent.putExtra("userservice",rosterValue.userservice);
												startActivity(conferenceinviteIntent);
												break;
			// Code 2 asks the service to unblock. The local block code becomes 2, input is
			// re-enabled and the updated contact is put back into the intent.
			case R.id.unblock_contact		:	IMServiceConnection.getIMService().contactActivity(rosterValue, 2); // code 2 is for unblock
												Log.d("AccountsListActivity-onContextItemSelected()","unblocked");

												// setting the bottom panel
												Log.d("MessageActivity-onOptionsItemSelected()","========> BOTTON PANEL : TRUE ");
												setBottomPanelEnabled(true);
												rosterValue.contactBlockCode = 2;
												getIntent().putExtra("rostervalue", rosterValue);
												break;

			case R.id.history				:	Intent archiveintent = new Intent(getBaseContext(),ArchiveActivity.class);
												archiveintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												archiveintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

												archiveintent.putExtra("contact", rosterValue);
												// View level 1 is passed to ArchiveActivity with
												// this contact.
												archiveintent.putExtra("viewLevel", 1);
												startActivity(archiveintent);

												break;
			case R.id.block_contact			:	showDialog(DIALOG_BLOCK_CONTACT);
												break;
		}
		// Every item, including unknown ones, is reported as handled.
		return true;
	}

	// //////////////////////// CONTEXT MENU CODE BELOW
	// /////////////////////////////////////////
	@Override
	public void onCreateContextMenu(ContextMenu argMenu, View argView, ContextMenu.ContextMenuInfo argMenuInfo) {

		Log.d("MessageActivity-onCreateContextMenu()", "creating the context menu");
		// Adds one "copy" entry, whichever message row was long-pressed.
		argMenu.add(getString(R.string.copy));

	}

	// //////////////////////// CONTEXT MENU CODE ABOVE
	// ////////////////////////////////////////

	@Override
	protected void onStart() {
		super.onStart();
		Log.d("MessageActivity-onStart()", "MessageActivity-onStart()");

	}

	/* (non-Javadoc)
	 * @see com.raltelin.androidim.freelite.ui.ChatActivity#onRestart()
	 */
	@Override
	protected void onRestart() {
		Log.d("MessageActivity-onRestart()", "MessageActivity-onRestart()");
		super.onRestart();
		// Preferences are re-read because they may have changed while the screen was stopped. The
		// service is started again because onStop unbinds it.
		sendTypingStatus = sharedPreferences.getBoolean("Show Typing Status", true);
		logChats = Integer.valueOf(sharedPreferences.getString("Log Chats", "30"));
		IMServiceConnection.startService(this);

	}

	/* (non-Javadoc)
	 * @see com.raltelin.androidim.freelite.ui.ChatActivity#onResume()
	 */
	@Override
	protected void onResume() {
		Log.d("MessageActivity-onResume()", "MessageActivity-onResume()");

		super.onResume();
	}

	@Override
	protected void onStop() {
		Log.d("MessageActivity-onStop()", "MessageActivity-onStop()");
		super.onStop();
		// Unbinding here pairs with the startService calls in onCreate and onRestart.
		IMServiceConnection.unBindService(this);
	}

	/* (non-Javadoc)
	 * @see com.raltelin.androidim.freelite.ui.ChatActivity#sendMessage()
	 */
	@Override
	void sendMessage() {
		// No account row means the message cannot be sent, so the user is asked to log in again
		// instead.
		Cursor tempCursor = ((MessageAdapter) messageList.getAdapter()).accountsCursor;

		if (tempCursor.getCount() == 0)
			Toast.makeText(this, R.string.relogin, Toast.LENGTH_SHORT).show();
		else {
			ContentValues cValues = new ContentValues();
			// Surrounding whitespace is trimmed, and blank input sends nothing; for example "  hi
			// " is sent as "hi", while "   " is ignored.
			String msgBody = txtMsg.getText().toString().trim();

			if (msgBody.length() != 0) {
				// time addition
				Date date = new Date();
				// The timestamp uses local time in the form "yyyy-MM-dd HH:mm:ss".
				SimpleDateFormat d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String formatedDate = d.format(date);

				cValues.put("userservice", rosterValue.userservice);
				cValues.put("userid", rosterValue.userid);
				cValues.put("contactjid", rosterValue.contactjid);
				// The message is stored locally as sent by the user before it is handed to the
				// service, so it appears in the list even if the send fails later.
				cValues.put("isbyuser", true);
				cValues.put("messagebody", msgBody);
				cValues.put("time", formatedDate);
				txtMsg.setText("");
				getContentResolver().insert(DataProvider.Message.CONTENT_URI, cValues);
				getContentResolver().notifyChange(DataProvider.Message.CONTENT_URI, null);

				// Moves the list selection to the last row.
				int lastPosition = messageList.getCount() - 1;

				messageList.setSelection(lastPosition);

				// The same trimmed body that was stored is sent to the contact.
				IMServiceConnection.getIMService().sendMessage(rosterValue, msgBody);
				txtMsg.requestFocus();
				// reset the typing indicator after sending
				isTypingDisplayed = false;

			}

		}
	}
	// ===================================== DESTROY FUNCTION
	// =============================

	@Override
	protected void onDestroy() {
		Log.d("MessageActivity-onDestroy()", "MessageActivity-onDestroy()");

		Cursor accountCursor = ((MessageAdapter) messageList.getAdapter()).accountsCursor;
		Cursor contactRowCursor = ((MessageAdapter) messageList.getAdapter()).contactRowCursor;

		// A stop-typing notice (state 0) is sent only while both the contact row and the account
		// still exist.
		if (contactRowCursor.getCount() > 0 && accountCursor.getCount() > 0) {

			// -------------------------- Stop Chat / Typing Notifications for this contact-

			IMServiceConnection.getIMService().sendTypingNotification(rosterValue, 0);
		}
		// All three adapter cursors are closed before the parent is destroyed.
		contactRowCursor.deactivate();
		contactRowCursor.close();
		accountCursor.deactivate();
		accountCursor.close();
		((MessageAdapter) messageList.getAdapter()).cursor.close();

		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see com.raltelin.androidim.freelite.ui.ChatActivity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int argId) {
		switch (argId) {
		case DIALOG_BLOCK_CONTACT:
			// The title includes the contact's jid. Every button and cancel path removes the
			// dialog, so it is rebuilt next time.
			alertDialog = new AlertDialog.Builder(MessageActivity.this).setIcon(R.drawable.question).setTitle(getString(R.string.block_dialog_title, rosterValue.contactjid)).setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface argDialog, int argWhich) {
					Log.d("-onClick()","should block at this point");
					
					// Code 1 asks the service to block. The local copy is marked blocked, input is
					// disabled and the contact is put back into the intent.
					IMServiceConnection.getIMService().contactActivity(rosterValue, 1);
					Log.d("AccountsListActivity-onContextItemSelected()","blocked");
					Log.d("DialogBlockContact-onClick()","========> BOTTON PANEL : FALSE ");
					rosterValue.contactBlockCode = 1;
					setBottomPanelEnabled(false);
					getIntent().putExtra("rostervalue", rosterValue);
					
					removeDialog(DIALOG_BLOCK_CONTACT);
				}
			}).setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					removeDialog(DIALOG_BLOCK_CONTACT);
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface argDialog) {
					removeDialog(DIALOG_BLOCK_CONTACT);
				}
			}).create();
			return alertDialog;

		// String resource ids double as dialog ids for the file-sending dialogs.
		case R.string.DIALOG_SEND_FILE:
			// The current contact is stored in the intent before either file source is chosen.
			getIntent().putExtra("rostervalue", rosterValue);
			LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(R.layout.send_file_option_dialog, null);
			Button btnBrowser = (Button)v.findViewById(R.id.btn_browser);
			btnBrowser.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View argV) {
					// Replaces the source chooser with the file browser dialog.
					removeDialog(R.string.DIALOG_SEND_FILE);
					showDialog(R.string.DIALOG_SEND_FILE_BY_BROWSER);
				}
			});
			
			Button btnCamera = (Button)v.findViewById(R.id.btn_camera);
			btnCamera.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View argV) {
					// The camera is started with request code 1, which onActivityResult handles,
					// only when the SD card check passes; otherwise an error dialog is shown.
					if (ResourceUtils.checkForSDCard(getBaseContext())) {
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivityForResult(intent, 1);
					}
					else {
						showDialog(R.string.sd_card_error_message);
					}
					// The source chooser is removed on both paths.
					removeDialog(R.string.DIALOG_SEND_FILE);
				}
			});
			alertDialog = new AlertDialog.Builder(MessageActivity.this).setView(v).setIcon(R.drawable.question).setTitle(getString(R.string.select_source)).setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface argDialog) {
					removeDialog(R.string.DIALOG_SEND_FILE);
				}
			}).create();
			return alertDialog;
		case R.string.DIALOG_SEND_FILE_BY_BROWSER:
			// The browser dialog wraps a FileBrowserDialog view and is titled with the contact's
			// alias.
			FileBrowserDialog fileBrowserDialog = new FileBrowserDialog(this, null);
			alertDialog = new AlertDialog.Builder(MessageActivity.this).setView(fileBrowserDialog).setTitle(getString(R.string.send_file_by_browser_title, rosterValue.contactalias)).setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface argDialog) {
					removeDialog(R.string.DIALOG_SEND_FILE_BY_BROWSER);
				}
			}).create();
			return alertDialog;
		case R.string.sd_card_error_message:
			// Plain notice dialog; OK and cancel both remove it so it is rebuilt when shown again.
			alertDialog = new AlertDialog.Builder(MessageActivity.this)
							.setMessage(R.string.sd_card_error_message)
							.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener()
											{
												public void onClick(DialogInterface argDialog, int argWhich) {
													removeDialog(R.string.sd_card_error_message);
												}
											}
											)
							.setOnCancelListener(new DialogInterface.OnCancelListener()
											{
												public void onCancel(DialogInterface argDialog) {
													removeDialog(R.string.sd_card_error_message);
												}
											}
											)
							.create();
			return alertDialog;
		default:
			// Any other id, such as the quick-text dialog, is left to the parent.
			return super.onCreateDialog(argId);
		}
	}

	// ================================= OPTION MENU CODE BELOW =======================================
	@Override
	public boolean onCreateOptionsMenu(Menu argMenu) {
		Log.d("MessageActivity-onCreateOptionsMenu()", "MessageActivity-onCreateOptionsMenu()");
		argMenu.clear();
		MenuInflater aMenuInflator = getMenuInflater();

		// As in onPrepareOptionsMenu, a missing account leaves the menu empty while still
		// reporting success.
		Cursor tempCursor = ((MessageAdapter) messageList.getAdapter()).accountsCursor;

		// testing for blocked user and contact
		if (tempCursor.getCount() == 0)
			return true;
		else {
			// Both of the first two branches inflate the blocked menu, so a block code of 1 alone
			// chooses it.
			if (!isBottomPanelEnabled && rosterValue.contactBlockCode == 1)
				aMenuInflator.inflate(R.menu.message_menu_blocked, argMenu);

			else if (rosterValue.contactBlockCode == 1) {
				aMenuInflator.inflate(R.menu.message_menu_blocked, argMenu);
			} else {
				aMenuInflator.inflate(R.menu.message_menu_unblocked, argMenu);

			}

			// Same removals as onPrepareOptionsMenu; the purchase-based removals are applied
			// there.
			if (rosterValue.contactservice == 8) {
				argMenu.removeItem(R.id.conference);
				argMenu.removeItem(R.id.block_contact);
			}
			if (!IMService.munduBuddyLocationEnable)
				argMenu.removeItem(R.id.buddy_location);
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Records this contact's row so the draft check in a later onCreate only restores text for
		// the same contact.
		CHAT_ID = "" + rosterValue.rosterRowId;

	}

	@Override
	protected void onSaveInstanceState(Bundle argOutState) {
		Log.d("MessageActivity-onSaveInstanceState()", "MessageActivity-onSaveInstanceState()");

		// Only a non-empty draft is saved, so "messageText" is absent when the box was empty.
		if (txtMsg.getText().length() > 0) {
			Log.d("MessageActivity-onSaveInstanceState()", "text saved is "	+ txtMsg.getText().toString());
			argOutState.putString("messageText", txtMsg.getText().toString());
		}
		super.onSaveInstanceState(argOutState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle argSavedInstanceState) {
		Log.d("MessageActivity-onRestoreInstanceState()", "MessageActivity-onRestoreInstanceState()");

		// The key is missing when no draft was saved.
		String temp = argSavedInstanceState.getString("messageText");
		txtMsg.setText(temp);
		super.onRestoreInstanceState(argSavedInstanceState);
	}
	
	@Override
	protected void onActivityResult(int argRequestCode, int argResultCode, Intent argData) {
		super.onActivityResult(argRequestCode, argResultCode, argData);
		Log.d("MessageActivity-onActivityResult()", "============================> HERE ");
		switch (argRequestCode) {
		// Request code 1 is the camera capture started from the send-file dialog.
		case 1:
			switch (argResultCode) {
			case Activity.RESULT_OK:
				Log.d("MessageActivity-onActivityResult()", "User decided to send photo");
				// A request code 1 result carries the file path in the "file" extra; without it
				// there is nothing to send.
				String fileName = argData == null ? null : argData.getStringExtra("file");
				if (fileName == null)
					break;
				Log.d("MessageActivity-onActivityResult()", "argData file name : " + fileName);
				File file = new File(fileName);
				Log.d("MessageActivity-onActivityResult()", "File retrieved : " + file.getAbsolutePath());
				// The stub can be inflated only once. On a later attempt findViewById no longer
				// finds it, the inflate call throws, and the already inflated layout is looked up
				// by its own id.
				if (progressbar == null) {
					try {
						progressbar = ((ViewStub)findViewById(R.id.progressbar_layout)).inflate();
					}
					catch (NullPointerException exception) {
						progressbar = findViewById(R.id.progressbar_inflated);
					}
				}
				progressbar.setVisibility(View.VISIBLE);
				TextView fName = (TextView)findViewById(R.id.filename);
				// Shows the path of the file being sent above the progress bar.
				fName.setText(getString(R.string.sending_file, fileName));
				// created file transfer thread;
				try {
					// Failure to post the sending notification is printed and does not stop the
					// transfer.
					MunduIMNotificationManager.notifySendingFile();
				} catch (NotificationManagerInitException e) {
					e.printStackTrace();
				}
				// The transfer runs on its own thread with this activity and the progress view
				// passed in.
				FileTransferThread thread = new FileTransferThread(file, this, progressbar);
				thread.start();
				
				break;
			default:
				// Cancelled or failed captures only log.
				Log.d("MessageActivity-onActivityResult()", "User decided not to send photo");
				break;
			}
			break;

		}
	}
}
