/*
 * Stand-in (stubs/) for the phone's carrier logical channel: a TelephonyManager shadow whose
 * iccOpenLogicalChannel, iccTransmitApduLogicalChannel and iccCloseLogicalChannel reach the
 * simulated card, as on a phone without the SE service.
 */
package stubs.host;

import android.telephony.IccOpenLogicalChannelResponse;
import android.telephony.TelephonyManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

import stubs.card.SimulatedCard;

@Implements(TelephonyManager.class)
public class CarrierChannelShadow extends ShadowTelephonyManager {
	private static final int CHANNEL = 2;

	@Implementation
	protected IccOpenLogicalChannelResponse iccOpenLogicalChannel(String aid) {
		SimulatedCard card = SimulatedCard.current();
		boolean found = card != null && card.hasApplet(SimulatedCard.bytes(aid));
		return new IccOpenLogicalChannelResponse(found ? CHANNEL : -1, found ? IccOpenLogicalChannelResponse.STATUS_NO_ERROR
				: IccOpenLogicalChannelResponse.STATUS_NO_SUCH_ELEMENT, new byte[] { (byte) 0x90, 0 });
	}

	@Implementation
	protected String iccTransmitApduLogicalChannel(int channel, int cla, int ins, int p1, int p2, int p3, String data) {
		SimulatedCard card = SimulatedCard.current();
		if (card == null || channel != CHANNEL)
			return "6881";
		byte[] body = data == null ? new byte[0] : SimulatedCard.bytes(data);
		byte[] apdu = new byte[5 + body.length];
		apdu[0] = (byte) cla;
		apdu[1] = (byte) ins;
		apdu[2] = (byte) p1;
		apdu[3] = (byte) p2;
		apdu[4] = (byte) p3;
		System.arraycopy(body, 0, apdu, 5, body.length);
		return SimulatedCard.hex(card.process(apdu));
	}

	/**
	 * Returns true for any channel, even one never opened, whereas TelephonyManager reports
	 * whether the channel was actually closed.
	 */
	@Implementation
	protected boolean iccCloseLogicalChannel(int channel) {
		return true;
	}
}
