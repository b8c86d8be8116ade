package jp.co.fenrovex.ic.eos.eosremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrovex.eos.stub.StandInCamera;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Remote capture, from the app's start to the capture screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureShootingTest {

    /**
     * Runs even when an assertion fails, so a failed test does not leave the camera connected for
     * the next one.
     */
    @After
    public void tearDown() {
        CaptureRun.close();
    }

    @Test
    public void shutterTakesPictureOrShowsRefusal() throws Exception {
        CaptureActivity capture = CaptureRun.open();
        StandInCamera camera = StandInCamera.first();
        // The count taken before the press lets the test look for exactly one new picture,
        // whatever the card already held.
        int before = pictures(camera).size();
        // A press at the centre with no vertical slide, since y0 and y1 are both 0.5.
        press(capture.mReleaseButton, 0.5f, 0.5f, 0.5f);
        // Also waits for the release task to clear, so that the next press does not meet a task
        // that is still running.
        assertTrue(AppRun.waitFor(() -> pictures(camera).size() == before + 1 && capture.mAsyncReleaseTask == null));
        // New pictures come after the existing ones, so index before is the shot just taken.
        StandInCamera.Item shot = pictures(camera).get(before);
        assertTrue(AppRun.waitFor(() -> capture.mEOSItemList.size() == 1 && thumbButtonShows(capture, shot)));

        // Only the next shot is refused; the code is passed to the camera as given.
        camera.refuseNextShot(0x8D01);
        press(capture.mReleaseButton, 0.5f, 0.5f, 0.5f);
        assertTrue(AppRun.waitFor(() -> capture.getString(R.string.msg_capture_focus_failure).equals(ShadowToast.getTextOfLatestToast())));
        // The refused press must not add a picture, so the count stays at one more than at the
        // start.
        assertEquals(before + 1, pictures(camera).size());
    }

    @Test
    public void halfPressThenFullPress() throws Exception {
        // Committed before open, so the setting is stored before the capture screen exists.
        PreferenceManager.getDefaultSharedPreferences(AppRun.app()).edit().putBoolean("keyRemoteHalfRelease", true).commit();
        CaptureActivity capture = CaptureRun.open();
        StandInCamera camera = StandInCamera.first();
        int before = pictures(camera).size();
        // the finger holds the lower half (half press), then slides onto the upper half
        press(capture.mReleaseButton, 0.5f, 0.75f, 0.25f);
        assertTrue(AppRun.waitFor(() -> pictures(camera).size() == before + 1 && capture.mEOSItemList.size() == 1));
    }

    @Test
    public void settingsPanelSetsTheCamera() throws Exception {
        CaptureActivity capture = CaptureRun.open();
        StandInCamera camera = StandInCamera.first();
        AppRun.click(capture, R.id.capture_property_button);
        // The first page of the panel shows these four property buttons.
        for (int id : new int[] {R.id.capture_property_tv_button, R.id.capture_property_av_button, R.id.capture_property_exp_button, R.id.capture_property_iso_button}) {
            assertTrue(capture.findViewById(id).isShown());
        }
        AppRun.click(capture, R.id.capture_property_next_button);
        assertTrue(capture.findViewById(R.id.capture_property_drivemode_button).isShown());
        assertTrue(capture.findViewById(R.id.capture_property_evfafmode_button).isShown());
        // Goes back to the first page, so the tv button can be clicked.
        AppRun.click(capture, R.id.capture_property_prev_button);

        AppRun.click(capture, R.id.capture_property_tv_button);
        View slider = capture.findViewById(R.id.capture_property_slider);
        assertTrue(slider.isShown());
        // a tap one step right of the centre mark picks the next value
        float x = slider.getWidth() / 2f + MyUtilLib.scrDPI(64);
        // Both events share one down time, so the slider sees a single tap lasting 50 ms.
        long t = SystemClock.uptimeMillis();
        touch(slider, MotionEvent.ACTION_DOWN, t, t, x, slider.getHeight() / 2f);
        touch(slider, MotionEvent.ACTION_UP, t, t + 50, x, slider.getHeight() / 2f);
        // Passes only when the camera holds 128 for property 1030 and the tv button shows the
        // table's text for that value.
        assertTrue(AppRun.waitFor(() -> Integer.valueOf(128).equals(camera.get(1030))
                && PropertyTable.getPropertyValueString(1030, 128).equals(text(capture, R.id.capture_property_tv_button))));
    }

    @Test
    public void nearAndFarDriveTheLens() throws Exception {
        CaptureActivity capture = CaptureRun.open();
        StandInCamera camera = StandInCamera.first();
        AppRun.click(capture, R.id.capture_property_button);
        // Opens the manual focus controls, whose layout must then be visible.
        AppRun.click(capture, R.id.capture_property_mfset_button);
        assertTrue(capture.findViewById(R.id.capture_mf_layout).isShown());

        View near3 = capture.findViewById(R.id.capture_mf_near3_button);
        long t = SystemClock.uptimeMillis();
        touch(near3, MotionEvent.ACTION_DOWN, t, t, 10, 10);
        touch(near3, MotionEvent.ACTION_UP, t, t + 100, 10, 10);
        // One tap on near3 takes the lens to -100.
        assertTrue(AppRun.waitFor(() -> camera.lensPosition() == -100));

        View far1 = capture.findViewById(R.id.capture_mf_far1_button);
        t = SystemClock.uptimeMillis();
        touch(far1, MotionEvent.ACTION_DOWN, t, t, 10, 10);
        // held: after a second it repeats every half second
        assertTrue(AppRun.waitFor(() -> camera.lensPosition() >= -97));
        touch(far1, MotionEvent.ACTION_UP, t, SystemClock.uptimeMillis(), 10, 10);
        // Lets any repeat already queued run before the position is recorded.
        AppRun.idle(1000);
        int stopped = camera.lensPosition();
        // The wait is real time and longer than the half-second repeat, so a repeat still running
        // would change the position.
        Thread.sleep(1500);
        AppRun.idle(1000);
        assertEquals(stopped, camera.lensPosition());
    }

    @Test
    public void reviewPicturesTakenHere() throws Exception {
        CaptureActivity capture = CaptureRun.open();
        StandInCamera camera = StandInCamera.first();
        int before = pictures(camera).size();
        for (int i = 1; i <= 2; i++) {
            press(capture.mReleaseButton, 0.5f, 0.5f, 0.5f);
            // Copied into a final local so that the lambda can capture it.
            int count = before + i;
            assertTrue(AppRun.waitFor(() -> pictures(camera).size() == count && capture.mAsyncReleaseTask == null));
        }
        assertTrue(AppRun.waitFor(() -> capture.mEOSItemList.size() == 2));
        AppRun.click(capture, R.id.capture_thumbnail_button);
        Gallery strip = (Gallery) capture.findViewById(R.id.capture_thumbnail_gallery);
        assertTrue(strip.isShown());
        // The strip holds exactly the two pictures taken on this screen.
        assertEquals(2, strip.getAdapter().getCount());

        // Clicks position 0 with no view, which opens the first picture in the picture view.
        strip.performItemClick(null, 0, 0);
        assertTrue(capture.findViewById(R.id.capture_pictureview_layout).isShown());
        StandInCamera.Item first = pictures(camera).get(before);
        // Waits until the first item has a file path and the slide view shows the first picture's
        // centre colour.
        assertTrue(AppRun.waitFor(() -> capture.getImageFilePathByCamera(capture.mEOSItemList.get(0)) != null
                && sameColour(drawn(capture.mSlideView), 0.5f, 0.5f, first)));

        AppRun.click(capture, R.id.capture_pictureview_close_button);
        assertFalse(capture.findViewById(R.id.capture_pictureview_layout).isShown());
        // Closing the picture view returns to the strip, which is still shown.
        assertTrue(strip.isShown());
    }

    @Test
    public void screenAdjustmentsAreKept() throws Exception {
        CaptureActivity capture = CaptureRun.open();
        Instrumentation android = new Instrumentation();
        // The capture screen is in front, so the top screen is paused, as Android would do.
        android.callActivityOnPause(CaptureRun.sTop);
        AppRun.click(capture, R.id.capture_information_button);
        // The first press on the information button hides the top right block, and the second
        // shows the left block.
        assertFalse(capture.findViewById(R.id.capture_information_layout_top_right).isShown());
        AppRun.click(capture, R.id.capture_information_button);
        assertTrue(capture.findViewById(R.id.capture_information_layout_left).isShown());
        AppRun.click(capture, R.id.capture_areasize_button_down);
        assertTrue(capture.findViewById(R.id.capture_areasize_button_up).isShown());
        // Locking rotation while the screen is upright asks for portrait.
        AppRun.click(capture, R.id.capture_rotatelock_button);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, capture.getRequestedOrientation());

        AppRun.click(capture, R.id.capture_home_button);
        assertTrue(AppRun.waitFor(() -> capture.isFinishing()));
        // the finishing screen is paused and the top screen comes back, as Android does
        android.callActivityOnPause(capture);
        android.callActivityOnResume(CaptureRun.sTop);
        AppRun.idle(1000);
        AppRun.click(CaptureRun.sTop, R.id.main_remote_button);
        CaptureActivity again = (CaptureActivity) AppRun.openStarted();
        // Stored so that tearDown pauses the new screen, not the one that has finished.
        CaptureRun.sCapture = again;
        // The new screen starts with the information layout, area size and orientation that the
        // first screen left.
        assertTrue(again.findViewById(R.id.capture_information_layout_left).isShown());
        assertTrue(again.findViewById(R.id.capture_areasize_button_up).isShown());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, again.getRequestedOrientation());
    }

    @Test
    public void statusFollowsTheCamera() throws Exception {
        CaptureActivity capture = CaptureRun.open();
        StandInCamera camera = StandInCamera.first();
        // These properties are set on the camera side; the screen must follow them on its own.
        camera.adjust(8, 25);
        camera.adjust(1034, 42);
        camera.adjust(1025, 16);
        camera.adjust(16778261, 1);
        // Shots are shown as "[ 42 ]", the two images come from the table for (8, 25) and (1025,
        // 16), and 16778261 set to 1 shows the overheat image.
        assertTrue(AppRun.waitFor(() -> "[ 42 ]".equals(text(capture, R.id.capture_property_available_shots_text))
                && image(capture, R.id.capture_property_battery_level_image) == PropertyTable.getPropertyValueImage(8, 25)
                && image(capture, R.id.capture_property_drive_mode_image) == PropertyTable.getPropertyValueImage(1025, 16)
                && image(capture, R.id.capture_property_temp_status_image) == R.drawable.overheat));

        int before = pictures(camera).size();
        camera.startSelfTimer(3);
        // Holds each distinct timer text in the order it was first seen.
        List<String> seen = new ArrayList<String>();
        assertTrue(AppRun.waitFor(() -> {
            String s = text(capture, R.id.capture_property_timer_text);
            if (!seen.contains(s)) seen.add(s);
            // Ends only when the picture is on the card and the timer text has cleared.
            return pictures(camera).size() == before + 1 && s.isEmpty();
        }));
        // indexOf gives -1 for a missing text, so this needs both "2" and "1", with "2" first and
        // after some earlier text.
        assertTrue(seen.toString(), seen.indexOf("2") < seen.indexOf("1") && seen.indexOf("2") > 0);
    }

    static List<StandInCamera.Item> pictures(StandInCamera inCamera) {
        // Goes to the card's first top-level item, then to that item's first child, and lists the
        // pictures in that child folder.
        StandInCamera.Item folder = inCamera.children(inCamera.children(inCamera.volume()).get(0)).get(0);
        return inCamera.children(folder);
    }

    /** A press on the shutter button at (x, y0), moved to (x, y1), and let go; parts of its size. */
    static void press(View inButton, float inX, float inY0, float inY1) {
        // The position arguments are fractions of the view size, so the same press works at any
        // layout size.
        float w = inButton.getWidth();
        float h = inButton.getHeight();
        long t = SystemClock.uptimeMillis();
        touch(inButton, MotionEvent.ACTION_DOWN, t, t, w * inX, h * inY0);
        // The idles let the screen handle each touch, and the event times of t + 300 and t + 800
        // match them.
        AppRun.idle(300);
        touch(inButton, MotionEvent.ACTION_MOVE, t, t + 300, w * inX, h * inY1);
        AppRun.idle(500);
        touch(inButton, MotionEvent.ACTION_UP, t, t + 800, w * inX, h * inY1);
    }

    static void touch(View inView, int inAction, long inDown, long inTime, float inX, float inY) {
        MotionEvent event = MotionEvent.obtain(inDown, inTime, inAction, inX, inY, 0);
        // Dispatches the event, so any touch listener on the view handles it as well as the view's
        // own handler.
        inView.dispatchTouchEvent(event);
        event.recycle();
    }

    static String text(CaptureActivity inCapture, int inId) {
        return ((TextView) inCapture.findViewById(inId)).getText().toString();
    }

    static int image(CaptureActivity inCapture, int inId) {
        // Returns the resource id that Robolectric recorded for the drawable, which is compared
        // with a drawable id.
        return shadowOf(((ImageView) inCapture.findViewById(inId)).getDrawable()).getCreatedFromResId();
    }

    static boolean thumbButtonShows(CaptureActivity inCapture, StandInCamera.Item inPicture) {
        View button = inCapture.findViewById(R.id.capture_thumbnail_button);
        // getCurrent gives the drawable that a state-list background is showing now.
        return button.getBackground() != null && button.getBackground().getCurrent() instanceof BitmapDrawable
                && sameColour(((BitmapDrawable) button.getBackground().getCurrent()).getBitmap(), 0.5f, 0.5f, inPicture);
    }

    static Bitmap drawn(View inView) {
        // The view must already have a non-zero size, since a bitmap cannot be created with zero
        // width or height.
        Bitmap bitmap = Bitmap.createBitmap(inView.getWidth(), inView.getHeight(), Bitmap.Config.ARGB_8888);
        inView.draw(new android.graphics.Canvas(bitmap));
        return bitmap;
    }

    /** Whether the bitmap at the given place has the colour of the picture on the card there. */
    static boolean sameColour(Bitmap inBitmap, float inX, float inY, StandInCamera.Item inPicture) {
        BufferedImage picture = StandInCamera.decode(inPicture.data);
        // The reference colour comes from the same relative position in the decoded picture.
        int b = picture.getRGB((int) (picture.getWidth() * inX), (int) (picture.getHeight() * inY));
        // scaled copies move edges by a pixel or two: any pixel close by may match
        for (int dx = -2; dx <= 2; dx++) {
            for (int dy = -2; dy <= 2; dy++) {
                int a = inBitmap.getPixel((int) (inBitmap.getWidth() * inX) + dx, (int) (inBitmap.getHeight() * inY) + dy);
                int far = 0;
                // Shifts of 0, 8 and 16 compare blue, green and red; alpha is left out.
                for (int shift = 0; shift < 24; shift += 8) {
                    far = Math.max(far, Math.abs(((a >> shift) & 0xff) - ((b >> shift) & 0xff)));
                }
                // Each channel may differ by up to 40. For example, 0x806040 against 0x907050
                // differs by 16 in each channel, so it matches.
                if (far <= 40) {
                    return true;
                }
            }
        }
        return false;
    }
}
