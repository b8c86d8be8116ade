/*
 * Shows the connected camera's NFC data (version, AAR and URI) and lets the user edit the AAR and
 * URI and send them back as property 16780931. onCreate wires the send button and fills the text
 * views and edit fields; every reader and the sender first pass Check_CameraSettingsEnable so the
 * camera's NFC object exists. onResume initialises the SDK and locks the camera, and onPause
 * unlocks it and releases the SDK. handleEvent closes the screen on disconnect and refreshes the
 * shown values when that property changes.
 */
package jp.co.fenrovex.ic.eos.eosremote;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fenrovex.eos.EOSCamera;
import com.fenrovex.eos.EOSCore;
import com.fenrovex.eos.EOSData;
import com.fenrovex.eos.EOSError;
import com.fenrovex.eos.EOSEvent;
import com.fenrovex.eos.EOSEventListener;
import com.fenrovex.eos.EOSProperty;

/**
 * NFCデバグ機能
 */
public class SettingTestActivity extends Activity implements EOSEventListener, TheApp.TheAppI {

	volatile Boolean mfCheckCameraConnection = false;		// カメラの接続状態をチェック

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.setting_test);

		Button btn;
		btn = (Button) findViewById(R.id.nfcSetBtn);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				sendNfcSettings();
			}
		});

		// Both views are filled once here; later property changes refresh only the text views.
		updateNfcValue();
		setTextEditValue();
	}


	/**
	 * Sends only when the app reports a connection and Check_CameraSettingsEnable passes;
	 * otherwise the click does nothing.
	 */
	void sendNfcSettings(){
		if(((TheApp) getApplication()).isCameraConnected()){
			
			boolean fEnableRange = true;
			if (fEnableRange) {
				
				if (Check_CameraSettingsEnable())
				{
					// The NFC data object fetched here is edited in place and that same object is
					// sent.
					final EOSData.EOSNfcData nfc = (EOSData.EOSNfcData) EOSCore.getInstance()
					.getConnectedCamera().getNfc().getData();
					
					// The text is passed as typed, so an empty field passes an empty string to
					// setAAR or setURI.
					Editable aar_table = ((EditText) findViewById(R.id.nfcAAREdit)).getText();
					String aar = aar_table.toString();
					nfc.setAAR(aar);
					
					Editable uri_table = ((EditText) findViewById(R.id.nfcURIEdit)).getText();
					String uri = uri_table.toString();
					// After both values are set, the object is sent as property 16780931 with the
					// NFC application info data type.
					nfc.setURI(uri);
					
					// send (16780931: NFC アプリ情報のプロパティ ID)
					EOSCore.getInstance().getConnectedCamera().setPropertyData(EOSProperty.newInstanceProperty(
							16780931, 
							EOSProperty.EOSDataType.EOS_DATA_TYPE_NFC_APPLIINFO, 
							nfc), true, null);
				}
			} else {
				// ダイアログ表示
				TheApp.displayAlertDialog(SettingTestActivity.this, 6);		// ＮＦＣ
			}
		}
	}

	/**
	 * Touches only the three TextViews, so text being edited in the EditTexts survives a property
	 * change.
	 */
	void updateNfcValue() {
		if (Check_CameraSettingsEnable())
		{
			final EOSData.EOSNfcData nfc = (EOSData.EOSNfcData) EOSCore.getInstance()
					.getConnectedCamera().getNfc().getData();
			
			String strVersion = "Version:" + String.valueOf(nfc.getVersion());
			TextView tv = (TextView) findViewById(R.id.nfcVersionText);
			tv.setText(strVersion);

			String strAAR = "AAR:" + nfc.getAAR();
			tv = (TextView) findViewById(R.id.nfcAARText);
			tv.setText(strAAR);

			String strURI = "URI:" + nfc.getURI();
			tv = (TextView) findViewById(R.id.nfcURIText);
			tv.setText(strURI);
		}
	}

	void setTextEditValue() {
		if (Check_CameraSettingsEnable())
		{
			final EOSData.EOSNfcData nfc = (EOSData.EOSNfcData) EOSCore.getInstance()
					.getConnectedCamera().getNfc().getData();

			EditText ev = (EditText) findViewById(R.id.nfcAAREdit);
			ev.setText(nfc.getAAR());

			ev = (EditText) findViewById(R.id.nfcURIEdit);
			ev.setText(nfc.getURI());
		}
	}

	/**
	 * True only when a camera object exists, reports isConnected() and has a non-null NFC object;
	 * the nesting stops at the first failure so getNfc() is never called on a null camera.
	 */
	Boolean Check_CameraSettingsEnable() {
		Boolean fReturn = false;

		if( EOSCore.getInstance().getConnectedCamera() != null ) {
			if( EOSCore.getInstance().getConnectedCamera().isConnected() ) {
				if( EOSCore.getInstance().getConnectedCamera().getNfc() != null ) {

					fReturn = true;
				}
			}
		}
		return fReturn;
	}


	/* ------------------------------------------------------------ */
	@Override
	protected void onResume() {

		// The lock is requested only after InitEDSDK and only when the app reports a connection.
		super.onResume();

		//画面が再び表示されたことを通知
		((TheApp) getApplication()).notifyActivityResumed();

		// EDSDKを初期化する。
		((TheApp) getApplication()).InitEDSDK(this);

		// カメラが接続されているかどうかを確認する。
		if (((TheApp) getApplication()).isCameraConnected()) {
			// カメラをロックする。
			EOSError eosError = EOSCore.getInstance().getConnectedCamera()
					.lock();
			if (eosError.getErrorID() != 0) {
			}
		}

		if (((TheApp) getApplication()).isCameraConnected() == false) {
			// カメラが接続されていない場合
		
		}
	}

	/* ------------------------------------------------------------ */
	@Override
	protected void onPause() {
		
		// カメラのロックを解除する。
		if (((TheApp) getApplication()).isCameraConnected()) {
			// Unlocking happens before ExitEDSDK releases the SDK, the reverse of onResume's
			// order, and super.onPause runs last.
			EOSCore.getInstance().getConnectedCamera().unlock(EOSCamera.EOSLockType.EOS_LOCK_TYPE_NOMAL);
		}
		
		// EDSDKを解放する。
		((TheApp) getApplication()).ExitEDSDK(this);

		//画面が非表示になったことを通知
		((TheApp) getApplication()).notifyActivityPaused();

		super.onPause();
	}

	/* ------------------------------------------------------------ */
	@Override
	public void handleEvent(EOSEvent.EventType inEventType, Object inObject,
			EOSEvent inEvent) {

		// カメラとの接続が切断された場合は、画面を終了する。
		if (inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_CAMERA_DISCONNECTED) {


			finish();
		} else if (inEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_PROPERTY_CHANGED) {
			// イベントがプロパティ変更イベントだった場合

			EOSProperty eosProperty = (EOSProperty) inEvent.getEventArg();
			// NFC アプリ情報のプロパティが変わった場合は表示を更新する
			if(eosProperty!=null && eosProperty.getPropertyID() == 16780931){
				// Only property 16780931, the one sendNfcSettings writes, triggers a refresh; a
				// null event argument is ignored.
				updateNfcValue();
			}
		}
	}

	@Override
	public void notifyWiFiStatusChanged(TheApp.TheAppI.WiFiChangeType inChangeType) {

	}

}
