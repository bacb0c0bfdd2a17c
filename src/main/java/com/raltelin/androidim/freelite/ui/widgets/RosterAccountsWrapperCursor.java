/*
 * A CursorWrapper with no overrides, used to mark the accounts cursor apart from the roster
 * cursors.
 */
package com.raltelin.androidim.freelite.ui.widgets;

import android.database.Cursor;
import android.database.CursorWrapper;

public class RosterAccountsWrapperCursor extends CursorWrapper {

	public RosterAccountsWrapperCursor(Cursor argCursor){
		super(argCursor);
	}	
	
}
