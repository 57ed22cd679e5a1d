/*
 * Shows one information page in a full-screen WebView. The page address comes from the URL extra:
 * it is used as is when InfoType is -1 and otherwise appended to the fixed server base.
 * WebViewClientClass decides for each link whether to stay in the WebView, close the screen or
 * hand the link to another app, and it hides the spinner when a page finishes. The back key steps
 * back through WebView history unless ForceBack was set.
 */
package com.lorriza.buchoeonanis.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.lorriza.buchoeonanis.R;

public class InfoView extends Activity {
	public WebView wv = null;

	public boolean bDirectBack = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.web_view);
		wv = (WebView) findViewById(R.id.webView);

		Intent intent = getIntent();

		int infoType = intent.getIntExtra("InfoType", 0);
		final String infoURL = intent.getStringExtra("URL");

		boolean bForceBack = intent.getBooleanExtra("ForceBack", false);
		if(bForceBack){
			bDirectBack = true;
		}

		final InfoView activity = this;
		// JavaScript alerts appear as a non-cancelable dialog. result.confirm() runs only from its
		// button, so the page's script waits until the user presses OK.
		wv.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
										final JsResult result) {

				AlertDialogBuilder alert = new AlertDialogBuilder(activity);
				alert.setTitle("Info");
				alert.setMessage(message);
				alert.setPositiveButton(getResources().getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								result.confirm();

							}
						}).setCancelable(false).show();

				return true;
			}

		});

		WebSettings webSettings = wv.getSettings();

		// File access is switched off while JavaScript stays enabled.
		webSettings.setAllowFileAccessFromFileURLs(false);
		webSettings.setAllowUniversalAccessFromFileURLs(false);
		webSettings.setAllowFileAccess(false);

		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setUseWideViewPort(true);

		webSettings.setJavaScriptEnabled(true);
		webSettings.setTextZoom(100);

		if(infoType == -1) {

			wv.loadUrl(infoURL);
		}
		else {
			wv.loadUrl("http://dbserver1.schoolinfo.example/" + infoURL);
		}

		wv.setWebViewClient(new WebViewClientClass());
	}

	private class WebViewClientClass extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, final String url) {
			// Links are checked in order and the first match wins. The bare site root closes the
			// screen, the receipt document opens in another app, site links and the one listed
			// path load here, and every other link goes out through ACTION_VIEW.
			if (url.endsWith("schoolinfo.example/")) {
				finish();
				return true;
			} else if (url.contains("yearly_receipt_doc.php")) {
				final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
				return true;
			} else if (url.contains("schoolinfo")) {
				view.loadUrl(url);
				return false;
			} else if (url.contains("view.hyosungcms.co.kr/adjustment/view")) {
				view.loadUrl(url);
				return false;
			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
				return true;
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

			ProgressBar loading;
			loading = (ProgressBar) findViewById(R.id.loading);
			loading.setVisibility(View.GONE);

		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back steps through WebView history only when history exists and ForceBack was not set;
		// otherwise the default handling closes the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && wv.canGoBack() && !bDirectBack) {

			wv.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}


}
