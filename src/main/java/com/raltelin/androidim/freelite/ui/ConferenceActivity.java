/*
 * Shows one group conversation on the shared chat screen and sends its messages. onCreate reads
 * the ConferenceValue from the launching intent, finds the matching account row, binds a
 * ConferenceMessageAdapter for the conference id and hands the value to the IM service.
 * sendMessage stores each outgoing message as a conference message row before asking the service
 * to deliver it with the account row id and conference id found at creation. The typed draft is
 * kept across a pause in the CHAT_MESSAGE and CHAT_ID fields this class does not declare, and the
 * service is started in onCreate and onRestart and unbound in onStop.
 */
package com.raltelin.androidim.freelite.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.raltelin.androidim.freelite.R;
import com.raltelin.androidim.freelite.controller.IMServiceConnection;
import com.raltelin.androidim.freelite.controller.MunduIMNotificationManager;
import com.raltelin.androidim.freelite.controller.NotificationManagerInitException;
import com.raltelin.androidim.freelite.db.DataProvider;
import com.raltelin.androidim.freelite.util.FileTransferThread;
import com.raltelin.androidim.freelite.util.Log;
import com.raltelin.androidim.freelite.util.ResourceUtils;
import com.raltelin.androidim.freelite.value.ConferenceValue;

import java.io.File;
import java.util.ArrayList;

/**
 * Reuses the chat screen's panels, message list and text field, and adds a participant list and a
 * send-file flow through managed dialogs.
 */
public class ConferenceActivity extends ChatActivity {
	
	/**
	 * Dialog id that showDialog passes to onCreateDialog for the participant list.
	 */
	private static final int DIALOG_CONFERENCE_CONTACTS = 31;	
	private View progressbar;
	/**
	 * The _id of the account row whose userid and service match the conference; it stays 0 when no
	 * row is found and is passed to the service and the invite screen.
	 */
	private int rowId;
	private byte serviceId;
	private String userid;
	private final int CLICKANDSEND = 1;
	/**
	 * Null until onCreate finds the "conferencevalue" extra; both options-menu methods read its
	 * role and userservice, so that extra must be present.
	 */
	public ConferenceValue conferenceValue = null;
	
