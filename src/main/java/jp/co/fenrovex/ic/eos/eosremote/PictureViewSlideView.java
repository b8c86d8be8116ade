/*
 * Paging image viewer whose pictures live in two maps keyed by page index: mImages holds the
 * bitmaps and mSupported holds the can-show flags. Both maps are guarded by the view's monitor so
 * that other threads can fill them. Touches go first to a GestureDetector, where scrolling
 * accumulates mfScrollX and a fling turns the page; onTouchEvent then decides whether a drag turns
 * the page on release. changePage trims the cache to the new page and its neighbours and asks the
 * listener for missing pictures through requestPages. onDraw paints the selected page at the drag
 * offset and the neighbour being revealed.
 */
package jp.co.fenrovex.ic.eos.eosremote;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Shows one picture per page and pages between them by swiping or flinging. Pictures come from
 * the listener: request(index, 1) asks for the selected page's full picture and request(index, 0)
 * for a neighbour's thumbnail; the listener answers with set_Image, at once or later. A tap
 * reports notify_TouchEvent(1, point) and a double tap notify_TouchEvent(2, point), the point in
 * the picture's pixels (null when no picture is shown); a page change reports notify_SlideView().
 * notifyDataSetChanged, set_Image and clear may be called from any thread.
 */
public class PictureViewSlideView extends View {

    public interface PictureViewSlideViewI {
        void request(int i_nImageIndex, int i_nImageType);
        void notify_TouchEvent(int i_nEventMode, PointF iPoint);
        void notify_SlideView();
    }

    private static final int IMAGE_TYPE_THUMBNAIL = 0;
    private static final int IMAGE_TYPE_PICTURE = 1;

    private final PictureViewSlideViewI mListener;
    /**
     * Moves the notifyDataSetChanged work onto the UI thread when that method is called from
     * another thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final GestureDetector mGestureDetector;
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);

    /**
     * Written from any thread; volatile makes new values visible without the lock.
     */
    private volatile int mnMaxPage = 0;
    private volatile int mnSelectIndex = 0;
    // guarded by this
    private final Map<Integer, Bitmap> mImages = new HashMap<Integer, Bitmap>();
    /**
     * A missing entry counts as supported, so only pages explicitly set to false get the
     * placeholder.
     */
    private final Map<Integer, Boolean> mSupported = new HashMap<Integer, Boolean>();

    private final RectF mMargin = new RectF();
    /**
     * Horizontal drag offset in px for the current gesture: negative reveals the next page,
     * positive the previous one. It is reset to 0 on every up or cancel.
     */
    private float mfScrollX = 0;
    /**
     * Set by onFling so that the release after a fling does not turn the page a second time.
     */
    private boolean mfFlung = false;

    public PictureViewSlideView(Context context, PictureViewSlideViewI listener, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mListener = listener;
        mGestureDetector = new GestureDetector(context, new GestureListener());
    }

    public void set_MaxPage(int nPages) {
        mnMaxPage = nPages;
        synchronized (this) {
            // Drops bitmaps past the new end while mSupported keeps its entries. With nPages 0 the
            // range is 0 to -1, so every bitmap goes.
            removeImagesOutside(0, nPages - 1);
        }
        postInvalidate();
    }

    public void set_SelectImageIndex(int nIndex) {
        // Sets the index with no range check and no picture request, unlike changePage.
        mnSelectIndex = nIndex;
        postInvalidate();
    }

    public int get_SelectImageIndex() {
        return mnSelectIndex;
    }

