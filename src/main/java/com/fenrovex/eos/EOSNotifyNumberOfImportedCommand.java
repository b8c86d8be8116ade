/*
 * Reports to the camera how many images have been imported so far, and keeps any SDK failure in
 * mError.
 */
package com.fenrovex.eos;

class EOSNotifyNumberOfImportedCommand extends EOSCameraCommand {

    private final int mImportedNum;

    public EOSNotifyNumberOfImportedCommand(EOSCamera inCamera, int inImportedNum) {
        super(inCamera);
        mImportedNum = inImportedNum;
    }

    @Override
    public void executeCommand() {
        try {
            int errCode = SDK.EdsNotifyNumberOfImported(mCamera.getCameraRef(),
                                                        mImportedNum);
            // A failing SDK code, or any other exception, is stored in mError rather than escaping
            // executeCommand().
            EOSException.throwIfSDKError_(errCode);
        } catch (EOSException e) {
            mError = e.getError();
        } catch (Exception e) {
            mError = EOSError.UNKNOWNERROR;
        }
    }
}
