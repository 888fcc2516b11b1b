// Stand-in for the outside HTTP client library com.base.http, which can't be had.
package com.base.http.response;

public class Response {

	private final String body;

	public Response(String body) {
		this.body = body;
	}

	public String getBody() {
		return body;
	}
}
