/*
 * Defines the numeric codes for debugger commands, events, faults and status results, plus three
 * lookup methods that turn a code back into a readable name for logs. The constants are plain
 * ints, so values from different groups overlap; for example, 14 is both PRIVATE_WRITE_ALL_GPRS
 * and CALL_FUNCTION_SPECIAL_RESUME. Callers must choose the decoder that matches the field they
 * hold. event.toString uses event_name to label each queued event.
 */
package dalretec;

public final class IPROBE {

	public static final int MAJOR_VERSION = 3;
	public static final int MINOR_VERSION = 0;

	/**
	 * Zero means success and every failure is a distinct negative number from -1 down to -16, so a
	 * caller can treat any result below zero as an error.
	 */
	public static final int SUCCESS = 0;
	public static final int TASK_ACTIVE = (-1);
	public static final int TASK_INACTIVE = (-2);
	public static final int THREAD_ACTIVE = (-3);
	public static final int THREAD_INACTIVE = (-4);
	public static final int BAD_ARGUMENT = (-5);
	public static final int NOT_SUPPORTED = (-6);
	public static final int NO_RESOURCE = (-7);
	public static final int NOT_INITIALIZED = (-8);
	public static final int SOCKET_ERROR = (-9);
	public static final int AMBIGUOUS = (-10);
	public static final int NO_PERSONALITY_SUPPORT = (-11);
	public static final int BAD_ACCESS = (-12);
	public static final int INTERNAL_ERROR = (-13);
	public static final int NOTHING_AVAILABLE = (-14);
	public static final int BREAKPOINT_MAY_BE_LOST = (-15);
	public static final int CLASS_ALREADY_LOADED = (-16);

	/**
	 * Alias for the lowest defined status, -16; a status from LAST_ERROR up to -1 is a known
	 * error, and anything below it is outside this table.
	 */
	public static final int LAST_ERROR = CLASS_ALREADY_LOADED;

	public static final int MAX_TASK_NAME_LENGTH = 256;
	public static final int MAX_TASK_PATH_LENGTH = 256;

	/**
	 * Event codes run without gaps from 0 to 13 and are stored in event.code; event_name has a
	 * case for each of them.
	 */
	public static final int EVENT_TASK_END = 0;
	public static final int EVENT_TASK_STOPPED = 1;
	public static final int EVENT_THREAD_BEGIN = 2;
	public static final int EVENT_THREAD_END = 3;
	public static final int EVENT_STEP = 4;
	public static final int EVENT_BREAKPOINT = 5;
	public static final int EVENT_WATCHPOINT = 6;
	public static final int EVENT_FAULT = 7;
	public static final int EVENT_MODULE_LOADED = 8;
	public static final int EVENT_MODULE_UNLOADED = 9;
	public static final int EVENT_CHILD_SPAWNED = 10;
	public static final int EVENT_PERSONALITY_EXCEPTION = 11;
	public static final int EVENT_MESSAGE_ENQUEUED = 12;
	/**
	 * Code 13 is the highest event; a new event needs a constant here and a case in event_name,
	 * and reusing a number would stop the switch compiling because case labels must be distinct.
	 */
	public static final int EVENT_CONSOLE_MSG_ENQUEUED = 13;

	/**
	 * Fault kinds numbered 0 to 4, with FAULT_UNKNOWN as zero.
	 */
	public static final int FAULT_UNKNOWN = 0;
	public static final int FAULT_BAD_ACCESS = 1;
	public static final int FAULT_BAD_ACCESS_ADDRESS_UNKNOWN = 2;
	public static final int FAULT_ARITHMETIC = 3;
	public static final int FAULT_BAD_INSTRUCTION = 4;

	public static final int MAX_DATA_BYTES = 4096;

	public static final int STRING_LENGTH = 1024;

	public static final int WORDSIZE = 4;

