/*
 * Looks up optional per-pattern strings named from a pattern filename plus "_name" or "_printer",
 * with the suffix used as ResourceManager's tag and a device-prefixed name tried first. A missing
 * resource gives null instead of an exception.
 */
package com.elronix.detector.app.generic.resources;

import android.content.Context;

final class PatternInfoManager {
    private static final String NAME = "name";
    private static final String PRINTER = "printer";

    private PatternInfoManager() {
    }

    private static String getInfo(Context context, String item, String suffix) {
        String itemString;

        int resourceID = ResourceManager.getID(context, item, suffix, null, ResourceManager.ResourceType.STRING);

        // An ID of 0 means getIdentifier found neither name; calling getString with it would throw
        // Resources.NotFoundException, so null is returned instead.
        if (resourceID == 0) {
            itemString = null;
        } else {
            itemString = context.getResources().getString(resourceID);
        }

        return itemString;
    }

    public static String getPatternName(Context context, String suffix, String filename) {
        // With filename "p1" and suffix "s", this tries "<deviceKey>_s_p1_name" first and then
        // "s_p1_name".
        return PatternInfoManager.getInfo(context, filename + '_' + NAME, suffix);
    }

    public static String getPatternPrinter(Context context, String suffix, String filename) {
        return PatternInfoManager.getInfo(context, filename + '_' + PRINTER, suffix);
    }
}
