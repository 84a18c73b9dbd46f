/*
 * Holds an 8-bit grayscale image as a width and height plus a direct ByteBuffer of width*height
 * bytes in row-major order. It can be parsed from a binary PGM stream, built from an array or
 * buffer, written back out as PGM, or copied into an ARGB Bitmap. The methods that read or write
 * pixels advance the buffer position and then rewind it, so they expect that position to be at
 * zero when called.
 */
package com.elronix.detector.library;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.EOFException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class PgmImage {
    private static final String MAGIC_NUMBER = "P5";

    private final Dimensions dimensions;
    private final ByteBuffer byteBuffer;

    public Dimensions getDimensions() {
        return dimensions;
    }

    public ByteBuffer getByteBuffer() {
        return byteBuffer;
    }

    /**
     * The header tokens are read in order, the magic number is not checked, and the max value is
     * discarded, so each pixel is taken as one byte. For example, "P5\n4 2\n255\n" is followed by
     * 8 pixel bytes.
     */
    public PgmImage(InputStream inputStream) throws IOException {
        // Skip magic number.
        readToken(inputStream);

        // Get width and height, skip max value.
        int width = readInt(inputStream);
        int height = readInt(inputStream);
        // A token ends at its first whitespace byte, so reading the max value also uses up the
        // single separator, and the stream is left at the first pixel.
        readInt(inputStream);

        dimensions = new Dimensions(width, height);

        byteBuffer = ByteBuffer.allocateDirect(width * height);

        // Write content.
        byte[] buffer = new byte[width * height];
        // Reading continues until the stream ends. Extra bytes beyond width*height make put throw
        // BufferOverflowException, and fewer bytes leave the rest of the buffer zero.
        while (true) {
            int readBytes = inputStream.read(buffer);
            if (readBytes < 0) {
                break;
            }
            byteBuffer.put(buffer, 0, readBytes);
        }

        ((Buffer) byteBuffer).rewind();
    }

    /**
     * Copies the first width*height bytes; a shorter array makes put throw
     * IndexOutOfBoundsException.
     */
    public PgmImage(byte[] content, int width, int height) {
        dimensions = new Dimensions(width, height);
        int byteBufferCapacity = width * height;
        byteBuffer = ByteBuffer.allocateDirect(byteBufferCapacity);
        byteBuffer.put(content, 0, byteBufferCapacity);
        ((Buffer) byteBuffer).rewind();
    }

    /**
     * The given buffer is stored as is, so its position and contents stay shared with the caller.
     */
    public PgmImage(ByteBuffer byteBuffer, Dimensions dimensions) {
        this.dimensions = dimensions;
        this.byteBuffer = byteBuffer;
    }

    /**
     * The buffer starts out all zero, ready to be filled by the caller.
     */
    public PgmImage(Dimensions dimensions) {
        this.dimensions = dimensions;
        byteBuffer = ByteBuffer.allocateDirect(dimensions.getWidth() * dimensions.getHeight());
    }

    private static String readToken(InputStream inputStream) throws IOException {
        StringBuilder stringBuilder = new StringBuilder();
        while (true) {
            char c = readChar(inputStream);
            if (Character.isWhitespace(c)) {
                break;
            }
            stringBuilder.append(c);
        }
        return stringBuilder.toString();
    }

    private static int readInt(InputStream inputStream) throws IOException {
        return Integer.parseInt(readToken(inputStream));
    }

    // Reads one header character, skipping '#' comments up to the end of the line. The end of
    // the stream, read as (char) -1, throws.
    private static char readChar(InputStream inputStream) throws IOException {
        char c = (char) inputStream.read();
        if (c == '#') {
            do {
                c = (char) inputStream.read();
            } while (c != '\n' && c != (char) -1);
            return readChar(inputStream);
        }
        if (c == (char) -1)
            throw new EOFException("The PGM header ends early.");
        return c;
    }

    /**
     * The header is "P5", then "width height", then "255", each ending with the platform line
     * separator.
     */
    public void save(FileOutputStream fileOutputStream) throws IOException {
        String newLine = System.getProperty("line.separator");

        fileOutputStream.write(MAGIC_NUMBER.getBytes());
        fileOutputStream.write(newLine.getBytes());
        fileOutputStream.write(Integer.toString(dimensions.getWidth()).getBytes());
        fileOutputStream.write(" ".getBytes());
        fileOutputStream.write(Integer.toString(dimensions.getHeight()).getBytes());
        fileOutputStream.write(newLine.getBytes());
        fileOutputStream.write("255".getBytes());
        fileOutputStream.write(newLine.getBytes());

        // The channel writes from the buffer's current position to its limit, and the rewind that
        // follows resets the position for later readers.
        fileOutputStream.getChannel().write(byteBuffer);

        ((Buffer) byteBuffer).rewind();
    }

    public Bitmap toBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(dimensions.getWidth(), dimensions.getHeight(), Bitmap.Config.ARGB_8888);
        this.writeTo(bitmap);
        return bitmap;
    }

    /**
     * The bitmap must be at least width by height. Each relative get moves one pixel forward in
     * row-major order, and & 0xFF turns the signed byte into a value from 0 to 255, so byte -1
     * becomes white (255).
     */
    public void writeTo(Bitmap bitmap) {
        for (int y = 0; y < dimensions.getHeight(); y++) {
            for (int x = 0; x < dimensions.getWidth(); x++) {
                int brightness = byteBuffer.get() & 0xFF;
                bitmap.setPixel(x, y, Color.argb(0xFF, brightness, brightness, brightness));
            }
        }
        ((Buffer) byteBuffer).rewind();
    }
}
