package com.fenrovex.eos;

/**
* イベント通知で通知されるイベント情報を保持するクラス。
*/
public class EOSEvent {
   /**
    * イベントグループ .
    */
   public enum EventType {
    /**
     * コアイベント.
     */
    EOS_CORE_EVENT,

    /**
     * カメライベント.
     */
    EOS_CAMERA_EVENT
   }

    /**
     * EOS通知イベントID.
     */
    public enum EventID {

        /**
         * カメラ接続検出イベント
         */
        EOS_EVENT_CAMERA_DETECTED,

        /**
         * イベントコード：カメラ接続
         */
        EOS_EVENT_CAMERA_CONNECTED,

        /**
         * カメラ切断イベント.
         */
        EOS_EVENT_CAMERA_DISCONNECTED,

        /**
         * カメラエラーイベント.
         */
        EOS_EVENT_CAMERA_ERROR,

        /**
         * ジョブ状態変更.
         */
        EOS_EVENT_JOBSTATE_CHANGED,

        /**
         * AF終了.
         */
        EOS_EVENT_AF_RESULT,

        /**
         * 撮影エラー.
         */
        EOS_EVENT_SHOOTING_ERROR,

        /**
         * プロパティ変更イベント.
         */
        EOS_EVENT_PROPERTY_CHANGED,

        /**
         * プロパティ取得可能リスト変更イベント.
         */
        EOS_EVENT_PROPERTY_AVAILLIST_CHANGED,

        /**
         * アイテム変更イベント.
         */
        EOS_EVENT_ITEM_CONTENT_CHANGED,

        /**
         * アイテム変更イベント（属性変更）.
         */
        EOS_EVENT_ITEM_ATTRIBUTE_CHANGED,

        /**
         * アイテム追加イベント
         */
        EOS_EVENT_ITEM_ADDED,

        /**
         * アイテム削除イベント
         */
        EOS_EVENT_ITEM_REMOVED,

        /**
         * 転送要求.
         */
        EOS_EVENT_ITEM_REQUEST_TRANSFER,

        /**
         * 転送要求（インポート）.
         */
        EOS_EVENT_ITEM_REQUEST_IMPORT,

        /**
         * カメラストレージフォーマット完了通知.
         */
        EOS_EVENT_STORAGE_FORMATED,

        /**
         * EOSデータベースの初期化の完了通知.
         */
        EOS_EVENT_DATABASE_INIT_COMPLETE,

        /**
         * EOSデータベースの保存先変更通知.
         */
        EOS_EVENT_DATABASE_TARGET_CHANGED,

        /**
         * データベースインフォメーション通知.
         */
        EOS_EVENT_DATABASE_INFO_CHANGED,

        /**
         * ライブビューの画像データ更新通知.
         */
        EOS_EVENT_LIVE_VIEW_UPDATE,

        /**
         * 画像ダウンロード通知.
         */
        EOS_EVENT_DOWNLOAD_IMAGE,

        /**
         * サムネイルダウンロード通知.
         */
        EOS_EVENT_DOWNLOAD_THUMBNAIL,

        /**
         * MPFダウンロード通知.
         */
        EOS_EVENT_DOWNLOAD_MPF,

        /**
         * 動画パートごとダウンロード通知.
         */
        EOS_EVENT_DOWNLOAD_PARTIAL_MOVIE,

        /**
        * 表示情報の変更通知.
        */
        EOS_EVENT_DISP_INFO_CHANGED,

        /**
        * 表示状態の変更通知.
        */

        EOS_EVENT_DISPSTATE_CHANGED,

        /**
         * タッチトランスファー通知.
         */
        EOS_EVENT_TOUCH_TRANS,

        /**
         * インポートエラー通知.
         */
        EOS_EVENT_IMPORT_ERROR,
    }

    // mEventID
    private EventID mEventID;

    // mEventArg
    private Object mEventArg;

    /*
    * コンストラクタ
    * @param inEventID : ID
    * @param inEventArg： 引数
    */
    EOSEvent(EventID inEventID, Object inEventArg) {
        // Package-private, so events are built only inside com.fenrovex.eos. Neither value is
        // checked, so a null ID or null argument is stored as given and handed to listeners
        // unchanged.
        mEventID = inEventID;
        mEventArg = inEventArg;
    }

    // #########################
    // インタフェース
    // #########################

    /**
    * イベントIDを取得する.
    * @return EventID
    */
    public EventID getEventID() {
        // There are no setters, so the ID and argument stay as set at construction for the whole
        // life of the event.
        return mEventID;
    }

    /**
    * 引数を取得する.
    * @return Object
    */
    public Object getEventArg() {
        // Returned as a plain Object. This class puts no rule on its type, so each receiver must
        // know what the event ID carries and cast to match, or a ClassCastException follows.
        return mEventArg;
    }

    // ###############
    // データベースイベント用タイプ定義
    // ###############
    /**
    * データベースストレージフォーマット.
    */
    public static final int EOS_ITEM_DATABASE_STORAGE_FORMATED = 0x00000001;

    /**
    * データベースアイテム内容変更.
    */
    public static final int EOS_ITEM_DATABASE_ITEM_CONTENT_CHANGED = 0x00000002;

    /**
    * データベースアイテム追加.
    */
    public static final int EOS_ITEM_DATABASE_ITEM_ADDED = 0x00000004;

    /**
    * データベースアイテム削除.
    */
    public static final int EOS_ITEM_DATABASE_ITEM_REMOVED = 0x00000008;

    /**
    * データベースレーティング完了.
    */
    public static final int EOS_ITEM_DATABASE_RATING_COMPLETE = 0x00000010;

    /**
    * データベースフォルダ追加.
    */
    public static final int EOS_ITEM_DATABASE_FOLDER_ADDED = 0x00000100;
}
