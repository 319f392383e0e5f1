package dalretec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Unknown commands and call functions, the memory calls, and the replies of the commands that need a target when there is none. */
public class DispatchTest {

	@Test
	public void unknownCommand_andUnknownCallFunction_areNotSupported() throws Exception {
		try (FrontEnd fe = FrontEnd.start()) {
			assertArrayEquals(new int[] { -6 }, fe.call(99));
			assertArrayEquals(new int[] { -6, 38 }, fe.call(38, 99, 0));
		}
	}

	@Test
	public void memory_totalAndFreeOfTheProbesJvm() throws Exception {
		try (FrontEnd fe = FrontEnd.start()) {
			int[] total = fe.call(38, 16, 0);
			int[] free = fe.call(38, 17, 0);
			assertEquals(0, total[0]);
			assertEquals(0, free[0]);
			assertTrue(total[1] > 0 && free[1] > 0);
		}
	}

	@Test
	public void withoutTarget_modulesAndThreadsAreMinus14_resumeIsMinus6() throws Exception {
		try (FrontEnd fe = FrontEnd.start()) {
			assertArrayEquals(new int[] { -14 }, fe.call(35));
			assertArrayEquals(new int[] { -14 }, fe.call(13));
			assertArrayEquals(new int[] { -6 }, fe.call(26));
		}
	}
}
