/*
 * Horizontal picker view. setProperty copies the Integer entries of a property's available list
 * into mValues and finds the index of the current value. onTouchEvent tracks a drag offset in
 * mfDragX, which getCenterIndex and onDraw use to shift the scale. On release, selectIndex builds
 * a UINT32 property and sends it to the connected camera. mnIndex changes before the camera write,
 * so the scale shows the new value even when no camera is connected.
 */
package jp.co.fenrovex.ic.eos.eosremote;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.fenrovex.eos.EOSCamera;
import com.fenrovex.eos.EOSCore;
import com.fenrovex.eos.EOSProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * A scale of the values that the camera allows for one property (its available list), with the
 * current value under the centre mark. Dragging the scale and letting go, or tapping a value,
 * sets the value under the centre mark on the camera. Labels come from PropertyTable.
 */
public class CapturePropertySlider extends View {

    private EOSProperty mProperty = null;
    /**
     * Only Integer entries of the available list are kept and others are skipped, so positions
     * here can differ from positions in the camera's list.
     */
    private final List<Integer> mValues = new ArrayList<Integer>();
    // the value under the centre mark while not dragging
    private int mnIndex = -1;
    /**
     * Finger offset in px since ACTION_DOWN. A positive offset means the finger moved right, which
     * brings lower indexes toward the centre.
     */
    private float mfDragX = 0;
    private float mfDownX = 0;
    private boolean mfDragging = false;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CapturePropertySlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the available values of inProperty with its current value selected. */
    public void setProperty(EOSProperty inProperty) {
        mProperty = inProperty;
        mValues.clear();
        // -1 marks a current value that is not in the list; getCenterIndex and onDraw then use
        // index 0 as the base.
        mnIndex = -1;
        mfDragX = 0;
        mfDragging = false;
        if (inProperty != null && inProperty.getAvailList() != null) {
            for (Object o : inProperty.getAvailList()) {
                if (o instanceof Integer) {
                    mValues.add((Integer) o);
                }
            }
            Object data = inProperty.getData();
            if (data instanceof Integer) {
                // indexOf compares with equals, so an Integer value matches an equal Integer in
                // the list; no match leaves -1.
                mnIndex = mValues.indexOf(data);
            }
        }
        invalidate();
    }

    private float getItemWidth() {
        return MyUtilLib.scrDPI(64);
    }

    // the value index nearest to the centre mark for the current drag
    private int getCenterIndex() {
        int base = Math.max(mnIndex, 0);
        // Dragging right by one item width moves the centre one value lower. Example: item width
        // 128 px, base 5 and mfDragX 300 give round(2.34) = 2, so index 3.
        int n = base - Math.round(mfDragX / getItemWidth());
        // Clamped to the list. With an empty list this gives max(0, -1) = 0, which is why callers
        // check for emptiness first.
        return Math.max(0, Math.min(mValues.size() - 1, n));
    }

    private void selectIndex(int nIndex) {
        // Out-of-range and unchanged picks are ignored, so a tap on the value already at the
        // centre sends nothing.
        if (mProperty == null || nIndex < 0 || nIndex >= mValues.size() || nIndex == mnIndex) {
            return;
        }
        mnIndex = nIndex;
        // Without a connected camera the local index still changes, but nothing is written.
        EOSCamera camera = EOSCore.getInstance().getConnectedCamera();
        if (camera != null) {
            EOSProperty property = EOSProperty.newInstanceProperty(mProperty.getPropertyID(),
                    EOSProperty.EOSDataType.EOS_DATA_TYPE_UINT32, mValues.get(nIndex));
            camera.setPropertyData(property, false, null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mValues.isEmpty()) {
            // Returning false when there are no values leaves the gesture unclaimed, so this view
            // gets no further events for it.
            return false;
        }
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mfDownX = event.getX();
            mfDragX = 0;
            mfDragging = false;
            break;
        case MotionEvent.ACTION_MOVE:
            mfDragX = event.getX() - mfDownX;
            // An 8 dp threshold separates a drag from a tap; a release below it is treated as a
            // tap.
            if (Math.abs(mfDragX) > MyUtilLib.scrDPI(8)) {
                mfDragging = true;
            }
            invalidate();
            break;
        case MotionEvent.ACTION_UP:
            int nIndex;
            if (mfDragging) {
                nIndex = getCenterIndex();
            } else {
                // a tap picks the value drawn under the finger
                float offset = (event.getX() - getWidth() / 2f) / getItemWidth();
                // Example: width 720, item width 128 and a tap at x 616 give an offset of 2.0, so
                // base 4 picks index 6, clamped to the list.
                nIndex = Math.max(0, Math.min(mValues.size() - 1, Math.max(mnIndex, 0) + Math.round(offset)));
            }
            // The offset is reset before selectIndex so that the redraw centres on the new mnIndex
            // with no leftover offset.
            mfDragX = 0;
            mfDragging = false;
            selectIndex(nIndex);
            invalidate();
            break;
        case MotionEvent.ACTION_CANCEL:
            mfDragX = 0;
            mfDragging = false;
            invalidate();
            break;
        default:
            break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The translucent black background is drawn even when there is nothing else to show.
        canvas.drawColor(Color.argb(160, 0, 0, 0));
        if (mProperty == null || mValues.isEmpty()) {
            return;
        }
        int nPropertyID = mProperty.getPropertyID();
        float w = getWidth();
        float h = getHeight();
        float cx = w / 2;
        float item = getItemWidth();
        int base = Math.max(mnIndex, 0);
        int nCenter = getCenterIndex();

        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(MyUtilLib.scrDPI(11));
        mPaint.setStrokeWidth(MyUtilLib.scrDPI(1));
        for (int i = 0; i < mValues.size(); i++) {
            // Values sit one item width apart around the committed index, plus the live drag
            // offset, so the scale follows the finger.
            float x = cx + (i - base) * item + mfDragX;
            // Values more than one item beyond either edge are skipped.
            if (x < -item || x > w + item) {
                continue;
            }
            int value = mValues.get(i);
            // The value that a release would pick is highlighted.
            mPaint.setColor(i == nCenter ? Color.rgb(255, 200, 0) : Color.WHITE);
            canvas.drawLine(x, h * 0.55f, x, h * 0.7f, mPaint);
            String label = PropertyTable.getPropertyValueSliderString(nPropertyID, value);
            // An empty label draws only the tick.
            if (label.length() > 0) {
                canvas.drawText(label, x, h * 0.9f, mPaint);
            }
        }

        // the centre mark and the full name of the value under it
        mPaint.setColor(Color.rgb(255, 200, 0));
        mPaint.setStrokeWidth(MyUtilLib.scrDPI(2));
        canvas.drawLine(cx, h * 0.45f, cx, h * 0.75f, mPaint);
        mPaint.setTextSize(MyUtilLib.scrDPI(14));
        canvas.drawText(PropertyTable.getPropertyValueStringLong(nPropertyID, mValues.get(nCenter)),
                cx, h * 0.35f, mPaint);
    }
}
