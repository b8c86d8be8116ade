package jp.co.fenrovex.ic.eos.eosremote;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.Handler;

import com.fenrovex.eos.EOSCamera;
import com.fenrovex.eos.EOSCore;
import com.fenrovex.eos.EOSData;
import com.fenrovex.eos.EOSError;
import com.fenrovex.eos.EOSEventListener;
import com.fenrovex.eos.EOSItem;
import com.fenrovex.eos.EOSProperty;

import java.io.File;
import java.util.List;

public class CaptureActivity extends Activity implements EOSEventListener, PictureViewSlideView.PictureViewSlideViewI, CaptureReleaseButton.CaptureReleaseButtonI {

	List<EOSItem> mEOSItemList;
	int mnSelectItemIndex;
	Integer mnDispThumbnaile;
	Integer mnMovieMode;
	Integer mnDispLivePreview;
	
	private Handler mHandler;

	/**
	 * Static, so it is shared by every instance of this activity.
	 */
	static boolean mIsForeground;

	LivePreviewSurface mLivePreview;

	PictureViewSlideView mSlideView;
	
	AsyncReleaseTask mAsyncReleaseTask;
	AsyncDownloadRequestTask mAsyncDownloadRequestTask;
	AsyncDecodeImageTask mAsyncDecodeImageTask;
	
	Object cancelObject;

	List<EOSItem> mDownloadThumbnailList;

    private Thread mDownloadThumbnailThread;
    Boolean mfDownloadThumbnailThread;
    
    volatile boolean mIsDownloadFinished;

    @Override
    public void request( int i_nImageIndex, int i_nImageType )
    {
	if( mnSelectItemIndex < 0 || mnSelectItemIndex >= mEOSItemList.size() ) {
	    return;
	}
	
	EOSItem eosItem = mEOSItemList.get( mnSelectItemIndex );
	if( mSlideView.is_setBitmap( i_nImageIndex ) == false ) {
	    AdditionalItemParameter param = ((TheApp) getApplication()).getItemParam( eosItem );
	    Bitmap bmpThumb = param.getThumb();
	    if( bmpThumb == null ) {
		if( eosItem.getThumbnailPath() == null ) {
		    // unsupported items (2) get no thumbnail download
		    if( eosItem.getItemSupport() != 2 ) {
			addDownloadThumbnailList( eosItem );
		    }
		}
		else {
		    bmpThumb = getItemThumbnail( eosItem, null );
		    param.setThumb( bmpThumb );
		}
	    }
	    
	    boolean fSupported = ( eosItem.getItemSupport() != 2 );
	    // Clear the slot first, so an old image is not left showing. The cached or decoded
	    // thumbnail is then set as a placeholder until the full image arrives.
	    mSlideView.set_Image( i_nImageIndex, null, fSupported );
	    if( bmpThumb != null ) {
		mSlideView.set_Image( i_nImageIndex, bmpThumb, fSupported );
	    }
	}
	
	// When there is no local file, the download task is used, otherwise the decode task. A task
	// already running receives the new item instead of a second task being started.
	if( getImageFilePathByCamera( eosItem ) == null ) {
	    if( mAsyncDownloadRequestTask == null ) {
		mAsyncDownloadRequestTask = new AsyncDownloadRequestTask( eosItem );
		mAsyncDownloadRequestTask.execute( new Void[0] );
	    }
	    else {
		mAsyncDownloadRequestTask.request_decode( eosItem );
	    }
	}
	else if( mAsyncDecodeImageTask == null ) {
	    mAsyncDecodeImageTask = new AsyncDecodeImageTask( eosItem );
	    mAsyncDecodeImageTask.execute( new Void[0] );
	}
	else {
	    mAsyncDecodeImageTask.request_decode( eosItem );
	}
    }

