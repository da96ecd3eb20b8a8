/*
 * Wraps a DuoSIM channel opened for the given aid and turns its raw command replies into strings,
 * numbers, SlotInfo and CardInfo objects. DuoSIM reports support through a callback. That callback
 * sets isSupported and posts a message to handler, which relays the answer to the caller's
 * SCSupported listener. Each query builds a fixed five-byte command and feeds the reply to a
 * matching proc* parser, either as a return value or through a response interface.
 * sendDownloadData runs a worker thread that sends a list of commands and reports the outcome to a
 * DownloadCallback through the same handler.
 */
package com.lanbemex.duosim2;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.List;

public class SimChannelApi {
	/**
	 * These serve as Message.what codes for the support result; being constant variables, they can
	 * label the switch cases in handler.
	 */
	public final int SC_SUPPORTED = 0;
	public final int SC_NO_SUPPORT = 1;
	private final String TAG = "SCApi";
	private Context mContext;
	private DuoSIM mDuoSIM;
	private String mAid;
	/**
	 * Starts false and is set true only by the DuoSIM support callback, never back to false here;
	 * it gates both sendAPDU overloads and sendAPDUOnly.
	 */
	private boolean isSupported;
	
	public interface SCSupported {
		public void isSupported(boolean supported);
	}

	public interface StringResponse {
		public void stringResponse(String str);
	}

	public interface IntegerResponse {
		public void integerResponse(int n);
	}

	public interface SlotInfoResponse {
		public void slotInfoResponse(SlotInfo slotInfo);
	}

	public interface CardInfoResponse {
		public void cardInfoResponse(CardInfo cardInfo);
	}
	
	/**
	 * Field initializers such as mSCSupported = null run before this body, so the listener stored
	 * here is kept and receives the result that checkDuoSim posts.
	 */
	public SimChannelApi(Context context, String aid, SCSupported scSupported) {
		mContext = context;
		mSCSupported = scSupported;
		mAid = aid;
		isSupported = false;
		checkDuoSim();
	}
	
	/**
	 * These static setters write static fields of DuoSIM, so each one affects every DuoSIM
	 * instance, not just this one.
	 */
	public static void setOpenMobileUsed(boolean used) {
		DuoSIM.OpenMobileUsed = used;
	}
	
	public static void setCarrierSerivceUsed(boolean used) {
		DuoSIM.CarrierServiceUsed = used;
	}
	
	public static void setSmsUsed(boolean used) {
		DuoSIM.SmsUsed = used;
	}

	public static void setAdnUsed(boolean used) {
		DuoSIM.AdnUsed = used;
	}
	
	private SCSupported mSCSupported = null;
	
	/**
	 * The answer is relayed through handler rather than by calling mSCSupported directly, so the
	 * listener runs on the handler's thread.
	 */
	private void checkDuoSim() {
		mDuoSIM = new DuoSIM(mContext, mAid, 
				new DuoSIM.ServiceSupported() {
					@Override
					public void isSupported(boolean supported) {
						// The failure code is the default; it is replaced only when supported is
						// true.
						Message msg = Message.obtain(handler, SC_NO_SUPPORT);
						if (supported) {
							msg = Message.obtain(handler, SC_SUPPORTED);
							SimChannelApi.this.isSupported = supported;
						} 
						msg.sendToTarget();
					}
				});
	}
	
	public int getOtiType() {
		return mDuoSIM.getOTIType();
	}
	
	/**
	 * Returns null while unsupported, and every proc* parser maps null to its no-result value.
	 */
	public byte[] sendAPDU(byte[] Apdu) {
		return (isSupported)?mDuoSIM.sendAPDU(Apdu):null;
	}

	public void sendAPDUOnly(byte[] Apdu) {
		if (isSupported)
			mDuoSIM.sendAPDUOnly(Apdu);
	}

	/**
	 * When unsupported, the callback is invoked at once on the caller's thread with null.
	 */
	public void sendAPDU(byte[] Apdu, ApduResponse apduResponse) {
		if (isSupported)
			mDuoSIM.sendAPDU(Apdu,apduResponse);
		else {
			apduResponse.apduResponse(null);
		}
	}

	public void close() {
		mDuoSIM.close();
	}

	public int getADNTagLen() {
		return mDuoSIM.getADNTagLen();
	}

	public int getADNWriteMode() {
		return mDuoSIM.getADNWriteMode();
	}

	public int getSMSWriteMode() {
		return mDuoSIM.getSMSWriteMode();
	}

