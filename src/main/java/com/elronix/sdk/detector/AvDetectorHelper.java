/*
 * Converts a cropped YUV_420_888 camera Image into one byte array laid out as NV21 (all Y samples,
 * then interleaved V and U), and checks whether four detected QR corners form a near-square close
 * to fixed reference positions. The two static methods share no state.
 */
package com.elronix.sdk.detector;

import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.Image;
import android.util.Log;

import java.nio.ByteBuffer;

class AvDetectorHelper {

    public static ByteBuffer imageToByteBuffer(Image image) {
        final Rect crop = image.getCropRect();
        final int width = crop.width();
        final int height = crop.height();

        final Image.Plane[] planes = image.getPlanes();
        final byte[] rowData = new byte[planes[0].getRowStride()];

        int channelOffset = 0;
        int outputStride = 0;

        final int imageSize = width * height;
        // At 12 bits per pixel, a 640x480 crop yields 307200 Y bytes and 460800 bytes in total.
        final ByteBuffer buffer = ByteBuffer.allocate(imageSize * ImageFormat.getBitsPerPixel(ImageFormat.YUV_420_888) / 8);

        for (int planeIdx = 0; planeIdx < 3; planeIdx++) {
            if (planeIdx == 0) {
                channelOffset = 0;
                outputStride = 1;
            } else if (planeIdx == 1) {
                // U channel offset
                channelOffset = imageSize + 1;
                // V starts at imageSize and U one byte later, each stepping by two, so chroma
                // lands as V,U pairs after the Y block.
                outputStride = 2;
            } else if (planeIdx == 2) {
                // V channel offset
                channelOffset = imageSize;
                outputStride = 2;
            }

            final ByteBuffer buf = planes[planeIdx].getBuffer();
            final int rowStride = planes[planeIdx].getRowStride();
            final int pixelStride = planes[planeIdx].getPixelStride();

            // Chroma is subsampled by two in both directions, so a 640x480 crop reads 320x240
            // samples per chroma plane; odd sizes round down.
            final int shift = (planeIdx == 0) ? 0 : 1;
            final int w = width >> shift;
            final int h = height >> shift;
            buf.position(rowStride * (crop.top >> shift) + pixelStride * (crop.left >> shift));

            for (int row = 0; row < h; row++) {
                int length;
                if (pixelStride == 1 && outputStride == 1) {
                    length = w;
                    buf.get(buffer.array(), channelOffset, length);
                    channelOffset += length;
                } else {
                    // Reads through the row's last sample but not past it; for example, 320
                    // samples at pixel stride 2 need 639 bytes.
                    length = (w - 1) * pixelStride + 1;
                    buf.get(rowData, 0, length);

                    for (int col = 0; col < w; col++) {
                        buffer.array()[channelOffset] = rowData[col * pixelStride];
                        channelOffset += outputStride;
                    }
                }

                // There is no skip after the final row, because the buffer may end right after its
                // last sample.
                if (row < h - 1) buf.position(buf.position() + rowStride - length);
            }
        }

        return buffer;
    }

    /**
     * Returns true only for exactly four points, ordered as in the diagram below, whose
     * edge-length differences and distances from the fixed reference corners stay within the given
     * pixel limits.
     */
    public static boolean qrCodeInRadiusRange(final Point[] pointArray, int qrDRadius, int qrDeltaLen) {
        if (pointArray.length != 4) return false;

        double L1 = Math.hypot(pointArray[1].x - pointArray[0].x, pointArray[1].y - pointArray[0].y);
        double L2 = Math.hypot(pointArray[0].x - pointArray[3].x, pointArray[0].y - pointArray[3].y);
        double L3 = Math.hypot(pointArray[2].x - pointArray[3].x, pointArray[2].y - pointArray[3].y);
        double L4 = Math.hypot(pointArray[1].x - pointArray[2].x, pointArray[1].y - pointArray[2].y);

        // The top edge is compared with the left edge and the bottom edge with the right; the int
        // cast truncates, so a 4.9 difference passes a limit of 4.
        int dL1L2 = (int) Math.abs(L2 - L1);
        int dL3L4 = (int) Math.abs(L4 - L3);

        if (dL1L2 > qrDeltaLen) {
            Log.d("QR", String.format("dL1L2 %d > dLMax %d", dL1L2, qrDeltaLen));
            return false;
        }

        if (dL3L4 > qrDeltaLen) {
            Log.d("QR", String.format("dL3L4 %d > dLMax %d", dL3L4, qrDeltaLen));
            return false;
        }

        Point[] originalPoints = new Point[4];
        /*
            p0          p1
            |
            |
            p3          p2
         */
        originalPoints[0] = new Point(288, 610);
        originalPoints[1] = new Point(423, 611);
        originalPoints[2] = new Point(424, 753);
        originalPoints[3] = new Point(289, 752);

        for (int i = 0; i < 4; i++) {
            Point point = pointArray[i];
            Point originalPoint = originalPoints[i];

            // For example, a detected p0 at (291, 614) is 5 pixels from (288, 610), so it fails
            // when qrDRadius is 4.
            double radius = Math.hypot(originalPoint.x - point.x, originalPoint.y - point.y);
            if (radius > qrDRadius) {
                Log.d("QR", String.format("%d, Radius %f > MaxRadius %d", i, radius, qrDRadius));
                return false;
            }
        }

        return true;
    }
}
