/*
 * Drives JdkHttpClient11 through its interface with real java.net.http objects. It checks the
 * target read from a request, the trace headers added, the debug switch, the defaults for
 * wrong-type arguments, and the tracer line written when a wrapped future ends. A local HttpServer
 * shows both the headers received and the line for a served call and for a refused one.
 */
package valvadex.xtra.httpc11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpHeaders;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.junit.Rule;
import org.junit.Test;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import valvadex.agent.Stdout;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.proxy.IJdkHttpClient11;

public class JdkHttpClient11Test {

	@Rule
	public Stdout out = new Stdout();

	private final IJdkHttpClient11 bridge = new JdkHttpClient11();

	private static HttpRequest.Builder request(String url) {
		return HttpRequest.newBuilder(URI.create(url));
	}

	/**
	 * Fixed values for poid, callerTx and traceparent let the assertions find each one in the
	 * returned map.
	 */
	private Map<String, List<String>> inject(HttpRequest request, String specUrl) {
		return ((HttpHeaders) bridge.injectHeaders(request.headers(), "11", specUrl, "22", "00-tp")).map();
	}

	@Test
	public void readsTheTarget() {
		HttpRequest post = request("https://shop.test:8443/cart/add?id=7").POST(HttpRequest.BodyPublishers.noBody()).build();
		assertEquals("shop.test", bridge.getHost(post));
		assertEquals(8443, bridge.getPort(post));
		assertEquals("/cart/add", bridge.getURI(post));
		assertEquals("id=7", bridge.getQuery(post));
		assertEquals("POST", bridge.getMethod(post));

		// Without a port, path or query, the bridge gives the scheme's default port, "/" and null,
		// and the method defaults to GET.
		HttpRequest bare = request("https://shop.test").build();
		assertEquals(443, bridge.getPort(bare));
		assertEquals("/", bridge.getURI(bare));
		assertNull(bridge.getQuery(bare));
		assertEquals("GET", bridge.getMethod(bare));
		assertEquals(80, bridge.getPort(request("http://shop.test/").build()));
	}

	@Test
	public void injectsTraceHeadersAndKeepsTheOthers() {
		HttpRequest request = request("http://shop.test/").header("accept", "text/plain").header("x-wtap-po", "old").build();
		Map<String, List<String>> map = inject(request, "/spec");
		// The stale x-wtap-po value is replaced rather than joined, and the expected text relies
		// on the map listing names in sorted order.
		assertEquals("{accept=[text/plain], traceparent=[00-tp], x-wtap-mst=[22], x-wtap-po=[11], x-wtap-sp1=[/spec]}",
				map.toString());
		// A null specUrl leaves out only x-wtap-sp1.
		assertEquals(List.of("accept", "traceparent", "x-wtap-mst", "x-wtap-po"), List.copyOf(inject(request, null).keySet()));
	}

	@Test
	public void debugSwitchWritesTheSteps() {
		HttpRequest request = request("http://shop.test/").build();
		inject(request, null);
		assertEquals("", out.text());
		// The flag is a static field, so the finally restores it for the other tests.
		ConfTrace.debug_jdkhttpclient_enabled = true;
		try {
			inject(request, null);
		} finally {
			ConfTrace.debug_jdkhttpclient_enabled = false;
		}
		// The request carries no headers of its own, so the count of three is the injected names
		// alone.
		assertTrue(out.text().contains("[JdkHttpClient11] injectHeaders: new headers count=3"));
	}

	@Test
	public void wrongArgumentsAnswerDefaults() {
		// Anything of the wrong type gives null or 0, and the two pass-through methods hand the
		// argument back unchanged.
		Object notHttp = "not http";
		assertNull(bridge.getHost(notHttp));
		assertEquals(0, bridge.getPort(notHttp));
		assertNull(bridge.getURI(notHttp));
		assertNull(bridge.getQuery(notHttp));
		assertNull(bridge.getMethod(notHttp));
		assertEquals(0, bridge.getStatus(notHttp));
		assertEquals(0, bridge.getStatus(null));
		assertSame(notHttp, bridge.injectHeaders(notHttp, "11", "/spec", "22", "00-tp"));
		assertSame(notHttp, bridge.wrapFuture(notHttp, "ctx"));
	}

	@Test
	public void wrappedFutureReachesTheTracer() throws Exception {
		// Port 0 lets the system pick a free port. The reply is 202 with length -1, meaning no
		// body, and the array carries the request headers out of the lambda.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		Headers[] received = new Headers[1];
		server.createContext("/", exchange -> {
			received[0] = exchange.getRequestHeaders();
			exchange.sendResponseHeaders(202, -1);
			exchange.close();
		});
		server.start();
		int port = server.getAddress().getPort();
		try {
			assertEquals(202, bridge.getStatus(send(port, "served").get()));
			assertEquals("[11, 22, /spec, 00-tp]", List.of(received[0].getFirst("x-wtap-po"), received[0].getFirst("x-wtap-mst"),
					received[0].getFirst("x-wtap-sp1"), received[0].getFirst("traceparent")).toString());
			assertTrue(out.text().contains("[TraceJdkHttpClient] end: asyncCtx=served status=202\n"));
		} finally {
			server.stop(0);
		}
		// With the server stopped, the same port refuses, so the future fails with a
		// ConnectException. Its log line must show status 0 and the cause's text.
		try {
			send(port, "refused").get();
			fail("the call to a closed port succeeded");
		} catch (ExecutionException e) {
			assertTrue(e.getCause() instanceof ConnectException);
			String line = out.text().split("asyncCtx=refused status=0 thr=")[1].split("\n")[0];
			assertTrue(line.contains(e.getCause().toString()));
		}
	}

	private CompletableFuture<?> send(int port, String ctx) {
		HttpRequest.Builder sent = request("http://127.0.0.1:" + port + "/");
		// Each injected name has a single value, so copying the first value is enough.
		inject(sent.build(), "/spec").forEach((name, values) -> sent.header(name, values.get(0)));
		return (CompletableFuture<?>) bridge.wrapFuture(
				HttpClient.newHttpClient().sendAsync(sent.build(), HttpResponse.BodyHandlers.discarding()), ctx);
	}
}
