/*
 * Immutable snapshot of server-issued application state (access token, expiry date, lock flag and
 * offline period), built by Bms from status replies and persisted by ApplicationDataManager.
 */
package com.elronix.bms;

import java.util.Date;

class ApplicationData {
    private final String token;
    private final Date expiryDate;
    private final boolean locked;
    /**
     * Bms compares this directly with elapsed milliseconds.
     */
    private final long offlinePeriod;

    ApplicationData(String token, Date expiryDate, boolean locked, long offlinePeriod) {
        this.token = token;
        this.expiryDate = expiryDate;
        this.locked = locked;
        this.offlinePeriod = offlinePeriod;
    }

    String getToken() {
        return token;
    }

    Date getExpiryDate() {
        return expiryDate;
    }

    boolean isLocked() {
        return locked;
    }

    long getOfflinePeriod() {
        return offlinePeriod;
    }
}
