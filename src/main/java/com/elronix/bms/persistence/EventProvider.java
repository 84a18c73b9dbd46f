package com.elronix.bms.persistence;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Objects;

public class EventProvider extends ContentProvider {
    /**
     * Codes returned by uriMatcher: odd values match a whole table, and even values match one row
     * addressed by a numeric id.
     */
    private static final int EVENTS = 1;
    private static final int EVENT = 2;
    private static final int AUTHENTICATIONS = 3;
    private static final int AUTHENTICATION = 4;
    private static final int APPLICATION_LAUNCHES = 5;
    private static final int APPLICATION_LAUNCH = 6;

    private UriMatcher uriMatcher;
    private EventDatabaseHelper database;
    private ContentType eventContentType;
    private ContentType authenticationContentType;
    private ContentType applicationLaunchContentType;

    /**
     * The authority is the app's package name plus a fixed suffix, so getUri and the matcher
     * always agree on it.
     */
    private static String getAuthority(Context context) {
        return context.getPackageName() + ".bms.persistence.eventprovider";
    }

    public static Uri getUri(Context context, String contentType) {
        return Uri.parse("content://" + getAuthority(context) + "/" + contentType);
    }

    /**
     * Registers a plain path for each table and a "/#" path that matches only a numeric last
     * segment; any other URI gives NO_MATCH, and the public methods then throw
     * IllegalArgumentException. Example: .../Authentication/12 matches AUTHENTICATION.
     */
    private void initializeUriMatcher(String authority) {
        this.uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        this.uriMatcher.addURI(
            authority,
            Contract.Event.TABLE_NAME,
            EVENTS
        );
        this.uriMatcher.addURI(
            authority,
            Contract.Event.TABLE_NAME + "/#",
            EVENT
        );
        this.uriMatcher.addURI(
            authority,
            Contract.Authentication.TABLE_NAME,
            AUTHENTICATIONS
        );
        this.uriMatcher.addURI(
            authority,
            Contract.Authentication.TABLE_NAME + "/#",
            AUTHENTICATION
        );
        this.uriMatcher.addURI(
            authority,
            Contract.ApplicationLaunch.TABLE_NAME,
            APPLICATION_LAUNCHES
        );
        this.uriMatcher.addURI(
            authority,
            Contract.ApplicationLaunch.TABLE_NAME + "/#",
            APPLICATION_LAUNCH
        );
    }

    private void initializeContentTypes(String authority) {
        this.eventContentType = new ContentType(
            authority,
            Contract.Event.TABLE_NAME
        );
        this.authenticationContentType = new ContentType(
            authority,
            Contract.Authentication.TABLE_NAME
        );
        this.applicationLaunchContentType = new ContentType(
            authority,
            Contract.ApplicationLaunch.TABLE_NAME
        );
    }

    @Override
    public boolean onCreate() {
        Context context = this.getContext();
        Objects.requireNonNull(context);
        String authority = getAuthority(context);

        this.initializeUriMatcher(authority);
        this.initializeContentTypes(authority);
        // SQLiteOpenHelper opens lazily, so the database is created or upgraded on the first
        // getWritableDatabase call, not here.
        this.database = new EventDatabaseHelper(this.getContext());

        return true;
    }

    private String join(String contentTable1, String contentTable2) {
        // Table1 INNER JOIN Table2 USING (_id): the shared _id is one column, so a bare _id in the
        // projection or the row selection is not ambiguous.
        return contentTable1 + " INNER JOIN " + contentTable2 +
            " USING (" + Contract.Event._ID + ")";
    }

