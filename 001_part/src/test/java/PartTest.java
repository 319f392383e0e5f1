/*
 * Runs code with System.out swapped for a buffer and compares what it printed: ExprTest's main run
 * to its end, then Pal's native test on a palindrome and on a word that is not one.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** ExprTest runs to its end; Pal's native findPalindrome decides. */
public class PartTest {

	/** What the code prints to standard output. */
	private static String output(Runnable code) {
		PrintStream saved = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			code.run();
		} finally {
			// Restored in finally, so a Runnable that throws still leaves System.out as it was for
			// the next test.
			System.setOut(saved);
		}
		// trim drops the line separator that println adds.
		return bytes.toString().trim();
	}

	@Test
	public void exprTest_printsWereDone() {
		assertEquals("We're done.", output(() -> ExprTest.main(new String[0])));
	}

	@Test
	public void pal_palindromeOrNot() {
		assertEquals("The string racecar is a palindrome", output(() -> new Pal("racecar").testNative()));
		assertEquals("The string dalretec is not a palindrome", output(() -> new Pal("dalretec").testNative()));
	}
}
