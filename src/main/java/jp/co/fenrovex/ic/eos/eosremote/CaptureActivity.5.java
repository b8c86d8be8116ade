package jp.co.fenrovex.ic.eos.eosremote;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.Gallery;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrovex.eos.EOSCamera;
import com.fenrovex.eos.EOSCore;
import com.fenrovex.eos.EOSData;
import com.fenrovex.eos.EOSDispInfo;
import com.fenrovex.eos.EOSError;
import com.fenrovex.eos.EOSEvent;
import com.fenrovex.eos.EOSEventListener;
import com.fenrovex.eos.EOSItem;
import com.fenrovex.eos.EOSProperty;
import java.util.List;
import java.util.Map;

public class CaptureActivity extends Activity implements EOSEventListener, PictureViewSlideView.PictureViewSlideViewI, CaptureReleaseButton.CaptureReleaseButtonI {
    static boolean mIsForeground = false;
    private Handler mHandler;
    int mPreDistStatus;
    List<EOSItem> mEOSItemList;
    int mnSelectItemIndex;
    PictureViewSlideView mSlideView;
    boolean mfReleaseButtonPushed;
    LivePreviewSurface mLivePreview;
    boolean mfMFButtonEnable;
    Integer mnDispThumbnaile;
    Integer mnDispProperty;
    Integer mnDispPropertyType;
    Integer mnDispLivePreview;
    Integer mnMovieMode;
    ThumbnailGalleryAdapter mThumbnailGalleryAdapter;
    Map<Integer, CaptureActivity.PropertyControl> mPropCtrlMap;
    int mnPropertySelectorPage;
    AsyncDecodeImageTask mAsyncDecodeImageTask;

    // ----------------------------------------------------------------
    boolean isEnablePropertyCtrlSelector(int inMode)
    // ----------------------------------------------------------------
    {
        // Counts the selector entries shown on page 0 (the MF button counts as one when enabled)
        // and on page 1. Entries with page -1 or not displayed are skipped. Mode 0 picks the first
        // page that has entries. Mode 10 tests the current page. Mode 11 falls over to the other
        // page when the current one is empty. Modes 12 and 13 flip to the other page if it has
        // entries. Mode 20 needs both pages populated. Mode 21 needs more than one entry on the
        // current page. Any other mode returns true without changes.
        int dispPage0 = 0;
        int dispPage1 = 0;
        boolean fReturn = true;
        int nextPage = mnPropertySelectorPage;

        dispPage0 += mfMFButtonEnable ? 1 : 0;

        if( mPropCtrlMap != null ){

            for (Map.Entry<Integer, CaptureActivity.PropertyControl> entry : mPropCtrlMap.entrySet()) {
                if( entry.getValue().mnSelectorPage != -1 && entry.getValue().mfSelectorDisplay ) {
                    if (entry.getValue().mnSelectorPage == 0) {
                        dispPage0++;
                    } else if (entry.getValue().mnSelectorPage == 1) {
                        dispPage1++;
                    }
                }
            }

        }

        if( inMode == 0 ){

            if( dispPage0 > 0 ){
                nextPage = 0;
            } else if( dispPage1 > 0 ) {
                nextPage = 1;
            } else {
                fReturn = false;
            }

        } else if( inMode == 10 ) {

            if( mnPropertySelectorPage == 0 && dispPage0 == 0 ){
                fReturn = false;
            } else if ( mnPropertySelectorPage == 1 && dispPage1 == 0 ) {
                fReturn = false;
            }

        } else if( inMode == 11 ) {

            if( dispPage0 == 0 && dispPage1 == 0 ){
                fReturn = false;
            } else if( mnPropertySelectorPage == 0 && dispPage0 == 0 ){
                nextPage = 1;
            } else if( mnPropertySelectorPage == 1 && dispPage1 == 0 ) {
                nextPage = 0;
            }

        } else if( inMode == 12 || inMode == 13 ){

            if( mnPropertySelectorPage == 0 && dispPage1 > 0 ){
                nextPage = 1;
            } else if( mnPropertySelectorPage == 1 && dispPage0 > 0 ){
                nextPage = 0;
            }

        } else if( inMode == 20 ){

            if( (dispPage0>0 ? 1:0) + (dispPage1>0 ? 1:0) >= 2 ){
                fReturn = true;
            } else {
                fReturn = false;
            }

        } else if( inMode == 21 ) {

            // On page 0 the MF button is already in the count, so the limit rises to 2. For
            // example, MF enabled plus two entries gives 3, which is more than 2, so the result is
            // true.
            if( mnPropertySelectorPage == 0 && dispPage0 <= (mfMFButtonEnable ? 2:1) ){
                fReturn = false;
            } else if( mnPropertySelectorPage == 1 && dispPage1 <= 1 ){
                fReturn = false;
            }

        }

        // The page is switched and redrawn only on success and only when it actually changes.
        if( fReturn && nextPage != -1 && nextPage != mnPropertySelectorPage ){
            mnPropertySelectorPage = nextPage;
            displayCameraPropertyInfo();
            updateMFButtonVisibility();
        }

        return fReturn;
    }

