/*
 * Defines the integer codes and small value types that the SDK interface passes around. Most
 * nested classes only hold values, but a few decode packed input: EOSMovieParam splits one int
 * into six bit fields, and EOSLiveViewState reads bit flags from a device value. EOSLiveViewData
 * shares static state across all instances: each constructor copies its frame bytes into one 2 MB
 * buffer. getLiveViewImage then decodes that buffer, first through the native decoder into a
 * reused static bitmap, and after a LinkageError through BitmapFactory for every later call.
 * EOSPassThrough carries request fields that callers set and response fields that package code
 * fills in.
 */
package com.fenrovex.eos;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The data class describes sets of the data structures and enumerations that are used by SDK interface.<br>
 * EOSData 类描述了在SDK接口中使用的数据结构和枚举。
 */
public class EOSData {

    //------------------------------------------------------------
    //enum
    //------------------------------------------------------------
    public static final int EOS_LIVEVIEW_CAMERA_STATE_OFF = 0;
    /**
     * ON doubles as the bit-0 mask that EOSLiveViewState tests, so any odd device value reads as
     * camera on.
     */
    public static final int EOS_LIVEVIEW_CAMERA_STATE_ON = 1;
    /**
     * The remote states 2, 4 and 8 are single-bit masks; EOSLiveViewState takes the first one set
     * in the order full size, thumbnail, thumbnail 2, so a device value of 6 reports full size.
     */
    public static final int EOS_LIVEVIEW_REMOTE_STATE_OFF = 0;
    public static final int EOS_LIVEVIEW_REMOTE_STATE_FULLSIZE_ON = 2;
    public static final int EOS_LIVEVIEW_REMOTE_STATE_THUMSIZE_ON = 4;
    public static final int EOS_LIVEVIEW_REMOTE_STATE_THUMSIZE2_ON= 8;


    /**
     * Live view mode codes; EOSLiveViewState starts at NORMAL and only setLiveViewMode changes it.
     */
    public static final int EOS_LIVEVIEW_MODE_NORMAL = 0;                /*<Normal LiveView*/
    public static final int EOS_LIVEVIEW_MODE_ECO = 1;                       /*<Eco mode LiveView*/
    public static final int EOS_LIVEVIEW_MODE_SUSPEND = 2;              /*<Suspend mode LiveView*/


    /**
     * EOSMovieParam.getMode takes its value from bits 24 to 31 of the packed parameter, a field
     * wide enough for codes 0, 8 and 12.
     */
    public static final int EOS_MOVIE_MODE_NORMAL = 0;                /*<Normal REC*/
    public static final int EOS_MOVIE_MODE_CROP = 8;                      /*<Crop REC*/
    public static final int EOS_MOVIE_MODE_ZOOM = 12;                      /*<Zoom REC*/

    /**
     * EOSMovieParam.getZoom reads a 4-bit field (bits 20 to 23), so zoom codes range from 0 to 15.
     */
    public static final int EOS_MOVIE_ZOOM_1_3 = 1;                        /*<Zoom 1 / 3*/
    public static final int EOS_MOVIE_ZOOM_3_10 = 2;                       /*<Zoom 3 / 10*/
    public static final int EOS_MOVIE_ZOOM_1_10 = 3;                       /*<Zoom 1 / 10*/

    /**
     * Size codes match the 4-bit field that EOSMovieParam.getSize reads from bits 16 to 19.
     */
    public static final int EOS_MOVIE_SIZE_1920x1080 = 0;                /*<1920x1080*/
    public static final int EOS_MOVIE_SIZE_1280x720 = 1;                 /*<1280x720*/
    public static final int EOS_MOVIE_SIZE_640x480 = 2;                  /*<640x480*/

    /**
     * These are indices, not rates: EOSMovieParam.getFramerate returns 5 for 29.97 fps, taken from
     * bits 8 to 15.
     */
    public static final int EOS_MOVIE_FRAMERATE_2000 = 0;                 /*<20.00*/
    public static final int EOS_MOVIE_FRAMERATE_2200 = 1;                 /*<22.00*/
    public static final int EOS_MOVIE_FRAMERATE_2398 = 2;                 /*<23.98*/
    public static final int EOS_MOVIE_FRAMERATE_2400 = 3;                 /*<24.00*/
    public static final int EOS_MOVIE_FRAMERATE_2500 = 4;                 /*<25.00*/
    public static final int EOS_MOVIE_FRAMERATE_2997 = 5;                 /*<29.97*/
    public static final int EOS_MOVIE_FRAMERATE_5000 = 6;                 /*<50.00*/
    public static final int EOS_MOVIE_FRAMERATE_6000 = 7;                 /*<60.00*/
    public static final int EOS_MOVIE_FRAMERATE_11988 = 8;               /*<119.88*/

