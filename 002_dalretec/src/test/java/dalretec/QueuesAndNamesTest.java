/*
 * Tests that eventQueue and ConsoleMessageQueue hand items back in arrival order and return null
 * once empty, and that IPROBE's name lookups fall back to the number for an unknown id.
 */
package dalretec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The two queues keep arrival order; IPROBE names unknown ids by their number. */
public class QueuesAndNamesTest {

	@Test
	public void queues_firstInFirstOut_nullWhenEmpty() {
		eventQueue eq = new eventQueue();
		eq.enqueue_event(new event(5, 1, 2, 3, 4, 0));
		eq.enqueue_event(new event(13, 0, 0, 0, 0, 0));
		assertEquals(5, eq.dequeue_event().code);
		assertEquals(13, eq.dequeue_event().code);
		assertNull(eq.dequeue_event());

		ConsoleMessageQueue cmq = new ConsoleMessageQueue();
		cmq.enqueue_message("one");
		cmq.enqueue_message("two");
		assertEquals("one", cmq.dequeue_message());
		assertEquals("two", cmq.dequeue_message());
		assertNull(cmq.dequeue_message());
	}

	@Test
	public void names_ofKnownAndUnknownIds() {
		assertEquals("write_all_gprs", IPROBE.command_name(14));
		assertEquals("special_resume", IPROBE.call_function_name(14));
		// 99 has no name, so its decimal digits are returned.
		assertEquals("99", IPROBE.command_name(99));
		assertEquals("99", IPROBE.call_function_name(99));
		assertEquals("event_id(99)", IPROBE.event_name(99));
		// toString labels each field in order and puts the event's name in brackets, BREAKPOINT
		// for code 5.
		assertEquals("code(5) [BREAKPOINT] dbg(1) thd(2) pc(3) d1(4) d2(0)", new event(5, 1, 2, 3, 4, 0).toString());
	}
}
