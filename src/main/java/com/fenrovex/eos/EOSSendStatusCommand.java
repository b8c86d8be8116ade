/*
 * Sends one status command code with an argument of 0, and records any SDK failure in mError.
 */
package com.fenrovex.eos;

class EOSSendStatusCommand extends EOSCameraCommand {
	protected int mStatusCommand;
	
	public EOSSendStatusCommand(EOSCamera inCamera, int inStatusCommand) {
		super(inCamera);
		mStatusCommand = inStatusCommand;
	}
	
	@Override
	public void executeCommand() {
		try {
			// The argument is always 0 here, whatever the status command is.
			int errCode = SDK.EdsSendStatusCommand(mCamera.getCameraRef(), mStatusCommand, 0);
			EOSException.throwIfSDKError_(errCode);
		} catch (EOSException ex) {
			mError = ex.getError();
		} catch (Exception ex) {
			mError = EOSError.UNKNOWNERROR;
		}
	}
}
