/*
 * Runs the remote shooting screen for a connected camera: a SurfaceView draws live-view frames
 * with focus frames and an aspect mask, a gallery lists the items the camera reports while the
 * screen is open, a slide view shows one picked item, and panels set camera properties and drive
 * the lens by hand. onResume resets the boxed mn* state fields, reads saved preferences, starts
 * the thumbnail-download thread, switches live view and only then calls loadLayout. After that,
 * handleEvent turns camera events into changes of that state and the item list, and
 * displayOptionLayout maps the state onto view visibility and sizes. The slow camera work runs off
 * the UI thread in three AsyncTasks and two threads: releasing the shutter, downloading and
 * decoding images, polling the thumbnail queue, and the live-view render thread, which
 * LivePreviewSurface wakes through a MyEvent. onPause stops these workers, saves three layout
 * preferences and clears the item list.
 */
package jp.co.fenrovex.ic.eos.eosremote;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.fenrovex.eos.EOSCamera;
import com.fenrovex.eos.EOSCamera.EOSCancelTarget;
import com.fenrovex.eos.EOSCamera.EOSCompleteOperation;
import com.fenrovex.eos.EOSCamera.EOSShootType;
import com.fenrovex.eos.EOSCore;
import com.fenrovex.eos.EOSData;
import com.fenrovex.eos.EOSDispInfo;
import com.fenrovex.eos.EOSError;
import com.fenrovex.eos.EOSEvent;
import com.fenrovex.eos.EOSEventListener;
import com.fenrovex.eos.EOSItem;
import com.fenrovex.eos.EOSProperty;
import java.io.File;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The three interfaces carry three kinds of callbacks: camera events (handleEvent), slide-view
 * image requests and touch notices (request, notify_TouchEvent, notify_SlideView), and
 * release-button presses (notify_ReleaseButton). LivePreviewSurface casts the Context it is given
 * to the slide-view interface, so this activity also takes its tap, double-tap and drag notices.
 */
