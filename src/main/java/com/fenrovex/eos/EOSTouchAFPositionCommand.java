/*
 * Sends a touch-AF frame point to the camera; executeCommand passes the fixed coordinates and the
 * camera handle to the SDK and records any failure in mError instead of throwing.
 */
package com.fenrovex.eos;

/**
 * タッチAF位置の設定を行うコマンドです。
 */
class EOSTouchAFPositionCommand extends EOSCameraCommand
{
	private final int mPosX;
	private final int mPosY;
	
    /**
     * {@link EOSTouchAFPositionCommand}インスタンス生成時のコンストラクタです。
     * 
     * @param inCamera カメラ
     * @param inX X座標
     * @param inY Y座標
     */
	public EOSTouchAFPositionCommand(EOSCamera inCamera, int inX, int inY) {
		super(inCamera);
        mPosX = inX;
        mPosY = inY;
	}
	
    @Override
    public void executeCommand() {
		try
        {
			// SDK failures keep their own error code; any other exception is recorded as
			// UNKNOWNERROR.
			int errCode = SDK.EdsSetFramePoint(mCamera.getCameraRef(), mPosX, mPosY);
			EOSException.throwIfSDKError_(errCode);
        }
        catch (EOSException e)
        {
        	mError = e.getError();
        }
        catch (Exception e)
        {
            mError = EOSError.UNKNOWNERROR;
        }
	}

}
