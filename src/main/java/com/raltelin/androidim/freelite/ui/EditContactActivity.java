/*
 * Screen for editing one roster contact, received as the launching intent's "contact" extra: its
 * alias, group, block state and buddy pounce. onCreate fills the group spinner from roster group
 * names, then prefills the form from the contact and wires Save to commitEdit. commitEdit sends
 * edit and block requests to the IM service, writes pounce rows through the content provider, and
 * then finishes. A content observer on the accounts table closes the screen when the contact's
 * account goes offline or disappears. onDestroy reopens the contact list after a successful save.
 */
package com.raltelin.androidim.freelite.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.raltelin.androidim.freelite.R;
import com.raltelin.androidim.freelite.controller.IMServiceConnection;
import com.raltelin.androidim.freelite.db.DataProvider;
import com.raltelin.androidim.freelite.util.Config;
import com.raltelin.androidim.freelite.util.Log;
import com.raltelin.androidim.freelite.util.ResourceUtils;
import com.raltelin.androidim.freelite.value.RosterValue;

import java.util.ArrayList;

public class EditContactActivity extends Activity {
	
	/**
	 * Dialog ids passed to showDialog and resolved in onCreateDialog.
	 */
	private static final int DIALOG_NEW_GROUP = 0;
	private static final int DIALOG_BLOCK= 1;

	/**
	 * Set only after commitEdit succeeds; onDestroy reads it to decide whether to relaunch
	 * ContactsListActivity.
	 */
	private boolean refreshContactActivity = false; 
	
	private Spinner groupsSpinner;
	private Spinner accountsSpinner;
	private RosterValue contactEdit;
	/**
	 * Cursor over active accounts that is kept open so that its registered RowObserver receives
	 * change notifications; it is closed in onDestroy.
	 */
	private Cursor accountCursor;
	/**
	 * Distinct group names, with the "add new group" entry always last; groups added through the
	 * dialog are inserted just before that entry.
	 */
	private ArrayList<String> groupListG = new ArrayList<String>();
	/**
	 * Holds whichever dialog onCreateDialog built most recently, exposed through getAlertDialog.
	 */
	private AlertDialog alertDialog;
	private CheckBox checkboxBlockBuddy;
	private TextView lblBlockBuddy;
	private CheckBox checkboxBuddyPounce;
	private TextView lblBuddyPounce;
	/**
	 * Position of the last real group chosen. It is restored when the new-group dialog is
	 * cancelled or its input is rejected.
	 */
	private int prevSelectedGroupIndex;
	
	
	public AlertDialog getAlertDialog() {
		return alertDialog;
	}

