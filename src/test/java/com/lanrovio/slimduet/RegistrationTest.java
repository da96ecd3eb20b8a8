/*
 * Covers registration from SetupActivity's register button to a created account. The submit helper
 * fills the number and e-mail fields, requests an SMS code and, for a nonzero refusal, presses OK
 * on the dialog showing that message. The stub server prints the SMS code to Phone.server.out,
 * which the first test captures and scans for the six digits it then enters in
 * RegisteredVerifyActivity. A wrong code must leave no subscriber ID, and the agreement's link
 * must open the first legal text.
 */
package com.lanrovio.slimduet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.TextView;

import com.lanrovio.china.ssd.R;
import com.lanrovio.slimduet.activity.RegisteredActivity;
import com.lanrovio.slimduet.activity.RegisteredVerifyActivity;
import com.lanrovio.slimduet.activity.setup.LegalMessage;
import com.lanrovio.slimduet.activity.setup.SetupActivity;
import com.lanrovio.slimduet.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.host.Phone;

/** Registration with a number, an e-mail address and the SMS code. */
public class RegistrationTest extends AppTest {

	/**
	 * A refusal of 0 means the request is expected to succeed, so no dialog is pressed.
	 */
	private void submit(RegisteredActivity form, String number, String email, int refusal) throws Exception {
		((EditText) form.findViewById(R.id.userid)).setText(number);
		((EditText) form.findViewById(R.id.useremail)).setText(email);
		form.findViewById(R.id.getOTP_sms).performClick();
		if (refusal != 0)
			press(dialog(app.getString(refusal)), DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void smsCodeCreatesTheAccount() throws Exception {
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Auto-flush puts each printed line into the buffer straight away, so the code can be read
		// once verification opens.
		Phone.server.out = new PrintStream(printed, true);
		start(SetupActivity.class, null).findViewById(R.id.setup_register).performClick();
		RegisteredActivity form = next(RegisteredActivity.class);
		submit(form, "", "", R.string.Registered_both_isnull);
		submit(form, "8613912345678", "", R.string.Registered_email_isnull);
		submit(form, "", "li@example.com", R.string.Registered_mobile_number_isnull);
		submit(form, "8613912345678", "li.example.com", R.string.email_error);
		submit(form, "8613912345678", "li@example.com", 0);
		Intent verifyIntent = nextIntent();
		RegisteredVerifyActivity verify = Robolectric.buildActivity(RegisteredVerifyActivity.class, verifyIntent).setup().get();
		// (?s) lets "." match across lines, so the whole output is replaced by the six digits; if
		// no code was printed, the output stays as it is and the verification fails.
		String code = printed.toString().replaceAll("(?s).*SMS code for 8613912345678: (\\d{6}).*", "$1");
		((EditText) verify.findViewById(R.id.optpassword)).setText(code);
		verify.findViewById(R.id.verifyOTP_sms).performClick();
		confirm("Your account was created for li@example.com");
		assertEquals(Activity.RESULT_OK, shadowOf(verify).getResultCode());
		assertEquals("S2001", Utils.getUserSubscriberId(app));
	}

	@Test
	public void wrongCodeIsRefused() throws Exception {
		RegisteredActivity form = start(RegisteredActivity.class, null);
		submit(form, "8613912345678", "li@example.com", 0);
		RegisteredVerifyActivity verify = Robolectric.buildActivity(RegisteredVerifyActivity.class, nextIntent()).setup().get();
		((EditText) verify.findViewById(R.id.optpassword)).setText("000000x");
		verify.findViewById(R.id.verifyOTP_sms).performClick();
		dialog("The SMS code is wrong");
		// Without an account, the stored subscriber ID reads as the string "null".
		assertEquals("null", Utils.getUserSubscriberId(app));
	}

	@Test
	public void termsLinkOpensTheTermsOfService() throws Exception {
		RegisteredActivity form = start(RegisteredActivity.class, null);
		TextView agreement = (TextView) form.findViewById(R.id.textView2);
		((Spanned) agreement.getText()).getSpans(0, agreement.length(), ClickableSpan.class)[0].onClick(agreement);
		LegalMessage legal = next(LegalMessage.class);
		assertEquals(app.getResources().getStringArray(R.array.legal_texts)[0], text(legal, R.id.text));
	}
}
