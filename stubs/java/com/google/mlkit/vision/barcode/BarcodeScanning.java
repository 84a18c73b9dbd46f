// Stand-in for ML Kit's BarcodeScanning: ML Kit's decoder is an Android-only native binary that cannot run here, so
// the client hands the luminance plane on to ZXing and answers with a real play-services Task.
package com.google.mlkit.vision.barcode;

import android.graphics.Point;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.DetectorResult;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.decoder.Decoder;
import com.google.zxing.qrcode.detector.Detector;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Finds at most one QR code per frame with ZXing and answers with an already completed Task. ML
 * Kit instead decodes asynchronously and can report several barcodes in one image.
 */
public class BarcodeScanning {
    private static final Map<DecodeHintType, Object> HINTS = Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE);

    /**
     * The options are ignored, so every client decodes QR codes only, unlike ML Kit, which uses
     * the chosen formats.
     */
    public static BarcodeScanner getClient(BarcodeScannerOptions options) {
        return image -> {
            ByteBuffer buffer = image.getByteBuffer().duplicate();
            buffer.rewind();
            byte[] luminance = new byte[image.getWidth() * image.getHeight()];
            buffer.get(luminance);
            try {
                return Tasks.forResult(decode(luminance, image.getWidth(), image.getHeight()));
            } catch (RuntimeException e) {
                return Tasks.forException(e);
            }
        };
    }

    private static List<Barcode> decode(byte[] luminance, int width, int height) {
        try {
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false)));
            DetectorResult detected = new Detector(bitmap.getBlackMatrix()).detect(HINTS);
            String text = new Decoder().decode(detected.getBits(), HINTS).getText();
            return Collections.singletonList(new Barcode(text, corners(detected.getPoints(), detected.getBits().getWidth())));
        } catch (ReaderException e) {
            return Collections.emptyList();
        }
    }

    /**
     * ZXing gives the finder pattern centres (bottom-left, top-left, top-right), 3.5 modules inside the code's
     * corners; the corners are found by stepping out along the module vectors.
     */
    private static Point[] corners(ResultPoint[] finders, int modules) {
        ResultPoint bottomLeft = finders[0], topLeft = finders[1], topRight = finders[2];
        float span = modules - 7;
        float ux = (topRight.getX() - topLeft.getX()) / span, uy = (topRight.getY() - topLeft.getY()) / span;
        float vx = (bottomLeft.getX() - topLeft.getX()) / span, vy = (bottomLeft.getY() - topLeft.getY()) / span;
        float[] tl = {topLeft.getX() - 3.5f * (ux + vx), topLeft.getY() - 3.5f * (uy + vy)};
        float[] tr = {topRight.getX() + 3.5f * (ux - vx), topRight.getY() + 3.5f * (uy - vy)};
        float[] bl = {bottomLeft.getX() - 3.5f * (ux - vx), bottomLeft.getY() - 3.5f * (uy - vy)};
        return new Point[]{point(tl[0], tl[1]), point(tr[0], tr[1]),
                point(tr[0] + bl[0] - tl[0], tr[1] + bl[1] - tl[1]), point(bl[0], bl[1])};
    }

    private static Point point(float x, float y) {
        return new Point(Math.round(x), Math.round(y));
    }
}
