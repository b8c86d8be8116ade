/*
 * Lets the user edit the NFC test count kept in shared preferences. The value is loaded into the
 * text field on create and saved on pause, and NfcConnector.getTestString reads it under the same
 * key.
 */
package jp.co.fenrovex.ic.eos.eosremote;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.fenrovex.eos.EOSCamera;
import com.fenrovex.eos.EOSCore;
import com.fenrovex.eos.EOSEvent;
import com.fenrovex.eos.EOSEventListener;

public class NfcTestActivity extends Activity
		implements EOSEventListener, TheApp.TheAppI {
	volatile Boolean mfCheckCameraConnection = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.nfc_test);
		setTextEditValue();
	}

	void setTextEditValue() {
		// アプリの共通設定項目を取得
		SharedPreferences sPref = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());

		String str = sPref.getString(TheApp.PREF_KEY_NFC_TEST_COUNT, "10");

		EditText nfctext = (EditText) findViewById(R.id.nfcCountText);
		nfctext.setText(str);
	}

	@Override
	public void notifyWiFiStatusChanged(final TheApp.TheAppI.WiFiChangeType inChangeType) {

	}

	@Override
	protected void onResume() {
		super.onResume();

		// アプリケーションクラスを取得
		TheApp app = (TheApp) this.getApplication();
		app.notifyActivityResumed();

	}

	/**
	 * A connected camera is unlocked before TheApp is told of the pause. The count is then saved
	 * with commit, which writes synchronously, so the value is stored before the activity goes to
	 * the background.
	 */
	@Override
	protected void onPause() {

		if (((TheApp) this.getApplication()).isCameraConnected()) {
			EOSCore.getInstance().getConnectedCamera()
					.unlock(EOSCamera.EOSLockType.EOS_LOCK_TYPE_NOMAL);
		}

		// アプリケーションクラスを取得
		TheApp app = (TheApp) this.getApplication();
		app.notifyActivityPaused();

		SharedPreferences sPref = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = sPref.edit();

		EditText nfctext = (EditText) findViewById(R.id.nfcCountText);
		String str = nfctext.getText().toString();

		editor.putString(TheApp.PREF_KEY_NFC_TEST_COUNT, str);
		editor.commit();

		super.onPause();
	}

	@Override
	public void handleEvent(EOSEvent.EventType eventType,
			final Object eventData, final EOSEvent eosEvent) {

	}

}
