/*
 * Adapter over roster rows whose state is 1, read from a managed cursor on the roster URI. getView
 * moves the shared cursor to the requested position, builds a RosterValue from that row, looks up
 * the matching account row id and stores the value as the row view's tag for click handlers. A
 * content observer requeries the cursor and refreshes the list when the roster URI changes.
 */
package com.raltelin.androidim.freelite.ui;

import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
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
import com.raltelin.androidim.freelite.value.RosterValue;

public class AddContactsListViewAdapter extends BaseAdapter
{

	private Cursor cursor = null;
	private LayoutInflater inflater = null;
	private int layout = 0;
	private Activity context = null;


	public AddContactsListViewAdapter(Activity context, int layout)
	{
		this.context = context;
		this.layout = layout;

		final String ROSTER_WHERE = "state = 1";		
		cursor = this.context.managedQuery(DataProvider.Roster.CONTENT_URI, null, ROSTER_WHERE, null, null);
		
		// The observer is registered on the cursor, and setNotificationUri makes changes notified
		// on the roster URI reach it, for example the notifyChange in AddContactReceivedActivity.
		RowObserver observer = new RowObserver(new Handler(), DataProvider.Roster.CONTENT_URI);
		cursor.registerContentObserver(observer);
		cursor.setNotificationUri(this.context.getContentResolver(), DataProvider.Roster.CONTENT_URI);

		inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount()
	{
		return cursor.getCount();
	}

	/**
	 * Returns the row's _id as a String. Like getItemId and getView, it moves the single shared
	 * cursor, so its position afterwards is whichever row was asked for last.
	 */
	@Override
	public Object getItem(int position)
	{
		cursor.moveToPosition(position);
		return cursor.getString(cursor.getColumnIndexOrThrow("_id"));
	}

	@Override
	public long getItemId(int position)
	{
		cursor.moveToPosition(position);
		return cursor.getInt(cursor.getColumnIndexOrThrow("_id"));		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// The cursor must be positioned first, because populateView fills the RosterValue from the
		// current row.
		cursor.moveToPosition(position);
		if(null == convertView) {
			// Recycled row views are reused as they are; populateView overwrites every field and
			// the tag each time.
			convertView = inflater.inflate(layout, parent, false);
		} 
		populateView(convertView); 
		return convertView;
	}
	
	private void populateView(View convertView) {
		
		RosterValue rosterValue = new RosterValue();
		rosterValue.populateRosterValue(cursor);
		
		ImageView imageView = (ImageView)convertView.findViewById(R.id.service_img);
		TextView username = (TextView)convertView.findViewById(R.id.user_account);
		TextView contactname = (TextView)convertView.findViewById(R.id.contact_name);
		
		imageView.setImageResource(ResourceUtils.getServiceIcon(rosterValue.userservice));
		username.setText(context.getString(R.string.account)+" :"+rosterValue.userid);
		contactname.setText(rosterValue.contactjid);
		
		// Expects an account row for this roster entry's userid and service; the _id of the first
		// match becomes accountrowid. This query runs once per displayed row.
		Cursor tempCursor = context.getContentResolver().query(DataProvider.Accounts.CONTENT_URI, new String[]{"_id"}, 
				"userid=? and service=?", new String[]{rosterValue.userid, String.valueOf((int) rosterValue.userservice)}, null);
    	tempCursor.moveToFirst();
    	rosterValue.accountrowid = tempCursor.getInt(tempCursor.getColumnIndexOrThrow("_id"));
    	tempCursor.deactivate();
    	tempCursor.close();
    	
		convertView.setTag(rosterValue);
		
	}


	class RowObserver extends ContentObserver {

		private Uri uri = null;

		public RowObserver(Handler handler, Uri uri)
		{
			super(handler);
			this.uri = uri;
		}

		@Override
		public void onChange(boolean selfUpdate)
		{
			// Requeries before notifyDataSetChanged so that getCount and getView see the new rows
			// when the list redraws.
			cursor.requery();
			notifyDataSetChanged();
		}
	}


	
}
