/*
 * Records application launch and authentication events as rows inserted through a ContentResolver
 * at EventProvider URIs. Each row carries the device, user, application version, a random UUID
 * and, when one is known, the last location. Bms creates one logger per authorization check and
 * flushes events after logging. An authentication event also saves its snapshot as a PNG in an
 * app-private file named from the inserted row ID.
 */
package com.elronix.bms;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;

import com.elronix.bms.persistence.EventProvider;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

class EventLogger {
    private final Context context;
    private final ContentResolver contentResolver;
    private final Locator locator;

    private final Uri applicationLaunchUri;
    private final Uri authenticationUri;

    private final int device;
    private final String applicationVersion;
    private final int user;

    EventLogger(Context context, Locator locator, int device, String applicationVersion, int user) {
        this.context = context;
        this.contentResolver = context.getContentResolver();
        this.locator = locator;

        this.applicationLaunchUri = EventProvider.getUri(context, "ApplicationLaunch");
        this.authenticationUri = EventProvider.getUri(context, "Authentication");

        this.device = device;
        this.applicationVersion = applicationVersion;
        this.user = user;
    }

    /**
     * A new UUID on each call gives every event a distinct identifier. Location columns are
     * omitted, not zeroed, when the locator has no location.
     */
    private void injectCommonValues(ContentValues values) {
        values.put("Device", device);
        values.put("ApplicationVersion", applicationVersion);
        values.put("User", user);

        values.put("UUID", UUID.randomUUID().toString());

        Location location = locator.getLocation();
        if (location != null) {
            values.put("Latitude", location.getLatitude());
            values.put("Longitude", location.getLongitude());
            values.put("LocationAccuracy", location.getAccuracy());
        }
    }

    void logApplicationLaunch() {
        ContentValues values = new ContentValues();

        injectCommonValues(values);

        contentResolver.insert(applicationLaunchUri, values);
    }

    void logAuthentication(String product, boolean succeeded, String result, Bitmap bitmap, String url) {
        ContentValues values = new ContentValues();

        injectCommonValues(values);

        values.put("Product", product);
        values.put("Succeeded", succeeded);
        values.put("Result", result);
        values.put("Url", url);

        // The row ID parsed from the returned URI fills the file name pattern, which ties the
        // image to its event. bitmap must be non-null, and the row already exists by the time the
        // image is written.
        long eventId = ContentUris.parseId(contentResolver.insert(authenticationUri, values));
        try {
            try (FileOutputStream out = context.openFileOutput(context.getString(R.string.authentication_data_file_pattern, eventId), Context.MODE_PRIVATE)) {
                // The quality value of 100 is ignored for lossless PNG.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (IOException e) {
            // An I/O failure reaches the caller of logAuthentication as an unchecked exception.
            throw new RuntimeException(e);
        }
    }
}
