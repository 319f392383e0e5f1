package dalretec;

import com.sun.jdi.ThreadReference;
import com.sun.jdi.VirtualMachine;

import java.util.Iterator;

/**
 * Information on a thread we are tracking. 
 */
public final class master_thread_list_node 
{
	// program wide identifier for thread 
	// (uniqueID of the thread)
	public int id;

	// unique handle for client 
	// (client requests should refer to this handle)
	public int handle;

	// true if thread is frozen
	public boolean frozen;

	// thread reference
	public ThreadReference rthread;

	/**
	 * Creates a normal node.
	 */
	master_thread_list_node(int id, int handle) 
	{
		this.id     = id;
		this.handle = handle;
		frozen      = false;
		rthread     = null;
	}

	/**
	 * Returns the cached reference when set. Otherwise it scans all VM threads for one whose
	 * uniqueID equals id, without storing the match in rthread; null means no such thread exists
	 * now.
	 */
	public ThreadReference thread_reference(VirtualMachine vm) 
	{
		if (rthread != null) 			// if node's rthread pointer is good
			return rthread;			// return it

		// node's thread pointer is not set
		// find node thread in VM

		Iterator threadIter = vm.allThreads().iterator();
		while (threadIter.hasNext()) {
			ThreadReference t1 =(ThreadReference) threadIter.next();
			if (t1.uniqueID() == id) 
				return t1;
		}
		return null;	// thread must have terminated
	}	

	/** 
	 * string-ify master_thread_list node for debugging
	 */
	public String toString() 
	{
		// Also works for a node whose rthread is null, such as the placeholder from elements();
		// the name then shows as "???".
		return 
			"name("+thread_name()+") "+
			"handle("+Integer.toString(handle)+") "+
			"id("+Integer.toString(id)+")";
	}

	public String thread_name() 
	{
		return thread_name(rthread);
	}

	public static String thread_name(ThreadReference threadRef) 
	{
		// Any exception, including one from a null reference, is logged and "???" returned, so
		// this and the helpers below never throw.
		try 
		{
			return threadRef.name();
		} 
		catch (Exception e) { debugIO.debugException(e); }
		return "???";
	}

	public static String thread_group(ThreadReference threadRef) 
	{
		try 
		{
			return threadRef.threadGroup().name();
		} 
		catch (Exception e) { debugIO.debugException(e); }
		return "???";
	}

	public static String suspend_count(ThreadReference threadRef) 
	{
		try 
		{
			return Integer.toString(threadRef.suspendCount());
		} 
		catch (Exception e) { debugIO.debugException(e); }
		return "???";
	}

	public static String thread_status(ThreadReference threadRef) 
	{
		try 
		{
			return thread_status(threadRef.status());
		} 
		catch (Exception e) { debugIO.debugException(e); }
		return "???";
	}

	public static String thread_status(int thread_status) 
	{
		switch (thread_status) 
		{
			case ThreadReference.THREAD_STATUS_ZOMBIE 				: return "zombie";
			case ThreadReference.THREAD_STATUS_RUNNING 				: return "running";
			case ThreadReference.THREAD_STATUS_SLEEPING 			: return "sleeping";
			case ThreadReference.THREAD_STATUS_MONITOR 				: return "monitor";
			case ThreadReference.THREAD_STATUS_WAIT 				: return "wait";
			case ThreadReference.THREAD_STATUS_NOT_STARTED			: return "not started";
			case ThreadReference.THREAD_STATUS_UNKNOWN 				: return "unknown";
			// Status codes not listed are printed as their number.
			default : return Integer.toString(thread_status);
		}
	}

	public static String toString(ThreadReference threadRef) 
	{
		// Each part falls back to "???" on its own, so one failing query does not hide the others.
		return 
			"name("+thread_name(threadRef)+") "+
			"grp("+thread_group(threadRef)+") "+
			"stat("+thread_status(threadRef)+") "+
			"susp("+suspend_count(threadRef)+")" ;
	}
}
