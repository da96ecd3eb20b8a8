/*
 * Picks one way of exchanging APDUs with the SIM and then sends through it. The constructor, when
 * the SIM state check passes, tries transports in turn: the Open Mobile API, the carrier service,
 * SMS, ADN and then ADN2, each only if its static flag allows it. Each probe answers
 * asynchronously, and a failed probe starts the next from its callback, so the first success sets
 * OtiType and ends the chain. The result reaches the ServiceSupported listener through the
 * handler, and the send and receive methods switch on OtiType to pick the helper.
 */
package com.lanbemex.duosim2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

public class DuoSIM {

	public interface ServiceSupported {
		public void isSupported(boolean supported);
	}


	/**
	 * Values of OtiType; OTI_NOTHING means no transport has reported support yet, and the getters
	 * below then return -1.
	 */
	public static final int OTI_NOTHING = -1;

	public static final int OTI_SESERVICE = 0;

	public static final int OTI_CARRIER = 1;

	public static final int OTI_SMS = 2;

	public static final int OTI_ADN2 = 3;

	public static final int OTI_ADN = 4;

	private ADNHelper mAdnHelper;

	private ADNHelper2 mAdnHelper2;

	private CarrierService mCarrierService;

	private Context mContext;

	/**
	 * Written from the probe callbacks and read by the send methods and the SendApdu thread; stays
	 * OTI_NOTHING while probing.
	 */
	private int OtiType = OTI_NOTHING;

	private OpenMobile mOpenMobile;

	private ServiceSupported mServiceSupported;

	private SMSHelper mSmsHelper;

	private Object mLock = new Object();

	/**
	 * Static, so each new DuoSIM overwrites them for all instances; checkOtiType reads
	 * mManufacturer.
	 */
	public static String mManufacturer, mModal;

	public static int mSDK;

	/**
	 * The two service codes are the only route to the ServiceSupported listener, so it always runs
	 * on the handler's thread.
	 */
	public static final int SERVICE_SUPPORTED = 0;

	public static final int SERVICE_NO_SUPPORT = 1;

	private String mAid;

	/**
	 * Read when probing reaches that step; clearing one skips that transport and moves on to the
	 * next. AdnUsed gates both ADN probes.
	 */
	public static boolean OpenMobileUsed = true;

	public static boolean CarrierServiceUsed = true;

	public static boolean SmsUsed = true;

	public static boolean AdnUsed = true;

	/**
	 * Posted by SendApdu with the response, possibly null, in msg.obj.
	 */
	public static final int SEND_APDU_FINISH = 10;

	
	public static final int SYNC_APDU_FINISH = 20;

	/**
	 * Only the listener from the latest asynchronous sendAPDU is kept, so each response goes to
	 * whichever was set last.
	 */
	private ApduResponse mApduResponse;

	/**
	 * The no-argument Handler constructor binds it to the Looper of the thread that builds this
	 * DuoSIM.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			SmartCardUtils.printLog("Message What=" + msg.what);
			switch (msg.what) {
			case SERVICE_SUPPORTED:
				if (mServiceSupported != null) {
					mServiceSupported.isSupported(true);
				}
				break;
			case SERVICE_NO_SUPPORT:
				if (mServiceSupported != null) {
					mServiceSupported.isSupported(false);
				}
				break;

			case SEND_APDU_FINISH:
				if (mApduResponse != null) {
					mApduResponse.apduResponse((byte[]) msg.obj);
				}
				break;
				
			case SYNC_APDU_FINISH:
				SmartCardUtils.printLog("received Sync Data");
				responseApdu = (byte[]) msg.obj;
				break;
			}
		}

	};

	/**
	 * getMobileInfo must run before checkOtiType, which reads mManufacturer. Without a usable SIM
	 * state the failure is still posted, so the listener runs after the constructor returns.
	 */
	public DuoSIM(Context context, String aid, ServiceSupported serviceSupported) {
		mContext = context;
		mAid = aid;
		mServiceSupported = serviceSupported;
		SmartCardUtils.mCmdSession = 0;
		getMobileInfo();
		if (SmartCardUtils.getSimState(context) > 0) {
			checkOtiType();
		} else {
			handler.sendEmptyMessage(SERVICE_NO_SUPPORT);
		}
	}

	public int getOTIType() {
		return OtiType;
	}

	public int getADNTagLen() {
		if (OtiType == OTI_ADN) {
			return mAdnHelper.getTagMaxLen();
		} else if (OtiType == OTI_ADN2) {
			return mAdnHelper2.getTagMaxLen();
		}

		return -1;
	}

	public int getADNWriteMode() {
		if (OtiType == OTI_ADN) {
			return mAdnHelper.getWriteMode();
		} else if (OtiType == OTI_ADN2) {
			return mAdnHelper2.getWriteMode();
		}

		return -1;
	}

	public int getSMSWriteMode() {
		if (OtiType == OTI_SMS) {
			return mSmsHelper.getWriteMode();
		}

		return -1;
	}

