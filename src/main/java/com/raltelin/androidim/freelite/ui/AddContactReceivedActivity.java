/*
 * Shows one incoming contact request and lets the user accept it into a group with an alias, deny
 * it, or cancel. The request arrives as a RosterValue in the launching intent, and its
 * notification is cleared on open. onCreate fills the views and builds the group list from the
 * distinct non-blank group names in the roster; when there are none, a free-text field replaces
 * the spinner. The spinner's last entry opens a dialog for a new group name, and
 * prevSelectedGroupIndex restores the earlier choice when that dialog adds nothing. Every button
 * reopens ContactsListActivity and finishes; accept also calls the IM service and updates the
 * matching roster row.
 */
package com.raltelin.androidim.freelite.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.raltelin.androidim.freelite.R;
import com.raltelin.androidim.freelite.controller.IMServiceConnection;
import com.raltelin.androidim.freelite.db.DataProvider;
import com.raltelin.androidim.freelite.util.Log;
import com.raltelin.androidim.freelite.util.LogWriter;
import com.raltelin.androidim.freelite.util.ResourceUtils;
import com.raltelin.androidim.freelite.value.RosterValue;

import java.util.ArrayList;

public class AddContactReceivedActivity extends Activity {

	// holds the groups retrieved from all groups
	private ArrayList<String> groupListG;

	private Button btnAdd;
	private Button btnDeny;
	private Button btnCancel;

	/**
	 * Position of the last real group chosen in the spinner, starting at 0. It is restored
	 * whenever the new-group dialog ends without adding a group, which moves the spinner off the
	 * add-new-group entry.
	 */
	private int prevSelectedGroupIndex;

	private Spinner groupsSpinner;

	private EditText txtAlias;

	/**
	 * Shown instead of groupsSpinner when the roster has no named groups; the click handler reads
	 * whichever of the two is visible.
	 */
	private EditText groupEditText;

	/**
	 * Id passed to showDialog and matched in onCreateDialog.
	 */
	private final int DIALOG_NEW_GROUP = 1;

	/**
	 * The request being answered, read from the "rostervalue" extra; accept edits its group, alias
	 * and subscription before passing it to the service.
	 */
	private RosterValue rosterValue;

