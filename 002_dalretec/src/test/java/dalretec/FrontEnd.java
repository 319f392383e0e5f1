package dalretec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The front end's side of the connection, shared by the tests: it listens on a free loopback
 * port, starts dalretec against it, sends request blocks of ints and texts and reads the replies
 * and pushed events as ints.
 */
final class FrontEnd implements AutoCloseable {

	static final int MAIN_THREAD = -1;	// the thread of the launch's VM start event

	private final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
	private DataInputStream in;
	private DataOutputStream out;
	private Socket socket;
	private Thread probe;
	Process child;
	final List<int[]> seen = new ArrayList<>();

	private FrontEnd() throws IOException {
	}

	/**
	 * dalretec in this JVM, joined as main joins it: the constructor, then dispatchLoop, and
	 * terminate_task when the loop ends with an exception.
	 */
	static FrontEnd start() throws Exception {
		FrontEnd fe = new FrontEnd();
		dalretec_2 jp = new dalretec_2(Integer.toString(fe.server.getLocalPort()), true);
		fe.probe = new Thread(() -> {
			try {
				jp.dispatchLoop();
			} catch (Exception e) {
				jp.terminate_task();
			}
		});
		fe.probe.start();
		fe.accept();
		return fe;
	}

	/**
	 * dalretec's main in a child JVM, with the JVM options given, run in dir, its output in
	 * dir/out.txt. The start result is left for the test to read.
	 */
	static FrontEnd child(File dir, String... options) throws Exception {
		FrontEnd fe = new FrontEnd();
		List<String> command = new ArrayList<>();
		command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
		command.add("-Dsmush");
		command.addAll(Arrays.asList(options));
		command.addAll(Arrays.asList("-cp", classPath(dalretec_2.class), "dalretec.dalretec_2",
				Integer.toString(fe.server.getLocalPort())));
		fe.child = new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
				.redirectOutput(new File(dir, "out.txt")).start();
		fe.accept();
		return fe;
	}

	private void accept() throws IOException {
		socket = server.accept();
		socket.setSoTimeout(60000);
		socket.setTcpNoDelay(true);
		in = new DataInputStream(socket.getInputStream());
		out = new DataOutputStream(socket.getOutputStream());
	}

	static String classPath(Class<?> c) throws Exception {
		return Paths.get(c.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
	}

	/** One block: an Integer goes out as 4 bytes, a String as its bytes. */
	void send(Object... parts) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		for (Object part : parts) {
			if (part instanceof String)
				data.write(((String) part).getBytes());
			else
				data.writeInt((Integer) part);
		}
		out.writeInt(bytes.size());
		bytes.writeTo(out);
		out.flush();
	}

	byte[] receive() throws IOException {
		byte[] block = new byte[in.readInt()];
		in.readFully(block);
		return block;
	}

	int[] call(Object... parts) throws IOException {
		send(parts);
		return ints(receive());
	}

	/** The whole 4-byte groups of a block. */
	static int[] ints(byte[] block) {
		int[] values = new int[block.length / 4];
		for (int i = 0; i < values.length; i++)
			values[i] = (block[4 * i] << 24) | ((block[4 * i + 1] & 0xFF) << 16)
					| ((block[4 * i + 2] & 0xFF) << 8) | (block[4 * i + 3] & 0xFF);
		return values;
	}

	/** A passthrough request; returns the reply text after its leading 0, or null on an error. */
	String passthrough(String text) throws IOException {
		send(40, text.length(), text);
		byte[] reply = receive();
		return ints(reply)[0] == 0 ? new String(reply, 4, reply.length - 4) : null;
	}

	/** Launches the program, named as the module filter, with its class's class path. */
	int launch(String program) throws Exception {
		assertEquals("OK", passthrough("set CAT_MODULE_LIST=" + program));
		String options = "-cp " + classPath(Class.forName(program));
		return call(4, program.length(), 0, options.length(), program, options)[0];
	}