    @Override
    public void notify_TouchEvent( int i_nEventMode, PointF iPoint )
    {
	switch( i_nEventMode ) {
	case 1:
	    // single touch: move the AF point
	    if( mnDispLivePreview.intValue() == 1 && iPoint != null && mLivePreview.getZoom() == 1 ) {
		EOSCamera camera = EOSCore.getInstance().getConnectedCamera();
		if( camera != null ) {
		    EOSProperty evfAfModeProperty = camera.getEvfAfMode();
		    if( evfAfModeProperty != null ) {
			int nEvfAfMode = (Integer) evfAfModeProperty.getData();
			EOSCamera.EOSCameraType typeOfCamera = camera.getTypeOfCamera();
			// In EVF AF modes 2 and 3, and on EOS_CAMERA_NEW_LEO, the touch-AF-position call is
			// used instead, and only if the camera supports it.
			if( nEvfAfMode != 2 && nEvfAfMode != 3 && typeOfCamera != EOSCamera.EOSCameraType.EOS_CAMERA_NEW_LEO ) {
			    EOSData.EOSPoint eosPoint = EOSData.EOSPoint.newInstancePoint( (int) iPoint.x, (int) iPoint.y );
			    EOSProperty eosProperty = EOSProperty.newInstanceProperty( 1288, EOSProperty.EOSDataType.EOS_DATA_TYPE_POINT, eosPoint );
			    camera.setPropertyData( eosProperty, false, null );
			}
			else if( camera.getIsSupportTouchAFPosition() ) {
			    camera.setTouchAFPosition( (int) iPoint.x, (int) iPoint.y, false, null );
			}
		    }
		}
	    }
	    break;
	case 2:
	    // toggle live view zoom between 1x and 5x
	    if( mnDispLivePreview.intValue() == 1 && iPoint != null ) {
		// Zoom toggles: from 1 it goes to 5, and from any other zoom (5 or 10) it goes back to 1.
		// Zooming in is skipped under any of the three conditions below.
		if( mLivePreview.getZoom() == 1 ) {
		    boolean fEnableZoom = true;
		    EOSProperty evfAfModeProperty = EOSCore.getInstance().getConnectedCamera().getEvfAfMode();
		    EOSProperty creativeFilterProperty = EOSCore.getInstance().getConnectedCamera().getCreativeFilter();
		    EOSProperty movieProperty = EOSCore.getInstance().getConnectedCamera().getMovieSetting();
		    if( evfAfModeProperty != null && evfAfModeProperty.getData() != null && ((Integer) evfAfModeProperty.getData()).intValue() == 2 ) {
			fEnableZoom = false;
		    }
		    if( creativeFilterProperty != null && creativeFilterProperty.getData() != null && ((Integer) creativeFilterProperty.getData()).intValue() != 0 ) {
			fEnableZoom = false;
		    }
		    if( movieProperty != null && movieProperty.getData() != null && ((EOSData.EOSMovieParam) movieProperty.getData()).getMode() == 12 ) {
			fEnableZoom = false;
		    }
		    if( fEnableZoom ) {
			Integer zoomValue = 5;
			EOSProperty eosPropertyInt = EOSProperty.newInstanceProperty( 1287, EOSProperty.EOSDataType.EOS_DATA_TYPE_UINT32, zoomValue );
			EOSCore.getInstance().getConnectedCamera().setPropertyData( eosPropertyInt, false, null );
		    }
		}
		else {
		    Integer zoomValue = 1;
		    EOSProperty eosPropertyInt = EOSProperty.newInstanceProperty( 1287, EOSProperty.EOSDataType.EOS_DATA_TYPE_UINT32, zoomValue );
		    EOSCore.getInstance().getConnectedCamera().setPropertyData( eosPropertyInt, false, null );
		}
	    }
	    break;
	case 3:
	    // move the zoom position while zoomed in
	    if( mnDispLivePreview.intValue() == 1 && iPoint != null && (mLivePreview.getZoom() == 5 || mLivePreview.getZoom() == 10) ) {
		EOSData.EOSPoint eosPoint = EOSData.EOSPoint.newInstancePoint( (int) iPoint.x, (int) iPoint.y );
		EOSProperty eosProperty = EOSProperty.newInstanceProperty( 1288, EOSProperty.EOSDataType.EOS_DATA_TYPE_POINT, eosPoint );
		EOSCore.getInstance().getConnectedCamera().setPropertyData( eosProperty, false, null );
	    }
	    break;
	default:
	    break;
	}
    }

