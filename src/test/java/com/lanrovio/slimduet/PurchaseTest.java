/*
 * Walks a purchase from ProductDetail through arrival details, the delivery form, the choice of
 * payment method and the card payment form, with CarrierChannelShadow installed and seService
 * overridden to return false. The plan helper logs in, opens a product for CN and waits for the
 * buy button to become enabled. Screens the app starts are captured as intents, and each test
 * builds the next activity from that intent, or hands a result back by hand. The stub server's
 * billing decides whether a valid card payment goes through; only paidPlanIsDownloadedToTheCard
 * replaces it with one that accepts.
 */
package com.lanrovio.slimduet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.lanrovio.china.ssd.R;
import com.lanrovio.slimduet.activity.download.BuyCard;
import com.lanrovio.slimduet.activity.download.BuyCardCheck;
import com.lanrovio.slimduet.activity.download.CreditPayment;
import com.lanrovio.slimduet.activity.download.PaymentActivity;
import com.lanrovio.slimduet.activity.download.ProductDetail;
import com.lanrovio.slimduet.activity.download.RequirementCondition263Activity;
import com.lanrovio.slimduet.utils.DayPassItem;
import com.lanrovio.slimduet.utils.Product;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.host.CarrierChannelShadow;
import stubs.host.Phone;

/** From a plan through arrival, delivery, payment method and card payment. */
@Config(shadows = CarrierChannelShadow.class)
public class PurchaseTest extends AppTest {

	@Override
	protected boolean seService() {
		return false;
	}

	private ProductDetail plan(String id) throws Exception {
		login();
		ProductDetail detail = start(ProductDetail.class, new Intent().putExtra("productId", id).putExtra("alpha2Code", "CN"));
		// The buy button becoming enabled marks that the plan has loaded.
		until("the plan", () -> detail.findViewById(R.id.buybtn).isEnabled());
		return detail;
	}

	/** The delivery form that plan P100 opens for a subscriber without a card. */
	private BuyCard deliveryForm() throws Exception {
		// A subscriber whose simType is "None" is what makes plan P100 open the delivery form.
		Phone.server.data.getJSONArray("cards").getJSONObject(0).getJSONObject("subscriber").put("simType", "None");
		plan("P100").findViewById(R.id.buybtn).performClick();
		return next(BuyCard.class);
	}

