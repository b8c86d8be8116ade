package jp.co.fenrovex.ic.eos.eosremote;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import com.fenrovex.eos.EOSEventListener;
import java.util.Map;

/**
 * Capture screen. It reacts to camera events, slide-view callbacks and release-button callbacks.
 * The mnDisp* fields and mnPreviewAreaSize decide which panels displayOptionLayout shows.
 */
public class CaptureActivity extends Activity implements EOSEventListener, PictureViewSlideView.PictureViewSlideViewI, CaptureReleaseButton.CaptureReleaseButtonI
{
    CaptureReleaseButton mReleaseButton;
    PictureViewSlideView mSlideView;
    Bitmap mThumbButtonBitmapNormal;
    Bitmap mThumbButtonBitmapNormalOn;
    Bitmap mThumbButtonBitmapPush;
    Bitmap mThumbButtonBitmapPushOn;
    ThumbnailGalleryAdapter mThumbnailGalleryAdapter;
    float mdDisplayInch;
    /**
     * These Integer fields are compared with == against int literals, so they are unboxed. Each
     * must be non-null before resizeLayoutForPortrait or displayOptionLayout runs, or a
     * NullPointerException is thrown.
     */
    Integer mnDispInformation;
    Integer mnDispProperty;
    Integer mnDispThumbnaile;
    Integer mnPreviewAreaSize;
    int mnPropertySelectorPage;
    int mnSelectItemIndex;
    LivePreviewSurface mLivePreview;
    boolean mfMFButtonEnable;
    Map<Integer, PropertyControl> mPropCtrlMap;

