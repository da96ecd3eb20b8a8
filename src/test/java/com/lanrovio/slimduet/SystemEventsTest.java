/*
 * Checks three events that reach the app from the system rather than from its own screens: an
 * uncaught exception that should end in the error report, a home-key broadcast that should post a
 * running notice until the app is back, and the network returning after an offline start, which
 * should lead to a card login. Each test starts DownloadActivity first. It then raises the event
 * through the platform, by calling the default exception handler or sending a broadcast, and
 * checks the outcome on Robolectric's shadows or on the activity started next.
 */
package com.lanrovio.slimduet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.MotionEvent;

import com.lanrovio.china.ssd.R;
import com.lanrovio.slimduet.activity.ErrorActivity;
import com.lanrovio.slimduet.activity.download.DownloadActivity;
import com.lanrovio.slimduet.utils.Utils;

import java.security.Permission;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import stubs.host.Phone;

/** A crash report, the home key, and the network coming back. */
public class SystemEventsTest extends AppTest {

	@Test
	@SuppressWarnings("removal")
	public void uncaughtExceptionOpensTheReport() throws Exception {
		start(DownloadActivity.class, null);
		SecurityManager keep = System.getSecurityManager();
		// The replacement manager turns any System.exit into a SecurityException that carries the
		// status, so the test JVM keeps running and the status can be checked. Its empty
		// checkPermission lets every other check pass, including the one made when the old manager
		// is set back in finally.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}

			@Override
			public void checkPermission(Permission perm) {
			}
		});
		try {
			// Invokes the default handler in place after the start above, as the JVM would for an
			// exception that escaped this thread.
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
					new IllegalStateException("broken card answer"));
		} catch (SecurityException expected) {
			// The handler is expected to exit with status 10 only after it has asked for the
			// report screen, which next reads back below.
			assertEquals("exit 10", expected.getMessage());
		} finally {
			// Restoring the manager in finally keeps later tests from running with exit blocked.
			System.setSecurityManager(keep);
		}
		ErrorActivity report = next(ErrorActivity.class);
		assertTrue(text(report, R.id.error_text).contains("IllegalStateException: broken card answer"));
	}

	@Test
	public void homeKeyShowsTheRunningNoticeUntilTheAppIsBack() throws Exception {
		ActivityController<DownloadActivity> download = Robolectric.buildActivity(DownloadActivity.class).setup();
		ShadowNotificationManager notes = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		// "homekey" is the reason the platform gives with ACTION_CLOSE_SYSTEM_DIALOGS for a home
		// press, as opposed to other reasons such as the recents key.
		app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
		// The condition is never true, so this only runs the main looper for about 200 ms of real
		// time, long enough to deliver the broadcast.
		Phone.waitFor(() -> false, 200);
		assertEquals(1, notes.size());
		assertEquals(app.getString(R.string.running), shadowOf(notes.getAllNotifications().get(0)).getContentText());
		// Pausing and then resuming stands for the user returning, and the notice must then be
		// cleared.
		download.pause().resume();
		assertEquals(0, notes.size());
	}

	@Test
	public void networkBackOffersToLogInAgain() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo mobile = cm.getActiveNetworkInfo();
		// The real active network is kept in mobile and then removed, and IS_ONLINE is forced
		// false, so DownloadActivity is set up as if offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		Utils.IS_ONLINE = false;
		ActivityController<DownloadActivity> download = Robolectric.buildActivity(DownloadActivity.class).setup();
		// Putting the saved network back and broadcasting CONNECTIVITY_ACTION stands for the
		// connection returning while the screen is open.
		shadowOf(cm).setActiveNetworkInfo(mobile);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The simulated card is activated before the online dialog is confirmed, so the login it
		// offers can produce a token.
		card.state().put("activated", true);
		confirm(app.getString(R.string.onlinedialogmsg));
		until("card login", () -> !Utils.getUserToken(app).isEmpty());
		// online now, the screen made offline takes a touch and pauses twice
		assertTrue(Utils.IS_ONLINE);
		// The test passes as long as the touch and the lifecycle calls below throw nothing.
		download.get().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		download.pause().resume().pause();
	}
}
