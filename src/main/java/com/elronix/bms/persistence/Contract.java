/*
 * Defines the SQLite schema for stored events and the immutable value objects that each carry one
 * row. Every event has a row in Event holding the shared fields. An authentication or an
 * application launch adds a row in its own table with the same _id, and a foreign key deletes that
 * child row when its Event row is deleted. Event, Authentication and ApplicationLaunch each hold
 * the column names used by queries and the provider, and also serve as the objects that
 * Synchronizer builds from joined cursors.
 */
package com.elronix.bms.persistence;

import android.provider.BaseColumns;

import java.util.Date;

public class Contract {
    private Contract() {}

    /**
     * Column names and CREATE statement for the Event table, plus the value object for the fields
     * every event shares; _ID is inherited from BaseColumns.
     */
    public static class Event  implements BaseColumns {
        public static final String TABLE_NAME = "Event";
        public static final String DEVICE = "Device";
        /**
         * The constant is called GUID, but the column it names is "UUID", and the value object
         * keeps it in uuid.
         */
        public static final String GUID = "UUID";
        public static final String APPLICATIONVERSION = "ApplicationVersion";
        public static final String USER = "User";
        public static final String LATITUDE = "Latitude";
        public static final String LONGITUDE = "Longitude";
        public static final String LOCATION_ACCURACY = "LocationAccuracy";
        public static final String TIMESTAMP = "Timestamp";
        /**
         * _ID is an INTEGER PRIMARY KEY, so SQLite assigns it when an insert omits it; TIMESTAMP
         * defaults to the insert time, so inserts that leave it out, as the provider's insert
         * does, get a UTC timestamp; the location columns may be NULL.
         */
        public static final String CREATE_STATEMENT =
            "CREATE TABLE " + TABLE_NAME + " (" +
                _ID + " INTEGER PRIMARY KEY," +
                DEVICE + " INTEGER NOT NULL," +
                GUID + " TEXT NOT NULL," +
                APPLICATIONVERSION + " TEXT NOT NULL," +
                USER + " INTEGER NOT NULL," +
                LATITUDE + " REAL," +
                LONGITUDE + " REAL," +
                LOCATION_ACCURACY + " REAL," +
                TIMESTAMP + " DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP)";

        private final int id;
        private final int device;
        private final String uuid;
        private final String applicationVersion;
        private final int user;
        private final double latitude;
        private final double longitude;
        private final double locationAccuracy;
        private final Date timestamp;

        /**
         * Package-private, so code outside this package builds events through the Authentication
         * or ApplicationLaunch constructors.
         */
        Event(
            int id,
            int device,
            String uuid,
            String applicationVersion,
            int user,
            double latitude,
            double longitude,
            double locationAccuracy,
            Date timestamp
            ) {
            this.id = id;
            this.device = device;
            this.applicationVersion = applicationVersion;
            this.user = user;
            this.latitude = latitude;
            this.longitude = longitude;
            this.locationAccuracy = locationAccuracy;
            this.timestamp = timestamp;
            this.uuid = uuid;
        }

        public int getId() {
            return this.id;
        }

        public int getDevice() {
            return this.device;
        }

        public String getApplicationVersion() {
            return this.applicationVersion;
        }

        public String getUuid() {
            return this.uuid;
        }

        public int getUser() {
            return this.user;
        }

        public double getLatitude() {
            return this.latitude;
        }

        public double getLongitude() {
            return this.longitude;
        }

        public double getLocationAccuracy() {
            return this.locationAccuracy;
        }

        public Date getTimestamp() {
            return this.timestamp;
        }
    }

    /**
     * Child row of Event for one authentication attempt; its TABLE_NAME hides Event.TABLE_NAME, so
     * Authentication.TABLE_NAME names only the child table.
     */
    public static class Authentication extends Event {
        public static final String TABLE_NAME = "Authentication";
        public static final String PRODUCT = "Product";
        public static final String SUCCEEDED = "Succeeded";
        public static final String RESULT = "Result";
        public static final String URL = "Url";
        /**
         * _id is both the primary key and a foreign key to Event._id, so an Authentication row can
         * only be inserted after its Event row and is deleted with it; WITHOUT ROWID makes _id the
         * table's own storage key.
         */
        public static final String CREATE_STATEMENT =
            "CREATE TABLE " + TABLE_NAME + " (" +
                _ID + " INTEGER PRIMARY KEY," +
                PRODUCT + " TEXT NOT NULL," +
                SUCCEEDED + " INTEGER NOT NULL," +
                RESULT + " TEXT NOT NULL," +
                URL + " TEXT" +
                ", FOREIGN KEY (" + _ID + ") REFERENCES " + Contract.Event.TABLE_NAME + "(" + _ID + ") ON DELETE CASCADE)" +
                " WITHOUT ROWID";

        private final String product;
        private final boolean succeeded;
        private final String result;
        private final String url;

        /**
         * The arguments are not in Event's order: product, succeeded and result come between user
         * and latitude, and url comes last.
         */
        public Authentication(
            int id,
            int device,
            String uuid,
            String applicationVersion,
            int user,
            String product,
            boolean succeeded,
            String result,
            double latitude,
            double longitude,
            double locationAccuracy,
            Date timestamp,
            String url
        ) {
            super(
                id,
                device,
                uuid,
                applicationVersion,
                user,
                latitude,
                longitude,
                locationAccuracy,
                timestamp
            );
            this.product = product;
            this.succeeded = succeeded;
            this.result = result;
            this.url = url;
        }

        public String getProduct() {
            return this.product;
        }

        public String getUrl() {
            return this.url;
        }

        public boolean didSucceed() {
            return this.succeeded;
        }

        public String getResult() {
            return this.result;
        }
    }

    /**
     * Adds no columns: an application launch is an Event row plus a row here that holds only its
     * _id, which marks the event's kind.
     */
    public static class ApplicationLaunch extends Event {
        public static final String TABLE_NAME = "ApplicationLaunch";
        /**
         * Uses the same shared key and cascade rule as Authentication.
         */
        public static final String CREATE_STATEMENT =
            "CREATE TABLE " + TABLE_NAME + " (" + _ID + " INTEGER PRIMARY KEY" +
                ", FOREIGN KEY (" + _ID + ") REFERENCES " + Event.TABLE_NAME + "(" + _ID + ") ON DELETE CASCADE)" +
                " WITHOUT ROWID";

        public ApplicationLaunch(
            int id,
            int device,
            String uuid,
            String applicationVersion,
            int user,
            double latitude,
            double longitude,
            double locationAccuracy,
            Date timestamp
        ) {
            super(
                id,
                device,
                uuid,
                applicationVersion,
                user,
                latitude,
                longitude,
                locationAccuracy,
                timestamp
            );
        }
    }
}
