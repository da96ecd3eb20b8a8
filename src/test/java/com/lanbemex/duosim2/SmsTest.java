package com.lanbemex.duosim2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.telephony.SmsMessage;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Assembly of the card's answer from the SMS stored on the SIM. */
@RunWith(RobolectricTestRunner.class)
public class SmsTest {
	private static final String COMMAND = "91B0000620";

	/** A stored 8-bit SMS whose data is the answer header (command head, session, parts, part) and text. */
	private static SmsMessage part(String head, int session, int total, int current, String text) {
		byte[] ud = new byte[SMSUtils.HEADER_LEN + text.length()];
		System.arraycopy(SmartCardUtils.HexStringToByteArray(head), 0, ud, 0, 4);
		ud[4] = (byte) session;
		ud[5] = (byte) total;
		ud[6] = (byte) current;
		System.arraycopy(text.getBytes(), 0, ud, SMSUtils.HEADER_LEN, text.length());
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.writeBytes(new byte[] { 0x00, 0x04, 0x04, (byte) 0x81, 0x21, 0x43, 0x00, 0x04, 0x62, 0x21, 0x71, 0, 0, 0, 0 });
		pdu.write(ud.length);
		pdu.writeBytes(ud);
		return SmsMessage.createFromPdu(pdu.toByteArray(), SmsMessage.FORMAT_3GPP);
	}

	private static String answer(List<SmsMessage> messages) {
		byte[] data = SMSUtils.processMessageList(messages, COMMAND);
		return data == null ? null : new String(data);
	}

	@Test
	public void partsAreJoinedInOrder() {
		assertEquals("DUOSIM-2-1.0", answer(Arrays.asList(part("91B00006", 1, 2, 2, "-1.0"), null,
				part("91B00006", 1, 2, 1, "DUOSIM-2"))));
	}

	@Test
	public void onlyTheNewestCompleteAnswerToTheCommandCounts() {
		SmsMessage old = part("91B00006", 1, 1, 1, "old");
		assertEquals("new", answer(Arrays.asList(old, part("91B00001", 3, 1, 1, "other"), part("91B00006", 2, 1, 1, "new"))));
		assertNull(answer(Arrays.asList(old, part("91B00006", 2, 2, 1, "half"))));
		assertNull(answer(Arrays.asList(part("91B00001", 1, 1, 1, "other"))));
	}
}
