/*
 * Stand-in (stubs/) for Crosswalk's XWalkActivity. Crosswalk is a web renderer and is not rebuilt:
 * its views hand the work to android.webkit.WebView, which is always ready, so onXWalkReady is
 * called once, after onCreate has set the content view.
 */
package org.xwalk.core;

import android.app.Activity;
import android.os.Bundle;

public abstract class XWalkActivity extends Activity {
	private boolean ready;

	protected abstract void onXWalkReady();

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (!ready) {
			ready = true;
			onXWalkReady();
		}
	}
}