    @Override
    public void notify_SlideView()
    {
    }

    
    @Override
    public void notify_ReleaseButton( int inButton, int inAction )
    {
	if( ((TheApp) getApplication()).isCameraConnected() == false ) {
	    return;
	}
	
	if( inButton == 1 ) {
	    switch( inAction ) {
	    case 1000:
		// Only one release task runs at a time. A press while a task exists is ignored here. The
		// later actions only forward to an existing task.
		if( mAsyncReleaseTask == null ) {
		    mAsyncReleaseTask = new AsyncReleaseTask( 1 );
		    if( mAsyncReleaseTask != null ) {
			mAsyncReleaseTask.execute( new Boolean[0] );
		    }
		}
		break;
	    case 1001:
		if( mAsyncReleaseTask != null ) {
		    mAsyncReleaseTask.buttonUp();
		}
		break;
	    case 1002:
		if( mAsyncReleaseTask != null ) {
		    mAsyncReleaseTask.setMoveInSw1( true );
		}
		break;
	    case 1003:
		if( mAsyncReleaseTask != null ) {
		    mAsyncReleaseTask.setMoveInSw1( false );
		}
		break;
	    }
	}
	else if( inButton == 2 ) {
	    boolean fMovieMode = false;
	    EOSProperty property = EOSCore.getInstance().getConnectedCamera().getEvfMode();
	    
	    if( property != null && ((Integer) property.getData()).intValue() == 2 ) {
		fMovieMode = false;
	    }
	    
	    if( fMovieMode ) {
		switch( inAction ) {
		case 1000:
		    if( mAsyncReleaseTask == null ) {
			mAsyncReleaseTask = new AsyncReleaseTask( 3 );
			if( mAsyncReleaseTask != null ) {
			    mAsyncReleaseTask.execute( new Boolean[0] );
			    mnMovieMode = 1;
			    updateReleaseSw();
			}
		    }
		    else {
			mAsyncReleaseTask.buttonUp();
		    }
		    break;
		case 1001:
		    break;
		default:
		    break;
		}
	    }
	    else {
		switch( inAction ) {
		case 1000:
		    if( mAsyncReleaseTask == null ) {
			mAsyncReleaseTask = new AsyncReleaseTask( 2 );
			if( mAsyncReleaseTask != null ) {
			    mAsyncReleaseTask.execute( new Boolean[0] );
			}
		    }
		    else if( mAsyncReleaseTask.mnReleaseSw == 1 ) {
			mAsyncReleaseTask.setReleaseSw2( true );
		    }
		    break;
		case 1001:
		    if( mAsyncReleaseTask != null ) {
			if( mAsyncReleaseTask.mnReleaseSw == 1 ) {
			    mAsyncReleaseTask.setReleaseSw2( false );
			}
			else {
			    mAsyncReleaseTask.buttonUp();
			}
		    }
		    break;
		default:
		    break;
		}
	    }
	}
    }

    
    void recoveryrReleaseOperation()
    {
	if( ((TheApp) getApplication()).isCameraConnected() ) {
	    // On failure, either returned at once or reported in the callback, the same request is
	    // posted again on the handler. This repeats until it succeeds or the camera is no longer
	    // connected.
	    EOSError err = EOSCore.getInstance().getConnectedCamera().shooting( EOSCamera.EOSShootType.EOS_SHOOT_TYPE_OFF, true, false, new EOSCamera.EOSCompleteOperation(){
		public void handleComplete( EOSError err )
		{
			if( err.getErrorID() != 0 ) {
				mHandler.post(new Runnable(){
					public void run()
					{
				    	recoveryrReleaseOperation();
					}
            	});
			}
		}
	    } );
	    if( err.getErrorID() != 0 ) {
			mHandler.post(new Runnable(){
				public void run()
				{
				  	recoveryrReleaseOperation();
				}
	    	});
			
	    }
	}
    }

