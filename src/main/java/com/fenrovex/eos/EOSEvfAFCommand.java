/*
 * Sends the live-view autofocus command with the stored parameter to the camera. A non-zero SDK
 * code becomes the command's error, and any other exception is recorded as UNKNOWNERROR instead of
 * being thrown.
 */
package com.fenrovex.eos;

/**
 * コマンドキュー用クラス.
 * コマンドをコマンドキューに追加して連続処理を行う。 .
 */
class EOSEvfAFCommand extends EOSCameraCommand {
     private int mParameter;

    /**
    * コマンドキュー用クラス
    * @param inCamera  Canonカメラ
    * @param inParameter inParameter
    */
    public EOSEvfAFCommand(EOSCamera inCamera,int inParameter) {
        super(inCamera);
        mParameter = inParameter;
    }

    @Override
    public void executeCommand() {
        try {

            // ライブビューAFコマンド送信
            int errCode = SDK.EdsSendCommand(mCamera.getCameraRef(), SDK.CAMERACOMMAND_DOEVFAF, mParameter);
            EOSException.throwIfSDKError_(errCode);

        } catch (EOSException e) {

            mError = e.getError();

        } catch (Exception e) {

            mError =  EOSError.UNKNOWNERROR;
        }
    }
}