	// set to true when finish is called and contact activity needs to be
	// refreshed
	private boolean refreshContactActivity = false;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d("AddContactReceivedActivity-onConfigurationChanged()", "");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_contact_received);

		// Paired with unBindService in onStop and startService again in onRestart, so the service
		// is started whenever a button may call getIMService.
		IMServiceConnection.startService(this);

		groupListG = new ArrayList<String>();
		// Expects the "rostervalue" extra that AddContactsListView puts; an intent with no extras
		// makes getExtras return null and onCreate throws.
		rosterValue = (RosterValue) getIntent().getExtras().getParcelable("rostervalue");

		LogWriter.info("AddContactReceivedActivity-onCreate() rosterValue : " + rosterValue);
		Log.d("AddContactReceivedActivity-onCreate()","============================> RosterValue : " + rosterValue);
		
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification for a request uses the roster row id as its id, so cancelling by
		// rosterRowId removes the one for this contact.
		notificationManager.cancel(rosterValue.rosterRowId);
		
		
		ImageView iconImageView = (ImageView) findViewById(R.id.account_service_icon);
		iconImageView.setImageResource(ResourceUtils.getServiceIcon(rosterValue.userservice));
		
		TextView userid = (TextView) findViewById(R.id.account_name);
		userid.setText(rosterValue.userid);
		
		TextView contactid = (TextView)findViewById(R.id.contact_jid);
		contactid.setText(rosterValue.contactjid);
		


		btnAdd = (Button) findViewById(R.id.btn_add);
		btnDeny = (Button) findViewById(R.id.btn_deny);
		btnCancel = (Button) findViewById(R.id.btn_cancel);

		groupsSpinner = (Spinner) findViewById(R.id.contact_group);

		groupEditText = (EditText) findViewById(R.id.contact_group_edit_text);

		txtAlias = (EditText) findViewById(R.id.contact_alias);
		
		txtAlias.setText(rosterValue.contactalias);
		
		
		AddContactListener listener = new AddContactListener();
		btnAdd.setOnClickListener(listener);
		btnDeny.setOnClickListener(listener);
		btnCancel.setOnClickListener(listener);

		groupsSpinner.setOnItemSelectedListener(new SpinnerListener());

		// Runs after every view is looked up, because it switches the visibility of both
		// groupsSpinner and groupEditText.
		populateGroupSpinner();

		
		

	}

	class SpinnerListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			Log.d("SpinnerListener-onItemSelected()", "clicked on group spinner");

			// Matches the label text rather than a position. Picking the trailing add-new-group
			// entry opens the dialog; any other pick is remembered so the dialog can fall back to
			// it.
			if (getString(R.string.add_new_group).equals(parent.getSelectedItem().toString())) {
				showDialog(DIALOG_NEW_GROUP);
			} else {
				prevSelectedGroupIndex = groupsSpinner.getSelectedItemPosition();
				Log.d("SpinnerListener-onItemSelected()", "clicked some other group.. setting previous group");
			}

		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			// do nothing
		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Unknown ids fall through and return null.
		Dialog dialog = null;
		switch (id) {
		case DIALOG_NEW_GROUP:
			LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View textEntryView = factory.inflate(R.layout.enter_text, null);
			dialog = new AlertDialog.Builder(this).setView(textEntryView)
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle(getString(R.string.enter_group_name))
					.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int whichButton) {

							Log.d("-onClick()", "clicked new group");
							EditText txt = (EditText) ((AlertDialog) dialog).findViewById(R.id.enter_text);
							String enteredText = txt.getText().toString();
							// A false result adds nothing and only restores the previous spinner
							// choice.
							boolean isValid = ResourceUtils.validateFieldAgainstBlankEntry(getBaseContext(),
									getBaseContext().getString(R.string.error_contact_group), enteredText);
							if (isValid) {
								if (!groupListG.contains(enteredText)) {
									// insert before the trailing "add new group" entry
									groupListG.add(groupListG.size() - 1, enteredText);
									// A fresh adapter is built over the updated list so the
									// spinner shows the inserted name.
									ArrayAdapter<String> groupsAdapter = new ArrayAdapter<String>(
											AddContactReceivedActivity.this,
											R.layout.spinner_view,
											groupListG);
									groupsSpinner.setAdapter(groupsAdapter);
									groupsAdapter
											.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
									// After the insert the new name sits just before the add-new
									// entry, at size-2. For example, [Friends, Work, add] becomes
									// [Friends, Work, Team, add] with size 4, so index 2 (Team) is
									// selected.
									groupsSpinner.setSelection(groupListG.size() - 2, true);
									groupsSpinner.setSelected(true);
								} else {
									// display a toast - group already existing
									Toast.makeText(getBaseContext(), R.string.group_exist,
											Toast.LENGTH_SHORT).show();
									// A duplicate name adds nothing and puts the spinner back on
									// the group it held before.
									groupsSpinner.setSelection(prevSelectedGroupIndex);
								}
							} else {
								// blank field : do not add group
								groupsSpinner.setSelection(prevSelectedGroupIndex);
							}

						}
					})
					.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

							Log.d("AccountsListActivity-onContextItemSelected()", "clicked cancel");
							// The cancel button and the back key (onCancel below) both restore the
							// previous group the same way.
							groupsSpinner.setSelection(prevSelectedGroupIndex);
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {

						public void onCancel(DialogInterface dialog) {
							Log.d("-onCancel()", "clicked back button");
							groupsSpinner.setSelection(prevSelectedGroupIndex);
						}
					}).create();
			break;
		}
		return dialog;
	}

	class AddContactListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			Button btn = (Button) v;

			String group = "";

			// populateGroupSpinner makes only one of the two widgets visible, so the group comes
			// from whichever one the user could see.
			if (groupsSpinner.getVisibility() == View.VISIBLE) {
				group = groupsSpinner.getSelectedItem().toString().trim();
			} else {
				group = groupEditText.getText().toString().trim();
			}

			// Buttons are told apart by comparing their label with string resources, so the layout
			// labels must equal add_contact, btn_deny and btn_cancel exactly.
			if (btn.getText().equals(getString(R.string.add_contact))) {
				boolean isValid = ResourceUtils.validateFieldAgainstBlankEntry(getBaseContext(), getBaseContext()
						.getString(R.string.error_contact_group), group);
				if (isValid) {

					rosterValue.contactGroup = group;
					String alias = txtAlias.getText().toString().trim();
					rosterValue.contactalias = alias;
					// A blank alias falls back to the contact JID, both in the value sent to
					// acceptAdd and in the stored row.
					if (alias == null || alias.length() == 0) {
						rosterValue.contactalias = rosterValue.contactjid;
					}
					
					rosterValue.subscription = 127;
					
					// acceptAdd receives the value with the group, alias and subscription already
					// set above.
					IMServiceConnection.getIMService().acceptAdd(rosterValue);

					ContentValues values = new ContentValues();

					values.put("blocked", (byte) 2);
					values.put("chatstate", (byte) 127);
					values.put("conferencestate", (byte) 0);
					values.put("contactalias", rosterValue.contactalias);
					values.put("contactjid", rosterValue.contactjid);
					values.put("contactservice", rosterValue.contactservice);
					values.put("state", 127);
					values.put("groupname", group); 
					values.put("presencecode", (byte) 127);
					values.put("statusmsg", "");
					values.put("userid", rosterValue.userid);
					values.put("userservice", rosterValue.userservice);

					// Updates only the roster row matched by account userid, service and contact
					// JID. userservice is cast to int before String.valueOf, the same way the
					// adapter's account query builds its argument.
					getContentResolver()
							.update(
									DataProvider.Roster.CONTENT_URI,
									values,
									"userid=? AND userservice=? AND contactjid=? ",
									new String[] { rosterValue.userid,
											String.valueOf((int) rosterValue.userservice),
											rosterValue.contactjid });

					refreshContactActivity = true;

					
					// Notifying the roster URI lets cursors registered on it, such as the one in
					// AddContactsListViewAdapter, requery.
					getContentResolver().notifyChange(DataProvider.Roster.CONTENT_URI, null);
					
					
				} else {
					Log.d("AddContactListener-onClick()", "validation failed");
				}

			} else if (btn.getText().equals(getString(R.string.btn_deny))) {
				refreshContactActivity = true;
				IMServiceConnection.getIMService().denyAdd(rosterValue);
			} else if (btn.getText().equals(getString(R.string.btn_cancel))) {
				// do nothing
			}
			
			// Every button press, whichever branch ran, ends here: ContactsListActivity is brought
			// forward with CLEAR_TOP and this activity finishes.
			Intent intent = new Intent(AddContactReceivedActivity.this, ContactsListActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			
		}

	}

	/**
	 * Collects distinct, non-blank groupname values from every roster row in cursor order. With
	 * none, it swaps in the edit text. Otherwise it appends the add-new-group label as the last
	 * entry, which the dialog code relies on when inserting at size-1.
	 */
	private void populateGroupSpinner() {

		Log.d("AddContactReceivedActivity-populateGroupSpinner()", "populating");

		Cursor groupCursor = managedQuery(DataProvider.Roster.CONTENT_URI, new String[] { "groupname" }, null, null, null);
		while (groupCursor.moveToNext()) {
			String currentGroup = groupCursor.getString(groupCursor.getColumnIndexOrThrow("groupname"));
			if (null != currentGroup && currentGroup.length() > 0) {
				if (!groupListG.contains(currentGroup)) {
					groupListG.add(currentGroup);
					Log.d("AddEditContactActivity-populateSpinner()", "added");
				}
			}
		}

		// In the empty case no add-new-group entry is added, so SpinnerListener never sees it.
		if (groupListG.size() == 0) {
			// Add a text edit treated as spinner, with a hint to enter text
			Log.d("AddEditContactActivity-populateGroupSpinner()",
					"No groups.. displaying an edittext view instead");
			groupsSpinner.setVisibility(View.GONE);
			groupEditText.setVisibility(View.VISIBLE);
			groupEditText.setHint(R.string.enter_group_name);
		} else {
			// Display the spinner with actual groups
			groupEditText.setVisibility(View.GONE);
			groupsSpinner.setVisibility(View.VISIBLE);

			groupListG.add(getString(R.string.add_new_group));
			ArrayAdapter<String> groupsAdapter = new ArrayAdapter<String>(this, R.layout.spinner_view, groupListG);
			groupsSpinner.setAdapter(groupsAdapter);
			groupsAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		}

		// The cursor came from managedQuery, so the activity stops managing it before it is closed
		// here; otherwise the activity would later try to handle a closed cursor.
		stopManagingCursor(groupCursor);
		groupCursor.close();

	}

	@Override
	protected void onStop() {

		super.onStop();
		IMServiceConnection.unBindService(this);

	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

	}

	@Override
	protected void onRestart() {
		super.onRestart();
		IMServiceConnection.startService(this);
	}

}