    /**
     * EOSMovieParam.getType reads only 4 bits (0 to 15), which covers the codes 1, 10, 12 and 15.
     */
    public static final int EOS_MOVIE_TYPE_NORMAL_12 = 12;
    public static final int EOS_MOVIE_TYPE_NORMAL_15 = 15;
    public static final int EOS_MOVIE_TYPE_FASTSTILL = 1;                /*<Fast still*/
    public static final int EOS_MOVIE_TYPE_NORMAL_10 = 10;

    /**
     * Structure codes match the 4-bit field that EOSMovieParam.getStructure reads from bits 4 to
     * 7.
     */
    public static final int EOS_MOVIE_STRUCTURE_ALLI = 1;                 /*<ALL-I*/
    public static final int EOS_MOVIE_STRUCTURE_IPP = 2;                  /*<IPP*/
    public static final int EOS_MOVIE_STRUCTURE_IPB = 3;                  /*<IPB*/

    /**
     * Passed through EOSPassThrough.setInPtpNextPhase; ReadData goes with the buffer from
     * setInOutReadData, WriteData with setInWriteData.
     */
    public static final int EOS_PASS_THROUGH_NextPhase_NoData = 0;       /*<Not transmitted data phase*/
    public static final int EOS_PASS_THROUGH_NextPhase_ReadData = 1;      /*<Data receiving phase*/
    public static final int EOS_PASS_THROUGH_NextPhase_WriteData = 2;    /*<Data transmitting phase*/


    /**
     * Plain sequential codes from 0 to 34, where 0 means none; nothing in this class maps them to
     * offsets.
     */
    public static final int EOS_TIME_ZONE_NONE = 0;
    public static final int EOS_TIME_ZONE_CHATHAM = 1;
    public static final int EOS_TIME_ZONE_WELLONGTON = 2;
    public static final int EOS_TIME_ZONE_SOLOMON = 3;
    public static final int EOS_TIME_ZONE_SYDNEY = 4;
    public static final int EOS_TIME_ZONE_ADELAIDE = 5;
    public static final int EOS_TIME_ZONE_TOKYO = 6;
    public static final int EOS_TIME_ZONE_HONGKONG = 7;
    public static final int EOS_TIME_ZONE_BANGKOK = 8;
    public static final int EOS_TIME_ZONE_YANGON = 9;
    public static final int EOS_TIME_ZONE_DHAKA = 10;
    public static final int EOS_TIME_ZONE_KATHMANDU = 11;
    public static final int EOS_TIME_ZONE_DELHI = 12;
    public static final int EOS_TIME_ZONE_KARACHI = 13;
    public static final int EOS_TIME_ZONE_KABUL = 14;
    public static final int EOS_TIME_ZONE_DUBAI = 15;
    public static final int EOS_TIME_ZONE_TEHRAN = 16;
    public static final int EOS_TIME_ZONE_MOSCOW = 17;
    public static final int EOS_TIME_ZONE_CAIRO = 18;
    public static final int EOS_TIME_ZONE_PARIS = 19;
    public static final int EOS_TIME_ZONE_LONDON = 20;
    public static final int EOS_TIME_ZONE_AZORES = 21;
    public static final int EOS_TIME_ZONE_FERNANDO = 22;
    public static final int EOS_TIME_ZONE_SANPAOLO = 23;
    public static final int EOS_TIME_ZONE_NEWFOUNDLAND = 24;
    public static final int EOS_TIME_ZONE_SANTIAGO = 25;
    public static final int EOS_TIME_ZONE_CARACAS = 26;
    public static final int EOS_TIME_ZONE_NEWYORK = 27;
    public static final int EOS_TIME_ZONE_CHICAGO = 28;
    public static final int EOS_TIME_ZONE_DENVER = 29;
    public static final int EOS_TIME_ZONE_LOSANGELES = 30;
    public static final int EOS_TIME_ZONE_ANCHORAGE = 31;
    public static final int EOS_TIME_ZONE_HONOLULU = 32;
    public static final int EOS_TIME_ZONE_SAMOA = 33;
    public static final int EOS_TIME_ZONE_RIYADH = 34;

