/**
 * Constructs an instance whose constructor fills i_iarray with 1 through 5, then runs test_1 on a
 * mix of static and instance primitives. test_1 exercises widening arithmetic and a narrowing
 * cast, writing results back into i_double, s_short and i_long.
 */
public class ExprTest {
	private static char s_char = 'a';	
	private static byte s_byte = -110;
	private static short s_short = 28123;
	private static int s_int = 3101246;
	private static long s_long = 81985529216486895L;
	private static float s_float = (float) 2.3145;
	private static double s_double = 1.469;
	private static int[] s_iarray_null = null;
	private static int[] s_iarray = { 1, 2, 3 };
    private static int[][] s_iarray_x2 = { { 1, 2, 3 }, { 3, 4, 5 } };

	private char i_char = 'B';	
	private byte i_byte = 120;
	private short i_short = 12048;
	private int i_int = 1648706;
	private long i_long = 123591230941L;
	private float i_float = (float) 23515000.0;
	private double i_double = 17.6;
	private int[] i_iarray = new int[5];

	public ExprTest() {
		for (int i =0; i < i_iarray.length; i++) {
			i_iarray[i] = i+1;
		}
    }

	public void testExpressions() {
		test_1(s_char, i_byte, s_short, i_int, s_long, i_float, s_double);
    }

	public void test_1(char p_char,
					   byte  p_byte,
					   short p_short,
					           int  p_int,
					           long p_long,
					           float p_float,
					           double p_double) {
		double l_add = p_double + i_short;
		long   l_subtract = p_long - p_int;
		// byte times int is computed in int and only then widened to long, so it could overflow
		// first; here 120 * 3101246 = 372149520 fits.
		long   l_multiply = p_byte * p_int;
		i_double = l_add + s_float;
		// The cast keeps only the low 16 bits of the long difference.
		s_short = (short) l_subtract;
		// With the values from main this gives 372149520 - 110 + 12048 = 372161458.
		i_long = l_multiply + s_byte + i_short;
    }


	public static void main(String[] args) {
		ExprTest e = new ExprTest();
		e.testExpressions();
		System.out.println("We're done.");
    }
    
}
