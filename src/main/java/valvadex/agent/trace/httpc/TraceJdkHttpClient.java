/*
 * Writes one line for each finished traced call, giving its context, status and any failure.
 */
package valvadex.agent.trace.httpc;

import valvadex.agent.Logger;

public class TraceJdkHttpClient {

	public static void onFutureComplete(Object asyncCtx, int status, Throwable thr) {
		Logger.println("TraceJdkHttpClient", "end: asyncCtx=" + asyncCtx + " status=" + status
				+ (thr == null ? "" : " thr=" + thr));
	}
}
