package dalretec;

/**
 * Where a thread stopped: its thread and module entries and the line and pc of its top frame.
 */
final class execInfo {

	public master_thread_list_node thread;
	public master_module_list_node module;
	public int line;
	public int pc;

}
