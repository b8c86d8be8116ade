/*
 * Drives a camera connection from tag-supplied Wi-Fi details while a progress dialog shows each
 * stage. onCreate reads the SSID, BSSID, passphrase and address from the launching intent and
 * schedules startWifiConnect. That runnable arms a three-minute watchdog started in onResume and
 * calls connectWifi, which retries joining the camera network every five seconds until TheApp
 * accepts it. TheApp then reports network changes through notifyWiFiStatusChanged, which triggers
 * directConnectCamera, and handleEvent finishes once the camera reports connected. Every cancel
 * path (dialog button, back, leaving the app, timeout, connect failure) goes through
 * cancelConnectProcedure, which restores the phone's other saved networks before finishing.
 */
package jp.co.fenrovex.ic.eos.eosremote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrovex.eos.EOSCamera;
import com.fenrovex.eos.EOSCore;
import com.fenrovex.eos.EOSError;
import com.fenrovex.eos.EOSEvent;
import com.fenrovex.eos.EOSEventListener;

import java.lang.reflect.Method;
import java.util.List;

public class AutoConnectActivity extends Activity implements EOSEventListener , TheApp.TheAppI {	
	/**
	 * Id passed to showDialog and matched in onCreateDialog to build the progress dialog.
	 */
	static final int DIALOG_CONNECT_SEQUENCE = 0;
	/**
	 * Value stored under AUTO_CONNECT_RESULT when the watchdog gives up, so the caller can tell a
	 * timeout from other cancellations.
	 */
	static final int RESULT_TIMEOUT = 1;
	// connect state
	private static final int CONNECT_REQ_NONE = 0;
	/**
	 * Set once TheApp.connectWifi returns a configuration; after that, connectWifi does nothing
	 * and notifyWiFiStatusChanged starts reacting.
	 */
	private static final int CONNECT_REQ_WIFI = 1;


	private enum ConnectStatus{
		CONNECT_STATE_INITIALIZED,
		CONNECT_STATE_SSID_SEARCH,
		CONNECT_STATE_WIFI_JOIN,
		CONNECT_STATE_CAMERA_CONNECT,
		CONNECT_STATE_CONNECTED;
	}

	/**
	 * 1000 * 60 * 3 = 180000 ms, measured from mConnectProcStartTime by the watchdog thread.
	 */
	private static final int	  WAIT_CONNECT_TIME   = 1000 * 60 * 3; // wait connect time(3min)

	// for NFC
	private NfcAdapter mNfcAdapter;
	private PendingIntent mPendingIntent;


	/**
	 * Intent extra keys the launching activity must use; the flag at this key decides whether the
	 * other extras are read at all.
	 */
	static final String IS_NFC_CAMERA_CONNECT= 	new String( "IS_AUTO_CAMERA_CONNECTION");
	static final String NFC_CAMERA_CONNECT_SSID= 		new String( "AUTO_CAMERA_CONNECT_SSID");
	static final String NFC_CAMERA_CONNECT_BSSID=		new String( "AUTO_CAMERA_CONNECT_BSSID");
	static final String NFC_CAMERA_CONNECT_PASS= 		new String( "AUTO_CAMERA_CONNECT_PASS");
	static final String NFC_CAMERA_CONNECT_IP_ADDRESS= new String( "AUTO_CAMERA_CONNECT_IP_ADDRESS");
	static final String NFC_CAMERA_CONNECT_WTIME=		new String( "AUTO_CAMERA_CONNECT_WTIME");
	static final String NFC_CAMERA_CONNECT_CAMERA_NAME=		new String( "AUTO_CAMERA_CONNECT_CAMERA_NAME");
	static final String AUTO_CONNECT_RESULT = 		new String( "auto connect result");

	private String mNfcSsidString="";
	private String mNfcPpassString="";
	private String mNfcBssidString="";
	private String mNfcIpaddString="";
	private String mNfcWtimeString = "";
	private String mNfcCameraNameString = "";

	/**
	 * Written from the connectWifi worker thread and read on the main thread in
	 * notifyWiFiStatusChanged.
	 */
	private int mConnectReq=CONNECT_REQ_NONE;
	private View mDialogLayout = null;
	private Handler mHandler = new Handler();

