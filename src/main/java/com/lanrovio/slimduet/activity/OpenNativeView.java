package com.lanrovio.slimduet.activity;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.lanrovio.china.ssd.R;
import com.lanrovio.slimduet.utils.Utils;

/**
 * Shows SendURL in a WebView under the title titleName, with a back button. For the kyc types the
 * kycSuccess.php page ends it with RESULT_OK, as OpenXwalkWeb does; any other exit is
 * RESULT_CANCELED.
 */
public class OpenNativeView extends BaseActivity {
	private String type;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseLayout.addView(getLayoutInflater().inflate(R.layout.activity_webpage, null));
		findViewById(R.id.sublayout).setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		setResult(RESULT_CANCELED);
		type = getIntent().getStringExtra("type");
		pageName = type;
		initView();
		setTitle(getIntent().getStringExtra("titleName"));
		View back = findViewById(R.id.titleleftimagebutton);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(this);
		WebView webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (type != null && type.startsWith("kyc") && url.contains("/kycSuccess.php")) {
					setResult(RESULT_OK);
					finish();
				}
			}
		});
		String url = getIntent().getStringExtra("SendURL");
		Utils.debugLog(this, "SendURL:" + url);
		webView.loadUrl(url);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.titleleftimagebutton)
			finish();
	}
}