    Bitmap DecodeResizeImage( EOSItem iEosItem )
    {
    	Bitmap bmpReturn = null;

    	String decodeFilePath = getImageFilePathByCamera(iEosItem);
    	if (decodeFilePath == null) {
    		return null;
    	}
    	
    	BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(decodeFilePath, options);
	    if (options.outWidth <= 0 || options.outHeight <= 0) {
	    	return null;
	    }

    	int nCameraTypeOfResizeSizeWi = EOSCore.getInstance().getConnectedCamera().getTypeOfResizeSize();
    	int nCameraTypeOfResizeSizeHi = 0;
    	if( nCameraTypeOfResizeSizeWi == 1920 ) {
    		nCameraTypeOfResizeSizeHi = 1280;
    	}
    	else if( nCameraTypeOfResizeSizeWi == 2304 ) {
    		nCameraTypeOfResizeSizeHi = 1536;
    	}
    	else {
    		nCameraTypeOfResizeSizeHi = 0;
    	}
    	
    	int owi = options.outWidth;
    	int ohi = options.outHeight;
    	int dwi = Math.min(nCameraTypeOfResizeSizeWi, options.outWidth);
    	int dhi = Math.min(nCameraTypeOfResizeSizeHi, options.outHeight);
    	
    	// Keep the source aspect ratio inside the box: the side that overflows is scaled down.
    	// With a 1920 box (height 1280) and a 6000x4000 file, both products are 7,680,000, so dwi
    	// = 6000*1280/4000 = 1920 and dhi stays 1280.
    	if( owi * dhi > ohi * dwi ) {
    		dhi = ohi * dwi / owi;
    	}
    	else {
    		dwi = owi * dhi / ohi;
    	}
    	
    	
	    options.inJustDecodeBounds = false;
	    float dSampleSize = Math.max((float)options.outWidth / (float)dwi, (float)options.outHeight / (float)dhi);
	    
	    // Round the ratio up to a power of two, with a 0.01 tolerance so a ratio just over 1, 2 or
	    // 4 is not pushed to the next step. In the example the ratio is 3.125, which gives 4 and a
	    // 1500x1000 decode.
	    options.inSampleSize = (dSampleSize < 1.01) ? 1 : (dSampleSize < 2.01) ? 2 : (dSampleSize < 4.01) ? 4 : 8;
        try {
        	bmpReturn = BitmapFactory.decodeFile(decodeFilePath, options);
        } catch( OutOfMemoryError e ) {
        	try {
        		// On out-of-memory the sample size is doubled, up to two more times. If every try
        		// fails, bmpReturn stays null and null is returned.
        		options.inSampleSize *= 2;
        		bmpReturn = BitmapFactory.decodeFile(decodeFilePath, options);
            } catch( OutOfMemoryError f ) {
            	try {
            		options.inSampleSize *= 2;
            		bmpReturn = BitmapFactory.decodeFile(decodeFilePath, options);
            	} catch( OutOfMemoryError g ) {
            		g.printStackTrace();
            	}
            }
	    }
        
        int rotate = 0;
        switch ( iEosItem.getOrientation() ) {
        case ExifInterface.ORIENTATION_ROTATE_90:
            rotate = 90;
            break;
        case ExifInterface.ORIENTATION_ROTATE_180:
            rotate = 180;
            break;
        case ExifInterface.ORIENTATION_ROTATE_270:
            rotate = 270;
            break;
        default:
        	rotate = 0;
        	break;
        }

    	if( bmpReturn != null ) {
    		owi = bmpReturn.getWidth();
    		ohi = bmpReturn.getHeight();
    		// Clamp the target to the decoded size, so the target is never larger than the bitmap.
    		// In the example 1920x1280 becomes 1500x1000, and no re-encode happens unless the item
    		// is rotated.
    		dwi = Math.min( dwi, owi ); 
    		dhi = Math.min( dhi, ohi );
    		
    		if( rotate != 0 || dwi != owi || dhi != ohi ) {
    			String dstPath = new String( Environment.getExternalStorageDirectory().getPath() + "/" + "eosremote.jpg" );
        		// The rotated and scaled image goes through a temporary file on external storage.
        		// It is read back and then deleted, whether or not the resize worked.
        		int err = MyUtilLib.resizeBitmap( bmpReturn, dstPath, dwi, dhi, bmpReturn.getWidth(), bmpReturn.getHeight(), rotate );

        		if( err == 0 ) {
        			// The sampled bitmap is recycled before the re-read. If the temporary file has
        			// no readable bounds, null is returned. If resizeBitmap returns non-zero, the
        			// sampled bitmap is kept unrotated.
        			bmpReturn.recycle();
                    options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    bmpReturn = BitmapFactory.decodeFile( dstPath, options );
                    
                    if (options.outWidth > 0 && options.outHeight > 0) {
	                    options.inJustDecodeBounds = false;
	                    try {
	                        options.inSampleSize = 1;
	                    	bmpReturn = BitmapFactory.decodeFile( dstPath, options );
	                    } catch( OutOfMemoryError e ) {
	                    	try {
	                    		options.inSampleSize *= 2;
	                    		bmpReturn = BitmapFactory.decodeFile(dstPath, options);
	                        } catch( OutOfMemoryError f ) {
	                        	f.printStackTrace();
	                        }
	                    }
                    }
    			}
        		File if_temp_file = new File( dstPath );
				if_temp_file.delete();
    		}
    	}
	    
        return bmpReturn;
    }
    