	public int getWorkSlot() {
		return mDuoSIM.getWorkSlot();
	}

	/**
	 * Needs an OK status and at least 10 data bytes; the two status bytes are dropped and the rest
	 * is hex-encoded, so a 12-byte reply gives a 20-character string, otherwise null.
	 */
	public String procMasterIdResponse(byte[] response) {
		String masterId = null;
		if (response == null)
			return masterId;
		Log.e("SCApi", "MasterID:"+SmartCardUtils.ByteArrayToHexString(response));
		if (SmartCardUtils.isOKSW(response)) {
			int len = response.length - 2;
			if (len >= 10) {
				byte[] resBytes = new byte[len];
				System.arraycopy(response, 0, resBytes, 0, len);
				masterId = SmartCardUtils.ByteArrayToHexString(resBytes);
			}
		}
		return masterId;
	}

	/**
	 * Needs an OK status and at least 8 data bytes, or returns null; since && binds tighter than
	 * ||, an 8-byte body is always trimmed and filtered, while a 10-byte body not ending in FF FF
	 * comes back as 20 hex characters.
	 */
	public String procQueenIMSIResponse(byte[] response) {
		String imsi = null;
		if (response == null)
			return imsi;
		Log.e("SCApi", "Queen IMSI:"+SmartCardUtils.ByteArrayToHexString(response));
		if (SmartCardUtils.isOKSW(response)) {
			int len =response.length - 2;
			if (len >= 8) {
				byte[] resBytes = new byte[len];
				System.arraycopy(response, 0, resBytes, 0, len);
				// When the last two data bytes are 0xFF, or the 8-byte form is read, the first hex
				// digit is dropped and the FF padding is filtered out.
				if (len == 8 || (resBytes[len-1] & 0xff) == 0xff &&
					(resBytes[len-2] & 0xff) == 0xff)
					imsi = SmartCardUtils.filterFF(SmartCardUtils.ByteArrayToHexString(resBytes).substring(1));
				else imsi = SmartCardUtils.ByteArrayToHexString(resBytes);
			}
		}
		return imsi;
	}

	/**
	 * The body must be at least 21 bytes: byte 0 is the in-use flag (1 means true), bytes 1–8 are
	 * the IMSI, and byte 9 is a length that counts the byte at 10 before the digits starting at
	 * 11.
	 */
	public SlotInfo procSlotInfoResponse(byte[] response) {
		SlotInfo slotInfo = null;
		if (response == null)
			return slotInfo;
		Log.e("SCApi", "Slot Info:"+SmartCardUtils.ByteArrayToHexString(response));
		if (SmartCardUtils.isOKSW(response)) {
			int len = response.length - 2;
			if (len >= 21) {
				byte[] resBytes = new byte[len];
				System.arraycopy(response, 0, resBytes, 0, len);
				slotInfo = new SlotInfo();
				if (resBytes[0] == 1)
					slotInfo.setInUsed(true);
				byte[] imsiBytes = new byte[8];
				System.arraycopy(resBytes, 1, imsiBytes, 0, imsiBytes.length);
				String imsi = null;
				if (((imsiBytes[7] & 0xff) == 0xff) &&
						((imsiBytes[6] & 0xff) == 0xff))
					imsi = SmartCardUtils.filterFF(SmartCardUtils.ByteArrayToHexString(imsiBytes).substring(1));
				else imsi = SmartCardUtils.ByteArrayToHexString(imsiBytes).substring(1);
				slotInfo.setIMSI(imsi);
				// The length is read as a signed byte, so a value of 0x80 or more is negative and
				// gives an empty MSISDN.
				int msisdnLen = resBytes[9];
				if (msisdnLen > 0) {
					byte flag = resBytes[10];
					// The copy is capped at the bytes left after offset 11; for example, a length
					// of 6 takes 5 bytes, giving 10 hex digits after reBytes.
					byte[] msisdnBytes = new byte[Math.min(msisdnLen - 1, len - 11)];
					System.arraycopy(resBytes, 11, msisdnBytes, 0, msisdnBytes.length);
					String msisdn = SmartCardUtils.ByteArrayToHexString(SmartCardUtils.reBytes(msisdnBytes));
					slotInfo.setMSISDN(SmartCardUtils.filterF(msisdn));
				} else slotInfo.setMSISDN("");
			}
		}
		return slotInfo;
	}

