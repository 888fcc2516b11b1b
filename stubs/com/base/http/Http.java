// Stand-in for the outside HTTP client library com.base.http, which can't be had; built on OkHttp.
package com.base.http;

import com.base.http.request.Request;

public class Http {

	public static Request.Builder get() {
		return new Request.Builder();
	}
}
