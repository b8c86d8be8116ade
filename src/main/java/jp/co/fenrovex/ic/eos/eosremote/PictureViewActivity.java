/*
 * Full-screen viewer for the items on a connected camera. It builds an ordered item list from the
 * camera's item database, shows one item at a time in a PictureViewSlideView, and fetches images
 * whenever the slide view calls request(). Thumbnails come from a background thread that reads a
 * front-first queue. Full images come through AsyncDownloadRequestTask, which keeps only the
 * newest request, and are then scaled by AsyncDecodeResizeImage. Download and mail actions run as
 * an AsyncLinkOperation that waits on that same request task, while camera events reaching
 * handleEvent keep the list, the info panel and the slide view in step; the current selection is
 * shared with the rest of the app through TheApp.mnPictureTag.
 */
package jp.co.fenrovex.ic.eos.eosremote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrovex.eos.EOSCamera;
import com.fenrovex.eos.EOSCore;
import com.fenrovex.eos.EOSData;
import com.fenrovex.eos.EOSError;
import com.fenrovex.eos.EOSEvent;
import com.fenrovex.eos.EOSEventListener;
import com.fenrovex.eos.EOSItem;
import com.fenrovex.eos.EOSItemDatabase;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;

/**
 * Implements EOSEventListener so camera events arrive in handleEvent. It also implements the slide
 * view's callback interface, through which the slide view asks for bitmaps with request(), reports
 * taps with notify_TouchEvent and reports page changes with notify_SlideView.
 */