    /**
     * Pairs a custom function id with its list of values; the list reference is stored as given.
     */
    public static class EOSCustomFunction{
        private final int mId;
        private final List<Integer> mValue;

        /**
         * The constructor is private, so this factory is the only way to create an instance.
         */
        public static EOSCustomFunction newInstanceCFn(int inId, List<Integer> inValue)
        {
            return (new EOSCustomFunction(inId, inValue));
        }

        private EOSCustomFunction(int inId, List<Integer> inValue)
        {
            mId = inId;
            // The caller's list is kept rather than copied, so later changes to it show up through
            // getValue.
            mValue = inValue;
        }

        public int getId(){
            return mId;
        }

        public List<Integer> getValue(){
            return mValue;
        }
    }

    //------------------------------------------------------------
    //class
    //------------------------------------------------------------
    public static class EOSSize {
        /**
         * Immutable width and height, created only through newInstanceSize; no range check, so
         * zero or negative sizes are stored as given.
         */
        private final int mWidth;
        private final int mHeight;

        private EOSSize(int width,int height){
            mWidth = width;
            mHeight = height;
        }

        /**
         * 2つのパラメータからEOSSizeオブジェクトを生成します。
         * @param width 横サイズ
         * @param height 縦サイズ
         * @return EOSSizeオブジェクト
         */
        public static EOSSize newInstanceSize(int width,int height){

            return (new EOSSize(width,height));
        }

        /**
         * 横サイズを取得します。
         * @return 横サイズ
         */
        public int getWidth(){
            return mWidth;
        }

        /**
         * 縦サイズを取得します。<br>
         * @return 縦サイズ
         */
        public int getHeight(){
            return mHeight;
        }
    }


    /**
     * フォーカス情報を表すクラス<br>
     */
    public static class EOSFocusInfoData {

        /**
         * These start as null, null and 0, and the getters return those values until the fields
         * are assigned.
         */
        private Rect mImageRect = null;
        private ArrayList<EOSFocusPointData> mFocusPoint = null;
        private int mExecuteMode = 0;

        /**
         * スクリーン領域の矩形<br>
         * 
         * @return スクリーン領域の矩形
         */
        public Rect getImageRect() {
            return this.mImageRect;
        }

        /**
         * フォーカスポイント 詳しくはEOSFocusPointDataのクラスを参照<br>
         * 
         * @return フォーカスポイント
         */
        public ArrayList<EOSFocusPointData> getFocusPoint() {
            return this.mFocusPoint;
        }

        /**
         * フォーカス動作の結果<br>
         * 
         * @return フォーカス動作の結果
         */
        public int getExecuteMode() {
            return mExecuteMode;
        }
        /**
         * フォーカスポイント
         */
        public static class EOSFocusPointData {
            /**
             * Public mutable fields; mRect starts null and the three int flags start at 0.
             */
            public Rect mRect;      /**< フォーカスポイントの矩形 */
            public int mValid = 0;  /**< 有効かを示すフラグ */
            public int mSelected = 0;  /**< 合焦フラグ */
            public int mJustFocus = 0; /**< 合焦状態フラグ */
        }
    }

    public static class EOSMovieParam {
        private final int mMode;
        private final int mZoom;
        private final int mSize;
        private final int mFramerate;
        private final int mStructure;
        private final int mType;

        /**
         * Unpacks one packed int, for example 0x0C120532 gives mode 12, zoom 1, size 2, framerate
         * index 5, structure 3 and type 2.
         */
        EOSMovieParam(int intValue)
        {
            // Because the mask keeps bit 31 and >> is arithmetic, a top byte of 0x80 or more
            // yields a negative mode, e.g. 0xFF gives -1.
            mMode = (intValue & 0xff000000) >> 24;
            mZoom = (intValue & 0xf00000) >> 20;
            mSize = (intValue & 0xf0000) >> 16;
            mFramerate = (intValue & 0xff00) >> 8;
            mStructure = (intValue & 0xf0) >> 4;
            mType = intValue & 0xf;
        }

