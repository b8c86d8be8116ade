package jp.co.fenrovex.ic.eos.eosremote;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;

import com.fenrovex.eos.EOSCamera.EOSCancelTarget;
import com.fenrovex.eos.EOSCamera.EOSCompleteOperation;
import com.fenrovex.eos.EOSCamera.EOSShootType;
import com.fenrovex.eos.EOSCore;
import com.fenrovex.eos.EOSError;
import com.fenrovex.eos.EOSEventListener;
import com.fenrovex.eos.EOSItem;
import com.fenrovex.eos.EOSProperty;
import java.util.ArrayList;
import java.util.List;

public class CaptureActivity extends Activity implements EOSEventListener, PictureViewSlideView.PictureViewSlideViewI,
        CaptureReleaseButton.CaptureReleaseButtonI {

    Integer mnReleaseMode, mnDispProperty;

    PictureViewSlideView mSlideView;

    AsyncReleaseTask mAsyncReleaseTask;
    AsyncDownloadRequestTask mAsyncDownloadRequestTask;
    AsyncDecodeImageTask mAsyncDecodeImageTask;
    LivePreviewSurface mLivePreview;
    private View mfCmdIndicatorView;
    List<EOSItem> mDownloadThumbnailList;

    Object cancelObject;

    private Handler mHandler;

    private Thread mDownloadThumbnailThread;
    Boolean mfDownloadThumbnailThread;
    boolean mfReleaseButtonPushed;

    /**
     * Emptying the list also releases the download loop that waits on it.
     */
    void joinDownloadThumbnailThread() {
        mDownloadThumbnailList.clear();
        mfDownloadThumbnailThread = false;
        mDownloadThumbnailThread = null;
    }

    /**
     * A mode command is sent only when connected, the remote state is nonzero and the mode differs
     * from 2, so no redundant commands go out.
     */
    void setLiveViewModeSuspend() {
        if (((TheApp) getApplication()).isCameraConnected()) {
            if (EOSCore.getInstance().getConnectedCamera().getLiveViewState().getRemoteState() != 0) {
                if (EOSCore.getInstance().getConnectedCamera().getLiveViewState().getLiveViewMode() != 2) {
                    EOSCore.getInstance().getConnectedCamera().setLiveViewMode(2);
                }
            }
        }
    }

    /**
     * Same guards as setLiveViewModeSuspend, restoring mode 0.
     */
    void setLiveViewModeNormal() {
        if (((TheApp) getApplication()).isCameraConnected()) {
            if (EOSCore.getInstance().getConnectedCamera().getLiveViewState().getRemoteState() != 0) {
                if (EOSCore.getInstance().getConnectedCamera().getLiveViewState().getLiveViewMode() != 0) {
                    EOSCore.getInstance().getConnectedCamera().setLiveViewMode(0);
                }
            }
        }
    }

    public class AsyncDownloadRequestTask extends AsyncTask<Void, Void, EOSError> {
        List<EOSItem> mEosItemList = new ArrayList<EOSItem>();
        /**
         * mRequestEosItem and mfLoop are written from completion callbacks and read by the
         * background loop, hence volatile.
         */
        volatile EOSItem mRequestEosItem = null;
        volatile Boolean mfLoop = true;

        AsyncDownloadRequestTask(EOSItem iEosItem) {
            request_decode(iEosItem);
        }

        void request_decode(EOSItem iEosItem) {
            synchronized (mEosItemList) {
                mEosItemList.add(iEosItem);
            }
        }

        /**
         * Pending image downloads are always cancelled before a new one starts. If that cancel
         * fails, or a download call returns null or a nonzero error synchronously, inOperation is
         * called here with that result.
         */
        EOSError downloadEosCamera(final EOSItem eosItem, final EOSCompleteOperation inOperation) {
            EOSError eosError;
            // cancelObject is the lock around camera cancel and support-status calls, so it must
            // be non-null before a download task runs.
            synchronized (cancelObject) {
                eosError = EOSCore.getInstance().getConnectedCamera()
                                .downloadCancelAll(EOSCancelTarget.EOS_CANCEL_TARGET_IMAGE, true, null);
            }
            if (eosError.getErrorID() == 0) {
                boolean isSupportItem = true;
                synchronized (cancelObject) {
                    // An item whose support status is not 1 is not downloaded, and completion is
                    // reported with the cancel's result.
                    if (((TheApp) getApplication()).getEosItemSupportStatus(eosItem) != 1) {
                        isSupportItem = false;
                    }
                }
                if (isSupportItem) {
                    // RAW test by name: "IMG_0001.CR2" and "img_0001.cr2" both match, and so does
                    // any name that merely contains ".cr2". getImageFilePathByCamera uses the same
                    // test, so the decoded path matches the download kind.
                    boolean isRaw = eosItem.getItemName().matches(".*\\.[cC][rR]2.*");
                    if (isRaw) {
                        // preview only
                        eosError =
                                EOSCore.getInstance().getConnectedCamera()
                                        .downloadPreview(eosItem, false, new EOSCompleteOperation() {
                                            @Override
                                            public void handleComplete(final EOSError inError) {
                                                myHandleComplete(eosItem, inOperation, inError);
                                            }
                                        });
                    } else if (EOSCore.getInstance().getConnectedCamera().getIsSupportMPF()) {
                        // MPF
                        eosError =
                                EOSCore.getInstance()
                                        .getConnectedCamera()
                                        .downloadMPF(eosItem, false, new EOSCompleteOperation() {
                                            @Override
                                            public void handleComplete(EOSError inError) {
                                                myHandleComplete(eosItem, inOperation, inError);
                                            }
                                        }, null);
                    } else if (EOSCore.getInstance().getConnectedCamera().getIsSupportResizeDownload()
                            && !eosItem.getIsOtherCamera() && !eosItem.getIsTrimming()
                            && !EOSCore.getInstance().getConnectedCamera().isUsbConnected()) {
                        // resized image
                        eosError =
                                EOSCore.getInstance().getConnectedCamera()
                                        .downloadResizeImage(eosItem, new EOSCompleteOperation() {
                                            @Override
                                            public void handleComplete(EOSError inError) {
                                                myHandleComplete(eosItem, inOperation, inError);
                                            }
                                        });
                        // fall back to the full image download
                        if (eosError == null || eosError.getErrorID() == 268435977) {
                            eosError =
                                    EOSCore.getInstance().getConnectedCamera()
                                            .downloadImage(eosItem, false, null, new EOSCompleteOperation() {
                                                @Override
                                                public void handleComplete(EOSError inError) {
                                                    myHandleComplete(eosItem, inOperation, inError);
                                                }
                                            }, null);
                        }
                    } else {
                        // download full size image
                        eosError =
                                EOSCore.getInstance().getConnectedCamera()
                                        .downloadImage(eosItem, false, null, new EOSCompleteOperation() {
                                            @Override
                                            public void handleComplete(EOSError inError) {
                                                myHandleComplete(eosItem, inOperation, inError);
                                            }
                                        }, null);
                    }
                } else {
                    inOperation.handleComplete(eosError);
                }
            }
            if (eosError == null || eosError.getErrorID() != 0) {
                inOperation.handleComplete(eosError);
            }
            return eosError;
        }

        void myHandleComplete(final EOSItem eosItem, final EOSCompleteOperation inOperation, final EOSError inError) {
            if (((TheApp) getApplication()).needRetryDownloadError(inError.getErrorID())) {
                // Retry branch: completion is reported first so the callback clears
                // mRequestEosItem, and the item re-queued 2000 ms later passes the identity check
                // in the loop again. If another item has become the request meanwhile, the error
                // is dropped and inOperation is never called for this item. inError is
                // dereferenced, so it must be non-null.
                if (eosItem == mRequestEosItem) {
                    inOperation.handleComplete(inError);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            request_decode(eosItem);
                        }
                    }, 2000);
                }
            } else {
                inOperation.handleComplete(inError);
            }
        }

        @Override
        protected EOSError doInBackground(Void... arg0) {
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
            while (mfLoop) {
                if (mEosItemList.size() > 0) {
                    // Full-size requests wait until the thumbnail list is empty, so thumbnail
                    // downloads always go first. The loop polls every 1 ms.
                    while (mDownloadThumbnailList.size() > 0) {
                        try {
                            Thread.sleep(1);
                        } catch (Exception e) {
                        }
                    }
                    EOSItem item = null;
                    synchronized (mEosItemList) {
                        if (mEosItemList.size() > 0) {
                            // Only the newest request is served; older queued items are discarded
                            // by the clear below.
                            item = mEosItemList.get(mEosItemList.size() - 1);
                        }
                        mEosItemList.clear();
                    }
                    if (item != null) {
                        // Identity check: an item whose download is still in flight is not
                        // requested again until its completion callback sets mRequestEosItem back
                        // to null.
                        if (mRequestEosItem != item) {
                            if (((TheApp) getApplication()).isCameraConnected()
                                    && EOSCore.getInstance().getConnectedCamera().getDispInfoState() != 4) {
                                mRequestEosItem = item;
                                downloadEosCamera(mRequestEosItem, new EOSCompleteOperation() {
                                    @Override
                                    public void handleComplete(EOSError arg0) {
                                        mRequestEosItem = null;
                                    }
                                });
                            }
                        }
                    }
                }
                try {
                    Thread.sleep(1);
                } catch (Exception e) {
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(EOSError eosError) {
            // The field is null once the task has finished.
            mAsyncDownloadRequestTask = null;
        }
    }

    public class AsyncDecodeImageTask extends AsyncTask<Void, Void, Bitmap> {
        List<EOSItem> mEosItemList = new ArrayList<EOSItem>();
        EOSItem mDecodeEosItem;

        AsyncDecodeImageTask(EOSItem iEosItem) {
            request_decode(iEosItem);
        }

        void request_decode(EOSItem iEosItem) {
            synchronized (mEosItemList) {
                mEosItemList.add(iEosItem);
            }
        }

        @Override
        protected Bitmap doInBackground(Void... arg0) {
            Bitmap bmpReturn = null;
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
            // Requests that arrive while decoding keep the loop going, and only the latest one is
            // decoded. The previous bitmap is recycled before it is replaced, so at most one
            // survives. Items without a file path are skipped, and the last bitmap is kept.
            while (mEosItemList.size() > 0) {
                synchronized (mEosItemList) {
                    mDecodeEosItem = mEosItemList.size() > 0 ? mEosItemList.get(mEosItemList.size() - 1) : null;
                    mEosItemList.clear();
                }
                if (mDecodeEosItem != null && getImageFilePathByCamera(mDecodeEosItem) != null) {
                    if (bmpReturn != null) {
                        bmpReturn.recycle();
                    }
                    bmpReturn = DecodeResizeImage(mDecodeEosItem);
                }
            }
            return bmpReturn;
        }

        @Override
        protected void onPostExecute(Bitmap iBitmap) {
            mAsyncDecodeImageTask = null;
            // The bitmap is shown only if its item is still the one on display, since the slide
            // view may have moved on.
            if (iBitmap != null && isPreviewDisplayItem(mDecodeEosItem)) {
                mSlideView.set_Image(0, iBitmap, true);
            }
            mDecodeEosItem = null;
        }
    }

    /**
     * mnReleaseSw selects the flow: 1 is the half-press loop, 2 is a single full shot, 3 is
     * recording. Any other value does nothing and returns null. mfButtonDown starts true and only
     * buttonUp() clears it, which ends every wait loop.
     */
    public class AsyncReleaseTask extends AsyncTask<Boolean, Void, EOSError> {
        // shooting
        private volatile boolean mfShootInSw1;

        // button down
        private volatile boolean mfButtonDown = true;

        // release sw
        private int mnReleaseSw;

        // Sw1 state
        private volatile boolean mfMoveInSw1;
        private volatile boolean mfReleaseSw2;

        public AsyncReleaseTask(int inReleaseSw) {
            this.mnReleaseSw = inReleaseSw;
            mfMoveInSw1 = false;
            mfReleaseSw2 = false;
        }

        void buttonUp() {
            mfButtonDown = false;
        }

        @Override
        protected EOSError doInBackground(Boolean... arg0) {
            EOSError eosError = null;

            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

            if (mnReleaseSw == 1) {
                eosError = releaseSw1();
            } else if (mnReleaseSw == 2) {
                eosError = releaseSw2();
            } else if (mnReleaseSw == 3) {
                eosError = releaseRec();
            }

            try {
                Thread.sleep(1);
            } catch (Exception e) {
            }

            return eosError;
        }

        @Override
        protected void onPostExecute(EOSError eosError) {
            mAsyncReleaseTask = null;
        }

        void setMoveInSw1(Boolean ifMoveIn) {
            mfMoveInSw1 = ifMoveIn;
        }

        void setReleaseSw2(Boolean ifReleaseSw2) {
            mfReleaseSw2 = ifReleaseSw2;
        }

        EOSError releaseSw1() {
            mfShootInSw1 = false;

            if (EOSCore.getInstance().getConnectedCamera() != null) {
                if (EOSCore.getInstance().getConnectedCamera().getLiveViewState().getRemoteState() == 0) {
                    // halfway
                    EOSCore.getInstance()
                            .getConnectedCamera()
                            .shooting(EOSShootType.EOS_SHOOT_TYPE_HALFWAY, true, false, new EOSCompleteOperation() {
                                @Override
                                public void handleComplete(EOSError eosError) {
                                    // Any failure other than 36097 lifts the button so the loop
                                    // below can end.
                                    if (eosError.getErrorID() != 0) {
                                        // 36097 (0x00009001)
                                        if (eosError.getErrorID() != 36097) {
                                            buttonUp();
                                        }
                                    }
                                }
                            });
                } else {
                    // autofocus
                    EOSCore.getInstance().getConnectedCamera()
                            .autofocus(1, false, new EOSCompleteOperation() {
                                @Override
                                public void handleComplete(EOSError eosError) {
                                    if (eosError.getErrorID() != 0) {
                                        if (eosError.getErrorID() != 36097) {
                                            buttonUp();
                                        }
                                    }
                                }
                            });
                }
            }

            if (EOSCore.getInstance().getConnectedCamera() != null) {
                // Half-press loop, polled every 1 ms, runs until the button is up with no shot or
                // SW2 pending. While held, moving in or SW2 fires one complete shot, and
                // mfShootInSw1 keeps it from repeating. Releasing, or moving out without SW2,
                // sends shooting OFF.
                while (mfButtonDown || mfShootInSw1 || mfReleaseSw2) {
                    // start move in
                    if (mfButtonDown && !mfShootInSw1 && (mfMoveInSw1 || mfReleaseSw2)) {
                        mfShootInSw1 = true;
                        EOSCore.getInstance()
                                .getConnectedCamera()
                                .shooting(EOSShootType.EOS_SHOOT_TYPE_COMPLETELY, false, false,
                                        new EOSCompleteOperation() {
                                            @Override
                                            public void handleComplete(EOSError eosError) {
                                                if (eosError.getErrorID() != 0) {
                                                    // Shooting failed
                                                    if (mfReleaseButtonPushed) {
                                                        if (eosError.getErrorID() != 129) {
                                                            mfReleaseButtonPushed = false;
                                                        }
                                                    }
                                                    buttonUp();
                                                } else {
                                                    mfReleaseButtonPushed = true;
                                                    if (EOSCore.getInstance().getConnectedCamera() != null
                                                            && EOSCore.getInstance().getConnectedCamera()
                                                                    .isConnected()) {
                                                        EOSProperty driveModeProperty = EOSCore.getInstance()
                                                                .getConnectedCamera().getDriveMode();
                                                        int nDriveMode =
                                                                driveModeProperty != null
                                                                        && driveModeProperty.getData() != null ? ((Integer) driveModeProperty
                                                                        .getData()).intValue() : -1;

                                                        if (nDriveMode == 7
                                                                || nDriveMode == 16
                                                                || nDriveMode == 17) {
                                                            mfReleaseButtonPushed = false;
                                                        }
                                                    }
                                                }

                                                mLivePreview.updateLivePreview();
                                            }
                                        });
                    } else if (!mfButtonDown || (mfShootInSw1 && !mfMoveInSw1 && !mfReleaseSw2)) {
                        mfShootInSw1 = false;
                        EOSCore.getInstance().getConnectedCamera()
                                .shooting(EOSShootType.EOS_SHOOT_TYPE_OFF, true, false, new EOSCompleteOperation() {
                                    @Override
                                    public void handleComplete(EOSError arg0) {
                                    }
                                });
                    }
                    // wait
                    try {
                        Thread.sleep(1);
                    } catch (Exception e) {
                    }
                }
            }

            // release sw off
            if (EOSCore.getInstance().getConnectedCamera() != null) {
                if (EOSCore.getInstance().getConnectedCamera().getLiveViewState().getRemoteState() == 0) {
                    recoveryrReleaseOperation();
                } else {
                    // turn off autofocus
                    autofocusOff();
                }
            }

            return null;
        }

        void autofocusOff() {
            if (EOSCore.getInstance().getConnectedCamera() != null) {
                EOSCore.getInstance().getConnectedCamera()
                        .autofocus(0, false, new EOSCompleteOperation() {
                            @Override
                            public void handleComplete(EOSError eosError) {
                                // Retries every 200 ms for as long as the camera answers 129, with
                                // no retry limit.
                                if (eosError.getErrorID() == 129) {
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            autofocusOff();
                                        }
                                    }, 200);
                                }
                            }
                        });
            }
        }

        void releaseSwOff() {
            if (EOSCore.getInstance().getConnectedCamera() != null) {
                EOSCore.getInstance().getConnectedCamera()
                        .shooting(EOSShootType.EOS_SHOOT_TYPE_OFF, true, false, new EOSCompleteOperation() {
                            @Override
                            public void handleComplete(EOSError eosError) {
                                // Same 200 ms retry on 129 as autofocusOff, again with no limit.
                                if (eosError.getErrorID() == 129) {
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            releaseSwOff();
                                        }
                                    }, 200);
                                }
                            }
                        });
            }
        }

        EOSError releaseSw2() {
            Boolean fAutoFocus = true;

            // AF is skipped when the release mode is 1, or when it is 0 and the display property
            // is 3. Both Integers are unboxed here, so they must be set before this task runs.
            if (mnReleaseMode == 1 || (mnReleaseMode == 0 && mnDispProperty == 3)) {
                fAutoFocus = false;
            }

            EOSCore.getInstance()
                    .getConnectedCamera()
                    .shooting(EOSShootType.EOS_SHOOT_TYPE_COMPLETELY, fAutoFocus, false, new EOSCompleteOperation() {
                        @Override
                        public void handleComplete(EOSError eosError) {
                            if (eosError.getErrorID() != 0) {
                                // Shooting failed
                                if (mfReleaseButtonPushed) {
                                    if (eosError.getErrorID() != 129) {
                                        mfReleaseButtonPushed = false;
                                    }
                                }
                                buttonUp();
                            } else {
                                mfReleaseButtonPushed = true;
                                if (EOSCore.getInstance().getConnectedCamera() != null
                                        && EOSCore.getInstance().getConnectedCamera().isConnected()) {
                                    EOSProperty driveModeProperty = EOSCore.getInstance().getConnectedCamera()
                                            .getDriveMode();
                                    int nDriveMode =
                                            driveModeProperty != null && driveModeProperty.getData() != null ? ((Integer) driveModeProperty
                                                    .getData()).intValue() : -1;

                                    if (nDriveMode == 7 || nDriveMode == 16
                                            || nDriveMode == 17) {
                                        mfReleaseButtonPushed = false;
                                    }
                                }
                            }
                            mLivePreview.updateLivePreview();
                        }
                    });

            // Blocks the background thread until buttonUp(), whether the UI calls it or a failed
            // shot does.
            while (mfButtonDown) {
                try {
                    Thread.sleep(1);
                } catch (Exception e) {
                }
            }

            recoveryrReleaseOperation();
            buttonUp();
            return null;
        }

        /**
         * Recording starts with record(4) and stops with record(0) once the button is up. A failed
         * start lifts the button, so the stop command is still sent right away.
         */
        EOSError releaseRec() {
            EOSCore.getInstance().getConnectedCamera()
                    .record(4, false, new EOSCompleteOperation() {
                        @Override
                        public void handleComplete(EOSError eosError) {
                            if (eosError.getErrorID() != 0) {
                                buttonUp();
                            }
                        }
                    });

            while (mfButtonDown) {

                try {
                    Thread.sleep(1);
                } catch (Exception e) {
                }
            }

            EOSCore.getInstance().getConnectedCamera()
                    .record(0, false, new EOSCompleteOperation() {
                        @Override
                        public void handleComplete(EOSError eosError) {
                            if (eosError.getErrorID() != 0) {
                                buttonUp();
                            }
                        }
                    });
            return null;
        }

    }

    float GetDisplayInch() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Diagonal in inches: 1080x1920 px at 480 dpi gives 2.25 x 4.0 in, and sqrt(5.0625 + 16) ≈
        // 4.59.
        float wi = (float) dm.widthPixels / (float) dm.xdpi;
        float hi = (float) dm.heightPixels / (float) dm.ydpi;
        return (float) Math.sqrt((double) (wi * wi + hi * hi));
    }

    void driveLens(int inLensDirection, int inStep) {
        if (((TheApp) getApplication()).isCameraConnected()) {
            EOSCore.getInstance().getConnectedCamera()
                    .driveLens(inLensDirection, inStep, false, new EOSCompleteOperation() {
                        @Override
                        public void handleComplete(EOSError eosError) {
                        }
                    });
        }

        // The 500 ms fade of the command indicator is posted to mHandler and runs even when no
        // camera is connected. The animation is cleared from the view when it ends.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);

                animation.setDuration(500);
                mfCmdIndicatorView.startAnimation(animation);
                animation.setAnimationListener(new AnimationListener() {

                    public void onAnimationStart(Animation animation) {
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    public void onAnimationEnd(Animation animation) {
                        mfCmdIndicatorView.setAnimation(null);
                    }
                });
            }
        });
    }

    /**
     * Returns the MPF path when the camera supports MPF and the item is not RAW, otherwise the
     * image path. The result may be null, and the decode task skips such items. Non-RAW items
     * require a connected camera.
     */
    String getImageFilePathByCamera(EOSItem eosItem) {

        String imageFilePath;
        boolean isRaw = eosItem.getItemName().matches(".*\\.[cC][rR]2.*");
        if (isRaw) {
            imageFilePath = eosItem.getImagePath();
        } else if (EOSCore.getInstance().getConnectedCamera().getIsSupportMPF()) {
            imageFilePath = eosItem.getMpfPath();
        } else {
            imageFilePath = eosItem.getImagePath();
        }
        return imageFilePath;
    }

}
