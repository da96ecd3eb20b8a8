/* Stand-in (stubs/) for a logical channel of the Open Mobile API to the simulated card's applet. */
package org.simalliance.openmobileapi;

import java.io.IOException;

import stubs.card.SimulatedCard;

public class Channel {
	private final SimulatedCard card;
	private boolean closed;

	Channel(SimulatedCard card) {
		this.card = card;
	}

	public byte[] transmit(byte[] command) throws IOException {
		if (closed || SimulatedCard.current() != card)
			throw new IOException("channel closed");
		return card.process(command);
	}

	public boolean isClosed() {
		return closed;
	}

	public void close() {
		closed = true;
	}
}
