package unnamed;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class BrowserWebViewClient extends WebViewClient {
	final HtmlDialog outer;
	HtmlDialog browser;

	public BrowserWebViewClient(HtmlDialog outer, HtmlDialog b) {
		this.outer = outer;
		browser = b;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		// Runs after each page load, so each arrow shows only when the history has a page in that
		// direction.
		outer.forwardButton.setVisibility(outer.webView.canGoForward() ? View.VISIBLE
				: View.INVISIBLE);
		outer.backButton.setVisibility(outer.webView.canGoBack() ? View.VISIBLE
				: View.INVISIBLE);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		boolean rc = true;

		if (url.startsWith("file://")) {
			rc = false;
		} else {
			// non-file links are handed to the dialog instead of the web view
			browser.openExternally(url);
		}

		return rc;
	}
}