    Bitmap getItemThumbnail( EOSItem eosItem, Bitmap iThumb )
    {
    	Bitmap bmpReturn = null;
		
		Bitmap bitmapOrg = iThumb;
		if( bitmapOrg == null ) {
			try {
				bitmapOrg = BitmapFactory.decodeFile( eosItem.getThumbnailPath() );
			} catch( OutOfMemoryError e ) {
				e.printStackTrace();
			}
		}
	
		if( bitmapOrg != null ) {
		    Matrix matrix = new Matrix();

		    switch ( eosItem.getOrientation() ) {
		    case ExifInterface.ORIENTATION_ROTATE_90:
			matrix.postRotate( 90 );
			break;
		    case ExifInterface.ORIENTATION_ROTATE_180:
			matrix.postRotate( 180 );
			break;
		    case ExifInterface.ORIENTATION_ROTATE_270:
			matrix.postRotate( 270 );
			break;
		    default:
			matrix.postRotate( 0 );
			break;
		    }
	
		    // check image rotation
		    if( eosItem.getOrientation() == 3 ||
			eosItem.getOrientation() == 6 ||
			eosItem.getOrientation() == 8 ) {
				bmpReturn = Bitmap.createBitmap( bitmapOrg, 0, 0, bitmapOrg.getWidth(), bitmapOrg.getHeight(), matrix, true );
				bitmapOrg.recycle();
		    }
		    else {
		    	bmpReturn = bitmapOrg;
		    }
		}
		
		return bmpReturn;
    }
    
    void checkLiveViewStatus()
    {
    	int nDispLivePreview = mnDispLivePreview;
	    if( ((TheApp) getApplication()).isCameraConnected() ) {
	    	EOSCamera camera = EOSCore.getInstance().getConnectedCamera();
	    	if( camera != null ) {
	    		// This can only switch live preview off, never on. It does nothing while
	    		// disconnected.
	    		if( mnDispLivePreview.intValue() == 1 ) {
			    	if( camera.getLiveViewState().getRemoteState() == 0 ) {
			    		nDispLivePreview = 0;
			    	}
	    		}
	    	}
	    }
	    
	    if( mnDispLivePreview.intValue() != nDispLivePreview ) {
	    	switchLivePreview( nDispLivePreview, false );
	    }
    }
    
    boolean isPreviewDisplayItem( EOSItem iEosItem )
    {
    	boolean fDisplayed = false;
    	// True only in display mode 2, and only for the currently selected item.
    	if( mnDispThumbnaile.intValue() == 2 ) {
    		int nIndex = ((TheApp) getApplication()).indexOfEOSItem( mEOSItemList, iEosItem );
    		if( nIndex != -1 ) {
    			if( nIndex == mnSelectItemIndex ) {
    				fDisplayed = true;
    			}
    		}
    	}
    	return fDisplayed;
    }

    void requestLvFinish( final boolean ifRetry )
    {
    	if( EOSCore.getInstance().getConnectedCamera() != null ) {
    	  boolean fAppSync = (EOSCore.getInstance().getConnectedCamera().getTypeOfCameraAppSyncUse() == EOSCamera.EOSCameraAppSyncUseType.EOS_CAMERA_APP_CONCURRENT_USE); 
    	  EOSCore.getInstance().getConnectedCamera().liveView( false, getLiveViewRemoteState(), fAppSync, false, new EOSCamera.EOSCompleteOperation(){
    		  public void handleComplete( EOSError err )
    		  {
    			  if( err.getErrorID() == 0 ) {
					  // The preview flag is cleared only after the camera confirms that live view
					  // stopped.
					  mnDispLivePreview = 0;
     				  if( mLivePreview != null ) {
     					  mLivePreview.updateLivePreview();
     				  }
    			  }
    			  else if( err.getErrorID() == 129 ) {
    				  // camera busy: retry later while in background
    				  if( ifRetry && mIsForeground == false ) {
    					  mHandler.postDelayed( new Runnable(){
    						  public void run() 
    						  {
    							  requestLvFinish( true );
    						  }
    					  }, 2000 );
    				  }
    			  }
    		  }
          });
    	}
    }
    
