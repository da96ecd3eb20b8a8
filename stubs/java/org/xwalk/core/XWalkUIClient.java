/* Stand-in (stubs/) for Crosswalk's XWalkUIClient: page events of an XWalkView. */
package org.xwalk.core;

public class XWalkUIClient {
	public enum LoadStatus {
		FINISHED, FAILED, CANCELLED
	}

	public XWalkUIClient(XWalkView view) {
	}

	public void onPageLoadStarted(XWalkView view, String url) {
	}

	public void onPageLoadStopped(XWalkView view, String url, LoadStatus status) {
	}

	public void onReceivedTitle(XWalkView view, String title) {
	}
}