	startWifiConnect mStartWiFiConnectProc = null;

	private Thread mConnectTimeoutThread = null;
	private volatile boolean mRequestStopConnectTimeoutThread = false;
	/**
	 * Zero means no join attempt has started yet, which keeps the watchdog idle.
	 */
	private volatile long mConnectProcStartTime = 0;

	/**
	 * Read by the delayed retry in connectWifi and by notifyWiFiStatusChanged, so a cancel stops
	 * further join attempts.
	 */
	private volatile boolean isCanceledConnection = false;


	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// showDialog must run first: it creates the dialog through onCreateDialog, which assigns
		// mDialogLayout before the lines below use it.
		showDialog(DIALOG_CONNECT_SEQUENCE, null);
		Intent data=getIntent();
		boolean isNfcCameraConnect=data.getBooleanExtra(IS_NFC_CAMERA_CONNECT, false);
		if(isNfcCameraConnect==true){
			mNfcSsidString= data.getStringExtra(NFC_CAMERA_CONNECT_SSID);
			mNfcPpassString=data.getStringExtra(NFC_CAMERA_CONNECT_PASS);
			mNfcBssidString=data.getStringExtra(NFC_CAMERA_CONNECT_BSSID);
			mNfcIpaddString=data.getStringExtra(NFC_CAMERA_CONNECT_IP_ADDRESS);
			mNfcWtimeString=data.getStringExtra(NFC_CAMERA_CONNECT_WTIME);
			mNfcCameraNameString = data.getStringExtra(NFC_CAMERA_CONNECT_CAMERA_NAME);
			// A null, empty or "000000" BSSID skips the whole automatic start, so no join is
			// scheduled.
			if((mNfcBssidString != null) && (!mNfcBssidString.equals("")) && (!mNfcBssidString.equals("000000"))){
				mNfcBssidString=mNfcBssidString.toUpperCase();
				// Assumes twelve hex digits; for example "a1b2c3d4e5f6" becomes
				// "A1:B2:C3:D4:E5:F6", the colon form later compared against
				// WifiConfiguration.BSSID in cancelConnectProcedure.
				mNfcBssidString=String.format("%s:%s:%s:%s:%s:%s",mNfcBssidString.substring(0, 2),
						mNfcBssidString.substring(2, 4),
						mNfcBssidString.substring(4, 6),
						mNfcBssidString.substring(6, 8),
						mNfcBssidString.substring(8, 10),
						mNfcBssidString.substring(10, 12));

				((TextView) mDialogLayout.findViewById(R.id.nfc_connect_ssid_text)).setVisibility(View.INVISIBLE);
				mStartWiFiConnectProc = new startWifiConnect();
				if(mNfcWtimeString != null){
					// The wait extra is taken as milliseconds, less one second: "5000" schedules
					// the start after 4000 ms. Without the extra the default is 500 * 7 * 2 = 7000
					// ms.
					int wtime = Integer.valueOf(mNfcWtimeString);
					mHandler.postDelayed(mStartWiFiConnectProc, wtime - 1000);
				} else {
					mHandler.postDelayed(mStartWiFiConnectProc, (500 * 7 * 2));
				}
			}
		}else{
			mNfcSsidString="";
			mNfcPpassString="";
			mNfcBssidString="";
			mNfcIpaddString="";
			mNfcWtimeString="";

		}

		// INITIALIZED hides every progress and finish marker, then SSID_SEARCH shows only the
		// search spinner.
		updateConnectState( ConnectStatus.CONNECT_STATE_INITIALIZED );
		updateConnectState( ConnectStatus.CONNECT_STATE_SSID_SEARCH);
		((TheApp) getApplication()).requestOthreWifiAutoEnable( false );

