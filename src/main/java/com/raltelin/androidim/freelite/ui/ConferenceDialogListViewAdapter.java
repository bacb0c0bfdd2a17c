/*
 * Lists accounts from a managed cursor filtered on presence code, login state and service, and
 * keeps the list current. A RowObserver registered on the cursor requeries and calls
 * notifyDataSetChanged whenever the accounts URI changes. getView moves the cursor to each
 * position, binds the service icon and user id, and tags the row with an AccountValue built from
 * that cursor row.
 */
package com.raltelin.androidim.freelite.ui;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.StaleDataException;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltelin.androidim.freelite.R;
import com.raltelin.androidim.freelite.db.DataProvider;
import com.raltelin.androidim.freelite.util.ResourceUtils;
import com.raltelin.androidim.freelite.value.AccountValue;

/**
 * Adapter listing the logged-in accounts that a conference can be started from.
 *
 */
public class ConferenceDialogListViewAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	
	/** Layout to be inflated */
	private int layout;

	private Cursor cursor;
	
	
	private ContactsListActivity context;
	public ConferenceDialogListViewAdapter(ContactsListActivity argContext, int argLayout) {
		context = argContext;
		layout = argLayout;
		// A managed query, so the activity handles the cursor's lifecycle; accounts with presence
		// code 127, a nonzero login state or service 7 or 8 are left out.
		cursor = context.managedQuery(DataProvider.Accounts.CONTENT_URI, null, "presencecode < 127 AND loginstate = 0 AND service != 7 AND service != 8", null, null); 
		RowObserver rowObserver = new RowObserver(new Handler(),DataProvider.Accounts.CONTENT_URI);
		cursor.registerContentObserver(rowObserver);
		// Makes changes reported on the accounts URI reach the observer registered above.
		cursor.setNotificationUri(context.getContentResolver(), DataProvider.Accounts.CONTENT_URI);
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Returns the number of accounts in the cursor.
	 */
	public int getCount() {
		return cursor.getCount();
	}

	
	/**
	 * Returns the row's _id as an Integer, the same value getItemId returns as a long.
	 */
	public Object getItem(int argPosition) {
		cursor.moveToPosition(argPosition);
		return cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
	}

	/**
	 * Returns the row id of the account at the given position.
	 */
	public long getItemId(int argPosition) {
		cursor.moveToPosition(argPosition);
		return cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
	}
	
	/**
	 * Creates the row showing the account's service icon and user id,
	 * tagged with its {@link AccountValue}.
	 */
	public View getView(int argPosition, View argConvertView, ViewGroup argParent) {
		cursor.moveToPosition(argPosition);
		// If the cursor has gone stale, it is requeried and the service read again at the same
		// position.
		int service = 0;
		try{
			service = cursor.getInt(cursor.getColumnIndexOrThrow("service"));
		} catch (StaleDataException e) {
			cursor.requery();
			cursor.moveToPosition(argPosition);
			service = (byte)cursor.getInt(cursor.getColumnIndexOrThrow("service"));
		}

		// A recycled row is reused as is; every field is set again below, so it never shows
		// another account's data.
		if(argConvertView == null)
			argConvertView = inflater.inflate(layout, argParent, false);
		
		ImageView serviceIcon = (ImageView)argConvertView.findViewById(R.id.service_img);
		serviceIcon.setImageResource(ResourceUtils.getServiceIcon(service));
				
		TextView txtAccountName = (TextView)argConvertView.findViewById(R.id.account_name);
		txtAccountName.setText(cursor.getString(cursor.getColumnIndexOrThrow("userid")));
		
		AccountValue ac = new AccountValue();
		// The AccountValue is filled from the current cursor row, which the click handler reads
		// later.
		ac.populateAccountValue(cursor);
		argConvertView.setTag(ac);
		return argConvertView;
	}
	
	class RowObserver extends ContentObserver {
		public RowObserver(Handler argHandler,Uri argUri) {
			super(argHandler);
		}

		/**
		 * Runs on the handler given to the constructor; requerying first makes getCount and
		 * getView see the new rows.
		 */
		public void onChange(boolean argIsSelfChange) {
			cursor.requery();
			notifyDataSetChanged();
		}
	}

	
}
