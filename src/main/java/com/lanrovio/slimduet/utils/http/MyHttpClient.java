package com.lanrovio.slimduet.utils.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.URLUtil;

import com.lanrovio.slimduet.utils.Utils;
import com.lanbemex.duosim2.R;

import java.io.File;
import java.util.List;

/**
 * the function to use http
 *
 *
 */

public class MyHttpClient {
	public static final int RESPONSEFAIL			= 0;
	public static final int RESPONSESUCCESS		= 1;
	public static final int DOWNLOADIMG			= 2;
	public static final int CLOSEINTERNET	= -2 ;	//user don't turn on internet
	/**
	 * 1000*60*60 = 3,600,000 ms, one hour. A cached image older than this is downloaded again,
	 * because the URL alone does not show whether the file changed.
	 */
	public static final long FILESAVEDTIME	= 1000*60*60; // 因為網址不一定包含檔名，用修改時間來塞選要不要重新下載
	/**
	 * The listener of the result being handed on. Each request's own handler (handlerFor) sets it
	 * just before the shared handler runs, so overlapping requests each reach their own listener.
	 */
	private static MyHttpClientInterface myhttpresponse;
	private static MyImageDownloadInterface myImageDownloaded;
	/**
	 * A Handler made without a Looper binds to the thread that first loads this class. Callbacks
	 * run on that thread, not on the request thread.
	 */
	static Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case RESPONSEFAIL:
					Bundle ba = msg.getData();
					int fail = ba.getInt("resCode");
					myhttpresponse.stringHttpResponseFail(fail);
					break;
				case RESPONSESUCCESS:
					Bundle ba2 = msg.getData();
					String resString = ba2.getString("res");
					myhttpresponse.stringHttpResponseSuccess(resString);
					break;
				case DOWNLOADIMG:
					myImageDownloaded.imageDownloaded((Bitmap)msg.obj);
					break;
			}
			
		}
		
	};

	/** A handler on the shared handler's thread that hands one request's result to its own listener. */
	private static Handler handlerFor(final MyHttpClientInterface http, final MyImageDownloadInterface image) {
		return new Handler(handler.getLooper()) {
			public void handleMessage(Message msg) {
				if (http != null) myhttpresponse = http;
				if (image != null) myImageDownloaded = image;
				handler.handleMessage(msg);
			}
		};
	}
	
	/**
	 * to use http get
	 * @param context the context
	 * @param url the url to get
	 * @param myHttpClientInterface the interface to respond
	 */
	public static void doGet(Context context, String url, MyHttpClientInterface myHttpClientInterface) {
		if (Utils.isMobileNetworkAvailable(context)) {
			MyHttpRequest myHttpRequestThread = new MyHttpRequest(context, handlerFor(myHttpClientInterface, null), url);
			myHttpRequestThread.start();
		} else {
			// With no network the failure is reported at once on the caller's thread.
			myHttpClientInterface.stringHttpResponseFail(CLOSEINTERNET);
		}
	}//doGet
	
	/**
	 * to use http get with header list
	 * @param context the context
	 * @param url the url to get
	 * @param headerList the extra header to use http
	 * @param myHttpClientInterface the interface to respond
	 */
	public static void doGet(Context context, String url, List headerList, MyHttpClientInterface myHttpClientInterface) {
		if (Utils.isMobileNetworkAvailable(context)) {
			MyHttpRequest myHttpRequestThread = new MyHttpRequest(context, handlerFor(myHttpClientInterface, null), url, headerList, null);
			myHttpRequestThread.start();
		} else {
			myHttpClientInterface.stringHttpResponseFail(CLOSEINTERNET);
		}
	}//doGet
	
	/**
	 * to use http post with header string
	 * @param context the context
	 * @param url the url to get
	 * @param headerList the extra header to use http
	 * @param headerString the header string for some json request
	 * @param myHttpClientInterface the interface to respond
	 */
	public static void doPost(Context context, String url, List headerList, String headerString, MyHttpClientInterface myHttpClientInterface) {
		if (Utils.isMobileNetworkAvailable(context)) {
			MyHttpRequest myHttpRequestThread = new MyHttpRequest(context, handlerFor(myHttpClientInterface, null), url, headerList, null, headerString);
			myHttpRequestThread.start();
		} else {
			myHttpClientInterface.stringHttpResponseFail(CLOSEINTERNET);
		}
	}//doPost
	
	/**
	 * to use http post
	 * @param context the context
	 * @param url the url to get
	 * @param postList the post list to identify request(ex: uid=1&password=2)
	 * @param myHttpClientInterface the interface to respond
	 */
	public static void doPost(Context context, String url, List postList, MyHttpClientInterface myHttpClientInterface) {
		if (Utils.isMobileNetworkAvailable(context)) {
			MyHttpRequest myHttpRequestThread = new MyHttpRequest(context, handlerFor(myHttpClientInterface, null), url, null, postList);
			myHttpRequestThread.start();
		} else {
			myHttpClientInterface.stringHttpResponseFail(CLOSEINTERNET);
		}
	}//doPost
	
	
	/**
	 * to use http post with header list and post list
	 * @param context the context
	 * @param url the url to get
	 * @param headerList the extra header to use http
	 * @param postList the post list to identify request(ex: uid=1&password=2)
	 * @param myHttpClientInterface the interface to respond
	 */
	public static void doPost(Context context, String url, List headerList, List postList, MyHttpClientInterface myHttpClientInterface) {
		if (Utils.isMobileNetworkAvailable(context)) {
			MyHttpRequest myHttpRequestThread = new MyHttpRequest(context, handlerFor(myHttpClientInterface, null), url, headerList, postList);
			myHttpRequestThread.start();
		} else {
			myHttpClientInterface.stringHttpResponseFail(CLOSEINTERNET);
		}
	}//doPost
	
	/**
	 * 下載圖片
	 * @param context
	 * @param url
	 * @param imageDownloaed
	 */
	public static void downloadImage(Context context, String url, MyImageDownloadInterface imageDownloaed) {
		// The listener is set before the URL check, for the answers given at once below; a
		// download hands its bitmap to this call's listener through its own handler.
		myImageDownloaded = imageDownloaed;
		if(URLUtil.isValidUrl(url)){
			String fileName = URLUtil.guessFileName(url, null, null);
			// 太糟糕了，這個網站沒有檔名
			if (fileName == null || fileName.isEmpty()) {
				// With no guessable file name there is nowhere to cache the image, so the listener
				// gets null at once.
				myImageDownloaded.imageDownloaded(null);
			} else {
				fileName = Utils.getExtFileName(context, fileName);
				File f = new File(fileName);
				// 如果檔案存在，長度 > 0，且小於一小時
				if (f.exists() && f.length() > 0 && f.lastModified()+FILESAVEDTIME > System.currentTimeMillis()) {
					myImageDownloaded.imageDownloaded(decodeBitmap(context, fileName));
				} else {
					// The result arrives later as a DOWNLOADIMG message on the handler.
					MyImageDownload download = new MyImageDownload(context, handlerFor(null, imageDownloaed), url);
					download.start();
				}
			}
			
		} else {
			myImageDownloaded.imageDownloaded(null);
		}
	}//downloadImage
	
	/**
	 * 建立縮圖
	 * @param context
	 * @param fileName
	 * @return
	 */
	public static Bitmap decodeBitmap(Context context, String fileName) {
		// Decodes an image file to about screen width. Returns null if the file cannot be read as
		// an image, and the launcher icon if memory runs out.
		Bitmap bmp = null;
		BitmapFactory.Options  options = new BitmapFactory.Options();
		options.inDither						= false;
		options.inPurgeable					= true;
		options.inInputShareable		= true;
		// The first pass reads only the size, without allocating pixels.
		options.inJustDecodeBounds	= true;
		
		try {
			BitmapFactory.decodeFile(fileName, options);
			int imgH = options.outHeight;
			int imgW = options.outWidth;
			
			// A size of -1 means the file could not be decoded.
			if (imgH == -1 || imgW == -1) return bmp;
			
			// 相差多少倍
			float widthRatio	= (float)imgW / Utils.getWidth(context);
			Utils.debugLog(context, "widthRatio:"+widthRatio);
			if (widthRatio>1)
				options.inSampleSize	= (int)widthRatio;
			else
				options.inSampleSize	= 1;
			
			options.inJustDecodeBounds	= false;
			bmp	= BitmapFactory.decodeFile(fileName, options);
			
			if (bmp!=null && widthRatio<1)	{
				// Enlarging divides by a ratio below 1. Example: 540x300 at ratio 0.5 becomes
				// 1080x600.
				int W	= (int)(Math.ceil(imgW/widthRatio));
				int H = (int)(Math.ceil(imgH/widthRatio));
				bmp	= Bitmap.createScaledBitmap(bmp, W, H, false);
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			Utils.debugLog(context, "有 OOM");
			bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
		}
		
		return bmp;
	}
	
}
