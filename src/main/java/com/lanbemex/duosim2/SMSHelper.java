package com.lanbemex.duosim2;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.util.List;

/**
 * SMS transport. Each command goes to the card as a data SMS to the phone's own number, prefixed
 * with a session byte; the card stores its answer as SMS on the SIM, headed by the first four bytes
 * it received, and receiveData reads it back through SMSUtils. Without the phone's own number
 * nothing can be sent, and the transport reports no support.
 */
public class SMSHelper {
	public interface SMSupported {
		public void isSupported(boolean supported);
	}

	/** Data port of the card's SMS applet. */
	private static final short DATA_PORT = 16998;
	private static final int WRITE_WITH_BINARY = 0;
	private static final long ANSWER_TIMEOUT = 10000;
	private static final long POLL_TIME = 500;
	private SMSupported mSupported;
	private SmsManager mSmsManager;
	private String mNumber;
	private int mWorkSlot;
	private String currentApdu;

	/** isSupported is delivered on the constructing thread's Looper, after the constructor returns. */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (mSupported != null)
				mSupported.isSupported(msg.what == 1);
		}
	};

	public SMSHelper(Context context, SMSupported smSupported) {
		mSupported = smSupported;
		mSmsManager = SmsManager.getDefault();
		mWorkSlot = workSlot();
		try {
			mNumber = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
		} catch (SecurityException e) {
			SmartCardUtils.printStackElement(e.getStackTrace());
		}
		new Thread() {
			public void run() {
				boolean supported = mNumber != null && !mNumber.isEmpty()
						&& SmartCardUtils.cardTypeVersion(sendAPDU(SmartCardUtils.ISSLIMDUET));
				SmartCardUtils.printLog("SMS " + (supported ? "supported" : "NO supported"));
				handler.sendEmptyMessage(supported ? 1 : 0);
			}
		}.start();
	}

	public int getWriteMode() {
		return WRITE_WITH_BINARY;
	}

	public int getWorkSlot() {
		return mWorkSlot;
	}

	/** Sends the command, then polls the stored SMS for its answer; null after ANSWER_TIMEOUT. */
	public byte[] sendAPDU(byte[] apdu) {
		sendAPDUOnly(apdu);
		long end = System.currentTimeMillis() + ANSWER_TIMEOUT;
		while (System.currentTimeMillis() < end) {
			byte[] response = receiveData();
			if (response != null)
				return response;
			try {
				Thread.sleep(POLL_TIME);
			} catch (InterruptedException e) {
				return null;
			}
		}
		return null;
	}

	public void sendAPDUOnly(byte[] apdu) {
		SmartCardUtils.mCmdSession = (SmartCardUtils.mCmdSession + 1) % 256;
		byte[] data = new byte[apdu.length + 1];
		data[0] = (byte) SmartCardUtils.mCmdSession;
		System.arraycopy(apdu, 0, data, 1, apdu.length);
		currentApdu = SmartCardUtils.ByteArrayToHexString(data);
		SmartCardUtils.printLog("SMS send " + currentApdu);
		mSmsManager.sendDataMessage(mNumber, null, DATA_PORT, data, null, null);
	}

	@SuppressWarnings("unchecked")
	public byte[] receiveData() {
		try {
			List<SmsMessage> messages = (List<SmsMessage>) SmsManager.class.getMethod("getAllMessagesFromIcc")
					.invoke(mSmsManager);
			return messages == null ? null : SMSUtils.processMessageList(messages, currentApdu);
		} catch (Exception e) {
			SmartCardUtils.printStackElement(e.getStackTrace());
			return null;
		}
	}

	/** SIM slot of the default SMS subscription; 0 where the phone can not tell. */
	static int workSlot() {
		try {
			int slot = SubscriptionManager.getSlotIndex(SubscriptionManager.getDefaultSmsSubscriptionId());
			return slot < 0 ? 0 : slot;
		} catch (Throwable e) {
			return 0;
		}
	}
}
