/*
 * Checks both directions of the console: ExprTest's output is queued and read with call function
 * 51, and CONSOLE: text reaches EchoTarget's standard input and comes back as its output.
 */
package dalretec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The target's output is queued with event 13; console text goes to its input. */
public class ConsoleTest {

	@Test
	public void consoleOut_eachLineIsQueued_noneLeftIsMinus13() throws Exception {
		try (FrontEnd fe = FrontEnd.start()) {
			fe.stopInExprTest(47);
			fe.resumeUntil(IPROBE.EVENT_CONSOLE_MSG_ENQUEUED);
			assertEquals("We're done.", fe.consoleMessage());
			// With the only message taken, 51 answers -13, followed by the request's 38.
			assertArrayEquals(new int[] { -13, 38 }, fe.call(38, 51, 0));
		}
	}

	@Test
	public void consoleIn_textGoesToTheTargetsInput() throws Exception {
		try (FrontEnd fe = FrontEnd.start()) {
			fe.runEchoTarget();
			assertEquals("hello", fe.echo("hello"));
			assertEquals("again", fe.echo("again"));
		}
	}
}
