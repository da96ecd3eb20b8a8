/*
 * Sends command bytes to a card through a SIM phonebook (ADN) record and reads the card's replies
 * back from SMS stored on the SIM. The constructor starts a thread that finds a phonebook content
 * URI and the IIccPhoneBook binder by reflection. It then picks the longest tag length that a
 * dummy record accepts and probes the card with a fixed command in each allowed write mode,
 * reporting the outcome to ADNSupported through a Handler. writeContent splits a command into
 * chunks and rewrites one record with each chunk in turn, then sets it back to the dummy. mPrevTag
 * and mPrevNumber track what that record holds, so writes must run one after another.
 */
package com.lanbemex.duosim2;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import com.android.internal.telephony.IIccPhoneBook;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ADNHelper {
	/**
	 * Elementary-file id passed to every IIccPhoneBook call.
	 */
	private static final int EF_ADN = 0x6F3A;
	private static final String TESTDUMMYNUMBER = "000000000101000000";
	private static final String TESTDUMMYTAG = "SmartSIM";
	/**
	 * The four length constants are the tag lengths checkADNRecord tries; writeContent reserves
	 * two characters only when mMaxTagLen is at most NORMAL_MAXTAGLEN.
	 */
	public static final int NORMAL_MAXTAGLEN = 14;
	public static final int NORMAL_MINTAGLEN = 12;
	public static final int MAX_MAXTAGLEN = 240;
	public static final int MIN_MAXTAGLEN = 40;
	/**
	 * Write modes set how a command is encoded into tags; the mode also goes into the last two
	 * digits of each chunk's number.
	 */
	public static final int WRITE_WITH_HEXBYTE = 0x00;
	public static final int WRITE_WITH_HEXSTR = 0x01;
	public static final int WRITE_WITH_HEXBYTE_CDMA = 0x0A;
	public static final int WRITE_WITH_HEXSTR_CDMA = 0x0B;
	private int writeMode = WRITE_WITH_HEXBYTE;
	/**
	 * Static, so it affects every instance's later checkADNRecord run; its value is only compared
	 * with -1.
	 */
	private static int USERDEFINEMAXLEN = -1;
	/**
	 * Set by checkADNRecord to the first length that passes, and read by writeContent to size each
	 * chunk.
	 */
	private int mMaxTagLen = MAX_MAXTAGLEN;
	private ContentResolver contentResolver = null;
	private Uri mUri = null;
	/**
	 * Provider URI that answered a query; set to null after a provider failure, so later reads and
	 * writes go straight to the binder.
	 */
	private String mUriString = null;
	private String mDummyTag;
	private String mDummyNumber = TESTDUMMYNUMBER;
	private int mDummyRecId = -1;
	/**
	 * The tag and number the working record holds now; each update finds the record by these
	 * values, so they must match the card.
	 */
	private String mPrevTag = null;
	private String mPrevNumber = null;
	/**
	 * Two-digit session stamp, kept in 0..99, written into every chunk number.
	 */
	private int mSessionNumber;
	private Context mContext;
	private SmsManager mSmsManager;
	private ADNSupported mADNSupported;
	private Method _getAllMessagesFromIcc;
	private Method getRecId;
	private Method getTag;
	private Method getNumber;
	private IIccPhoneBook mSimPhoneBook = null;
	/**
	 * Hex form of the last command sent, passed to SMSUtils to match the reply.
	 */
	private String currentApdu;
	public static final int ADNHELPER_SUPPORTED = 0;
	public static final int ADNHELPER_NO_SUPPORT = 1;
	private static final boolean useUri = true;
	/**
	 * Handler() binds to the looper of the thread that builds the helper, so the ADNSupported
	 * callback runs on that thread and not on IsSupport.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ADNHELPER_SUPPORTED:
				SmartCardUtils.printLog("ADN supported");
				if (mADNSupported != null) {
					mADNSupported.isSupported(true);
				}
				break;
			case ADNHELPER_NO_SUPPORT:
				SmartCardUtils.printLog("ADN NO supported");
				if (mADNSupported != null) {
					mADNSupported.isSupported(false);
				}
				break;

			default:
				break;
			}
		}
	};

	/**
	 * The support check begins as soon as the object exists, and the callback may arrive at any
	 * later time. At this point mDummyTag is still unset, so mPrevTag only gets a real value once
	 * checkADNRecord succeeds.
	 */
	public ADNHelper(Context context, ADNSupported adnSupported) {
		this.mContext = context;
		this.mADNSupported = adnSupported;
		mSmsManager = SmsManager.getDefault();
		contentResolver = mContext.getContentResolver();
		mSessionNumber = 0;
		this.mDummyRecId = -1;
		this.mUri = null;
		this.mUriString = null;
		writeMode = WRITE_WITH_HEXBYTE;
		mMaxTagLen = MAX_MAXTAGLEN;
		this.mPrevTag = mDummyTag;
		this.mPrevNumber = mDummyNumber;
		new IsSupport(handler).start();
	}
	
	public int getTagMaxLen(){
		return this.mMaxTagLen;
	}
	
	public int getWriteMode(){
		return this.writeMode;
	}
	
	/**
	 * HEXBYTE becomes HEXSTR; every other mode, HEXSTR included, becomes HEXSTR_CDMA.
	 */
	public void setWirteModeToAscii(){	
		if(writeMode==WRITE_WITH_HEXBYTE){
			writeMode = WRITE_WITH_HEXSTR;
		}
		else{
			writeMode = WRITE_WITH_HEXSTR_CDMA;
		}
	}
	/**
	 * Only checks that start after this call see it; the constructor begins its check at once.
	 */
	public static void setTagMaxLen(int len){
		USERDEFINEMAXLEN = len;
	}

	public interface ADNSupported {
		public void isSupported(boolean flag);
	}

	/**
	 * Background probe: it runs open, record check and card check, then posts one message to the
	 * handler.
	 */
	class IsSupport extends Thread {
		private Handler handler = null;

		public IsSupport(Handler handler) {
			this.handler = handler;
		}
		public void run() {
			// The message defaults to ADNHELPER_NO_SUPPORT and is only replaced when all
			// three checks pass. The order matters: openDevice sets mUri and mSimPhoneBook,
			// checkADNRecord fixes mMaxTagLen and the dummy record, and checkIsSlimduet then
			// writes through them.
			Message msg = Message.obtain(handler, ADNHELPER_NO_SUPPORT);
			SmartCardUtils.printLog("ADN Helper Open");
			if (openDevice() && checkADNRecord() && checkIsSlimduet()) {			
				SmartCardUtils.printLog("ADN Helper OK");
				msg = Message.obtain(handler, ADNHELPER_SUPPORTED);
			}
			msg.sendToTarget();
		}
	}
	
	@SuppressLint("NewApi")
	public boolean openDevice() {
		boolean isOpen = false;
		try {
			Class<?> mClass = Class.forName("android.telephony.SmsManager");
			_getAllMessagesFromIcc = mClass.getMethod("getAllMessagesFromIcc");
			isOpen = true;
		} catch (ClassNotFoundException e) {
			SmartCardUtils.printStackElement(e.getStackTrace());
		} catch (NoSuchMethodException e) {
			SmartCardUtils.printStackElement(e.getStackTrace());
		}  
		if(getAdnRecordMethod()){
			// The binder is fetched only when the AdnRecord class loads, because getAllSimContact
			// needs its getters to read binder records.
			mSimPhoneBook = getSimPhoneBook();
		}
		else{
			mSimPhoneBook = null;
		}
		mUri = getUri();
		return isOpen;
	}

	/**
	 * Looks up the hidden "simphonebook" service through ServiceManager; any reflection failure
	 * leaves the result null.
	 */
	private IIccPhoneBook getSimPhoneBook() {
		IIccPhoneBook mSimPhoneBook = null;
		try {
			Class<?> localClass = Class.forName("android.os.ServiceManager");
			Method getService = localClass.getMethod("getService",String.class);
			if(getService!=null){
				Object service = getService.invoke(localClass, "simphonebook");
				if (service != null) {
					IBinder binder = (IBinder)service;
					mSimPhoneBook = IIccPhoneBook.Stub.asInterface(binder);
				}
			}
			
		} catch (ClassNotFoundException e) {
			SmartCardUtils.printStackElement(e.getStackTrace());
		} catch (NoSuchMethodException e) {
			SmartCardUtils.printStackElement(e.getStackTrace());
		} catch (IllegalAccessException e) {
			SmartCardUtils.printStackElement(e.getStackTrace());
		} catch (IllegalArgumentException e) {
			SmartCardUtils.printStackElement(e.getStackTrace());
		} catch (InvocationTargetException e) {
			SmartCardUtils.printStackElement(e.getStackTrace());
		}
		return mSimPhoneBook;
	}
	
	/**
	 * Tries the three URIs in order and keeps the first whose query returns a cursor, recording
	 * its string in mUriString; returns null if none answers.
	 */
	private Uri getUri(){
		String[] adnUri = {"content://icc/adn", "content://icc0/adn", "content://icc1/adn"};        
        Uri mUri = null;
		Cursor mCursor = null;
		for(int i=0;i<adnUri.length;i++){
			 mUri = Uri.parse(adnUri[i]);
			 if(mUri != null){
				 mCursor = contentResolver.query(mUri, null, null, null, null);
				 if(mCursor != null){
					 SmartCardUtils.printLog(adnUri[i]);
					 mUriString = adnUri[i];
					 mCursor.close();
					 mCursor = null;
					 return mUri;
				 }
			 }
			 mUri = null;
		}
		return mUri;
	}

	/**
	 * Returns true whenever the class loads, even if a getter is missing. getRecId is left null
	 * here.
	 */
	private boolean getAdnRecordMethod() {
		boolean success = false;
		try {
			getRecId = null;
			getTag = null;
			getNumber = null;
			Class<?> adnRecord = Class.forName("com.android.internal.telephony.uicc.AdnRecord");
			try {
				getTag = adnRecord.getMethod("getAlphaTag");
			} catch (NoSuchMethodException e) {
				SmartCardUtils.printStackElement(e.getStackTrace());
				getTag = null;
				SmartCardUtils.printLog("get Tag Method NoSuchMethodException");
			}
			try {
				getNumber = adnRecord.getMethod("getNumber");
			} catch (NoSuchMethodException e) {
				SmartCardUtils.printStackElement(e.getStackTrace());
				getNumber = null;
				SmartCardUtils.printLog("get Number Method NoSuchMethodException");
			}
			success = true;
			SmartCardUtils.printLog("all AdnRecord Method success");
		} catch (ClassNotFoundException e) {
			SmartCardUtils.printStackElement(e.getStackTrace());
			getTag = null;
			getNumber = null;
			getRecId = null;
			success = false;
			SmartCardUtils.printLog("get Tag Number Method ClassNotFoundException");
		}
		return success;
	}

	/**
	 * Deletes the record by the current dummy values; restoreToDummy changes mDummyNumber, so this
	 * targets the latest session-stamped number.
	 */
	public void close(){
		deleteContact(mDummyTag, mDummyNumber);
	}
	
	/**
	 * Only logs the sizes the binder reports.
	 */
	private void getAdnRecordsSize(){
		if(mSimPhoneBook==null)
			return;
		int[] length = null;
		try {
			length = mSimPhoneBook.getAdnRecordsSize(EF_ADN);
			if(length!=null){
				int totalCount = length.length;
				for(int i=0;i<totalCount;i++){
					SmartCardUtils.printLog("length="+length[i]);
				}
			}
			else{
				SmartCardUtils.printLog("Cant get Adn Records Size");
			}
		} catch (RemoteException e) {
			SmartCardUtils.printStackElement(e.getStackTrace());
		}
	}

	/**
	 * Tries the content provider first and the binder only if that fails. A binder delete is an
	 * update of the matching record to empty tag and number.
	 */
	private boolean deleteContact(String TAG, String NUM) {
		boolean isSuccess = false;
		Uri mUri = null;
		if(mUriString!=null){
			mUri = Uri.parse(mUriString);
		}
		if(mUri!=null&&useUri){
			SmartCardUtils.printLog("ContentProvider to delete");
			try {
				String mSelection = "tag='" + TAG + "' AND number='" + NUM + "'";
				int row = contentResolver.delete(mUri, mSelection, null);
				if (row <= 0) {
					SmartCardUtils.printLog("ContentProvider delete fail");
				} else {
					SmartCardUtils.printLog("ContentProvider delete success");
					isSuccess = true;
				}
			} catch (SecurityException e) {
				SmartCardUtils.printStackElement(e.getStackTrace());
			} catch (Exception e) {
				SmartCardUtils.printStackElement(e.getStackTrace());
			}
			// A failed provider delete turns off the provider path for all later calls.
			if(isSuccess==false){
				mUriString = null;
				this.mUri = null;
			}
		}
		if (isSuccess==false&&mSimPhoneBook != null)
		{
			SmartCardUtils.printLog("IccPhoneBook to delete");
			try {
				isSuccess = mSimPhoneBook.updateAdnRecordsInEfBySearch(EF_ADN, TAG, NUM, "", "", null);
				SmartCardUtils.printLog("IccPhoneBook delete "+(isSuccess==true?"success":"fail"));
				if(isSuccess==false){
					// When the call reports failure, success is judged by the record no longer
					// being found.
					isSuccess = checkUpdateADNOK(TAG, NUM)==false;
					SmartCardUtils.printLog("IccPhoneBook insert "+(isSuccess==true?"success":"fail"));
				}
			} catch (RemoteException e) {
				SmartCardUtils.printStackElement(e.getStackTrace());
			} catch (SecurityException e) {
				SmartCardUtils.printStackElement(e.getStackTrace());
			} catch (Exception e) {
				SmartCardUtils.printStackElement(e.getStackTrace());
			}
		}
		return isSuccess;
	}
 
	/**
	 * The binder insert searches for an empty record (empty old tag and number) and fills it.
	 * Unlike update and delete, a provider failure here keeps mUriString.
	 */
	private boolean insertSimContact(String TAG, String NUM) {
		SmartCardUtils.printLog("insert ADN Tag=" + TAG + ", number=" + NUM);
		boolean isSuccess = false;
		Uri mUri = null;
		if(mUriString!=null){
			mUri = Uri.parse(mUriString);
		}
		if(mUri!=null&&useUri){
			SmartCardUtils.printLog("ContentProvider to insert");
			try {
				ContentValues insertContentValues = new ContentValues();
	            insertContentValues.put("tag",   TAG);  
	            insertContentValues.put("number",NUM); 
	            if (contentResolver.insert(mUri, insertContentValues) != null) {
					SmartCardUtils.printLog("ContentProvider insert success");
					isSuccess = true;
				} else {
					SmartCardUtils.printLog("ContentProvider insert fail");
				}
			} catch (SecurityException e) {
				SmartCardUtils.printStackElement(e.getStackTrace());
			} catch (Exception e) {
				SmartCardUtils.printStackElement(e.getStackTrace());
			}
		}
		if (isSuccess==false&&mSimPhoneBook != null) {
			SmartCardUtils.printLog("IccPhoneBook to insert");
			try {
				// An empty tag and number as the search key select a free record.
				isSuccess = mSimPhoneBook.updateAdnRecordsInEfBySearch(EF_ADN,"","",TAG,NUM,null);
				SmartCardUtils.printLog("IccPhoneBook insertFunction "+(isSuccess==true?"success":"fail"));
				if(isSuccess==false){
					isSuccess = checkUpdateADNOK(TAG, NUM);
					SmartCardUtils.printLog("IccPhoneBook insert "+(isSuccess==true?"success":"fail"));
				}
			} catch (RemoteException e) {
				SmartCardUtils.printStackElement(e.getStackTrace());
			} catch (SecurityException e) {
				SmartCardUtils.printStackElement(e.getStackTrace());
			} catch (Exception e) {
				SmartCardUtils.printStackElement(e.getStackTrace());
			}
		}
		return isSuccess;
	}

	/**
	 * The provider gets old and new values as four content values with no selection. The binder
	 * path replaces the record matching TAG and NUM in place.
	 */
	private boolean updateSimContact(String TAG, String NUM, String newTAG,
			String newNUM) {
		SmartCardUtils.printLog("Update ADN tag=" + TAG + ", number=" + NUM + " ==> newTag=" + newTAG + ", newNumber=" + newNUM);
		boolean isSuccess = false;
		Uri mUri = null;
		if(mUriString!=null){
			mUri = Uri.parse(mUriString);
		}
		if(mUri!=null&&useUri){
			SmartCardUtils.printLog("ContentProvider to update");
			try {
				ContentValues updateValues = new ContentValues();
	            updateValues.put("tag"    , TAG); 
	            updateValues.put("number" , NUM);
	            updateValues.put("newTag" , newTAG);
	            updateValues.put("newNumber", newNUM);
				int row = contentResolver.update(mUri, updateValues, null,null);
				if (row <= 0) {
					SmartCardUtils.printLog("ContentProvider update fail");
				} else {
					SmartCardUtils.printLog("ContentProvider update success");
					isSuccess = true;
				}
			} catch (SecurityException e) {
				SmartCardUtils.printStackElement(e.getStackTrace());
			} catch (Exception e) {
				SmartCardUtils.printStackElement(e.getStackTrace());
			}
			if(isSuccess==false){
				mUriString = null;
				this.mUri = null;
			}
		}
		if (isSuccess==false&&mSimPhoneBook != null) {
			SmartCardUtils.printLog("IccPhoneBook to update");
			try {
				isSuccess = mSimPhoneBook.updateAdnRecordsInEfBySearch(EF_ADN, TAG, NUM, newTAG, newNUM, null);
				SmartCardUtils.printLog("IccPhoneBook updateFunction "+(isSuccess==true?"success":"fail"));
				if(isSuccess==false){
					// Success is judged by the new values now being present.
					isSuccess = checkUpdateADNOK(newTAG, newNUM);
					SmartCardUtils.printLog("IccPhoneBook update "+(isSuccess==true?"success":"fail"));
				}
			} catch (RemoteException e) {
				SmartCardUtils.printStackElement(e.getStackTrace());
			} catch (SecurityException e) {
				SmartCardUtils.printStackElement(e.getStackTrace());
			} catch (Exception e) {
				SmartCardUtils.printStackElement(e.getStackTrace());
			}
		}
		return isSuccess;
	}

	/**
	 * isIccOnly skips the provider and reads only through the binder. Entries with an empty or
	 * null name or number are dropped. An empty provider result also clears mUriString and mUri,
	 * so a phonebook with no entries sends later calls to the binder.
	 */
	private List<ADNObject> getAllSimContact(boolean isIccOnly) {
		ADNObject adnObject = null;
		List<ADNObject> scLists = new ArrayList<ADNObject>();
		Uri mUri = null;
		if(mUriString!=null){
			mUri = Uri.parse(mUriString);
		}
		if(isIccOnly==false&&mUri!=null&&useUri){
			SmartCardUtils.printLog("ContentProvider query");
			Cursor mCursor = null;
			try {
				mCursor = contentResolver.query(mUri, null, null, null, null);
				if (mCursor != null && mCursor.getCount() > 0) {
					if (mCursor.moveToFirst()) {
						do {
							// Reads the "name" column, although inserts and updates use the key
							// "tag".
							String name = mCursor.getString(mCursor.getColumnIndex("name"));
							String number = mCursor.getString(mCursor.getColumnIndex("number"));
							if (name != null && number != null && !name.equals("") && !number.equals("")) {
								adnObject = new ADNObject();
								adnObject.tag = name;
								adnObject.number = number;
								scLists.add(adnObject);
							}
						} while (mCursor.moveToNext());
					}
				}
			} catch (SecurityException e) {
				SmartCardUtils.printStackElement(e.getStackTrace());
			} catch (Exception e) {
				SmartCardUtils.printStackElement(e.getStackTrace());
			} finally {
				if (mCursor != null) {
					mCursor.close();
				}
			}
			if(scLists.size()==0){
				mUriString = null;
				this.mUri = null;
			}
		}
		// The binder path runs only when the provider gave nothing and both getters resolved.
		if (scLists.size()==0&&mSimPhoneBook!=null&&getTag!=null&&getNumber!=null) {
			SmartCardUtils.printLog("IccPhoneBook query");
			List records = null;
			try {
				records = mSimPhoneBook.getAdnRecordsInEf(EF_ADN);
				if (records == null) {
					// A null record list returns the empty list at once.
					return scLists;
				}
				for (int i = 0; i < records.size(); i++) {
					Object mAdnRecord = records.get(i);
					String name = (String) getTag.invoke(mAdnRecord);
					String number = (String) getNumber.invoke(mAdnRecord);
					int recId = -1;
					if(getRecId!=null){
						// recId stays -1 unless getRecId is set.
						recId = ((Integer)getRecId.invoke(mAdnRecord)).intValue();
					}
					if (name != null && number != null && !name.equals("") && !number.equals("")) {
						adnObject = new ADNObject();
						adnObject.recId  = recId;
						adnObject.tag    = name;
						adnObject.number = number;
						scLists.add(adnObject);
					}
				}
			} catch (RemoteException e) {
				SmartCardUtils.printStackElement(e.getStackTrace());
			} catch (SecurityException e) {
				SmartCardUtils.printStackElement(e.getStackTrace());
			} catch (Exception e) {
				SmartCardUtils.printStackElement(e.getStackTrace());
			}
		}
		return scLists;
	}

	/**
	 * checkImsi decides the modes: 1 tries the two GSM modes, 2 tries the two CDMA modes, and
	 * anything else tries all four. The loop stops at the first mode whose reply passes
	 * cardTypeVersion, and writeMode keeps that mode, or the last one tried if none passes.
	 */
	private boolean checkIsSlimduet() {
		boolean isOK = false;
		byte[] cmd  = SmartCardUtils.ISSLIMDUET;
		currentApdu = SmartCardUtils.ByteArrayToHexString(cmd);
		int accept  = SmartCardUtils.checkImsi(null);
		int[] writeModes  = null;
		if(accept==1){
			writeModes = new int[] { WRITE_WITH_HEXBYTE,WRITE_WITH_HEXSTR };
		}
		else if(accept==2){
			writeModes = new int[] { WRITE_WITH_HEXBYTE_CDMA,WRITE_WITH_HEXSTR_CDMA };
		}
		else{
			writeModes = new int[] { WRITE_WITH_HEXBYTE,WRITE_WITH_HEXSTR ,WRITE_WITH_HEXBYTE_CDMA, WRITE_WITH_HEXSTR_CDMA};
		}
		
		for(int index=0;index<writeModes.length;index++){
			String data = null;
			writeMode = writeModes[index];
			// Byte modes send the byte-string form of the command; hex-string modes send its hex
			// form.
			if(writeMode==WRITE_WITH_HEXBYTE||writeMode==WRITE_WITH_HEXBYTE_CDMA){
				data = SmartCardUtils.ByteArrayToByteString(cmd);
			}
			else{
				data = SmartCardUtils.ByteArrayToHexString(cmd);
			}
			if (writeContent(data, cmd.length)) {
				byte[] response = receiveData();
				if(response!=null){
					isOK = SmartCardUtils.cardTypeVersion(response);
					if(isOK) break;
				}
			}
		}
		return isOK;
	}

	/**
	 * Pads to maxlen and leaves longer strings as they are; "SmartSIM" (8 chars) padded to 14
	 * gains 6 spaces.
	 */
	private String appendChar(String str, Character c, int maxlen) {
		StringBuilder tagBuilder = new StringBuilder(str);
		if (str.length() < maxlen) {
			for (int i = str.length(); i < maxlen; i++) {
				tagBuilder.append(c);
			}
		}
		return tagBuilder.toString();
	}

	/**
	 * Chunk size is the tag room divided by divLen (2 in byte modes, 1 in hex-string modes). For
	 * example, mMaxTagLen 14 in a byte mode gives 12 / 2 = 6 characters, so a 15-character command
	 * takes 3 chunks: 0-6, 6-12 and 12-15.
	 */
	public boolean writeContent(String cmd, int cmdLen) {
		int interMaxLen  = 0;
		int divLen       = 0;
		int maxLen       = 0;
		if(mMaxTagLen<=NORMAL_MAXTAGLEN&&
		  (writeMode==WRITE_WITH_HEXBYTE||writeMode==WRITE_WITH_HEXBYTE_CDMA)){
			// At the short tag lengths, byte modes leave two characters of the tag unused.
			interMaxLen = mMaxTagLen-2;
		}
		else{
			interMaxLen = mMaxTagLen;
		}
		divLen =(writeMode==WRITE_WITH_HEXBYTE||writeMode==WRITE_WITH_HEXBYTE_CDMA)?2:1;
		maxLen = interMaxLen/divLen;
		String text = cmd;
		SmartCardUtils.printLog("writeContent...");
		int length = text.length();
		int adnCount = length / maxLen;
		if ((length % maxLen) > 0) {
			adnCount++;
		}
		List<ADNObject> cmds = new ArrayList<ADNObject>();
		ADNObject object = null;
		int start = 0;
		int end = 0;
		int subend = 0;
		int sendCmdTotalLen = 0;
		int sendCmdLen = 0;
		String twoDigits = "%02d";
		for (int i = 0; i < adnCount; i++) {
			object = new ADNObject();
			start = i * maxLen;
			end = (i + 1) * maxLen;
			subend = end;
			if (subend > text.length()) {
				subend = text.length();
			}
			String content = text.substring(start, subend);
			sendCmdLen = content.length() * divLen;
			sendCmdTotalLen += sendCmdLen;
			// The bound is cmdLen in byte modes and 2 * cmdLen in hex-string modes. Once the
			// running total passes it, the chunk length drops by the total's excess over cmdLen.
			// For example, a byte mode with cmdLen 5 and one 5-character chunk gives 10, which is
			// above 5, so the chunk length becomes 5.
			if (sendCmdTotalLen > (2 - divLen + 1) * cmdLen) {
				sendCmdLen -= (sendCmdTotalLen - cmdLen);
			}
			SmartCardUtils.printLog("cmdLen="+cmdLen+",start="+start+",subend="+subend+",end="+end+",sendCmdLen="+sendCmdLen);
			int cmdWriteMode = writeMode;
			object.tag = content;
			// 18 digits: six zeros, session, chunk count, chunk index, four-digit length and mode.
			// Session 3, one chunk, length 5 and mode 0 give 000000030101000500.
			object.number = "000000" + String.format(twoDigits, mSessionNumber)
					+ String.format(twoDigits, adnCount) + String.format(twoDigits, i + 1)
					+String.format("%04d", sendCmdLen)+String.format(twoDigits, cmdWriteMode);
			cmds.add(object);
		}
		// Advanced after the chunks are built, so restoreToDummy subtracts one to get this
		// command's session.
		mSessionNumber++;
		mSessionNumber %= 100;
		boolean isOK = true;
		for (int i = 0; i < cmds.size(); i++) {
			object = cmds.get(i);
			SmartCardUtils.printLog("tag="+object.tag+",number="+object.number);
			// Writing stops at the first failed chunk, but restoreToDummy still runs.
			if (writeContentValues(object.tag, object.number) == false) {
				isOK = false;
				break;
			}
		}
		restoreToDummy();
		return isOK;
	}

	/**
	 * Tries tag lengths longest first. For each length it pads the dummy tag, makes sure the dummy
	 * record exists (inserting it if absent), then updates it onto itself to prove updates work.
	 * If every length fails, mMaxTagLen keeps the last one tried.
	 */
	private boolean checkADNRecord() {
		boolean checkOK = false;
		int[] maxTagLen = {MAX_MAXTAGLEN, MIN_MAXTAGLEN, NORMAL_MAXTAGLEN, NORMAL_MINTAGLEN};
		if(USERDEFINEMAXLEN!=-1){
			// With a user limit set, only 14 and then 12 are tried.
			maxTagLen = new int[]{NORMAL_MAXTAGLEN, NORMAL_MINTAGLEN};
		}
		for (int tryTime = 0; tryTime < maxTagLen.length; tryTime++) {
			checkOK = false;
			mMaxTagLen = maxTagLen[tryTime];
			SmartCardUtils.printLog("try maxLen=" + maxTagLen[tryTime]);
			mDummyTag = appendChar(TESTDUMMYTAG, ' ', mMaxTagLen);
			List<ADNObject> lists = getAllSimContact(false);
			if (lists != null) {
				if (lists.size() == 0) {
					SmartCardUtils.printLog("ADN cursor count 0 insert " + mDummyTag);
					checkOK = insertDummyThenQuery(mDummyTag, mDummyNumber);
				}
				else {
					SmartCardUtils.printLog("ADN cursor size=" + lists.size());
					checkOK = checkContactIsExists(mDummyTag, mDummyNumber);
					if(checkOK==false){
						checkOK = insertDummyThenQuery(mDummyTag, mDummyNumber);
					}
				}
				if(checkOK){
					checkOK = updateSimContact(mDummyTag, mDummyNumber, mDummyTag, mDummyNumber);
				}
			}
			if (checkOK) {
				break;
			}
		}
		// On success the working record is the dummy, so later writes start from it.
		if (checkOK) {
			this.mPrevTag = mDummyTag;
			this.mPrevNumber = mDummyNumber;
		}
		SmartCardUtils.printLog("ADN max Len = "+mMaxTagLen);
		SmartCardUtils.printLog("ADNRecord check " + (checkOK == true ? "success" : "fail"));
		return checkOK;
	}

	/**
	 * Reads only through the binder, because it checks binder writes.
	 */
	private boolean checkUpdateADNOK(String tag, String number) {
		boolean isOK = false;
		List<ADNObject> lists = getAllSimContact(true);
		for (int r = 0; r < lists.size(); r++) {
			ADNObject object = lists.get(r);
			if(object.tag.equals(tag)&&object.number.equals(number)){
				isOK = true;
				break;
			}
		}
		return isOK;
	}

	/**
	 * Also stores the matching record's recId in mDummyRecId; records read from the provider carry
	 * -1.
	 */
	private boolean checkContactIsExists(String TAG, String NUM) {
		boolean exists = false;
		List<ADNObject> lists = getAllSimContact(false);
		for (int r = 0; r < lists.size(); r++) {
			ADNObject object = lists.get(r);
			if (object.tag.equals(TAG)&&object.number.equals(NUM)) {
				mDummyRecId = object.recId;
				SmartCardUtils.printLog("Dummy RecId=" + mDummyRecId);
				exists = true;
				break;
			}
		}
		return exists;
	}

	/**
	 * An insert counts only if a read-back then finds the record.
	 */
	private boolean insertDummyThenQuery(String TAG, String NUM) {
		boolean isOK = false;
		try {
			boolean writeOK = insertSimContact(TAG, NUM);
			if (writeOK) {
				isOK = checkContactIsExists(TAG, NUM);
			}
		} catch (Exception e) {
			SmartCardUtils.printStackElement(e.getStackTrace());
			isOK = false;
		}
		return isOK;
	}

	/**
	 * Moves the working record from its previous contents to the new chunk. The previous values
	 * advance only on success, so a failed write leaves them matching the card.
	 */
	private boolean writeContentValues(String apduTag, String apduNum) {
		SmartCardUtils.printLog("ADN write Apdu...");
		boolean isSuccess = false;
		isSuccess = updateSimContact(mPrevTag, mPrevNumber, apduTag, apduNum);
		if (isSuccess) {
			mPrevTag = apduTag;
			mPrevNumber = apduNum;
		}
		return isSuccess;
	}

	private boolean restoreToDummy() {
		SmartCardUtils.printLog("restore to dummy");
		boolean isSuccess = false;
		// mSessionNumber was already advanced, so subtracting one gives the session just written;
		// 0 wraps to 99.
		int session = (this.mSessionNumber == 0) ? 99 : this.mSessionNumber - 1;
		// Same layout as a chunk number: one chunk of one, length zero and mode 00, stamped with
		// the finished session.
		mDummyNumber = "000000" + String.format("%02d", session) + "0101000000";
		isSuccess = updateSimContact(mPrevTag, mPrevNumber, mDummyTag,
				mDummyNumber);
		if (isSuccess) {
			mPrevTag = mDummyTag;
			mPrevNumber = mDummyNumber;
		}
		return isSuccess;
	}

	/**
	 * Calls the hidden SmsManager method found by openDevice; any failure returns null.
	 */
	private List<SmsMessage> _getAllMessagesFromIcc(SmsManager smsManager) {
		List<SmsMessage> messageList = null;
		try {
			SmartCardUtils.printLog("Start read all sms");
			messageList = (List<SmsMessage>) _getAllMessagesFromIcc.invoke(smsManager, new Object[] {});
			if (messageList != null) {
				SmartCardUtils.printLog("read sms list count="+ messageList.size());
			} 
			else {
				SmartCardUtils.printLog("read sms is null");
			}
		} catch (Exception ex) {
			SmartCardUtils.printStackElement(ex.getStackTrace());
		}
		return messageList;
	}

	/**
	 * currentApdu must already hold the command being answered, because SMSUtils uses it to pick
	 * the reply.
	 */
	public byte[] receiveData() {
		List<SmsMessage> messageList = _getAllMessagesFromIcc(mSmsManager);
		if (messageList != null) {
			return SMSUtils.processMessageList(messageList, currentApdu);
		}
		return null;
	}

	/**
	 * The byte-form attempt runs only when writeMode is a byte mode. A failed write in the
	 * hex-string fallback returns null.
	 */
	public byte[] sendAPDU(byte[] APDU) {
		currentApdu = SmartCardUtils.ByteArrayToHexString(APDU);
		byte[] response = null;
		if(writeMode==WRITE_WITH_HEXBYTE||writeMode==WRITE_WITH_HEXBYTE_CDMA){
			SmartCardUtils.printLog("ADN write mode hex");
			if(writeContent(SmartCardUtils.ByteArrayToByteString(APDU),APDU.length)){
				response = receiveData();
			}
		}
		// A null response or an error status word moves to the hex-string form of the same mode,
		// and writeMode keeps that choice for later calls. When writeMode is already hex-string,
		// only this block runs, and it stays in its own family.
		if (response==null||SmartCardUtils.checkErrorSW(response)) {
			// both CDMA modes go on in CDMA hex-string mode
			int prevMode = writeMode;
			writeMode = WRITE_WITH_HEXSTR;
			if(prevMode==WRITE_WITH_HEXBYTE_CDMA||prevMode==WRITE_WITH_HEXSTR_CDMA){
				writeMode = WRITE_WITH_HEXSTR_CDMA;
			}
			SmartCardUtils.printLog("ADN write mode ascii");
			if(writeContent(SmartCardUtils.ByteArrayToHexString(APDU),APDU.length)){
				response = receiveData();
				if(response==null){
					return null;
				}
			}
			else{
				return null;
			}
		}
		return response;
	}

	/**
	 * Writes in the current mode only: no reply is read, no fallback runs and the write result is
	 * discarded.
	 */
	public void sendAPDUOnly(byte[] APDU) {
		currentApdu = SmartCardUtils.ByteArrayToHexString(APDU);
		if(writeMode==WRITE_WITH_HEXBYTE||writeMode==WRITE_WITH_HEXBYTE_CDMA){
			writeContent(SmartCardUtils.ByteArrayToByteString(APDU),APDU.length);
		}
		else{
			writeContent(SmartCardUtils.ByteArrayToHexString(APDU),APDU.length);
		}
	}
	
	/**
	 * One record's values; recId stays -1 when the source gives none.
	 */
	private class ADNObject{
		int recId = -1;
		String tag = null;
		String number = null;
	}
}