        /**
         * 動画撮影モード
         * @return 動画撮影モード
         */
        public int getMode() {
            return mMode;
        }
        /**
         * 動画撮影時ズーム
         * @return 動画撮影時ズーム
         */
        public int getZoom() {
            return mZoom;
        }
        /**
         * 動画記録サイズ
         * @return 動画記録サイズ
         */
        public int getSize() {
            return mSize;
        }
        /**
         * 動画記録フレームレート
         * @return 動画記録フレームレート
         */
        public int getFramerate() {
            return mFramerate;
        }
        /**
         * 動画圧縮タイプ
         * @return 動画圧縮タイプ
         */
        public int getType() {
            return mType;
        }
        /**
         * 動画記録トランスコードフォーマット
         * @return 動画記録トランスコードフォーマット
         */
        public int getStructure() {
            return mStructure;
        }
    }

    public static class EOSPoint {
        /**
         * Immutable coordinate pair, created only through newInstancePoint.
         */
        private final int mX;
        private final int mY;

        private EOSPoint(int inX,int inY){
            mX = inX;
            mY = inY;
        }

        /**
         * 2つのパラメータからEOSPointクラスのオブジェクトを生成します。
         * @param inX X座標
         * @param inY Y座標
         * @return EOSPointオブジェクト
         */
        public static EOSPoint newInstancePoint(int inX,int inY){

            return (new EOSPoint(inX, inY));
        }

        /**
         * X座標を取得します。<br>
         * @return X座標
         */
        public int getX(){
            return mX;
        }

        /**
         * Y座標を取得します。<br>
         * @return Y座標
         */
        public int getY(){
            return mY;
        }
    }

    public static class EOSImportData {
        private int mResizeSize;
        private int mResizeQuality;
        private List<EOSItem> mItemList;

        /**
         * Package-private, so only package code builds it; the item list is stored by reference.
         */
        EOSImportData(int resizeSize, int resizeQuality, List<EOSItem> itemList) {
            mResizeSize = resizeSize;
            mResizeQuality = resizeQuality;
            mItemList = itemList;
        }

        /**
         * 設定値：ダウンロード時のリサイズサイズ<br>
         * 
         * @return ダウンロード時のリサイズサイズ
         */
        public int getResizeSize() {
            return mResizeSize;
        }

        /**
         * 設定値：ダウンロード時の画質<br>
         * 
         * @return ダウンロード時の画質
         */
        public int getResizeQuality() {
            return mResizeQuality;
        }

        /**
         * 画像を使うためのアイテムリスト<br>
         * 
         * @return 画像を使うためのアイテムリスト
         */
        public List<EOSItem> getItemList() {
            return mItemList;
        }

    }

    public static class EOSLiveViewData {

        /**
         * Static, so every instance shares them; tjDecompressHeader writes the decoded frame width
         * and height here before decompress1 sizes the bitmap.
         */
        private static MyUtilLibSDK.ObjectContainer sWidth = new MyUtilLibSDK.ObjectContainer();
        private static MyUtilLibSDK.ObjectContainer sHeight = new MyUtilLibSDK.ObjectContainer();
        /**
         * Once set, every later getLiveViewImage call on any instance uses decompress2 and never
         * tries the native path again.
         */
        private static boolean sIsLinkageError = false;
        /**
         * The output bitmap that decompress1 reuses from frame to frame; it is replaced only when
         * it is missing, recycled or of a different size.
         */
        private static Bitmap sBitmap = null;

        /**
         * Unset fields default to empty rects, zoom 1 and null size, focus info and bytes; build
         * passes the builder to the private constructor.
         */
        static class Builder {

            private byte[] byteBitmap = null;
            private Rect zoomRect = new Rect(0, 0, 0, 0);
            private Rect clipRect = new Rect(0, 0, 0, 0);
            private EOSSize coordinateSystem = null;
            private int zoom = 1;
            private EOSFocusInfoData focusInfoData = null;

            public Builder setZoomRect(Rect inZoomRect) {
                zoomRect = inZoomRect;
                return this;
            }

            public Builder setClipRect(Rect inClipRect) {
                clipRect = inClipRect;
                return this;
            }

            public Builder setZoom(int inZoom) {
                zoom = inZoom;
                return this;
            }