    /**
     * The first switch picks the FROM clause for the URI, and the second narrows row URIs to one
     * _id.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        int uriType = this.uriMatcher.match(uri);

        // Table
        switch (uriType) {
            case APPLICATION_LAUNCH:
            case APPLICATION_LAUNCHES:
                // The join lets the projection, selection and sort order name columns of both
                // Event and the child table, as Synchronizer's authentication query does.
                queryBuilder.setTables(this.join(
                    Contract.Event.TABLE_NAME,
                    Contract.ApplicationLaunch.TABLE_NAME
                ));
                break;
            case AUTHENTICATION:
            case AUTHENTICATIONS:
                queryBuilder.setTables(this.join(
                    Contract.Event.TABLE_NAME,
                    Contract.Authentication.TABLE_NAME
                ));
                break;
            case EVENT:
            case EVENTS:
                queryBuilder.setTables(Contract.Event.TABLE_NAME);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // If this is a row query, limit the result set to the passed in row.
        switch (uriType) {
            case EVENT:
            case AUTHENTICATION:
            case APPLICATION_LAUNCH:
                // The "#" pattern guarantees a numeric last segment, so it is appended as a bare
                // number; SQLiteQueryBuilder combines this restriction with the caller's selection
                // using AND.
                queryBuilder.appendWhere(Contract.Event._ID + "=" + uri.getLastPathSegment());
                break;
            case APPLICATION_LAUNCHES:
            case AUTHENTICATIONS:
            case EVENTS:
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        SQLiteDatabase eventDatabase = this.database.getWritableDatabase();
        Cursor cursor = queryBuilder.query(
            eventDatabase,
            projection,
            selection,
            selectionArgs,
            null, // groupBy
            null, // having
            sortOrder
        );

        Context context = this.getContext();
        Objects.requireNonNull(context);
        // Registers the cursor for change notifications on this URI, which insert, update and
        // delete send for the URI they were called with.
        cursor.setNotificationUri(
            context.getContentResolver(),
            uri
        );

        return cursor;
    }

    /**
     * Maps each matched code to its MIME type: the dir type for table URIs and the item type for
     * row URIs.
     */
    @Override
    public String getType(Uri uri) {
        int uriType = this.uriMatcher.match(uri);

        switch (uriType) {
        case APPLICATION_LAUNCH:
            return this.applicationLaunchContentType.getItem();
        case APPLICATION_LAUNCHES:
            return this.applicationLaunchContentType.getDir();
        case AUTHENTICATION:
            return this.authenticationContentType.getItem();
        case AUTHENTICATIONS:
            return this.authenticationContentType.getDir();
        case EVENT:
            return this.eventContentType.getItem();
        case EVENTS:
            return this.eventContentType.getDir();
        default:
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    /**
     * Accepts only the table URIs for authentications and application launches. The shared values
     * go into a new Event row, then the child row gets the same _id; TIMESTAMP is never copied, so
     * it always takes the table default.
     */
    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        int uriType = this.uriMatcher.match(uri);
        SQLiteDatabase eventDatabase = this.database.getWritableDatabase();

        ContentValues eventContentValues = new ContentValues();
        // A key missing from contentValues reads as null, which the NOT NULL columns reject, so
        // insertOrThrow throws instead of storing a partial event.
        eventContentValues.put(
            Contract.Event.DEVICE,
            contentValues.getAsInteger(Contract.Event.DEVICE)
        );
        eventContentValues.put(
            Contract.Event.GUID,
            contentValues.getAsString(Contract.Event.GUID)
        );
        eventContentValues.put(
            Contract.Event.APPLICATIONVERSION,
            contentValues.getAsString(Contract.Event.APPLICATIONVERSION)
        );
        eventContentValues.put(
            Contract.Event.USER,
            contentValues.getAsInteger(Contract.Event.USER)
        );
        eventContentValues.put(
            Contract.Event.LATITUDE,
            contentValues.getAsDouble(Contract.Event.LATITUDE)
        );
        eventContentValues.put(
            Contract.Event.LONGITUDE,
            contentValues.getAsDouble(Contract.Event.LONGITUDE)
        );
        eventContentValues.put(
            Contract.Event.LOCATION_ACCURACY,
            contentValues.getAsDouble(Contract.Event.LOCATION_ACCURACY)
        );

        // Child-table values; for an application launch this holds nothing but the _id added
        // below.
        ContentValues valuesCV = new ContentValues();
        String table;
        long id;
        switch (uriType) {
        case AUTHENTICATIONS:
            table = Contract.Authentication.TABLE_NAME;
            valuesCV.put(
                Contract.Authentication.PRODUCT,
                contentValues.getAsString(Contract.Authentication.PRODUCT)
            );
            valuesCV.put(
                Contract.Authentication.SUCCEEDED,
                contentValues.getAsBoolean(Contract.Authentication.SUCCEEDED)
            );
            valuesCV.put(
                Contract.Authentication.RESULT,
                contentValues.getAsString(Contract.Authentication.RESULT)
            );
            valuesCV.put(
                Contract.Authentication.URL,
                contentValues.getAsString(Contract.Authentication.URL)
            );
            break;
        case APPLICATION_LAUNCHES:
            table = Contract.ApplicationLaunch.TABLE_NAME;
            break;
        default:
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // Both rows are written atomically: if either insert throws, endTransaction runs without
        // setTransactionSuccessful, so the Event row is rolled back and the exception reaches the
        // caller before any notification.
        eventDatabase.beginTransaction();

        try {
            id = eventDatabase.insertOrThrow(
                Contract.Event.TABLE_NAME,
                null,
                eventContentValues
            );
            // The child row reuses the new Event id, which its foreign key requires to exist.
            valuesCV.put(Contract.Event._ID, id);
            id = eventDatabase.insertOrThrow(table, null, valuesCV);
            eventDatabase.setTransactionSuccessful();
        } finally {
            eventDatabase.endTransaction();
        }

        Context context = this.getContext();
        Objects.requireNonNull(context);
        context.getContentResolver().notifyChange(uri, null);

        // The returned URI is the table URI passed in, with the id returned by the second insert
        // appended.
        return ContentUris.withAppendedId(uri, id);
    }

    /**
     * Example: ("Device=?", "7") gives "_id=7 and (Device=?)"; a null or empty extra selection gives
     * just "_id=7".
     */
    private String addIDToSelection(String extraSelection, String id) {
        return Contract.Event._ID + "=" + id + (
            !TextUtils.isEmpty(extraSelection) ? (" and (" + extraSelection + ")") : ""
        );
    }

    /**
     * Deletes only Event rows; the foreign keys enabled by the database helper cascade each
     * deletion to the matching Authentication or ApplicationLaunch row, and child-table URIs throw
     * IllegalArgumentException.
     */
    @Override
    public int delete(Uri uri, String extraSelection, String[] selectionArgs) {
        int uriType = this.uriMatcher.match(uri);
        int rowsDeleted;

        SQLiteDatabase database = this.database.getWritableDatabase();

        switch (uriType) {
            case EVENT:
                // There is no break: the row case narrows the selection and falls through to the
                // table delete. Example: Event/5 with no selection deletes the rows where "_id=5".
                extraSelection = this.addIDToSelection(extraSelection, uri.getLastPathSegment());
            case EVENTS:
                rowsDeleted = database.delete(
                    Contract.Event.TABLE_NAME,
                    extraSelection,
                    selectionArgs
                );
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        Context context = this.getContext();
        Objects.requireNonNull(context);
        context.getContentResolver().notifyChange(uri, null);
        return rowsDeleted;
    }

    /**
     * Updates exactly one table without a join, so values must name columns of the table the URI
     * selects, for example Product for an authentication.
     */
    @Override
    public int update(Uri uri, ContentValues values, String extraSelection,
                      String[] selectionArgs) {

        int uriType = this.uriMatcher.match(uri);
        SQLiteDatabase eventDatabase = this.database.getWritableDatabase();
        int rowsUpdated = 0;

        String table;
        switch (uriType) {
            case APPLICATION_LAUNCH:
            case APPLICATION_LAUNCHES:
                table = Contract.ApplicationLaunch.TABLE_NAME;
                break;
            case AUTHENTICATION:
            case AUTHENTICATIONS:
                table = Contract.Authentication.TABLE_NAME;
                break;
            case EVENT:
            case EVENTS:
                table = Contract.Event.TABLE_NAME;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        switch (uriType) {
        case APPLICATION_LAUNCH:
        case AUTHENTICATION:
        case EVENT:
            // Falls through as in delete, adding the id from a row URI to the caller's selection
            // before the update runs.
            extraSelection = this.addIDToSelection(extraSelection, uri.getLastPathSegment());
        case APPLICATION_LAUNCHES:
        case AUTHENTICATIONS:
        case EVENTS:
            rowsUpdated = eventDatabase.update(
                table,
                values,
                extraSelection,
                selectionArgs
            );
            break;
        default:
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        Context context = this.getContext();
        Objects.requireNonNull(context);
        context.getContentResolver().notifyChange(uri, null);
        return rowsUpdated;
    }

    /**
     * Builds the two MIME types for one table. Example: table "Authentication" gives
     * vnd.android.cursor.dir/vnd.<authority>.authentication for the table and the same suffix
     * after vnd.android.cursor.item for a single row.
     */
    private class ContentType {
        private final String dir;
        private final String item;

        ContentType(String authority, String tableName) {
            String type = "/vnd." + authority + "." + tableName.toLowerCase();
            this.dir = ContentResolver.CURSOR_DIR_BASE_TYPE + type;
            this.item = ContentResolver.CURSOR_ITEM_BASE_TYPE + type;
        }

        String getDir() {
            return this.dir;
        }

        String getItem() {
            return this.item;
        }
    }
}
