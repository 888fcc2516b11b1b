/*
 * Runs the client against a local HttpServer that answers with the body held in answer. The server
 * puts each request's path, query, Host and X-Signature into a queue. Each test sends through
 * AbtestCenterService.send and waits on a latch in Result for the callback. It then checks the
 * request, the callback, the answer NetCache holds under the URL, and the values RetentionConfig
 * stored. Before each test the server starts on a free port; after it the server stops and the
 * client is destroyed.
 */
package com.dortatix.abtestcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.provider.Settings;
import android.util.Base64;

import com.dortatix.abtestcenter.cache.NetCache;
import com.dortatix.abtestcenter.exception.ParamException;
import com.dortatix.abtestcenter.statics.RetentionConfig;
import com.dortatix.abtestcenter.statics.RetentionTest;
import com.dortatix.abtestcenter.util.DesUtil;
import com.dortatix.abtestcenter.util.Url;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The test plays the A/B server on 127.0.0.1 and the app whose strings.xml holds the settings. */
@RunWith(RobolectricTestRunner.class)
public class SendTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled on the server's thread and read on the test's thread, so it is a thread-safe blocking
	 * queue.
	 */
	private final LinkedBlockingQueue<String> requests = new LinkedBlockingQueue<>();
	/**
	 * Volatile because the server thread reads what the test thread writes between sends.
	 */
	private volatile String answer;
	private HttpServer server;
	private String host;

	@Before
	public void startServer() throws Exception {
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "test-android-id");
		// Port 0 lets the system pick a free port, and host is built from the port it chose.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			Headers headers = exchange.getRequestHeaders();
			// One line per request, such as /abtestcenter/cfg?...&sid=12&... Host=abtest.example
			// X-Signature=..., so a test can search it with contains or matches.
			requests.add(exchange.getRequestURI().getRawPath() + "?" + exchange.getRequestURI().getRawQuery()
					+ " Host=" + headers.getFirst("Host") + " X-Signature=" + headers.getFirst("X-Signature"));
			byte[] body = answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		host = "127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
		AbtestCenterService.destroy(app);
	}

	static class Result implements AbtestCenterService.ResultCallback {
		/**
		 * Counted down by whichever callback runs; await fails the test if neither runs within 10
		 * seconds.
		 */
		final CountDownLatch done = new CountDownLatch(1);
		String body;
		String error;
		int code;

		@Override
		public void onResponse(String body) {
			this.body = body;
			done.countDown();
		}

		@Override
		public void onError(String error, int code) {
			this.error = error;
			this.code = code;
			done.countDown();
		}

		Result await() throws InterruptedException {
			assertTrue("no callback", done.await(10, TimeUnit.SECONDS));
			return this;
		}
	}

	private static AbtestCenterService.Builder client() {
		// good() with one sid, 12, so the answers' sdk_stat_12 blocks and the _12 settings apply
		// to it.
		return BuilderTest.good().sid(new int[] {12});
	}

	private Result send(AbtestCenterService service, String hostValue) throws Exception {
		Result result = new Result();
		// The second argument is the Host header the server should see, as the first test checks
		// with abtest.example.
		service.send(host, hostValue, result);
		return result.await();
	}

	@Test
	public void sendsTheRequestAndCachesTheAnswer() throws Exception {
		answer = "{\"status\":200,\"datas\":{\"sdk_stat_12\":{\"switch_alive\":8,\"switch_request\":2}}}";
		AbtestCenterService service = client().build(app);
		String url = service.getUrl(host);
		// A cached answer stamped five hours back; the test expects send to ignore it and ask the
		// server.
		NetCache.setNetCache(app, url, "stale", System.currentTimeMillis() - 5 * 3600 * 1000L);

		assertEquals(answer, send(service, "abtest.example").body);
		String request = requests.poll();
		for (String part : Arrays.asList("/abtestcenter/cfg?", "&sid=12&", "&cid=3&", "&cversion=5&", "&local=zh_CN&",
				"&utm_source=store&", "&entrance=2&", "&cdays=6&", "&isupgrade=0&", "&aid=test-android-id&",
				"&sdk_stat=1&", "&pkgname=com.dortatix.abtestcenter&", "&user_from=7&", "&prodkey=app-product-key ",
				" Host=abtest.example ")) {
			assertTrue(request, request.contains(part));
		}
		// 44 Base64 characters ending in a single = is the length of a 32-byte digest, the size
		// HMAC-SHA256 gives.
		assertTrue(request, request.matches(".* X-Signature=[A-Za-z0-9+/]{43}="));
		// From the answer, switch_alive 8 should be stored as the hour for sid 12, and
		// switch_request 2 under switch_request_12.
		assertEquals(8, RetentionConfig.getHour(RetentionConfig.getFile(app), 12));
		assertEquals(2, RetentionConfig.getFile(app).getInt("switch_request_12", 0));

		// the answer is cached once the callback has run
		for (int i = 0; i < 100 && !answer.equals(NetCache.getNetCache(app, url)); i++) {
			Thread.sleep(20);
		}
		Result cached = new Result();
		// With a fresh cache, send should call back before it returns, and no request should reach
		// the server.
		service.send(host, "", cached);
		assertEquals(answer, cached.body);
		assertTrue(requests.isEmpty());
	}

	@Test
	public void errorsReachTheCallbackTheCacheAndTheStatistics() throws Exception {
		// Set before the request; with it, the failure below is expected to leave one ab_request
		// record.
		RetentionConfig.getFile(app).edit().putInt("switch_request_12", 2).commit();
		answer = "{\"status\":500,\"message\":\"busy\",\"datas\":{\"sdk_stat_12\":{\"cache_time\":60}}}";
		AbtestCenterService service = client().build(app);
		Result result = send(service, "");
		assertEquals(answer, result.error);
		assertEquals(500, result.code);
		// Fields are joined by ||: ab_request, sid 12, status 500 and the message busy.
		assertEquals(List.of("104|534|534||4||ab_request||1||12||||||500||||busy"), RetentionTest.records(app));
		// cache_time 60 in the failed answer should cache the error, so getUrl for the same client
		// now throws a ParamException that carries the message.
		ParamException cached = assertThrows(ParamException.class, () -> service.getUrl(host));
		assertEquals("busy", cached.getErrorMessage());

		// no cache_time: nothing is cached
		answer = "{\"status\":500,\"message\":\"busy\"}";
		// Each later client gets a different cdays, which changes its URL and so its cache key,
		// keeping earlier cached answers out.
		AbtestCenterService other = client().cdays(7).build(app);
		assertEquals(500, send(other, "").code);
		assertNotNull(other.getUrl(host));

		answer = "not json";
		result = send(client().cdays(8).build(app), "");
		assertEquals("not json", result.error);
		// A body that is not JSON should reach onError whole, with code -1.
		assertEquals(-1, result.code);

		String plain = "{\"status\":200}";
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		// The key must equal the first 8 bytes of DesUtil.key. The last test shows the app sets
		// that key to test-des-key, whose first 8 bytes are test-des.
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("test-des".getBytes(StandardCharsets.UTF_8), "DES"));
		answer = Base64.encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)), Base64.DEFAULT);
		// isSafe(true) should make the client DES-decrypt the Base64 body before onResponse.
		assertEquals(plain, send(client().cdays(9).isSafe(true).build(app), "").body);

		// With the server stopped the connection fails, and onError should get a message with code
		// -1.
		server.stop(0);
		result = send(client().cdays(10).build(app), "");
		assertNotNull(result.error);
		assertEquals(-1, result.code);
	}

	@Test
	public void getUrlChoosesTheProtocol() throws Exception {
		// The query expected for sid 12 with entrance THEME; %s takes the package name.
		String query = "?gzip=0&sid=12&cid=3&cversion=5&local=zh_CN&utm_source=store&entrance=2&cdays=6&isupgrade=0"
				+ "&aid=test-android-id&sdk_stat=1&pkgname=%s&user_from=7&sv=4";
		// an app that defines no settings
		Context bare = new ContextWrapper(app) {
			@Override
			public String getPackageName() {
				return "com.example.bare";
			}
		};
		String protocol = Url.PROTOCOL;
		// Without the app's settings and with an empty host, the URL should start with
		// Url.PROTOCOL followed straight by the query.
		assertEquals(protocol + String.format(query, "com.example.bare"), client().build(bare).getUrl(""));

		AbtestCenterService service = client().build(app);
		assertEquals("http://127.0.0.1:9/abtestcenter/cfg" + String.format(query, "com.dortatix.abtestcenter"),
				service.getUrl(null));
		assertEquals("test-des-key", DesUtil.key);
		// A host passed in replaces the configured one, port included.
		assertEquals("http://abtest.example:8080/abtestcenter/cfg" + String.format(query, "com.dortatix.abtestcenter"),
				service.getUrl("abtest.example:8080"));

		// a client built without a channel sends it empty
		String noChannel = new AbtestCenterService.Builder().sid(new int[] {12}).cid(3).cid2(4).cversion(5).local("zh_CN")
				.entrance(AbtestCenterService.Builder.Entrance.THEME).cdays(6).build(app).getUrl(null);
		assertTrue(noChannel, noChannel.contains("&utm_source=&"));
	}
}