            public Builder setCoordinateSystem(EOSSize inSize) {
                coordinateSystem = inSize;
                return this;
            }

            public Builder setFocusInfoData(EOSFocusInfoData inFocusInfoData) {
                focusInfoData = inFocusInfoData;
                return this;
            }

            public Builder setByteBitmap(byte[] inByteBitmap) {
                byteBitmap = inByteBitmap;
                return this;
            }

            /**
             * Each call creates a new instance and, when bytes were set, overwrites the shared
             * frame buffer.
             */
            public EOSLiveViewData build() {
                return new EOSLiveViewData(this);
            }
        }

        private EOSLiveViewData(Builder builder) {
            mByteBitmap = builder.byteBitmap;
            mZoomRect = builder.zoomRect;
            mClipRect = builder.clipRect;
            mCoordinateSystem = builder.coordinateSystem;
            mZoom = builder.zoom;
            mFocusInfoData = builder.focusInfoData;

            // The frame is copied into the static buffer under its lock; the decoders read that
            // buffer, so getLiveViewImage on any instance decodes the most recently copied frame.
            if (mByteBitmap != null) {
                synchronized (sByteBitmap) {
                    System.arraycopy(mByteBitmap, 0, sByteBitmap, 0, mByteBitmap.length);
                }
            }
        }

        /**
         * ライブビュー画像
         * 
         * @return ライブビュー画像
         */
        public Bitmap getLiveViewImage() {
            // Returns null when this instance had no bytes, when decoding fails, or on the call
            // that first hits a LinkageError.
            Bitmap bitmap = null;
            try {
                if (!sIsLinkageError) {
                    bitmap = this.decompress1();
                } else {
                    bitmap = this.decompress2();
                }
            } catch (LinkageError le) {
                // This call still returns null; only later calls switch to the BitmapFactory path.
                sIsLinkageError = true;
            }

            return bitmap;
        }

        /**
         * 2 * 1024 * 1024 = 2,097,152 bytes; it holds the latest frame and is also the lock for
         * both the copy and both decoders.
         */
        private static byte[] sByteBitmap = new byte[2 * 1024 * 1024];

        /**
         * Its contents are read only by the constructor copy; the decoders use it only to check
         * whether this instance had a frame.
         */
        private byte[] mByteBitmap = null;

        /**
         * Reads the header to get the size, reuses or creates the shared ARGB_8888 bitmap, then
         * decompresses into it; a non-zero result from either native step ends with null.
         */
        private Bitmap decompress1() throws LinkageError {

            Bitmap bitmap = null;

            if (mByteBitmap != null) {
                synchronized (sByteBitmap) {
                    // Passes the full buffer length, not the length of the frame that was copied
                    // in.
                    int err = MyUtilLibSDK.tjDecompressHeader(sByteBitmap, sByteBitmap.length, sWidth, sHeight);
                    if (0 == err) {
                        bitmap = sBitmap;
                        // reuse the shared bitmap unless it is missing, recycled or of another size
                        if (null == bitmap || (null != bitmap && bitmap.isRecycled())
                            || (null != bitmap && (bitmap.getWidth() != sWidth.getInteger()
                            || bitmap.getHeight() != sHeight.getInteger()))) {
                            // For example, if the previous frame was 640x480 and the header now
                            // reports 1024x576, a new bitmap replaces sBitmap; the old one is only
                            // dropped, not recycled here.
                            sBitmap = Bitmap.createBitmap(sWidth.getInteger(), sHeight.getInteger(), Bitmap.Config.ARGB_8888);
                            bitmap = sBitmap;
                        }
                        if (null != bitmap) {
                            // Locked while pixels are written, so this write is serialized with
                            // any other code that holds the bitmap's monitor; the lock order is
                            // the buffer first, then the bitmap.
                            synchronized (bitmap) {
                                // On failure only the local reference is cleared; sBitmap stays
                                // and is reused for the next frame. On success callers get sBitmap
                                // itself, so a later decode of the same size writes into the
                                // bitmap they already hold.
                                if (0 != MyUtilLibSDK.tjDecompress(sByteBitmap, sByteBitmap.length, bitmap))
                                    bitmap = null;
                            }
                        }
                    }
                }
            }

            return bitmap;
        }

