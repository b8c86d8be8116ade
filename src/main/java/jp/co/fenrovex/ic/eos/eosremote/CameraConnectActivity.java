/*
 * Lists the cameras that the EOS library has detected, lets the user connect to one, and shows
 * connection status and the current Wi-Fi access point name. onResume initialises the SDK through
 * the application object, starts the camera search and registers this activity for Wi-Fi notices,
 * and onPause undoes those steps. Library events arrive in handleEvent, which refreshes the list
 * and the top message and can start MainActivity after a connection. Row taps and each row's
 * connect button lead to connectCameraProc. That method disconnects any other camera, connects by
 * MAC address and saves the address in SharedPreferences. The list field mCameraList is shared
 * with the inner CameraListAdapter, which reads it directly each time the list is drawn.
 */
package jp.co.fenrovex.ic.eos.eosremote;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrovex.eos.EOSCamera;
import com.fenrovex.eos.EOSCore;
import com.fenrovex.eos.EOSError;
import com.fenrovex.eos.EOSEvent;
import com.fenrovex.eos.EOSEventListener;

import java.util.List;
import java.util.Map;

/*-----------------------------------------------
 * カメラ接続画面Activity
-----------------------------------------------*/
public class CameraConnectActivity extends Activity implements EOSEventListener, TheApp.TheAppI
{
	/**
	 * Delay in milliseconds between the connected event and starting MainActivity, used only when
	 * auto transition is on.
	 */
	private static final int DELAYTIME_START_ACTIVITY  =	1000;	
	/**
	 * Set from the "IS_AUTO_TRANSITION" intent extra; it stays false when the extra is absent.
	 */
	Boolean mIsAutoTransition = false;
	/**
	 * Detected cameras, one map per camera, keyed by "EOS_DETECT_CAMERA_*" strings; reassigned in
	 * onResume and RefreshCameraList and read by the adapter and connectCameraProc.
	 */
	List<Map<String, Object>> mCameraList;
	CameraListAdapter mAdapter;

	/*-----------------------------------------------
	 * カメラ接続画面が表示された
	-----------------------------------------------*/
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Layoutの設定
		setContentView(R.layout.camera_connect);

		Intent data = getIntent();
		// The current field value (false) is passed as the default, so a missing extra keeps auto
		// transition off.
		mIsAutoTransition = data.getBooleanExtra("IS_AUTO_TRANSITION", mIsAutoTransition);

