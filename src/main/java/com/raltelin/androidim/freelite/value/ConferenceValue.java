/*
 * Carries one conference membership (account row, user, service, contact, conference id and a role
 * byte) across Android Parcel boundaries. writeToParcel flattens the fields, and CREATOR rebuilds
 * them through the private Parcel constructor, which must read them in the same order.
 */
package com.raltelin.androidim.freelite.value;

import android.os.Parcel;
import android.os.Parcelable;

public class ConferenceValue implements Parcelable {
    public int accountrowid;
    public String userid;
    public byte userservice;
    public String contactjid;
    public String conferenceid;
    /**
     * Objects built with the no-argument constructor start with role 0 until it is assigned or
     * read from a parcel.
     */
    public byte role = 0;

    public ConferenceValue() {
    }

    @SuppressWarnings({"ReturnOfNull"})
    public static final Creator CREATOR =
            new Creator() {
                public ConferenceValue createFromParcel(Parcel in) {
                    return new ConferenceValue(in);
                }

                public ConferenceValue[] newArray(int size) {
                    return new ConferenceValue[size];
                }
            };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes userservice before userid, which differs from the field declaration order. The
     * private constructor mirrors this sequence, and a change here must be matched there or every
     * later field is read misaligned.
     */
    public void writeToParcel(Parcel out, int i) {
        out.writeInt(accountrowid);
        out.writeByte(userservice);
        out.writeString(userid);
        out.writeString(contactjid);
        out.writeString(conferenceid);
        out.writeByte(role);
    }

    private ConferenceValue(Parcel in) {
        accountrowid = in.readInt();
        userservice = in.readByte();
        userid = in.readString();
        contactjid = in.readString();
        conferenceid = in.readString();
        role = in.readByte();
    }

    @Override
    public String toString() {
        return "conferenceid[" + conferenceid +
               "] role[" + role +
               "] accountRowId[" + accountrowid +
               "] userid[" + userid +
               "] contactjid[" + contactjid +
               "] userservice[" + userservice + "]";
    }
}
