/*
 * Holds one debugger event as six public ints; the queues create and log these, and toString
 * labels the code with IPROBE.event_name.
 */
package dalretec;

public final class event {

	public int code;
	public int debugee;
	public int thread;
	public int pc;
	public int data1;
	public int data2;

	public event(int event_code, int event_debugee, int event_thread,
			int event_pc, int event_data1, int event_data2) {
		code = event_code;
		debugee = event_debugee;
		thread = event_thread;
		pc = event_pc;
		data1 = event_data1;
		data2 = event_data2;
	}

	/**
	 * For code 5 and pc 4096, with the other fields zero, this prints "code(5) [BREAKPOINT] dbg(0)
	 * thd(0) pc(4096) d1(0) d2(0)".
	 */
	public String toString() {
		return "code(" + Integer.toString(code) + ") [" + IPROBE.event_name(code) + "]" + " dbg("
				+ Integer.toString(debugee) + ")" + " thd("
				+ Integer.toString(thread) + ")" + " pc("
				+ Integer.toString(pc) + ")" + " d1("
				+ Integer.toString(data1) + ")" + " d2("
				+ Integer.toString(data2) + ")";
	}

}
