// Stand-in for the outside HTTP client library com.base.http, which can't be had; built on OkHttp.
package com.base.http;

import com.base.http.call.AsyncCall;
import com.base.http.response.Response;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;

public class HttpClient {

	private static final HttpClient INSTANCE = new HttpClient();

	private final OkHttpClient client = new OkHttpClient();

	public static HttpClient getInstance() {
		return INSTANCE;
	}

	/** Sends the request off the calling thread; the callback is called on OkHttp's thread. */
	public void sendAsyncCall(final AsyncCall asyncCall) {
		client.newCall(asyncCall.request.request).enqueue(new Callback() {
			@Override
			public void onResponse(Call call, okhttp3.Response response) throws IOException {
				try (okhttp3.Response answer = response) {
					asyncCall.callback.onComplete(new Response(answer.body().string()));
				}
			}

			@Override
			public void onFailure(Call call, IOException e) {
				asyncCall.callback.onError(e);
			}
		});
	}
}
