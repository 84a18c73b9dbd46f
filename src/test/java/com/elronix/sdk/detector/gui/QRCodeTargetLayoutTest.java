/*
 * Draws a QRCodeTargetLayout holding one DynamicOverlay into an 800 by 1000 bitmap and samples
 * pixels to follow the overlay through its alignment states. With only corner points set, the QR
 * outline and a red connector are drawn. setQRCodeInBounds(false) gives WrongAlignment and a
 * reddish border. setQRCodeInBounds(true) gives CorrectAlignment, a greenish border and no outline
 * or connector.
 */
package com.elronix.sdk.detector.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.view.View;
import android.widget.RelativeLayout;

import com.total.ms.totalacf.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QRCodeTargetLayoutTest {
    /**
     * The bitmap matches the size the layout is laid out at, so pixel coordinates equal layout
     * coordinates.
     */
    private static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(800, 1000, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void theQrOutlineAndConnectorAreDrawnUntilTheCodeIsAligned() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        QRCodeTargetLayout layout = new QRCodeTargetLayout(activity, null);
        DynamicOverlay overlay = new DynamicOverlay(activity, null);
        overlay.setId(R.id.dynamic_overlay);
        layout.addView(overlay, new RelativeLayout.LayoutParams(140, 140));
        // Measure and layout are run by hand because the layout is never attached to the
        // activity's window, so nothing else would give it a size.
        layout.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 800, 1000);
        layout.setPoints(new Point[]{new Point(100, 100), new Point(200, 100), new Point(200, 200), new Point(100, 200)});

        Bitmap shown = draw(layout);
        // (100,150) lies on the left edge of the square set above, which runs from (100,100) to
        // (100,200). (253,413) is a point where the connector is expected.
        int edge = shown.getPixel(100, 150), connector = shown.getPixel(253, 413);
        // Either yellow or black counts as the edge colour, and the hex value is the failure
        // message.
        assertTrue(Integer.toHexString(edge), edge == Color.YELLOW || edge == Color.BLACK);
        assertEquals(Color.RED, connector);

        layout.setQRCodeInBounds(false);
        assertEquals(DynamicOverlay.QrCodeDetectionStatus.WrongAlignment, overlay.getQRCodeDetectionStatus());
        int border = draw(layout).getPixel(286, 675);
        // This is a hue test, not an exact colour: red must exceed twice the green, so any
        // strongly red shade at (286,675) passes.
        assertTrue(Integer.toHexString(border), Color.red(border) > 2 * Color.green(border));

        layout.setQRCodeInBounds(true);
        assertEquals(DynamicOverlay.QrCodeDetectionStatus.CorrectAlignment, overlay.getQRCodeDetectionStatus());
        Bitmap aligned = draw(layout);
        border = aligned.getPixel(286, 675);
        assertTrue(Integer.toHexString(border), Color.green(border) > 2 * Color.red(border));
        // 0 is a fully transparent pixel, so once aligned neither the outline nor the connector is
        // drawn.
        assertEquals(0, aligned.getPixel(100, 150));
        assertEquals(0, aligned.getPixel(253, 413));
    }
}
