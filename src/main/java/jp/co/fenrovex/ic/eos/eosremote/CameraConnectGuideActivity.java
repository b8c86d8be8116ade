/*
 * Shows the connection guide, a bundled HTML page in a WebView, with back and next buttons that
 * follow the WebView's history. Page scripts reach the app through the "JsToJava" bridge, which
 * can log, return the device language, and store and return three strings (camera type, end
 * display type, connect type) in fields on the bridge object. The SDK is initialised in onResume
 * and released in onPause, in the same order as on the connect screen. Library events are received
 * but ignored.
 */
package jp.co.fenrovex.ic.eos.eosremote;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.fenrovex.eos.EOSEvent;
import com.fenrovex.eos.EOSEventListener;

import java.util.Locale;

public class CameraConnectGuideActivity extends Activity implements EOSEventListener{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.camera_connect_guide);
		
		((ImageButton)findViewById(R.id.button_exit)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		WebView webView = (WebView)findViewById(R.id.webView);
		
		MyWebViewClient webViewClient = new MyWebViewClient();
		webView.setWebViewClient(webViewClient);
		// Scripts are enabled so the guide pages can run and call the bridge registered next.
		webView.getSettings().setJavaScriptEnabled(true);  //JavaScriptを許可する  
		webView.addJavascriptInterface(new JStoJavaIf(),"JsToJava");
		webView.loadUrl("file:///android_asset/guide/index.html");

		((ImageButton)findViewById(R.id.button_back)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				WebView webView = (WebView)findViewById(R.id.webView);
				if(webView.canGoBack()){
					webView.goBack();
				}
			}
		});

		((ImageButton)findViewById(R.id.button_next)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				WebView webView = (WebView)findViewById(R.id.webView);
				if(webView.canGoForward()){
					webView.goForward();
				}
			}
		});

		// Both navigation buttons start hidden; the page callbacks show them once the WebView has
		// history to go back or forward through.
		findViewById(R.id.button_back).setVisibility(View.INVISIBLE);
		findViewById(R.id.button_next).setVisibility(View.INVISIBLE);
	}

	/*-----------------------------------------------
	 * ガイド画面が復帰した
	-----------------------------------------------*/
	@Override
	protected void onResume()
	{
		super.onResume();
		
		((TheApp)getApplication()).notifyActivityResumed();
		// ＳＤＫの初期化
		((TheApp)getApplication()).InitEDSDK(this);
	}

	/*-----------------------------------------------
	 * ガイド画面から中断する
	-----------------------------------------------*/
	@Override
	protected void onPause()
	{
		((TheApp)getApplication()).ExitEDSDK(this);
		((TheApp)getApplication()).notifyActivityPaused();
		super.onPause();
	}

	/*-----------------------------------------------
	 * イベントを受信した
	-----------------------------------------------*/
	@Override
	public void handleEvent(final EOSEvent.EventType inEventType, final Object inObject, final EOSEvent inEvent)
	{
	}

	class MyWebViewClient extends WebViewClient {
		/**
		 * Shows each button only when the WebView can move in that direction, so on the first page
		 * both stay hidden.
		 */
		void updateButton(){
			WebView webView = (WebView)findViewById(R.id.webView);
			findViewById(R.id.button_back).setVisibility(
					webView.canGoBack()?View.VISIBLE:View.INVISIBLE);
			findViewById(R.id.button_next).setVisibility(
					webView.canGoForward()?View.VISIBLE:View.INVISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			updateButton();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// The buttons are updated both when a page starts and when it finishes loading, so
			// they follow history changes during a load as well.
			updateButton();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Links are loaded into this same WebView, so navigation stays inside the guide.
			view.loadUrl(url);
			return false;
		}
	}

	/**
	 * Methods of this object are called by name from page scripts; the three fields let one guide
	 * page store a choice that a later page reads back.
	 */
	final class JStoJavaIf {

		private String cameraType;
		private String endDispType;
		private String connectType;

		public void debugLog(String str){
			Log.i("CameraConnectGuideActivity", str);
		}
		public String getLocaleLanguage(){
			// Returns the language code of the default locale, for example "ja" or "en", so the
			// page can choose its text.
			return new String(Locale.getDefault().getLanguage());
		}
		public void setCameraType(String cameraType){
			this.cameraType = cameraType;
		}
		public void setEndDispType(String endDispType){
			this.endDispType = endDispType;
		}
		public void setConnectType(String connectType){
			this.connectType = connectType;
		}
		public String getCameraType(){
			return new String(this.cameraType);
		}
		public String getEndDispType(){
			return new String(this.endDispType);
		}
		public String getConnectType(){
			return new String(this.connectType);
		}
	}
}
