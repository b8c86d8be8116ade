/*
 * A command tied to one camera. Completion is reported in two steps. First the base class runs the
 * completion callback. Then a nonzero error is handed to the camera through notifyCommandError,
 * either at once on the calling thread or posted through mHandler.
 */
package com.fenrovex.eos;

import android.os.Handler;

import java.util.EnumSet;

class EOSCameraCommand extends EOSCommand {
    protected EOSCamera mCamera;

    public EOSCameraCommand(EOSCamera inCamera) {
        // The one-argument form tags the command only as CameraCommand. The handler form builds on
        // it and then replaces the default handler inherited from the base constructor.
        super(EnumSet.of(EOSCommand.EOS_CommandID.CameraCommand));
        mCamera = inCamera;
    }

    public EOSCameraCommand(EOSCamera inCamera, EnumSet<EOS_CommandID> inCommandSet) {
        super(inCommandSet);
        mCamera = inCamera;
    }

    public EOSCameraCommand(EOSCamera inCamera, Handler inHandler) {
        this(inCamera);
        mHandler = inHandler;
    }

    public EOSCamera getCamera() {
        return mCamera;
    }

    @Override
    public boolean isConcurrent() {
        return mIsConcurrent.get();
    }

    @Override
    public void notifyCompletion(boolean inWaitUntilDone) {
        super.notifyCompletion(inWaitUntilDone);

        // The flag is the base class's "synchronous" flag; execute passes !isConcurrent(). So a
        // non-concurrent command reports its error on the executing thread, and a concurrent one
        // reports it on mHandler's thread. A camera of null skips the report in both cases.
        if (inWaitUntilDone) {
            if (mError.getErrorID() != 0 && mCamera != null) {
                mCamera.notifyCommandError(mError, this);
            }
        }
        else {
            if (mError.getErrorID() != 0 && mCamera != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCamera.notifyCommandError(mError, EOSCameraCommand.this);
                    }
                });
            }
        }
    }
}
