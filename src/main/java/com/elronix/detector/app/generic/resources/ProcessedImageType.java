/*
 * Two image kinds, each with the lowercase tag that ResourceManager inserts into resource names.
 */
package com.elronix.detector.app.generic.resources;

public enum ProcessedImageType {
    PATTERN("pattern"),
    CAPTURE("capture");

    private final String tag;

    ProcessedImageType(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return this.tag;
    }
}
