/*
 * Fetches one camera property through the SDK and stores the result on the camera with
 * setProperty, recording any failure in mError instead of throwing. Only a fixed list of property
 * IDs is fetched. Any other ID leaves the camera untouched and still counts as success.
 */
package com.fenrovex.eos;

/**
 * コマンドキュー用クラス.
 * コマンドをコマンドキューに追加して連続処理を行う。 .
 */
class EOSGetPropertyCommand extends EOSCameraCommand {

     /**
      * プロパティID .
      */
     protected final int mPropertyID;

     /**
      * パラメータ .
      */
     protected final int mParam;

     /**
     * コンストラクタ  .
     * @param inCamera  Canonカメラ .
     * @param inPropertyID プロパティID .
     * @see EOSCamera .
     */
     public EOSGetPropertyCommand(EOSCamera inCamera, int inPropertyID) {
        super(inCamera);

        // プロパティID設定
        mPropertyID = inPropertyID;
        // The one-argument form always passes 0 as the extra SDK parameter.
        mParam = 0;
     }

     /**
     * コンストラクタ  .
     * @param inCamera  Canonカメラ .
     * @param inPropertyID プロパティID .
     * @param inParam パラメータ .
     * @see EOSCamera .
     */
    public EOSGetPropertyCommand(EOSCamera inCamera, int inPropertyID, int inParam) {
        super(inCamera);

        // プロパティID設定
        mPropertyID = inPropertyID;
        mParam = inParam;
    }

    /**
    * プロパティIDを取得する .
    * @return int プロパティID  .
    */
    public int getPropertyID() {
        return mPropertyID;
    }

    /**
    * パラメータを取得する .
    * @return int パラメータ .
    */
    public int getParam() {
        return mParam;
    }
    // ######################
    // 内部メソッド
    // ######################

    // プロパティ取得
    private EOSError getProperty(int inPropertyID, int inParam) {

        EOSError err=EOSError.NOERR;
        // IDエラーチェック
        if (inPropertyID == 65535) {
            // ID 65535 ends here with UNKNOWNERROR, before any SDK call.
            err = EOSError.UNKNOWNERROR;
            return err;
        }
        try {

            // The SDK call fills this container, and its object goes to setProperty as returned.
            SDK.ObjectContainer propData = new SDK.ObjectContainer();

            // 取得対象のプロパティのみ取得する（それ以外は何もしない）
            if ((inPropertyID == 1024) || (inPropertyID == 1030)
                || (inPropertyID == 1029) || (inPropertyID == 1026)
                || (inPropertyID == 1027) || (inPropertyID == 256)
                || (inPropertyID == 1028) || (inPropertyID == 1025)
                || (inPropertyID == 262) || (inPropertyID == 1031)
                || (inPropertyID == 1034) || (inPropertyID == 8)
                || (inPropertyID == 1280) || (inPropertyID == 16777238)
                || (inPropertyID == 16777240) || (inPropertyID == 16777239)
                || (inPropertyID == 1296) || (inPropertyID == 1281)
                || (inPropertyID == 1294) || (inPropertyID == 16777282)
                || (inPropertyID == 9) || (inPropertyID == 16778289)
                || (inPropertyID == 16778261) || (inPropertyID == 16778511)
                || (inPropertyID == 1046) || (inPropertyID == 16778275)
                || (inPropertyID == 16778291) || (inPropertyID == 16778302)
                || (inPropertyID == 16780931) || (inPropertyID == 16778296)
                || (inPropertyID == 16778752) || (inPropertyID == 16778753)) {
                // For example, 1280 is listed and gets fetched, while an unlisted ID such as 1032
                // skips this block and returns NOERR with no SDK call. If the SDK returns
                // non-zero, setProperty is never reached and the camera keeps its previous value.
                EOSException.throwIfSDKError_(
                    SDK.EdsGetPropertyData(mCamera.getCameraRef(), inPropertyID, inParam, propData));
                mCamera.setProperty(inPropertyID, propData.getObject());
            }

        } catch (EOSException e) {

            err = e.getError();

        } catch (Exception err_) {

            // Any other exception raised in the block becomes UNKNOWNERROR rather than propagating
            // to the caller.
            err = EOSError.UNKNOWNERROR;

        }
        return err;
    }

    @Override
    public void executeCommand() {
        mError = getProperty(mPropertyID, mParam);
    }
}
