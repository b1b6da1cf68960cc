package valvadex.agent;

import java.util.HashMap;
import java.util.Map;

public class Logger {

	private static final Map<String, Long> lastWritten = new HashMap<String, Long>();

	public static void println(String id, String message) {
		System.out.println("[" + id + "] " + message);
	}

	/**
	 * Writes the line and the stack trace of {@code t}, unless a line of the same id was written
	 * less than {@code sec} seconds ago.
	 */
	public static void println(String id, int sec, String message, Throwable t) {
		long now = System.currentTimeMillis();
		synchronized (lastWritten) {
			Long last = lastWritten.get(id);
			if (last != null && now - last < sec * 1000L) {
				return;
			}
			lastWritten.put(id, now);
		}
		println(id, message);
		t.printStackTrace(System.out);
	}
}
