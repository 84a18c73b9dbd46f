/*
 * Draws a dashed outline around detected QR code corners and red connector lines from the overlay
 * child to the code. setPoints stores new corners and requests a redraw. dispatchDraw then paints
 * the outline and connectors unless the overlay's status is CorrectAlignment, which
 * setQRCodeInBounds sets. The paths are drawn before the children, so the overlay appears above
 * them.
 */
package com.elronix.sdk.detector.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.total.ms.totalacf.R;

public class QRCodeTargetLayout extends RelativeLayout {

    public Paint dashedBlackPaint;
    public Paint dashedYellowPaint;
    public Path qrOutlinePath;
    public Point[] corners;
    public DynamicOverlay overlay;
    public Path connectorPath;
    public Paint redPaint;
    public Point qrCenter;
    public Point overlayCenter;

    public QRCodeTargetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        dashedYellowPaint = new Paint();
        dashedYellowPaint.setColor(Color.YELLOW);
        dashedYellowPaint.setStyle(Paint.Style.STROKE);
        dashedYellowPaint.setStrokeWidth(6f);
        float[] dashPattern = {10, 10};
        dashedYellowPaint.setPathEffect(new DashPathEffect(dashPattern, 0));

        // Same stroke and 10-on, 10-off pattern, but phase 10 shifts the black dashes into the
        // gaps of the yellow ones, so the outline alternates yellow and black.
        dashedBlackPaint = new Paint(dashedYellowPaint);
        dashedBlackPaint.setColor(Color.BLACK);
        dashedBlackPaint.setPathEffect(new DashPathEffect(dashPattern, 10));
        qrOutlinePath = new Path();

        connectorPath = new Path();
        redPaint = new Paint();
        redPaint.setColor(Color.RED);
        redPaint.setStyle(Paint.Style.STROKE);
        redPaint.setStrokeWidth(4f);
        // Children from a layout file are normally added after the constructor runs, so this
        // lookup can return null; dispatchDraw looks the overlay up again on every draw.
        overlay = findViewById(R.id.dynamic_overlay);
    }

    /**
     * dispatchDraw pairs corner indexes 0 to 3 with the overlay's top-left, top-right,
     * bottom-right and bottom-left corners; the array is kept by reference.
     */
    public void setPoints(Point[] p) {
        corners =  p;
        this.invalidate();
    }

    public void setQRCodeInBounds(boolean qrCodeInBounds) {
        if (overlay != null) {
            // CorrectAlignment makes dispatchDraw skip the outline and connectors; the other
            // branch brings them back.
            if (qrCodeInBounds) {
                overlay.qrCodeDetectionStatus = DynamicOverlay.QrCodeDetectionStatus.CorrectAlignment;
                overlay.setBackground(overlay.getContext().getResources().getDrawable(R.drawable.rounded_corners_green));
                overlay.setImageDrawable(null);
            } else {
                overlay.qrCodeDetectionStatus = DynamicOverlay.QrCodeDetectionStatus.WrongAlignment;
                overlay.setImageDrawable(null);
                overlay.setBackground(overlay.getContext().getResources().getDrawable(R.drawable.rounded_corners_red));
            }
        }
    }
    @Override
    public final void dispatchDraw(Canvas canvas) {
        if (corners != null && corners.length >= 4) {
            overlay = findViewById(R.id.dynamic_overlay);
            if (overlay.getQRCodeDetectionStatus() != DynamicOverlay.QrCodeDetectionStatus.CorrectAlignment) {
                qrOutlinePath = new Path();
                qrOutlinePath.moveTo(corners[0].x, corners[0].y);

                connectorPath = new Path();
                double sumX = 0;
                double sumY = 0;
                for (Point p : corners) {
                    sumX += p.x;
                    sumY += p.y;
                }
                // The center is the truncated average of all corners: (0,0), (100,0), (100,100)
                // and (0,100) give (50,50).
                qrCenter = new Point((int)(sumX / corners.length), (int)(sumY / corners.length));
                if (overlay != null) {
                    overlayCenter = new Point();
                    // getMeasuredWidth() / 2 is integer division, done before adding to the float
                    // position.
                    overlayCenter.x = (int)(overlay.getX() + overlay.getMeasuredWidth() / 2);
                    overlayCenter.y = (int)(overlay.getY() + overlay.getMeasuredHeight() / 2);
                    double distance = Math.hypot(overlayCenter.x - qrCenter.x, overlayCenter.y - qrCenter.y);
                    // Beyond 100 pixels a single line joins the two centers, between 8 and 100
                    // four lines join matching corners, and within 8 no connector is drawn. For
                    // example, an overlay at (285,605) sized 200 by 200 has its center at
                    // (385,705), and a code centered at (385,760) is 55 away, so four lines are
                    // drawn.
                    if (distance > 100) {
                        connectorPath.moveTo(overlayCenter.x, overlayCenter.y);
                        connectorPath.lineTo(qrCenter.x, qrCenter.y);
                    } else if (distance > 8) {
                        connectorPath.moveTo(overlay.getX(), overlay.getY());
                        connectorPath.lineTo(corners[0].x, corners[0].y);

                        connectorPath.moveTo(overlay.getX() + overlay.getMeasuredWidth(), overlay.getY());
                        connectorPath.lineTo(corners[1].x, corners[1].y);

                        connectorPath.moveTo(overlay.getX(), overlay.getY() + overlay.getMeasuredHeight());
                        connectorPath.lineTo(corners[3].x, corners[3].y);

                        connectorPath.moveTo(overlay.getX() + overlay.getMeasuredWidth(), overlay.getY() + overlay.getMeasuredHeight());
                        connectorPath.lineTo(corners[2].x, corners[2].y);
                    }

                }
                // The loop starts again at corner 0, giving a zero-length first segment, and the
                // line after the loop closes the shape.
                for (int i = 0, n = corners.length; i < n; ++i) {
                    qrOutlinePath.lineTo(corners[i].x, corners[i].y);
                }
                qrOutlinePath.lineTo(corners[0].x, corners[0].y);

                canvas.drawPath(qrOutlinePath, dashedYellowPaint);
                canvas.drawPath(qrOutlinePath, dashedBlackPaint);
                canvas.drawPath(connectorPath, redPaint);
            }
        }
        // Called last, so the children draw over the paths.
        super.dispatchDraw(canvas);
    }
}
