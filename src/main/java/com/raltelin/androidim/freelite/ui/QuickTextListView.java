package com.raltelin.androidim.freelite.ui;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.raltelin.androidim.freelite.R;
import com.raltelin.androidim.freelite.db.DataProvider;

/**
 * This class is a ListView which shows the user the quick text present in the database 
 *
 */

public class QuickTextListView extends ListView implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
	// The Cursor object for fetching data from the database
	private Cursor cursor;
	
	// This is the activity that called this view
	private Activity context;
	
	/**
	 * Constructor
	 * 
	 * @param argContext
	 * @param argAttrs
	 */
	public QuickTextListView(Context argContext, AttributeSet argAttrs)
	{
		super(argContext, argAttrs);
		context = (Activity) argContext;
		QuickTextListView.SimpleAdapter simpleAdapter = new QuickTextListView.SimpleAdapter();
		setAdapter(simpleAdapter);
		setOnItemClickListener(this);
		setOnItemLongClickListener(this);
	}

	/* (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	public void onItemClick(AdapterView<?> argParent, View argView, int argPosition, long argId)
	{
		if (argPosition < cursor.getCount())
		{
			// Get the quick text from the view on which the user clicked
			CharSequence text = ((TextView) argView.findViewById(R.id.text)).getText();
			
			// Get the usageorder of this quick text and increment it
			cursor.moveToPosition(argPosition);
			int newUsageOrder = cursor.getInt(cursor.getColumnIndex("usageorder"));
			++newUsageOrder;
			
			// Update the usageorder column with the new value
			Uri rowUri = ContentUris.withAppendedId(DataProvider.QuickText.CONTENT_URI, cursor.getInt(cursor.getColumnIndex("_id"))); 
			ContentValues values = new ContentValues();
			values.put("usageorder", newUsageOrder);
			context.getContentResolver().update(rowUri, values, null, null);
			
			if (context instanceof MessageActivity)
			{
				// Send the clicked quick text to context
				((MessageActivity) context).setText(text);
				context.removeDialog(2);
			}
			else if (context instanceof ConferenceActivity)
			{
				// Send the clicked quick text to context
				((ConferenceActivity) context).setText(text);
				context.removeDialog(2);
			}
		}
		else
		{
			// This is the last view, so the user clicked on "Add new quick text..."
			context.showDialog(3);
		}
	}

	/* (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemLongClickListener#onItemLongClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	public boolean onItemLongClick(AdapterView<?> argParent, View argView, int argPosition, long argId)
	{
		if (argPosition < cursor.getCount())
		{
			cursor.moveToPosition(argPosition);
			context.getIntent().putExtra("quicktext", 
					cursor.getString(cursor.getColumnIndex("_id")) + "|" + cursor.getString(cursor.getColumnIndex("text")));
			
			context.showDialog(3);
			return true;
		}
		
		// Means the event is not consumed
		return false;
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		if (cursor.isClosed())
		{
			setAdapter(new QuickTextListView.SimpleAdapter());
		}
	}

	@Override
	protected void onDetachedFromWindow()
	{
		context.stopManagingCursor(cursor);
		cursor.close();
		super.onDetachedFromWindow();
	}
	
	/**
	 * The custom adapter
	 */
	class SimpleAdapter extends BaseAdapter
	{
		// A LayoutInflater object to inflate custom rows
		private LayoutInflater inflater;
		
		/**
		 * Constructor
		 */
		public SimpleAdapter()
		{
			// Create the cursor
			cursor = context.managedQuery(DataProvider.QuickText.CONTENT_URI, null, null, null, "usageorder");
			
			// Register content observer
			QuickTextListView.SimpleAdapter.RowObserver observer = new RowObserver(new Handler(), DataProvider.QuickText.CONTENT_URI);
			cursor.registerContentObserver(observer);
			cursor.setNotificationUri(context.getContentResolver(), DataProvider.QuickText.CONTENT_URI);
			
			// Initialize the layout inflater
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/* (non-Javadoc)
		 * @see android.widget.Adapter#getCount()
		 */
		public int getCount()
		{
			// The view whose position corresponds to cursor.getCount() will show "Add a new..."
			// So the number of rows is one more than the number of rows in the database
			return cursor.getCount() + 1;
		}

		/* (non-Javadoc)
		 * @see android.widget.Adapter#getItem(int)
		 */
		public Object getItem(int argPosition)
		{
			// Not used
			return null;
		}

		/* (non-Javadoc)
		 * @see android.widget.Adapter#getItemId(int)
		 */
		public long getItemId(int argPosition)
		{
			// Not used
			return 0;
		}

		/* (non-Javadoc)
		 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		public View getView(int argPosition, View argConvertView, ViewGroup argParent)
		{
			if (argConvertView == null)
			{
				argConvertView = inflater.inflate(R.layout.quicktext_row, argParent, false);
			}
			TextView textView = (TextView) argConvertView.findViewById(R.id.text);
			if (argPosition < getCount() - 1) // Any view but the very last one
			{
				cursor.moveToPosition(argPosition);
				
				// Set the quick text for this row
				textView.setText(cursor.getString(cursor.getColumnIndex("text")));
				
				// Set the _id as the tag. We need not keep the usageorder column since 
				// The list is already sorted by usageorder. 
				argConvertView.setTag(cursor.getInt(cursor.getColumnIndex("_id")));
			}
			else
			{
				textView.setText(context.getString(R.string.add_quick_text));
			}
			
			return argConvertView;
		}
		
		/**
		 * Listen to the change in the database
		 *
		 */
		class RowObserver extends ContentObserver
		{
			private int rowId;
			private Uri uri = null;

			/**
			 * Constructor 
			 * 
			 * @param argHandler
			 * @param argUri
			 */
			public RowObserver(Handler argHandler, Uri argUri)
			{
				super(argHandler);
				uri = argUri;
			}

			/* (non-Javadoc)
			 * @see android.database.ContentObserver#onChange(boolean)
			 */
			@Override
			public void onChange(boolean argSelfChange)
			{
				if (cursor.isClosed() == false)
				{
					cursor.requery();
					SimpleAdapter.this.notifyDataSetChanged();
				}
			}
		}
	}
}
