// Stand-in for the ad SDK's location cache (not served): the last known location, when the app may read it.
package com.dravavo.bridge;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public final class LocationHolder {
    public static volatile Double latitude;
    public static volatile Double longitude;

    private LocationHolder() {
    }

    public static void update(Context context) {
        try {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location location = manager == null ? null : manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location != null) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
            }
        } catch (SecurityException ignore) {
            // No location permission: the last values stay.
        }
    }
}