	@Override
	public void onCreate(Bundle argSavedInstanceState) {
		Log.d("EditContactActivity-onCreate()", "created");
		super.onCreate(argSavedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.edit_contact);
		
		// The service is started here and in onRestart and unbound in onStop, so each visible
		// period has one start and one unbind.
		IMServiceConnection.startService(EditContactActivity.this);
		groupsSpinner = (Spinner) findViewById(R.id.contact_group);
		checkboxBlockBuddy = (CheckBox) findViewById(R.id.block_buddy);
		lblBlockBuddy = (TextView) findViewById(R.id.lbl_block_buddy);
		
		checkboxBuddyPounce = (CheckBox) findViewById(R.id.buddy_pounce);
		lblBuddyPounce = (TextView) findViewById(R.id.lbl_buddy_pounce);
		
		
		// The rows of this cursor are not read. It exists so that provider changes to the Accounts
		// URI, via setNotificationUri, reach the RowObserver.
		accountCursor = getContentResolver().query(DataProvider.Accounts.CONTENT_URI, new String[]{"userid", "presencecode"}, "presencecode<127 AND loginstate = 0", null, null);
		RowObserver observer = new RowObserver(new Handler(),DataProvider.Accounts.CONTENT_URI);
		accountCursor.registerContentObserver(observer);
		accountCursor.setNotificationUri(getContentResolver(), DataProvider.Accounts.CONTENT_URI);
		// Must run before populateDataForEdit, which selects the contact's group by scanning this
		// adapter.
		populateGroupSpinner();
		Intent intent = getIntent();
		// The intent must carry extras with a "contact" Parcelable; if there are no extras,
		// getExtras() returns null and this line throws.
		contactEdit = intent.getExtras().getParcelable("contact");
		
		populateDataForEdit();	
		groupsSpinner.setOnItemSelectedListener(new SpinnerListener());		
		Button button_AddContact = (Button) findViewById(R.id.button_cancel);
		button_AddContact.setOnClickListener(new View.OnClickListener() {
			public void onClick(View argV) {
				Log.d("EditContactActivity-onClick()","clicked cancel...");
				finish();

			}
		});
		
		
		BlockBuddyClickListener blockBuddyClickListener = new BlockBuddyClickListener();
		checkboxBlockBuddy.setOnClickListener(blockBuddyClickListener);
		// Tapping the label of an unchecked box opens the confirmation dialog, which checks the
		// box on Yes. Tapping the label of a checked box unchecks it at once, with no dialog.
		lblBlockBuddy.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (!checkboxBlockBuddy.isChecked())
					EditContactActivity.this.showDialog(DIALOG_BLOCK);
				else
					checkboxBlockBuddy.setChecked(false);				

			}
		});
		
		// Hiding the pounce controls leaves the checkbox in its prefilled state, so commitEdit's
		// pounce branch sees no change in unpurchased builds.
		if(!Config.isPurchased){
			View buddyPounceCHK = (View)findViewById(R.id.buddy_pounce);
			View buddyPounceLBL = (View)findViewById(R.id.lbl_buddy_pounce);
			
			buddyPounceCHK.setVisibility(View.GONE);
			buddyPounceLBL.setVisibility(View.GONE);
		}
		BuddyPounceListener buddyPounceListener = new BuddyPounceListener();
		
		// Only the label gets this listener; the checkbox toggles itself when tapped.
		lblBuddyPounce.setOnClickListener(buddyPounceListener);
		
		
	}

	
	private void commitEdit(){
		
		Spinner spinner_SelectAccount = groupsSpinner;
		String selectedGrpStr = spinner_SelectAccount.getSelectedItem().toString().trim();
		
		// A blank group makes ResourceUtils report the error_contact_group message, and nothing is
		// saved.
		boolean validateStatus = ResourceUtils.validateFieldAgainstBlankEntry(this, getString(R.string.error_contact_group), selectedGrpStr);
		if(validateStatus){

			TextView thisForm_Field;
			String selectedStr;   
			thisForm_Field = (EditText) findViewById(R.id.contact_alias);
			selectedStr = thisForm_Field.getText().toString().trim();			
			
			RosterValue contact = new RosterValue();
			if(selectedStr.length() == 0) {				
				thisForm_Field = (TextView) findViewById(R.id.contact_jid);
				selectedStr = thisForm_Field.getText().toString().trim();
				contact.contactalias=selectedStr;
			}else {
				contact.contactalias = selectedStr;
			}
			contact.contactGroup = selectedGrpStr;		
			
			// Identity fields come from the original contact; only the alias and the group come
			// from the form.
			contact.rosterRowId = contactEdit.rosterRowId;
			contact.accountrowid = contactEdit.accountrowid;
			contact.contactjid = contactEdit.contactjid;
			contact.userid = contactEdit.userid;
			contact.contactservice = contactEdit.contactservice;
			
			if(contact.contactjid.contains("hotmail") || contact.contactjid.contains("live") || contact.contactjid.contains("msn")){
				contact.contactservice = 2;
				Log.d("EditContactActivity-commitEdit()", "Editing msn contact present in yahoo account");
			}
			
			// Request 4 is sent only when the alias or the group differs from the original
			// contact.
			if(contact.contactalias.equals(contactEdit.contactalias) && contact.contactGroup.equals(contactEdit.contactGroup))
				Log.d("EditContactActivity-commitEdit()", "N O   A C T I O N   F O R   C O N T A C T   E D I T");
			else{
				Log.d("EditContactActivity-commitEdit()", "C O N T A C T   E D I T");
				IMServiceConnection.getIMService().contactActivity(contact, 4);
			}
			  
			// Code 2 with the box checked sends request 1, and code 1 with the box unchecked sends
			// request 2. Any other combination sends nothing.
			if(2 == contactEdit.contactBlockCode && checkboxBlockBuddy.isChecked() ){
						Log.d("EditContactActivity-commitEdit()", "B L O C K I N G");
						IMServiceConnection.getIMService().contactActivity(contactEdit, 1);
			}else if(1 == contactEdit.contactBlockCode && !checkboxBlockBuddy.isChecked() ){
				Log.d("EditContactActivity-commitEdit()", "U N B L O C K I N G");
				IMServiceConnection.getIMService().contactActivity(contactEdit, 2);
			}else{
				Log.d("EditContactActivity-commitEdit()", "N O  A C T I O N  for block/unblock");
			}
			
			//Inserting entry for BuddyPounce
			if(contactEdit.buddyPounceCode == 0 && checkboxBuddyPounce.isChecked() ){
				ContentValues pounceContentValue = new ContentValues();
				pounceContentValue.put("service",contactEdit.userservice);
				pounceContentValue.put("account",contactEdit.userid );
				pounceContentValue.put("contactjid", contactEdit.contactjid );
				getContentResolver().insert(DataProvider.BuddyPounce.CONTENT_URI, pounceContentValue);
				
				
				Uri rosterUri = ContentUris.withAppendedId(DataProvider.Roster.CONTENT_URI, contactEdit.rosterRowId);
				ContentValues rosterContentValue = new ContentValues();
				rosterContentValue.put("buddypounce", 1);
				getContentResolver().update(rosterUri, rosterContentValue, null, null);
				Log.d("EditContactActivity-commitEdit()", "A D D I N G   P O U N C E");
			}else if(contactEdit.buddyPounceCode > 0 && !checkboxBuddyPounce.isChecked() ){
				//delete
				String selection="service="+(int)contactEdit.userservice+" and account=? and contactjid=?";
				getContentResolver().delete(DataProvider.BuddyPounce.CONTENT_URI, selection,
						new String[]{String.valueOf(contactEdit.userid), String.valueOf(contactEdit.contactjid)});
				
				Uri rosterUri = ContentUris.withAppendedId(DataProvider.Roster.CONTENT_URI, contactEdit.rosterRowId);
				ContentValues initialValues = new ContentValues();
				initialValues = new ContentValues();
				initialValues.put("buddypounce", 0);
				getContentResolver().update(rosterUri, initialValues, null, null);
				Log.d("EditContactActivity-commitEdit()", "R E M O V I N G   P O U N C E");
			}else{
				Log.d("EditContactActivity-commitEdit()", "N O  A C T I O N  for pounce");
			}
			
			
			Toast.makeText(EditContactActivity.this,R.string.successfully_edited_buddy, Toast.LENGTH_SHORT).show();
			// Set before finish so that onDestroy relaunches the contact list.
			refreshContactActivity = true;
			finish();
		}else{
			Log.d("EditContactActivity-commitEdit()", "validation failed");
		}
	}
	
	
	
	
	/**
	 * Runs after the tap has already toggled the checkbox. A box that is now checked asks for
	 * confirmation, and the dialog's No or back unchecks it again; unchecking needs no dialog.
	 */
	class BlockBuddyClickListener implements View.OnClickListener{

		public void onClick(final View v) {
			if(EditContactActivity.this.checkboxBlockBuddy.isChecked()){
				
				EditContactActivity.this.showDialog(DIALOG_BLOCK);
			}		
		}		
	}
	
	class RowObserver extends ContentObserver{

		public RowObserver(Handler argHandler, Uri argUri) {
			super(argHandler);
		}

		@Override
		public void onChange(boolean argSelfChange) {
			
			// close the editor once the contact's account goes offline or away
			Cursor tempCursor = getContentResolver().query(DataProvider.Accounts.CONTENT_URI, 
					new String[]{"presencecode", "loginstate"}, "userid=?", new String[]{String.valueOf(contactEdit.userid)}, null);
			tempCursor.moveToFirst();
			// The screen closes when the account row is gone, its presencecode is 127, or its
			// loginstate is above 0. The count test comes first, so an empty cursor never reaches
			// getInt.
			if((tempCursor.getCount() == 0) || (tempCursor.getInt(tempCursor.getColumnIndexOrThrow("presencecode")) == 127 ) || (tempCursor.getInt(tempCursor.getColumnIndexOrThrow("loginstate")) > 0 )){
				finish();
			}
			tempCursor.deactivate();
			tempCursor.close();
		}		
	}

	class SpinnerListener implements AdapterView.OnItemSelectedListener{

		public void onItemSelected(AdapterView<?> argSpinner, View argArg1,
				 int argArg2, long argArg3) {
			// One listener class can serve several spinners and branches on the view id.
			if(argSpinner.getId() == R.id.contact_group){
				Log.d("EditContactActivity-onItemSelected()", "clicked on group spinner");
				// Choosing the "add new group" entry opens the dialog. Any other choice is
				// remembered so that the dialog can restore it.
				if(getString(R.string.add_new_group).equals(argSpinner.getSelectedItem().toString()))
					showDialog(DIALOG_NEW_GROUP);
				else{
					prevSelectedGroupIndex = argSpinner.getSelectedItemPosition();
					Log.d("EditContactActivity-onItemSelected()", "clicked some other group.. setting previous group");
				}
			}else
			if (argSpinner.getId() == R.id.spinner_select_account){
				
				populateToolTips();
			}
			
		}
		
		
		
		
		/**
		 * Sets the jid hint from the selected account's service: 1, 5 and 6 get the hint without a
		 * domain, and 2, 3 and 4 get the hint with a domain. Any other service leaves the hint
		 * unchanged.
		 */
		private void populateToolTips(){
			Cursor selectedAccountCursor;
			EditText contactJid = (EditText) findViewById(R.id.contact_jid);
			//		get the user name corresponding the selected item
			Object selectedItem = accountsSpinner.getSelectedItem();
			Log.d("EditContactActivity-populateToolTips()", "============================> SELECTED OBJECT "+selectedItem);
			String selectedAccount = (String)selectedItem;
			selectedAccountCursor = getContentResolver().query(DataProvider.Accounts.CONTENT_URI, 
					new String[]{"service"},"userid = ?", new String[]{String.valueOf(selectedAccount)}, null );
			selectedAccountCursor.moveToFirst();
			// Assumes the account exists; if no row matches, moveToFirst fails and getInt throws.
			int selectedAccountService = selectedAccountCursor.getInt(selectedAccountCursor.getColumnIndexOrThrow("service"));

			if( 1 == (byte)selectedAccountService
				|| 6 == (byte)selectedAccountService
				|| 5 == (byte)selectedAccountService
				) {
				contactJid.setHint(R.string.tooltip_without_domain);
			}else if (2 == (byte)selectedAccountService
					|| 4 == (byte)selectedAccountService
					|| 3 == (byte)selectedAccountService
					){
				contactJid.setHint(R.string.tooltip_with_domain);
			}
			selectedAccountCursor.deactivate();
			selectedAccountCursor.close();
		}
		
		
		public void onNothingSelected(AdapterView<?> argArg0) {
			
		}
		
	};
	
	
	class BuddyPounceListener implements View.OnClickListener{

		public void onClick(final View v) {
			int id = v.getId();
			switch(id){
			// Only the label's id is handled; each tap flips the checkbox.
			case R.id.lbl_buddy_pounce:
				if(!checkboxBuddyPounce.isChecked())		
					checkboxBuddyPounce.setChecked(true);
				else{
					checkboxBuddyPounce.setChecked(false);
				}
			}
			
		}		
	}
	
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
			// The entered name must be non-blank and not already listed. It is inserted before the
			// last entry, the adapter is rebuilt, and the new entry is selected at size minus 2.
			// For example, [Friends, Work, Add new] becomes [Friends, Work, Family, Add new], and
			// position 2 is selected.
			case DIALOG_NEW_GROUP:{
				LayoutInflater factory = LayoutInflater.from(this);
				final View textEntryView = factory.inflate(R.layout.enter_text, null);
				alertDialog = new AlertDialog.Builder(EditContactActivity.this)
					.setView(textEntryView)
					.setIcon(R.drawable.alert_dialog_icon)
					.setIcon(R.drawable.disable_bg)
					.setTitle(getString(R.string.enter_group_name))
					.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {					
						public void onClick(DialogInterface argDialog, int argWhich) {
							Log.d("EditContactActivity-onClick()", "clicked new group");
							String groupName = ((EditText)((AlertDialog)argDialog).findViewById(R.id.enter_text)).getText().toString();
							boolean validate1 = ResourceUtils.validateFieldAgainstBlankEntry(EditContactActivity.this.getBaseContext(), 
									EditContactActivity.this.getBaseContext().getString(R.string.error_contact_group), groupName);
							if(validate1){
								if(!groupListG.contains(groupName)) {
									// The insert index relies on the "add new group" entry being
									// last, which populateGroupSpinner guarantees.
									groupListG.add(groupListG.size() - 1, groupName);
									ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(EditContactActivity.this, 
											R.layout.spinner_view, groupListG);
									groupsSpinner.setAdapter(dataAdapter);
									dataAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
									groupsSpinner.setSelection(groupListG.size()-2, true);
									groupsSpinner.setSelected(true);
								} else {								
									// Duration 0 is Toast.LENGTH_SHORT.
									Toast.makeText(getBaseContext(), R.string.group_exist, 0).show();
									groupsSpinner.setSelection(prevSelectedGroupIndex);
								}
							}else{
								groupsSpinner.setSelection(prevSelectedGroupIndex);
							}
						}
					})
					.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Log.d("EditContactActivity-onContextItemSelected()", "clicked cancel");
							groupsSpinner.setSelection(prevSelectedGroupIndex);
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener(){
											public void onCancel(DialogInterface argDialog){
												Log.d("EditContactActivity-onCancel()", "clicked back button");
												groupsSpinner.setSelection(prevSelectedGroupIndex);
											}
					
									 	})
					
					.create();
				// This dialog is never removed, so the Activity reuses this instance, including
				// its typed text, on later showDialog calls.
				dialog = alertDialog;
				break;
			}

			// Every button and the back key remove this dialog, so it is rebuilt each time. Yes
			// checks the box, while No or back unchecks it.
			case DIALOG_BLOCK: {
				alertDialog = new AlertDialog.Builder(EditContactActivity.this)
				.setIcon(R.drawable.question)
				.setTitle(getString(R.string.block_dialog_title, contactEdit.contactjid))
				.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface argDialog, int argWhich) {
						checkboxBlockBuddy.setChecked(true);
						removeDialog(DIALOG_BLOCK);
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface argDialog) {
						checkboxBlockBuddy.setChecked(false);
						removeDialog(DIALOG_BLOCK);
					}
				})
				.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						checkboxBlockBuddy.setChecked(false);						
						removeDialog(DIALOG_BLOCK);
					}
				})				
				.create();							
								
				dialog = alertDialog;	
				break;
			}
			default: {
				// An unknown id returns null, and the Activity then shows no dialog.
				dialog = null;
			}
		}
		return dialog;

	}
	
	/**
	 * Rebuilds the group list from every roster row in cursor order, skipping null, empty and
	 * repeated names, then appends the "add new group" entry last.
	 */
	private void populateGroupSpinner(){
		Log.d("EditContactActivity-populateGroupSpinner()", "populating");
		if(groupListG.size()>0){
			Log.d("EditContactActivity-populateGroupSpinner()", "reached here");
			groupListG.clear();
		}
		
		Cursor groupCursor = getContentResolver().query(DataProvider.Roster.CONTENT_URI, new String[]{"groupname"}, null, null, null);
		while(groupCursor.moveToNext()) {
			String currentGroup = groupCursor.getString(groupCursor.getColumnIndexOrThrow("groupname"));
			if(currentGroup == null || currentGroup.length() <= 0 || groupListG.contains(currentGroup))
				continue;
			groupListG.add(currentGroup);
			Log.d("EditContactActivity-populateSpinner()", "added");
		}
		groupsSpinner.setVisibility(View.VISIBLE);
		groupListG.add(getString(R.string.add_new_group));
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(EditContactActivity.this, R.layout.spinner_view, groupListG);
		groupsSpinner.setAdapter(dataAdapter);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		groupCursor.deactivate();
		groupCursor.close();
	} 	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Closes the cursor opened in onCreate that the RowObserver is registered on.
		accountCursor.deactivate();
		accountCursor.close();
		
		// NEW_TASK and CLEAR_TOP bring up the contact list, with animation turned off via the
		// extra.
		if(refreshContactActivity ){
			Intent showContacts = new Intent(getBaseContext(), ContactsListActivity.class);
			showContacts.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			showContacts.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			showContacts.putExtra("enableAnimation" , false );
			startActivity(showContacts);
		}
		
	}

	private void populateDataForEdit(){		
		TextView jid = (TextView)findViewById(R.id.contact_jid);
		TextView account = (TextView)findViewById(R.id.account);
		Button btnsave=(Button)findViewById(R.id.button_save);
		Log.d("EditContactActivity-populateData()","" + contactEdit.contactjid);
		jid.setText(contactEdit.contactjid);
		jid.setVisibility(View.VISIBLE);		
		account.setText(contactEdit.userid);
		
		// The block and pounce checkboxes are prefilled from the contact's codes; commitEdit
		// compares against these same codes to decide what changed.
		if(1 == contactEdit.contactBlockCode)
			checkboxBlockBuddy.setChecked(true);
		
		if(contactEdit.buddyPounceCode > 0){
			checkboxBuddyPounce.setChecked(true);
		}
		
		
		ImageView serviceIcon = (ImageView)findViewById(R.id.account_service_image);
		serviceIcon.setBackgroundResource(ResourceUtils.getServiceIcon(contactEdit.userservice));	
		EditText editalias = (EditText)findViewById(R.id.contact_alias);
		editalias.setText(contactEdit.contactalias);
		
		// Selects the adapter entry equal to the contact's group. If no entry matches, the spinner
		// stays on its first position.
		SpinnerAdapter groupAdapter = groupsSpinner.getAdapter();
		int temp = groupAdapter.getCount();
		for(int i =0 ; i<temp;i = i+1){
			if( (groupAdapter.getItem(i) != null) && groupAdapter.getItem(i).toString().equals( contactEdit.contactGroup) ){
				groupsSpinner.setSelection(i);
			}
		}
		
		// Save is wired here, once the form has been filled, so commitEdit always compares against
		// the prefilled contact.
		btnsave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View argV) {
				Log.d("EditContactActivity-onClick()","clicked edit contact");			
				commitEdit();
	
				
			}
		});
		
		
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Pairs with the startService calls in onCreate and onRestart.
		IMServiceConnection.unBindService(EditContactActivity.this);
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		IMServiceConnection.startService(EditContactActivity.this);
	}
	
}
