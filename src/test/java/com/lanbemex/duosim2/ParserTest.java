package com.lanbemex.duosim2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The answer parsers and byte rules the card jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ParserTest {
	private final SimChannelApi api = new SimChannelApi(RuntimeEnvironment.getApplication(), "A000", null);

	private static byte[] b(String hex) {
		return SmartCardUtils.HexStringToByteArray(hex);
	}

	@Test
	public void masterIdNeedsTenBytesAndOkStatus() {
		assertEquals("0102030405060708090A0B0C", api.procMasterIdResponse(b("0102030405060708090A0B0C9000")));
		assertNull(api.procMasterIdResponse(b("0102030405060708099000")));
		assertNull(api.procMasterIdResponse(b("0102030405060708090A6A82")));
		assertNull(api.procMasterIdResponse(null));
	}

	@Test
	public void queenImsiDropsPaddingOnlyWhenPadded() {
		assertEquals("460001234567890", api.procQueenIMSIResponse(b("9460001234567890FFFF9000")));
		assertEquals("94600012345678901234", api.procQueenIMSIResponse(b("946000123456789012349000")));
		// the 8-byte form, asked for when the 10-byte one fails
		assertEquals("460001234567890", api.procQueenIMSIResponse(b("94600012345678909000")));
	}

	@Test
	public void slotInfoReadsFlagImsiAndCappedNumber() {
		SlotInfo slot = api.procSlotInfoResponse(b("01" + "9460001234567890" + "08" + "91" + "683108108300F0FFFFFF" + "9000"));
		assertTrue(slot.isInUsed());
		assertEquals("460001234567890", slot.getIMSI());
		assertEquals("8613800138000", slot.getMSISDN());
		// a length of 0x0C counts 11 digit bytes, but only 10 are there
		assertEquals("86131111111111111111",
				api.procSlotInfoResponse(b("00" + "9460001234567890" + "0C" + "91" + "68311111111111111111" + "9000")).getMSISDN());
		// a length byte above 127 is negative: no number
		assertEquals("", api.procSlotInfoResponse(b("01" + "9460001234567890" + "88" + "91" + "683108108300F0FFFFFF" + "9000")).getMSISDN());
		assertNull(api.procSlotInfoResponse(b("01" + "9460001234567890" + "07" + "91" + "6831081083009000")));
	}

	@Test
	public void cardInfoMarksTheQueenByFF() {
		CardInfo info = api.proCardInfoResponse(b("01031400029000"));
		assertTrue(info.isActivated());
		assertFalse(info.isQueen());
		assertTrue(api.proCardInfoResponse(b("000314FF029000")).isQueen());
		assertNull(api.proCardInfoResponse(b("0003149000")));
	}

	@Test
	public void changeSlotAnswersMinusOneUnlessOk() {
		assertEquals(0, api.procChangeSlotResponse(b("009000")));
		assertEquals(1, api.procChangeSlotResponse(b("019000")));
		assertEquals(-1, api.procChangeSlotResponse(b("FF9000")));
		assertEquals(-1, api.procChangeSlotResponse(b("006A82")));
		assertEquals(-1, api.procChangeSlotResponse(null));
	}

	@Test
	public void probesKeepDataOfOkAnswersOnly() {
		assertArrayEquals(b("414243"), new OpenMobile(RuntimeEnvironment.getApplication(), "A000", null).procIsSlimduetSim(b("4142439000")));
		assertNull(new OpenMobile(RuntimeEnvironment.getApplication(), "A000", null).procIsSlimduetSim(b("4142436D00")));
		assertTrue(SmartCardUtils.cardTypeVersion("DUOSIM-2-1.0".getBytes()));
		assertFalse(SmartCardUtils.cardTypeVersion("DUOSIM-2".getBytes()));
		assertFalse(SmartCardUtils.cardTypeVersion("OTHER-2-1.0".getBytes()));
	}

	@Test
	public void byteRules() {
		assertEquals("00FF7A", SmartCardUtils.ByteArrayToHexString(new byte[] { 0, -1, 0x7a }));
		assertEquals("\u0102\u0300", SmartCardUtils.ByteArrayToByteString(new byte[] { 1, 2, 3 }));
		assertNull(SmartCardUtils.HexStringToByteArray(null));
		assertFalse(SmartCardUtils.isOKSW(null));
		assertTrue(SmartCardUtils.checkErrorSW(b("9001")));
		assertArrayEquals(b("13F8"), SmartCardUtils.reBytes(b("318F")));
		assertEquals("460001234", SmartCardUtils.filterFF("460001234FFFFFF"));
		assertEquals("8613800138000", SmartCardUtils.filterF("8613800138000F"));
		assertEquals(2, SmartCardUtils.checkImsi("460031234567890"));
		assertEquals(1, SmartCardUtils.checkImsi("460001234567890"));
		assertEquals(0, SmartCardUtils.checkImsi(null));
	}
}