	/**
	 * Command identifiers run without gaps from 0 to 41, one per request kind, and command_name
	 * maps each of them to a lowercase name.
	 */
	public static final int PRIVATE_ATTACH_BY_HANDLE = 0;
	public static final int PRIVATE_ATTACH_BY_NAME = 1;
	public static final int PRIVATE_DETACH = 2;
	public static final int PRIVATE_DISCARD_AND_DETACH = 3;
	public static final int PRIVATE_LAUNCH_THEN_ATTACH = 4;
	public static final int PRIVATE_READ_ALL_GPRS = 5;
	public static final int PRIVATE_READ_ALL_SPRS = 6;
	public static final int PRIVATE_READ_DATA = 7;
	public static final int PRIVATE_READ_FLOAT_STATE = 8;
	public static final int PRIVATE_READ_GPR = 9;
	public static final int PRIVATE_READ_SPR = 10;
	public static final int PRIVATE_REQUEST_MACHINE_STATE = 11;
	public static final int PRIVATE_REQUEST_MACHINE_TYPE = 12;
	public static final int PRIVATE_REQUEST_THREADS = 13;
	public static final int PRIVATE_WRITE_ALL_GPRS = 14;
	public static final int PRIVATE_WRITE_DATA = 15;
	public static final int PRIVATE_WRITE_FLOAT_STATE = 16;
	public static final int PRIVATE_WRITE_GPR = 17;
	public static final int PRIVATE_WRITE_SPR = 18;
	public static final int PRIVATE_CLEAR_BREAKPOINTS = 19;
	public static final int PRIVATE_CLEAR_WATCHPOINT = 20;
	public static final int PRIVATE_DISCARD_AND_TERMINATE_TASK = 21;
	public static final int PRIVATE_FREEZE_THREAD = 22;
	public static final int PRIVATE_HALT_TASK = 23;
	public static final int PRIVATE_QUERY_EVENT = 24;
	public static final int PRIVATE_QUERY_ALL_EVENTS = 25;
	public static final int PRIVATE_RESUME = 26;
	public static final int PRIVATE_SET_BREAKPOINTS = 27;
	public static final int PRIVATE_SET_WATCHPOINT = 28;
	public static final int PRIVATE_STEP_THREAD = 29;
	public static final int PRIVATE_TERMINATE_TASK = 30;
	public static final int PRIVATE_TERMINATE_THREAD = 31;
	public static final int PRIVATE_THAW_THREAD = 32;
	public static final int PRIVATE_WAIT_FOR_EVENT = 33;
	public static final int PRIVATE_REQUEST_MODULE_INFO = 34;
	public static final int PRIVATE_REQUEST_MODULES = 35;
	public static final int PRIVATE_REQUEST_SEGMENTS = 36;
	public static final int PRIVATE_REQUEST_TASK_INFO = 37;
	public static final int PRIVATE_CALL_FUNCTION = 38;
	public static final int PRIVATE_REQUEST_MESSAGE = 39;
	public static final int PRIVATE_REQUEST_PASSTHROUGH = 40;
	/**
	 * PRIVATE_VERSION, 41, is the highest command; a new command needs a constant and a case in
	 * command_name, otherwise it is logged as a bare number.
	 */
	public static final int PRIVATE_VERSION = 41;

	/**
	 * Call-function selectors are sparse (14, 16, 17, 23, 46, 47, 48, 50, 51 and 52), so a range
	 * check cannot validate them; only the switch in call_function_name recognises the set.
	 */
	public static final int CALL_FUNCTION_SPECIAL_RESUME = 14;
	public static final int CALL_FUNCTION_TOTAL_MEMORY = 16;
	public static final int CALL_FUNCTION_FREE_MEMORY = 17;
	public static final int CALL_FUNCTION_THREAD_NAME = 23;
	public static final int CALL_FUNCTION_SET_SIGNAL_MASKS = 46;
	public static final int CALL_FUNCTION_GET_CLASS_LIST = 47;
	public static final int CALL_FUNCTION_FORCE_CLASS_LOAD = 48;
	public static final int CALL_FUNCTION_THREAD_STATUS = 50;
	public static final int CALL_FUNCTION_REQUEST_CONSOLE_MSG = 51;
	public static final int CALL_FUNCTION_SEND_CONSOLE_MESSAGE = 52;

