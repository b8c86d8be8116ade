/*
 * Sends the camera a finish notification with a caller-supplied reason code, and stores any SDK
 * failure in mError.
 */
package com.fenrovex.eos;

class EOSNotifyFinishCommand extends EOSCameraCommand {

    private final int mReason;

    public EOSNotifyFinishCommand(EOSCamera inCamera, int inReason) {
        super(inCamera);
        mReason = inReason;
    }

    @Override
    public void executeCommand() {
        try {
            int errCode = SDK.EdsNotifyFinish(mCamera.getCameraRef(),
                                              mReason);
            // Any non-zero result is converted to an EOSError through the exception path below.
            EOSException.throwIfSDKError_(errCode);
        } catch (EOSException e) {
            mError = e.getError();
        } catch (Exception e) {
            mError = EOSError.UNKNOWNERROR;
        }
    }
}
