/*
 * A settings row that, after confirmation, wipes every value in the default SharedPreferences. It
 * then writes back the defaults declared in R.xml.settingspreferences and restarts
 * SettingsMainActivity so the screen shows the reset values. No only logs, and the dialog closes
 * itself.
 */
package com.raltelin.androidim.freelite.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import com.raltelin.androidim.freelite.R;
import com.raltelin.androidim.freelite.util.Log;

public class ResetPreference extends Preference {

	private AlertDialog alertDialog;

	public ResetPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		PreferenceManager.getDefaultSharedPreferences(context);
	}

	protected void onClick() {
		// Dialog box to confirm whether to reset the preferences to defaults
			alertDialog = new AlertDialog.Builder(getContext())
            					.setIcon(R.drawable.question)
            					.setTitle(R.string.reset_preferences_dialog)
            					.setPositiveButton(getContext().getString(R.string.btn_yes), 
            							new DialogInterface.OnClickListener() {
            										public void onClick(DialogInterface dialog, int which) {
            											// Clearing all the values set and re-creating 
            											SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            											// clear removes every key in the default store, not
            											// only this screen's keys. commit finishes before
            											// setDefaultValues runs, so that call sees an empty
            											// store.
            											sharedPreferences.edit().clear().commit();
            											// Setting the default values
            											PreferenceManager.setDefaultValues(getContext(), R.xml.settingspreferences, true);
            											// Re-starting the activity
	            										Intent intent = new Intent(getContext(), SettingsMainActivity.class);
            											// NEW_TASK lets the context start an activity even
            											// when it is not an Activity. CLEAR_TOP with the
            											// standard launch mode finishes the running settings
            											// screen and creates it again with the new values.
            											intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);                     
            											intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP );
            											getContext().startActivity(intent);
            											
            											Log.d("ResetPreference-onClick()", "Clicked OK.. resetting preferences to defaults");
            										}
            									})
            					.setNegativeButton(getContext().getString(R.string.btn_no), 
            							new DialogInterface.OnClickListener() {
            										public void onClick(DialogInterface dialog, int which) {
            											Log.d("ResetPreference-onClick()", "Clicked cancel");
            										}
            									})
            					.create();
            	alertDialog.show();
	}
}
