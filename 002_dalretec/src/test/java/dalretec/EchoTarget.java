package dalretec;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * A second target for the tests, for what ExprTest does not do: its thread "echo" waits on
 * standard input and prints each line it reads; "caught" is thrown and caught as an
 * ArithmeticException first, and "uncaught" ends the thread with an IllegalStateException.
 */
public class EchoTarget implements Runnable {
	public static void main(String[] args) throws Exception {
		Thread echo = new Thread(new EchoTarget(), "echo");
		echo.start();
		echo.join();
	}

	public void run() {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			String line;
			while ((line = in.readLine()) != null) {
				try {
					if (line.equals("caught"))
						throw new ArithmeticException(line);
				} catch (ArithmeticException e) {
				}
				if (line.equals("uncaught"))
					throw new IllegalStateException(line);
				System.out.println(line);
			}
		} catch (java.io.IOException e) {
		}
	}
}
