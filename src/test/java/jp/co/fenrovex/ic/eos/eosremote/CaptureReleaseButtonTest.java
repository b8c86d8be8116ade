/*
 * Checks which button and action codes the release button reports to its host for a series of
 * touches, in two modes. Robolectric supplies a real application context, and Host wraps it so
 * that it can serve as both the button's context and its listener. Each test sets the mode, lays
 * the button out at its own background size and feeds it touches. It then compares the recorded
 * codes with the expected sequence.
 */
package jp.co.fenrovex.ic.eos.eosremote;

import static org.junit.Assert.assertEquals;

import android.content.ContextWrapper;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CaptureReleaseButtonTest {

    /**
     * Serves as both the Context that builds the button and the listener that receives its
     * reports, so the button needs no activity.
     */
    static class Host extends ContextWrapper implements CaptureReleaseButton.CaptureReleaseButtonI {
        final List<String> codes = new ArrayList<String>();

        Host() {
            super(RuntimeEnvironment.getApplication());
        }

        /**
         * Records each report as "button:action", so one string comparison checks both the order
         * and the values.
         */
        public void notify_ReleaseButton(int inButton, int inAction) {
            codes.add(inButton + ":" + inAction);
        }
    }

    /**
     * Calls onTouchEvent directly, so the touch skips dispatch and any touch listeners; the event
     * is recycled once the button has handled it.
     */
    private static void touch(CaptureReleaseButton button, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        button.onTouchEvent(e);
        e.recycle();
    }

    @Test
    public void singleModeIsOneFullPressButton() {
        Host host = new Host();
        CaptureReleaseButton button = new CaptureReleaseButton(host);
        // The test name calls these arguments the single mode; the whole button then acts as one
        // full press.
        button.setMode(0, 0, 0);
        // Without a layout the button has no size, so the touch coordinates would fall outside it.
        button.layout(0, 0, button.getBackWidth(), button.getBackHeight());
        touch(button, MotionEvent.ACTION_DOWN, 40, 100);
        touch(button, MotionEvent.ACTION_UP, 40, 100);
        // A down and an up over the button give button 2 with action 1000 and then 1001.
        assertEquals("[2:1000, 2:1001]", host.codes.toString());
    }

    @Test
    public void doubleModeHalfPressSlidesOntoTheFullPress() {
        Host host = new Host();
        CaptureReleaseButton button = new CaptureReleaseButton(host);
        button.setMode(0, 1, 0);
        int w = button.getBackWidth();
        int h = button.getBackHeight();
        button.layout(0, 0, w, h);
        // SW1 is the lower half, SW2 the upper half
        touch(button, MotionEvent.ACTION_DOWN, w / 2, h * 3 / 4);
        touch(button, MotionEvent.ACTION_MOVE, w / 2, h / 4);
        touch(button, MotionEvent.ACTION_MOVE, w / 2, h / 5);
        touch(button, MotionEvent.ACTION_MOVE, w / 2, h * 3 / 4);
        touch(button, MotionEvent.ACTION_UP, w / 2, h * 3 / 4);
        touch(button, MotionEvent.ACTION_DOWN, w / 2, h / 4);
        touch(button, MotionEvent.ACTION_UP, w / 2, h / 4);
        // Trace: the down on the lower half gives 1:1000 and the slide onto the upper half gives
        // 1:1002. The second move stays in the upper half and adds nothing. The slide back gives
        // 1:1003 and the up gives 1:1001. A fresh press on the upper half reports button 2 alone.
        assertEquals("[1:1000, 1:1002, 1:1003, 1:1001, 2:1000, 2:1001]", host.codes.toString());
    }
}
