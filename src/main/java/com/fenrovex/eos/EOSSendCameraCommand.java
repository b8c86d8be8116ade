/*
 * Sends one camera command code with an argument of 0, and keeps any SDK failure in mError.
 */
package com.fenrovex.eos;

class EOSSendCameraCommand extends EOSCameraCommand {
	protected int mCameraCommand;
	
	public EOSSendCameraCommand(EOSCamera inCamera, int inCameraCommand) {
		super(inCamera);
		mCameraCommand = inCameraCommand;
	}
	
	@Override
	public void executeCommand() {
		try {
			// The argument is always 0, so this class suits only commands that take no parameter.
			int errCode = SDK.EdsSendCommand(mCamera.getCameraRef(), mCameraCommand, 0);
			EOSException.throwIfSDKError_(errCode);
		} catch (EOSException ex) {
			mError = ex.getError();
		} catch (Exception ex) {
			mError = EOSError.UNKNOWNERROR;
		}
	}
}