public class CaptureActivity extends Activity implements
		EOSEventListener, PictureViewSlideView.PictureViewSlideViewI,
		CaptureReleaseButton.CaptureReleaseButtonI {
	// 撮影画面
	static boolean mIsForeground = false;

	/**
	 * 30 * 1000 = 30000 milliseconds. This is the same span that the live-view wait thread in
	 * onResume allows before it gives up.
	 */
	private static final int WAIT_LVOFF_TIME = 30 * 1000;

	Context mContext;
	private Handler mHandler;
	/**
	 * The last display-info state read from the camera. onResume sets it and each
	 * DISPSTATE_CHANGED event updates it. handleEvent compares old and new values to spot the
	 * moment a shot ends. States 4, 5 and 6 set mfReleaseButtonPushed, and while that flag is set
	 * doDraw hides the live image.
	 */
	int mPreDistStatus;

	//サムネイルボタンリソース
	Bitmap mThumbButtonBitmapNormal;
	/**
	 * Four bitmaps for the thumbnail button, built by createThumbButtonImage. The Normal pair is
	 * drawn on the btn_preview frame and the Push pair on btn_preview_on. Each "On" copy also has
	 * a half-transparent black box over the thumbnail. updateThumbButtonImage uses the On pair
	 * while the gallery is open and the plain pair otherwise.
	 */
	Bitmap mThumbButtonBitmapPush;
	Bitmap mThumbButtonBitmapNormalOn;
	Bitmap mThumbButtonBitmapPushOn;

	/**
	 * The screen diagonal in inches, taken from GetDisplayInch in onResume. At 6.7 or more the
	 * screen is laid out as a tablet: the preview area is forced to the large size, the area-size
	 * toggle buttons are hidden, and the release button is centred vertically.
	 */
	float mdDisplayInch;

	// Livepreview or PictureSlide.
	ThumbnailGalleryAdapter mThumbnailGalleryAdapter;
	/**
	 * Created once in onCreate. Each loadLayout detaches it from its old parent and adds it again
	 * at index 0 of capture_livepreview_layout, so it sits under the overlay views. Its render
	 * thread lives as long as its surface does.
	 */
	LivePreviewSurface mLivePreview = null;
	/**
	 * Created once in onCreate and moved into each new layout by loadLayout. It shows the item at
	 * mnSelectItemIndex and asks for images through request(). It is shown only while
	 * mnDispThumbnaile is 2.
	 */
	PictureViewSlideView mSlideView;

	/**
	 * The worker made by createDownloadThumbnailThread. It takes items from mDownloadThumbnailList
	 * one at a time and asks the camera for each thumbnail.
	 */
	private Thread mDownloadThumbnailThread;
	/**
	 * The loop flag of the thumbnail worker. createDownloadThumbnailThread sets it true and
	 * joinDownloadThumbnailThread sets it false, and the worker leaves its loop the next time it
	 * checks the flag.
	 */
	Boolean mfDownloadThumbnailThread;

	/**
	 * While this is true, doDraw paints a black box in place of the live image and writes the
	 * release-in-progress message over it. It is set from the display state (4 to 6 set it; 1 to 3
	 * and 8 clear it) and from the completion callbacks of full shooting requests.
	 */
	boolean mfReleaseButtonPushed;
	// 撮影ボタン.
	CaptureReleaseButton mReleaseButton;
	/**
	 * Both views are looked up again in each InitLayout. MFIndicatorMark moves with a dragged MF
	 * button. mfCmdIndicatorView fades out each time driveLens sends a command, and its height
	 * scales the indicator movement in updateMFIndicator.
	 */
	private View MFIndicatorMark;
	private View mfCmdIndicatorView;

	/**
	 * 1 when the "keyRemoteHalfRelease" preference is true, otherwise 0. It picks the release
	 * button's two-button layout in updateReleaseSw. In releaseSw2 it turns off autofocus for the
	 * full press when it is 1, or when it is 0 and the MF panel is open.
	 */
	Integer mnReleaseMode;
	/**
	 * 0 is the standard portrait preview area and 1 the large one. onResume loads it from
	 * preferences and forces 1 on tablets. The up and down area buttons switch it, and onPause
	 * saves it.
	 */
	Integer mnPreviewAreaSize;
	/**
	 * onResume resets it to 0. The preview rotation actually drawn is kept in mLivePreviewAngle.
	 */
	Integer mnPreviewRotateAngle;
	/**
	 * 1 after a live-view start request completes without error, 0 after a stop completes or when
	 * no camera is connected. doDraw, eventToImagePoint and notify_TouchEvent use the image only
	 * while it is 1.
	 */
	Integer mnDispLivePreview;
	/**
	 * Which panel fills the option area: 0 none, 1 property selector buttons, 2 value slider for
	 * one property, 3 manual-focus lens drive. Opening a panel sets mnDispThumbnaile to 0, so a
	 * panel and the gallery are never open together.
	 */
	Integer mnDispProperty;
	/**
	 * The property id shown by the slider while mnDispProperty is 2. The slider's cycling buttons
	 * look it up in maPropertySelectorList.
	 */
	Integer mnDispPropertyType;
	/**
	 * 0 gallery hidden, 1 gallery shown over the live view, 2 gallery plus the slide view of the
	 * picked item. In state 2 the live-view surface is hidden and the camera's live view is put
	 * into suspend mode.
	 */
	Integer mnDispThumbnaile;
	/**
	 * How much shooting information is shown. The info button cycles it 2 → 1 → 0 → 2. 0 hides the
	 * top-right and bottom areas, and only 2 also shows the left area. It is saved in onPause.
	 */
	Integer mnDispInformation;
	/**
	 * While it is 1, doDraw puts a red recording dot on the live view. A change event for property
	 * 1296 resets it to 0.
	 */
	Integer mnMovieMode;
	/**
	 * 0 follows the sensor, 1 locks portrait, 2 locks landscape. lockScreenRotation applies it and
	 * onPause saves it.
	 */
	Integer mnRoateLock;
	/**
	 * The property selector page on show, 0 or 1. isEnablePropertyCtrlSelector is the only method
	 * that changes it, and a change redraws the controls so that each selector shows or hides for
	 * the new page.
	 */
	int mnPropertySelectorPage;

	/**
	 * Fixed at false. updateReleaseSw and notify_ReleaseButton hold their own local movie-mode
	 * flags and do not read this one.
	 */
	final boolean isSupportedMovieMode = false;
	// PreviewAreaSize用定数
	final int PREVIEW_STANDERD = 0;
	final int PREVIEW_LARGE = 1;

	/**
	 * Value codes for the mnDisp* fields. DISP_ON and DISP_SELECTOR share 1, and
	 * DISP_SELECTED_PICTURE and DISP_SLIDER share 2, because each pair is meant for a different
	 * field. Most of the code compares against the plain numbers.
	 */
	final int DISP_OFF = 0;
	final int DISP_ON = 1;
	final int DISP_SELECTOR = 1;
	final int DISP_SELECTED_PICTURE = 2;
	final int DISP_SLIDER = 2;
	final int DISP_MF_SETTING = 3;

	// 横固定縦固定
	final int ROATE_LOCK_OFF = 0;
	/**
	 * Values of mnRoateLock as read by lockScreenRotation.
	 */
	final int ROATE_LOCK_PORTLAIT = 1;
	final int ROATE_LOCK_LANDSCAPE = 2;

	// ライブビューの角度
	final int PREVIEW_ROATE_0 = 0;
	/**
	 * The rotations that mLivePreviewAngle can take. The two-finger gesture moves in 90-degree
	 * steps and wraps modulo 360.
	 */
	final int PREVIEW_ROATE_90 = 90;
	final int PREVIEW_ROATE_180 = 180;
	final int PREVIEW_ROATE_270 = 270;

	// 撮影時の表示情報
	final int DISP_INFO_OFF = 0;
	/**
	 * Values of mnDispInformation.
	 */
	final int DISP_INFO_MIDDLE = 1;
	final int DISP_INFO_FULL = 2;

	// ReleaseMode用定数
	final int RELEASE_SINGLE = 0;
	/**
	 * Codes for the release modes. mnReleaseMode itself only takes 0 or 1 from preferences.
	 */
	final int RELEASE_DOUBLE = 1;
	final int RELEASE_VIDEO = 2;
	// 動画スイッチ用定数
	final int MOVIE_SW_OFF = 0;
	/**
	 * Codes for mnMovieMode.
	 */
	final int MOVIE_SW_ON = 1;
	final int MOVIE_SW_DISABLE = 2;
	// PreviewDrag用定数
	final int PREVIEW_ZOOM_DRAG_NO = 0;
	/**
	 * Codes for the zoom drag axis. LivePreviewSurface keeps its own mnZoomDrag, in which 2 locks
	 * a drag to horizontal and 3 to vertical.
	 */
	final int PREVIEW_ZOOM_DRAG_YES = 1;
	final int PREVIEW_ZOOM_DRAG_HORZ = 2;
	final int PREVIEW_ZOOM_DRAG_VERT = 3;
	// ReleaseButton用についての定数
	final int RELEASE_BUTTON_SW1 = 1;
	/**
	 * Button numbers that CaptureReleaseButton passes to notify_ReleaseButton, and the mnReleaseSw
	 * values of AsyncReleaseTask: 1 half press, 2 full press, 3 record.
	 */
	final int RELEASE_BUTTON_SW2 = 2;
	final int RELEASE_BUTTON_REC = 3;
	// 非同期タスク
	AsyncReleaseTask mAsyncReleaseTask = null;
	AsyncDownloadRequestTask mAsyncDownloadRequestTask = null;
	AsyncDecodeImageTask mAsyncDecodeImageTask = null;

	/**
	 * The items reported during this session, in the order they arrived, so the newest is last.
	 * The gallery adapter and the slide view read it by index. It is cleared in onResume, in
	 * onPause and when the card is formatted.
	 */
	List<EOSItem> mEOSItemList = new ArrayList<>();
	/**
	 * Index into mEOSItemList of the item in the slide view, or -1 for none. A gallery click sets
	 * it. displayOptionLayout puts it back to -1 whenever mnDispThumbnaile is not 2.
	 */
	int mnSelectItemIndex = -1;
	/**
	 * The user rotation of the live image: 0, 90, 180 or 270. A two-finger twist on the preview
	 * changes it. doDraw rotates the drawing by it, and eventToImagePoint undoes it when it maps
	 * touches to camera coordinates.
	 */
	int mLivePreviewAngle = 0;
	/**
	 * Whether the camera lets the user switch live view on and off. It decides whether the
	 * live-view button is visible and whether the auto-start preference is honoured; when false,
	 * live view is always requested on.
	 */
	boolean mCanUserSwitchLVOnOff = true;
	/**
	 * Volatile because the wait thread started in onResume reads it while the UI thread writes it.
	 */
	private volatile long mWaitLvOffStartTime = 0L;
	private Thread mWaitLvOffThread = null;
	final float TABLET_THRESHOLD = 6.7f;
	/**
	 * A lock shared by the thumbnail worker and AsyncDownloadRequestTask. The worker holds it from
	 * the start of a thumbnail download until the completion arrives. downloadCancelAll and the
	 * support query in downloadEosCamera therefore wait for any thumbnail download in progress.
	 */
	Object cancelObject = new Object();
	/**
	 * The queue of pending thumbnails. New entries go to index 0 and polling also takes index 0,
	 * so the newest request is served first. addDownloadThumbnailList skips an item already in the
	 * queue, and AsyncDownloadRequestTask waits while the queue is not empty.
	 */
	List<EOSItem> mDownloadThumbnailList = Collections.synchronizedList(new ArrayList<EOSItem>());
	/**
	 * The handshake between the thumbnail worker and the download callback. The worker clears it,
	 * starts the download, then sleeps in 10 ms steps until the callback or a synchronous error
	 * sets it again.
	 */
	volatile boolean mIsDownloadFinished = false;
	/**
	 * Maps each MF drive button id to its balloon view id, in insertion order. InitLayout fills
	 * it, and the touch listener looks up the balloon for the pressed button.
	 */
	private Map<Integer, Integer> relatedBalloon = new LinkedHashMap<>();
	/**
	 * Whether the MF button could be shown under the current camera settings, ignoring the page.
	 * isEnablePropertyCtrlSelector and displayOptionLayout count it as one extra button on page 0.
	 */
	boolean mfMFButtonEnable = false;
	/**
	 * The ids whose selector button is visible on the current page. displayCameraPropertyInfo
	 * rebuilds it through PropertyControl.displayControl, in mPropCtrlMap iteration order, and the
	 * slider's two arrow buttons cycle through it.
	 */
	List<Integer> maPropertySelectorList = new ArrayList<>();

	// プロパティ値の種別
	final int PROPERTY_VALUE_INTEGER = 0;
	/**
	 * Kinds of property value: 0 is an int read by a camera getter, 1 is an EOSProperty.
	 * PropertyControl compares with the plain numbers.
	 */
	final int PROPERTY_VALUE_CLASS = 1;
	// プロパティ表示の種別
	final int PROPERTY_VIEW_NONE = 0;
	/**
	 * Kinds of info view: 0 none, 1 TextView, 2 ImageView.
	 */
	final int PROPERTY_VIEW_TEXT = 1;
	final int PROPERTY_VIEW_IMAGE = 2;
	/**
	 * One control per property id. initPropertyControlInfo builds or replaces the entries after
	 * each layout load. Because it is a HashMap, its iteration order, and with it the order of
	 * maPropertySelectorList, does not follow the order in which entries were added.
	 */
	Map<Integer, PropertyControl> mPropCtrlMap = new HashMap<>();
	// プロパティ選択ページ操作用定数
	final int PROP_PAGE_SELECT_0 = 0;
	/**
	 * Mode codes for isEnablePropertyCtrlSelector: 0 pick the first page that has buttons, 10
	 * check the current page, 11 find any page, 12 and 13 flip the page, 20 ask whether both pages
	 * are in use, 21 ask whether the page has more than one button. Callers pass the plain
	 * numbers.
	 */
	final int PROP_PAGE_CHECK_ENABLE = 10;
	final int PROP_PAGE_FIND_ENABLE = 11;
	final int PROP_PAGE_PREV = 12;
	final int PROP_PAGE_NEXT = 13;
	final int PROP_PAGE_CHECK_MULTI_PAGE = 20;
	final int PROP_PAGE_CHECK_MULTI_BUTTON = 21;

	/**
	 * Builds the views that must outlive a layout change once; the layout itself is loaded later
	 * in onResume. None of the boxed mn* fields have a value yet, so nothing here may unbox them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		this.mContext = this;
		this.mHandler = new Handler();

		// PictureSlideViewとLivePreviewSurfaceとReleaseButtonのクラス生成
		this.mSlideView = new PictureViewSlideView(this, this, null, 0);
		// The release button and the preview surface are kept for the life of the activity.
		// loadLayout moves them into each new content view.
		this.mLivePreview = new LivePreviewSurface(this);
		this.mReleaseButton = new CaptureReleaseButton(this);
		
		// ThumbnailGalleryAdapterクラス生成
		mThumbnailGalleryAdapter = new ThumbnailGalleryAdapter();
		
		// SDK_INT > 10 means API level 11 or later, the first level that accepts
		// FLAG_HARDWARE_ACCELERATED on a window.
		if (Build.VERSION.SDK_INT > 10){
			// ハードウェアアクセラレーションを有効にする
			Window window = getWindow();
			window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}
		// プロパティ選択ページの初期化
		mnPropertySelectorPage = 0;

	}

	// 画面レイアウトの読み込み
	void loadLayout() {

		// Detaches the adapter from the old gallery before setContentView replaces it. On the
		// first call there is no content view yet, so the gallery lookup returns null and nothing
		// is done.
		resetThumbGallery();

		// レイアウトを設定
		Configuration config = getResources().getConfiguration();
		// Picks the portrait or landscape XML. Only the portrait layout holds the ids that
		// resizeLayoutForPortrait looks up, which is why that method runs only on this branch.
		if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {

			// 縦向きの場合
			setContentView(R.layout.capture_layout_portlait);
			resizeLayoutForPortrait(false);

		} else {

			// 横向きの場合
			setContentView(R.layout.capture_layout_landscape);

		}
		
		// 背景をクリアしておく
		findViewById(R.id.capture_information_layout_bottom).setBackgroundColor(Color.argb(0, 128, 128, 128));
		// リリースボタンの配置先の背景もクリア
		((FrameLayout) findViewById(R.id.capture_release_sw_layout)).setBackgroundResource(0);

		((TextView) findViewById(R.id.capture_property_timer_text)).setText("");

		// スライドビューを親から外して、表示用のFrameLayoutに追加し直す
		if (mSlideView.getParent() != null){
			((FrameLayout) mSlideView.getParent()).removeView(mSlideView);
		}
		// The slide view is reset to a single page at index 0 before it is added to the new frame.
		mSlideView.set_MaxPage(1);
		mSlideView.set_SelectImageIndex(0);
		((FrameLayout) findViewById(R.id.capture_pictureview_frame_layout)).addView(mSlideView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

		// リリースボタンも同様に追加し直す
		if (mReleaseButton.getParent() != null){
			((FrameLayout) mReleaseButton.getParent()).removeView(mReleaseButton);
		}
		((FrameLayout) findViewById(R.id.capture_release_sw_layout)).addView(mReleaseButton, 0, new ViewGroup.LayoutParams(MyUtilLib.scrDPI(80), MyUtilLib.scrDPI(122)));
		// On tablet-sized screens, at 6.7 inches or more, the release button's container gets
		// CENTER_VERTICAL added to its gravity. Both orientation branches do the same thing.
		if(mdDisplayInch >= 6.7f){
			if(config.orientation == Configuration.ORIENTATION_PORTRAIT){
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)(findViewById(R.id.capture_release_sw_layout)).getLayoutParams();
				params.gravity |= Gravity.CENTER_VERTICAL;
				findViewById(R.id.capture_release_sw_layout).setLayoutParams(params);
			}
			else{
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)(findViewById(R.id.capture_release_sw_layout)).getLayoutParams();
				params.gravity |= Gravity.CENTER_VERTICAL;
				findViewById(R.id.capture_release_sw_layout).setLayoutParams(params);
			}
		}

		// 撮影ボタンのデータ設定
		updateReleaseSw();

		//各レイアウトの設定
		InitLayout();
		// 表示オプションの設定変更を各レイアウトに反映させる
		displayOptionLayout();
		// 表示回転を設定変更を反映させる
		lockScreenRotation();
		// LVのON/OFF切替ボタンの表示設定
		setLVOnOFFSwitchButtonVisibility(mCanUserSwitchLVOnOff);
		// プロパティの初期化
		initPropertyControlInfo();
		// プロパティの初期表示
		updateCameraPropertyInfo();
		// Must come after initPropertyControlInfo just above, which looks up the views for the new
		// content view. The PropertyControl objects would otherwise still point at views from the
		// layout that was replaced. updateCameraPropertyInfo reads values from the camera, and
		// this call writes them into those views.
		displayCameraPropertyInfo();
		mThumbnailGalleryAdapter.notifyDataSetChanged();
		mSlideView.notifyDataSetChanged();
		// Wakes the render thread so that the surface is drawn for the new layout without waiting
		// for the next camera frame.
		mLivePreview.updateLivePreview();
	}

	/**
	 * Safe to call before any content view exists, because a missing gallery is skipped.
	 */
	void resetThumbGallery(){
		Gallery gallery = ((Gallery) findViewById(R.id.capture_thumbnail_gallery));
		if (gallery != null){
			if (gallery.getAdapter() != null){
				gallery.setAdapter(null);
			}
		}
	}


	/* ---------------------------------------------------------------------- */

	/*
	*　撮影ボタン制御
	*/
	void updateReleaseSw() {
		// Stays false in this method, so nMovie is always computed as 0 below.
		boolean isRecording = false;

		Configuration config = getResources().getConfiguration();

		if(	EOSCore.getInstance().getConnectedCamera() != null &&
				EOSCore.getInstance().getConnectedCamera().isConnected()){
			EOSProperty eosProperty = EOSCore.getInstance().getConnectedCamera().getEvfMode();
			// 判定結果はisRecordingに反映しない
			if (eosProperty != null && ((Integer) eosProperty.getData()) == 2) {
			}
		}

		// 撮影ボタンのモードとサイズを設定
		if (mReleaseButton != null) {
			// Codes passed to CaptureReleaseButton.setMode. nDirect is 0 for the standard portrait
			// area, 1 for the large one and 2 for landscape. nButton is 0 for single and 1 for
			// double; 2 is for recording.
			int nDirect, nButton, nMovie;
			if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
				nDirect = ((mnPreviewAreaSize == PREVIEW_STANDERD) ? 0 : 1);
				nButton = ((mnReleaseMode == RELEASE_SINGLE) ? 0 : 1);
			} else {
				nDirect = 2;
				nButton = ((mnReleaseMode == RELEASE_SINGLE) ? 0 : 1);
			}
			if (isRecording == true) {
				nButton = 2;
				nMovie = ((mnMovieMode == MOVIE_SW_OFF) ? 0 : ((mnMovieMode == MOVIE_SW_ON) ? 1 : 0));
			} else {
				nMovie = 0;
			}
			mReleaseButton.setMode(nDirect, nButton, nMovie);
			// The button reports its background size for the mode just set, and that size becomes
			// its layout size.
			FrameLayout.LayoutParams layoutParam = (FrameLayout.LayoutParams) mReleaseButton.getLayoutParams();
			if (layoutParam != null) {
				layoutParam.width = mReleaseButton.getBackWidth();
				layoutParam.height = mReleaseButton.getBackHeight();
				mReleaseButton.setLayoutParams(layoutParam);
			}

			FrameLayout.LayoutParams layoutParam2 = (FrameLayout.LayoutParams) findViewById(R.id.capture_release_sw_layout)
					.getLayoutParams();
			layoutParam2.width = FrameLayout.LayoutParams.WRAP_CONTENT;
			layoutParam2.height = FrameLayout.LayoutParams.WRAP_CONTENT;
			layoutParam2.rightMargin = 0;
			// Only in large portrait with the two-button layout is the container shifted left, by
			// half the gap between the button's width and height. For example, 200 × 120 gives a
			// right margin of (200 − 120) / 2 = 40.
			if (nDirect == 1 && nButton == 1) {
				layoutParam2.rightMargin = ((mReleaseButton.getBackWidth() - mReleaseButton.getBackHeight()) / 2);
			}
			findViewById(R.id.capture_release_sw_layout).setLayoutParams(
					layoutParam2);
		}
	}


    /**
     * Attaches listeners to the views of the content view just loaded. It is run again after each
     * setContentView, because the new views come without listeners.
     */
    void InitLayout()
    {
        ((ImageButton)findViewById(R.id.capture_home_button)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                requestFinish();
            }
        });
        
        ((ImageButton)findViewById(R.id.capture_rotatelock_button)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                // Any lock turns into auto. From auto, the lock is set to the orientation shown
                // now: 1 for portrait, 2 for landscape.
                if( mnRoateLock != 0 )
                {
                    mnRoateLock = 0;
                }
                else
                {
                    Configuration cfg = getResources().getConfiguration();
                    if( cfg.orientation == Configuration.ORIENTATION_PORTRAIT )
                    {
                        mnRoateLock = 1;
                    }
                    else if( cfg.orientation == Configuration.ORIENTATION_LANDSCAPE )
                    {
                        mnRoateLock = 2;
                    }
                }
                lockScreenRotation();
            }
        });
        
        ((ImageButton)findViewById(R.id.capture_livepreview_button)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View inView)
            {
                // Asks for the opposite of the current live-view state, without a busy retry.
                // mnDispLivePreview itself changes only when the camera completes the request.
                switchLivePreview( mnDispLivePreview == 0? 1 : 0, false );
            }
        });
        
        ((ImageButton)findViewById(R.id.capture_areasize_button_up)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The isShown check drops clicks that arrive while the button layout is hidden.
                // After switching the area size, the portrait layout, the release button and the
                // option panels are all re-measured.
                if( findViewById(R.id.capture_areasize_up_button_layout).isShown() )
                {
                    mnPreviewAreaSize = 0;
                    resizeLayoutForPortrait(true);
                    updateReleaseSw();
                    displayOptionLayout();
                }
            }
        });

        ((ImageButton)findViewById(R.id.capture_areasize_button_down)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if( findViewById(R.id.capture_areasize_down_button_layout).isShown() )
                {
                    mnPreviewAreaSize = 1;
                    resizeLayoutForPortrait(true);
                    updateReleaseSw();
                    displayOptionLayout();
                }
            }
        });
        
        ((Button)findViewById(R.id.capture_information_button)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View inView)
            {
                // Cycles 2 → 1 → 0 → 2. Any other value also goes to 2.
                mnDispInformation = mnDispInformation==2?1:mnDispInformation==1?0:2;
                displayOptionLayout();
            }
        });
        
        ImageButton thumnailButton = (ImageButton)findViewById(R.id.capture_thumbnail_button);
        thumnailButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View inView)
            {
                // The gallery cannot be opened while there are no items. Opening or closing it
                // closes any property panel.
                if( mEOSItemList.size() > 0 )
                {
                    mnDispProperty = 0;
                    mnDispPropertyType = 0;
                    mnDispThumbnaile = mnDispThumbnaile==0? 1 : 0;
                    
                    displayOptionLayout();
                }
            }
        });
        
        Button pictureviewCloseButton = (Button)findViewById(R.id.capture_pictureview_close_button);
        pictureviewCloseButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View inView)
            {
                // Leaves the slide view (state 2) and goes back to the plain gallery (state 1).
                // displayOptionLayout then clears mnSelectItemIndex.
                if( mnDispThumbnaile == 2 )
                {
                    mnDispProperty = 0;
                    mnDispPropertyType = 0;
                    mnDispThumbnaile = 1;
                    
                    displayOptionLayout();
                }
            }
        });
        
        ((ImageButton)findViewById(R.id.capture_property_button)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View inView)
            {
                // Mode 0 may move to the first page that has buttons, which redraws the controls.
                // If neither page has a selector button, the panel does not open.
                Boolean fEnable = isEnablePropertyCtrlSelector( 0 );
                if( fEnable )
                {
                    mnDispThumbnaile = 0;
                    mnDispProperty = mnDispProperty==0? 1 : 0;
                    mnDispPropertyType = 0;
                    
                    displayOptionLayout();
                }
            }
        });

        // Swallow touches so they do not reach the views underneath.
        ((LinearLayout)findViewById(R.id.capture_property_select_layout)).setOnTouchListener(new View.OnTouchListener()
        {
            // Returning true consumes every touch on the selector panel, so touches do not fall
            // through to the live-view surface below it.
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                return true;
            }
        });
        findViewById(R.id.capture_mf_background_layout).setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                return true;
            }
        });
        
        ((Button)findViewById(R.id.capture_property_tv_button)).setOnClickListener(new View.OnClickListener()
        {
            // These ids are the keys under which initPropertyControlInfo registered the controls
            // whose selector buttons these are. For example, 1030 is the control whose update()
            // reads camera.getTv().
            @Override
            public void onClick(View view) { dispPropertySlider( 1030 ); }
        });
        ((Button)findViewById(R.id.capture_property_av_button)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) { dispPropertySlider( 1029 ); }
        });
        ((Button)findViewById(R.id.capture_property_exp_button)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) { dispPropertySlider( 1031 ); }
        });
        ((Button)findViewById(R.id.capture_property_iso_button)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) { dispPropertySlider( 1026 ); }
        });
        
        ((ImageButton)findViewById(R.id.capture_property_mfset_button)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) { displayMFSetting(); }
        });
        
        ((ImageButton)findViewById(R.id.capture_property_drivemode_button)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) { dispPropertySlider( 1025 ); }
        });
        
        ((ImageButton)findViewById(R.id.capture_property_evfafmode_button)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) { dispPropertySlider( 1294 ); }
        });
        
        ((ImageButton)findViewById(R.id.capture_property_prev_button)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Mode 12 moves to the other page only if that page has buttons;
                // displayOptionLayout then redraws the selector.
                isEnablePropertyCtrlSelector( 12 );
                displayOptionLayout();
            }
        });

        ((ImageButton)findViewById(R.id.capture_property_next_button)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                isEnablePropertyCtrlSelector( 13 );
                displayOptionLayout();
            }
        });
        
        ((ImageButton)findViewById(R.id.capture_property_slider_prev_button)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Steps forward through maPropertySelectorList and wraps from the last entry to
                // the first. For a list [a, b, c] with c shown, the slider moves to a. It does
                // nothing if the shown id is not in the list or the list has fewer than two
                // entries.
                if( maPropertySelectorList.size() > 1 )
                {
                    int nIndex = maPropertySelectorList.indexOf(mnDispPropertyType);
                    if( nIndex != -1 )
                    {
                        if( nIndex == maPropertySelectorList.size() -1 )
                        {
                            nIndex = 0;
                        }
                        else
                        {
                            nIndex++;
                        }
                        
                        dispPropertySlider(maPropertySelectorList.get(nIndex));
                    }
                }
            }
        });

        ((ImageButton)findViewById(R.id.capture_property_slider_next_button)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Steps backward and wraps from the first entry to the last. For a list [a, b, c]
                // with a shown, the slider moves to c.
                if( maPropertySelectorList.size() > 1 )
                {
                    int nIndex = maPropertySelectorList.indexOf(mnDispPropertyType);
                    if( nIndex != -1 )
                    {
                        if( nIndex == 0 )
                        {
                            nIndex = maPropertySelectorList.size()-1;
                        }
                        else
                        {
                            nIndex--;
                        }
                        
                        dispPropertySlider(maPropertySelectorList.get(nIndex));
                    }
                }
            }
        });

        //MFSending
        mfCmdIndicatorView	= findViewById( R.id.capture_mf_cmd_send );
        MFIndicatorMark     = findViewById( R.id.mf_indicator_mark );
        // The MF feedback views start hidden. The touch listener shows the indicator and a balloon
        // during a long press or a drag.
        mfCmdIndicatorView.setVisibility( View.INVISIBLE );
        MFIndicatorMark.setVisibility( View.INVISIBLE );
        findViewById( R.id.capture_mf_near1_baloon ).setVisibility( View.INVISIBLE );
        findViewById( R.id.capture_mf_near2_baloon ).setVisibility( View.INVISIBLE );
        findViewById( R.id.capture_mf_near3_baloon ).setVisibility( View.INVISIBLE );
        findViewById( R.id.capture_mf_far1_baloon ).setVisibility( View.INVISIBLE );
        findViewById( R.id.capture_mf_far2_baloon ).setVisibility( View.INVISIBLE );
        findViewById( R.id.capture_mf_far3_baloon ).setVisibility( View.INVISIBLE );
        // Cleared first because this runs after every layout load and the view ids are registered
        // again.
        relatedBalloon.clear();
        relatedBalloon.put( R.id.capture_mf_near1_button, R.id.capture_mf_near1_baloon );
        relatedBalloon.put( R.id.capture_mf_near2_button, R.id.capture_mf_near2_baloon );
        relatedBalloon.put( R.id.capture_mf_near3_button, R.id.capture_mf_near3_baloon );
        relatedBalloon.put( R.id.capture_mf_far1_button, R.id.capture_mf_far1_baloon );
        relatedBalloon.put( R.id.capture_mf_far2_button, R.id.capture_mf_far2_baloon );
        relatedBalloon.put( R.id.capture_mf_far3_button, R.id.capture_mf_far3_baloon );

        ((ImageButton)findViewById(R.id.capture_mf_near1_button)).setOnTouchListener( new DriveLensButtonTouchListener());
        ((ImageButton)findViewById(R.id.capture_mf_near2_button)).setOnTouchListener(new DriveLensButtonTouchListener());
        ((ImageButton)findViewById(R.id.capture_mf_near3_button)).setOnTouchListener(new DriveLensButtonTouchListener());
        ((ImageButton)findViewById(R.id.capture_mf_far1_button)).setOnTouchListener( new DriveLensButtonTouchListener());
        ((ImageButton)findViewById(R.id.capture_mf_far2_button)).setOnTouchListener( new DriveLensButtonTouchListener());
        ((ImageButton)findViewById(R.id.capture_mf_far3_button)).setOnTouchListener( new DriveLensButtonTouchListener());

        {
            // A View may have only one parent, so the surface is removed from the old frame before
            // it is added to the new one at index 0, under the overlays.
            if( mLivePreview.getParent() != null )
            {
                ((FrameLayout)mLivePreview.getParent()).removeView(mLivePreview);
            }
            
            FrameLayout.LayoutParams lp
                = new FrameLayout.LayoutParams
                    (
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                    );
                    
            FrameLayout fl = (FrameLayout)findViewById(R.id.capture_livepreview_layout);
            fl.addView(mLivePreview, 0, lp);
        }
        
        Gallery g = (Gallery) findViewById(R.id.capture_thumbnail_gallery);
        // Links the new gallery to the adapter that reads mEOSItemList. The spacing of 6 is passed
        // through MyUtilLib.scrDPI.
        g.setAdapter(mThumbnailGalleryAdapter);
        g.setSpacing(MyUtilLib.scrDPI(6));
        g.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick
            (
                AdapterView<?> parent,
                View v,
                int position,
                long id
            )
            {
                // A click on the item already shown does nothing. A click on another item opens
                // the slide view if needed and selects the item. It then clears page 0 of the
                // slide view, so that the view asks for the new image through request().
                if( mnSelectItemIndex != position )
                {
                    if( ! (mnDispThumbnaile == 2) )
                    {
                        mnDispThumbnaile = 2;
                        displayOptionLayout();
                    }
                    mnSelectItemIndex = position;
                    
                    mThumbnailGalleryAdapter.notifyDataSetChanged();
                    ((Gallery)findViewById(R.id.capture_thumbnail_gallery)).invalidate();
                    
                    mSlideView.set_Image(0, null, true);
                    mSlideView.notifyDataSetChanged();
                }
            }
        });
    }
    
    /**
     * GONE rather than INVISIBLE, so the button takes no space when the camera decides live-view
     * switching.
     */
    void setLVOnOFFSwitchButtonVisibility( boolean inCanSwitch )
    {
        findViewById(R.id.capture_livepreview_button).setVisibility(inCanSwitch?View.VISIBLE:View.GONE);
    }
    
    /**
     * Decides whether the MF button may be shown. It needs live view to be on (remote state not
     * 0), an AF mode other than 3, and continuous AF (for stills) or movie servo AF (in movie
     * mode, EVF mode 2) not set to 1.
     */
    void updateMFButtonVisibility()
    {
        boolean isMovieMode = false;
        int newVisibility	= View.VISIBLE;
        int oldVisibility	= findViewById(R.id.capture_property_mfset_button).getVisibility();
        // Cleared first, so that if no camera is connected the MF button is counted as
        // unavailable.
        mfMFButtonEnable = false;
        
        if( ((TheApp)getApplication()).isCameraConnected() )
        {
            //AF Mode
            EOSProperty	afmodeProperty         = EOSCore.getInstance().getConnectedCamera().getAFMode();
            int         val_AFMode = ( afmodeProperty != null && afmodeProperty.getData() != null )
                                        ? (Integer) afmodeProperty.getData()
                                        : 0;
            //EVF Mode
            EOSProperty EvfModeProperty = EOSCore.getInstance().getConnectedCamera().getEvfMode();
            if(    EvfModeProperty  != null
                && ((Integer) EvfModeProperty.getData()).intValue() == 2 )
                isMovieMode = true;
            //Continuous AF
            EOSProperty afPorivaderContinuousAF = EOSCore.getInstance().getConnectedCamera().getContinuousAf();
            int         val_continuousAF = ( afPorivaderContinuousAF != null && afPorivaderContinuousAF.getData() != null )
                                        ? (Integer) afPorivaderContinuousAF.getData() : 0;
            //Movie Servo AF
            EOSProperty movieServoAfProperty = EOSCore.getInstance().getConnectedCamera().getMmovieServoAf();
            int       val_movieServoAf = ( movieServoAfProperty != null && movieServoAfProperty.getData() != null )
                                        ? (Integer) movieServoAfProperty.getData() : 0;
    
            if(    EOSCore.getInstance().getConnectedCamera().getLiveViewState().getRemoteState() != 0
                && val_AFMode != 3
                && ! ( !isMovieMode && val_continuousAF == 1 )
                && ! ( isMovieMode && val_movieServoAf == 1 ))
                newVisibility = View.VISIBLE;
            else
                newVisibility = View.GONE;
            
            // Records whether MF is available before the page filter below. On page 1 the button
            // is hidden, but page 0 still counts it.
            mfMFButtonEnable = (newVisibility != View.GONE);
            if( mnPropertySelectorPage != 0 )
            {
                newVisibility = View.GONE;
            }
        }
        
        // The view is only touched when its visibility actually changes.
        if( oldVisibility != newVisibility )
        {
            findViewById(R.id.capture_property_mfset_button).setVisibility(newVisibility);
        }
    }
    
    /**
     * Opens the MF panel (state 3). The gallery is closed because the two share the option area.
     */
    void displayMFSetting()
    {
        mnDispThumbnaile	= 0;
        mnDispProperty      = 3;
        
        displayOptionLayout();
    }
    
    /**
     * Shows the slider first, then gives it the control's current EOSProperty. An id that is not
     * in mPropCtrlMap leaves the slider showing its previous property.
     */
    void dispPropertySlider( int inPropertyType )
    {
        mnDispThumbnaile	= 0;
        mnDispProperty      = 2;
        mnDispPropertyType  = inPropertyType;

        displayOptionLayout();

        PropertyControl propCtr = mPropCtrlMap.get(inPropertyType);
        if ( propCtr != null )
        {
            CapturePropertySlider oSlider = (CapturePropertySlider) findViewById(R.id.capture_property_slider );
            oSlider.setProperty( propCtr.mProperty );
        }
    }

    /**
     * Looks up views that exist only in the portrait layout, so it may only run while that layout
     * is loaded. ifAnimation is not read.
     */
    void resizeLayoutForPortrait( Boolean ifAnimation )
    {
        int nLvAreaUpDownVisibility;
        if( mdDisplayInch >= 6.7f ){
            // 画面が6.7インチ以上の場合は、プレビュー領域の切り替えボタンを表示しない。
            nLvAreaUpDownVisibility = View.GONE;
        } else {
            nLvAreaUpDownVisibility = View.VISIBLE;
        }

        // コントロールエリアのパラメータを定義
        FrameLayout captureControlLayout = (FrameLayout)findViewById( R.id.capture_control_layout );
        // Each LayoutParams object is changed in place below and then set again on its view, which
        // makes the view lay itself out afresh.
        LinearLayout.LayoutParams captureControlLayoutParams = (LinearLayout.LayoutParams)captureControlLayout.getLayoutParams();

        // 撮影情報ボタンエリアのパラメータを定義
        LinearLayout captureLayoutInfoBottom = (LinearLayout)findViewById( R.id.capture_information_layout_bottom );
        FrameLayout.LayoutParams captureBottomLayoutParams = (FrameLayout.LayoutParams)captureLayoutInfoBottom.getLayoutParams();

        // サムネイル・プロパティーエリアのパラメータを定義
        FrameLayout captureOptionLayout = (FrameLayout)findViewById( R.id.capture_option_layout );
        FrameLayout.LayoutParams captureOptionLayoutParams = (FrameLayout.LayoutParams)captureOptionLayout.getLayoutParams();

        // MFプロパティーエリアのパラメータを定義
        LinearLayout captureMFSettingLayout = (LinearLayout)findViewById( R.id.capture_mfsetting_layout );
        FrameLayout.LayoutParams captureMFSettingLayoutParams = (FrameLayout.LayoutParams)captureMFSettingLayout.getLayoutParams();

        // MFインジケータエリアのパラメータを定義
        FrameLayout captureMFIndicatorLayout = (FrameLayout)findViewById( R.id.capture_mf_indicator_layout );
        FrameLayout.LayoutParams captureMFIndicatorParams = (FrameLayout.LayoutParams)captureMFIndicatorLayout.getLayoutParams();

        // MFインジケータマーク表示領域のパラメータを定義
        LinearLayout captureMFIndicatorMarkLayout = (LinearLayout)findViewById( R.id.mf_indicator_mark );
        FrameLayout.LayoutParams captureMFIndicatorMarkParams = (FrameLayout.LayoutParams)captureMFIndicatorMarkLayout.getLayoutParams();

        // サムネイル領域のパラメータを定義
        FrameLayout captureThumbnailLayout = (FrameLayout)findViewById( R.id.capture_thumbnail_layout );
        FrameLayout.LayoutParams captureThumbnailParams = (FrameLayout.LayoutParams)captureThumbnailLayout.getLayoutParams();

        // レビュー表示エリアのパラメータを定義
        FrameLayout capturePictureViewLayout = (FrameLayout)findViewById( R.id.capture_pictureview_layout );
        FrameLayout.LayoutParams capturePictureViewParams = (FrameLayout.LayoutParams)capturePictureViewLayout.getLayoutParams();

        // セパレータのパラメータを定義
        ImageView captureLivePreviewSeparatorImage = (ImageView)findViewById( R.id.capture_livepreview_separator_image );
        LinearLayout.LayoutParams captureLivePreviewSeparatorImageParams = (LinearLayout.LayoutParams)captureLivePreviewSeparatorImage.getLayoutParams();

        // プレビュー領域切り替えボタンエリアのパラメータを定義
        FrameLayout captureLivePreviewUpLayout = (FrameLayout)findViewById( R.id.capture_areasize_up_button_layout );
        FrameLayout.LayoutParams captureLivePreviewUpLayoutParams = (FrameLayout.LayoutParams)captureLivePreviewUpLayout.getLayoutParams();

        // レリーズボタン領域のパラメータを定義
        FrameLayout captureReleaseAreaLayout = (FrameLayout)findViewById( R.id.capture_release_area_layout );
        FrameLayout.LayoutParams captureReleaseAreaLayoutParams = (FrameLayout.LayoutParams)captureReleaseAreaLayout.getLayoutParams();

        // Standard area: tall control area (226), full separator (24), the option panel resting on
        // the bottom, and only the enlarge (down) button visible. Large area: short control area
        // (80, or 128 on tablets), thin separator (5), and the option panel lifted above the
        // control area on a half-transparent background.
        if (mnPreviewAreaSize == 0) {
            // ライブビュー領域が元の大きさの場合

            // セパレータの大きさを定義
            captureLivePreviewSeparatorImageParams.height = MyUtilLib.scrDPI( 24 );

            // コントロールエリアのサイズを定義
            captureControlLayoutParams.height = MyUtilLib.scrDPI( 226 );
            // The release area matches the button's background height in the standard layout.
            captureReleaseAreaLayoutParams.height = mReleaseButton.getBackHeight();

            // 情報ボタンの位置を定義
            captureBottomLayoutParams.bottomMargin = MyUtilLib.scrDPI( 2 );

            // プロパティーエリア・サムネイル領域の位置を定義
            captureOptionLayoutParams.bottomMargin = 0;

            // MFプロパティーエリアの大きさを定義
            captureMFSettingLayoutParams.height = MyUtilLib.scrDPI( 101 );

            // MFインジケータエリアの大きさを定義
            captureMFIndicatorParams.height = MyUtilLib.scrDPI( 72 );

            // MFインジケータマーク表示領域のtopマージンを定義
            captureMFIndicatorMarkParams.topMargin = MyUtilLib.scrDPI( 8 );

            // レビュー表示エリアの大きさを戻す
            capturePictureViewParams.bottomMargin = 0;

            // upボタンを非表示とし、downボタンの表示を切り替える。
            findViewById( R.id.capture_areasize_up_button_layout ).setVisibility( View.GONE );
            findViewById( R.id.capture_areasize_down_button_layout ).setVisibility( nLvAreaUpDownVisibility );

            // 背景画像を設定する。
            FrameLayout capturePreviewAreaLayout = (FrameLayout) findViewById( R.id.capture_option_layout );
            capturePreviewAreaLayout.setBackgroundResource( R.drawable.set_base_pt );

        } else {
            // ライブビュー領域が拡大サイズの場合

            // セパレータの大きさを定義
            captureLivePreviewSeparatorImageParams.height = MyUtilLib.scrDPI( 5 );

            // コントロールエリアのサイズを定義
            captureControlLayoutParams.height = (mdDisplayInch >= 6.7f) ?
                    MyUtilLib.scrDPI( 128 ) : MyUtilLib.scrDPI( 80 );
            // In the large layout the release area takes the same height as the control area.
            captureReleaseAreaLayoutParams.height = captureControlLayoutParams.height;

            // 情報ボタンの位置を定義
            captureBottomLayoutParams.bottomMargin = MyUtilLib.scrDPI( 25 );

            // MFプロパティーエリアの大きさを定義
            captureMFSettingLayoutParams.height = MyUtilLib.scrDPI( 119 );

            // MFインジケータエリアの大きさを定義
            captureMFIndicatorParams.height = MyUtilLib.scrDPI( 86 );

            // MFインジケータマーク表示領域にtopマージンを定義
            captureMFIndicatorMarkParams.topMargin = MyUtilLib.scrDPI( 2 );

            // プロパティーエリアの位置をコントロールエリアの上に定義
            if ( mnDispProperty == 3 ) {
                // MF時は位置を微調整する。
                captureOptionLayoutParams.bottomMargin = captureControlLayoutParams.height - MyUtilLib.scrDPI( 18 );
            } else {
                // Lifts the option panel so that its bottom edge sits on top of the control area.
                // The MF panel sits 18 lower. On a phone, for example, the margin is scrDPI(80),
                // or scrDPI(80) − scrDPI(18) for MF.
                captureOptionLayoutParams.bottomMargin = captureControlLayoutParams.height;
            }

            // upボタンの位置をコントロールエリアとセパレータの上に定義する。
            captureLivePreviewUpLayoutParams.bottomMargin = captureControlLayoutParams.height + captureLivePreviewSeparatorImageParams.height;

            // レビュー表示エリアを位置を移動させる
            capturePictureViewParams.bottomMargin = captureThumbnailParams.height - captureLivePreviewSeparatorImageParams.height;

            // upボタンの表示を切り替え、downボタンを非表示とする。
            findViewById( R.id.capture_areasize_up_button_layout ).setVisibility( nLvAreaUpDownVisibility );
            // Only one of the two area toggles is shown at a time; on tablets both are GONE.
            findViewById( R.id.capture_areasize_down_button_layout ).setVisibility( View.GONE );

            // 背景を半透明色にする。
            FrameLayout capturePreviewAreaLayout = (FrameLayout) findViewById( R.id.capture_option_layout );
            // Alpha 204 of 255, about 80 percent opaque black, so the live view shows faintly
            // behind the panel.
            capturePreviewAreaLayout.setBackgroundColor( Color.argb( 204, 0, 0, 0 ) );
        }

        // セパレータのパラメータを設定
        captureLivePreviewSeparatorImage.setLayoutParams( captureLivePreviewSeparatorImageParams );

        // レビュー表示エリアのパラメータを設定
        capturePictureViewLayout.setLayoutParams( capturePictureViewParams );

        // コントロールエリアのパラメータを設定
        captureControlLayout.setLayoutParams( captureControlLayoutParams );

        // 撮影情報ボタンエリアのパラメータを設定
        captureLayoutInfoBottom.setLayoutParams( captureBottomLayoutParams );

        // サムネイル・プロパティーエリアのパラメータを設定
        captureOptionLayout.setLayoutParams( captureOptionLayoutParams );

        // MFプロパティーエリアのパラメータを設定
        captureMFSettingLayout.setLayoutParams( captureMFSettingLayoutParams );

        // MFインジケータエリアのパラメータを設定
        captureMFIndicatorLayout.setLayoutParams( captureMFIndicatorParams );

        // MFインジケータマーク表示領域のパラメータを設定
        captureMFIndicatorMarkLayout.setLayoutParams( captureMFIndicatorMarkParams );

        // プレビュー領域切り替えボタンエリアのパラメータを設定
        captureLivePreviewUpLayout.setLayoutParams( captureLivePreviewUpLayoutParams );

        // レリーズボタン領域のパラメータを設定
        captureReleaseAreaLayout.setLayoutParams( captureReleaseAreaLayoutParams );

    }

    /**
     * Rebuilds the thumbnail button's state drawable from the four cached bitmaps. If
     * createThumbButtonImage could not measure the button, the bitmaps are null and the button is
     * left as it is.
     */
    void updateThumbButtonImage() {

        // A StateListDrawable uses the first state set that matches. Pressed and focused are
        // therefore added before the enabled state, or an enabled button would never show its
        // pressed look.
        if ( mThumbButtonBitmapNormal != null ) {

            StateListDrawable drawable = new StateListDrawable();

            int icon_thumb;
            if ( mnDispThumbnaile == 0 ) {
                icon_thumb = 0;
            } else {
                icon_thumb = R.drawable.set_return;
            }

            // While the gallery is open the button shows the darkened On bitmaps with a return
            // icon. Otherwise it shows the plain bitmaps with a back icon.
            if ( ( icon_thumb != 0 ) ) {
                // サムネイル表示中は、ON色の背景とset_returnアイコンを設定する。
    	        drawable.addState( new int[]{ android.R.attr.state_pressed }, new BitmapDrawable( mThumbButtonBitmapPushOn ) );
    	        drawable.addState( new int[]{ android.R.attr.state_focused }, new BitmapDrawable( mThumbButtonBitmapPushOn ) );
    	        drawable.addState( new int[]{ android.R.attr.state_enabled }, new BitmapDrawable( mThumbButtonBitmapNormalOn ) );
                ((ImageButton)findViewById( R.id.capture_thumbnail_button )).setImageResource( icon_thumb );
                
            } else {
                // サムネイル非表示時は、通常色の背景とtoolbaricon_backアイコンを設定する。
    	        drawable.addState( new int[]{ android.R.attr.state_pressed }, new BitmapDrawable( mThumbButtonBitmapPush ) );
    	        drawable.addState( new int[]{ android.R.attr.state_focused }, new BitmapDrawable( mThumbButtonBitmapPush ) );
    	        drawable.addState( new int[]{ android.R.attr.state_enabled }, new BitmapDrawable( mThumbButtonBitmapNormal ) );
                ((ImageButton)findViewById( R.id.capture_thumbnail_button )).setImageResource( R.drawable.toolbaricon_back );
            }

            // サムネイルボタンの背景をセット
            ((ImageButton)findViewById( R.id.capture_thumbnail_button )).setBackgroundDrawable( drawable );

            // drawableのコールバックを解除する。
            drawable.setCallback( null );
        }
    }

    /**
     * The central refresh that turns the mn* state into visibility, sizes, backgrounds and the
     * live-view mode. Nearly every state change ends by calling it.
     */
    void displayOptionLayout() {

        Configuration config = getResources().getConfiguration();
        if( config.orientation == Configuration.ORIENTATION_PORTRAIT ){

            resizeLayoutForPortrait( false );
        }
        
        // Ends up as the height of the last visible panel in the order thumbnail, selector,
        // slider, MF. Only one of these is open at a time, so that is the panel on show. The
        // option frame is then sized to it.
        int nHeight = 0;

        // Thumbnailの表示状態
        int nVisibility = ( mnDispThumbnaile == 0 ? View.GONE : View.VISIBLE );
        // Visibility is written only when it differs from the current value, which avoids needless
        // re-layouts on frequent refreshes.
        if ( findViewById( R.id.capture_thumbnail_layout ).getVisibility() != nVisibility ) {
            findViewById( R.id.capture_thumbnail_layout ).setVisibility( nVisibility );
        }
        if ( nVisibility != View.GONE ) nHeight = findViewById( R.id.capture_thumbnail_layout ).getLayoutParams().height;
        
        // Propertyの表示状態
        nVisibility = ( mnDispProperty == 1 ? View.VISIBLE : View.GONE );
        if ( findViewById( R.id.capture_property_select_layout ).getVisibility() != nVisibility ) {
            findViewById( R.id.capture_property_select_layout ).setVisibility( nVisibility );
        }
        if ( nVisibility != View.GONE ) nHeight = findViewById( R.id.capture_property_select_layout ).getLayoutParams().height;
        
        // 前後ボタンの表示状態
        if ( nVisibility == View.VISIBLE ) {

            // Mode 20: the prev and next page buttons appear only when both pages have at least
            // one button.
            nVisibility = ( isEnablePropertyCtrlSelector( 20 ) ?
                    View.VISIBLE : View.GONE );
            if ( findViewById( R.id.capture_property_prev_button ).getVisibility() != nVisibility ) {
                findViewById( R.id.capture_property_prev_button ).setVisibility( nVisibility );
            }
            if ( findViewById( R.id.capture_property_next_button ).getVisibility() != nVisibility ) {
                findViewById( R.id.capture_property_next_button ).setVisibility( nVisibility );
            }
        }

        // 縦向きの場合はSelector用Buttonの位置・大きさを調整する。
        if ( config.orientation == Configuration.ORIENTATION_PORTRAIT
                && mPropCtrlMap != null ) {

            // Fits the selector buttons in portrait. The width is the screen width less two 44
            // page buttons when those show, and each button takes 54. For example, at 1080 px with
            // scrDPI(44) = 132 and scrDPI(54) = 162, six buttons need 972, which is more than 1080
            // − 264 = 816. The row is then capped at 816 and the text drops from 13 to 10 dip.
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics( displayMetrics );
            // 画面幅から前後ボタンの幅を除いた幅を求める。
            float nWidth = (float)displayMetrics.widthPixels ;
            if ( isEnablePropertyCtrlSelector( 20 ) ) {

                nWidth -= MyUtilLib.scrDPI( 44 ) * 2;
            }

            // 先頭ページではMFボタン分を数える。
            int nButCount = 0;
            // On page 0 the MF button counts toward the width when it is available.
            if ( mnPropertySelectorPage == 0 ){

                // ボタン追加分カウントアップ
                if( mfMFButtonEnable ) {
                    nButCount++;
                }
            }

            // 現在のページに表示するボタンを数える。
            for( Map.Entry<Integer, PropertyControl> mapEntry : mPropCtrlMap.entrySet() ){

                // A selector is counted if it is assigned to a page (not -1), displayControl
                // marked it displayable, and it belongs to the current page.
                if( mapEntry.getValue().mnSelectorPage != -1 && mapEntry.getValue().mfSelectorDisplay == true ) {

                    if( mapEntry.getValue().mnSelectorPage == mnPropertySelectorPage ) {

                        nButCount++;
                    }
                }
            }

            float nButSize = (float)MyUtilLib.scrDPI( 54 ) * nButCount;

            // ボタンの合計幅(nButSize)が画面幅(nWidth)を超える場合は、画面幅以内にパネル範囲を定義し文字を小さくする。
            float nDispTextSize = 13.0F;
            LinearLayout captureSelectSelectButtonLayout = (LinearLayout)findViewById( R.id.capture_property_select_button_layout );
            ViewGroup.LayoutParams captureSelectButtonLayoutParams = captureSelectSelectButtonLayout.getLayoutParams();

            captureSelectButtonLayoutParams.width = (int)nButSize;
            if( nButSize > nWidth ) {

                captureSelectButtonLayoutParams.width = (int)nWidth;
                nDispTextSize = 10.0F;
            }

            captureSelectSelectButtonLayout.setLayoutParams( captureSelectButtonLayoutParams );
            ((Button)findViewById( R.id.capture_property_tv_button )).setTextSize( TypedValue.COMPLEX_UNIT_DIP, nDispTextSize );
            ((Button)findViewById( R.id.capture_property_iso_button )).setTextSize( TypedValue.COMPLEX_UNIT_DIP, nDispTextSize );
            ((Button)findViewById( R.id.capture_property_exp_button )).setTextSize( TypedValue.COMPLEX_UNIT_DIP, nDispTextSize );
        }
        
        // SliderBarの表示状態
        nVisibility = ( mnDispProperty == 2 ? View.VISIBLE : View.GONE );
        // The slider appears only in state 2. The up and down cycling buttons need mode 21, which
        // asks for more than one button on the page.
        if ( findViewById( R.id.capture_property_slider ).getVisibility() != nVisibility ) {
            findViewById( R.id.capture_property_slider ).setVisibility( nVisibility );
        }
        if ( nVisibility != View.GONE ) nHeight = findViewById( R.id.capture_property_slider ).getLayoutParams().height;
        
        // 上下ボタンの表示状態
        if ( nVisibility == View.VISIBLE ) {
            
            nVisibility = ( isEnablePropertyCtrlSelector( 21 ) ?
                    View.VISIBLE : View.GONE );
            if ( findViewById( R.id.capture_property_slider_updown_layout ).getVisibility() != nVisibility ) {
                findViewById( R.id.capture_property_slider_updown_layout ).setVisibility( nVisibility );
            }
        }
        
        // MFの表示状態
        nVisibility = ( mnDispProperty == 3 ? View.VISIBLE : View.GONE );
        if ( findViewById( R.id.capture_mf_layout ).getVisibility() != nVisibility ) {
            findViewById( R.id.capture_mf_layout ).setVisibility( nVisibility );
        }
        if ( nVisibility != View.GONE ) nHeight = findViewById( R.id.capture_mf_layout ).getLayoutParams().height;
        
        // 設定領域の表示状態
        nVisibility = View.VISIBLE;
        // The option frame is hidden only when neither the gallery nor a panel is open.
        if ( mnDispThumbnaile == 0 && mnDispProperty == 0 ) {
            nVisibility = View.GONE;
        }
        if ( findViewById( R.id.capture_option_layout ).getVisibility() != nVisibility ) {
            findViewById( R.id.capture_option_layout ).setVisibility( nVisibility );
        }

        // Backgroundの高さを必要な高さにする
        if ( nVisibility != View.GONE ) {
            FrameLayout cpl = (FrameLayout)findViewById( R.id.capture_option_layout );
            FrameLayout.LayoutParams lpp = (FrameLayout.LayoutParams)cpl.getLayoutParams();
            lpp.height = nHeight;
            cpl.setLayoutParams( lpp );
        }

        // サムネイルボタン画像更新
        updateThumbButtonImage();
        
        // SlideView/LivePreviewの切り替え
        if ( mnDispThumbnaile == 2 ) {

            // Slide-view mode hides the live surface, shows the picture view and asks the camera
            // to suspend live view. The other branch clears the selection, shows the surface and
            // asks for normal live-view mode.
            mLivePreview.setVisibility( View.INVISIBLE );
            findViewById( R.id.capture_pictureview_layout ).setVisibility( View.VISIBLE );
            mSlideView.setVisibility( View.VISIBLE );
            setLiveViewModeSuspend();
        } else {

            mnSelectItemIndex = -1;
            mLivePreview.setVisibility( View.VISIBLE );
            findViewById( R.id.capture_pictureview_layout ).setVisibility( View.INVISIBLE );
            mSlideView.setVisibility( View.INVISIBLE );
            setLiveViewModeNormal();

        }
        
        // property buttonのステイト
        if ( mnDispProperty == 0 ) {

            ((ImageButton)findViewById( R.id.capture_property_button )).setImageResource( R.drawable.setup );
            ((ImageButton)findViewById( R.id.capture_property_button )).setBackgroundResource( R.drawable.common_ctrl_btnbase_normal_selector );
        } else {
            
            ((ImageButton)findViewById( R.id.capture_property_button )).setImageResource( R.drawable.set_return );
            ((ImageButton)findViewById( R.id.capture_property_button )).setBackgroundResource( R.drawable.common_ctrl_btnbase_on_selector );
        }

        // MFプロパティーの背景を設定する。
        if ( mnDispProperty == 3 ) {

            ((FrameLayout)findViewById( R.id.capture_option_layout )).setBackgroundResource( 0 );

            // 縦向き状態の時は背景画像設定する。
            if ( config.orientation == Configuration.ORIENTATION_PORTRAIT ) {

                if ( mnPreviewAreaSize == 0 ) {

                    // MFプロパティーエリア背景に背景画像を設定する。
                    ((FrameLayout)findViewById( R.id.capture_mf_background_layout )).setBackgroundResource( R.drawable.set_base_pt );
                } else {

                    // MFプロパティーエリア背景に半透明色を設定する。
                    ((FrameLayout)findViewById( R.id.capture_mf_background_layout )).setBackgroundColor( Color.argb( 204, 0, 0, 0 ) );
                }
            } else {

                // 横向き状態の時は、半透明色を設定する。
                ((FrameLayout)findViewById( R.id.capture_mf_background_layout )).setBackgroundColor( Color.argb( 204, 0, 0, 0 ) );
            }
        } else {

            // 縦向き状態の時のみ、背景画像を設定する。
            if ( config.orientation == Configuration.ORIENTATION_PORTRAIT ) {

                if ( mnPreviewAreaSize == 0 ) {

                    // 通常の背景画像を設定する。
                    ((FrameLayout)findViewById( R.id.capture_option_layout )).setBackgroundResource( R.drawable.set_base_pt );
                } else {

                    // 拡大プレビューサイズ時は半透明色に設定する。
                    ((FrameLayout)findViewById( R.id.capture_option_layout )).setBackgroundColor( Color.argb( 204, 0, 0, 0 ) );
                }
                
            } else {

                // 横向き状態の時は、半透明色を設定する。
                ((FrameLayout)findViewById( R.id.capture_option_layout )).setBackgroundColor( Color.argb( 204, 0, 0, 0 ) );
            }
        }
        
        // 情報エリアの表示状態
        int nVisibilityTL = ( mnDispThumbnaile == 2 ? View.GONE : View.VISIBLE );
        // The top-left area hides only in slide-view mode. Top-right and bottom also need
        // mnDispInformation above 0, and the left area needs it to be 2.
        int nVisibilityTR = ( mnDispThumbnaile == 2 || mnDispInformation == 0 ? View.GONE : View.VISIBLE );
        int nVisibilityC = ( mnDispThumbnaile == 2 || mnDispInformation != 2 ? View.GONE : View.VISIBLE );
        // In landscape, and in large portrait, the bottom area would overlap the option panel, so
        // it is also hidden while the gallery or any panel is open.
        int nVisibilityB = ( mnDispThumbnaile == 2 || mnDispInformation == 0 ? View.GONE : View.VISIBLE );

        // 横向き、または縦向きかつLivePreview拡大時の下部情報エリアの表示状態
        if ( ( config.orientation == Configuration.ORIENTATION_LANDSCAPE )
             || ( ( config.orientation == Configuration.ORIENTATION_PORTRAIT )
                  && ( mnPreviewAreaSize == 1 ) ) 
             ) {

            // サムネイルまたはプロパティー表示中は非表示にする。
            if ( ( mnDispThumbnaile != 0 ) || ( mnDispProperty != 0 ) ) nVisibilityB = View.GONE;
        }
        
        findViewById( R.id.capture_information_layout_top_left ).setVisibility( nVisibilityTL );
        findViewById( R.id.capture_information_layout_top_right ).setVisibility( nVisibilityTR );
        findViewById( R.id.capture_information_layout_left ).setVisibility( nVisibilityC );
        // The right information area is never shown.
        findViewById( R.id.capture_information_layout_right ).setVisibility( View.GONE );
        findViewById( R.id.capture_information_layout_bottom ).setVisibility( nVisibilityB );

        // Thumbnail更新
        mThumbnailGalleryAdapter.notifyDataSetChanged();
        ((Gallery)findViewById( R.id.capture_thumbnail_gallery )).invalidate();
        
    }

    // activity life cycle

    @Override
    protected void onResume() {
        // Sets up the session: it registers with the app and the SDK, resets every mn* field,
        // reads the live-view state, starts the thumbnail worker, loads the preferences, switches
        // live view, loads the layout, and finishes the activity if no usable camera is connected.
        super.onResume();
        mIsForeground = true;
        ((TheApp)getApplication()).notifyActivityResumed();
        ((TheApp)getApplication()).InitEDSDK(this);
        // Must come before the tablet check below and before loadLayout, both of which read
        // mdDisplayInch.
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
            // Remote state 0 means live view is off, so any other value is treated as on.
            mnDispLivePreview = (EOSCore.getInstance().getConnectedCamera().getLiveViewState().getRemoteState() == 0) ? 0 : 1;
            if (mnDispLivePreview == 1) {
                isLiveViewOn = true;
            } else {
                isLiveViewOn = false;
            }
        }
        if(((TheApp)getApplication()).isCameraConnected()){
            // Whether the camera lets the app switch live view on and off by the user's choice.
            mCanUserSwitchLVOnOff = (EOSCore.getInstance().getConnectedCamera().getTypeOfUserHadlingLvOnOff() == EOSCamera.USER_HANDLING_LV_ONOFF_ENABLE);
        }
        // Items from an earlier session are dropped. Thumbnails come in again as new items are
        // reported.
        mEOSItemList.clear();
        // Started before loadLayout, because the gallery adapter and updateThumbButton may queue
        // thumbnail downloads as soon as the views exist.
        createDownloadThumbnailThread();
        // At this point the button is not in a content view, so the lookup fails and the bitmaps
        // take the size of the btn_preview resource.
        createThumbButtonImage(null);

        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Boolean fPrefHalfRelease = sPref.getBoolean("keyRemoteHalfRelease", false);
        // These three preferences override the defaults set above. onPause saves the same keys,
        // apart from the release mode, which is only read.
        mnReleaseMode = (fPrefHalfRelease) ? 1 : 0;
        mnPreviewAreaSize = sPref.getInt("keyRemotePreviewAreaSize", 0);
        mnDispInformation = sPref.getInt("keyRemoteDispInformation", 1);
        mnRoateLock = sPref.getInt("keyRemoteRoateLock", 0);

        // for tablet
        if (mdDisplayInch >= 6.7F) {
            // Tablets always use the large preview area, whatever was saved.
            mnPreviewAreaSize = 1;
        }
        // The auto-start preference counts only when the user may switch live view. Otherwise live
        // view is always requested on.
        final Boolean fPreffLivePreview;
        if (mCanUserSwitchLVOnOff) {
            fPreffLivePreview = sPref.getBoolean("keyRemoteLivePreviewAutoStart", true);
        } else {
            fPreffLivePreview = true;
        }

        // A busy camera is retried only in exclusive-use mode.
        boolean doRetry = false;
        if (EOSCore.getInstance().getConnectedCamera() != null && EOSCore.getInstance().getConnectedCamera().getTypeOfCameraAppSyncUse() == EOSCamera.EOSCameraAppSyncUseType.EOS_CAMERA_APP_EXCLUSIVE_USE) {
            doRetry = true;
        }

        // If live view is still on from before, it is not switched at once. A worker thread polls
        // every 100 ms for the camera to report live view off, for up to 30 s or until interrupted
        // by onPause. Only if it is then off does it request the preferred state, and that request
        // runs on the worker thread.
        if (isLiveViewOn) {
            // wait (up to 30 seconds) for the camera's live view to go off before switching it again
            mWaitLvOffStartTime = System.currentTimeMillis();
            final boolean retry = doRetry;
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
                    EOSCamera camera = EOSCore.getInstance().getConnectedCamera();
                    if (camera != null && camera.getLiveViewState().getRemoteState() == 0) {
                        // Forcing 0 makes switchLivePreview see a change when the preference asks
                        // for 1, so the start request is actually sent.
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

        // Without a camera, or during manual sensor cleaning, requestFinish ends the activity.
        // mPreDistStatus then keeps the value it had before.
        if( !((TheApp)getApplication()).isCameraConnected() || ((TheApp)getApplication()).isCameraInManualCleaning()) {
            requestFinish();
        } else {
            mPreDistStatus = EOSCore.getInstance().getConnectedCamera().getDispInfoState();
        }
        // Display states 4 to 6 mean a release is in progress, so the live view starts covered by
        // the release message.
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
        // Stops the background work before the SDK is left: it interrupts the live-view wait
        // thread, releases any held shutter, ends the download-request loop and stops the
        // thumbnail worker.
        mIsForeground = false;
        if (mWaitLvOffThread != null) {
            mWaitLvOffThread.interrupt();
        }
        if (mAsyncReleaseTask != null) {
            mAsyncReleaseTask.buttonUp();
        }
        if (mAsyncDownloadRequestTask != null) {
            mAsyncDownloadRequestTask.mfLoop = false;
        }

        joinDownloadThumbnailThread();

        // The NEW_LEO camera type only suspends live view here, and onDestroy turns it off. Every
        // other camera is turned off now, and its busy replies are retried because mIsForeground
        // is already false.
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
        // commit writes synchronously, so the values are on disk before the pause continues.
        editor.commit();

        // The items and the slide view's images are dropped; the next onResume starts empty.
        mEOSItemList.clear();
        mSlideView.clear();

        ((TheApp)getApplication()).ExitEDSDK(this);
        ((TheApp)getApplication()).notifyActivityPaused();

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The second half of the NEW_LEO handling: onPause only suspended live view, so it is
        // turned off here.
        if (((TheApp) getApplication()).isCameraConnected() && (EOSCore.getInstance().getConnectedCamera().getTypeOfCamera() == EOSCamera.EOSCameraType.EOS_CAMERA_NEW_LEO)) {
            switchLivePreview(0, false);
            requestLvFinish(true);
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        // Runs when the activity gets the orientation change itself. Any open property panel is
        // closed first, because its page and sizes belong to the old layout, and then the whole
        // layout is rebuilt.
        super.onConfigurationChanged(newConfig);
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
        // 0 lets the sensor decide. 1 and 2 pin portrait or landscape, and the button icon shows
        // whether a lock is active.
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
        // Back is handled on key down and consumed, so the default finish does not run.
        // requestFinish may instead wait for live view to stop, or ignore the key.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch(event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    requestFinish();
                    return true;
            }
        }
        return super.dispatchKeyEvent( event );
    }

    // UI & Property control

    Bitmap createFitBitmap(Bitmap ibmpSrc, int inDestWidth, int inDestHeight) {
        // Scales the source by integer maths, choosing which side to pin by comparing cross
        // products. For example, 300 × 400 into 200 × 100: 300·200 = 60000 is not less than
        // 400·100 = 40000, so the height is 100 and the width is 300·100/400 = 75.
        int wi;
        int hi;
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
     * Draws the thumbnail button's bitmaps in two passes, first on the btn_preview frame and then
     * on btn_preview_on. Each pass gives a plain bitmap and a copy with the thumbnail darkened. A
     * null ibmpThumb gives bare frames.
     */
    void createThumbButtonImage(Bitmap ibmpThumb) {
        int view_wi;
        int view_hi;
        Bitmap frameBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.btn_preview);
        // The size comes from the button when it is in the layout. If the button has not been
        // measured yet, its size is 0 and all four bitmaps are cleared below.
        if(findViewById(R.id.capture_thumbnail_button) != null) {
            view_wi = ((ImageButton)findViewById(R.id.capture_thumbnail_button)).getWidth();
            view_hi = ((ImageButton)findViewById(R.id.capture_thumbnail_button)).getHeight();
        } else {
            view_wi = frameBitmap.getWidth();
            view_hi = frameBitmap.getHeight();
        }
        if( view_wi > 0 && view_hi > 0 ) {
            // normal
            Bitmap viewBitmap = Bitmap.createBitmap(view_wi, view_hi, Bitmap.Config.ARGB_8888);
            Bitmap viewPush = null;
            if( viewBitmap != null ) {
                Canvas canvas = new Canvas(viewBitmap);
                if( frameBitmap != null ) {
                    // The frame resource is stretched to the full button size. If the resource
                    // fails to decode, a near-black fill is used instead.
                    canvas.drawBitmap(frameBitmap, new Rect(0, 0, frameBitmap.getWidth(), frameBitmap.getHeight()), new RectF(0, 0, viewBitmap.getWidth(), viewBitmap.getHeight()), null);
                } else {
                    canvas.drawColor(Color.rgb(0x10, 0x10, 0x10));
                }
                if( ibmpThumb != null ) {
                    RectF rectFrame = new RectF(0, 0, view_wi, view_hi);
                    // The thumbnail is fitted, keeping its aspect ratio and centred, into the
                    // button rectangle inset by scrDPI(5) on every side.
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
            // With no thumbnail the pressed copy is the same bitmap as the plain one.
            if (viewPush == null) {
                viewPush = viewBitmap;
            }
            mThumbButtonBitmapNormal = viewBitmap;
            mThumbButtonBitmapNormalOn = viewPush;

            // on
            frameBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.btn_preview_on);
            // The second pass repeats the same steps with the "on" frame and fills the Push pair.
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

    // registers the property controls: (property id, control type), info views and selectors
    void initPropertyControlInfo() {
        // Creates a PropertyControl per property id, binds its info views and selector buttons in
        // the current layout, and puts it in mPropCtrlMap under the same key, replacing the old
        // one. Blink callbacks still pending for the old controls are removed first, because those
        // point at views of the layout that was replaced.
        PropertyControl propCtrl;
        for (PropertyControl oldCtrl : mPropCtrlMap.values()) {
            mHandler.removeCallbacks(oldCtrl.mBlinkRunnable);
        }
        // The second constructor argument is the value kind: 0 for ids read as a plain int
        // (available shots, battery, temperature status), 1 for ids read as an EOSProperty.
        // addInfoView's first argument is 1 for a TextView and 2 for an ImageView.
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
        // Image-button selectors are put on page 1 and text-button selectors on page 0. Controls
        // without addSelecter keep the constructor's page -1 and never appear in the selector.
        propCtrl.addSelecter(1, R.id.capture_property_drivemode_button, 0, R.id.capture_property_drivemode_button);
        mPropCtrlMap.put(propCtrl.mnPropertyID, propCtrl);
        propCtrl = new PropertyControl(1028, 1);
        propCtrl.addInfoView(2, R.id.capture_property_af_mode_image, 0);
        mPropCtrlMap.put(propCtrl.mnPropertyID, propCtrl);
        // Registers this id with a selector on page 1 but no info view on screen.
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
        // The text selectors pass the button frame as the view to hide and the Button whose label
        // shows the current value.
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

    /**
     * Refreshes each control's value from the connected camera; displayCameraPropertyInfo then
     * shows them.
     */
    void updateCameraPropertyInfo() {
        for( Map.Entry<Integer, PropertyControl> entry : mPropCtrlMap.entrySet() ) {
            PropertyControl propCtrl = entry.getValue();
            propCtrl.update();
        }
    }

    void displayCameraPropertyInfo() {
        // displayControl adds each id whose selector button ends up visible, so the slider's
        // cycling list always matches what is on screen.
        maPropertySelectorList.clear();
        // create
        int nVisibility;
        // The whole information overlay is hidden while no camera is connected.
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

        // Runs after the controls are redrawn. The MF decision reads the live-view and AF state,
        // and the next check counts the MF button.
        updateMFButtonVisibility();

        if (mnDispProperty != 0) {
            // selector enable check
            Boolean fEnable = isEnablePropertyCtrlSelector(10);
            // If a panel is open but the current page no longer has any buttons, the panel is
            // closed; otherwise the layout is refreshed. Mode 10 never changes the page, so this
            // call cannot call back into this method.
            if (!fEnable) {
// not enable
                closeOptionLayout();
            }else {
                displayOptionLayout();
            }
        }
    }

    // ----------------------------------------------------------------
    boolean isEnablePropertyCtrlSelector(int inMode)
    // ----------------------------------------------------------------
    {
        // Counts the displayable selector buttons per page (page 0 includes the MF button), then
        // answers or acts according to inMode. If the mode picks a different page, it switches
        // pages and redraws before returning.
        int dispPage0 = 0;
        int dispPage1 = 0;
        boolean fReturn = true;
        int nextPage = mnPropertySelectorPage;

        // dispPage0 starts at 1 when the MF button is available, because that button lives on page
        // 0.
        dispPage0 += mfMFButtonEnable ? 1 : 0;

        if( mPropCtrlMap != null ){

            for (Map.Entry<Integer, CaptureActivity.PropertyControl> entry : mPropCtrlMap.entrySet()) {
                // mfSelectorDisplay comes from the last displayControl, so these counts reflect
                // the last redraw.
                if( entry.getValue().mnSelectorPage != -1 && entry.getValue().mfSelectorDisplay ) {
                    if (entry.getValue().mnSelectorPage == 0) {
                        dispPage0++;
                    } else if (entry.getValue().mnSelectorPage == 1) {
                        dispPage1++;
                    }
                }
            }

        }

        // Mode 0 prefers page 0, falls back to page 1, and reports false if both pages are empty.
        if( inMode == 0 ){

            if( dispPage0 > 0 ){
                nextPage = 0;
            } else if( dispPage1 > 0 ) {
                nextPage = 1;
            } else {
                fReturn = false;
            }

        } else if( inMode == 10 ) {

            // Mode 10 reports whether the current page still has buttons. It never changes the
            // page.
            if( mnPropertySelectorPage == 0 && dispPage0 == 0 ){
                fReturn = false;
            } else if ( mnPropertySelectorPage == 1 && dispPage1 == 0 ) {
                fReturn = false;
            }

        } else if( inMode == 11 ) {

            // Mode 11 reports false only if both pages are empty. If only the current page is
            // empty, it moves to the other one.
            if( dispPage0 == 0 && dispPage1 == 0 ){
                fReturn = false;
            } else if( mnPropertySelectorPage == 0 && dispPage0 == 0 ){
                nextPage = 1;
            } else if( mnPropertySelectorPage == 1 && dispPage1 == 0 ) {
                nextPage = 0;
            }

        } else if( inMode == 12 || inMode == 13 ){

            // Modes 12 and 13 both flip to the other page when that page has buttons, so with two
            // pages "prev" and "next" behave alike.
            if( mnPropertySelectorPage == 0 && dispPage1 > 0 ){
                nextPage = 1;
            } else if( mnPropertySelectorPage == 1 && dispPage0 > 0 ){
                nextPage = 0;
            }

        } else if( inMode == 20 ){

            // Mode 20 is true only if both pages have at least one button; it picks whether the
            // page buttons are shown.
            if( (dispPage0>0 ? 1:0) + (dispPage1>0 ? 1:0) >= 2 ){
                fReturn = true;
            } else {
                fReturn = false;
            }

        } else if( inMode == 21 ) {

            // Mode 21 is true when the current page has more than one property button. On page 0
            // with MF available the limit is 2, so for example MF plus one property is not enough.
            if( mnPropertySelectorPage == 0 && dispPage0 <= (mfMFButtonEnable ? 2:1) ){
                fReturn = false;
            } else if( mnPropertySelectorPage == 1 && dispPage1 <= 1 ){
                fReturn = false;
            }

        }

        // When a mode picked another page, the change is applied at once and the controls and MF
        // button are redrawn for it.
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
        // Closes the gallery and any property panel together and refreshes the layout.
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
        // Disconnection goes through requestFinish. With no camera connected, that calls finish()
        // at once.
        if (inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_CAMERA_DISCONNECTED) {        // カメラ切断

            requestFinish();

        } else if (inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_DISPSTATE_CHANGED) {        // 表示状態の変化

            // Display state 24 ends the activity directly with finish(), without the live-view
            // stop that requestFinish performs.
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
                    // A change of property 1296 clears the recording dot. A change of property
                    // 1280 makes checkLiveViewStatus turn the preview off if the camera's live
                    // view has stopped. If the slide view is open, live view is put back into
                    // suspend mode.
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

            // Any property change redraws every control and the release button, because other
            // properties may change availability or values with it.
            updateCameraPropertyInfo();
            displayCameraPropertyInfo();

            updateReleaseSw();

            if (inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_PROPERTY_AVAILLIST_CHANGED || inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_PROPERTY_CHANGED) {        // プロパティの変化
                // 値リスト更新イベント

                EOSProperty n_property = (EOSProperty) inEvent.getEventArg();
                if (n_property != null) {
                    // If the slider shows the changed property, it closes when the value list is
                    // now empty. Otherwise it reopens, which loads the fresh property into it.
                    if (mnDispProperty == 2 &&
                            mnDispPropertyType == n_property.getPropertyID()) {

                        if (n_property.getAvailList() == null || n_property.getAvailList().size() <= 0) {
                            closeOptionLayout();
                        } else {
                            dispPropertySlider(n_property.getPropertyID());
                        }

                    } else if (mnDispProperty == 3) {
                        // The MF panel closes once the MF button has been hidden by the redraw
                        // above.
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

                // For type 7, state 6 shows elapsed video time as mm:ss, and state 7 shows the
                // self-timer value as a plain number. For example, 75 becomes "01:15" in state 6
                // and "75" in state 7.
                if (dispInfo.getType() == 7) {       // セルフタイマーの残り時間、またはビデオの経過時間を表示

                    EOSCamera eosCamera = EOSCore.getInstance().getConnectedCamera();
                    int distStatus = eosCamera.getDispInfoState();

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

            // The timer text is cleared on any display-state change other than 7.
            if (mode != 7) {
                // セルフタイマー動作中でなければ表示をクリア
                ((TextView) findViewById(R.id.capture_property_timer_text)).setText("");

            }

        }

        // A new item goes at the end of the list and becomes the selected gallery entry. If the
        // slide view is open, it switches to the new item. The thumbnail button is refreshed 200
        // ms later.
        if (inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_ITEM_ADDED) {
            // アイテム追加

            if (EOSCore.getInstance().getConnectedCamera() != null) {

                EOSItem cacheItem = (EOSItem) inEvent.getEventArg();
                if (cacheItem != null) {

                    boolean fIgnore = false;

                    // Matches ".CR2" anywhere in the name, in any letter case.
                    if (cacheItem.getItemName().matches(".*\\.[cC][rR]2.*")) {

                        TheApp camapp = (TheApp) getApplication();
                        int rawQuality = (int) EOSCore.getInstance().getConnectedCamera().getImageQuality().getData();

                        // A RAW item is left out of the list when the app reports that the
                        // camera's current quality setting contains RAW.
                        // checkCameraSettingContainRawQuality is given the quality value.
                        fIgnore = camapp.checkCameraSettingContainRawQuality(rawQuality);

                    }

                    if (fIgnore == false) {

                        mEOSItemList.add(cacheItem);
                        mThumbnailGalleryAdapter.notifyDataSetChanged();
                        Gallery glyGallery = (Gallery) findViewById(R.id.capture_thumbnail_gallery);
                        glyGallery.invalidate();

                        Gallery gallery = (Gallery) findViewById(R.id.capture_thumbnail_gallery);
                        // Scrolls the gallery to the newest entry, which is the one just added.
                        gallery.setSelection(mEOSItemList.size() - 1);

                        if (mnDispThumbnaile == 2) {

                            mnSelectItemIndex = mEOSItemList.size() - 1;

                            mSlideView.set_Image(0, null, true);

                            mSlideView.notifyDataSetChanged();

                        }

                        // Delayed 200 ms, presumably to let the camera get ready before the
                        // thumbnail is asked for. updateThumbButton queues a download if no
                        // thumbnail is cached yet.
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

                // The list position is found by the app's indexOfEOSItem, which may match items
                // differently from equals.
                int removeIndex = app.indexOfEOSItem(mEOSItemList, cacheItem);
                if (removeIndex != -1) {

                    EOSItem item = mEOSItemList.get(removeIndex);
                    // If the removed item is the one on show, the slide view falls back to the
                    // gallery. That displayOptionLayout call also resets mnSelectItemIndex to -1.
                    if (isPreviewDisplayItem(item)) {

                        mnDispThumbnaile = 1;

                        displayOptionLayout();

                    }

                    mEOSItemList.remove(removeIndex);

                    if (mnSelectItemIndex != -1) {
                        // A removal in front of the selection shifts it down one, clamped to the
                        // list. For example, with index 3 selected and index 1 removed, the
                        // selection becomes 2.
                        if (removeIndex < mnSelectItemIndex) {
                            mnSelectItemIndex = (mEOSItemList.size() == 0) ? -1 : Math.max(0, Math.min(mnSelectItemIndex - 1, mEOSItemList.size() - 1));
                        }
                    }

                    mThumbnailGalleryAdapter.notifyDataSetChanged();
                    Gallery glyGallery = (Gallery) findViewById(R.id.capture_thumbnail_gallery);
                    glyGallery.invalidate();

                    // With the last item gone, the gallery closes, since an empty gallery cannot
                    // be opened from the button either.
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
            // Formatting empties the card, so all items go and the gallery closes. The button then
            // shows a bare frame.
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

                // Swaps the event's item for the equal one stored in the list, so that the cached
                // parameters and later lookups use the stored instance.
                for (EOSItem nItem : mEOSItemList) {
                    if (nItem.equals(cacheItem)) {

                        cacheItem = nItem;
                        break;

                    }
                }

                // Drops the cached thumbnail, so that views reading it get the new content after
                // the download.
                final AdditionalItemParameter param = ((TheApp)getApplication()).getItemParam(cacheItem);
                if( param != null ){
                    param.setThumb(null);
                }

                // Items with support value 2 get no thumbnail download anywhere in this activity.
                if (cacheItem.getItemSupport() != 2) {

                    addDownloadThumbnailList(cacheItem);

                }

            }

        }

        // A downloaded thumbnail is rotated to the item's orientation and cached in the item's
        // parameters. The gallery is redrawn, the slide view is refreshed if it shows that item,
        // and the thumbnail button is rebuilt 200 ms later.
        if (inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_DOWNLOAD_THUMBNAIL) {        // サムネイル取得完了

            EOSData.EOSDownloadThumbnail eventData = (EOSData.EOSDownloadThumbnail) inEvent.getEventArg();
            if (eventData != null) {

                Bitmap nImage = eventData.getImage();
                if (nImage != null) {

                    EOSItem nItem = eventData.getItem();

                    AdditionalItemParameter nParam = ((TheApp) getApplication()).getItemParam(nItem);

                    // サムネイル書き込み
                    nImage = getItemThumbnail(nItem, nImage);

                    // getItemThumbnail may recycle the image it was given and return a rotated
                    // copy, so only the returned bitmap is stored.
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

        // A finished full-image or MPF download is passed to the decode task, which starts one if
        // none is running.
        if (inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_DOWNLOAD_IMAGE || inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_DOWNLOAD_MPF) {
            // 画像／MPFダウンロード完了

            EOSItem n_item = (EOSItem) inEvent.getEventArg();

            if (n_item != null) {
                // A running decode task takes the item through request_decode and decodes only the
                // newest request it finds.
                if (mAsyncDecodeImageTask == null) {
                    mAsyncDecodeImageTask = new AsyncDecodeImageTask(n_item);
                    mAsyncDecodeImageTask.execute();
                } else {
                    mAsyncDecodeImageTask.request_decode(n_item);
                }
            }
        }



        // Tracks the camera's display state to notice when a shot has finished, and keeps
        // mfReleaseButtonPushed in step with it.
        if (inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_DISPSTATE_CHANGED) {
            // 表示状態の変化

            TheApp camapp = (TheApp) getApplication();
            if (camapp.isCameraConnected()) {

                EOSCamera camera = EOSCore.getInstance().getConnectedCamera();
                // Leaving state 4, or going from 2 to 3, counts as the end of a shot. If the slide
                // view is open, the last item is decoded again so that it shows the new picture
                // data.
                int distStatus = camera.getDispInfoState();

                // 表示状態の遷移時、プレビューイメージをスライドショーに反映
                if (((distStatus != 4) && (mPreDistStatus == 4)) ||
                        (distStatus == 3 && mPreDistStatus == 2)) {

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

                // The new state is stored before the switch below, and the switch reads the field.
                // States 1–3 and 8 uncover the live view, 4–6 cover it, and any other state leaves
                // the flag as it was.
                mPreDistStatus = distStatus;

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

        // Frames are only handed over here. The surface's render thread copies and draws them.
        if (inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_LIVE_VIEW_UPDATE) {       // EFV画像更新

            EOSData.EOSLiveViewData efvData = (EOSData.EOSLiveViewData) inEvent.getEventArg();
            if (efvData != null) {

                if (mLivePreview != null) {

                    mLivePreview.setLivePreview(efvData);

                }

            }

        }

        // Only errors that displayCameraEventError maps to a message are shown; the rest are
        // dropped there.
        if (inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_CAMERA_ERROR) {      // 遠隔撮影エラーイベント

            int ErrorID = ((EOSError) inEvent.getEventArg()).getErrorID();

            displayCameraEventError(ErrorID);

        }

    }
    //----------------------------------------------------------------------


    void displayCameraEventError(final int ieosErrorID)
    {
        // Picks a message for focus failure, the card, strobe and movie-crop shooting failures, or
        // device busy. A message is shown only while a camera is connected. Cancellation errors
        // and every other code show nothing.
        String messageStr = null;
        switch (ieosErrorID) {

            case EOSError.EOS_ERR_TAKE_PICTURE_AF_NG:
                // (撮影失敗:ピント合わせに失敗しました。)

                {
                    TheApp app = (TheApp) getApplication();
                    if (app.isCameraConnected()) {

                        messageStr = getResources().getString(R.string.msg_capture_focus_failure);

                    }
                }

                break;
            case EOSError.EOS_ERR_TAKE_PICTURE_RESERVED:
            case EOSError.EOS_ERR_TAKE_PICTURE_NO_CARD_NG:
            case EOSError.EOS_ERR_TAKE_PICTURE_CARD_NG:
            case EOSError.EOS_ERR_TAKE_PICTURE_CARD_PROTECT_NG:
            case EOSError.EOS_ERR_TAKE_PICTURE_MOVIE_CROP_NG:
            case EOSError.EOS_ERR_TAKE_PICTURE_STOROBO_CHARGE_NG:
                // (撮影失敗)

                {
                    final TheApp app = (TheApp) getApplication();
                    if (app.isCameraConnected()) {

                        messageStr = getResources().getString(R.string.msg_capture_failed);

                    }

                }

                break;
            case EOSError.EOS_ERR_DEVICE_BUSY:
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
            // The toast is placed at the top centre, pushed down by scrDPI(64), so that it does
            // not sit over the release button.
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, MyUtilLib.scrDPI(64));
            toast.show();

        }
    }

    // ----------------------------------------------------------------
    int getLiveViewRemoteState()
    // ----------------------------------------------------------------
    {
        // 2 over USB, 8 otherwise. This value goes as the remote-state argument of every liveView
        // call in this activity.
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
        // Starts or stops live view only when inSwitch differs from mnDispLivePreview. A start
        // sets the field to 1 in its completion callback. A stop goes through requestLvFinish with
        // retry. Without a camera the field is set to 0 and the surface redrawn.
        TheApp camapp = (TheApp) getApplication();
        if (camapp.isCameraConnected()) {

            if (mnDispLivePreview != inSwitch) {

                boolean fConcurrentUse = false;

                // Concurrent-use cameras get the concurrent flag in the liveView call.
                if (EOSCore.getInstance().getConnectedCamera().getTypeOfCameraAppSyncUse() == EOSCamera.EOSCameraAppSyncUseType.EOS_CAMERA_APP_CONCURRENT_USE) {

                    fConcurrentUse = true;

                }

                if (inSwitch == 1) {
                    EOSCore.getInstance().getConnectedCamera().liveView(true, getLiveViewRemoteState(), fConcurrentUse, false, new EOSCamera.EOSCompleteOperation() {
                        @Override
                        public void handleComplete(EOSError eosError) {

                            // On success the preview is marked on and redrawn. A busy reply is
                            // retried after 2000 ms when doRetry is set, but only while the
                            // activity is in the foreground.
                            if (eosError.getErrorID() == 0) {

                                mnDispLivePreview = 1;

                                mLivePreview.updateLivePreview();

                            } else if (eosError.getErrorID() == EOSError.EOS_ERR_DEVICE_BUSY) {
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
        // Rebuilds the thumbnail button from the newest item. It uses the cached thumbnail first,
        // otherwise decodes the thumbnail file, otherwise queues a download. If none of these
        // yields an image yet, the button keeps its old look until a download event calls this
        // again.
        Bitmap nImage = null;

        if (mEOSItemList.size() > 0) {

            if (EOSCore.getInstance().getConnectedCamera() != null && EOSCore.getInstance().getConnectedCamera().isConnected()) {

                EOSItem cacheItem = mEOSItemList.get(mEOSItemList.size() - 1);
                AdditionalItemParameter cacheParam = ((TheApp) getApplication()).getItemParam(cacheItem);
                nImage = cacheParam.getThumb();
                // No thumbnail path means the thumbnail has not been downloaded. Items with
                // support value 2 are not queued.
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
            // With no items the button goes back to a bare frame.
            createThumbButtonImage(null);

            updateThumbButtonImage();

        }
    }

    @Override
    public void request( int i_nImageIndex, int i_nImageType )
    {
	// Called by the slide view to get the image at i_nImageIndex for the selected item. It shows
	// the thumbnail at once as a placeholder, then gets the full image: a download if there is no
	// local file, a decode if there is one.
	if( mnSelectItemIndex < 0 || mnSelectItemIndex >= mEOSItemList.size() ) {
	    return;
	}
	
	EOSItem eosItem = mEOSItemList.get( mnSelectItemIndex );
	// The placeholder is set only when the slide view has no bitmap at that index, so a decoded
	// full image is not replaced by its thumbnail.
	if( mSlideView.is_setBitmap( i_nImageIndex ) == false ) {
	    AdditionalItemParameter param = ((TheApp) getApplication()).getItemParam( eosItem );
	    Bitmap bmpThumb = param.getThumb();
	    if( bmpThumb == null ) {
		if( eosItem.getThumbnailPath() == null ) {
		    // unsupported items (2) get no thumbnail download
		    if( eosItem.getItemSupport() != 2 ) {
			addDownloadThumbnailList( eosItem );
		    }
		}
		else {
		    bmpThumb = getItemThumbnail( eosItem, null );
		    param.setThumb( bmpThumb );
		}
	    }
	    
	    boolean fSupported = ( eosItem.getItemSupport() != 2 );
	    // The null call first clears the slot and passes the support flag. A thumbnail, if one is
	    // available, is then set over it.
	    mSlideView.set_Image( i_nImageIndex, null, fSupported );
	    if( bmpThumb != null ) {
		mSlideView.set_Image( i_nImageIndex, bmpThumb, fSupported );
	    }
	}
	
	// A null path means the full image or MPF has not been downloaded. The download-complete event
	// will then start the decode.
	if( getImageFilePathByCamera( eosItem ) == null ) {
	    if( mAsyncDownloadRequestTask == null ) {
		mAsyncDownloadRequestTask = new AsyncDownloadRequestTask( eosItem );
		mAsyncDownloadRequestTask.execute( new Void[0] );
	    }
	    else {
		mAsyncDownloadRequestTask.request_decode( eosItem );
	    }
	}
	else if( mAsyncDecodeImageTask == null ) {
	    // The file is local, so it goes straight to decoding, either in a new task or queued on
	    // the running one.
	    mAsyncDecodeImageTask = new AsyncDecodeImageTask( eosItem );
	    mAsyncDecodeImageTask.execute( new Void[0] );
	}
	else {
	    mAsyncDecodeImageTask.request_decode( eosItem );
	}
    }

    @Override
    public void notify_TouchEvent( int i_nEventMode, PointF iPoint )
    {
	// Acts on gestures from the preview surface, with points in camera coordinates: 1 single tap,
	// 2 double tap, 3 end of a zoom drag. Each needs live view to be on and a point to be present.
	switch( i_nEventMode ) {
	case 1:
	    // single touch: move the AF point
	    if( mnDispLivePreview.intValue() == 1 && iPoint != null && mLivePreview.getZoom() == 1 ) {
		// A single tap at zoom 1 moves the AF point. Outside EVF AF modes 2 and 3, and not on
		// NEW_LEO, it sets property 1288 to the point. Otherwise it uses the touch-AF call if the
		// camera supports one.
		EOSCamera camera = EOSCore.getInstance().getConnectedCamera();
		if( camera != null ) {
		    EOSProperty evfAfModeProperty = camera.getEvfAfMode();
		    if( evfAfModeProperty != null ) {
			int nEvfAfMode = (Integer) evfAfModeProperty.getData();
			EOSCamera.EOSCameraType typeOfCamera = camera.getTypeOfCamera();
			if( nEvfAfMode != 2 && nEvfAfMode != 3 && typeOfCamera != EOSCamera.EOSCameraType.EOS_CAMERA_NEW_LEO ) {
			    EOSData.EOSPoint eosPoint = EOSData.EOSPoint.newInstancePoint( (int) iPoint.x, (int) iPoint.y );
			    EOSProperty eosProperty = EOSProperty.newInstanceProperty( 1288, EOSProperty.EOSDataType.EOS_DATA_TYPE_POINT, eosPoint );
			    camera.setPropertyData( eosProperty, false, null );
			}
			else if( camera.getIsSupportTouchAFPosition() ) {
			    camera.setTouchAFPosition( (int) iPoint.x, (int) iPoint.y, false, null );
			}
		    }
		}
	    }
	    break;
	// A double tap switches zoom property 1287 between 1 and 5.
	case 2:
	    // toggle live view zoom between 1x and 5x
	    if( mnDispLivePreview.intValue() == 1 && iPoint != null ) {
		if( mLivePreview.getZoom() == 1 ) {
		    // Zooming in is refused in EVF AF mode 2, when a creative filter is set (value not 0),
		    // or when the movie setting's mode is 12. Zooming back to 1 is always sent.
		    boolean fEnableZoom = true;
		    EOSProperty evfAfModeProperty = EOSCore.getInstance().getConnectedCamera().getEvfAfMode();
		    EOSProperty creativeFilterProperty = EOSCore.getInstance().getConnectedCamera().getCreativeFilter();
		    EOSProperty movieProperty = EOSCore.getInstance().getConnectedCamera().getMovieSetting();
		    if( evfAfModeProperty != null && evfAfModeProperty.getData() != null && ((Integer) evfAfModeProperty.getData()).intValue() == 2 ) {
			fEnableZoom = false;
		    }
		    if( creativeFilterProperty != null && creativeFilterProperty.getData() != null && ((Integer) creativeFilterProperty.getData()).intValue() != 0 ) {
			fEnableZoom = false;
		    }
		    if( movieProperty != null && movieProperty.getData() != null && ((EOSData.EOSMovieParam) movieProperty.getData()).getMode() == 12 ) {
			fEnableZoom = false;
		    }
		    if( fEnableZoom ) {
			Integer zoomValue = 5;
			EOSProperty eosPropertyInt = EOSProperty.newInstanceProperty( 1287, EOSProperty.EOSDataType.EOS_DATA_TYPE_UINT32, zoomValue );
			EOSCore.getInstance().getConnectedCamera().setPropertyData( eosPropertyInt, false, null );
		    }
		}
		else {
		    Integer zoomValue = 1;
		    EOSProperty eosPropertyInt = EOSProperty.newInstanceProperty( 1287, EOSProperty.EOSDataType.EOS_DATA_TYPE_UINT32, zoomValue );
		    EOSCore.getInstance().getConnectedCamera().setPropertyData( eosPropertyInt, false, null );
		}
	    }
	    break;
	case 3:
	    // move the zoom position while zoomed in
	    if( mnDispLivePreview.intValue() == 1 && iPoint != null && (mLivePreview.getZoom() == 5 || mLivePreview.getZoom() == 10) ) {
		// At zoom 5 or 10 the drag's end point becomes the new zoom position through property
		// 1288.
		EOSData.EOSPoint eosPoint = EOSData.EOSPoint.newInstancePoint( (int) iPoint.x, (int) iPoint.y );
		EOSProperty eosProperty = EOSProperty.newInstanceProperty( 1288, EOSProperty.EOSDataType.EOS_DATA_TYPE_POINT, eosPoint );
		EOSCore.getInstance().getConnectedCamera().setPropertyData( eosProperty, false, null );
	    }
	    break;
	default:
	    break;
	}
    }

    @Override
    public void notify_SlideView()
    {
    }

    
    @Override
    public void notify_ReleaseButton( int inButton, int inAction )
    {
	// Input from the release button while a camera is connected. Button 1 runs a half-press task
	// whose state is changed by later actions. Button 2 starts a full-press task, or raises SW2 on
	// a running half-press task. Action 1000 is press, 1001 release, and 1002 and 1003 report the
	// finger moving into and out of the SW1 zone.
	if( ((TheApp) getApplication()).isCameraConnected() == false ) {
	    return;
	}
	
	if( inButton == 1 ) {
	    switch( inAction ) {
	    // Only one release task runs at a time. Later presses during a running task only change
	    // its flags.
	    case 1000:
		if( mAsyncReleaseTask == null ) {
		    mAsyncReleaseTask = new AsyncReleaseTask( 1 );
		    if( mAsyncReleaseTask != null ) {
			mAsyncReleaseTask.execute( new Boolean[0] );
		    }
		}
		break;
	    // Release ends the task's hold loop. The task then sends its off command and clears the
	    // field in onPostExecute.
	    case 1001:
		if( mAsyncReleaseTask != null ) {
		    mAsyncReleaseTask.buttonUp();
		}
		break;
	    // Moving into the SW1 zone makes the half-press loop fire a full shot. Moving out lets it
	    // turn the shot off again.
	    case 1002:
		if( mAsyncReleaseTask != null ) {
		    mAsyncReleaseTask.setMoveInSw1( true );
		}
		break;
	    case 1003:
		if( mAsyncReleaseTask != null ) {
		    mAsyncReleaseTask.setMoveInSw1( false );
		}
		break;
	    }
	}
	else if( inButton == 2 ) {
	    boolean fMovieMode = false;
	    EOSProperty property = EOSCore.getInstance().getConnectedCamera().getEvfMode();
	    
	    if( property != null && ((Integer) property.getData()).intValue() == 2 ) {
		fMovieMode = false;
	    }
	    
	    if( fMovieMode ) {
		switch( inAction ) {
		case 1000:
		    if( mAsyncReleaseTask == null ) {
			mAsyncReleaseTask = new AsyncReleaseTask( 3 );
			if( mAsyncReleaseTask != null ) {
			    mAsyncReleaseTask.execute( new Boolean[0] );
			    mnMovieMode = 1;
			    updateReleaseSw();
			}
		    }
		    else {
			mAsyncReleaseTask.buttonUp();
		    }
		    break;
		case 1001:
		    break;
		default:
		    break;
		}
	    }
	    else {
		switch( inAction ) {
		// Starts a full-press task, or, if a half-press task is running, raises its SW2 flag so
		// that its loop fires the shot.
		case 1000:
		    if( mAsyncReleaseTask == null ) {
			mAsyncReleaseTask = new AsyncReleaseTask( 2 );
			if( mAsyncReleaseTask != null ) {
			    mAsyncReleaseTask.execute( new Boolean[0] );
			}
		    }
		    else if( mAsyncReleaseTask.mnReleaseSw == 1 ) {
			mAsyncReleaseTask.setReleaseSw2( true );
		    }
		    break;
		// Releasing button 2 drops SW2 on a half-press task, so its loop turns the shot off while
		// button 1 stays held. Any other running task is released entirely.
		case 1001:
		    if( mAsyncReleaseTask != null ) {
			if( mAsyncReleaseTask.mnReleaseSw == 1 ) {
			    mAsyncReleaseTask.setReleaseSw2( false );
			}
			else {
			    mAsyncReleaseTask.buttonUp();
			}
		    }
		    break;
		default:
		    break;
		}
	    }
	}
    }

    
    void recoveryrReleaseOperation()
    {
	// Sends the shooting-off command so that the camera leaves the half or full press. It re-posts
	// itself to the handler after a failure, whether the failure comes back at once or in the
	// callback, and keeps trying until the command succeeds or the camera disconnects.
	if( ((TheApp) getApplication()).isCameraConnected() ) {
	    EOSError err = EOSCore.getInstance().getConnectedCamera().shooting( EOSCamera.EOSShootType.EOS_SHOOT_TYPE_OFF, true, false, new EOSCamera.EOSCompleteOperation(){
		public void handleComplete( EOSError err )
		{
			if( err.getErrorID() != 0 ) {
				mHandler.post(new Runnable(){
					public void run()
					{
				    	recoveryrReleaseOperation();
					}
            	});
			}
		}
	    } );
	    if( err.getErrorID() != 0 ) {
			mHandler.post(new Runnable(){
				public void run()
				{
				  	recoveryrReleaseOperation();
				}
	    	});
			
	    }
	}
    }

    Bitmap DecodeResizeImage( EOSItem iEosItem )
    {
    	// Decodes the downloaded full image at about the camera's resize size, then rotates and
    	// resizes it through a temporary JPEG when needed. It returns null if the file is missing
    	// or unreadable.
    	Bitmap bmpReturn = null;

    	String decodeFilePath = getImageFilePathByCamera(iEosItem);
    	if (decodeFilePath == null) {
    		return null;
    	}
    	
    	// The first decode reads only the bounds, to check the file and to get its size for
    	// choosing the sample size.
    	BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(decodeFilePath, options);
	    if (options.outWidth <= 0 || options.outHeight <= 0) {
	    	return null;
	    }

    	// Resize width 1920 gets height 1280 and 2304 gets 1536. Any other width gets height 0.
    	int nCameraTypeOfResizeSizeWi = EOSCore.getInstance().getConnectedCamera().getTypeOfResizeSize();
    	int nCameraTypeOfResizeSizeHi = 0;
    	if( nCameraTypeOfResizeSizeWi == 1920 ) {
    		nCameraTypeOfResizeSizeHi = 1280;
    	}
    	else if( nCameraTypeOfResizeSizeWi == 2304 ) {
    		nCameraTypeOfResizeSizeHi = 1536;
    	}
    	else {
    		nCameraTypeOfResizeSizeHi = 0;
    	}
    	
    	int owi = options.outWidth;
    	int ohi = options.outHeight;
    	// Fits the target box to the image's aspect ratio. For 6000 × 4000 into 1920 × 1280,
    	// 6000·1280 equals 4000·1920, so the else branch keeps 1920 × 1280.
    	int dwi = Math.min(nCameraTypeOfResizeSizeWi, options.outWidth);
    	int dhi = Math.min(nCameraTypeOfResizeSizeHi, options.outHeight);
    	
    	if( owi * dhi > ohi * dwi ) {
    		dhi = ohi * dwi / owi;
    	}
    	else {
    		dwi = owi * dhi / ohi;
    	}
    	
    	
	    options.inJustDecodeBounds = false;
	    float dSampleSize = Math.max((float)options.outWidth / (float)dwi, (float)options.outHeight / (float)dhi);
	    
	    // Rounds the shrink factor to a power of two no larger than 8, with a small slack. In the
	    // example, max(6000/1920, 4000/1280) = 3.125, so inSampleSize is 4 and the decode gives
	    // 1500 × 1000.
	    options.inSampleSize = (dSampleSize < 1.01) ? 1 : (dSampleSize < 2.01) ? 2 : (dSampleSize < 4.01) ? 4 : 8;
        try {
        	bmpReturn = BitmapFactory.decodeFile(decodeFilePath, options);
        } catch( OutOfMemoryError e ) {
        	// Each OutOfMemoryError doubles the sample size, for up to two retries: 4 → 8 → 16 in
        	// the example. If all fail, bmpReturn stays null.
        	try {
        		options.inSampleSize *= 2;
        		bmpReturn = BitmapFactory.decodeFile(decodeFilePath, options);
            } catch( OutOfMemoryError f ) {
            	try {
            		options.inSampleSize *= 2;
            		bmpReturn = BitmapFactory.decodeFile(decodeFilePath, options);
            	} catch( OutOfMemoryError g ) {
            		g.printStackTrace();
            	}
            }
	    }
        
        // Converts the Exif orientation of the item to degrees for resizeBitmap.
        int rotate = 0;
        switch ( iEosItem.getOrientation() ) {
        case ExifInterface.ORIENTATION_ROTATE_90:
            rotate = 90;
            break;
        case ExifInterface.ORIENTATION_ROTATE_180:
            rotate = 180;
            break;
        case ExifInterface.ORIENTATION_ROTATE_270:
            rotate = 270;
            break;
        default:
        	rotate = 0;
        	break;
        }

    	if( bmpReturn != null ) {
    		owi = bmpReturn.getWidth();
    		ohi = bmpReturn.getHeight();
    		dwi = Math.min( dwi, owi ); 
    		dhi = Math.min( dhi, ohi );
    		
    		// The temporary file is written only if rotation is needed or the decoded size is
    		// above the target. In the example, 1500 × 1000 is capped to 1500 × 1000 and, with
    		// rotation 0, is returned as it is.
    		if( rotate != 0 || dwi != owi || dhi != ohi ) {
    			// The temporary file has a fixed name in external storage and is deleted after it
    			// is read back.
    			String dstPath = new String( Environment.getExternalStorageDirectory().getPath() + "/" + "eosremote.jpg" );
        		int err = MyUtilLib.resizeBitmap( bmpReturn, dstPath, dwi, dhi, bmpReturn.getWidth(), bmpReturn.getHeight(), rotate );

        		// Only when resizeBitmap reports 0 is the first bitmap recycled and the file
        		// decoded back at full size. If that decode runs out of memory, it retries once at
        		// sample size 2.
        		if( err == 0 ) {
        			bmpReturn.recycle();
                    options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    bmpReturn = BitmapFactory.decodeFile( dstPath, options );
                    
                    if (options.outWidth > 0 && options.outHeight > 0) {
	                    options.inJustDecodeBounds = false;
	                    try {
	                        options.inSampleSize = 1;
	                    	bmpReturn = BitmapFactory.decodeFile( dstPath, options );
	                    } catch( OutOfMemoryError e ) {
	                    	try {
	                    		options.inSampleSize *= 2;
	                    		bmpReturn = BitmapFactory.decodeFile(dstPath, options);
	                        } catch( OutOfMemoryError f ) {
	                        	f.printStackTrace();
	                        }
	                    }
                    }
    			}
        		File if_temp_file = new File( dstPath );
				if_temp_file.delete();
    		}
    	}
	    
        return bmpReturn;
    }
    
    Bitmap getItemThumbnail( EOSItem eosItem, Bitmap iThumb )
    {
    	// Returns a thumbnail turned upright by the item's Exif orientation. iThumb is used when
    	// given, otherwise the thumbnail file is decoded. The result is null when neither gives a
    	// bitmap.
    	Bitmap bmpReturn = null;
		
		Bitmap bitmapOrg = iThumb;
		if( bitmapOrg == null ) {
			try {
				bitmapOrg = BitmapFactory.decodeFile( eosItem.getThumbnailPath() );
			} catch( OutOfMemoryError e ) {
				e.printStackTrace();
			}
		}
	
		if( bitmapOrg != null ) {
		    Matrix matrix = new Matrix();

		    switch ( eosItem.getOrientation() ) {
		    case ExifInterface.ORIENTATION_ROTATE_90:
			matrix.postRotate( 90 );
			break;
		    case ExifInterface.ORIENTATION_ROTATE_180:
			matrix.postRotate( 180 );
			break;
		    case ExifInterface.ORIENTATION_ROTATE_270:
			matrix.postRotate( 270 );
			break;
		    default:
			matrix.postRotate( 0 );
			break;
		    }
	
		    // check image rotation
		    if( eosItem.getOrientation() == 3 ||
			eosItem.getOrientation() == 6 ||
			eosItem.getOrientation() == 8 ) {
				// Exif orientations 3, 6 and 8 are the 180, 90 and 270 degree rotations. A rotated
				// copy is made and the source is recycled, so a caller that passed iThumb must not
				// use it afterwards.
				bmpReturn = Bitmap.createBitmap( bitmapOrg, 0, 0, bitmapOrg.getWidth(), bitmapOrg.getHeight(), matrix, true );
				bitmapOrg.recycle();
		    }
		    else {
		    	// Other orientations return the source itself, not a copy.
		    	bmpReturn = bitmapOrg;
		    }
		}
		
		return bmpReturn;
    }
    
    void checkLiveViewStatus()
    {
    	// Can only turn the preview off. If the app thinks live view is on but the camera reports
    	// remote state 0, it runs switchLivePreview(0), which sends a stop and marks the preview
    	// off when that completes.
    	int nDispLivePreview = mnDispLivePreview;
	    if( ((TheApp) getApplication()).isCameraConnected() ) {
	    	EOSCamera camera = EOSCore.getInstance().getConnectedCamera();
	    	if( camera != null ) {
	    		if( mnDispLivePreview.intValue() == 1 ) {
			    	if( camera.getLiveViewState().getRemoteState() == 0 ) {
			    		nDispLivePreview = 0;
			    	}
	    		}
	    	}
	    }
	    
	    if( mnDispLivePreview.intValue() != nDispLivePreview ) {
	    	switchLivePreview( nDispLivePreview, false );
	    }
    }
    
    boolean isPreviewDisplayItem( EOSItem iEosItem )
    {
    	// True only while the slide view is open and the item's list position is the selected
    	// index.
    	boolean fDisplayed = false;
    	if( mnDispThumbnaile.intValue() == 2 ) {
    		int nIndex = ((TheApp) getApplication()).indexOfEOSItem( mEOSItemList, iEosItem );
    		if( nIndex != -1 ) {
    			if( nIndex == mnSelectItemIndex ) {
    				fDisplayed = true;
    			}
    		}
    	}
    	return fDisplayed;
    }

    void requestLvFinish( final boolean ifRetry )
    {
    	// Asks the camera to stop live view. On success it marks the preview off and redraws. A
    	// busy reply is retried every 2000 ms only while the activity is in the background and
    	// ifRetry is set.
    	if( EOSCore.getInstance().getConnectedCamera() != null ) {
    	  boolean fAppSync = (EOSCore.getInstance().getConnectedCamera().getTypeOfCameraAppSyncUse() == EOSCamera.EOSCameraAppSyncUseType.EOS_CAMERA_APP_CONCURRENT_USE); 
    	  EOSCore.getInstance().getConnectedCamera().liveView( false, getLiveViewRemoteState(), fAppSync, false, new EOSCamera.EOSCompleteOperation(){
    		  public void handleComplete( EOSError err )
    		  {
    			  if( err.getErrorID() == 0 ) {
					  mnDispLivePreview = 0;
     				  if( mLivePreview != null ) {
     					  mLivePreview.updateLivePreview();
     				  }
    			  }
    			  else if( err.getErrorID() == EOSError.EOS_ERR_DEVICE_BUSY ) {
    				  // camera busy: retry later while in background
    				  if( ifRetry && mIsForeground == false ) {
    					  mHandler.postDelayed( new Runnable(){
    						  public void run() 
    						  {
    							  requestLvFinish( true );
    						  }
    					  }, 2000 );
    				  }
    			  }
    		  }
          });
    	}
    }
    
	void requestFinish()
	{
		// Before finishing, it asks the camera to stop live view, and finish runs only when the
		// stop succeeds. In display state 7, or while a release task runs, nothing happens, so the
		// request is ignored. Without a camera, or during manual cleaning, it finishes at once.
		if( ((TheApp) getApplication()).isCameraConnected() && ((TheApp) getApplication()).isCameraInManualCleaning() == false ) {
			if( EOSCore.getInstance().getConnectedCamera().getDispInfoState() != 7 ) {
				if( mAsyncReleaseTask == null ) {
			    	boolean fAppSync = (EOSCore.getInstance().getConnectedCamera().getTypeOfCameraAppSyncUse() == EOSCamera.EOSCameraAppSyncUseType.EOS_CAMERA_APP_CONCURRENT_USE);
			    	EOSCore.getInstance().getConnectedCamera().liveView( false, getLiveViewRemoteState(), fAppSync, false, new EOSCamera.EOSCompleteOperation(){
			    		public void handleComplete( EOSError err )
			    		{
			    			if( err.getErrorID() == 0 ) {
			    				finish();
			    			}
			    		}
			    	} );
				}
			}
		}
		else {
			finish();
		}
	}
	
	void addDownloadThumbnailList( EOSItem eosItem ) 
	{
	    // The check and the insert happen under the list's own lock, so two callers cannot both
	    // add the same item. New items go to the front and are polled first.
	    synchronized (mDownloadThumbnailList) {
	    if( mDownloadThumbnailList.indexOf(eosItem) == -1 ) {
	    	mDownloadThumbnailList.add(0, eosItem);
	    }
	    }
	}

	private EOSItem pollDownloadThumbnailList()
	{
	    // Takes the head of the queue, or null when it is empty, in one locked step, so the worker
	    // never removes from an empty list.
	    synchronized (mDownloadThumbnailList) {
	    	return mDownloadThumbnailList.isEmpty() ? null : mDownloadThumbnailList.remove(0);
	    }
	}

	void createDownloadThumbnailThread() 
	{
		// Drops old requests, then starts a worker that downloads one thumbnail at a time while
		// mfDownloadThumbnailThread is true.
		mDownloadThumbnailList.clear();
	    mfDownloadThumbnailThread = true;
	    mDownloadThumbnailThread = new Thread(new Runnable() {
	    	public void run() {
	    	    while( mfDownloadThumbnailThread ) {
	    	    	if(mDownloadThumbnailList.size() > 0 ) {
			    EOSItem eosItem = pollDownloadThumbnailList();
			    // Holds cancelObject until the download completes, so that downloadEosCamera's
			    // cancel-all and support query wait for this thumbnail.
			    synchronized(cancelObject) {
					if( eosItem != null ) {
					    if( EOSCore.getInstance().getConnectedCamera() != null ) {
							// 既に画像があれば何もしない
						    if( eosItem.getThumbnailPath() == null ) {
							    // Skipped when a thumbnail file already exists or when the item's
							    // thumbnail download has already started or ended.
							    if( eosItem.getDownloadStateThumbnail() == EOSItem.DownloadState.EOS_DOWNLOAD_STATE_NONE ) {
								mIsDownloadFinished = false;
								EOSError err = EOSCore.getInstance().getConnectedCamera().downloadThumbnail( eosItem, false, new EOSCamera.EOSCompleteOperation(){ 
									public void handleComplete( EOSError err )
									{
										// A busy camera puts the item back at the front of the
										// queue, so it is tried again next. The finished flag
										// still releases the wait below.
										if( err.getErrorID() == EOSError.EOS_ERR_DEVICE_BUSY ) {
											addDownloadThumbnailList(eosItem);
										}
										mIsDownloadFinished = true;
									}
								});
								// A synchronous error has no callback to release the wait, so the
								// flag is set here, and a busy error requeues the item.
								if( err.getErrorID() != 0 ) {
									mIsDownloadFinished = true;
									if( err.getErrorID() == EOSError.EOS_ERR_DEVICE_BUSY ) {
										addDownloadThumbnailList(eosItem);
									}
								}
								
								while( mIsDownloadFinished == false ) {
									try {
										Thread.sleep(10);
									} catch (InterruptedException e) {
									}
								}
							}
						    }
					    }
					}
				}
	    	    	}
	    	    	else {
	    	    		// Sleeps 1 ms while the queue is empty, so that the loop does not hold the
	    	    		// CPU.
	    	    		try {
	    	    			Thread.sleep(1);
	    	    		} catch (Exception e) {
	    	    		}
	    	    	}
	    	    }
	    	}
	    });
	    mDownloadThumbnailThread.start();
	}

    void joinDownloadThumbnailThread() {
        // Stops the worker by clearing its queue and its flag. The thread ends at its next flag
        // check, and its reference is dropped without waiting for that.
        mDownloadThumbnailList.clear();
        mfDownloadThumbnailThread = false;
        mDownloadThumbnailThread = null;
    }

    void setLiveViewModeSuspend() {
        // Only sent while live view is on and the mode differs. Mode 2 is the suspend mode used
        // while the slide view hides the surface.
        if (((TheApp) getApplication()).isCameraConnected()) {
            if (EOSCore.getInstance().getConnectedCamera().getLiveViewState().getRemoteState() != 0) {
                if (EOSCore.getInstance().getConnectedCamera().getLiveViewState().getLiveViewMode() != 2) {
                    EOSCore.getInstance().getConnectedCamera().setLiveViewMode(2);
                }
            }
        }
    }

    void setLiveViewModeNormal() {
        // Puts live view back into mode 0 when the surface is visible again.
        if (((TheApp) getApplication()).isCameraConnected()) {
            if (EOSCore.getInstance().getConnectedCamera().getLiveViewState().getRemoteState() != 0) {
                if (EOSCore.getInstance().getConnectedCamera().getLiveViewState().getLiveViewMode() != 0) {
                    EOSCore.getInstance().getConnectedCamera().setLiveViewMode(0);
                }
            }
        }
    }

    /**
     * A single long-running loop that downloads full images for the slide view. Requests are
     * merged, so only the last one queued is acted on. It waits until the thumbnail queue is
     * empty, and it skips display state 4 and an item already being downloaded.
     */
    public class AsyncDownloadRequestTask extends AsyncTask<Void, Void, EOSError> {
        List<EOSItem> mEosItemList = new ArrayList<EOSItem>();
        /**
         * The item with a download in progress. The completion passed in doInBackground sets it
         * back to null.
         */
        volatile EOSItem mRequestEosItem = null;
        /**
         * onPause clears this to end the loop. doInBackground then returns and onPostExecute
         * clears the activity's field.
         */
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
         * Cancels all image downloads under cancelObject, then picks the download type. RAW items
         * get the preview. MPF-capable cameras get the MPF. A resized image is used when
         * supported, for items not from another camera, not trimmed, over a non-USB link.
         * Otherwise the full image is downloaded.
         */
        EOSError downloadEosCamera(final EOSItem eosItem, final EOSCompleteOperation inOperation) {
            EOSError eosError;
            synchronized (cancelObject) {
                eosError = EOSCore.getInstance().getConnectedCamera()
                                .downloadCancelAll(EOSCancelTarget.EOS_CANCEL_TARGET_IMAGE, true, null);
            }
            if (eosError.getErrorID() == 0) {
                boolean isSupportItem = true;
                synchronized (cancelObject) {
                    // Support status other than 1 skips the download, and the completion is called
                    // with the cancel call's result.
                    if (((TheApp) getApplication()).getEosItemSupportStatus(eosItem) != 1) {
                        isSupportItem = false;
                    }
                }
                if (isSupportItem) {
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
                        if (eosError == null || eosError.getErrorID() == EOSError.EOS_ERR_RESIZE_TO_SMALL_ITEM) {
                            // Falls back to the full image when the resize call returns null or
                            // reports the item is already too small to resize.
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
            // Synchronous failures never reach a callback, so the completion is called here
            // instead. This ensures that mRequestEosItem is cleared.
            if (eosError == null || eosError.getErrorID() != 0) {
                inOperation.handleComplete(eosError);
            }
            return eosError;
        }

        void myHandleComplete(final EOSItem eosItem, final EOSCompleteOperation inOperation, final EOSError inError) {
            // Errors the app marks as worth retrying are re-queued after 2000 ms, but only if the
            // item is still the one in progress. The completion runs first, which clears
            // mRequestEosItem.
            if (((TheApp) getApplication()).needRetryDownloadError(inError.getErrorID())) {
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
            // The download loop runs at minimum priority to stay behind the UI and the render
            // thread.
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
            while (mfLoop) {
                if (mEosItemList.size() > 0) {
                    // Thumbnail downloads go first. This waits in 1 ms steps until the thumbnail
                    // queue is empty.
                    while (mDownloadThumbnailList.size() > 0) {
                        try {
                            Thread.sleep(1);
                        } catch (Exception e) {
                        }
                    }
                    EOSItem item = null;
                    // Takes only the newest request and drops the older ones, so quick paging
                    // through the slide view downloads just the last item.
                    synchronized (mEosItemList) {
                        if (mEosItemList.size() > 0) {
                            item = mEosItemList.get(mEosItemList.size() - 1);
                        }
                        mEosItemList.clear();
                    }
                    if (item != null) {
                        if (mRequestEosItem != item) {
                            // Display state 4 defers the download. The request has already been
                            // cleared, so the slide view must ask again.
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
            mAsyncDownloadRequestTask = null;
        }
    }

    public class AsyncDecodeImageTask extends AsyncTask<Void, Void, Bitmap> {
        /**
         * Pending decode requests. Only the newest is decoded each round.
         */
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
            // Loops until no requests remain. A bitmap from an earlier round is recycled when a
            // newer request replaces it, and the last decode is returned.
            Bitmap bmpReturn = null;
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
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
            // The result is shown only if the decoded item is still the one on screen.
            if (iBitmap != null && isPreviewDisplayItem(mDecodeEosItem)) {
                mSlideView.set_Image(0, iBitmap, true);
            }
            mDecodeEosItem = null;
        }
    }

    /**
     * Runs one shutter gesture on a background thread. mnReleaseSw picks a half press (1), a full
     * press (2) or recording (3). Each path holds until buttonUp clears mfButtonDown, polling
     * every 1 ms, then sends the matching off command.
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

        /**
         * The SW1 and SW2 flags start false. mfButtonDown starts true, because a task is created
         * on a press.
         */
        public AsyncReleaseTask(int inReleaseSw) {
            this.mnReleaseSw = inReleaseSw;
            mfMoveInSw1 = false;
            mfReleaseSw2 = false;
        }

        /**
         * Called from the UI on release, from onPause, and from failing completions. It only
         * clears the flag that the hold loops poll.
         */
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

        /**
         * Starts focusing as the half press: a halfway shot when live view is off, autofocus(1)
         * when it is on. A focus failure other than AF_NG ends the press. An AF_NG failure keeps
         * it, so the user can still shoot.
         */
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
                                    if (eosError.getErrorID() != 0) {
                                        // 36097 (0x00009001)
                                        if (eosError.getErrorID() != EOSError.EOS_ERR_TAKE_PICTURE_AF_NG) {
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
                                        if (eosError.getErrorID() != EOSError.EOS_ERR_TAKE_PICTURE_AF_NG) {
                                            buttonUp();
                                        }
                                    }
                                }
                            });
                }
            }

            if (EOSCore.getInstance().getConnectedCamera() != null) {
                // Loops while the button is held, while a full shot is active, or while SW2 is
                // raised.
                while (mfButtonDown || mfShootInSw1 || mfReleaseSw2) {
                    // start move in
                    if (mfButtonDown && !mfShootInSw1 && (mfMoveInSw1 || mfReleaseSw2)) {
                        // Fires one full shot when the button is held, no shot is active, and the
                        // finger moved into SW1 or SW2 was raised. mfShootInSw1 keeps it from
                        // firing again on later loops.
                        mfShootInSw1 = true;
                        EOSCore.getInstance()
                                .getConnectedCamera()
                                .shooting(EOSShootType.EOS_SHOOT_TYPE_COMPLETELY, false, false,
                                        new EOSCompleteOperation() {
                                            @Override
                                            public void handleComplete(EOSError eosError) {
                                                // On failure the release message is dropped unless
                                                // the error is device busy, and the press ends. On
                                                // success the message is shown, except in drive
                                                // modes 7, 16 and 17, which clear it right away.
                                                if (eosError.getErrorID() != 0) {
                                                    // Shooting failed
                                                    if (mfReleaseButtonPushed) {
                                                        if (eosError.getErrorID() != EOSError.EOS_ERR_DEVICE_BUSY) {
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

                                                // Redraws in either case, so the release message
                                                // appears or goes away.
                                                mLivePreview.updateLivePreview();
                                            }
                                        });
                    } else if (!mfButtonDown || (mfShootInSw1 && !mfMoveInSw1 && !mfReleaseSw2)) {
                        // Turns the shot off when the button is released, or when SW1 and SW2 have
                        // both been dropped during a shot.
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
                // After the loop the half press is undone: by shooting-off recovery when live view
                // is off, or by autofocus off when it is on.
                if (EOSCore.getInstance().getConnectedCamera().getLiveViewState().getRemoteState() == 0) {
                    recoveryrReleaseOperation();
                } else {
                    // turn off autofocus
                    autofocusOff();
                }
            }

            return null;
        }

        /**
         * Turns autofocus off and retries every 200 ms while the camera reports busy.
         */
        void autofocusOff() {
            if (EOSCore.getInstance().getConnectedCamera() != null) {
                EOSCore.getInstance().getConnectedCamera()
                        .autofocus(0, false, new EOSCompleteOperation() {
                            @Override
                            public void handleComplete(EOSError eosError) {
                                if (eosError.getErrorID() == EOSError.EOS_ERR_DEVICE_BUSY) {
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

        /**
         * Sends shooting off and retries every 200 ms on busy.
         */
        void releaseSwOff() {
            if (EOSCore.getInstance().getConnectedCamera() != null) {
                EOSCore.getInstance().getConnectedCamera()
                        .shooting(EOSShootType.EOS_SHOOT_TYPE_OFF, true, false, new EOSCompleteOperation() {
                            @Override
                            public void handleComplete(EOSError eosError) {
                                if (eosError.getErrorID() == EOSError.EOS_ERR_DEVICE_BUSY) {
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

        /**
         * A full press. Autofocus is skipped in half-release mode, or in mode 0 while the MF panel
         * is open, so that a manual focus setting is kept. The task holds until release, then runs
         * shooting-off recovery.
         */
        EOSError releaseSw2() {
            Boolean fAutoFocus = true;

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
                                    if (eosError.getErrorID() != EOSError.EOS_ERR_DEVICE_BUSY) {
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
         * Starts recording with record(4), holds until release, then stops with record(0). A
         * failure of either call clears mfButtonDown.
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

    /**
     * Diagonal in inches from pixel counts and the physical dpi of each axis. For example, 1080 ×
     * 1920 at 480 dpi gives 2.25 and 4.0, and √(2.25² + 4²) ≈ 4.59.
     */
    float GetDisplayInch() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        float wi = (float) dm.widthPixels / (float) dm.xdpi;
        float hi = (float) dm.heightPixels / (float) dm.ydpi;
        return (float) Math.sqrt((double) (wi * wi + hi * hi));
    }

    /**
     * Sends a single lens-drive command and fades the send indicator from opaque to clear over 500
     * ms. The repeat thread also calls it, so the animation is posted to the handler made in
     * onCreate rather than started directly.
     */
    void driveLens(int inLensDirection, int inStep) {
        if (((TheApp) getApplication()).isCameraConnected()) {
            EOSCore.getInstance().getConnectedCamera()
                    .driveLens(inLensDirection, inStep, false, new EOSCompleteOperation() {
                        @Override
                        public void handleComplete(EOSError eosError) {
                        }
                    });
        }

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

                    // Clears the finished animation from the view so that it is not kept.
                    public void onAnimationEnd(Animation animation) {
                        mfCmdIndicatorView.setAnimation(null);
                    }
                });
            }
        });
    }

    /**
     * Local path of the full image the decode should use: the image path for RAW items, the MPF
     * path on MPF-capable cameras, otherwise the image path. Null means it has not been
     * downloaded.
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

	/**
	 * One instance per MF drive button. A press drives the lens once. A hold of 1000 ms starts
	 * repeated drives every mMFInterval ms. Dragging the button up or down by up to half its
	 * height shortens or lengthens that interval. Release stops the repeats and slides the button
	 * back.
	 */
	class DriveLensButtonTouchListener implements View.OnTouchListener {
		/**
		 * The button and balloon of the current press, replaced on each down event.
		 */
		View clickedView = null;
		View balloon = null;//押されたボタンに対応する吹き出しです。
		/**
		 * The button's top edge at press time. Drags are clamped around it and the release
		 * animation returns to it.
		 */
		int defaultViewTop = 0;
		final static int LONGCLICK_JUDGE_TIME = 1000;		//長押しを判定するときに1秒し待ちます
		/**
		 * Set once the finger has moved more than a sixth of the button height. Until then the
		 * button stays still and a long press shows the balloon.
		 */
		boolean isMoveEnable = false;
		int actionDownY;
		int y;
		int markDefaultTop = 0; //インディケータの初期表示座標を保持します。
		final static int MF_MIN_INTERVAL = 300;//MFコマンド発行間隔の最小値(msec)
		final static int MF_MAX_INTERVAL = 1200;//MFコマンド発行間隔の最大値(msec)
		final static int MF_DEFAULT_INTERVAL = 500;//MFコマンド発行間隔の既定値(msec)



		/**
		 * 0 for the near buttons, 32768 for the far buttons, and 1 to 3 steps by button number.
		 * The repeat thread reads these on every drive.
		 */
		int drivelensDirection = 0;
		int driveStep = 0;


		/**
		 * The repeat thread. Release interrupts it, so that a sleep in progress ends at once.
		 */
		private Thread mKeepSendingCmdThread = null;
		/**
		 * Volatile because the repeat thread polls it. Release clears it, which also makes a late
		 * long-press callback return without doing anything.
		 */
		volatile boolean isKeepPressed = true;
		/**
		 * Volatile because drags change it on the UI thread while the repeat thread sleeps for it.
		 */
		volatile int mMFInterval = MF_DEFAULT_INTERVAL; // MFのコマンド発行間隔。長押し判定LONGCLICK_JUDGE_TIME後に動作

		KeepSendingDriveLensCommand keepSendingDriveLensCmndProc = null;

		/**
		 * Handles the press, the release or cancel, and the drag of one MF button. It returns
		 * false, so the ImageButton also gets the events and keeps its own pressed look.
		 */
		@Override
		public boolean onTouch(View v, MotionEvent event) {

			// The raw screen Y is used, so the button's own movement during a drag does not change
			// the measured finger offset.
			y = (int)event.getRawY();
			clickedView = v;

			switch( event.getActionMasked() ){
			case MotionEvent.ACTION_DOWN:
				{

					// Saves the button and indicator positions and the finger Y for the drag, and
					// clears the drag state left by the last press.
					defaultViewTop = clickedView.getTop();
					markDefaultTop = MFIndicatorMark.getTop();
					actionDownY = y;
					isMoveEnable = false;

					//各ボタンにより表示させる吹き出しをset
					balloon = CaptureActivity.this.findViewById( relatedBalloon.get(clickedView.getId()) );

					//MF駆動方向設定　Nearが0で,Farが32768です
					switch( v.getId() ){
					case R.id.capture_mf_near1_button:
					case R.id.capture_mf_near2_button:
					case R.id.capture_mf_near3_button:
						drivelensDirection = 0;
						break;
					case R.id.capture_mf_far1_button:
					case R.id.capture_mf_far2_button:
					case R.id.capture_mf_far3_button:
						drivelensDirection = 32768;
						break;
					}

					//Step数設定
					switch( v.getId() ){
					case R.id.capture_mf_near1_button:
					case R.id.capture_mf_far1_button:
						driveStep = 1;
						break;
					case R.id.capture_mf_near2_button:
					case R.id.capture_mf_far2_button:
						driveStep = 2;
						break;
					case R.id.capture_mf_near3_button:
					case R.id.capture_mf_far3_button:
						driveStep = 3;
						break;
					}

					//まず一回レンズを駆動します
					driveLens(drivelensDirection, driveStep);



					// Each press starts at the default interval of 500 ms.
					mMFInterval = MF_DEFAULT_INTERVAL;
					isKeepPressed = true;



					// Removes any long-press callback still pending from an earlier press before
					// posting a new one.
					if ( keepSendingDriveLensCmndProc != null){
						mHandler.removeCallbacks(keepSendingDriveLensCmndProc);
					}
					keepSendingDriveLensCmndProc = new KeepSendingDriveLensCommand();
					// 一定時間後にMFするコマンドを発行するために。
					mHandler.postDelayed( keepSendingDriveLensCmndProc, LONGCLICK_JUDGE_TIME);

				}
				break;
			// Cancel is handled like release, so an interrupted gesture also stops the repeats.
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				{
					isKeepPressed = false; //長押しイベントをなくします

					//ボタンが移動していた場合は元の位置へ戻します
					if ( isMoveEnable ){

						// The offset that animates the button from its dragged position back to
						// its saved top.
						int translateValue = defaultViewTop - clickedView.getTop();

						// 元の位置に戻るアニメーションを再生します
						TranslateAnimation animationT = new TranslateAnimation(
								Animation.ABSOLUTE, 0F, Animation.ABSOLUTE, 0F,
								Animation.ABSOLUTE, 0F, Animation.ABSOLUTE,
								translateValue);
						animationT.setDuration( 500 ); // 0.5秒でもとに戻るようにセットします

						animationT.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {}
							@Override
							public void onAnimationRepeat(Animation animation) {}
							@Override
							public void onAnimationEnd(Animation animation) {

								// 再生終了と同時に移動後のレイアウトを設定します
								clickedView.layout(
										clickedView.getLeft(),
										defaultViewTop,
										clickedView.getLeft() + clickedView.getWidth(),
										defaultViewTop + clickedView.getHeight() );
								clickedView.setEnabled( true );
								clickedView.setAnimation( null );
							}
						});

						clickedView.startAnimation( animationT );
						// The button is disabled while it slides back, and the animation's end
						// handler enables it again after laying it out at the saved top.
						clickedView.setEnabled( false );
					}
					isMoveEnable = false;

					//コマンド値のインディケータ部分を表示させないようにします
					MFIndicatorMark.setVisibility( View.INVISIBLE );
					// The indicator goes back to its saved top and both speed arrows are shown
					// again for the next press.
					MFIndicatorMark.layout(
							MFIndicatorMark.getLeft(),
							markDefaultTop,
							MFIndicatorMark.getLeft() + MFIndicatorMark.getWidth(),
							markDefaultTop + MFIndicatorMark.getHeight() );
					findViewById( R.id.capture_mf_arrow_up ).setVisibility(View.VISIBLE);
					findViewById( R.id.capture_mf_arrow_down ).setVisibility(View.VISIBLE);

					if ( balloon.getVisibility() == View.VISIBLE ){
						balloon.setVisibility( View.INVISIBLE );
					}

					// Interrupting ends the repeat thread's sleep. The cleared isKeepPressed flag
					// stops its loop.
					if( mKeepSendingCmdThread != null ){
						mKeepSendingCmdThread.interrupt();
			        }

				}
				break;
			case MotionEvent.ACTION_MOVE:
				{
					// Moves after release are ignored.
					if ( isKeepPressed == false ){
						return true;
					}

					int oldTop = clickedView.getTop();
					// Follows the finger, clamped to half the button height above or below the
					// saved top. For example, with a 120 px button the top may move 60 px each
					// way, and moving becomes active after 120/2/3 = 20 px.
					int currentViweTop = defaultViewTop - ( actionDownY - y );
					int min = defaultViewTop - (clickedView.getHeight()/2);//上に移動できる限界
					int max = defaultViewTop + (clickedView.getHeight()/2);//上と同じ分だけ下げる


					if ( currentViweTop < min ){
						currentViweTop = min;
					} else if ( max < currentViweTop ) {
						currentViweTop = max;
					}

					//一定量以上移動したらボタンの移動を有効にします
					if ( (Math.abs( actionDownY - y ) > (clickedView.getHeight()/2/3)) == true ) {
						isMoveEnable = true;
					}

					// Once the button has moved, the indicator follows it, the interval is
					// recomputed from the offset (positive is up), and any long-press balloon is
					// hidden.
					if ( ( isMoveEnable == true )&&( oldTop != currentViweTop ) ){
						clickedView.layout(
								clickedView.getLeft(),
								currentViweTop,
								clickedView.getLeft() + clickedView.getWidth(),
								clickedView.getHeight() + currentViweTop );

						if (MFIndicatorMark.getVisibility() != View.VISIBLE){
							MFIndicatorMark.setVisibility( View.VISIBLE );
						}
						updateMFIndicator( defaultViewTop - currentViweTop );

						if ( balloon.getVisibility() == View.VISIBLE ){
							balloon.setVisibility( View.INVISIBLE );
						}
					}

				}
				break;
			}

			// False leaves the event to the button's own touch handling as well.
			return false;
		}


		/**MFコマンド発行間隔の更新メソッド
		 *
		 * ボタンの位置によって、インディケータの位置も変化させます
		 *
		 * @param ButtonMove ボタンの移動した量
		 */
		void updateMFIndicator( int ButtonMove ){

			// Scales the button's offset to the indicator's height, moves the mark, and maps the
			// offset to a drive interval. Up shortens it by as much as 200 ms per half indicator
			// height. Down lengthens it by as much as 700 ms. The result is clamped to 300–1200
			// ms.
			int MarkMove = (mfCmdIndicatorView.getHeight()*ButtonMove)/clickedView.getHeight();

			MFIndicatorMark.layout(
					MFIndicatorMark.getLeft(),
					markDefaultTop - MarkMove,
					MFIndicatorMark.getLeft() + MFIndicatorMark.getWidth(),
					(markDefaultTop - MarkMove) + MFIndicatorMark.getHeight()	);
			//マイナス方向にいくので、上に移動するのにより大きい値を引いていきます

			// ボタンの移動量の百分率からコマンド間隔に影響を与える
			int newInterval = 0;
			// For example, with an indicator 200 tall and a button 120 tall, a 60 px drag up gives
			// MarkMove 100 and 200·100/100 = 200, so 500 − 200 = 300. A 60 px drag down gives
			// MarkMove −100 and −700, so 1200. Both reach a limit.
			if ( MarkMove > 0 ){ // UP operation : 上に移動する時
				newInterval = 200*MarkMove/((mfCmdIndicatorView.getHeight())/2); // 早くなる部分
			} else if (MarkMove == 0){
				newInterval = 0;
			} else {
				// DOWN operation
			newInterval = 700*MarkMove/((mfCmdIndicatorView.getHeight())/2); // 遅くなる部分
			} // IF 上か下か
			mMFInterval = MF_DEFAULT_INTERVAL - newInterval;
			mMFInterval = Math.max(mMFInterval, MF_MIN_INTERVAL );
			mMFInterval = Math.min(mMFInterval, MF_MAX_INTERVAL );

			// At a limit the arrow pointing further that way is hidden. Between the limits both
			// arrows show.
			if ( mMFInterval == MF_MIN_INTERVAL ){
				if ( findViewById( R.id.capture_mf_arrow_up ).getVisibility() != View.INVISIBLE ){
					findViewById( R.id.capture_mf_arrow_up ).setVisibility(View.INVISIBLE);
				}
			} else if( MF_MAX_INTERVAL == mMFInterval ){
				if ( findViewById( R.id.capture_mf_arrow_down ).getVisibility() != View.INVISIBLE ){
					findViewById( R.id.capture_mf_arrow_down ).setVisibility(View.INVISIBLE);
				}
			} else {
				if ( findViewById( R.id.capture_mf_arrow_up )
						.getVisibility() != View.VISIBLE ){
					findViewById( R.id.capture_mf_arrow_up )
						.setVisibility(View.VISIBLE);
				}
				if ( findViewById( R.id.capture_mf_arrow_down )
						.getVisibility() != View.VISIBLE ){
					findViewById( R.id.capture_mf_arrow_down )
						.setVisibility(View.VISIBLE);
				}
			}
		} // updateMFIndicator()


		/**
		 * 長押し判定後のMFコマンドの繰り返し発行を実装するThreadです。
		 */
		class KeepSendingDriveLensCommand implements Runnable{
			/**
			 * Posted 1000 ms after a press. If the button is still held, it shows the indicator
			 * and, unless the button was dragged, the balloon, then starts the thread that repeats
			 * the drive.
			 */
			@Override
			public void run() {

				if ( isKeepPressed == false ){
					return;
				}

				//ボタンの移動に応じて出てくるインディケータを表示します
				MFIndicatorMark.setVisibility( View.VISIBLE );

				//ボタンが移動されていないなら長押し判定に応じて吹き出しを表示させます
				if ( isMoveEnable == false ){
					balloon.setVisibility( View.VISIBLE );
				}
				mKeepSendingCmdThread = new Thread( new Runnable() {
					@Override
					public void run() {
						// mMFInterval間隔でドライブレンズコマンドを発行しつづけます
						while( isKeepPressed == true ){

							// Drives first and then sleeps, reading mMFInterval each time, so
							// drags during the hold change the pace straight away.
							driveLens(drivelensDirection, driveStep);

							try {
								Thread.sleep( mMFInterval );
							} catch ( InterruptedException e ) {
								break;
							}

						} //while

					} // run()

				} ); //new Thread(new Runnable());
				mKeepSendingCmdThread.start();
			}// run()

		} // class KeepSendingDriveLensCommand

	} // class DriveLensButtonTouchListener


	/**
	 * An auto-reset event. SetEvent raises a flag and wakes one waiter, and WaitEvent blocks until
	 * the flag is up and then lowers it. Several SetEvent calls before a wait merge into one wake.
	 */
	class MyEvent {
		Object mLock;
		boolean mSignaled = false;

		MyEvent() {
			mLock = new Object();
		}

		void WaitEvent() {
			synchronized(mLock) {
				try {
					// The while loop waits again after a wake-up when no signal was given.
					while (!mSignaled) {
						mLock.wait();
					}
				}catch(InterruptedException ex) {
					ex.printStackTrace();
				}
				// The flag is lowered even when the wait was interrupted, so an interrupt counts
				// as a consumed wake.
				mSignaled = false;
				return ;
			}
		}

		/**
		 * notify wakes at most one waiter, and a call made while nobody waits is kept for the
		 * next WaitEvent.
		 */
		void SetEvent() {
			synchronized (mLock) {
				mSignaled = true;
				mLock.notify();
			}
		}
	}

	/**
	 * The live-view surface and its render thread. setLivePreview stores the newest camera frame
	 * and wakes the thread. The thread copies the frame into its own bitmap and draws it with
	 * rotation, focus frames, aspect masks and the release overlay. Its touch handling turns taps,
	 * double taps and zoom drags into camera-coordinate notices to the activity.
	 */
	class LivePreviewSurface extends SurfaceView implements
			SurfaceHolder.Callback, Runnable {
		private SurfaceHolder mSurfaceHolder;
		/**
		 * Wakes the render thread for each new frame and for each redraw request.
		 */
		private MyEvent mKey;//描画スレッドとのイベント同期に用いるオブジェクト
		private Thread mMainThread;

		/**
		 * Set in surfaceCreated and cleared in surfaceDestroyed, so the render thread lives only
		 * while a surface exists.
		 */
		private volatile Boolean mfThreadLoop;
		/**
		 * The surface bounds from surfaceChanged. The image is fitted and centred in it, and the
		 * release message is placed in it.
		 */
		RectF mBorderRect = new RectF();
		// Extra angle added to the preview rotation
		private float mDrawAngleAdd = 0.0f;
		/**
		 * The bitmap that doDraw paints, which is mLvBitmap once a frame has been copied. Draws
		 * lock on it while copies write into it.
		 */
		Bitmap mBitmap;
		EOSData.EOSFocusInfoData mFocusInfoData;
		/**
		 * Where the image landed on screen in the last draw. eventToImagePoint uses it to turn
		 * touch positions into image fractions.
		 */
		RectF mrcDrawImage = new RectF();
		PictureViewSlideView.PictureViewSlideViewI mListener;
		Framerate mFramerate = new Framerate(); //ただのフレームレート計測ようクラス

		/**
		 * A reused copy of the frame and its pixel buffer. Both are made again only when the frame
		 * size changes.
		 */
		Bitmap mLvBitmap = null;
		int[] mLvPixels = null;//ライブビュー画像のピクセル配列
		/**
		 * Guards the one-slot hand-off of mEOSLiveViewData between the event side and the render
		 * thread.
		 */
		private final Lock mLvDataLock = new ReentrantLock();
		/**
		 * The newest frame not yet copied. A newer frame replaces it, so frames the thread did not
		 * reach are skipped.
		 */
		EOSData.EOSLiveViewData mEOSLiveViewData = null;

		/**
		 * Colour slots. Each is an index into the path array in doDraw and a case in
		 * setFoucsPathColor. Lower slots are drawn first, so the shadow slots 0 and 1 end up under
		 * the line colours.
		 */
		final int PATH_SHADOW_BLACK = 0;
		final int PATH_SHADOW_GRAY = 1;
		final int PATH_WHITE = 2;
		final int PATH_GRAY = 3;
		final int PATH_DARK_GRAY = 4;
		final int PATH_BLUE = 5;
		final int PATH_GREEN = 6;
		final int PATH_ORANGE = 7;
		final int PATH_MAX = 8;

		/**
			タッチパネルの座標ようクラス
		 */
		private class EventRrcord {
			float x; // touch panelx
			float y; // touch panely
			long time; //タッチパネルが押された時間

			/**
			 * A touch sample: screen position and event time.
			 */
			private EventRrcord(float ix, float iy, long iTime) {
				set(ix, iy, iTime);
			}

			public void set(float ix, float iy, long iTime) {
				x = ix;
				y = iy;
				time = iTime;
			}

			float getX() {
				return x;
			}

			float getY() {
				return y;
			}

			long getEventTime() {
				return time;
			}

			/**
			 * Distance is checked per axis, which makes a square rather than a circle. Values
			 * equal to the limits still count as near.
			 */
			//座標と時間がともに近ければtrueを返却します
			boolean isNear(EventRrcord src, float dist, long nearTime) {
				// near to dist separated by difference dist of X and Y coordinate
				if ((Math.abs(src.getX() - this.getX()) > dist)
						|| (Math.abs(src.getY() - this.getY()) > dist))
					return false;
				// dates recording were less than nearTime
				if (Math.abs(src.getEventTime() - this.getEventTime()) > nearTime) {
					return false;
				}
				return true;
			}
		}

		float startX;  // 始点 x座標
		float startY;  // 始点 y座標
		long startTime;
		/**
		 * Slot 0 holds the first down, slot 1 the following up or move, slot 2 a second down for a
		 * double tap.
		 */
		private EventRrcord aEventRrcord[] = new EventRrcord[3];
		/**
		 * The state of the tap recognizer in checkClickEvent: 0 idle, 1 down seen, 2 a tap, 3 a
		 * double tap, 6 a finished zoom drag. 2, 3 and 6 post a notice to the activity.
		 */
		private volatile int mnMotionEventCount = 0;

		final int MODE_NONE = 0;
		final int MODE_SINGLE = 1; //Modeの最初の指が押されたことを識別する
		final int MODE_DOUBLE = 2; //Modeの二つ目の指が押されたことを識別する
		/**
		 * 1 while one finger is down, 2 while a second finger twists the image.
		 */
		int mnMode = MODE_NONE;

		/**
		 * The vector from the first finger to the second when the second finger touched. The twist
		 * angle is measured against it.
		 */
		MyMathVector baseVector = new MyMathVector(); //指の移動ベクトルを格納する
		/**
		 * Pointer indexes of the fingers. When the first finger lifts, the second takes its place.
		 */
		int first = 0; //指の順序を示すインデックス
		int second = 1;


		/**
		 * Finger speed in pixels per millisecond from the last move. It is updated but not used
		 * for drawing.
		 */
		float speedX = 0;
		float speedY = 0;

		// ズームデータ
		int mnZoom;//ズーム変数
		/**
		 * Camera rectangles from the frame: the zoom area, the area the image covers (clip), and
		 * the whole coordinate system. mnZoom is -1 until the first frame arrives.
		 */
		Rect mrcZoomRect;//ズーム矩形
		Rect mrcClipRect;
		RectF mrcCoordinate;
		/**
		 * The drag axis while zoomed: 0 none, 2 horizontal, 3 vertical. mdZoomDragX and
		 * mdZoomDragY shift only the drawn image until the drag ends.
		 */
		int mnZoomDrag;
		float mdZoomDragX;
		float mdZoomDragY;

		int errCount;

		public LivePreviewSurface(Context context) {
			super(context);

			this.mSurfaceHolder = getHolder();
			mKey = new MyEvent(); //スレッド間同期用のオブジェクトを生成しています。
			mMainThread = null;

			getHolder().addCallback(this);
			getHolder().setFormat(PixelFormat.RGBA_8888);
			// The Context must implement the slide-view interface. In this activity it is the
			// activity itself.
			mListener = (PictureViewSlideView.PictureViewSlideViewI) context;
			mBitmap = null;
			mFocusInfoData = null;

			mnZoom = -1;
			mrcZoomRect = null;
			mrcClipRect = null;
			mrcCoordinate = null;
			mnZoomDrag = 0;
			mdZoomDragX = 0;
			mdZoomDragY = 0;

			errCount = 0;
		}

		/**
		 * Each wake decodes whatever frame is pending and redraws. Wakes without a new frame, such
		 * as layout or state changes, only redraw.
		 */
		public void run() {
			while(mfThreadLoop) {
				mKey.WaitEvent(); //更新の通知を待ってからデコードと描画を行います
				doDecode();
				doDraw();
			}
		}


		/**
		 * Called from any thread to ask for one more decode and draw. Calls that arrive during a
		 * draw merge into a single further pass.
		 */
		void updateLivePreview() {
			mKey.SetEvent();
		}

		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			// Stores the new bounds and draws once at once, on the caller's thread, so the surface
			// is not left blank until the next wake.
			mBorderRect = new RectF(0, 0, (float)width, (float)height);
			doDraw();
		}

		public void surfaceCreated(SurfaceHolder holder) {
			// A new render thread is made for each surface, because surfaceDestroyed joins and
			// drops the previous one.
			mfThreadLoop = true; //loop変数を立ち上げる
			mMainThread = new Thread(this);//スレッドを作成
			mMainThread.start();//スレッドスタート
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			// The flag is cleared before the wake, so the thread leaves its loop after the draw it
			// is woken for. join then waits for it before the bitmap is recycled.
			mfThreadLoop = false;//ループ変数をおろす
			updateLivePreview();
			try {
				mMainThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			mMainThread = null;
			if (mLvBitmap != null) {
				synchronized (mLvBitmap) {
					mLvBitmap.recycle();
					mLvBitmap = null;
					mBitmap = null;
				}
			}

			mLvPixels = null;
		}

		//ライブデータフィールドのセッター
		void old_setEOSLiveViewData(EOSData.EOSLiveViewData efvData){
			// Copies the frame's pixels into mLvBitmap and takes the zoom, clip, coordinate and
			// focus data along with it. The metadata is published only after the pixels are in
			// place, so a draw does not pair new frames with old rectangles.
			Bitmap liveBitmap = efvData.getLiveViewImage();
			EOSData.EOSFocusInfoData liveFocus = efvData.getFocusInfo();
			int nZoom = efvData.getZoom();
			Rect rcZoom = efvData.getZoomRect();
			EOSData.EOSSize eosSize = efvData.getCoordinateSystem();
			Rect rcClip = efvData.getClipRect();
			RectF rcCoordinate = new RectF(0, 0, eosSize.getWidth(), eosSize.getHeight());
			if (liveBitmap != null) {
				int width = liveBitmap.getWidth();
				int height = liveBitmap.getHeight();
				// A size change recycles the old bitmap under its own monitor, so that a draw
				// holding that monitor finishes first.
				if ((mLvBitmap != null) && ((mLvBitmap.getWidth()
						!= width) || (mLvBitmap.getHeight()
								!= height))) { //前のビットマップと更新したビットマップの大きさが異なる場合にはリサイクルする。
					synchronized (mLvBitmap) {
						mLvBitmap.recycle();
						mLvBitmap = null;
					}
				}

				if (mLvBitmap == null) {//ビットマップがなければ新しいサイズで作成します
					mLvBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				}

				if ((mLvPixels == null) || ((mLvPixels != null) && (mLvPixels.length
						!= (width * height)))) {
						mLvPixels = new int[width * height];
				}

				if ((mLvBitmap != null) && (mLvPixels != null)) {

						// The pixels pass through an int buffer: copied out of the source under
						// its monitor, rewound to position 0, then copied into mLvBitmap under the
						// bitmap's monitor.
						java.nio.IntBuffer buf = IntBuffer.wrap(mLvPixels);
						synchronized (liveBitmap) {
						liveBitmap.copyPixelsToBuffer(buf);
					}

						buf.position(0);
					synchronized (mLvBitmap) {
						mLvBitmap.copyPixelsFromBuffer(buf);
					}
				}

				if (mLvBitmap != null) {
					mBitmap = mLvBitmap;
					mrcCoordinate = rcCoordinate;
					mFocusInfoData = liveFocus;
					mnZoom = nZoom;
					mrcZoomRect = rcZoom;
					mrcClipRect = rcClip;
				}
			}
		}

		/**
		 * Takes the pending frame out under the lock and sets the slot to null, then copies the
		 * frame without holding the lock. Only new frames reach the frame-rate counter.
		 */
		void doDecode() {
			mLvDataLock.lock();//フィールド上のライブビューデータを排他的に処理
			EOSData.EOSLiveViewData doEOSLiveViewData = mEOSLiveViewData;//ローカルに取得
			mEOSLiveViewData = null;//取得後、フィールドをnullに
			mLvDataLock.unlock();

			if (doEOSLiveViewData != null) {
				mFramerate.count();//フレームレートをカウントアップ
				old_setEOSLiveViewData(doEOSLiveViewData);
			}
		}

		/**
		 * tryLock means a caller is never blocked. If the render thread holds the lock at that
		 * moment, this frame is dropped and the next one fills the slot.
		 */
		void setLivePreview(EOSData.EOSLiveViewData efvData) {//ライブビューのセットメソッド　ビットマップとかデータ。
			if (mLvDataLock.tryLock() == true){
				mEOSLiveViewData = efvData;

				mLvDataLock.unlock();

				updateLivePreview();
			}
		}

		/**
		 * Colours by slot: black and dark-grey shadows, white, grey and dark-grey lines, then
		 * blue, green and orange highlights.
		 */
		void setFoucsPathColor(Paint paint, int nColor) {//Paint クラスのColor周りの定義を手際よく行う動作
			switch (nColor) {
			case PATH_SHADOW_BLACK:
				paint.setColor(Color.BLACK);
				break;

			case PATH_SHADOW_GRAY:
				paint.setColor(Color.DKGRAY);
				break;

			case PATH_WHITE:
				paint.setColor(Color.WHITE);
				break;

			case PATH_GRAY:
				paint.setColor(Color.GRAY);
				break;

			case PATH_DARK_GRAY:
				paint.setColor(Color.DKGRAY);
				break;

			case PATH_BLUE:
				paint.setColor(Color.rgb(65, 148, 232));
				break;

			case PATH_GREEN:
				paint.setColor(Color.GREEN);
				break;

			case PATH_ORANGE:
				paint.setColor(Color.rgb(255, 128, 40));
				break;
			}
		}

		/**
		 * Adds the four corner brackets of rect to path. Each arm is a third of the side. For
		 * example, a 90 × 60 rect gets arms 30 wide and 20 tall.
		 */
		void drawFaceFocusRect(Path path, RectF rect) { //矩形の四隅だけを描くパスを作成します
			float spaceWi = rect.width() / 3;
			float spaceHi = rect.height() / 3;

			path.moveTo(rect.left, (rect.top + spaceHi));
			path.lineTo(rect.left, rect.top);
			path.lineTo((rect.left + spaceWi), rect.top);

			path.moveTo((rect.right - spaceWi), rect.top);
			path.lineTo(rect.right, rect.top);
			path.lineTo(rect.right, (rect.top + spaceHi));

			path.moveTo(rect.right, (rect.bottom - spaceHi));
			path.lineTo(rect.right, rect.bottom);
			path.lineTo((rect.right - spaceWi), rect.bottom);

			path.moveTo((rect.left + spaceWi), rect.bottom);
			path.lineTo(rect.left, rect.bottom);
			path.lineTo(rect.left, (rect.bottom - spaceHi));
		}

		/**
		 * Draws tracking brackets at once, outside the per-colour paths. The brackets are built on
		 * the rect grown by 2 on each side, and the rect is shrunk back afterwards. The path is
		 * moved to screen space and drawn three times: a shadow offset by 1 dp at a 4 dp stroke,
		 * the line colour at the same width, then a thin black edge.
		 */
		void drawTrackingFocusRect(Canvas canvas, RectF rect, Paint paint,
				Matrix matrix, int nLineCol, int nShadowCol) {
			Path path = new Path();

			rect.inset(-2.0f, -2.0f);
			drawFaceFocusRect(path, rect);
			rect.inset(2.0f, 2.0f);

			path.transform(matrix);

			paint.setStyle(Paint.Style.STROKE);

			setFoucsPathColor(paint, nShadowCol);
			path.offset((MyUtilLib.scrDPI(1)), (MyUtilLib.scrDPI(1)));
			paint.setStrokeWidth(MyUtilLib.scrDPI(4));
			canvas.drawPath(path, paint);
			path.offset(-(MyUtilLib.scrDPI(1)), -(MyUtilLib.scrDPI(1)));

			setFoucsPathColor(paint, nLineCol);
			canvas.drawPath(path, paint);

			paint.setColor(Color.BLACK);
			paint.setStrokeWidth(MyUtilLib.scrDPI(0.25f));
			canvas.drawPath(path, paint);
		}

		/**
		 * Paints one frame. It fills the background, and with live view on and a bitmap present it
		 * draws either the image with zoom, focus, aspect and recording marks, or a black box when
		 * a release is in progress. It then adds the release message. The canvas is always
		 * unlocked in the finally block.
		 */
		private void doDraw( )  {

			Canvas c = null;
			boolean fReleaseNow = false;

			if( mPreDistStatus == 4 || mPreDistStatus == 6 ) {
			}

			if( mfReleaseButtonPushed ) {
				fReleaseNow = true;
			}

			//--- Canvas update
			try {
				// lockCanvas returns null when the surface is not ready, and the frame is then
				// skipped.
				c = mSurfaceHolder.lockCanvas();

				if(  c != null ) {

					Paint colPaint = new Paint( );
					colPaint.setAntiAlias( true );

					c.drawColor( getResources().getColor( R.color.image_back ) );

					if(     mnDispLivePreview.intValue() == 1 && mBitmap != null
							&& EOSCore.getInstance().getConnectedCamera() != null ) {
						try {

							EOSProperty pro = EOSCore.getInstance().getConnectedCamera().getEvfAfMode();
							int nEvfAfMode = 0;
							if (pro != null && pro.getData() != null) {
								nEvfAfMode = ((Integer) pro.getData()).intValue();
							}

							pro = EOSCore.getInstance().getConnectedCamera().getAFMode();
							int nAfMode = 0;
							if( pro != null && pro.getData() != null ) {
								nAfMode = ((Integer)pro.getData()).intValue();
							}

							pro = EOSCore.getInstance().getConnectedCamera().getAspect();
							// Aspect 7 is assumed when the camera gives no value, so the 16:9 mask
							// is drawn.
							int nAspectMode = 7;
							if( pro != null && pro.getData() != null ) {
								nAspectMode = ((Integer)pro.getData()).intValue();
							}


							Matrix matrix = new Matrix();

							RectF rcSrcBitmap = new RectF(
									0, 0,
									mBitmap.getWidth(), mBitmap.getHeight()
							);
							// At 90 or 270 degrees the bitmap is fitted with its sides swapped, so
							// the rotated image fills the surface.
							if( mLivePreviewAngle == 90 || mLivePreviewAngle == 270 ) {
								rcSrcBitmap.set(
										0, 0,
										mBitmap.getHeight(), mBitmap.getWidth()
								);
							}
							matrix.setRectToRect(
									rcSrcBitmap,
									mBorderRect,
									Matrix.ScaleToFit.CENTER
							);

							// Rotates by the snapped angle plus the live twist. It then maps the
							// bitmap bounds and moves their centre to the surface centre, since
							// the rotation turns about the origin.
							matrix.postRotate( mLivePreviewAngle + mDrawAngleAdd );
							RectF rcc = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
							matrix.mapRect(rcc);
							matrix.postTranslate( -rcc.centerX(), -rcc.centerY());
							matrix.postTranslate( mBorderRect.width() / 2, mBorderRect.height() / 2);

							// Draw Bitmap
							rcSrcBitmap.set(
									0, 0,
									mBitmap.getWidth(), mBitmap.getHeight()
							);
							mrcDrawImage.set(
									0, 0,
									mBitmap.getWidth(), mBitmap.getHeight()
							);
							matrix.mapRect( mrcDrawImage );

							// The drag offset moves only the bitmap. Focus frames and masks keep
							// the undragged matrix until the camera reports the new zoom position.
							Matrix matrixBitmap = new Matrix(matrix);
							if( mnZoomDrag != 0 ) {
								matrixBitmap.postTranslate(mdZoomDragX, mdZoomDragY);
							}

							if( fReleaseNow == false ) {

								synchronized( mBitmap ) {
									c.drawBitmap(
											mBitmap,
											matrixBitmap,
											null
									);
								}

								// Drawing focus frames, one path per color
								final int JF_COL_MAX = 8;	// Number of colors
								Path[]         aPath = new Path[ JF_COL_MAX ];
								int  idxColor;

								for( idxColor = 0; idxColor < JF_COL_MAX; idxColor++ ) {
									aPath[idxColor] = new Path();
								}

								// At zoom 1 the zoom area is drawn as a white box with a grey
								// shadow, but not in EVF AF mode 2. Camera coordinates are turned
								// into bitmap coordinates relative to the clip. For example, a
								// clip of 6000 wide at left 0 and a 960 px bitmap put zoom left
								// 3000 at 480.
								if( mnZoom == 1 ) {
									if( mrcZoomRect != null &&
											mrcClipRect != null ) {
										RectF	rectF = new RectF( mrcZoomRect );
										rectF.offset(
												-mrcClipRect.left,
												-mrcClipRect.top
										);
										rectF.left   = rcSrcBitmap.left   + rectF.left   * rcSrcBitmap.width()  / mrcClipRect.width();
										rectF.top    = rcSrcBitmap.top    + rectF.top    * rcSrcBitmap.height() / mrcClipRect.height();
										rectF.right  = rcSrcBitmap.left   + rectF.right  * rcSrcBitmap.width()  / mrcClipRect.width();
										rectF.bottom = rcSrcBitmap.top    + rectF.bottom * rcSrcBitmap.height() / mrcClipRect.height();
										if( nEvfAfMode != 2 ) {
											aPath[2].addRect(rectF, Path.Direction.CW);
											rectF.offset( 1, 1 );
											aPath[1].addRect(rectF, Path.Direction.CW);
										}
									}
								}

								// No focus frames in EVF AF mode 0, unless zoom is 1 and AF mode is not 3
								boolean fDisableDraw = false;
								// In EVF AF mode 0 focus points are hidden when zoomed in, or when
								// AF mode is 3.
								if (nEvfAfMode == 0 && (mnZoom != 1 || nAfMode == 3)) {
									// Do not draw focus frame
									fDisableDraw = true;
								}

								if( mFocusInfoData != null && fDisableDraw == false ) {

									for( int idxPoint = 0; idxPoint < mFocusInfoData.getFocusPoint().size(); idxPoint++ ) {
										EOSData.EOSFocusInfoData.EOSFocusPointData  focusPointData = (EOSData.EOSFocusInfoData.EOSFocusPointData) mFocusInfoData.getFocusPoint().get( idxPoint );
										if( focusPointData.mValid == 1 ) {
											//--------------------

											Path pathLine;
											Path pathShdw;

											// The low four bits of mJustFocus pick the colour: 1
											// green, 2 orange, 3 grey, 4 blue. Otherwise the point
											// is white, or dark grey with a black shadow if it is
											// not selected.
											int nLineCol = 2;
											int nShadowCol = 1;
											if( (focusPointData.mJustFocus & 0xF) == 1 ) {
												nLineCol = 6;
											} else if( (focusPointData.mJustFocus & 0xF) == 2 ) {
												nLineCol = 7;
											} else if( (focusPointData.mJustFocus & 0xF) == 3 ) {
												nLineCol = 3;
											} else if( (focusPointData.mJustFocus & 0xF) == 4 ) {
												nLineCol = 5;
											} else if( focusPointData.mSelected != 1 ) {
												nLineCol = 4;
												nShadowCol = 0;
											}

											pathLine = aPath[nLineCol];
											pathShdw = aPath[nShadowCol];

											RectF rectF = new RectF(focusPointData.mRect);

											// Map the focus rect into bitmap coordinates for the zoom state
											if (mnZoom == 5 || mnZoom == 10) {
												// When zoomed in, focus points are scaled by the
												// zoom area, doubled at zoom 10, instead of by the
												// clip.
												if( mrcClipRect != null ) {
													int nXZoom = 1;
													if( mnZoom == 10 ) {
														nXZoom = 2;
													}
													rectF.offset(
															-mrcClipRect.left,
															-mrcClipRect.top
													);
													rectF.left = rcSrcBitmap.left + rectF.left * rcSrcBitmap.width() / (mrcZoomRect.width() * nXZoom);
													rectF.top = rcSrcBitmap.top + rectF.top * rcSrcBitmap.height() / (mrcZoomRect.height() * nXZoom);
													rectF.right = rcSrcBitmap.left + rectF.right * rcSrcBitmap.width() / (mrcZoomRect.width() * nXZoom);
													rectF.bottom = rcSrcBitmap.top + rectF.bottom * rcSrcBitmap.height() / (mrcZoomRect.height() * nXZoom);
												}
											} else if( mnZoom == 1 ) {
												if( mrcClipRect != null ) {
													rectF.offset(
															-mrcClipRect.left,
															-mrcClipRect.top
													);
													rectF.left = rcSrcBitmap.left + rectF.left * rcSrcBitmap.width() / mrcClipRect.width();
													rectF.top = rcSrcBitmap.top + rectF.top * rcSrcBitmap.height() / mrcClipRect.height();
													rectF.right = rcSrcBitmap.left + rectF.right * rcSrcBitmap.width() / mrcClipRect.width();
													rectF.bottom = rcSrcBitmap.top + rectF.bottom * rcSrcBitmap.height() / mrcClipRect.height();
												}
											}

											// The high four bits pick the shape: 32 corner
											// brackets, 48 tracking brackets drawn straight away,
											// anything else a plain box. Shadows sit 1 unit down
											// and right.
											if( (focusPointData.mJustFocus & 0xF0) == 32 ) {
												drawFaceFocusRect( pathLine, rectF );
												rectF.offset( 1, 1 );
												drawFaceFocusRect( pathShdw, rectF );
											} else if( (focusPointData.mJustFocus & 0xF0) == 48 ) {
												drawTrackingFocusRect(c, rectF, colPaint, matrix, nLineCol, nShadowCol );
											} else {
												pathLine.addRect(rectF, Path.Direction.CW);
												rectF.offset(1, 1);
												pathShdw.addRect(rectF, Path.Direction.CW);
											}
										}
									}
								}


								// Each non-empty colour path is moved into screen space and
								// stroked at width 2, in slot order, so later slots are drawn over
								// earlier ones.
								Path	pathDraw = new Path();
								for( int idxPath = 0; idxPath < JF_COL_MAX; idxPath++ ) {

									if( aPath[idxPath].isEmpty() == false ) {
										pathDraw.reset();
										pathDraw.addPath( aPath[idxPath], matrix );
										setFoucsPathColor( colPaint, idxPath );
										colPaint.setStyle( Paint.Style.STROKE );
										colPaint.setStrokeWidth( 2 );
										c.drawPath( pathDraw, colPaint );
									}
								}

								float dw = rcSrcBitmap.width();
								float dh = rcSrcBitmap.height();

								// The top-right corner of the visible aspect area. The recording
								// dot is placed from it.
								float rec_ofs_right = dw;
								float rec_ofs_top = 0;
								// The aspect mask is drawn only at zoom 1 and when the release
								// button is not in mode 2.
								if( mReleaseButton.getButtonMode() != 2 && mnZoom == 1 ) {
									// Mask the area outside the aspect ratio
									if( nAspectMode != 0 ) {
										// Aspect 1 makes the box square from the height, 2 makes
										// it 4:3 from the height, and 7 makes it 16:9 from the
										// width. For example, a 960 × 640 bitmap with aspect 7
										// gives a height of 540, so 50-pixel bands top and bottom.
										// With aspect 1 it gives a width of 640, so 160-pixel
										// bands on each side.
										switch ( nAspectMode ) {
											case 1:
												dw = dh;
												break;
											case 2:
												dw = 4 * dh / 3;
												break;
											case 7:
												dh = 9 * dw / 16;
												break;
											default:
												break;
										}

										if( dw < rcSrcBitmap.width() || dh < rcSrcBitmap.height() ) {
											RectF rc0 = new RectF(0,0,dw,dh);
											rc0.offset( (rcSrcBitmap.width() - dw) / 2, (rcSrcBitmap.height() - dh) / 2 );

											RectF rc1 = new RectF(rcSrcBitmap);
											RectF rc2 = new RectF(rcSrcBitmap);

											// The two bands sit on either side of the centred
											// aspect box. They are widened by 1 unit at the outer
											// edges and meet the box, which is itself grown by 1,
											// so no image line shows through at the seams.
											if( dw < rcSrcBitmap.width() ) {
												rc0.inset( -1, 0 );
												rc1.left -= 1;
												rc1.right = rc0.left;
												rc2.left = rc0.right;
												rc2.right += 1;
												rec_ofs_right = rc2.left;
											}
											if( dh < rcSrcBitmap.height() ) {
												rc0.inset( 0, -1 );
												rc1.top -= 1;
												rc1.bottom = rc0.top;
												rc2.top = rc0.bottom;
												rc2.bottom += 1;
												rec_ofs_top = rc1.bottom;
											}

											Path pathAspect = new Path();
											Path pathRect   = new Path();

											// Fill the two bands outside the aspect area
											pathRect.addRect(rc1, Path.Direction.CW);
											pathRect.addRect(rc2, Path.Direction.CW);
											pathAspect.addPath( pathRect, matrix );
											colPaint.setStyle( Paint.Style.FILL );
											colPaint.setColor( Color.BLACK );
											c.drawPath( pathAspect, colPaint );

											pathAspect.reset();
											pathRect.reset();

											// Grey lines mark the edges of the aspect box next to
											// the bands; ofs is 0, so the box is not moved.
											if( dw < rcSrcBitmap.width() ) {
												float ofs = 0;
												rc0.inset( -ofs, ofs );
												pathRect.moveTo(rc0.left, rc0.top);
												pathRect.lineTo(rc0.left, rc0.bottom);
												pathRect.moveTo(rc0.right, rc0.top);
												pathRect.lineTo(rc0.right, rc0.bottom);
											}
											if( dh < rcSrcBitmap.height() ) {
												float ofs = 0;
												rc0.inset( ofs, -ofs );
												pathRect.moveTo(rc0.left, rc0.top);
												pathRect.lineTo(rc0.right, rc0.top);
												pathRect.moveTo(rc0.left, rc0.bottom);
												pathRect.lineTo(rc0.right, rc0.bottom);
											}
											//-------------------------------

											pathAspect.addPath( pathRect, matrix );

											colPaint.setColor( Color.rgb(64,64,64) );
											colPaint.setStyle( Paint.Style.STROKE );
											colPaint.setStrokeWidth(2);
											c.drawPath( pathAspect, colPaint );
											//----------------------------------------------------------------------------------------------------------------
										}
									}
								}

								// The red dot, radius 10 scaled, sits 36 from the aspect area's
								// right edge and 32 below its top. It is drawn in bitmap
								// coordinates and mapped like the frames.
								if( mnMovieMode.intValue() == 1 ) {
									Path path = new Path();
									path.addCircle(
											rec_ofs_right - MyUtilLib.scrDPI(36),
											MyUtilLib.scrDPI(32) + rec_ofs_top,
											MyUtilLib.scrDPI(10),
											Path.Direction.CW
									);
									path.transform( matrix );
									colPaint.setColor( Color.RED );
									colPaint.setStyle( Paint.Style.FILL );
									c.drawPath( path, colPaint );
									colPaint.setColor( Color.BLACK );
									colPaint.setStyle( Paint.Style.STROKE );
									colPaint.setStrokeWidth(2);
									c.drawPath( path, colPaint );
								}
							} else {
								// During a release the whole rotated image area is covered in
								// black.
								Path path = new Path();
								RectF	rc = new RectF(0,0, rcSrcBitmap.width(), rcSrcBitmap.height() );
								path.addRect(rc,Path.Direction.CW);
								path.transform(matrix);
								colPaint.setColor( Color.BLACK );
								colPaint.setStyle( Paint.Style.FILL );
								c.drawPath( path, colPaint );
							}

						} catch( OutOfMemoryError e ) {

							// A draw that runs out of memory is dropped, and a collection is
							// requested before the next frame.
							System.gc( );
							e.printStackTrace( );

						}
					}

					// The message is centred on the surface. The baseline is py − ascent, so the
					// text's top lines up with py, and a 2-pixel frame is drawn 3 scaled units
					// outside it.
					if( fReleaseNow ) {

						// Show the release-in-progress message
						String strReleaseNow = getResources().getString( R.string.msg_release_now );
						// Define the font size to 18 dp
						colPaint.setTextSize(MyUtilLib.scrDPI(18));
						Paint.FontMetrics   fontMetrics = colPaint.getFontMetrics();
						float tw = colPaint.measureText( strReleaseNow );
						float th = colPaint.getTextSize();
						float  px = (mBorderRect.width() - tw) / 2;
						float  py = (mBorderRect.height() - th) / 2;

						colPaint.setColor( Color.WHITE );
						colPaint.setStyle( Paint.Style.FILL );
						c.drawText( strReleaseNow, px, fontMetrics.ascent * -1 + py, colPaint );

						// Frame around the message
						RectF	rc = new RectF(0,0, tw, th);
						px = (mBorderRect.width() - rc.width()) / 2;
						py = (mBorderRect.height() - rc.height()) / 2;
						rc.offset( px, py );
						rc.inset( -MyUtilLib.scrDPI(3), -MyUtilLib.scrDPI(3) );
						colPaint.setStyle( Paint.Style.STROKE );
						colPaint.setStrokeWidth(2);
						c.drawRect( rc, colPaint );
						colPaint.setStrokeWidth(1);
					}

				} // if

			} finally {
				if( c != null && mSurfaceHolder != null ) {
					mSurfaceHolder.unlockCanvasAndPost( c );
				}
			}

		}

		/**
		 * Maps a touch to camera coordinates. It returns (−1, −1) when live view is off, there is
		 * no bitmap, or the touch falls outside the drawn image. Otherwise it normalises within
		 * mrcDrawImage, undoes the rotation, scales to the camera area, offsets by the clip and
		 * clamps to the coordinate system.
		 */
		PointF eventToImagePoint( MotionEvent event )
		{
			PointF	retPoint = new PointF( -1, -1 );

			if( mnDispLivePreview.intValue() != 1 ) {
				return( retPoint );
			}

			if( mBitmap == null ) {
				return( retPoint );
			}

			float xx = (event.getX() - mrcDrawImage.left) / mrcDrawImage.width();
			float yy = (event.getY() - mrcDrawImage.top) / mrcDrawImage.height();

			// Fractions must lie in [0, 1). A touch exactly on the right or bottom edge is
			// outside.
			if( 0.0 <= xx && xx < 1.0 ) {
			} else {
				return( retPoint );
			}
			if( 0.0 <= yy && yy < 1.0 ) {
			} else {
				return( retPoint );
			}

			// Undoes the display rotation in fractions. For example, at 90 degrees the screen
			// fractions (0.2, 0.3) become (0.3, 1 − 0.2 = 0.8).
			if( mLivePreviewAngle == 90 ) {
				float tt = xx; xx = yy; yy = tt;
				yy = 1 - yy;
			} else if( mLivePreviewAngle == 180 ) {
				xx = 1 - xx;
				yy = 1 - yy;
			} else if( mLivePreviewAngle == 270 ) {
				float tt = xx; xx = yy; yy = tt;
				xx = 1 - xx;
			}
			if( mrcZoomRect != null &&
					mrcClipRect != null ) {
				float clipWidth = mrcClipRect.width();
				float clipHeight = mrcClipRect.height();
				// At zoom 10 the clip spans twice the zoom area, so fractions are scaled by that
				// instead of by the clip size.
				if( mnZoom == 10 ) {
					clipWidth  = mrcZoomRect.width() * 2;
					clipHeight = mrcZoomRect.height() * 2;
				}
				xx *= clipWidth;
				yy *= clipHeight;
			} else {
				xx *= mrcCoordinate.width();
				yy *= mrcCoordinate.height();
			}

			EOSProperty pro = EOSCore.getInstance().getConnectedCamera().getEvfAfMode();
			int nEvfAfMode = 0;
			if( pro != null && pro.getData() != null ) {
				nEvfAfMode = ((Integer)pro.getData()).intValue();
			}

			EOSCamera.EOSCameraType camera = EOSCore.getInstance().getConnectedCamera().getTypeOfCamera();
			// In EVF AF modes other than 2 and 3, and not on NEW_LEO, half the zoom area is taken
			// off, so the point names the zoom area's top-left corner centred on the touch. For
			// example, a centre touch on a 6000 × 4000 clip with a 600 × 400 zoom area gives 3000
			// − 300 = 2700 and 2000 − 200 = 1800.
			if( nEvfAfMode == 2 ||
					nEvfAfMode == 3 ||
					camera == EOSCamera.EOSCameraType.EOS_CAMERA_NEW_LEO ) {
			} else {
				if( mrcZoomRect != null ) {
					xx -= (mrcZoomRect.width() / 2);
					yy -= (mrcZoomRect.height() / 2);
				}
			}
			if( mrcClipRect != null ) {
				xx += mrcClipRect.left;
				yy += mrcClipRect.top;
			}

			// Clamp to the coordinate rectangle.
			xx = Math.max( 0, Math.min( mrcCoordinate.width()  - 1, xx) );
			// Clamps to [0, size − 1] in both axes, so the camera never gets a point off the
			// sensor.
			yy = Math.max( 0, Math.min( mrcCoordinate.height() - 1, yy) );

			retPoint.set( xx, yy );

			return( retPoint );
		}

        /**
         * Feeds each event to the tap recognizer, then tracks fingers: one for speed, two for a
         * twist. When a finger lifts, a twist beyond ±3 snaps the stored angle by 90 degrees. It
         * always returns true, so the surface keeps getting the rest of the gesture.
         */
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

                    if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP) {
                        int nIndex;
                        // The index of the finger that lifted. If it was the first finger, the
                        // second takes its role, and the other pointer becomes the new start
                        // point.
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
                        // Normalises to 0–359. For example, 0 − 90 = −90 becomes 270.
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
                        // Speed is the move distance divided by the time since the last move, in
                        // pixels per millisecond.
                        this.speedX = (dx / (nTime - this.startTime));
                        this.speedY = (dy / (nTime - this.startTime));
                        this.startTime = nTime;
                        this.startX = event.getX();
                        this.startY = event.getY();
                    } else if (this.mnMode == 2) {
                        MyMathVector nowVector = new MyMathVector(this.startX, this.startY,
                                                    event.getX(this.second), event.getY(this.second));
                        // The twist is the angle between the base vector and the vector from the
                        // start point to the second finger. It redraws live, and onTouchEvent
                        // snaps it when a finger lifts.
                        this.mDrawAngleAdd = nowVector.getAngle(this.baseVector);
                        updateLivePreview();
                    }
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    checkClickEvent(event);
                    this.mnMode = 2;
                    // The second finger's pointer index and starting vector. mnMode 2 tells moves
                    // to compute the twist.
                    this.second = ((event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT);
                    this.baseVector.set(this.startX, this.startY,
                             event.getX(this.second), event.getY(this.second));
            }

            return true;
        }

        /**
         * A small state machine that tells a tap, a double tap and a drag at zoom apart. A tap
         * means down and up within 8 scaled units and 300 ms. A double tap needs a second down
         * within 36 scaled units and 300 ms of that up. A drag at zoom becomes a new zoom
         * position. Each result is posted to the activity after a delay.
         */
        void checkClickEvent(MotionEvent event) {
            if ((mnDispLivePreview != 0)
                &&(this.mBitmap != null)) {
                float eventtime_shorttap = 300.0F;
                float dpi_shorttap = MyUtilLib.scrDPI(8);

                // The point is computed from the event being handled, so a tap reports where it
                // was lifted and a double tap where the second finger came down.
                PointF eventPoint = eventToImagePoint(event);
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // A first down starts a tap. A down after a tap checks for a double tap. A
                    // down in any other state resets.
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
                    // At zoom 1 an up completes a tap only if it follows a first down and is near
                    // it.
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
                            // Zoomed in, an up that is not a tap but ends a locked drag becomes a
                            // zoom move. The point is rebuilt from the drag instead of the touch.
                            if ((mnZoomDrag != 0)
                                &&(mnMotionEventCount == 1)) {
                                eventPoint.set(0.0F, 0.0F);
                                mnMotionEventCount = 0;

                                // Turns the drag into camera space. The on-screen offset is
                                // rotated back to the camera's orientation, scaled by zoom-area
                                // size over drawn-image size (sides swapped at 90 and 270
                                // degrees), and taken off the zoom area's origin. For example, at
                                // zoom 5 a 600-unit zoom area drawn 1200 px wide makes a 300 px
                                // drag right into left − 150.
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
                                    // The new position is clamped to the coordinate system, like a
                                    // tapped point.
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
                    // Zoomed in with one finger, a move beyond 4 scaled units locks the drag to
                    // its dominant axis. Only that axis's offset is kept, and the image is redrawn
                    // shifted by it.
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

                // Every event other than a move ends the drag lock, so doDraw stops shifting the
                // image once the finger lifts.
                if ((event.getAction() & MotionEvent.ACTION_MASK)
                        != MotionEvent.ACTION_MOVE) {
                    mnZoomDrag = 0;
                }

                // A tap is reported only after 300 ms, and only if the state is still 2 then. A
                // second down in that window changes the state, which cancels the tap.
                if (mnMotionEventCount == 2) {
                    // single tap: notified only if no second tap follows in time
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mnMotionEventCount == 2) {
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
                        // A double tap is reported after 10 ms and the state resets at once, so a
                        // third tap starts fresh.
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
                    // States 4 and 5 are never set in this class. They only reset to idle.
                    mnMotionEventCount = 0;
                } else if (mnMotionEventCount == 5) {
                    mnMotionEventCount = 0;
                } else if (mnMotionEventCount == 6) {
                    // end of a drag in zoom view
                    mHandler.postDelayed(new Runnable() {
                        // A finished zoom drag reports its computed position after 10 ms.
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

        /**
         * Counts decoded frames and recomputes the rate each time at least 1000 ms have passed.
         * For example, 25 frames over 1000 ms gives 25.0.
         */
        class Framerate
        {
            public float getFrameRate() {
                return _framerate;
            }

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
             * A spinner character taken from the frame count modulo 8.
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

    /**
     * Binds one camera property id to its info views and selector button. update() reads the
     * current value from the camera, and displayControl() shows it, hides what does not apply, and
     * records visible selectors in maPropertySelectorList.
     */
    class PropertyControl {
        Integer mnPropertyID;
        Integer mnPropertyType;
        Integer mnPropertyValue;
        /**
         * Set by displayControl: true when the property exists and has a non-empty value list.
         * isEnablePropertyCtrlSelector and the width sizing count it.
         */
        Boolean mfSelectorDisplay;
        Boolean mfEnableCamera;
        EOSProperty mProperty;
        EOSDispInfo mDispInfo;

        Integer mnViewType;
        Boolean mfBlink;
        View mDispView;
        View mIconView;

        /**
         * The page on which the selector shows, 0 or 1, or −1 for no selector.
         */
        Integer mnSelectorPage;
        View mSelectorView;
        View mSelectorTextButtonView;
        View mSelectorImageButtonView;

        /**
         * Final so that removeCallbacks finds the same Runnable that updateBlinkStatus posted.
         */
        final Runnable mBlinkRunnable = new Runnable() {
            @Override
            public void run() {
                updateBlinkStatus();
            }
        };

        /**
         * Starts with no info views and no selector (page −1). Callers add what they need
         * afterwards.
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

        /**
         * Replaces the info view settings. An id of 0 means no view. The asserts run only when
         * Java assertions are enabled.
         */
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

        /**
         * Replaces the selector settings and resets mfSelectorDisplay until the next
         * displayControl.
         */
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

        void update()
        {
            EOSCamera camera = EOSCore.getInstance().getConnectedCamera();
            // When the camera is missing or not connected, the value fields are cleared and
            // displayControl hides this control.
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

                    // While live view is on, the EVF AF mode property is shown in place of the AF
                    // mode, except when AF mode is 3.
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

                    // An id with no getter here clears all values.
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

        void displayControl()
        {
            // Works out whether the property exists (type 0 needs a camera; type 1 also needs a
            // property object) and whether it has values to pick from. It hides or shows the views
            // to match, and writes the value as text or an image.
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
                    // Property 1031 hides completely when it has no value list, not only its
                    // selector.
                    fExist = false;
                }
            }

            // Info views become INVISIBLE and keep their space. The selector becomes GONE, so the
            // selector row closes up.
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
                    // A selector shows only with a value list and only on the current page. Each
                    // one shown is added to maPropertySelectorList.
                    int i = ((fExistList == true) && (mnSelectorPage
                            .intValue() == mnPropertySelectorPage) ? View.VISIBLE
                            : View.GONE);
                    mSelectorView.setVisibility(i);
                    if (i == View.VISIBLE) {
                        maPropertySelectorList.add(mnPropertyID);
                    }
                }

                // The selected value is the raw data; the displayed value prefers the camera's
                // display info when present. The property id for look-ups comes from the
                // EOSProperty, which may differ from this control's id, as with AF mode 1028.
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

                if (mnViewType.intValue() == 1) {
                    mfBlink = false;
                    if (mDispView != null) {
                        if (mDispInfo != null) {
                            // Display kind 0 makes the text transparent and empty. Kind 2 makes it
                            // blink.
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
                        // Property 1034 is shown as "[ n ]", for example "[ 123 ]".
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
                        // Property 256 has its own image-quality renderer. Other image views take
                        // a resource id from PropertyTable.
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
         * Makes a blinking text alternate every 250 ms by the wall clock: when currentTimeMillis /
         * 250 is even the text is hidden. It posts itself every 31 ms while blinking.
         */
        void updateBlinkStatus()
        {
            // 点滅すべきタイミングかを決定
            // check blink condition
            int i = View.VISIBLE;
            if (mDispView != null) {
                // Not blinking: an INVISIBLE text left over from a blink phase is made visible,
                // and no repost happens, so the blink loop stops.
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
                    // A GONE view is never changed here, so blinking cannot make a hidden control
                    // appear.
                    if ((((TextView) mDispView).getVisibility() != View.GONE)
                            && (((TextView) mDispView).getVisibility() != i)) {
                        ((TextView) mDispView).setVisibility(i);
                    }
                    // Removing first keeps only one pending blink callback for this control.
                    mHandler.removeCallbacks(mBlinkRunnable);
                    mHandler.postDelayed(mBlinkRunnable, 31L);
                }
            }
        }
    }

    /**
     * Builds each gallery cell: draws the thumbnail and the selection frame, and
     * requests thumbnails that are not yet available.
     */
    public class ThumbnailGalleryAdapter extends BaseAdapter
    {
        @Override
        public int getCount() {
            return mEOSItemList.size();
        }

        @Override
        public Object getItem(int position) {
            return mEOSItemList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        //
        //	Thumbnail image
        //
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the cell's ImageView but draws a new 48-unit bitmap for it on each call.
            if(convertView == null)
            {
                ImageView imageView = new ImageView(CaptureActivity.this);
                imageView.setLayoutParams(new Gallery.LayoutParams(MyUtilLib.scrDPI(48), MyUtilLib.scrDPI(48)));
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setBackgroundColor(Color.argb(208, 0, 0, 0));
                convertView = imageView;
            }

            if(position >= 0 && position < mEOSItemList.size())
            {
                EOSItem eosItem = mEOSItemList.get(position);
                AdditionalItemParameter param = ((TheApp)getApplication()).getItemParam(eosItem);
                Bitmap bmpThumb = param.getThumb();

                // As in request(), a missing thumbnail is decoded from its file when one exists,
                // or queued for download unless the item's support value is 2.
                if (bmpThumb == null) {
                    if (eosItem.getThumbnailPath() == null) {
                        if (eosItem.getItemSupport() != 2) {
                            //	Add download thumbnail process
                            addDownloadThumbnailList(eosItem);
                        }
                    }
                    else {
                        bmpThumb = getItemThumbnail(eosItem, null);
                        param.setThumb(bmpThumb);
                    }
                }
        		//
        		//	Frame display
        		//
        		Bitmap iBmp = Bitmap.createBitmap(MyUtilLib.scrDPI(48), MyUtilLib.scrDPI(48),Bitmap.Config.ARGB_8888);
        		if (iBmp != null) {
        	        Canvas iCanvas = new Canvas(iBmp);
        			iCanvas.drawColor(Color.argb(0, 0, 0, 0));
        			// In slide-view mode the selected cell gets a 4-pixel orange frame.
        			if(mnDispThumbnaile == 2) {
        				if(position == mnSelectItemIndex) {
        					iCanvas.drawColor(Color.argb(0, 0, 0, 0));
    						Paint iPaint = new Paint();
    						iPaint.setStyle(Paint.Style.STROKE);
    						iPaint.setStrokeWidth(4.0f);
    						iPaint.setColor(Color.rgb(255, 150, 0));
    						Rect rcBack = new Rect(0,0, MyUtilLib.scrDPI(48), MyUtilLib.scrDPI(48));
    						iCanvas.drawRect(rcBack,iPaint);
        				}
        			}
        	        if(bmpThumb != null) {
                    	Matrix iMatrix = new Matrix();
                    	RectF rcBack = new RectF(0.0f, 0.0f, MyUtilLib.scrDPI(48), MyUtilLib.scrDPI(48));
                    	rcBack.inset(2.0f, 2.0f);
                    	RectF iRect		= new RectF(0.0f, 0.0f, bmpThumb.getWidth(), bmpThumb.getHeight());
                    	// The thumbnail is fitted, keeping its aspect ratio and centred, inside
                    	// the cell inset by 2 on each side. Without a thumbnail the cell stays
                    	// transparent until a download event refreshes the gallery.
                    	iMatrix.setRectToRect(iRect, rcBack, Matrix.ScaleToFit.CENTER);
                    	iCanvas.drawBitmap(bmpThumb,iMatrix,null);
        	        }
        			((ImageView) convertView).setImageBitmap(iBmp);
        		}
            }
            return convertView;
        }
    }
}
