/*
 * Forwards a caller-built pass-through data object to the camera through EdsSendCommandEx with
 * command value 4096, and stores any SDK failure in mError.
 */
package com.fenrovex.eos;

class EOSPassThroughCommand extends EOSCameraCommand {

    /**
     * The same object passed to the constructor is handed to the SDK call.
     */
    private final EOSData.EOSPassThrough mPassThrough;

    public EOSPassThroughCommand(EOSCamera inCamera, EOSData.EOSPassThrough inOutValue) {
        super(inCamera);
        mPassThrough = inOutValue;
    }

    @Override
    public void executeCommand() {
        try {
            int errCode = SDK.EdsSendCommandEx(mCamera.getCameraRef(),
                                               4096,
                                               mPassThrough);
            EOSException.throwIfSDKError_(errCode);
        } catch (EOSException e) {
            mError = e.getError();
        } catch (Exception e) {
            mError = EOSError.UNKNOWNERROR;
        }
    }
}
