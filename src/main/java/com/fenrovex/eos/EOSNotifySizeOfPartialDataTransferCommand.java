/*
 * Reports to the camera the total size being imported and the amount downloaded so far. Its
 * execute() override runs the shared mTask either inline or on a new single-thread executor,
 * depending on isConcurrent(). The task resets mError, sends the notification and then calls
 * notifyCompletion.
 */
package com.fenrovex.eos;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class EOSNotifySizeOfPartialDataTransferCommand extends EOSCameraCommand {

    private final long mImportSize;
    private final long mDownloadedSize;

    public EOSNotifySizeOfPartialDataTransferCommand(EOSCamera inCamera, long inImportSize, long inDownloadedSize) {
        super(inCamera);
        mImportSize = inImportSize;
        mDownloadedSize = inDownloadedSize;
    }

    @Override
    public void executeCommand() {
        try {
            int errCode = SDK.EdsNotifySizeOfPartialDataTransfer(mCamera.getCameraRef(),
                                                                 mImportSize,
                                                                 mDownloadedSize);
            EOSException.throwIfSDKError_(errCode);
        } catch (EOSException e) {
            mError = e.getError();
        } catch (Exception e) {
            mError = EOSError.UNKNOWNERROR;
        }
    }

    @Override
    public void execute() {
        if (isConcurrent()) {
            Executor executor = Executors.newSingleThreadExecutor();
            executor.execute(mTask);
            ((ExecutorService) executor).shutdown();
        } else {
            mTask.run();
        }
    }

    protected final Runnable mTask = new Runnable() {
        @Override
        public void run() {
            // mError is reset before each run, so an error from an earlier execution does not
            // carry over.
            mError = EOSError.NOERR;
            executeCommand();
            // The flag passed to notifyCompletion is the opposite of isConcurrent(), which tells
            // it which path ran the task.
            notifyCompletion(!isConcurrent());
        }
    };
}
