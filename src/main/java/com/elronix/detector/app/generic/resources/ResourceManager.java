/*
 * Resolves Android resource IDs from names built out of optional parts, preferring a
 * device-specific variant. getID asks addPrefixesToName for the device-prefixed name and, if no
 * resource has that name, retries without the device key. getString and getBoolean wrap getID for
 * typed reads.
 */
package com.elronix.detector.app.generic.resources;

import android.content.Context;
import android.content.res.Resources;

public class ResourceManager {
    private ResourceManager() {
    }

    private static String addPrefixesToName(
            String baseName, boolean tryToAddDevicePrefix,
            String tag, ProcessedImageType processedImageType) {
        // The parts go in a fixed order: device key, tag, image type tag, then the base name, each
        // followed by "_". For example, key "k", tag "t", CAPTURE and base "x" give
        // "k_t_capture_x"; any null part is simply omitted.
        StringBuilder stringBuilder = new StringBuilder();

        if (tryToAddDevicePrefix && Device.INSTANCE.getResourceKey() != null) {
            stringBuilder.append(Device.INSTANCE.getResourceKey()).append("_");
        }

        if (tag != null) {
            stringBuilder.append(tag).append("_");
        }

        if (processedImageType != null) {
            stringBuilder.append(processedImageType.getTag()).append("_");
        }

        stringBuilder.append(baseName);

        return stringBuilder.toString();
    }

    public static int getID(
            Context context, String baseName,
            String tag, ProcessedImageType processedImageType, ResourceType resourceType) {
        String fullName = addPrefixesToName(baseName, true, tag, processedImageType);
        Resources resources = context.getResources();

        int resourceID = resources.getIdentifier(fullName, resourceType.getTag(), context.getPackageName());

        // When the device key is null, both attempts build the same name, so the retry finds
        // nothing new, and 0 is returned if it also fails.
        if (resourceID == 0) {
            fullName = addPrefixesToName(baseName, false, tag, processedImageType);
            resourceID = resources.getIdentifier(fullName, resourceType.getTag(), context.getPackageName());
        }

        return resourceID;
    }

    /**
     * The ID is not checked for 0 here, so a missing resource makes getString throw
     * Resources.NotFoundException; getBoolean behaves the same way.
     */
    public static String getString(Context context, String baseName, String tag, ProcessedImageType processedImageType) {
        return context.getResources().getString(getID(context, baseName, tag, processedImageType, ResourceType.STRING));
    }

    public static boolean getBoolean(Context context, String baseName, String tag, ProcessedImageType processedImageType) {
        return context.getResources().getBoolean(getID(context, baseName, tag, processedImageType, ResourceType.BOOLEAN));
    }

    /**
     * Each tag is the Android resource type name that getIdentifier expects.
     */
    public enum ResourceType {
        STRING("string"),
        BOOLEAN("bool"),
        DRAWABLE("drawable");

        private final String tag;

        ResourceType(String tag) {
            this.tag = tag;
        }

        String getTag() {
            return tag;
        }
    }
}
