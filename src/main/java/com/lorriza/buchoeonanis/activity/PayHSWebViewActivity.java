package com.lorriza.buchoeonanis.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorriza.buchoeonanis.R;

/**
 * The payment provider's page behind a pay notice's link. When the payment is done the provider
 * sends the payer on to the institute's server (PAY_DONE); only then does the screen finish with
 * RESULT_OK, so that the Q&A list reloads.
 */
public class PayHSWebViewActivity extends Activity {
	/**
	 * Matched as a prefix, so a query string on the done address still ends the screen.
	 */
	static final String PAY_DONE = "http://dbserver1.schoolinfo.example/m/paydone.php";

	public WebView wv = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.web_view);
		wv = (WebView) findViewById(R.id.webView);

		WebSettings webSettings = wv.getSettings();
		webSettings.setAllowFileAccess(false);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setTextZoom(100);

		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The done page itself is never loaded: the load is cancelled and the screen
				// closes with RESULT_OK. Leaving by Back gives the default RESULT_CANCELED.
				if (url.startsWith(PAY_DONE)) {
					setResult(RESULT_OK);
					finish();
					return true;
				}
				return false;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Hidden after the first page finishes and never shown again on later loads.
				findViewById(R.id.loading).setVisibility(View.GONE);
			}
		});
		wv.loadUrl(getIntent().getStringExtra("paylink"));
	}
}
