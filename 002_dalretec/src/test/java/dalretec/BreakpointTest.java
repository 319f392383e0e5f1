/*
 * Drives dalretec through FrontEnd's numbered requests. Function 27 sets a breakpoint at a module
 * line, 19 clears one, 26 resumes, 25 returns the queued events, and 5 and 7 report the top frame
 * and a frame chosen by index. ExprTest serves every test but the last, which halts the waiting
 * EchoTarget instead.
 */
package dalretec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

/** Breakpoints, resume, the event queue and the stack. */
public class BreakpointTest {

	@Test
	public void breakpoints_setHitAndClear() throws Exception {
		try (FrontEnd fe = FrontEnd.start()) {
			assertEquals(0, fe.launch("ExprTest"));
			fe.drain();
			int m = fe.module("ExprTest");
			assertArrayEquals(new int[] { 0 }, fe.call(27, m, 47));
			assertArrayEquals(new int[] { 0 }, fe.call(27, m, 48));
			assertArrayEquals(new int[] { 0 }, fe.call(27, m, 53));
			assertArrayEquals(new int[] { -5 }, fe.call(27, m, 12));		// a blank line
			// An unknown module handle is refused with -5, like a line with no code.
			assertArrayEquals(new int[] { -5 }, fe.call(27, 12345, 47));

			assertArrayEquals(new int[] { 0 }, fe.call(19, m, 48));
			assertEquals(53, fe.resumeUntil(IPROBE.EVENT_BREAKPOINT)[3]);
			assertEquals(47, fe.resumeUntil(IPROBE.EVENT_BREAKPOINT)[3]);
			fe.resumeUntil(IPROBE.EVENT_TASK_END);
			// resumeUntil clears seen before resuming, so this checks the span from the last hit
			// to the task's end.
			assertFalse(fe.seen.stream().anyMatch(e -> e[0] == IPROBE.EVENT_BREAKPOINT));
		}
	}

	@Test
	public void resume_pushesTheStopEvent_andEventsAreQueuedUntilAsked() throws Exception {
		try (FrontEnd fe = FrontEnd.start()) {
			assertEquals(0, fe.launch("ExprTest"));
			assertEquals(IPROBE.EVENT_MODULE_LOADED, fe.drain().get(0)[0]);
			// -2 answers a query with nothing queued.
			assertArrayEquals(new int[] { -2 }, fe.call(25));
			assertArrayEquals(new int[] { 0 }, fe.call(27, fe.module("ExprTest"), 47));
			// The stop is pushed as a block of its own after the reply, which event reads; the
			// queue stays empty.
			assertArrayEquals(new int[] { 0, 26 }, fe.call(26));
			int[] bp = fe.event();
			assertArrayEquals(new int[] { 5, fe.module("ExprTest"), FrontEnd.MAIN_THREAD, 47 }, Arrays.copyOf(bp, 4));
			assertArrayEquals(new int[] { -2 }, fe.call(25));
		}
	}

	@Test
	public void stack_topFrameAndFramesCountedFromTheBottom() throws Exception {
		try (FrontEnd fe = FrontEnd.start()) {
			int[] bp = fe.stopInExprTest(47);
			int m = bp[1];
			// The top frame: module, line, the breakpoint event's fifth int, then the frame count,
			// 3.
			assertArrayEquals(new int[] { 0, m, 47, bp[4], 3 }, fe.call(5, FrontEnd.MAIN_THREAD));
			// Index 3 is the top frame because indices count from the bottom.
			assertArrayEquals(new int[] { 0, m, 47, bp[4] }, fe.call(7, FrontEnd.MAIN_THREAD, 3));
			assertArrayEquals(new int[] { m, 29 }, Arrays.copyOfRange(fe.call(7, FrontEnd.MAIN_THREAD, 2), 1, 3));
			assertArrayEquals(new int[] { m, 54 }, Arrays.copyOfRange(fe.call(7, FrontEnd.MAIN_THREAD, 1), 1, 3));
			// Index 4 exceeds the count of 3.
			assertArrayEquals(new int[] { -5 }, fe.call(7, FrontEnd.MAIN_THREAD, 4));
			assertArrayEquals(new int[] { -5 }, fe.call(5, 999));
		}
	}

	@Test
	public void stack_nativeTopFrameIsSkipped() throws Exception {
		try (FrontEnd fe = FrontEnd.start()) {
			int echo = fe.haltEchoTarget();

			// The echo thread waits in a native read: the top frame reported is the one below it.
			int[] top = fe.call(5, echo);
			assertEquals(0, top[0]);
			// One past the reported count names the native frame, whose line is -1.
			assertEquals(-1, fe.call(7, echo, top[4] + 1)[2]);
			assertArrayEquals(new int[] { 0, top[1], top[2], top[3] }, fe.call(7, echo, top[4]));
		}
	}
}
