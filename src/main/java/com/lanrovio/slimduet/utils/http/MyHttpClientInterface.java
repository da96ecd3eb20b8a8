package com.lanrovio.slimduet.utils.http;

/**
 * Result of a MyHttpClient request.
 */
public interface MyHttpClientInterface {
	/** The body of a 2xx answer. */
	public void stringHttpResponseSuccess(String body);

	/** The HTTP status of a failed answer, -1 when no answer came, -2 without a network. */
	public void stringHttpResponseFail(int code);
}
