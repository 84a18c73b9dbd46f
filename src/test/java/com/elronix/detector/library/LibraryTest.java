/*
 * Robolectric tests of the detector library's image helpers. PgmImage must parse a binary PGM
 * whose header holds comments and save it back without them, and must refuse input that ends
 * inside the header. The native conversions between ARGB bitmaps and gray byte or 0–1 float
 * buffers must match known values: the weighted gray level, block averaging on resize, and
 * rounding back to bytes.
 */
package com.elronix.detector.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    /**
     * Copies capacity bytes starting at the buffer's current position, then rewinds it so the same
     * buffer can be read again.
     */
    private static byte[] bytes(ByteBuffer buffer) {
        byte[] out = new byte[buffer.capacity()];
        buffer.duplicate().rewind();
        buffer.get(out);
        buffer.rewind();
        return out;
    }

    @Test
    public void aPgmWithCommentsIsReadSavedAndTurnedIntoABitmap() throws Exception {
        byte[] pixels = {0, 50, 100, (byte) 200, (byte) 255, 10};
        // Comments may come after the magic number and between the size and the maximum value. The
        // header gives width 3, height 2 and max 255, followed by six raw bytes.
        byte[] file = ("P5\n# made by hand\n3 2\n# max\n255\n").getBytes();
        byte[] all = new byte[file.length + pixels.length];
        System.arraycopy(file, 0, all, 0, file.length);
        System.arraycopy(pixels, 0, all, file.length, pixels.length);

        PgmImage image = new PgmImage(new ByteArrayInputStream(all));
        assertEquals(3, image.getDimensions().getWidth());
        assertEquals(2, image.getDimensions().getHeight());
        assertArrayEquals(pixels, bytes(image.getByteBuffer()));

        File saved = File.createTempFile("image", ".pgm");
        try (FileOutputStream out = new FileOutputStream(saved)) {
            image.save(out);
        }
        String newLine = System.getProperty("line.separator");
        // save writes no comments and ends each header line with the platform line separator, so
        // the expected text is built the same way.
        String header = "P5" + newLine + "3 2" + newLine + "255" + newLine;
        assertEquals(header, new String(Files.readAllBytes(saved.toPath()), 0, header.length()));
        try (FileInputStream in = new FileInputStream(saved)) {
            assertArrayEquals(pixels, bytes(new PgmImage(in).getByteBuffer()));
        }

        Bitmap bitmap = image.toBitmap();
        // Pixels run row by row, three per row: (0, 1) is the fourth byte, 200, read unsigned, and
        // (1, 0) is the second, 50.
        assertEquals(Color.rgb(200, 200, 200), bitmap.getPixel(0, 1));
        assertEquals(Color.rgb(50, 50, 50), bitmap.getPixel(1, 0));
    }

    @Test
    public void aPgmEndingInItsHeaderOrCommentIsRefused() {
        // Input that stops inside the size line or inside a comment is refused with EOFException.
        for (String header : new String[]{"P5\n3 2", "P5\n# unfinished"})
            assertThrows(header, EOFException.class, () -> new PgmImage(new ByteArrayInputStream(header.getBytes())));
    }

    @Test
    public void bitmapsAndGrayBuffersConvertBothWays() {
        System.loadLibrary("detector");
        Bitmap colour = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        int[] argb = {Color.RED, Color.GREEN, Color.BLUE, Color.WHITE, Color.BLACK, Color.GRAY, Color.rgb(10, 20, 30), Color.WHITE};
        colour.setPixels(argb, 0, 4, 0, 0, 4, 2);

        byte[] gray = bytes(BufferNativeUtils.cvGetGrayByteBufferFromArgbBitmap(colour));
        // Gray levels follow the usual 0.299, 0.587, 0.114 weights, rounded: red gives 76, green
        // 150 and blue 29. Gray 136 stays 136, and rgb(10, 20, 30) gives 18.
        assertArrayEquals(new byte[]{76, (byte) 150, 29, (byte) 255, 0, (byte) 136, 18, (byte) 255}, gray);

        FloatBuffer unit = BufferNativeUtils.cvArgbBitmapToGrayscale01FloatBuffer(colour);
        // The float version gives the same level scaled to 0–1, so green is 150/255.
        assertEquals(150 / 255f, unit.get(1), 1e-6);

        Bitmap back = BufferNativeUtils.cvConvertGrayByteBufferToARGBBitmap(ByteBuffer.allocateDirect(8).put(gray), 4, 2);
        assertEquals(Color.rgb(150, 150, 150), back.getPixel(1, 0));

        // Crops the whole 4×2 bitmap and resizes it to 2×1, so each output is the mean of a 2×2
        // block. The left block holds red, green, black and gray: (76+150+0+136)/4/255.
        FloatBuffer crop = BufferNativeUtils.cvCropArgbBitmapAndConvertToGrayscale01FloatBuffer(colour, new Rect(0, 0, 4, 2), new Size(2, 1), false);
        assertEquals((76 + 150 + 0 + 136) / 4f / 255f, crop.get(0), 1e-6);
        assertEquals((29 + 255 + 18 + 255) / 4f / 255f, crop.get(1), 1e-6);

        ByteBuffer bytes = ByteBuffer.allocateDirect(2);
        BufferNativeUtils.cvFloatBufferToGrayByteBuffer(crop, 2, 1, bytes);
        // Rounded back to bytes: 362/4 = 90.5 becomes 91, and 557/4 = 139.25 becomes 139.
        assertArrayEquals(new byte[]{91, (byte) 139}, bytes(bytes));
    }
}
