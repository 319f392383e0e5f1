/*
 * Checks that dalretec, run as a child process, ends both the target it launched and itself,
 * either on command 2 or when the front end closes the connection. target finds the launched JVM
 * as the first child process of dalretec's JVM. The last test checks only that commands 21 and 30
 * answer 0 on a fresh session.
 */
package dalretec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Terminate, or a closed connection, ends the target process and dalretec. */
public class TerminateTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/** The launched target's process: the only child of dalretec's JVM. */
	private static ProcessHandle target(FrontEnd fe) {
		return fe.child.toHandle().children().findFirst().get();
	}

	@Test
	public void terminate_withALiveTarget_repliesZeroEndsItAndExits() throws Exception {
		try (FrontEnd fe = FrontEnd.child(dir.getRoot())) {
			// The start result must be read before any request is sent.
			fe.receive();
			fe.stopInExprTest(47);
			ProcessHandle target = target(fe);
			assertArrayEquals(new int[] { 0 }, fe.call(2));
			// get throws a TimeoutException if the target has not ended within 30 seconds.
			target.onExit().get(30, TimeUnit.SECONDS);
			assertTrue(fe.child.waitFor(30, TimeUnit.SECONDS));
			assertEquals(0, fe.child.exitValue());
		}
	}

	@Test
	public void closingTheConnection_endsTheTargetAndExits() throws Exception {
		FrontEnd fe = FrontEnd.child(dir.getRoot());
		fe.receive();
		assertEquals(0, fe.launch("ExprTest"));
		ProcessHandle target = target(fe);
		// No terminate command is sent; closing the socket is enough.
		fe.close();
		target.onExit().get(30, TimeUnit.SECONDS);
		assertFalse(fe.child.isAlive());
	}

	@Test
	public void terminate_21And30_replyZero() throws Exception {
		for (int command : new int[] { 21, 30 }) {
			try (FrontEnd fe = FrontEnd.start()) {
				assertArrayEquals(new int[] { 0 }, fe.call(command));
			}
		}
	}
}