    /**
     * Lays out the portrait screen for the normal preview (mnPreviewAreaSize 0) or any other
     * value, the enlarged preview. All layout params are fetched first and changed in place. They
     * are written back with setLayoutParams at the end so the new sizes are laid out.
     */
    void resizeLayoutForPortrait( Boolean ifAnimation )
    {
        int nLvAreaUpDownVisibility;
        // Both the visibility chosen here and the enlarged control height use the same 6.7 inch
        // threshold. On large screens neither up nor down button is shown, so the preview size
        // stays fixed.
        if( mdDisplayInch >= 6.7f ){
            // 画面が6.7インチ以上の場合は、プレビュー領域の切り替えボタンを表示しない。
            nLvAreaUpDownVisibility = View.GONE;
        } else {
            nLvAreaUpDownVisibility = View.VISIBLE;
        }

        // コントロールエリアのパラメータを定義
        FrameLayout captureControlLayout = (FrameLayout)findViewById( R.id.capture_control_layout );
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

        if (mnPreviewAreaSize == 0) {
            // ライブビュー領域が元の大きさの場合

            // セパレータの大きさを定義
            captureLivePreviewSeparatorImageParams.height = MyUtilLib.scrDPI( 24 );

            // コントロールエリアのサイズを定義
            captureControlLayoutParams.height = MyUtilLib.scrDPI( 226 );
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
                captureOptionLayoutParams.bottomMargin = captureControlLayoutParams.height;
            }

            // upボタンの位置をコントロールエリアとセパレータの上に定義する。
            captureLivePreviewUpLayoutParams.bottomMargin = captureControlLayoutParams.height + captureLivePreviewSeparatorImageParams.height;

            // レビュー表示エリアを位置を移動させる
            capturePictureViewParams.bottomMargin = captureThumbnailParams.height - captureLivePreviewSeparatorImageParams.height;

            // upボタンの表示を切り替え、downボタンを非表示とする。
            findViewById( R.id.capture_areasize_up_button_layout ).setVisibility( nLvAreaUpDownVisibility );
            findViewById( R.id.capture_areasize_down_button_layout ).setVisibility( View.GONE );

            // 背景を半透明色にする。
            FrameLayout capturePreviewAreaLayout = (FrameLayout) findViewById( R.id.capture_option_layout );
            // Alpha 204 of 255 is about 80% opaque black, so the live preview shows through the
            // enlarged controls.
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
     * Does nothing until mThumbButtonBitmapNormal is set. The thumbnail button uses the ON bitmaps
     * whenever mnDispThumbnaile is not 0.
     */
    void updateThumbButtonImage() {

        if ( mThumbButtonBitmapNormal != null ) {

            StateListDrawable drawable = new StateListDrawable();

            int icon_thumb;
            if ( mnDispThumbnaile == 0 ) {
                icon_thumb = 0;
            } else {
                icon_thumb = R.drawable.set_return;
            }

            // icon_thumb 0 marks the hidden-thumbnail case; it is not used as a resource.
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
     * Rebuilds every option panel, button image and information area from the current display
     * state fields. It is meant to be called again after any of them changes.
     */
    void displayOptionLayout() {

        Configuration config = getResources().getConfiguration();
        if( config.orientation == Configuration.ORIENTATION_PORTRAIT ){

            // This runs first because the background and margin it sets for the option layout are
            // overwritten further down, depending on the MF mode and orientation.
            resizeLayoutForPortrait( false );
        }
        
        // Height given to the option area background. Panels are checked in the order thumbnail,
        // property selector, slider, MF, and each visible one overwrites this value. If the
        // thumbnail and a property panel are both visible, the property panel's height wins. The
        // value stays 0 only when no panel is visible.
        int nHeight = 0;

        // Thumbnailの表示状態
        int nVisibility = ( mnDispThumbnaile == 0 ? View.GONE : View.VISIBLE );
        // Visibility is written only when it differs from the current value.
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

            // Worked example for the sizing below: widthPixels 1080, scrDPI(44) returning 132 and
            // scrDPI(54) returning 162. Removing both arrow buttons leaves 1080 - 264 = 816. Five
            // buttons need 810 and keep 13 dip text. Six need 972, so the panel is clamped to 816
            // and the text drops to 10 dip.
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics( displayMetrics );
            // 画面幅から前後ボタンの幅を除いた幅を求める。
            float nWidth = (float)displayMetrics.widthPixels ;
            if ( isEnablePropertyCtrlSelector( 20 ) ) {

                nWidth -= MyUtilLib.scrDPI( 44 ) * 2;
            }

            // 先頭ページではMFボタン分を数える。
            int nButCount = 0;
            // The MF button counts only on the first selector page.
            if ( mnPropertySelectorPage == 0 ){

                // ボタン追加分カウントアップ
                if( mfMFButtonEnable ) {
                    nButCount++;
                }
            }

            // 現在のページに表示するボタンを数える。
            for( Map.Entry<Integer, PropertyControl> mapEntry : mPropCtrlMap.entrySet() ){

                // A page of -1 means the control is on no page. Only controls flagged for display
                // on the current page are counted.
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

            // The float width is truncated to int.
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
        // The option area is hidden only when neither thumbnails nor a property panel is
        // requested.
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

            mLivePreview.setVisibility( View.INVISIBLE );
            findViewById( R.id.capture_pictureview_layout ).setVisibility( View.VISIBLE );
            mSlideView.setVisibility( View.VISIBLE );
            setLiveViewModeSuspend();
        } else {

            // Leaving review mode clears the selection to -1.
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
        // Top-left hides only in review mode. Top-right and bottom hide in review mode or when
        // information is 0. The left area shows only when information is 2 outside review mode.
        // The right area is always hidden.
        int nVisibilityTR = ( mnDispThumbnaile == 2 || mnDispInformation == 0 ? View.GONE : View.VISIBLE );
        int nVisibilityC = ( mnDispThumbnaile == 2 || mnDispInformation != 2 ? View.GONE : View.VISIBLE );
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
        findViewById( R.id.capture_information_layout_right ).setVisibility( View.GONE );
        findViewById( R.id.capture_information_layout_bottom ).setVisibility( nVisibilityB );

        // Thumbnail更新
        mThumbnailGalleryAdapter.notifyDataSetChanged();
        ((Gallery)findViewById( R.id.capture_thumbnail_gallery )).invalidate();
        
    }

}
