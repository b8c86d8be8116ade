package com.fenrovex.eos;

class EOSPressingShutterButtonCommand extends EOSCameraCommand {

    private int mParameter;

    public EOSPressingShutterButtonCommand(EOSCamera inCamera, int inParameter) {
        super(inCamera);
        mParameter = inParameter;
    }

    @Override
    public void executeCommand() {
        try {
            // Sends the shutter button command with the caller's parameter as its argument. Errors are stored in
            // mError, not thrown.
            int errCode = SDK.EdsSendCommand(mCamera.getCameraRef(),
                                             SDK.CAMERACOMMAND_PRESSSHUTTERBUTTON,
                                             mParameter);
            EOSException.throwIfSDKError_(errCode);
        } catch (EOSException e) {
            mError = e.getError();
        } catch (Exception e) {
            mError = EOSError.UNKNOWNERROR;
        }
    }
}
