/*
 * Hosts the web page for choosing a region and product and bridges it to native screens.
 * initWebView loads the H5 page, using the login variant when a user token exists, and registers
 * javaInterface under the name WOUYOU. Page scripts call its methods on a WebView thread, and
 * those methods post messages to handler. handler runs on the main thread and acts only while the
 * WebView shows a page on the same host as URL: it opens ProductDetail, opens ProductActivity, or
 * runs script back in the page through callWebJS.
 */
package com.lanrovio.slimduet.activity.download;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.lanrovio.china.ssd.R;
import com.lanrovio.slimduet.activity.BaseActivity;
import com.lanrovio.slimduet.utils.DownloadCountry;
import com.lanrovio.slimduet.utils.Utils;

import java.util.ArrayList;

public class DownloadActivity extends BaseActivity {

	private boolean showWait = true;
	private WebView webview = null;
	private ProgressBar progressbar = null;
	/**
	 * Default start page, replaced in initWebView when the user has a token.
	 */
	private String URL = Utils.getH5webView();
	public static final int CALL_WEB_JS = 0;
	public static final int CALL_DETAIL = 1;
	public static final int CALL_PRODUCT_LIST = 2;
	private String productId;
	private String alpha2Code;
	
	ArrayList<DownloadCountry> lists;
	
	/**
	 * Created along with the activity, so it runs on the main thread; the host check and the
	 * activity starts happen here instead of in the script callbacks.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!isAppPage()) {
				return;
			}
			switch (msg.what) {
			case CALL_WEB_JS:
				callWebJS((String) msg.obj);
				break;
			case CALL_DETAIL:

				Intent intent = new Intent(baseContext, ProductDetail.class);
				intent.putExtra("productId", (String) msg.obj);
				startActivity(intent);

				break;
			case CALL_PRODUCT_LIST:
				Log.e("this", "ddd:" + msg.obj);

				// The message must hold at least two fields separated by "||", country code first
				// and then the name; for example "JP||Japan" gives alpha2Code JP and cname Japan.
				String[] arrStrColumnsInRow = ((String) msg.obj).split("\\|\\|");

				Intent listIntent = new Intent(baseContext, ProductActivity.class);
				listIntent.putExtra("alpha2Code", arrStrColumnsInRow[0]);
				listIntent.putExtra("cname", arrStrColumnsInRow[1]);
				
				startActivity(listIntent);
				break;
			default:
				break;
			}
		}
	};

	public class javaInterface {

		private Context mContext;
		private Handler handler;

		public javaInterface(Context context, Handler handler) {
			mContext = context;
			this.handler = handler;
		}

		@JavascriptInterface
		public void WOUYOU(final String cmd) {
			Toast.makeText(mContext, cmd, Toast.LENGTH_LONG).show();
		}

		@JavascriptInterface
		public void getCountry(final String country) {
			Message msg = Message.obtain(this.handler, CALL_PRODUCT_LIST);
			msg.obj = country;
			msg.sendToTarget();
		}

		@JavascriptInterface
		public void getProduct(final String product) {
			Message msg = Message.obtain(this.handler, CALL_DETAIL);
			msg.obj = product;
			msg.sendToTarget();
		}

		@JavascriptInterface
		public void showToast(final String message) {
			Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
			Message msg = Message.obtain(this.handler, CALL_WEB_JS);
			msg.obj = "fromAndroid(" + true + ");";
			msg.sendToTarget();
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow()
				.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		pageName = "門號下載";
		baseLayout.addView(getLayoutInflater().inflate(R.layout.activity_download, null));
		LinearLayout ll = ((LinearLayout)findViewById(R.id.sublayout));
		ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));

		exitDialog = true;
		noTitleLayout = true;

		webview = (WebView) findViewById(R.id.webview);
		progressbar = (ProgressBar) findViewById(R.id.progressbar);
		initView();
	}

	// 初始化畫面
	@Override
	public void initView() {
		super.initView();
		setTitle(getString(R.string.select_region));
		noTitleLayout = true;

		initWebView();

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {
		webview.requestFocus();
		webview.requestFocusFromTouch();

		webview.setWebViewClient(new WebViewClient() {
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// 顯示進度條
				if (progressbar != null)
					progressbar.setVisibility(View.VISIBLE);
			}

			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// 讓進度條不顯示
				if (progressbar != null
						&& progressbar.isShown())
					progressbar.setVisibility(View.GONE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// 讓進度條不顯示
				if (progressbar != null
						&& progressbar.isShown())
					progressbar.setVisibility(View.GONE);
			}

			// Every link opens inside this WebView instead of an external browser; returning true
			// tells the WebView the load was handled here.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// 讓進度條不顯示

				if (progressbar != null)
					progressbar.setVisibility(View.GONE);

				if (webview != null)
					webview.loadUrl(url);

				return true;
			}
		});

		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					android.webkit.JsResult result) {

				return super.onJsAlert(view, url, message, result);
			};

			@Override
			public boolean onJsConfirm(WebView view, String url, String message,
					android.webkit.JsResult result) {
				return super.onJsConfirm(view, url, message, result);
			}

		});

		webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setUseWideViewPort(false);
		webview.getSettings().setLoadWithOverviewMode(true);
		webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webview.getSettings().setSupportZoom(false);
		webview.getSettings().setDomStorageEnabled(true);
		webview.getSettings().setSupportMultipleWindows(true);
		// Page scripts reach the annotated methods of javaInterface through window.WOUYOU.
		webview.addJavascriptInterface(new javaInterface(this, handler), "WOUYOU");

		// A non-empty user token switches to the login URL built from the subscriber id.
		if (!Utils.getUserToken(this).isEmpty()) {
			URL = Utils.getH5webViewForLogin(Utils.getUserSubscriberId(this));
		}
		Utils.debugLog(this, "H5URL:" + URL);
		webview.loadUrl(URL);

	}

	@Override
	public void onDestroy() {
		// Stops loading and destroys the WebView before the activity's own teardown.
		if (webview != null) {
			webview.stopLoading();
			webview.destroy();
		}
		super.onDestroy();
	}

	/**
	 * True only when the WebView has a URL whose host equals the start URL's host, ignoring case;
	 * a null host in URL gives false. Otherwise handler drops messages from the bridge.
	 */
	private boolean isAppPage() {
		String current = webview != null ? webview.getUrl() : null;
		if (current == null || URL == null) {
			return false;
		}
		String host = Uri.parse(URL).getHost();
		return host != null && host.equalsIgnoreCase(Uri.parse(current).getHost());
	}

	@SuppressLint("NewApi")
	public void callWebJS(final String javaScript) {
		Log.e("CloudSim", javaScript);
		
		// evaluateJavascript exists from KitKat; earlier versions run the script through a
		// javascript: URL.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			webview.evaluateJavascript(javaScript, null);
		} else {
			webview.loadUrl("javascript:" + javaScript);
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		int getId = v.getId();

		switch (getId) {

		}
	}

	@Override
	public void onBackPressed() {
		// Back steps through the page history first and leaves the activity only when there is no
		// history left.
		if (webview.canGoBack()) {
			webview.goBack();
		} else {
			super.onBackPressed();
		}
	}
}
