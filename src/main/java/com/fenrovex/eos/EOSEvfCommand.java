/*
 * Turns live view on or off by reading the camera's current device bits from property 1280 and
 * passing them to the SDK start or end call, with this command's type bits set or cleared.
 * executeCommand picks the path from mIsOnoff and stores the resulting error.
 */
package com.fenrovex.eos;

/**
* コマンドキュー用クラス .
* コマンドをコマンドキューに追加して連続処理を行う。 .
*/
class EOSEvfCommand extends EOSCameraCommand {
        public final boolean mIsOnoff;
        public final int mLvType;
        /**
         * コマンドキュー用クラス
         * @param inCamera  カメラ
         * @param inOnoff Evf On = true Off = false
         * @param inlvType    Live viewType
         *
         */
        public EOSEvfCommand(EOSCamera inCamera, boolean inOnoff, int inlvType) {
            super(inCamera);
            mIsOnoff = inOnoff;
            mLvType = inlvType;
        }
        @Override
        public void executeCommand() {
            mError = mIsOnoff ? startEvf() : endEvf();
        }

    // ######################
    // 内部メソッド
    // ######################
    // LiveviewOn
    private EOSError startEvf() {
        EOSError err=EOSError.NOERR;
        try {

            // ビューファインダー現在状態取得
            EOSProperty property = mCamera.getProperty(1280);

            // A null property, or data that is not an EOSLiveViewState, throws here and ends up as
            // UNKNOWNERROR.
            int device = ((EOSData.EOSLiveViewState) property.getData()).getDeviceValue();
            // Adds the requested bits to those already on. For example, device 0x1 with mLvType
            // 0x2 starts with 0x3.
            device |= mLvType;

            int errCode = SDK.StartEvf(mCamera.getCameraRef(), device);
            EOSException.throwIfSDKError_(errCode);

        } catch (EOSException e) {
            err = e.getError();
        } catch (Exception err_) {
           err = EOSError.UNKNOWNERROR;
        }
        return err;
    }

    // LiveviewOff
    private EOSError endEvf() {

        EOSError err=EOSError.NOERR;
         try {

            // ビューファインダー現在状態取得
            EOSProperty property = mCamera.getProperty(1280);

            int device = ((EOSData.EOSLiveViewState) property.getData()).getDeviceValue();
            // Clears only the requested bits. For example, device 0x3 with mLvType 0x2 ends with
            // 0x1, so the other bit stays set.
            device &= ~mLvType;

            int errCode = SDK.EndEvf(mCamera.getCameraRef(), device);
            EOSException.throwIfSDKError_(errCode);

        } catch (EOSException e) {
            err = e.getError();
        } catch (Exception err_) {
           err = EOSError.UNKNOWNERROR;
        }
        return err;
    }
}
