/*
 * Central singleton that starts and stops the native camera SDK, finds cameras over Wi-Fi UPnP and
 * USB, and connects to or disconnects from one camera at a time. initialize must run first. It
 * loads or creates the persistent initiator GUID and the connection history from
 * SharedPreferences, and routes the SDK's PTP request messages to EOSHandler and its UPnP detect
 * callback to handleCameraDetect. It also starts a 500 ms event-polling loop on the main looper
 * and registers a Wi-Fi receiver whose broadcasts start or stop the UPnP detector through
 * wifiStatusChnaged. Connect, disconnect and detector work run as commands on EOSCommandProcessor,
 * and results reach listeners as EOS_CORE_EVENT events through EOSEventBroadcaster. Most public
 * calls return an EOSError: an EOSException becomes its error and any other exception becomes
 * UNKNOWNERROR.
 */
package com.fenrovex.eos;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.mtp.MtpDeviceInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/*
 EOSCore ( Singleton )
 */
public class EOSCore
{
	/**
	 * Keys read from the HashMap<String, Integer> passed to setOption with EOS_OPTION_LOG; ON_OFF
	 * must be present, and the other three are copied into the SDK log settings only when present.
	 */
	public static final String LOG_OUTPUT_ON_OFF = "LOG_OUTPUT_ON_OFF";
	public static final String LOG_OUTPUT_FORMAT = "LOG_OUTPUT_FORMAT";
	public static final String LOG_OUTPUT_DIRECTION = "LOG_OUTPUT_DIRECTION";
	public static final String LOG_OUTPUT_INIT = "LOG_OUTPUT_INIT";
	
	/**
	 * Option codes accepted by setOption; any other code makes it return PARAMERROR.
	 */
	public static final int EOS_OPTION_LOG = 0x10000000;
	public static final int EOS_OPTION_DELETE_LOG = 0x10000001;
	public static final int EOS_OPTION_COPY_LOG = 0x10000002;
	public static final int EOS_OPTION_CONNECT_ALL_CAMERA = 0x10000003;
	public static final int EOS_WIRELESS_ADAPTER_CONNECT = 0x10000004;
	public static final int EOS_DIRECT_CONNECT_CAMERA = 0x10000005;
	public static final int EOS_SUPPORT_DC_CAMERA = 0x10000006;
	public static final int EOS_OPTION_PRIVATE_EVENT = 0x10008929;
	
	/**
	 * Keys of each map in the list from getDetectCameraList. UPnP entries carry name, MAC, IP,
	 * nickname and a Boolean pairing flag; USB entries carry only the name and the product id as a
	 * hex string.
	 */
	public static final String EOS_DETECT_CAMERA_NAME = "EOS_DETECT_CAMERA_NAME";
	public static final String EOS_DETECT_CAMERA_USB_ID = "EOS_DETECT_CAMERA_USB_ID";
	public static final String EOS_DETECT_CAMERA_PAREING = "EOS_DETECT_CAMERA_PAREING";
	public static final String EOS_DETECT_CAMERA_NICK_NAME = "EOS_DETECT_CAMERA_NICK_NAME";
	public static final String EOS_DETECT_CAMERA_IP_ADDRESS = "EOS_DETECT_CAMERA_IP_ADDRESS";
	public static final String EOS_DETECT_CAMERA_MAC_ADDRESS = "EOS_DETECT_CAMERA_MAC_ADDRESS";
	
	/**
	 * Keys of each history map. loadCameraHistoryList writes these same texts as literals, so a
	 * change here must be made there too.
	 */
	public static final String EOS_CONNECTED_CAMERA_NAME = "EOS_CONNECTED_CAMERA_NAME";
	public static final String EOS_CONNECTED_CAMERA_MAC_ADDRESS = "EOS_CONNECTED_CAMERA_MAC_ADDRESS";
	public static final String EOS_CONNECTED_CAMERA_NICKNAME = "EOS_CONNECTED_CAMERA_NICKNAME";
	
	final public static String DEF_DBGSTR__momikeshi = "★ 例外を握りつぶし ★";			// ログ出力用文字列
	final public static String DEF_DBGSTR__souteigai = "★ 想定外の例外を捕捉 ★";		// ログ出力用文字列
	final public static String DEF_DBGSTR__convert_UNKNOWNERROR = "★ 例外を UNKNOWNERROR に変換 ★";		// ログ出力用文字列
	
	final static private String SDK_VERSION = "3.0.1.1";
	public static String getSdkVersion()
	{
		return SDK_VERSION;
	}
	
	/**
	 * Values of mConnectRequestState. It is ON while a connect command is outstanding, so a second
	 * connectCamera call is rejected until the completion resets it.
	 */
	private static final int CONNECT_REQUEST_STATE_OFF = 0;
	private static final int CONNECT_REQUEST_STATE_ON = 1;
	
	/**
	 * Built eagerly; the constructor is private, so getInstance is the only way to reach it.
	 */
	final private static EOSCore sInstance = new EOSCore();
	
	private Context mAppContext;
	
	/**
	 * Text UUID loaded from or saved to preferences during initialize; it is null before
	 * initialize and after terminate, which searchCamera checks.
	 */
	private String mInitiatorGUID = null;
	private boolean mInitialized = false;
	/**
	 * mIsSearchCamera is the search the app asked for; mFindCamera says whether the SDK UPnP
	 * detector is running. wifiStatusChnaged compares both with the Wi-Fi state to start or stop
	 * the detector.
	 */
	private AtomicBoolean mIsSearchCamera = new AtomicBoolean( false );
	private AtomicBoolean mFindCamera = new AtomicBoolean( false );
	
	/**
	 * mHandler runs on the main looper and is given to the SDK for PTP request messages; mIdle is
	 * the polling runnable reposted on it.
	 */
	private Handler mHandler;
	private Runnable mIdle;
	private EOSCamera mConnectedCamera;
	
	/**
	 * Rebuilt in place by every getDetectCameraList call and returned to callers, so a list handed
	 * out earlier changes on the next call.
	 */
	private List< Map< String, Object >> mDetectCameraList;					// 探索したカメラのリスト(List)
	/**
	 * Most recent first, capped at 20 entries, and written to preferences after each successful
	 * connect that is not a direct connect.
	 */
	private List< Map< String, String >> mCameraHistoryList = new ArrayList< Map< String, String >>();			// 接続したカメラのリスト(List)
	
	private WifiStateChangedReceiver mWiFiReceiver = new WifiStateChangedReceiver();
	private int mConnectRequestState = CONNECT_REQUEST_STATE_OFF;
	
	/**
	 * Option values set through the static setOption; they outlive terminate and are copied into
	 * each new connect command.
	 */
	private static int sWirelessConnect = 0;
	private static int sIgnoreSupportCamera = 0;
	private static boolean sIsDirectConnect = false;
	/**
	 * Defaults to the device model and is sent with each connect command.
	 */
	private String mMobileDevName;
	
	/**
	 * Preferences file holding the key "initiatorGUID" and the keys "cameraHistory1" to
	 * "cameraHistory20".
	 */
	private static final String PREF_FILE_NAME = "AESDKSettings";
	
	/**
	 * Created only on API level 14 or higher; every USB method here checks it for null.
	 */
	private EOSUSBAdapter mUsbAdapter = null;
	
	/**
	 * The only values disconnectCamera accepts; anything outside 0 to 1 gives PARAMERROR.
	 */
	public static final int EOS_DISCONNECT_OPTION_NORMAL = 0;
	public static final int EOS_DISCONNECT_OPTION_CAMERA_WIRELESS_OFF = 1;
	
