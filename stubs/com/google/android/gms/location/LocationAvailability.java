// Stand-in for Google Play services' LocationAvailability: whether the device's fused location
// provider can give locations, as carried in the intent of a location request.
package com.google.android.gms.location;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

public class LocationAvailability implements Parcelable {
    public static final String EXTRA_AVAILABILITY = "com.google.android.gms.location.EXTRA_LOCATION_AVAILABILITY";

    private final boolean available;

    /**
     * Play services' class has no public constructor; here any caller can make one with the flag
     * it chooses.
     */
    public LocationAvailability(boolean available) {
        this.available = available;
    }

    public static boolean hasLocationAvailability(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_AVAILABILITY);
    }

    public static LocationAvailability extractLocationAvailability(Intent intent) {
        return hasLocationAvailability(intent) ? (LocationAvailability) intent.getParcelableExtra(EXTRA_AVAILABILITY) : null;
    }

    public boolean isLocationAvailable() {
        return available;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(available ? 1 : 0);
    }

    public static final Creator<LocationAvailability> CREATOR = new Creator<LocationAvailability>() {
        @Override
        public LocationAvailability createFromParcel(Parcel in) {
            return new LocationAvailability(in.readInt() == 1);
        }

        @Override
        public LocationAvailability[] newArray(int size) {
            return new LocationAvailability[size];
        }
    };
}
