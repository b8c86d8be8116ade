package jp.co.fenrovex.ic.eos.eosremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Instrumentation;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.fenrovex.eos.stub.ShadowPhoneSurface;
import com.fenrovex.eos.stub.StandInCamera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Remote capture, from the app's start to the capture screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureJobsTest {

    @After
    public void tearDown() {
        CaptureRun.close();
    }

    @Test
    public void liveViewTurnsOnAndOff() throws Exception {
        CaptureActivity capture = CaptureRun.open();
        StandInCamera camera = StandInCamera.first();
        // The top-centre point of the picture, 0.1 of its height down, must show sky once live
        // view runs on the phone.
        assertTrue(AppRun.waitFor(() -> camera.isLiveViewOnPhone() && isSky(surfacePixel(capture, 0.5f, 0.1f))));

        // The same button turns live view off and, pressed again, back on; while it is off, the
        // surface must show exactly the image_back colour.
        AppRun.click(capture, R.id.capture_livepreview_button);
        assertTrue(AppRun.waitFor(() -> !camera.isLiveViewOnPhone()
                && surfacePixel(capture, 0.5f, 0.1f) == capture.getResources().getColor(R.color.image_back)));

        AppRun.click(capture, R.id.capture_livepreview_button);
        assertTrue(AppRun.waitFor(() -> camera.isLiveViewOnPhone() && isSky(surfacePixel(capture, 0.5f, 0.1f))));
    }

    @Test
    public void cameraGoneWhileAwayClosesOnReturn() throws Exception {
        CaptureActivity capture = CaptureRun.open();
        // Pause and resume are called directly, with the camera switched off and 2 s of clock
        // passing between them; on resume the screen must finish because the camera is gone.
        new Instrumentation().callActivityOnPause(capture);
        StandInCamera.first().switchOff();
        AppRun.idle(2000);
        new Instrumentation().callActivityOnResume(capture);
        assertTrue(capture.isFinishing());
    }

    @Test
    public void tapSetsFocusPoint() throws Exception {
        CaptureActivity capture = CaptureRun.open();
        StandInCamera camera = StandInCamera.first();
        RectF image = drawnImage(capture);
        // The tap lands 30% across and 60% down the drawn picture; the camera must receive (1800,
        // 2400), each within 15, which checks the mapping from preview to camera coordinates at an
        // off-centre point.
        tap(capture.mLivePreview, image.left + image.width() * 0.3f, image.top + image.height() * 0.6f, SystemClock.uptimeMillis());
        assertTrue(AppRun.waitFor(() -> camera.afPoint() != null));
        assertEquals(1800, camera.afPoint()[0], 15);
        assertEquals(2400, camera.afPoint()[1], 15);
    }

    @Test
    public void zoomPanAndRotate() throws Exception {
        CaptureActivity capture = CaptureRun.open();
        StandInCamera camera = StandInCamera.first();
        RectF image = drawnImage(capture);
        View preview = capture.mLivePreview;
        // A double tap at the centre must zoom to 5 both on the camera and in the preview; the
        // second double tap below returns both to 1.
        doubleTap(preview, image.centerX(), image.centerY());
        assertTrue(AppRun.waitFor(() -> camera.zoom() == 5 && capture.mLivePreview.getZoom() == 5));

        // The left edge of the camera's zoom frame before the drag; the drag must move it by the
        // computed amount.
        int left = camera.zoomFrame()[0];
        long t = SystemClock.uptimeMillis();
        touch(preview, MotionEvent.ACTION_DOWN, t, t, image.centerX(), image.centerY());
        // One move: each move is taken from the zoom frame of the last live-view frame, so several
        // moves would count on when the frames arrive.
        touch(preview, MotionEvent.ACTION_MOVE, t, t + 100, image.centerX() - 80, image.centerY());
        touch(preview, MotionEvent.ACTION_UP, t, t + 400, image.centerX() - 80, image.centerY());
        // The expected shift in camera units is 80 screen pixels scaled by 1200 over the drawn
        // width: for a 600-pixel-wide picture, 80 × 1200 / 600 = 160. A drag to the left must
        // raise the frame's left edge by that much, within 5.
        float moved = 80 * 1200 / drawnImage(capture).width();
        assertTrue(AppRun.waitFor(() -> Math.abs(camera.zoomFrame()[0] - left - moved) < 5));

        doubleTap(preview, image.centerX(), image.centerY());
        assertTrue(AppRun.waitFor(() -> camera.zoom() == 1 && capture.mLivePreview.getZoom() == 1));

        twist(preview, image.centerX(), image.centerY());
        // The quarter turn must be recorded as an angle of 90.
        assertEquals(90, capture.mLivePreviewAngle);
        // turned clockwise: the sky of the frame is now on the right
        assertTrue(AppRun.waitFor(() -> isSky(surfacePixel(capture, 0.95f, 0.5f)) && !isSky(surfacePixel(capture, 0.05f, 0.5f))));
    }

    static boolean isSky(int inColor) {
        // A loose test for blue: blue above 180, green above 160 and red below 180, so compression
        // and scaling don't change the verdict.
        return Color.blue(inColor) > 180 && Color.red(inColor) < 180 && Color.green(inColor) > 160;
    }

    /** The colour of the preview surface at a place given as parts of its drawn picture. */
    static int surfacePixel(CaptureActivity inCapture, float inX, float inY) {
        // The last bitmap ShadowPhoneSurface reports as posted to the preview's surface.
        Bitmap posted = ShadowPhoneSurface.posted(inCapture.mLivePreview);
        RectF image = inCapture.mLivePreview.mrcDrawImage;
        // Before the preview has placed a picture, the whole posted bitmap is used in its place.
        if (image.width() <= 0) {
            image = new RectF(0, 0, posted.getWidth(), posted.getHeight());
        }
        // Clamped to the bitmap: with a 640-wide bitmap and inX of 1.0, x = 640 becomes 639.
        int x = (int) Math.min(posted.getWidth() - 1, Math.max(0, image.left + image.width() * inX));
        int y = (int) Math.min(posted.getHeight() - 1, Math.max(0, image.top + image.height() * inY));
        return posted.getPixel(x, y);
    }

    static RectF drawnImage(CaptureActivity inCapture) {
        // Waits until a frame has arrived and been placed, then returns a copy, so later layout
        // changes don't alter the caller's rectangle.
        AppRun.waitFor(() -> inCapture.mLivePreview.mBitmap != null && inCapture.mLivePreview.mrcDrawImage.width() > 0);
        return new RectF(inCapture.mLivePreview.mrcDrawImage);
    }

    static void touch(View inView, int inAction, long inDown, long inTime, float inX, float inY) {
        MotionEvent event = MotionEvent.obtain(inDown, inTime, inAction, inX, inY, 0);
        // Dispatched straight to the view, then recycled, since obtain takes events from a pool.
        inView.dispatchTouchEvent(event);
        event.recycle();
    }

    static void tap(View inView, float inX, float inY, long inTime) {
        touch(inView, MotionEvent.ACTION_DOWN, inTime, inTime, inX, inY);
        // Up 50 ms after down, short enough to count as a tap.
        touch(inView, MotionEvent.ACTION_UP, inTime, inTime + 50, inX, inY);
        AppRun.idle(500);
    }

    static void doubleTap(View inView, float inX, float inY) {
        long t = SystemClock.uptimeMillis();
        touch(inView, MotionEvent.ACTION_DOWN, t, t, inX, inY);
        touch(inView, MotionEvent.ACTION_UP, t, t + 50, inX, inY);
        // The second press starts 150 ms after the first, within the platform's double-tap
        // timeout.
        touch(inView, MotionEvent.ACTION_DOWN, t + 150, t + 150, inX, inY);
        touch(inView, MotionEvent.ACTION_UP, t + 150, t + 200, inX, inY);
        AppRun.idle(500);
    }

    /** Two fingers: the second turns a quarter clockwise about the first. */
    static void twist(View inView, float inX, float inY) {
        long t = SystemClock.uptimeMillis();
        float r = 60;
        touch(inView, MotionEvent.ACTION_DOWN, t, t, inX, inY);
        // The second finger goes down 60 px to the right of the first; its pointer index 1 is
        // packed into the action bits.
        two(inView, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), t, t + 20, inX, inY, inX + r, inY);
        for (int i = 1; i <= 6; i++) {
            double a = Math.toRadians(15 * i);
            // Six steps of 15 degrees carry it to 90; with y growing downwards, turning from +x
            // towards +y is clockwise on screen.
            two(inView, MotionEvent.ACTION_MOVE, t, t + 20 + 20 * i, inX, inY, inX + r * (float) Math.cos(a), inY + r * (float) Math.sin(a));
        }
        // It lifts at the quarter-turn position, straight below the first finger.
        two(inView, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), t, t + 200, inX, inY, inX, inY + r);
        touch(inView, MotionEvent.ACTION_UP, t, t + 220, inX, inY);
        AppRun.idle(500);
    }

    private static void two(View inView, int inAction, long inDown, long inTime, float inX0, float inY0, float inX1, float inY1) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        float[][] at = {{inX0, inY0}, {inX1, inY1}};
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = at[i][0];
            coords[i].y = at[i][1];
        }
        // Two pointers with ids 0 and 1; the remaining arguments give meta and button state 0,
        // precision 1, and device, edge flags, source and flags 0.
        MotionEvent event = MotionEvent.obtain(inDown, inTime, inAction, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        inView.dispatchTouchEvent(event);
        event.recycle();
    }
}
