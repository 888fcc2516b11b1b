// Stand-in for the outside HTTP client library com.base.http, which can't be had.
package com.base.http;

import com.base.http.response.Response;

public interface HttpCallback {

	/** Any HTTP answer, whatever its status. */
	void onComplete(Response response);

	/** No answer at all. */
	void onError(Exception e);
}
