package dalretec;

import com.sun.jdi.ReferenceType;
import com.sun.jdi.StackFrame;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.VirtualMachine;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/*
	master thread list
This object attempts to maintain an up-to-date list 
of threads that exist on the debugee processor
 * maintains two indices for finding threads in the list:
    "handle" -- is the key used by the client 
	"uniqueID" -- is the key into the virtual machine
 * generates "new thread" and "delete thread" events for client
 * maintains mtl_node information associated with each thread
   in the list
 * maintains pointer to ThreadReference associated with threads
 * registers the classes found in each thread's stack with the module list
*/

public final class master_thread_list 
{
	private Hashtable mtl_by_id;				// thread ref by uniqueID
	private Hashtable mtl_by_handle;			// thread ref by handle

	private int next_thread_handle;

	private eventQueue eq;						// client event queue
	private master_module_list mml;				// module list
	private boolean hackflag;					// true if creating false mtl

	/**
	 * controls whether the list of loaded classes is refreshed
	 * from all stack frames or only from the current stack frame
	 */
	private boolean refresh_modules_for_all_stack_frames = true;

	/**
	 * constructor
	 * notifies object of client's event queue 
	 * (which is where to send new thread and delete thread events)
	 */
	public master_thread_list(eventQueue eq, master_module_list mml) 
	{
		mtl_by_id     = new Hashtable();
		mtl_by_handle = new Hashtable();

		// Handles count down from -1, so every handle is negative and none is reused while this
		// object lives: the first thread gets -1, the next -2, and so on.
		next_thread_handle = -1;

		this.eq  = eq;
		this.mml = mml;
		hackflag = false;
	}

	/**
	 * info has been received that a thread has died
	 * removes thread from list and declares event
	 */
	public void delete_thread(master_thread_list_node thread) 
	{
		try 
		{
			// Only the handle index decides whether a delete event goes out, so deleting the same
			// node twice removes it once and sends a single event.
			mtl_by_id.remove(new Integer(thread.id));														// remove from list
			if (mtl_by_handle.remove(new Integer(thread.handle))!=null)										// delete from mtl_by_handle                          
				eq.enqueue_event(new event(IPROBE.EVENT_THREAD_END,0,thread.handle,0,0,0));										// generate thread delete event
			thread.rthread=null;																			// clear reference to rthread
		} 
		catch (Exception e) {
			debugIO.debugException(e); 
		}
	}

	/**
	 * finds thread in list by handle
	 */
	public master_thread_list_node find_thread_by_handle(int thread_handle) 
	{	
		Integer key = new Integer(thread_handle);			// gen key to search list 
		return (master_thread_list_node) mtl_by_handle.get(key);	// search list
	}

	public master_thread_list_node find_thread_by_id(int thread_id) 
	{	
		Integer key = new Integer(thread_id);					// gen key to search list 
		return (master_thread_list_node) mtl_by_id.get(key);	// search list
	}

	/**
	 * finds thread in list by uniqueID
	 * if not found in list, 
	 * then adds thread to list and declares event
	 */
	public master_thread_list_node find_thread_and_add(ThreadReference rthread) throws Exception 
	{
		master_thread_list_node thread;		// thread node we are returning
		int thread_id     = (int) rthread.uniqueID();			// get thread id
		thread = find_thread_by_id(thread_id);									// search for id in mtl

		if (thread == null) 								// if we did not find it	
		{				
			// Zombie threads are never added. A thread with no stack frames is added only while
			// the list is empty, so the very first thread is kept even without frames.
			if (rthread.status() == ThreadReference.THREAD_STATUS_ZOMBIE) 					// if zombie thread
				return null; 																	// just return	
			else if (rthread.frameCount()==0 && this.trueSize()>0) // native thread without stack frames
			{
				debugIO.debug("Not adding native thread: "+master_thread_list_node.toString(rthread));
				return null;																// return without adding to list
			} 
			else 
			{
				// Post-decrement: this thread takes the current value and the counter moves one
				// lower.
				int thread_handle = next_thread_handle--;			// gen handle for new thread
				thread = new master_thread_list_node(thread_id, thread_handle);	// gen thread list node
				thread.rthread    = rthread;								// associate thread reference
				debugIO.debug("New thread is "+thread.toString());									

				// add to master thread list
				if (mtl_by_id.put(new Integer(thread.id), thread) !=null)	// add to mtl indexed by id
				{
					throw new Exception("Attempted to add duplicate thread (id) to mtl"); 
				}
				if (mtl_by_handle.put(new Integer(thread.handle), thread)!=null) {
					throw new Exception("Attempted to add duplicate thread (handle) to mtl"); 
				}
				// Only the thread that gets handle -1 is added without a new-thread event, and
				// since handles are never reused that happens once.
				if (thread_handle != -1) 	// if not first thread
					eq.enqueue_event(new event(IPROBE.EVENT_THREAD_BEGIN,0,thread.handle,0,0,0));	// declare new thread event
			}
		}
		// whether thread was found or just created
		// management information needs to be updated and refreshed
		if (rthread.status() != ThreadReference.THREAD_STATUS_ZOMBIE) 
			thread.rthread=rthread;
		// A found zombie thread keeps its previous rthread; after clear() that is null, so
		// refresh() later deletes its node.
		refresh_modules(thread);
		return thread;
	}