	/** The events that query_all_events returns, each as six ints; none when it answers an error. */
	List<int[]> drain() throws IOException {
		int[] reply = call(25);
		List<int[]> events = new ArrayList<>();
		for (int i = 0; reply[0] == 0 && i < reply[1]; i++)
			events.add(Arrays.copyOfRange(reply, 2 + 6 * i, 8 + 6 * i));
		return events;
	}

	/** The next pushed event, as six ints. */
	int[] event() throws IOException {
		int[] block = ints(receive());
		assertEquals(7, block.length);
		assertEquals(0, block[0]);
		return Arrays.copyOfRange(block, 1, 7);
	}

	/**
	 * The event pushed at a stop and the events queued with it, added to seen; returns the first
	 * of them with this code, or null.
	 */
	int[] stopEvent(int code) throws IOException {
		seen.add(event());
		seen.addAll(drain());
		for (int[] e : seen)
			if (e[0] == code)
				return e;
		return null;
	}

	/** Resumes until an event with this code is pushed or queued; seen holds the events up to it. */
	int[] resumeUntil(int code) throws IOException {
		seen.clear();
		int[] e;
		do
			assertArrayEquals(new int[] { 0, 26 }, call(26));
		while ((e = stopEvent(code)) == null);
		return e;
	}

	/**
	 * The modules that request_modules lists, by the name that request_module_info gives for
	 * each: 0, the handle, the name and a 0 byte.
	 */
	Map<String, Integer> modules() throws IOException {
		int[] handles = call(35);
		Map<String, Integer> modules = new LinkedHashMap<>();
		for (int i = 2; i < handles.length; i++) {
			send(34, handles[i]);
			byte[] info = receive();
			assertArrayEquals(new int[] { 0, handles[i] }, Arrays.copyOf(ints(info), 2));
			assertEquals(0, info[info.length - 1]);
			modules.put(new String(info, 8, info.length - 9), handles[i]);
		}
		assertEquals(handles[1], modules.size());
		return modules;
	}

	/** The handle of the module with this name. */
	int module(String name) throws IOException {
		Integer handle = modules().get(name);
		if (handle == null)
			throw new AssertionError("no module " + name);
		return handle;
	}

	/** The oldest queued console message, which must be there. */
	String consoleMessage() throws IOException {
		send(38, 51, 0);
		byte[] text = receive();
		assertEquals(0, ints(text)[0]);
		return new String(text, 4, text.length - 4);
	}

	/** Launches EchoTarget and lets it run; it then waits for its input. */
	void runEchoTarget() throws Exception {
		assertEquals(0, launch("dalretec.EchoTarget"));
		drain();
		assertArrayEquals(new int[] { 0, 26 }, call(26));
	}

	/**
	 * Sends a line to the running EchoTarget, waits until its output is queued and returns the
	 * queued text.
	 */
	String echo(String line) throws Exception {
		assertEquals("OK", passthrough("CONSOLE:" + line + "\n"));
		long end = System.currentTimeMillis() + 60000;
		while (drain().stream().noneMatch(e -> e[0] == IPROBE.EVENT_CONSOLE_MSG_ENQUEUED)) {
			assertTrue("no console output", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		return consoleMessage();
	}

	/**
	 * Runs EchoTarget until its thread "echo" has printed, then halts it; returns the handle of
	 * that thread, from the thread begin event that the halt queues.
	 */
	int haltEchoTarget() throws Exception {
		runEchoTarget();
		assertEquals("x", echo("x"));
		assertArrayEquals(new int[] { 0 }, call(23));
		return drain().stream().filter(e -> e[0] == IPROBE.EVENT_THREAD_BEGIN).findFirst().get()[2];
	}

	/** Launches ExprTest and runs it to a breakpoint at this line; returns the breakpoint event. */
	int[] stopInExprTest(int line) throws Exception {
		assertEquals(0, launch("ExprTest"));
		drain();
		assertEquals(0, call(27, module("ExprTest"), line)[0]);
		return resumeUntil(IPROBE.EVENT_BREAKPOINT);
	}

	public void close() throws Exception {
		socket.close();
		server.close();
		if (probe != null)
			probe.join(60000);
		if (child != null)
			child.waitFor(60, TimeUnit.SECONDS);
	}
}
