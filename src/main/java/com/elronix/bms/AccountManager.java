/*
 * Persists an Account in private shared preferences and reads it back, with key names taken from
 * string resources. Bms reloads it on each resume and overwrites it after every successful status
 * reply.
 */
package com.elronix.bms;

import android.content.Context;
import android.content.SharedPreferences;

class AccountManager {
    private SharedPreferences prefs;
    private final String deviceIDField;
    private final String userIDField;
    private final String isDeviceLockedField;
    private final String isUserLockedField;

    /**
     * Keys come from resources, so renaming one of these strings leaves earlier values under the
     * old key, and getAccount then finds no account.
     */
    AccountManager(Context context) {
        prefs = context.getSharedPreferences("com.total.acf", Context.MODE_PRIVATE);
        deviceIDField = context.getString(R.string.device_id_field);
        userIDField = context.getString(R.string.user_id_field);
        isDeviceLockedField = context.getString(R.string.is_device_locked_field);
        isUserLockedField = context.getString(R.string.is_user_locked_field);
    }

    /**
     * Presence hinges on the device ID key alone; any other missing key falls back to 0 or false.
     */
    Account getAccount() {
        // Return null if not found
        return (prefs.contains(deviceIDField)) ?
                new Account(prefs.getInt(deviceIDField, 0),
                        prefs.getInt(userIDField, 0),
                        prefs.getBoolean(isDeviceLockedField, false),
                        prefs.getBoolean(isUserLockedField, false)) : null;
    }

    /**
     * Each key goes through its own editor and synchronous commit, written one after another.
     */
    void updateAccount(Account account) {
        prefs.edit().putInt(deviceIDField, account.getDeviceID()).commit();
        prefs.edit().putInt(userIDField, account.getUserID()).commit();
        prefs.edit().putBoolean(isDeviceLockedField, account.isDeviceLocked()).commit();
        prefs.edit().putBoolean(isUserLockedField, account.isUserLocked()).commit();
    }
}
