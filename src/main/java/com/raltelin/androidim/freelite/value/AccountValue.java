package com.raltelin.androidim.freelite.value;

import android.database.Cursor;

import java.io.Serializable;

/**
 * @param rowId - ROW ID of Accounts
 * @param inLoginProcess - As long as this variable is true, we are in the process of login
 * @param rememberPassword - decide if we want to remember password
 * @param connectOnStartUp - decide if we want to automatically login
 * @param server           - Server connection string
 * @param saveContacts     - decide whether to save a copy of the contact
 * @param presenceCode     - presence code
 * @param statusMsg         - status message the user input
 */
public class AccountValue implements Serializable {
	public int rowId;
	public boolean toLogin = false;
	public boolean inLoginProcess = false;
	public byte service;
	public String userName;
	public String alias;
	public String password;
	public byte rememberPassword;
	public byte connectOnStartUp;
	public String server;
	public byte saveContacts;
	public byte presenceCode;
	public String statusMsg;
	public byte loginState;

    /**
     * Copies the cursor's current row into this object, so the cursor must already sit on a row.
     * toLogin and inLoginProcess have no column and keep their values.
     */
    public void populateAccountValue(Cursor cursor) {
        rowId = cursor.getInt(cursor.getColumnIndex("_id"));
        userName = cursor.getString(cursor.getColumnIndex("userid"));
        password = cursor.getString(cursor.getColumnIndex("password"));
        // Byte columns are read as short and then narrowed, so a stored value outside -128..127
        // wraps, e.g. 200 becomes -56.
        service = (byte) cursor.getShort(cursor.getColumnIndex("service"));
        alias = cursor.getString(cursor.getColumnIndex("alias"));
        rememberPassword = (byte) cursor.getShort(cursor.getColumnIndex("rememberpassword"));
        connectOnStartUp = (byte) cursor.getShort(cursor.getColumnIndex("connectionstartup"));
        server = cursor.getString(cursor.getColumnIndex("server"));
        saveContacts = (byte) cursor.getShort(cursor.getColumnIndex("savecontacts"));
        presenceCode = (byte) cursor.getShort(cursor.getColumnIndex("presencecode"));
        statusMsg = cursor.getString(cursor.getColumnIndex("statusmsg"));
        // This column is read as int, then narrowed the same way.
        loginState = (byte) cursor.getInt(cursor.getColumnIndex("loginstate"));
    }

	@Override
	public String toString() {
		// The password field is left out of this text.
		return "[rowId]" + rowId + " [toLogin]" + toLogin + " [inLoginProcess]" + inLoginProcess +
			   " [service]" + service + " [username]" + userName + " [alias]" + alias +
			   " [rempwd]" + rememberPassword + " [conOnStartUp]" + connectOnStartUp +
			   " [server]" + server + " [saveContacts]" + saveContacts +
			   " [presenceCode]" + presenceCode + " [loginState]" + loginState +
			   " [statusMsg]" + statusMsg;
	}
}
