package com.elronix.bms;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import androidx.core.app.ActivityCompat;

/**
 * Keeps the last known position for the event log. Nothing is asked of the location service unless
 * the user granted the fine location permission; getLocation is then null.
 */
class Locator implements LocationListener {
    private final Context context;
    private final LocationManager locationManager;
    private Location location;

    Locator(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Takes the last known fix at once and asks for one fresh update on the main looper.
     */
    void requestLocation() {
        if (locationManager == null || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        for (String provider : locationManager.getProviders(true)) {
            Location lastKnown = locationManager.getLastKnownLocation(provider);
            if (lastKnown != null && (location == null || lastKnown.getTime() > location.getTime())) {
                location = lastKnown;
            }
            locationManager.requestSingleUpdate(provider, this, Looper.getMainLooper());
        }
    }

    Location getLocation() {
        return location;
    }

    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
    }
}