	/**
	 * Returned by getIsSupportCamera when the SDK leaves no result object.
	 */
	public static final int EOS_MODELID_FUTURE_CAMERA = -2;
	
	private EOSCore()
	{
		mMobileDevName = Build.MODEL;
	}
	
	
	
	public static EOSCore getInstance()
	{
		return sInstance;
	}
	
	Context getAppContext()
	{
		return mAppContext;
	}
	
	
	
	/**
	 * Clears mDetectCameraList and refills it, first with one map per UPnP camera the SDK lists,
	 * then with one map per MTP device the USB adapter reports. If an exception escapes, the field
	 * is set to null and null is returned. Later calls then throw at clear() and keep returning
	 * null until initialize makes a new list. Before initialize the field is also null.
	 */
	@SuppressLint("NewApi")
	public List< Map< String, Object >> getDetectCameraList()
	{
		try
		{
			SDK.ObjectContainer	sdkOut = new SDK.ObjectContainer();

			mDetectCameraList.clear();
			int	sdkRet;
			sdkRet = SDK.EdsGetUPnPCameraList( sdkOut );
			if ( sdkRet == EOSErrorID.EDS_ERR_OK )
			{
				// The list reference from the SDK is asked for its child count, and each child is
				// read by index.
				int upnpCameraListRef = sdkOut.getObjectRef();
				sdkRet = SDK.EdsGetChildCount( upnpCameraListRef, sdkOut );
				if ( sdkRet == EOSErrorID.EDS_ERR_OK )
				{
					int count = sdkOut.getInteger();
					for( int i=0; i < count; i++  )
					{
						sdkRet = SDK.EdsGetChildAtIndex( upnpCameraListRef, i, sdkOut );
						if ( sdkRet == EOSErrorID.EDS_ERR_OK )
						{
							int upnpCameraRef = sdkOut.getObjectRef();
							
							Map< String, Object > upnpInfo = getUPnPConnectionInfoFromCamera( upnpCameraRef );
							mDetectCameraList.add( upnpInfo );
							
							// Each camera reference is released once its info has been copied into
							// a map, and the list reference after the loop.
							SDK.EdsRelease(upnpCameraRef);
						}
					}
					
					SDK.EdsRelease(upnpCameraListRef);
				}
			}
			
			// The USB adapter exists only on API 14 and above, matching where initialize creates
			// it.
			if ( Build.VERSION.SDK_INT >= 14 )
			{
				if ( mUsbAdapter != null )
				{
					HashMap<MtpDeviceInfo, UsbDevice> map = mUsbAdapter.detectUsbDeviceList();
					for( MtpDeviceInfo key : map.keySet() )
					{
						Map< String, Object > usbDevInfo = new HashMap< String, Object > ();
						usbDevInfo.put( EOSCore.EOS_DETECT_CAMERA_NAME, key.getModel() );
						// The product id is written as lowercase hex with no prefix; for example
						// 12824 gives "3218".
						usbDevInfo.put( EOSCore.EOS_DETECT_CAMERA_USB_ID, String.format( "%x", map.get( key ).getProductId() ) );
						mDetectCameraList.add( usbDevInfo );
					}
				}
			}
		}
		catch ( Exception e )
		{
			// 現状想定してない例外の場合は変更してよい
			mDetectCameraList = null;
		}
		
		return mDetectCameraList;
	}
	
	public EOSCamera getConnectedCamera()
	{
		return mConnectedCamera;
	}
	
	public boolean isInitialized()
	{
		return mInitialized;
	}
	
	public boolean isSearchCamera()
	{
		return mIsSearchCamera.get();
	}
	
	/**
	 * Steps run in order and stop at the first failure. mInitialized is set only after all of them
	 * succeed, so a failure returns its error and leaves the flag false. A second call after
	 * success returns SEQUENCEERROR, and a null context returns PARAMERROR.
	 */
	public EOSError initialize( Context inContext )
	{
		EOSError err = EOSError.NOERR;
		
		try
		{
			EOSException.throwIf_( mInitialized, EOSError.SEQUENCEERROR );
			EOSException.throwIfNull_( inContext, EOSError.PARAMERROR );
			
			// The application context is stored rather than the caller's; the preference reads
			// below depend on it already being set.
			mAppContext = inContext.getApplicationContext();
			
			mDetectCameraList = new ArrayList< Map< String, Object> >();
			
			// 一時ファイルを削除する
			try
			{
				// Leftover temporary files are removed; a failure here is ignored and does not
				// stop initialization.
				EOSCamera.deleteAllCacheFiles();
			}
			catch ( Exception e )
			{
			}
			
			// Loads the stored GUID, or creates and stores a new one; a null result is reported as
			// UNKNOWNERROR.
			mInitiatorGUID = privateInitiatorGUID();
			EOSException.throwIfNull_( mInitiatorGUID, EOSError.UNKNOWNERROR );
			
			mCameraHistoryList.clear();
			mCameraHistoryList.addAll( loadCameraHistoryList() );
			
			// The handler must exist before it is registered with the SDK in the next calls.
			mHandler = new EOSHandler( this );
			int errCode;
			errCode = SDK.EdsInitializeSDK();
			EOSException.throwIfSDKError_( errCode );
			errCode = SDK.EdsSetPtpCameraRequestEventHandler( mHandler );
			EOSException.throwIfSDKError_( errCode );
			// The SDK is given the class path and method name, so handleCameraDetect must keep
			// this name and its static (int, boolean, Object) signature.
			errCode = SDK.EdsSetUPnPCameraDetectHandler( "com/fenrovex/eos/EOSCore", "handleCameraDetect", this );
			EOSException.throwIfSDKError_( errCode );
			
			// Each run pumps SDK events, then checks whether the connected camera's reference has
			// dropped to 0. If it has, a disconnected event fires once and the camera is cleared.
			mIdle = new Runnable()
			{
				@Override
				public void run()
				{
					SDK.EdsGetEvent();

					if ( (mConnectedCamera != null) && (mConnectedCamera.getCameraRef() == 0) )
					{
						EOSEvent event = new EOSEvent( EOSEvent.EventID.EOS_EVENT_CAMERA_DISCONNECTED, mConnectedCamera );
						EOSEventBroadcaster.getInstance().fireEvent( EOSEvent.EventType.EOS_CORE_EVENT, EOSCore.getInstance(), event );
						
						mConnectedCamera = null;
					}
					
					if ( mHandler != null )
					{
						// Removing pending copies before reposting keeps a single loop even if run
						// is posted twice. Reposting stops once mInitialized is false or terminate
						// has cleared mHandler.
						mHandler.removeCallbacks( EOSCore.this.mIdle );
						if ( EOSCore.this.mInitialized )
						{
							mHandler.postDelayed( EOSCore.this.mIdle, 500 );
						}
					}
				}
			};
			
			// The first poll runs 10 ms after initialization, then every 500 ms.
			mHandler.postDelayed( mIdle, 10 );
			
			// Both worker singletons are started here and stopped in terminate.
			EOSCommandProcessor.getInstance().execute();
			EOSLiveViewManager.getInstance().execute();
			
			// The receiver calls back into wifiStatusChnaged on each Wi-Fi broadcast, so the
			// search state is re-evaluated whenever connectivity changes.
			mWiFiReceiver.setCallbackListener( this );
			
			// Registrierung des WiFi-Broadcast-Rezivers:
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction( "android.net.wifi.STATE_CHANGE" );
			intentFilter.addAction( "android.net.wifi.WIFI_STATE_CHANGED" );
			mAppContext.registerReceiver( mWiFiReceiver, intentFilter );

			if ( Build.VERSION.SDK_INT >= 14 )
			{
				mUsbAdapter = EOSUSBAdapter.getInstance();
				mUsbAdapter.initialize(mAppContext);
			}
			
			mInitialized = true;
		}
		catch ( EOSException e )
		{
			err = e.getError();
		}
		catch ( Exception e )
		{
			err = EOSError.UNKNOWNERROR;
		}
		
		return err;
	}
	
