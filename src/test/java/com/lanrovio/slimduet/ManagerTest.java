/*
 * Tests the manager's list of the card's numbers: showing, refreshing, switching, redownloading,
 * handling a changed card, and opening one number's page. The open helper marks the card as
 * activated on slot 4, logs in, starts ManagerActivity and waits for the list and the card's slot;
 * every test except unreadableCardStatusClosesTheWait starts from it. After that, a test changes
 * the card stub or the server data, clicks a row's action button and follows the dialogs it opens.
 */
package com.lanrovio.slimduet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.ListView;

import com.lanrovio.china.ssd.R;
import com.lanrovio.slimduet.activity.manager.ManagerActivity;
import com.lanrovio.slimduet.activity.manager.NumberActivity;
import com.lanrovio.slimduet.activity.setup.VerifyHomeNumber;
import com.lanrovio.slimduet.utils.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import eu.erikw.PullToRefreshListView;

import stubs.host.Phone;

/** The numbers of the card, switching, redownload, a changed card, a number's page. */
public class ManagerTest extends AppTest {

	/**
	 * Set by open and read by the tests that call it.
	 */
	private ManagerActivity manager;
	private ListView list;

	private void open() throws Exception {
		card.state().put("activated", true).put("currentSlot", 4);
		login();
		manager = start(ManagerActivity.class, null);
		list = (ListView) manager.findViewById(R.id.listview);
		// The wait needs three things: the header-wrapped adapter, the server's two numbers, and
		// the slot "4" stored from the card, which arrive separately.
		until("the list and the card", () -> list.getAdapter() instanceof android.widget.HeaderViewListAdapter
				&& rows(list).getCount() == 2 && "4".equals(Utils.getIsOnKother(app)));
	}

	@Test
	public void showsTheCardsCurrentNumberAndTheServersList() throws Exception {
		open();
		// The first row holds the server's number 817012345678 and offers redownload as its
		// action.
		assertEquals("817012345678", ((com.lanrovio.slimduet.utils.MyNumber) rows(list).getItem(0)).getMsisdn());
		assertEquals(app.getString(R.string.redownload), text(row(list, 0), R.id.look));
		row(list, 1);
		assertEquals("+8618612345678", text(manager, R.id.now_munumber));
		assertEquals("4", Utils.getIsOnKother(app));
		// a pull whose request fails ends the refresh
		Utils.setUserToken(app, "expired");
		pull(list);
		// Asserting the refresh has started first proves the later wait sees the failed request
		// end it, rather than a refresh that never began.
		assertTrue(((PullToRefreshListView) list).isRefreshing());
		until("the refresh to end", () -> !((PullToRefreshListView) list).isRefreshing());
	}

	@Test
	public void unreadableCardStatusClosesTheWait() throws Exception {
		// Without totalSlot the card's status cannot be read; the manager must still close its
		// progress dialog.
		card.state().put("activated", true).remove("totalSlot");
		login();
		start(ManagerActivity.class, null);
		// A condition that never holds simply gives the background work 3000 ms to run.
		Phone.waitFor(() -> false, 3000);
		for (android.app.Dialog d : ShadowDialog.getShownDialogs())
			assertFalse(d instanceof ProgressDialog && d.isShowing());
	}

	@Test
	public void switchingChangesTheSlotAndResetsTheCard() throws Exception {
		open();
		// Moving the card to slot 255 after the list loads means the later value 4 can only have
		// come from the switch.
		card.state().put("currentSlot", 255);
		row(list, 1).findViewById(R.id.look).performClick();
		press(dialog(app.getString(R.string.askchangemsisdn)), DialogInterface.BUTTON_POSITIVE);
		confirm(app.getString(R.string.changeslotsuccess));
		assertEquals(4, card.state().getInt("currentSlot"));
		// card.resets counts card resets; the switch must cause exactly one.
		assertEquals(1, card.resets);
	}

	@Test
	public void redownloadWritesTheNumberAndReportsIt() throws Exception {
		open();
		JSONObject number = Phone.server.data.getJSONArray("cards").getJSONObject(0).getJSONArray("numbers").getJSONObject(0);
		// A server number that differs from the card's makes the first redownload fail; restoring
		// it lets the second write 817012345678 into card slot "3" and clear the server's
		// redownload flag.
		number.put("msisdn", "810000000000");
		row(list, 0).findViewById(R.id.look).performClick();
		confirm(app.getString(R.string.oti_download_mynumber_fail));
		number.put("msisdn", "817012345678");
		row(list, 0).findViewById(R.id.look).performClick();
		dialog(app.getString(R.string.oti_download_mynumber_success));
		assertEquals("817012345678", card.state().getJSONObject("slots").getJSONObject("3").getString("msisdn"));
		assertFalse(number.getBoolean("redownload"));
	}

	@Test
	public void changedCardIsVerifiedAgain() throws Exception {
		open();
		// A stored master ID that differs from the card's makes a row action show has_change_card
		// and open VerifyHomeNumber, which stores the card's ID once it is verified.
		Utils.setQMasterId(app, "0000000000000000FFFF");
		row(list, 0).findViewById(R.id.look).performClick();
		confirm(app.getString(R.string.has_change_card));
		VerifyHomeNumber verify = next(VerifyHomeNumber.class);
		until("verified", verify::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(verify).getResultCode());
		assertEquals("8986001234567890ABCD", Utils.getQMasterId(app));
	}

	@Test
	public void rowOpensTheNumberWithTheButtonsItsFlagsAllow() throws Exception {
		open();
		// List positions count the header views, so the header count is added to the row index.
		list.performItemClick(row(list, 0), list.getHeaderViewsCount(), 0);
		// The first number's page shows no download date, while the second's shows one and offers
		// top-up and balance but not redeem.
		assertFalse(text(next(NumberActivity.class), R.id.text).contains(app.getString(R.string.download_date)));
		list.performItemClick(row(list, 1), 1 + list.getHeaderViewsCount(), 0);
		NumberActivity number = next(NumberActivity.class);
		assertTrue(text(number, R.id.text).contains(app.getString(R.string.download_date) + "2026-12-01"));
		assertTrue(number.findViewById(R.id.number_topup).isShown());
		assertFalse(number.findViewById(R.id.number_redeem).isShown());
		assertTrue(number.findViewById(R.id.number_balance).isShown());
		number.findViewById(R.id.number_topup).performClick();
		// Top-up opens with paytype 1 and the number without its leading "+".
		Intent topup = nextIntent();
		assertEquals(1, topup.getIntExtra("paytype", 0));
		assertEquals("8618612345678", topup.getStringExtra("msisdn"));
	}
}
