package com.lanbemex.duosim2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.lanrovio.slimduet.AppTest;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.annotation.Config;

import stubs.card.SimulatedCard;
import stubs.host.CarrierChannelShadow;

/** The card library's jobs through SimChannelApi, against the simulated card. */
public class CardChannelTest extends AppTest {
	private static final String AID = "A0000005591010FFFFFFFF8900000100";
	private final Object[] answer = new Object[1];

	private SimChannelApi open(boolean expected) throws Exception {
		Boolean[] supported = { null };
		SimChannelApi api = new SimChannelApi(app, AID, s -> supported[0] = s);
		until("support", () -> supported[0] != null);
		assertEquals(expected, supported[0]);
		return api;
	}

	private Object await() throws InterruptedException {
		until("the card's answer", () -> answer[0] != null);
		Object result = answer[0];
		answer[0] = null;
		return result;
	}

	private void removeSeService() {
		shadowOf(app.getPackageManager()).deletePackage("org.simalliance.openmobileapi.service");
	}

	@Test
	public void cardIsFoundThroughTheSeService() throws Exception {
		assertEquals(DuoSIM.OTI_SESERVICE, open(true).getOtiType());
	}

	@Test
	public void nothingIsSupportedWithoutCardOrService() throws Exception {
		SimulatedCard.remove();
		assertEquals(DuoSIM.OTI_NOTHING, open(false).getOtiType());
		SimulatedCard.insert(card.state());
		removeSeService();
		assertEquals(DuoSIM.OTI_NOTHING, open(false).getOtiType());
	}

	@Test
	@Config(shadows = CarrierChannelShadow.class)
	public void carrierChannelServesWithoutSeService() throws Exception {
		removeSeService();
		SimChannelApi api = open(true);
		assertEquals(DuoSIM.OTI_CARRIER, api.getOtiType());
		assertEquals("8986001234567890ABCD", api.getMasterId());
	}

	@Test
	public void cardItemsAreRead() throws Exception {
		SimChannelApi api = open(true);
		api.getMasterId(s -> answer[0] = s);
		assertEquals("8986001234567890ABCD", await());
		api.getCardStatus(c -> answer[0] = c);
		CardInfo info = (CardInfo) await();
		assertFalse(info.isActivated());
		assertTrue(info.isQueen());
		assertEquals(20, info.getTotalSlot());
		assertEquals(CardInfo.PRELOADQUEEN, info.getPreloadStatus());
		api.getSlotInfo(19, s -> answer[0] = s);
		SlotInfo slot = (SlotInfo) await();
		assertEquals("460001234567890", slot.getIMSI());
		assertEquals("8613800138000", slot.getMSISDN());
		api.getQueenIMSI(s -> answer[0] = s);
		assertEquals("460001234567890", await());
	}

	@Test
	public void slotChangesAndHomeSlot() throws Exception {
		SimChannelApi api = open(true);
		api.changeSlot(4, n -> answer[0] = n);
		assertEquals(0, await());
		assertEquals(4, card.state().getInt("currentSlot"));
		api.changeSlot(7, n -> answer[0] = n);
		assertEquals(1, await());
		api.changeHomeSlot(n -> answer[0] = n);
		assertEquals(0, await());
		assertEquals(255, card.state().getInt("currentSlot"));
	}

	@Test
	public void downloadedNumberLandsInItsSlot() throws Exception {
		SimChannelApi api = open(true);
		api.sendDownloadData(Collections.singletonList(SimulatedCard.numberApdu(5, "460018600000005", "8618600000005")),
				true, (ok, msg) -> answer[0] = ok + " " + msg);
		assertEquals("true 1,5,8618600000005,460018600000005,4,0", await());
		SlotInfo slot = api.getSlotInfo(5);
		assertNotNull(slot);
		assertEquals("8618600000005", slot.getMSISDN());
	}
}
