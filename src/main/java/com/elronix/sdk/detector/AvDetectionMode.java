/*
 * The two modes a detection result can carry; AvDetectionResult defaults to authentication.
 */
package com.elronix.sdk.detector;

public enum AvDetectionMode {
    authentication,
    qualityControl
}
