/*
 * Fetches the description and access information of one camera property and stores both on the
 * camera with setPropertyDesc, recording any failure in mError. It follows the same pattern as the
 * property fetch command but with its own shorter list of IDs. For example, 1280, 8 and 9 are
 * fetched by EOSGetPropertyCommand but are not described here.
 */
package com.fenrovex.eos;

/**
 * コマンドキュー用クラス.
 * コマンドをコマンドキューに追加して連続処理を行う。 .
 */
class EOSGetPropertyDescCommand extends EOSCameraCommand {
    /**
     * プロパティID .
     */
    protected int mPropertyID;

     /**
      * プロパティ記述
     * @param inCamera カメラ
     * @param inPropertyID プロパティID
     *
     */
    public EOSGetPropertyDescCommand(EOSCamera inCamera,int inPropertyID){
        super(inCamera);
        // プロパティID設定
        mPropertyID = inPropertyID;

    }

    /**
     * プロパティIDを取得する.
     * @return プロパティID  propertyID
     */
    public int getPropertyID(){
        return  mPropertyID;
    }

    // ######################
    // 内部メソッド
    // ######################
    // プロパティ記述取得
    private EOSError getPropertyDesc(int inPropertyID) {

        EOSError err=EOSError.NOERR;

        // IDエラーチェック
        if (inPropertyID == 65535) {
            // ID 65535 returns UNKNOWNERROR without touching the SDK.
            err = EOSError.UNKNOWNERROR;
            return err;
        }

        try {
            // There are two separate out-containers: the SDK fills one with the description and
            // one with the access data, and both go to setPropertyDesc in that order.
            SDK.ObjectContainer propDesc = new SDK.ObjectContainer();
            SDK.ObjectContainer propAccess = new SDK.ObjectContainer();

            if ((inPropertyID == 1024) || (inPropertyID == 1030)
                    || (inPropertyID == 1029) || (inPropertyID == 1026)
                    || (inPropertyID == 1027) || (inPropertyID == 256)
                    || (inPropertyID == 1028) || (inPropertyID == 1025)
                    || (inPropertyID == 262) || (inPropertyID == 1031)
                    || (inPropertyID == 16777238) || (inPropertyID == 16777240)
                    || (inPropertyID == 16777239) || (inPropertyID == 1296)
                    || (inPropertyID == 1281) || (inPropertyID == 1294)
                    || (inPropertyID == 16778289) || (inPropertyID == 1046)
                    || (inPropertyID == 16778275) || (inPropertyID == 16778291)
                    || (inPropertyID == 16778302) || (inPropertyID == 16778296)
                    || (inPropertyID == 16778752) || (inPropertyID == 16778753)) {
                // 操作種別
                // 操作可能範囲
                EOSException.throwIfSDKError_(
                    SDK.EdsGetPropertyDesc(mCamera.getCameraRef(), inPropertyID, propDesc, propAccess));

                // Reached only when the SDK call returned 0, so a failed fetch leaves the camera's
                // stored description unchanged. Unlisted IDs skip the block and return NOERR.
                mCamera.setPropertyDesc(inPropertyID, propDesc.getObject(), propAccess.getObject());

            }
        } catch (EOSException e) {

            err = e.getError();

        } catch (Exception err_) {

            err = EOSError.UNKNOWNERROR;

        }
        return err;
    }
    @Override
    public void executeCommand() {
        mError = getPropertyDesc(mPropertyID);
    }
}
