package jp.co.fenrovex.ic.eos.eosremote;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrovex.eos.EOSCamera;
import com.fenrovex.eos.EOSCore;
import com.fenrovex.eos.EOSDispInfo;
import com.fenrovex.eos.EOSEventListener;
import com.fenrovex.eos.EOSProperty;
import java.util.List;

public class CaptureActivity extends Activity
        implements EOSEventListener, PictureViewSlideView.PictureViewSlideViewI,
        CaptureReleaseButton.CaptureReleaseButtonI {

    private Handler mHandler;

    int mnPropertySelectorPage;
    List<Integer> maPropertySelectorList;

    Integer mnDispLivePreview;
    int mLivePreviewAngle;

    class PropertyControl {
        Integer mnPropertyID;
        Integer mnPropertyType;
        Integer mnPropertyValue;
        Boolean mfSelectorDisplay;
        Boolean mfEnableCamera;
        EOSProperty mProperty;
        EOSDispInfo mDispInfo;

        Integer mnViewType;
        Boolean mfBlink;
        View mDispView;
        View mIconView;

        Integer mnSelectorPage;
        View mSelectorView;
        View mSelectorTextButtonView;
        View mSelectorImageButtonView;

        /**
         * Starts with no info or selector views. Selector page -1 and view IDs of 0 mean none
         * until addInfoView or addSelecter are called again.
         */
        PropertyControl(int inPropertyID, int inPropertyType)
        /*
         * <I>PropertyID
         * <I>property control type
         */
        {
            mnPropertyID = inPropertyID;
            mnPropertyType = inPropertyType;
            mfBlink = false;

            addInfoView(0, 0, 0);
            addSelecter(-1, 0, 0, 0);
        }

        void addInfoView(int inViewType, int inViewCtrl, int inViewIcon)
        /*
         * <I>display control type
         * <I>display text view ID
         * <I>display icon view ID
         *
         * <R>VOID
         */
        {
            mnViewType = inViewType;
            mDispView = null;
            // A view ID of 0 means no view. The asserts only run when assertions are enabled.
            if (inViewCtrl != 0) {
                mDispView = findViewById(inViewCtrl);
                assert (mDispView != null);
            }
            mIconView = null;
            if (inViewIcon != 0) {
                mIconView = findViewById(inViewIcon);;
                assert (mIconView != null);
            }
        }

        void addSelecter(int inSelectPage, int inSelectCtrl
                , int inSelectButtonText, int inSelectButtonImage)
        /*
         * <I>property selector page
         * <I>property selector view ID
         * <I>property selector text button view ID
         * <I>property selector image button view ID
         *
         * <R>VOID
         */
        {
            mfSelectorDisplay = false;
            mnSelectorPage = inSelectPage;
            mSelectorView = null;
            if (inSelectCtrl != 0) {
                mSelectorView = findViewById(inSelectCtrl);
                assert (mSelectorView != null);
            }
            mSelectorTextButtonView = null;
            if (inSelectButtonText != 0) {
                mSelectorTextButtonView = findViewById(inSelectButtonText);
                assert (mSelectorTextButtonView != null);
            }
            mSelectorImageButtonView = null;
            if (inSelectButtonImage != 0) {
                mSelectorImageButtonView = findViewById(inSelectButtonImage);
                assert (mSelectorImageButtonView != null);
            }
        }

        /**
         * Refreshes the cached values from the connected camera. With no camera, or a disconnected
         * one, the value becomes -1 and the property and display info become null. Cases that set
         * only one field leave the others as the last refresh left them.
         */
        void update()
        {
            EOSCamera camera = EOSCore.getInstance().getConnectedCamera();
            mfEnableCamera = (camera == null ? false : camera.isConnected());

            if (mfEnableCamera) {
                // カメラパラメータの取得
                // get camera parameter
                switch (mnPropertyID) {
                    case 1029:
                        mProperty = camera.getAv();
                        mDispInfo = camera.getAvDisp();
                        break;

                    case 1030:
                        mProperty = camera.getTv();
                        mDispInfo = camera.getTvDisp();
                        break;

                    case 1026:
                        mProperty = camera.getISO();
                        mDispInfo = camera.getISODisp();
                        break;

                    case 1024:
                        mProperty = camera.getAEMode();
                        break;

                    case 1028:
                        // during live view the live view AF mode is shown instead
                        mProperty = camera.getAFMode();

                        int afMode = (Integer) mProperty.getData();

                        if (camera.getLiveViewState().getIsLiveView()
                                && afMode != 3) {
                            mProperty = camera.getEvfAfMode();
                        } else
                            mProperty = camera.getAFMode();
                        break;

                    case 1025:
                        mProperty = camera.getDriveMode();
                        break;

                    case 1027:
                        mProperty = camera.getMeteringMode();
                        break;

                    case 1031:
                        mProperty = camera.getExpComp();
                        break;

                    case 256:
                        mProperty = camera.getImageQuality();
                        break;

                    case 262:
                        mProperty = camera.getWB();
                        break;

                    case 8:
                        mnPropertyValue = camera.getBatteryLevel();
                        break;

                    case 1034:
                        mnPropertyValue = camera.getAvailableShots();
                        break;

                    case 16778261:
                        mnPropertyValue = camera.getTempStatus();
                        break;

                    case 1294:
                        mProperty = camera.getEvfAfMode();
                        break;

                    default:
                        mnPropertyValue = -1;

                        mProperty = null;
                        mDispInfo = null;
                        break;
                }
            } else {
                mnPropertyValue = -1;

                mProperty = null;
                mDispInfo = null;
            }
        }

        /**
         * Shows or hides this control's views from the last update. Type 0 uses mnPropertyValue,
         * type 1 uses mProperty, and any other type is always hidden. The selector shows only when
         * the available list is non-empty and its page equals the current selector page. Each
         * shown selector's ID is appended to maPropertySelectorList.
         */
        void displayControl()
        {
            Boolean fExist = false;
            Boolean fExistList = false;

            if (mnPropertyType.intValue() == 0) {
                fExist = mfEnableCamera;
            } else if (mnPropertyType.intValue() == 1) {
                fExist = (mProperty == null ? false : mfEnableCamera);
                if (fExist == true) {
                    fExistList = (mProperty.getAvailList() == null ? false : mProperty.getAvailList().size() > 0);
                }

                // exposure compensation without selectable values is hidden
                if (mnPropertyID.intValue() == 1031
                        && fExistList != true) {
                    fExist = false;
                }
            }

            if (fExist == false) {
                if (mIconView != null) {
                    mIconView.setVisibility(View.INVISIBLE);
                }
                if (mDispView != null) {
                    mDispView.setVisibility(View.INVISIBLE);
                }

                mfSelectorDisplay = false;
                if (mSelectorView != null) {
                    mSelectorView.setVisibility(View.GONE);
                }
            } else {
                if (mIconView != null) {
                    mIconView.setVisibility(View.VISIBLE);
                }
                if (mDispView != null) {
                    mDispView.setVisibility(View.VISIBLE);
                }

                mfSelectorDisplay = fExistList;
                if (mSelectorView != null) {
                    int i = ((fExistList == true) && (mnSelectorPage
                            .intValue() == mnPropertySelectorPage) ? View.VISIBLE
                            : View.GONE);
                    mSelectorView.setVisibility(i);
                    if (i == View.VISIBLE) {
                        maPropertySelectorList.add(mnPropertyID);
                    }
                }

                int nSelectValue;
                if (mnPropertyType.intValue() == 0) {
                    nSelectValue = mnPropertyValue;
                } else {
                    nSelectValue = (Integer) mProperty.getData();
                }

                // 表示すべき値の取得
                // get show parameter
                int nDispValue;
                if (mDispInfo != null) {
                    nDispValue = mDispInfo.getValue();
                } else {
                    nDispValue = nSelectValue;
                }
                int nDispPropertyID;
                if (mProperty != null) {
                    nDispPropertyID = mProperty.getPropertyID();
                } else {
                    nDispPropertyID = mnPropertyID;
                }

                // View type 1 is a text view and type 2 is an image view. Kind 0 makes the text
                // transparent and empty, and kind 2 starts the blink.
                if (mnViewType.intValue() == 1) {
                    mfBlink = false;
                    if (mDispView != null) {
                        if (mDispInfo != null) {
                            if (mDispInfo.getKind() == 0) {
                                ((TextView) mDispView)
                                        .setTextColor(Color.argb(0, 0, 0, 0));
                            } else {
                                ((TextView) mDispView)
                                        .setTextColor(Color.rgb(255, 255, 255));
                            }

                            if (mDispInfo.getKind() == 2) {
                                mfBlink = true;
                            }
                        }
                        // Example: a value of 123 is shown as "[ 123 ]".
                        if (mnPropertyID.intValue() == 1034) {
                            String string = String.format("[ %d ]", nDispValue);
                            ((TextView) mDispView).setText(string);
                        } else {
                            String s;
                            if (mDispInfo != null
                                    && mDispInfo.getKind() == 0) {
                                // 表示種別がNullの場合、文字列は表示しない
                                // display kind Null: strings do not show
                                s = "";

                            } else {
                                // プロパティの値から文字列を取得
                                // get strings from property value
                                s = PropertyTable.getPropertyValueStringLong(nDispPropertyID,
                                        nDispValue);
                            }

                            // 通常プロパティの設定値
                            // normal property setup value
                            ((TextView) mDispView).setText(s);
                            if (mSelectorTextButtonView != null) {
                                String stringS = PropertyTable.getPropertyValueString(
                                        nDispPropertyID, nSelectValue);
                                ((Button) mSelectorTextButtonView).setText(stringS);
                            }
                        }

                        // 点滅処理の実行
                        // execute blink
                        updateBlinkStatus();
                    }

                } else if (mnViewType.intValue() == 2) {
                    if (mDispView != null) {
                        if (mnPropertyID.intValue() == 256) {
                            PropertyTable.assignImageQualityBitmap(mDispView, nDispValue);
                        } else {
                            int resID = PropertyTable.getPropertyValueImage(nDispPropertyID,
                                    nDispValue);
                            ((ImageView) mDispView).setImageResource(resID);
                        }
                    }

                    if (mSelectorImageButtonView != null) {
                        int resID = PropertyTable.getPropertyValueButtonImage(nDispPropertyID,
                                nSelectValue);
                        ((ImageButton) mSelectorImageButtonView).setImageResource(resID);
                    }

                }
            }
        }

        /**
         * Blink timer. While mfBlink is set it reschedules itself every 31 ms. The view is hidden
         * in even 250 ms slots, for example 1000 ms / 250 = 4 hides and 1250 / 250 = 5 shows. Once
         * mfBlink is cleared the next call makes the view visible and stops posting.
         */
        void updateBlinkStatus()
        {
            // 点滅すべきタイミングかを決定
            // check blink condition
            int i = View.VISIBLE;
            if (mDispView != null) {
                if (mfBlink == false) {
                    // 点滅すべきでない => 明示的に可視状態にする(不正な状態であれば)
                    // blink invalid => change visibility status(invalid status)
                    if (((TextView) mDispView).getVisibility() == View.INVISIBLE) {
                        ((TextView) mDispView).setVisibility(View.VISIBLE);
                    }
                } else {
                    // 点滅すべき
                    // blink valid
                    if ((System.currentTimeMillis() / 250L % 2L) == 0L) {
                        i = View.INVISIBLE;
                    }
                    // A GONE view is left alone, so blinking never brings back a view that was
                    // removed from the layout. The visibility is written only when it changes.
                    if ((((TextView) mDispView).getVisibility() != View.GONE)
                            && (((TextView) mDispView).getVisibility() != i)) {
                        ((TextView) mDispView).setVisibility(i);
                    }
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateBlinkStatus();
                        }
                    }
                    , 31L);
                }
            }
        }
    }

    // ----------------------------------------------Live preview
    class LivePreviewSurface extends SurfaceView implements
               SurfaceHolder.Callback, Runnable {
        /**
         * Read again inside the runnables posted below, when they run.
         */
        private volatile int mnMotionEventCount;

        private class EventRrcord {
            float x;
            float y;
            long time;

            private EventRrcord(float ix, float iy, long iTime) {
                set(ix, iy, iTime);
            }

            public void set(float ix, float iy, long iTime) {
                this.x = ix;
                this.y = iy;
                this.time = iTime;
            }

            float getX() {
                return this.x;
            }

            float getY() {
                return this.y;
            }

            long getEventTime() {
                return this.time;
            }

            /**
             * Distance is checked per axis, which makes a square rather than a circle. Values
             * equal to the limits still count as near.
             */
            boolean isNear(EventRrcord src, float dist, long near_time) {
                if (Math.abs(src.getX() - this.getX()) > dist) {
                    return false;
                }
                if (Math.abs(src.getY() - this.getY()) > dist) {
                    return false;
                }
                if (Math.abs(src.getEventTime() - this.getEventTime()) > near_time) {
                    return false;
                }
                return true;
            }
        }

        private EventRrcord[] aEventRrcord;

        Bitmap mBitmap = null;
        RectF mrcDrawImage = new RectF();
        MyMathVector baseVector;

        PictureViewSlideView.PictureViewSlideViewI mListener = null;

        private float mDrawAngleAdd = 0.0F;

        int mnMode;
        int first;
        int second;
        float startX;
        float startY;
        long startTime;
        float speedX;
        float speedY;

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    checkClickEvent(event);
                    this.mnMode = 1;
                    this.startX = event.getX();
                    this.startY = event.getY();
                    this.startTime = event.getEventTime();
                    this.speedX = 0.0F;
                    this.speedY = 0.0F;
                    mDrawAngleAdd = 0.0F;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    checkClickEvent(event);
                    this.mnMode = 0;

                    // Pointer up: if the lifted pointer was the tracked first one, the second
                    // takes over. The new start point is read from the other of indices 0 and 1,
                    // which assumes exactly two pointers.
                    if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP) {
                        int nIndex;
                        nIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                        if (nIndex == this.first) {
                            this.first = this.second;
                            this.second = -1;
                        }
                        this.startX = event.getX(nIndex == 1 ? 0 : 1);
                        this.startY = event.getY(nIndex == 1 ? 0 : 1);
                    }

                    // a two-finger rotation snaps the preview by 90 degrees
                    if ((mnDispLivePreview == 1)
                        && (mBitmap != null)) {
                        mLivePreviewAngle += (mDrawAngleAdd < -3 ? -90
                                          : (mDrawAngleAdd > 3 ? 90 : 0));
                        mLivePreviewAngle = (mLivePreviewAngle + 360) % 360;
                    }

                    mDrawAngleAdd = 0.0F;
                    updateLivePreview();
                    break;
                case MotionEvent.ACTION_MOVE:
                    float dx;
                    float dy;

                    checkClickEvent(event);
                    if (this.mnMode == 1) {
                        dx = event.getX() - this.startX;
                        dy = event.getY() - this.startY;
                        long nTime = event.getEventTime();
                        // Float division: events with equal timestamps give infinity or NaN here
                        // instead of throwing.
                        this.speedX = (dx / (nTime - this.startTime));
                        this.speedY = (dy / (nTime - this.startTime));
                        this.startTime = nTime;
                        this.startX = event.getX();
                        this.startY = event.getY();
                    } else if (this.mnMode == 2) {
                        MyMathVector nowVector = new MyMathVector(this.startX, this.startY,
                                                    event.getX(this.second), event.getY(this.second));
                        this.mDrawAngleAdd = nowVector.getAngle(this.baseVector);
                        updateLivePreview();
                    }
                    break;
                // Two-finger mode: the base vector runs from the last single-finger point to the
                // new pointer. Move events measure the angle against it.
                case MotionEvent.ACTION_POINTER_DOWN:
                    checkClickEvent(event);
                    this.mnMode = 2;
                    this.second = ((event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT);
                    this.baseVector.set(this.startX, this.startY,
                             event.getX(this.second), event.getY(this.second));
            }

            return true;
        }

        int mnZoom;
        Rect mrcZoomRect;
        RectF mrcCoordinate;
        int mnZoomDrag;
        float mdZoomDragX;
        float mdZoomDragY;

        /**
         * Tap and drag state machine, run on every touch before onTouchEvent updates mnMode, so it
         * sees the mode of the previous event. mnMotionEventCount is 0 when idle, 1 after a first
         * down, 2 after a short tap, 3 on a double tap and 6 at the end of a zoom drag. Nothing
         * happens while live preview is off or no bitmap has been drawn.
         */
        void checkClickEvent(MotionEvent event) {
            if ((mnDispLivePreview != 0)
                &&(this.mBitmap != null)) {
                float eventtime_shorttap = 300.0F;
                float dpi_shorttap = MyUtilLib.scrDPI(8);

                PointF eventPoint = eventToImagePoint(event);
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    if (mnMotionEventCount == 0) {
                         aEventRrcord[0] = new EventRrcord(event.getX(), event.getY(),
                                             event.getEventTime());
                         mnMotionEventCount = 1;
                    } else if (mnMotionEventCount == 2) {
                         aEventRrcord[2] = new EventRrcord(event.getX(), event.getY(),
                                             event.getEventTime());
                         if (aEventRrcord[2].isNear(aEventRrcord[1],
                                     MyUtilLib.scrDPI(36),
                                     (long)eventtime_shorttap)) {
                            mnMotionEventCount = 3;
                         } else {
                             mnMotionEventCount = 0;
                         }
                    } else {
                        mnMotionEventCount = 0;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // mnZoom == 1 is treated as the unzoomed state: no drag is tracked, and a tap
                    // needs a first down before its up.
                    if (mnZoom == 1) {
                        if (mnMotionEventCount == 1) {
                            aEventRrcord[1] = new EventRrcord(event.getX(), event.getY(),
                                            event.getEventTime());
                            if (aEventRrcord[1].isNear(aEventRrcord[0],
                                    dpi_shorttap, (long)eventtime_shorttap)) {
                                mnMotionEventCount = 2;
                            } else {
                                mnMotionEventCount = 0;
                            }
                        }
                    } else {
                        aEventRrcord[1] = new EventRrcord(event.getX(), event.getY(),
                                        event.getEventTime());
                        if (aEventRrcord[1].isNear(aEventRrcord[0],
                                dpi_shorttap, (long)eventtime_shorttap)) {
                            mnMotionEventCount = 2;
                        } else {
                            // Not a tap. If a drag was locked to an axis after the first down, the
                            // drag is turned into a new zoom position.
                            if ((mnZoomDrag != 0)
                                &&(mnMotionEventCount == 1)) {
                                eventPoint.set(0.0F, 0.0F);
                                mnMotionEventCount = 0;

                                if ((mrcZoomRect != null)
                                    && (mrcCoordinate != null)) {
                                    float mdZoomDragCalcX = 0.0F;
                                    float mdZoomDragCalcY = 0.0F;

                                    // drag distance in the orientation of the camera image
                                    switch (mLivePreviewAngle) {
                                    case 0:
                                        mdZoomDragCalcX = mdZoomDragX;
                                        mdZoomDragCalcY = mdZoomDragY;
                                        break;
                                    case 90:
                                        mdZoomDragCalcX = mdZoomDragY;
                                        mdZoomDragCalcY = -mdZoomDragX;
                                        break;
                                    case 180:
                                        mdZoomDragCalcX = -mdZoomDragX;
                                        mdZoomDragCalcY = -mdZoomDragY;
                                        break;
                                    case 270:
                                        mdZoomDragCalcX = -mdZoomDragY;
                                        mdZoomDragCalcY = mdZoomDragX;
                                        break;
                                    default:
                                        mdZoomDragCalcX = 0.0F;
                                        mdZoomDragCalcY = 0.0F;
                                        break;
                                    }
                                    // The zoom rectangle is doubled when mnZoom is 10. For 90 and
                                    // 270 degrees width and height swap, and zoomDragScreen keeps
                                    // the unswapped width for that swap.
                                    float zoomDragScreen = mrcZoomRect.width();
                                    float sx = mrcZoomRect.width();
                                    float sy = mrcZoomRect.height();
                                    if (mnZoom == 10) {
                                        zoomDragScreen = mrcZoomRect.width()*2;
                                        sx = mrcZoomRect.width()*2;
                                        sy = mrcZoomRect.height()*2;
                                    }
                                    if ((mLivePreviewAngle == 90)
                                         || (mLivePreviewAngle == 270)) {
                                        sx = sy;
                                        sy = zoomDragScreen;
                                    }
                                    // Screen pixels are scaled to image units by the zoom rect
                                    // size over the drawn image size. Example: a 100 px drag with
                                    // a 200-wide zoom rect drawn 800 wide moves 100 * 200 / 800 =
                                    // 25 units.
                                    float mdImageDrag = mdZoomDragCalcX
                                                   * sx
                                                   / mrcDrawImage.width();
                                    float mdImageDragY = mdZoomDragCalcY
                                                   * sy
                                                   / mrcDrawImage.height();

                                    // new zoom position, kept inside the image
                                    mdImageDrag = mrcZoomRect.left
                                                   - mdImageDrag;
                                    mdImageDragY = mrcZoomRect.top
                                                   - mdImageDragY;
                                    mdImageDrag = Math.max(0.0F,
                                                  Math.min(mrcCoordinate.width()-1, mdImageDrag));
                                    mdImageDragY = Math.max(0.0F,
                                                  Math.min(mrcCoordinate.height()-1, mdImageDragY));
                                    eventPoint.set(mdImageDrag, mdImageDragY);
                                    mnMotionEventCount = 6;
                                }
                            } else {
                                 mnMotionEventCount = 0;
                            }
                        }
                    }
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    mnMotionEventCount = 0;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mnZoom != 1) {
                        if ((mnMode == 1)
                            && (mrcZoomRect != null)
                            && (mrcCoordinate != null)) {
                            aEventRrcord[1] = new EventRrcord(event.getX(), event.getY(),
                                            event.getEventTime());

                            float dx = aEventRrcord[1].getX() - aEventRrcord[0].getX();
                            float dy = aEventRrcord[1].getY() - aEventRrcord[0].getY();
                            float dxy = MyUtilLib.scrDPI(4);

                            // the drag is locked to the dominant axis: 2 = horizontal, 3 = vertical
                            if ((mnZoomDrag == 0)
                                && ((Math.abs(dx) > dxy)
                                    || (Math.abs(dy) > dxy))) {
                                mnZoomDrag = ((Math.abs(dx)
                                           > Math.abs(dy))
                                           ? 2 : 3);
                            }

                            if (mnZoomDrag != 0) {
                                mdZoomDragX = ((mnZoomDrag == 1)
                                                || (mnZoomDrag == 2)
                                                ? dx : 0.0F);
                                mdZoomDragY = ((mnZoomDrag == 1)
                                                || (mnZoomDrag == 3)
                                                ? dy : 0.0F);
                                updateLivePreview();
                            }
                        }
                    }
                    break;
                }

                // Every event except a move ends the axis lock. The up handler above runs first,
                // so it still sees the lock of the drag it ends.
                if ((event.getAction() & MotionEvent.ACTION_MASK)
                        != MotionEvent.ACTION_MOVE) {
                    mnZoomDrag = 0;
                }

                // A single tap is reported with code 1 only after the 300 ms tap window passes. It
                // is reported only if the count is still 2 then; a second down in the meantime
                // moves it to 3 or 0 and cancels it.
                if (mnMotionEventCount == 2) {
                    // single tap: notified only if no second tap follows in time
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mnMotionEventCount == 2) {
                                // A coordinate of -1 in the image point suppresses the
                                // notification.
                                if ((eventPoint.x != -1)
                                    && (eventPoint.y != -1)) {
                                    mListener.notify_TouchEvent(1, eventPoint);
                                }
                                mnMotionEventCount = 0;
                            } else {
                                mnMotionEventCount = 0;
                            }
                        }
                    }
                    , (long)eventtime_shorttap);
                } else if (mnMotionEventCount == 3) {
                    // double tap
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if ((eventPoint.x != -1)
                                && (eventPoint.y != -1)) {
                                mListener.notify_TouchEvent(2, eventPoint);
                            }
                        }
                    }
                        , 10);
                    mnMotionEventCount = 0;
                } else if (mnMotionEventCount == 4) {
                    mnMotionEventCount = 0;
                } else if (mnMotionEventCount == 5) {
                    mnMotionEventCount = 0;
                } else if (mnMotionEventCount == 6) {
                    // end of a drag in zoom view
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if ((eventPoint.x != -1)
                                    && (eventPoint.y != -1)) {
                                mListener.notify_TouchEvent(3, eventPoint);
                            }
                        }
                    }
                    , 10);
                    mnMotionEventCount = 0;
                    mnMotionEventCount = 0;
                }
            }

        }

        int getZoom() {
            return mnZoom;
        }

        class Framerate
        {
            public float getFrameRate() {
                return _framerate;
            }

            /**
             * Frame rate over windows of at least one second. Example: 45 frames counted over 1500
             * ms gives 45 * 1000 / 1500 = 30.0. The count restarts at each window.
             */
            public void count() {
                _count += 1;
                long ctime = System.currentTimeMillis();
                if (ctime - _basetime >= 1000) {
                    _framerate = (float)(_count * 1000) / (float)(ctime - _basetime);

                    _basetime = ctime;
                    _count = 0;
                }
            }

            /**
             * Spinner glyph picked from the frame count modulo 8, so it advances once per counted
             * frame.
             */
            public String bar() {
                String s = "";
                switch (_count % 8) {
                case 0:
                    s = "-";
                    break;
                case 1:
                    s = "\\";
                    break;
                case 2:
                    s = "|";
                    break;
                case 3:
                    s = "/";
                    break;
                case 4:
                    s = "-";
                    break;
                case 5:
                    s = "\\";
                    break;
                case 6:
                    s = "-";
                    break;
                case 7:
                    s = "/";
                    break;
                }
                return s;
            }

            int    _count = 0;
            float _framerate = 0.0F;
            long  _basetime = System.currentTimeMillis();
        }
    }

    class MyEvent
    {
        Object mLock;

        MyEvent()
        {
            this.mLock = new Object();
        }

        /**
         * Waits with no condition flag, so a SetEvent made while nobody waits is not remembered.
         * An interrupt prints the stack trace and returns as if signalled.
         */
        void WaitEvent()
        {
            synchronized (this.mLock)
            {
                try {
                    this.mLock. wait ();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Wakes at most one waiting thread.
         */
        void SetEvent()
        {
            synchronized (this.mLock)
            {
                this. mLock. notify ();
            }
        }
    }
}
