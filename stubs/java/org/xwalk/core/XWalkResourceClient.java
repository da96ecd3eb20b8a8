/* Stand-in (stubs/) for Crosswalk's XWalkResourceClient: load errors of an XWalkView. */
package org.xwalk.core;

public class XWalkResourceClient {
	public XWalkResourceClient(XWalkView view) {
	}

	public void onReceivedLoadError(XWalkView view, int errorCode, String description, String failingUrl) {
	}
}
