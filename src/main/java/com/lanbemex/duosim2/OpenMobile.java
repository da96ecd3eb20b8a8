/*
 * Connects to a secure element through the Open Mobile API, opens a logical channel to the given
 * AID and checks the card with a fixed command list before reporting support. Creating the
 * SEService starts this; its serviceConnected callback launches an OpenChannel thread that walks
 * the readers and posts the outcome to the handler. The handler stores the opened SEObject, runs
 * the card check through SendAPDU and reports true or false to the listener. Later SendAPDU calls
 * use the same channel until close shuts the service down.
 */
package com.lanbemex.duosim2;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;

import org.simalliance.openmobileapi.Channel;
import org.simalliance.openmobileapi.Reader;
import org.simalliance.openmobileapi.SEService;
import org.simalliance.openmobileapi.Session;

public class OpenMobile implements SEService.CallBack {

	public interface ServiceConnected {
		public void serviceConnected(boolean supported);
	}

	private static final String TAG = "duoSIM2";

	public static final int SESERVICE_CONNECTED = 0x0;

	public static final int SESERVICE_NO_SUPPORT = 0x01;

	private ServiceConnected mServiceConnected;

	private Context mContext;

	private SEService mSEService;

	private String mAID;

	private SEObject mSEObject;

	/**
	 * Bound to the constructing thread's Looper, so the listener and the card check run there, not
	 * on the OpenChannel thread.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case SESERVICE_CONNECTED:
				mSEObject = (SEObject) msg.obj;
				if (mServiceConnected != null) {
					mServiceConnected.serviceConnected(isSlimduetSim());
				}
				break;
			case SESERVICE_NO_SUPPORT:
				// The service is released before failure is reported, so a caller told false holds
				// nothing open.
				close();
				if (mServiceConnected != null) {
					mServiceConnected.serviceConnected(false);
				}
				break;
			}

		}

	};

	public OpenMobile(Context context, String AID,
			ServiceConnected serviceConnected) {
		mContext = context;
		mServiceConnected = serviceConnected;
		mAID = AID;
		mSEObject = null;
		initSmartCard();
	}

	/**
	 * Any exception from the SEService constructor counts as no support. The failure is posted,
	 * not called directly, so the listener runs after the constructor returns and a caller storing
	 * the object in a field sees it set.
	 */
	private void initSmartCard() {
		SmartCardUtils.printLog("init Smartcard Service");
		boolean hasSupported = false;
		try {
			mSEService = new SEService(mContext, this);
			hasSupported = true;
		} catch (SecurityException ex) {
			SmartCardUtils.printStackElement(ex.getStackTrace());
		} catch (IllegalStateException ex) {
			SmartCardUtils.printStackElement(ex.getStackTrace());
		} catch (Exception ex) {
			SmartCardUtils.printStackElement(ex.getStackTrace());
		}

		if (!hasSupported) {
			serviceNoSupport();
		}
	}

	private void serviceNoSupport() {
		Message msg = Message.obtain(handler, SESERVICE_NO_SUPPORT);
		msg.sendToTarget();
	}

	@Override
	public void serviceConnected(SEService seService) {
		// The reader calls run on a new thread rather than this callback's; a null service is
		// treated as unsupported.
		mSEService = seService;
		if(seService != null) {
			(new OpenChannel(handler, seService, mAID)).start();
		}else{
			serviceNoSupport();
		}
		
	}

	/**
	 * True when no channel was opened or close cleared it.
	 */
	public boolean isChannelClosed() {
		if (mSEObject != null && mSEObject.channel != null) {
			return mSEObject.channel.isClosed();
		}

		return true;
	}

	/**
	 * Does nothing unless the service is still connected; then it drops the session and channel,
	 * shuts the service down and clears both fields, so later sends return null.
	 */
	public void close() {
		SmartCardUtils.printLog("OMA close channel");
		if (mSEService != null) {
			if (mSEService.isConnected()) {
				if (mSEObject != null) {
					mSEObject.session = null;
					mSEObject.channel = null;
				}
				mSEService.shutdown();
				mSEObject = null;
				mSEService = null;
			}
		}
	}

	private class OpenChannel extends Thread {

		private Handler handler;
		private SEService seService;
		private String aid;

		public OpenChannel(Handler handler, SEService seService, String aid) {
			this.handler = handler;
			this.seService = seService;
			this.aid = aid;
		}

