/* Stand-in (stubs/) for Crosswalk's XWalkPreferences: remote debugging maps to WebView's. */
package org.xwalk.core;

import android.webkit.WebView;

public class XWalkPreferences {
	public static void setValue(String key, boolean enabled) {
		if ("remote-debugging".equals(key))
			WebView.setWebContentsDebuggingEnabled(enabled);
	}
}
