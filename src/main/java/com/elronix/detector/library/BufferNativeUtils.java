/*
 * Converts Android bitmaps and raw pixel buffers between packed ARGB bytes, 8-bit gray bytes and
 * gray floats in the 0 to 1 range, with native methods doing the pixel work. Each Java helper
 * first reads a bitmap's pixels into a direct ByteBuffer through getArgbByteBufferFromBitmap. It
 * then allocates a direct output buffer sized from the pixel count and hands both buffers to the
 * native routine. Every buffer these helpers pass to native code is allocated direct, so the
 * native side can address its memory.
 */
package com.elronix.detector.library;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Size;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class BufferNativeUtils {

    /**
     * Allocates 4 bytes per float in native byte order, so native code can read and write the
     * floats in place; a length of 784 gives 3136 bytes.
     */
    public static FloatBuffer createFloatBufferForNativeUse(int length) {
        return ByteBuffer.allocateDirect(4 * length).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    public static native void cvArgbByteBufferToGrayByteBuffer(
            ByteBuffer inputByteBuffer,
            int                     width,
            int                     height,
            ByteBuffer grayBuffer
    );

    /**
     * The output holds one float per pixel, so a 640 by 480 bitmap gives 307200 floats, and the
     * native call fills it before it is returned.
     */
    public static FloatBuffer cvArgbBitmapToGrayscale01FloatBuffer(Bitmap inputBitmap) {
        ByteBuffer    inputBuffer   = getArgbByteBufferFromBitmap(inputBitmap);
        int           outputSize    = inputBitmap.getWidth() * inputBitmap.getHeight();
        FloatBuffer   outputBuffer  = BufferNativeUtils.createFloatBufferForNativeUse(outputSize);
        cvConvertARGBByteBufferToGrayScale01FloatBuffer(inputBuffer, outputBuffer, inputBitmap.getWidth(), inputBitmap.getHeight());
        return outputBuffer;
    }

    private static native void cvConvertARGBByteBufferToGrayScale01FloatBuffer(
            ByteBuffer    colorBuffer,
            FloatBuffer   grayScaleFloatBuffer,
            int           width,
            int           height
    );


    public static native void cvConvertGrayBufferToARGBBuffer(
            ByteBuffer grayBuffer,
            ByteBuffer inRGBA,
            int        width,
            int        height,
            boolean    rgba
    );

    public static native void cvCropGrayByteBufferAndConvertToGrayscale01FloatBuffer(
            ByteBuffer  colorBuffer,
            int         width,
            int         height,
            FloatBuffer grayScaleFloatBuffer,
            int         offsetX,
            int         offsetY,
            int         cropWidth,
            int         cropHeight,
            int         widthAfterResize,
            int         heightAfterResize,
            boolean     addDeltaToCompensateOverflowsDuringResize
    );

    public static FloatBuffer cvCropArgbBitmapAndConvertToGrayscale01FloatBuffer(
            Bitmap  inputBitmap,
            Rect    cropRectangle,
            Size    sizeAfterCrop,
            boolean addDeltaToCompensateOverflowsDuringResize
        ) {
        // A null target size keeps the crop at its own size, so a 100 by 50 rectangle yields 5000
        // floats with no scaling.
        if (sizeAfterCrop == null) {
            sizeAfterCrop = new Size(cropRectangle.width(), cropRectangle.height());
        }
        ByteBuffer    inputBuffer  = getArgbByteBufferFromBitmap(inputBitmap);
        // The output is sized from the target size, not from the crop rectangle, because the
        // native routine is given that size as the size after resize.
        int           outputSize   = sizeAfterCrop.getWidth() * sizeAfterCrop.getHeight();
        FloatBuffer   outputBuffer = BufferNativeUtils.createFloatBufferForNativeUse(outputSize);

        cvCropArgbByteBufferAndConvertToGrayscale01FloatBuffer(
                inputBuffer,
                inputBitmap.getWidth(),
                inputBitmap.getHeight(),
                outputBuffer,
                cropRectangle.left,
                cropRectangle.top,
                cropRectangle.width(),
                cropRectangle.height(),
                sizeAfterCrop.getWidth(),
                sizeAfterCrop.getHeight(),
                addDeltaToCompensateOverflowsDuringResize);
        return outputBuffer;
    }
    public static native void cvCropArgbByteBufferAndConvertToGrayscale01FloatBuffer(
            ByteBuffer  inputArgb,
            int         width,
            int         height,
            FloatBuffer grayScaleFloatBuffer,
            int         offsetX,
            int         offsetY,
            int         cropWidth,
            int         cropHeight,
            int         widthAfterResize,
            int         heightAfterResize,
            boolean     addDeltaToCompensateOverflowsDuringResize
    );

    public static native void cvFloatBufferToGrayByteBuffer(
            FloatBuffer bufferWithValuesFrom01,
            int width,
            int height,
            ByteBuffer bytesInGrayRange
    );

    /**
     * Copies every pixel row by row, with the bitmap width as stride so rows are packed with no
     * padding; each pixel is one packed int.
     */
    public static ByteBuffer getArgbByteBufferFromBitmap(Bitmap bitmapToBeConverted) {
        int[] pixelValueArray  = new int[bitmapToBeConverted.getHeight() * bitmapToBeConverted.getWidth()];
        bitmapToBeConverted.getPixels(pixelValueArray, 0, bitmapToBeConverted.getWidth(), 0, 0, bitmapToBeConverted.getWidth(), bitmapToBeConverted.getHeight());
        // The buffer keeps Java's default big-endian order, so each int is written as the bytes
        // alpha, red, green, blue in that order, 4 bytes per pixel.
        ByteBuffer inputBuffer = ByteBuffer.allocateDirect( pixelValueArray.length * 4);
        inputBuffer.asIntBuffer().put(pixelValueArray);
        return inputBuffer;
    }


    public static ByteBuffer cvGetGrayByteBufferFromArgbBitmap(Bitmap colorBitmap) {

        ByteBuffer    colorByteBuffer = getArgbByteBufferFromBitmap(colorBitmap);
        int           outputSize   = colorBitmap.getWidth() * colorBitmap.getHeight();
        // One byte per gray pixel, so a 640 by 480 bitmap needs 307200 bytes.
        ByteBuffer outputBuffer = ByteBuffer.allocateDirect(outputSize);
        cvArgbByteBufferToGrayByteBuffer(colorByteBuffer, colorBitmap.getWidth(), colorBitmap.getHeight(),outputBuffer);

        return outputBuffer;
    }

    public static Bitmap cvConvertGrayByteBufferToARGBBitmap(ByteBuffer grayInputBuffer, int width, int height) {


        Bitmap outputBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Four bytes per pixel matches the ARGB_8888 bitmap, so copyPixelsFromBuffer can fill it
        // from this buffer; 640 by 480 gives 1228800 bytes.
        ByteBuffer outputByteBuffer = ByteBuffer.allocateDirect(width * 4 * height);
        // The rgba flag is true only when the platform byte order is little-endian, so its value
        // depends on the device the code runs on.
        BufferNativeUtils.cvConvertGrayBufferToARGBBuffer(grayInputBuffer, outputByteBuffer, width, height, ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN);
        outputBitmap.copyPixelsFromBuffer(outputByteBuffer);

        return outputBitmap;
    }
}
