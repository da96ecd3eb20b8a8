/*
 * Opens an Android logical channel to a SIM applet by AID and keeps it only if the card answers
 * one of the SmartCardUtils.ISSLIMDUETS commands with a recognised type and version. Support is
 * reported through CSSupported, by a message posted to the handler, so the callback runs after the
 * constructor returns. Below Lollipop no channel is tried and the answer is false. SendAPDU then
 * carries commands over the kept channel until close is called.
 */
package com.lanbemex.duosim2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.IccOpenLogicalChannelResponse;
import android.telephony.TelephonyManager;

@SuppressLint("NewApi")
public class CarrierService {
	private static final int CS_NO_SUPPORT = 0;
	private static final int CS_SUPPORTED = 1;
	/**
	 * Holds -1 whenever no channel is kept open; SendAPDU checks this before transmitting.
	 */
	private int mChannel;
	private TelephonyManager mTelephonyManager;
	private Context mContext;
	private CSSupported mCSupported;
	
	public CarrierService(Context context, String Aid, CSSupported csSupported) {
		mContext = context;
		mCSupported = csSupported;
		mChannel = -1;
		mTelephonyManager = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		checkSupported(Aid);		
	}
	
	/**
	 * The logical-channel calls need API 21, so older devices report "not supported" straight
	 * away.
	 */
	private void checkSupported(String Aid){
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			Message msg = Message.obtain(handler, CS_NO_SUPPORT);
			msg.sendToTarget();
		}else{
			openChannel(Aid);
		}
	}

	public void close(){	
		SmartCardUtils.printLog("CarrierService close channel");
		if (mChannel != -1) {
		   try {
				mTelephonyManager.iccCloseLogicalChannel(mChannel);
			} catch (Exception e) {
				SmartCardUtils.printStackElement(e.getStackTrace());			
			}
		} 
	}

	private void openChannel(String Aid) {
		SmartCardUtils.printLog("CS Open Channel");
		// The message starts as "not supported" and is upgraded only when a channel survives, so
		// every failure path and any exception still sends exactly one answer.
		Message msg = Message.obtain(handler, CS_NO_SUPPORT);
		try {
			IccOpenLogicalChannelResponse openChannelResponse = mTelephonyManager.iccOpenLogicalChannel(Aid);
			if (openChannelResponse != null
					&& openChannelResponse.getStatus() == IccOpenLogicalChannelResponse.STATUS_NO_ERROR) {
				mChannel = openChannelResponse.getChannel();	
				SmartCardUtils.printLog("CS Channel="+mChannel);
				
				// A channel that opened but failed the card check is closed at once rather than
				// kept.
				if (!isSlimduetSim()){
					mTelephonyManager.iccCloseLogicalChannel(mChannel);
					mChannel = -1;				
				}
			} else if(openChannelResponse != null){
				mTelephonyManager.iccCloseLogicalChannel(openChannelResponse.getChannel());
				mChannel = -1;
			}
			else 
				mChannel = -1;
			if (mChannel>=0){
				msg = Message.obtain(handler, CS_SUPPORTED);
			}
			
		} catch (Exception e) {
			SmartCardUtils.printStackElement(e.getStackTrace());
			mChannel = -1;
		}
		msg.sendToTarget();
	}
	
	/**
	 * Returns the data without the trailing two status bytes when they read 9000, otherwise null.
	 * Example: a 10-byte answer ending in 90 00 gives 8 bytes.
	 */
	public byte[] procIsSlimduetSim(byte[] ret){
		byte[] realRes = null;
		if (ret==null) return null;
		SmartCardUtils.printLog("CS Slimduet:"+SmartCardUtils.ByteArrayToHexString(ret));		
		if (SmartCardUtils.getSWByte(ret).equals("9000")) {
			realRes = new byte[ret.length - 2];
			System.arraycopy(ret, 0, realRes, 0, realRes.length);
		}
		return realRes;
	}
	
	
	/**
	 * Tries each probe command in order and stops at the first answer that cardTypeVersion
	 * accepts.
	 */
	private boolean isSlimduetSim(){
		for (int i = 0; i < SmartCardUtils.ISSLIMDUETS.length; i++) {
			SmartCardUtils.printLog("CS Send Apdu="+SmartCardUtils.ByteArrayToHexString(SmartCardUtils.ISSLIMDUETS[i]));
			byte[] rt = SendAPDU(SmartCardUtils.ISSLIMDUETS[i]);
			rt = procIsSlimduetSim(rt);
			if (rt!=null){
				if (SmartCardUtils.cardTypeVersion(rt)){
					return true;
				}
			}				
		}
		return false;
	}

	/**
	 * The first five bytes are sent as CLA, INS, P1, P2 and P3, and any remaining bytes go as a
	 * hex data string. Commands shorter than five bytes, or any call made while no channel is
	 * open, return null.
	 */
	public byte[] SendAPDU(byte[] Apdu) {

		String dataString;
		byte[] bRet;
		String reString;	
		
		
		if (mChannel != -1) {
			if (Apdu.length >= 5) {
				int cla = Apdu[0] & 0xff;
				int ins = Apdu[1] & 0xff;
				int p1 = Apdu[2] & 0xff;
				int p2 = Apdu[3] & 0xff;
				int p3 = Apdu[4] & 0xff;
				
				if (Apdu.length>5){
					byte[] data = new byte[Apdu.length-5];
					System.arraycopy(Apdu, 5, data, 0, data.length);
					dataString = SmartCardUtils.ByteArrayToHexString(data);
				}else{
					dataString = null; 
				}
				reString = null;
				try {
					reString = mTelephonyManager.iccTransmitApduLogicalChannel(
							mChannel, cla, ins, p1, p2, p3, dataString);
				} catch (Exception e) {
					SmartCardUtils.printStackElement(e.getStackTrace());
				}
				
				bRet = SmartCardUtils.HexStringToByteArray(reString);		
				
			} else {
				bRet = null;
			}
		} else {
			bRet = null;
		}
		
		return bRet;
	}
	/**
	 * The no-argument Handler binds to the looper of the constructing thread, so CarrierService
	 * must be created on a thread that has one. It is a field initialiser, so it exists before
	 * checkSupported posts to it.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CS_NO_SUPPORT:
				if (mCSupported!=null){
					mCSupported.isSupported(false);
				}			
				break;
			case CS_SUPPORTED:	
				if (mCSupported!=null){
					mCSupported.isSupported(true);
				}
				break;
			}
		};
	};
	
	public interface CSSupported {
		public void isSupported(boolean isSupported);
	}
}
