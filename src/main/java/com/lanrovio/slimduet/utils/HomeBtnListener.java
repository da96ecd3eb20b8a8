/*
 * Reacts to home-button presses and long presses in the same way. It posts a "running"
 * notification the first time either happens while the static Utils.IS_HOMEKEYNOTIFY flag is
 * false, sets that flag so later presses post nothing, and logs the event.
 */
package com.lanrovio.slimduet.utils;

import android.content.Context;

import com.lanrovio.china.ssd.R;

public class HomeBtnListener implements HomeKeyListener.OnHomeBtnPressLitener {
	private Context context;
	
	public HomeBtnListener(Context mcontext){
		context=mcontext;
	}
	@Override
	public void onHomeBtnPress() {
		// The flag is static and shared through Utils, so one notification covers every listener
		// instance until the flag is cleared.
		if(!Utils.IS_HOMEKEYNOTIFY){
			Utils.IS_HOMEKEYNOTIFY=true;
			Utils.homeKeyNotify(context, context.getString(R.string.running));
		}
		Utils.debugLog(context, "home key press");
	}

	@Override
	public void onHomeBtnLongPress() {
		if(!Utils.IS_HOMEKEYNOTIFY){
			Utils.IS_HOMEKEYNOTIFY=true;
			Utils.homeKeyNotify(context, context.getString(R.string.running));
		}
		Utils.debugLog(context, "home key long press");
	}
	

}
