// Stand-in for Google Play services' GeofencingEvent: the device's geofencing service puts one
// in the intent it sends on a transition or an error; the project reads it back from there.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent implements Parcelable {
    public static final String EXTRA_EVENT = "com.google.android.gms.location.EXTRA_GEOFENCING_EVENT";
    /** The error code of an intent that carries no event: geofencing is not available. */
    public static final int GEOFENCE_NOT_AVAILABLE = 1000;

    private final int errorCode;
    private final int transition;
    private final List<Geofence> geofences;
    private final Location location;

    /** A transition of the given geofences, seen at the given location. */
    public GeofencingEvent(int transition, List<Geofence> geofences, Location location) {
        this(-1, transition, geofences, location);
    }

    /** An error reported by the geofencing service. */
    public GeofencingEvent(int errorCode) {
        this(errorCode, -1, new ArrayList<Geofence>(), null);
    }

    private GeofencingEvent(int errorCode, int transition, List<Geofence> geofences, Location location) {
        this.errorCode = errorCode;
        this.transition = transition;
        this.geofences = geofences;
        this.location = location;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        // An intent without this extra gives a GEOFENCE_NOT_AVAILABLE error event here. Play
        // services reads its own error-code extra, which defaults to -1, and so reports no error.
        // A null intent gives null in Play services, but here getParcelableExtra is called on it.
        GeofencingEvent event = intent.getParcelableExtra(EXTRA_EVENT);
        return (event != null) ? event : new GeofencingEvent(GEOFENCE_NOT_AVAILABLE);
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return geofences;
    }

    public Location getTriggeringLocation() {
        return location;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(errorCode);
        out.writeInt(transition);
        List<String> ids = new ArrayList<>();
        for (Geofence geofence : geofences) {
            ids.add(geofence.getRequestId());
        }
        out.writeStringList(ids);
        out.writeParcelable(location, flags);
    }

    public static final Creator<GeofencingEvent> CREATOR = new Creator<GeofencingEvent>() {
        @Override
        public GeofencingEvent createFromParcel(Parcel in) {
            int errorCode = in.readInt();
            int transition = in.readInt();
            List<Geofence> geofences = new ArrayList<>();
            for (String id : in.createStringArrayList()) {
                geofences.add(new Geofence.Builder().setRequestId(id).setTransitionTypes(transition).build());
            }
            Location location = in.readParcelable(Location.class.getClassLoader());
            return new GeofencingEvent(errorCode, transition, geofences, location);
        }

        @Override
        public GeofencingEvent[] newArray(int size) {
            return new GeofencingEvent[size];
        }
    };
}
