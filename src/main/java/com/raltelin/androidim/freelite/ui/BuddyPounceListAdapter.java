/*
 * Supplies buddy pounce rows from a cursor over the BuddyPounce content URI sorted by service. A
 * ContentObserver on that cursor calls notifyDataSetChanged, which requeries the data, or queries
 * again if the cursor was closed, shows or hides the activity's empty-list label and then notifies
 * the list. Every getter moves the one shared cursor; getView positions it before populateView
 * reads the row into a BuddyPounceValue. That value is stored as the row view's tag, which the
 * activity's context menu reads.
 */
package com.raltelin.androidim.freelite.ui;

import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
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
import com.raltelin.androidim.freelite.value.BuddyPounceValue;

public class BuddyPounceListAdapter extends BaseAdapter {

    private Activity context;
    private Cursor cursor;
    private int layout;
    /**
     * Observer callbacks are posted through this handler, so they run on the thread that built the
     * adapter.
     */
    private Handler handler;
    private LayoutInflater inflater;


    public BuddyPounceListAdapter(Activity argContext, int argLayout) {
        context = argContext;
        layout = argLayout;
        handler = new Handler();
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        //get buddy pounces sorted by service
        cursor = context.managedQuery(DataProvider.BuddyPounce.CONTENT_URI, null, null, null, "service");
        
        //register ContentObserver to track changes on buddy pounce table
        BuddyPounceObserver observer = new BuddyPounceObserver(handler);
        cursor.registerContentObserver(observer);
        // Changes notified on CONTENT_URI or a child row URI, as the activity does after deleting,
        // reach the observer through this cursor.
        cursor.setNotificationUri(context.getContentResolver(), DataProvider.BuddyPounce.CONTENT_URI);
    }

    class BuddyPounceObserver extends ContentObserver {

        public BuddyPounceObserver(Handler argHandler) {
            super(argHandler);
        }

        @Override
        public void onChange(boolean argSelfChange) {
            notifyDataSetChanged();
        }
    }

    

	@Override
	public int getCount() {
		return cursor.getCount();
	}

	@Override
	public Object getItem(int argPosition) {	
		// getItem returns _id as a String and getItemId as an int; both leave the cursor on that
		// position.
		cursor.moveToPosition(argPosition);		
		return cursor.getString(cursor.getColumnIndex("_id"));
	}

	@Override
	public long getItemId(int argPosition) {
		cursor.moveToPosition(argPosition);
		return cursor.getInt(cursor.getColumnIndex("_id"));
	}
	
	

	@Override
	public View getView(int argPosition, View argConvertView, ViewGroup argParent) {
		// populateView reads whatever row the cursor is on, so the cursor is positioned first.
		cursor.moveToPosition(argPosition);
		
		View view = argConvertView;
		
        //if row couldn't be reused then create a new one
        if (view == null) {
            view = inflater.inflate(layout, argParent, false);
        }
		
	    return populateView(view);
	}
	
	
    @Override
    public void notifyDataSetChanged() {
       // A managedQuery cursor may have been closed by the activity; a closed cursor cannot be
       // requeried, so a new one is queried.
       if(cursor.isClosed()) {
           cursor = context.managedQuery(DataProvider.BuddyPounce.CONTENT_URI, null, null, null, "service");
       } else {
           cursor.requery();
       }
           
       TextView lblEmptyPounceList = (TextView)context.findViewById(R.id.lbl_empty_pouncelist);
       // Keeps the empty-list label in step with the row count after every change.
       if(getCount() > 0) {
           lblEmptyPounceList.setVisibility(View.GONE);
       } else {
           lblEmptyPounceList.setVisibility(View.VISIBLE);
       } 
       
       // Called last so the list sees the refreshed cursor and count.
       super.notifyDataSetChanged();
    }

    
    private View populateView(View argView) {
        BuddyPounceValue buddyPounceValue = new BuddyPounceValue();
        buddyPounceValue.populateBuddyPounceValue(cursor);
        
        ImageView serviceImg = (ImageView)argView.findViewById(R.id.service_img);
        TextView buddyName = (TextView)argView.findViewById(R.id.buddy_alias);
        TextView account = (TextView)argView.findViewById(R.id.account);
        
        serviceImg.setImageResource(ResourceUtils.getServiceIcon(buddyPounceValue.service));
        buddyName.setText(buddyPounceValue.contactjid);
        account.setText(buddyPounceValue.account);
        
        // This tag is what onContextItemSelected in the activity reads as the selected pounce.
        argView.setTag(buddyPounceValue);
        
        return argView;
    }
	
	
 
}
