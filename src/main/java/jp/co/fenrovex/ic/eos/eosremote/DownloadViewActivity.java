/*
 * Runs a screen that downloads the camera's pending import list when the camera asks for it, and
 * ends the camera session when the screen is left. handleEvent reacts to three camera events: an
 * import request starts an AsyncDownloadOperation, an import error cancels it, and a disconnect
 * ends the screen. The task downloads each item on a background thread. It reports progress to the
 * camera and, through a Handler, to the views, then queues the saved files for the media scanner.
 * requestFinish is the common exit path: it cancels a running task, waits for its background loop
 * to stop, runs its post-processing, and then disconnects the camera. The activity and the task
 * share mCamera, mSaveToTask and the task's volatile flags.
 */
package jp.co.fenrovex.ic.eos.eosremote;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenrovex.eos.EOSCamera;
import com.fenrovex.eos.EOSCore;
import com.fenrovex.eos.EOSData;
import com.fenrovex.eos.EOSError;
import com.fenrovex.eos.EOSEvent;
import com.fenrovex.eos.EOSEventListener;
import com.fenrovex.eos.EOSItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Listens for camera events while in the foreground and owns at most one download task, held in
 * mSaveToTask.
 */
public class DownloadViewActivity extends Activity implements EOSEventListener {
    
    /**
     * Set in onResume from the core's connected camera, and cleared by requestFinish once a
     * disconnect succeeds.
     */
    EOSCamera mCamera;
    
    private NfcAdapter  	myNfcAdapter;
    /**
     * Used with NFC foreground dispatch, so that a tag read while this screen is shown is
     * delivered back to this same single-top activity.
     */
    private PendingIntent 	myPendingIntent;
    
    List<Map<String, Object>> mListEx = new ArrayList<Map<String,Object>>();

