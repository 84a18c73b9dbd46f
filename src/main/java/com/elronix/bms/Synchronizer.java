/*
 * Reads pending application-launch and authentication events from the event content provider and
 * hands each one to the client service helper for sending. It deletes an event once the helper
 * reports that its send succeeded. The constructor registers the instance as the helper's result
 * listener and close() unregisters it, so an instance keeps receiving results until it is closed.
 * flushEvents() sends launches first, then authentications, each oldest first. Nothing is sent
 * while no ApplicationData is set, and a row stays stored until a success result deletes it, so a
 * later flush sends any unconfirmed row again.
 */
package com.elronix.bms;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.elronix.bms.persistence.Contract;
import com.elronix.bms.persistence.EventProvider;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

class Synchronizer implements ClientService.Helper.SendEventResultListener, AutoCloseable {
    /**
     * Columns shared by every event, read by name from both joined queries, so each one must exist
     * in the Event table.
     */
    private static final String[] EVENT_COLUMNS = {
        Contract.Event._ID,
        Contract.Event.DEVICE,
        Contract.Event.GUID,
        Contract.Event.APPLICATIONVERSION,
        Contract.Event.USER,
        Contract.Event.TIMESTAMP,
        Contract.Event.LATITUDE,
        Contract.Event.LONGITUDE,
        Contract.Event.LOCATION_ACCURACY
    };
    private static final String[] ADDITIONAL_AUTHENTICATION_COLUMNS = {
        Contract.Authentication.PRODUCT,
        Contract.Authentication.SUCCEEDED,
        Contract.Authentication.RESULT,
        Contract.Authentication.URL
    };
    /**
     * Sized to hold both lists back to back: 9 event columns plus 4 authentication columns gives
     * 13 entries, filled in by the static block below.
     */
    private static final String[] AUTHENTICATION_COLUMNS = new String[EVENT_COLUMNS.length
        + ADDITIONAL_AUTHENTICATION_COLUMNS.length];

    // Authentication queries select the event columns followed by the authentication-specific ones
    static {
        List<String> authenticationColumns = new ArrayList<>(AUTHENTICATION_COLUMNS.length);
        authenticationColumns.addAll(Arrays.asList(EVENT_COLUMNS));
        authenticationColumns.addAll(Arrays.asList(ADDITIONAL_AUTHENTICATION_COLUMNS));
        // The list has exactly 13 elements, so toArray copies into this existing final array
        // instead of allocating a new one; the field is declared above the block, so the array
        // exists when the block runs.
        authenticationColumns.toArray(AUTHENTICATION_COLUMNS);
    }

    private final Context context;
    private final ClientService.Helper clientServiceHelper;
    private final ContentResolver contentResolver;
    /**
     * Parses the Event.TIMESTAMP text in UTC, matching the table's CURRENT_TIMESTAMP default,
     * which SQLite writes in UTC.
     */
    private final SimpleDateFormat timestampFormat;
    private final Uri eventUri;
    private final Uri applicationLaunchUri;
    private final Uri authenticationUri;
    /**
     * Supplies the token attached to every send; while it is null, both flushes still read their
     * rows but send none of them.
     */
    private ApplicationData applicationData;

    Synchronizer(Context context, ClientService.Helper clientServiceHelper) {
        this.context = context;
        this.timestampFormat = new SimpleDateFormat(context.getString(R.string.database_timestamp_format), Locale.US);
        this.timestampFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.contentResolver = context.getContentResolver();
        this.clientServiceHelper = clientServiceHelper;
        // From here on, results of sends started by any flush arrive in onReturnSendEventResult
        // until close() is called.
        clientServiceHelper.addSendEventResultListener(this);
        this.eventUri = EventProvider.getUri(context, Contract.Event.TABLE_NAME);
        this.applicationLaunchUri = EventProvider.getUri(context, Contract.ApplicationLaunch.TABLE_NAME);
        this.authenticationUri = EventProvider.getUri(context, Contract.Authentication.TABLE_NAME);
    }

