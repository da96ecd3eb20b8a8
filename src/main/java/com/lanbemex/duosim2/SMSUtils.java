package com.lanbemex.duosim2;

import android.telephony.SmsMessage;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads the card's answers from the SMS it stores on the SIM.
 */
public class SMSUtils {
	/** CLA INS P1 P2 of the command answered, then session, part count and part number (from 1). */
	static final int HEADER_LEN = 7;

	/**
	 * Only messages answering currentApdu (same first four bytes) count. Of those the highest
	 * session wins, and its data is returned once every part is stored, joined in part order.
	 * Returns null while no complete answer is there.
	 */
	public static byte[] processMessageList(List<SmsMessage> messages, String currentApdu) {
		if (currentApdu == null || currentApdu.length() < 8)
			return null;
		String head = currentApdu.substring(0, 8);
		List<ResponseData> parts = new ArrayList<ResponseData>();
		int session = -1;
		for (SmsMessage message : messages) {
			byte[] ud = message == null ? null : message.getUserData();
			if (ud == null || ud.length < HEADER_LEN
					|| !SmartCardUtils.ByteArrayToHexString(Arrays.copyOf(ud, 4)).equals(head))
				continue;
			ResponseData part = new ResponseData();
			part.session = ud[4] & 0xff;
			part.total = ud[5] & 0xff;
			part.current = ud[6] & 0xff;
			part.data = Arrays.copyOfRange(ud, HEADER_LEN, ud.length);
			parts.add(part);
			session = Math.max(session, part.session);
		}
		ResponseData[] ordered = null;
		for (ResponseData part : parts) {
			if (part.session != session || part.current < 1 || part.current > part.total)
				continue;
			if (ordered == null)
				ordered = new ResponseData[part.total];
			if (part.total == ordered.length)
				ordered[part.current - 1] = part;
		}
		if (ordered == null)
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (ResponseData part : ordered) {
			if (part == null)
				return null;
			out.write(part.data, 0, part.data.length);
		}
		return out.toByteArray();
	}
}