	/**
	 * Only the SMS and ADN2 helpers report a slot; the first ADN helper and other transports give
	 * -1.
	 */
	public int getWorkSlot() {
		if (OtiType == OTI_SMS) {
			return mSmsHelper.getWorkSlot();
		} else if (OtiType == OTI_ADN2) {
			return mAdnHelper2.getWorkSlot();
		}

		return -1;
	}

	/**
	 * Does nothing unless an ADN transport was chosen.
	 */
	public void setADNWriteModeToAscii() {
		if (OtiType == OTI_ADN) {
			mAdnHelper.setWirteModeToAscii();
		} else if (OtiType == OTI_ADN2) {
			mAdnHelper2.setWirteModeToAscii();
		}
	}

	/**
	 * The Open Mobile API is tried only when its flag is set, SmartCardUtils.hasSEPackage agrees
	 * and the lowercased manufacturer name lacks the given string; otherwise probing starts at the
	 * carrier service.
	 */
	private void checkOtiType() {
		if (OpenMobileUsed && SmartCardUtils.hasSEPackage(mContext)) {
			if (!mManufacturer.toLowerCase().contains("asus")) {
				mOpenMobile = new OpenMobile(mContext, mAid,
						new OpenMobile.ServiceConnected() {

							@Override
							public void serviceConnected(boolean supported) {
								if (supported) {
									OtiType = OTI_SESERVICE;
									Message msg = Message.obtain(handler,
											SERVICE_SUPPORTED);
									msg.sendToTarget();
								} else {
									// The failed connection is closed and the field cleared before
									// the next probe, so close() later skips it.
									mOpenMobile.close();
									mOpenMobile = null;
									checkCarrierService();
								}
							}

						});
			} else {
				checkCarrierService();
			}
		} else {
			checkCarrierService();
		}
	}

	private void checkCarrierService() {
		if (CarrierServiceUsed) {
			mCarrierService = new CarrierService(mContext, mAid,
					new CarrierService.CSSupported() {

						@Override
						public void isSupported(boolean supported) {
							if (supported) {
								OtiType = OTI_CARRIER;
								Message msg = Message.obtain(handler,
										SERVICE_SUPPORTED);
								msg.sendToTarget();
							} else {
								mCarrierService.close();
								mCarrierService = null;
								checkSMSHelper();
							}
						}

					});
		} else {
			checkSMSHelper();
		}
	}

	private void checkSMSHelper() {
		if (SmsUsed) {
			mSmsHelper = new SMSHelper(mContext,new SMSHelper.SMSupported() {

						@Override
						public void isSupported(boolean supported) {
							if (supported) {
								OtiType = OTI_SMS;
								Message msg = Message.obtain(handler,
										SERVICE_SUPPORTED);
								msg.sendToTarget();
							} else {
								mSmsHelper = null;
								checkADNHelper();
							}
						}

					});
		} else {
			checkADNHelper();
		}
	}

	private void checkADNHelper() {
		if (AdnUsed) {
			mAdnHelper = new ADNHelper(mContext,new ADNHelper.ADNSupported() {

				@Override
				public void isSupported(boolean supported) {
					Message msg = Message.obtain(handler, SERVICE_NO_SUPPORT);
					if (supported) {
						OtiType = OTI_ADN;
						msg = Message.obtain(handler, SERVICE_SUPPORTED);
						msg.sendToTarget();
					} else {
						// the ADN2 check reports the final result
						mAdnHelper.close();
						mAdnHelper = null;
						checkADNHelper2();
					}
				}

			});
		} else {
			checkADNHelper2();
		}
	}

	private void checkADNHelper2() {
		if (AdnUsed) {
			mAdnHelper2 = new ADNHelper2(mContext,new ADNHelper2.ADNSupported() {

				@Override
				public void isSupported(boolean supported) {
					// Starts as the failure code, so an unsupported ADN2 ends the chain with
					// SERVICE_NO_SUPPORT.
					Message msg = Message.obtain(handler, SERVICE_NO_SUPPORT);
					if (supported) {
						OtiType = OTI_ADN2;
						msg = Message.obtain(handler, SERVICE_SUPPORTED);
					} else {
						mAdnHelper2.close();
						mAdnHelper2 = null;
					}

					msg.sendToTarget();
				}

			});
		} else {
			Message msg = Message.obtain(handler, SERVICE_NO_SUPPORT);
			msg.sendToTarget();
		}
	}

	/**
	 * Closes whichever of the Open Mobile, carrier and ADN objects is still non-null; failed
	 * probes already cleared theirs.
	 */
	public void close() {
		if (mOpenMobile != null) {
			mOpenMobile.close();
		}

		if (mCarrierService != null) {
			mCarrierService.close();
		}

		if (mAdnHelper != null) {
			mAdnHelper.close();
		}

		if (mAdnHelper2 != null) {
			mAdnHelper2.close();
		}
	}

