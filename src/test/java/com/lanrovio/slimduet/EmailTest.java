/*
 * Drives the e-mail form through each of its refusals and its country-code picker, then submits a
 * valid entry and checks the renewed login. The send helper fills the address and phone fields,
 * clicks confirm and, for a nonzero string resource, asserts that message in the form's error
 * text. The accepted submission ends with the form finishing with RESULT_OK, the login info
 * reporting the e-mail as set, and the stub server holding the address on its first card's
 * subscriber.
 */
package com.lanrovio.slimduet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.lanrovio.china.ssd.R;
import com.lanrovio.slimduet.activity.SendEmailActivity;
import com.lanrovio.slimduet.utils.Utils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubs.host.Phone;

/** The e-mail form, its country picker and checks, and the login renewed after it. */
public class EmailTest extends AppTest {

	/**
	 * An error of 0 skips the message check; the accepted submission uses it because success is
	 * confirmed through a dialog rather than the error text.
	 */
	private void send(SendEmailActivity form, String email, String phone, int error) {
		((EditText) form.findViewById(R.id.input_email)).setText(email);
		((EditText) form.findViewById(R.id.contact_mobile_number)).setText(phone);
		form.findViewById(R.id.confirm).performClick();
		if (error != 0)
			assertEquals(app.getString(error), text(form, R.id.inputemail_error_text));
	}

	@Test
	public void formIsCheckedSentAndTheLoginRenewed() throws Exception {
		login();
		Utils.NEEDWRITEEMAIL = true;
		SendEmailActivity form = start(SendEmailActivity.class, new Intent().putExtra("path_login", 0));
		assertEquals("Register your e-mail address to get 100 points.", text(form, R.id.email_reward_description));
		// With both fields filled but no country code picked yet, the form still answers
		// field_must; after the pick below, the same values pass this check.
		send(form, "li@example.com", "13912345678", R.string.field_must);
		// Focusing the number_list view is what opens the picker, so the newest dialog is read
		// right after.
		form.findViewById(R.id.number_list).requestFocus();
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(5, picker.getListView().getAdapter().getCount());
		assertEquals("China  +86", picker.getListView().getAdapter().getItem(0));
		// Picking the first entry leaves only its code, "+86", in the field, not the whole label
		// with the country name.
		shadowOf(picker).clickOnItem(0);
		assertEquals("+86", text(form, R.id.number_list));
		// After the pick, a four-digit phone number fails with number_format_error, and an address
		// without "@" fails with email_error.
		send(form, "li@example.com", "1391", R.string.number_format_error);
		send(form, "li.example.com", "13912345678", R.string.email_error);
		send(form, "li@example.com", "13912345678", 0);
		confirm(app.getString(R.string.input_user_email_success));
		// The renewed login runs in the background, so the result code is only read once the form
		// is finishing.
		until("the renewed login", form::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		assertTrue(Utils.loginInfo.getSetEmailExist());
		assertEquals("li@example.com", Phone.server.data.getJSONArray("cards").getJSONObject(0)
				.getJSONObject("subscriber").getString("email"));
	}
}
