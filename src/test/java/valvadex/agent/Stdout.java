package valvadex.agent;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.rules.ExternalResource;

/**
 * Collects what is written to standard output while a test runs.
 */
public class Stdout extends ExternalResource {

	private final ByteArrayOutputStream written = new ByteArrayOutputStream();
	private PrintStream saved;

	@Override
	protected void before() {
		saved = System.out;
		System.setOut(new PrintStream(written, true));
	}

	@Override
	protected void after() {
		System.setOut(saved);
	}

	public String text() {
		return written.toString();
	}
}
