/*
 * Runs queued commands one at a time on a single worker thread, using one shared instance. A
 * LinkedList queue is guarded by mLock: postCommand and postCommandIfAbsent insert by level and
 * signal mNotEmpty when the queue was empty, and run() takes the head and executes it outside the
 * lock. sendCommand and sendCancelCommand instead execute a command on the caller's thread while
 * holding mLock. They wait until mCurrentCommand, which is guarded by this object's monitor and
 * set through setCurrentCommand, is cleared. execute() must be called before posted commands run,
 * and terminate() stops the worker and waits for it.
 */
package com.fenrovex.eos;

import android.os.Looper;

import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * コマンドプロセッサークラス<br>
 * キューに溜まったコマンドを順番に実行します。<br>
 */
class EOSCommandProcessor implements Runnable {

	/**
	 * Worker thread; null before execute() and after terminate(), and execute() only creates a
	 * thread while it is null.
	 */
	private Thread mProcessor;
	/**
	 * コマンドのキュー
	 */
	private LinkedList<EOSCommand> mQueue;
	/**
	 * 実行している命令コマンド
	 */
	private EOSCommand mCurrentCommand;
	/**
	 * Built in the static initializer, so getInstance never returns null.
	 */
	private static EOSCommandProcessor sInstance;
	/**
	 * スレッド処理のアクティブ・ディアクティブ
	 */
	private boolean mIsActivate;

	/**
	 * mLock guards every queue access except the final clear in run(); mNotEmpty is what run()
	 * awaits while the queue is empty.
	 */
	private final Lock mLock;
	private final Condition mNotEmpty;

	/**
	 * コンストラクタ。<br>
	 * インスタンスの取得はgetInstanceを使用すること。
	 */
	private EOSCommandProcessor() {
		mQueue = new LinkedList<EOSCommand>();
		mLock = new ReentrantLock();
		mNotEmpty = mLock.newCondition();
	}

	static {
		sInstance = new EOSCommandProcessor();
	}

	/*
	 * インスタンスを取得する
	 * @return EOSCommandProcessor EOSCommandProcessorインスタンス
	 */
	public static EOSCommandProcessor getInstance() {
		return sInstance;
	}

	/**
	 * 処理を開始する
	 */
	public void execute() {
		// Guards against starting a second worker on repeated calls.
		if (mProcessor == null) {
			mIsActivate = true;
			mProcessor = new Thread(this);
			mProcessor.start();
		}
	}

