/*
 * Tests launching a program and attaching to a JVM that is already waiting, through FrontEnd,
 * which starts dalretec and trades int requests and replies with it. Each test opens its FrontEnd
 * in try-with-resources, so the session is closed even when an assertion fails. The attach test
 * first finds a free loopback port. It then checks that attaching there fails while nothing
 * listens, starts a JVM whose JDWP agent waits suspended on that port, attaches, and ends the
 * target.
 */
package dalretec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Launch a program, attach to a JVM. */
public class LaunchAttachTest {

	@Test
	public void launch_stopsOnceTheProgramClassIsPrepared() throws Exception {
		try (FrontEnd fe = FrontEnd.start()) {
			assertEquals(0, fe.launch("ExprTest"));
			List<int[]> events = fe.drain();
			// The first drained event carries ExprTest's module handle in its fifth int.
			assertArrayEquals(new int[] { 8, 0, 0, 0, fe.module("ExprTest"), 0 }, events.get(0));
			// -2 is what command 25 answers once the target is stopped, as in ThreadTest's halt
			// test.
			assertArrayEquals(new int[] { -2 }, fe.call(25));
			// The thread list is a status, a count and the handles, so here it holds only the main
			// thread.
			assertArrayEquals(new int[] { 0, 1, FrontEnd.MAIN_THREAD }, fe.call(13));
		}
	}

	@Test
	public void launch_classThatCannotRun_andShortRequest_areMinus14() throws Exception {
		try (FrontEnd fe = FrontEnd.start()) {
			// After the command id come the program name's length, two zeros, then the name's
			// bytes; 11 is the length of NoSuchClass.
			assertArrayEquals(new int[] { -14 }, fe.call(4, 11, 0, 0, "NoSuchClass"));
			// The lengths promise 8 bytes of program name and the block ends after 4.
			assertArrayEquals(new int[] { -14 }, fe.call(4, 8, 0, 0, "Expr"));
		}
	}

	@Test
	public void attach_haltsTheTarget_andNothingListeningIsMinus14() throws Exception {
		int port;
		// Binding port 0 lets the system pick a free port, and closing the socket gives that port
		// back for the target to use.
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		String address = "127.0.0.1:" + port;
		try (FrontEnd fe = FrontEnd.start()) {
			// No JVM is listening at the address yet, so the attach fails with -14.
			assertArrayEquals(new int[] { -14 }, fe.call(1, address.length(), address));

			// suspend=y holds the target until a debugger attaches, and merging stderr lets the
			// agent's listening line be read from stdout.
			Process target = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
					"-agentlib:jdwp=transport=dt_socket,server=y,suspend=y,address=" + address,
					"-cp", FrontEnd.classPath(Class.forName("ExprTest")), "ExprTest").redirectErrorStream(true).start();
			try {
				// Reading this line waits until the agent has opened the port, so the attach
				// cannot run ahead of the target's start.
				String listening = new BufferedReader(new InputStreamReader(target.getInputStream())).readLine();
				assertTrue(listening, listening.contains(Integer.toString(port)));

				assertArrayEquals(new int[] { 0 }, fe.call(1, address.length(), address));
				fe.drain();
				assertArrayEquals(new int[] { -2 }, fe.call(25));
				assertArrayEquals(new int[] { 0, 1, FrontEnd.MAIN_THREAD }, fe.call(13));
				// Command 2 ends the target, so waitFor below returns true.
				assertArrayEquals(new int[] { 0 }, fe.call(2));
				assertTrue(target.waitFor(60, TimeUnit.SECONDS));
			} finally {
				// Destroying the target in finally keeps it from outliving a failed assertion.
				target.destroy();
			}
		}
	}
}
