/*
 * Loads the native "detector" library at class initialization; both native methods return strings.
 */
package com.elronix.detector.library;

public class Secrets {
    static {
        System.loadLibrary("detector");
    }

    public static native String key();
    public static native String iv();
}
