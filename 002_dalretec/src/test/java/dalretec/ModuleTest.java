/*
 * Tests the module filter, the module list and a class list with a forced class load, all through
 * FrontEnd against a launched ExprTest. A plain launch reports ExprTest but not java.lang.String,
 * while a launch that passes its own -cp options also reports String. The class list and the
 * forced load go through command 38, with sub-ids 47 and 48. The last test checks that a forced
 * load leaves a thread stopped at a breakpoint where it is.
 */
package dalretec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/** The module filter, the module list and the class list. */
public class ModuleTest {

	@Test
	public void moduleFilter_userDefinedClassesNotNamedAreNotReported() throws Exception {
		try (FrontEnd fe = FrontEnd.start()) {
			assertEquals(0, fe.launch("ExprTest"));
			Set<String> names = fe.modules().keySet();
			assertTrue(names.contains("ExprTest"));
			assertFalse(names.contains("java.lang.String"));
		}
		try (FrontEnd fe = FrontEnd.start()) {
			String options = "-cp " + FrontEnd.classPath(Class.forName("ExprTest"));
			// The request holds the name's length 8, a zero and the options' length, then the
			// name's bytes followed by the options' bytes; the reply's first int is the status.
			assertEquals(0, fe.call(4, 8, 0, options.length(), "ExprTest", options)[0]);
			assertTrue(fe.modules().containsKey("java.lang.String"));
		}
	}

	@Test
	public void modules_listTheNotifiedOnes_unknownHandleIsMinus5() throws Exception {
		try (FrontEnd fe = FrontEnd.start()) {
			assertEquals(0, fe.launch("ExprTest"));
			// Each drained launch event is one notified module, and the module list must hold
			// exactly that many.
			int notified = fe.drain().size();
			assertEquals(notified, fe.modules().size());
			// 12345 is not a handle that was given out, so the answer is -5.
			assertArrayEquals(new int[] { -5 }, fe.call(34, 12345));
		}
	}

	@Test
	public void classes_listAndForceLoad() throws Exception {
		try (FrontEnd fe = FrontEnd.start()) {
			assertEquals(0, fe.launch("ExprTest"));
			fe.drain();

			// The reply holds strings, so it is received raw rather than through call: a status, a
			// count, then that many modified UTF strings.
			fe.send(38, 47, 0);
			DataInputStream list = new DataInputStream(new ByteArrayInputStream(fe.receive()));
			assertEquals(0, list.readInt());
			int count = list.readInt();
			List<String> classes = new ArrayList<>();
			for (int i = 0; i < count; i++)
				classes.add(list.readUTF());
			// Nothing left over means the count matched the strings that followed.
			assertEquals(0, list.available());
			assertTrue(classes.stream().allMatch(c -> c.endsWith(",")));
			assertTrue(classes.stream().anyMatch(c -> c.startsWith("class ExprTest ")));

			String name = "java.util.zip.Adler32";
			// Adler32 is not loaded yet, so the load returns 0 and queues its module event; a
			// second load gives -16 and an unknown class gives -13.
			assertArrayEquals(new int[] { 0 }, fe.call(38, 48, name.length(), name));
			assertArrayEquals(new int[] { 8, 0, 0, 0, fe.module(name), 0 }, fe.drain().get(0));
			assertArrayEquals(new int[] { -16 }, fe.call(38, 48, name.length(), name));
			assertArrayEquals(new int[] { -13 }, fe.call(38, 48, 9, "no.Such.X"));
		}
	}

	@Test
	public void forceLoad_anotherThreadStaysStopped() throws Exception {
		try (FrontEnd fe = FrontEnd.start()) {
			assertEquals(0, fe.launch("dalretec.EchoTarget"));
			fe.drain();
			int m = fe.module("dalretec.EchoTarget");
			// Each breakpoint is set by module handle and line number.
			assertArrayEquals(new int[] { 0 }, fe.call(27, m, 15));	// main: echo.join()
			assertArrayEquals(new int[] { 0 }, fe.call(27, m, 30));	// echo: println
			fe.resumeUntil(IPROBE.EVENT_BREAKPOINT);
			// If the thread "echo" ran during the load, this line would take it to its breakpoint.
			assertEquals("OK", fe.passthrough("CONSOLE:a\n"));

			String name = "java.util.zip.Adler32";
			assertArrayEquals(new int[] { 0 }, fe.call(38, 48, name.length(), name));
		}
	}
}
