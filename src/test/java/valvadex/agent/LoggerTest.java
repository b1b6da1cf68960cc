/*
 * Checks that Logger.println drops repeats of an id within its interval, keeps ids apart, and
 * passes every line at interval zero.
 */
package valvadex.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;

public class LoggerTest {

	@Rule
	public Stdout out = new Stdout();

	private int lines(String id) {
		// Splitting with limit -1 keeps a trailing empty piece, so the piece count minus one
		// counts each "[id] " prefix.
		return out.text().split("\\[" + id + "\\] ", -1).length - 1;
	}

	@Test
	public void errorLinesKeepTheirInterval() {
		Exception e = new Exception("boom");
		Logger.println("LoggerTest.a", 60, "first", e);
		Logger.println("LoggerTest.a", 60, "second", e);
		Logger.println("LoggerTest.b", 60, "other", e);
		Logger.println("LoggerTest.c", 0, "first", e);
		Logger.println("LoggerTest.c", 0, "second", e);
		assertEquals(1, lines("LoggerTest.a"));
		assertEquals(1, lines("LoggerTest.b"));
		assertEquals(2, lines("LoggerTest.c"));
		assertTrue(out.text().contains("java.lang.Exception: boom"));
	}
}
