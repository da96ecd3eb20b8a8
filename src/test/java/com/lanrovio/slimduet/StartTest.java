/*
 * Tests startup: SplashActivity runs the start check against the stub server, then opens the
 * region page, offers an update, or stops when permissions are refused. On the normal path
 * DownloadActivity loads Utils.getH5webView() with no alert showing. One test builds DoStartCheck
 * directly with a callback that counts how often the check ends.
 */
package com.lanrovio.slimduet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import com.lanrovio.china.ssd.R;
import com.lanrovio.slimduet.activity.SplashActivity;
import com.lanrovio.slimduet.activity.download.DownloadActivity;
import com.lanrovio.slimduet.utils.DoStartCheck;
import com.lanrovio.slimduet.utils.Utils;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.host.Phone;

/** Splash, start check against the server, then the last tab. */
public class StartTest extends AppTest {

	@Test
	public void sameVersionGoesStraightToTheRegionPage() throws Exception {
		Robolectric.buildActivity(SplashActivity.class).setup();
		DownloadActivity download = next(DownloadActivity.class);
		// The same version must lead to the region page without any alert left showing.
		assertEquals(Utils.getH5webView(), shadowOf((WebView) download.findViewById(R.id.webview)).getLastLoadedUrl());
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// the start check reads the card's number of slot 18
		assertEquals("85260000018", Utils.getQMsisdn(app));
	}

	@Test
	public void versionAnswerThatIsNoJsonEndsTheCheckOnce() throws Exception {
		// Pointing the app's uri at /api/version makes the version answer something other than
		// JSON.
		Phone.server.data.getJSONObject("app").put("uri", "/api/version");
		// A one-element array lets the callback lambda change the count.
		int[] ends = { 0 };
		new DoStartCheck(app, false, false, finish -> ends[0]++);
		until("the check", () -> ends[0] > 0);
		// The extra 300 ms wait lets a second end call show up before the count is checked.
		Phone.waitFor(() -> false, 300);
		assertEquals(1, ends[0]);
	}

	@Test
	public void permissionsDeniedInPartOrNotAnsweredStopTheStart() throws Exception {
		// Denying READ_SMS makes the splash request its permissions.
		shadowOf(app).denyPermissions(Manifest.permission.READ_SMS);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
		// Unset results stay 0, which is PERMISSION_GRANTED, so only the fourth permission is
		// refused; this needs at least four requested permissions.
		int[] results = new int[asked.length];
		results[3] = PackageManager.PERMISSION_DENIED;
		splash.onRequestPermissionsResult(1, asked, results);
		confirm(app.getString(R.string.oricantuse));
		// Empty arrays, as for a request that was not answered, also stop the start with
		// oricantuse.
		splash.onRequestPermissionsResult(1, new String[0], new int[0]);
		confirm(app.getString(R.string.oricantuse));
	}

	@Test
	public void newerVersionIsDownloadedAndInstalled() throws Exception {
		// Version 2 on the server is newer than the app, so an update is offered.
		Phone.server.data.getJSONObject("app").put("version", 2);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		confirm("A new version");
		Intent install = nextIntent();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The install intent points at the downloaded file, whose content is read back and
		// compared.
		assertEquals("update package, version 2", new String(Files.readAllBytes(new File(install.getData().getPath()).toPath())));
		assertTrue(splash.isFinishing());
	}
}
