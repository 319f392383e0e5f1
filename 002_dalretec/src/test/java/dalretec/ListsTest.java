/*
 * Unit tests of master_module_list and master_thread_list that run without a JVM. fake builds
 * dynamic proxies of JDI interfaces that answer each call by the method's name alone, so a test
 * sets only the values the lists read. Both lists push their notifications onto the shared
 * eventQueue eq. events() drains that queue into code and data pairs, so each test can check which
 * calls raised an event and which did not.
 */
package dalretec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.sun.jdi.ClassObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Enumeration;

import org.junit.Test;

/** The rules of master_module_list and master_thread_list, on JDI types faked with proxies. */
public class ListsTest {

	private final eventQueue eq = new eventQueue();

	/**
	 * Arguments are ignored, so every overload of one name gets the same answer.
	 */
	private static <T> T fake(Class<T> type, java.util.function.Function<String, Object> answer) {
		return type.cast(Proxy.newProxyInstance(ListsTest.class.getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> answer.apply(method.getName())));
	}

	private static ReferenceType type(String name, long id) {
		// The uniqueID of the class object is the fake's id, so two fakes with one name but
		// different ids count as two classes, as the second test shows.
		ClassObjectReference object = fake(ClassObjectReference.class, m -> m.equals("uniqueID") ? id : null);
		return fake(ReferenceType.class, m -> m.equals("name") ? name : m.equals("classObject") ? object : null);
	}

	/**
	 * Methods whose names start with "is" answer false, frames is always empty, and only status
	 * and frameCount vary between tests.
	 */
	private static ThreadReference thread(long id, int status, int frames) {
		return fake(ThreadReference.class, m -> m.equals("uniqueID") ? id : m.equals("status") ? status
				: m.equals("frameCount") ? frames : m.equals("frames") ? Collections.emptyList()
				: m.startsWith("is") ? false : null);
	}

	/** The codes and data of the queued events, emptying the queue. */
	private int[] events() {
		// Each event fills two slots, and the array is sized before dequeuing because size()
		// shrinks as events are taken.
		int[] pairs = new int[2 * eq.size()];
		for (int i = 0; i < pairs.length; i += 2) {
			event e = eq.dequeue_event();
			pairs[i] = e.code;
			// Thread begin and end events carry their handle in thread; every other event's data
			// here is data1, the module handle.
			pairs[i + 1] = (e.code == IPROBE.EVENT_THREAD_BEGIN || e.code == IPROBE.EVENT_THREAD_END) ? e.thread : e.data1;
		}
		return pairs;
	}

	@Test
	public void modules_handlesFilterAndNotifyOnce() throws Exception {
		master_module_list mml = new master_module_list(eq);
		// With the filter Alpha, Beta (added with true) gets a handle but no event, while Gamma
		// (added with false) is reported; int[] is listed but raises no event when added or
		// deleted.
		mml.module_filter = "Alpha";
		master_module_list_node alpha = mml.find_module_and_add(type("Alpha", 10), true);
		master_module_list_node beta = mml.find_module_and_add(type("Beta", 11), true);
		master_module_list_node gamma = mml.find_module_and_add(type("Gamma", 12), false);
		mml.find_module_and_add(type("int[]", 13), false);
		// Adding the same name and id again returns the existing node, with no new handle and no
		// event.
		assertSame(alpha, mml.find_module_and_add(type("Alpha", 10), true));
		// Handles count down from -2 in order of addition.
		assertArrayEquals(new int[] { -2, -3, -4 }, new int[] { alpha.handle, beta.handle, gamma.handle });
		assertEquals(4, mml.size());
		assertArrayEquals(new int[] { 8, -2, 8, -4 }, events());

		// A second notification for the same module raises nothing.
		mml.notify_module_loaded(beta);
		mml.notify_module_loaded(beta);
		assertArrayEquals(new int[] { 8, -3 }, events());

		mml.delete_module(mml.find_module_by_name("int[]"));
		mml.delete_module(alpha);
		// The second delete of alpha raises no second unload event (code 9).
		mml.delete_module(alpha);
		assertArrayEquals(new int[] { 9, -2 }, events());
		assertNull(mml.find_module_by_handle(-2));
	}

	@Test
	public void modules_twoClassesOfOneNameAreTwoModules() throws Exception {
		master_module_list mml = new master_module_list(eq);
		master_module_list_node first = mml.find_module_and_add(type("Alpha", 10), false);
		master_module_list_node second = mml.find_module_and_add(type("Alpha", 20), false);
		assertSame(second, mml.find_module_by_handle(second.handle));
		assertArrayEquals(new int[] { 8, -2, 8, -3 }, events());

		mml.delete_module(second);
		// After the newer Alpha is deleted, a lookup by name finds the older one.
		assertSame(first, mml.find_module_by_name("Alpha"));
		assertArrayEquals(new int[] { 9, -3 }, events());
	}

	@Test
	public void threads_handlesPlaceholderAndDeleteOnce() throws Exception {
		master_module_list mml = new master_module_list(eq);
		master_thread_list mtl = new master_thread_list(eq, mml);

		// An empty list still yields one placeholder node, handle -1 and id 0; size() counts it
		// but trueSize() does not.
		Enumeration empty = mtl.elements();
		master_thread_list_node placeholder = (master_thread_list_node) empty.nextElement();
		assertFalse(empty.hasMoreElements());
		assertArrayEquals(new int[] { -1, 0, 1, 0 }, new int[] { placeholder.handle, placeholder.id, mtl.size(), mtl.trueSize() });

		// The first thread is kept even without frames; later ones need frames and no zombie.
		master_thread_list_node first = mtl.find_thread_and_add(thread(100, ThreadReference.THREAD_STATUS_RUNNING, 0));
		// With no frames, this second thread is refused and gets no handle.
		assertNull(mtl.find_thread_and_add(thread(101, ThreadReference.THREAD_STATUS_RUNNING, 0)));
		assertNull(mtl.find_thread_and_add(thread(102, ThreadReference.THREAD_STATUS_ZOMBIE, 3)));
		master_thread_list_node second = mtl.find_thread_and_add(thread(103, ThreadReference.THREAD_STATUS_WAIT, 3));
		assertSame(second, mtl.find_thread_and_add(thread(103, ThreadReference.THREAD_STATUS_WAIT, 3)));
		// The first thread takes handle -1 and raises no event; the next one kept gets -2.
		assertArrayEquals(new int[] { -1, -2, 2 }, new int[] { first.handle, second.handle, mtl.size() });
		assertArrayEquals(new int[] { 2, -2 }, events());

		mtl.delete_thread(second);
		// Deleting the same node twice raises a single code 3 event.
		mtl.delete_thread(second);
		assertArrayEquals(new int[] { 3, -2 }, events());
		assertNull(mtl.find_thread_by_handle(-2));
	}
}
