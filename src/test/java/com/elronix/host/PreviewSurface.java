package com.elronix.host;

import android.graphics.ImageFormat;
import android.media.ImageReader;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The device's preview: a SurfaceView whose holder has a valid surface, as the window gives one on a phone.
 */
@Implements(SurfaceView.class)
public class PreviewSurface extends ShadowSurfaceView {
    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        private final Surface surface = ImageReader.newInstance(Host.WIDTH, Host.HEIGHT, ImageFormat.YUV_420_888, 2).getSurface();

        @Override
        public Surface getSurface() {
            return surface;
        }
    };

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }
}
