/*
 * For each URL argument, builds a GET request, prints the method, host, port, path and query the
 * bridge reads from it, and gets from the bridge a header set carrying fixed trace values. Since
 * an HttpRequest cannot be changed, a second request is built on the same URI with those headers
 * and sent asynchronously. Its future is passed through wrapFuture, and blocking on the wrapped
 * future prints the status or the failure cause.
 */
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpHeaders;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import valvadex.agent.proxy.IJdkHttpClient11;
import valvadex.xtra.httpc11.JdkHttpClient11;

/**
 * Does the agent's part around {@code HttpClient.sendAsync} for each URL given on the command line.
 */
public class TraceExample {

	public static void main(String[] args) throws InterruptedException {
		IJdkHttpClient11 bridge = new JdkHttpClient11();
		HttpClient client = HttpClient.newHttpClient();
		for (String url : args) {
			HttpRequest request = HttpRequest.newBuilder(URI.create(url)).build();
			System.out.println(bridge.getMethod(request) + " host=" + bridge.getHost(request)
					+ " port=" + bridge.getPort(request) + " uri=" + bridge.getURI(request)
					+ " query=" + bridge.getQuery(request));
			HttpHeaders headers = (HttpHeaders) bridge.injectHeaders(request.headers(), "1001", "/example",
					"2002", "00-0af7651916cd43dd8448eb211c80319c-b7ad6b7169203331-01");
			HttpRequest.Builder sent = HttpRequest.newBuilder(request.uri());
			// Each value of each name is added, so repeated headers survive the copy.
			for (Map.Entry<String, List<String>> header : headers.map().entrySet()) {
				for (String value : header.getValue()) {
					sent.header(header.getKey(), value);
				}
			}
			CompletableFuture<HttpResponse<String>> future = client.sendAsync(sent.build(),
					HttpResponse.BodyHandlers.ofString());
			CompletableFuture<?> wrapped = (CompletableFuture<?>) bridge.wrapFuture(future, "call " + url);
			try {
				System.out.println("status=" + bridge.getStatus(wrapped.get()));
			} catch (ExecutionException e) {
				System.out.println("failed: " + e.getCause());
			}
		}
	}
}
