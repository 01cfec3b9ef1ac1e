package unnamed;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.ixletro.android.taskercupcake.HTMLActivity;

public class HtmlActivityWebViewClient extends WebViewClient {

	final HTMLActivity outer;
	HTMLActivity activity;
	
	public HtmlActivityWebViewClient(HTMLActivity outer, HTMLActivity a) {
		this.outer = outer;
		activity = a;
	}
	
	@Override
	public void onPageFinished(WebView view, String url) {
		// The buttons are reached through static accessors, and each is shown only when its
		// history direction exists.
		HTMLActivity.getForwardButton(outer).setVisibility(outer.webView.canGoForward() ? View.VISIBLE
				: View.INVISIBLE);
		HTMLActivity.getBackButton(outer).setVisibility(outer.webView.canGoBack() ? View.VISIBLE
				: View.INVISIBLE);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		boolean rc = true;

		if (url.startsWith("file://"))
			rc = false;
		else
			HTMLActivity.openLink(activity, url);

		return rc;
	}

}