public class PictureViewActivity extends Activity
        implements EOSEventListener, PictureViewSlideView.PictureViewSlideViewI {

    /* index for mode switching button */
    final int DISP_THUMB_LIST = 0;
    /**
     * Values of the keyThumbnailDispListType preference. Here they only choose the back button's
     * icon, and grid is assumed when the key is missing.
     */
    final int DISP_THUMB_GRID = 1;

    /* index for display order settings button */
    final int SORT_TYPE_DATE = 0;
    /**
     * Values of keyThumbnailSortType read by createPictureList. Each one selects a different
     * database grouping, and date is the default.
     */
    final int SORT_TYPE_FOLDER = 1;
    final int SORT_TYPE_RATING = 2;

    /**
     * Values of keyThumbnailSortOrder. UP maps to EOS_ORDER_LOW_TO_HIGH and DOWN, the default, to
     * EOS_ORDER_HIGH_TO_LOW, both for the order of the groups and for the order inside each group.
     */
    final int SORT_ORDER_UP = 0;
    final int SORT_ORDER_DOWN = 1;

    /**
     * Items in display order, rebuilt by createPictureList on every resume. mnPictureIndex is the
     * position of the item on screen; notify_SlideView and the item-removal event copy it from the
     * slide view's selection so both stay the same.
     */
    List<EOSItem> mPictureList;
    Integer mnPictureIndex;
    PictureViewSlideView mSlideView;


    /* ToolBar Height */
    final int TITLE_BAR_HEIGHT_PORT = 44;
    /**
     * Bar heights in unscaled units, which always pass through MyUtilLib.scrDPI before use.
     * Portrait bars are 44 and landscape bars 36, chosen by getTopBarDefaultHeight and
     * getBottomBarDefaultHeight. TOOLBAR_ANIM_TIME is the slide duration in milliseconds for the
     * bars and the rating panel.
     */
    final int TITLE_BAR_HEIGHT_LAND = 36;
    final int TOOL_BAR_HEIGHT_PORT = 44;
    final int TOOL_BAR_HEIGHT_LAND = 36;
    final int TOOLBAR_ANIM_TIME = 120;

    /**
     * Bound to the main thread when created in onCreate. Background threads and camera callbacks
     * post view updates through it, because views may only be touched on that thread.
     */
    private Handler mHandler = null;

    private static final int MAX_STAR_NUM = 5;
    /**
     * View ids of the five star images, filled in onCreate. Index i holds star i+1, so making
     * entries 0..n-1 visible draws an n-star rating. The array is static, so every instance of the
     * activity shares it.
     */
    private static int[] mImgStarResID = new int[MAX_STAR_NUM];

    /**
     * The user's wishes for the title and tool bars and for the information panel. The panel is on
     * screen only when both flags are true. mfDisplayInfoPanel is written to the app's private
     * preferences in onPause and read back in onResume.
     */
    Boolean mfDisplayToolsPanel = false;
    Boolean mfDisplayInfoPanel = false;
    /**
     * True from AsyncLinkOperation's constructor until that task finishes or is cancelled. While
     * it is true, dispatchKeyEvent swallows the Back key.
     */
    Boolean mfAsyncLinkOperation = false;
    /**
     * Volatile because task callbacks set and clear these references while click handlers and
     * worker threads read them. A null mAsyncDecodeResizeImage tells
     * launchAsyncDecodeResizeImageTask to start a fresh decode task.
     */
    volatile AsyncLinkOperation mAsyncLinkOperation = null;
    volatile AsyncDecodeResizeImage mAsyncDecodeResizeImage = null;
    volatile AsyncDownloadRequestTask mAsyncDownloadRequestTask = null;
    /**
     * True while the "rating not possible" alert is on screen, so touches on the rating bar do not
     * stack further alerts. The alert's OK button, its cancel listener and onResume reset it.
     */
    private boolean mIsDuringAlertDisplayOnRatingBar = false;

    /**
     * Operation codes for AsyncLinkOperation. Download saves into the camera folder on external
     * storage with a progress dialog; mail attach saves into a .temp subfolder behind a wait
     * dialog and then sends an ACTION_SEND intent.
     */
    private static final int EXECUTE_DOWNLOAD = 1;
    private static final int EXECUTE_MAIL_ATTACH = 2;


    /**
     * Ids of the managed dialogs built in onCreateDialog. The GPS dialog reads the save-original
     * flag from its Bundle under KEY_SAVE_ORIGINAL_IMAGE.
     */
    static final int DIALOG_ASK_RESIZE = 0;
    static final int DIALOG_WARN_GPS_REMAIN = 1;
    static final String KEY_SAVE_ORIGINAL_IMAGE = "KEY_SAVE_ORIGINAL_IMAGE";

    /**
     * Read once from resources in onCreate. The first is the prefix shown before the aperture
     * value; the second is the pattern handed to SimpleDateFormat for the shooting date.
     */
    private String mAVUnitString;
    private String mShootDateFormat;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.picture_view);

        // Must exist before onResume starts any task or thread that posts through it.
        mHandler = new Handler();

        // FLAG_HARDWARE_ACCELERATED was added in API level 11, so it is requested only when
        // SDK_INT is above 10.
        if (Build.VERSION.SDK_INT > 10) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }

        mfAsyncLinkOperation = false;

        LinearLayout layoutActionbar = (LinearLayout)findViewById(R.id.layoutActionbar);
        // Returning true consumes every touch on the title bar, so taps there are not passed on to
        // views behind it.
        layoutActionbar.setOnTouchListener(new View.OnTouchListener() {
             public boolean onTouch(View v, MotionEvent event) {
                 return true;
             }
        });

        ImageButton btnBack = (ImageButton)findViewById(R.id.btn_return_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });

        SharedPreferences sPref
            = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The back button shows the icon of the list mode the user came from: the table icon for
        // DISP_THUMB_LIST and the tile icon for any other value.
        int nDispListType = sPref.getInt("keyThumbnailDispListType", DISP_THUMB_GRID);
        btnBack.setImageResource((nDispListType == DISP_THUMB_LIST)
                ? R.drawable.view_sw_table : R.drawable.view_sw_tile);

        Button btnDisplayInfo = (Button)findViewById(R.id.btnDisplayInfo);
        btnDisplayInfo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ToggleDisplayInfoPanel();
            }
        });

        // The activity is passed both as the context and as the callback interface. Adding the
        // slide view at index 0 of the FrameLayout draws it first, so the bars and panels from the
        // layout draw on top of it.
        mSlideView = new PictureViewSlideView(this, this, null, 0);

        FrameLayout layoutScreen = (FrameLayout)findViewById(R.id.layoutScreen);
        layoutScreen.addView(mSlideView, 0, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

        mImgStarResID[0] = R.id.picview_star_image1;
        mImgStarResID[1] = R.id.picview_star_image2;
        mImgStarResID[2] = R.id.picview_star_image3;
        mImgStarResID[3] = R.id.picview_star_image4;
        mImgStarResID[4] = R.id.picview_star_image5;

        mAVUnitString = getResources().getString(R.string.picview_av_unit);
        mShootDateFormat = getResources().getString(R.string.file_shootingdate_format);

        // Both the portrait and the landscape information layouts are present in the inflated
        // view. Clearing both here means the one switchLayoutSettingWithOrientation shows starts
        // out empty.
        View[] parentView = new View[2];
        parentView[0] = findViewById(R.id.picview_information_layout_portrait);
        parentView[1] = findViewById(R.id.picview_information_layout_landscape);
        for (int i = 0; i < 2; i++) {
            TextView textViewName = (TextView)parentView[i].findViewById(R.id.textName);
            textViewName.setText("");

            ((TextView)parentView[i].findViewById(R.id.picview_imagetype_text)).setText("");
            ((TextView)parentView[i].findViewById(R.id.textDate)).setText("");
            ((TextView)parentView[i].findViewById(R.id.textTv)).setText("");
            ((TextView)parentView[i].findViewById(R.id.textAv)).setText("");
            ((TextView)parentView[i].findViewById(R.id.textISO)).setText("");
            ((TextView)parentView[i].findViewById(R.id.picview_expcomp_text)).setText("");

            TextView textMovie;
            textMovie = (TextView)parentView[i].findViewById(R.id.textMovie);
            textMovie.setText("");

            // Each star view is null-checked, so a layout that lacks one of the five ids is
            // skipped rather than failing.
            for (int j = 0; j < MAX_STAR_NUM; j++) {
                ImageView imgStar = (ImageView)parentView[i].findViewById(mImgStarResID[j]);

                if (imgStar != null) {
                    imgStar.setVisibility(View.INVISIBLE);
                }
            }
        }

        /* Download button */
        ImageButton btnDownload = (ImageButton)findViewById(R.id.btn_download);
        // Download flow. A click is ignored when the list is empty or a link operation is not yet
        // FINISHED. Only stills and MP4 movies with support status 1 pass, and not CRW files.
        // External storage must then be writable and have enough space. Any failure shows
        // TheApp.displayAlertDialog with the code collected in err.
        btnDownload.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int err = 0;
                boolean flagPass = true;

                if (mPictureList.size() <= 0)
                    return;

                // A finished task object can stay referenced here, so only a task whose status is
                // not FINISHED blocks a new download.
                if (mAsyncLinkOperation != null) {
                    if (mAsyncLinkOperation.getStatus() != AsyncTask.Status.FINISHED) {
                        return;
                    }
                }

                EOSItem eosItem = mPictureList.get(mnPictureIndex);
                if (eosItem == null) {
                    return;
                }

                StringBuffer dispFileType = new StringBuffer();
                ((TheApp)getApplication()).getFileTypeDescription(eosItem, dispFileType);
                String fileExtension = new String(dispFileType);

                if ((eosItem.getItemType() == EOSItem.ItemType.EOS_ITEM_TYPE_STILL)
                        || ((eosItem.getItemType() == EOSItem.ItemType.EOS_ITEM_TYPE_MOVIE)
                                && isMp4(eosItem.getItemName()))) {
                    // Support status 1 alone is not enough: an item whose file-type description is
                    // CRW is still rejected with the same code as an unsupported item.
                    if (((TheApp)getApplication()).getEosItemSupportStatus(eosItem) == 1) {
                        if (fileExtension.equalsIgnoreCase("CRW")) {
                            flagPass = false;
                            err = 3;
                        }
                    }
                    else {
                        flagPass = false;
                        err = 3;
                    }
                } else
                {
                    flagPass = false;
                    err = 3;
                }

                if (flagPass)
                {
                    /* Storage check */
                    if (((TheApp)getApplication()).isExternalStorageWritable() == false) {
                        flagPass = false;
                        err = 7;
                    } else if (((TheApp)getApplication()).isExternalStorageAvailableSizeOverRequiredSize(0) == false) {
                        flagPass = false;
                        err = 8;
                    }
                }

                if (flagPass) {
                    SharedPreferences sPref
                        = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    // keySaveResizeImage decides the size. resizeSelect asks the user, but only
                    // for files that are neither MP4 nor CR2. resizeOff saves the original. Any
                    // other value, resizeOn by default, saves the resized image. An MP4 or CR2
                    // item under resizeSelect falls to the else branch and gets fNoResizeSave
                    // false.
                    String strResize
                        = sPref.getString("keySaveResizeImage", "resizeOn");
                    if (strResize.equals("resizeSelect")
                            && !isMp4(eosItem.getItemName())
                            && !isRaw(eosItem.getItemName())) {
                        // mAlertDialog is the last dialog returned by onCreateDialog. Checking
                        // isShowing keeps a second click from opening another copy of the resize
                        // or GPS dialog.
                        if (mAlertDialog == null || !mAlertDialog.isShowing()) {
                            myShowDialog(DIALOG_ASK_RESIZE, null);
                        }
                    } else {
                        boolean fNoResizeSave = false;

                        if (strResize.equals("resizeOff")) {
                            fNoResizeSave = true;
                        }

                        // When the saved file would keep GPS data the user chose not to save, the
                        // warning dialog takes the save-original flag and starts the download
                        // itself if the user presses OK.
                        if (isRemainGPSInfo(mPictureList.get(mnPictureIndex), fNoResizeSave)) {
                            if (mAlertDialog == null || !mAlertDialog.isShowing()) {
                                Bundle data = new Bundle();
                                data.putBoolean(KEY_SAVE_ORIGINAL_IMAGE, fNoResizeSave);
                                myShowDialog(DIALOG_WARN_GPS_REMAIN, data);
                            }
                        } else {
                            // The constructor shows the progress dialog at once on this main
                            // thread; execute() then runs the transfer in the background.
                            mAsyncLinkOperation
                                = new AsyncLinkOperation(EXECUTE_DOWNLOAD,
                                                         mPictureList.get(mnPictureIndex),
                                                         fNoResizeSave);
                            mAsyncLinkOperation.execute();
                        }
                    }
                }
                else
                {
                    TheApp.displayAlertDialog(PictureViewActivity.this, err);
                }
            }
        });

        /* Mail button */
        ImageButton btnMail = (ImageButton)findViewById(R.id.btn_mail);
        // Mail flow. It accepts only supported stills that are not CRW, and any non-null
        // mAsyncLinkOperation blocks it. onPostExecute and onCancelled clear that reference.
        // Failures of the type or storage checks each show their own alert code.
        btnMail.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                int err = 0;
                boolean flagPass = true;
                boolean flagStorage = false;

                if (mPictureList.size() <= 0)
                    return;

                if (mAsyncLinkOperation != null)
                    return;

                EOSItem eosItem = mPictureList.get(mnPictureIndex);
                if (eosItem == null) {
                    return;
                }

                StringBuffer dispFileType = new StringBuffer();
                ((TheApp)getApplication()).getFileTypeDescription(eosItem, dispFileType);
                String fileExtension = new String(dispFileType);

                if ((eosItem.getItemType() == EOSItem.ItemType.EOS_ITEM_TYPE_STILL)
                        && (((TheApp)getApplication()).getEosItemSupportStatus(eosItem) == 1)
                        && !(fileExtension.equalsIgnoreCase("CRW")))
                {
                    flagPass = true;
                }
                else
                {
                    flagPass = false;
                    err = 3;
                }

                if (flagPass)
                {
                    /* Storage check */
                    if(((TheApp)getApplication()).isExternalStorageWritable() == false) {
                        flagPass = false;
                        err = 7;
                    } else if (((TheApp)getApplication()).isExternalStorageAvailableSizeOverRequiredSize(0) == false) {
                        flagPass = false;
                        err = 8;
                    }

                    if (flagPass)
                    {
                        flagStorage = true;
                    } else {
                        TheApp.displayAlertDialog(PictureViewActivity.this, err);
                    }
                } else {
                    TheApp.displayAlertDialog(PictureViewActivity.this, err);
                }

                /* Start execute mail attach */
                if (flagStorage) {
                    // Mail attachments are always produced through the resize path (false).
                    // AsyncLinkOperation stores them in the .temp folder and opens the send intent
                    // from onPostExecute.
                    mAsyncLinkOperation
                        = new AsyncLinkOperation(EXECUTE_MAIL_ATTACH,
                                                 mPictureList.get(mnPictureIndex),
                                                 false);
                    mAsyncLinkOperation.execute();
                }
            }
        });

        /* Rating button */
        ImageButton btnRating = (ImageButton)findViewById(R.id.btn_rating);
        // The rating panel opens only when the camera storage is not write protected and, if a
        // camera is connected, its limited mode is EOS_SHOW_LIMITED_MODE_ALL; each refusal shows
        // its own alert code.
        btnRating.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (mPictureList.size() <= 0)
                    return;

                /* Write protect check */
                if (((TheApp)getApplication()).isStorageWriteProtected()) {
                    TheApp.displayAlertDialog(PictureViewActivity.this, 4);
                    return;
                }

                /* Limited check */
                if (EOSCore.getInstance().getConnectedCamera() != null) {
                    if (EOSCore.getInstance().getConnectedCamera().getShowLimitedMode() != EOSCamera.EOS_SHOW_LIMITED_MODE_ALL) {
                        TheApp.displayAlertDialog(PictureViewActivity.this, 5);
                        return;
                    }
                }

                switchRatingBar();
            }
        });

        /* Exit button of RatingBar */
        ImageButton btnRatingExit =
            (ImageButton)findViewById(R.id.picview_rating_exit_button);
        btnRatingExit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                switchRatingBar();
            }
        });

         /* Delete button */
        ImageButton btnDeleteExit = (ImageButton)findViewById(R.id.picview_delete_on_rating_button);
        // This delete button sits in the rating panel and the one at btn_delete sits in the tool
        // bar. Both go through deleteSelectPicture, which runs its own checks.
        btnDeleteExit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                if (mPictureList.size() <= 0)
                    return;

                deleteSelectPicture();
            }
        });

        /* Rating button change event */
        RatingBar ratingBarP = (RatingBar)findViewById(R.id.ratingBar);
        // Both orientation rating bars get listeners, because only one is visible at a time and
        // the other can become visible after rotation.
        ratingBarP.setOnRatingBarChangeListener(new RatingChangeListener());

        RatingBar ratingBarL = (RatingBar)findViewById(R.id.picview_imagerating_land);
        ratingBarL.setOnRatingBarChangeListener(new RatingChangeListener());

        RatingBar touchListenerP = (RatingBar)findViewById(R.id.ratingBar);
        touchListenerP.setOnTouchListener(new RatingTouchListener());

        RatingBar touchListenerL = (RatingBar)findViewById(R.id.picview_imagerating_land);
        touchListenerL.setOnTouchListener(new RatingTouchListener());

         /* Delete button */
        ImageButton btnDelete = (ImageButton)findViewById(R.id.btn_delete);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                if (mPictureList.size() <= 0)
                    return;

                deleteSelectPicture();
            }
        });

        FrameLayout toolbar = (FrameLayout)findViewById(R.id.layoutToolbar);
        toolbar.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // noop
                return true;
            }
        });
    }

    /**
     * Fires both for user drags and for the setRating calls made by UpdateInformationPanel.
     * updateItemRating sends a change only when the value differs from the item's current rating,
     * so a programmatic call with the current value sends nothing.
     */
    class RatingChangeListener implements RatingBar.OnRatingBarChangeListener {
        public void onRatingChanged(RatingBar inRatingBar,
                                    float rating,
                                    boolean fromUser)
        {
            updateItemRating((int)inRatingBar.getRating());
        }
    }

    /**
     * Guards touches on the rating bar. When the item's support status is not 1, the item is from
     * another camera, or the connected camera cannot set ratings, it shows one alert and returns
     * true to consume the touch so the bar keeps its value. When rating is allowed and no alert is
     * open, it returns false and the bar handles the touch.
     */
    class RatingTouchListener implements View.OnTouchListener {
        public boolean onTouch(View v, MotionEvent event)
        {
            int messageID = 0;
            EOSItem eosItem = mPictureList.get(mnPictureIndex);
            
            if (((TheApp)getApplication()).getEosItemSupportStatus(eosItem) == 1
                    && eosItem.getIsOtherCamera() == false) {
                if (EOSCore.getInstance().getConnectedCamera().getIsSupportSetRating() == false) {
                    messageID = R.string.msg_file_format_error;
                }
            } else {
                messageID = R.string.msg_file_format_error;
            }

            // Checking the flag prevents a new alert for each move event of the same gesture.
            if (messageID != 0 && mIsDuringAlertDisplayOnRatingBar == false) {
                mIsDuringAlertDisplayOnRatingBar = true;
                
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(PictureViewActivity.this);

                alertDialog.setMessage(messageID);

                alertDialog.setPositiveButton(R.string.alert_dialog_ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            mIsDuringAlertDisplayOnRatingBar = false;
                        }
                    }
                );

                alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface arg0) {
                        mIsDuringAlertDisplayOnRatingBar = false;
                    }
                });

                alertDialog.create();
                alertDialog.show();
            }

            // Returning the flag also consumes touches that arrive while an earlier alert is still
            // open, even on an item that allows rating.
            return mIsDuringAlertDisplayOnRatingBar;
        }
    }

    /**
     * The steps run in order. The list and mAsyncDownloadRequestTask are created before the
     * possible finish() at the end, because onPause still runs after finish() and uses both. The
     * thumbnail thread starts before the slide view is given its page count and selection, so
     * thumbnails that request() queues have a running consumer.
     */
    @Override
    protected void onResume() {
        super.onResume();

        ((TheApp)getApplication()).notifyActivityResumed();
        ((TheApp)getApplication()).InitEDSDK(this);

        // Returns false when the item named by TheApp.mnPictureTag is not in the rebuilt list; the
        // activity then finishes at the end of this method.
        boolean fSelPictFound = createPictureList();

        mAsyncDownloadRequestTask = new AsyncDownloadRequestTask();

        findViewById(R.id.btn_mail).setEnabled(true);
        mIsDuringAlertDisplayOnRatingBar = false;

        createDownloadThumbnailThread();

        mfDisplayInfoPanel = false;
        mfDisplayToolsPanel = true;

        // The info panel choice is restored from the app's private preference file, while the bars
        // always start shown.
        SharedPreferences pref =
                getSharedPreferences(TheApp.PREF_FILENAME, MODE_PRIVATE);

        mfDisplayInfoPanel = pref.getBoolean(TheApp.PREF_KEY_DISPLAYINFO, mfDisplayInfoPanel);

        // The orientation layout is applied before the panels change, because
        // ChangeDisplayInfoPanel picks its view by orientation and compares against isShown(). A
        // duration of 0 applies the starting state without visible motion.
        switchLayoutSettingWithOrientation();

        ChangeDisplayInfoPanel(mfDisplayInfoPanel, 0);
        ChangeDisplayToolsPanel(mfDisplayToolsPanel, 0);

        resetSlideViewMarginWithOrientation(mfDisplayToolsPanel);

        UpdateInformationPanel();

        mSlideView.set_MaxPage(mPictureList.size());
        mSlideView.set_SelectImageIndex(mnPictureIndex);

        mSlideView.notifyDataSetChanged();
        mSlideView.setVisibility(View.VISIBLE);

        // The viewer closes when the selected item is gone, the camera is disconnected or the
        // camera is in manual cleaning. All setup above has already run, so onPause finds every
        // object it releases.
        if (fSelPictFound == false
        || ((TheApp)getApplication()).isCameraConnected() == false
        || ((TheApp)getApplication()).isCameraInManualCleaning()) {
            finish();
        }
    }

    /**
     * Tear-down in roughly the reverse order of onResume. It stops transfers and the thumbnail
     * thread, clears the slide view, releases the camera lock, closes the SDK session, saves the
     * panel choice and finally notifies the app.
     */
    @Override
    protected void onPause() {
        // A running link operation is cancelled, its camera downloads are cancelled through
        // join(), and its dialogs are dismissed here. A cancelled AsyncTask gets onCancelled
        // instead of onPostExecute, so cleanupResource would not otherwise run.
        if (mAsyncLinkOperation != null) {
            if (mAsyncLinkOperation.getStatus() != AsyncTask.Status.FINISHED) {
                mAsyncLinkOperation.cancel(true);
                mAsyncDownloadRequestTask.join();
                mAsyncLinkOperation.cleanupResource();
            }
        }

        // This only clears the thumbnail queue and lowers the loop flag; the thread is not waited
        // for and leaves its loop by itself.
        joinDownloadThumbnailThread();

        mAsyncDownloadRequestTask.join();
        // With the field null, requestDownload returns at once for any late caller until onResume
        // creates a new task.
        mAsyncDownloadRequestTask = null;

        findViewById(R.id.btn_mail).setEnabled(false);

        mSlideView.clear();

        if (((TheApp)getApplication()).isCameraConnected()) {
            // Releases the camera lock that deleteSelectPicture may hold. Dismissing the delete
            // dialog below does not run its button or cancel listeners, which would otherwise
            // unlock it.
            EOSCore.getInstance().getConnectedCamera().unlock(EOSCamera.EOSLockType.EOS_LOCK_TYPE_NOMAL);
        }

        if (mDeleteAlertDialog != null) {
            mDeleteAlertDialog.dismiss();
            mDeleteAlertDialog = null;
        }

        (((TheApp)getApplication())).ExitEDSDK(this);

        SharedPreferences pref =
                getSharedPreferences(TheApp.PREF_FILENAME, MODE_PRIVATE);
        SharedPreferences.Editor e = pref.edit();

        e.putBoolean(TheApp.PREF_KEY_DISPLAYINFO, mfDisplayInfoPanel);
        e.commit();

        ((TheApp)getApplication()).notifyActivityPaused();

        super.onPause();
    }

    /**
     * Dispatches camera events. Disconnection, a display state value of 24 and storage formatting
     * close the viewer. Thumbnail and image download events feed the slide view. Content-change
     * and removal events keep mPictureList, the panel and the slide view consistent, and camera
     * errors may show a toast.
     */
    public void handleEvent(EOSEvent.EventType inEventType,
            Object inObject, EOSEvent inEvent) {
        if (inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_CAMERA_DISCONNECTED) {
            finish();
        } else if (inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_DISPSTATE_CHANGED) {
            Integer dispStatus = (Integer)inEvent.getEventArg();
            if (dispStatus.intValue() == 24) {
                finish();
            }
        } else if (inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_DOWNLOAD_THUMBNAIL) {
            EOSData.EOSDownloadThumbnail downloadThumbnail = (EOSData.EOSDownloadThumbnail)inEvent.getEventArg();
            if (downloadThumbnail != null) {
                Bitmap bitmap = downloadThumbnail.getImage();
                if (bitmap != null) {
                    EOSItem item = downloadThumbnail.getItem();
                    // Only a thumbnail whose item has orientation 1 is stored into the item's
                    // AdditionalItemParameter. The panel is refreshed only when that item is the
                    // one on screen, compared by file name ignoring case, while the slide view is
                    // always notified.
                    if (item.getOrientation() == 1) {
                        AdditionalItemParameter param
                            = ((TheApp)getApplication()).getItemParam(downloadThumbnail.getItem());
                        if (param != null) {
                            param.setThumb(bitmap);
                            EOSItem currentEosItem = mPictureList.get(mnPictureIndex);
                            if (currentEosItem.getItemName().equalsIgnoreCase(downloadThumbnail.getItem().getItemName())) {
                                UpdateInformationPanel();
                            }
                            mSlideView.notifyDataSetChanged();
                        }
                    }
                }
            }
        } else if (inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_DOWNLOAD_IMAGE) {
            // The full image for an item has arrived. Decoding and scaling run off the main thread
            // through launchAsyncDecodeResizeImageTask, which also merges several arrivals into
            // one decode.
            EOSItem eosItem = (EOSItem)inEvent.getEventArg();
            if (eosItem != null) {
                launchAsyncDecodeResizeImageTask(eosItem);
            }
        } else if (inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_ITEM_CONTENT_CHANGED) {
            UpdateInformationPanel();

            EOSItem eosItem = (EOSItem)inEvent.getEventArg();
            if (eosItem != null) {
                AdditionalItemParameter param
                    = ((TheApp)getApplication()).getItemParam(eosItem);
                if (param != null) {
                    // Clearing the cached thumbnail makes the next request() fetch it again. The
                    // slide view is refreshed only when the changed item is the one on screen.
                    param.setThumb(null);
                }
                if (mnPictureIndex == ((TheApp)getApplication()).indexOfEOSItem(mPictureList, eosItem)) {
                    mSlideView.notifyDataSetChanged();
                }
            }
        } else if (inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_ITEM_REMOVED) {
            // Worked case: with five items and index 2 shown, removing index 2 leaves four items.
            // delete_ImageIndex chooses the new selection inside the slide view, and
            // mnPictureIndex is copied from it. Removing the last remaining item resets
            // mnPictureTag to -1 and finishes.
            int nDelPicIndex = -1;

            EOSItem eosItem = (EOSItem) inEvent.getEventArg();
            if (eosItem != null) {
                nDelPicIndex = ((TheApp)getApplication()).indexOfEOSItem(mPictureList, eosItem);
            }

            if (nDelPicIndex != -1) {
                mPictureList.remove(nDelPicIndex);
                if (mPictureList.size() == 0) {
                    ((TheApp)getApplication()).mnPictureTag = -1;
                    finish();
                } else {
                    mSlideView.delete_ImageIndex(nDelPicIndex);
                    mnPictureIndex = mSlideView.get_SelectImageIndex();
                    UpdateInformationPanel();

                    mHandler.post(new Runnable() {
                        public void run() {
                            mSlideView.notifyDataSetChanged();
                        }
                    });
                }
            }
        } else if (inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_STORAGE_FORMATED) {
            ((TheApp)getApplication()).mnPictureTag = -1;
            finish();
        } else if (inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_CAMERA_ERROR) {
            // A toast appears only for EOS_ERR_DEVICE_BUSY, and only when TheApp does not count
            // the id as a cancel error. Every other id is silent, including
            // EOS_ERR_RESIZE_TO_SMALL_ITEM, which downloadEosCamera answers by downloading the
            // full image.
            EOSError eosError = (EOSError) inEvent.getEventArg();
            boolean isCancelError
                = ((TheApp) getApplication()).isEOSErrorCancelError(eosError.getErrorID());

            boolean displaysErrorMessage = true;
            String errorMessage = null;

            switch (eosError.getErrorID()) {
                case EOSError.EOS_ERR_RESIZE_TO_SMALL_ITEM:
                    displaysErrorMessage = false;
                    break;

                case EOSError.EOS_ERR_DEVICE_BUSY: /* camera busy */
                    errorMessage = getResources().getString(R.string.msg_camera_busy);
                    break;

                default:
                    displaysErrorMessage = false;
                     break;
            }

            if (!isCancelError && displaysErrorMessage) {
                Toast.makeText(PictureViewActivity.this, errorMessage,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Only ACTION_DOWN of Back is swallowed, and only while a link operation runs. Every other
     * key, and Back while idle, gets the default handling.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:

                    if (mfAsyncLinkOperation == true) {
                        return true;
                    }
                    break;

                default:
                    break;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * The activity receives rotation itself instead of being recreated. Bars, panels and rating
     * bars are reassigned for the new orientation, and the panel text is refilled in the layout
     * that is now in use.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        switchLayoutSettingWithOrientation();
        UpdateInformationPanel();
    }

    /**
     * The last dialog returned by onCreateDialog, read by the download click to avoid opening a
     * second resize or GPS dialog.
     */
    private Dialog mAlertDialog;

    @Override
    protected Dialog onCreateDialog(int id, Bundle data) {
        Dialog dialog = null;

        switch (id) {
            // Choice list: index 0 saves a resized image and index 1 the original. The negative
            // button only closes the dialog.
            case DIALOG_ASK_RESIZE: {
                CharSequence[] items = new CharSequence[]{
                        getString(R.string.pref_saveresizeimage_checkpref_value_on),
                        getString(R.string.pref_saveresizeimage_checkpref_value_off)
                };
                dialog = new AlertDialog.Builder(this)
                        .setNegativeButton(R.string.alert_dialog_cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                })
                        .setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {

                                boolean fNoResizeSave = false;

                                if (item == 1) {
                                    fNoResizeSave = true;
                                }

                                // Same GPS check as the download button. Without a warning,
                                // choosing the original first drops the item's cached image
                                // through deleteCacheItem. AsyncLinkOperation requests a download
                                // only when getImagePath() is null.
                                if (isRemainGPSInfo(mPictureList.get(mnPictureIndex), fNoResizeSave)) {
                                    Bundle data = new Bundle();

                                    data.putBoolean(KEY_SAVE_ORIGINAL_IMAGE, fNoResizeSave);
                                    myShowDialog(DIALOG_WARN_GPS_REMAIN, data);
                                } else {
                                    if (fNoResizeSave == true) {
                                        EOSCore.getInstance().getConnectedCamera().deleteCacheItem(
                                                mPictureList.get(mnPictureIndex),
                                                EOSCamera.EOSDeleteTarget.EOS_DELETE_TARGET_IMAGE);
                                    }
                                    mAsyncLinkOperation
                                            = new AsyncLinkOperation(EXECUTE_DOWNLOAD,
                                            mPictureList.get(mnPictureIndex),
                                            fNoResizeSave);
                                    mAsyncLinkOperation.execute();
                                }
                            }
                        }).create();
                break;
            }
            case DIALOG_WARN_GPS_REMAIN: {
                // If the Bundle lacks the key, the dialog assumes the original is wanted (true).
                boolean fNoResizeSave = data.getBoolean(KEY_SAVE_ORIGINAL_IMAGE, true);
                dialog = new AlertDialog.Builder(this).setMessage(R.string.msg_gps_remain_warning)
                        .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The cached image is dropped only for JPEG originals, the one
                                // still case that AsyncLinkOperation copies with copyFile instead
                                // of passing through saveDecodeResizeImage.
                                if (fNoResizeSave == true
                                        && isJpeg(mPictureList.get(mnPictureIndex).getItemName())) {
                                    EOSCore.getInstance().getConnectedCamera().deleteCacheItem(
                                            mPictureList.get(mnPictureIndex),
                                            EOSCamera.EOSDeleteTarget.EOS_DELETE_TARGET_IMAGE);
                                }
                                mAsyncLinkOperation
                                        = new AsyncLinkOperation(EXECUTE_DOWNLOAD,
                                        mPictureList.get(mnPictureIndex),
                                        fNoResizeSave);
                                mAsyncLinkOperation.execute();
                            }
                        })
                        .setNegativeButton(R.string.alert_dialog_cancel, null)
                        .create();
                break;
            }
        }

        mAlertDialog = dialog;

        return dialog;
    }

    /**
     * removeDialog forces onCreateDialog to run again, so the dialog is rebuilt with the new
     * Bundle instead of reusing a managed dialog built with older data.
     */
    private void myShowDialog(int inDialogID, Bundle inData) {
        removeDialog(inDialogID);
        showDialog(inDialogID, inData);
    }

    /**
     * True only when keySaveGpsInfo is off, the item carries GPS data, and the saved file is an
     * MP4 movie or a JPEG still kept at original size. Example: a JPEG with GPS under resizeOff
     * gives true, the same JPEG resized gives false, and with keySaveGpsInfo on the result is
     * always false.
     */
    private boolean isRemainGPSInfo(EOSItem inEosItem, boolean isSaveOrginalImage)
    {
        boolean isRemainGPS = false;
        SharedPreferences sPref
                = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean saveGPSInfo = sPref.getBoolean("keySaveGpsInfo", false);
        Map<String, Object> gpsInfoMap = inEosItem.getGps();
        if ((saveGPSInfo == false) && (gpsInfoMap != null) &&
                (((inEosItem.getItemType() == EOSItem.ItemType.EOS_ITEM_TYPE_MOVIE) &&
                        isMp4(inEosItem.getItemName())) ||
                        (((inEosItem.getItemType() == EOSItem.ItemType.EOS_ITEM_TYPE_STILL) &&
                                isJpeg(inEosItem.getItemName()) && isSaveOrginalImage)))) {
            isRemainGPS = true;
        }
        return isRemainGPS;
    }

    /**
     * Flips the user's panel choice and animates the panel in or out over 200 ms.
     */
    void ToggleDisplayInfoPanel() {
        mfDisplayInfoPanel = !mfDisplayInfoPanel.booleanValue();
        ChangeDisplayInfoPanel(mfDisplayInfoPanel, 200);
    }

    /**
     * A tap on the picture hides or shows both bars. The info panel follows the bars, but
     * mfDisplayInfoPanel keeps the user's choice. Example: with the panel on, hiding the bars
     * hides the panel while the flag stays true, and showing the bars again brings the panel back.
     */
    void ToggleDisplayToolsPanel() {
        mfDisplayToolsPanel = !mfDisplayToolsPanel.booleanValue();
        ChangeDisplayToolsPanel(mfDisplayToolsPanel, TOOLBAR_ANIM_TIME);

        Boolean fDisplayInfoPanel = (mfDisplayInfoPanel.booleanValue() == false)
                ? false : mfDisplayToolsPanel.booleanValue();
        ChangeDisplayInfoPanel(fDisplayInfoPanel, TOOLBAR_ANIM_TIME);
    }

    /**
     * Does nothing when the panel already matches ifDisplay, tested with isShown(), which also
     * requires every ancestor to be visible. Otherwise it slides the panel between its layout
     * bottom margin and 0 while fading between 0 and 1, then flips the visibility. A panel
     * appearing with margin M starts M pixels lower and rises into place.
     */
    void ChangeDisplayInfoPanel(Boolean ifDisplay, int inDelay) {
        int nDuration = inDelay;

        View infoLayout = getInformationLayoutView();

        if (ifDisplay.booleanValue() == infoLayout.isShown()) {
            return;
        }

        FrameLayout.LayoutParams infoLayoutParam =
                (FrameLayout.LayoutParams)infoLayout.getLayoutParams();
        int nFromY;
        int nToY;
        // isShown() is read before the visibility changes, so both animations describe leaving the
        // current state.
        if (infoLayout.isShown()) {
            nFromY = 0;
            nToY   = infoLayoutParam.bottomMargin;
        } else {
            nFromY = infoLayoutParam.bottomMargin;
            nToY   = 0;
        }
        TranslateAnimation animationT =
                new TranslateAnimation(
                        Animation.ABSOLUTE, 0,
                        Animation.ABSOLUTE, 0,
                        Animation.ABSOLUTE, nFromY,
                        Animation.ABSOLUTE, nToY
                );
        animationT.setDuration(nDuration);

        float nFromA;
        float nToA;
        if (infoLayout.isShown()) {
            nFromA = 1.0f;
            nToA   = 0.0f;
        } else {
            nFromA = 0.0f;
            nToA   = 1.0f;
        }
        AlphaAnimation animationA = new AlphaAnimation(nFromA, nToA);
        animationA.setDuration(nDuration);

        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(animationT);
        animationSet.addAnimation(animationA);

        infoLayout.startAnimation(animationSet);
        infoLayout.setVisibility(infoLayout.isShown() ? View.GONE : View.VISIBLE);
    }

    /**
     * Slides the title bar upward by its own height and the tool bar downward by its own height,
     * then gives the slide view margins for the bars that will be visible. In rating mode the
     * rating panel replaces the tool bar and is not animated here; the bottom margin then follows
     * the title bar's visibility.
     */
    void ChangeDisplayToolsPanel(Boolean ifDisplay, int inDelay) {
        int nDuration = inDelay;
        int nFromY;
        int nToY;
        TranslateAnimation animation;
        RectF rcMargin = new RectF(0f, 0f, 0f, 0f);

        View topLayout = (View)findViewById(R.id.layoutActionbar);
        View bottomLayout = (View)findViewById(R.id.layoutTools);

        if (ifDisplay.booleanValue() != topLayout.isShown()) {
            if (topLayout.isShown()) {
                nFromY = 0;
                // When hiding, the bar ends one full height above its place and the top margin is
                // 0, so the picture can use the freed space.
                nToY   = -topLayout.getHeight();
                rcMargin.top    = 0;
            } else {
                nFromY = -topLayout.getHeight();
                nToY   = 0;
                rcMargin.top    = MyUtilLib.scrDPI(getTopBarDefaultHeight());
            }

            animation = new TranslateAnimation(
                        Animation.ABSOLUTE, 0,
                        Animation.ABSOLUTE, 0,
                        Animation.ABSOLUTE, nFromY,
                        Animation.ABSOLUTE, nToY
                        );
            animation.setDuration(nDuration);
            topLayout.startAnimation(animation);
            // The visibility is flipped from isShown() rather than set from ifDisplay. The two
            // agree because this branch runs only when they differ.
            topLayout.setVisibility(topLayout.isShown() ? View.GONE : View.VISIBLE);
        }

        boolean isRatingMode = false;
        if (findViewById(R.id.layoutRating).getVisibility() == View.VISIBLE) {
            isRatingMode = true;
        }

        if (isRatingMode == true) {
            rcMargin.bottom = (topLayout.getVisibility() == View.VISIBLE)
                              ? MyUtilLib.scrDPI(getBottomBarDefaultHeight()) : 0;
        } else {
            if (ifDisplay.booleanValue() != bottomLayout.isShown()) {
                if (bottomLayout.isShown()) {
                    nFromY = 0;
                    nToY   = bottomLayout.getHeight();
                    rcMargin.bottom = 0;
                } else {
                    nFromY = bottomLayout.getHeight();
                    nToY   = 0;
                    rcMargin.bottom = MyUtilLib.scrDPI(getBottomBarDefaultHeight());
                }

                animation = new TranslateAnimation(
                        Animation.ABSOLUTE, 0,
                        Animation.ABSOLUTE, 0,
                        Animation.ABSOLUTE, nFromY,
                        Animation.ABSOLUTE, nToY
                        );
                animation.setDuration(nDuration);
                bottomLayout.startAnimation(animation);
                bottomLayout.setVisibility(bottomLayout.isShown() ? View.GONE : View.VISIBLE);
            }
        }

        mSlideView.setMargin(rcMargin);
    }


    /**
     * Applies the layout for the current orientation. One information layout and one rating bar
     * are used per orientation, bar heights and backgrounds switch between portrait and landscape
     * resources, and the info layout sits above the tool bar through a bottom margin equal to the
     * tool bar height. The slide view margins are reset at the end from mfDisplayToolsPanel.
     */
    void switchLayoutSettingWithOrientation() {
        Configuration config = this.getResources().getConfiguration();
        // The panel is visible only when both the user's panel choice and the bars are on.
        Boolean fDisplayInfoPanel = (mfDisplayInfoPanel.booleanValue() == false)
            ? false : mfDisplayToolsPanel.booleanValue();

        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            findViewById(R.id.picview_information_layout_portrait)
                    .setVisibility(fDisplayInfoPanel ? View.VISIBLE : View.GONE);
            findViewById(R.id.picview_information_layout_landscape)
                    .setVisibility(View.GONE);

            //information layout
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
            // This bottom margin lifts the panel above the tool bar. ChangeDisplayInfoPanel also
            // uses it as the distance the panel slides.
            params.setMargins(0, 0, 0, MyUtilLib.scrDPI(getBottomBarDefaultHeight()));
            findViewById(R.id.picview_information_layout_portrait).setLayoutParams(params);

            //title layout
            findViewById(R.id.layoutActionbar).setLayoutParams(
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.FILL_PARENT,
                            MyUtilLib.scrDPI(getTopBarDefaultHeight())));
            findViewById(R.id.layoutActionbar).setBackgroundResource(R.drawable.navbar_pt);
            findViewById(R.id.btn_return_back).setBackgroundResource(R.drawable.common_bar_btnbase_selector);
            findViewById(R.id.btnDisplayInfo).setBackgroundResource(R.drawable.common_bar_btnbase_selector);

            //bottom layout
            findViewById(R.id.layoutToolbar).setLayoutParams(
                    new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.FILL_PARENT,
                            MyUtilLib.scrDPI(getBottomBarDefaultHeight()),
                            Gravity.BOTTOM));
            findViewById(R.id.layoutTools).setBackgroundResource(R.drawable.navbar_pt);
            findViewById(R.id.layoutRating).setBackgroundResource(R.drawable.bar3);
            findViewById(R.id.picview_rating_exit_button).setBackgroundResource(R.drawable.common_bar_btnbase_selector);

            // rating bar for this orientation
            findViewById(R.id.ratingBar).setVisibility(View.VISIBLE);
            findViewById(R.id.picview_imagerating_land).setVisibility(View.GONE);
        } else {
            findViewById(R.id.picview_information_layout_portrait)
                    .setVisibility(View.GONE);
            findViewById(R.id.picview_information_layout_landscape)
                    .setVisibility(fDisplayInfoPanel ? View.VISIBLE : View.GONE);

            //information layout
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
            params.setMargins(0, 0, 0, MyUtilLib.scrDPI(getBottomBarDefaultHeight()));

            findViewById(R.id.picview_information_layout_landscape).setLayoutParams(params);

            //title layout
            findViewById(R.id.layoutActionbar).setLayoutParams(
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.FILL_PARENT,
                            MyUtilLib.scrDPI(getTopBarDefaultHeight())));
            findViewById(R.id.layoutActionbar).setBackgroundResource(R.drawable.bar_b);
            findViewById(R.id.btn_return_back).setBackgroundResource(R.drawable.common_bar_btnbase_land_selector);
            findViewById(R.id.btnDisplayInfo).setBackgroundResource(R.drawable.common_bar_btnbase_land_selector);

            //bottom layout
            findViewById(R.id.layoutToolbar).setLayoutParams(
                    new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.FILL_PARENT,
                            MyUtilLib.scrDPI(getBottomBarDefaultHeight()),
                            Gravity.BOTTOM));
            findViewById(R.id.layoutTools).setBackgroundResource(R.drawable.bar_b);
            findViewById(R.id.layoutRating).setBackgroundResource(R.drawable.bar_b2);
            findViewById(R.id.picview_rating_exit_button).setBackgroundResource(R.drawable.common_bar_btnbase_land_selector);

            // rating bar for this orientation
            findViewById(R.id.ratingBar).setVisibility(View.GONE);
            findViewById(R.id.picview_imagerating_land).setVisibility(View.VISIBLE);
        }

        resetSlideViewMarginWithOrientation(mfDisplayToolsPanel);
    }


    /**
     * Example: in portrait with the bars shown, the margins are top scrDPI(44) and bottom
     * scrDPI(44); landscape uses 36 for both, and with the bars hidden all four margins are 0.
     */
    private void resetSlideViewMarginWithOrientation(boolean in_IsShowingToolBar) {
        RectF rcMargin = new RectF(0f, 0f, 0f, 0f);

        if (in_IsShowingToolBar) {
            rcMargin.set(0, MyUtilLib.scrDPI(getTopBarDefaultHeight()), 0, MyUtilLib.scrDPI(getBottomBarDefaultHeight()));
        } else {
            rcMargin.set(0, 0, 0, 0);
        }

        mSlideView.setMargin(rcMargin);
    }

    /**
     * Returns the information layout for the current orientation. Panel updates and animations all
     * go through it, so the other orientation's layout is refilled only when
     * onConfigurationChanged calls UpdateInformationPanel.
     */
    View getInformationLayoutView() {
        View view;
        Configuration config = this.getResources().getConfiguration();
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            view = findViewById(R.id.picview_information_layout_portrait);
        } else {
            view = findViewById(R.id.picview_information_layout_landscape);
        }

        return view;
    }

    RatingBar getRatingBarWithOrientation()
    {
        RatingBar view;
        Configuration config = this.getResources().getConfiguration();
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            view = (RatingBar)findViewById(R.id.ratingBar);
        } else {
            view = (RatingBar)findViewById(R.id.picview_imagerating_land);
        }

        return view;
    }

    private int getTopBarDefaultHeight()
    {
        Configuration config = this.getResources().getConfiguration();
        return (config.orientation == Configuration.ORIENTATION_PORTRAIT)
            ? TITLE_BAR_HEIGHT_PORT
            : TITLE_BAR_HEIGHT_LAND;
    }

    private int getBottomBarDefaultHeight()
    {
        Configuration config = this.getResources().getConfiguration();
        return (config.orientation == Configuration.ORIENTATION_PORTRAIT)
            ? TOOL_BAR_HEIGHT_PORT
            : TOOL_BAR_HEIGHT_LAND;
    }

    /**
     * Fills the panel for mPictureList[mnPictureIndex]. Fields are cleared when the item has no
     * AdditionalItemParameter. Otherwise it shows the GPS and download icons, the movie container
     * icon, the name, file type, shooting date, stars and rating bar, and either the movie
     * duration or Tv, Av, ISO and exposure compensation. It always ends by writing the shown
     * item's tag, or -1, to TheApp.mnPictureTag and setting RESULT_OK.
     */
    void UpdateInformationPanel() {
        int nResultTag = -1;
        AdditionalItemParameter param;
        View parentView = (View)getInformationLayoutView();

        // An index outside 0..size-1, which includes any index on an empty list, leaves the panel
        // untouched and records tag -1.
        if (mnPictureIndex >= 0 && mnPictureIndex <= mPictureList.size() - 1) {
            EOSItem eosItem = mPictureList.get(mnPictureIndex);
            if (eosItem != null) {
                param = ((TheApp)getApplication()).getItemParam(eosItem);
                if (param == null) {
                    findViewById(R.id.picview_iteminfo_upper_layout).setVisibility(View.GONE);
                    TextView textViewName = (TextView)parentView.findViewById(R.id.textName);
                    textViewName.setText("");

                    ((TextView)parentView.findViewById(R.id.picview_imagetype_text)).setText("");
                    ((TextView)parentView.findViewById(R.id.textDate)).setText("");
                    ((TextView)parentView.findViewById(R.id.textTv)).setText("");
                    ((TextView)parentView.findViewById(R.id.textAv)).setText("");
                    ((TextView)parentView.findViewById(R.id.textISO)).setText("");
                    ((TextView)parentView.findViewById(R.id.picview_expcomp_text)).setText("");

                    TextView textMovie;
                    textMovie = (TextView)parentView.findViewById(R.id.textMovie);
                    textMovie.setText("");

                    for (int j = 0; j < MAX_STAR_NUM; j++) {
                        ImageView imgStar = (ImageView)parentView.findViewById(mImgStarResID[j]);

                        if (imgStar != null) {
                            imgStar.setVisibility(View.INVISIBLE);
                        }
                    }

                    getRatingBarWithOrientation().setRating(0);
                } else {
                    nResultTag = eosItem.getTag();

                    ((ImageView)findViewById(R.id.picview_itemtype_gps)).setVisibility(
                        (eosItem.getGps() != null) ? View.VISIBLE : View.GONE);
                    // The movie icon is chosen by extension: MP4 first, then AVI, and the MOV icon
                    // for anything else. For example, MVI_0001.MOV fails both tests and gets the
                    // MOV icon.
                    if (eosItem.getItemType() == EOSItem.ItemType.EOS_ITEM_TYPE_MOVIE) {
                        int resID;
                        if (isMp4(eosItem.getItemName())) {
                            resID = R.drawable.detail_image_movie_mp4;
                        } else if (isAvi(eosItem.getItemName())) {
                            resID = R.drawable.detail_image_movie_avi;
                        } else {
                            resID = R.drawable.detail_image_movie_mov;
                        }
                        ((ImageView)findViewById(R.id.picview_movietype_image)).setImageResource(resID);

                        findViewById(R.id.picview_itemtype_layout).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.picview_itemtype_layout).setVisibility(View.GONE);
                    }
                    ((ImageView)findViewById(R.id.picview_dlstate_image)).setVisibility(
                        (param.getDownloadStatus() == AdditionalItemParameter.SW_PARAM_ON) ? View.VISIBLE : View.GONE);

                    TextView textViewName;
                    textViewName = (TextView) parentView.findViewById(R.id.textName);
                    String fileName = eosItem.getItemName();
                    // The extension is cut at the last dot, so IMG_0001.JPG shows as IMG_0001.
                    textViewName.setText(fileName.substring(0, fileName.lastIndexOf('.')));

                    StringBuffer dispFileType = new StringBuffer();

                    ((TheApp)getApplication()).getFileTypeDescription(eosItem, dispFileType);

                    ((TextView)parentView.findViewById(R.id.picview_imagetype_text)).setText(dispFileType);

                    TextView textShootingDate = (TextView)parentView.findViewById(R.id.textDate);
                    if (eosItem.getShootingTime() != null) {
                        // The calendar and the formatter both use UTC, so the fields shown are the
                        // UTC fields of the timestamp whatever the device's time zone.
                        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                        calendar.setTimeInMillis(eosItem.getShootingTime().getTime());

                        SimpleDateFormat dateFormat = new SimpleDateFormat(mShootDateFormat);
                        dateFormat.setTimeZone(calendar.getTimeZone());

                        textShootingDate.setText(dateFormat.format(calendar.getTime()));
                    } else {
                        textShootingDate.setText("");
                    }

                    int nStarVal;

                    // Maps the rating enum to a count from 0 to 5, and an unknown value shows no
                    // stars. For EOS_RATING_VALUE_3 all five star views are hidden first, then the
                    // first three are shown.
                    switch (eosItem.getRating()) {
                        case EOS_RATING_VALUE_NONE:
                            nStarVal = 0;
                            break;
                        case EOS_RATING_VALUE_1:
                            nStarVal = 1;
                            break;
                        case EOS_RATING_VALUE_2:
                            nStarVal = 2;
                            break;
                        case EOS_RATING_VALUE_3:
                            nStarVal = 3;
                            break;
                        case EOS_RATING_VALUE_4:
                            nStarVal = 4;
                            break;
                        case EOS_RATING_VALUE_5:
                            nStarVal = 5;
                            break;
                        default:
                            nStarVal = 0;
                            break;
                    }

                    for (int i = 0; i < MAX_STAR_NUM; i++) {
                        ImageView imgStar = (ImageView)parentView.findViewById(mImgStarResID[i]);

                        if (imgStar != null) {
                            imgStar.setVisibility(View.INVISIBLE);
                        }
                    }

                    for (int i = 0; i < nStarVal; i++) {
                        ImageView imgStar = (ImageView)parentView.findViewById(mImgStarResID[i]);

                        if (imgStar != null) {
                            imgStar.setVisibility(View.VISIBLE);
                        }
                    }

                    int nRating;

                    // The same mapping drives the rating bar. setRating fires
                    // RatingChangeListener, but updateItemRating finds the value unchanged and
                    // sends nothing.
                    switch (eosItem.getRating()) {
                        case EOS_RATING_VALUE_NONE:
                            nRating = 0;
                            break;
                        case EOS_RATING_VALUE_1:
                            nRating = 1;
                            break;
                        case EOS_RATING_VALUE_2:
                            nRating = 2;
                            break;
                        case EOS_RATING_VALUE_3:
                            nRating = 3;
                            break;
                        case EOS_RATING_VALUE_4:
                            nRating = 4;
                            break;
                        case EOS_RATING_VALUE_5:
                            nRating = 5;
                            break;
                        default:
                            nRating = 0;
                            break;
                    }
                    getRatingBarWithOrientation().setRating(nRating);

                    if (eosItem.getItemType() == EOSItem.ItemType.EOS_ITEM_TYPE_MOVIE) {
                        parentView.findViewById(R.id.picview_information_layout_still).setVisibility(View.INVISIBLE);
                        parentView.findViewById(R.id.picview_information_layout_movie).setVisibility(View.VISIBLE);

                        TextView item = (TextView)parentView.findViewById(R.id.textMovie);
                        item.setText((eosItem.getMovieDuration() == null) ? "" : eosItem.getMovieDuration());
                    } else {
                        parentView.findViewById(R.id.picview_information_layout_movie).setVisibility(View.INVISIBLE);

                        /* 2: support status not known yet (no thumbnail) */
                        int nItemSupport = (eosItem.getThumbnailPath() != null)
                                ? eosItem.getItemSupport()
                                : 2;

                        // Tv, Av, ISO and exposure compensation appear only when the support value
                        // is 1; any other value hides the still block. A missing value shows as
                        // empty text, and Av gets mAVUnitString in front.
                        if (nItemSupport == 1) {
                            parentView.findViewById(R.id.picview_information_layout_still).setVisibility(View.VISIBLE);

                            TextView item = (TextView)parentView.findViewById(R.id.textTv);
                            item.setText((eosItem.getTv() == null) ? "" : eosItem.getTv());

                            item = (TextView)parentView.findViewById(R.id.textAv);
                            item.setText(
                                (eosItem.getAv() == null) ? "" : (mAVUnitString + eosItem.getAv()));

                            item = (TextView)parentView.findViewById(R.id.textISO);
                            item.setText((eosItem.getISO() == null) ? "" : eosItem.getISO());

                            item = (TextView)parentView.findViewById(R.id.picview_expcomp_text);
                            item.setText((eosItem.getExpComp() == null) ? "" : eosItem.getExpComp());
                        } else {
                            parentView.findViewById(R.id.picview_information_layout_still).setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }
        }

        ((TheApp)getApplication()).mnPictureTag = nResultTag;
        // The result intent carries no extras; the selection travels through mnPictureTag set just
        // above.
        Intent intent = new Intent();
        setResult(Activity.RESULT_OK, intent);
    }

    /**
     * Swaps the tool bar and the rating panel. Opening is immediate. Closing slides the panel down
     * by its height over TOOLBAR_ANIM_TIME and shows the tool bar again only if the bars are meant
     * to be visible.
     */
    void switchRatingBar() {
        LinearLayout layoutTool = (LinearLayout) findViewById(R.id.layoutTools);
        FrameLayout layoutRate = (FrameLayout) findViewById(R.id.layoutRating);

        if (layoutRate == null)
            return;

        if (layoutRate.getVisibility() != View.VISIBLE) {
            layoutTool.setVisibility(View.GONE);
            layoutRate.setVisibility(View.VISIBLE);
        } else {
            int nDuration = TOOLBAR_ANIM_TIME;
            TranslateAnimation animation;
            if (mfDisplayToolsPanel) {
                layoutTool.setVisibility(View.VISIBLE);
            }
            animation = new TranslateAnimation(
                    Animation.ABSOLUTE, 0,
                    Animation.ABSOLUTE, 0,
                    Animation.ABSOLUTE, 0,
                    Animation.ABSOLUTE, layoutRate.getHeight()
            );
            animation.setDuration(nDuration);
            layoutRate.startAnimation(animation);
            layoutRate.setVisibility(View.GONE);
        }

    }

    /**
     * Sends a new rating to the camera. A null list, an index outside 0..size-1 or a null item
     * does nothing.
     */
    void updateItemRating(int inRate) {
        if (mPictureList == null) {
            return;
        }

        if (mnPictureIndex < 0 || mnPictureIndex > mPictureList.size() - 1) {
            return;
        }

        EOSItem eosItem = mPictureList.get(mnPictureIndex);
        if (eosItem == null) {
            return;
        }

        int oldRate;
        switch (eosItem.getRating()) {
            case EOS_RATING_VALUE_NONE:
                oldRate = 0;
                break;
            case EOS_RATING_VALUE_1:
                oldRate = 1;
                break;
            case EOS_RATING_VALUE_2:
                oldRate = 2;
                break;
            case EOS_RATING_VALUE_3:
                oldRate = 3;
                break;
            case EOS_RATING_VALUE_4:
                oldRate = 4;
                break;
            case EOS_RATING_VALUE_5:
                oldRate = 5;
                break;
            default:
                oldRate = 0;
                break;
        }

        // Example: an item rated 3 with inRate 3 sends nothing, while inRate 0 sends 0. A call is
        // made only when a camera is connected, and its completion result is ignored.
        if (oldRate != inRate) { /* change rating */
            if (EOSCore.getInstance().getConnectedCamera() != null
                    && EOSCore.getInstance().getConnectedCamera().isConnected()) {
                EOSCore.getInstance().getConnectedCamera().setRating(
                        eosItem, inRate, false, new EOSCamera.EOSCompleteOperation() {
                            @Override
                            public void handleComplete(EOSError arg0) {
                            }
                        });
            }
        }
    }

    /**
     * Slide view callback. Type 0 asks for a thumbnail: the one cached in AdditionalItemParameter,
     * or else a queued camera download when the item has no thumbnail path and its support value
     * is not 2, or else the thumbnail file read through TheApp. A null bitmap is still passed to
     * set_Image. Type 1 asks for the full image of a still, with the thumbnail as a placeholder.
     */
    @Override
    public void request(int i_nImageIndex, int i_nImageType) {
        if (i_nImageIndex < 0
                || i_nImageIndex >= mPictureList.size()
                || EOSCore.getInstance().getConnectedCamera() == null
                || !EOSCore.getInstance().getConnectedCamera().isConnected())
            return;

        EOSItem eosItem = mPictureList.get(i_nImageIndex);
        AdditionalItemParameter param
                = ((TheApp)getApplication()).getItemParam(eosItem);

        /* item support 2: unsupported */
        boolean isSupportedItem = true;
        if (eosItem.getItemSupport() == 2) {
            isSupportedItem = false;
        }

        if (i_nImageType == 0) {
            Bitmap bmpThumb = param.getThumb();

            if (bmpThumb == null) {
                if (eosItem.getThumbnailPath() == null) {
                    if (eosItem.getItemSupport() != 2) {
                        addDownloadThumbnailList(eosItem);
                    }
                } else {
                    bmpThumb = ((TheApp)getApplication()).getItemThumbnail(eosItem);
                }
            }

            mSlideView.set_Image(i_nImageIndex, bmpThumb, isSupportedItem);
        } else if (i_nImageType == 1) {
            // The placeholder is skipped for a supported still whose page already holds a bitmap,
            // so a decoded full image is not replaced by the smaller thumbnail.
            if ((mSlideView.is_setBitmap(i_nImageIndex) == false)
                    || (!isSupportedItem)
                    || (eosItem.getItemType() != EOSItem.ItemType.EOS_ITEM_TYPE_STILL)) {
                Bitmap bmpThumb = param.getThumb();

                if (bmpThumb == null) {
                    if (eosItem.getThumbnailPath() == null) {
                        if (eosItem.getItemSupport() != 2) {
                            addDownloadThumbnailList(eosItem);
                        }
                    } else {
                        bmpThumb = ((TheApp) getApplication()).getItemThumbnail(eosItem);
                    }
                }

                mSlideView.set_Image(i_nImageIndex, bmpThumb, isSupportedItem);
            }

            if (eosItem.getItemType() == EOSItem.ItemType.EOS_ITEM_TYPE_STILL) {
                if (eosItem.getImagePath() == null) {
                    if (mAsyncDownloadRequestTask != null) {
                        SharedPreferences sPref
                                = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                        boolean fNoResizeSave
                                = sPref.getString("keySaveResizeImage",
                                "resizeOn").equals("resizeOff");

                        // Full images are requested without progress UI and with a 300 ms delay.
                        // Each new request moves the start time out again, so during fast swiping
                        // the worker starts only once the requests have paused for 300 ms and then
                        // takes the newest entry.
                        mAsyncDownloadRequestTask.requestDownload(
                                false, eosItem, 300,
                                fNoResizeSave, null);
                    }
                } else {
                    // The image is already cached on the device, so it only needs decoding and
                    // scaling.
                    launchAsyncDecodeResizeImageTask(eosItem);
                }
            }
        }
    }

    /**
     * Mode 1 is handled as a click; every other mode is ignored.
     */
    @Override
    public void notify_TouchEvent(int i_nEventMode, PointF iPoint) {
        switch (i_nEventMode) {
            case 1: /* click */
                ToggleDisplayToolsPanel();
                break;
            default:
                break;
        }
    }


    /**
     * On a page change, copies the slide view's selection and refills the panel, which also
     * updates mnPictureTag.
     */
    @Override
    public void notify_SlideView() {
        mnPictureIndex = mSlideView.get_SelectImageIndex();
        UpdateInformationPanel();
    }

    /**
     * Deletes the selected item, then each item reached through getGroupItem until that returns
     * null. Every deleteItem call is made without a completion callback.
     */
    void CameraDeleteSelectedItem() {
        if (EOSCore.getInstance().getConnectedCamera() != null
                && EOSCore.getInstance().getConnectedCamera().isConnected()) {

            int nIndex = mSlideView.get_SelectImageIndex();
            EOSItem eosItem = mPictureList.get(nIndex);
            while (eosItem != null) {
                EOSCore.getInstance().getConnectedCamera().deleteItem(eosItem, false, null);
                eosItem = eosItem.getGroupItem();
            }

        }
    }


    /**
     * Non-null while the delete confirmation is open. It blocks a second dialog and is dismissed
     * in onPause.
     */
    AlertDialog mDeleteAlertDialog = null;
    /**
     * Monitor held around downloadCancelAll in join and downloadEosCamera and around the thumbnail
     * downloads, so those camera calls from the main thread, the download worker and the thumbnail
     * thread do not overlap.
     */
    Object cancelObject = new Object();

    /**
     * Runs its guards in order: no download request running, support value 1, storage not write
     * protected, item not write protected, limited mode ALL, and catalog not building. Each
     * failure shows its alert code. It then takes the camera lock and shows the confirmation; OK,
     * Cancel and back-cancel all unlock while still connected and clear mDeleteAlertDialog, and OK
     * deletes first.
     */
    void deleteSelectPicture() {
        if (mAsyncDownloadRequestTask.isWorking()) {
            return;
        }

        EOSItem eosItem = mPictureList.get(mnPictureIndex);
        if (eosItem.getItemSupport() != 1) {
            TheApp.displayAlertDialog(this, 3);
            return;
        }

        if (((TheApp)getApplication()).isStorageWriteProtected()) {
            TheApp.displayAlertDialog(this, 4);
            return;
        }

        if (eosItem.getIsWriteProtect()) {
            TheApp.displayAlertDialog(this, 2);
            return;
        }

        /* Limited check */
        if (EOSCore.getInstance().getConnectedCamera() != null) {
            if (EOSCore.getInstance().getConnectedCamera().getShowLimitedMode() != EOSCamera.EOS_SHOW_LIMITED_MODE_ALL) {
                TheApp.displayAlertDialog(this, 5);
                return;
            }
        }

        if (EOSCore.getInstance().getConnectedCamera() != null) {
            if (EOSCore.getInstance().getConnectedCamera().getCtgFileState() == EOSCamera.EOS_CtgFileState_Building) {
                TheApp.displayAlertDialog(this, 9);
                return;
            }
        }

        if (mDeleteAlertDialog == null) {
            int err = TheApp.ERR_SDK_ERROR;

            if (((TheApp) getApplication()).isCameraConnected()) {
                // The confirmation opens only when the lock call returns error id 0; otherwise no
                // dialog appears.
                EOSError eosError = EOSCore.getInstance().getConnectedCamera().lock();
                if (eosError.getErrorID() == 0) {
                    err = 0;
                }

                if (err == 0) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

                    alertDialog.setMessage(R.string.alert_dialog_delete_picture);

                    alertDialog.setNegativeButton(R.string.alert_dialog_cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    if (((TheApp)getApplication()).isCameraConnected()) {
                                        EOSCore.getInstance().getConnectedCamera().unlock(EOSCamera.EOSLockType.EOS_LOCK_TYPE_NOMAL);
                                    }
                                    mDeleteAlertDialog = null;
                                }
                            }
                    );

                    alertDialog.setPositiveButton(R.string.alert_dialog_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    CameraDeleteSelectedItem();
                                    if (((TheApp)getApplication()).isCameraConnected()) {
                                        EOSCore.getInstance().getConnectedCamera().unlock(EOSCamera.EOSLockType.EOS_LOCK_TYPE_NOMAL);
                                    }
                                    mDeleteAlertDialog = null;
                                }
                            }
                    );

                    alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface arg0) {
                            if (((TheApp)getApplication()).isCameraConnected()) {
                                EOSCore.getInstance().getConnectedCamera().unlock(EOSCamera.EOSLockType.EOS_LOCK_TYPE_NOMAL);
                            }
                            mDeleteAlertDialog = null;
                        }
                    });

                    mDeleteAlertDialog = alertDialog.create();
                    mDeleteAlertDialog.show();

                }
            }
        }
    }

    /**
     * Decodes the item's cached image at a size that fits the camera's resize box, applies the
     * EXIF rotation and returns the bitmap. It returns null when there is no image path, the
     * bounds cannot be read, or every decode attempt runs out of memory.
     */
    Bitmap DecodeResizeImage(EOSItem iEosItem)
    {
        Bitmap bmpReturn = null;
        
        if (iEosItem.getImagePath() != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();

            // This first pass reads only the dimensions. With inJustDecodeBounds the returned
            // bitmap is null and is replaced below.
            options.inJustDecodeBounds = true;
            bmpReturn = BitmapFactory.decodeFile(iEosItem.getImagePath(), options);

            if ((options.outWidth > 0) && (options.outHeight > 0)) {
                // 縮小比の計算
                int nCameraTypeOfResizeSizeWi = EOSCore.getInstance().getConnectedCamera().getTypeOfResizeSize();
                int nCameraTypeOfResizeSizeHi = 0;

                // The box width comes from the camera. The code pairs 1920 with height 1280 and
                // 2304 with height 1536.
                if (nCameraTypeOfResizeSizeWi == 1920) {
                    nCameraTypeOfResizeSizeHi = 1280;
                } else if (nCameraTypeOfResizeSizeWi == 2304) {
                    nCameraTypeOfResizeSizeHi = 1536;
                }

                int owi = options.outWidth;
                int ohi = options.outHeight;
                int dwi = Math.min(nCameraTypeOfResizeSizeWi, options.outWidth);
                int dhi = Math.min(nCameraTypeOfResizeSizeHi, options.outHeight);

                // Fits the source aspect ratio inside the box by cross-multiplying. Example:
                // 4000x3000 into 1920x1280 gives 4000*1280 = 5,120,000, which is not above
                // 3000*1920 = 5,760,000, so the width becomes 4000*1280/3000 = 1706 and the target
                // is 1706x1280.
                if ((owi * dhi) > (ohi * dwi)) {
                    dhi = (ohi * dwi) / owi;
                } else {
                    dwi = (owi * dhi) / ohi;
                }

                options.inJustDecodeBounds = false;
                float dSampleSize = (float)Math.max(
                        (float)options.outWidth / (float)dwi,
                        (float)options.outHeight / (float)dhi);
                // Rounds the ratio up to a sample size of 1, 2, 4 or 8 with a 0.01 tolerance. For
                // the example, max(4000/1706, 3000/1280) is about 2.34, which gives 4, so the
                // decode is about 1000x750, already inside the box.
                options.inSampleSize = (dSampleSize < 1.01) ? 1 :
                        (dSampleSize < 2.01) ? 2 :
                                (dSampleSize < 4.01) ? 4 : 8;

                // On OutOfMemoryError the sample size is doubled, at most twice (4 to 8 to 16 in
                // the example). If every attempt fails, bmpReturn stays null from the bounds pass.
                try {
                    bmpReturn = BitmapFactory.decodeFile(iEosItem.getImagePath(), options);
                } catch (OutOfMemoryError e) {
                    try {
                        options.inSampleSize *= 2;
                        bmpReturn = BitmapFactory.decodeFile(iEosItem.getImagePath(), options);
                    } catch (OutOfMemoryError ex) {

                        try {
                            options.inSampleSize *= 2;
                            bmpReturn = BitmapFactory.decodeFile(iEosItem.getImagePath(), options);
                        } catch (OutOfMemoryError exx) {
                            exx.printStackTrace();
                        }
                    }
                }

                // 回転 (EXIF orientation)
                int rotate = 0;

                // Rotation comes from the EXIF orientation values 1, 3, 6 and 8; any other value
                // leaves 0.
                switch (iEosItem.getOrientation()) {
                    case 1:
                        rotate = 0;
                        break;
                    case 3:
                        rotate = 180;
                        break;
                    case 6:
                        rotate = 90;
                        break;
                    case 8:
                        rotate = 270;
                        break;
                }

                // The sizes are clamped again to the decoded bitmap. In the 1000x750 example
                // nothing remains to scale, so the bitmap is rewritten only when a rotation is
                // needed.
                if (bmpReturn != null) {
                    owi = bmpReturn.getWidth();
                    ohi = bmpReturn.getHeight();
                    dwi = Math.min(dwi, owi);
                    dhi = Math.min(dhi, ohi);

                    if ((rotate != 0) || (dwi != owi) || (dhi != ohi)) {
                        // Scaling and rotation go through a temporary file eosremote.jpg at the
                        // root of external storage. It is decoded back at sample size 1, or 2 on
                        // OutOfMemoryError, and deleted whether or not resizeBitmap succeeded. If
                        // resizeBitmap returns non-zero, the unrotated bitmap is returned.
                        String dstPath = new String(Environment.getExternalStorageDirectory().getPath()
                                + "/" + "eosremote.jpg");
                        int err = 0;

                        err = MyUtilLib.resizeBitmap(
                                bmpReturn, dstPath, dwi, dhi, bmpReturn.getWidth(), bmpReturn.getHeight(), rotate);
                        if (err == 0) {
                            bmpReturn.recycle();

                            options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;
                            bmpReturn = BitmapFactory.decodeFile(dstPath, options);
                            if ((options.outWidth > 0) && (options.outHeight > 0)) {

                                options.inJustDecodeBounds = false;
                                try {
                                    options.inSampleSize = 1;
                                    bmpReturn = BitmapFactory.decodeFile(dstPath, options);
                                } catch (OutOfMemoryError e) {
                                    try {
                                        options.inSampleSize *= 2;
                                        bmpReturn = BitmapFactory.decodeFile(dstPath, options);
                                    } catch (OutOfMemoryError ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        }
                        File file = new File(dstPath);
                        file.delete();
                    }
                }
            }
        }

        return bmpReturn;
    }


    /**
     * Decode task that merges requests. request_decode can add items while it runs. Each loop pass
     * takes only the newest item, drops the others, and recycles the previous result before
     * decoding again. Only the last bitmap reaches onPostExecute, which shows it if its item is
     * still the selected page and recycles it otherwise.
     */
    public class AsyncDecodeResizeImage extends AsyncTask<Void, Void, Bitmap>
    {
        private final CountDownLatch mCountDownLatch = new CountDownLatch(1);
        EOSItem mDecodeEosItem;
        List<EOSItem> mEosItemList = new ArrayList<EOSItem>();
        
        AsyncDecodeResizeImage(EOSItem iEosItem)
        {
            request_decode(iEosItem);
        }
        
        void request_decode(EOSItem iEosItem)
        {
            synchronized (mEosItemList) {
                mEosItemList.add(iEosItem);
            }
        }

        @Override
        protected Bitmap doInBackground(Void... arg0)
        {
            Bitmap bmpReturn = null;
            Thread currentThread = Thread.currentThread();

            currentThread.setPriority(Thread.MIN_PRIORITY);

            // size() is read outside the lock; the synchronized block checks again before taking
            // the newest entry.
            while (mEosItemList.size() > 0)
            {
                synchronized (mEosItemList) {
                    mDecodeEosItem = (mEosItemList.size() > 0) ? mEosItemList.get(mEosItemList.size()-1) : null;
                    mEosItemList.clear();
                }

                // Items with no cached image path are skipped and produce no bitmap.
                if (mDecodeEosItem != null && mDecodeEosItem.getImagePath() != null)
                {
                    if (bmpReturn != null) {
                        bmpReturn.recycle();
                    }
                    
                    bmpReturn = DecodeResizeImage(mDecodeEosItem);
                }
            }

            return bmpReturn;
        }

        @Override
        protected void onPostExecute(Bitmap result)
        {
            if (result != null) {
                int nIndex = ((TheApp)getApplication()).indexOfEOSItem(mPictureList, mDecodeEosItem);
                if (nIndex != -1 && mnPictureIndex == nIndex) {
                    if (mSlideView != null) {
                        mSlideView.set_Image(mnPictureIndex, result, true);
                    }
                } else {
                    result.recycle();
                }
            }

            // Clearing mAsyncDecodeResizeImage lets launchAsyncDecodeResizeImageTask start a fresh
            // task for the next request.
            mCountDownLatch.countDown();
            mAsyncDecodeResizeImage = null;
            mDecodeEosItem = null;
        }

        @Override
        protected void onCancelled()
        {
            mCountDownLatch.countDown();
            mAsyncDecodeResizeImage = null;
            mDecodeEosItem = null;
            super.onCancelled();
        }
    }

    /**
     * Starts a task when none is referenced, and otherwise hands the item to the running one,
     * which picks it up on its next loop pass.
     */
    void launchAsyncDecodeResizeImageTask(EOSItem inEosItem)
    {
        if (mAsyncDecodeResizeImage == null) {
            mAsyncDecodeResizeImage = new AsyncDecodeResizeImage(inEosItem);
            mAsyncDecodeResizeImage.execute();
        } else {
            mAsyncDecodeResizeImage.request_decode(inEosItem);
        }
    }


    int syncDownload(EOSItem eosItem)
    {
        return 0;
    }


    /**
     * Builds the ordered list from the connected camera's item database using the stored sort type
     * and order, then finds the item whose tag equals TheApp.mnPictureTag. Without a connected
     * camera or a database, or with an unknown sort type, the list is empty and the result is
     * false.
     */
    boolean createPictureList() {
        EOSItemDatabase.EOSItemDatabaseInfo info;
        List<Object> mList;
        List<EOSItem> pictureList = new ArrayList<EOSItem>();

        SharedPreferences sPref
            = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        int nSortType = sPref.getInt("keyThumbnailSortType", SORT_TYPE_DATE);
        int nSortOrder = sPref.getInt("keyThumbnailSortOrder", SORT_ORDER_DOWN);

        if (((TheApp)getApplication()).isCameraConnected() == true
            && EOSCore.getInstance().getConnectedCamera() != null) {
            EOSItemDatabase database = EOSCore.getInstance().getConnectedCamera().getCameraItemDatabase();
            if (database != null) {
                switch (nSortType) {
                // Date order: days run in the chosen direction. Within a day, items are sorted by
                // file number and then by date, both in the same direction.
                case SORT_TYPE_DATE: {
                    info = database.getDatabaseInfo(EOSItemDatabase.DatabaseInfoType.EOS_DATABASE_INFO_DATE_YEAR_MONTH_DAY,
                            (nSortOrder == SORT_ORDER_UP) ? EOSItemDatabase.DatabaseOrder.EOS_ORDER_LOW_TO_HIGH : EOSItemDatabase.DatabaseOrder.EOS_ORDER_HIGH_TO_LOW);
                    mList = info.getInfoList();
                    for (Object obj : mList) {
                        EOSItemDatabase.EOSDateInfo folderInfo = (EOSItemDatabase.EOSDateInfo) obj;
                        List<EOSItem> itemList = database.getItemListDate(folderInfo.getYear(), folderInfo.getMonth(), folderInfo.getDay());
                        database.sortItemListFileNumber((nSortOrder == SORT_ORDER_UP)
                                ? EOSItemDatabase.DatabaseOrder.EOS_ORDER_LOW_TO_HIGH
                                : EOSItemDatabase.DatabaseOrder.EOS_ORDER_HIGH_TO_LOW, itemList);
                        database.sortItemListDate((nSortOrder == SORT_ORDER_UP)
                                ? EOSItemDatabase.DatabaseOrder.EOS_ORDER_LOW_TO_HIGH
                                : EOSItemDatabase.DatabaseOrder.EOS_ORDER_HIGH_TO_LOW, itemList);
                        pictureList.addAll(itemList);
                    }
                } break;
                // Folder order: folders run in the chosen direction, and items within each folder
                // by file number.
                case SORT_TYPE_FOLDER: {
                    info = database.getDatabaseInfo(EOSItemDatabase.DatabaseInfoType.EOS_DATABASE_INFO_DIRECTORY,
                            (nSortOrder == SORT_ORDER_UP) ? EOSItemDatabase.DatabaseOrder.EOS_ORDER_LOW_TO_HIGH : EOSItemDatabase.DatabaseOrder.EOS_ORDER_HIGH_TO_LOW);
                    mList = info.getInfoList();
                    for (Object obj : mList) {
                        EOSItemDatabase.EOSFolderInfo folderInfo = (EOSItemDatabase.EOSFolderInfo) obj;
                        List<EOSItem> itemList = database.getItemListFolder(folderInfo.getName());
                        database.sortItemListFileNumber((nSortOrder == SORT_ORDER_UP)
                                ? EOSItemDatabase.DatabaseOrder.EOS_ORDER_LOW_TO_HIGH
                                : EOSItemDatabase.DatabaseOrder.EOS_ORDER_HIGH_TO_LOW, itemList);
                        pictureList.addAll(itemList);
                    }
                } break;
                // Rating order: rating groups run in the chosen direction, and each group's items
                // are sorted by rating.
                case SORT_TYPE_RATING: {
                    info = database.getDatabaseInfo(EOSItemDatabase.DatabaseInfoType.EOS_DATABASE_INFO_RATING,
                            (nSortOrder == SORT_ORDER_UP) ? EOSItemDatabase.DatabaseOrder.EOS_ORDER_LOW_TO_HIGH : EOSItemDatabase.DatabaseOrder.EOS_ORDER_HIGH_TO_LOW);
                    mList = info.getInfoList();
                    for (Object obj : mList) {
                        EOSItemDatabase.EOSRatingInfo ratingInfo = (EOSItemDatabase.EOSRatingInfo) obj;
                        List<EOSItem> itemList = database.getItemListRating(ratingInfo.getRating());
                        database.sortItemListRating((nSortOrder == SORT_ORDER_UP)
                                ? EOSItemDatabase.DatabaseOrder.EOS_ORDER_LOW_TO_HIGH
                                : EOSItemDatabase.DatabaseOrder.EOS_ORDER_HIGH_TO_LOW, itemList);
                        pictureList.addAll(itemList);
                    }
                } break;
                }
            }
        }

        boolean fFound = false;
        int nIndex = 0;

        // The index defaults to 0 when no tag matches, but the result is then false and onResume
        // finishes.
        for (int i = 0; i < pictureList.size(); ++i) {
            EOSItem eosItem = pictureList.get(i);
            if (((TheApp)getApplication()).mnPictureTag == eosItem.getTag()) {
                nIndex = i;
                fFound = true;
                break;
            }
        }

        mPictureList = pictureList;
        mnPictureIndex = nIndex;

        return fFound;
    }

    /********************************************************************
     * Progress UI Functions
     ********************************************************************/
    private ProgressBar mProgressXferCount;
    private ProgressBar mProgressXferRate;
    
    /**
     * Posted to the main thread, and skipped when no progress dialog is open, so the mail path
     * with its wait dialog ignores rate updates.
     */
    void setProgressXferRate(final int inProgress) {
        if (progressDialog != null && mProgressXferRate != null) {
            mHandler.post(new Runnable() {
                public void run() {
                    if (mProgressXferRate.getVisibility() == View.VISIBLE) {
                        mProgressXferRate.setProgress(inProgress);
                    }
                }
            });
        }
    }

    /**
     * Called by AsyncLinkOperation with itemIndex 0 and a count maximum of 1. Modes 0 and 1 show
     * "0/1" with both bars at 0, and mode 1 also puts the item's thumbnail in the dialog. Mode 2
     * shows "0/1" with the secondary bar at 1. Mode 3 shows "1/1" with both bars at 1.
     */
    void setXferProgress(final int mode, final int itemIndex, final EOSItem eosItem) {
        if (progressDialog == null) {
            return;
        }

        if (progressDialog.findViewById(R.id.progress_xfer_count) == null) {
            return;
        }

        Runnable runnable = new Runnable() {
            public void run() {                
                if (mode == 1) {
                    Bitmap bmpThumb = ((TheApp)getApplication()).getItemThumbnail(eosItem);
                    if (bmpThumb != null) {
                        ((ImageView)progressDialog.findViewById(R.id.imageView)).setImageBitmap(bmpThumb);
                    }
                }

                ((TextView)progressDialog.findViewById(R.id.text_progress)).setText(
                        String.format("%d/%d", (mode == 3) ? itemIndex + 1 : itemIndex, mProgressXferCount.getMax()));

                mProgressXferCount.setProgress((mode == 3) ? itemIndex + 1 : itemIndex);
                mProgressXferCount.setSecondaryProgress((mode >= 2) ? itemIndex + 1 : itemIndex);
            }
        };

        mHandler.post(runnable);
    }
    
    /*********************************************************************
     *  非同期ダウンロード要求タスク
     *********************************************************************/
    public class AsyncDownloadRequestTask
    {
        /**
         * One queued request: the item, whether progress callbacks drive the rate bar, whether to
         * keep the original size, and a file path, which is non-null only for MP4 downloads
         * started by AsyncLinkOperation.
         */
        private class DownloadEntry {
            EOSItem eosItem;
            Boolean fProgress;
            Boolean fNoResizeSave;
            String strFilePath;
        }

        /**
         * Queue where the newest request wins. requestDownload appends an entry, sets the earliest
         * start time to now plus the delay, and starts a worker if none is running. The worker
         * waits for that time, keeps only the newest entry and downloads it unless it is already
         * in flight. isWorking stays true until the queue is empty after a pass; wait_download and
         * deleteSelectPicture rely on it.
         */
        List<DownloadEntry> mDwonloadList = new ArrayList<DownloadEntry>();
        /**
         * The item now being downloaded. The completion callback clears it, which releases the
         * worker's wait loop.
         */
        volatile EOSItem mRequestEosItem = null;
        volatile boolean isWorking = false;
        volatile long mnStart = 0;
        volatile AsyncDownloadRequestTaskSub mSubTask = null;
        /**
         * Error of the most recent completed download, read by AsyncLinkOperation after
         * wait_download.
         */
        EOSError mEosError = null;


        void requestDownload(boolean infProgress, EOSItem inEosItem,
                             int inDelay, boolean ifNoResizeSave, String inStrFilePath)
        {
            if (mAsyncDownloadRequestTask == null)
                return;

            DownloadEntry entry = new DownloadEntry();

            entry.fProgress = infProgress;
            entry.eosItem = inEosItem;
            entry.fNoResizeSave = ifNoResizeSave;
            entry.strFilePath = inStrFilePath;
            synchronized (mDwonloadList) {
                mDwonloadList.add(entry);
            }

            // Every request restarts the delay. For example, two requests 100 ms apart with a 300
            // ms delay start no earlier than 300 ms after the second.
            mnStart = System.currentTimeMillis() + inDelay;

            // The flag is set before the worker starts, so a second call on the same thread does
            // not start another worker.
            if (isWorking == false){
                isWorking = true;

                mSubTask = new AsyncDownloadRequestTaskSub();
                mSubTask.execute();
            }
        }


        boolean isWorking() {
            return isWorking;
        }


        /**
         * Polls every 100 ms until the worker clears isWorking. It blocks the calling thread, so
         * AsyncLinkOperation calls it from doInBackground.
         */
        public void wait_download()
        {
            while (isWorking == true) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                }
            }
        }

        
        /**
         * Cancels every camera download and drops the queued entries. It does not wait for the
         * worker to stop.
         */
        void join() {

            if (((TheApp)getApplication()).isCameraConnected()) {
                synchronized(cancelObject) {
                    EOSCore.getInstance().getConnectedCamera().downloadCancelAll(
                            EOSCamera.EOSCancelTarget.EOS_CANCEL_TARGET_ALL, true, null);
                }
            }

            synchronized (mDwonloadList) {
                mDwonloadList.clear();
            }
        }


        public class AsyncDownloadRequestTaskSub extends AsyncTask<Void, Void, Void>
        {
            /**
             * Starts one camera download and returns the error from the start call. It first
             * cancels pending image downloads. CR2 files get a preview. Resize-capable cases get a
             * resized image, falling back to the full image when the camera returns null or
             * EOS_ERR_RESIZE_TO_SMALL_ITEM. Everything else gets the full image with inStrFilePath
             * as its file path.
             */
            EOSError downloadEosCamera(
                    final Boolean infProgress, final EOSItem eosItem,
                    final Boolean ifNoResizeSave, final String inStrFilePath,
                    final EOSCamera.EOSCompleteOperation inOperation)
            {
                EOSError eosError = null;
                
                synchronized(cancelObject) {
                    eosError = EOSCore.getInstance().getConnectedCamera().downloadCancelAll(
                            EOSCamera.EOSCancelTarget.EOS_CANCEL_TARGET_IMAGE, true, null);
                }

                if (eosError.getErrorID() == 0) {
                    if (infProgress) {
                        setProgressXferRate(0);
                    }

                    boolean isSupportItem
                            = getEosItemSupportStatus3(eosItem) == 1;

                    if (isSupportItem == true) {
                        if (isRaw(eosItem.getItemName())) {
                            eosError = EOSCore.getInstance().getConnectedCamera().downloadPreview(
                                    eosItem, false,
                                    new EOSCamera.EOSCompleteOperation() {
                                        public void handleComplete(EOSError inError) {
                                            if (inError.getErrorID() == 0) {
                                                if (infProgress) {
                                                    setProgressXferRate(100);
                                                }
                                            }
                                            myHandleComplete(infProgress, eosItem, ifNoResizeSave,
                                                    inStrFilePath, inOperation, inError);
                                        }
                                    });
                        } else if ((EOSCore.getInstance().getConnectedCamera().getIsSupportResizeDownload())
                                && (eosItem.getIsOtherCamera() == false) && (eosItem.getIsTrimming() == false)
                                && ((eosItem.getItemType() != EOSItem.ItemType.EOS_ITEM_TYPE_MOVIE)
                                        || !isMp4(eosItem.getItemName()))
                                && (!isJpeg(eosItem.getItemName()) || (!ifNoResizeSave))
                                && (!EOSCore.getInstance().getConnectedCamera().isUsbConnected())) {
                            // The resized download is used only when the camera supports it, the
                            // item is from this camera and not trimmed, it is not an MP4 movie, it
                            // is not a JPEG kept at original size, and the camera is not connected
                            // over USB.
                            eosError = EOSCore.getInstance().getConnectedCamera().downloadResizeImage(
                                    eosItem,
                                    new EOSCamera.EOSCompleteOperation() {
                                        public void handleComplete(EOSError inError) {
                                            if (inError.getErrorID() == 0) {
                                                if (infProgress) {
                                                    setProgressXferRate(100);
                                                }
                                            }
                                            myHandleComplete(infProgress, eosItem, ifNoResizeSave,
                                                    inStrFilePath, inOperation, inError);
                                        }
                                    });

                            /* resized download not possible: fall back to the full image */
                            if ((eosError == null)
                                    || (eosError.getErrorID() == EOSError.EOS_ERR_RESIZE_TO_SMALL_ITEM)) {
                                eosError = EOSCore.getInstance().getConnectedCamera().downloadImage(
                                        eosItem, false, null,
                                        new EOSCamera.EOSCompleteOperation() {
                                            public void handleComplete(EOSError inError) {
                                                myHandleComplete(infProgress, eosItem, ifNoResizeSave,
                                                        inStrFilePath, inOperation, inError);
                                            }
                                        },
                                        new EOSCamera.EOSProgressOperation() {
                                            public void handleProgress(int inProgress) {
                                                if (infProgress) {
                                                    setProgressXferRate(inProgress);
                                                }
                                            }
                                        });
                            }
                        } else {
                            eosError = EOSCore.getInstance().getConnectedCamera().downloadImage(
                                    eosItem, false, inStrFilePath,
                                    new EOSCamera.EOSCompleteOperation() {
                                        public void handleComplete(EOSError inError) {
                                            myHandleComplete(infProgress, eosItem, ifNoResizeSave,
                                                    inStrFilePath, inOperation, inError);
                                        }
                                    },
                                    new EOSCamera.EOSProgressOperation() {
                                        public void handleProgress(int inProgress) {
                                            if (infProgress) {
                                                setProgressXferRate(inProgress);
                                            }
                                        }
                                    });
                        }
                    } else {
                        // An item whose support value is not 1 completes at once with the cancel
                        // call's result, whose id is 0, so the check below does not report it
                        // again.
                        inOperation.handleComplete(eosError);
                    }
                }

                // A start that returns null or a non-zero id is reported to inOperation here; a
                // successful start waits for the completion callback.
                if (eosError == null) {
                    inOperation.handleComplete(eosError);
                } else if (eosError.getErrorID() != 0) {
                    inOperation.handleComplete(eosError);
                }

                return eosError;
            }


            /**
             * If TheApp says the error needs a retry, the waiting worker is released and, only
             * while the item is still the one in flight, the same request is queued again after
             * 2000 ms with no extra delay. Every other result is passed straight to inOperation.
             */
            void myHandleComplete(final Boolean infProgress,
                                  final EOSItem eosItem,
                                  final Boolean ifNoResizeSave,
                                  final String inStrFilePath,
                                  final EOSCamera.EOSCompleteOperation inOperation,
                                  EOSError inError)
            {
                if (((TheApp) getApplication()).needRetryDownloadError(inError.getErrorID()) == true) {
                    if (eosItem == mRequestEosItem) {
                        inOperation.handleComplete(inError);
                        mHandler.postDelayed(new Runnable() {
                            public void run() {
                                requestDownload(infProgress, eosItem, 0, ifNoResizeSave, inStrFilePath);
                            }
                        }, 2000);
                    }
                } else {
                    inOperation.handleComplete(inError);
                }
            }


            /**
             * Keeps the screen on while downloads run; the flag is set and cleared on the main
             * thread. The worker sleeps in 10 ms steps until mnStart, takes the newest entry,
             * starts it while the camera is connected, and then polls every 100 ms until the
             * callback clears mRequestEosItem.
             */
            @Override
            protected Void doInBackground(Void... params)
            {
                mHandler.post(new Runnable() {
                    public void run() {
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                });

                while (true) {
                    if (System.currentTimeMillis() >= mnStart) {
                        DownloadEntry downloadEntry = null;
                        synchronized (mDwonloadList) {
                            if (mDwonloadList.size() > 0) {
                                downloadEntry = mDwonloadList.get(mDwonloadList.size()-1);
                            }
                            mDwonloadList.clear();
                        }

                        // An entry for the item already in flight is dropped. The comparison is by
                        // identity, so only the same EOSItem object counts.
                        if (downloadEntry != null && downloadEntry.eosItem != null && 
                                mRequestEosItem != downloadEntry.eosItem) {
                            if (((TheApp)getApplication()).isCameraConnected()) {
                                mRequestEosItem = downloadEntry.eosItem;

                                downloadEosCamera(downloadEntry.fProgress, downloadEntry.eosItem,
                                        downloadEntry.fNoResizeSave, downloadEntry.strFilePath,
                                        new EOSCamera.EOSCompleteOperation() {
                                            public void handleComplete(EOSError arg0) {
                                                mEosError = arg0;
                                                mRequestEosItem = null;
                                            }
                                        });
                            }

                            while (mRequestEosItem != null) {
                                try {
                                    Thread.sleep(100);
                                } catch (Exception e) {
                                }
                            }
                        }

                        int nListCount = 0;
                        synchronized (mDwonloadList) {
                            nListCount = mDwonloadList.size();
                        }
                        // Requests that arrived during a download keep the worker going for
                        // another pass, subject to the delay their requestDownload set. Only an
                        // empty queue clears isWorking and ends the task.
                        if (nListCount <= 0) {
                            mHandler.post(new Runnable() {
                                public void run() {
                                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                }
                            });

                            isWorking = false;

                            return null;
                        }
                        continue;
                    }

                    try {
                        Thread.sleep(10);
                    } catch (Exception e) {
                    }
                }
            }
        }
    }
    /********************************************************************
     * Download Picture Functions
     ********************************************************************/
    
    public class AsyncLinkOperation extends AsyncTask<Void, Void, String> {
        /**
         * Download or mail attach of one item. The constructor runs on the main thread and shows
         * the dialog. doInBackground waits for the request task, requests this item's file with
         * progress, then copies it, re-encodes it or leaves it in place. onPostExecute closes the
         * dialogs, refreshes the panel or sends the mail, maps mError to an alert and requests the
         * page's full image again.
         */
        final private CountDownLatch mCountDownLatch = new CountDownLatch(1);
        private int mnOperation;
        private EOSItem mEosItem;
        private boolean mfNoResizeSave;
        private int mError = 0;

        public AsyncLinkOperation(int inOperation, EOSItem iEosItem, boolean ifNoResizeSave) {

            // mfCancel is an activity field shared with copyFile's cancel callback, so each new
            // operation clears any earlier cancel request.
            mfCancel = false;
            mnOperation = inOperation;
            mEosItem = iEosItem;
            mfNoResizeSave = ifNoResizeSave;

            mfAsyncLinkOperation = true;

            if (inOperation == EXECUTE_DOWNLOAD) {
                AlertDialog.Builder builder = new AlertDialog.Builder(PictureViewActivity.this);
                builder.setNegativeButton(R.string.alert_dialog_cancel, null);

                final LayoutInflater inflater =
                        (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View layout = inflater.inflate(R.layout.dialog_download, null);
                builder.setView(layout);
                // The dialog cannot be cancelled by outside touches; Back and the cancel button
                // both go through downloadCancelClickedProcedure.
                builder.setCancelable(false);
                progressDialog = builder.create();
                progressDialog.show();

                progressDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                        .setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                downloadCancelClickedProcedure();
                            }
                        });

                progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            switch (event.getKeyCode()) {
                                case KeyEvent.KEYCODE_BACK:
                                    downloadCancelClickedProcedure();
                                    return true;
                                default:
                                    break;
                            }
                        }
                        return false;
                    }
                });

                ((TextView)progressDialog
                        .findViewById(R.id.text_progress)).setText("");

                progressDialog
                        .findViewById(R.id.downloaddlg_wait_progress).setVisibility(View.INVISIBLE);

                // The count bar runs from 0 to 1 for this single item; the rate bar runs from 0 to
                // 100 from the download progress callbacks.
                mProgressXferCount = (ProgressBar) progressDialog.findViewById(R.id.progress_xfer_count);
                mProgressXferCount.setMax(1);
                mProgressXferCount.setProgress(0);
                mProgressXferCount.setSecondaryProgress(0);

                mProgressXferRate = (ProgressBar) progressDialog.findViewById(R.id.progress_xfer_rate);
                mProgressXferRate.setMax(100);
                mProgressXferRate.setProgress(0);
            } else {
                waitDialog = new Dialog(PictureViewActivity.this, R.style.NoTitleNoBackDialog);
                waitDialog.setContentView(R.layout.dialog_wait);
                waitDialog.setCancelable(false);
                waitDialog.show();
            }
        }
        
        /**
         * Marks the cancel, stops camera image downloads, disables the cancel button and shows the
         * wait spinner. The task keeps running and turns the cancel into ERR_UI_CANCELD at its
         * next check.
         */
        void downloadCancelClickedProcedure() {
            mfCancel = true;

            if (((TheApp)getApplication()).isCameraConnected()) {
                EOSCore.getInstance().getConnectedCamera().downloadCancelAll(
                        EOSCamera.EOSCancelTarget.EOS_CANCEL_TARGET_IMAGE, true, null);
            }

            if (progressDialog != null) {
                if (progressDialog.getButton(AlertDialog.BUTTON_NEGATIVE) != null) {
                    progressDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
                }

                if (progressDialog.findViewById(R.id.downloaddlg_wait_progress) != null) {
                    progressDialog.findViewById(R.id.downloaddlg_wait_progress).setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        protected String doInBackground(Void... arg0) {
            String strUrl = null;
            int err = 0;

            Thread currentThread = Thread.currentThread();
            currentThread.setPriority(Thread.MIN_PRIORITY);

            // Only stills and MP4 movies are processed. For any other item the method returns null
            // with mError still 0, so onPostExecute shows no alert.
            if (mEosItem.getItemType() == EOSItem.ItemType.EOS_ITEM_TYPE_STILL
                    || ((mEosItem.getItemType() == EOSItem.ItemType.EOS_ITEM_TYPE_MOVIE)
                            && isMp4(mEosItem.getItemName()))) {
                File saveToDir = null;
                String dstFilePath = null;
                String folderPath = null;

                setXferProgress(0, 0, mEosItem);
                setXferProgress(1, 0, mEosItem);

                folderPath
                    = TheApp.createFolderPath(Environment.getExternalStorageDirectory().toString(),
                                              ((TheApp)getApplication()).mStrCameraName);
                
                // Mail copies go to a .temp subfolder of the camera folder, and that path is saved
                // under PREF_KEY_MAIL_TEMP_PATH.
                if (mnOperation == EXECUTE_MAIL_ATTACH) {
                    folderPath = TheApp.createFolderPath(folderPath, ".temp");

                    /* For storing temp path. */
                    SharedPreferences pref =
                            getSharedPreferences(TheApp.PREF_FILENAME, MODE_PRIVATE);
                    SharedPreferences.Editor e = pref.edit();

                    e.putString(TheApp.PREF_KEY_MAIL_TEMP_PATH, folderPath);
                    e.commit();
                }

                // The folder must exist or be creatable, and it must be writable; otherwise err
                // becomes ERR_FILE_WRITE.
                if (folderPath != null)
                {
                    saveToDir = new File(folderPath);
                    if (!saveToDir.exists()) {
                        saveToDir.mkdirs();
                        if (!saveToDir.exists()) {
                            err = TheApp.ERR_FILE_WRITE;
                        }
                    }
                    else{
                        if (saveToDir.canWrite()){
                            err = 0;
                        }
                        else{
                            err = TheApp.ERR_FILE_WRITE;
                        }
                    }
                } else {
                    err = TheApp.ERR_FILE_WRITE;
                }

                // For MP4 the final path is fixed before the download and passed as its file path,
                // which is also why no file step runs for MP4 below.
                if (isMp4(mEosItem.getItemName())) {
                    dstFilePath = new String(
                        TheApp.createDownloadFilePath(
                            saveToDir.getAbsolutePath(), mEosItem, 1));
                }

                if (err == 0) {
                    AsyncDownloadRequestTask asyncDownloadRequestTask = mAsyncDownloadRequestTask;

                    // Waits until the request task is idle, so a page download started by
                    // request() finishes before this item is queued.
                    asyncDownloadRequestTask.wait_download();

                    if ((mfCancel == false) && (isCancelled() == false)) {
                        // Nothing is downloaded when the image is already cached. If the task is
                        // cancelled right after queuing, join cancels the camera downloads instead
                        // of waiting.
                        if (mEosItem.getImagePath() == null) {
                            asyncDownloadRequestTask.requestDownload(
                                    true, mEosItem, 0, mfNoResizeSave, dstFilePath);

                            if (isCancelled() == true) {
                                asyncDownloadRequestTask.join();
                            } else {
                                asyncDownloadRequestTask.wait_download();

                                EOSError eosError
                                    = asyncDownloadRequestTask.mEosError;
                            
                                // No recorded error counts as ERR_SDK_ERROR, and a non-zero id is
                                // converted to an app error code.
                                if (eosError == null) {
                                    err = TheApp.ERR_SDK_ERROR;
                                } else if (eosError.getErrorID() != 0) {
                                    err = ((TheApp) getApplication()).convertEOSErrorToAppError(
                                            eosError.getErrorID());
                                }
                            }
                        }
                    }
                }

                if (err == 0) {
                    if ((mfCancel == false) && (isCancelled() == false)) {
                        err = 0;
                    }
                    else {
                        err = TheApp.ERR_UI_CANCELD;
                    }

                    if (err == 0) {
                        setProgressXferRate(100);
                    }
                }

                // The file step runs only after a successful download, and only when an image file
                // is cached or the item is MP4.
                if ((err == 0)
                        && ((mEosItem.getImagePath() != null)
                            || isMp4(mEosItem.getItemName()))) {
                    setXferProgress(2, 0, mEosItem);

                    if (err == 0) {
                        if (isMp4(mEosItem.getItemName())) {
                            // Nothing to do here...the file should be already downloaded successfully!
                        } else if (isJpeg(mEosItem.getItemName()) && (mfNoResizeSave == true)) {
                            // Original JPEG: the cached file goes to the name built with flag 1
                            // through copyFile, which can stop early when mfCancel is set.
                            dstFilePath = new String(TheApp.createDownloadFilePath(
                                saveToDir.getAbsolutePath(), mEosItem, 1));
                            File mSourceFile = new File(mEosItem.getImagePath());
                            File mDestFile = new File(dstFilePath);
                            err = copyFile(mSourceFile, mDestFile);
                        }
                        else {
                            // Every other still is written by saveDecodeResizeImage to the name
                            // built with flag 0. For a download it goes first to a temp path, for
                            // example /x/IMG_0001.JPG becomes /x/IMG_0001_tmp, and
                            // writeExifTagWithExifInfo then produces the final file. For a mail
                            // the final path is written directly.
                            dstFilePath
                                = new String(TheApp.createDownloadFilePath(
                                    saveToDir.getAbsolutePath(), mEosItem, 0));

                            String tmpPath = "";
                            if (mnOperation == EXECUTE_DOWNLOAD) {
                                tmpPath = dstFilePath.replaceAll(".JPG", "_tmp");
                            } else {
                                if (mnOperation == EXECUTE_MAIL_ATTACH) {
                                    tmpPath = dstFilePath;
                                }
                            }

                            err = ((TheApp) getApplication()).saveDecodeResizeImage(
                                    mEosItem, tmpPath, (mnOperation == EXECUTE_MAIL_ATTACH));
                            
                            if (err != 0) {
                                err = TheApp.ERR_FILE_WRITE;
                            }

                            if (err == 0) {
                                if (mnOperation == EXECUTE_DOWNLOAD) {
                                    String inFilePath = mEosItem.getImagePath();
                                    File tmpImageFile = new File(tmpPath);

                                    // If no temp file was created, the EXIF step reads from the
                                    // cached image instead. The temp path is deleted afterwards
                                    // either way.
                                    if (tmpImageFile.exists()) {
                                        inFilePath = tmpPath;
                                    }

                                    ((TheApp) getApplication()).writeExifTagWithExifInfo(
                                            mEosItem, inFilePath, dstFilePath);

                                    tmpImageFile.delete();
                                }
                            }
                        }

                        // A cancel during the file step discards the result, and the destination
                        // file is deleted below.
                        if ((mfCancel == true) || (isCancelled() == true)) {
                            err = TheApp.ERR_UI_CANCELD;
                        }
                        
                        if (err == 0) {
                            // For downloads the media scanner is told about the new file, with its
                            // MIME type chosen by extension. The item's download flag is set so
                            // UpdateInformationPanel shows the downloaded icon.
                            if (mnOperation == EXECUTE_DOWNLOAD) {
                                if (isMp4(dstFilePath) == true) {
                                    MediaScannerConnection.scanFile(
                                            PictureViewActivity.this,
                                            new String[] { dstFilePath },
                                            new String[] { "movie/mp4" },
                                            null);
                                } else {
                                    MediaScannerConnection.scanFile(
                                            PictureViewActivity.this,
                                            new String[] { dstFilePath },
                                            new String[] { "image/jpeg" },
                                            null);
                                }
                                
                                AdditionalItemParameter param
                                    = ((TheApp)getApplication()).getItemParam(mEosItem);
                                if (param != null) {
                                    param.setDownloadStatus(AdditionalItemParameter.SW_PARAM_ON);
                                }
                            }
                        } else {
                            String strPath = new String(dstFilePath);
                            File delFile = new File(strPath);
                            delFile.delete();
                        }
                    }
                }
                
                // On success the finished progress state shows for 500 ms before onPostExecute
                // closes the dialog. On failure, a partly written MP4 is deleted.
                if (err == 0) {
                    setXferProgress(3, 0, mEosItem);
                    strUrl = dstFilePath;
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }
                } else {
                    if ((isMp4(mEosItem.getItemName()) == true) && (dstFilePath != null)) {
                        String strPath = new String(dstFilePath);
                        File delFile = new File(strPath);
                        delFile.delete();
                    }

                    strUrl = null;
                }
            
                mError = err;
            }

            return strUrl;
        }

        /**
         * ActivityNotFoundException, raised when no app accepts ACTION_SEND, sets mError to 25 so
         * the switch below shows that alert.
         */
        @Override
        protected void onPostExecute(String istrFileUrl)
        {
            cleanupResource();
            mfAsyncLinkOperation = false;

            if (mnOperation == EXECUTE_DOWNLOAD) {
                UpdateInformationPanel();
            } else {
                if (mnOperation == EXECUTE_MAIL_ATTACH) {
                    if (istrFileUrl != null) {
                        try {
                            Intent mailIntent = new Intent(android.content.Intent.ACTION_SEND);
                            mailIntent.setType("image/jpeg");
                            mailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(istrFileUrl)));
                            startActivity(mailIntent);
                        } catch (ActivityNotFoundException e) {
                            mError = 25;
                        }
                    }
                }
            }

            switch (mError) {
                case 20:
                    TheApp.displayAlertDialog(PictureViewActivity.this, 10);
                    break;
                case 22:
                    TheApp.displayAlertDialog(PictureViewActivity.this, 8);
                    break;
                case 25:
                    TheApp.displayAlertDialog(PictureViewActivity.this, 25);
                    break;
                default:
                    break;
            }
            mCountDownLatch.countDown();
            mAsyncLinkOperation = null;
            // Requests the full image for the shown page again, since the image-download
            // cancellations this operation performs may have stopped it.
            request(mnPictureIndex, 1);
        }

        /**
         * Runs instead of onPostExecute after cancel(true) in onPause. The dialogs are closed
         * there by the explicit cleanupResource call.
         */
        @Override
        protected void onCancelled() {
            mCountDownLatch.countDown();
            mAsyncLinkOperation = null;
            mfAsyncLinkOperation = false;
            super.onCancelled();
        }

        public void cleanupResource() {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            if (waitDialog != null) {
                waitDialog.dismiss();
                waitDialog = null;
            }
        }
    }

    private AlertDialog 	progressDialog;
    private Dialog 			waitDialog;

    /**
     * Returns the item's support value. When the item has no thumbnail path and its value is not
     * 2, it first requests the thumbnail from the connected camera, with second argument true,
     * under cancelObject.
     */
    int getEosItemSupportStatus3(EOSItem eosItem)
    {
        /* item support 2: unsupported */
        if (eosItem.getThumbnailPath() == null
                && eosItem.getItemSupport() != 2) {
            boolean isConnected
                = ((TheApp)getApplication()).isCameraConnected();

            if (isConnected) {
                synchronized(cancelObject) {
                    EOSCore.getInstance().getConnectedCamera().downloadThumbnail(
                            eosItem, true, null);
                }
            }
        }

        return eosItem.getItemSupport();
    }

    /**
     * Volatile because the cancel button writes it on the main thread while the background
     * operation and copyFile's callback read it.
     */
    volatile Boolean mfCancel = false;

    int mnProgressMode = 0;

    /**
     * Thumbnail work queue, filled by request() on the main thread and by busy callbacks, and
     * drained by the thumbnail thread. Every access except the worker's size() check is
     * synchronized on the list.
     */
    List<EOSItem> mDownloadThumbnailList
        = new ArrayList<EOSItem>();

    private Thread mDownloadThumbnailThread;

    Boolean mfDownloadThumbnailThread;

    /**
     * New items go to the front and the worker takes from the front, so the most recently
     * requested thumbnail is fetched first. An item already queued is not added twice.
     */
    void addDownloadThumbnailList(EOSItem eosItem) {
        synchronized (mDownloadThumbnailList) {
            if (mDownloadThumbnailList.indexOf(eosItem) == -1) { 
                mDownloadThumbnailList.add(0, eosItem);
            }
        }
    }

    /**
     * Worker loop. While mfDownloadThumbnailThread is true it takes the front item and downloads
     * its thumbnail only when a camera is present, the item has no thumbnail path and its
     * thumbnail download state is NONE. EOS_ERR_DEVICE_BUSY, from either the start call or the
     * callback, puts the item back at the front, and other errors refresh the slide view. An empty
     * queue is checked every 1 ms.
     */
    void createDownloadThumbnailThread() {
        synchronized (mDownloadThumbnailList) {
            mDownloadThumbnailList.clear();
        }

        mfDownloadThumbnailThread = true; 

        mDownloadThumbnailThread = new Thread( new Runnable(){
            public void run() {
                while (mfDownloadThumbnailThread) {
                    if (mDownloadThumbnailList.size() > 0) {
                        final EOSItem eosItem;
                        synchronized (mDownloadThumbnailList) {
                            eosItem = mDownloadThumbnailList.isEmpty()
                                    ? null : mDownloadThumbnailList.remove(0);
                        }

                        if (eosItem != null
                        && EOSCore.getInstance().getConnectedCamera() != null 
                        && eosItem.getThumbnailPath() == null
                        && eosItem.getDownloadStateThumbnail()
                                == EOSItem.DownloadState.EOS_DOWNLOAD_STATE_NONE) {
                            EOSError eosError
                                    = null;

                            synchronized(cancelObject) {
                                eosError = EOSCore.getInstance().getConnectedCamera().downloadThumbnail(
                                        eosItem,
                                        false,
                                        new EOSCamera.EOSCompleteOperation() {
                                    public void handleComplete(EOSError eosError) {
                                        /* 129: camera busy, retry later */
                                        if (eosError.getErrorID() == EOSError.EOS_ERR_DEVICE_BUSY) {
                                            addDownloadThumbnailList(eosItem);
                                        } else {
                                            if (eosError.getErrorID() != 0) {
                                                mSlideView.notifyDataSetChanged();
                                            }
                                        }
                                    }
                                });
                            }

                            if (eosError.getErrorID() == EOSError.EOS_ERR_DEVICE_BUSY) {
                                addDownloadThumbnailList(eosItem);
                            } else {
                                if (eosError.getErrorID() != 0) {
                                    mSlideView.notifyDataSetChanged();
                                }
                            }
                        }
                    } else {
                        try {
                            Thread.sleep(1);
                        } catch (Exception e) {
                        }
                    }
                }
            }
        });

        mDownloadThumbnailThread.start();
        // Priority is set just after start, to 4, one below the normal priority of 5.
        mDownloadThumbnailThread.setPriority(4);
    }


    /**
     * Stops the loop by clearing its queue and flag and dropping the reference. A thumbnail
     * download already running is not waited for.
     */
    void joinDownloadThumbnailThread() {
        synchronized (mDownloadThumbnailList) {
            mDownloadThumbnailList.clear();
        }

        mfDownloadThumbnailThread = false;

        mDownloadThumbnailThread = null;
    }

    /**
     * TheApp.copyFile gets a callback that reports mfCancel, so the cancel button can stop a copy
     * of an original JPEG. Its return value becomes err in the file step.
     */
    public int copyFile(File srcPath, File destPath) {
        return ((TheApp)getApplication()).copyFile(srcPath, destPath,
                new TheApp.copyFileIF() {
                    @Override
                    public boolean isCancel() {
                        return mfCancel;
                    }
                });
    }
    
    /**
     * Each extension test is a regular expression that finds the extension anywhere in the string,
     * in either letter case. IMG_0001.mp4 and IMG_0001.MP4 both match, and so does a name with
     * .mp4 in the middle.
     */
    boolean isMp4(String strFilePath)
    {
        return strFilePath.matches(".*\\.[mM][pP]4.*");
    }

    boolean isAvi(String strFilePath)
    {
        return strFilePath.matches(".*\\.[aA][vV][iI].*");
    }
    
    boolean isJpeg(String strFilePath)
    {
        return strFilePath.matches(".*\\.[jJ][pP][gG].*");
    }
    
    /**
     * Matches CR2 only. CRW files are recognised elsewhere through the file-type description.
     */
    boolean isRaw(String strFilePath)
    {
        return strFilePath.matches(".*\\.[cC][rR]2.*");
    }
}