    /**
     * Sends every stored application launch, oldest first; for the ApplicationLaunch URI the
     * provider joins Event with ApplicationLaunch, so the event columns selected here come from
     * the Event table.
     */
    private void flushApplicationLaunches() {
        try (Cursor cursor = contentResolver.query(
            this.applicationLaunchUri,
            EVENT_COLUMNS,
            null,
            null,
            Contract.Event.TIMESTAMP + " ASC"
        )) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Date timestamp;
                    try {
                        timestamp = this.timestampFormat.parse(cursor.getString(cursor.getColumnIndex(Contract.Event.TIMESTAMP)));
                    } catch (ParseException e) {
                        // An unparsable timestamp aborts the whole flush; try-with-resources still
                        // closes the cursor, and rows already handed to the helper stay handed
                        // over.
                        throw new RuntimeException(e);
                    }
                    Contract.ApplicationLaunch applicationLaunch = new Contract.ApplicationLaunch(
                        cursor.getInt(cursor.getColumnIndex(Contract.Event._ID)),
                        cursor.getInt(cursor.getColumnIndex(Contract.Event.DEVICE)),
                        cursor.getString(cursor.getColumnIndex(Contract.Event.GUID)),
                        cursor.getString(cursor.getColumnIndex(Contract.Event.APPLICATIONVERSION)),
                        cursor.getInt(cursor.getColumnIndex(Contract.Event.USER)),
                        cursor.getDouble(cursor.getColumnIndex(Contract.Event.LATITUDE)),
                        cursor.getDouble(cursor.getColumnIndex(Contract.Event.LONGITUDE)),
                        cursor.getDouble(cursor.getColumnIndex(Contract.Event.LOCATION_ACCURACY)),
                        timestamp
                    );

                    // The field is read once, so the null check and getToken() use the same object
                    // even if setApplicationData runs in between.
                    ApplicationData applicationData = this.applicationData;
                    if (applicationData != null) {
                        this.clientServiceHelper.startActionSendApplicationLaunch(
                            applicationLaunch,
                            applicationData.getToken()
                        );
                    }
                }
            }
        }
    }

    public void setApplicationData(ApplicationData applicationData) {
        this.applicationData = applicationData;
    }

    @Override
    public void close() {
        this.clientServiceHelper.removeSendEventResultListener(this);
    }

    /**
     * Loads the bytes of the app-private file for one authentication event; the file name comes
     * from the authentication_data_file_pattern resource formatted with the event id, and a
     * missing or unreadable file ends in a RuntimeException that stops flushAuthentications.
     */
    private byte[] getByteArrayAuthenticationData(int eventId) {
        String filename = this.context.getString(R.string.authentication_data_file_pattern, eventId);
        String extension = MimeTypeMap.getFileExtensionFromUrl(filename);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        try (FileInputStream fis = context.openFileInput(filename)) {
            // The buffer is sized from the file's current length, cast to int.
            byte[] blobData = new byte[(int) fis.getChannel().size()];
            try (BufferedInputStream bis = new BufferedInputStream(fis)) {
                bis.read(blobData);
            }
            return blobData;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Sends every stored authentication, oldest first, together with its file data; the provider
     * joins Event with Authentication for this URI, so the 13 selected columns come from both
     * tables.
     */
    private void flushAuthentications() {
        try (Cursor cursor = contentResolver.query(
            this.authenticationUri,
            AUTHENTICATION_COLUMNS,
            null,
            null,
            Contract.Event.TIMESTAMP + " ASC"
        )) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Date timestamp;
                    try {
                        timestamp = this.timestampFormat.parse(cursor.getString(cursor.getColumnIndex(Contract.Event.TIMESTAMP)));
                    } catch (ParseException e) {
                        throw new RuntimeException(e);
                    }
                    // SUCCEEDED is stored as an INTEGER, so any nonzero value reads as true.
                    Contract.Authentication authentication = new Contract.Authentication(
                        cursor.getInt(cursor.getColumnIndex(Contract.Event._ID)),
                        cursor.getInt(cursor.getColumnIndex(Contract.Event.DEVICE)),
                        cursor.getString(cursor.getColumnIndex(Contract.Event.GUID)),
                        cursor.getString(cursor.getColumnIndex(Contract.Event.APPLICATIONVERSION)),
                        cursor.getInt(cursor.getColumnIndex(Contract.Event.USER)),
                        cursor.getString(cursor.getColumnIndex(Contract.Authentication.PRODUCT)),
                        cursor.getInt(cursor.getColumnIndex(Contract.Authentication.SUCCEEDED)) != 0,
                        cursor.getString(cursor.getColumnIndex(Contract.Authentication.RESULT)),
                        cursor.getDouble(cursor.getColumnIndex(Contract.Event.LATITUDE)),
                        cursor.getDouble(cursor.getColumnIndex(Contract.Event.LONGITUDE)),
                        cursor.getDouble(cursor.getColumnIndex(Contract.Event.LOCATION_ACCURACY)),
                        timestamp,
                        cursor.getString(cursor.getColumnIndex(Contract.Authentication.URL))
                    );

                    if (this.applicationData != null) {
                        // The file is opened only when a send will actually start, so without
                        // ApplicationData no file is read.
                        byte[] blob = this.getByteArrayAuthenticationData(authentication.getId());
                        this.clientServiceHelper.startActionSendAuthentication(
                            authentication,
                            blob,
                            this.applicationData.getToken()
                        );
                    }
                }
            }
        }
    }

    /**
     * Launches go out before authentications; setApplicationData must be called first, or both
     * loops find rows but send none.
     */
    void flushEvents() {
        flushApplicationLaunches();
        flushAuthentications();
    }

    /**
     * Deletes the Event row that has the result's id. The Authentication and ApplicationLaunch
     * tables reference Event._id with ON DELETE CASCADE, and the database helper turns foreign
     * keys on, so the matching child row is removed too and the next flush does not send it again.
     */
    @Override
    public void onReturnSendEventResult(ClientService.SendEventResult result) {
        if (result.didSucceed()) {
            this.contentResolver.delete(
                ContentUris.withAppendedId(this.eventUri, result.getId()),
               null,
                null
            );
        }
    }

    /**
     * A failed send deletes nothing, so its row remains and is sent again on the next flushEvents.
     */
    @Override
    public void onReturnError(Exception e) {}

    private static class Blob {
        private final String data;
        private final String type;

        Blob(String data, String type) {
            this.data = data;
            this.type = type;
        }

        String getData() {
            return this.data;
        }

        String getType() {
            return this.type;
        }
    }
}
