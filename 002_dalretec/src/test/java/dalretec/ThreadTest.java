/*
 * Tests thread listing, freeze and thaw, and halt against EchoTarget, whose main thread waits in
 * join on a thread named echo. haltEchoTarget returns echo's handle. threadName asks for a
 * thread's name with command 38, sub-id 23, and reads the reply by hand because it holds a string.
 */
package dalretec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/** Threads, freeze and thaw, halt. */
public class ThreadTest {

	/**
	 * The reply is a status of 0, a count of 1, the name in modified UTF, then one zero byte.
	 */
	private static String threadName(FrontEnd fe, int handle) throws Exception {
		fe.send(38, 23, 0, handle);
		DataInputStream reply = new DataInputStream(new ByteArrayInputStream(fe.receive()));
		assertEquals(0, reply.readInt());
		assertEquals(1, reply.readInt());
		String name = reply.readUTF();
		assertEquals(0, reply.readByte());
		return name;
	}

	@Test
	public void threads_listNamesAndStatus() throws Exception {
		try (FrontEnd fe = FrontEnd.start()) {
			int echo = fe.haltEchoTarget();
			int[] threads = fe.call(13);
			assertEquals(2, threads[1]);
			// The order of the two handles is not fixed, so their sums are compared.
			assertEquals(echo + FrontEnd.MAIN_THREAD, threads[2] + threads[3]);
			assertEquals("main", threadName(fe, FrontEnd.MAIN_THREAD));
			assertEquals("echo", threadName(fe, echo));
			// An unknown handle still gets a name, X86, rather than an error.
			assertEquals("X86", threadName(fe, 999));

			// main waits in join (6); echo is blocked in a native read, which JDI calls running (3).
			assertArrayEquals(new int[] { 0, 1, 6 }, fe.call(38, 50, 0, FrontEnd.MAIN_THREAD));
			assertArrayEquals(new int[] { 0, 1, 3 }, fe.call(38, 50, 0, echo));
			assertArrayEquals(new int[] { -5 }, fe.call(38, 50, 0, 999));
		}
	}

	@Test
	public void freezeAndThaw_onlyWhileStopped() throws Exception {
		try (FrontEnd fe = FrontEnd.start()) {
			assertEquals(0, fe.launch("dalretec.EchoTarget"));
			fe.drain();
			// A second freeze fails with -4, and while frozen the thread's handle is listed
			// negated.
			assertArrayEquals(new int[] { 0 }, fe.call(22, FrontEnd.MAIN_THREAD));
			assertArrayEquals(new int[] { -4 }, fe.call(22, FrontEnd.MAIN_THREAD));
			assertArrayEquals(new int[] { 0, 1, -FrontEnd.MAIN_THREAD }, fe.call(13));
			assertArrayEquals(new int[] { 0 }, fe.call(32, FrontEnd.MAIN_THREAD));
			// Thawing a thread that is not frozen fails with -3.
			assertArrayEquals(new int[] { -3 }, fe.call(32, FrontEnd.MAIN_THREAD));

			assertArrayEquals(new int[] { 0, 26 }, fe.call(26));
			// After command 26 the target runs, so freeze and thaw both answer -1.
			assertArrayEquals(new int[] { -1 }, fe.call(22, FrontEnd.MAIN_THREAD));
			assertArrayEquals(new int[] { -1 }, fe.call(32, FrontEnd.MAIN_THREAD));
		}
	}

	@Test
	public void halt_stopsARunningTarget() throws Exception {
		try (FrontEnd fe = FrontEnd.start()) {
			fe.runEchoTarget();
			// While the target runs, command 25 answers -1; after the halt (23) it answers -2.
			assertArrayEquals(new int[] { -1 }, fe.call(25));
			assertArrayEquals(new int[] { 0 }, fe.call(23));
			fe.drain();
			assertArrayEquals(new int[] { -2 }, fe.call(25));
			assertEquals(0, fe.call(5, FrontEnd.MAIN_THREAD)[0]);
		}
	}
}
