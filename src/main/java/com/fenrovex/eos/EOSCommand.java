/*
 * Runs one unit of work and reports its completion. execute resets the error and registers the
 * command as the processor's current command. It then runs executeCommand unless isCancel is true,
 * clears the current command, and calls notifyCompletion. A non-concurrent command gets its
 * completion callback on the executing thread. A concurrent one has the callback posted to
 * mHandler, which defaults to a handler on the main looper. With wait-until-done set, the posting
 * thread blocks on the command's monitor until the posted runnable sets mIsDone and calls
 * notifyAll.
 */
package com.fenrovex.eos;

import android.os.Handler;
import android.os.Looper;

import java.util.EnumSet;
import java.util.concurrent.atomic.AtomicBoolean;

class EOSCommand {
    /**
     * One main-looper handler is created when the class loads and shared by every command that
     * does not supply its own.
     */
    private static Handler sHandler;
    static {
        sHandler = new Handler(Looper.getMainLooper());
    }

    public enum EOS_CommandID {
        Command,                    // base
        CameraCommand,
        SetPropertyCommand,
        DownloadEvfCommand,
        DownloadImageCommand,
        DownloadThumbCommand,
        DownloadResizeImageCommand,
        DownloadPreviewCommand,
        DownloadMpfImageCommand,
        DownloadPartialMovieCommand,
        CommandALL
    }

    protected EOSError mError;
    protected EOSCommandCompletion mCompletion;
    protected Handler mHandler;
    protected AtomicBoolean mIsConcurrent;
    protected Boolean mWaitUntilDone;
    protected int mLevel;
    protected final EnumSet<EOS_CommandID> mCommandID;
    protected Boolean mIsDone;
    private Runnable mRunnable;

    public EOSCommand(EnumSet<EOS_CommandID> inCommandSet) {
        mCommandID = inCommandSet;
        // The level defaults to -1. The Runnable constructor sets it to 2.
        mLevel = -1;
        mError = EOSError.NOERR;
        mCompletion = null;
        mHandler = sHandler;
        // New commands start as concurrent, so execute posts their completion to mHandler unless
        // setIsConcurrent(false) is called first.
        mIsConcurrent = new AtomicBoolean(true);
        mWaitUntilDone = false;
        mIsDone = false;
        mRunnable = null;
    }

    public EOSCommand(Handler inHandler) {
        this(EnumSet.of(EOS_CommandID.Command));
        mHandler = inHandler;
    }

    public EOSCommand(Runnable inRunnable) {
        this(EnumSet.of(EOSCommand.EOS_CommandID.Command));
        mLevel = 2;
        mRunnable = inRunnable;
    }

    /**
     * The base class cannot be cancelled: isCancel always returns false, so execute always reaches
     * executeCommand unless a subclass overrides these.
     */
    public boolean tryCancel(Object inParam) {
        return false;
    }

    public void cancel() {
    }

    public boolean isCancel() {
        return false;
    }

    public void setLevel(int inLevel) {
        mLevel = inLevel;
    }

    public int getLevel() {
        return mLevel;
    }

    public EOSError getError() {
        return mError;
    }

    public void setCompletion(EOSCommandCompletion inCompletion) {
        mCompletion = inCompletion;
    }

    public EOSCommandCompletion getCompletion() {
        return mCompletion;
    }

    public void setIsConcurrent(boolean inConcurrent) {
        mIsConcurrent.set(inConcurrent);
    }

    public boolean isConcurrent() {
        return mIsConcurrent.get();
    }

    /**
     * This is synchronized because the flag is read on the posting thread in enqueuePostMessage
     * and on the handler thread inside the posted runnable.
     */
    synchronized
    public void setWaitUntilDone(boolean inWaitUntilDone) {
        mWaitUntilDone = inWaitUntilDone;
    }

    synchronized
    public boolean isWaitUntilDone() {
        return mWaitUntilDone;
    }

    /**
     * The synchronous path calls the completion directly and never touches mIsDone. With no
     * completion set, nothing is posted and enqueuePostMessage is not called, so no wait happens.
     */
    public void notifyCompletion(boolean isSync) {
        if (isSync) {
            if (mCompletion != null) {
                mCompletion.commandCompletion(this);
            }
        }
        else {
            if (mCompletion != null) {
                enqueuePostMessage(new Runnable() {
                    @Override
                    public void run() {
                        mCompletion.commandCompletion(EOSCommand.this);
                        // The waiter in enqueuePostMessage is released only after the completion
                        // callback has returned.
                        if (isWaitUntilDone()) {
                            synchronized (EOSCommand.this) {
                                mIsDone = true;
                                EOSCommand.this.notifyAll();
                            }
                        }
                    }
                });
            }
        }
    }

    public void execute() {
        mError = EOSError.NOERR;
        // The current command is cleared after executeCommand but before completion is reported,
        // so completion callbacks already see no current command.
        EOSCommandProcessor.getInstance().setCurrentCommand(this);
        if (!isCancel()) {
            executeCommand();
        }

        EOSCommandProcessor.getInstance().setCurrentCommand(null);
        notifyCompletion(! isConcurrent());
    }

    public void enqueuePostMessage(Runnable inRunnable) {
        mHandler.post(inRunnable);

        // The loop re-checks mIsDone after each wakeup. This covers both spurious wakeups and a
        // runnable that finished before wait was reached. An interrupt ends the wait without
        // setting mIsDone.
        if (isWaitUntilDone())
        {
            synchronized (this) {
                try {
                    while (! mIsDone) {
                        wait();
                    }
                }
                catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Subclasses override this. The base version only runs the runnable given to the Runnable
     * constructor.
     */
    public void executeCommand() {
        if (mRunnable != null) {
            mRunnable.run();
        }
    }
}