	private <T extends Activity> T startFromIntent(Class<T> cls, Intent intent) {
		// Robolectric records an activity start as an intent instead of launching it, so tests
		// build the next screen from the captured intent.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Payment method VISA, then the credit card form once the card is open. */
	private CreditPayment payByVisa(Intent paymentIntent) throws Exception {
		PaymentActivity payment = startFromIntent(PaymentActivity.class, paymentIntent);
		// Payment method buttons are found by their tag inside the sublayout.
		payment.findViewById(R.id.sublayout).findViewWithTag("VISA").performClick();
		return next(CreditPayment.class);
	}

	private void enterCard(CreditPayment pay, String number, String code) throws InterruptedException {
		((EditText) pay.findViewById(R.id.no1)).setText(number);
		((EditText) pay.findViewById(R.id.credit_security_code)).setText(code);
		pay.findViewById(R.id.buybtn).performClick();
	}

	@Test
	public void dayPassGoesThroughArrivalToACardPaymentThatIsNotPaid() throws Exception {
		ProductDetail detail = plan("P263");
		detail.findViewById(R.id.buybtn).performClick();
		Intent arrivalIntent = nextIntent();
		RequirementCondition263Activity arrival = startFromIntent(RequirementCondition263Activity.class, arrivalIntent);
		((Spinner) arrival.findViewById(R.id.day_pass)).setSelection(2);
		// Gives 300 ms for pending work after the selection before the date picker is opened.
		Phone.waitFor(() -> false, 300);
		// Focusing the date field opens the picker, and its positive button accepts the preset
		// value.
		arrival.findViewById(R.id.arrival_date_263context).requestFocus();
		press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		String date = text(arrival, R.id.arrival_date_263context);
		// The field shows the date and time to the minute, and the product carries the same value
		// with ":00" seconds added.
		assertTrue(date, date.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
		arrival.findViewById(R.id.confirm).performClick();
		Product chosen = (Product) shadowOf(arrival).getResultIntent().getSerializableExtra("product");
		assertEquals(3, chosen.getQuantity());
		assertEquals(date + ":00", chosen.getArrival_date());
		assertEquals("Asia/Shanghai", chosen.getTime_zone_code());
		// The arrival result is handed back to ProductDetail by hand, which then moves on to the
		// payment method screen.
		shadowOf(detail).receiveResult(arrivalIntent, Activity.RESULT_OK, shadowOf(arrival).getResultIntent());
		CreditPayment pay = payByVisa(nextIntent());
		assertEquals("6.0", text(pay, R.id.price));
		// A four-digit card number is refused with payment_fail_msg, and a two-digit security code
		// with payment_vvcfail_msg.
		enterCard(pay, "4111", "123");
		press(dialog(app.getString(R.string.payment_fail_msg)), DialogInterface.BUTTON_POSITIVE);
		enterCard(pay, "4111111111111111", "12");
		press(dialog(app.getString(R.string.payment_vvcfail_msg)), DialogInterface.BUTTON_POSITIVE);
		// A valid card goes through to the server, whose billing here does not pay it.
		enterCard(pay, "4111111111111111", "123");
		confirm(app.getString(R.string.confirm_pay_message));
		dialog("The payment was not made");
	}

	@Test
	public void unreadableTimeZonesLeaveNoDateToPick() throws Exception {
		ProductDetail detail = plan("P263");
		detail.findViewById(R.id.buybtn).performClick();
		Intent arrivalIntent = nextIntent();
		((DayPassItem) arrivalIntent.getSerializableExtra("dayPassItem")).setTimeZoneCodeList("");
		RequirementCondition263Activity arrival = startFromIntent(RequirementCondition263Activity.class, arrivalIntent);
		arrival.findViewById(R.id.arrival_date_263context).requestFocus();
		arrival.findViewById(R.id.confirm).performClick();
		dialog(app.getString(R.string.all_edittext_no_empty));
	}

	@Test
	public void formWithoutCountriesIsNotSent() throws Exception {
		// Without countries the form reports data_iserror on opening, and submitting is still
		// refused as incomplete.
		Phone.server.data.remove("countries");
		BuyCard form = deliveryForm();
		dialog(app.getString(R.string.data_iserror));
		form.findViewById(R.id.gocheckbtn).performClick();
		dialog(app.getString(R.string.all_edittext_no_empty));
	}

	@Test
	public void subscriberWithoutCardGivesDeliveryAndSeesCnyAndUsdSums() throws Exception {
		BuyCard form = deliveryForm();
		// The Provinceed spinner gets an adapter only once the areas have loaded.
		until("the areas", () -> ((Spinner) form.findViewById(R.id.Provinceed)).getAdapter() != null);
		form.findViewById(R.id.gocheckbtn).performClick();
		// Submitting the empty form is refused first; the three fields filled below are enough for
		// the form to move on to the check screen.
		press(dialog(app.getString(R.string.all_edittext_no_empty)), DialogInterface.BUTTON_POSITIVE);
		((EditText) form.findViewById(R.id.useraddressed)).setText("1 Chang'an Avenue");
		((EditText) form.findViewById(R.id.usernameed)).setText("Li Lei");
		((EditText) form.findViewById(R.id.usermsisdned)).setText("8613912345678");
		form.findViewById(R.id.gocheckbtn).performClick();
		BuyCardCheck check = next(BuyCardCheck.class);
		// The check screen shows 30, tax 1.80 and total 61.80 in CNY, and the product passed on
		// carries the USD tax 0.27, the USD sum 9.27 and the area Beijing.
		assertEquals("30", text(check, R.id.userpackagecosttv));
		assertEquals("1.80", text(check, R.id.usertaxcosttv));
		assertEquals("61.80", text(check, R.id.usertotalcosttv));
		check.findViewById(R.id.dobuy).performClick();
		Product product = (Product) nextIntent().getSerializableExtra("product");
		assertEquals("0.27", product.getUsetSumTaxUsd());
		assertEquals("9.27", product.getUsetSumUsd());
		assertEquals("Beijing", product.getAreaName());
	}

	@Test
	public void paidPlanIsDownloadedToTheCard() throws Exception {
		// Billing that accepts every payment lets the purchase reach the download to the card.
		Phone.server.billing = payment -> true;
		ProductDetail detail = plan("P100");
		detail.findViewById(R.id.buybtn).performClick();
		CreditPayment pay = payByVisa(nextIntent());
		enterCard(pay, "4111111111111111", "123");
		confirm(app.getString(R.string.confirm_pay_message));
		dialog(app.getString(R.string.oti_download_mynumber_success));
		// The bought number is written into card slot "5" and starts with 86188.
		JSONObject slot = card.state().getJSONObject("slots").getJSONObject("5");
		assertTrue(slot.getString("msisdn").startsWith("86188"));
	}
}
