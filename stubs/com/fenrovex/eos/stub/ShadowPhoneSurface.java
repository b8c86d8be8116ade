package com.fenrovex.eos.stub;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.concurrent.locks.ReentrantLock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stands in for the phone's display surface behind a SurfaceView (Robolectric's has none): once
 * the view is laid out the surface is created with the view's size, each posted canvas is kept as
 * a bitmap, and the screen shows that bitmap in the view's place.
 */
@Implements(SurfaceView.class)
public class ShadowPhoneSurface extends ShadowSurfaceView {
    @RealObject
    SurfaceView mView;
    final Holder mHolder = new Holder();

    @Override
    @Implementation
    protected SurfaceHolder getHolder() {
        return mHolder;
    }

    @Implementation
    protected void updateSurface() {
        int w = mView.getWidth();
        int h = mView.getHeight();
        if (w <= 0 || h <= 0 || (mHolder.mPosted != null && mHolder.mPosted.getWidth() == w && mHolder.mPosted.getHeight() == h)) {
            return;
        }
        boolean created = mHolder.mPosted != null;
        mHolder.mPosted = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (SurfaceHolder.Callback callback : mHolder.getCallbacks()) {
            if (!created) {
                callback.surfaceCreated(mHolder);
            }
            callback.surfaceChanged(mHolder, PixelFormat.RGBA_8888, w, h);
        }
    }

    /** The display composes the surface where the view stands. */
    @Implementation
    protected void dispatchDraw(Canvas inCanvas) {
        if (mHolder.mPosted != null) {
            inCanvas.drawBitmap(posted(mView), 0, 0, null);
        }
    }

    /** The last picture posted to the surface of the view. */
    public static Bitmap posted(View inView) {
        Holder holder = (Holder) ((SurfaceView) inView).getHolder();
        holder.mLock.lock();
        try {
            return holder.mPosted.copy(Bitmap.Config.ARGB_8888, false);
        } finally {
            holder.mLock.unlock();
        }
    }

    static class Holder extends FakeSurfaceHolder {
        final ReentrantLock mLock = new ReentrantLock();
        volatile Bitmap mPosted;

        @Override
        public Canvas lockCanvas() {
            if (mPosted == null) {
                return null;
            }
            mLock.lock();
            return new Canvas(mPosted);
        }

        /**
         * This ignores the canvas it is given and only releases the lock, unlike Android, which
         * throws IllegalArgumentException when the canvas is not the one lockCanvas returned.
         */
        @Override
        public void unlockCanvasAndPost(Canvas inCanvas) {
            mLock.unlock();
        }
    }
}
