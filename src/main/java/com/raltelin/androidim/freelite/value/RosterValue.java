/*
 * Holds one roster entry: a contact of an account with its alias, group, presence, block, chat,
 * typing, conference, pounce and location state. populateRosterValue fills it from a cursor row.
 * writeToParcel and the private Parcel constructor copy all nineteen fields in one order for
 * passing through Parcels. getUserAliasName looks up the owning account's alias through the
 * content resolver, keyed on userid and userservice.
 */
package com.raltelin.androidim.freelite.value;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Parcel;
import android.os.Parcelable;

import com.raltelin.androidim.freelite.db.DataProvider;

public class RosterValue implements Parcelable {
    public int accountrowid;
    public int rosterRowId;
    public byte userservice;
    public String userid;
    public String contactjid;
    public byte contactservice;
    public String contactalias;
    public byte subscription;
    public String contactGroup;
    public byte contactPresencecode;
    public String statusmsg;
    public byte contactBlockCode;
    /**
     * Starts at 127 rather than 0 and keeps that value until a cursor row or a parcel overwrites
     * it.
     */
    public byte chatState = 127;
    public byte typingStatus;
    public int messageRowid;
    public byte conferenceState;
    public byte buddyPounceCode;
    public int latitude;
    public int longitude;

    public RosterValue() {
    }

    @SuppressWarnings({"ReturnOfNull"})
    public static final Creator CREATOR =
            new Creator() {
                public RosterValue createFromParcel(Parcel in) {
                    return new RosterValue(in);
                }

                public RosterValue[] newArray(int size) {
                    return new RosterValue[size];
                }
            };

    public int describeContents() {
        return 0;
    }

    /**
     * The field order here is the parcel layout: nineteen values, with ints, bytes and strings
     * interleaved, which the private constructor reads back in the same sequence. A field added to
     * one method must go to the same position in the other.
     */
    public void writeToParcel(Parcel out, int i) {
        out.writeInt(accountrowid);
        out.writeInt(rosterRowId);
        out.writeByte(userservice);
        out.writeString(userid);
        out.writeString(contactjid);
        out.writeByte(contactservice);
        out.writeString(contactalias);
        out.writeByte(subscription);
        out.writeString(contactGroup);
        out.writeByte(contactPresencecode);
        out.writeString(statusmsg);
        out.writeByte(contactBlockCode);
        out.writeByte(chatState);
        out.writeByte(typingStatus);
        out.writeInt(messageRowid);
        out.writeByte(conferenceState);
        out.writeByte(buddyPounceCode);
        out.writeInt(latitude);
        out.writeInt(longitude);
    }

    private RosterValue(Parcel in) {
        accountrowid = in.readInt();
        rosterRowId = in.readInt();
        userservice = in.readByte();
        userid = in.readString();
        contactjid = in.readString();
        contactservice = in.readByte();
        contactalias = in.readString();
        subscription = in.readByte();
        contactGroup = in.readString();
        contactPresencecode = in.readByte();
        statusmsg = in.readString();
        contactBlockCode = in.readByte();
        chatState = in.readByte();
        typingStatus = in.readByte();
        messageRowid = in.readInt();
        conferenceState = in.readByte();
        buddyPounceCode = in.readByte();
        latitude = in.readInt();
        longitude = in.readInt();
    }

    /**
     * Leaves out statusmsg, chatState, typingStatus and conferenceState, so those values never
     * appear in this text.
     */
    @Override
    public String toString() {
        return "RosterValue - " +
                "accountsRowId[" + accountrowid +
                "] rosterRowId[" + rosterRowId +
                "] userid[" + userid +
                "] contactjid[" + contactjid +
                "] userservice[" + userservice +
                "] contactalias[" + contactalias +
                "] contactservice[" + contactservice +
                "] subscription[ " + subscription +
                "] contactpresencecode[" + contactPresencecode +
                "] contactBlockcode[" + contactBlockCode +
                "] contactGroup[" + contactGroup +
                "] messageRowId [" + messageRowid +
                "] buddypounce [" + buddyPounceCode +
                "] Lat[" + latitude +
                "] Lng[" + longitude +
                "]";
    }

    /**
     * Reads the cursor's current row by column name, without moving the cursor, and leaves
     * accountrowid unchanged. Several fields come from differently named columns: subscription
     * from state, contactGroup from groupname, contactBlockCode from blocked, and latitude and
     * longitude from buddylatitude and buddylongitude.
     */
    public void populateRosterValue(Cursor argCursor) {
        rosterRowId = argCursor.getInt(argCursor.getColumnIndex("_id"));
        // Byte fields are read as shorts and narrowed, keeping only the low 8 bits, so a stored
        // 200 becomes -56.
        userservice = (byte) argCursor.getShort(argCursor.getColumnIndex("userservice"));
        userid = argCursor.getString(argCursor.getColumnIndex("userid"));
        contactjid = argCursor.getString(argCursor.getColumnIndex("contactjid"));
        contactservice = (byte) argCursor.getShort(argCursor.getColumnIndex("contactservice"));
        contactalias = argCursor.getString(argCursor.getColumnIndex("contactalias"));
        subscription = (byte) argCursor.getShort(argCursor.getColumnIndex("state"));
        contactGroup = argCursor.getString(argCursor.getColumnIndex("groupname"));
        contactPresencecode = (byte) argCursor.getShort(argCursor.getColumnIndex("presencecode"));
        statusmsg = argCursor.getString(argCursor.getColumnIndex("statusmsg"));
        contactBlockCode = (byte) argCursor.getShort(argCursor.getColumnIndex("blocked"));
        chatState = (byte) argCursor.getShort(argCursor.getColumnIndex("chatstate"));
        typingStatus = (byte) argCursor.getShort(argCursor.getColumnIndex("typingstatus"));
        messageRowid = argCursor.getInt(argCursor.getColumnIndex("messagerowid"));
        conferenceState = (byte) argCursor.getShort(argCursor.getColumnIndex("conferencestate"));
        buddyPounceCode = (byte) argCursor.getShort(argCursor.getColumnIndex("buddypounce"));
        latitude = argCursor.getInt(argCursor.getColumnIndex("buddylatitude"));
        longitude = argCursor.getInt(argCursor.getColumnIndex("buddylongitude"));
    }

    /**
     * Returns the alias of the first Accounts row that matches this entry's userid and
     * userservice, or the literal fallback text when no row matches. String.valueOf sends a null
     * userid as the text null.
     */
    public String getUserAliasName(Context argContext) {
        // userid is quoted and escaped so it cannot alter the selection
        Cursor cursor = argContext
                .getContentResolver().query(DataProvider.Accounts.CONTENT_URI,
                        null, "userid=" + DatabaseUtils.sqlEscapeString(String.valueOf(userid)) + " and " +
                                "service=" + userservice, null, null);
        // The finally block closes the cursor on both the found and the fallback paths, and also
        // when reading the alias throws.
        try {
            String buddyName;
            // On a fresh cursor, moveToNext lands on the first row, so only the first match is
            // used when several accounts share the userid and service.
            if (cursor.moveToNext()) {
                buddyName = cursor.getString(cursor.getColumnIndex("alias"));
            } else {
                buddyName = "something wrong";
            }
            return buddyName;
        } finally {
            cursor.close();
        }
    }

}
