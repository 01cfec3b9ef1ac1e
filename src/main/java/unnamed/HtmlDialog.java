/*
 * A dialog showing bundled HTML pages, built in one of two layouts picked by mode. Mode 1 is a
 * confirm layout with OK and Cancel buttons. Any other mode is a browser layout with Done, Back
 * and Forward buttons, and mode 0 also installs a BrowserWebViewClient. Both layouts must contain
 * the webview that loadPage fills. The mode and the loaded page id are saved with the dialog state
 * and are reapplied on restore.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;

import net.ixletro.android.taskercupcake.R;

public class HtmlDialog extends Dialog implements View.OnClickListener {
	Context context;
	WebView webView;
	/**
	 * Resource id of the page now shown; -1 until loadPage is first called.
	 */
	int loadedPage = -1;
	int mode;
	Button backButton, forwardButton;
	private Button doneButton;
	private Button okButton, cancelButton;

	public HtmlDialog(Context context, int mode) {
		super(context);

		this.context = context;
		this.mode = mode;

		setCanceledOnTouchOutside(true);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Only the buttons of the chosen layout are looked up, so onClick must branch on the same
		// mode.
		if (mode == 1) {
			setContentView(R.layout.html_confirm);
			okButton = (Button)findViewById(R.id.button_ok);
			okButton.setOnClickListener(this);
			cancelButton = (Button)findViewById(R.id.button_cancel);
			cancelButton.setOnClickListener(this);
		} else {                         		
			setContentView(R.layout.html);

			doneButton = (Button)findViewById(R.id.button_done);
			doneButton.setOnClickListener(this);
			backButton = (Button)findViewById(R.id.button_back);
			backButton.setOnClickListener(this);
			forwardButton = (Button)findViewById(R.id.button_forward);
			forwardButton.setOnClickListener(this);
		}

		webView = (WebView)findViewById(R.id.webview);
		if (mode == 0)
			webView.setWebViewClient(new BrowserWebViewClient(this, this));		
	}

	/**
	 * Opens the URL in another app through an ACTION_VIEW intent, then cancels this dialog.
	 */
	void openExternally(String url) {
		Uri webpage = Uri.parse(url);
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, webpage);
		context.startActivity(browserIntent);
		cancel();
	}

	public int getMode() {
		return mode;
	}

	public void loadPage(int nameId) {
		// Asking for the page already shown does nothing, so the view keeps its history and scroll
		// position.
		if (nameId != loadedPage) {
			String urlBase = context.getString(R.string.android_asset_base_url);
			// The page path comes from a string resource and is appended to the asset base URL,
			// also a string resource.
			String path = context.getString(nameId);
			String url = urlBase + path;
			webView.loadUrl(url);
			loadedPage = nameId;
		}
	}	

	public int getLoadedPage() {
		return loadedPage;  
	}

	@Override
	public void onClick(View v) {
		if (mode == 1) {
			// OK dismisses and any other click cancels, so a cancel listener fires only for
			// refusal.
			if (okButton.equals(v))
				this.dismiss();
			else
				this.cancel();
		} else {
			if (doneButton.equals(v))
				this.dismiss();
			else if (backButton.equals(v))
				webView.goBack();
			else if (forwardButton.equals(v))
				webView.goForward();
		}
	}

	@Override
    public void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        // The mode is restored but the layout stays as built. A saved page of -1 is skipped by
        // loadPage only while loadedPage is also -1.
        mode = bundle.getInt("arg");
        loadPage(bundle.getInt("urg"));
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle bundle = super.onSaveInstanceState();
        bundle.putInt("arg", mode);
        bundle.putInt("urg", loadedPage);
        return bundle;
    }


}