        /**
         * Fallback decoder that allocates a new bitmap on each call; BitmapFactory returns null
         * when the bytes cannot be decoded.
         */
        private Bitmap decompress2() {

            Bitmap bitmap = null;

            if (mByteBitmap != null) {
                synchronized (sByteBitmap) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPurgeable = true;
                    options.inPreferQualityOverSpeed = false;
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    bitmap = BitmapFactory.decodeByteArray(sByteBitmap, 0, sByteBitmap.length, options);
                }
            }

            return bitmap;
        }

        /**
         * These fields are final and set once in the constructor from the builder.
         */
        private final Rect mZoomRect;

        private final Rect mClipRect;

        private final EOSSize mCoordinateSystem;

        private final int mZoom;

        private final EOSFocusInfoData mFocusInfoData;

        /**
         * 拡大領域の情報矩形<br>
         * 
         * @return 拡大領域の情報矩形
         */
        public Rect getZoomRect() {
            return mZoomRect;
        }

        /**
         * 画像が切り抜かれた時の情報矩形<br>
         * 
         * @return 画像が切り抜かれた時の情報矩形
         */
        public Rect getClipRect() {
            return mClipRect;
        }

        /**
         * フォーカス座標系情報<br>
         * 
         * @return フォーカス座標系情報
         */
        public EOSSize getCoordinateSystem() {
            return mCoordinateSystem;
        }

        /**
         * 拡大されているか。拡大されていない場合は1となります<br>
         * 
         * @return 拡大されているか
         */
        public int getZoom() {
            return mZoom;
        }