	/**
	 * refresh makes sure thread list is consistent with 
	 * debugee's thread list
	 */
	public void refresh(VirtualMachine vm) 
	{
		try 
		{
			// Every rthread is nulled first; only threads seen again in the "main" group get one
			// back, and nodes still null are removed below.
			clear();
			// Go through all threads of the "main" group and call find_thread_and_add on them in case they are new.
			Iterator listOfAllThreads = vm.allThreads().iterator();
			while (listOfAllThreads.hasNext()) 
			{
				try 
				{
					ThreadReference threadReference = (ThreadReference) listOfAllThreads.next();	// get reference
					if (threadReference.threadGroup().name().equals("main")) 
						find_thread_and_add(threadReference);
				} catch (Exception e) {debugIO.debugException(e);}
			}
			{
				// Deletion never removes the last remaining entry, even if its thread is gone. On
				// an empty list this walks the placeholder node, which the size check also leaves
				// alone.
				Enumeration e=this.elements();
				while (e.hasMoreElements()) 
				{
					try 
					{
						master_thread_list_node tln=(master_thread_list_node) e.nextElement();	// get next thread
						if (tln.rthread==null && this.trueSize()>1) 						// if thread doesn't exist
							delete_thread(tln);												// delete it 
					} catch (Exception ee) {debugIO.debugException(ee);}
				}
			}
		} catch (Exception e) {debugIO.debugException(e);}
	}

	/**
	 * clears rthread fields in all entries of list
	 */
	public void clear() 
	{
		Enumeration e=this.elements();
		while (e.hasMoreElements()) 
		{
			master_thread_list_node t=(master_thread_list_node) e.nextElement();
			t.rthread=null;
		}
	}

	/**
	 * returns the number of entries in the list
	 * (just like java.util.HashTable.size() but
	 *  always returns at least one)
	 */
	public int size() 
	{
		int tmp=trueSize();
		// An empty list reports 1, matching the single placeholder node that elements() hands out.
		if (tmp==0) return 1;
		return tmp;
	}

	/**
	 * returns the actual number of entries in the list (may be zero)
 	 */
	public int trueSize() 
	{
		return mtl_by_handle.size();
	}

	/* 
	 * If the master thread list is empty, then create a fake entry so that 
	 * the caller won't have to do a size()==0 check, and set the hackflag
	 */
	public Enumeration elements() 
	{
		// The placeholder has id 0, handle -1 (the same handle as the first real thread) and no
		// rthread, and it is kept in neither index.
		if (mtl_by_handle.size()==0) 
		{
			hackflag=true;
			Vector dummyVector = new Vector(1);
			dummyVector.addElement(new master_thread_list_node(0,-1));
			return dummyVector.elements();
		}
		else 
			return mtl_by_handle.elements();
	}

	/**
	 * refreshes list of module's methods 
	 * in current or all stack frames
	 */
	private void refresh_modules(master_thread_list_node mtlentry) 
	{
		try 
		{
			// Frames are read only for a thread that is running, at a breakpoint or suspended; any
			// failure is logged and the module list is left as it was.
			if (mtlentry.rthread.status()==ThreadReference.THREAD_STATUS_RUNNING ||
				mtlentry.rthread.isAtBreakpoint() || mtlentry.rthread.isSuspended()
			   ) 
			{
				List stacks=mtlentry.rthread.frames();
				int stacksToCheck;
				// With the flag off only the top frame is checked; a thread with no frames then
				// throws at get(0), which is logged.
				if (refresh_modules_for_all_stack_frames)
					stacksToCheck=stacks.size();
				else
					stacksToCheck=1;
				for (int i=0;i<stacksToCheck;i++) 
				{
					// Each frame has its own try, so one bad frame does not stop deeper frames
					// from registering their classes.
					try 
					{
						StackFrame sf=(StackFrame)stacks.get(i);
						ReferenceType aClass=sf.location().declaringType();
						mml.find_module_and_add(aClass, false);
					} 
					catch (Exception e) {debugIO.debugException(e);}
				}
			}
		} catch (Exception e) { debugIO.debugException(e);}
	}
}