		// The adapter is fetched only with NFC permission; a null adapter skips foreground
		// dispatch in onResume and onPause.
		if(TheApp.hasNFCPermission) {
			mNfcAdapter  = android.nfc.NfcAdapter.getDefaultAdapter(this);
		}else {
			mNfcAdapter = null;
		}
		// SINGLE_TOP makes a tag scanned during foreground dispatch come back to this running
		// instance instead of opening a new one.
		mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,
				this.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

	}
	@Override
	protected void onResume() {
		super.onResume();

		EOSCore.getInstance().searchCamera(false);

		((TheApp) getApplication() ).InitEDSDK( this );
		((TheApp) getApplication()).setStatusChangeListener( this );

		// Keeps the screen on while the connection is pending; onPause clears the flag.
		getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );

		if(mNfcAdapter != null) {
			mNfcAdapter.enableForegroundDispatch(this, mPendingIntent,
					TheApp.mNdefFilters, TheApp.mTechList);
		}

		// The flag is reset because onPause sets it; without this a thread restarted after a pause
		// would exit at once.
		mRequestStopConnectTimeoutThread = false;
		mConnectTimeoutThread = new Thread( new Runnable(){

			@Override
			public void run()
			{
				// Checks every 3 s. The deadline counts only after startWifiConnect has set
				// mConnectProcStartTime.
				while( mRequestStopConnectTimeoutThread == false )
				{
					if(mConnectProcStartTime != 0 && System.currentTimeMillis() > mConnectProcStartTime + WAIT_CONNECT_TIME)
					{
						// ConnectTimeout
						if( ( EOSCore.getInstance().getConnectedCamera() ) == null || ( EOSCore.getInstance().getConnectedCamera().isConnected() == false ) )
						{
							mHandler.post(new Runnable(){
								@Override
								public void run(){
									Intent intent = new Intent();
 									intent.putExtra(AUTO_CONNECT_RESULT, RESULT_TIMEOUT);
									setResult( RESULT_CANCELED, intent ) ;
									cancelConnectProcedure();
								}
							});
							break;
						}
						continue;
					}

					try {
						Thread.sleep(3000);
					}
					catch (InterruptedException e) {
						// onPause interrupts this thread, which wakes the sleep and ends the loop
						// alongside the stop flag.
						break;
					}
				}
			}
		});
		mConnectTimeoutThread.start();
	}

	@Override
	protected void onPause() {
		((TheApp) getApplication() ).ExitEDSDK( this );
		((TheApp) getApplication() ).setStatusChangeListener( null );

		// The flag and the interrupt together stop the watchdog, whether it is sleeping or in the
		// middle of a check.
		mRequestStopConnectTimeoutThread = true;
		if( mConnectTimeoutThread != null )
		{
			mConnectTimeoutThread.interrupt();
			mConnectTimeoutThread = null;
		}

		((TheApp) getApplication()).requestOthreWifiAutoEnable( true );
		if(mNfcAdapter != null) {
			mNfcAdapter.disableForegroundDispatch(this);
		}

		getWindow().clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
		super.onPause();
	}

	@Override
	protected void onUserLeaveHint(){
		// Pressing home or switching apps abandons the attempt entirely, with the same
		// restore-and-finish path as a manual cancel.
		cancelConnectProcedure();
		super.onUserLeaveHint();
	}

	@SuppressWarnings("deprecation")
	@Override
	@Deprecated
	protected Dialog onCreateDialog(int id, Bundle args){
		Dialog dlg = null;

		switch(id){
		case DIALOG_CONNECT_SEQUENCE:
			// Builds the dialog view that mDialogLayout keeps. updateProgressState toggles its
			// progress and finish markers.
			LayoutInflater inflater = LayoutInflater.from(this);			//DialogのLayout InflaterをActiviを元に生成
			mDialogLayout = inflater.inflate(R.layout.nfc_connect_dialog,
					(ViewGroup) findViewById(R.id.nfc_connect_root_layout));

			dlg = new AlertDialog.Builder(this)				//Alert Dialog のBuilderをThisで生成
			.setView(mDialogLayout)	//ここまで指定したLayoutInflaterをDialogに投入
			.setNegativeButton(
					 R.string.alert_dialog_cancel,
					 new DialogInterface.OnClickListener()
					 {
					 	@Override
					 	public void onClick(DialogInterface dialog,
									int which)
							{
							cancelConnectProcedure();
						}
					 }
			).create();
			// Touching outside the dialog does nothing, while back and the cancel button both lead
			// to cancelConnectProcedure.
			dlg.setCanceledOnTouchOutside(false);
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					cancelConnectProcedure();
				}
			});
			break;
		default:
			break;
		}
		return dlg;


	}
	
	/**
	 * Calls the manager's getWifiApState by reflection and returns true only when it yields 3. Any
	 * reflection failure is logged and gives false.
	 */
	public boolean getWifiApState(){
		boolean bRet = false;
		WifiManager WiFi = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		if( WiFi != null ){
			try{
				Method methodWifiApState = WiFi.getClass().getMethod("getWifiApState");
				int i = (Integer)methodWifiApState.invoke(WiFi);
				if( i == 3 ){
					bRet = true;
				}
			}
		    catch( Exception	e ){
		    	Log.e("AutoConnectActivity","Exception" + e );
		    	e.printStackTrace();
		    }
		}
		return bRet;		
	}

	/**
	 * Calls isWifiApEnabled by reflection and compares its string form to "true". An exception
	 * leaves the result false.
	 */
	private boolean isWifiTethering(){
		boolean bRet = false;
		WifiManager WiFi = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		if( WiFi != null ){
			try{
				Method methodIsWifiApEnabled = WiFi.getClass().getMethod("isWifiApEnabled");
				if( "true".equals(methodIsWifiApEnabled.invoke(WiFi).toString())){
					bRet = true;					
				}
			}
		    catch( Exception	e ){
		    	e.printStackTrace();
		    }
		}
		return bRet;
	}



	/**
	 * Tears down the attempt and always ends with finish().
	 */
	private void cancelConnectProcedure(){
		// Set first so a retry already queued by connectWifi, or a network callback arriving now,
		// does not restart the join.
		isCanceledConnection = true;
		if(mStartWiFiConnectProc != null){
			mHandler.removeCallbacks(mStartWiFiConnectProc);
		}

		// With a live camera session, only the camera is disconnected. The Wi-Fi restore below
		// runs only when no session exists.
		if (((EOSCore.getInstance().getConnectedCamera()) != null)
				&& (EOSCore.getInstance().getConnectedCamera().isConnected())) {
			EOSCore.getInstance().disconnectCamera(
					EOSCore.getInstance().getConnectedCamera(), 1);
		}else{
			//PFが復帰したあと、CameraのAPに接続されているか（コネクト待ち状態か）を確認
			boolean needCleanUpCameraAP = true;
			if(((TheApp) getApplication()).isWiFiEnabled() &&
					((TheApp) getApplication()).IsValidAPExist())
			{
				String WiFiAPName = ((TheApp) getApplication()).getWiFiAPName();
				if( WiFiAPName != null )
				{
					// Case-insensitive match means the phone is still joined to the camera
					// network. That network is dropped and another saved network is brought back
					// instead of removing the camera entry.
					if(WiFiAPName.compareToIgnoreCase(mNfcSsidString)==0)
					{
						//Current AP is Camera
						//Re-Enable previous wifi AP
						needCleanUpCameraAP = false;
						WifiManager wifi = (WifiManager) AutoConnectActivity.this
								.getSystemService(Context.WIFI_SERVICE);
						if( wifi != null )
						{
							//Note:disconnect the camera wifi ap setting to realize utempt to restore the previous wifi AP setting .
							wifi.disconnect();
							ReEnableWifiConfig();
							String targetSSID = "";
							boolean isValidAP = false;
							targetSSID = "\"" + mNfcSsidString + "\"" ;
							// Takes the first saved, enabled network (other than the camera) whose
							// quoted SSID appears in the current scan results, and enables it
							// while disabling the rest.
							for(WifiConfiguration tempConfig : wifi.getConfiguredNetworks())
							{
								if(tempConfig.SSID.compareToIgnoreCase(targetSSID)==0){
									//Ignore Camera AP
									continue;
								}
								
								if(tempConfig.status != WifiConfiguration.Status.ENABLED){
									//Only consider enabled ap settings
									continue;
								}
								
								List<ScanResult> cScanLists = wifi.getScanResults();
								for (ScanResult tempResult : cScanLists)
								{
									String strUpdateSSID = "\"" + tempResult.SSID + "\"" ;		// 引用符付きに変更
									if( strUpdateSSID.compareToIgnoreCase(tempConfig.SSID) == 0 )
									{
										isValidAP=true;
										break;
									}
								}
								
								if(isValidAP)
								{
									//Active the first valid AP link setting that user connected ago.
									wifi.enableNetwork(tempConfig.networkId, true);
									break;
								}
							}
							
							//Enable all existed WiFi access point.
							ReEnableWifiConfig();
						}
					}
				}
			}
			
			// Reached when the phone is not on the camera network: the saved camera entry is
			// deleted only if both the quoted SSID and the colon-form BSSID match.
			if(needCleanUpCameraAP==true)
			{	
				ReEnableWifiConfig();
				String targetSSID = "";
 					targetSSID = "\"" + mNfcSsidString + "\"" ;
				WifiManager wifi = (WifiManager) AutoConnectActivity.this.getSystemService(Context.WIFI_SERVICE);
				if( wifi != null )
				{
					List<WifiConfiguration> configurations = wifi.getConfiguredNetworks();
					if(configurations!=null)
					{
						for(WifiConfiguration tempConfig : configurations)
						{
							if(tempConfig!=null)
							{
								if((targetSSID.compareToIgnoreCase(tempConfig.SSID) == 0) && 
										(tempConfig.BSSID!=null) && (mNfcBssidString!=null) && (mNfcBssidString.compareToIgnoreCase(tempConfig.BSSID)==0))
								{
									wifi.removeNetwork(tempConfig.networkId);
									if(android.os.Build.VERSION.SDK_INT >= 21) {
										// On API 21 and later, Wi-Fi is switched off and on after
										// removal.
										doWifiOffOn();
									}
									break;
								}
							}
						}
					}
				}
			}
		}


		finish();
	}



	/**
	 * Every state currently goes straight to updateProgressState.
	 */
	private void updateConnectState( ConnectStatus inState )
	{
		switch( inState )
		{
			default:
				updateProgressState( inState );
				break;
		}
	}

	/**
	 * Each stage hides the previous spinner, shows its check mark and starts its own spinner. Only
	 * INITIALIZED checks mDialogLayout for null.
	 */
	private void updateProgressState( ConnectStatus inState )
	{
		switch( inState )
		{
			case CONNECT_STATE_INITIALIZED:
				if( mDialogLayout != null )
				{
					mDialogLayout.findViewById(R.id.nfc_search_progress)
							.setVisibility(View.INVISIBLE);
					mDialogLayout.findViewById(R.id.nfc_search_finish)
							.setVisibility(View.INVISIBLE);
					mDialogLayout.findViewById(R.id.nfc_connect_progress)
							.setVisibility(View.INVISIBLE);
					mDialogLayout.findViewById(R.id.nfc_connect_finish)
							.setVisibility(View.INVISIBLE);
					mDialogLayout.findViewById(
							R.id.nfc_camera_connect_progress).setVisibility(
							View.INVISIBLE);
					mDialogLayout.findViewById(R.id.nfc_camera_connect_finish)
							.setVisibility(View.INVISIBLE);
				}
				break;
			case CONNECT_STATE_SSID_SEARCH:
				mDialogLayout.findViewById(R.id.nfc_search_progress).setVisibility(View.VISIBLE);
				break;
			case CONNECT_STATE_WIFI_JOIN:
				mDialogLayout.findViewById(R.id.nfc_search_progress)
						.setVisibility(View.INVISIBLE);
				mDialogLayout.findViewById(R.id.nfc_search_finish)
						.setVisibility(View.VISIBLE);
				mDialogLayout.findViewById(R.id.nfc_connect_progress)
						.setVisibility(View.VISIBLE);
				break;
			case CONNECT_STATE_CAMERA_CONNECT:
				mDialogLayout.findViewById(R.id.nfc_connect_progress)
						.setVisibility(View.INVISIBLE);
				mDialogLayout.findViewById(R.id.nfc_connect_finish)
						.setVisibility(View.VISIBLE);
				mDialogLayout.findViewById(R.id.nfc_camera_connect_progress)
						.setVisibility(View.VISIBLE);
				break;
			case CONNECT_STATE_CONNECTED:
				mDialogLayout.findViewById(R.id.nfc_camera_connect_progress)
						.setVisibility(View.INVISIBLE);
				mDialogLayout.findViewById(R.id.nfc_camera_connect_finish)
						.setVisibility(View.VISIBLE);
				break;
		}
	}

	/**
	 * Runs on a new thread because TheApp.connectWifi is called here. A non-null configuration
	 * counts as success and sets mConnectReq, so any later call returns without acting.
	 */
	public void connectWifi( final String ssid, final String bssid , final String KEY){
		new Thread(new Runnable() {
			public void run() {

				if (mConnectReq == CONNECT_REQ_NONE) {

					mHandler.post(new Runnable() {
						public void run() {
							updateConnectState(ConnectStatus.CONNECT_STATE_WIFI_JOIN);
						}
					});

					// Saved network SSIDs are quoted, matching the quoted form compared in
					// cancelConnectProcedure and ReEnableWifiConfig.
					String setSsid = "\"" + ssid + "\"";

					WifiConfiguration config = ((TheApp) getApplication())
							.connectWifi(setSsid, bssid, KEY);

					if (config != null)
					{
						mConnectReq = CONNECT_REQ_WIFI;
					}
					else
					{
						// retry after a delay unless the connection was canceled
						mHandler.postDelayed( new Runnable(){
							@Override
							public void run(){
								// The retry is posted to the main handler, but connectWifi starts
								// a fresh worker thread each time.
								if(isCanceledConnection == false)connectWifi(ssid, bssid , KEY);
							}
						}, 5000 );
					}

				}
			}
		}).start();
	}


	@Override
	public void handleEvent(EOSEvent.EventType inEventType,
							Object inObject,
							EOSEvent inEvent) {
		// Any other event is ignored. A connected camera completes the dialog and closes the
		// activity.
		if (inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_CAMERA_CONNECTED) {
			updateConnectState(ConnectStatus.CONNECT_STATE_CONNECTED);
			finish();
		}
	}
	@Override
	public void notifyWiFiStatusChanged(
			WiFiChangeType inChangeType) {

		if(((TheApp) getApplication()).isWiFiEnabled() &&
				((TheApp) getApplication()).IsValidAPExist()){
			final String WiFiAPName = ((TheApp) getApplication()).getWiFiAPName();

			// Reacts only after a join was requested and the current network name equals the tag
			// SSID exactly (case-sensitive, unlike cancelConnectProcedure).
			if ((mConnectReq == CONNECT_REQ_WIFI)
					&& WiFiAPName.equals(mNfcSsidString)) {
				if(isCanceledConnection){
					this.cancelConnectProcedure();
				}else{
					directConnectCamera();
				}
			}
		}

	}
	private void directConnectCamera()
	{
		// Does nothing when a camera is already connected, so repeated Wi-Fi callbacks do not
		// start a second connect.
		EOSCamera camera = EOSCore.getInstance().getConnectedCamera();
		if(camera ==null){
			// The option is set true for this connect and set back to false at the end of the
			// completion callback, whatever the outcome.
			EOSCore.setOption(268435461, true);
			String Identifer = mNfcIpaddString ;

			updateConnectState(ConnectStatus.CONNECT_STATE_CAMERA_CONNECT);
			EOSCore.getInstance().connectCamera(Identifer,
					false,
					new EOSCamera.EOSCompleteOperation(){
				@Override
				public void handleComplete(EOSError err){
					boolean isPass=false;
					// On API 21 and later, DEVICE_NOT_FOUND is treated like success. Any other
					// nonzero error cancels the whole procedure.
					if(err.getErrorID()== EOSError.EOS_ERR_DEVICE_NOT_FOUND &&
							android.os.Build.VERSION.SDK_INT >= 21)
					{
						isPass=true;
					}
					if(err.getErrorID() != 0 &&
							isPass==false){
						cancelConnectProcedure();
					}else{
						if((EOSCore.getInstance().getConnectedCamera() ) != null){
							TheApp.isNfcConnect = true;

							// The tag-supplied name, address and BSSID are replaced by a fixed
							// name and empty strings before being recorded in the camera list and
							// on the camera.
							mNfcCameraNameString = "Canon EOS M3";
							mNfcIpaddString = "";
							mNfcBssidString ="";

 							EOSCore.getInstance().addCameraList( null
									,mNfcIpaddString
									,mNfcBssidString
									,mNfcCameraNameString);
							//Note:Set camera name.
							EOSCore.getInstance().getConnectedCamera().setCameraName(mNfcCameraNameString);
							//Note:Set camera mac address.
							EOSCore.getInstance().getConnectedCamera().setMacAddress(mNfcBssidString);

							((TheApp) getApplication()).mStrCameraName =
									EOSCore.getInstance().getConnectedCamera().getCameraName();

							//Note:Save the connected camera's mac address.
							SharedPreferences pref = getSharedPreferences(
									TheApp.PREF_FILENAME, MODE_PRIVATE);
							// Stores the connected camera's MAC address (empty here) under the
							// camera-name preference key. commit writes synchronously.
							SharedPreferences.Editor e = pref.edit();
							e.putString(TheApp.PREF_KEY_CAMERANAME,
									EOSCore.getInstance().getConnectedCamera().getMacAddress());
							e.commit();

						}
						if(android.os.Build.VERSION.SDK_INT >= 21)
						{
							EOSCamera camera = EOSCore.getInstance().getConnectedCamera();
						}
					}

					EOSCore.setOption(268435461, false);
				}
			});
		}
	}
	class startWifiConnect implements Runnable {
		/**
		 * Runs on the main thread after the delay set in onCreate.
		 */
		public void run(){
			if(((TheApp) getApplication()).isWiFiEnabled() &&
					((TheApp) getApplication()).IsValidAPExist()) {
				final String WiFiAPName = ((TheApp) getApplication()).getWiFiAPName();
				if( WiFiAPName != null )
				{
					// Shows the toast only when the phone is already on some named network,
					// warning that it will switch to the camera network.
					if(WiFiAPName.compareTo("") != 0) {
						Toast toast = Toast.makeText(AutoConnectActivity.this,
								R.string.msg_nfc_change_to_camera_ap,
								Toast.LENGTH_LONG);
						toast.show();
					}
				}
			}
			// Setting the start time arms the watchdog; the three-minute limit counts from here.
			mConnectProcStartTime = System.currentTimeMillis();
			connectWifi(mNfcSsidString, mNfcBssidString, mNfcPpassString);
		   }
		};

	/**
	 * Only when Wi-Fi is on: turns it off, spins until the manager reports it off, turns it back
	 * on and spins until it reports on, all on the calling thread.
	 */
	public void doWifiOffOn(){
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		if(wifiManager.isWifiEnabled()) {

			wifiManager.setWifiEnabled(false);

			while (wifiManager.isWifiEnabled())
			{

			}
			wifiManager.setWifiEnabled(true);
			while (wifiManager.isWifiEnabled()!=true)
			{

			}
		}

		return ;
	}
	/**
	 * Enables every saved network in the DISABLED state except the camera SSID (exact quoted
	 * match), without forcing a connection, and then saves the configuration list.
	 */
	private void ReEnableWifiConfig()
	{
		WifiManager wifi = (WifiManager) AutoConnectActivity.this.getSystemService(Context.WIFI_SERVICE);
		if( wifi != null )
		{
			String WiFiAPName="";
			WiFiAPName =((TheApp) getApplication()).getWiFiAPName();
			if( (WiFiAPName != null) && (WiFiAPName.compareTo("") == 0) ){

			}

			String WiFiAPNameWithQuot = "\"" + mNfcSsidString + "\"";

			List<WifiConfiguration> configurations =  wifi.getConfiguredNetworks();
			if(configurations!=null)
			{
				for(WifiConfiguration tempConfig : wifi.getConfiguredNetworks())
				{
					//Note:Enable all disabled AP configuration except camera AP configuration
					if((tempConfig.status == WifiConfiguration.Status.DISABLED) &&
							(!WiFiAPNameWithQuot.equals(tempConfig.SSID)))
					{
						// Passing false leaves the other saved networks enabled, unlike the
						// exclusive call in cancelConnectProcedure.
						wifi.enableNetwork(tempConfig.networkId, false );
						wifi.updateNetwork(tempConfig);
					}
				}

				wifi.saveConfiguration();
			}
		}
	}

}