    // ----------------------------------------------------------------
    void closeOptionLayout()
    // ----------------------------------------------------------------
    {
        // Resets the thumbnail, property and property-type states to 0 before redrawing.
        mnDispThumbnaile = 0;
        mnDispProperty = 0;
        mnDispPropertyType = 0;
        displayOptionLayout();
    }

    //======================================================================
    // EOSEventListener
    //----------------------------------------------------------------------
    @Override
    public void handleEvent(EOSEvent.EventType inEventType, Object inObject, final EOSEvent inEvent)
    //----------------------------------------------------------------------
    {
        // These blocks are separate ifs, so one event can pass through several of them.
        // DISPSTATE_CHANGED is handled in four places. finish() does not return from this method.
        if (inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_CAMERA_DISCONNECTED) {        // カメラ切断

            requestFinish();

        } else if (inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_DISPSTATE_CHANGED) {        // 表示状態の変化

            // The display state arrives as an Integer argument.
            int mode = (int) inEvent.getEventArg();
            if (mode == 24) {

                finish();

            }

        }

        if (inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_PROPERTY_CHANGED || inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_PROPERTY_AVAILLIST_CHANGED) {        // プロパティの変化
            // プロパティ変更イベント

            if (inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_PROPERTY_CHANGED) {        // プロパティの変化

                EOSProperty n_property = (EOSProperty) inEvent.getEventArg();
                if (n_property != null) {
                    if (n_property.getPropertyID() == 1296) {

                        mnMovieMode = 0;

                    } else if (n_property.getPropertyID() == 1280) {

                        checkLiveViewStatus();

                        if (mnDispThumbnaile == 2) {

                            setLiveViewModeSuspend();
                        }

                    }
                }
            }

            // Runs for both property change events: refresh the cached info, redraw it, then the
            // release switch.
            updateCameraPropertyInfo();
            displayCameraPropertyInfo();

            updateReleaseSw();

            if (inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_PROPERTY_AVAILLIST_CHANGED || inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_PROPERTY_CHANGED) {        // プロパティの変化
                // 値リスト更新イベント

                EOSProperty n_property = (EOSProperty) inEvent.getEventArg();
                if (n_property != null) {
                    // While the slider for this property is open, an empty or null value list
                    // closes it, since there is nothing to choose. Otherwise the slider is
                    // rebuilt. In state 3 the layout closes once the MF set button is hidden.
                    if (mnDispProperty == 2 &&
                            mnDispPropertyType == n_property.getPropertyID()) {

                        if (n_property.getAvailList() == null || n_property.getAvailList().size() <= 0) {
                            closeOptionLayout();
                        } else {
                            dispPropertySlider(n_property.getPropertyID());
                        }

                    } else if (mnDispProperty == 3) {
                        View v = findViewById(R.id.capture_property_mfset_button);
                        if (v.getVisibility() != View.VISIBLE) {
                            closeOptionLayout();
                        }
                    }
                }

            }
        } else if (inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_DISP_INFO_CHANGED) {

            updateCameraPropertyInfo();
            displayCameraPropertyInfo();

        } else if (inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_DISPSTATE_CHANGED) {

            updateCameraPropertyInfo();
            displayCameraPropertyInfo();

        }

        if (inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_DISP_INFO_CHANGED) {        // 表示情報の変化
            // セルフタイマー、およびビデオの経過を表示

            TheApp camapp = (TheApp) getApplication();
            if (camapp.isCameraConnected()) {

                EOSDispInfo dispInfo = (EOSDispInfo) inEvent.getEventArg();

                if (dispInfo.getType() == 7) {       // セルフタイマーの残り時間、またはビデオの経過時間を表示

                    EOSCamera eosCamera = EOSCore.getInstance().getConnectedCamera();
                    int distStatus = eosCamera.getDispInfoState();

                    // Video elapsed time is shown as minutes and seconds, with minutes not capped.
                    // For example, 125 gives "02:05" and 3725 gives "62:05". The self-timer shows
                    // a plain count.
                    if (distStatus == 6) {
                        // {ビデオ動作中}

                        ((TextView) findViewById(R.id.capture_property_timer_text)).setText(String.format("%02d:%02d", dispInfo.getValue() / 60, dispInfo.getValue() % 60));

                    } else if (distStatus == 7) {
                        // {セルフタイマー動作中}

                        ((TextView) findViewById(R.id.capture_property_timer_text)).setText(String.format("%d", dispInfo.getValue()));

                    }

                }
            }

        } else if (inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_DISPSTATE_CHANGED) {

            int mode = (int) inEvent.getEventArg();

            // In any display state other than the self-timer, the timer text is cleared.
            if (mode != 7) {
                // セルフタイマー動作中でなければ表示をクリア
                ((TextView) findViewById(R.id.capture_property_timer_text)).setText("");

            }

        }

        if (inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_ITEM_ADDED) {
            // アイテム追加

            if (EOSCore.getInstance().getConnectedCamera() != null) {

                EOSItem cacheItem = (EOSItem) inEvent.getEventArg();
                if (cacheItem != null) {

                    boolean fIgnore = false;

                    // Any item whose name contains .CR2 in any letter case is checked against the
                    // current image quality. When the check returns true, the item is not added.
                    if (cacheItem.getItemName().matches(".*\\.[cC][rR]2.*")) {

                        TheApp camapp = (TheApp) getApplication();
                        int rawQuality = (int) EOSCore.getInstance().getConnectedCamera().getImageQuality().getData();

                        fIgnore = camapp.checkCameraSettingContainRawQuality(rawQuality);

                    }

                    if (fIgnore == false) {

                        // New items go to the end, and the gallery selects the last entry. In
                        // slide state 2 the selection follows, and image slot 0 is cleared so it
                        // reloads.
                        mEOSItemList.add(cacheItem);
                        mThumbnailGalleryAdapter.notifyDataSetChanged();
                        Gallery glyGallery = (Gallery) findViewById(R.id.capture_thumbnail_gallery);
                        glyGallery.invalidate();

                        Gallery gallery = (Gallery) findViewById(R.id.capture_thumbnail_gallery);
                        gallery.setSelection(mEOSItemList.size() - 1);

                        if (mnDispThumbnaile == 2) {

                            mnSelectItemIndex = mEOSItemList.size() - 1;

                            mSlideView.set_Image(0, null, true);

                            mSlideView.notifyDataSetChanged();

                        }

                        // The thumbnail button refresh is deferred by 200 ms instead of running
                        // inside this event.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                updateThumbButton();

                            }
                        }, 200);

                    }

                }
            }
        } else if (inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_ITEM_REMOVED) {
            // アイテム削除

            EOSItem cacheItem = (EOSItem) inEvent.getEventArg();
            if (cacheItem != null) {

                final TheApp app = (TheApp) getApplication();

                // The preview check runs before the removal so it still compares against the
                // stored item. If that item is on screen, the thumbnail state drops to 1.
                int removeIndex = app.indexOfEOSItem(mEOSItemList, cacheItem);
                if (removeIndex != -1) {

                    EOSItem item = mEOSItemList.get(removeIndex);
                    if (isPreviewDisplayItem(item)) {

                        mnDispThumbnaile = 1;

                        displayOptionLayout();

                    }

                    mEOSItemList.remove(removeIndex);

                    if (mnSelectItemIndex != -1) {
                        // Keeps the selection on the same item when an earlier entry is removed.
                        // For example, selected 3 and removed 1 gives 2, and an emptied list gives
                        // -1. If the removed index equals the selection, the index is left as is
                        // and now names the item that followed.
                        if (removeIndex < mnSelectItemIndex) {
                            mnSelectItemIndex = (mEOSItemList.size() == 0) ? -1 : Math.max(0, Math.min(mnSelectItemIndex - 1, mEOSItemList.size() - 1));
                        }
                    }

                    mThumbnailGalleryAdapter.notifyDataSetChanged();
                    Gallery glyGallery = (Gallery) findViewById(R.id.capture_thumbnail_gallery);
                    glyGallery.invalidate();

                    // An emptied list closes the thumbnail display.
                    if (mEOSItemList.size() == 0) {
                        if (mnDispThumbnaile != 0) {
                            mnDispThumbnaile = 0;

                            displayOptionLayout();
                        }
                    }

                    updateThumbButton();

                }
            }
        } else if (inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_STORAGE_FORMATED) {
            // ストレージのフォーマット

            mEOSItemList.clear();
            mThumbnailGalleryAdapter.notifyDataSetChanged();
            Gallery glyGallery = (Gallery) findViewById(R.id.capture_thumbnail_gallery);
            glyGallery.invalidate();

            if (mnDispThumbnaile != 0) {
                mnDispThumbnaile = 0;

                displayOptionLayout();
            }

            updateThumbButton();

        } else if (inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_ITEM_CONTENT_CHANGED) {
            // アイテム更新

            EOSItem cacheItem = (EOSItem) inEvent.getEventArg();
            if (cacheItem != null) {

                // Swaps in the list's own instance equal to the event item, so the parameter
                // lookup uses the stored object. If none matches, the event item is used.
                for (EOSItem nItem : mEOSItemList) {
                    if (nItem.equals(cacheItem)) {

                        cacheItem = nItem;
                        break;

                    }
                }

                final AdditionalItemParameter param = ((TheApp)getApplication()).getItemParam(cacheItem);
                if( param != null ){
                    // Dropping the cached thumbnail makes the next draw fetch it again. Items with
                    // support type 2 are not queued.
                    param.setThumb(null);
                }

                if (cacheItem.getItemSupport() != 2) {

                    addDownloadThumbnailList(cacheItem);

                }

            }

        }

        // The gallery refreshes even when no image came back. The slide view refreshes only if
        // this item is the one on display.
        if (inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_DOWNLOAD_THUMBNAIL) {        // サムネイル取得完了

            EOSData.EOSDownloadThumbnail eventData = (EOSData.EOSDownloadThumbnail) inEvent.getEventArg();
            if (eventData != null) {

                Bitmap nImage = eventData.getImage();
                if (nImage != null) {

                    EOSItem nItem = eventData.getItem();

                    AdditionalItemParameter nParam = ((TheApp) getApplication()).getItemParam(nItem);

                    // サムネイル書き込み
                    nImage = getItemThumbnail(nItem, nImage);

                    nParam.setThumb(nImage);

                }

                mThumbnailGalleryAdapter.notifyDataSetChanged();
                Gallery glyGallery = (Gallery) findViewById(R.id.capture_thumbnail_gallery);
                glyGallery.invalidate();

                if (isPreviewDisplayItem(eventData.getItem())) {

                    mSlideView.notifyDataSetChanged();

                }

                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateThumbButton();

                    }
                }, 200);

            }

        }

        if (inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_DOWNLOAD_IMAGE || inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_DOWNLOAD_MPF) {
            // 画像／MPFダウンロード完了

            EOSItem n_item = (EOSItem) inEvent.getEventArg();

            if (n_item != null) {
                // A single decode task is shared. The first download creates and runs it, and
                // later items are handed to request_decode. The shown code never clears the field,
                // so every later request takes that path.
                if (mAsyncDecodeImageTask == null) {
                    mAsyncDecodeImageTask = new AsyncDecodeImageTask(n_item);
                    mAsyncDecodeImageTask.execute();
                } else {
                    mAsyncDecodeImageTask.request_decode(n_item);
                }
            }
        }



        if (inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_DISPSTATE_CHANGED) {
            // 表示状態の変化

            TheApp camapp = (TheApp) getApplication();
            if (camapp.isCameraConnected()) {

                EOSCamera camera = EOSCore.getInstance().getConnectedCamera();
                int distStatus = camera.getDispInfoState();

                // 表示状態の遷移時、プレビューイメージをスライドショーに反映
                if (((distStatus != 4) && (mPreDistStatus == 4)) ||
                        (distStatus == 3 && mPreDistStatus == 2)) {

                    // When leaving state 4, or going from 2 to 3, with the slide view showing
                    // (state 2), the newest item is decoded again.
                    if (mnDispThumbnaile == 2 && mEOSItemList.size() > 0) {

                        // 最後の画像の画像データを書き換え
                        EOSItem cacheItem = mEOSItemList.get(mEOSItemList.size() - 1);
                        if (cacheItem != null) {

                            if (mAsyncDecodeImageTask == null) {
                                mAsyncDecodeImageTask = new AsyncDecodeImageTask(cacheItem);
                                mAsyncDecodeImageTask.execute();
                            } else {
                                mAsyncDecodeImageTask.request_decode(cacheItem);
                            }

                        }

                    }

                }

                // Saved only after the transition test above, so that test always compares against
                // the previous state.
                mPreDistStatus = distStatus;

                // States 4 to 6 mark the release as pushed, while 1 to 3 and 8 clear it. Any other
                // state leaves the flag untouched and skips the preview redraw.
                switch (mPreDistStatus) {
                    case 1:
                    case 2:
                    case 3:

                        mfReleaseButtonPushed = false;
                        mLivePreview.updateLivePreview();

                        break;
                    case 4:
                    case 5:
                    case 6:

                        mfReleaseButtonPushed = true;
                        mLivePreview.updateLivePreview();

                        break;
                    case 8:

                        mfReleaseButtonPushed = false;
                        mLivePreview.updateLivePreview();

                        break;
                    default:
                        break;

                }

            }

        }

        if (inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_LIVE_VIEW_UPDATE) {       // EFV画像更新

            EOSData.EOSLiveViewData efvData = (EOSData.EOSLiveViewData) inEvent.getEventArg();
            if (efvData != null) {

                if (mLivePreview != null) {

                    mLivePreview.setLivePreview(efvData);

                }

            }

        }

        if (inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_CAMERA_ERROR) {      // 遠隔撮影エラーイベント

            int ErrorID = ((EOSError) inEvent.getEventArg()).getErrorID();

            displayCameraEventError(ErrorID);

        }

    }
    //----------------------------------------------------------------------


    void displayCameraEventError(final int ieosErrorID)
    {
        // Messages appear only while connected. Cancel errors and unlisted codes leave messageStr
        // null, so no toast is shown.
        String messageStr = null;
        switch (ieosErrorID) {

            case 36097:
                // (撮影失敗:ピント合わせに失敗しました。)

                {
                    TheApp app = (TheApp) getApplication();
                    if (app.isCameraConnected()) {

                        messageStr = getResources().getString(R.string.msg_capture_focus_failure);

                    }
                }

                break;
            case 36098:
            case 36102:
            case 36103:
            case 36104:
            case 36105:
            case 36106:
                // (撮影失敗)

                {
                    final TheApp app = (TheApp) getApplication();
                    if (app.isCameraConnected()) {

                        messageStr = getResources().getString(R.string.msg_capture_failed);

                    }

                }

                break;
            case 129:
                // (カメラビジー)

                {
                    TheApp app = (TheApp) getApplication();
                    if (app.isCameraConnected()) {

                        messageStr = getResources().getString(R.string.msg_camera_busy);

                    }

                }

                break;

            default:

                if (((TheApp) getApplication()).isEOSErrorCancelError(ieosErrorID)) {
                    // (キャンセル無視)

                    break;

                }

                break;
        }

        if (messageStr != null) {
            // エラーメッセージ表示


            final Toast toast = Toast.makeText(this, messageStr, Toast.LENGTH_SHORT);
            // Placed at the top, 64 units down, scaled through scrDPI.
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, MyUtilLib.scrDPI(64));
            toast.show();

        }
    }

    // ----------------------------------------------------------------
    int getLiveViewRemoteState()
    // ----------------------------------------------------------------
    {
        // Remote state 8 is the default; 2 is used for USB connections.
        int eosRemoteState = 8;

        if (EOSCore.getInstance().getConnectedCamera().isUsbConnected()) {

            eosRemoteState = 2;

        }

        return eosRemoteState;
    }

    // ----------------------------------------------------------------
    void switchLivePreview(final int inSwitch, final boolean doRetry)
    // ----------------------------------------------------------------
    {
        TheApp camapp = (TheApp) getApplication();
        if (camapp.isCameraConnected()) {

            // Does nothing when the preview is already in the requested state. Only 1 starts live
            // view; any other value calls requestLvFinish(true).
            if (mnDispLivePreview != inSwitch) {

                boolean fConcurrentUse = false;

                if (EOSCore.getInstance().getConnectedCamera().getTypeOfCameraAppSyncUse() == EOSCamera.EOSCameraAppSyncUseType.EOS_CAMERA_APP_CONCURRENT_USE) {

                    fConcurrentUse = true;

                }

                if (inSwitch == 1) {
                    EOSCore.getInstance().getConnectedCamera().liveView(true, getLiveViewRemoteState(), fConcurrentUse, false, new EOSCamera.EOSCompleteOperation() {
                        @Override
                        public void handleComplete(EOSError eosError) {

                            // The state becomes 1 only in this callback on success. Busy (129)
                            // with doRetry retries every 2 s while in the foreground, and stops
                            // once the activity is in the background. Other errors leave the state
                            // unchanged.
                            if (eosError.getErrorID() == 0) {

                                mnDispLivePreview = 1;

                                mLivePreview.updateLivePreview();

                            } else if (eosError.getErrorID() == 129) {
                                // カメラビジーを処理する場合

                                if (doRetry) {
                                    // リトライする場合

                                    if (mIsForeground) {
                                        // {フォアグランドの場合}

                                        mHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {

                                                switchLivePreview(1, doRetry);

                                            }
                                        }, 2000);
                                    }
                                }
                            }
                        }
                    });
                } else {
                    requestLvFinish(true);
                }
            }
        } else {

            // When disconnected, the state is forced to 0 and the preview is redrawn if it exists.
            mnDispLivePreview = 0;

            if (mLivePreview != null) {

                mLivePreview.updateLivePreview();

            }
        }
    }

    // ----------------------------------------------------------------
    void toastEOSError(EOSError eosError, String strMessage)
    // ----------------------------------------------------------------
    {
    }

    // ----------------------------------------------------------------
    void updateThumbButton()
    // ----------------------------------------------------------------
    {
        // Builds the button from the newest item's thumbnail. It uses the cached one first, then
        // the file path, whose result is cached. Otherwise the item is queued for download and the
        // button is left as is until a later call. An empty list resets the button image to none.
        // With items but no connection, nothing changes.
        Bitmap nImage = null;

        if (mEOSItemList.size() > 0) {

            if (EOSCore.getInstance().getConnectedCamera() != null && EOSCore.getInstance().getConnectedCamera().isConnected()) {

                EOSItem cacheItem = mEOSItemList.get(mEOSItemList.size() - 1);
                AdditionalItemParameter cacheParam = ((TheApp) getApplication()).getItemParam(cacheItem);
                nImage = cacheParam.getThumb();
                if (nImage == null) {
                    if (cacheItem.getThumbnailPath() == null) {

                        // ダウンロードリストに挿入
                        if (cacheItem.getItemSupport() != 2) {

                            addDownloadThumbnailList(cacheItem);

                        }

                    } else {

                        nImage = getItemThumbnail(cacheItem, null);
                        cacheParam.setThumb(nImage);

                    }

                }

                if (nImage != null) {
                    createThumbButtonImage(nImage);

                    updateThumbButtonImage();
                }
            }


        } else {
            createThumbButtonImage(null);

            updateThumbButtonImage();

        }
    }
}
