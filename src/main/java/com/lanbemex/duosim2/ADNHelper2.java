package com.lanbemex.duosim2;

import android.content.Context;

/**
 * The phonebook transport tried last, on the SIM slot that carries the default SMS subscription.
 * The ADN work itself is ADNHelper's.
 */
public class ADNHelper2 extends ADNHelper {
	public interface ADNSupported {
		public void isSupported(boolean supported);
	}

	private int mWorkSlot;

	public ADNHelper2(Context context, final ADNSupported adnSupported) {
		super(context, new ADNHelper.ADNSupported() {
			@Override
			public void isSupported(boolean flag) {
				adnSupported.isSupported(flag);
			}
		});
		mWorkSlot = SMSHelper.workSlot();
	}

	public int getWorkSlot() {
		return mWorkSlot;
	}
}
