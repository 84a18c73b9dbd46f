/*
 * An image view with a fade animation that can be started or stopped, plus a QR alignment status
 * that other code sets and the target layout reads back.
 */
package com.elronix.sdk.detector.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.total.ms.totalacf.R;

public class DynamicOverlay  extends ImageView {
    public enum QrCodeDetectionStatus {
        NoQRCode,
        WrongAlignment,
        CorrectAlignment
    }
    public QrCodeDetectionStatus qrCodeDetectionStatus = QrCodeDetectionStatus.NoQRCode;
    public Animation dynamicOverlayAnimation = null;

    public final void setAnimationEnabled(boolean enabled) {
        if (enabled) {
            // Enabling twice keeps the running animation; disabling drops it, so the next enable
            // loads and starts a fresh one.
            if (dynamicOverlayAnimation == null) {
                dynamicOverlayAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_animation);
                this.startAnimation(dynamicOverlayAnimation);
            }
        }
        else {
            this.clearAnimation();
            dynamicOverlayAnimation = null;
        }
    }

    public DynamicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAnimationEnabled(true);
        // Places the view at fixed offsets of 285 and 605 pixels within its parent.
        setX(285.0f);
        setY(605.0f);
    }

    public QrCodeDetectionStatus getQRCodeDetectionStatus() {
        return qrCodeDetectionStatus;
    }

}
