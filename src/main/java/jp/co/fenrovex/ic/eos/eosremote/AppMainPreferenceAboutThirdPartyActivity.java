/*
 * Shows the third-party license text by reading a raw resource line by line into one string and
 * putting it in the layout's text view. A newline is added after each line, so a three-line file
 * gives three newline-ended lines.
 */
package jp.co.fenrovex.ic.eos.eosremote;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AppMainPreferenceAboutThirdPartyActivity extends Activity {	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.app_main_preference_about_third_party);
        
		// load the license text from the raw resource
		InputStream is= getResources().openRawResource(R.raw.third_party_license);
     	BufferedReader br = new BufferedReader(new InputStreamReader(is));
     	StringBuilder sb = new StringBuilder();
		
		try {
			// The inner finally closes the reader, and the resource stream under it, whether
			// reading ends normally or throws. The outer catch absorbs a failure from either the
			// read or the close.
			try {
				String str;
				while((str = br.readLine()) != null){
					sb.append(str+"\n");
				}
			} finally {
				br.close();
			}
	    } catch(IOException e) {
	    	// show whatever could be read
	    }
	    TextView tvContent = (TextView)findViewById(R.id.about_textview);
	    tvContent.setText(sb.toString());
	}

}