	/**
	 * 処理を終了する
	 */
	public void terminate() {
		// Cleared before the interrupt, so a worker woken out of await sees the flag false on its
		// next loop check and leaves run().
		mIsActivate = false;

		synchronized (this) {
			if (mProcessor != null) mProcessor.interrupt();

			/* 現在実行しているコマンドをNull化 */
			mCurrentCommand = null;
		}

		/* タスクの終了を待つ */
		if (mProcessor != null) {
			try {
				// run() clears the queue as it exits, so after join the queue is empty.
				mProcessor.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Reset so a later execute() can start a fresh worker.
			mProcessor = null;
		}
	}

	/**
	 * 現在あるコマンドを取得します<br>
	 * 
	 * @return 現在あるコマンド
	 */
	public synchronized EOSCommand getCurrentCommand() {
		return mCurrentCommand;
	}

	/**
	 * 現在あるコマンドをセットします。<br>
	 * すでに値がある場合は上書きされます。
	 * 
	 * @param inCurrentCommand
	 *            現在あるコマンド
	 */
	public synchronized void setCurrentCommand(EOSCommand inCurrentCommand) {
		mCurrentCommand = inCurrentCommand;
	}

	/**
	 * コマンドをキャンセルします。
	 * 
	 * @param inCommandList
	 *            キャンセルするコマンドIDリスト NULLの場合、すべてのキュに溜まっているコマンドを削除します<br>
	 * @param inParam
	 *            取り消しを行うパラメータ
	 */
	public void tryCancelCommand(List<EOSCommand.EOS_CommandID> inCommandList,
			Object inParam) {
		boolean canceled = false;

		/* ロック取得 */
		mLock.lock();

		try {
			// A null list clears the whole queue but never cancels the running command.
			if (inCommandList != null) {
				synchronized (this) {
					if (mCurrentCommand != null) {
						for (EOSCommand.EOS_CommandID searchKey : inCommandList) {
							// Only the first key that matches the running command triggers
							// tryCancel, so it is called at most once.
							if (mCurrentCommand.mCommandID.contains(searchKey) == true) {
								/* 実行中のキャンセル */
								canceled = mCurrentCommand.tryCancel(inParam);
								break;
							}
						}
					}
				}
				// The queue is scanned when the running command was not cancelled, and also
				// whenever inParam is null, even after a successful cancel.
				if (canceled == false || inParam == null) {
					/* キューに溜まっているものも削除する */
					ListIterator<EOSCommand> listIterator = mQueue
							.listIterator();

					while (listIterator.hasNext()) {
						EOSCommand command = listIterator.next();

						for (EOSCommand.EOS_CommandID searchKey : inCommandList) {
							/* もしキューに削除条件と合致したデータが存在したら削除する */
							if (command.mCommandID.contains(searchKey) == true) {
								/* 設定された条件と合致するため削除をする */
								if (command.tryCancel(inParam) == true) {

									// A matching queued command stays in the queue if its
									// tryCancel returns false.
									listIterator.remove();

								}
								// Stops at the first matching key so each queued command gets at
								// most one tryCancel call.
								break;
							}
						}
					}
				}
			} else {
				mQueue.clear();
			}
		} finally {
			// 後片付け
			mLock.unlock();
		}
	}

	/**
	 * PropertyIDが同じかを判定する。<br>
	 * 条件:<br>
	 * コマンドIDに SetPropertyCommandが含まれていること<br>
	 * プロパティIDが同じであること<br>
	 * 
	 * @param inCommand
	 *            判定するコマンド
	 * @return 条件に一致する場合はTRUE, そうでない場合はFALSE
	 */
	public boolean isSamePropertyID(EOSCommand inCommand) {
		boolean result = false;

		// Only SetPropertyCommand commands are compared; for any other command this returns false
		// and postCommand always queues it.
		if (inCommand.mCommandID
				.contains(EOSCommand.EOS_CommandID.SetPropertyCommand) == true) {

			/* ロック取得 */
			mLock.lock();
			try {
				for (EOSCommand queCommand : mQueue) {
					// Matching uses exact equality of the ID sets, and the casts rely on such a
					// match also being an EOSSetPropertyCommand.
					if (queCommand.mCommandID.equals(inCommand.mCommandID) == true) {
						if (((EOSSetPropertyCommand) queCommand)
								.getPropertyID() == ((EOSSetPropertyCommand) inCommand)
								.getPropertyID()) {
							result = true;
						}
						// Only the first queued command with an equal ID set is compared; for
						// example, with property IDs 5 then 7 queued, a new 7 returns false.
						break;
					}
				}
			} finally {
				// 後片付け
				mLock.unlock();
			}
		} else {
			/* 比較する必要がないのでfalse */
			result = false;
		}

		return result;
	}

	/*
	 * 指定されたコマンドをすべて削除する(現在実行しているコマンド以外)
	 * 
	 * @param inCommandSet コマンドIDセット
	 */
	public void removeCommand(EnumSet<EOSCommand.EOS_CommandID> inCommandSet) {
		// A size of 0 selects the branch that removes every matching queued command.
		this.removeCommand(inCommandSet, 0);
	}

	/*
	 * コマンドを指定されたサイズまで削除する(現在実行しているコマンド以外)
	 * 
	 * @param inCommandSet コマンドIDセット
	 * 
	 * @param inMaxQueueSize 最大コマンド数
	 * 
	 * @return 成功時=true, 失敗時=false
	 */
	public boolean removeCommand(EnumSet<EOSCommand.EOS_CommandID> inCommandSet,
			int inMaxQueueSize) {
		boolean result = true;

		/* ロック取得 */
		if (mLock.tryLock()) {
			try {
				// CommandALL empties the whole queue; any other set is matched by exact set
				// equality, not by containment.
				if (inCommandSet.contains(EOSCommand.EOS_CommandID.CommandALL) == false) {
					long count = 0;

					/* キューに削除するコマンドがあるか検索し */
					if (0 < inMaxQueueSize) {
						/* 最大削除サイズが指定されている */
						ListIterator<EOSCommand> listIterator = mQueue
								.listIterator();

						while (listIterator.hasNext()) {
							EOSCommand command = listIterator.next();
							if (command.mCommandID.equals(inCommandSet) == true) {

								count++;

								// Keeps the first inMaxQueueSize matches in queue order and
								// removes the rest; with a limit of 2 and three matches, only the
								// third is removed.
								if (inMaxQueueSize < count) {

									/* 最大コマンド数を超えた分は削除 */
									listIterator.remove();
								}
							}
						}
					} else {
						/* 指定されたコマンドをすべて削除 */
						ListIterator<EOSCommand> listIterator = mQueue
								.listIterator();

						while (listIterator.hasNext()) {
							EOSCommand command = listIterator.next();
							if (command.mCommandID.equals(inCommandSet) == true) {
								/* 設定された条件と合致するため削除をする */
								listIterator.remove();
							}
						}
					}
				} else {
					mQueue.clear();
				}
			} finally {
				// 後片付け
				mLock.unlock();
			}
		} else {
			result = false;
		}

		return result;
	}

	public void postCommandIfAbsent(EOSCommand inCommand,
			boolean isOperationQueuePriorityVeryLow) {
		boolean Wakeup = false;
		boolean notInQueue = true;
		boolean addedQueue = false;

		/* ロック取得 */
		mLock.lock();

		try {
			// Recorded before inserting, because the worker only awaits when the queue is empty
			// and so only needs a signal in that case.
			Wakeup = (mQueue.size() == 0);

			ListIterator<EOSCommand> iterator = mQueue.listIterator();

			while (notInQueue && iterator.hasNext()) {

				EOSCommand command = iterator.next();

				// A command counts as already present when its ID set equals the new one; presence
				// skips the insertion but still reaches the signal check.
				if (command.mCommandID.equals(inCommand.mCommandID) == true) {

					notInQueue = false;
				}
			}

			if (notInQueue) {
				if (!isOperationQueuePriorityVeryLow) {
					int insertIndex = inCommand.getLevel();

					if (insertIndex != -1) {

						int insertPoint = mQueue.size();

						for (int i = 0; i < insertPoint; i++) {

							EOSCommand command = mQueue.get(i);

							// Inserts before the first strictly higher level, so equal levels stay
							// in posting order; for queued levels 1,2,2,3, a new 2 goes to index
							// 3.
							if (command.getLevel() > insertIndex) {
								inCommand.setIsConcurrent(true);
								mQueue.add(i, inCommand);
								addedQueue = true;
								break;
							}
						}
					}
				}
				// Reached for level -1, very-low priority, or no higher level in the queue, and
				// the command is then appended.
				if (!addedQueue) {
					inCommand.setIsConcurrent(true);
					mQueue.addLast(inCommand);
				}
			}

			if (Wakeup) {
				if (mQueue.size() != 0) {
					mNotEmpty.signal();
				}
			}
		} finally {
			// 後片付け
			mLock.unlock();
		}
	}

	/**
	 * コマンドキューから、コマンドを取り出してきます。<br>
	 * 
	 * @return コマンド
	 */
	private EOSCommand takeCommand() {
		EOSCommand result = null;

		/* ロック取得 */
		mLock.lock();

		try {
			if (mQueue.size() != 0) {
				// Returns null on an empty queue, which sends run() into its wait branch.
				result = mQueue.removeFirst();
			}
		} finally {
			// 後片付け
			mLock.unlock();
		}

		return result;
	}

	public EOSError sendCommand(EOSCommand inCommand) {
		/* ロック取得 */
		mLock.lock();

		try {
			// Polls every 10 ms until no command is current; on the main looper each poll also
			// calls EdsGetPtpCameraEvent for a camera command that has a camera.
			while (this.mCurrentCommand != null) {
				try {

					Thread.sleep(10);

					/* cameraのgetPtpCameraEvent操作 */
					if (Looper.myLooper() == Looper.getMainLooper()) {
						if (inCommand.mCommandID
								.contains(EOSCommand.EOS_CommandID.CameraCommand)
								&& ((EOSCameraCommand) inCommand).getCamera() != null) {
							SDK.EdsGetPtpCameraEvent(
									((EOSCameraCommand) inCommand).getCamera()
											.getCameraRef(), 0X0000C197);
						}
					}
				} catch (InterruptedException e) {
				}
			}

			/* 同期モードで発行 */
			inCommand.setIsConcurrent(false);

			inCommand.execute();

		} finally {
			// 後片付け
			mLock.unlock();

			/* メインスレッド以外から呼ばれた場合は少し待機する */
			if (Looper.myLooper() != Looper.getMainLooper()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
			}
		}

		return inCommand.getError();
	}

	public EOSError sendCancelCommand(EOSCommand inCommand) {
		boolean escape = false;
		boolean isGetLock = false;
		long timeout = 0;
		
		do {
			/* ロック取得 */
			isGetLock = mLock.tryLock();
			if(true == isGetLock){
				try {
					
					inCommand.execute();
					
					// Only non-concurrent commands wait here; a concurrent one leaves the loop
					// after one execution, since isGetLock is still true.
					if(!inCommand.isConcurrent()){
						timeout = System.currentTimeMillis();
						
						while (getCurrentCommand() != null
								&& true == isGetLock && !escape) {
							try {
								EOSCommand current = getCurrentCommand();
								/** mCurrentCommandが別のスレッドで実行中なのでこのコマンドの終了を確認する */
								if(current == null || current.isWaitUntilDone()){
									escape = true;
								}else{
									Thread.sleep(10);
	
									/* main画面のcameraのgetPtpCameraEvent操作 */
									if (Looper.myLooper() == Looper.getMainLooper()) {
										if (inCommand.mCommandID
												.contains(EOSCommand.EOS_CommandID.CameraCommand)
												&& ((EOSCameraCommand) inCommand)
														.getCamera() != null) {
											SDK.EdsGetPtpCameraEvent(
													((EOSCameraCommand) inCommand)
															.getCamera().getCameraRef(),
													0X0000C197);
										}
									}else{
										/* これ以外の場合は２秒のタイムアウト後に再試行する */
										if(2 <= (System.currentTimeMillis() - timeout) / 1000){
											isGetLock = false;
										}
									}
								}
							} catch (InterruptedException e) {}
						}
					}
				}finally {
					// 後片付け
					mLock.unlock();
					
					/* タイムアウトした場合は再試行の前に100ms待機する */
					if(!isGetLock){
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {}
					}
				}
			}else{
				/* ロック取得出来ない場合 */
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {}
			}
		}while(!isGetLock && !escape);
		
		return inCommand.getError();
	}

	/**
	 * コマンドをポストします<br>
	 * 同じプロパティIDのSetPropertyCommandがすでにキューにある場合は、ポストされません。 ポストされたコマンドは優先順位の高い順にキューに並びます。
	 * 
	 * @param inCommand
	 *            ポストするコマンド
	 */
	public void postCommand(EOSCommand inCommand) {
		// Unlike postCommandIfAbsent, the only duplicate check is the property-ID test, so equal
		// non-property commands can be queued repeatedly.
		boolean Wakeup = false;
		boolean addedQueue = false;

		/* PropertyIDが同じコマンドがない場合のみ */
		if (isSamePropertyID(inCommand) == false) {
			/* ロック取得 */
			mLock.lock();

			try {
				Wakeup = (mQueue.size() == 0);

				inCommand.setIsConcurrent(true);
				int insertIndex = inCommand.getLevel();

				/* レベルが-1でない場合は優先順位に従いキューに入れる */
				if (insertIndex != -1) {

					int insertPoint = mQueue.size();

					for (int i = 0; i < insertPoint; i++) {

						EOSCommand command = mQueue.get(i);

						if (command.getLevel() > insertIndex) {

							mQueue.add(i, inCommand);
							addedQueue = true;
							break;
						}
					}
				}

				if (!addedQueue) {
					mQueue.addLast(inCommand);
				}

				// Signals only on the empty-to-non-empty transition, the only state in which run()
				// is waiting.
				if (Wakeup) {
					if (mQueue.size() != 0) {
						mNotEmpty.signal();
					}
				}
			} finally {
				// 後片付け
				mLock.unlock();
			}
		}
	}

	/*
	 * コマンド本体を実行するスレッド
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		while (mIsActivate) {
			EOSCommand command = takeCommand();

			if (command != null) {
				/* コマンドを実行する */
				command.execute();
			} else {
				mLock.lock();
				try {
					// Re-checks the queue after each wakeup; an interrupt from terminate() is
					// swallowed by the catch, and the outer loop then tests mIsActivate.
					while (mQueue.size() == 0) {
						/* 新しい要素が入るまで待つ */
						mNotEmpty.await();
					}
				} catch (Exception e) {

				} finally {
					// 後片付け
					mLock.unlock();
				}
			}
		}
		/* コマンドの削除 */
		mQueue.clear();
	}
}