	/**
	 * Needs an OK status and at least 5 data bytes; byte 0 equal to 1 marks the card activated,
	 * and bytes 1–4 are stored as signed values.
	 */
	public CardInfo proCardInfoResponse(byte[] response) {
		CardInfo cardInfo = null;
		if (response == null)
			return cardInfo;
		Log.e("SCApi", "Card Info:"+SmartCardUtils.ByteArrayToHexString(response));
		if (SmartCardUtils.isOKSW(response)) {
			int len = response.length - 2;
			if (len >= 5) {
				byte[] resBytes = new byte[len];
				System.arraycopy(response, 0, resBytes, 0, len);
				cardInfo = new CardInfo();
				if (resBytes[0] == 1)
					cardInfo.setActivated(true);
				cardInfo.setUsedSlot(resBytes[1]);
				cardInfo.setTotalSlot(resBytes[2]);
				cardInfo.setCurrentUsedSlot(resBytes[3]);
				// A current-slot byte of 0xFF sign-extends to -1, which marks the queen state.
				if (cardInfo.getCurrentUsedSlot() == -1)
					cardInfo.setQueen(true);
				cardInfo.setPreloadStatus(resBytes[4]);
			}
		}
		return cardInfo;
	}

	/**
	 * Returns -1 for null, a non-OK status or an empty body; otherwise returns the first data byte
	 * as a signed value, so bytes above 0x7F come back negative.
	 */
	public int procChangeSlotResponse(byte[] response) {
		int slot = -1;
		if (response == null)
			return slot;
		Log.e("SCApi", "Change Slot:"+SmartCardUtils.ByteArrayToHexString(response));
		if (SmartCardUtils.isOKSW(response)) {
			int len = response.length - 2;
			if (len >= 1) {
				byte[] resBytes = new byte[len];
				System.arraycopy(response, 0, resBytes, 0, len);
				slot = resBytes[0];
			}
		}
		return slot;
	}

	/**
	 * Like the other callback-style queries, this sends through mDuoSIM directly without checking
	 * isSupported, then passes the parsed result or null to the listener.
	 */
	public void getMasterId(final StringResponse stringResponse) {
		byte[] apdu = new byte[]{(byte)0x91, (byte)0xB0, 
				0x00, 0x01, 0x0A};
		mDuoSIM.sendAPDU(apdu, new ApduResponse() {
			@Override
			public void apduResponse(byte[] response) {
				stringResponse.stringResponse(procMasterIdResponse(response));
			}
		});
	}

	public void getQueenIMSI(final StringResponse stringResponse) {
		byte[] apdu = new byte[]{(byte)0x91, (byte)0xB0, 0x00, 0x05, 0x0A};
		mDuoSIM.sendAPDU(apdu, new ApduResponse() {
			@Override
			public void apduResponse(byte[] response) {
				stringResponse.stringResponse(procQueenIMSIResponse(response));
			}
		});
	}

	public void getSlotInfo(int slot, final SlotInfoResponse slotInfoResponse) {
		// The slot goes into the third command byte; the cast keeps only its low 8 bits.
		byte[] apdu = new byte[] {(byte) 0x91, (byte) 0xB0, (byte) slot, 0x03,
				0x15};
		mDuoSIM.sendAPDU(apdu, new ApduResponse() {
			@Override
			public void apduResponse(byte[] response) {
				slotInfoResponse.slotInfoResponse(procSlotInfoResponse(response));
			}
		});
	}

	public void getCardStatus(final CardInfoResponse cardInfoResponse) {
		byte[] apdu = new byte[]{(byte)0x91, (byte)0xB0, 0x00, 0x02, 0x05};
		mDuoSIM.sendAPDU(apdu, new ApduResponse() {
			@Override
			public void apduResponse(byte[] response) {
				cardInfoResponse.cardInfoResponse(proCardInfoResponse(response));
			}
		});
	}

	public void changeHomeSlot(final IntegerResponse integerResponse) {
		// 0xFF becomes the byte value -1 in the command.
		changeSlot(0xFF, integerResponse);
	}

	public void changeSlot(int slot, final IntegerResponse integerResponse) {
		byte[] apdu = new byte[]{(byte)0x91, (byte)0xB0,
				(byte)slot, 0x04, 0x01};
		mDuoSIM.sendAPDU(apdu, new ApduResponse() {
			@Override
			public void apduResponse(byte[] response) {
				integerResponse.integerResponse(procChangeSlotResponse(response));
			}
		});
	}


