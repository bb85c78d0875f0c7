// Stand-in for the device's location service (Google Play services location), written for this app:
// answers from the platform LocationManager's last known location.
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FusedLocationProviderClient {
    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    /** A finished task holding the last fix of GPS, else network, else fused; null when none. */
    @SuppressLint("MissingPermission")
    public Task<Location> getLastLocation() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location found = null;
        String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, "fused"};
        for (int i = 0; manager != null && found == null && i < providers.length; i++) {
            try {
                found = manager.getLastKnownLocation(providers[i]);
            } catch (RuntimeException e) { // no permission or no such provider
            }
        }
        return Tasks.forResult(found);
    }
}
