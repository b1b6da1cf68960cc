/*
 * Reads host, port, path, query, method and status from JDK 11 HTTP client requests and responses
 * that arrive as plain Objects, adds tracing headers to a request's headers, and hooks a
 * completion callback onto an async response future. Every method does its cast and work inside a
 * try/catch, logs any Throwable through Logger and returns a fallback: null, 0, or the input
 * unchanged. injectHeaders and wrapFuture return new objects that the caller must use in place of
 * the originals. The future's callback passes the context object given to wrapFuture, the status
 * and any throwable to TraceJdkHttpClient.onFutureComplete.
 */
package valvadex.xtra.httpc11;

import java.net.http.HttpHeaders;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.proxy.IJdkHttpClient11;
import valvadex.agent.trace.httpc.TraceJdkHttpClient;

/**
 * Bridge implementation of {@link IJdkHttpClient11}.
 *
 * <p>Parameters and return values are typed as {@code Object}; they are cast
 * to the {@code java.net.http} types inside try/catch blocks, and any failure
 * is logged and answered with a default value.
 */
public class JdkHttpClient11 implements IJdkHttpClient11 {

	@Override
	public String getHost(Object request) {
		String result = null;
		try {
			HttpRequest req = (HttpRequest) request;
			result = req.uri().getHost();
		} catch (Throwable e) {
			Logger.println("JdkHttpClient11", 10, "getHost error: request=" + request + " e=" + e, e);
		}
		return result;
	}

	@Override
	public int getPort(Object request) {
		int result = 0;
		try {
			HttpRequest req = (HttpRequest) request;
			int port = req.uri().getPort();
			if (port > 0) {
				result = port;
			} else {
				String scheme = req.uri().getScheme();
				result = "https".equals(scheme) ? 443 : 80;
			}
		} catch (Throwable e) {
			Logger.println("JdkHttpClient11", 10, "getPort error: request=" + request + " e=" + e, e);
		}
		return result;
	}

	@Override
	public String getURI(Object request) {
		String result = null;
		try {
			HttpRequest req = (HttpRequest) request;
			String path = req.uri().getPath();
			if (path == null || path.length() == 0) {
				result = "/";
			} else {
				result = path;
			}
		} catch (Throwable e) {
			Logger.println("JdkHttpClient11", 10, "getURI error: request=" + request + " e=" + e, e);
		}
		return result;
	}

	@Override
	public String getQuery(Object request) {
		String result = null;
		try {
			HttpRequest req = (HttpRequest) request;
			// Null when the URI has no query part.
			result = req.uri().getQuery();
		} catch (Throwable e) {
			Logger.println("JdkHttpClient11", 10, "getQuery error: request=" + request + " e=" + e, e);
		}
		return result;
	}

	@Override
	public String getMethod(Object request) {
		String result = null;
		try {
			HttpRequest req = (HttpRequest) request;
			result = req.method();
		} catch (Throwable e) {
			Logger.println("JdkHttpClient11", 10, "getMethod error: request=" + request + " e=" + e, e);
		}
		return result;
	}

	@Override
	public Object injectHeaders(Object headersObj, String poid, String specUrl, String callerTx, String traceparent) {
		// Starting from the input means a failed cast or build returns the headers unchanged.
		Object result = headersObj;
		try {
			HttpHeaders original = (HttpHeaders) headersObj;
			// HttpHeaders.map() is read-only, so copy it first. Header names match regardless of
			// case, so put below replaces any entry with the same name in any letter case.
			Map<String, List<String>> map = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
			map.putAll(original.map());

			if (ConfTrace.debug_jdkhttpclient_enabled) {
				Logger.println("JdkHttpClient11", "injectHeaders: original headers count=" + map.size()
						+ " poid=" + poid + " specUrl=" + specUrl
						+ " callerTx=" + callerTx + " traceparent=" + traceparent);
			}

			// A null argument leaves any existing header of that name in place; a non-null one
			// replaces all its values with the single given value.
			if (poid != null) {
				List<String> v = new ArrayList<String>(1);
				v.add(poid);
				map.put("x-wtap-po", v);
			}
			if (callerTx != null) {
				List<String> v = new ArrayList<String>(1);
				v.add(callerTx);
				map.put("x-wtap-mst", v);
			}
			if (specUrl != null) {
				List<String> v = new ArrayList<String>(1);
				v.add(specUrl);
				map.put("x-wtap-sp1", v);
			}

			if (traceparent != null) {
				List<String> v = new ArrayList<String>(1);
				v.add(traceparent);
				map.put("traceparent", v);
			}

			// The filter accepts every name and value, so all copied and added entries are kept;
			// if the build throws, the catch returns the original headers.
			HttpHeaders newHeaders = HttpHeaders.of(map, (a, b) -> true);
			if (ConfTrace.debug_jdkhttpclient_enabled) {
				Logger.println("JdkHttpClient11", "injectHeaders: new headers count=" + newHeaders.map().size());
			}
			result = newHeaders;
		} catch (Throwable e) {
			Logger.println("JdkHttpClient11", 10, "injectHeaders error: " + e, e);
		}
		return result;
	}

	@Override
	public int getStatus(Object response) {
		int result = 0;
		try {
			// A null response yields 0 without logging an error.
			if (response != null) {
				HttpResponse<?> resp = (HttpResponse<?>) response;
				result = resp.statusCode();
				if (ConfTrace.debug_jdkhttpclient_enabled) {
					Logger.println("JdkHttpClient11", "getStatus: " + result);
				}
			}
		} catch (Throwable e) {
			Logger.println("JdkHttpClient11", 10, "getStatus error: response=" + response + " e=" + e, e);
		}
		return result;
	}

	@Override
	@SuppressWarnings("unchecked")
	public Object wrapFuture(Object futureObj, Object asyncCtxObj) {
		// If the cast fails, the original future is returned without a callback, so
		// onFutureComplete is never called for it.
		Object result = futureObj;
		try {
			CompletableFuture<HttpResponse<?>> future = (CompletableFuture<HttpResponse<?>>) futureObj;
			if (ConfTrace.debug_jdkhttpclient_enabled) {
				Logger.println("JdkHttpClient11", "wrapFuture: wrapping future asyncCtx=" + asyncCtxObj);
			}
			// whenComplete leaves the original future unchanged and returns a new stage that
			// completes with the same result or exception after the callback has run, on success
			// or failure alike.
			CompletableFuture<HttpResponse<?>> wrapped = future.whenComplete((response, thr) -> {
				int status = 0;
				// On exceptional completion the response is null, so status stays 0.
				if (response != null) {
					// A failure here is swallowed so that onFutureComplete is still called.
					try {
						status = response.statusCode();
					} catch (Throwable ignore) {}
				}
				if (ConfTrace.debug_jdkhttpclient_enabled) {
					Logger.println("JdkHttpClient11", "whenComplete fired: status=" + status + " thr=" + thr);
				}
				TraceJdkHttpClient.onFutureComplete(asyncCtxObj, status, thr);
			});
			if (ConfTrace.debug_jdkhttpclient_enabled) {
				Logger.println("JdkHttpClient11", "wrapFuture: done wrapped=" + wrapped);
			}
			result = wrapped;
		} catch (Throwable e) {
			Logger.println("JdkHttpClient11", 10, "wrapFuture error: " + e, e);
		}
		return result;
	}
}
