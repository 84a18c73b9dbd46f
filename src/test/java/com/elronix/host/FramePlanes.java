/*
 * Robolectric shadow for ImageReader's surface image. It builds the image's three planes from a
 * static luminance array, so code reading a YUV_420_888 image gets that frame. Host.frame sets
 * luminance and width before posting to the reader's surface. Both fields are static, so every
 * image created afterwards shares the last frame set.
 */
package com.elronix.host;

import android.media.Image;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.ByteBuffer;

/**
 * The camera stand-in: gives the next image an ImageReader delivers the Y, U and V planes of the frame set here.
 */
@Implements(className = "android.media.ImageReader$SurfaceImage")
public class FramePlanes extends ShadowImageReader.ShadowSurfaceImage {
    /**
     * Must be set before an image's planes are created. Its length also fixes the chroma plane
     * size.
     */
    static byte[] luminance;
    /**
     * Row stride of the luminance plane. The chroma planes use half of it.
     */
    static int width;
    @RealObject
    Image image;

    @Implementation
    protected Object nativeCreatePlanes(int numPlanes, int readerFormat, long readerUsage) throws ClassNotFoundException {
        Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
        Object planes = java.lang.reflect.Array.newInstance(planeClass, 3);
        // Each chroma plane is a quarter of the luminance size, as in 4:2:0 sampling. Filling it
        // with 128, the neutral chroma value, leaves the frame gray.
        byte[] chroma = new byte[luminance.length / 4];
        java.util.Arrays.fill(chroma, (byte) 128);
        for (int i = 0; i < 3; i++) {
            // Plane 0 gets row stride width, and the two chroma planes get width/2, all with pixel
            // stride 1. Each chroma plane gets its own copy of the array.
            java.lang.reflect.Array.set(planes, i, ReflectionHelpers.callConstructor(planeClass,
                    ClassParameter.from(image.getClass(), image),
                    ClassParameter.from(int.class, i == 0 ? width : width / 2),
                    ClassParameter.from(int.class, 1),
                    ClassParameter.from(ByteBuffer.class, ByteBuffer.wrap(i == 0 ? luminance : chroma.clone()))));
        }
        return planes;
    }
}
