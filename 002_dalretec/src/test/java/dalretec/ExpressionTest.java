package dalretec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * EXPR: passthrough requests, evaluated by javaeval2.ExpressionEvaluator in ExprTest
 * stopped at line 47 of test_1. Expected values are Java's own for the same expression on
 * ExprTest's values.
 */
public class ExpressionTest {

	private static FrontEnd fe;

	/**
	 * Nothing here resumes the shared target, so its frames stay valid across tests.
	 */
	@BeforeClass
	public static void stopAtLine47() throws Exception {
		fe = FrontEnd.start();
		fe.stopInExprTest(47);
	}

	@AfterClass
	public static void close() throws Exception {
		fe.close();
	}

	/** The value text in frame 3 (test_1), or null for -13. */
	private static String eval(String expression) throws Exception {
		// -1 is the main thread, and 3 is its top frame, since frames count from the bottom.
		return fe.passthrough("EXPR:-1:3:" + expression);
	}

	@Test
	public void expressions_job() throws Exception {
		assertEquals("197844720", eval("p_byte * p_int"));
		assertEquals("81985529214838189", eval("l_subtract"));
		// (short) keeps the low 16 bits, 0xA5AD, which is 42413 unsigned and -23123 as a short.
		assertEquals("-23123", eval("(short) l_subtract"));
		assertEquals("12049.469", eval("p_double + i_short"));
		assertEquals("5", eval("s_iarray_x2[1][2]"));
		assertEquals("5", eval("i_iarray.length"));
		assertEquals("a", eval("ExprTest.s_char"));
		assertNull(eval("nosuch"));
		// Integer division by zero throws ArithmeticException, which comes back as an error.
		assertNull(eval("1/0"));
		assertNull(eval("s_iarray_null[0]"));
	}

	@Test
	public void promotionAndWrap() throws Exception {
		// The char is promoted to int, so the sum prints as a number.
		assertEquals(String.valueOf('a' + 1), eval("p_char + 1"));
		// Java computes the same int wrap here, so both sides overflow alike.
		assertEquals(String.valueOf(1648706 * 1648706), eval("i_int * p_int"));
		// Unary minus is a multiply by -1 on the promoted byte; the 2L then makes the product a
		// long.
		assertEquals(String.valueOf(-(byte) -110 * 2L), eval("-s_byte * 2L"));
		assertEquals(String.valueOf(23515000.0f / 3), eval("p_float / 3"));
		assertEquals(String.valueOf(1.5f * 2), eval("1.5f * 2"));
		// 7 / 2 is 3, 7 % -3 is 1 because the sign follows the dividend, so the result is 3 + 1 *
		// 2 = 5.
		assertEquals(String.valueOf(7 / 2 + 7 % -3 * 2), eval("7 / 2 + 7 % -3 * 2"));
		assertEquals(String.valueOf((1 + 2) * 3.0), eval(" ( 1 + 2 ) * 3.0"));
	}

	@Test
	public void casts() throws Exception {
		// The cast binds tighter than +, so the sum needs parentheses: 'a' + 1 is 98, which is
		// 'b'.
		assertEquals("b", eval("(char) (p_char + 1)"));
		// 200 narrowed to a byte keeps its low 8 bits, -56.
		assertEquals(String.valueOf((byte) 200), eval("(byte) 200"));
		assertEquals(String.valueOf((int) 3.99e2), eval("(int) 3.99e2"));
		// The cast applies to 1 alone, so 1.0 / 2 is 0.5.
		assertEquals(String.valueOf((double) 1 / 2), eval("(double) 1 / 2"));
		assertNull(eval("(boolean) 1"));
	}

	@Test
	public void arrays() throws Exception {
		assertEquals("4", eval("s_iarray[0] + s_iarray[2]"));
		assertEquals("5", eval("this.i_iarray[4]"));
		// An element that is itself an array comes back as JDI's text for the reference.
		assertTrue(eval("s_iarray_x2[0]").startsWith("instance of int[3]"));
		assertNull(eval("s_iarray[3]"));
		assertNull(eval("s_iarray[-1]"));
		assertNull(eval("s_iarray_null.length"));
		assertNull(eval("p_int[0]"));
	}

	@Test
	public void namesInEachScope() throws Exception {
		assertEquals("81985529216486895", eval("p_long"));
		assertEquals("12048", eval("i_short"));
		assertEquals("3101246", eval("s_int"));
		assertEquals("1648706", eval("this.i_int"));
		assertEquals("28123", eval("ExprTest.s_short"));
		assertTrue(eval("this").startsWith("instance of ExprTest"));
		assertEquals("x true null", eval("'x'") + " " + eval("true") + " " + eval("null"));
		// Frame 1 is main, whose local e is expected to be the same object as test_1's this.
		assertEquals(eval("this"), fe.passthrough("EXPR:-1:1:e"));		// main's local e
		assertNull(fe.passthrough("EXPR:-1:1:i_int"));				// main is static
		// A class name alone is not a value.
		assertNull(eval("ExprTest"));
		assertNull(eval("ExprTest.nosuch"));
	}

	@Test
	public void badRequests() throws Exception {
		assertNull(eval("1 +"));
		assertNull(eval("(1"));
		// Frame indices 4 and 0 fall outside 1 to 3, thread 999 is unknown, and the last request
		// lacks its expression field.
		assertNull(fe.passthrough("EXPR:-1:4:1"));
		assertNull(fe.passthrough("EXPR:-1:0:1"));
		assertNull(fe.passthrough("EXPR:999:1:1"));
		assertNull(fe.passthrough("EXPR:-1:1"));
	}

	@Test
	public void framesAreResolvedAgainAfterTheTargetRuns() throws Exception {
		try (FrontEnd other = FrontEnd.start()) {
			other.stopInExprTest(47);
			assertEquals("28123", other.passthrough("EXPR:-1:3:s_short"));
			assertArrayEquals(new int[] { 0, 38 }, other.call(38, 14, 0, 0, FrontEnd.MAIN_THREAD));
			assertEquals(48, other.event()[3]);
			assertEquals("-23123", other.passthrough("EXPR:-1:3:s_short"));
		}
	}
}
