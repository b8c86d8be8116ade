/*
 * Unit-tests PictureViewSlideView on its own. A listener logs every callback into calls, and
 * synthetic touches drive paging. Page moves, image requests, tap reporting, and page deletion
 * with its shift of bitmaps and selection are then asserted against that log and the view's index.
 */
package jp.co.fenrovex.ic.eos.eosremote;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PictureViewSlideViewTest {

    /**
     * Callbacks in order, compared as a string against the expected log.
     */
    private final List<String> calls = new ArrayList<String>();

    /**
     * Records image requests as index and type, touches by event mode, and slide notices.
     */
    private final PictureViewSlideView.PictureViewSlideViewI listener = new PictureViewSlideView.PictureViewSlideViewI() {
        public void request(int i_nImageIndex, int i_nImageType) {
            calls.add("request " + i_nImageIndex + " " + i_nImageType);
        }

        public void notify_TouchEvent(int i_nEventMode, PointF iPoint) {
            calls.add("touch " + i_nEventMode);
        }

        public void notify_SlideView() {
            calls.add("slide");
        }
    };

    /**
     * A single pointer at y = 200 with no meta state, timed `t` ms after the down event.
     */
    private static void touch(PictureViewSlideView view, long down, long t, int action, float x) {
        MotionEvent e = MotionEvent.obtain(down, down + t, action, x, 200, 0);
        view.onTouchEvent(e);
        e.recycle();
    }

    // a slow drag from x0 to x1
    private static void drag(PictureViewSlideView view, float x0, float x1) {
        // Ten moves, 100 ms apart, keep the speed low, so the result comes from the distance
        // dragged and not from a fling.
        long down = SystemClock.uptimeMillis();
        touch(view, down, 0, MotionEvent.ACTION_DOWN, x0);
        for (int i = 1; i <= 10; i++) {
            touch(view, down, i * 100, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10);
        }
        touch(view, down, 1100, MotionEvent.ACTION_UP, x1);
    }

    @Test
    public void swipesPageBetweenPicturesAndAskForThem() {
        // The view is laid out 400 px wide, so a 300 px drag is three quarters of a page.
        PictureViewSlideView view = new PictureViewSlideView(RuntimeEnvironment.getApplication(), listener, null, 0);
        view.layout(0, 0, 400, 600);
        view.set_MaxPage(3);
        view.set_SelectImageIndex(0);
        view.notifyDataSetChanged();
        // Selecting index 0 requests image 0 with type 1 and its only neighbour, 1, with type 0.
        assertEquals("[request 0 1, request 1 0]", calls.toString());

        calls.clear();
        // A 300 px drag to the left moves to page 1. It requests that page with type 1 and both
        // neighbours with type 0, then reports the slide.
        drag(view, 350, 50);
        assertEquals(1, view.get_SelectImageIndex());
        assertEquals("[request 1 1, request 0 0, request 2 0, slide]", calls.toString());

        // no page past the last one
        drag(view, 350, 50);
        drag(view, 350, 50);
        assertEquals(2, view.get_SelectImageIndex());

        calls.clear();
        // A drag to the right goes back one page.
        drag(view, 50, 350);
        assertEquals(1, view.get_SelectImageIndex());

        // a short drag stays on the page; a tap is reported once it is not a double tap
        calls.clear();
        // A 50 px drag is too short to change page.
        drag(view, 200, 150);
        long down = SystemClock.uptimeMillis();
        touch(view, down, 0, MotionEvent.ACTION_DOWN, 200);
        touch(view, down, 50, MotionEvent.ACTION_UP, 200);
        // Waiting one second lets the double-tap window pass, and only then is the single tap
        // reported as touch mode 1.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(1, view.get_SelectImageIndex());
        assertEquals("[touch 1]", calls.toString());
    }

    @Test
    public void deletingAPageShiftsTheLaterPagesAndKeepsTheSelectionInRange() {
        PictureViewSlideView view = new PictureViewSlideView(RuntimeEnvironment.getApplication(), listener, null, 0);
        // No layout is needed here: deletion only changes the indexes and bitmaps.
        view.set_MaxPage(3);
        view.set_SelectImageIndex(2);
        android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888);
        view.set_Image(2, bmp, true);

        // Deleting page 0 shifts page 2's bitmap to 1 and moves the selection from 2 to 1.
        view.delete_ImageIndex(0);
        assertEquals(1, view.get_SelectImageIndex());
        assertEquals(true, view.is_setBitmap(1));
        assertEquals(false, view.is_setBitmap(2));

        // Deleting the selected page 1 drops its bitmap and leaves the selection at 0, which is
        // within the two remaining pages.
        view.delete_ImageIndex(1);
        assertEquals(0, view.get_SelectImageIndex());
        assertEquals(false, view.is_setBitmap(1));
    }
}
