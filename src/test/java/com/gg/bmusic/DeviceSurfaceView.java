/*
 * Replaces Robolectric's SurfaceView shadow so that getHolder and getFakeSurfaceHolder return one
 * holder. That holder's getSurface gives a real Surface built on a SurfaceTexture, so code that
 * renders to a surface finds one.
 */
package com.gg.bmusic;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/** Stands in for the device's SurfaceView: its holder has a surface, as on a phone. */
@Implements(SurfaceView.class)
public class DeviceSurfaceView extends ShadowSurfaceView {
    /**
     * Created once per view, so every call sees the same surface.
     */
    private final Surface surface = new Surface(new SurfaceTexture(0));
    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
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

    @Override
    public FakeSurfaceHolder getFakeSurfaceHolder() {
        return holder;
    }
}
