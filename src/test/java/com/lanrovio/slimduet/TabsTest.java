/*
 * Checks moving between tabs: footer buttons and a left swipe start the tab activities and store
 * the chosen tab, readable through Utils.getLastTab. It also checks that a tab needing a token
 * first logs in with the card, and that title and footer hide on a timer when FOOTANIMATION is
 * set. Finally, back asks for confirmation before exiting and resets the stored tab to 1.
 */
package com.lanrovio.slimduet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.lanrovio.china.ssd.R;
import com.lanrovio.slimduet.activity.download.DownloadActivity;
import com.lanrovio.slimduet.activity.manager.ManagerActivity;
import com.lanrovio.slimduet.activity.service.ServiceActivity;
import com.lanrovio.slimduet.activity.setup.SetupActivity;
import com.lanrovio.slimduet.utils.Utils;

import java.time.Duration;

import org.junit.Test;

/** The footer, swipes and the exit dialog. */
public class TabsTest extends AppTest {

	@Test
	public void footerOpensTabsAndRemembersThem() throws Exception {
		login();
		// The stored tab follows the footer button, not the activity class: footbutton4 stores 4
		// and footbutton3 stores 3.
		start(DownloadActivity.class, null).findViewById(R.id.footbutton4).performClick();
		ServiceActivity service = next(ServiceActivity.class);
		assertEquals(4, Utils.getLastTab(app));
		assertEquals(app.getString(R.string.service_info), text(service, R.id.text));
		service.findViewById(R.id.footbutton3).performClick();
		next(SetupActivity.class);
		assertEquals(3, Utils.getLastTab(app));
	}

	@Test
	public void setupTabWithoutTokenLogsInWithTheCardFirst() throws Exception {
		// There is no login() call here, so the token checked below can only come from the login
		// the settings tab runs itself, which needs an activated card.
		card.state().put("activated", true);
		start(DownloadActivity.class, null).findViewById(R.id.footbutton3).performClick();
		next(SetupActivity.class);
		assertTrue(!Utils.getUserToken(app).isEmpty());
	}

	@Test
	public void swipeLeftOpensTheNextTabWhichOffersTheCardLogin() throws Exception {
		DownloadActivity download = start(DownloadActivity.class, null);
		// All three events share t as their down time, and the finger moves from x 400 to 100 at y
		// 500 within 20 ms. That is a 300-pixel leftward swipe, which should open tab 2,
		// ManagerActivity.
		long t = SystemClock.uptimeMillis();
		download.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 500, 0));
		download.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 250, 500, 0));
		download.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 500, 0));
		next(ManagerActivity.class);
		assertEquals(2, Utils.getLastTab(app));
		// The card is activated only once ManagerActivity is up. After the login prompt is
		// confirmed and the token arrives, ManagerActivity is expected to be started again.
		card.state().put("activated", true);
		confirm(app.getString(R.string.please_enter_userid_password));
		until("card login", () -> !Utils.getUserToken(app).isEmpty());
		next(ManagerActivity.class);
	}

	@Test
	public void titleAndFooterHideAfterTheTimer() throws Exception {
		// FOOTANIMATION is static, so it is reset in finally to keep it from leaking into other
		// tests.
		Utils.FOOTANIMATION = true;
		try {
			ServiceActivity service = start(ServiceActivity.class, null);
			assertEquals(View.VISIBLE, service.findViewById(R.id.titlelayout).getVisibility());
			// Advancing the main looper's clock by 6 s fires the hide timer without real waiting.
			// Any delay longer than 6 s would leave both layouts visible.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
			assertEquals(View.GONE, service.findViewById(R.id.titlelayout).getVisibility());
			assertEquals(View.GONE, service.findViewById(R.id.footlayout).getVisibility());
		} finally {
			Utils.FOOTANIMATION = false;
		}
	}

	@Test
	public void backAsksBeforeExitingAndStartsNextTimeOnTabOne() throws Exception {
		// The stored tab starts at 4, so the reset to 1 after exiting is observable.
		Utils.setLastTab(app, 4);
		ServiceActivity service = start(ServiceActivity.class, null);
		service.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The positive button confirms the exit, after which the activity must be finishing.
		press(dialog(app.getString(R.string.exit_message)), DialogInterface.BUTTON_POSITIVE);
		assertTrue(service.isFinishing());
		assertEquals(1, Utils.getLastTab(app));
	}
}
