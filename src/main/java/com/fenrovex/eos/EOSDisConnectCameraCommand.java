/*
 * Disconnects the camera, storing an EOSException's error, or UNKNOWNERROR for any other
 * exception, in mError.
 */
package com.fenrovex.eos;

class EOSDisConnectCameraCommand extends EOSCameraCommand {
	public EOSDisConnectCameraCommand(EOSCamera inCamera) {
		super(inCamera);
	}
	
	@Override
	public void executeCommand() {
		try {
			mCamera.disconnect();
		} catch (EOSException ex) {
			mError = ex.getError();
		} catch (Exception ex) {
			mError = EOSError.UNKNOWNERROR;
		}
    }
}
