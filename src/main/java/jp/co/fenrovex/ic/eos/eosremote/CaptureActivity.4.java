package jp.co.fenrovex.ic.eos.eosremote;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

import com.fenrovex.eos.EOSCamera;
import com.fenrovex.eos.EOSCore;
import com.fenrovex.eos.EOSEventListener;
import com.fenrovex.eos.EOSItem;
import java.util.List;
import java.util.Map;

/**
 * This is the remote capture screen. It receives camera events, slide view callbacks and release
 * button callbacks.
 */
public class CaptureActivity extends Activity implements EOSEventListener, PictureViewSlideView.PictureViewSlideViewI, CaptureReleaseButton.CaptureReleaseButtonI {

    /**
     * This is true only between onResume and onPause.
     */
    static boolean mIsForeground = false;
    int mPreDistStatus;
    PictureViewSlideView mSlideView;
    Bitmap mThumbButtonBitmapNormal;
    Bitmap mThumbButtonBitmapNormalOn;
    Bitmap mThumbButtonBitmapPush;
    Bitmap mThumbButtonBitmapPushOn;
    float mdDisplayInch;
    boolean mfReleaseButtonPushed;
    Integer mnDispInformation;
    Integer mnDispLivePreview;
    Integer mnDispProperty;
    Integer mnDispPropertyType;
    Integer mnDispThumbnaile;
    Integer mnMovieMode;
    Integer mnPreviewAreaSize;
    Integer mnPreviewRotateAngle;
    Integer mnReleaseMode;
    Integer mnRoateLock;
    AsyncReleaseTask mAsyncReleaseTask;
    AsyncDownloadRequestTask mAsyncDownloadRequestTask;
    List<EOSItem> mEOSItemList;
    boolean mCanUserSwitchLVOnOff;
    /**
     * This is volatile because onResume writes it on the UI thread and the wait thread reads it.
     */
    private volatile long mWaitLvOffStartTime;
    private Thread mWaitLvOffThread;

    // activity life cycle