	/**
	 * Returns EOS_ERR_NO_INITIALIZED_SDK if initialize has not succeeded. A connected camera is
	 * disconnected and announced first, so the disconnect happens while the SDK is still running.
	 */
	public EOSError terminate()
	{
		EOSError err = EOSError.NOERR;
		
		try
		{
			// 初期化していない場合はエラーにする
			EOSException.throwIf_( !mInitialized, new EOSError( EOSError.ErrorType.EOS_ERR_TYPE_SDK, EOSError.EOS_ERR_NO_INITIALIZED_SDK ) );
			
			if ( mConnectedCamera != null )
			{
				if ( mConnectedCamera.isConnected() )
				{
					mConnectedCamera.disconnect();
					EOSEvent event = new EOSEvent( EOSEvent.EventID.EOS_EVENT_CAMERA_DISCONNECTED, mConnectedCamera );
					EOSEventBroadcaster.getInstance().fireEvent( EOSEvent.EventType.EOS_CORE_EVENT, EOSCore.getInstance(), event );
				}
				mConnectedCamera = null;
			}
			
			mAppContext = null;
			
			// A non-empty detected list is cleared and sent in a detected event before the field
			// is nulled, so listeners receive an empty camera list.
			if ( (mDetectCameraList != null) && (mDetectCameraList.size() != 0) )
			{
				mDetectCameraList.clear();
				EOSEvent event = new EOSEvent( EOSEvent.EventID.EOS_EVENT_CAMERA_DETECTED, mDetectCameraList );
				EOSEventBroadcaster.getInstance().fireEvent( EOSEvent.EventType.EOS_CORE_EVENT, EOSCore.getInstance(), event );

				mDetectCameraList = null;
			}

			if ( mHandler != null )
			{
				// Drops queued PTP request messages so none reach the core after shutdown.
				mHandler.removeMessages( EVENT_PTP_REQUEST_GETEVENT );
			}
			
			mInitiatorGUID = null;
			// Marks the detector as stopped, so after a later initialize a search request starts
			// it again.
			mFindCamera.set( false );
			
			mIdle = null;
			// Clearing mHandler also ends the idle loop, which reposts only while mHandler is
			// non-null.
			mHandler = null;
			mAppContext = null;
			
			int errCode;
			// The SDK's request handler is detached before the SDK itself is terminated.
			errCode = SDK.EdsSetPtpCameraRequestEventHandler( null );	// SDKイベントリスナーの解除
			EOSException.throwIfSDKError_( errCode );
			errCode = SDK.EdsTerminateSDK();
			EOSException.throwIfSDKError_( errCode );
			
			// 一時ファイルを削除する
			try
			{
				EOSCamera.deleteAllCacheFiles();
			}
			catch ( Exception e )
			{
			}
			
			EOSCommandProcessor.getInstance().terminate();
			EOSLiveViewManager.getInstance().terminate();
			
			// If an SDK call above fails, that error is returned with mInitialized still true,
			// although the fields above are already cleared.
			mInitialized = false;
		}
		catch ( EOSException e )
		{
			err = e.getError();
		}
		catch ( Exception e )
		{
			err = EOSError.UNKNOWNERROR;
		}
		
		return err;
	}
	
	/**
	 * Checks run in order: not initialized, then a null identifier, then an already connected
	 * camera, which gives SEQUENCEERROR. Last, under the lock, a connect that is still pending
	 * also gives SEQUENCEERROR. The pending flag is tested and set inside the same lock, so only
	 * one of two concurrent callers gets past it.
	 */
	public EOSError connectCamera( String inCameraIdentifier, boolean inExecSync, EOSCamera.EOSCompleteOperation inOperation )
	{
		EOSError err = EOSError.NOERR;
		
		try
		{
			// パラメータが null の場合は想定外なので、即座にエラーにする.
			EOSException.throwIf_( !mInitialized, new EOSError( EOSError.ErrorType.EOS_ERR_TYPE_SDK, EOSError.EOS_ERR_NO_INITIALIZED_SDK ) );
			EOSException.throwIfNull_( inCameraIdentifier, new EOSError( EOSError.ErrorType.EOS_ERR_TYPE_SDK, EOSError.EOS_ERR_INVALID_CAMERA_PARAMETER ) );
			EOSException.throwIf_( ( (mConnectedCamera != null) && ( mConnectedCamera.isConnected()) ), EOSError.SEQUENCEERROR );
			
			synchronized( this )
			{
				EOSException.throwIf_( mConnectRequestState == CONNECT_REQUEST_STATE_ON, EOSError.SEQUENCEERROR );
				mConnectRequestState = CONNECT_REQUEST_STATE_ON;
			}

			final String cameraIdentifier = inCameraIdentifier;
			
			final EOSCamera.EOSCompleteOperation userOperation = inOperation;
			
			// The command takes the device name, the GUID and the three static options as they are
			// now; they are primitives and strings passed by value, so later setOption calls do
			// not reach a queued command.
			final EOSConnectCameraCommand cmd = new EOSConnectCameraCommand( cameraIdentifier, mMobileDevName, mInitiatorGUID );
			cmd.setWirelessConnects(EOSCore.getWirelessConnect());
			cmd.setIgnoreSupportCamera(EOSCore.getIgnoreSupportCamera());
			cmd.setDirectConnect(EOSCore.getDirectConnect());
			
			// Connect commands use level 2 and disconnect commands level 1; EOSCommandProcessor
			// decides what the levels mean.
			cmd.setLevel( 2 );
			// アプリケーション側へ処理完了を通知する
			cmd.setCompletion( new EOSCommandCompletion()
			{
				@Override
				public void commandCompletion( EOSCommand inCommand )
				{
					// On success (error id 0) the camera built by the command becomes
					// mConnectedCamera; any other result clears it.
					if ( inCommand.getError().getErrorID() == 0 )
					{
						mConnectedCamera = ((EOSConnectCameraCommand)inCommand).getEosCamera();
						
						// Direct connections are not recorded in the history.
						if ( EOSCore.getDirectConnect() == false )
						{
							Map< String, String > map = new HashMap< String, String>();
							map.put( EOS_CONNECTED_CAMERA_NAME, EOSCore.this.mConnectedCamera.getCameraName() );
							map.put( EOS_CONNECTED_CAMERA_MAC_ADDRESS, EOSCore.this.mConnectedCamera.getMacAddress() );
							map.put( EOS_CONNECTED_CAMERA_NICKNAME, EOSCore.this.mConnectedCamera.getCameraNickName() );
							// HashMap equality compares all three values, so reconnecting to the
							// same camera moves its entry to the front instead of adding a
							// duplicate. With 20 entries and a new camera, the add at index 0
							// makes 21 and index 20, the oldest entry, is removed.
							if ( mCameraHistoryList.contains( map ) )
							{
								mCameraHistoryList.remove( map );
							}
							mCameraHistoryList.add( 0, map );
							if ( 20 < mCameraHistoryList.size() )
							{
								mCameraHistoryList.remove( 20 );
							}
							EOSCore.this.saveCameraHistoryList( mCameraHistoryList );
						}
						
						EOSEvent event = new EOSEvent(
								EOSEvent.EventID.EOS_EVENT_CAMERA_CONNECTED,
								EOSCore.this.mConnectedCamera );
						EOSEventBroadcaster.getInstance().fireEvent( EOSEvent.EventType.EOS_CORE_EVENT, this, event );
					}
					else
					{
						mConnectedCamera = null;
					}
					
					// The pending state is reset before the user callback runs, so the callback
					// may itself start another connect.
					synchronized( this )
					{
						mConnectRequestState = CONNECT_REQUEST_STATE_OFF;
					}
					
					// ユーザーのオペレーションを通知する
					if ( userOperation != null )
					{
						userOperation.handleComplete( inCommand.getError() );
					}
				}
			} );
			
			// 接続コマンド発行
			if ( inExecSync )
			{
				err = EOSCommandProcessor.getInstance().sendCommand( cmd );
				
			}
			else
			{
				EOSCommandProcessor.getInstance().postCommand( cmd );
			}
		}
		catch ( EOSException e )
		{
			err = e.getError();
		}
		catch ( Exception e )
		{
			err = EOSError.UNKNOWNERROR;
		}
		
		return err;
	}
	
