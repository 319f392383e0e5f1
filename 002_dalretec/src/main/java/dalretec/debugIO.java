/*
 * Static debug logger that writes nothing until enable is called. After that, debug and
 * debugException print to standard output, and also to a file if enable(filename) opened one.
 */
package dalretec;

import java.io.FileWriter;
import java.io.PrintWriter;

public final class debugIO {

	private static boolean enabled = false;

	private static boolean print_to_console = true;
	private static PrintWriter print_writer = null;
	private static String line_prefix = "dalretec: ";

	static boolean debug_enabled() {
		return enabled;
	}

	static void enable() {
		enabled = true;
	}

	/**
	 * If the file cannot be opened, an error is printed, but logging stays enabled and continues
	 * on the console alone.
	 */
	static void enable(String filename) {
		enabled = true;

		try {
			print_writer = new PrintWriter(new FileWriter(
					filename), true);
		} catch (Exception e) {
			System.out.println("Error opening debug file");
		}
	}

	/**
	 * Console lines carry the "dalretec: " prefix and file lines don't. Write errors are swallowed.
	 */
	static void debug(String str) {
		if (enabled) {
			try {
				if (print_to_console) {
					System.out.println(line_prefix + str);
					System.out.flush();
				}

				if (print_writer != null) {
					print_writer.println(str);
					print_writer.flush();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Logs the exception's toString and message through debug, then prints the stack trace to the
	 * file and to the console; nothing is written while logging is disabled.
	 */
	static void debugException(Exception e) {
		if (enabled) {
			try {
				debug("Exception: " + e.toString());
				debug("Exception Message: " + e.getMessage());

				if (print_writer != null) {
					e.printStackTrace(print_writer);
					print_writer.flush();
				}

				if (print_to_console) {
					e.printStackTrace(System.out);
					System.out.flush();
				}
			} catch (Exception ex) {
			}
		}
	}

}
