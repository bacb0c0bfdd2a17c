/*
 * Lets the user add a contact to one of their signed-in accounts, choosing an account, an address,
 * a group and an optional alias. onCreate fills an account spinner and a group spinner (or a plain
 * group text box when no groups exist) and wires listeners. SpinnerListener opens the new-group
 * dialog or updates the address hint, and RowObserver rebuilds the account spinner whenever the
 * accounts table changes. commitAdd completes the address with a domain, works out the contact's
 * service, validates, and hands a RosterValue to the IM service. onDestroy then reopens the
 * contacts list if an add succeeded. The IM service is started in onCreate and onRestart and
 * unbound in onStop.
 */
package com.raltelin.androidim.freelite.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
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
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.raltelin.androidim.freelite.R;
import com.raltelin.androidim.freelite.controller.IMServiceConnection;
import com.raltelin.androidim.freelite.db.DataProvider;
import com.raltelin.androidim.freelite.util.Log;
import com.raltelin.androidim.freelite.util.MunduAnalytics;
import com.raltelin.androidim.freelite.util.ResourceUtils;
import com.raltelin.androidim.freelite.value.AccountValue;
import com.raltelin.androidim.freelite.value.RosterValue;

import java.util.ArrayList;

public class AddContactActivity extends Activity {
	/**
	 * Id passed to showDialog and matched in onCreateDialog; it is the only id for which a dialog
	 * is built.
	 */
	private final int DIALOG_NEW_GROUP = 0;
	/**
	 * Backs the group spinner: distinct group names followed by the "add new group" entry, which
	 * must stay last so index arithmetic in the dialog holds.
	 */
	private ArrayList groupListG;
	private EditText groupEditText;
	/**
	 * Last real group chosen, used to undo a selection of the "add new group" entry when the
	 * dialog is cancelled or rejected; starts at 0.
	 */
	private int prevSelectedGroupIndex;
	private Spinner groupsSpinner;
	private Spinner accountsSpinner;
	private Cursor accountCursor;
	/**
	 * Set only after a contact is handed to the service, so onDestroy reopens the contacts list
	 * only after a successful add.
	 */
	private boolean refreshContactActivity;
	private AlertDialog alertDialog;
	/**
	 * Analytics tracking in commitAdd runs only while this equals "0", the value the constructor
	 * sets.
	 */
	private String enableAnalytics;
	
	public AddContactActivity(){
		refreshContactActivity = false;
		enableAnalytics = "0";
	}
	
	public AlertDialog getAlertDialog() {
		return alertDialog;
	}

	public void onConfigurationChanged(Configuration argNewConfig) {
	    	
	    	super.onConfigurationChanged(argNewConfig);
	    	Log.d("AddContactActivity-onConfigurationChanged()","");
	 }
	