		((ImageView)findViewById(R.id.btn_return_back)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		((Button)findViewById(R.id.button_guide)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// The button disables itself before launching the guide, so a second tap cannot
				// open a second guide screen; onResume enables it again on return.
				if (((Button)findViewById(R.id.button_guide)).isEnabled()) {
					// 重複押下制限
					((Button)findViewById(R.id.button_guide)).setEnabled(false);
					Intent intent = new Intent(CameraConnectActivity.this, CameraConnectGuideActivity.class);
					startActivity(intent);
				}
			}
		});

		// UIスレッドのハンドラを生成する
		mHandler = new Handler();

		// ListViewのアダプタを登録する
		ListView listview = (ListView)findViewById(R.id.detectCameraListView);
		// The adapter has no copy of the list; every call reads mCameraList, so after a
		// reassignment the view only needs to be invalidated.
		mAdapter = new CameraListAdapter() ;
		listview.setAdapter(mAdapter);
		listview.setDivider(getResources().getDrawable(R.drawable.camera_connect_divider));

		// A tap on a row connects to that row's camera, the same path the row's connect button
		// takes for a camera that is not connected.
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id){
				// カメラに接続する
				connectCameraProc(position);
			}});
	}

	/*-----------------------------------------------
	 * カメラ接続画面が復帰した
	-----------------------------------------------*/
	@Override
	protected void onResume()
	{
		// Order matters here: the SDK is initialised before the search starts and before the
		// detected list is read, and the listener is registered before the Wi-Fi label is drawn.
		super.onResume();

		((TheApp)getApplication()).notifyActivityResumed();
		// ＳＤＫの初期化
		((TheApp)getApplication()).InitEDSDK(this);

		// カメラの検索を開始する
		EOSCore.getInstance().searchCamera( true );
		((TheApp)getApplication()).setStatusChangeListener(this);
		updateWiFiStatusDisplay();

		// 検出したカメラのリストを更新
		mCameraList = EOSCore.getInstance().getDetectCameraList();

		// Redraws the rows from the list just fetched.
		mAdapter.notifyDataSetInvalidated();

		// Picks the top message: "disconnected" when nothing is detected, otherwise a refresh
		// (which may auto-connect) when no camera is connected, otherwise the "connecting" message
		// for a connected camera.
		if(mCameraList.size() == 0){
            Disp_TopMessage( 1 );
        }else if( EOSCore.getInstance().getConnectedCamera() == null){
			RefreshCameraList();
	   	}else if(EOSCore.getInstance().getConnectedCamera() != null && EOSCore.getInstance().getConnectedCamera().isConnected()){
            Disp_TopMessage(10);
        }

		((Button)findViewById(R.id.button_guide)).setEnabled(true);
	}

	/*-----------------------------------------------
	 * カメラ接続画面から中断する
	-----------------------------------------------*/
	@Override
	protected void onPause()
	{
		((TheApp)getApplication()).ExitEDSDK(this);
		((TheApp)getApplication()).setStatusChangeListener(null);
		((TheApp)getApplication()).notifyActivityPaused();
		// The SDK is released and the listener cleared before the superclass call, so no Wi-Fi
		// notice reaches this screen while it is paused.
		super.onPause();
	}

	/*-----------------------------------------------
	 * イベントを受信した
	-----------------------------------------------*/
	@Override
	public void handleEvent(final EOSEvent.EventType inEventType, final Object inObject, final EOSEvent inEvent)
	{
		// These three events change the detected set or which row counts as connected, so all rows
		// are redrawn.
		if( inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_CAMERA_DETECTED ||
			inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_CAMERA_CONNECTED ||
			inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_CAMERA_DISCONNECTED )
		{
			mAdapter.notifyDataSetInvalidated();
		}

		if( inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_CAMERA_CONNECTED ){
			Disp_TopMessage( 3 );
			if(mIsAutoTransition) {
				Handler hdl = new Handler();
				// A fresh Handler is created for each connected event, and the MainActivity start
				// runs 1000 ms later.
				hdl.postDelayed(new startMainActivityHandler(), DELAYTIME_START_ACTIVITY);
			}
		} else if( inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_CAMERA_DISCONNECTED ){
			Disp_TopMessage( 5 );
		} else if( inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_CAMERA_DETECTED ){
			// A new detection may make a saved camera available, so the refresh also tries an
			// automatic connect.
			RefreshCameraList();
		}
	}

	/*-----------------------------------------------
	 * Ｗｉ−Ｆｉの状態が変化したことを通知された
	 *	@param[in] inChangeType	変化種類
	-----------------------------------------------*/
	@Override
	public void notifyWiFiStatusChanged(TheApp.TheAppI.WiFiChangeType inChangeType)
	{
		updateWiFiStatusDisplay();
	}

	/*-----------------------------------------------
	 * カメラ接続する
	-----------------------------------------------*/
	private void connectCameraProc( int i_position )
	{
		// Ignores taps when the list is empty or the position falls outside it, for example
		// position 3 in a list of 3 entries.
		if( mCameraList.size() <= 0 )
		{
			// 未検出なので何もしない
			return;
		}
		if( i_position < 0 || mCameraList.size() <= i_position )
		{
			// 不正なパラメータなので何もしない
			return;
		}
		Map<String,Object> listEntry = mCameraList.get(i_position);
		if(listEntry == null){
			// パラメータがないので何もしない
			return;
		}
		// The value checked here is the MAC address, and it is also what connectCamera is given as
		// the target.
		String cameraName = (String) listEntry.get( "EOS_DETECT_CAMERA_MAC_ADDRESS" );
		if( cameraName == null || cameraName == "" ){
			// カメラ名がないのでなにもしない
			return;
		}
		EOSCamera camera = EOSCore.getInstance().getConnectedCamera(); 
		// Compares MAC addresses ignoring case, so "AA:bb" and "aa:BB" count as the same camera
		// and the screen only reports that it is already connected.
		if( camera != null &&
			camera.getMacAddress().compareToIgnoreCase((String) mCameraList.get(i_position).get( "EOS_DETECT_CAMERA_MAC_ADDRESS" )) == 0 )
		{
			// 接続先なので不要
            Disp_TopMessage(9);
			return;
		}
		else
		{
			// 別のカメラに接続済みの場合は一旦切断
			if( camera != null )
			{
				Disp_TopMessage( 5 );
				// Only one camera is connected at a time, so the current one is disconnected
				// before the new connect request.
				EOSCore.getInstance().disconnectCamera( EOSCore.getInstance().getConnectedCamera(), 1 );
			}
			
			Disp_TopMessage(11);
			// The connect runs asynchronously; its result arrives in handleComplete, and message
			// 11 stays on screen until then.
			EOSCore.getInstance().connectCamera( cameraName, false, new EOSCamera.EOSCompleteOperation() {
				@Override
				public void handleComplete(EOSError err)
				{
					// On success the connected camera's MAC is stored under PREF_KEY_CAMERANAME,
					// and message 3 is then shown; any error other than unsupported camera leaves
					// the top message unchanged.
					if( err.getErrorID() == 0 )
					{
						//*** 接続カメラ保存領域の取得
						if (EOSCore.getInstance().getConnectedCamera() != null) {
							SharedPreferences pref =
								getSharedPreferences(TheApp.PREF_FILENAME, 0);
							//*** 保存変数
							SharedPreferences.Editor e = pref.edit();
							//*** 設定データ更新
							e.putString(TheApp.PREF_KEY_CAMERANAME,
								    EOSCore.getInstance().getConnectedCamera().getMacAddress());
							// commit writes the preference at once, before the connected message
							// is shown.
							e.commit();
							Disp_TopMessage( 3 );
						}
					}
					else if( err.getErrorID() == EOSError.EOS_ERR_NOTSUPPORT_CAMERA_CONNECTION )
					{
						// 未対応カメラ
						Disp_TopMessage(17);
					}
				}
				});
		}
	}

	/*-----------------------------------------------
	 * カメラリストを更新する
	-----------------------------------------------*/
	void RefreshCameraList()
	{
		// Rereads the detected list, redraws the rows, asks the application object to connect when
		// no camera is connected, and then, if still none is connected and cameras exist, prompts
		// the user to choose one.
		mCameraList = EOSCore.getInstance().getDetectCameraList();
		mAdapter.notifyDataSetInvalidated();
		if( EOSCore.getInstance().getConnectedCamera() == null){
			((TheApp)getApplication()).Connect_SelectedCaomera();
		}
		
		if(EOSCore.getInstance().getConnectedCamera() == null &&
			mCameraList.size() > 0)
		{
			Disp_TopMessage(12);
		}
	}

	/*-----------------------------------------------
	 * 上部にメッセージを表示する
	 *	@param[in]  inType 		カメラ接続状態
	-----------------------------------------------*/
	void Disp_TopMessage(final int inType)
	{
		// Maps a status code to text: 1 not connected, 3 connected, 5 disconnected, 9 already
		// connected, 10 connecting, 11 pairing, 12 select a device, 17 not supported; any other
		// code clears the message.
		final String strMessage;
		switch( inType )
		{
		case 1:
			strMessage = getResources().getString(R.string.msg_stat_camera_disconnect);
			break;
		case 3:
			// Codes 3 and 10 take the camera name from the currently connected camera, while code
			// 5 uses the name held by the application object.
			strMessage = String.format(getResources().getString(R.string.msg_connect_connected), EOSCore.getInstance().getConnectedCamera().getCameraName());
			break;
		case 5:
			strMessage = String.format(getResources().getString(R.string.msg_connect_disconnected), ((TheApp)getApplication()).mStrCameraName);
			break;
		case 9:
			strMessage = getResources().getString(R.string.msg_connect_already_connected);
			break;
        case 10:
			strMessage = String.format(getResources().getString(R.string.msg_connect_connecting), EOSCore.getInstance().getConnectedCamera().getCameraName());
			break;
		case 11:
			strMessage = getResources().getString(R.string.msg_camera_pairing_process);
            break;
        case 12:
			strMessage = getResources().getString(R.string.msg_camera_select_device);
            break;
		case 17:
			strMessage = getResources().getString(R.string.msg_camera_not_compatible);
			break;

		default:
			strMessage = "";
			break;
		}
		
		// The text goes into a field and a worker thread posts the view update to the UI handler;
		// the posted runnable reads the field when it runs, so it shows the most recently set
		// message.
		mStrMessage = strMessage;
		new Thread(new Runnable() {
			@Override
			public void run()
			{
				mHandler.post(new Runnable()
				 {
		            public void run()
		            {
		                ((TextView)findViewById(R.id.textView1)).setText(mStrMessage);
		            }
				});
			}
		}).start();
	}
	
	/*------------------------------------------------------------------------------------*/
	/* ハンドル登録 */
	Handler         	mHandler ;
	/**
	 * Last message chosen by Disp_TopMessage; read on the UI thread by the posted runnable.
	 */
	String				mStrMessage;

	/*------------------------------------------------------------------------------------*/
	/* Ｗｉ−Ｆｉの状態を表示する */
	/*------------------------------------------------------------------------------------**/
	private void updateWiFiStatusDisplay(){

        // The access point name is shown only when Wi-Fi is enabled and the application reports a
        // valid access point; a null or empty name falls back to the "no access point" text.
        if(((TheApp)getApplication()).isWiFiEnabled() && ((TheApp)getApplication()).IsValidAPExist()){
            String WiFiAPName = ((TheApp)getApplication()).getWiFiAPName();
            if(WiFiAPName == null || WiFiAPName.compareTo("") == 0 ){
                WiFiAPName = getResources().getString(R.string.msg_stat_wifi_ap_none);
            }

            ((TextView)findViewById(R.id.connect_ssid_text)).setText(WiFiAPName);
        }else{
            ((TextView)findViewById(R.id.connect_ssid_text)).setText(getResources().getString(R.string.msg_stat_wifi_ap_none));
    	}
	}
	
	/*-----------------------------------------------
	 * カメラリスト表示用アダプタ Internal Class
	-----------------------------------------------*/
	private class CameraListAdapter extends BaseAdapter
	{
		@Override
		public int getCount(){
			// Reports zero rows until a list has been fetched, so the ListView can be drawn before
			// onResume fills mCameraList.
			return mCameraList == null ? 0 : mCameraList.size();
		}

		@Override
		public Object getItem(int position){
			return mCameraList == null ? null : mCameraList.get(position);
		}

		@Override
		public long getItemId(int position){
			// Row id is just the position, since the entries carry no separate key.
			return position;
		}

		@Override
		public boolean isEnabled(int position){
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			// Recycled row views keep whatever an earlier row set, so each field below is set
			// again, or its visibility reset, on every call.
			View view = convertView;
			if (view == null)
			{
				// 受け取ったビューがnullなら新しくビューを生成
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.camera_connect_list_cell, null);

				((TextView)view.findViewById(R.id.cameralist_productname_text)).setText(""); 
				((TextView)view.findViewById(R.id.cameralist_connectstat_text)).setText(""); 
				((TextView)view.findViewById(R.id.cameralist_cameranickname_text)).setText(""); 
				((TextView)view.findViewById(R.id.cameralist_macaddr_text)).setText("");
				((TextView)view.findViewById(R.id.cameralist_ipaddr_text)).setText("");
			}

			// 接続待ち状態の取得
			Boolean isWaitPairing = false;
			// The pairing flag is read only when its key is present; otherwise the row is not
			// treated as waiting for pairing.
			if( mCameraList.get(position).containsKey("EOS_DETECT_CAMERA_PAREING")){
				isWaitPairing = (Boolean)mCameraList.get(position).get("EOS_DETECT_CAMERA_PAREING");
			}
			// 接続先かどうかの取得（Macで比較）
			Boolean isConnect = false;
			EOSCamera camera = EOSCore.getInstance().getConnectedCamera();
			// A row counts as connected only for non-USB entries whose MAC address matches the
			// connected camera, ignoring case.
			if( camera != null &&
				mCameraList.get(position).containsKey("EOS_DETECT_CAMERA_USB_ID") == false &&
				mCameraList.get(position).containsKey("EOS_DETECT_CAMERA_MAC_ADDRESS") &&
				camera.getMacAddress().compareToIgnoreCase((String) mCameraList.get(position).get("EOS_DETECT_CAMERA_MAC_ADDRESS")) == 0 )
					isConnect = true;
			// NFC接続のM3ではカメラ名に接続中カメラの名前を表示し、
			// IPアドレス、Macアドレス、ニックネームの表示を無効化する
			boolean isMode = false;
			if (camera != null) {
                String sCamName = camera.getCameraName();
				// Under NFC connection with one specific model name, the row shows the connected
				// camera's own name and hides the IP, MAC and nickname fields.
				if (TheApp.isNfcConnect && sCamName != null && camera.getCameraName().equals("Canon EOS M3")) {
					isMode = true;
				}
			}

			// カメラ名を設定
			if(mCameraList.get(position).containsKey("EOS_DETECT_CAMERA_NAME")){
				if(isMode){ //カメラ固有名を設定
					((TextView)view.findViewById(R.id.cameralist_productname_text)).setText(camera.getCameraName());
				} else {  //Ｗｉ－Ｆｉ接続で必要なデータを設定								
					((TextView)view.findViewById(R.id.cameralist_productname_text)).setText((String)mCameraList.get(position).get("EOS_DETECT_CAMERA_NAME")); 
				}
			}

			// IPアドレスを設定
			if(mCameraList.get(position).containsKey("EOS_DETECT_CAMERA_IP_ADDRESS")){
				String addr = (String)mCameraList.get(position).get("EOS_DETECT_CAMERA_IP_ADDRESS");
				if(isMode){
					((TextView)view.findViewById(R.id.cameralist_ipaddr_title_text)).setVisibility(View.INVISIBLE);
					((TextView)view.findViewById(R.id.cameralist_ipaddr_text)).setVisibility(View.INVISIBLE);
				} else {
					((TextView)view.findViewById(R.id.cameralist_ipaddr_title_text)).setVisibility(View.VISIBLE);
					((TextView)view.findViewById(R.id.cameralist_ipaddr_text)).setVisibility(View.VISIBLE);
					((TextView)view.findViewById(R.id.cameralist_ipaddr_text)).setText(addr); 
				}
			}

			// Macアドレスを設定
			if(mCameraList.get(position).containsKey("EOS_DETECT_CAMERA_MAC_ADDRESS")){
				String addr = (String)mCameraList.get(position).get("EOS_DETECT_CAMERA_MAC_ADDRESS");
                if(isMode){
                    ((TextView)view.findViewById(R.id.cameralist_macaddr_title_text)).setVisibility(View.INVISIBLE);
                    ((TextView)view.findViewById(R.id.cameralist_macaddr_text)).setVisibility(View.INVISIBLE);
                }else{
        			((TextView)view.findViewById(R.id.cameralist_macaddr_title_text)).setVisibility(View.VISIBLE);
        			((TextView)view.findViewById(R.id.cameralist_macaddr_text)).setVisibility(View.VISIBLE);
        			((TextView)view.findViewById(R.id.cameralist_macaddr_text)).setText(addr);
                }
			}

			// カメラニックネームを設定
			if(mCameraList.get(position).containsKey("EOS_DETECT_CAMERA_NICK_NAME")){
				String nickName = (String)mCameraList.get(position).get("EOS_DETECT_CAMERA_NICK_NAME");
				if(isMode){
                    ((TextView)view.findViewById(R.id.cameralist_cameranickname_title_text)).setVisibility(View.INVISIBLE);
                    ((TextView)view.findViewById(R.id.cameralist_cameranickname_text)).setVisibility(View.INVISIBLE);
				} else {
                    ((TextView)view.findViewById(R.id.cameralist_cameranickname_title_text)).setVisibility(View.VISIBLE);
                    ((TextView)view.findViewById(R.id.cameralist_cameranickname_text)).setVisibility(View.VISIBLE);
					// An empty nickname hides the whole nickname layout instead of showing a blank
					// line.
					if(nickName.compareToIgnoreCase("") == 0){
						view.findViewById(R.id.camera_connect_nickname_layout).setVisibility(View.GONE);
					} else {
						view.findViewById(R.id.camera_connect_nickname_layout).setVisibility(View.VISIBLE);
						((TextView)view.findViewById(R.id.cameralist_cameranickname_text)).setText((String)mCameraList.get(position).get(
								"EOS_DETECT_CAMERA_NICK_NAME")); 
					}
				}
			}

			// 接続ボタンの画像を設定
			ImageButton connect_button = (ImageButton) view.findViewById(R.id.cameralist_connect_button);
			// A focusable button inside a ListView row would stop the row's own item click from
			// firing, so focus is turned off.
			connect_button.setFocusable(false);
			// The button image shows whether this row is the connected camera.
			connect_button.setImageResource((isConnect ? R.drawable.camera_connect : R.drawable.camera_disconnect));

			// 接続ボタンのクリックイベント用にリスト位置を保持しておく
			Integer pos = position;
			// The position is stored on the button because one listener class serves every row; a
			// click on row 2 reads tag 2 back.
			connect_button.setTag(pos);

			// 接続ボタンが押された場合の接続・切断処理
			connect_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v){
					// 接続・切断処理ボタンを押されたカメラのリストにおける位置を取得
					Integer pos = (Integer) v.getTag();
					final int position = pos.intValue(); 
					// USB entries are skipped, and connection is checked again at click time, so
					// the button disconnects the connected camera and connects any other.
					if( mCameraList.get(position).containsKey("EOS_DETECT_CAMERA_USB_ID") == false){
						// 接続先かどうかの取得（Macで比較）
						Boolean isConnect = false;						
						EOSCamera camera = EOSCore.getInstance().getConnectedCamera();
						if( camera != null &&		
							camera.getMacAddress().compareToIgnoreCase((String) mCameraList.get(position).get("EOS_DETECT_CAMERA_MAC_ADDRESS")) == 0 )
								isConnect = true;

						if(isConnect) {
							if( EOSCore.getInstance().getConnectedCamera() != null ){
								Disp_TopMessage( 5 );
								EOSCore.getInstance().disconnectCamera( EOSCore.getInstance().getConnectedCamera(), 1 );
							}
						} else {
							connectCameraProc(position);
						}

					}
				}});

			// 接続ボタンを押したユーザに現在の状態を表示する
			int nMessageID = -1;
			if(isConnect){
				nMessageID = R.string.camera_already_connected;
			} else if(isWaitPairing){
				nMessageID = R.string.camera_pairing_req;
			}

			// A connected row shows the already-connected text, a row waiting for pairing shows
			// the pairing request, and any other row is cleared.
			if(nMessageID != -1){
				((TextView)view.findViewById(R.id.cameralist_connectstat_text)).setText(nMessageID); 
			} else {
				((TextView)view.findViewById(R.id.cameralist_connectstat_text)).setText(""); 
			}
			
			return view;
		}
	}

	/**
	 * Posted with a delay after a connected event when auto transition is on, and opens
	 * MainActivity.
	 */
	class startMainActivityHandler implements Runnable{
		@Override
		public void run(){
			Intent intent = new Intent(CameraConnectActivity.this, MainActivity.class);
			startActivity(intent);
		}
	}

}
