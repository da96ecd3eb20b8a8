/* Stand-in (stubs/) for Crosswalk's XWalkView: a frame holding an android.webkit.WebView. */
package org.xwalk.core;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

public class XWalkView extends FrameLayout {
	private final WebView webView;
	private XWalkUIClient uiClient;
	private XWalkResourceClient resourceClient;

	public XWalkView(Context context, AttributeSet attrs) {
		super(context, attrs);
		webView = new WebView(context);
		webView.getSettings().setJavaScriptEnabled(true);
		addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (uiClient != null)
					uiClient.onPageLoadStarted(XWalkView.this, url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (uiClient != null)
					uiClient.onPageLoadStopped(XWalkView.this, url, XWalkUIClient.LoadStatus.FINISHED);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				if (resourceClient != null)
					resourceClient.onReceivedLoadError(XWalkView.this, errorCode, description, failingUrl);
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				if (uiClient != null)
					uiClient.onReceivedTitle(XWalkView.this, title);
			}
		});
	}

	/** Loads url, or content with url as its base when content is given. */
	public void load(String url, String content) {
		if (content == null)
			webView.loadUrl(url);
		else
			webView.loadDataWithBaseURL(url, content, "text/html", "utf-8", null);
	}

	public void setUIClient(XWalkUIClient client) {
		uiClient = client;
	}

	public void setResourceClient(XWalkResourceClient client) {
		resourceClient = client;
	}

	public void pauseTimers() {
		webView.pauseTimers();
	}

	public void resumeTimers() {
		webView.resumeTimers();
	}

	public void onHide() {
		webView.onPause();
	}

	public void onShow() {
		webView.onResume();
	}

	public void onDestroy() {
		webView.destroy();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public boolean onNewIntent(Intent intent) {
		return false;
	}
}