	protected void onDestroy() {
		 super.onDestroy();
		 // The cursor is closed here rather than left to the activity, because it was opened with
		 // getContentResolver().query and so is not managed.
		 accountCursor.deactivate();
		 accountCursor.close();
		 if(refreshContactActivity){
			 // Reopens the contacts list with CLEAR_TOP so an existing instance is reused and the
			 // activities above it are removed; animation is turned off through the extra.
			 Intent intent = new Intent(
						getBaseContext(),ContactsListActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("enableAnimation", false);
				startActivity(intent);
		 }
		
	}
	
	 public void onCreate(Bundle argSavedInstanceState) {
		 groupListG = new ArrayList();
		 Log.d("AddContactActivity-onCreate()", "created");
		 super.onCreate(argSavedInstanceState);
		 requestWindowFeature(Window.FEATURE_NO_TITLE);
		 setContentView(R.layout.add_contact);   
		 
		 IMServiceConnection.startService(this);
		
		 accountsSpinner= (Spinner) findViewById(R.id.spinner_select_account);
	
		 groupsSpinner = (Spinner) findViewById(R.id.contact_group);
		 groupEditText = (EditText)findViewById(R.id.contact_group_edit_text);
		 // Same filter as RowObserver.onChange uses, so both views of the account list agree on
		 // which accounts can take a new contact.
		 accountCursor = getContentResolver().query(
				 					DataProvider.Accounts.CONTENT_URI,
				 					new String[] {"userid","presencecode"},
				 					"presencecode<127 AND loginstate = 0",
				 					null,
				 					null
				 				);
		   
		  // The observer lets account sign-ins and sign-outs rebuild the account spinner or close
		  // the screen while it is open.
		  RowObserver observer = new RowObserver(new Handler(),DataProvider.Accounts.CONTENT_URI);
		  accountCursor.registerContentObserver(observer);
		  accountCursor.setNotificationUri(getContentResolver(), DataProvider.Accounts.CONTENT_URI);
		
		 populateGroupSpinner();
	      
	     // A second query counts the matching accounts to decide whether the account spinner needs
	     // to be enabled.
	     Cursor rowCursor = managedQuery(
								       	DataProvider.Accounts.CONTENT_URI, 
								       	new String[]{"userid", "service"}, 
								       	"presencecode< 127 AND loginstate = 0",
								       	null, 
								       	null
								    );
	     
		 rowCursor.moveToFirst();
		 
		 // Enable spinner only if there is more than 1 account
		 int count=rowCursor.getCount();
		Log.d("AddContactActivity-onCreate()","============================> count "+count);
		 // With exactly one eligible account there is nothing to choose, so the spinner is locked;
		 // with two or more it stays enabled.
		 if(count ==1) 		
		 	accountsSpinner.setEnabled(false);
		 
		 
		 // Managing is stopped before closing so the activity does not later try to requery or
		 // deactivate a cursor that is already closed.
		 stopManagingCursor(rowCursor);
		 rowCursor.deactivate();
		 rowCursor.close();
		 
	     AccountsIdSpinnerAdapter accountsAdapter = new AccountsIdSpinnerAdapter(AddContactActivity.this,R.layout.accountsid_spinner_item);
	     accountsSpinner.setAdapter(accountsAdapter);
	     
	     Button btnAdd = (Button)findViewById(R.id.button_add);
	     btnAdd.setOnClickListener(new View.OnClickListener() { 
			  
             public void onClick(View argV) { 
           	 Log.d("AddContactActivity-onClick()","clicked add contact");
           	 commitAdd();
          } 
           
		 });
	     
	     // One SpinnerListener class serves both spinners and tells them apart by view id.
	     accountsSpinner.setOnItemSelectedListener(new SpinnerListener());
	     groupsSpinner.setOnItemSelectedListener(new SpinnerListener());
	     
	     Button cancel = (Button)findViewById(R.id.button_cancel);
		 cancel.setOnClickListener(new View.OnClickListener() { 
			  
              public void onClick(View argV) { 
            	  Log.d("AddContactActivity-onClick()","clicked cancel...");
                   finish();
              } 
		 });
	    
	 }

	 /**
	  * Rebuilds groupListG from the roster table, so it can be called again without duplicating
	  * entries.
	  */
	 private void populateGroupSpinner() {
		 Log.d("AddContactActivity-populateGroupSpinner()","populating");
		if(groupListG.size()>0) {
			Log.d("AddContactActivity-populateGroupSpinner()","reached here");
			groupListG.clear();
		}
		 String column;
	
		
		 Cursor groupCursor = getContentResolver().query(
					  			DataProvider.Roster.CONTENT_URI, 
					  			new String[] {"groupname"},
					  			null,
					  			null,
					  			null
					  		);
		
		 
		 // Keeps each non-empty name once, in order of first appearance; for rows "Work",
		 // "Friends", "Work", "" the list becomes [Work, Friends].
		 while (groupCursor.moveToNext()) {
			 column = groupCursor.getString(
					 					groupCursor.getColumnIndexOrThrow(
																	  "groupname"));
			 if(column != null && column.length() > 0) {
				 if(!groupListG.contains(column)) {
					 groupListG.add(column);
					 Log.d("AddContactActivity-populateSpinner()","added"); 
				 }
			 }
		 }
		 // With no groups yet, a spinner would hold only the "add new group" entry, so a text box
		 // is shown instead and commitAdd reads the group from it.
		 if(groupListG.size() == 0){
			Log.d("AddContactActivity-populateGroupSpinner()","No groups.. displaying an edittext view instead");
			groupsSpinner.setVisibility(View.GONE);
			groupEditText.setVisibility(View.VISIBLE);
			groupEditText.setHint(R.string.enter_group_name);
		 }
		 else{
			 groupEditText.setVisibility(View.GONE);
			 groupsSpinner.setVisibility(View.VISIBLE);
			 // The sentinel is appended after the real groups, so it is always the last item and
			 // its text is what SpinnerListener compares against.
			 groupListG.add(getString(R.string.add_new_group));
			 ArrayAdapter adapter = new ArrayAdapter(
									 										this, 
				 															R.layout.spinner_view, 
				 															groupListG
				 														);
	    
			 groupsSpinner.setAdapter(adapter);
			 adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		 }
		 groupCursor.deactivate();
		 groupCursor.close();
	}
	 
	 /**
	  * Android's showDialog calls this only the first time an id is shown and reuses the dialog
	  * afterwards, so the listeners below act on the current groupListG each time.
	  */
	 protected Dialog onCreateDialog(int id) {
	        
		 switch(id){
		 case DIALOG_NEW_GROUP:
			 /* Display alert dialog to create a new group */
			 LayoutInflater factory = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
             final View textEntryView = factory.inflate(R.layout.enter_text, null);
             
             // Every way out other than a valid new name (a blank entry, a duplicate, Cancel,
             // Back) resets the spinner to prevSelectedGroupIndex, so the sentinel is never left
             // selected.
             alertDialog = 
            		 new AlertDialog.Builder(this)
                 .setView(textEntryView)
                 .setIcon(R.drawable.alert_dialog_icon)
                 .setIcon(R.drawable.disable_bg) 
                 .setTitle(R.string.enter_group_name)
                 .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface argDialog, int argWhich) {
                    	 Log.d("AddContactActivity-onClick()","clicked new group");
                    	 String newGroupText = ((EditText)((AlertDialog)argDialog).findViewById(R.id.enter_text)).getText().toString();
                    	 if(ResourceUtils.validateFieldAgainstBlankEntry(
                    			 							getBaseContext(),
                    			 							getBaseContext().getString(R.string.error_contact_group), 
                    			 							newGroupText
                    			 						))
                    	 {
                    		 if(!groupListG.contains(newGroupText)){
                    			 
	                    		 // Inserting at size-1 keeps the sentinel last; for [Friends,
	                    		 // Work, add-new], adding "Family" gives [Friends, Work, Family,
	                    		 // add-new].
	                    		 groupListG.add(groupListG.size() -1, newGroupText);
	                    		 ArrayAdapter groupAdapter = new ArrayAdapter(
													 					AddContactActivity.this, 
																		R.layout.spinner_view, 
																		groupListG
																	);
	                		 
	                    		 groupsSpinner.setAdapter(groupAdapter);
	                    		 groupAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
	                    		 // The new name sits at size-2, which is index 2 in the example
	                    		 // above, so it becomes the selection.
	                    		 groupsSpinner.setSelection(groupListG.size()-2, true);
	                    		 groupsSpinner.setSelected(true);
                    		 }
                    		 else{
                    			 Toast.makeText(getBaseContext(), R.string.group_exist, Toast.LENGTH_SHORT).show();
                    			 groupsSpinner.setSelection(prevSelectedGroupIndex);
                    		 }
                    	 }
                    	 else
                    	 {
                    		 groupsSpinner.setSelection(prevSelectedGroupIndex); // revert to the previous selection
                    	 }
                     }
                 })
                 .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int whichButton) {
                    	 Log.d("AddContactActivity-onContextItemSelected()","clicked cancel");
                    	 groupsSpinner.setSelection(prevSelectedGroupIndex);
                     }
                 })
                 .setOnCancelListener(new DialogInterface.OnCancelListener(){

					public void onCancel(DialogInterface argDialog) {
						Log.d("AddContactActivity-onCancel()","clicked back button");
						groupsSpinner.setSelection(prevSelectedGroupIndex);
					}
                	 
                 })
                 .create();
             return alertDialog;
		 }
		return null;
	 }
    
	 /**
	  * Chooses the service code stored for the contact from the account's service code and the
	  * typed address; argUsername is only logged.
	  */
	 private byte parseContactService(String argUsername, String argContactName, byte argUserService){
		 Log.d("AddContactActivity-parseContactService()","argUserName "+argUsername +" argContactName "+argContactName+" argUserService "+argUserService);
		 byte service;
		 switch(argUserService){
		 
		 case 1:
			 service = 2;
			 if (argContactName.contains("yahoo") || argContactName.contains("ymail") || 
					 argContactName.contains("rocketmail") ||!argContactName.contains("@")) {
		  			service = 1;
		  	    }else{
		  	    	service = 2;
		  	    }
		   	
		 	break;
		 	
		 // For account service 2, an address containing "msn", "hotmail" or "live" gives 2 and any
		 // other gives 1.
		 case 2:
			 service = 1;
			 if(argContactName.contains("msn") || argContactName.contains("hotmail") || argContactName.contains("live")){
				service = 2;
			}else{
				service = 1;
			}
		 	break;
		 // Any other account service is passed through unchanged, so account service 3 yields
		 // contact service 3.
		 default:
			 service =argUserService;
		 
		 }
		 
		 return service;
		 
	 }
	 
    private void commitAdd(){
    	 
		 Spinner spinner = (Spinner) findViewById(R.id.spinner_select_account);
		 // The selected account is read from the tag that the spinner adapter set on the selected
		 // row view.
		 AccountValue value = (AccountValue)spinner.getSelectedView().getTag();
		 
		 String userName = value.userName;
		 EditText txtContactName = (EditText)findViewById(R.id.contact_jid);
		 String tempContactName = (txtContactName.getText().toString().trim());
		 
		 if(tempContactName.indexOf('@')== -1){
			 
			 switch(value.service){
			 	case 4:
			 		txtContactName.setText(tempContactName+"@"+"jabber.org");
			 		break;
			 		
			 	case 3:
			 		txtContactName.setText(tempContactName+"@"+"gmail.com");
			 		break;
			 		
			 	case 2:
			 		txtContactName.setText(tempContactName+"@"+"hotmail.com");
			 		break;
			 }
			 
		 }
		 // Re-read from the field so the appended domain, if any, is part of the name that is
		 // validated and saved.
		 String contactName = (txtContactName.getText().toString().trim());
		 byte contactService = parseContactService(userName,contactName,(byte)value.service);
		 
		 String contactGroup;
		 // The visible widget is the one populateGroupSpinner chose, so this follows it to find
		 // the group.
		 if(groupsSpinner.getVisibility() == View.VISIBLE)
			 contactGroup = (groupsSpinner.getSelectedItem().toString()).trim();
		 else
			contactGroup = groupEditText.getText().toString().trim();
		 
		 String contactAlias = (((EditText)findViewById(R.id.contact_alias)).getText().toString().trim());
		 
		 // The checks run in order with &&, so the group field is checked only when the address is
		 // not blank.
		 if(
		    		ResourceUtils.validateFieldAgainstBlankEntry(
								    										this, 
								    										getString(R.string.error_contact_jid), 
								    										contactName
								    									)&&
				    ResourceUtils.validateFieldAgainstBlankEntry(
													    						this, 
													    						getString(R.string.error_contact_group), 
													    						contactGroup
											    					)
			 )
		 {
			 // The address format is checked against the service chosen by parseContactService,
			 // not against the account's own service.
			 if(!ResourceUtils.validateContactNameJID(contactName,contactService)){
				 Toast.makeText(this, R.string.invalid_buddy_name, Toast.LENGTH_SHORT).show();
				 txtContactName.requestFocus();
			 }else {
				 RosterValue rosterValue = new RosterValue();
				 // An empty alias falls back to the address, so the roster entry always has a
				 // display name.
				 if(contactAlias.length() == 0)
					 rosterValue.contactalias = contactName;
				 else
					 rosterValue.contactalias =  contactAlias;
				 
				 rosterValue.contactGroup = contactGroup;
				 rosterValue.contactjid = contactName;
				 rosterValue.userid= userName;
				 rosterValue.contactservice = contactService;
				 // Looks up the account row by user id and service to copy its service and row id
				 // into the roster entry.
				 Cursor tempCursor = getContentResolver().query(DataProvider.Accounts.CONTENT_URI,
						                               new String[]{"service","_id"},
						                               "userid = ? and "+
						                               			"service"+"="+value.service,
						                               new String[]{String.valueOf(userName)}, null);
				 tempCursor.moveToFirst();

				 rosterValue.userservice = (byte)tempCursor.getShort(tempCursor.getColumnIndexOrThrow("service"));
				 rosterValue.accountrowid = tempCursor.getInt(tempCursor.getColumnIndexOrThrow("_id"));
				 
				 tempCursor.deactivate();
				 tempCursor.close();
				 
				 
				 IMServiceConnection.getIMService().contactActivity(rosterValue,3);
				 if("0".equals(enableAnalytics)){
					 MunduAnalytics.trackEvent("BuddyList", "BuddyAdd", ResourceUtils.getServicename(rosterValue.userservice), 1);
				 }
				 // Setting this before finish() makes onDestroy reopen the contacts list.
				 refreshContactActivity = true;
				 finish();
				 
			 }
		 }else {
			 Log.d("AddContactActivity-commitAdd()","validation failed");
		 }
		 
	 }
	 
	// nested class implements the ContentObserver for the Sqlite db
	 class RowObserver extends ContentObserver {
			
			public RowObserver(Handler argHandler, Uri argUri) {
				super(argHandler);
			}

			/**
			 * Runs on the Handler given in onCreate whenever the accounts URI is notified.
			 */
			public void onChange(boolean argSelfChange) {
				Cursor tempCursor = getContentResolver().query(
						  											DataProvider.Accounts.CONTENT_URI,
						  											new String[] {"presencecode","userid","service"},
						  											"presencecode<127 AND loginstate = 0",
						  											null,
						  											null
						  										
					);
				// With no eligible account left, a contact cannot be added, so the screen closes.
				if(tempCursor.getCount() == 0){
					tempCursor.deactivate();
					tempCursor.close();
					finish();
				}else{
					int count=tempCursor.getCount();
					Log.d("AddContactActivity-onChange()","============================> count "+count);
					AccountValue tempAccountValue[] = new AccountValue[count];
					for(int lcv = 0; lcv < count; lcv++) {
						 tempCursor.moveToPosition(lcv);
						 
						 AccountValue accountValue=new AccountValue();
						 accountValue.userName = tempCursor.getString(tempCursor.getColumnIndexOrThrow("userid"));
						 accountValue.service=(byte) tempCursor.getInt(tempCursor.getColumnIndexOrThrow("service"));
						 tempAccountValue[lcv]=accountValue;
					 }
					 tempCursor.deactivate();
					 tempCursor.close();
						    	
					 // A fresh adapter is set so the spinner reflects the current accounts.
					 AccountsIdSpinnerAdapter accountsAdapter = new AccountsIdSpinnerAdapter(AddContactActivity.this,R.layout.accountsid_spinner_item);
					 accountsSpinner.setAdapter(accountsAdapter);
					 // Keeps the rule from onCreate: locked for a single account, enabled again
					 // when more appear.
					 if(tempAccountValue.length==1){
						 accountsSpinner.setEnabled(false);
						 
					 }else{
						 accountsSpinner.setEnabled(true);
					 }
						 
				}
			 }
	}
	 
	 
	class SpinnerListener implements AdapterView.OnItemSelectedListener{
		 
	    	
	        public void onItemSelected(
        		 						AdapterView<?> argSpinner, 
						        		View argView, 
						        		int argPosition, 
						        		long argId
        		 					)
	        {
	        	// Choosing the sentinel opens the new-group dialog without changing
	        	// prevSelectedGroupIndex, so the dialog can return to the last real group.
	        	if(argSpinner.getId() == R.id.contact_group){
	        		Log.d("AddContactActivity-onItemSelected()","clicked on group spinner");
	        		if(getString(R.string.add_new_group).equals(argSpinner.getSelectedItem().toString()))
	        			showDialog(DIALOG_NEW_GROUP);
	        		else{
	        			prevSelectedGroupIndex = argSpinner.getSelectedItemPosition();
	        			Log.d("AddContactActivity-onItemSelected()","clicked some other group.. setting previous group");
	        		}
	        	}else if(argSpinner.getId() == R.id.spinner_select_account){
	        		// Changing account only updates the hint on the address field.
	        		populateToolTips();
	        	}
	        	
	        }

	        /**
	         * Looks up the selected account's service and sets the hint on the address field to
	         * match.
	         */
	        private void populateToolTips() {
	        	
	        	EditText contactJid = ((EditText)findViewById(R.id.contact_jid));
	            
	              Object selectedItem = accountsSpinner.getSelectedItem();
	              
	              Log.d("AddContactActivity-populateToolTips()","============================> SELECTED OBJECT "+selectedItem);
	              String selectedAccount = (String) selectedItem;
	              // RETRIEVE THE SERVICE NAME FOR GIVEN ACCOUNT
	              Cursor selectedAccountCursor = getContentResolver().query(
	            		  		DataProvider.Accounts.CONTENT_URI,
			              		new String[]{"service"},
			              		"userid = ?",
			              		new String[]{String.valueOf(selectedAccount)},
			              		null
	                    	);
	              selectedAccountCursor.moveToFirst();
	              int selectedAccountService = selectedAccountCursor.getInt(
	            		  												selectedAccountCursor.getColumnIndexOrThrow(
	            		  																				"service"
	            		  																			)
	            		  											);
	              
	              // Services 1, 6 and 5 get the hint for a name without a domain; 2, 4 and 3 get
	              // the hint for a full address. Any other value leaves the current hint as it is.
	              if(
	            		  1 == (byte) selectedAccountService ||
	            		  6 == (byte) selectedAccountService ||
	            		  5 == (byte) selectedAccountService
	            		)
	              {
	            	  contactJid.setHint(R.string.tooltip_without_domain);
	              }
	              else if(
	               2 == (byte) selectedAccountService ||
	               4 == (byte) selectedAccountService ||
	               3 == (byte) selectedAccountService
	              ){
	            	  contactJid.setHint(R.string.tooltip_with_domain);
	              }
	              
	              selectedAccountCursor.deactivate();
	              selectedAccountCursor.close();
	        }
	         
	        
	     public void onNothingSelected(AdapterView<?> argArg0){
	    	 
	     }
	 }
	 
	@Override
	protected void onStop() {
		super.onStop();
		// Unbinds on every stop; onRestart starts the service again so it is running when the
		// screen returns.
		IMServiceConnection.unBindService(this);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		IMServiceConnection.startService(this);
	}
}