    /** Asks the listener for the pages near the selection that have no picture, and redraws. */
    public void notifyDataSetChanged() {
        // On the UI thread the work runs at once; otherwise it is posted to the main looper, so
        // requests made on this path always come from the UI thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            requestPages(false);
            invalidate();
        } else {
            mHandler.post(new Runnable() {
                public void run() {
                    requestPages(false);
                    invalidate();
                }
            });
        }
    }

    /** Drops every picture. The bitmaps belong to the caller and are not recycled. */
    public void clear() {
        synchronized (this) {
            mImages.clear();
            mSupported.clear();
        }
        postInvalidate();
    }

    /** Removes page nIndex; the later pages move down one and the selection stays in range. */
    public void delete_ImageIndex(int nIndex) {
        if (nIndex < 0 || nIndex >= mnMaxPage) {
            return;
        }
        synchronized (this) {
            // New maps are built because shifting keys in place would overwrite entries. Example:
            // pages 2, 3 and 4 with page 3 deleted become 2 and 3.
            Map<Integer, Bitmap> images = new HashMap<Integer, Bitmap>();
            Map<Integer, Boolean> supported = new HashMap<Integer, Boolean>();
            for (Map.Entry<Integer, Bitmap> e : mImages.entrySet()) {
                int k = e.getKey();
                if (k != nIndex) {
                    images.put(k > nIndex ? k - 1 : k, e.getValue());
                }
            }
            for (Map.Entry<Integer, Boolean> e : mSupported.entrySet()) {
                int k = e.getKey();
                if (k != nIndex) {
                    supported.put(k > nIndex ? k - 1 : k, e.getValue());
                }
            }
            mImages.clear();
            mImages.putAll(images);
            mSupported.clear();
            mSupported.putAll(supported);
        }
        mnMaxPage = mnMaxPage - 1;
        // Example: 5 pages with selection 4. Deleting page 1 gives selection 3. Deleting page 4
        // leaves 4, which equals the new count of 4, so it becomes 3.
        if (mnSelectIndex > nIndex) {
            mnSelectIndex = mnSelectIndex - 1;
        } else if (mnSelectIndex >= mnMaxPage) {
            mnSelectIndex = Math.max(0, mnMaxPage - 1);
        }
        postInvalidate();
    }

    /** The insets in pixels that the picture keeps clear of (tool bars). */
    public void setMargin(RectF rcMargin) {
        // The values are copied into mMargin, so later changes to rcMargin do not move the
        // picture.
        mMargin.set(rcMargin);
        invalidate();
    }

    /** Sets or, with a null bitmap, clears page nIndex. fSupported false draws a placeholder. */
    public void set_Image(int nIndex, Bitmap bmp, boolean fSupported) {
        synchronized (this) {
            if (bmp == null) {
                mImages.remove(nIndex);
            } else {
                mImages.put(nIndex, bmp);
            }
            // The flag is stored even when the bitmap is null, so clearing a page with false shows
            // the placeholder.
            mSupported.put(nIndex, fSupported);
        }
        postInvalidate();
    }

    public synchronized boolean is_setBitmap(int nIndex) {
        return mImages.get(nIndex) != null;
    }

    private synchronized Bitmap getImage(int nIndex) {
        Bitmap bmp = mImages.get(nIndex);
        // A recycled bitmap is treated as missing, so drawing never uses it.
        return (bmp != null && !bmp.isRecycled()) ? bmp : null;
    }

    private synchronized boolean isSupported(int nIndex) {
        Boolean f = mSupported.get(nIndex);
        return f == null || f;
    }

    /**
     * Both callers hold the lock. Removal goes through the iterator because removing through the
     * map while iterating would throw ConcurrentModificationException.
     */
    private void removeImagesOutside(int first, int last) {
        for (Iterator<Integer> it = mImages.keySet().iterator(); it.hasNext();) {
            int k = it.next();
            if (k < first || k > last) {
                it.remove();
            }
        }
    }

    // The selected page gets the full picture, when it changed or has none; its neighbours get
    // a thumbnail when they have none.
    private void requestPages(boolean fSelectChanged) {
        if (mListener == null) {
            return;
        }
        int nSelect = mnSelectIndex;
        int nMax = mnMaxPage;
        // When no selection is in range, including when there are zero pages, nothing is
        // requested.
        if (nSelect < 0 || nSelect >= nMax) {
            return;
        }
        // A page change requests the full picture again even when a thumbnail is cached; the
        // listener's answer replaces it.
        if (fSelectChanged || !is_setBitmap(nSelect)) {
            mListener.request(nSelect, IMAGE_TYPE_PICTURE);
        }
        // Stepping by 2 visits only nSelect - 1 and nSelect + 1.
        for (int n = nSelect - 1; n <= nSelect + 1; n += 2) {
            if (n >= 0 && n < nMax && !is_setBitmap(n)) {
                mListener.request(n, IMAGE_TYPE_THUMBNAIL);
            }
        }
    }

    private void changePage(int nIndex) {
        // Out-of-range targets stop paging at either end, and the current index does nothing.
        if (nIndex < 0 || nIndex >= mnMaxPage || nIndex == mnSelectIndex) {
            return;
        }
        mnSelectIndex = nIndex;
        synchronized (this) {
            // Bitmaps away from the new position are dropped from the cache, leaving only the new
            // page and its two neighbours.
            removeImagesOutside(nIndex - 1, nIndex + 1);
        }
        requestPages(true);
        if (mListener != null) {
            mListener.notify_SlideView();
        }
    }

    // the area the picture of the page at offset dx is fitted into, keeping its aspect
    private RectF getImageRect(Bitmap bmp, float dx) {
        float left = mMargin.left + dx;
        float top = mMargin.top;
        float aw = getWidth() - mMargin.left - mMargin.right;
        float ah = getHeight() - mMargin.top - mMargin.bottom;
        if (bmp == null || aw <= 0 || ah <= 0) {
            // Without a bitmap the whole area is returned, which centres the placeholder.
            return new RectF(left, top, left + Math.max(aw, 0), top + Math.max(ah, 0));
        }
        // Fitting inside means the smaller ratio wins. Example: area 1080 x 1600 and bitmap 4000 x
        // 3000 give scale 0.27, so the picture is drawn 1080 x 810 and centred 395 px down.
        float scale = Math.min(aw / bmp.getWidth(), ah / bmp.getHeight());
        float w = bmp.getWidth() * scale;
        float h = bmp.getHeight() * scale;
        left += (aw - w) / 2;
        top += (ah - h) / 2;
        return new RectF(left, top, left + w, top + h);
    }

    private PointF toImagePoint(MotionEvent e) {
        Bitmap bmp = getImage(mnSelectIndex);
        if (bmp == null) {
            return null;
        }
        RectF rc = getImageRect(bmp, 0);
        // This inverts the fit, so points in the margin or the letterbox give coordinates outside
        // the bitmap, even negative ones.
        return new PointF((e.getX() - rc.left) * bmp.getWidth() / rc.width(),
                (e.getY() - rc.top) * bmp.getHeight() / rc.height());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // Reset on each new gesture so that a fling in an earlier gesture does not block a
            // drag turn in this one.
            mfFlung = false;
        }
        // The detector sees the event first, so onFling can set mfFlung before the release is
        // judged below.
        mGestureDetector.onTouchEvent(event);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // a drag past a third of the width turns the page
            if (!mfFlung && action == MotionEvent.ACTION_UP) {
                // Example: width 1080 and a drag left of 400 px give -400 < -360, so the next page
                // is shown.
                if (mfScrollX < -getWidth() / 3f) {
                    changePage(mnSelectIndex + 1);
                } else if (mfScrollX > getWidth() / 3f) {
                    changePage(mnSelectIndex - 1);
                }
            }
            // After a turn the offset snaps to zero, so the new page appears centred at once,
            // without animation.
            mfScrollX = 0;
            invalidate();
        }
        return true;
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // distanceX is the previous position minus the new one, so subtracting it adds the
            // finger's motion.
            mfScrollX -= distanceX;
            // no dragging past the first or the last page
            if (mnSelectIndex <= 0 && mfScrollX > 0) {
                mfScrollX = 0;
            }
            if (mnSelectIndex >= mnMaxPage - 1 && mfScrollX < 0) {
                mfScrollX = 0;
            }
            invalidate();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Only mostly horizontal flings turn the page; a leftward, negative velocity goes to
            // the next page.
            if (Math.abs(velocityX) > Math.abs(velocityY)) {
                mfFlung = true;
                changePage(mnSelectIndex + (velocityX < 0 ? 1 : -1));
            }
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Confirmed taps wait for the double-tap timeout, so a double tap reports only 2, not
            // 1 and then 2.
            if (mListener != null) {
                mListener.notify_TouchEvent(1, toImagePoint(e));
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (mListener != null) {
                mListener.notify_TouchEvent(2, toImagePoint(e));
            }
            return true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.BLACK);
        int nSelect = mnSelectIndex;
        drawPage(canvas, nSelect, mfScrollX);
        // Only the neighbour on the side being revealed is drawn, one view width from the selected
        // page.
        if (mfScrollX < 0) {
            drawPage(canvas, nSelect + 1, mfScrollX + getWidth());
        } else if (mfScrollX > 0) {
            drawPage(canvas, nSelect - 1, mfScrollX - getWidth());
        }
    }

    private void drawPage(Canvas canvas, int nIndex, float dx) {
        if (nIndex < 0 || nIndex >= mnMaxPage) {
            return;
        }
        Bitmap bmp = getImage(nIndex);
        if (bmp != null) {
            canvas.drawBitmap(bmp, null, getImageRect(bmp, dx), mPaint);
        } else if (!isSupported(nIndex)) {
            // placeholder for a picture that cannot be shown: a crossed-out frame
            RectF area = getImageRect(null, dx);
            float size = Math.min(area.width(), area.height()) / 3;
            RectF rc = new RectF(area.centerX() - size / 2, area.centerY() - size / 2,
                    area.centerX() + size / 2, area.centerY() + size / 2);
            // A separate Paint keeps the stroke settings out of the shared bitmap paint.
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(MyUtilLib.scrDPI(2));
            paint.setColor(Color.GRAY);
            canvas.drawRect(rc, paint);
            canvas.drawLine(rc.left, rc.top, rc.right, rc.bottom, paint);
            canvas.drawLine(rc.left, rc.bottom, rc.right, rc.top, paint);
        }
    }
}
