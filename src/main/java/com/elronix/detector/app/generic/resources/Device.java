/*
 * Singleton that reads Build.MODEL once at enum initialization and maps one known model string to
 * a resource-name key; every other model yields null.
 */
package com.elronix.detector.app.generic.resources;

import android.os.Build;

public enum Device {
    INSTANCE;

    private final String resourceKey;

    Device() {
        final String model = Build.MODEL;

        switch (model) {
            case "SM-G920F":
                resourceKey = "samsung_galaxy_s6";
                break;

            default:
                resourceKey = null;
        }
    }

    public String getResourceKey() {
        return resourceKey;
    }
}
