// Stand-in for the outside HTTP client library com.base.http, which can't be had; built on OkHttp.
package com.base.http.request;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;

/** A GET request: base URL, path, query parameters and headers. */
public class Request {

	public final okhttp3.Request request;

	private Request(okhttp3.Request request) {
		this.request = request;
	}

	public static class Builder {
		private String url;
		private String path = "";
		private final okhttp3.Request.Builder headers = new okhttp3.Request.Builder();
		private final List<String[]> params = new ArrayList<>();
		private String signHeader;
		private String signKey;

		public Builder url(String url) {
			this.url = url;
			return this;
		}

		public Builder path(String path) {
			this.path = path;
			return this;
		}

		public Builder addParams(String name, String value) {
			params.add(new String[] {name, value});
			return this;
		}

		public Builder addHeader(String name, String value) {
			headers.addHeader(name, value);
			return this;
		}

		/** Puts the Base64 HMAC-SHA256 of the request's path and query, made with key, into header. */
		public Builder sign(boolean sign, String header, String key) {
			signHeader = sign ? header : null;
			signKey = key;
			return this;
		}

		public Request build() {
			HttpUrl.Builder urlBuilder = HttpUrl.get(url + path).newBuilder();
			for (String[] param : params) {
				urlBuilder.addQueryParameter(param[0], param[1]);
			}
			HttpUrl httpUrl = urlBuilder.build();
			if (signHeader != null) {
				try {
					Mac mac = Mac.getInstance("HmacSHA256");
					mac.init(new SecretKeySpec(signKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
					String signed = httpUrl.encodedPath() + "?" + httpUrl.encodedQuery();
					headers.header(signHeader, Base64.getEncoder().encodeToString(mac.doFinal(signed.getBytes(StandardCharsets.UTF_8))));
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
			return new Request(headers.url(httpUrl).get().build());
		}
	}
}
