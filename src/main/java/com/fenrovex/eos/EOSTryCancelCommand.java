/*
 * Asks EOSCommandProcessor to cancel the commands whose IDs appear in a given list, optionally
 * tied to one item. A Builder collects the camera, handler, item, ID list and sync flag. execute
 * runs mTask either on a new single-thread executor or on the caller's thread. mTask clears the
 * error, runs the cancel request unless this command was itself cancelled, and always signals
 * completion.
 */
package com.fenrovex.eos;

import android.os.Handler;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * {@link EOSCommand.EOS_CommandID}の一覧で指定されたコマンドに対し
 * キャンセル要求を行うコマンドです。
 */
class EOSTryCancelCommand extends EOSCameraCommand
{
	static public class Builder
	{
		private final EOSCamera camera;
        private final Handler handler;
        private List<EOSCommand.EOS_CommandID> commandList;
        private EOSItem item;
        private boolean execSync;

        public Builder(EOSCamera inCamera, Handler inHandler) {
            this.camera = inCamera;
            this.handler = inHandler;
        }

        public Builder setItem(EOSItem inItem) {
            this.item = inItem;
            return this;
        }

        public Builder setCommandList(List<EOSCommand.EOS_CommandID> inCommandList) {
            this.commandList = inCommandList;
            return this;
        }
        
        /**
         * 本コマンドを同期実行するかどうか。
         * <p>
         * このメソッドで設定を行わない場合、本コマンドは非同期で実行される。
         * </p>
         *
         * @param inExecSync 同期で実行する場合、true
         * @return ビルダー
         */
        public Builder setExecSync(boolean inExecSync) {
            this.execSync = inExecSync;
            return this;
        }

        public EOSTryCancelCommand build() {
            return new EOSTryCancelCommand(this);
        }
	}
	
    private final EOSItem mItem;
    private final List<EOSCommand.EOS_CommandID> mCommandList;
    
    private EOSTryCancelCommand(Builder builder) {
        super(builder.camera, builder.handler);
        this.mItem = builder.item;
        this.mCommandList = builder.commandList;
        // Concurrency is fixed here from the builder: execSync defaults to false, so a command
        // built without setExecSync runs concurrently, and setIsConcurrent cannot change it
        // afterwards.
        this.mIsConcurrent.set(!builder.execSync);
    }

    /**
     * このコマンドの非同期実行指定は無視されます。
     * {@link Builder#setExecSync(boolean)}を使用して下さい。
     *
     * @param inConcurrent 非同期の場合、true
     */
    @Override
    public void setIsConcurrent(boolean inConcurrent) {
        // Always no-op
    }

    @Override
    public void executeCommand()
    {
        try
        {
            EOSCommandProcessor.getInstance().tryCancelCommand(mCommandList,
                    mItem);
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

    /**
     * 非同期指定の場合は別スレッドで、それ以外は呼び出し元スレッドで実行します。
     * {@inheritDoc}
     */
    @Override
    public void execute()
    {
        if (this.isConcurrent())
        {
            // Each concurrent execute creates its own executor; calling shutdown right after
            // submitting lets the one queued task finish and then lets the thread end.
            Executor executor = Executors.newSingleThreadExecutor();
            executor.execute(mTask);
            ((ExecutorService)executor).shutdown();
        }
        else
        {
            mTask.run();
        }
    }

    /**
     * 実行用タスク。
     */
    final protected Runnable mTask = new Runnable()
    {
        @Override
        public void run()
        {
            mError = EOSError.NOERR;
            // A cancelled command skips the cancel request but still reaches notifyCompletion,
            // with mError left at NOERR.
            if( isCancel() )
            {
            }
            else
            {
                executeCommand();
            }
            // The argument is true only for synchronous runs.
            notifyCompletion(!isConcurrent());
        }
    };

}