    /**
     * The current download task, or null when none has been started or the last one has ended;
     * volatile because the activity, the task's callbacks and the task thread all read it.
     */
    volatile AsyncDownloadOperation mSaveToTask = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download_view);
        
	    // Stays null until onResume looks up the connected camera, so event handlers that arrive
	    // earlier see no camera and return.
	    mCamera = null;
	    
	    // close button process
	    ImageButton ibClose = (ImageButton)findViewById(R.id.btnClose);
	    ibClose.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		requestFinish();
	    	}
	    });
        
        // hide download start area
	    updateDisplayControlStatus(-1);

        // get NFC adapter
        if (TheApp.hasNFCPermission) {
        	// NFC is only used when the application has recorded the permission; a null adapter
        	// makes onResume and onPause skip foreground dispatch.
        	myNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        } else {
        	myNfcAdapter = null;
        }
        
        // for nfc
        myPendingIntent = PendingIntent.getActivity(this, 0,	
        		new Intent(this,getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),0);   
    }
    
    // Called at activity end.
    void requestFinish() {
		// A task that has not finished is stopped in order: the cancel flag is raised and the
		// camera transfer cancelled, then this thread polls every 10 ms until doInBackground has
		// set its end flag, so post-processing never overlaps the loop.
		if (mSaveToTask != null && mSaveToTask.getStatus() != AsyncTask.Status.FINISHED) {
			// Download Cancel process
			mSaveToTask.downloadCancelClickedProcedure();

			// wait for stop of operation thread
			while (!mSaveToTask.isFinishDoInBackgroundProc()) {
				try {
					Thread.sleep(10);
				} catch(InterruptedException e) {
					// none
				}
			}
			
			// 19 is the value that doInBackground maps to the cancel finish type; it matches no
			// alert case in executePostProcessing, so no dialog is shown. Post-processing marks
			// itself done, so it runs only once.
			mSaveToTask.executePostProcessing(19);

			// cancel(true) routes the task to onCancelled, which clears mSaveToTask, instead of to
			// onPostExecute.
			mSaveToTask.cancel(true);
		}
    	
		// Disconnect is attempted once. It repeats only if the camera reported error ID 2 and is
		// still connected, with at most 5 attempts in all; a success (ID 0) clears mCamera, which
		// also ends the loop.
		int iteration = 0;
		EOSError result;
		boolean isError = false;
		do
		{
	    	if(mCamera != null && mCamera.isConnected())
	    	{
	    		// unlock shutter button of camera
				mCamera.unlock(EOSCamera.EOSLockType.EOS_LOCK_TYPE_NOMAL);
				
				// Camera Connect cancel
				result = EOSCore.getInstance().disconnectCamera(mCamera, 1);
				if(result.getErrorID() == 0){
					mCamera = null;
				}
				else{
					if(result.getErrorID() == 2){
						isError = true;
					}
				}
	    	}
			iteration++;
		}while((mCamera != null && mCamera.isConnected()) && iteration < 5 && isError);
    	
    	// Finishing runs after the disconnect attempts, so the camera is released even if the task
    	// was never started.
    	finish();
    }

    private void setOnKeyListener(DialogInterface.OnKeyListener onKeyListener) {}

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

    	// Only the key-down of Back is consumed; it takes the same exit path as the close button,
    	// so a running download is cancelled before the screen closes.
    	if (event.getAction() == KeyEvent.ACTION_DOWN) {
	        switch (event.getKeyCode()) {
		        case KeyEvent.KEYCODE_BACK:						// back key
		            // finish this activity
		        	requestFinish();
		            return true;
	        } // switch
    	}

        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onResume() {
        super.onResume();

		((TheApp)getApplication()).notifyActivityResumed();
        ((TheApp)getApplication()).InitEDSDK(this);

		((TextView)findViewById(R.id.text_progress)).setText("");

		// Re-reads the connected camera on each resume, because requestFinish or a disconnect may
		// have cleared it.
		mCamera = EOSCore.getInstance().getConnectedCamera();
		
		// not connected
        if ((mCamera == null) || !mCamera.isConnected() || ((TheApp)getApplication()).isCameraInManualCleaning()) {
        	// Without a usable camera there is nothing to download. The screen is closed at once,
        	// and the keep-screen-on flag and NFC dispatch are never set.
        	finish();
        	return;
        } else {
    		// Keep Screen Lit.
    		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    		// Enable foreground dispatch for NFC Ndef
    		if (myNfcAdapter != null) {
                // Foreground dispatch must be enabled in onResume and disabled in onPause,
                // matching the pair below.
                myNfcAdapter.enableForegroundDispatch(this, myPendingIntent, TheApp.mNdefFilters, TheApp.mTechList);
            }
        }
    }

    @Override
    protected void onPause() {
        ((TheApp)getApplication()).ExitEDSDK(this);
		((TheApp)getApplication()).notifyActivityPaused();
        
		// Disable foreground dispatch for NFC Ndef
		if (myNfcAdapter != null) {
			// Disabled before super.onPause, while the activity is still resumed.
			myNfcAdapter.disableForegroundDispatch(this);
        }
		// allow the screen to turn off
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        
        // stop download action
        requestFinish();
        
        super.onDestroy();
    }

    // Called when the user leaves the activity.
    @Override
    protected void onUserLeaveHint() {
        
        // stop download action
        requestFinish();
        super.onUserLeaveHint();
    }

    @Override
    protected void onSaveInstanceState (Bundle outState) {
        
        // Saving state while the screen is off (for example after the power key) is treated as
        // leaving, so the download is cancelled and the camera disconnected.
        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);

        if (! pm.isScreenOn()) {
        	requestFinish();
        }
        
        super.onSaveInstanceState(outState);
    }

	@Override
	public void handleEvent(EOSEvent.EventType inEventType, Object inObject,EOSEvent inEvent) {
		// check: event reply required
		
		if (inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_ITEM_REQUEST_IMPORT)
		{
			// The camera asks for the transfer; startDownloadItem ignores the request if a
			// download is already running.
			startDownloadItem();
		}
		else if (inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_IMPORT_ERROR)
		{
			// An import error from the camera cancels a running task the same way a user cancel
			// would, raising mfCancel so its wait loops exit.
			if (mSaveToTask != null && mSaveToTask.getStatus() != AsyncTask.Status.FINISHED)
			{
				mSaveToTask.downloadCancelClickedProcedure();
			}
		}
		else if (inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_CAMERA_DISCONNECTED)
		{
			requestFinish();
		}
	}
    
    // ==================================================================
    // Start Download function
    // ==================================================================

    public void startDownloadItem() {
    	
		// now saving?
		if (mSaveToTask != null) {
			// A FINISHED task can be replaced. A PENDING or RUNNING task means a download is in
			// progress, so the new request is dropped, not queued.
			if (mSaveToTask.getStatus() == AsyncTask.Status.FINISHED) {
				// none...
			} else {
				// now saving...
				return;
			}
		}
		
		if (mCamera == null || mCamera.isConnected() == false) {
			return;
		}
		
		EOSData.EOSImportData importData = mCamera.getImportData();
		// An empty import list starts no task. The task constructor depends on this, because it
		// only binds the progress bars when the list has items.
		if (importData == null || importData.getItemList().size() <= 0) {
			return;
		}
		
		// The task's constructor runs here on the calling thread, reading the import list and
		// resetting the progress views before execute() starts the background work.
		mSaveToTask = new AsyncDownloadOperation();
		mSaveToTask.execute();
	}

    // ==================================================================
    //  copy exclusion.
    //  ファイルコピーの途中でキャンセルが押下されたらファイルコピーを強制終了する。
    // ==================================================================
    public int copyFile(File srcPath, File destPath) {

    	// The copy stops early when the current task's mfCancel is raised; with no task, isCancel
    	// is always false and the copy runs to completion.
    	int	err = ((TheApp)getApplication()).copyFile(srcPath, destPath, new TheApp.copyFileIF() {
    		@Override
    		public boolean isCancel() {
				return ((mSaveToTask != null) ? mSaveToTask.mfCancel : false);
    		}
    	});

    	return err;
    }

	boolean isMp4(String strFilePath) {
		String lowerFilePath = strFilePath;
		// Matches ".mp4" in any letter case anywhere in the path: "MVI_0001.MP4" and "a/clip.mp4"
		// both match, and so does "x.mp4.bak", because trailing text is allowed.
		return lowerFilePath.matches(".*\\.[mM][pP]4.*");
	}

	boolean isMp4(EOSItem eosItem) {
        // A name ending in .mp4 counts only for an item the camera types as a movie.
        return (eosItem.getItemType() == EOSItem.ItemType.EOS_ITEM_TYPE_MOVIE) && (isMp4(eosItem.getItemName()));
	}


	boolean isDownloadSupportItem(EOSItem eosItem) {

        // Item Type
        StringBuffer dispFileType = new StringBuffer();
        ((TheApp)getApplication()).getFileTypeDescription(eosItem, dispFileType);

        String fileExtension = new String(dispFileType);
        
        // Only stills and MP4 movies qualify, and then only if the application's support status
        // for the item is 1 and its file-type description is not CRW; anything else becomes
        // ERR_UNSUPPORTED_IMAGE in downloadItem.
        if (	(eosItem.getItemType() == EOSItem.ItemType.EOS_ITEM_TYPE_STILL) ||
        		((eosItem.getItemType() == EOSItem.ItemType.EOS_ITEM_TYPE_MOVIE) && isMp4(eosItem.getItemName())))
        {

	        // ==================================================================
	        //  support check
	        // ==================================================================

	    	if ((((TheApp)getApplication()).getEosItemSupportStatus(eosItem) == 1) &&
		        (!fileExtension.equalsIgnoreCase("CRW")))	// The CRW files can not be downloaded.
	    	{
	    		return true;
	    	}
        }
        
        return false;
	}
	  
    void updateDisplayControlStatus(int inMode) {
    	// Mode -1 is the idle state with the prompt text, 0 is the state after a run with the
    	// result kept on screen, and any other value (the item count passed from downloadItem)
    	// shows the transfer views.
    	if (inMode == -1) {
            ((TextView)findViewById(R.id.touch_download_status)).setText("");
    		findViewById(R.id.imageView).setVisibility(View.INVISIBLE);
    		((ImageView)findViewById(R.id.imageView)).setImageResource(R.drawable.ic_picture_thumb_wait);
    		findViewById(R.id.text_progress).setVisibility(View.GONE);
    		findViewById(R.id.progress_xfer_count).setVisibility(View.GONE);
    		findViewById(R.id.progress_xfer_rate).setVisibility(View.GONE);
    		findViewById(R.id.touch_download_message).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.touch_download_message)).setText(R.string.msg_nfc_download_select);

            ((TextView)findViewById(R.id.text_progress)).setText("");
            ((ProgressBar)findViewById(R.id.progress_xfer_count)).setProgress(0);
            ((ProgressBar)findViewById(R.id.progress_xfer_count)).setSecondaryProgress(0);
            ((ProgressBar)findViewById(R.id.progress_xfer_rate)).setProgress(0);

    	}
    	else if (inMode == 0) {
    		// Leaves touch_download_status untouched, so the summary that doInBackground posted
    		// before this call stays visible.
    		findViewById(R.id.imageView).setVisibility(View.VISIBLE);
    		findViewById(R.id.text_progress).setVisibility(View.GONE);
    		findViewById(R.id.progress_xfer_count).setVisibility(View.GONE);
    		findViewById(R.id.progress_xfer_rate).setVisibility(View.GONE);
    		findViewById(R.id.touch_download_message).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.touch_download_message)).setText(R.string.msg_nfc_select_to_continue);

            ((TextView)findViewById(R.id.text_progress)).setText("");
    	}
    	else {
            ((TextView)findViewById(R.id.touch_download_status)).setText(R.string.download_insaving_txtv_txt);
    		// Progress views replace the prompt message while items are being saved.
    		findViewById(R.id.imageView).setVisibility(View.VISIBLE);
    		findViewById(R.id.text_progress).setVisibility(View.VISIBLE);
    		findViewById(R.id.progress_xfer_count).setVisibility(View.VISIBLE);
    		findViewById(R.id.progress_xfer_rate).setVisibility(View.VISIBLE);
    		findViewById(R.id.touch_download_message).setVisibility(View.GONE);
            ((TextView)findViewById(R.id.touch_download_message)).setText("");
    	}
    }
    
    /**
     * Downloads every item of the camera's import list on a background thread; per-item work is in
     * downloadItem, and camera completion callbacks report back through the volatile fields below.
     */
    public class AsyncDownloadOperation extends AsyncTask<Void, Void, Integer> {
    	/**
    	 * Application error code set by a camera completion callback; the waiting thread copies it
    	 * into its own err once mfEndOfThread is set.
    	 */
    	volatile int	errThread = 0;
    	/**
    	 * Cleared before each camera call and set by its completion callback or by an immediate
    	 * call failure; the wait loops poll it every 10 ms.
    	 */
    	volatile Boolean	mfEndOfThread;
    	private  List<EOSItem>	maEosItem = new ArrayList<EOSItem>();
    	/**
    	 * Set as the last step of doInBackground. requestFinish busy-waits on it, and queued UI
    	 * runnables check it so they do nothing after the loop ends.
    	 */
    	private  volatile boolean mIsFinishDoInBackgroundProc = false;
    	/**
    	 * Makes executePostProcessing run once, whether it is reached through requestFinish or
    	 * through onPostExecute.
    	 */
    	private  volatile boolean isDoneFinishProc = false;
    	ProgressBar	mProgressXferCount;
    	ProgressBar	mProgressXferRate;
    	Boolean	mfAsyncLinkOperation = false;
    	/**
    	 * Raised by downloadCancelClickedProcedure or by a detected task cancel; the item loop and
    	 * both wait loops stop on it.
    	 */
    	volatile Boolean	mfCancel;
    	/**
    	 * Bound to the looper of the thread that constructs the task; every view change from the
    	 * background thread is posted through it.
    	 */
    	private Handler mHandler = new Handler();
    	private String	myDebugString;

    	public AsyncDownloadOperation() {
    		super();
    		
    		this.mfAsyncLinkOperation = true;
    		this.mfCancel = false;
    		this.myDebugString = "";
    		
    		// get import list
    		EOSData.EOSImportData importData = mCamera.getImportData();

    		if (importData != null) {
    			this.maEosItem.clear();
    			// The camera's list replaces the initial one, so the loop later reads whatever
    			// list getImportData returned.
    			this.maEosItem = importData.getItemList();

        		// Import file exist?
    			if (this.maEosItem.size() > 0) {
    				// initialize view items.
        			((TextView)findViewById(R.id.text_progress)).setText("");

        			this.mProgressXferCount = (ProgressBar)findViewById(R.id.progress_xfer_count);
        			// The count bar's maximum is the item count, and setXferProgress reads it back
        			// as the total in "n/total".
        			this.mProgressXferCount.setMax(this.maEosItem.size());
        			this.mProgressXferCount.setProgress(0);
        			this.mProgressXferCount.setSecondaryProgress(0);

        			this.mProgressXferRate = (ProgressBar)findViewById(R.id.progress_xfer_rate);
        			this.mProgressXferRate.setMax(100);
        			this.mProgressXferRate.setProgress(0);
    			}
    		}
        }
    	
		@Override
		protected Integer doInBackground(Void... dumy) {
			int err = 0;
			String	[] filePaths;
			String	[] mimeTypes;
			StringBuffer pathBuf = new StringBuffer();
			int	numberSelectedFile;
			int	mimeCount;
			int loop;

	        // initialize
			numberSelectedFile = 0;
			mimeCount = 0;
	        // Both arrays are sized for the case where every item saves; only the first mimeCount
	        // entries are filled and later passed to the scanner.
	        filePaths = new String[this.maEosItem.size()];
	        mimeTypes = new String[this.maEosItem.size()];
	        
	        // sub-thread's priority
	        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
	        
			// Each notification below is made with the camera from the enclosing activity; the
			// list is known to be non-empty when started from startDownloadItem.
			if (this.maEosItem.size() > 0) {
			
	            // cancel all old importing, before starting.
				if (err == 0) {
					if (mCamera != null && mCamera.isConnected()) {
						// Clears any earlier image transfers before telling the camera how many
						// items to expect.
						mCamera.downloadCancelAll(EOSCamera.EOSCancelTarget.EOS_CANCEL_TARGET_IMAGE, true, null);
						
						mCamera.notifyEstimateNumberOfImport(this.maEosItem.size(), true, null);
					}
				}

				// loop for download each objects
				if (err == 0) {
					// The loop stops at the first error that is not reset below, on a cancel flag,
					// or after the last item.
					for (loop = 0; err == 0 && loop < this.maEosItem.size() && !mfCancel; loop++) {
						
						// if download task is 'cancel', then stop download loop.
						if (isCancelled()) {
							// A cancel through AsyncTask.cancel is converted into the same state
							// as a user cancel, so the end-of-run handling treats both alike.
							mfCancel = true;
							err = TheApp.ERR_UI_CANCELD;
                			downloadCancelClickedProcedure();
							break;
						}
						
						try {
							Thread.sleep(10);
						} catch(InterruptedException e) {
							// none
						}
						
						// notify number of download started objects to Camera
						{
							// Reports the number of items begun before this one: 0 for the first,
							// 1 for the second, and so on.
							final	int	downloadNum = loop;
			    			mCamera.notifyNumberOfImported(downloadNum, true, null);
						}
						
						EOSItem dlItem = (EOSItem)this.maEosItem.get(loop);
						if (dlItem != null) {
			
							// clear save path's string
							pathBuf.delete(0, pathBuf.length());
							// On success, pathBuf holds the saved file's path; on any error
							// nothing is appended to it.
							err = downloadItem(loop, dlItem, pathBuf);

							// count of number of supported download items
                			if ((err == 0) || (err != TheApp.ERR_SDK_ERROR && err != TheApp.ERR_UNSUPPORTED_IMAGE)) {
                				// Counts items that got past the support checks, including those
                				// that later failed; it is used only to choose the single-item
                				// format-error message.
                				numberSelectedFile++;
                			}
							
							// notify size of download progress to Camera
							if (err == 0) {
			    				// Reports a finished item as 100 of 100 and a failed one as 0 of
			    				// 0; a cancelled item sends nothing, because the cancel procedure
			    				// has already told the camera.
			    				mCamera.notifySizeOfPartialDataTransfer(100L, 100L, true, null);
							}
							else if (err != TheApp.ERR_UI_CANCELD) {
			    				mCamera.notifySizeOfPartialDataTransfer(0L, 0L, true, null);
							}
							
							// preparation for media scanner
							if (err == 0 && !mfCancel) {
								// A successful path is queued for the media scanner, with a movie
								// or JPEG MIME type chosen by the same .mp4 pattern as isMp4.
								filePaths[mimeCount] = new String(pathBuf);
								if (isMp4(filePaths[mimeCount])) {
									mimeTypes[mimeCount] = new String("movie/mp4");
								} else {
									mimeTypes[mimeCount] = new String("image/jpeg");
								}
								mimeCount++;
							}
							else {
								// delete downloaded item from HDD.
								String strPath = new String(pathBuf);
								// Otherwise any file at the reported path is removed, so a
								// cancelled run leaves no saved item unscanned.
								new File(strPath).delete();
							}
						}

						// these errors only skip the current item; continue with the next one.
						if (	(err == TheApp.ERR_SDK_ERROR) ||
								(err == TheApp.ERR_UNSUPPORTED_IMAGE)) {
							// SDK and unsupported-item errors skip only the current item;
							// resetting err keeps the loop going, and any other error ends it.
							err = 0;
						}

					}
					
					// notify download end to Camera
					if (err != TheApp.ERR_UI_CANCELD) {
		    			// A completed or failed run reports the full list size to the camera; a
		    			// cancelled run skips this, because the cancel procedure has already
		    			// notified the camera.
		    			mCamera.notifyNumberOfImported(this.maEosItem.size(), true, null);

		    			// set error status
		    			EOSCamera.EOSNotifyFinishType nNotifyFinishType;
		    			// Maps the final err to the camera's finish type: 0 reports OK, 19 reports
		    			// cancel, and any code not listed reports other.
		    			switch (err) {
		    			case 0:
		    				nNotifyFinishType = EOSCamera.EOSNotifyFinishType.EOS_NOTIFY_FINISH_OK;
		    				break;
		    			case 19:
		    				nNotifyFinishType = EOSCamera.EOSNotifyFinishType.EOS_NOTIFY_FINISH_CANCEL;
		    				break;
		    			case 22:
		    			// These are the two codes that executePostProcessing labels storage full
		    			// and storage not writable; both report the storage finish type to the
		    			// camera.
		    			case 26:
		    				nNotifyFinishType = EOSCamera.EOSNotifyFinishType.EOS_NOTIFY_FINISH_STRAGE_EMPTY;
		    				break;
		    			default:
		    				nNotifyFinishType = EOSCamera.EOSNotifyFinishType.EOS_NOTIFY_FINISH_OTHER;
		    				break;
		    			}
		    			mCamera.notifyFinish(nNotifyFinishType, true, null);
		            }
					
					if (mimeCount > 0) {
						// Trims the arrays to the files actually saved, so the scanner never
						// receives null entries.
						String[]	filePathsExec = new String[mimeCount];
						String[]	mimeTypesExec = new String[mimeCount];
						
						System.arraycopy(filePaths, 0, filePathsExec, 0, mimeCount);
						System.arraycopy(mimeTypes, 0, mimeTypesExec, 0, mimeCount);
	
						{
							// media scanner
							MediaScannerConnection.scanFile(	DownloadViewActivity.this, filePathsExec,
			            	    								mimeTypesExec, null);
						}
					}

					String strDownloadFinish = getResources().getString(R.string.nfc_downloadstat_finish);
					String strErrorMsg = getResources().getString(R.string.msg_nfc_files_not_saved);
					// Summary of unsaved items over total: with 5 items of which 3 were saved, it
					// reads "(2/5)" under the finish text.
					String mRemainSaveNumString =
							String.format("%s\n%s (%d/%d)", strDownloadFinish, strErrorMsg, 
							this.maEosItem.size() - mimeCount, this.maEosItem.size());

					final String s;
					String strDispMsg;
			        if (mfCancel) {
						strDispMsg = mRemainSaveNumString;
			        } else {
			        	if (mimeCount == this.maEosItem.size()) {
							strDispMsg = getResources().getString(R.string.nfc_downloadstat_finish);
			        	} else {
							// A single item that failed the support check or the SDK call gets the
							// format error message instead of the "(1/1) not saved" summary.
							if ((this.maEosItem.size() == 1) && (numberSelectedFile == 0)) {
								strDispMsg = getResources().getString(R.string.msg_download_format_error);
							} else {
								strDispMsg = mRemainSaveNumString;
							}
			        	}
			        }
					s = strDispMsg;
					// The message and the switch to mode 0 are posted to the Handler's thread, and
					// only shown while the camera is still connected.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if (mCamera != null && mCamera.isConnected()) {
					            ((TextView)findViewById(R.id.touch_download_status)).setText(s);
					    		updateDisplayControlStatus(0);
							}
						}
					});
				}
	        }
	        
			// end flag
			mIsFinishDoInBackgroundProc = true;
			
			// return
			return err;
		}

        // set xfer progress bar and save status items's data.
		void setXferProgress(final int mode, final int itemIndex, final EOSItem eosItem) {
			// Modes: 0 starts an item, 1 shows its thumbnail (or a question-mark image if none), 2
			// marks saving, and 3 marks it done. Updates are dropped before posting and again when
			// run if the background loop has already ended.
			if (mCamera != null && mCamera.isConnected()) {
				final Runnable runnable = new Runnable() {
					@Override
					public void run() {
						if (!mIsFinishDoInBackgroundProc) {
					        if (mode == 1) {
					        	Bitmap bmpThumb = ((TheApp)getApplication()).getItemThumbnail(eosItem);
					        	if (bmpThumb != null) {
					        		((ImageView)findViewById(R.id.imageView)).setImageBitmap(bmpThumb);
					        	} else {
					        		((ImageView)findViewById(R.id.imageView)).setImageResource(R.drawable.item_question);
					        	}
					        }
					        final int  downloadedFileNum = itemIndex + 1;
							int  totalDownloadFileNum = mProgressXferCount.getMax();
					        ((TextView)findViewById(R.id.text_progress)).setText(
									String.format("%d/%d", downloadedFileNum, totalDownloadFileNum));
							
					        // The primary bar counts finished items and the secondary bar counts
					        // items being saved: for index 2 of 5 in mode 2, the text is "3/5",
					        // primary is 2 and secondary is 3.
					        mProgressXferCount.setProgress( (mode == 3) ? itemIndex + 1 : itemIndex);
					        mProgressXferCount.setSecondaryProgress((mode >= 2) ? itemIndex + 1 : itemIndex);
						}
					}
				};
				if (!mIsFinishDoInBackgroundProc) {
					mHandler.post(runnable);
				}
			}
		}

		// download one file. inIndex: index of download files. eosItem: item to download.
		int downloadItem(int inIndex, EOSItem eosItem, StringBuffer outFilePath) {
			int err = 0;
			File saveToDir = null;
			String dstFilePath = null;
			

			// prepare transfer progress view
			setXferProgress(0, inIndex, eosItem);
			// Called on the background thread, not through the Handler, so the rate bar resets
			// before the new item's thumbnail request.
			mProgressXferRate.setProgress(0);

			// download thumbnail information of current item
			if (err == 0) {
				EOSError eosError;

		    	// download thumbnail, if items-thumbnail is not exist.
		    	if (eosItem.getThumbnailPath() == null && eosItem.getItemSupport() != 2) {

		    		// Each camera call follows one pattern: clear the flags, start the call, mark
		    		// the call ended at once if it fails to start, then poll until the callback
		    		// ends it or a cancel is raised.
		    		errThread = 0;
					mfEndOfThread = false;
					eosError = mCamera.downloadThumbnail(eosItem, false,
						new EOSCamera.EOSCompleteOperation() {
							@Override
							public void handleComplete(EOSError error) {
								if (error.getErrorID() != 0) {
									errThread = ((TheApp)getApplication()).convertEOSErrorToAppError(error.getErrorID());
									if (errThread == TheApp.ERR_SDK_ERROR) {
										myDebugString = String.format("Camera downloadThumbnail error(0x%x).", error.getErrorID());
									}
								}
								mfEndOfThread = true;
							}
			    			
			    		});

					// A call that fails to start never calls back, so mfEndOfThread is set here so
					// that the wait below does not spin forever.
					if (eosError.getErrorID() != 0) {
						mfEndOfThread = true;
		        		err = ((TheApp)getApplication()).convertEOSErrorToAppError(eosError.getErrorID());
						if (err == TheApp.ERR_SDK_ERROR) {
							myDebugString = String.format("Camera downloadThumbnail error(0x%x).", eosError.getErrorID());
						}
					}
		    		
					// end of download
		    		while (!mfCancel && !mfEndOfThread) {
		    			try {
		    				Thread.sleep(10);
		    			} catch(InterruptedException e) {
		    				// none
		    			}
		    		}
					// The start-up error takes precedence; the callback's error counts only if the
					// call started. A cancel that ended the wait becomes ERR_UI_CANCELD.
					if (err == 0) {
						err = errThread;
					}
					if (err == 0) {
						if (mfCancel) {
							err = TheApp.ERR_UI_CANCELD;
						}
					}
		    	}
		    	
		    	// cancel download
		    	if (err == 0) {
		    		if (mfCancel) {
						err = TheApp.ERR_UI_CANCELD;
					}
		    	}

		    	// update thumbnail progress bar & view
		    	setXferProgress(1, inIndex, eosItem);

		    	// support check
		    	if (err == 0) {
		        	// The support check runs after the thumbnail step, so unsupported items still
		        	// show a thumbnail before being skipped.
		        	if (!isDownloadSupportItem(eosItem)) {
		    			err = TheApp.ERR_UNSUPPORTED_IMAGE;
		    		}
		        	else {
		        		err = 0;
		        	}
		    	}
			}

			// ==================================================================
			//  check the device sdcard.
			// ==================================================================
	    	if (err == 0) {
		        // Storage must be writable and above the required free size; the zero passed here
		        // asks only for the application's own minimum.
		        if (!((TheApp)getApplication()).isExternalStorageWritable()) {
					err = TheApp.ERR_STORAGE_NOT_EXITS;
		        } else if (!((TheApp)getApplication()).isExternalStorageAvailableSizeOverRequiredSize(0L)) {
					err = TheApp.ERR_STORAGE_LOW;
		        }
	    	}
	        
	    	// ==================================================================
	        // create save path
			// ==================================================================
	    	if (err == 0) {
	    		// The first item that reaches this point switches the screen to transfer mode;
	    		// later items see the rate bar already visible and do nothing.
	    		mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (findViewById(R.id.progress_xfer_rate).getVisibility() != View.VISIBLE) {
							updateDisplayControlStatus(AsyncDownloadOperation.this.maEosItem.size());
						}
					}
	        	});
			}
			
	    	if (err == 0)
	    	{
				// Files go into a folder built from external storage and the camera name; a
				// missing folder is created, and one that cannot be created or written gives
				// ERR_FILE_WRITE.
				String folderPath = TheApp.createFolderPath(
						Environment.getExternalStorageDirectory().toString(),
						((TheApp)getApplication()).mStrCameraName);
				if (folderPath != null)
				{
					saveToDir = new File(folderPath);
					if (!saveToDir.exists())
					{
						saveToDir.mkdirs();
						if (!saveToDir.exists()) {
							err = TheApp.ERR_FILE_WRITE;
						}
					}
					else
					{
						if (!saveToDir.canWrite()) {
							err = TheApp.ERR_FILE_WRITE;
						}
					}
				}
				else {
					err = TheApp.ERR_FILE_WRITE;
				}
				// An MP4 movie gets its final path now (variant 1) so the camera writes straight
				// to it; a still keeps a null path here and is saved later under variant 0.
				if (saveToDir != null && isMp4(eosItem)) {
					dstFilePath = new String (TheApp.createDownloadFilePath(saveToDir.getAbsolutePath(), eosItem, 1));
				}
	        }

			// ==================================================================
	    	//  download a photo
			// ==================================================================

		    // download image
			if (err == 0) {
				EOSError eosError;
				if (err == 0) {
					
					// error initialization
					errThread = 0;
					mfEndOfThread = false;
					Boolean doNormalDL = false;	// additional option

			    	// begin downloading the image
					if (eosItem.getItemName().matches(".*\\.[cC][rR]2.*")) {
				    	// CR2 names are fetched as previews instead of full images; a completed
				    	// preview sets the rate bar to 100 in one step.
				    	eosError = mCamera.downloadPreview(eosItem, false,
				    		new EOSCamera.EOSCompleteOperation() {
								@Override
								public void handleComplete(EOSError error) {
									if (error.getErrorID() == 0) {
										mProgressXferRate.setProgress(100);
									} else {
										errThread = ((TheApp)getApplication()).convertEOSErrorToAppError(error.getErrorID());
										if (errThread == TheApp.ERR_SDK_ERROR) {
											myDebugString = String.format("Camera downloadPreview error(0x%x).", error.getErrorID());
										}
									}
				        			mfEndOfThread = true;
								}
				    			
				    		});

						if (eosError.getErrorID() != 0) {
		        			mfEndOfThread = true;
		            		err = ((TheApp)getApplication()).convertEOSErrorToAppError(eosError.getErrorID());
							if (err == TheApp.ERR_SDK_ERROR) {
								myDebugString = String.format("Camera downloadPreview error(0x%x).", eosError.getErrorID());
							}
						}
					} else {
						boolean tryDownloadResize = false;

						// Resize download is only tried when the camera supports it, the item
						// comes from this camera model, is not trimmed and is not an MP4 movie.
						if (mCamera.getIsSupportResizeDownload() && !eosItem.getIsOtherCamera() && !eosItem.getIsTrimming()) {	// 他機種考慮処理::Trimming時にresizeDLを行わないようにする。
							if (!isMp4(eosItem.getItemName())) {	// ムービー以外
								tryDownloadResize = true;	// Resizeダウンロードを適用する。
							}
						}

						if (tryDownloadResize) {
							eosError = mCamera.downloadResizeImage(eosItem,
								new EOSCamera.EOSCompleteOperation() {
									@Override
									public void handleComplete(EOSError error) {
										if (error.getErrorID() == 0) {
											mProgressXferRate.setProgress(100);
										} else {
											errThread = ((TheApp)getApplication()).convertEOSErrorToAppError(error.getErrorID());
											if (errThread == TheApp.ERR_SDK_ERROR) {
												myDebugString = String.format("Camera downloadResizeImage error(0x%x).", error.getErrorID());
											}
										}
										mfEndOfThread = true;
									}
								});

							if (eosError.getErrorID() != 0) {
								mfEndOfThread = true;

								// The too-small-for-resize error is not a failure: err is reset
								// and the item is fetched by a normal download instead.
								if (eosError.getErrorID() == EOSError.EOS_ERR_RESIZE_TO_SMALL_ITEM) {	// resize download not supported: fall back to normal download.
									err = 0;
									doNormalDL = true;
								} else {
									err = ((TheApp)getApplication()).convertEOSErrorToAppError(eosError.getErrorID());
								}
							}

						} else {
							doNormalDL = true;
						}
						if ((err ==  0) && doNormalDL) {
							
							// prepare
							mfEndOfThread = false;
							// Normal download passes the MP4 destination path, or null for stills,
							// and forwards each progress value both to the rate bar and, unless
							// cancelled, to the camera as a percentage of 100.
							eosError = mCamera.downloadImage(eosItem, false, dstFilePath,
			    				new EOSCamera.EOSCompleteOperation() {
									@Override
									public void handleComplete(EOSError error) {
										if (error.getErrorID() != 0) {
											errThread = ((TheApp)getApplication()).convertEOSErrorToAppError(error.getErrorID());
											if (errThread == TheApp.ERR_SDK_ERROR) {
												myDebugString = String.format("Camera downloadImage error(0x%x).", error.getErrorID());
											}
										}
			        					mfEndOfThread = true;
									}
					    			
					    		},
			    				new EOSCamera.EOSProgressOperation() {
									@Override
									public void handleProgress(int inProgress) {
										// The percentage goes straight into the rate bar, whose
										// maximum the constructor set to 100.
										mProgressXferRate.setProgress(inProgress);
					    				if (!mfCancel) {
											mCamera.notifySizeOfPartialDataTransfer(
													100L,			// max data size
													inProgress,	// current progressed size
													true,
													null
											);
										}
									}
					    			});

							if (eosError.getErrorID() != 0) {
								mfEndOfThread = true;
								err = ((TheApp)getApplication()).convertEOSErrorToAppError(eosError.getErrorID());
								if (err == TheApp.ERR_SDK_ERROR) {
									myDebugString = String.format("Camera downloadImage error(0x%x).", eosError.getErrorID());
								}
							}
						}

					}
					
					// end of download
		    		while (!mfCancel && !mfEndOfThread) {
		    			try {
		    				Thread.sleep(10);
		    			} catch(InterruptedException e) {
		    				// none
		    			}
		    		}
					// Same wait-and-merge as for the thumbnail, shared by whichever of the three
					// download calls was made.
					if (err == 0) {
						err = errThread;
					}
					if (err == 0) {
						if (mfCancel) {
							err = TheApp.ERR_UI_CANCELD;
						}
					}
				}
				
		    	// cancel download
		    	if (err == 0) {
		    		if (mfCancel) {
						err = TheApp.ERR_UI_CANCELD;
					}
		    	}

				// ==================================================================
		    	//  add exif tag and save to local HDD
				// ==================================================================

				if (err == 0 && (eosItem.getImagePath() != null || isMp4(eosItem))) {

					// update progress bar & view
					setXferProgress(2, inIndex, eosItem);

		        	// add exif information and save picture to external device
		        	if (err == 0) {
						// Movies were already written to their final path by the camera; only
						// stills go through the decode-and-EXIF save.
						if (isMp4(eosItem)) {
							// none
						} else {
							String inFilePath;
							String tmpPath;
							dstFilePath = new String (TheApp.createDownloadFilePath(saveToDir.getAbsolutePath(), eosItem, 0));
							tmpPath = dstFilePath.replaceAll(".JPG", "_tmp");
							// The decoded and resized image is written to a temporary path first;
							// any failure there is reported as ERR_FILE_WRITE.
							err = ((TheApp)getApplication()).saveDecodeResizeImage(eosItem, tmpPath, false);
							if (err != 0) {
								err = TheApp.ERR_FILE_WRITE;
							}

							if (err ==  0) {
								inFilePath = eosItem.getImagePath();
								File tmpFile = new File(tmpPath);
								// EXIF tags are written into the final file from the temporary
								// image if it exists, otherwise from the camera image path; the
								// temporary file is then deleted.
								if (tmpFile.exists()) {
									inFilePath = tmpPath;
								}
								((TheApp)getApplication()).writeExifTagWithExifInfo(eosItem, inFilePath, dstFilePath);
								tmpFile.delete();
							}
						}
					}

		        	// download success
		        	if (err == 0) {

		        		// update download status
		        		AdditionalItemParameter param = ((TheApp)getApplication()).getItemParam(eosItem);
		        		// A successful save marks the item as downloaded in its extra parameters
		        		// and passes the final path back through outFilePath.
		        		if (param != null) {
		        			param.setDownloadStatus(AdditionalItemParameter.SW_PARAM_ON);
		        		}

		                // set item file path
		            	outFilePath.append(dstFilePath);
		        	}
				}
				
		    	if (err != 0) {
					// A failed movie may have left a partial file at its direct-write path, so it
					// is removed.
					if (isMp4(eosItem) && (dstFilePath != null)) {
						// delete downloaded item from HDD.
						String strPath = new String(dstFilePath);
						new File(strPath).delete();
					}
		        }

				// The camera-side cache for the item is released whether the save succeeded or
				// not.
				if (mCamera != null && mCamera.isConnected()) {
					// delete cache
					mCamera.deleteCacheItem(eosItem, EOSCamera.EOSDeleteTarget.EOS_DELETE_TARGET_IMAGE);
				}
			}
						
			// unselect item(ダウンロード OKとなった画像はdownload結果にかかわらず、非選択状態とする)
			AdditionalItemParameter param = ((TheApp)getApplication()).getItemParam(eosItem);
			// Every item that reached this point is unselected, whatever the result of its
			// download.
			if (param != null) {
				param.setSelect(0);
			}

			// recheck cancel
			if (err == 0) {
				// A cancel raised during saving still turns a success into ERR_UI_CANCELD, so the
				// caller deletes the file and does not scan it.
				if (mfCancel) {
					err = TheApp.ERR_UI_CANCELD;
				}
			}
			if (err == 0) {
				// Mode 3 moves the primary bar to the finished count; failed items never reach it.
				setXferProgress(3, inIndex, eosItem);	// end
			}
			
			return err;
		}

        /**
         * Raises mfCancel first so every wait loop exits at its next poll, then, if the camera is
         * still connected, cancels its transfers and reports a camera-side cancel finish.
         */
        void downloadCancelClickedProcedure() {
        	
        	// cancel flag
        	mfCancel = true;

			// cancel download operation
			if (mCamera != null && mCamera.isConnected()) {
				mCamera.downloadCancelAll(EOSCamera.EOSCancelTarget.EOS_CANCEL_TARGET_IMAGE, true, null);
				
				/* notice download end to Camera */
				mCamera.notifyFinish(EOSCamera.EOSNotifyFinishType.EOS_NOTIFY_FINISH_CANCEL_CAMERA, true, null);
			}
        }
        
        public boolean isFinishDoInBackgroundProc() {
        	return mIsFinishDoInBackgroundProc;
        }
        
		@Override
        protected void onCancelled() {
			// Clearing the reference lets a later import request start a fresh task.
			mSaveToTask = null;
		}
        
	    /**
	     * Runs the once-only post-processing with the loop's final error, then clears mSaveToTask
	     * so a new download can start.
	     */
	    @Override
		protected void onPostExecute(Integer inError) {
			
	        // do post procedure of execute task
	    	executePostProcessing(inError);
	        
			// 終了準備処理実行後にタスクを廃棄し、新たなダウンロードタスクの実行を可能にする。
			mSaveToTask = null;
		}
		
		public void executePostProcessing(Integer inError) {

			// The guard stops alerts and selection clearing from running twice when requestFinish
			// and onPostExecute both reach this method.
			if ( !isDoneFinishProc ) {
	        	mfAsyncLinkOperation = false;

				((TheApp)getApplication()).ClearParamSelectAll();	// 選択していたものをすべて未選択にする(上位にも反映)
				
				// error check
				switch (inError) {
	        	// Only codes 20, 22 and 26 raise an alert; cancel and the other codes end silently
	        	// after the selections are cleared.
	        	case 20:	// save folder or file write error
					TheApp.displayAlertDialog(DownloadViewActivity.this, 10);
	        		break;
			
	        	case 22:	// storage full
					TheApp.displayAlertDialog(DownloadViewActivity.this, 8);
	        		break;

	        	case 26:	// storage not writable
					TheApp.displayAlertDialog(DownloadViewActivity.this, 7);
	        		break;

	        	default:
	        		break;
	        	}
				isDoneFinishProc = true;
			}
		}
    } //(_async operation)
}
