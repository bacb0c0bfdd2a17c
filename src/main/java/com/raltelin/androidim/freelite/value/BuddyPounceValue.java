/*
 * Holds one row of the buddy pounces table: populateBuddyPounceValue copies the _id, service,
 * account and contactjid columns of the cursor's current row into public fields, and toString
 * renders them as bracketed text.
 */
package com.raltelin.androidim.freelite.value;

import android.database.Cursor;

import java.io.Serializable;

/**
 * Data type that correlate to the Buddy Pounces table of Database
 */
public class BuddyPounceValue implements Serializable {
	
	public int rowId;
		
	public byte service;
	
	public String account;
	
	public String contactjid;

    public void populateBuddyPounceValue(Cursor cursor) {
        rowId = cursor.getInt(cursor.getColumnIndex("_id"));
        // The column is read as a short and narrowed to a byte, so a stored 200 wraps to -56.
        service = (byte) cursor.getShort(cursor.getColumnIndex("service"));
        account = cursor.getString(cursor.getColumnIndex("account"));
        contactjid = cursor.getString(cursor.getColumnIndex("contactjid"));
    }

    @Override
    public String toString() {
        return "[rowId]" + rowId + " [service]" + service +
               " [account]" + account + " [contactjid]" + contactjid;
    }
}
