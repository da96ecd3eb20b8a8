/*
 * Checks both web screens, OpenNativeView and OpenXwalkWeb. Each must load the URL and show the
 * title passed in the intent, and finish with RESULT_OK once navigation starts on the kycSuccess
 * page. The Crosswalk screen must also retry a failed load only once. page() and checkKyc are
 * shared so both screens are held to the same checks.
 */
package com.lanrovio.slimduet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.lanrovio.china.ssd.R;
import com.lanrovio.slimduet.activity.OpenNativeView;
import com.lanrovio.slimduet.activity.OpenXwalkWeb;
import com.lanrovio.slimduet.utils.Utils;

import org.junit.Test;

/** The web pages load their URL, and the KYC success page ends them with RESULT_OK. */
public class WebPagesTest extends AppTest {
	/**
	 * Built once per test instance, so the URL compared later is exactly the string sent in the
	 * SendURL extra.
	 */
	private final String kyc = Utils.kycPayment("payment", "SD1001", "46001", "CN", "P100", "China data");

	private Intent page() {
		return new Intent().putExtra("SendURL", kyc).putExtra("titleName", "Identity").putExtra("type", "kyc");
	}

	private void checkKyc(Activity activity, WebView web) {
		assertEquals(kyc, shadowOf(web).getLastLoadedUrl());
		assertEquals("Identity", text(activity, R.id.activitytitle));
		// Calling onPageStarted directly with the kycSuccess URL stands in for the user finishing
		// verification. The activity must react by finishing with RESULT_OK.
		shadowOf(web).getWebViewClient().onPageStarted(web, Utils.getSlimduetNet() + "/webapp/kycSuccess.php", null);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}

	@Test
	public void nativeViewEndsOnKycSuccess() {
		OpenNativeView view = start(OpenNativeView.class, page());
		checkKyc(view, (WebView) view.findViewById(R.id.webview));
	}

	@Test
	public void crosswalkViewEndsOnKycSuccess() {
		OpenXwalkWeb view = start(OpenXwalkWeb.class, page());
		// In OpenXwalkWeb the WebView is the first child of the xwalkWebView container, not that
		// view itself.
		checkKyc(view, (WebView) ((ViewGroup) view.findViewById(R.id.xwalkWebView)).getChildAt(0));
	}

	@Test
	public void crosswalkViewReloadsAFailedPageOnce() {
		OpenXwalkWeb view = start(OpenXwalkWeb.class, page());
		WebView web = (WebView) ((ViewGroup) view.findViewById(R.id.xwalkWebView)).getChildAt(0);
		// Loading about:blank first makes a reload visible. After the first error the last URL is
		// kyc again, but after the second it stays about:blank, so only one retry happens.
		web.loadUrl("about:blank");
		shadowOf(web).getWebViewClient().onReceivedError(web, -1, "unknown", kyc);
		assertEquals(kyc, shadowOf(web).getLastLoadedUrl());
		web.loadUrl("about:blank");
		shadowOf(web).getWebViewClient().onReceivedError(web, -1, "unknown", kyc);
		assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
	}
}
