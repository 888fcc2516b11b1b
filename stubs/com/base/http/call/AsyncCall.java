// Stand-in for the outside HTTP client library com.base.http, which can't be had.
package com.base.http.call;

import com.base.http.HttpCallback;
import com.base.http.request.Request;

public class AsyncCall {

	public final Request request;
	public final HttpCallback callback;

	public AsyncCall(Request request, HttpCallback callback) {
		this.request = request;
		this.callback = callback;
	}
}