	/**
	 * Maps a command identifier to the lowercase form of its constant name without the PRIVATE_
	 * prefix, for logging; for example, 26 gives "resume" and 33 gives "wait_for_event".
	 */
	public static String command_name(int command_id) {
		switch (command_id) {
		case PRIVATE_ATTACH_BY_HANDLE:
			return "attach_by_handle";
		case PRIVATE_ATTACH_BY_NAME:
			return "attach_by_name";
		case PRIVATE_DETACH:
			return "detach";
		case PRIVATE_DISCARD_AND_DETACH:
			return "discard_and_detach";
		case PRIVATE_LAUNCH_THEN_ATTACH:
			return "launch_then_attach";
		case PRIVATE_READ_ALL_GPRS:
			return "read_all_gprs";
		case PRIVATE_READ_ALL_SPRS:
			return "read_all_sprs";
		case PRIVATE_READ_DATA:
			return "read_data";
		case PRIVATE_READ_FLOAT_STATE:
			return "read_float_state";
		case PRIVATE_READ_GPR:
			return "read_gpr";
		case PRIVATE_READ_SPR:
			return "read_spr";
		case PRIVATE_REQUEST_MACHINE_STATE:
			return "request_machine_state";
		case PRIVATE_REQUEST_MACHINE_TYPE:
			return "request_machine_type";
		case PRIVATE_REQUEST_THREADS:
			return "request_threads";
		case PRIVATE_WRITE_ALL_GPRS:
			return "write_all_gprs";
		case PRIVATE_WRITE_DATA:
			return "write_data";
		case PRIVATE_WRITE_FLOAT_STATE:
			return "write_float_state";
		case PRIVATE_WRITE_GPR:
			return "write_gpr";
		case PRIVATE_WRITE_SPR:
			return "write_spr";
		case PRIVATE_CLEAR_BREAKPOINTS:
			return "clear_breakpoints";
		case PRIVATE_CLEAR_WATCHPOINT:
			return "clear_watchpoint";
		case PRIVATE_DISCARD_AND_TERMINATE_TASK:
			return "discard_and_terminate_task";
		case PRIVATE_FREEZE_THREAD:
			return "freeze_thread";
		case PRIVATE_HALT_TASK:
			return "halt_task";
		case PRIVATE_QUERY_EVENT:
			return "query_event";
		case PRIVATE_QUERY_ALL_EVENTS:
			return "query_all_events";
		case PRIVATE_RESUME:
			return "resume";
		case PRIVATE_SET_BREAKPOINTS:
			return "set_breakpoints";
		case PRIVATE_SET_WATCHPOINT:
			return "set_watchpoint";
		case PRIVATE_STEP_THREAD:
			return "step_thread";
		case PRIVATE_TERMINATE_TASK:
			return "terminate_task";
		case PRIVATE_TERMINATE_THREAD:
			return "terminate_thread";
		case PRIVATE_THAW_THREAD:
			return "thaw_thread";
		case PRIVATE_WAIT_FOR_EVENT:
			return "wait_for_event";
		case PRIVATE_REQUEST_MODULE_INFO:
			return "request_module_info";
		case PRIVATE_REQUEST_MODULES:
			return "request_modules";
		case PRIVATE_REQUEST_SEGMENTS:
			return "request_segments";
		case PRIVATE_REQUEST_TASK_INFO:
			return "request_task_info";
		case PRIVATE_CALL_FUNCTION:
			return "call_function";
		case PRIVATE_REQUEST_MESSAGE:
			return "request_message";
		case PRIVATE_REQUEST_PASSTHROUGH:
			return "request_passthrough";
		case PRIVATE_VERSION:
			return "version";
		// Unknown identifiers fall back to their decimal text, so 99 yields "99" and -1 yields
		// "-1"; the method never returns null.
		default:
			return Integer.toString(command_id);
		}
	}

	/**
	 * Does the same mapping for call-function selectors, although the parameter name matches
	 * command_name; 51 gives "request_console_message", which is spelled out more fully than the
	 * constant name.
	 */
	public static String call_function_name(int command_id) {
		switch (command_id) {
		case CALL_FUNCTION_SPECIAL_RESUME:
			return "special_resume";
		case CALL_FUNCTION_TOTAL_MEMORY:
			return "total_memory";
		case CALL_FUNCTION_FREE_MEMORY:
			return "free_memory";
		case CALL_FUNCTION_THREAD_NAME:
			return "thread_name";
		case CALL_FUNCTION_SET_SIGNAL_MASKS:
			return "set_signal_masks";
		case CALL_FUNCTION_GET_CLASS_LIST:
			return "get_class_list";
		case CALL_FUNCTION_FORCE_CLASS_LOAD:
			return "force_class_load";
		case CALL_FUNCTION_THREAD_STATUS:
			return "thread_status";
		case CALL_FUNCTION_REQUEST_CONSOLE_MSG:
			return "request_console_message";
		case CALL_FUNCTION_SEND_CONSOLE_MESSAGE:
			return "send_console_message";
		// An unlisted selector, including a command identifier such as 0, comes back as plain
		// decimal text.
		default:
			return Integer.toString(command_id);
		}
	}

	/**
	 * Maps an event code to its upper-case constant name without the EVENT_ prefix; for example, 5
	 * gives "BREAKPOINT".
	 */
	public static String event_name(int event_id) {
		switch (event_id) {
		case EVENT_TASK_END:
			return "TASK_END";
		case EVENT_TASK_STOPPED:
			return "TASK_STOPPED";
		case EVENT_THREAD_BEGIN:
			return "THREAD_BEGIN";
		case EVENT_THREAD_END:
			return "THREAD_END";
		case EVENT_STEP:
			return "STEP";
		case EVENT_BREAKPOINT:
			return "BREAKPOINT";
		case EVENT_WATCHPOINT:
			return "WATCHPOINT";
		case EVENT_FAULT:
			return "FAULT";
		case EVENT_MODULE_LOADED:
			return "MODULE_LOADED";
		case EVENT_MODULE_UNLOADED:
			return "MODULE_UNLOADED";
		case EVENT_CHILD_SPAWNED:
			return "CHILD_SPAWNED";
		case EVENT_PERSONALITY_EXCEPTION:
			return "PERSONALITY_EXCEPTION";
		case EVENT_MESSAGE_ENQUEUED:
			return "MESSAGE_ENQUEUED";
		case EVENT_CONSOLE_MSG_ENQUEUED:
			return "CONSOLE_MSG_ENQUEUED";
		// Unknown codes are wrapped so they stand out in logs: 42 yields "event_id(42)", unlike
		// the bare numbers the other two lookups return.
		default:
			return "event_id(" + Integer.toString(event_id) + ")";
		}
	}

}
