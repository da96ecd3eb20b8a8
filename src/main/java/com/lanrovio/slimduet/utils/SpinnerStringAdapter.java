/*
 * Feeds a list of strings to a Spinner using the platform's stock one-line item and drop-down
 * layouts. A static helper also reads a whole stream as UTF-8 text.
 */
package com.lanrovio.slimduet.utils;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * A spinner over plain strings.
 */
public class SpinnerStringAdapter extends ArrayAdapter<String> {

	public SpinnerStringAdapter(Context context, List<String> items) {
		super(context, android.R.layout.simple_spinner_item, items);
		// Without this call the open drop-down would reuse the closed item layout.
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}

	/** The whole stream as UTF-8 text; the stream is closed. */
	public static String loadTextFile(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// read returns -1 at the end of the stream; it returns 0 only for an empty buffer,
			// never with these 4096 bytes.
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
			// Decodes only after every byte is collected, so a multi-byte character split across
			// two reads is not broken.
			return out.toString("UTF-8");
		} finally {
			// Runs even when read throws, so the stream is closed on every path.
			in.close();
		}
	}
}
