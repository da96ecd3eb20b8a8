/*
 * Stand-in (stubs/) for the phone's SE service of the SIMalliance Open Mobile API. It has one
 * reader, present while a card is inserted in stubs.card.SimulatedCard, and talks to that card.
 */
package org.simalliance.openmobileapi;

import android.content.Context;
import android.os.Handler;

public class SEService {
	public interface CallBack {
		void serviceConnected(SEService service);
	}

	private boolean connected;

	/** The service connects on the caller's Looper, after the constructor returns. */
	public SEService(Context context, final CallBack listener) {
		new Handler().post(new Runnable() {
			public void run() {
				connected = true;
				listener.serviceConnected(SEService.this);
			}
		});
	}

	public boolean isConnected() {
		return connected;
	}

	public Reader[] getReaders() {
		return stubs.card.SimulatedCard.current() == null ? new Reader[0] : new Reader[] { new Reader() };
	}

	public void shutdown() {
		connected = false;
	}
}
