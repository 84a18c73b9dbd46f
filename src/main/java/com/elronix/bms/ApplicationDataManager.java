/*
 * Saves and restores ApplicationData in the shared preferences named by a string resource, storing
 * the expiry date as epoch milliseconds. Bms reads it on resume and writes it after every status
 * reply.
 */
package com.elronix.bms;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

class ApplicationDataManager {
    private final String tokenField;
    private final String expiryDateField;
    private final String lockedField;
    private final String offlinePeriodField;

    private final SharedPreferences preferences;

    ApplicationDataManager(Context context) {
        tokenField = context.getString(R.string.application_token_field);
        expiryDateField = context.getString(R.string.application_expiry_date_field);
        lockedField = context.getString(R.string.is_application_locked_field);
        offlinePeriodField = context.getString(R.string.is_application_offlineperiod_field);
        preferences = context.getSharedPreferences(context.getString(R.string.preferences_name), Context.MODE_PRIVATE);
    }

    /**
     * Null only when the whole preferences file is empty. Bms keeps its offlineTime key in the
     * same file, so that key alone yields defaults: an empty token, epoch expiry, locked true and
     * a zero offline period. An empty token then makes Bms request installation.
     */
    ApplicationData getApplicationData() {
        // Return null if not found
        return preferences.getAll().isEmpty() ?
                null :
                new ApplicationData(
                        preferences.getString(tokenField, ""),
                        new Date(preferences.getLong(expiryDateField, 0)),
                        preferences.getBoolean(lockedField, true),
                        preferences.getLong(offlinePeriodField, 0));
    }

    void updateApplicationData(ApplicationData applicationData) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(tokenField, applicationData.getToken());
        editor.putLong(expiryDateField, applicationData.getExpiryDate().getTime());
        editor.putBoolean(lockedField, applicationData.isLocked());
        editor.putLong(offlinePeriodField, applicationData.getOfflinePeriod());
        // apply writes to disk asynchronously, but the new values can be read from these
        // preferences at once.
        editor.apply();
    }
}
