/*
 * Opens the card payment page for one pay notice in a WebView. Its query is built from the
 * Intent's institute, student, message and amount extras and the URL-encoded student name, and the
 * loading view stays up until a page finishes.
 */
package com.lorriza.buchoeonanis.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorriza.buchoeonanis.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The card payment page of one pay notice, served by the institute's server for the payment
 * provider. The page itself takes the payment; this screen only shows it.
 */
public class PayWebViewActivity extends Activity {
	public WebView wv = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.web_view);
		wv = (WebView) findViewById(R.id.webView);

		Intent intent = getIntent();
		String studentName = intent.getStringExtra("StudentName");
		try {
			// Encoding keeps spaces, '&' and non-ASCII letters in the name from breaking the
			// query; the catch is never taken, because every Java platform supports UTF-8.
			studentName = URLEncoder.encode(studentName, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}

		WebSettings webSettings = wv.getSettings();
		webSettings.setAllowFileAccess(false);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setTextZoom(100);

		// There is no shouldOverrideUrlLoading here, so links and redirects load inside this
		// WebView, and the screen never finishes by itself.
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				findViewById(R.id.loading).setVisibility(View.GONE);
			}
		});
		// A missing extra falls back to -1, or to 0 for Amount.
		wv.loadUrl("http://dbserver1.schoolinfo.example/m/cardpay.php?showtitle=0&iid=" + intent.getIntExtra("InstituteID", -1)
				+ "&sid=" + intent.getIntExtra("StudentID", -1) + "&sname=" + studentName
				+ "&messageid=" + intent.getIntExtra("MessageID", -1) + "&amount=" + intent.getIntExtra("Amount", 0));
	}
}
