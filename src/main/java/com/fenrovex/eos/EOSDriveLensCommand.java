/*
 * Sends SDK.CAMERACOMMAND_DRIVELENSEVF with the caller's parameter to the camera. An SDK failure
 * is stored in mError as its own EOSError, and any other exception as UNKNOWNERROR.
 */
package com.fenrovex.eos;

/**
 * EOSDriveLensCommand class<br>
 */
class EOSDriveLensCommand extends EOSCameraCommand {
	
	private int mParameter;
	
	/**
	 * EOSDriveLensCommand
	 * @param inCamera EOSCamera object
	 * @param inParameter int
	 */
	public EOSDriveLensCommand(EOSCamera inCamera, int inParameter) {
		super(inCamera);
		this.mParameter = inParameter;
	}
	
	/**
	 * Executes EDSDK
	 */
	@Override
	public void executeCommand() {
		int err;
		try {
			// mParameter is passed to the SDK as given; no range check happens here.
			err = SDK.EdsSendCommand(mCamera.getCameraRef(),SDK.CAMERACOMMAND_DRIVELENSEVF, mParameter);
			EOSException.throwIfSDKError_(err);
		} catch (EOSException e) {
			mError = e.getError();
		} catch (Exception e) {
			mError = EOSError.UNKNOWNERROR;
		}
	}
}
