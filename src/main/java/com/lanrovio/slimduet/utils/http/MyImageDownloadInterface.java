package com.lanrovio.slimduet.utils.http;

import android.graphics.Bitmap;

/**
 * Result of MyHttpClient.downloadImage: the image, or null when it could not be had.
 */
public interface MyImageDownloadInterface {
	public void imageDownloaded(Bitmap bmp);
}
