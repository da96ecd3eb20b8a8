/*
 * Opens the second footer tab without a stored token, then follows the card-driven login into
 * ManagerActivity. Each test first sets the card stub's state: a fresh card must end activated on
 * both the card and the server, an activated card must log in without the server entry gaining an
 * "activated" key, and a card whose slot 19 has an empty number must be refused with no token
 * saved.
 */
package com.lanrovio.slimduet;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanrovio.china.ssd.R;
import com.lanrovio.slimduet.activity.download.DownloadActivity;
import com.lanrovio.slimduet.activity.manager.ManagerActivity;
import com.lanrovio.slimduet.utils.Utils;

import org.junit.Test;

import stubs.host.Phone;

/** Tab 2 without a token reads the card, activates it when needed, and logs in. */
public class LoginTest extends AppTest {

	private void openMyNumbers() {
		start(DownloadActivity.class, null).findViewById(R.id.footbutton2).performClick();
	}

	@Test
	public void newCardIsActivatedThenLogsIn() throws Exception {
		openMyNumbers();
		next(ManagerActivity.class);
		assertTrue(card.state().getBoolean("activated"));
		assertTrue(Phone.server.data.getJSONArray("cards").getJSONObject(0).getBoolean("activated"));
		assertFalse(Utils.getUserToken(app).isEmpty());
	}

	@Test
	public void activatedCardLogsInDirectly() throws Exception {
		card.state().put("activated", true);
		openMyNumbers();
		next(ManagerActivity.class);
		// The missing key shows that no activation request reached the server for a card that was
		// already activated.
		assertFalse(Phone.server.data.getJSONArray("cards").getJSONObject(0).has("activated"));
		assertFalse(Utils.getUserToken(app).isEmpty());
	}

	@Test
	public void cardWithoutNumberIsRefused() throws Exception {
		card.state().getJSONObject("slots").getJSONObject("19").put("msisdn", "");
		openMyNumbers();
		dialog(app.getString(R.string.oricantuse));
		assertTrue(Utils.getUserToken(app).isEmpty());
	}
}