	/**
	 * Sent with no reply expected and without checking isSupported.
	 */
	public void doReset() {
		byte[] apdu = new byte[]{(byte)0xB0, (byte)0xF6, 0x07, 0x00, 0x00};
		mDuoSIM.sendAPDUOnly(apdu);
	}

	/**
	 * This and the other synchronous queries go through sendAPDU, so they yield null or -1 while
	 * unsupported.
	 */
	public String getMasterId() {
		byte[] apdu = new byte[]{(byte)0x91, (byte)0xB0, 
				0x00, 0x01, 0x0A};
		byte[] response = sendAPDU(apdu);
		return procMasterIdResponse(response);
	}

	public int changeHomeSlot() {
		return changeSlot(0xFF);
	}

	public int changeSlot(int slot) {
		byte[] apdu = new byte[]{(byte)0x91, (byte)0xB0,
				(byte)slot, 0x04, 0x01};
		byte[] response = sendAPDU(apdu);
		return procChangeSlotResponse(response);
	}

	public SlotInfo getSlotInfo(int slot) {
		SlotInfo slotInfo = null;
		// The slot is patched into byte 2 of each table entry, and the loop stops at the first
		// reply that parses.
		byte[][] apdu = new byte[][] {
				{ (byte) 0x91, (byte) 0xB0, 0x00, 0x03, 0x15 }
		};
		for(int i=0; i<apdu.length; i++) {
			apdu[i][2] = (byte)slot;
			byte[] response = sendAPDU(apdu[i]);
			slotInfo = procSlotInfoResponse(response);
			if (slotInfo != null) break;
		}
		return slotInfo;
	}

	public String getQueenIMSI() {
		String imsi = null;
		// Tries the command ending in 0x0A, then the one ending in 0x08; the first non-null result
		// wins, and the 8-byte form matches the len == 8 branch of the parser.
		byte[][] apdu = new byte[][] {
				{(byte)0x91, (byte)0xB0, 0x00, 0x05, 0x0A},
				{(byte)0x91, (byte)0xB0, 0x00, 0x05, 0x08},
		};
		for(int i=0; i<apdu.length; i++) {
			byte[] response = sendAPDU(apdu[i]);
			imsi = procQueenIMSIResponse(response);
			if (imsi != null) break;
		}
		return imsi;
	}

	public CardInfo getCardStatus() {
		byte[] apdu = new byte[]{(byte)0x91, (byte)0xB0, 0x00, 0x02, 0x05};
		byte[] response = sendAPDU(apdu);
		return proCardInfoResponse(response);
	}

