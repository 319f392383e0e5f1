/*
 * Tests the instruction step (command 29) and the line steps (command 38, sub-id 14, with types 0,
 * 1 and 2). stopInExprTest runs ExprTest to a breakpoint on a given line and returns that event,
 * whose ints are the code, module, thread, line and a position. Every step reply echoes the
 * command id after the status, and the stop then arrives as a separate event.
 */
package dalretec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The instruction step and the line steps. */
public class StepTest {

	@Test
	public void step_stopsAtTheNextInstruction_butNotOnAFrozenThread() throws Exception {
		try (FrontEnd fe = FrontEnd.start()) {
			int[] bp = fe.stopInExprTest(47);
			assertArrayEquals(new int[] { 0, 29 }, fe.call(29, FrontEnd.MAIN_THREAD));
			int[] step = fe.event();
			assertArrayEquals(new int[] { 4, bp[1], FrontEnd.MAIN_THREAD, 47 }, Arrays.copyOf(step, 4));
			assertTrue(step[4] > bp[4]);

			assertArrayEquals(new int[] { 0 }, fe.call(22, FrontEnd.MAIN_THREAD));
			// Once command 22 has frozen the main thread, stepping it fails with -4.
			assertArrayEquals(new int[] { -4, 29 }, fe.call(29, FrontEnd.MAIN_THREAD));
		}
	}

	/** Steps the main thread by line and returns the breakpoint event it reports. */
	private static int[] lineStep(FrontEnd fe, int type) throws Exception {
		assertArrayEquals(new int[] { 0, 38 }, fe.call(38, 14, 0, type, FrontEnd.MAIN_THREAD));
		int[] event = fe.event();
		assertEquals(IPROBE.EVENT_BREAKPOINT, event[0]);
		return event;
	}

	@Test
	public void lineStep_intoSkipsExcludedClasses_overAndOut() throws Exception {
		try (FrontEnd fe = FrontEnd.start()) {
			int[] bp = fe.stopInExprTest(22);
			int m = bp[1];
			assertEquals("OK", fe.passthrough("CLASS_EXCLUDE:java.*"));

			// Line 22 calls Object's constructor, which is excluded, before the field initializers.
			int[] into = lineStep(fe, 1);
			assertEquals(m, into[1]);
			assertEquals(13, into[3]);
			assertEquals(14, lineStep(fe, 0)[3]);

			assertArrayEquals(new int[] { 0 }, fe.call(27, m, 47));
			fe.resumeUntil(IPROBE.EVENT_BREAKPOINT);
			int[] out = lineStep(fe, 2);
			assertEquals(m, out[1]);
			assertEquals(30, out[3]);

			// 999 is not a thread handle, so the answer is -5.
			assertArrayEquals(new int[] { -5, 38 }, fe.call(38, 14, 0, 0, 999));
		}
	}
}
