/*
 * Shows an HTML page from the app's assets in a WebView. The URL is the android_asset_base_url
 * string followed by the string resource passed in the "rid" extra, and "wti" names the title
 * resource or, when absent, removes the title bar. Done finishes with RESULT_OK, while back and
 * forward move through the WebView history. Static helpers give other classes the navigation
 * buttons and openUrl.
 */
package net.ixletro.android.taskercupcake;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import unnamed.HtmlActivityWebViewClient;

public class HTMLActivity extends Activity implements View.OnClickListener {

	private Button doneButton, backButton, forwardButton;
	public WebView webView;

	public static Button getForwardButton(HTMLActivity htmlActivity) {
		return htmlActivity.forwardButton;
	}


	/**
	 * Hands the URL to an external viewer through an ACTION_VIEW intent instead of loading it in
	 * this WebView.
	 */
	private void openUrl(String url) {
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);      		
	}


	public static void openLink(HTMLActivity htmlActivity, String url) {
		htmlActivity.openUrl(url);
	}


	public static Button getBackButton(HTMLActivity htmlActivity) {
		return htmlActivity.backButton;
	}


	@Override
	public void onClick(View v) {
		if(this.doneButton.equals(v)) {
			setResult(RESULT_OK, null);
			finish();
		} else if(this.backButton.equals(v)) {
			webView.goBack();
		} else if(this.forwardButton.equals(v)) {
			webView.goForward();
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Setting cancelled as the default means any exit except Done reports RESULT_CANCELED.
		super.setResult(RESULT_CANCELED, null);

		Intent i = this.getIntent();
		int urlSuffixRes = i.getIntExtra("rid", -1);
		int WINDOW_TITLE_IFEATURE_RES = i.getIntExtra("wti", -1);

		// requestFeature must run before setContentView, so the title is chosen first.
		if(WINDOW_TITLE_IFEATURE_RES == -1)
			getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		else
			setTitle(WINDOW_TITLE_IFEATURE_RES);

		setContentView(R.layout.html);

		this.doneButton = (Button)findViewById(R.id.button_done);
		this.doneButton.setOnClickListener(this);
		this.backButton = (Button)findViewById(R.id.button_back);
		this.backButton.setOnClickListener(this);
		this.forwardButton = (Button)findViewById(R.id.button_forward);
		this.forwardButton.setOnClickListener(this);

		this.webView = (WebView)findViewById(R.id.webview);

		WebSettings websettings = webView.getSettings();
		websettings.setBuiltInZoomControls(true);

		webView.setWebViewClient(new HtmlActivityWebViewClient(this, this));

		String url = getString(R.string.android_asset_base_url) + getString(urlSuffixRes);

		webView.loadUrl(url);
	}
}