	/**
	 * Runs on the caller's thread; with OtiType OTI_NOTHING, or the chosen helper gone, it falls
	 * through and returns null.
	 */
	@SuppressWarnings("deprecation")
	public byte[] sendAPDU(byte[] Apdu) {
		switch (OtiType) {
		case OTI_SESERVICE:
			if (mOpenMobile != null) {
				return mOpenMobile.SendAPDU(Apdu);
			}
			break;
		case OTI_CARRIER:
			if (mCarrierService != null) {
				return mCarrierService.SendAPDU(Apdu);
			}
			break;
		case OTI_SMS:
			if (mSmsHelper != null) {
				return mSmsHelper.sendAPDU(Apdu);
			}
			break;
		case OTI_ADN2:
			if (mAdnHelper2 != null) {
				return mAdnHelper2.sendAPDU(Apdu);
			}
			break;
		case OTI_ADN:
			if (mAdnHelper != null) {
				return mAdnHelper.sendAPDU(Apdu);
			}
			break;
		default:
			break;
		}

		return null;
	}

	/**
	 * Open Mobile and carrier sends run inline and call the listener before returning; other
	 * transports send on a SendApdu thread and the listener runs later on the handler's thread.
	 */
	public void sendAPDU(byte[] Apdu, ApduResponse apduResponse) {
		if (OtiType == OTI_SESERVICE || OtiType == OTI_CARRIER) {
			apduResponse.apduResponse(sendAPDU(Apdu));
		} else {
			this.mApduResponse = apduResponse;
			(new SendApdu(handler, Apdu)).start();
		}
	}

	public void sendAPDUOnly(byte[] Apdu) {
		switch (OtiType) {
		case OTI_SESERVICE:
			if (mOpenMobile != null) {
				mOpenMobile.SendAPDU(Apdu);
			}
			break;
		case OTI_CARRIER:
			if (mCarrierService != null) {
				mCarrierService.SendAPDU(Apdu);
			}
			break;
		case OTI_SMS:
			if (mSmsHelper != null) {
				mSmsHelper.sendAPDUOnly(Apdu);
			}
			break;
		case OTI_ADN2:
			if (mAdnHelper2 != null) {
				mAdnHelper2.sendAPDUOnly(Apdu);
			}
			break;
		case OTI_ADN:
			if (mAdnHelper != null) {
				mAdnHelper.sendAPDUOnly(Apdu);
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Only the SMS and ADN helpers supply data here; any other type yields null.
	 */
	public byte[] receiveData() {
		byte[] receivedData = null;
		switch (OtiType) {
		case OTI_SESERVICE:
			if (mOpenMobile != null) {
			}
			break;
		case OTI_CARRIER:
			if (mCarrierService != null) {
			}
			break;
		case OTI_SMS:
			if (mSmsHelper != null) {
				receivedData = mSmsHelper.receiveData();
			}
			break;
		case OTI_ADN2:
			if (mAdnHelper2 != null) {
				receivedData = mAdnHelper2.receiveData();
			}
			break;
		case OTI_ADN:
			if (mAdnHelper != null) {
				receivedData = mAdnHelper.receiveData();
			}
			break;
		default:
			break;
		}

		return receivedData;

	}

	@SuppressLint("NewApi")
	private void getMobileInfo() {
		mManufacturer = android.os.Build.MANUFACTURER;
		mModal = android.os.Build.MODEL;
		mSDK = android.os.Build.VERSION.SDK_INT;

		SmartCardUtils.printLog("Manufacturer=" + mManufacturer);
		SmartCardUtils.printLog("Modal=" + mModal);
		SmartCardUtils.printLog("SDK=" + mSDK);
	}

	/**
	 * Performs one send for the SMS and ADN transports away from the caller's thread and posts the
	 * reply to the handler.
	 */
	private class SendApdu extends Thread {

		private Handler handler;

		private byte[] apdu;

		public SendApdu(Handler handler, byte[] apdu) {
			this.handler = handler;
			this.apdu = apdu;
		}

		@SuppressWarnings("deprecation")
		@Override
		public void run() {

			Message msg = Message.obtain(handler, SEND_APDU_FINISH);

			byte[] response = null;
			// The Open Mobile and carrier types leave the response null here, as sendAPDU sends
			// those inline.
			switch (OtiType) {
			case OTI_SMS:
				if (mSmsHelper != null) {
					response = mSmsHelper.sendAPDU(apdu);
				}
				break;
			case OTI_ADN2:
				if (mAdnHelper2 != null) {
					response = mAdnHelper2.sendAPDU(apdu);
				}
				break;
			case OTI_ADN:
				if (mAdnHelper != null) {
					response = mAdnHelper.sendAPDU(apdu);
				}
				break;
			default:
				break;
			}
			// A null response is still posted, so the listener is called even when nothing was
			// sent.
			msg.obj = response;
			msg.sendToTarget();
		}

	}

	private byte[] responseApdu;
}
