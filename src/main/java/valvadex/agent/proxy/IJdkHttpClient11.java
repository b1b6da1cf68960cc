package valvadex.agent.proxy;

/**
 * What the agent calls on the bridge to {@code java.net.http.HttpClient}; the agent cannot name
 * the {@code java.net.http} types, so they are passed as {@code Object}.
 */
public interface IJdkHttpClient11 {

	String getHost(Object request);

	int getPort(Object request);

	String getURI(Object request);

	String getQuery(Object request);

	String getMethod(Object request);

	Object injectHeaders(Object headersObj, String poid, String specUrl, String callerTx, String traceparent);

	int getStatus(Object response);

	Object wrapFuture(Object futureObj, Object asyncCtxObj);
}
