/* Stand-in (stubs/) for a reader of the Open Mobile API: the SIM slot holding the simulated card. */
package org.simalliance.openmobileapi;

import java.io.IOException;

public class Reader {
	public String getName() {
		return "SIM1";
	}

	public Session openSession() throws IOException {
		if (stubs.card.SimulatedCard.current() == null)
			throw new IOException("no card in SIM1");
		return new Session();
	}
}
