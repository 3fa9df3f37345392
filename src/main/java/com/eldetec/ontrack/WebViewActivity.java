package com.eldetec.ontrack;

import android.os.Bundle;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.eldetec.ontrack.base.BaseActivity;
import com.torvifen.canone.CanOne;

/**
 * Shows the page named by the "url" extra, such as the log book file, with JavaScript on for its
 * tabs and graphs.
 */
public class WebViewActivity extends BaseActivity {
	private static final String EXTRA_URL = "url";

	@Override
	protected void onResume() {
		super.onResume();
		CanOne.logState(getString(R.string.canone_state_webview_page));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.v40_log_graphic_with_webview);

		WebView webView = (WebView) findViewById(R.id.v40_log_graph_webview);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		// The page loads its scripts from the js folder beside it.
		settings.setAllowFileAccess(true);
		webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
	}
}