	View conferenceContacts;
	/**
	 * Key that ties message rows, the participant query and the saved draft to this conference.
	 */
	protected String CONFERENCE_ID = null;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle argSavedInstanceState) {
		super.onCreate(argSavedInstanceState);

		// Started before any IMServiceConnection.getIMService() call further down this method.
		IMServiceConnection.startService(this);

		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Conference header inflated into the inherited topPanel, which is cast to LinearLayout
		// and so must be one.
		View v = inflater.inflate(R.layout.conference_top_panel, null, true);
		((LinearLayout)topPanel).addView(v);				
		
		// getExtras() must not be null; CONFERENCE_ID is read this early so the draft check below
		// can match it.
		Parcelable draftObj = getIntent().getExtras().getParcelable("conferencevalue");
		if (draftObj != null)
			CONFERENCE_ID = ((ConferenceValue)draftObj).conferenceid;
		//Restore the unsent message typed into this conference before the activity was paused.
		if (CHAT_MESSAGE != null 
				&& CHAT_MESSAGE != "" 
				&& CHAT_ID != null 				
				&& CHAT_ID.length()>0 
				&& CHAT_MESSAGE.length()>0
				&& CHAT_ID.equals(CONFERENCE_ID)) {
			// Both fields are cleared once the draft is restored, so it cannot be restored into
			// another screen later.
			txtMsg.setText(CHAT_MESSAGE);
			CHAT_ID = CHAT_MESSAGE = "";
		}
				
		
		Intent intent = getIntent();
		Bundle b = intent.getExtras();
		Parcelable obj = b.getParcelable("conferencevalue");
		if (obj != null) {
			conferenceValue = (ConferenceValue)obj;
			userid = conferenceValue.userid;
			serviceId = conferenceValue.userservice;
			CONFERENCE_ID = conferenceValue.conferenceid;			
			
			// The userid is bound as an argument while the service number is appended straight
			// into the selection text.
			Cursor cursor = managedQuery(DataProvider.Accounts.CONTENT_URI, new String[]{"_id","presencecode","loginstate"},"userid=? AND service="+conferenceValue.userservice,new String[]{String.valueOf(userid)}, null);
			boolean found = cursor.moveToFirst();
			//Presence code 127 means the account is offline
			if (found && (cursor.getInt(cursor.getColumnIndexOrThrow("presencecode")) == 127 || cursor.getInt(cursor.getColumnIndexOrThrow("loginstate")) > 0))
				setBottomPanelEnabled(false);
			
			if (found)
				rowId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
			// Without a matching row, rowId keeps its current value, which is 0 on a fresh
			// instance.
			conferenceValue.accountrowid = rowId;
			
			// The cursor is read only once, so it stops being managed before being closed;
			// otherwise the activity would still try to handle it in later lifecycle steps.
			stopManagingCursor(cursor);
			cursor.deactivate();
			cursor.close();
			
		}
		// The adapter's cursor and accountsCursor are closed in onDestroy, and sendMessage reads
		// accountsCursor.
		messageList.setAdapter(new ConferenceMessageAdapter(this, CONFERENCE_ID));

		ContactsListListener contactsListListener = new ContactsListListener();
		btnClose = (ImageView)topPanel.findViewById(R.id.btn_close);
		btnClose.setOnClickListener(contactsListListener);

		ImageView serviceImg = (ImageView)topPanel.findViewById(R.id.service_img);
		serviceImg.setImageResource(ResourceUtils.getServiceIcon(serviceId));
		txtMsg.requestFocus();
		
		// Tells the service which conversation is open; chatObject is the inherited field for the
		// current chat.
		IMServiceConnection.getIMService().setValueForChat(conferenceValue);
		chatObject = conferenceValue;
		
		conferenceContacts = findViewById(R.id.conference_contacts);
		conferenceContacts.setOnClickListener(new ConferenceContactsListener());
		
		// A long press on a message opens the context menu built in onCreateContextMenu.
		registerForContextMenu(messageList);
		
	}

	class ConferenceContactsListener implements  View.OnClickListener{

		public void onClick(View argV) {
			showDialog(DIALOG_CONFERENCE_CONTACTS);
		}
	}

	/**
	 * Order: account check, text check, local insert, list scroll, then delivery through the
	 * service.
	 */
	@Override
	void sendMessage() {
		Cursor accountsCursor = ((ConferenceMessageAdapter)messageList.getAdapter()).accountsCursor;
		// With no account rows the user is asked to log in again and the typed text is left in the
		// field.
		if (accountsCursor.getCount()==0) {
			Toast.makeText(ConferenceActivity.this, R.string.relogin, Toast.LENGTH_SHORT).show();
			return;			
		}
		
		ContentValues row = new ContentValues();
		String msg = txtMsg.getText().toString().trim();

		// Text that is empty after trimming is ignored and the field is not cleared.
		if (msg.length()==0)
		{
			return;
		}

		row.put("userservice", serviceId);
		row.put("userid", userid);
		// Marks the row as sent by this user.
		row.put("isbyuser", true);
		row.put("messagebody", msg);
		row.put("time", System.currentTimeMillis());
		row.put("conferenceid", CONFERENCE_ID);		
		txtMsg.setText("");
		getContentResolver().insert(DataProvider.ConferenceMessage.CONTENT_URI, row);
		// Tells observers of the conference message URI to reload, so the new row appears in the
		// list.
		getContentResolver().notifyChange(DataProvider.ConferenceMessage.CONTENT_URI, null);

		int count = messageList.getCount();
		// Scrolls to the last row, for example position 4 when the list holds 5 rows.
		messageList.setSelection((count - 1));

		IMServiceConnection.getIMService().sendConferenceMessage(rowId,CONFERENCE_ID,msg);
		txtMsg.requestFocus();

	}

	@Override
	protected void onPause() {

		Log.d("ConferenceActivity-onPause()",
		"ConferenceActivity-onPause()");
		// A draft is saved only when text remains, so an empty field leaves earlier draft values
		// as they are.
		if (txtMsg.getText().length() > 0) {
			CHAT_MESSAGE = txtMsg.getText().toString();
			CHAT_ID = CONFERENCE_ID;			
		}
		super.onPause();
	}

	/**
	 * Rebuilt each time the menu opens, so it is empty while the bottom panel is disabled. Invite
	 * is disabled when role is not 1 and the service is 4.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		if(isBottomPanelEnabled){
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.conference_menu, menu);
									
			if(conferenceValue.role != 1 && conferenceValue.userservice==4) 
				menu.findItem(R.id.invite).setEnabled(false);
		}

		return true;
		
	}

	/**
	 * Applies the same invite rule as onPrepareOptionsMenu, which clears and re-inflates this menu
	 * before it is shown.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.conference_menu, menu);
		if(conferenceValue.role != 1 && conferenceValue.userservice==4) 
			menu.findItem(R.id.invite).setEnabled(false);
		return true;
	}

	/**
	 * Each dialog here calls removeDialog when it is closed, so the activity builds it again on
	 * the next showDialog instead of reusing a cached copy.
	 */
	protected Dialog onCreateDialog(int id) {

		switch (id) {
		case DIALOG_CONFERENCE_CONTACTS:

			// Starts with the user's own id, then adds each non-empty contactjid not already
			// present; rows "a", "a", "" give [userid, "a"].
			ArrayList<String> conferenceContacts = new ArrayList<String>();
			conferenceContacts.add(userid);
			ListView listView = new ListView(this);
			Cursor cursor = getContentResolver().query(DataProvider.ActiveConference.CONTENT_URI, new String[]{"contactjid"}, 
					"conferenceid= ? and state=2",new String[]{String.valueOf(CONFERENCE_ID)},null);
			while(cursor.moveToNext()){
				String contactid = cursor.getString(cursor.getColumnIndexOrThrow("contactjid"));
				if (contactid != null && contactid.length() > 0) {
					if (!conferenceContacts.contains(contactid))
						conferenceContacts.add(contactid);
				}
			}
			ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this,R.layout.spinner_view,conferenceContacts);
			spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
			listView.setAdapter(spinnerArrayAdapter);
			// The strings are already copied into the list, so the cursor can be closed before the
			// dialog is shown.
			cursor.deactivate();
			cursor.close();
			
			alertDialog = new AlertDialog.Builder(this).setInverseBackgroundForced(true)
			.setView(listView)
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface argDialog) {
					Log.d("-onCancel()","clicked back button");
					removeDialog(DIALOG_CONFERENCE_CONTACTS);
				}
			})
			.create();

			return alertDialog;
			
		// Chooser between the file browser and the camera.
		case R.string.DIALOG_SEND_FILE:
			LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.send_file_option_dialog, null);
			Button btnSendByBrowser = (Button)layout.findViewById(R.id.btn_browser);
			btnSendByBrowser.setOnClickListener(new View.OnClickListener() {
				public void onClick(View argV) {
					// The chooser is removed before the browser dialog opens.
					ConferenceActivity.this.removeDialog(R.string.DIALOG_SEND_FILE);
					showDialog(R.string.DIALOG_SEND_FILE_BY_BROWSER);
				}
			});

			Button btnSendByCamera = (Button)layout.findViewById(R.id.btn_camera);
			btnSendByCamera.setOnClickListener(new View.OnClickListener() {					


				public void onClick(View argV) {
					// The camera is launched with request code 1 only when the SD card check
					// passes; otherwise the error dialog is shown.
					if (ResourceUtils.checkForSDCard(getBaseContext())) {
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						ConferenceActivity.this.startActivityForResult(intent, 1);
					} else  showDialog(R.string.sd_card_error_message);
					// The chooser is removed on both paths.
					ConferenceActivity.this.removeDialog(R.string.DIALOG_SEND_FILE);
				}
			});

			alertDialog = new AlertDialog.Builder(this).setView(layout)
			.setIcon(R.drawable.question)
			.setTitle(getString(R.string.select_source))
			.setOnCancelListener(new DialogInterface.OnCancelListener() {

				public void onCancel(DialogInterface arg0) {

					ConferenceActivity.this.removeDialog(R.string.DIALOG_SEND_FILE);
				}
			})
			.create();
			return alertDialog;
		case R.string.DIALOG_SEND_FILE_BY_BROWSER:

			FileBrowserDialog dd = new FileBrowserDialog(this, null);
			alertDialog = new AlertDialog.Builder(this)
			.setView(dd)
			.setTitle(getString(R.string.send_file_by_browser_title_conference))
			.setOnCancelListener(new DialogInterface.OnCancelListener() {

				public void onCancel(DialogInterface arg0) {
					ConferenceActivity.this.removeDialog(R.string.DIALOG_SEND_FILE_BY_BROWSER);
				}
			})
			.create();
			return alertDialog;
		// Removed both on OK and on cancel, so it is built fresh each time.
		case R.string.sd_card_error_message:
			
			alertDialog = new AlertDialog.Builder(this)
			.setMessage(R.string.sd_card_error_message)
			.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface argDialog,int which) {
					ConferenceActivity.this.removeDialog(R.string.sd_card_error_message);					
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				public void onCancel(DialogInterface arg0) {
					ConferenceActivity.this.removeDialog(R.string.sd_card_error_message);
					
				}
			})
			.create();

			return alertDialog;		
				
		}

		// Ids not handled above, including the quick-text dialog 2, go to the parent activity.
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.invite:

			Intent intent = new Intent(this, ConferenceInviteActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("accountrowid", rowId);
			intent.putExtra("userid", userid);
			intent.putExtra("userservice", serviceId);
			intent.putExtra("additionalinvite", true);
			// additionalinvite and conferenceid tell the invite screen to add people to this
			// conference.
			intent.putExtra("conferenceid", CONFERENCE_ID);
			startActivity(intent);
			break;
		case R.id.quick_text:
			showDialog(2);
			break;
		case R.id.send_file:
			Parcelable p = conferenceValue;
			// Writes the current conference back into this activity's intent before the send-file
			// dialogs open.
			getIntent().putExtra("conferencevalue", p);
			showDialog(R.string.DIALOG_SEND_FILE);
			break;
		}	

		return true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d("ConferenceActivity-onStop()","");
		// Paired with startService in onRestart.
		IMServiceConnection.unBindService(this);
	}

	@Override
	protected void onDestroy() {
		Log.d("ConferenceActivity-onDestroy()","");
		// Both adapter cursors are closed here; the adapter must still be the
		// ConferenceMessageAdapter set in onCreate.
		Cursor c = ((ConferenceMessageAdapter)messageList.getAdapter()).cursor;
		c.deactivate();
		c.close();
		
		c = ((ConferenceMessageAdapter)messageList.getAdapter()).accountsCursor;
		c.deactivate();
		c.close();

		super.onDestroy();		
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		IMServiceConnection.startService(this);

		Log.d("ConferenceActivity-onRestart()","");			
	}

	@Override
	public void onCreateContextMenu(ContextMenu argMenu, View argView, ContextMenu.ContextMenuInfo argMenuInfo) 
	{		
		Log.d("ConferenceActivity-onCreateContextMenu()","creating the context menu");
		// The only context-menu item is Copy.
		argMenu.add(getString(R.string.copy));
	}

	@Override
	protected void onActivityResult(int argRequestCode, int argResultCode, Intent argData) {
		super.onActivityResult(argRequestCode, argResultCode, argData);

		Log.d("ConferenceActivity-onActivityResult()","============================> HERE ");
		// Request code 1 is the camera request started from the send-file chooser.
		switch (argRequestCode) {
		case 1:			
			switch (argResultCode) {
			case RESULT_OK:
				Log.d("ConferenceActivity-onActivityResult()","User decided to send photo");
				// The path comes from the "file" extra; missing data or a missing extra ends the
				// case without sending.
				String fileName = argData == null ? null : argData.getStringExtra("file");
				if (fileName == null)
					break;
				Log.d("ConferenceActivity-onActivityResult()","argData file name : "+fileName);
				File imageFile = new File(fileName);
				Log.d("ConferenceActivity-onActivityResult()","File retrieved : "+imageFile.getAbsolutePath());	
				// The ViewStub can be inflated only once and then leaves the layout, so a later
				// lookup returns null and the catch falls back to the inflated view's id.
				if (progressbar == null) {
					try {
						ViewStub stub = ((ViewStub)findViewById(R.id.progressbar_layout));
						progressbar = stub.inflate();
					} catch (NullPointerException exception) {
						progressbar = findViewById(R.id.progressbar_inflated);
					}
				}
				progressbar.setVisibility(View.VISIBLE);
				TextView fileNameText = (TextView)findViewById(R.id.filename);
				fileNameText.setText(getString(R.string.sending_file, fileName));
				
				try {
					// A notification failure is only printed; the transfer still starts.
					MunduIMNotificationManager.notifySendingFile();
				} catch (NotificationManagerInitException e) {
					e.printStackTrace();
				}
				// The thread receives the file, this activity and the progress view.
				FileTransferThread thread = new FileTransferThread(imageFile, this, progressbar);
				thread.start();

				break;
			default:
				Log.d("ConferenceActivity-onActivityResult()","User decided not to send photo");				
				
			}
			break;
		}
	}

}