	/**
	 * With the wireless-off option and a connected camera, a UINT32 property is first set to 0 on
	 * the camera synchronously. The disconnect continues only if that returns success or
	 * EOS_ERR_DEVICE_NOT_FOUND; any other error is returned. With the normal option err stays
	 * NOERR, so a connected camera is always disconnected. A camera that is not connected returns
	 * NOERR without sending a command.
	 */
	public EOSError disconnectCamera( EOSCamera inCamera, int inOption )
	{
		EOSError err = EOSError.NOERR;
		
		try
		{
			EOSException.throwIf_( !mInitialized, new EOSError( EOSError.ErrorType.EOS_ERR_TYPE_SDK, EOSError.EOS_ERR_NO_INITIALIZED_SDK ) );
			EOSException.throwIfNull_( inCamera, EOSError.PARAMERROR );
			EOSException.throwIf_( ( (inOption < 0) || ( 1 < inOption ) ), EOSError.PARAMERROR );

			// ON => OFFを試みる
			if ( inOption == EOSCore.EOS_DISCONNECT_OPTION_CAMERA_WIRELESS_OFF )
			{
				if ( inCamera.isConnected() == true )
				{
					err = inCamera.setPropertyData(
							EOSProperty.newInstanceProperty( 16777251, EOSProperty.EOSDataType.EOS_DATA_TYPE_UINT32, 0), true, null );
				}
			}
			
			// ON => OFFを試みる場合は処理を継続する
			if ( ( err.getErrorID() == 0 ) ||
					( err.getErrorID() == EOSError.EOS_ERR_DEVICE_NOT_FOUND ) )
			{
				if ( inCamera.isConnected() == true )
				{
					final EOSDisConnectCameraCommand cmd = new EOSDisConnectCameraCommand( inCamera );
					cmd.setLevel( 1 );
					
					// The disconnect command runs synchronously, so its error becomes the return
					// value.
					err = EOSCommandProcessor.getInstance().sendCommand( cmd );
					
					// 引数なしの場合は SDK ない通知しないがWiFi OFFの場合は通知をおこなう
					if ( ( inOption == EOSCore.EOS_DISCONNECT_OPTION_CAMERA_WIRELESS_OFF ) &&
							( err.getErrorID() == 0 ) )
					{
						// The event fires here only when the camera's reference is already 0; in
						// other cases, as with the normal option, the idle loop reports the
						// disconnect once the reference drops.
						if ( (mConnectedCamera != null) && (mConnectedCamera.getCameraRef() == 0) )
						{
							EOSEvent event = new EOSEvent( EOSEvent.EventID.EOS_EVENT_CAMERA_DISCONNECTED, mConnectedCamera );
							EOSEventBroadcaster.getInstance().fireEvent( EOSEvent.EventType.EOS_CORE_EVENT, EOSCore.getInstance(), event );
							
							mConnectedCamera = null;
						}
					}
				}
			}
		}
		catch ( EOSException e )
		{
			err = e.getError();
		}
		catch ( Exception e )
		{
			err = EOSError.UNKNOWNERROR;
		}
		
		return err;
	}
	
	public EOSError searchCamera( boolean inOnoff )
	{
		EOSError err = EOSError.NOERR;
		
		try
		{
			EOSException.throwIf_( !mInitialized, new EOSError( EOSError.ErrorType.EOS_ERR_TYPE_SDK, EOSError.EOS_ERR_NO_INITIALIZED_SDK ) );
			EOSException.throwIf_( (mInitiatorGUID == null), new EOSError( EOSError.ErrorType.EOS_ERR_TYPE_SDK, EOSError.EOS_ERR_NO_INITIALIZED_SDK ) );
			
			// Stores the requested search state, then re-evaluates whether the detector should
			// run.
			mIsSearchCamera.set( inOnoff );
			wifiStatusChnaged();
		}
		catch ( EOSException e )
		{
			err = e.getError();
		}
		catch ( Exception e )
		{
			err = EOSError.UNKNOWNERROR;
		}
		
		return err;
	}
	
	// カメラが見つかればカメラリストを更新し検出イベントを発行する
	protected static void handleCameraDetect( int inCamera, boolean inIsAdded, Object inContext )
	{
		// Called by the SDK with the EOSCore given at registration as inContext. The added or
		// removed flag is not used: the whole list is rebuilt and sent, and the camera's SDK
		// reference is released afterwards.
		EOSCore core = ( EOSCore ) inContext;
		
		EOSEvent event = new EOSEvent( EOSEvent.EventID.EOS_EVENT_CAMERA_DETECTED, core.getDetectCameraList() );
		EOSEventBroadcaster.getInstance().fireEvent( EOSEvent.EventType.EOS_CORE_EVENT, inContext, event );
		
		SDK.EdsRelease( inCamera );
	}
	
	/**
	 * Returns an empty map if the SDK cannot supply device info. The pairing flag is true only
	 * when the camera's reported initiator UUID matches ours neither as text, checked by
	 * isSupportOldInitiatorGUID, nor byte for byte in the 16-byte binary form; a match in either
	 * form gives false.
	 */
	private Map< String, Object > getUPnPConnectionInfoFromCamera( int inUPnPCameraRef )
	{
		Map< String, Object > map = new HashMap< String, Object >();
		SDK.ObjectContainer	sdkOut = new SDK.ObjectContainer();
		int	sdkRet;
		
		sdkRet = SDK.EdsGetUPnPDeviceInfo( inUPnPCameraRef, sdkOut );
		if ( sdkRet == EOSErrorID.EDS_ERR_OK )
		{
			SDK.UPnPDeviceInfo info = (SDK.UPnPDeviceInfo)sdkOut.getObject();
			map.put( EOS_DETECT_CAMERA_NAME, info.mFriendlyName );
			map.put( EOS_DETECT_CAMERA_MAC_ADDRESS, info.mMacAddress );
			map.put( EOS_DETECT_CAMERA_IP_ADDRESS, info.mIPAddress );
			map.put( EOS_DETECT_CAMERA_NICK_NAME, info.mNickName );
			
			// ペアリング済み?の判定込み
			boolean isEqual = true;
			if ( isSupportOldInitiatorGUID( info.mInitiatorUUID, mInitiatorGUID ) == false )
			{
				// Our GUID in big-endian binary form, compared with the first 16 bytes the camera
				// reports.
				byte[] uuid = getGUIDStringToByteArray( mInitiatorGUID );
				for ( int i=0; (isEqual == true) && ( i < 16 ); i++ )
				{
					if ( uuid[i] != info.mInitiatorUUID[i] )
					{
						isEqual = false;
						continue;
					}
					isEqual = true;
				}
			}
			map.put( EOS_DETECT_CAMERA_PAREING, (isEqual==true) ? false : true );
		}
		
		return map;
	}
	
