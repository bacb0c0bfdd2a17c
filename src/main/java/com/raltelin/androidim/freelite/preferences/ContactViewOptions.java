/*
 * A preference screen for the contact view, loaded from R.xml.viewcontact. It starts the IM
 * service on create and on restart, and unbinds it on stop. It listens for changes to the view
 * settings while it exists. When it is destroyed, it opens the contact list again without
 * animation.
 */
package com.raltelin.androidim.freelite.preferences;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.raltelin.androidim.freelite.R;
import com.raltelin.androidim.freelite.controller.IMServiceConnection;
import com.raltelin.androidim.freelite.ui.ContactsListActivity;

public class ContactViewOptions extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.viewcontact);
		IMServiceConnection.startService(this);
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// The stored value is parsed as an integer, so a value that is not numeric would throw
		// NumberFormatException. The default is "1".
		if(key.equals("view_contact_groupby")) {
			String result = sharedPreferences.getString(key, "1");
			switch (Integer.parseInt(result)) {
				default:
					break;
				}
		}
		else if(key.equals("show_all_contacts") || key.equals("hide_offline_contacts") || key.equals("hide_blocked_contacts")){
			// These defaults apply only while a key has never been stored.
			boolean showAllContacts = sharedPreferences.getBoolean("show_all_contacts", true);
			boolean hideOfflineContacts = sharedPreferences.getBoolean("hide_offline_contacts", true);
			boolean hideBlockedContacts = sharedPreferences.getBoolean("hide_blocked_contacts", false);
			if(!showAllContacts) {
				// Hide offline adds 1 and hide blocked adds 2. Both set gives 3, only blocked
				// gives 2, and with show_all_contacts on the value is never built.
				byte bitwise = 0x00;
				if(hideOfflineContacts) {
					bitwise++;
				}
				if(hideBlockedContacts) {
					bitwise = (byte) (bitwise + 0x02);
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		// The listener is removed before super.onDestroy, while the preference screen is still
		// reachable.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
		Intent intent = new Intent(getBaseContext(), ContactsListActivity.class);
		// NEW_TASK allows the start from the base context. CLEAR_TOP brings an existing contact
		// list to the front and drops the activities above it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP );
		intent.putExtra("enableAnimation", false);
		startActivity(intent);
	}

	@Override
	protected void onStop() {
		super.onStop();
		IMServiceConnection.unBindService(this);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		IMServiceConnection.startService(this);
	}

}
