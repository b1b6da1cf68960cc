/*
 * Debug switch read from a system property when the class loads.
 */
package valvadex.agent.conf;

public class ConfTrace {

	public static boolean debug_jdkhttpclient_enabled = Boolean.getBoolean("debug_jdkhttpclient_enabled");
}
