/*
 * Shutter control view. setMode chooses the mode, getSw1Rect and getSw2Rect split the view's own
 * bounds into button areas, and onTouchEvent turns touches into notify_ReleaseButton calls with a
 * button of 1 or 2 and an action code from 1000 to 1003. mnPressed and mfOnSw2 are the only press
 * state, and onDraw reads them to highlight pressed buttons. getBackWidth and getBackHeight report
 * the size to lay the view out at, but the wide or tall split follows the actual bounds, not
 * mnDirect.
 */
package jp.co.fenrovex.ic.eos.eosremote;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * The shutter button of the capture screen. The context that creates it is its listener.
 *
 * Single mode (button mode 0) and recording (2) have one button, the full press (SW2). Double
 * mode (1) has two: the half press (SW1) and the full press (SW2). A finger held on SW1 that
 * slides onto SW2 reports a move in (1002), and back off it a move out (1003).
 * In the tall shapes (portrait standard and landscape) SW2 is above SW1; in the wide shape
 * (portrait with the large preview) SW1 is on the left and SW2 on the right.
 */
public class CaptureReleaseButton extends View {

    public interface CaptureReleaseButtonI {
        void notify_ReleaseButton(int inButton, int inAction);
    }

    private static final int BUTTON_SW1 = 1;
    private static final int BUTTON_SW2 = 2;

    private static final int ACTION_DOWN = 1000;
    private static final int ACTION_UP = 1001;
    private static final int ACTION_MOVE_IN = 1002;
    private static final int ACTION_MOVE_OUT = 1003;

    private final CaptureReleaseButtonI mListener;

    /**
     * Used only by getBackWidth and getBackHeight; hit tests and drawing decide wide or tall from
     * the view's bounds.
     */
    private int mnDirect = 0;
    private int mnButton = 0;
    /**
     * Affects colour only: 1 turns SW2 red, as in recording mode.
     */
    private int mnMovie = 0;

    // the button held down (0: none), and whether a finger held on SW1 is over SW2
    private int mnPressed = 0;
    private boolean mfOnSw2 = false;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CaptureReleaseButton(Context context) {
        super(context);
        // A context that does not implement the interface leaves mListener null, and touches are
        // then drawn but not reported.
        mListener = (context instanceof CaptureReleaseButtonI) ? (CaptureReleaseButtonI) context : null;
    }

    /**
     * nDirect: 0 portrait, 1 portrait with the large preview, 2 landscape. nButton: 0 single,
     * 1 double, 2 recording. nMovie: 1 while the movie switch is on.
     */
    public void setMode(int nDirect, int nButton, int nMovie) {
        mnDirect = nDirect;
        mnButton = nButton;
        mnMovie = nMovie;
        invalidate();
    }

    public int getButtonMode() {
        return mnButton;
    }

    /** Width in pixels of the button's art for the current mode. */
    public int getBackWidth() {
        if (mnDirect == 1) {
            // Example at density 2: double mode with the large preview is 320 x 160 px; the other
            // cases are 160 px wide.
            return MyUtilLib.scrDPI(mnButton == 1 ? 160 : 80);
        }
        return MyUtilLib.scrDPI(80);
    }

    /** Height in pixels of the button's art for the current mode. */
    public int getBackHeight() {
        return MyUtilLib.scrDPI(mnDirect == 1 ? 80 : 122);
    }

    private boolean isWide() {
        // Square bounds count as tall.
        return getWidth() > getHeight();
    }

    private RectF getSw2Rect() {
        float w = getWidth();
        float h = getHeight();
        // Outside double mode SW2 fills the whole view, so any touch is a full press.
        if (mnButton != 1) {
            return new RectF(0, 0, w, h);
        }
        return isWide() ? new RectF(w / 2, 0, w, h) : new RectF(0, 0, w, h / 2);
    }

    private RectF getSw1Rect() {
        float w = getWidth();
        float h = getHeight();
        // In double mode this is the half that getSw2Rect does not take.
        return isWide() ? new RectF(0, 0, w / 2, h) : new RectF(0, h / 2, w, h);
    }

    private void notifyListener(int button, int action) {
        if (mListener != null) {
            mListener.notify_ReleaseButton(button, action);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            // Only a down on SW1 in double mode starts a half press; every other down counts as
            // SW2.
            if (mnButton == 1 && getSw1Rect().contains(x, y)) {
                mnPressed = BUTTON_SW1;
                // Cleared so that a move-in is reported the first time the finger reaches SW2.
                mfOnSw2 = false;
            } else {
                mnPressed = BUTTON_SW2;
            }
            notifyListener(mnPressed, ACTION_DOWN);
            invalidate();
            break;
        case MotionEvent.ACTION_MOVE:
            // Only a held SW1 tracks movement; a held SW2 reports nothing until release, even if
            // the finger leaves it.
            if (mnPressed == BUTTON_SW1) {
                boolean onSw2 = getSw2Rect().contains(x, y);
                // A report is made only when the finger crosses the boundary, not on every move,
                // so the listener sees 1002 and 1003 alternate.
                if (onSw2 != mfOnSw2) {
                    mfOnSw2 = onSw2;
                    // Both crossings are reported against SW1, the button actually held.
                    notifyListener(BUTTON_SW1, onSw2 ? ACTION_MOVE_IN : ACTION_MOVE_OUT);
                    invalidate();
                }
            }
            break;
        case MotionEvent.ACTION_UP:
        // Cancel is reported as a release, so every reported down gets a matching up.
        case MotionEvent.ACTION_CANCEL:
            // An mnPressed of 0 means no down was seen, so a stray up is ignored.
            if (mnPressed != 0) {
                // The up names the button the press began on, so a finger slid from SW1 onto SW2
                // still releases SW1.
                notifyListener(mnPressed, ACTION_UP);
                mnPressed = 0;
                mfOnSw2 = false;
                invalidate();
            }
            break;
        default:
            break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        float r = MyUtilLib.scrDPI(8);

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.argb(160, 32, 32, 32));
        canvas.drawRoundRect(new RectF(0, 0, w, h), r, r, mPaint);

        // SW2 lights while it is held directly or while a finger held on SW1 is over it.
        boolean sw2On = (mnPressed == BUTTON_SW2) || mfOnSw2;
        int sw2Color = (mnButton == 2 || mnMovie == 1) ? Color.rgb(200, 30, 30) : Color.rgb(230, 230, 230);
        drawButton(canvas, getSw2Rect(), sw2Color, sw2On);
        if (mnButton == 1) {
            drawButton(canvas, getSw1Rect(), Color.rgb(150, 150, 150), mnPressed == BUTTON_SW1);
        }
    }

    private void drawButton(Canvas canvas, RectF rc, int color, boolean pressed) {
        // The circle is inset 6 dp from the shorter side of its area; an area too small for that
        // draws nothing.
        float radius = Math.min(rc.width(), rc.height()) / 2 - MyUtilLib.scrDPI(6);
        if (radius <= 0) {
            return;
        }
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(pressed ? Color.rgb(255, 200, 0) : color);
        canvas.drawCircle(rc.centerX(), rc.centerY(), radius, mPaint);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(MyUtilLib.scrDPI(2));
        mPaint.setColor(Color.BLACK);
        canvas.drawCircle(rc.centerX(), rc.centerY(), radius, mPaint);
    }
}
