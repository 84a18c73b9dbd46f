// Stand-in for ML Kit's InputImage (ML Kit's decoder is an Android-only native binary): holds a frame for BarcodeScanning.
package com.google.mlkit.vision.common;

import java.nio.ByteBuffer;

public class InputImage {
    private final ByteBuffer byteBuffer;
    private final int width;
    private final int height;

    private InputImage(ByteBuffer byteBuffer, int width, int height) {
        this.byteBuffer = byteBuffer;
        this.width = width;
        this.height = height;
    }

    /** The buffer starts with the luminance plane (NV21, YV12 and YUV_420_888 all do); rotation and format are not needed for that. */
    public static InputImage fromByteBuffer(ByteBuffer byteBuffer, int width, int height, int rotationDegrees, int format) {
        return new InputImage(byteBuffer, width, height);
    }

    public ByteBuffer getByteBuffer() {
        return byteBuffer;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
