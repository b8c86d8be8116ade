/*
 * Runs a single background thread that repeatedly queues live-view download commands for the
 * connected camera and delivers each downloaded frame to listeners on the main thread. Callers
 * start the thread with execute(), switch frame fetching on and off with
 * startLiveView()/stopLiveView(), call conditionUpdate() when the camera's live-view mode changes,
 * and end it with terminate(). All of these share mLiveViewRun and mLiveViewMode under the
 * instance lock, and they use notify() to wake the loop in run(). Each EOSDownloadEvfCommand
 * writes into the static containers and then posts an update event through postMessage().
 */
package com.fenrovex.eos;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.EnumSet;

class EOSLiveViewManager implements Runnable {
	private static final EOSLiveViewManager sInstance = new EOSLiveViewManager();
	/**
	 * The processor count picks the pause between loop passes in run(): 200 ms on a single core
	 * and 20 ms otherwise.
	 */
	private static final int sCPUCoer = Runtime.getRuntime().availableProcessors();

	/**
	 * These containers are static, so every download command writes into the same objects; the
	 * image container starts with a preallocated 2097152-byte (2 MiB) array.
	 */
	static SDK.ObjectContainer imageByteOC = new SDK.ObjectContainer(new byte[2097152]);
	static SDK.ObjectContainer zoomRectOC = new SDK.ObjectContainer();
	static SDK.ObjectContainer clipRectOC = new SDK.ObjectContainer();
	static SDK.ObjectContainer imageSizeOC = new SDK.ObjectContainer();
	static SDK.ObjectContainer zoomOC = new SDK.ObjectContainer();
	static SDK.ObjectContainer focusInfoOC = new SDK.ObjectContainer();

	private Thread mProcessor;
	/**
	 * The loop reads 0 as paused, 1 as fetching frames and -1 as shutting down.
	 */
	private int mLiveViewRun = 0;
	/**
	 * Mode 2 parks the loop until the mode changes, and mode 1 adds a 1 s delay before each
	 * download.
	 */
	private int mLiveViewMode = 0;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * postMessage() cycles this message code through 268435456 to 268435459, then wraps back to
	 * the start.
	 */
	private int mTransactionID = 268435456;

	private EOSLiveViewManager() {
	}

	public static EOSLiveViewManager getInstance() {
		return sInstance;
	}

	/**
	 * Starts the loop paused; calling it while a thread already exists does nothing.
	 */
	public void execute() {
		if (null == mProcessor) {
			mLiveViewRun = 0;
			mProcessor = new Thread(this);
			mProcessor.start();
		}
	}

