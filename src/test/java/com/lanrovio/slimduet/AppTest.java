package com.lanrovio.slimduet;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrovio.slimduet.utils.LoginInfo;
import com.lanrovio.slimduet.utils.Utils;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.card.SimulatedCard;
import stubs.host.Phone;

/** The phone of stubs/host around each test, with the app's shared state as after an online start. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected Application app;
	protected SimulatedCard card;

	/** Whether the phone has the SE service; without it the card is reached by the carrier channel. */
	protected boolean seService() {
		return true;
	}

	@Before
	public void setUpPhone() throws Exception {
		Utils.IS_ONLINE = true;
		Utils.isActivated = Utils.NEEDWRITEEMAIL = Utils.IS_HOMEKEYNOTIFY = false;
		Utils.mSmartCard = null;
		Utils.mHomeKeyListener = null;
		Utils.loginInfo = new LoginInfo();
		Utils.SUBSCRIBER_ID = null;
		Utils.CURRENT_FUN_ID = 1;
		app = RuntimeEnvironment.getApplication();
		if (System.getenv("APP_LOG") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
		card = Phone.setUp(seService());
	}

	@After
	public void tearDownPhone() {
		Phone.tearDown();
		Utils.disProgressBar();
	}

	protected static void until(String what, BooleanSupplier done) throws InterruptedException {
		assertTrue("timed out waiting for " + what, Phone.waitFor(done, 20000));
	}

	/** Waits for a showing alert whose message contains text. */
	protected static AlertDialog dialog(String text) throws InterruptedException {
		AlertDialog[] found = new AlertDialog[1];
		until("dialog \"" + text + "\"", () -> {
			for (android.app.Dialog d : ShadowDialog.getShownDialogs())
				if (d instanceof AlertDialog && d.isShowing() && String.valueOf(shadowOf((AlertDialog) d).getMessage()).contains(text))
					found[0] = (AlertDialog) d;
			return found[0] != null;
		});
		return found[0];
	}

	protected static void press(AlertDialog dialog, int which) throws InterruptedException {
		dialog.getButton(which).performClick();
		ShadowDialog.reset();
		Phone.waitFor(() -> false, 200);
	}

	protected static void confirm(String text) throws InterruptedException {
		press(dialog(text), DialogInterface.BUTTON_POSITIVE);
	}

	protected <T extends Activity> T start(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent == null ? new Intent(app, cls) : intent.setClass(app, cls)).setup().get();
	}

	/** Waits until the app starts an activity of the class, and starts it. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T next(Class<T> cls) throws Exception {
		Activity[] found = new Activity[1];
		until(cls.getSimpleName(), () -> {
			try {
				Activity a;
				while ((a = Phone.next()) != null)
					if (cls.isInstance(a))
						found[0] = a;
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			return found[0] != null;
		});
		return (T) found[0];
	}

	/** The next activity intent the app asked for, without starting it. */
	protected Intent nextIntent() throws InterruptedException {
		Intent[] found = new Intent[1];
		until("an activity start", () -> (found[0] = shadowOf(app).getNextStartedActivity()) != null);
		return found[0];
	}

	protected static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	protected static String text(View parent, int id) {
		View v = parent.findViewById(id);
		assertNotNull(v);
		return ((TextView) v).getText().toString();
	}

	/** The adapter of the list's own rows, without the pull header. */
	protected static ListAdapter rows(ListView list) {
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	protected static View row(ListView list, int position) {
		return rows(list).getView(position, null, list);
	}

	/** Pulls the list down far enough to start its refresh. */
	protected static void pull(ListView list) {
		long t = SystemClock.uptimeMillis();
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 400, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 400, 0));
	}

	/** Logs in with the inserted card, as the card login does once the card is read. */
	protected void login() throws Exception {
		Utils.setQMasterId(app, card.state().getString("masterId"));
		Utils.setQMsisdn(app, card.state().getJSONObject("slots").getJSONObject("19").getString("msisdn"));
		Utils.setQImsi(app, card.state().getString("queenImsi"));
		int[] code = { 0 };
		new com.lanrovio.slimduet.utils.DoLogin(app, Utils.getQMasterId(app), Utils.getQMsisdn(app), Utils.getQImsi(app),
				c -> code[0] = c);
		until("login", () -> code[0] == 200);
	}
}
