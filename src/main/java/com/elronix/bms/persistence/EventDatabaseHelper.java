/*
 * Creates and opens the SQLite database "events", schema version 1, holding the Event table and
 * its two child tables.
 */
package com.elronix.bms.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class EventDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "events";
    private static final int DATABASE_VERSION = 1;

    public EventDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Event must be created first, because both child tables declare foreign keys to it.
        db.execSQL(Contract.Event.CREATE_STATEMENT);
        db.execSQL(Contract.Authentication.CREATE_STATEMENT);
        db.execSQL(Contract.ApplicationLaunch.CREATE_STATEMENT);
    }

    private void drop(SQLiteDatabase database, String table) {
        database.execSQL("DROP TABLE IF EXISTS " + table);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Child tables are dropped before Event, then all three are recreated, so an upgrade
        // discards every stored event.
        drop(db, Contract.ApplicationLaunch.TABLE_NAME);
        drop(db, Contract.Authentication.TABLE_NAME);
        drop(db, Contract.Event.TABLE_NAME);
        onCreate(db);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // Enable foreign key constraints
        if (!db.isReadOnly()) {
            db.execSQL("PRAGMA foreign_keys=ON");
        }
    }
}
