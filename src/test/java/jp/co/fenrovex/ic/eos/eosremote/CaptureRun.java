package jp.co.fenrovex.ic.eos.eosremote;

import android.app.Activity;
import android.app.Instrumentation;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;

import com.fenrovex.eos.EOSCore;
import com.fenrovex.eos.EOSEventBroadcaster;
import com.fenrovex.eos.stub.StandInCamera;

import java.util.concurrent.locks.ReentrantLock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/** Brings the app from its launcher to the capture screen, as a user does. */
final class CaptureRun {

    /** The top screen that opened the capture screen, and the capture screen in front. */
    static Activity sTop;
    static CaptureActivity sCapture;

    private CaptureRun() {
    }

    static CaptureActivity open() throws Exception {
        AppRun.launchAndAccept();
        // the phone joins the camera's network; the camera asks to pair and the list opens
        AppRun.joinWifi(StandInCamera.first().nickName);
        AppRun.idle(2000);
        Activity list = AppRun.openStarted();
        ListView cameras = (ListView) list.findViewById(R.id.detectCameraListView);
        cameras.performItemClick(cameras.getChildAt(0), 0, 0);
        if (!AppRun.waitForConnection()) {
            throw new AssertionError("not connected");
        }
        AppRun.idle(3000);
        sTop = AppRun.openStarted();
        AppRun.click(sTop, R.id.main_remote_button);
        sCapture = (CaptureActivity) AppRun.openStarted();
        return sCapture;
    }

    /** Ends the run: the SDK's singletons outlive it, the run's screens too. */
    static void close() {
        // the app goes to the background: the capture screen ends its loops and tasks
        if (sCapture != null && !sCapture.isFinishing()) {
            new Instrumentation().callActivityOnPause(sCapture);
        }
        sCapture = null;
        // the person switches the camera off, so the app does not connect again while the SDK ends
        StandInCamera.first().switchOff();
        AppRun.idle(1000);
        EOSCore.getInstance().terminate();
        // the screens of this run stay alive in the JVM: they must not hear the next run's camera
        EOSEventBroadcaster.getInstance().removeAllEventListener();
    }

    /**
     * Stands in for the phone's display surface behind a SurfaceView: once the view is laid out
     * the surface is created with the view's size, and each posted canvas is kept as a bitmap.
     */
    @Implements(SurfaceView.class)
    public static class PhoneSurface extends ShadowSurfaceView {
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

        /** The last picture posted to the surface of the view. */
        static Bitmap posted(View inView) {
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
            int mFrames;

            @Override
            public Canvas lockCanvas() {
                if (mPosted == null) {
                    return null;
                }
                mLock.lock();
                return new Canvas(mPosted);
            }

            @Override
            public void unlockCanvasAndPost(Canvas inCanvas) {
                mFrames++;
                mLock.unlock();
            }
        }
    }
}
