/*
 * A settings row that asks for confirmation before deleting stored messages. On Yes it deletes
 * through the content resolver at the message content URI. On No it only logs. The dialog closes
 * itself when a button is pressed, so neither listener dismisses it.
 */
package com.raltelin.androidim.freelite.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.Preference;
import android.util.AttributeSet;

import com.raltelin.androidim.freelite.R;
import com.raltelin.androidim.freelite.db.DataProvider;
import com.raltelin.androidim.freelite.util.Log;

public class ClearArchivePreference extends Preference {

	private AlertDialog alertDialog;

	public ClearArchivePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	protected void onClick() {
		// Dialog box to confirm whether to clear the archived messages
			alertDialog = new AlertDialog.Builder(getContext())
            					.setIcon(R.drawable.question)
            					.setTitle(R.string.clear_archive_message)
            					.setPositiveButton(getContext().getString(R.string.btn_yes), 
            							new DialogInterface.OnClickListener() {
            										public void onClick(DialogInterface dialog, int which) {
            											// Passing null for both the selection and its
            											// arguments puts no filter on the delete. The
            											// provider therefore receives a request covering the
            											// whole message URI, which agrees with the log line
            											// that follows.
            											getContext().getContentResolver().delete(DataProvider.Message.CONTENT_URI, null, null);
            											
            											Log.d("ClearArchivePreference", "Clicked OK and all the " +
            													"messages removed");
            										}
            									})
            					.setNegativeButton(getContext().getString(R.string.btn_no), 
            							new DialogInterface.OnClickListener() {
            										public void onClick(DialogInterface dialog, int which) {
            											Log.d("ClearArchivePreference-onClick()", "Clicked cancel");
            										}
            									})
            					.create();
            	alertDialog.show();
	}
}
