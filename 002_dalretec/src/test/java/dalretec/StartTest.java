/*
 * Runs dalretec as a child process in a temporary folder and checks its first block, the start
 * result. It then checks its logs: -Ddebug prints lines prefixed "dalretec: " into out.txt, and
 * -Ddebugfile writes javaprob.001 with each block shown as its length and its 4-byte groups in
 * hex.
 */
package dalretec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** dalretec's main connects back, sends the start result, and -Ddebug / -Ddebugfile log. */
public class StartTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void start_resultIsZero_andDebugPrintsPrefixedLines() throws Exception {
		try (FrontEnd fe = FrontEnd.child(dir.getRoot(), "-Ddebug")) {
			// The start result is two zero bytes, which probe_client reads as one short.
			assertArrayEquals(new byte[] { 0, 0 }, fe.receive());
			assertArrayEquals(new int[] { 0 }, fe.call(23));
		}
		// The log is read only after the FrontEnd has closed.
		String out = new String(Files.readAllBytes(new File(dir.getRoot(), "out.txt").toPath()));
		assertTrue(out, out.contains("dalretec: Received command: halt_task"));
	}

	@Test
	public void start_debugfileWritesJavaprob001WithHexDumps() throws Exception {
		try (FrontEnd fe = FrontEnd.child(dir.getRoot(), "-Ddebugfile")) {
			assertArrayEquals(new byte[] { 0, 0 }, fe.receive());
			// 99 is not a command, so the answer is -6.
			assertArrayEquals(new int[] { -6 }, fe.call(99));
		}
		String log = new String(Files.readAllBytes(new File(dir.getRoot(), "javaprob.001").toPath()));
		assertTrue(log, log.contains("Received command: 99"));
		assertTrue(log, log.contains("Received: 4 [00000004]"));
		// 99 is 0x63, so the request's one int shows up as 00000063.
		assertTrue(log, log.contains("   00000063"));
		assertTrue(log, log.contains("Sending: 4 [00000004]"));
	}
}
