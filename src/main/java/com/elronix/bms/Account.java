/*
 * Immutable device and user IDs with their lock flags; Bms builds one from each status reply,
 * AccountManager stores and reloads it, and either lock flag makes authorization fail.
 */
package com.elronix.bms;

class Account {
    private final int deviceID;
    private final int userID;
    private final boolean isDeviceLocked;
    private final boolean isUserLocked;

    Account(int deviceID, int userID, boolean isDeviceLocked, boolean isUserLocked) {
        this.deviceID = deviceID;
        this.userID = userID;
        this.isDeviceLocked = isDeviceLocked;
        this.isUserLocked = isUserLocked;
    }

    int getDeviceID() {
        return deviceID;
    }

    int getUserID() {
        return userID;
    }

    boolean isDeviceLocked() {
        return isDeviceLocked;
    }

    boolean isUserLocked() {
        return isUserLocked;
    }
}
