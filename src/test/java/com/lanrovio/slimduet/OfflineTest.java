/*
 * Stores a saved number list holding one number in slot 4, removes the active network, and starts
 * the splash screen. Accepting the offline dialog must open ManagerActivity with its offline
 * marker visible and a single row built from the saved list.
 */
package com.lanrovio.slimduet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;

import com.lanrovio.china.ssd.R;
import com.lanrovio.slimduet.activity.SplashActivity;
import com.lanrovio.slimduet.activity.manager.ManagerActivity;
import com.lanrovio.slimduet.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Without a network the splash offers the offline mode, which lists the saved numbers. */
public class OfflineTest extends AppTest {

	@Test
	public void offlineStartShowsTheSavedList() throws Exception {
		// The saved answer has status 200 and exactly one object, which is why the list later has
		// one row.
		Utils.saveMyNumber(app, "{\"status\":\"200\",\"simType\":\"Regular\",\"objects\":[{\"slot_number\":\"4\","
				+ "\"msisdn\":\"8618612345678\",\"product_type\":\"1\",\"product_name\":{\"en\":\"China data\"},"
				+ "\"product_title\":{\"en\":\"China data\"},\"short_codes\":[],\"apn\":[],\"vouchers\":[]}]}");
		// A null active network info is what makes the splash see no network.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Robolectric.buildActivity(SplashActivity.class).setup();
		press(dialog(app.getString(R.string.offlinedialogmsg)), DialogInterface.BUTTON_POSITIVE);
		ManagerActivity manager = next(ManagerActivity.class);
		assertEquals(View.VISIBLE, manager.findViewById(R.id.offline).getVisibility());
		ListView list = (ListView) manager.findViewById(R.id.listview);
		assertEquals(1, rows(list).getCount());
		// The saved msisdn has no "+", and the row shows it with one in front.
		assertEquals("+8618612345678", text(row(list, 0), R.id.msisdn));
	}
}
