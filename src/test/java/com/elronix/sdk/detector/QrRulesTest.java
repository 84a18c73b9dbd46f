/*
 * Checks two detector rules. The first is whether four QR corner points lie close enough to fixed
 * reference corners with even edges. The second is that shop names and template prefixes are found
 * from a two-letter code in either case, with null for an unknown code.
 */
package com.elronix.sdk.detector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QrRulesTest {
    /**
     * Builds the reference corners (288,610), (423,611), (424,753), (289,752) moved by dx and dy.
     * Stretch shifts only the two right corners, so the top and bottom edges change length while
     * the left edge stays about 142.
     */
    private static Point[] corners(int dx, int dy, int stretch) {
        return new Point[]{new Point(288 + dx, 610 + dy), new Point(423 + dx + stretch, 611 + dy),
                new Point(424 + dx + stretch, 753 + dy), new Point(289 + dx, 752 + dy)};
    }

    @Test
    public void aQrCodeIsInRangeOnlyNearTheReferenceCornersWithEvenEdges() {
        assertTrue(AvDetectorHelper.qrCodeInRadiusRange(corners(0, 0, 0), 15, 8));
        assertTrue(AvDetectorHelper.qrCodeInRadiusRange(corners(10, -10, 0), 15, 8));
        // With the arguments 15 and 8, a shift of (10,-10) moves each corner about 14.1 and
        // passes. A shift of (12,12) moves each about 17.0 and fails, top and bottom edges 10
        // shorter fail too, and a single point is rejected.
        assertFalse(AvDetectorHelper.qrCodeInRadiusRange(corners(12, 12, 0), 15, 8));
        assertFalse(AvDetectorHelper.qrCodeInRadiusRange(corners(0, 0, -10), 15, 8));
        assertFalse(AvDetectorHelper.qrCodeInRadiusRange(new Point[]{new Point(288, 610)}, 15, 8));
    }

    @Test
    public void shopsAreLookedUpWhateverTheirCase() {
        assertEquals("Sample Vendor 01", TemplateList.getPrintShopName("av"));
        assertEquals("TTL-VOJ-SOL-006", TemplateList.getTemplatePrefixName("IC"));
        assertNull(TemplateList.getPrintShopName("ZZ"));
        assertNull(TemplateList.getTemplatePrefixName("ZZ"));
    }
}
