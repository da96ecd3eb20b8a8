/*
 * Turns the system's close-system-dialogs broadcast into two callbacks, one for the home key and
 * one for the recent-apps key. Set the listener, then call start: each broadcast's reason extra
 * picks the callback.
 */
package com.lanrovio.slimduet.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Tells when the home key or the recent-apps key is pressed, as the close-system-dialogs broadcast
 * reports them.
 */
public class HomeKeyListener {

	public interface OnHomeBtnPressLitener {
		public void onHomeBtnPress();

		public void onHomeBtnLongPress();
	}

	private final Context mContext;
	private OnHomeBtnPressLitener mListener;

	public HomeKeyListener(Context context) {
		// The receiver is registered on the application context, so it is not bound to the
		// lifetime of the context passed in.
		mContext = context.getApplicationContext();
	}

	public void setOnHomeBtnPressListener(OnHomeBtnPressLitener listener) {
		mListener = listener;
	}

	public void start() {
		// Each call to start registers one more receiver, so calling it twice gives two callbacks
		// per key press.
		mContext.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String reason = intent.getStringExtra("reason");
				// The listener is read at each broadcast, so one set after start still takes
				// effect; broadcasts without a reason, or before any listener is set, are dropped.
				if (mListener == null || reason == null)
					return;
				if (reason.equals("homekey"))
					mListener.onHomeBtnPress();
				else if (reason.equals("recentapps"))
					mListener.onHomeBtnLongPress();
			}
		}, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
	}
}
