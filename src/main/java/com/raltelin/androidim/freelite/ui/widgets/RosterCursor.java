/*
 * Builds a contact list out of several cursors presented as one sequence. The constructor first
 * reads the roster values of the chosen grouping columns. It then starts one asynchronous roster
 * query per returned row, and each callback appends its cursor to the shared list. getCount and
 * moveToPosition walk that list in arrival order as if it were a single cursor. If the roster
 * query returns no rows, a single accounts query is run instead. After close, any results that
 * arrive late are closed and dropped.
 */
package com.raltelin.androidim.freelite.ui.widgets;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;

import com.raltelin.androidim.freelite.db.DataProvider;
import com.raltelin.androidim.freelite.ui.ContactListAdapter;
import com.raltelin.androidim.freelite.ui.ContactsListActivity;

import java.util.concurrent.CopyOnWriteArrayList;

public class RosterCursor {

	/**
	 * Filled by the query callbacks in completion order, not token order. Copy-on-write, so
	 * iterating here is not disturbed when a callback adds a cursor.
	 */
	private final CopyOnWriteArrayList<Cursor> cursorList = new CopyOnWriteArrayList<Cursor>();
	private final String globalWhere;
	private final ContactListAdapter contactListAdapter1;
	private final String groupBy;
	/**
	 * Holds one quote-escaped value per grouping row. Its length tells the callback which token is
	 * the last.
	 */
	private String[] listGroupBy;
	private byte byteGroupBy;
	private ContactsListActivity context;
	/**
	 * Read by the callbacks, which close any result that arrives after close has been called.
	 */
	private volatile boolean closed;
	
	public RosterCursor(
		final ContactsListActivity argContext,
		final ContactListAdapter argContactListAdapter1,
		final String argGlobalWhere,
		final int argGroupBy){
		
		byteGroupBy = (byte)argGroupBy;
		// 2: by protocol, 3: by account, otherwise by group
		switch(byteGroupBy){
			case 2:
				groupBy = "userservice";
				break;
			case 3:
				groupBy = "userid,userservice";
				break;				
			default:
				groupBy = "groupname";
		}		
		
		context = argContext;		
		contactListAdapter1 = argContactListAdapter1;
		globalWhere = argGlobalWhere;
		
		//Get distinct records in this Cursor based on groupby and populate internal cursor list		
		populateCursor();
	}
	
	private void populateCursor(){
		// The grouping columns serve as both projection and sort order. Each returned row becomes
		// one asynchronous query below.
		final Cursor tempCursor = context.getContentResolver().query(
				DataProvider.Roster.CONTENT_URI, 
				new String[] { groupBy }, 
				globalWhere, 
				null, 
				groupBy);
		
		//If no contacts group by account name
		if (tempCursor.getCount() == 0){
			// Forcing mode 3 makes getGroupBy report account grouping even if another mode was
			// requested.
			byteGroupBy = 3;
			tempCursor.close();
			populateAccounts();
			return;
		}
		
		listGroupBy = new String[tempCursor.getCount()];
		
		//Asynchronous call to add group/accounts		
		final RosterAsyncQueryHandler rosterAsyncQueryHandler = 
			new RosterAsyncQueryHandler(context.getContentResolver());
		
		if (byteGroupBy == 3){
			
			final String[] listAccounts = new String[tempCursor.getCount()];

			while (tempCursor.moveToNext()) {
				final String userId = tempCursor.getString(0);
				// Doubling single quotes keeps the value a valid SQL string literal, e.g. a'b
				// becomes 'a''b'.
				listGroupBy[tempCursor.getPosition()] = userId == null ? null : userId.replaceAll("'", "''");
				listAccounts[tempCursor.getPosition()] = tempCursor.getString(1);
			}
			tempCursor.close();
			for(int i=0; i < listAccounts.length; i++){
				// The token is the row index, which the callback uses to spot the last query.
				// userservice is compared without quotes.
				rosterAsyncQueryHandler.startQuery(
						i, null, DataProvider.Roster.CONTENT_URI,
						null, globalWhere + " and " + "userid" + " = '" + listGroupBy[i] +
						"' and " + "userservice" + " = " + listAccounts[i], null, null);
			}
		}
		else{
			
			while (tempCursor.moveToNext()) {
				listGroupBy[tempCursor.getPosition()] = tempCursor.getString(0).replaceAll("'", "''");
			}
			tempCursor.close();
			for(int i=0; i < listGroupBy.length; i++){
				rosterAsyncQueryHandler.startQuery(
						i, null, DataProvider.Roster.CONTENT_URI,
						null, globalWhere + " and " + groupBy + " = '" + listGroupBy[i] + "'", null, null);
			}
		}
		
	}
	
	private void populateAccounts(){
		final RosterAsyncQueryHandler rosterAsyncQueryHandler = 
			new RosterAsyncQueryHandler(context.getContentResolver());
		
		// Token -1 marks this single accounts query, which excludes rows with presencecode 127.
		rosterAsyncQueryHandler.startQuery(-1, null, DataProvider.Accounts.CONTENT_URI, null, "presencecode!=127", null, null);
	}

	public boolean isClosed() {
		
		// Returns true as soon as any part cursor is closed. With no cursors yet, it returns
		// false.
		for(Cursor aCursor : cursorList){
			if(aCursor.isClosed())
				return true;
		}
		return false;
	}

	public void requery() {
		
		for(Cursor aCursor : cursorList){
			if(!aCursor.isClosed())
				aCursor.requery();
		}		
	}

	public byte getGroupBy() {
		return byteGroupBy;
	}

	public int getCount() {
		
		int result = 0;
		// Only open cursors are counted, so the total grows as asynchronous results arrive.
		for(Cursor aCursor : cursorList){
			if(!aCursor.isClosed())
				result += aCursor.getCount();
		}		
		return result;
	}

	public Cursor moveToPosition(int argPosition) {
		
		// Subtracts each open cursor's count until the position fits. With counts 3 and 5,
		// position 4 becomes row 1 of the second cursor. A position past the end returns null.
		for(Cursor aCursor : cursorList){
			if(!aCursor.isClosed()){
				if (argPosition < aCursor.getCount()){
					aCursor.moveToPosition(argPosition);
					return aCursor;
				}				
				argPosition = argPosition - aCursor.getCount();
			}
		}	
		return null;
	}

	public void close() {
		
		for(Cursor aCursor : cursorList){
			if(!aCursor.isClosed())
				aCursor.close();
		}		
		// Queries still running when this is called see the flag and close their own cursors.
		closed = true;
		cursorList.clear();
	}
	
    class RosterAsyncQueryHandler extends AsyncQueryHandler {

    	public RosterAsyncQueryHandler(ContentResolver argCr){
    		super(argCr);
    	}
        @Override
        public void onQueryComplete(int token, Object cookie, Cursor cursor) {
        	
        	// A null result is ignored and adds nothing to the list.
        	if (cursor != null){
        		if (closed){
        			cursor.close();
        			return;
        		}
        		if (token == -1){
            		final Cursor rosterAccountsWrapperCursor = new RosterAccountsWrapperCursor(cursor);
                	cursorList.add(rosterAccountsWrapperCursor);  
                	contactListAdapter1.notifyDataSetChanged();
                }
                else{
                	cursorList.add(cursor);
                	// Notifies the adapter once, when the query with the last index completes.
                	// With 4 groups, that is token 3.
                	if(token == listGroupBy.length -1){                	
                    	contactListAdapter1.notifyDataSetChanged();
                	}
                }
        	}
        }
    }
}
