package com.lanrovio.slimduet.utils.http;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.URLUtil;

import com.lanrovio.slimduet.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a file, such as the app update, under a progress dialog titled title, and answers with
 * the local file name, or null when the download failed.
 */
public class FileDownloadManager {

	public interface OnDownlodListener {
		public void OnDownloadFinish(String filename);
	}

	public FileDownloadManager(final Context context, String title, final String url,
			final OnDownlodListener listener) {
		final ProgressDialog dialog = new ProgressDialog(context);
		dialog.setTitle(title);
		dialog.setCancelable(false);
		dialog.show();
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread() {
			public void run() {
				final File file = new File(Utils.getExtFileName(context, URLUtil.guessFileName(url, null, null)));
				final boolean ok = download(context, url, file);
				handler.post(new Runnable() {
					public void run() {
						dialog.dismiss();
						listener.OnDownloadFinish(ok ? file.getPath() : null);
					}
				});
			}
		}.start();
	}

	/** Saves url's body to file; false on any failure, leaving no partial file. */
	static boolean download(Context context, String url, File file) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(MyHttpRequest.TIMEOUT);
			conn.setReadTimeout(MyHttpRequest.TIMEOUT);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return false;
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
			out.close();
			in.close();
			return true;
		} catch (IOException e) {
			Utils.debugLog(context, "download failed: " + url + " " + e);
			file.delete();
			return false;
		}
	}
}
