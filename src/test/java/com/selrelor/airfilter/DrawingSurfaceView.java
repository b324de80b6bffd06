package com.selrelor.airfilter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's part of a SurfaceView, which Robolectric leaves out: the surface is created when the
 * view is attached, and a frame can be drawn (into a bitmap). robolectric.properties applies it to
 * every run of this project, the tests and the start command.
 */
@Implements(SurfaceView.class)
public class DrawingSurfaceView extends ShadowSurfaceView {

    @RealObject
    private SurfaceView view;

    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        @Override
        public Canvas lockCanvas() {
            // An unlaid-out view has size 0 and createBitmap rejects zero sizes, hence at least
            // 1x1.
            return new Canvas(Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1),
                    Bitmap.Config.ARGB_8888));
        }
    };

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Implementation
    @Override
    protected void onAttachedToWindow() {
        // Only callbacks added by attach time get surfaceCreated; ones added later never do.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }
}