	/**
	 * On an OK status, byte 0 is a length, and 0xFF means nothing is ready; the length must leave
	 * room for itself and the two status bytes, so an 8-byte reply with length 5 yields a
	 * 5-character string.
	 */
	private String checkDownloadOK() {
		String downloadOK = null;
		byte[] Apdu = new byte[] {(byte) 0x91, (byte) 0xB0, 0x00, 0x00, 0x6f};
		byte[] response = sendAPDU(Apdu);
		if (SmartCardUtils.isOKSW(response)) {
			int len = response[0] & 0xff;
			if (response[0] != (byte) 0xff && len <= response.length - 3) {
				byte[] urlBytes = new byte[len];
				System.arraycopy(response, 1, urlBytes, 0, urlBytes.length);
				downloadOK = new String(urlBytes);
			}
		}
		return downloadOK;
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that constructs this object, so
	 * both the support and the download callbacks run there.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SC_SUPPORTED:
				if (mSCSupported != null)
					mSCSupported.isSupported(true);
				break;
			case SC_NO_SUPPORT:
				if (mSCSupported != null)
					mSCSupported.isSupported(false);
				break;
			case DATADOWNLOAD_FAIL:
				if (mDownloadCallback != null)
					mDownloadCallback.downloadCallback(false, null);
				break;
			case DATADOWNLOAD_SUCCESS:
				if (mDownloadCallback != null)
					mDownloadCallback.downloadCallback(true, (String) msg.obj);
				break;
			default:
				break;
			}
		}
	};
	private static final int DATADOWNLOAD_FAIL = 10;
	private static final int DATADOWNLOAD_SUCCESS = 11;
	/**
	 * Polling waits CheckTime (1 s) between checks and stops after timeOut (30 s), so at most
	 * about 30 checks are made.
	 */
	private static final long timeOut = 30000;
	private static final long CheckTime = 1000;
	/**
	 * Each sendDownloadData call overwrites this field, so a thread that is still running reports
	 * to the newest callback.
	 */
	private DownloadCallback mDownloadCallback = null;
	 
	/**
	 * Returns at once; the outcome arrives later through downloadCallback on the handler's thread.
	 */
	public void sendDownloadData(List<byte[]> downloadAPDU, boolean waitStatus, DownloadCallback downloadCallback) {
		mDownloadCallback = downloadCallback;
		new DownloadAPDU(handler, downloadAPDU, waitStatus).start();
	}

	private class DownloadAPDU extends Thread {
		private Handler handler;
		private List<byte[]> lists;
		private boolean waitStatus;

		public DownloadAPDU(Handler handler, List<byte[]> lists, boolean waitStatus) {
			this.handler = handler;
			this.lists = lists;
			this.waitStatus = waitStatus;
		}

		@Override
		public void run() {
			boolean isOK = true;
			boolean processFinish = false;
			// This failure message stays unless a success path replaces it, and it is sent exactly
			// once at the end; a null list therefore reports failure straight away.
			Message msg = Message.obtain(handler, DATADOWNLOAD_FAIL);
			if (lists != null) {
			 // The outer loop repeats only in the ADN retry case below, which resends the whole
			 // list.
			 do {
				for (int i = 0; i < lists.size(); i++) {
					byte[] apdu = lists.get(i);
					// Over the SE service and the carrier channel, each APDU is exchanged
					// synchronously, and the first non-OK status stops the list.
					if (mDuoSIM.getOTIType()==DuoSIM.OTI_SESERVICE ||
						mDuoSIM.getOTIType()==DuoSIM.OTI_CARRIER) {
						byte[] response = sendAPDU(apdu);
						if (!SmartCardUtils.isOKSW(response)) {
							isOK = false;
							break;
						}
					} else {
						// On other channel types the commands are sent without reading replies,
						// and a command with no AABBDD marker is skipped.
						Log.e("duosim2", "org="+SmartCardUtils.ByteArrayToHexString(apdu));
						String org = SmartCardUtils.ByteArrayToHexString(apdu);
						int iret = org.indexOf("AABBDD");
						// only the part starting at the AABBDD marker is sent
						if (iret >= 0) {
							org = org.substring(iret);
							Log.e("duosim2", "apdu len="+org.length()+", apdu="+org);
							apdu = SmartCardUtils.HexStringToByteArray(org);
							sendAPDUOnly(apdu);
						}
					}
				}
				// isOK can become false only on the SE service or carrier path.
				if (isOK) {
					int i;
					if (mDuoSIM.getOTIType()==DuoSIM.OTI_SESERVICE ||
							mDuoSIM.getOTIType()==DuoSIM.OTI_CARRIER) {
						// Without waitStatus, or if 30 s pass with no result, msg stays the
						// failure message.
						if (waitStatus) {
							long startCheckTime = System.currentTimeMillis();
							do {
								try {
									sleep(CheckTime);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								String downloadOK = checkDownloadOK();
								if (downloadOK != null) {
									msg = Message.obtain(handler,
											DATADOWNLOAD_SUCCESS, downloadOK);
									break;
								}
							} while ((System.currentTimeMillis() - startCheckTime) <= timeOut);
						}
						processFinish = true;
					} else {
						// Success needs a non-null reply that checkErrorSW accepts; the last 8 hex
						// characters (4 bytes) are cut off, so a 10-byte reply gives 6 bytes of
						// text.
						byte[] response = mDuoSIM.receiveData();
						i = 0;
						String orgRes;
						if (response != null) {
							orgRes = SmartCardUtils.ByteArrayToHexString(response);
							if (!SmartCardUtils.checkErrorSW(response)) {
								orgRes = orgRes.substring(0,orgRes.length()-8);
								msg = Message.obtain(handler, DATADOWNLOAD_SUCCESS,
										new String(SmartCardUtils.HexStringToByteArray(orgRes)));
								i = 1;
							}
						}
						int adnMode = mDuoSIM.getADNWriteMode();
						// on failure, retry once more with the ADN write mode switched to ASCII
						if ((i != 0) ||
							((mDuoSIM.getOTIType() != DuoSIM.OTI_ADN) &&
							 (mDuoSIM.getOTIType() != DuoSIM.OTI_ADN2)) ||
							((adnMode % 10) != 0)) {
							processFinish = true;
						} else {
							mDuoSIM.setADNWriteModeToAscii();
						}
					}
				} else processFinish = true;
			 } while(!processFinish);
			}
			// Sent from the worker thread but handled on the handler's looper thread.
			msg.sendToTarget();
		}
	}
}
