/*
 * Activity that opens the URL passed in its "url" extra in a JavaScript-enabled WebView and keeps
 * followed links inside that view.
 */
package obmero.android.hearway;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Display ads with a Javascript browser
 */

public class AdView extends Activity {

	/**
	 * Intent extra key that the caller must set to the page address.
	 */
	public final static String URL = "url";
	
	private class Callback extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView v, String url) {
			
			// Logs each followed link and loads it in the same WebView.
			Log.d("TAG", "AdView.Callback override " + url);
			browser.loadUrl(url);
			return(false);
		}
	};
	
	private WebView browser;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// The layout must hold a WebView with id adView, which is cast below.
		setContentView(R.layout.webview);

		Intent intent = getIntent();
		String adUrl = intent.getStringExtra(URL);
        Log.d("TAG", "AdView load url " + adUrl);
		browser = (WebView) findViewById(R.id.adView);
		browser.getSettings().setJavaScriptEnabled(true);
		browser.setWebViewClient(new Callback());
	    browser.loadUrl(adUrl);
	}
}
