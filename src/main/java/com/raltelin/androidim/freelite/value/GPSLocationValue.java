/*
 * Parcelable record of a contact's position, holding latitude, longitude and altitude as ints
 * along with a row id and free-text info. The public constructor fills every field directly.
 * writeToParcel and the private Parcel constructor used by CREATOR move the same six fields in one
 * fixed order.
 */
package com.raltelin.androidim.freelite.value;

import android.os.Parcel;
import android.os.Parcelable;

public class GPSLocationValue implements Parcelable {
    public int rowid;
    public String contact;
    public int latitude;
    public int longitude;
    public int altitude;
    public String info;

    /**
     * Android looks up CREATOR by name to unparcel instances. newArray lets typed arrays of this
     * class be rebuilt.
     */
    @SuppressWarnings({"ReturnOfNull"})
    public static final Parcelable.Creator CREATOR =
            new Parcelable.Creator() {
                public GPSLocationValue createFromParcel(Parcel in) {
                    return new GPSLocationValue(in);
                }

                public GPSLocationValue[] newArray(int size) {
                    return new GPSLocationValue[size];
                }
            };

    public GPSLocationValue(String argBuddy, int argRowId, int argLat, int argLng, int argAlt, String argInfo) {
        contact = argBuddy;
        rowid = argRowId;
        latitude = argLat;
        longitude = argLng;
        altitude = argAlt;
        info = argInfo;
    }

    @Override
    public String toString() {
        return "[Buddy]" + contact +
                " [RowId]" + rowid +
                " [Lat]" + latitude +
                " [Lng]" + longitude +
                " [Alt]" + altitude +
                " [Info]" + info;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * The order is rowid, contact, latitude, longitude, altitude, info. The Parcel constructor
     * reads in exactly this order because a Parcel carries no field names.
     */
    public void writeToParcel(Parcel out, int i) {

        out.writeInt(rowid);
        out.writeString(contact);
        out.writeInt(latitude);
        out.writeInt(longitude);
        out.writeInt(altitude);
        out.writeString(info);
    }

    private GPSLocationValue(Parcel in) {

        rowid = in.readInt();
        contact = in.readString();
        latitude = in.readInt();
        longitude = in.readInt();
        altitude = in.readInt();
        info = in.readString();
    }
}
