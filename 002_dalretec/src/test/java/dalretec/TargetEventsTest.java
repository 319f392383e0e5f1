package dalretec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The target's events, and which event a stop pushes. */
public class TargetEventsTest {

	private static boolean seen(FrontEnd fe, int... event) {
		return fe.seen.stream().anyMatch(e -> Arrays.equals(e, event));
	}

	@Test
	public void targetEvents_threadBeginAndEnd_moduleUnloaded_vmDeath() throws Exception {
		try (FrontEnd fe = FrontEnd.start()) {
			int echo = fe.haltEchoTarget();		// from its thread begin event
			assertTrue(echo != FrontEnd.MAIN_THREAD);
			int m = fe.module("dalretec.EchoTarget");

			assertEquals("OK", fe.passthrough("CONSOLE:uncaught\n"));
			fe.resumeUntil(IPROBE.EVENT_TASK_END);
			assertTrue(seen(fe, IPROBE.EVENT_THREAD_END, 0, echo, 0, 0, 0));
			assertTrue(seen(fe, IPROBE.EVENT_THREAD_END, 0, FrontEnd.MAIN_THREAD, 0, 0, 0));
			assertTrue(seen(fe, IPROBE.EVENT_MODULE_UNLOADED, 0, 0, 0, m, 0));
			assertArrayEquals(new int[6], fe.seen.get(fe.seen.size() - 1));
		}
	}

	@Test
	public void aStopPushesTheHeadOfTheQueue() throws Exception {
		try (FrontEnd fe = FrontEnd.start()) {
			assertEquals(0, fe.launch("ExprTest"));
			int m = fe.module("ExprTest");
			assertArrayEquals(new int[] { 0, 26 }, fe.call(26));

			// The launch's module loaded events are still queued, so the first class loaded stops
			// the target and the oldest of them, ExprTest's, is pushed; the others stay queued.
			assertArrayEquals(new int[] { IPROBE.EVENT_MODULE_LOADED, 0, 0, 0, m, 0 }, fe.event());
			assertTrue(fe.drain().stream().allMatch(e -> e[0] == IPROBE.EVENT_MODULE_LOADED && e[4] != m));
		}
	}
}