	/**
	 * Setting -1 and notifying wakes every wait() in run(), and join() blocks until the loop has
	 * left; the thread reference is then cleared so execute() can start a new one.
	 */
	public void terminate() {
		if (null != mProcessor) {
			synchronized (this) {
				mLiveViewRun = -1;
				notify();
			}

			try {
				mProcessor.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			mProcessor = null;
		}
	}

	public void startLiveView() {
		synchronized (this) {
			mLiveViewRun = 1;
			notify();
		}
	}

	/**
	 * Queued download and camera commands are dropped so that no frame already requested arrives
	 * after live view is paused.
	 */
	public void stopLiveView() {
		synchronized (this) {
			mLiveViewRun = 0;
			EOSCommandProcessor.getInstance().removeCommand(
					EnumSet.of(EOSCommand.EOS_CommandID.CameraCommand, EOSCommand.EOS_CommandID.DownloadEvfCommand));
			notify();
		}
	}

	/**
	 * Re-reads the mode from the connected camera and clears queued downloads, then wakes a loop
	 * that is parked in mode 2 so it re-evaluates.
	 */
	public void conditionUpdate() {
		synchronized (this) {
			EOSCamera camera = EOSCore.getInstance().getConnectedCamera();
			if (null != camera)
				mLiveViewMode = camera.getLiveViewState().getLiveViewMode();
			EOSCommandProcessor.getInstance().removeCommand(
					EnumSet.of(EOSCommand.EOS_CommandID.CameraCommand, EOSCommand.EOS_CommandID.DownloadEvfCommand));
			notify();
		}
	}

	private synchronized int getLiveViewRun() {
		return mLiveViewRun;
	}

	@Override
	public void run() {

		try {
			while (true) {
				int lvViewRun;
				int lvMode;

				synchronized (this) {
					lvViewRun = mLiveViewRun;
					lvMode = mLiveViewMode;
				}

				l1:
				{
					// When not running, the thread blocks until startLiveView() or terminate()
					// changes the state; a value of -1 falls through to the exit check below.
					if (lvViewRun != 1) {
						synchronized (this) {
							while (mLiveViewRun == 0) {
								wait();
							}
						}
					} else {
						EOSCamera camera = EOSCore.getInstance().getConnectedCamera();
						if (null != camera) {
							if (lvMode == 2) {
								// wait until the live view mode changes
								synchronized (this) {
									// Leaves the wait on a mode change or on termination, then
									// skips the download for this pass.
									while (mLiveViewMode == 2 && mLiveViewRun != -1) {
										wait();
									}
								}

								break l1;
							} else if (lvMode == 1)
								Thread.sleep(1000);

							// A new command is built on every pass, given level 4, and handed to
							// postCommandIfAbsent.
							EOSDownloadEvfCommand cmd = new EOSDownloadEvfCommand(camera, this);
							if (null != cmd) {
								cmd.setLevel(4);
								EOSCommandProcessor.getInstance().postCommandIfAbsent(cmd,
										cmd.getLevel() == 4);
							}
						}
					}
				}

				// This pause bounds how often commands are queued even while the camera answers
				// quickly.
				if (sCPUCoer < 2)
					Thread.sleep(200);
				else
					Thread.sleep(20);

				// -1 is checked only here, so shutdown completes after the current pause; an
				// interrupt ends the thread silently.
				if (getLiveViewRun() == -1)
					break;
			}
		} catch (InterruptedException ex) {
		}
	}

	/**
	 * Posts the runnable to the main looper, tagging it with the next code from the cycling
	 * counter.
	 */
	public void postMessage(Runnable inRunnable) {

		synchronized (mHandler) {
			Message message = Message.obtain(mHandler, inRunnable);
			// Assign transaction number
			if (268435460 <= mTransactionID) {
				mTransactionID = 268435456;
			}
			message.what = mTransactionID++;

			// A pending message that carries the same code is removed first, so at most one
			// message per code waits in the queue.
			boolean hasMessage = mHandler.hasMessages(message.what);
			if (hasMessage) {
				mHandler.removeMessages(message.what);
			}

			mHandler.sendMessage(message);
		}
	}

	/**
	 * Downloads one live-view frame with its zoom, clip, size and focus data, and sends it to
	 * listeners as a live-view update event.
	 */
	static class EOSDownloadEvfCommand extends EOSCameraCommand {
		private EOSLiveViewManager mLvManager;

		public EOSDownloadEvfCommand(EOSCamera inCamera, EOSLiveViewManager inLvManager) {
			super(inCamera,
					EnumSet.of(EOSCommand.EOS_CommandID.CameraCommand, EOSCommand.EOS_CommandID.DownloadEvfCommand));
			mLvManager = inLvManager;
		}

		@Override
		public void executeCommand() {
			try {
				// A camera reference of 0 skips the download, and mError stays unchanged.
				if (mCamera.getCameraRef() != 0) {
					int err = SDK.DownloadLiveViewData(mCamera.getCameraRef(), imageByteOC, zoomRectOC, clipRectOC,
							imageSizeOC, zoomOC);
					// Only device-not-found is raised as an error; any other non-zero code just
					// drops this frame.
					EOSException.throwIf_(err == EOSError.EOS_ERR_DEVICE_NOT_FOUND,
							new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_CAMERA, EOSError.EOS_ERR_DEVICE_NOT_FOUND));
					if (err == 0) {
						Rect zoomRect = null;
						Rect clipRect = null;
						// A zoom of 1 is the default when the SDK returns no zoom value.
						int zoom = 1;
						EOSData.EOSSize size = null;
						EOSData.EOSFocusInfoData focusInfo = null;

						byte[] bmp = (byte[]) imageByteOC.getObject();

						if (null != zoomRectOC.getObject())
							zoomRect = (Rect) zoomRectOC.getObject();

						if (null != clipRectOC.getObject())
							clipRect = (Rect) clipRectOC.getObject();

						if (null != zoomOC.getObject())
							zoom = ((Integer) zoomOC.getObject()).intValue();

						// The coordinate size is taken from the width and height of the returned
						// image-size Rect.
						if (null != imageSizeOC.getObject())
							size = EOSData.EOSSize.newInstanceSize(((Rect) imageSizeOC.getObject()).width(),
									((Rect) imageSizeOC.getObject()).height());

						// Focus info is optional: a failure other than device-not-found leaves
						// focusInfo null and the frame is still sent.
						err = SDK.GetFocusInfo(mCamera.getCameraRef(), focusInfoOC);
						EOSException.throwIf_(err == EOSError.EOS_ERR_DEVICE_NOT_FOUND,
								new EOSError(EOSError.ErrorType.EOS_ERR_TYPE_CAMERA, EOSError.EOS_ERR_DEVICE_NOT_FOUND));
						if ((err == 0) && (null != focusInfoOC.getObject()))
							focusInfo = (EOSData.EOSFocusInfoData) focusInfoOC.getObject();

						final EOSData.EOSLiveViewData liveViewData = new EOSData.EOSLiveViewData.Builder()
								.setByteBitmap(bmp)
								.setZoomRect(zoomRect)
								.setClipRect(clipRect)
								.setZoom(zoom)
								.setCoordinateSystem(size)
								.setFocusInfoData(focusInfo)
								.build();

						// The event is fired on the main thread, and the camera is looked up again
						// at that time.
						mLvManager.postMessage(new Runnable() {
							public void run() {

								EOSEvent event = new EOSEvent(EOSEvent.EventID.EOS_EVENT_LIVE_VIEW_UPDATE, liveViewData);
								EOSEventBroadcaster.getInstance().fireEvent(EOSEvent.EventType.EOS_CAMERA_EVENT,
										EOSCore.getInstance().getConnectedCamera(), event);
							}
						});
					}
				}
			} catch (EOSException ex) {
				mError = ex.getError();
			} catch (Exception ex) {
				mError = EOSError.UNKNOWNERROR;
			}
		}
	}
}
