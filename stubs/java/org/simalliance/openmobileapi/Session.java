/* Stand-in (stubs/) for a session of the Open Mobile API on the simulated card. */
package org.simalliance.openmobileapi;

import java.io.IOException;
import java.util.NoSuchElementException;

import stubs.card.SimulatedCard;

public class Session {
	private boolean closed;

	/** Selects the applet; a card without it answers as a real one does, with NoSuchElementException. */
	public Channel openLogicalChannel(byte[] aid) throws IOException {
		SimulatedCard card = SimulatedCard.current();
		if (closed || card == null)
			throw new IOException(closed ? "session closed" : "card removed");
		if (!card.hasApplet(aid))
			throw new NoSuchElementException("applet not found");
		return new Channel(card);
	}

	public void close() {
		closed = true;
	}
}
