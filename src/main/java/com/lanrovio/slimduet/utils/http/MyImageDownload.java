package com.lanrovio.slimduet.utils.http;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.webkit.URLUtil;

import com.lanrovio.slimduet.utils.Utils;

import java.io.File;

/**
 * Downloads an image to its cache file (Utils.getExtFileName of the URL's file name) and posts the
 * decoded bitmap, or null, as DOWNLOADIMG.
 */
public class MyImageDownload extends Thread {
	private final Context context;
	private final Handler handler;
	private final String url;

	public MyImageDownload(Context context, Handler handler, String url) {
		this.context = context;
		this.handler = handler;
		this.url = url;
	}

	@Override
	public void run() {
		String fileName = Utils.getExtFileName(context, URLUtil.guessFileName(url, null, null));
		Message msg = Message.obtain(handler, MyHttpClient.DOWNLOADIMG);
		if (FileDownloadManager.download(context, url, new File(fileName)))
			msg.obj = MyHttpClient.decodeBitmap(context, fileName);
		msg.sendToTarget();
	}
}
