/*
 * Checks voucher redemption from the settings tab on a phone without the SE service, so the card
 * is reached through CarrierChannelShadow. An empty serial is refused with an alert, and a filled
 * one, once confirmed, gets the stub server's unpaid answer.
 */
package com.lanrovio.slimduet;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.widget.EditText;

import com.lanrovio.china.ssd.R;
import com.lanrovio.slimduet.activity.setup.DoVoucher;
import com.lanrovio.slimduet.activity.setup.SetupActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;

import stubs.host.CarrierChannelShadow;

/** A serial number is redeemed from the settings tab. */
@Config(shadows = CarrierChannelShadow.class)
public class VoucherTest extends AppTest {

	/**
	 * False stands for a phone without the SE service, the case that CarrierChannelShadow serves.
	 */
	@Override
	protected boolean seService() {
		return false;
	}

	@Test
	public void emptySerialIsRefusedAndASentOneGetsTheUnpaidAnswer() throws Exception {
		login();
		start(SetupActivity.class, null).findViewById(R.id.setup_voucher).performClick();
		DoVoucher voucher = next(DoVoucher.class);
		assertEquals(app.getString(R.string.prepaid_s), text(voucher, R.id.activitytitle));
		voucher.findViewById(R.id.buybtn).performClick();
		press(dialog(app.getString(R.string.enter_serial_number_isempty)), DialogInterface.BUTTON_POSITIVE);
		((EditText) voucher.findViewById(R.id.prepaiddata)).setText("VC-1234-5678");
		voucher.findViewById(R.id.buybtn).performClick();
		confirm(app.getString(R.string.confirm_redemption));
		// StubServer's billing answers unpaid by default, so the redemption result starts with
		// "The serial number was not redeemed".
		dialog("The serial number was not redeemed");
	}
}
