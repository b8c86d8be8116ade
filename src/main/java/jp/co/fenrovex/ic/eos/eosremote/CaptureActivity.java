package jp.co.fenrovex.ic.eos.eosremote;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.TextView;
import com.fenrovex.eos.EOSCore;
import com.fenrovex.eos.EOSEventListener;
import com.fenrovex.eos.EOSItem;
import com.fenrovex.eos.EOSProperty;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CaptureActivity extends Activity implements
		EOSEventListener, PictureViewSlideView.PictureViewSlideViewI,
		CaptureReleaseButton.CaptureReleaseButtonI {
	// 撮影画面
	static boolean mIsForeground = false;

	/**
	 * 30 * 1000 = 30000 milliseconds, i.e. 30 seconds.
	 */
	private static final int WAIT_LVOFF_TIME = 30 * 1000;

	Context mContext;
	private Handler mHandler;
	int mPreDistStatus;

	//サムネイルボタンリソース
	Bitmap mThumbButtonBitmapNormal;
	Bitmap mThumbButtonBitmapPush;
	Bitmap mThumbButtonBitmapNormalOn;
	Bitmap mThumbButtonBitmapPushOn;

	float mdDisplayInch;

	// Livepreview or PictureSlide.
	ThumbnailGalleryAdapter mThumbnailGalleryAdapter;
	LivePreviewSurface mLivePreview = null;
	PictureViewSlideView mSlideView;

	private Thread mDownloadThumbnailThread;
	Boolean mfDownloadThumbnailThread;

	boolean mfReleaseButtonPushed;
	// 撮影ボタン.
	CaptureReleaseButton mReleaseButton;
	private View MFIndicatorMark;
	private View mfCmdIndicatorView;

	Integer mnReleaseMode;
	Integer mnPreviewAreaSize;
	Integer mnPreviewRotateAngle;
	Integer mnDispLivePreview;
	Integer mnDispProperty;
	Integer mnDispPropertyType;
	Integer mnDispThumbnaile;
	Integer mnDispInformation;
	Integer mnMovieMode;
	Integer mnRoateLock;
	int mnPropertySelectorPage;

	final boolean isSupportedMovieMode = false;
	// PreviewAreaSize用定数
	final int PREVIEW_STANDERD = 0;
	final int PREVIEW_LARGE = 1;

	final int DISP_OFF = 0;
	final int DISP_ON = 1;
	/**
	 * DISP_SELECTOR shares the value 1 with DISP_ON, and DISP_SLIDER shares 2 with
	 * DISP_SELECTED_PICTURE. Comparisons are by value, so each pair cannot be told apart.
	 */
	final int DISP_SELECTOR = 1;
	final int DISP_SELECTED_PICTURE = 2;
	final int DISP_SLIDER = 2;
	final int DISP_MF_SETTING = 3;

	// 横固定縦固定
	final int ROATE_LOCK_OFF = 0;
	final int ROATE_LOCK_PORTLAIT = 1;
	final int ROATE_LOCK_LANDSCAPE = 2;

	// ライブビューの角度
	final int PREVIEW_ROATE_0 = 0;
	final int PREVIEW_ROATE_90 = 90;
	final int PREVIEW_ROATE_180 = 180;
	final int PREVIEW_ROATE_270 = 270;

	// 撮影時の表示情報
	final int DISP_INFO_OFF = 0;
	final int DISP_INFO_MIDDLE = 1;
	final int DISP_INFO_FULL = 2;

	// ReleaseMode用定数
	final int RELEASE_SINGLE = 0;
	final int RELEASE_DOUBLE = 1;
	final int RELEASE_VIDEO = 2;
	// 動画スイッチ用定数
	final int MOVIE_SW_OFF = 0;
	final int MOVIE_SW_ON = 1;
	final int MOVIE_SW_DISABLE = 2;
	// PreviewDrag用定数
	final int PREVIEW_ZOOM_DRAG_NO = 0;
	final int PREVIEW_ZOOM_DRAG_YES = 1;
	final int PREVIEW_ZOOM_DRAG_HORZ = 2;
	final int PREVIEW_ZOOM_DRAG_VERT = 3;
	// ReleaseButton用についての定数
	final int RELEASE_BUTTON_SW1 = 1;
	final int RELEASE_BUTTON_SW2 = 2;
	final int RELEASE_BUTTON_REC = 3;
	// 非同期タスク
	AsyncReleaseTask mAsyncReleaseTask = null;
	AsyncDownloadRequestTask mAsyncDownloadRequestTask = null;
	AsyncDecodeImageTask mAsyncDecodeImageTask = null;

	List<EOSItem> mEOSItemList = new ArrayList<>();
	/**
	 * -1 is not a valid list index.
	 */
	int mnSelectItemIndex = -1;
	int mLivePreviewAngle = 0;
	boolean mCanUserSwitchLVOnOff = true;
	private volatile long mWaitLvOffStartTime = 0L;
	private Thread mWaitLvOffThread = null;
	final float TABLET_THRESHOLD = 6.7f;
	Object cancelObject = new Object();
	List<EOSItem> mDownloadThumbnailList = new ArrayList<>();
	volatile boolean mIsDownloadFinished = false;
	private Map<Integer, Integer> relatedBalloon = new LinkedHashMap<>();
	boolean mfMFButtonEnable = false;
	List<Integer> maPropertySelectorList = new ArrayList<>();

	// プロパティ値の種別
	final int PROPERTY_VALUE_INTEGER = 0;
	final int PROPERTY_VALUE_CLASS = 1;
	// プロパティ表示の種別
	final int PROPERTY_VIEW_NONE = 0;
	final int PROPERTY_VIEW_TEXT = 1;
	final int PROPERTY_VIEW_IMAGE = 2;
	Map<Integer, PropertyControl> mPropCtrlMap = new HashMap<>();
	// プロパティ選択ページ操作用定数
	final int PROP_PAGE_SELECT_0 = 0;
	final int PROP_PAGE_CHECK_ENABLE = 10;
	final int PROP_PAGE_FIND_ENABLE = 11;
	final int PROP_PAGE_PREV = 12;
	final int PROP_PAGE_NEXT = 13;
	final int PROP_PAGE_CHECK_MULTI_PAGE = 20;
	final int PROP_PAGE_CHECK_MULTI_BUTTON = 21;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		this.mContext = this;
		this.mHandler = new Handler();

		// PictureSlideViewとLivePreviewSurfaceとReleaseButtonのクラス生成
		this.mSlideView = new PictureViewSlideView(this, this, null, 0);
		this.mLivePreview = new LivePreviewSurface(this);
		this.mReleaseButton = new CaptureReleaseButton(this);
		
		// ThumbnailGalleryAdapterクラス生成
		mThumbnailGalleryAdapter = new ThumbnailGalleryAdapter();
		
		// SDK versions above 10 (API 11 and later) get the hardware-acceleration flag for the
		// whole window.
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

		// This runs before setContentView, so it reaches the previous layout's gallery. On the
		// first load findViewById returns null and nothing is done.
		resetThumbGallery();

		// レイアウトを設定
		Configuration config = getResources().getConfiguration();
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
		// The slide view and release button outlive layout reloads. Each is detached from its old
		// parent first, because a view with a parent cannot be added again. The slide view is
		// reset to one page at index 0.
		mSlideView.set_MaxPage(1);
		mSlideView.set_SelectImageIndex(0);
		((FrameLayout) findViewById(R.id.capture_pictureview_frame_layout)).addView(mSlideView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

		// リリースボタンも同様に追加し直す
		if (mReleaseButton.getParent() != null){
			((FrameLayout) mReleaseButton.getParent()).removeView(mReleaseButton);
		}
		((FrameLayout) findViewById(R.id.capture_release_sw_layout)).addView(mReleaseButton, 0, new ViewGroup.LayoutParams(MyUtilLib.scrDPI(80), MyUtilLib.scrDPI(122)));
		// This uses the literal 6.7f, not TABLET_THRESHOLD, so changing one does not change the
		// other.
		if(mdDisplayInch >= 6.7f){
			if(config.orientation == Configuration.ORIENTATION_PORTRAIT){
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)(findViewById(R.id.capture_release_sw_layout)).getLayoutParams();
				// OR-ing keeps the existing horizontal gravity bits. Repeating it on every reload
				// leaves the value unchanged.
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
		// Property controls are initialised and values read before they are displayed. The
		// adapters and preview are refreshed last, against the new views.
		displayCameraPropertyInfo();
		mThumbnailGalleryAdapter.notifyDataSetChanged();
		mSlideView.notifyDataSetChanged();
		mLivePreview.updateLivePreview();
	}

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
			int nDirect, nButton, nMovie;
			if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
				// mnPreviewAreaSize and mnReleaseMode are Integers unboxed for these comparisons,
				// so both must be set before this runs or a NullPointerException is thrown.
				nDirect = ((mnPreviewAreaSize == PREVIEW_STANDERD) ? 0 : 1);
				nButton = ((mnReleaseMode == RELEASE_SINGLE) ? 0 : 1);
			} else {
				// In landscape the direction is always 2, whatever the preview area size.
				nDirect = 2;
				nButton = ((mnReleaseMode == RELEASE_SINGLE) ? 0 : 1);
			}
			if (isRecording == true) {
				nButton = 2;
				// Only MOVIE_SW_ON maps to 1. MOVIE_SW_OFF, MOVIE_SW_DISABLE and any other value
				// map to 0.
				nMovie = ((mnMovieMode == MOVIE_SW_OFF) ? 0 : ((mnMovieMode == MOVIE_SW_ON) ? 1 : 0));
			} else {
				nMovie = 0;
			}
			mReleaseButton.setMode(nDirect, nButton, nMovie);
			// The cast relies on the button's parent being a FrameLayout. Null means the button
			// has no layout params yet, and then the size update is skipped.
			FrameLayout.LayoutParams layoutParam = (FrameLayout.LayoutParams) mReleaseButton.getLayoutParams();
			if (layoutParam != null) {
				layoutParam.width = mReleaseButton.getBackWidth();
				layoutParam.height = mReleaseButton.getBackHeight();
				mReleaseButton.setLayoutParams(layoutParam);
			}

			// This needs a content view that holds capture_release_sw_layout, so it must run after
			// setContentView.
			FrameLayout.LayoutParams layoutParam2 = (FrameLayout.LayoutParams) findViewById(R.id.capture_release_sw_layout)
					.getLayoutParams();
			layoutParam2.width = FrameLayout.LayoutParams.WRAP_CONTENT;
			layoutParam2.height = FrameLayout.LayoutParams.WRAP_CONTENT;
			// The margin is reset on every call, so an offset from an earlier portrait/double
			// layout does not carry over into other modes.
			layoutParam2.rightMargin = 0;
			if (nDirect == 1 && nButton == 1) {
				// The margin is half the difference between the button's back width and height.
				// For example, a width of 200 and a height of 120 gives a right margin of 40.
				layoutParam2.rightMargin = ((mReleaseButton.getBackWidth() - mReleaseButton.getBackHeight()) / 2);
			}
			findViewById(R.id.capture_release_sw_layout).setLayoutParams(
					layoutParam2);
		}
	}

}