        /**
         * カメラリリースガイダンス情報<br>
         * 
         * @return カメラリリースガイダンス情報
         */
        public EOSFocusInfoData getFocusInfo() {
            return mFocusInfoData;
        }

    }

    public static class EOSLiveViewState {
        private final int mDeviceValue;
        private final int mRemoteState;
        private final int mCameraState;
        private final boolean mIsLiveView;

        private AtomicInteger mLiveViewMode;

        /**
         * The argument must be a boxed Integer: another type throws ClassCastException on the
         * cast, and null throws NullPointerException on unboxing.
         */
        EOSLiveViewState(Object inData) {
            mDeviceValue = (int) inData;

            int remoteState = EOS_LIVEVIEW_REMOTE_STATE_OFF;

            // Full size wins over the thumbnail sizes; for example a device value of 13 (8+4+1)
            // gives thumbnail state 4, camera on and live view true.
            if (checkBit(mDeviceValue, EOS_LIVEVIEW_REMOTE_STATE_FULLSIZE_ON)) {

                remoteState = EOS_LIVEVIEW_REMOTE_STATE_FULLSIZE_ON;

            } else if (checkBit(mDeviceValue, EOS_LIVEVIEW_REMOTE_STATE_THUMSIZE_ON)) {

                remoteState = EOS_LIVEVIEW_REMOTE_STATE_THUMSIZE_ON;

            } else if (checkBit(mDeviceValue, EOS_LIVEVIEW_REMOTE_STATE_THUMSIZE2_ON)) {

                remoteState = EOS_LIVEVIEW_REMOTE_STATE_THUMSIZE2_ON;

            }

            mRemoteState = remoteState;

            mCameraState = checkBit(mDeviceValue, EOS_LIVEVIEW_CAMERA_STATE_ON) ? EOS_LIVEVIEW_CAMERA_STATE_ON
                    : EOS_LIVEVIEW_CAMERA_STATE_OFF;

            // True for any non-zero value, including bits no state here maps, such as 16.
            mIsLiveView = mDeviceValue != 0;

            // Starts at NORMAL whatever the device value; it is an AtomicInteger, so a
            // setLiveViewMode on one thread is seen by getLiveViewMode on another.
            mLiveViewMode = new AtomicInteger(EOS_LIVEVIEW_MODE_NORMAL);
        }

        /**
         * リモートライブビューの状態<br>
         * 
         * @return リモートライブビューの状態
         */
        public int getRemoteState() {
            return mRemoteState;
        }

        /**
         * カメラ本体のライブビューの状態<br>
         * ON:1 OFF:0<br>
         * 
         * @return カメラ本体のライブビューの状態
         */
        public int getCameraState() {
            return mCameraState;
        }

        /**
         * ライブビュー中か<br>
         * 
         * @return ライブビュー中か
         */
        public boolean getIsLiveView() {
            return mIsLiveView;
        }

        /**
         * ライブビューモード<br>
         * EOS_LIVEVIEW_MODE_xxx
         * 
         * @return ライブビューモード
         */
        public int getLiveViewMode() {
            return mLiveViewMode.get();
        }

        /**
         * Package-private access to the raw value that the states were decoded from.
         */
        int getDeviceValue() {
            return mDeviceValue;
        }

        void setLiveViewMode(int inLiveViewMode) {
            mLiveViewMode.set(inLiveViewMode);
        }
    }

    /**
     * True only when every bit of the mask is set, so checkBit(6, 2) is true and checkBit(6, 1) is
     * false; a mask of 0 always gives true.
     */
    static boolean checkBit(int data, int bit) {
        return ((data & bit) == bit) ? true : false;
    }

    public static class EOSNfcData {
        private int mVersion;

        private String mAAR;

        private String mURI;

        /**
         * NDEFファイル世代番号<br>
         * 
         * @return NDEFファイル世代番号
         */
        public int getVersion() {
            return mVersion;
        }

        /**
         * NDEFファイル世代番号を設定します。
         * @param version NDEFファイル世代番号
         */
        public void setVersion(int version) {
            mVersion = version;
        }

        /**
         * NDEFファイルAAR<br>
         * 
         * @return NDEFファイルAAR
         */
        public String getAAR() {
            return mAAR;
        }

        /**
         * NDEFファイル AAR 設定<br>
         * 
         * @param aar 設定する文字列
         */
        public void setAAR(String aar) {
            mAAR = aar;
        }

        /**
         * NDEFファイルURI識別子<br>
         * 
         * @return NDEFファイルURI識別子
         */
        public String getURI() {
            return mURI;
        }

        /**
         * NDEFファイル URI 設定<br>
         * 
         * @param uri 設定する文字列
         */
        public void setURI(String uri) {
            mURI = uri;
        }

        /**
         * Package code creates it with all three values; the public setters then let callers
         * replace each one.
         */
        EOSNfcData(int version, String aar, String uri) {

            mVersion = version;
            mAAR = aar;
            mURI = uri;
        }

    }

    public static class EOSPassThrough {
        /**
         * Callers fill in the request fields through the public setters and package code reads
         * them through the package-private getters; the response fields go the other way.
         */
        private int mInOperationCode = 0;

        private int mInNumParams = 0;

        private int mInPtpNextPhase = 0;

        /**
         * Four fixed slots; setInParameter1 to 4 map to indices 0 to 3, unset slots stay 0, and
         * mInNumParams is not checked against them.
         */
        private int[] mInParams = new int[4];

        private int mOutResponseCode = 0;

        /**
         * Filled by the package-private setOutParameter1 to 4; before that every slot reads 0.
         */
        private int[] mOutParams = new int[4];

        /**
         * The caller supplies this buffer for the read phase and gets the same reference back from
         * getInOutReadData; it starts as null.
         */
        private byte[] mInOutReadData = null;

        private byte[] mInWriteData = null;

        /**
         * インスタンスを作成します。
         * @return EOSPassThroughのインスタンス
         */
        public static EOSPassThrough newInstance() {
            return new EOSPassThrough();
        }

        private EOSPassThrough() {
        }

        /**
         * PTPオペレーションコードを設定します。
         * @param inOperationCode 設定するオペレーションコード
         */
        public void setInOperationCode(int inOperationCode) {
            mInOperationCode = inOperationCode;
        }

        /**
         * PTPパラメータ数を設定します。
         * @param inNumParams 設定するPTPパラメータ数
         */
        public void setInNumParams(int inNumParams) {
            mInNumParams = inNumParams;
        }

        /**
         * PTPデータの転送方向（EOS_PASS_THROUGH_NextPhase_xxx）を設定します。
         * @param inPtpNextPhase PTPデータの転送方向
         */
        public void setInPtpNextPhase(int inPtpNextPhase) {
            mInPtpNextPhase = inPtpNextPhase;
        }

        /**
         * PTPパラメータ1を設定します。
         * @param inParameter1 PTPパラメータ1
         */
        public void setInParameter1(int inParameter1) {
            mInParams[0] = inParameter1;
        }

        /**
         * PTPパラメータ2を設定します。
         * @param inParameter2 PTPパラメータ2
         */
        public void setInParameter2(int inParameter2) {
            mInParams[1] = inParameter2;
        }

        /**
         * PTPパラメータ3を設定します。
         * @param inParameter3 PTPパラメータ3
         */
        public void setInParameter3(int inParameter3) {
            mInParams[2] = inParameter3;
        }

        /**
         * PTPパラメータ4を設定します。
         * @param inParameter4 PTPパラメータ4
         */
        public void setInParameter4(int inParameter4) {
            mInParams[3] = inParameter4;
        }

        /**
         * PTPのレスポンスコードを取得します。
         * @return PTPのレスポンスコード
         */
        public int getOutResponseCode() {
            return mOutResponseCode;
        }

        /**
         * PTPのパラメータ1を取得します。
         * @return PTPのパラメータ1
         */
        public int getOutParameter1() {
            return mOutParams[0];
        }

        /**
         * PTPのパラメータ2を取得します。
         * @return PTPのパラメータ2
         */
        public int getOutParameter2() {
            return mOutParams[1];
        }

        /**
         * PTPのパラメータ3を取得します。
         * @return PTPのパラメータ3
         */
        public int getOutParameter3() {
            return mOutParams[2];
        }

        /**
         * PTPのパラメータ4を取得します。
         * @return PTPのパラメータ4
         */
        public int getOutParameter4() {
            return mOutParams[3];
        }

        /**
         * PTPのデータ受信フェーズで受信データを格納するバッファを設定します。
         * @param inInOutReadData PTPのデータ受信フェーズで受信データを格納するbyte配列
         */
        public void setInOutReadData(byte[] inInOutReadData) {
            mInOutReadData = inInOutReadData;
        }

        /**
         * PTPのデータ受信フェーズで受信したデータを取得します。
         * @return PTPのデータ受信フェーズで受信したデータを格納するbyte配列
         */
        public byte[] getInOutReadData() {
            return mInOutReadData;
        }

        /**
         * PTPのデータ送信フェーズで送信データを設定します。
         * @param inWriteData PTPのデータ送信フェーズで送信データを設定するbyte配列
         */
        public void setInWriteData(byte[] inWriteData) {
            mInWriteData = inWriteData;
        }

        /**
         * PTPのデータ送信フェーズで送信した（設定した）データを取得します。
         * @return PTPのデータ送信フェーズで送信するデータを設定したbyte配列
         */
        public byte[] getInWriteData() {
            return mInWriteData;
        }

        /**
         * Package-private getters that give package code the request fields the caller set.
         */
        int getInOperationCode() {
            return mInOperationCode;
        }

        int getInNumParams() {
            return mInNumParams;
        }

        int getInPtpNextPhase() {
            return mInPtpNextPhase;
        }

        int getInParameter1() {
            return mInParams[0];
        }

        int getInParameter2() {
            return mInParams[1];
        }

        int getInParameter3() {
            return mInParams[2];
        }

        int getInParameter4() {
            return mInParams[3];
        }

        /**
         * Package-private setters that record the response, which callers then read through the
         * public getters.
         */
        void setOutResponseCode(int outResponseCode) {
            mOutResponseCode = outResponseCode;
        }

        void setOutParameter1(int outParameter1) {
            mOutParams[0] = outParameter1;
        }

        void setOutParameter2(int outParameter2) {
            mOutParams[1] = outParameter2;
        }

        void setOutParameter3(int outParameter3) {
            mOutParams[2] = outParameter3;
        }

        void setOutParameter4(int outParameter4) {
            mOutParams[3] = outParameter4;
        }

    }

    public static class EOSDownloadThumbnail {
        private final EOSItem mItem;

        private final Bitmap mImage;

        /**
         * Keeps the item and its thumbnail together; both references are stored as given and
         * cannot be replaced afterwards.
         */
        EOSDownloadThumbnail(EOSItem inItem, Bitmap inBitmap) {
            mItem = inItem;
            mImage = inBitmap;
        }

        /**
         * EOSItemオブジェクトを取得します。<br>
         * 
         * @return EOSItemオブジェクト
         */
        public EOSItem getItem() {
            return mItem;
        }

        /**
         * サムネイル画像を取得します。<br>
         *
         * @return サムネイル画像のBitmap
         */
        public Bitmap getImage() {
            return mImage;
        }
    }

}
