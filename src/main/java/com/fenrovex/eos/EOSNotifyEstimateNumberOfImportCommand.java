/*
 * Sends the camera an estimated count of images to be imported, and records any SDK failure in
 * mError instead of throwing it.
 */
package com.fenrovex.eos;

class EOSNotifyEstimateNumberOfImportCommand extends EOSCameraCommand {

    private final int mImportNum;

    public EOSNotifyEstimateNumberOfImportCommand(EOSCamera inCamera, int inImportNum) {
        super(inCamera);
        mImportNum = inImportNum;
    }

    @Override
    public void executeCommand() {
        try {
            // A non-zero SDK code becomes an EOSException, and the catch below turns it into
            // mError.
            int errCode = SDK.EdsNotifyEstimateNumberOfImport(mCamera.getCameraRef(),
                                                              mImportNum);
            EOSException.throwIfSDKError_(errCode);
        } catch (EOSException e) {
            mError = e.getError();
        } catch (Exception e) {
            mError = EOSError.UNKNOWNERROR;
        }
    }
}
