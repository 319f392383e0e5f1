/*
 * Sets exception stop masks with call function 46, then raises exceptions in EchoTarget by sending
 * it lines on its console. Each stop reports the exception's index plus 32.
 */
package dalretec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** Caught exceptions stop the target when their mask is 1, uncaught ones always. */
public class ExceptionTest {

	private static final int ARITHMETIC = 1;	// index of java.lang.ArithmeticException
	/**
	 * The index expected for the uncaught IllegalStateException.
	 */
	private static final int USER_DEFINED = 53;

	/** Set signal masks: 23 ignored ints, then 56 masks, mask 1 at index only. */
	private static int[] setMask(FrontEnd fe, int index, int mask) throws Exception {
		// 38 and 46, an int left 0, 23 ignored ints and 56 masks; fill puts boxed zeros, which
		// FrontEnd.send writes as ints.
		Object[] request = new Object[3 + 23 + 56];
		Arrays.fill(request, 0);
		request[0] = 38;
		request[1] = 46;
		request[3 + 23 + index] = mask;
		return fe.call(request);
	}

	@Test
	public void exceptions_caughtByMask_uncaughtAlways() throws Exception {
		try (FrontEnd fe = FrontEnd.start()) {
			assertEquals(0, fe.launch("dalretec.EchoTarget"));
			fe.drain();
			assertArrayEquals(new int[] { 0 }, setMask(fe, ARITHMETIC, 1));
			assertArrayEquals(new int[] { 0, 26 }, fe.call(26));

			assertEquals("OK", fe.passthrough("CONSOLE:caught\n"));
			int[] caught = fe.stopEvent(IPROBE.EVENT_PERSONALITY_EXCEPTION);
			assertEquals(fe.module("dalretec.EchoTarget"), caught[1]);
			// The event's sixth int: index 1 plus 32 gives 33.
			assertEquals(ARITHMETIC + 32, caught[5]);

			// With the mask back at 0, the caught exception should not stop, so the first
			// exception event expected is the uncaught one.
			assertArrayEquals(new int[] { 0 }, setMask(fe, ARITHMETIC, 0));
			assertEquals("OK", fe.passthrough("CONSOLE:caught\nuncaught\n"));
			assertEquals(USER_DEFINED + 32, fe.resumeUntil(IPROBE.EVENT_PERSONALITY_EXCEPTION)[5]);
		}
	}
}