		@Override
		public void run() {

			// Starts as the failure message, so no readers, a getReaders exception or no opened
			// channel all end in SESERVICE_NO_SUPPORT.
			Message msg = Message.obtain(handler, SESERVICE_NO_SUPPORT);
			Reader[] readers = null;
			try {
				readers = seService.getReaders();
			} catch (NullPointerException ex) {
				SmartCardUtils.printStackElement(ex.getStackTrace());
			} catch (IllegalArgumentException ex) {
				SmartCardUtils.printStackElement(ex.getStackTrace());
			} catch (Exception ex) {
				SmartCardUtils.printStackElement(ex.getStackTrace());
			}

			if (readers != null && readers.length > 0) {
				SEObject seObject = new SEObject();
				// Readers are tried in order, and the first non-null channel ends the loop. One
				// SEObject is reused; a reader that opens no channel has its session closed first.
				for (int i = 0; i < readers.length; i++) {
					Log.e(TAG, readers[i].getName());
					try {
						SmartCardUtils.printLog(readers[i].getName()
								+ " open session");
						seObject.session = readers[i].openSession();
						if (seObject.session != null) {
							SmartCardUtils.printLog(readers[i].getName()
									+ " open logic channel: " + aid);
							seObject.channel = seObject.session
									.openLogicalChannel(SmartCardUtils
											.HexStringToByteArray(aid));
							
							if(seObject.channel != null) {
								SmartCardUtils.printLog(readers[i].getName()
										+ " open logic channel success");
								msg = Message.obtain(handler,
										SESERVICE_CONNECTED, seObject);
								break;
							}else{
								SmartCardUtils.printLog(readers[i].getName()
										+ " logic channel closed!!");
								seObject.session.close();
							}
						}
					} catch (Exception ex) {
						// A failing reader has its channel and session closed and the loop goes on
						// to the next reader.
						SmartCardUtils.printLog(readers[i].getName()
								+ " open fail");
						if (seObject.channel != null) {
							seObject.channel.close();
							seObject.channel = null;
						}
						if (seObject.session != null) {
							seObject.session.close();
						}
						SmartCardUtils.printStackElement(ex.getStackTrace());
					}

				}
			}
			msg.sendToTarget();
		}
	}

	/**
	 * Carries the opened session and channel from the worker thread to the handler in msg.obj.
	 */
	private class SEObject {
		Session session;
		Channel channel;

		public SEObject() {
			session = null;
			channel = null;
		}
	}

	/**
	 * Null for a null response or when SmartCardUtils.getSWByte is not "9000"; otherwise all but
	 * the last two bytes, e.g. a 5-byte reply gives its first 3.
	 */
	public byte[] procIsSlimduetSim(byte[] response) {

		if(response == null){
			return null;
		}
		
		SmartCardUtils.printLog("Slimduet:" + SmartCardUtils.ByteArrayToHexString(response));

		if (!SmartCardUtils.getSWByte(response).equals("9000")) {
			return null;
		}

		byte[] resBytes = new byte[response.length - 2];
		System.arraycopy(response, 0, resBytes, 0, resBytes.length);
		return resBytes;
	}

	/**
	 * Sends each ISSLIMDUETS command in order and stops at the first whose trimmed payload passes
	 * SmartCardUtils.cardTypeVersion; false when none does.
	 */
	private boolean isSlimduetSim() {
		boolean ret = false;

		for (int i = 0; i < SmartCardUtils.ISSLIMDUETS.length; i++) {

			byte[] cmd = SmartCardUtils.ISSLIMDUETS[i];
			byte[] response = SendAPDU(cmd);
			byte[] res = procIsSlimduetSim(response);
			if (res != null) {
				if (SmartCardUtils.cardTypeVersion(res)) {
					ret = true;
					break;
				}
			}

		}

		return ret;
	}

	/**
	 * Dealing sending APDU
	 * 
	 * @param APDU
	 * @return response bytes
	 */
	public byte[] SendAPDU(byte[] APDU) {
		// Returns null when no channel is open or transmit throws.
		try {
			if (mSEObject != null && mSEObject.channel != null) {
				SmartCardUtils.printLog("send APDU:"
						+ SmartCardUtils.ByteArrayToHexString(APDU));
				byte[] response = mSEObject.channel.transmit(APDU);
				SmartCardUtils.printLog("response:"
						+ SmartCardUtils.ByteArrayToHexString(response));
				return response;
			}
		} catch (IOException ex) {
			SmartCardUtils.printStackElement(ex.getStackTrace());
		} catch (IllegalArgumentException ex) {
			SmartCardUtils.printStackElement(ex.getStackTrace());
		} catch (Exception ex) {
			SmartCardUtils.printStackElement(ex.getStackTrace());
		}
		return null;
	}
	
	

}