	void requestFinish()
	{
		// While connected and not in manual cleaning, the activity closes only after live view
		// stops successfully. If the display state is 7, or a release task exists, nothing
		// happens. When disconnected or cleaning, it closes at once.
		if( ((TheApp) getApplication()).isCameraConnected() && ((TheApp) getApplication()).isCameraInManualCleaning() == false ) {
			if( EOSCore.getInstance().getConnectedCamera().getDispInfoState() != 7 ) {
				if( mAsyncReleaseTask == null ) {
			    	boolean fAppSync = (EOSCore.getInstance().getConnectedCamera().getTypeOfCameraAppSyncUse() == EOSCamera.EOSCameraAppSyncUseType.EOS_CAMERA_APP_CONCURRENT_USE);
			    	EOSCore.getInstance().getConnectedCamera().liveView( false, getLiveViewRemoteState(), fAppSync, false, new EOSCamera.EOSCompleteOperation(){
			    		public void handleComplete( EOSError err )
			    		{
			    			if( err.getErrorID() == 0 ) {
			    				finish();
			    			}
			    		}
			    	} );
				}
			}
		}
		else {
			finish();
		}
	}
	
	void addDownloadThumbnailList( EOSItem eosItem ) 
	{
	    if( mDownloadThumbnailList.indexOf(eosItem) == -1 ) {
	    	// Insert at the head, so the most recently requested item downloads first. An item
	    	// already queued is not added twice.
	    	mDownloadThumbnailList.add(0, eosItem);
	    }
	}

	void createDownloadThumbnailThread() 
	{
		// Queued items from an earlier run are discarded. The thread keeps polling until
		// mfDownloadThumbnailThread is set to false.
		mDownloadThumbnailList.clear();
	    mfDownloadThumbnailThread = true;
	    mDownloadThumbnailThread = new Thread(new Runnable() {
	    	public void run() {
	    	    while( mfDownloadThumbnailThread ) {
	    	    	if(mDownloadThumbnailList.size() > 0 ) {
			    EOSItem eosItem = mDownloadThumbnailList.get(0);
			    mDownloadThumbnailList.remove(0);
			    // Holding cancelObject for the whole transfer lets other code that takes the same
			    // lock wait for the current thumbnail to finish.
			    synchronized(cancelObject) {
					if( eosItem != null ) {
					    if( EOSCore.getInstance().getConnectedCamera() != null ) {
							// 既に画像があれば何もしない
						    if( eosItem.getThumbnailPath() == null ) {
							    // Items that already have a thumbnail file, or whose download
							    // state is not NONE, are dropped without a transfer.
							    if( eosItem.getDownloadStateThumbnail() == EOSItem.DownloadState.EOS_DOWNLOAD_STATE_NONE ) {
								mIsDownloadFinished = false;
								EOSError err = EOSCore.getInstance().getConnectedCamera().downloadThumbnail( eosItem, false, new EOSCamera.EOSCompleteOperation(){ 
									public void handleComplete( EOSError err )
									{
										if( err.getErrorID() == 129 ) {
											// A transfer that ends with error 129 is put back at
											// the front of the queue, so it is retried next.
											addDownloadThumbnailList(eosItem);
										}
										mIsDownloadFinished = true;
									}
								});
								if( err.getErrorID() != 0 ) {
									mIsDownloadFinished = true;
									if( err.getErrorID() == 129 ) {
										addDownloadThumbnailList(eosItem);
									}
								}
								
								// Block this worker until the transfer ends. The flag is set
								// either by the completion callback or by an immediate error
								// above, so the loop only exits after one of them. That is why the
								// flag is volatile.
								while( mIsDownloadFinished == false ) {
									try {
										Thread.sleep(10);
									} catch (InterruptedException e) {
									}
								}
							}
						    }
					    }
					}
				}
	    	    	}
	    	    	else {
	    	    		try {
	    	    			// Idle poll interval while the queue is empty.
	    	    			Thread.sleep(1);
	    	    		} catch (Exception e) {
	    	    		}
	    	    	}
	    	    }
	    	}
	    });
	    mDownloadThumbnailThread.start();
	}
	
}