    @Override
    protected void onResume() {
        super.onResume();
        mIsForeground = true;
        ((TheApp)getApplication()).notifyActivityResumed();
        ((TheApp)getApplication()).InitEDSDK(this);
        mdDisplayInch = GetDisplayInch();
        mnPreviewAreaSize = 0;
        mnPreviewRotateAngle = 0;
        mnRoateLock = 0;
        mnDispLivePreview = 0;
        mnDispInformation = 1;
        mnDispThumbnaile = 0;
        mnDispProperty = 0;
        mnDispPropertyType = 0;
        mnReleaseMode = 1;
        mnMovieMode = 0;
        boolean isLiveViewOn = false;
        if(((TheApp)getApplication()).isCameraConnected()){
            // Any nonzero remote state counts as live view on.
            mnDispLivePreview = (EOSCore.getInstance().getConnectedCamera().getLiveViewState().getRemoteState() == 0) ? 0 : 1;
            if (mnDispLivePreview == 1) {
                isLiveViewOn = true;
            } else {
                isLiveViewOn = false;
            }
        }
        if(((TheApp)getApplication()).isCameraConnected()){
            // Users may switch live view on and off only when this type is 1. Otherwise the
            // auto-start preference is ignored and live preview is forced on.
            mCanUserSwitchLVOnOff = (EOSCore.getInstance().getConnectedCamera().getTypeOfUserHadlingLvOnOff() == 1);
        }
        mEOSItemList.clear();
        createDownloadThumbnailThread();
        // With no thumbnail, the buttons show only their frame images.
        createThumbButtonImage(null);

        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Boolean fPrefHalfRelease = sPref.getBoolean("keyRemoteHalfRelease", false);
        // When the half-release preference is on, mode is 1; otherwise it is 0.
        mnReleaseMode = (fPrefHalfRelease) ? 1 : 0;
        mnPreviewAreaSize = sPref.getInt("keyRemotePreviewAreaSize", 0);
        mnDispInformation = sPref.getInt("keyRemoteDispInformation", 1);
        mnRoateLock = sPref.getInt("keyRemoteRoateLock", 0);

        // for tablet
        if (mdDisplayInch >= 6.7F) {
            mnPreviewAreaSize = 1;
        }
        final Boolean fPreffLivePreview;
        if (mCanUserSwitchLVOnOff) {
            fPreffLivePreview = sPref.getBoolean("keyRemoteLivePreviewAutoStart", true);
        } else {
            fPreffLivePreview = true;
        }

        boolean doRetry = false;
        // Retries on the live preview switch are requested only when the camera reports exclusive
        // app-sync use.
        if (EOSCore.getInstance().getConnectedCamera().getTypeOfCameraAppSyncUse() == EOSCamera.EOSCameraAppSyncUseType.EOS_CAMERA_APP_EXCLUSIVE_USE) {
            doRetry = true;
        }

        if (isLiveViewOn) {
            // wait (up to 30 seconds) for the camera's live view to go off before switching it again
            mWaitLvOffStartTime = System.currentTimeMillis();
            // The anonymous Runnable can only capture a final local, so doRetry is copied here.
            final boolean retry = doRetry;
            // Live view is still on, so this thread polls every 100 ms for up to 30 seconds until
            // it reads off, the camera disconnects or the thread is interrupted. Live preview is
            // switched from this worker thread, and only if the final read shows the state as 0.
            // After a timeout with live view still on, nothing is switched.
            mWaitLvOffThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (((TheApp) getApplication()).isCameraConnected() && (EOSCore.getInstance().getConnectedCamera().getLiveViewState().getRemoteState() != 0)) {
                        if (System.currentTimeMillis() >= mWaitLvOffStartTime + 30 * 1000) {
                            break;
                        }
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
// interrupt thread
                            break;
                        }
                    }
                    if (EOSCore.getInstance().getConnectedCamera().getLiveViewState().getRemoteState() == 0) {
                        // The preview is marked off first so the switch starts from the state the
                        // camera actually reports.
                        mnDispLivePreview = 0;
                        switchLivePreview((fPreffLivePreview) ? 1 : 0, retry);
                    }
                }
            });
            mWaitLvOffThread.start();
        } else {
            switchLivePreview((fPreffLivePreview) ? 1 : 0, doRetry);
        }

        // UI
        loadLayout();

        // When finishing early, mPreDistStatus keeps its previous value for the switch below.
        if( !((TheApp)getApplication()).isCameraConnected() || ((TheApp)getApplication()).isCameraInManualCleaning()) {
            requestFinish();
        } else {
            mPreDistStatus = EOSCore.getInstance().getConnectedCamera().getDispInfoState();
        }
        // Display-info states 4, 5 and 6 start the activity with the release button treated as
        // pushed.
        switch (mPreDistStatus) {
            case 4:
            case 5:
            case 6:
                mfReleaseButtonPushed = true;
                break;
            default:
                mfReleaseButtonPushed = false;
        }
    }

    @Override
    protected void onPause() {
        mIsForeground = false;
        // Interrupting ends the wait thread's 100 ms polling early.
        if (mWaitLvOffThread != null) {
            mWaitLvOffThread.interrupt();
        }
        // A held release button is let go so a capture does not stay pressed while paused.
        if (mAsyncReleaseTask != null) {
            mAsyncReleaseTask.buttonUp();
        }
        if (mAsyncDownloadRequestTask != null) {
            mAsyncDownloadRequestTask.mfLoop = false;
        }

        // Waits for the thumbnail download thread after its loop flag is cleared, so the item list
        // and slide view are cleared only afterwards.
        joinDownloadThumbnailThread();

        // Cameras of type NEW_LEO only suspend live view mode on pause and switch it off in
        // onDestroy. Other connected cameras switch live view off and finish it here.
        if (((TheApp) getApplication()).isCameraConnected() && (EOSCore.getInstance().getConnectedCamera().getTypeOfCamera() == EOSCamera.EOSCameraType.EOS_CAMERA_NEW_LEO)) {
            setLiveViewModeSuspend();
        } else if (EOSCore.getInstance().getConnectedCamera() != null) {
            switchLivePreview(0, false);
            requestLvFinish(true);
        }

        //UI setting
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sPref.edit();
        editor.putInt("keyRemotePreviewAreaSize", mnPreviewAreaSize);
        editor.putInt("keyRemoteDispInformation", mnDispInformation);
        editor.putInt("keyRemoteRoateLock", mnRoateLock);
        // commit writes synchronously, so the next onResume reads these three values back.
        editor.commit();

        mEOSItemList.clear();
        mSlideView.clear();

        ((TheApp)getApplication()).ExitEDSDK(this);
        ((TheApp)getApplication()).notifyActivityPaused();

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (((TheApp) getApplication()).isCameraConnected() && (EOSCore.getInstance().getConnectedCamera().getTypeOfCamera() == EOSCamera.EOSCameraType.EOS_CAMERA_NEW_LEO)) {
            switchLivePreview(0, false);
            requestLvFinish(true);
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        // Only portrait or landscape changes rebuild the layout. Any open property selector is
        // closed first because its views are replaced.
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (mnDispProperty != 0) {
                mnDispProperty = 0;
                mnDispPropertyType = 0;
            }
            loadLayout();
        }
    }

    // screen rotatelock

    void lockScreenRotation(){
        // 0 means auto, 1 locks portrait and 2 locks landscape. Any other value keeps the current
        // requested orientation but shows the lock icon.
        if(mnRoateLock == 0) { // auto
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            ((ImageButton) findViewById(R.id.capture_rotatelock_button)).setImageResource(R.drawable.layout_auto);
        } else{ // lock
            if(mnRoateLock == 1){
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else if(mnRoateLock == 2){
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            ((ImageButton) findViewById(R.id.capture_rotatelock_button)).setImageResource(R.drawable.layout_lock);
        }
    }

    // Callback

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch(event.getKeyCode()) {
                // Back is handled on key down and consumed, so the key-up event still reaches
                // super.
                case KeyEvent.KEYCODE_BACK:
                    requestFinish();
                    return true;
            }
        }
        return super.dispatchKeyEvent( event );
    }

    // UI & Property control

    Bitmap createFitBitmap(Bitmap ibmpSrc, int inDestWidth, int inDestHeight) {
        int wi;
        int hi;
        // One side takes the destination size and the other is derived with integer division. For
        // example, a 300x400 source with a 200x100 destination gives 60000 < 40000 as false, so hi
        // = 100 and wi = 300*100/400 = 75. A source side of 0 divides by zero.
        if (ibmpSrc.getWidth() * inDestWidth < ibmpSrc.getHeight() * inDestHeight) {
            wi = inDestWidth;
            hi = (ibmpSrc.getHeight() * inDestWidth) / ibmpSrc.getWidth();
        } else {
            hi = inDestHeight;
            wi = (ibmpSrc.getWidth() * inDestHeight) / ibmpSrc.getHeight();
        }
        Bitmap bmpDest = Bitmap.createScaledBitmap(ibmpSrc, wi, hi, false);
        return bmpDest;
    }

    /**
     * Builds four button images. Normal and NormalOn use the btn_preview frame; Push and PushOn
     * use btn_preview_on. The On variants darken the thumbnail area, and without a thumbnail they
     * are the same bitmap as their plain variant.
     */
    void createThumbButtonImage(Bitmap ibmpThumb) {
        int view_wi;
        int view_hi;
        Bitmap frameBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.btn_preview);
        if(findViewById(R.id.capture_thumbnail_button) != null) {
            view_wi = ((ImageButton)findViewById(R.id.capture_thumbnail_button)).getWidth();
            view_hi = ((ImageButton)findViewById(R.id.capture_thumbnail_button)).getHeight();
        } else {
            view_wi = frameBitmap.getWidth();
            view_hi = frameBitmap.getHeight();
        }
        // A button that exists but is not laid out yet has size 0, so all four images become null.
        if( view_wi > 0 && view_hi > 0 ) {
            // normal
            Bitmap viewBitmap = Bitmap.createBitmap(view_wi, view_hi, Bitmap.Config.ARGB_8888);
            Bitmap viewPush = null;
            if( viewBitmap != null ) {
                Canvas canvas = new Canvas(viewBitmap);
                if( frameBitmap != null ) {
                    // The frame is stretched over the whole button. If the resource fails to
                    // decode, a dark fill is used instead.
                    canvas.drawBitmap(frameBitmap, new Rect(0, 0, frameBitmap.getWidth(), frameBitmap.getHeight()), new RectF(0, 0, viewBitmap.getWidth(), viewBitmap.getHeight()), null);
                } else {
                    canvas.drawColor(Color.rgb(0x10, 0x10, 0x10));
                }
                if( ibmpThumb != null ) {
                    RectF rectFrame = new RectF(0, 0, view_wi, view_hi);
                    // The thumbnail sits 5 scaled pixels inside each edge and is centred with its
                    // aspect ratio kept.
                    rectFrame.inset(MyUtilLib.scrDPI(5), MyUtilLib.scrDPI(5));
                    Matrix matrix = new Matrix();
                    matrix.setRectToRect(new RectF(0, 0, ibmpThumb.getWidth(), ibmpThumb.getHeight()), rectFrame, Matrix.ScaleToFit.CENTER);
                    canvas.drawBitmap(ibmpThumb, matrix, null);

                    // push
                    viewPush = Bitmap.createBitmap(viewBitmap);
                    Canvas canvasPush = new Canvas(viewPush);
                    RectF rectBitmap = new RectF(0, 0, ibmpThumb.getWidth(), ibmpThumb.getHeight());
                    // The overlay is mapped to where the thumbnail was drawn, so only the picture
                    // is darkened, not the frame.
                    matrix.mapRect(rectBitmap);
                    Paint paint = new Paint();
                    // An alpha of 128 is roughly 50 percent black.
                    paint.setARGB(128, 0, 0, 0);
                    canvasPush.drawRect(rectBitmap, paint);
                }
            }
            if (viewPush == null) {
                viewPush = viewBitmap;
            }
            mThumbButtonBitmapNormal = viewBitmap;
            mThumbButtonBitmapNormalOn = viewPush;

            // on
            frameBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.btn_preview_on);
            viewBitmap = Bitmap.createBitmap(view_wi, view_hi, Bitmap.Config.ARGB_8888);
            viewPush = null;
            if( viewBitmap != null ) {
                Canvas canvas = new Canvas(viewBitmap);
                if( frameBitmap != null ) {
                    canvas.drawBitmap(frameBitmap, new Rect(0, 0, frameBitmap.getWidth(), frameBitmap.getHeight()), new RectF(0, 0, viewBitmap.getWidth(), viewBitmap.getHeight()), null);
                } else {
                    canvas.drawColor(Color.rgb(0x10, 0x10, 0x10));
                }
                if( ibmpThumb != null ) {
                    RectF rectFrame = new RectF(0, 0, view_wi, view_hi);
                    rectFrame.inset(MyUtilLib.scrDPI(5), MyUtilLib.scrDPI(5));
                    Matrix matrix = new Matrix();
                    matrix.setRectToRect(new RectF(0, 0, ibmpThumb.getWidth(), ibmpThumb.getHeight()), rectFrame, Matrix.ScaleToFit.CENTER);
                    canvas.drawBitmap(ibmpThumb, matrix, null);

                    // push
                    viewPush = Bitmap.createBitmap(viewBitmap);
                    Canvas canvasPush = new Canvas(viewPush);
                    RectF rectBitmap = new RectF(0, 0, ibmpThumb.getWidth(), ibmpThumb.getHeight());
                    matrix.mapRect(rectBitmap);
                    Paint paint = new Paint();
                    paint.setARGB(128, 0, 0, 0);
                    canvasPush.drawRect(rectBitmap, paint);
                }
            }
            if (viewPush == null) {
                viewPush = viewBitmap;
            }
            mThumbButtonBitmapPush = viewBitmap;
            mThumbButtonBitmapPushOn = viewPush;
        } else {
            mThumbButtonBitmapNormal = null;
            mThumbButtonBitmapNormalOn = null;
            mThumbButtonBitmapPush = null;
            mThumbButtonBitmapPushOn = null;
        }
    }

    // --- property control

    List<Integer> maPropertySelectorList;
    /**
     * This map is keyed by property id, so registering the same id again replaces the earlier
     * control.
     */
    Map<Integer, PropertyControl> mPropCtrlMap;        // Map of PropertyControl

    // registers the property controls: (property id, control type), info views and selectors
    void initPropertyControlInfo() {
        PropertyControl propCtrl;
        propCtrl = new PropertyControl(1034, 0);
        propCtrl.addInfoView(1, R.id.capture_property_available_shots_text, 0);
        mPropCtrlMap.put(propCtrl.mnPropertyID, propCtrl);

        propCtrl = new PropertyControl(8, 0);
        propCtrl.addInfoView(2, R.id.capture_property_battery_level_image, 0);
        mPropCtrlMap.put(propCtrl.mnPropertyID, propCtrl);
        propCtrl = new PropertyControl(1024, 1);
        propCtrl.addInfoView(2, R.id.capture_property_ae_mode_image, 0);
        mPropCtrlMap.put(propCtrl.mnPropertyID, propCtrl);
        propCtrl = new PropertyControl(1025, 1);
        propCtrl.addInfoView(2, R.id.capture_property_drive_mode_image, 0);
        propCtrl.addSelecter(1, R.id.capture_property_drivemode_button, 0, R.id.capture_property_drivemode_button);
        mPropCtrlMap.put(propCtrl.mnPropertyID, propCtrl);
        propCtrl = new PropertyControl(1028, 1);
        propCtrl.addInfoView(2, R.id.capture_property_af_mode_image, 0);
        mPropCtrlMap.put(propCtrl.mnPropertyID, propCtrl);
        propCtrl = new PropertyControl(1294, 1);
        propCtrl.addInfoView(2, 0, 0);
        propCtrl.addSelecter(1, R.id.capture_property_evfafmode_button, 0, R.id.capture_property_evfafmode_button);
        mPropCtrlMap.put(propCtrl.mnPropertyID, propCtrl);
        propCtrl = new PropertyControl(256, 1);
        propCtrl.addInfoView(2, R.id.capture_property_imageq_quality_layout, 0);
        mPropCtrlMap.put(propCtrl.mnPropertyID, propCtrl);
        propCtrl = new PropertyControl(262, 1);
        propCtrl.addInfoView(2, R.id.capture_property_wb_image, 0);
        mPropCtrlMap.put(propCtrl.mnPropertyID, propCtrl);
        propCtrl = new PropertyControl(1027, 1);
        propCtrl.addInfoView(2, R.id.capture_property_metering_mode_image, 0);
        mPropCtrlMap.put(propCtrl.mnPropertyID, propCtrl);
        propCtrl = new PropertyControl(1030, 1);
        propCtrl.addInfoView(1, R.id.capture_property_tv_text, 0);
        propCtrl.addSelecter(0, R.id.capture_property_tv_button_framelayout, R.id.capture_property_tv_button, 0);
        mPropCtrlMap.put(propCtrl.mnPropertyID, propCtrl);
        propCtrl = new PropertyControl(1029, 1);
        propCtrl.addInfoView(1, R.id.capture_property_av_text, 0);
        propCtrl.addSelecter(0, R.id.capture_property_av_button_framelayout, R.id.capture_property_av_button, 0);
        mPropCtrlMap.put(propCtrl.mnPropertyID, propCtrl);
        propCtrl = new PropertyControl(1031, 1);
        propCtrl.addInfoView(1, R.id.capture_property_exp_text, R.id.capture_property_exp_image);
        propCtrl.addSelecter(0, R.id.capture_property_exp_button_framelayout, R.id.capture_property_exp_button, 0);
        mPropCtrlMap.put(propCtrl.mnPropertyID, propCtrl);
        propCtrl = new PropertyControl(1026, 1);
        propCtrl.addInfoView(1, R.id.capture_property_iso_text, R.id.capture_property_iso_image);
        propCtrl.addSelecter(0, R.id.capture_property_iso_button_framelayout, R.id.capture_property_iso_button, 0);
        mPropCtrlMap.put(propCtrl.mnPropertyID, propCtrl);
        propCtrl = new PropertyControl(16778261, 0);
        propCtrl.addInfoView(2, R.id.capture_property_temp_status_image, 0);
        mPropCtrlMap.put(propCtrl.mnPropertyID, propCtrl);
    }

    void updateCameraPropertyInfo() {
        for( Map.Entry<Integer, PropertyControl> entry : mPropCtrlMap.entrySet() ) {
            PropertyControl propCtrl = entry.getValue();
            propCtrl.update();
        }
    }

    void displayCameraPropertyInfo() {
        maPropertySelectorList.clear();
        // create
        int nVisibility;
        // The information layout is hidden unless a camera is present and connected.
        if( EOSCore.getInstance().getConnectedCamera() != null && EOSCore.getInstance().getConnectedCamera().isConnected() ) {
            nVisibility = View.VISIBLE;
        } else {
            nVisibility = View.GONE;
        }
        findViewById(R.id.capture_information_layout).setVisibility(nVisibility);

        for( Map.Entry<Integer, PropertyControl> entry : mPropCtrlMap.entrySet() ) {
            PropertyControl propCtrl = entry.getValue();
            propCtrl.displayControl();
        }

        updateMFButtonVisibility();

        // An open property option panel is closed when selector 10 is no longer enabled; otherwise
        // it is redrawn.
        if (mnDispProperty != 0) {
            // selector enable check
            Boolean fEnable = isEnablePropertyCtrlSelector(10);
            if (!fEnable) {
// not enable
                closeOptionLayout();
            }else {
                displayOptionLayout();
            }
        }
    }
}