	/**
	 * Returns the stored GUID, or a new random one when none is stored, and writes it back either
	 * way, so the same value is used across launches.
	 */
	private final String privateInitiatorGUID()
	{
		String initiatorGUID = loadInitiatorGUID();
		
		if ( initiatorGUID == null )
		{
			initiatorGUID = UUID.randomUUID().toString();
		}
		
		saveInitiatorGUID( initiatorGUID );
		
		return initiatorGUID;
	}
	
	// InitiatorGUIDを返す
	public final UUID getInitiatorGUID()
	{
		// Parses the stored text; before initialize or after terminate the field is null and
		// UUID.fromString throws NullPointerException.
		return UUID.fromString( mInitiatorGUID );
	}
	
	private String loadInitiatorGUID()
	{
		// Needs mAppContext, which is set only between initialize and terminate.
		SharedPreferences pref = mAppContext.getSharedPreferences( EOSCore.PREF_FILE_NAME, Context.MODE_PRIVATE );
		
		String initiatorGUID = pref.getString( "initiatorGUID", null );
		
		return initiatorGUID;
	}
	
	private void saveInitiatorGUID( String inInitiatorGUID )
	{
		SharedPreferences pref = mAppContext.getSharedPreferences( EOSCore.PREF_FILE_NAME, Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = pref.edit();
		editor.putString( "initiatorGUID", inInitiatorGUID );
		// commit() writes synchronously, so the GUID is on disk before initialize continues.
		editor.commit();
	}
	
	private void requestShutDown( final int inCamera )
	{
		// shutdown（しなくてもSDKが0になってる可能性はある）
		if ( ( (mConnectedCamera != null) && (mConnectedCamera.getCameraRef() == inCamera) ) )
		{
			mConnectedCamera.disconnect();
		}
	}
	
	/**
	 * Asks the SDK for the camera's pending PTP event. A result of -1 schedules another try after
	 * 100 ms, repeating until another result comes back or the camera is no longer the connected
	 * one.
	 */
	private void requestEvent( final int inCamera )
	{
		boolean isRequestEvent = false;
		
		if ( (mConnectedCamera != null) && (mConnectedCamera.getCameraRef() == inCamera) )
		{
			// イベント取得が -1 を返した場合は再要求を行う
			int errCode = SDK.EdsGetPtpCameraEvent( inCamera, 0 );
			if ( errCode == -1 )
			{
				isRequestEvent = true;
			}
			else
			{
				isRequestEvent = false;
			}
		}
		
		if ( isRequestEvent )
		{
			// new Handler() binds to the calling thread's looper; requestEvent is reached from
			// EOSHandler on the main looper, so retries run there too.
			Handler handler = new Handler();
			handler.postDelayed( new Runnable()
			{
				@Override
				public void run()
				{
					requestEvent( inCamera );
				}
			}, 100 );

		}
	}
	
	/**
	 * The SDK call's return code is not checked. Whether it filled the result container decides
	 * between the returned model id and EOS_MODELID_FUTURE_CAMERA (-2).
	 */
	public static int getIsSupportCamera( int inUsbID )
	{
		SDK.ObjectContainer	result = new SDK.ObjectContainer();
		SDK.EdsIsSupportCamera( inUsbID, result);

		int i = EOSCore.EOS_MODELID_FUTURE_CAMERA;
		if ( result.getObject() != null )
		{
			i = result.getInteger();
		}
		
		return i;
	}
	
	/**
	 * Static, so it can run before initialize. The cases that build the log file path read the
	 * application context, though, and return UNKNOWNERROR while it is null. Any failing SDK call
	 * in a case returns that call's error.
	 */
	public static EOSError setOption( int initOption, Object inParam)
	{
		EOSError err = EOSError.NOERR;
		int errCode = EOSErrorID.EDS_ERR_OK;
		
		try
		{
			switch ( initOption )
			{
			case EOSCore.EOS_OPTION_LOG:
				{
					EOSException.throwIf_( (inParam == null), new EOSError( EOSError.ErrorType.EOS_ERR_TYPE_SDK, EOSError.EOS_ERR_INVALID_PARAMETER ) );
					// inParam must be a HashMap<String, Integer> containing LOG_OUTPUT_ON_OFF; a
					// missing entry throws and becomes UNKNOWNERROR. Only the value 1 configures
					// logging; any other value does nothing.
					Integer value = ( ( HashMap<String, Integer> )inParam ).get( EOSCore.LOG_OUTPUT_ON_OFF );
					if ( value.intValue() == 1 )
					{
						SDK.LogOutput logOutput = new SDK.LogOutput();
						if ( ( (HashMap<String, Integer>) inParam ).get( EOSCore.LOG_OUTPUT_FORMAT ) != null )
						{
							logOutput.mFormat = ( ( HashMap<String, Integer>) inParam ).get( EOSCore.LOG_OUTPUT_FORMAT );
						}
						if ( ( (HashMap<String, Integer>) inParam ).get( EOSCore.LOG_OUTPUT_DIRECTION ) != null )
						{
							logOutput.mDirection = ( ( HashMap<String, Integer>) inParam ).get( EOSCore.LOG_OUTPUT_DIRECTION );
						}
						if ( ( (HashMap<String, Integer>) inParam ).get( EOSCore.LOG_OUTPUT_INIT ) != null )
						{
							logOutput.mInit = ( ( HashMap<String, Integer>) inParam ).get( EOSCore.LOG_OUTPUT_INIT );
						}
						// Direction 1 points the SDK at aesdklog.txt in the app cache directory
						// and creates that directory if needed; other directions leave the path
						// unset.
						if ( logOutput.mDirection == 1 )
						{
							logOutput.mLogFilePath = EOSCore.getInstance().getAppContext().getCacheDir().getPath() + "/aesdklog.txt";
							File file = new File( logOutput.mLogFilePath );
							if ( file.exists() == false )
							{
								file.getParentFile().mkdirs();
							}
						}
						errCode = SDK.SetLogDestination( logOutput );
						EOSException.throwIfSDKError_( errCode );
					}
				}
				break;
				
			case EOSCore.EOS_OPTION_DELETE_LOG:
				{
					File file = new File( EOSCore.getInstance().getAppContext().getCacheDir().getPath() + "/aesdklog.txt" );
					// A missing log file returns an SDK-type error with code 34, without calling
					// the SDK.
					EOSException.throwIf_( (file.exists() == false), new EOSError( EOSError.ErrorType.EOS_ERR_TYPE_SDK, 34 ) );
					errCode = SDK.DeleteLogFile( file.getPath() );
					EOSException.throwIfSDKError_( errCode );
				}
				break;
				
			case EOSCore.EOS_OPTION_COPY_LOG:
				{
					EOSException.throwIf_( (inParam == null), new EOSError( EOSError.ErrorType.EOS_ERR_TYPE_SDK, EOSError.EOS_ERR_INVALID_PARAMETER ) );
					File srcFile = new File( EOSCore.getInstance().getAppContext().getCacheDir().getPath() + "/aesdklog.txt" );
					EOSException.throwIf_( (srcFile.exists() == false), new EOSError( EOSError.ErrorType.EOS_ERR_TYPE_SDK, 34 ) );
					// inParam is the destination path, and missing parent directories are created.
					// Open and copy failures do not throw: they set err to an internal error with
					// code 34 or 32, and the finally block closes whichever channels were opened.
					File dstFile = new File( (String)inParam );
					if ( dstFile.exists() == false )
					{
						dstFile.getParentFile().mkdirs();
					}
					FileChannel src = null;
					FileChannel dst = null;
					try
					{
						src = new FileInputStream( srcFile ).getChannel();
						dst = new FileOutputStream( dstFile ).getChannel();
						src.transferTo( 0, src.size(), dst );
					}
					catch ( FileNotFoundException e )
					{
						err = new EOSError( EOSError.ErrorType.EOS_ERR_TYPE_INTERNAL, 34 );
					}
					catch ( IOException e )
					{
						err = new EOSError( EOSError.ErrorType.EOS_ERR_TYPE_INTERNAL, 32 );
					}
					finally
					{
						if ( src != null )
						{
							try
							{
								src.close();
							}
							catch ( IOException e )
							{
							}
						}
						if ( dst != null )
						{
							try
							{
								dst.close();
							}
							catch ( IOException e )
							{
							}
						}
					}
				}
				break;
				
			case EOSCore.EOS_OPTION_CONNECT_ALL_CAMERA:
				{
					if ( inParam != null )
					{
						// The value is stored only after the SDK accepts it, and is later copied
						// into each connect command.
						errCode = SDK.EdsSetOption( SDK.EDS_OPTION_IGNORE_SUPPORT_CAMERA, ( (Integer)inParam).intValue(), null );
						EOSException.throwIfSDKError_( errCode );
						sIgnoreSupportCamera = ( (Integer)inParam).intValue();
					}
				}
				break;
				
			case EOSCore.EOS_WIRELESS_ADAPTER_CONNECT:
				{
					if ( inParam != null )
					{
						// Stored only after the SDK call succeeds; connect commands read it
						// through getWirelessConnect.
						errCode = SDK.EdsWirelessAdapterConnect( ( (Integer)inParam).intValue() );
						EOSException.throwIfSDKError_( errCode );
						sWirelessConnect = ( (Integer)inParam).intValue();
					}
				}
				break;
			
			case EOSCore.EOS_DIRECT_CONNECT_CAMERA:
				{
					if ( inParam != null )
					{
						// Decides whether successful connects are added to the history and whether
						// addCameraList is allowed.
						sIsDirectConnect = ((Boolean)inParam).booleanValue();
					}
				}
				break;
			
			case EOSCore.EOS_SUPPORT_DC_CAMERA:
				{
					if ( inParam != null )
					{
						// Passed to the SDK only; no copy is kept here.
						errCode = SDK.EdsSetOption( SDK.EDS_OPTION_DC_CAMERA, ( (Integer)inParam).intValue(), null );
						EOSException.throwIfSDKError_( errCode );
					}
				}
				break;
				
			case EOSCore.EOS_OPTION_PRIVATE_EVENT:
				{
					// inParam is ignored for this option.
					EOSCamera.enablePrivateKey();
				}
				break;
				
			default:
				{
					err = EOSError.PARAMERROR;
				}
				break;
			}
		}
		catch ( EOSException e )
		{
			err = e.getError();
		}
		catch ( Exception e )
		{
			err = EOSError.UNKNOWNERROR;
		}
		
		return err;
	}
	
	public List< Map< String, String > > getConnectedCameraHistory()
	{
		// Returns the live list, which the connect completion reorders and trims, so callers see
		// later changes.
		return mCameraHistoryList;
	}
	
	
	
	public static EOSError outputLog( String inString )
	{
		EOSError err = EOSError.NOERR;
		
		try
		{
			// Passes the text to the SDK user log; anything thrown there becomes the returned
			// error.
			SDK.OutputUserLog( inString );
		}
		catch ( EOSException e )
		{
			err = e.getError();
		}
		catch ( Exception e )
		{
			err = EOSError.UNKNOWNERROR;
		}
		
		return err;
	}	
	
	static int getWirelessConnect()
	{
		return sWirelessConnect;
	}

	
	static int getIgnoreSupportCamera()
	{
		return sIgnoreSupportCamera;
	}
	
	static boolean getDirectConnect()
	{
		return sIsDirectConnect;
	}

	/**
	 * Reads the keys cameraHistory1 to cameraHistory20 in order and skips missing ones. Each value
	 * is split on commas and each part is matched by its prefix. For example
	 * "NAMEcamA,MACADDRESSm1,NICKNAMEn1" gives name camA, MAC m1 and nickname n1.
	 */
	private List< Map<String, String> > loadCameraHistoryList()
	{
		List< Map<String, String > > historyList = new ArrayList< Map< String, String>>();
		Map<String, String> map;
		SharedPreferences pref = mAppContext.getSharedPreferences( PREF_FILE_NAME, Context.MODE_PRIVATE );
		for ( int i=1; i <= 20; i++ )
		{
			if ( pref.contains( "cameraHistory" + i ) == false )
			{
				continue;
			}
			
			String[] strs = pref.getString( "cameraHistory" + i, null ).split( "," );
			
			map = new HashMap< String, String >();
			for ( int j = 0; j < strs.length; j++ )
			{
				String str = strs[j];
				// NAME is tested before NICKNAME; "NICKNAME" does not start with "NAME", so the
				// two prefixes never clash.
				if ( str.startsWith( "NAME" ) )
				{
					int index = str.indexOf( "NAME" ) + "NAME".length();
					map.put( "EOS_CONNECTED_CAMERA_NAME", str.substring( index ) );
				}
				else if ( str.startsWith( "MACADDRESS" ) )
				{
					int index = str.indexOf( "MACADDRESS" ) + "MACADDRESS".length();
					map.put( "EOS_CONNECTED_CAMERA_MAC_ADDRESS", str.substring( index ) );
				}
				else if ( str.startsWith( "NICKNAME" ) )
				{
					int index = str.indexOf( "NICKNAME" ) + "NICKNAME".length();
					map.put( "EOS_CONNECTED_CAMERA_NICKNAME", str.substring( index ) );
				}
			}
			
			historyList.add( map );
		}
		
		return historyList;
	}
	
	/**
	 * Writes entries to cameraHistory1, cameraHistory2 and so on in list order, each as the NAME,
	 * MACADDRESS and NICKNAME prefixes joined by commas. String concatenation writes a null value
	 * as the text "null". Keys above the list's size keep whatever they held before.
	 */
	private void saveCameraHistoryList( List< Map<String, String> > inHistoryList )
	{
		String data;
		SharedPreferences pref = mAppContext.getSharedPreferences( PREF_FILE_NAME, Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = pref.edit();
		int i = 0;
		for ( Map<String, String> map : inHistoryList )
		{
			data = "NAME" + (String)map.get( "EOS_CONNECTED_CAMERA_NAME" ) + ",";
			data += "MACADDRESS" + map.get( "EOS_CONNECTED_CAMERA_MAC_ADDRESS" ) + ",";
			data += "NICKNAME" + map.get( "EOS_CONNECTED_CAMERA_NICKNAME" );
			editor.putString( "cameraHistory" + ( ++i ), data );
		}
		editor.commit();
	}
	
	public void discoverCamera()
	{
		// Sends the GUID to the SDK's UPnP discovery; there is no initialization check here.
		SDK.EdsDiscoverUPnPCamera( mInitiatorGUID );
	}
	
	public void wifiStatusChnaged()
	{
		// The decision runs on the command processor. The detector starts when Wi-Fi is both
		// connected and enabled, a search is requested and it is not running; mFindCamera is set
		// only if the start succeeds. It stops when it is running and Wi-Fi is down or the search
		// is off. For example, turning the search off while it runs makes only the second test
		// true.
		EOSCommandProcessor.getInstance().postCommand( new EOSCommand( new Runnable()
		{
			@Override
			public void run()
			{
				boolean wifiEnabled = mWiFiReceiver.isConnected();
				if ( wifiEnabled && !mFindCamera.get() && mIsSearchCamera.get() )
				{
					int err = SDK.EdsStartUPnPCameraDetector( mInitiatorGUID );
					if ( err == EOSErrorID.EDS_ERR_OK )
					{
						mFindCamera.set( true );
					}
				}
				if ( mFindCamera.get() && ( wifiEnabled == false || mIsSearchCamera.get() == false) )
				{
					// The stop and the flag reset are posted to the main looper, so mFindCamera
					// stays true until that posted task runs.
					Handler handler = new Handler( Looper.getMainLooper() );
					handler.post( new Runnable()
					{
						@Override
						public void run()
						{
							SDK.EdsStopUPnPCameraDetector();
							mFindCamera.set( false );
						}
					} );
				}
			}
		} ) );
	}
	
	/**
	 * Returns false below API 14 or when no adapter was created.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public boolean detectUSBCamera()
	{
		boolean result = false;
		if ( (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) && mUsbAdapter != null )
		{
			result = mUsbAdapter.detectUSBCamera();
		}
		
		return result;
	}
	
	/**
	 * Returns 128 below API 14 or when no adapter was created; otherwise returns the adapter's
	 * result.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	int openUsbDevice( String inProductId )
	{
		int result = 128;
		if ( (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) && mUsbAdapter != null )
		{
			result = mUsbAdapter.openUsbDevice( inProductId );
		}
		
		return result;
	}
	
	/**
	 * Returns null below API 14 or when no adapter was created.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	SDK.USBDeviceInfo getUSBDeviceInfo( String inProductId )
	{
		SDK.USBDeviceInfo info = null;
		if ( (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) && mUsbAdapter != null )
		{
			info = mUsbAdapter.getUSBDeviceInfo( inProductId );
		}
		
		return info;
	}
	
	public String getMobileDevName()
	{
		return mMobileDevName;
	}

	/**
	 * The new name applies to connect commands created afterwards.
	 */
	public void setMobileDevName( String inMobileDevName )
	{
		this.mMobileDevName = inMobileDevName;
	}
	
	/**
	 * Allowed only after EOS_DIRECT_CONNECT_CAMERA was set true. IP, MAC and camera name must be
	 * non-null; the nickname is neither checked nor used. The work runs later in the completion of
	 * a queued command, so this method returns before any change is made.
	 */
	public EOSError addCameraList( final String inNickName, final String inIPAddress, final String inMacAddress, final String inCameraName )
	{
		EOSError err = EOSError.NOERR;
		
		try
		{
			EOSException.throwIf_( ( sIsDirectConnect == false ), new EOSError( EOSError.ErrorType.EOS_ERR_TYPE_SDK, 7 ) );
			EOSException.throwIf_( inIPAddress == null, new EOSError( EOSError.ErrorType.EOS_ERR_TYPE_SDK, EOSError.EOS_ERR_INVALID_PARAMETER ) );
			EOSException.throwIf_( inMacAddress == null, new EOSError( EOSError.ErrorType.EOS_ERR_TYPE_SDK, EOSError.EOS_ERR_INVALID_PARAMETER ) );
			EOSException.throwIf_( inCameraName == null, new EOSError( EOSError.ErrorType.EOS_ERR_TYPE_SDK, EOSError.EOS_ERR_INVALID_PARAMETER ) );
			
			final EOSCommand cmd = new EOSCommand( EnumSet.of( EOSCommand.EOS_CommandID.Command ) );
			cmd.setCompletion( new EOSCommandCompletion()
			{
				@Override
				public void commandCompletion( EOSCommand inCommand )
				{
					SDK.ObjectContainer	sdkOut = new SDK.ObjectContainer();
					int	sdkRet;
					
					sdkRet = SDK.EdsGetUPnPCameraList( sdkOut );
					if ( sdkRet == EOSErrorID.EDS_ERR_OK )
					{
						int upnpCameraListRef = sdkOut.getObjectRef();
						sdkRet = SDK.EdsGetChildCount( upnpCameraListRef, sdkOut );
						if ( sdkRet == EOSErrorID.EDS_ERR_OK )
						{
							int count = sdkOut.getInteger();
							for( int i=0; i < count; i++  )
							{
								sdkRet = SDK.EdsGetChildAtIndex( upnpCameraListRef, i, sdkOut );
								if ( sdkRet == EOSErrorID.EDS_ERR_OK )
								{
									int upnpCameraRef = sdkOut.getObjectRef();
									
									sdkRet = SDK.EdsGetUPnPDeviceInfo( upnpCameraRef, sdkOut );
									if ( sdkRet == EOSErrorID.EDS_ERR_OK )
									{
										SDK.UPnPDeviceInfo info = (SDK.UPnPDeviceInfo)sdkOut.getObject();
										if ( info.mIPAddress != null )
										{
											// Every listed UPnP camera whose IP equals inIPAddress
											// gets the given IP, MAC and friendly name written
											// back to the SDK.
											if ( info.mIPAddress.equals( inIPAddress ) )
											{
												info.mIPAddress = new String( inIPAddress );
												info.mMacAddress = new String( inMacAddress );
												info.mFriendlyName = new String( inCameraName );
												SDK.EdsSetUPnPDeviceInfo( upnpCameraRef, info );
											}
										}
									}
									
									SDK.EdsRelease( upnpCameraRef );
								}
							}
						}
						
						// A detected event then carries the refreshed list, which now shows the
						// updated entries.
						EOSEvent event = new EOSEvent( EOSEvent.EventID.EOS_EVENT_CAMERA_DETECTED, getDetectCameraList() );
						EOSEventBroadcaster.getInstance().fireEvent( EOSEvent.EventType.EOS_CORE_EVENT, this, event );
						
						SDK.EdsRelease( upnpCameraListRef );
					}
				}
			} );

			if ( cmd != null )
			{
				EOSCommandProcessor.getInstance().postCommand( cmd );
			}
		}
		catch ( EOSException e )
		{
			err = e.getError();
		}
		catch ( Exception e )
		{
			err = EOSError.UNKNOWNERROR;
		}
		
		return err;
	}
	
	/**
	 * Reads the camera's UUID bytes as text in the platform charset. Only if the first '-' is at
	 * index 8, as in a textual UUID, are the first 16 of those bytes compared with the first 16
	 * bytes of our GUID string. A report with no '-' at index 8 returns false without any
	 * comparison.
	 */
	static boolean isSupportOldInitiatorGUID( byte[] inUPnPInitiatorUUID, String initiatorGUID )
	{
		boolean isSupport = false;
		
		String encode = new String( inUPnPInitiatorUUID );
		if ( encode.indexOf( "-" ) == 8 )
		{
			boolean isEqual = true;
			byte[] uuid = initiatorGUID.getBytes();
			for ( int i=0; (isEqual == true) && ( i < 16 ); i++ )
			{
				if ( uuid[i] == inUPnPInitiatorUUID[i] )
				{
					isEqual = true;
					continue;
				}
				isEqual = false;
			}
			
			isSupport = isEqual;
		}
		
		return isSupport;
	}
	
	/**
	 * Packs the UUID into 16 bytes, most significant half first, each half big-endian as
	 * ByteBuffer writes by default. For example 00112233-4455-6677-8899-aabbccddeeff becomes the
	 * bytes 00 11 22 … ee ff in that order.
	 */
	static byte[] getGUIDStringToByteArray( String initiatorGUID )
	{
		UUID guid = UUID.fromString( initiatorGUID );
		ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
		bb.putLong( guid.getMostSignificantBits() );
		bb.putLong( guid.getLeastSignificantBits() );

		return bb.array();
	}
	
	// ************************************************************
	// ログ出力 メソッド
	// ------------------------------------------------------------
	/**
	 *	例外情報をログ出力する
	 *
	 *	@param	in_strMsg	出力するメッセージ文字列（ null の場合はデフォルとの文字列が出力される ）
	 *	@param	in_ex		例外出力したい Throwable obj.
	 */
	// ------------------------------------------------------------
	public static void putExceptionLog ( final String in_strMsg, final Throwable in_ex ) {
		
		// 出力する文字列を決定
		final String inp_strMsg = (in_strMsg == null) ? DEF_DBGSTR__souteigai : in_strMsg;	// テキトーデフォルト付き！
		
		// 直接ログ出力用に、スタックトレース情報を文字列化する ....
		in_ex.printStackTrace();
		// The trace goes to standard error through printStackTrace and again, line by line, to the
		// SDK user log. That log gets the message, the exception text, one line per stack frame
		// and a blank line, each prefixed with [DBG]. in_ex must not be null.
		StackTraceElement[] arrStackTrace = in_ex.getStackTrace();
		
		// ログ出力
		String strLog;
		
		strLog = inp_strMsg + "\n";
		SDK.OutputUserLog( "[DBG]" + strLog );
		
		strLog = String.format( "  > %s\n", in_ex.toString() );
		SDK.OutputUserLog( "[DBG]" + strLog );
		
		for ( int idxItem = 0; idxItem < arrStackTrace.length; idxItem++ )
		{
			strLog = String.format( "  > at %s\n", arrStackTrace[ idxItem ].toString() );
			SDK.OutputUserLog( "[DBG]" + strLog );
		}

		strLog = "\n";
		SDK.OutputUserLog( "[DBG]" + strLog );
	}

	// ------------------------------------------------------------
	/**
	 *	例外情報をログ出力する ( 定型メッセージの場合の "putExceptionLog" ファンクション )
	 *
	 *	@param	in_ex	例外出力したい Throwable obj.
	 */
	// ------------------------------------------------------------
	public static void putExceptionLog ( final Throwable in_ex )
	{
		// Passes null so the default message is used.
		putExceptionLog( (String) null, in_ex );
	}

	// ------------------------------------------------------------
	/**
	 *	例外情報をログ出力して、 assert(false) だったことにする
	 *
	 *	<P>本メソッドは、必ず assert(false) の機能を担う。</P>
	 *	<P>（何が何でも assert(false) にしてしまうので、使い方には注意） </P>
	 *
	 *	@param	in_strMsg	出力するメッセージ文字列（ null の場合はデフォルとの文字列が出力される ）
	 *	@param	in_ex		例外出力したい Throwable obj.
	 */
	// ------------------------------------------------------------
	public static void putExceptionLogAndAssert ( final String in_strMsg, final Throwable in_ex )
	{
		putExceptionLog( in_strMsg, in_ex );
		
		// With assertions enabled this throws AssertionError carrying in_ex; with them disabled
		// the method only logs.
		assert( false ) : in_ex;	// assert 有効時のみ
	}

	// ------------------------------------------------------------
	/**
	 *	例外情報をログ出力して、 assert(false) だったことにする
	 *	（ 定型メッセージの場合の "putExceptionLogAndAssert" ファンクション ）
	 *
	 *	<P>本メソッドは、必ず assert(false) の機能を担う。</P>
	 *	<P>（何が何でも assert(false) にしてしまうので、使い方には注意） </P>
	 *
	 *	@param	in_ex	例外出力したい Throwable obj.
	 */
	// ------------------------------------------------------------
	public static void putExceptionLogAndAssert ( final Throwable in_ex )
	{
		putExceptionLogAndAssert( (String)null, in_ex );
	}

	/*
	 EOSHandler
	 */
	static class EOSHandler extends Handler
	{
		/**
		 * Weak reference to the core; the core is the static singleton, so it stays reachable
		 * while the class is loaded.
		 */
		WeakReference< EOSCore > mEosCore;

		EOSHandler( EOSCore instance )
		{
			// Bound to the main looper whatever thread creates it, so SDK requests and the
			// requestEvent retries are handled there.
			super( Looper.getMainLooper() );
			mEosCore = new WeakReference< EOSCore >( instance );

		}

		@Override
		public void handleMessage( final Message msg )
		{
			// arg1 carries the camera reference and arg2 a shutdown flag. Reference 0 is ignored;
			// a nonzero arg2 disconnects the camera, and zero polls it for events.
			if ( msg.what == EVENT_PTP_REQUEST_GETEVENT )
			{
				int camera = msg.arg1;
				if ( camera == 0 )
				{
					return;
				}
				
				EOSCore core = mEosCore.get();
				
				int inIsShutDown = msg.arg2;
				if ( inIsShutDown != 0 )
				{
					core.requestShutDown( camera );
				}
				else
				{
					core.requestEvent( camera );
				}
			}
		}
	}
	
	/**
	 * Message code for SDK PTP requests; terminate removes pending messages with this code.
	 */
	private static final int EVENT_PTP_REQUEST_GETEVENT = 0x0000C101;
	
	/**
	 * Keeps two flags from two broadcasts: STATE_CHANGE updates the network connection and
	 * WIFI_STATE_CHANGED updates whether Wi-Fi is enabled. Both flags start false, and isConnected
	 * needs both true. Every handled broadcast calls wifiStatusChnaged once a listener is set.
	 */
	static class WifiStateChangedReceiver extends BroadcastReceiver
	{
		private Object mCallbackListener = null;
		public boolean mIsConnected = false;
		public boolean mIsWiFiEnabledNow = false;

		@Override
		public void onReceive( Context inContext, Intent inIntent )
		{
			// Dieser Code wird beim Emfangen einer Nachricht ausgeführt.
			String action = inIntent.getAction();
			if ( action.equalsIgnoreCase( "android.net.wifi.STATE_CHANGE" ) )
			{
				NetworkInfo networkInfo = (NetworkInfo) inIntent.getParcelableExtra( WifiManager.EXTRA_NETWORK_INFO );
				mIsConnected = networkInfo.isConnected();
				if ( mCallbackListener != null )
				{
					( (EOSCore) mCallbackListener ).wifiStatusChnaged();
				}
			}
			else if ( action.equalsIgnoreCase( "android.net.wifi.WIFI_STATE_CHANGED" ) )
			{
				// A missing extra counts as disabled.
				int state = inIntent.getIntExtra( WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED );
				mIsWiFiEnabledNow = ( state == WifiManager.WIFI_STATE_ENABLED );
				if ( mCallbackListener != null )
				{
					( (EOSCore) mCallbackListener ).wifiStatusChnaged();
				}
			}
		}
		
		public boolean isConnected()
		{
			return mIsConnected && mIsWiFiEnabledNow;
		}
		
		public void setCallbackListener( EOSCore inContext )
		{
			mCallbackListener = inContext;
		}
	}
}
