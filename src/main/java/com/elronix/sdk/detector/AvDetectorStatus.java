/*
 * Three states in declared order: none, detectingQr and detectingCg.
 */
package com.elronix.sdk.detector;

public enum AvDetectorStatus {
    none, detectingQr, detectingCg,
}
