/*
 * Reads one display-information record from the camera and copies its fields into volatile
 * results, which callers read through the getters after the command runs. executeCommand passes
 * the stored ID to getDispInfoData, which uses the record's type to decide which results to fill.
 * execute wraps this by clearing the error first and then signalling completion.
 */
package com.fenrovex.eos;

/**
 * コマンドキュー用クラス.
 * コマンドをコマンドキューに追加して連続処理を行う。 .
 */
class EOSGetDispInfoCommand extends EOSCameraCommand {
    static final int DispInfoType_Int32 = 0;
    static final int DispInfoType_Standard = 1;

    protected volatile int mDispInfoID;
    protected volatile int mState;
    protected volatile int mKind;
    protected volatile int mValue;

    /**
     * コマンドキュー用クラス
     * @param inCamera Canonカメラ
     * @param inParam  inParam
     */
    public EOSGetDispInfoCommand(EOSCamera inCamera, int inParam) {
        super(inCamera);
        mDispInfoID = inParam;
        // -1 marks a result the record did not supply. The fields are never reset afterwards, so
        // on a re-run they keep their earlier values wherever the new record sets nothing.
        mState = -1;
        mKind = -1;
        mValue = -1;

    }

    /**
    * DispInfoIDを取得する
    * return int
    */
    public int getDispInfoID() {
        return mDispInfoID;
    }

    /**
    * 状態を取得する
    * return int
    */
    public int getState() {
        return mState;
    }

    /**
    * 種別を取得する
    * return int
    */
    public int getKind() {
        return mKind;
    }

    /**
    * 値を取得する
    * return int
    */
    public int getValue() {
        return mValue;
    }
    // ######################
    // 内部メソッド
    // ######################

    private EOSError getDispInfoData(int inDispInfoID) {
        EOSError err=EOSError.NOERR;
        try {
            // 取得処理
            // 表示状態取得
            SDK.ObjectContainer object = new SDK.ObjectContainer();
            EOSException.throwIfSDKError_(SDK.EdsGetDispInfoData(mCamera.getCameraRef(), inDispInfoID, object));

            SDK.DispInfo dispInfo = (SDK.DispInfo) object.getObject();

            // A null record leaves all results as they were, and the call still returns NOERR.
            if (dispInfo != null) {

            // 各状態を取得する
                switch(dispInfo.mType)
                {
                    case EOSGetDispInfoCommand.DispInfoType_Standard:
                    {
                        mKind = dispInfo.mKind;
                        mValue = dispInfo.mValue;
                    }
                    break;

                    // For this type only ID 0 yields a state. For example, ID 3 with an Int32
                    // record changes nothing; any other record type also changes nothing.
                    case EOSGetDispInfoCommand.DispInfoType_Int32:
                    {
                    // DispInfoIDが0の場合のみ状態を取得
                    if (inDispInfoID == 0) {
                        mState = dispInfo.mState;
                    }
                    }
                    break;

                    default:
                    break;
                }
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
        mError = getDispInfoData(mDispInfoID);
    }

    /**
    * コマンドを実行する
    */
    @Override
    public void execute(){

        // Cleared first so that an error from an earlier run does not survive a successful one.
        mError = EOSError.NOERR;

        this.executeCommand();
        // 完了通知
        notifyCompletion(!isConcurrent());
    }

}
