package dalretec;

import com.sun.jdi.Bootstrap;
import com.sun.jdi.ClassType;
import com.sun.jdi.Location;
import com.sun.jdi.Method;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.StackFrame;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.connect.AttachingConnector;
import com.sun.jdi.connect.Connector;
import com.sun.jdi.connect.LaunchingConnector;
import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.event.ClassPrepareEvent;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventIterator;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.event.ExceptionEvent;
import com.sun.jdi.event.StepEvent;
import com.sun.jdi.event.ThreadDeathEvent;
import com.sun.jdi.event.ThreadStartEvent;
import com.sun.jdi.event.VMDeathEvent;
import com.sun.jdi.event.VMDisconnectEvent;
import com.sun.jdi.event.VMStartEvent;
import com.sun.jdi.request.BreakpointRequest;
import com.sun.jdi.request.ClassPrepareRequest;
import com.sun.jdi.request.EventRequest;
import com.sun.jdi.request.EventRequestManager;
import com.sun.jdi.request.ExceptionRequest;
import com.sun.jdi.request.StepRequest;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javaeval2.ExpressionEvaluator;

/**
 * The main class of the dalretec task.
 * main() creates the instance, reports the start result over the connection and then
 * runs the dispatch loop, which processes requests from the client. Events from the
 * target JVM are read by a separate event reader thread, and the target's error and
 * console output are read by two more threads and queued as console message events.
 *
 * Requests from the dispatch loop and the event callbacks are synchronized on the
 * inCall object, so they never run at the same time.
 */
public class dalretec_2 {
    private commLink cl;
    private outputBuffer ob;
    private inputBuffer ib;
    eventQueue eq;
    ConsoleMessageQueue cmq;
    private master_module_list mml;
    private master_thread_list mtl;
    /**
     * Null until the first set signal masks call; after that it holds one setting per
     * exceptionNames entry.
     */
    private int exceptionMasks[];
    /**
     * Class names of exceptions that were enabled before their class was loaded.
     */
    private Vector deferredExceptions;
    VirtualMachine vm;
    private ExpressionEvaluator ee;
    /**
     * True from resumeJVM until JVMstopped or a disconnect. Callbacks send events straight to the
     * client only while it is true.
     */
    private boolean running;
    private Thread eventReaderThread;
    /**
     * Names for the step into class exclusion filters, set by a CLASS_EXCLUDE: passthrough; null
     * means no filters.
     */
    private String class_exclude_string;
    Object inCall;   //object that provides synchronized access to the task

    private static final String[] exceptionNames = {"java.lang.AbstractMethodError", "java.lang.ArithmeticException",
            "java.lang.ArrayIndexOutOfBoundsException", "java.lang.ArrayStoreException", "java.awt.AWTError",
            "java.awt.AWTException", "java.lang.ClassCastException", "java.lang.ClassCircularityError",
            "java.lang.ClassFormatError", "java.lang.ClassNotFoundException", "java.lang.CloneNotSupportedException",
            "java.util.EmptyStackException", "java.io.EOFException", "java.lang.Error", "java.lang.Exception",
            "java.io.FileNotFoundException", "java.lang.IllegalAccessError", "java.lang.IllegalAccessException",
            "java.lang.IllegalArgumentException", "java.lang.IllegalMonitorStateException",
            "java.lang.IllegalThreadStateException", "java.lang.IncompatibleClassChangeError",
            "java.lang.IndexOutOfBoundsException", "java.lang.InstantiationError", "java.lang.InstantiationException",
            "java.lang.InternalError", "java.lang.InterruptedException", "java.io.InterruptedIOException",
            "java.io.IOException", "java.lang.LinkageError", "java.net.MalformedURLException",
            "java.lang.NegativeArraySizeException", "java.lang.NoClassDefFoundError",
            "sun.tools.debug.NoSessionException", "java.util.NoSuchElementException", "java.lang.NoSuchFieldError",
            "sun.tools.debug.NoSuchLineNumberException", "java.lang.NoSuchMethodError",
            "java.lang.NoSuchMethodException", "java.lang.NullPointerException", "java.lang.NumberFormatException",
            "java.lang.OutOfMemoryError", "java.net.ProtocolException", "java.lang.RuntimeException",
            "java.lang.SecurityException", "java.net.SocketException", "java.lang.StackOverflowError",
            "java.lang.StringIndexOutOfBoundsException", "java.lang.ThreadDeath", "java.lang.UnknownError",
            "java.net.UnknownHostException", "java.net.UnknownServiceException", "java.lang.UnsatisfiedLinkError",
            "User-defined exception", "java.io.UTFDataFormatException", "java.lang.VerifyError"};
    /**
     * Must equal the index of "User-defined exception" in exceptionNames, which is 53 of 56
     * entries. Inserting or removing a name shifts this index, the order in which mask values
     * arrive, and the codes sent in exception events.
     */
    private static final int USER_DEF_EXCP = 53;
    /**
     * Added to the exceptionNames index before it goes into an exception event, so index 39
     * (java.lang.NullPointerException) is sent as 71.
     */
    private static final int ICAT_BIAS = 32;
    /**
     * Number of leading ints in a set signal masks request that are read and dropped before the
     * exceptionNames.length mask values.
     */
    private static final int C_EXCPS = 23;
    private static final String inputValuePrefix = "   Input: ";
    private static final String outputValuePrefix = "  Output: ";
    /**
     * Constant true: line steps from special resume are marked and reported as event 5.
     */
    private static final boolean workaround_step_request_size = true;
    private static final String workaround_line_step_key = "line_step";
    private static final boolean use_new_force_class_load = true;

    public static void main(String[] args)
    {
        dalretec_2 jp = null;
        int rc = 0;
        boolean smush = false;

        // System properties: smush goes to commLink; debugfile turns on debug output with
        // transaction display and takes precedence over debug.
        try {
            if (System.getProperty("smush") != null)
                smush = true;
            
            // Turn on debugging if enabled
            if (System.getProperty("debugfile")!=null)
            {
                debugIO.enable("javaprob.001");
                commLink.show_transactions = true;
            }
            else if (System.getProperty("debug") != null)
                debugIO.enable();
            jp = new dalretec_2(args[0], smush);
        } catch (Exception ex) {
            debugIO.debugException(ex);
            rc = -1;
        }
        
        if ((jp == null) && (args[1].compareTo("-e") == 0 ||
                             args[1].compareTo("-o") == 0 ||
                             args[1].compareTo("-v") == 0))
        {
            rc = -2;
            System.out.println("jp null");
            System.out.println("dalretec rc = -2");
        }

        //Send return value over the connection.
        try {
            // The start result, written as a short, is the first thing the client reads.
            jp.ob.writeShort(rc);
            jp.cl.sendBlock(jp.ob);
        } catch (Exception ex) {
            debugIO.debugException(ex);
            return;
        }
        // After a failed start the process waits 3 seconds and returns without reaching
        // System.exit.
        if (rc == -1) {
            //Wait 3 seconds before exiting.
            try {
                Thread.sleep(3000);
            } catch (Exception ex) {}
            return;
        }
            
        System.out.println("dalretec instantiated");
        debugIO.debug("dalretec instantiated");
        
        try {
            jp.dispatchLoop();
            System.out.println("dispatchLoop returned");
            debugIO.debug("dispatchLoop returned");
        } catch (EOFException ex) {
            //The connection was closed.
            System.out.println("dalretec connection to main thread closed");
            debugIO.debug("dalretec connection to main thread closed");
            //Terminate the task (including reading threads).
            jp.terminate_task();
        } catch (Exception ex) {
            debugIO.debugException(ex);
            jp.terminate_task();
        }
        
        System.out.println("dalretec exiting");
        debugIO.debug("dalretec exiting");
        
        //Close communication channels.
        jp.cl.close();
        // System.exit ends the process even if reader threads are still blocked.
        System.exit(0);
    }

    dalretec_2(String portNumber, boolean smush) throws Exception
    {
        cl = new commLink(portNumber, smush);
        ob = new outputBuffer();
        ib = null;
        eq = new eventQueue();
        cmq = new ConsoleMessageQueue();
        mml = new master_module_list(eq);
        mtl = new master_thread_list(eq, mml);
        exceptionMasks = null;
        deferredExceptions = new Vector();
        vm = null;
        ee = null;
        inCall = new Object();
        running = false;
    }



    /**
     * Process commands received from the client until a terminate command arrives.
     * <p>
     * Each command runs while holding inCall, so the event callbacks cannot run
     * at the same time. If the command wrote a reply, it is sent to the client.
     */
    public void dispatchLoop() throws Exception
    {
        int cmd;
        boolean leaveDispatchLoop = false;

        for(;;)
        {
            // The next block is received without holding inCall, so event callbacks can run while
            // the loop waits for a command.
            ib = cl.receiveBlock();
            
            synchronized(inCall)
            {
                cmd = ib.readInt();
                debugIO.debug("");
                debugIO.debug("----------------------------------------------------");
                debugIO.debug("Received command: " + IPROBE.command_name(cmd));
                
                // Codes 2, 21 and 30 all terminate the task; the loop ends after their reply is
                // sent.
                switch(cmd) {
                  case IPROBE.PRIVATE_ATTACH_BY_NAME:
                    iprobe_private_attach_by_name();
                    break;

                  case IPROBE.PRIVATE_DETACH:
                    iprobe_private_terminate_task();
                    leaveDispatchLoop = true;
                    break;

                  case IPROBE.PRIVATE_LAUNCH_THEN_ATTACH:
                    iprobe_private_launch_then_attach();
                    break;

                  case IPROBE.PRIVATE_READ_ALL_GPRS:
                    iprobe_private_read_all_gprs();
                    break;

                  case IPROBE.PRIVATE_READ_DATA:
                    iprobe_private_read_data();
                    break;

                  case IPROBE.PRIVATE_REQUEST_THREADS:
                    iprobe_private_request_threads();
                    break;

                  case IPROBE.PRIVATE_CLEAR_BREAKPOINTS:
                    iprobe_private_clear_breakpoints();
                    break;  

                  case IPROBE.PRIVATE_DISCARD_AND_TERMINATE_TASK:
                    iprobe_private_terminate_task();
                    leaveDispatchLoop = true;
                    break;

                  case IPROBE.PRIVATE_FREEZE_THREAD:
                    iprobe_private_freeze_thread();
                    break;
      
                  case IPROBE.PRIVATE_HALT_TASK:
                    iprobe_private_halt_task();
                    break;
      
                  case IPROBE.PRIVATE_QUERY_ALL_EVENTS:
                    iprobe_private_query_all_events();
                    break;

                  case IPROBE.PRIVATE_RESUME:
                    iprobe_private_resume();
                    break;

                  case IPROBE.PRIVATE_SET_BREAKPOINTS:
                    iprobe_private_set_breakpoints();
                    break;
                  
                  case IPROBE.PRIVATE_STEP_THREAD:
                    iprobe_private_step_thread();
                    break;
                    
                  case IPROBE.PRIVATE_TERMINATE_TASK:
                    iprobe_private_terminate_task();
                    leaveDispatchLoop = true;
                    break;
      
                  case IPROBE.PRIVATE_THAW_THREAD:
                    iprobe_private_thaw_thread();
                    break;

                  case IPROBE.PRIVATE_REQUEST_MODULE_INFO:
                    iprobe_private_request_module_info();
                    break;
                    
                  case IPROBE.PRIVATE_REQUEST_MODULES:
                    iprobe_private_request_modules();
                    break;

                  case IPROBE.PRIVATE_CALL_FUNCTION:
                    iprobe_private_call_function();
                    break;

                  case IPROBE.PRIVATE_REQUEST_PASSTHROUGH:
                    iprobe_private_request_passthrough();
                    break;  
                    
                  default:
                    //Return error to client:
                    //  Unknown command.
                    ob.writeInt(IPROBE.NOT_SUPPORTED);
                }

                //If the command wrote a reply, send it to the client.
                if (ob.size() > 0) {
                    debugIO.debug("Call returning");
                    cl.sendBlock(ob);
                }
            }
            
            if (leaveDispatchLoop) break;
        }
    }



    /**
     * Splits name into host name and port number and attaches to the JVM
     * listening there. On success an event reader thread is started.
     */
    public void iprobe_private_attach_by_name() throws Exception
    {
        try {
            byte[] b = new byte[ib.readInt()];
            ib.readFully(b);
            String name = new String(b);
            debugIO.debug("   Input: name(" + name + ")");

            //Split name into host name and port number.
            String host = null;
            int port;
            // The name is split at the last colon. "host:8000" gives host "host" and port 8000,
            // and "::1:8000" gives host "::1". With no colon the whole name is the port and the
            // connector's default hostname is kept. A leading colon (":8000", i == 0) makes
            // parseInt fail, which gives -14.
            int i = name.lastIndexOf(":");
            if (i > 0) {
                host = name.substring(0,i);
                port = Integer.parseInt(name.substring(i+1));
            } else {
                port = Integer.parseInt(name);
            }
            
            //Attach to the JVM at the specified host and port.
            if (attach_task(host, port)) {
                //Start a thread to read events from the target.
                eventReaderThread = startEventReader();
                // The event reader starts only when attach_task succeeded and left vm set.
                ob.writeInt(IPROBE.SUCCESS);
            } else {
                //Attempt was not successful.
                ob.writeInt(IPROBE.NOTHING_AVAILABLE);
            }
        } catch (Exception ex) {
            debugIO.debugException(ex);
            ob.writeInt(IPROBE.NOTHING_AVAILABLE);
        }
    }



    /**
     * Dispatch one of iprobe's special call functions to a private
     * handler based on code.
     */
    public void iprobe_private_call_function() throws Exception
    {
        int code = ib.readInt();
        int thread;
        
        // Every call function request carries this second int; each handler gives it its own
        // meaning or ignores it.
        thread = ib.readInt();

        debugIO.debug("   Input: code(" + Integer.toString(code) + ")" +
            " [" + IPROBE.call_function_name(code) + "]");

        try {
            switch(code) {
                case IPROBE.CALL_FUNCTION_SPECIAL_RESUME:
                    iprobe_private_special_resume(thread);
                    break;
                case IPROBE.CALL_FUNCTION_TOTAL_MEMORY:
                    iprobe_private_total_memory();
                    break;
                case IPROBE.CALL_FUNCTION_FREE_MEMORY:
                    iprobe_private_free_memory();
                    break;
                case IPROBE.CALL_FUNCTION_THREAD_NAME:
                    iprobe_private_thread_name(thread);
                    break;
                case IPROBE.CALL_FUNCTION_SET_SIGNAL_MASKS:
                    iprobe_private_set_signal_masks(thread);
                    break;
                case IPROBE.CALL_FUNCTION_GET_CLASS_LIST:
                    iprobe_private_get_class_list();
                    break;
                case IPROBE.CALL_FUNCTION_FORCE_CLASS_LOAD:
                    iprobe_private_force_class_load(thread);
                    break;
                case IPROBE.CALL_FUNCTION_THREAD_STATUS:
                    iprobe_private_thread_status(thread);
                    break;
                case IPROBE.CALL_FUNCTION_REQUEST_CONSOLE_MSG:
                    iprobe_private_request_console_message();
                    break;
                default:
                    //Return error to client:
                    //  Unknown call function.
                    ob.writeInt(IPROBE.NOT_SUPPORTED);
                    ob.writeInt(IPROBE.PRIVATE_CALL_FUNCTION);
            }
        } catch (Exception ex) {
            debugIO.debugException(ex);
            ob.reset();
            // On any exception the reply is -13 followed by 38.
            ob.writeInt(IPROBE.INTERNAL_ERROR);
            ob.writeInt(IPROBE.PRIVATE_CALL_FUNCTION);
        }
    }



    /**
     * Set a one shot line step request before allowing JVM to resume.
     *  type: 0     - step over
     *        1     - step into (excluded classes are skipped)
     *        other - step out
     */
    public void iprobe_private_special_resume(int thread) throws Exception
    {
        int type = ib.readInt();
        int handle = ib.readInt();

        debugIO.debug("   Input: type(" + Integer.toString(type) + ")" +
            " thread(" + Integer.toString(handle) + ")");

        //Abort request if thread is not found.
        master_thread_list_node mthread = mtl.find_thread_by_handle(handle);
        if (mthread==null) {
            //Return error to client:
            //  Thread not found.
            ob.writeInt(IPROBE.BAD_ARGUMENT);
            ob.writeInt(IPROBE.PRIVATE_CALL_FUNCTION);
            return;
        }
        ThreadReference rthread = mthread.rthread; 
        debugIO.debug("thread is " + mthread.toString());
        debugIO.debug("thread is " + master_thread_list_node.toString(rthread));

        //Remove any existing step requests.
        clear_step_requests(null);

        //Create a new step request for this thread.
        EventRequestManager manager = vm.eventRequestManager();
        StepRequest request = null;
        switch(type) {
            case 0:
                request = manager.createStepRequest(rthread,
                    StepRequest.STEP_LINE, StepRequest.STEP_OVER);
                break;
            case 1:
                request = manager.createStepRequest(rthread,
                    StepRequest.STEP_LINE, StepRequest.STEP_INTO);
                // Only step into gets the class exclusion filters from CLASS_EXCLUDE.
                excludeClasses(request);
                break;
            default:
                request = manager.createStepRequest(rthread,
                    StepRequest.STEP_LINE, StepRequest.STEP_OUT);
        }
        // A count filter of 1 makes the request fire once and then expire.
        request.addCountFilter(1);
        request.setSuspendPolicy(EventRequest.SUSPEND_ALL);
        request.enable();
        if(workaround_step_request_size) {
            // The property marks this as a line step, which stepEvent reports as event 5, like a
            // breakpoint, instead of 4.
            request.putProperty(workaround_line_step_key, new Integer(1));
        }

        //Allow VM to run.
        resumeJVM(true);

        // The reply ends with 38, the dispatch code of the call function command.
        ob.writeInt(IPROBE.SUCCESS);
        ob.writeInt(IPROBE.PRIVATE_CALL_FUNCTION);
    }



    public void iprobe_private_total_memory() throws Exception
    {
        // Runtime is this process's own JVM, not the target. Values above 2147483647 bytes wrap
        // when cast: 3221225472 is sent as -1073741824.
        int tm = (int) Runtime.getRuntime().totalMemory();
        debugIO.debug("  Output: total memory(" + Integer.toString(tm) + ")");
        ob.writeInt(IPROBE.SUCCESS);
        ob.writeInt(tm);
    }



    public void iprobe_private_free_memory() throws Exception
    {
        // As with total memory, this is this process's JVM, and values above 2147483647 wrap when
        // cast to int.
        int fm = (int) Runtime.getRuntime().freeMemory();
        debugIO.debug("  Output: free memory(" + Integer.toString(fm) + ")");
        ob.writeInt(IPROBE.SUCCESS);
        ob.writeInt(fm);
    }



    public void iprobe_private_thread_name(int th) throws Exception
    {
        int handle;
        
        handle = ib.readInt();

        debugIO.debug("   Input: thread(" + Integer.toString(handle) + ")");

        master_thread_list_node mthread = mtl.find_thread_by_handle(handle);
        if (mthread == null) {
            //Return dummy information if thread is not found.
            ob.writeInt(IPROBE.SUCCESS);
            ob.writeInt(1);
            ob.writeUTF("X86");
            ob.writeByte(0);
            return;
        }
        String name = mthread.rthread.name();
        debugIO.debug("  Output: thread name(" + name + ")");
        ob.writeInt(IPROBE.SUCCESS);
        ob.writeInt(1);
        ob.writeUTF(name);
        ob.writeByte(0);
    }



    /**
     * Enables and disables exception requests.
     * Exceptions whose classes are not loaded yet are recorded as deferred
     * and requested when the class is prepared.
     */
    public void iprobe_private_set_signal_masks(int length) throws Exception
    {
        // length is the int that call_function read as the thread; it is not used here.
        EventRequestManager manager = vm.eventRequestManager();
        
        // Processing depends on whether this is the first time we've received this call.
        boolean first_time = false;
        // exceptionMasks stays null until the first call. On that call every 1 is applied and
        // every 0 is skipped, because nothing exists yet to remove.
        if (exceptionMasks == null) {
            //First time - every setting is applied.
            first_time = true;
            exceptionMasks = new int[exceptionNames.length];
        }

        // Skip the counts, they are not used.
        for (int i = 0; i < C_EXCPS; i++) {
            ib.readInt();
        }

        for (int i = 0; i < exceptionNames.length; i++) {
            int newSetting = ib.readInt();
            // After the first call only settings that changed are acted on, so sending 1 again
            // never creates a second request for the same class. The mask is stored before the
            // request is made, so a failure inside this try still records the new setting.
            if (!first_time && (exceptionMasks[i] == newSetting)) continue;
            try {
                String exName = exceptionNames[i];
                exceptionMasks[i] = newSetting;
                
                // The user-defined slot only keeps its mask, since it names no class to request.
                if (i == USER_DEF_EXCP) continue;
                
                if (newSetting == 1) {
                    //Catch specified exception by enabling an exception request.

                    //See if the exception class is loaded.
                    //If not, record the attempt for later.
                    List classes = vm.classesByName(exName);
                    if (classes.size() > 0) {
                        // These requests report caught exceptions only (caught true, uncaught
                        // false). Uncaught exceptions come from the request without a class made
                        // in launch_task and attach_task.
                        EventRequest request = manager.createExceptionRequest(
                            (ReferenceType) classes.get(0), true, false);
                        request.setSuspendPolicy(EventRequest.SUSPEND_ALL);
                        request.enable();
                        debugIO.debug("exception " + Integer.toString(i) + " [" + exName + "]" +
                            " will be caught");
                    } else {
                        debugIO.debug("deferring exception " + Integer.toString(i) + " [" + exName + "]");
                        // The stored name has to equal ReferenceType.name() exactly, because
                        // classPrepareEvent looks it up with indexOf on that name.
                        deferredExceptions.addElement(exName);
                    }
                } else if (!first_time) {
                    //Ignore specified exception.

                    //Find the deferral record if we have one.
                    int di = deferredExceptions.indexOf(exName);
                    if (di == -1) {
                        //Use the list of exception requests to find the one
                        //for this class and delete it.
                        Iterator iter = manager.exceptionRequests().iterator();
                        while (iter.hasNext()) {
                            ExceptionRequest er = (ExceptionRequest)iter.next();
                            ReferenceType et = er.exception();
                            if ((et!=null) && (et.name().equals(exName))) {
                                // Only the first request for the class is deleted.
                                manager.deleteEventRequest(er);
                                debugIO.debug("removed exception " + Integer.toString(i) + " [" + exName + "]");
                                break;
                            }
                        }
                    } else {
                        //Remove it.
                        deferredExceptions.removeElementAt(di);
                        debugIO.debug("removed deferred exception " + Integer.toString(i) + " [" + exName + "]");
                    }
                }
            } catch (Exception ex) {
                //Issue message to debug file.
                //Continue with next exception.
                debugIO.debugException(ex);
                debugIO.debug("mask " + Integer.toString(i));
            }
        }

        if (debugIO.debug_enabled()) {
            debugIO.debug("");
            debugIO.debug("Exceptions:");
            for (int i=0; i<deferredExceptions.size(); i++) {
                String exceptionName = (String)deferredExceptions.elementAt(i);
                debugIO.debug("  deferred exception " + exceptionName);
            }
            
            try {
                ExceptionRequest er;
                ReferenceType et;
                Iterator iter = manager.exceptionRequests().iterator();
                while (iter.hasNext()) {
                    er = (ExceptionRequest)iter.next();
                    et = er.exception();
                    if (et==null)
                        debugIO.debug("  all exceptions");
                    else
                        debugIO.debug("  exception " + et.name());
                    if (er.notifyCaught()) debugIO.debug("    notify caught");
                    if (er.notifyUncaught()) debugIO.debug("    notify uncaught");
                }
            } catch (Exception ex) {
                debugIO.debugException(ex);
            }
        }
        
        ob.writeInt(IPROBE.SUCCESS);
    }



    public void iprobe_private_get_class_list() throws Exception
    {
        List classList = vm.allClasses();
        debugIO.debug("  Output: Class count(" + Integer.toString(classList.size()) + ")");
        ob.writeInt(IPROBE.SUCCESS);
        ob.writeInt(classList.size());
        for (int i = 0; i < classList.size(); i++) {
            ob.writeUTF(classList.get(i) + ",");
        }
    }



    /**
     * Forces loading of a class by the JVM.
     * Return 0 for success. Return -13 if force failed.
     * Return -16 if the module is already in the list and
     * its load was already notified.
     */
    public void iprobe_private_force_class_load(int length) throws Exception
    {
        // length is the int that call_function read as the thread; here it is the byte length of
        // the class name that follows.
        byte[] nameBytes = new byte[length];
        ib.readFully(nameBytes);
        String className = new String(nameBytes);
        debugIO.debug("   Input: class name(" + className + ")" );

        //Check for module in list of loaded modules.
        master_module_list_node module = mml.find_module_by_name(className);
        // A known module that was not yet notified is notified now and counts as success. One
        // already notified gives -16 without loading anything.
        if (module != null) {
            if (!module.notified) {
                //Notify module as a side effect of force class load.
                debugIO.debug("sending module load event from force class load");
                mml.notify_module_loaded(module);
                ob.writeInt(IPROBE.SUCCESS);
            } else {
                //Module is already loaded.
                ob.writeInt(IPROBE.CLASS_ALREADY_LOADED);
            }
            return;
        }

        //Module is not currently loaded.
        //Force class to load and send error if class does not load.
        try {
            if(force_class_load(className)) {
                ob.writeInt(IPROBE.SUCCESS);
            } else {
                ob.writeInt(IPROBE.INTERNAL_ERROR);
            }
        } catch (Exception ex) {
            debugIO.debugException(ex);
            ob.writeInt(IPROBE.INTERNAL_ERROR);
        }
        
        return;
    }



    /**
     * Maps JDI thread status to relevant iprobe values.
     */
    public void iprobe_private_thread_status(int th) throws Exception
    {
        int th_2_stat;
        
        int handle = ib.readInt();
        
        debugIO.debug("   Input: thread(" + Integer.toString(handle) + ")");

        //Abort if thread is not found.
        master_thread_list_node mthread = mtl.find_thread_by_handle(handle);
        if (mthread == null) {
            //Return error to client:
            //  Thread not found.
            ob.writeInt(IPROBE.BAD_ARGUMENT);
            return;
        }

        ThreadReference thread = mthread.rthread;
        if (thread == null)
        {
            debugIO.debug("No thread reference for "+Integer.toString(handle));
            ob.writeInt(IPROBE.INTERNAL_ERROR);
            return;
        }
        
        // Status values 1 to 7 follow the order of the cases below. An unlisted status gives -13
        // followed by 1, unlike the earlier errors, which have no second int.
        switch(thread.status())
        {
        case ThreadReference.THREAD_STATUS_MONITOR:
            th_2_stat = 1;
            break;
        case ThreadReference.THREAD_STATUS_NOT_STARTED:
            th_2_stat = 2;
            break;
        case ThreadReference.THREAD_STATUS_RUNNING:
            th_2_stat = 3;
            break;
        case ThreadReference.THREAD_STATUS_SLEEPING:
            th_2_stat = 4;
            break;
        case ThreadReference.THREAD_STATUS_UNKNOWN:
            th_2_stat = 5;
            break;
        case ThreadReference.THREAD_STATUS_WAIT:
            th_2_stat = 6;
            break;
        case ThreadReference.THREAD_STATUS_ZOMBIE:
            th_2_stat = 7;
            break;
        default:
            //Return error to client:
            //  Unknown thread status.
            ob.writeInt(IPROBE.INTERNAL_ERROR);
            ob.writeInt(1);
            return;
        }
                   
        debugIO.debug("thread status is " + Integer.toString(th_2_stat));
        ob.writeInt(IPROBE.SUCCESS);
        ob.writeInt(1);
        ob.writeInt(th_2_stat);
    }



    /**
     * Returns the next queued console message from the target JVM.
     */
    public void iprobe_private_request_console_message() throws Exception
    {
        String mesg;

        mesg = cmq.dequeue_message();
        ob.writeInt(IPROBE.SUCCESS);
        ob.writeBytes(mesg);
    }



    /**
     * Removes a breakpoint from the vm.
     */
    public void iprobe_private_clear_breakpoints() throws Exception
    {
        int moduleHandle;
        int line;
        
        moduleHandle = ib.readInt();
        line = ib.readInt();

        debugIO.debug("   Input: module(" + Integer.toString(moduleHandle) + ")" +
            " line(" + Integer.toString(line) + ")");

        //Abort if module is not found.
        master_module_list_node module = mml.find_module_by_handle(moduleHandle);
        if (module == null) {
            //Return error to client:
            //  Module not found.
            ob.writeInt(IPROBE.BAD_ARGUMENT);
            return;
        }

        //Clear any specified breakpoints.
        try {
            EventRequestManager manager = vm.eventRequestManager();
            List bps = manager.breakpointRequests();
            BreakpointRequest br;
            
            for(int i=0; i<bps.size(); i++) {
                br = (BreakpointRequest) bps.get(i);
                Location loc = br.location();
                debugIO.debug("breakpoint at " + loc.toString());
                // Only the first request at this line in the module's class is deleted; several
                // requests at one line need repeated calls. The class is compared by reference to
                // module.rclass.
                if (loc.lineNumber() == line) {
                    if (loc.declaringType() == module.rclass) {
                        debugIO.debug("deleting bp at " + loc.toString());
                        manager.deleteEventRequest(br);
                        break;
                    }
                }
            }
            
            // 0 is sent whether or not a breakpoint matched.
            ob.writeInt(IPROBE.SUCCESS);
        } catch (Exception ex) {
            debugIO.debugException(ex);
            ob.writeInt(IPROBE.INTERNAL_ERROR);
        }
        
        return;
    }



    public void old_iprobe_private_clear_breakpoints() throws Exception
    {
        int moduleHandle;
        int line;
        
        moduleHandle = ib.readInt();
        line = ib.readInt();

        debugIO.debug("   Input: module(" + Integer.toString(moduleHandle) + ")" +
            " line(" + Integer.toString(line) + ")");

        //Abort if module is not found.
        master_module_list_node module = mml.find_module_by_handle(moduleHandle);
        if (module == null) {
            //Return error to client:
            //  Module not found.
            ob.writeInt(IPROBE.BAD_ARGUMENT);
            return;
        }

        // Matching is by source file, ignoring case. Module "Foo$Bar" and source "Foo.java" both
        // reduce to "Foo", so the line can match in any class of that file.
        String sourceName = module.name;
        int sdx = sourceName.lastIndexOf("$");
        if (sdx > 0) sourceName = sourceName.substring(0, sdx);

        //Clear any specified break points.
        EventRequestManager manager = vm.eventRequestManager();
        Iterator iter = manager.breakpointRequests().iterator();
        BreakpointRequest bp;
        Location loc;
        
        while (iter.hasNext()) {
            bp = (BreakpointRequest)iter.next();
            loc = bp.location();
            String theSource = loc.sourceName();
            if (theSource.endsWith(".java"))
                theSource = theSource.substring(0, theSource.length()-5);
            if (loc.lineNumber() == line && sourceName.equalsIgnoreCase(theSource)) {
                manager.deleteEventRequest(bp);
                debugIO.debug("deleted bp in " + theSource + " at line " + Integer.toString(line));
                break;
            }
        }

        ob.writeInt(IPROBE.SUCCESS);
        return;
    }



    /**
     * Sets a flag in the thread list to insure that the thread is marked as
     * frozen.
     */
    public void iprobe_private_freeze_thread() throws Exception
    {
        int handle;

        handle = ib.readInt();        
        debugIO.debug("   Input: thread(" + Integer.toString(handle) + ")");

        // Frozen is only a flag in the thread list, changed only while the VM is stopped.
        // step_thread refuses frozen threads, and request_threads reports them with negative
        // handles.
        if (running)
        {
            //Return error to client:
            //  Freeze not allowed while JVM is running.
            ob.writeInt(IPROBE.TASK_ACTIVE);
            return;
        }
        
        //Abort if thread is not found.
        master_thread_list_node mthread = mtl.find_thread_by_handle(handle);
        if (mthread == null) {
            //Return error to client:
            //  Thread not found.
            ob.writeInt(IPROBE.BAD_ARGUMENT);
            return;
        }

        //Set frozen flag.
        if (mthread.rthread==null)
        {
            //Return error to client:
            //  No thread reference for this thread.
            ob.writeInt(IPROBE.INTERNAL_ERROR);
            return;
        }
        else if (mthread.frozen)
        {
            //Return error to client:
            //  Thread already frozen.
            ob.writeInt(IPROBE.THREAD_INACTIVE);
            return;
        }
        else
            mthread.frozen = true;
        
        ob.writeInt(IPROBE.SUCCESS);
    }



    /**
     * Halts the target task.
     */
    public void iprobe_private_halt_task() throws Exception
    {
        halt_task(false);
        ob.writeInt(IPROBE.SUCCESS);
    }



    /**
     * Launches a new JVM process running the given program and starts
     * an event reader thread for it.
     */
    public void iprobe_private_launch_then_attach() throws Exception
    {
        try {
            int lenCmdLine, lenOptions, lenJvmOptions;
            String cmdLine, option, command;

            // Request layout: three lengths (command, options, JVM options), then the bytes of
            // each in that order. A field with length zero has no bytes.
            lenCmdLine = ib.readInt();
            lenOptions = ib.readInt();
            lenJvmOptions = ib.readInt();

            byte[] b = new byte[lenCmdLine];
            ib.readFully(b);
            command = new String(b);

            int argCount = 0;
            StringTokenizer options = null;
            if (lenOptions != 0) {
                b = new byte[lenOptions];
                ib.readFully(b);
                // Options are split on whitespace and rejoined with single spaces. Command "Hello"
                // with options "a  b" gives cmdLine "Hello a b", while "Hello" alone is passed as
                // the program class.
                options = new StringTokenizer(new String(b));
                argCount = options.countTokens();
            }

            cmdLine = command;
            for (int i=0; i < argCount; i++) {
                option = options.nextToken();
                cmdLine = cmdLine + " " + option;
            }
            
            String jvmOptions = null;
            if (lenJvmOptions != 0) {
                b = new byte[lenJvmOptions];
                ib.readFully(b);
                jvmOptions = new String(b);
            }

            //Create a JVM process.
            if (launch_task(command, cmdLine, jvmOptions)) {
                // The event reader starts only after a successful launch, when launch_task has
                // left vm set.
                eventReaderThread = startEventReader();
                ob.writeInt(IPROBE.SUCCESS);
            } else {
                //Process was not created.
                ob.writeInt(IPROBE.NOTHING_AVAILABLE);
            }
        } catch (Exception ex) {
            debugIO.debugException(ex);
            ob.writeInt(IPROBE.NOTHING_AVAILABLE);
        }
    }



    /**
     * Returns all queued events. If there are none, returns an error
     * telling whether the VM is running.
     */
    public void iprobe_private_query_all_events() throws Exception
    {
        event ev;

        debugIO.debug("queue size " + Integer.toString(eq.size())
            + ", running " + Boolean.toString(running));

        if (!eq.isEmpty()) {
            int i;
            int n;
            
            // Reply: 0, the count, then that many events in queue order.
            n = eq.size();
            ob.writeInt(IPROBE.SUCCESS);
            ob.writeInt(n);
            for (i=0; i<n; i++) {
                ev = eq.dequeue_event();   
                ob.writeEvent(ev);
            }
            return;
        }

        //Check running flag.
        if (running) {
            //Return error to client:
            //  VM is running.
            ob.writeInt(IPROBE.TASK_ACTIVE);
        } else {
            //Return error to client:
            //  There are no events to process.
            ob.writeInt(IPROBE.TASK_INACTIVE);
        }
    }



    /**
     * Acquire stack information for the specified thread.
     * The returned value will be a single stack record. All
     * other records will be ignored.
     */
    public void iprobe_private_read_all_gprs() throws Exception
    {
        int th;
        int moduleHandle;
        int lineNo;
        int pc;
        int fi;
        
        th = ib.readInt();

        debugIO.debug("   Input: thread(" + Integer.toString(th) + ")");

        master_thread_list_node mthread = mtl.find_thread_by_handle(th);
        if (mthread == null) {
            //Return error to client:
            //  Thread not found.
            ob.writeInt(IPROBE.BAD_ARGUMENT);
            return;
        }
        
        try {
            List frames = mthread.rthread.frames();
            int i = frames.size();
            int firstFrame = 0;
            StackFrame f = (StackFrame) frames.get(firstFrame);
            
            // A top frame with code index 0 or -1 and line -1 is taken as a native method and
            // skipped, so the next frame is reported.
            if ((i > 0) && ((f.location().codeIndex() == -1) || (f.location().codeIndex() == 0)) && (f.location().lineNumber() == -1)) {
                //Skip a native method entry at the top of the stack.
                debugIO.debug("read_all_gprs 3.5 detected native call stack entry");
                firstFrame++;
            }
            
            if (i == 0) {
                //Return error to client:
                //  Stack is empty.
                ob.writeInt(IPROBE.NOTHING_AVAILABLE);
                return;
            } else {
                f = (StackFrame) frames.get(firstFrame);
                Location fLoc = f.location();
                lineNo = fLoc.lineNumber();
                pc = (int)fLoc.codeIndex();
                // The module is looked up by the unique ID of the Class object of the frame's
                // declaring type.
                moduleHandle = mml.find_module_by_id(
                    (int)f.location().declaringType().classObject().uniqueID()).handle;
                // fi counts frames from the bottom of the stack up to the reported one. With 5
                // frames and a native top frame, fi is 4.
                fi = i - firstFrame;
            }
            
            debugIO.debug("  Output: module(" + Integer.toString(moduleHandle) + ")" +
                " line(" + Integer.toString(lineNo) + ")" + " pc(" + Integer.toString(pc) + ")" +
                " fi(" + Integer.toString(fi) + ")");
            ob.writeInt(IPROBE.SUCCESS);
            ob.writeInt(moduleHandle);
            ob.writeInt(lineNo);
            ob.writeInt(pc);
            ob.writeInt(fi);

        } catch (Exception ex) {
            debugIO.debug("exception in read_all_gprs");
            debugIO.debugException(ex);
            DEBUG_THREADS(vm, true);
            ob.reset();
            //Return error to client:
            //  Unexpected exception while reading values for registers.
            ob.writeInt(IPROBE.NOTHING_AVAILABLE);
        }
    }



    public void iprobe_private_read_data() throws Exception
    {
        int th;
        int fi;
        int ln;
        int moduleHandle;
        
        th = ib.readInt();
        fi = ib.readInt();

        debugIO.debug("   Input: thread(" + Integer.toString(th) + ")" +
            " index(" + Integer.toString(fi) + ")");

        //Abort if thread is not found.
        master_thread_list_node mthread = mtl.find_thread_by_handle(th);
        if (mthread == null) {
            //Return error to client:
            //  Thread not found.
            ob.writeInt(IPROBE.BAD_ARGUMENT);
            return;
        }

        try {
            List frames = mthread.rthread.frames();
            int i = frames.size();

            if (fi > i) {
                //Return error to client:
                //  Frame index is greater than the stack.
                ob.writeInt(IPROBE.BAD_ARGUMENT);
                return;
            } else if (i == 0) {
                //Return error to client:
                //  Stack is empty.
                ob.writeInt(IPROBE.NOTHING_AVAILABLE);
                return;
            } else {
                // fi counts from the bottom, as in read_all_gprs. Frame frames.get(i - fi) means
                // fi equal to the frame count selects the top frame, and 1 selects the bottom one.
                StackFrame f = (StackFrame) frames.get(i - fi);
                ReferenceType rt = f.location().declaringType();
                ln = f.location().lineNumber();
                int pc = (int)f.location().codeIndex();
                moduleHandle = mml.find_module_and_add(rt, true).handle;
                
                debugIO.debug("  Output: module(" + Integer.toString(moduleHandle) + ")" +
                    " line(" + Integer.toString(ln) + ")" + " pc(" + Integer.toString(pc) + ")");
                ob.writeInt(IPROBE.SUCCESS);
                ob.writeInt(moduleHandle);
                ob.writeInt(ln);
                ob.writeInt(pc);
            }
        } catch (Exception ex) {
            debugIO.debugException(ex);
            ob.reset();
            //Return error to client:
            //  Unexpected exception while reading frame data.
            ob.writeInt(IPROBE.NOTHING_AVAILABLE);
        }
    }



    public void iprobe_private_request_module_info() throws Exception
    {
        int moduleHandle;

        moduleHandle = ib.readInt();

        debugIO.debug("   Input: module(" + Integer.toString(moduleHandle) + ")");

        //Abort if module is not found.
        master_module_list_node module = mml.find_module_by_handle(moduleHandle);
        if (module == null) {
            //Return error to client:
            //  Module not found.
            ob.writeInt(IPROBE.BAD_ARGUMENT);
            return;
        }

        // Names over 256 characters get -7. Otherwise the reply is 0, the handle, the name bytes
        // and a terminating zero byte.
        if (module.name.length() > 256) {
            //Return error to client:
            //  Module name is too long.
            ob.writeInt(IPROBE.NO_RESOURCE);
            return;
        }
        ob.writeInt(IPROBE.SUCCESS);
        ob.writeInt(module.handle);
        ob.writeBytes(module.name);
        ob.writeByte(0);
    }



    /**
     * Returns the handles of the modules that have been notified to the client.
     */
    public void iprobe_private_request_modules() throws Exception
    {
        master_module_list_node module;
        int notifiedCount = 0;
        
        Enumeration en = mml.elements();

        if (vm==null) {
            //Return error to client:
            //  The target is not launched or attached.
            ob.writeInt(IPROBE.NOTHING_AVAILABLE);
            return;
        }
        
        //Count notified modules to see how many are being returned.
        while (en.hasMoreElements()) {
            module = (master_module_list_node)en.nextElement();
            if (module.notified)
                notifiedCount++;
        }
        
        debugIO.debug("  Output: module count(" + Integer.toString(notifiedCount) + ")");

        //Send the result back.
        ob.writeInt(IPROBE.SUCCESS);
        ob.writeInt(notifiedCount);
        
        en = mml.elements();
        
        while (en.hasMoreElements()) {
            module = (master_module_list_node)en.nextElement();
            if (module.notified) {
                ob.writeInt(module.handle);
                debugIO.debug("wrote handle " + Integer.toString(module.handle));
            } else {
                debugIO.debug("skipped handle " + Integer.toString(module.handle));
            }
        }
    }



    /**
     * Processes a text command sent by the client.
     */
    public void iprobe_private_request_passthrough() throws Exception
    {
        int size;
        String command;
        
        size = ib.readInt();
        byte[] b = new byte[size];
        ib.readFully(b);
        command = new String(b);   

        debugIO.debug("   Input: command(" + command + ")" );

        try {
            String rs = null;

            // The prefix lengths match the substring offsets: "set CAT_MODULE_LIST=" is 20
            // characters, "CLASS_EXCLUDE:" 14 and "CONSOLE:" 8. The expression check comes before
            // CONSOLE:, and text that matches nothing still gets OK.
            if (command.startsWith("set CAT_MODULE_LIST=")) {
                mml.module_filter = command.substring(20);
            } else if(command.startsWith("CLASS_EXCLUDE:")) {
                class_exclude_string = command.substring(14);
            } else if(ee.is_expression_request(command)) {
                rs = ee.handle_request(command);
            } else if(command.startsWith("CONSOLE:")) {
                String consoleMessage = command.substring(8);
                consolePut(consoleMessage);
            }

            if(rs == null) {                 
                rs = "OK";
            }

            ob.writeInt(IPROBE.SUCCESS);
            ob.writeBytes(rs);
        } catch (Exception ex) {
            debugIO.debugException(ex);
            ob.reset();
            //Return error to client:
            //  Unexpected exception while processing the command.
            ob.writeInt(IPROBE.INTERNAL_ERROR);
        }
    }



    /**
     * Return list of threads running in the Java virtual machine.
     */
    public void iprobe_private_request_threads() throws Exception
    {
        master_thread_list_node thread;

        if (vm==null) {
            //Return error to client:
            //  The target is not launched or attached.
            ob.writeInt(IPROBE.NOTHING_AVAILABLE);
            return;
        }
        
        try {
            debugIO.debug("  Output: thread count(" + Integer.toString(mtl.size()) + ")");
            ob.writeInt(IPROBE.SUCCESS);
            ob.writeInt(mtl.size());
            // A frozen thread is sent with its handle negated, so frozen handle 7 arrives as -7.
            // The count includes frozen threads.
            for (Enumeration e = mtl.elements(); e.hasMoreElements();) {
                thread = (master_thread_list_node)e.nextElement();
                if (thread.rthread == null)
                    debugIO.debug("rthread null");

                //Indicate if thread is frozen by returning a
                //negative handle.
                if (thread.frozen)
                    ob.writeInt(-thread.handle);
                else
                    ob.writeInt(thread.handle);
            }
        } catch (Exception ex) {
            debugIO.debugException(ex);
            ob.reset();
            //Return error to client:
            //  Unexpected exception while getting list of threads.
            ob.writeInt(IPROBE.INTERNAL_ERROR);
        }
    }



    public void iprobe_private_resume() throws Exception
    {
        if (vm==null) {
            //Return error to client:
            //  The target is not launched or attached.
            ob.writeInt(IPROBE.NOT_SUPPORTED);
            return;
        }
        resumeJVM(true);
        ob.writeInt(IPROBE.SUCCESS);
        ob.writeInt(IPROBE.PRIVATE_RESUME);
    }



    /**
     * Adds a breakpoint to the vm.
     */
    public void iprobe_private_set_breakpoints() throws Exception
    {
        int moduleHandle;
        int line;

        moduleHandle = ib.readInt();
        line = ib.readInt();

        debugIO.debug("   Input: module(" + Integer.toString(moduleHandle) + ")" +
            " line(" + Integer.toString(line) + ")");

        //Abort if module is not found.
        master_module_list_node module = mml.find_module_by_handle(moduleHandle);
        if (module == null) {
            //Return error to client:
            //  Module not found.
            ob.writeInt(IPROBE.BAD_ARGUMENT);
            return;
        }
        
        try {
            EventRequestManager manager = vm.eventRequestManager();
            List locations = module.rclass.locationsOfLine(line);
            Location loc;
            // Only the first location of the line gets a breakpoint; a line with no code gives -5.
            if(locations.size() == 0) {
                debugIO.debug("line not found for breakpoint");
                ob.writeInt(IPROBE.BAD_ARGUMENT);
                return;
            }
            loc = (Location) locations.get(0);
            EventRequest bpReq = manager.createBreakpointRequest(loc);
            bpReq.setSuspendPolicy(EventRequest.SUSPEND_ALL);
            bpReq.enable();
            ob.writeInt(IPROBE.SUCCESS);
        } catch (Exception ex) {
            debugIO.debugException(ex);
            ob.reset();
            //Return error to client:
            //  Unexpected exception while setting breakpoint.
            ob.writeInt(IPROBE.INTERNAL_ERROR);
        }
    }



    public void iprobe_private_step_thread() throws Exception
    {
        int th;

        th = ib.readInt();

        debugIO.debug("   Input: thread(" + Integer.toString(th) + ")");

        if (vm==null) {
            //Return error to client:
            //  The target is not launched or attached.
            ob.writeInt(IPROBE.BAD_ARGUMENT);
            ob.writeInt(IPROBE.PRIVATE_STEP_THREAD);
            return;
        }

        try {
            //Abort if thread is not found.
            master_thread_list_node mthread = mtl.find_thread_by_handle(th);
            if (mthread == null) {
                //Return error to client:
                //  Thread not found.
                ob.writeInt(IPROBE.BAD_ARGUMENT);
                ob.writeInt(IPROBE.PRIVATE_STEP_THREAD);
                return;
            }

            //Do not allow step on a frozen thread.
            if (mthread.frozen) {
                //Return error to client:
                //  Can't step on a frozen thread.
                ob.writeInt(IPROBE.THREAD_INACTIVE);
                ob.writeInt(IPROBE.PRIVATE_STEP_THREAD);
                return;
            }

            //Remove any existing step requests.
            clear_step_requests(null);
            
            //Create a new step request for this thread.
            EventRequestManager manager = vm.eventRequestManager();
            // STEP_MIN with STEP_INTO stops at the next location in any method. This request has
            // no line step property, so stepEvent reports it as event 4.
            EventRequest seq = manager.createStepRequest(mthread.rthread,
                StepRequest.STEP_MIN, StepRequest.STEP_INTO);
            seq.addCountFilter(1);
            seq.setSuspendPolicy(EventRequest.SUSPEND_ALL);
            seq.enable();
            
            //Allow VM to run.
            resumeJVM(true);
            // 29 is this command's dispatch code and follows the status in every reply of this
            // method.
            ob.writeInt(IPROBE.SUCCESS);
            ob.writeInt(IPROBE.PRIVATE_STEP_THREAD);
        } catch (Exception ex) {
            debugIO.debugException(ex);
            ob.reset();
            //Return error to client:
            //  Unexpected exception while stepping thread.
            ob.writeInt(IPROBE.INTERNAL_ERROR);
            ob.writeInt(IPROBE.PRIVATE_STEP_THREAD);
            return;
        }
    }



    /**
     * Terminates the task. Returns normally.
     */
    public void iprobe_private_terminate_task() throws Exception
    {
        terminate_task();
        debugIO.debug("iprobe_private_terminate_task done");
        ob.writeInt(IPROBE.SUCCESS);
    }



    /**
     * Clears the frozen flag of the thread in the thread list.
     */
    public void iprobe_private_thaw_thread() throws Exception
    {
        int handle;
        
        handle = ib.readInt();        
        debugIO.debug("   Input: thread(" + Integer.toString(handle) + ")");

        // Same rule as freeze: the flag changes only while the VM is stopped.
        if (running) {
            //Return error to client:
            //  Thaw not allowed while JVM is running.
            ob.writeInt(IPROBE.TASK_ACTIVE);
            return;
        }
        
        //Abort if thread is not found.
        master_thread_list_node mthread = mtl.find_thread_by_handle(handle);
        if (mthread == null) {
            //Return error to client:
            //  Thread not found.
            ob.writeInt(IPROBE.BAD_ARGUMENT);
            return;
        }

        //Clear frozen flag.
        if (mthread.rthread==null) {
            //Return error to client:
            //  No thread reference for this thread.
            ob.writeInt(IPROBE.INTERNAL_ERROR);
            return;
        }
        else if (!mthread.frozen) {
            //Return error to client:
            //  Thread is not frozen.
            ob.writeInt(IPROBE.THREAD_ACTIVE);
            return;
        }
        else
            mthread.frozen = false;
        
        ob.writeInt(IPROBE.SUCCESS);
    }



    /**
     * Returns thread, module, line and pc of the top frame of the thread.
     */
    private final execInfo getInfo(ThreadReference rthread) throws Exception
    {
        execInfo e = new execInfo();
        // The top frame, index 0, supplies module, line and pc. The thread and class are looked up
        // with find_thread_and_add and find_module_and_add, so that their handles can go into the
        // event.
        StackFrame f = (StackFrame) rthread.frames().get(0);
        Location fLoc = f.location();
        
        e.thread = mtl.find_thread_and_add(rthread);
        e.module = mml.find_module_and_add(fLoc.declaringType(), false);
        e.line = fLoc.lineNumber();
        e.pc = (int) fLoc.codeIndex();
        
        return e;
    }



    public void breakpointEvent(BreakpointEvent theEvent)
    {
        execInfo e;
        
        try {
            //Queue event (events are always queued).
            e = getInfo(theEvent.thread());
            // Breakpoints queue event 5 with a last field of 0; exceptions put the biased
            // exception index there.
            eq.enqueue_event(new event(IPROBE.EVENT_BREAKPOINT,
                e.module.handle, e.thread.handle, e.line, e.pc,0));                

            //Clear all step requests.
            clear_step_requests(null);

            //If the thread is suspended more than once, resume the VM.
            if (theEvent.thread().suspendCount() > 1) {
                debugIO.debug("thread has suspend count > 1, resuming");
                vm.resume();
            } else if (running) {
                //Send event directly to client.
                JVMstopped();
                // JVMstopped has already cleared running, so a later query_all_events sees the VM
                // as stopped. The event sent here is the head of the queue, which may be an older
                // one still ahead of the event just queued.
                event iev = eq.dequeue_event();
                if(iev != null) {
                    ob.writeInt(IPROBE.SUCCESS);
                    ob.writeEvent(iev);
                    cl.sendBlock(ob);
                }
            }
        } catch (Exception ex) {
            debugIO.debugException(ex);
        }
    }



    /**
     * Use exceptionNames array to map exception event to jprobe's defined
     * exception names. Exceptions that are not in the list are
     * user-defined.
     */
    public void exceptionEvent(ExceptionEvent theEvent)
    {
        int cex = USER_DEF_EXCP;    //currently active exception
        
        try {
            //See if the current exception is one of the predefined ones
            //by looking for it in the exceptionNames array. If we get a
            //match record the index.
            String exName = theEvent.exception().referenceType().name();
            execInfo e = getInfo(theEvent.thread());
            
            for (int i = 0; i < exceptionNames.length; i++) {
                // Matching is by substring, and the first entry in array order wins. A name that
                // contains an entry maps to that entry. For example,
                // java.lang.ExceptionInInitializerError contains "java.lang.Exception", so it gets
                // index 14 and is reported as 14 + 32 = 46. A name that matches nothing keeps
                // USER_DEF_EXCP and is reported as 85.
                if (exName.indexOf(exceptionNames[i]) >= 0) {
                    cex = i;
                    break;
                }
            }

            //Queue event (events are always queued).
            eq.enqueue_event(new event(IPROBE.EVENT_PERSONALITY_EXCEPTION,
                e.module.handle, e.thread.handle, e.line, e.pc, cex + ICAT_BIAS));                

            //Clear all step requests.
            clear_step_requests(null);

            //If the thread is suspended more than once, resume the VM.
            if (theEvent.thread().suspendCount() > 1) {
                debugIO.debug("thread has suspend count > 1, resuming");
                vm.resume();
            } else if (running) {
                //Send event directly to client.
                JVMstopped();
                event iev = eq.dequeue_event();
                if(iev != null) {
                    ob.writeInt(IPROBE.SUCCESS);
                    ob.writeEvent(iev);
                    cl.sendBlock(ob);
                }
            }
        } catch (Exception ex) {
            debugIO.debugException(ex);
        }
    }

    
    
    public void stepEvent(StepEvent theEvent)
    {
        execInfo e;
        
        try {
            //Queue event (events are always queued).
            e = getInfo(theEvent.thread());
            boolean lineStep = false;

            //Line steps are reported as breakpoint events.
            if(workaround_step_request_size) {
                // Only requests made by iprobe_private_special_resume carry this property.
                if(theEvent.request() != null &&
                  (theEvent.request() instanceof StepRequest) &&
                  theEvent.request().getProperty(workaround_line_step_key) != null)
                {
                    lineStep = true;
                }
            }

            if(lineStep) {
                eq.enqueue_event(new event(IPROBE.EVENT_BREAKPOINT,
                    e.module.handle, e.thread.handle, e.line, e.pc,0));                
            } else {
                  eq.enqueue_event(new event(IPROBE.EVENT_STEP,
                      e.module.handle, e.thread.handle, e.line, e.pc,0));                
            }

            //If the thread is suspended more than once, resume the VM.
            if (theEvent.thread().suspendCount() > 1) {
                debugIO.debug("thread has suspend count > 1, resuming");
                vm.resume();
            } else if (running) {
                //Send event directly to client.
                JVMstopped();
                event iev = eq.dequeue_event();
                if(iev != null) {
                    ob.writeInt(IPROBE.SUCCESS);
                    ob.writeEvent(iev);
                    cl.sendBlock(ob);
                }
            }
        } catch (Exception ex) {
            debugIO.debugException(ex);
        }
    }

    
    /**
     *  Handles the death of the target VM: clears the module and thread
     *  lists and queues a VM death event.
     */
    public void deathEvent(VMDeathEvent theEvent)
    {
        try {
            Enumeration mllen = mml.elements();
            while (mllen.hasMoreElements()) {
                mml.delete_module((master_module_list_node) mllen.nextElement());
            }
            Enumeration mtlen = mtl.elements();
            while (mtlen.hasMoreElements()) {
                mtl.delete_thread((master_thread_list_node) mtlen.nextElement());
            }

            // The all-zero event 0 marks the VM's death. It is sent at once only if the VM was
            // running; otherwise it waits for query_all_events.
            eq.enqueue_event(new event(IPROBE.EVENT_TASK_END,0,0,0,0,0));

            if (running) {
                event iev = eq.dequeue_event();
                if (iev != null) {
                    ob.writeInt(IPROBE.SUCCESS);
                    ob.writeEvent(iev);
                    cl.sendBlock(ob);
                }
            }
        } catch (Exception ex) {
            debugIO.debugException(ex);
            try {
                //Send error to client if the VM was running.
                if (running) {
                    // The error goes out only when the client is not waiting on a command reply,
                    // that is, while the VM runs.
                    ob.writeInt(IPROBE.INTERNAL_ERROR);
                    cl.sendBlock(ob);
                }
            } catch (Exception subEx) {
                debugIO.debugException(subEx);
            }
        }
    }



    public void classPrepareEvent(ClassPrepareEvent theEvent)
    {
        try {
            //Add class to module list.
            ReferenceType rf = theEvent.referenceType();
            debugIO.debug("Class prepare for " + rf.name());
            mml.find_module_and_add(rf, true);

            //Add exception requests for any enabled exceptions that were
            //previously deferred.
            int di = deferredExceptions.indexOf(rf.name());
            if (di != -1) {
                try {
                    debugIO.debug("Adding exception request for " + rf.name());
                    deferredExceptions.removeElementAt(di);

                    EventRequest er = vm.eventRequestManager().createExceptionRequest(
                        rf, true, false);
                    er.setSuspendPolicy(EventRequest.SUSPEND_ALL);
				    er.enable();
                } catch (Exception ex) {
                    debugIO.debugException(ex);
                }
            }
            
            //If the thread is suspended more than once, resume the VM.
            if (theEvent.thread().suspendCount() > 1) {
                debugIO.debug("thread has suspend count > 1, resuming");
                vm.resume();
            } else if (running) {
                //Send event if one is queued, otherwise resume.
                event iev = eq.dequeue_event();
                // A class load alone does not stop the target. If nothing is waiting in the queue,
                // the VM is resumed at once and running stays true.
                if (iev != null) {
                    JVMstopped();
                    ob.writeInt(IPROBE.SUCCESS);
                    ob.writeEvent(iev);
                    cl.sendBlock(ob);
                } else {
                    vm.resume();
                }
            }
        } catch (Exception ex) {
            debugIO.debugException(ex);
        }
    }



    public void threadDeathEvent(ThreadDeathEvent theEvent)
    {
        try {
            //If the thread is suspended more than once, resume the VM.
            if (theEvent.thread().suspendCount() > 1) {
                debugIO.debug("thread has suspend count > 1, resuming");
                vm.resume();
            } else if (running) {
                //Send event if one is queued, otherwise resume.
                event iev = eq.dequeue_event();
                if (iev != null) {
                    JVMstopped();
                    ob.writeInt(IPROBE.SUCCESS);
                    // Same rule as classPrepareEvent: the VM stays stopped only when an event is
                    // waiting.
                    ob.writeEvent(iev);
                    cl.sendBlock(ob);
                } else {
			vm.resume();
		}
            }
        } catch (Exception ex) {
            debugIO.debugException(ex);
        }
    }



    public void threadStartEvent(ThreadStartEvent theEvent)
    {
        try {
            //If the thread is suspended more than once, resume the VM.
            if (theEvent.thread().suspendCount() > 1) {
                debugIO.debug("thread has suspend count > 1, resuming");
                vm.resume();
            } else if (running) {
                //Send event if one is queued, otherwise resume.
                JVMstopped();
                // Unlike the breakpoint, exception and step handlers, this one calls JVMstopped
                // before the queue is checked. So the resume below goes through resumeJVM(false),
                // which sets running again and keeps the lists JVMstopped just rebuilt.
                event iev = eq.dequeue_event();
                if (iev != null) {
                    ob.writeInt(IPROBE.SUCCESS);
                    ob.writeEvent(iev);
                    cl.sendBlock(ob);
                } else {
                    resumeJVM(false);
                }
            }
        } catch (Exception ex) {
            debugIO.debugException(ex);
        }
    }



    public void disconnectEvent(VMDisconnectEvent theEvent)
    {
        //For this event the vm is already gone, so there's nothing
        //to kill or resume.
        running = false;
        // Clearing vm stops the output readers at their next line and makes request_threads and
        // request_modules answer -14.
        vm = null;
        JVMstopped();
    }



    /**
     * Allow the jvm running under dalretec to resume execution
     */
    public void resumeJVM(boolean clearLists) {
        
        debugIO.debug("resumeJVM called");
        DEBUG_THREADS(vm, false);
        // Command paths pass true; threadStartEvent passes false. vm and ee must already be set by
        // launch_task or attach_task.
        if (clearLists) {
            mml.clear();
            mtl.clear();
            ee.prepare_for_execution();
        }
        running = true;
        vm.resume();

    }

  
    /**
     * Marks the jvm as stopped and refreshes the thread and module lists.
     */
    public void JVMstopped() {
        debugIO.debug("JVMstopped called");
        running = false;
        if (vm != null) {
            DEBUG_THREADS(vm, false);
            mtl.refresh(vm);
            mml.refresh(vm);
        }
    }

    /**
     * Creates a thread to read stderr from the target virtual machine
     * and queue it as console messages.
     */
    public Thread startErrorOutputReader(final InputStream stderr) {
        final Thread errorOutputReader = new Thread("ErrorOutputReader") {
            public void run() {
                try {
                    InputStreamReader isr = new InputStreamReader(stderr);
                    BufferedReader in = new BufferedReader(isr);
                    String msg;
                    while ((msg=in.readLine()) != null){
                        debugIO.debug(msg);
                        synchronized(inCall)
                        {
                            //Stop reading once the VM is gone.
                            if (vm==null) break;
                            // Each line becomes one console message plus one event 13, which tells
                            // the client there is output to fetch with request console message.
                            cmq.enqueue_message(msg);
                            eq.enqueue_event(new event(IPROBE.EVENT_CONSOLE_MSG_ENQUEUED,
                                0, 0, 0, 0,0));
                        }
                    }
                } catch (InterruptedIOException ex) {
                    debugIO.debug("errorOutputReader interrupted");
                } catch (IOException ex) {
                    debugIO.debug("ErrorOutputReader exception");
                    debugIO.debugException(ex);
                }
                debugIO.debug("ErrorOutputReader exiting");
            }
        };

        errorOutputReader.start();
        return errorOutputReader;
    }



    /**
     * Creates a thread to read console output of the target virtual machine
     * and queue it as console messages.
     */
    public Thread startConsoleOutputReader(final InputStream stdout) {
        final Thread consoleOutputReader = new Thread("ConsoleOutputReader") {
            public void run() {
            try {
                InputStreamReader isr = new InputStreamReader(stdout);
                BufferedReader in = new BufferedReader(isr);
                String msg;
                while ((msg=in.readLine()) != null){
                    debugIO.debug(msg);
                    synchronized(inCall)
                    {
                        //Stop reading once the VM is gone.
                        if (vm==null) break;
                        // Same rule as the error reader: one message and one event 13 per line.
                        cmq.enqueue_message(msg);
                        eq.enqueue_event(new event(IPROBE.EVENT_CONSOLE_MSG_ENQUEUED,
                            0, 0, 0, 0,0));
                    }
                } 
            } catch (InterruptedIOException ex) {
                debugIO.debug("consoleOutputReader interrupted");
            } catch (IOException ex) {
                debugIO.debug("ConsoleOutputReader exception");
                debugIO.debugException(ex);
            }
            debugIO.debug("ConsoleOutputReader exiting");
            }
        };
        consoleOutputReader.start();
        return consoleOutputReader;
    }



    /**
     * Creates a thread to handle the target process
     * events received from the JDI libraries. The thread
     * ends when the VM disconnects.
     */
    public Thread startEventReader() {
        final Thread eventReader = new Thread("EventReader") {
            public void run() {
                Thread errorOutputReader = null;
                Thread consoleOutputReader = null;
                try {
                    // Only a launched VM has a process, so an attached one gets no output readers.
                    Process proc = vm.process();
                    if (proc != null) {
                        errorOutputReader = startErrorOutputReader(proc.getErrorStream());
                        consoleOutputReader = startConsoleOutputReader(proc.getInputStream());
                    }
                } catch (Exception ex) {
                    debugIO.debugException(ex);
                }

                try {
                    boolean terminate = false;
                    EventSet currEvents;

                    while (!terminate) {
                        debugIO.debug("Waiting for EventSet");
                        currEvents = vm.eventQueue().remove();

                        //Dump all events to debug.
                        debugIO.debug("");
                        debugIO.debug("Got EventSet");
                        EventIterator ei = currEvents.eventIterator();
                        boolean dumpThreads = true;
                        while (ei.hasNext()) {
                            Event e = ei.nextEvent();
                            // Thread state is not dumped for sets that report VM death or
                            // disconnect.
                            if (e instanceof VMDeathEvent || e instanceof VMDisconnectEvent)
                                dumpThreads = false;
                            debugIO.debug("  received event: " + e.toString());
                        }
                        if (dumpThreads)
                            DEBUG_THREADS(vm, false);

                        //Only the first event of the set is processed.
                        synchronized(inCall) {
                            Event theEvent = currEvents.eventIterator().nextEvent();
                            debugIO.debug("");
                            debugIO.debug("processing event: " + theEvent.toString());

                            //Build up appropriate event structure and queue the event.
                            if (theEvent instanceof ExceptionEvent) {
                                exceptionEvent((ExceptionEvent)theEvent);
                            } else if (theEvent instanceof BreakpointEvent) {
                                breakpointEvent((BreakpointEvent)theEvent);
                            } else if (theEvent instanceof StepEvent) {
                                stepEvent((StepEvent)theEvent);
                            } else if (theEvent instanceof ClassPrepareEvent) {
                                classPrepareEvent((ClassPrepareEvent)theEvent);
                            } else if (theEvent instanceof ThreadStartEvent) {
                                threadStartEvent((ThreadStartEvent)theEvent);
                            } else if (theEvent instanceof ThreadDeathEvent) {
                                threadDeathEvent((ThreadDeathEvent)theEvent);
                            } else if (theEvent instanceof VMDeathEvent) {
                                deathEvent((VMDeathEvent)theEvent);
                            } else if (theEvent instanceof VMDisconnectEvent) {                             
                                disconnectEvent((VMDisconnectEvent)theEvent);
                                // The reader ends only after a disconnect; VM death alone keeps it
                                // reading.
                                terminate = true;
                            } else {
                                debugIO.debug("event was not an instance of an event in the list");
                            }
                            
                        }
                    }
                } catch (InterruptedException ex) {
                    debugIO.debug("EventReader interrupted");
                } catch (Exception ex) {
                    debugIO.debug("EventReader exception");
                    debugIO.debugException(ex);
                }

                debugIO.debug("EventReader out of while loop");
                
                //On Linux, interrupt the output reader threads.
                String os = System.getProperty("os.name");
                // Only on Linux are the output readers interrupted. An interrupt does not end a
                // blocking read of the target's output, so they are not waited for: they end at
                // end of stream, once the process is destroyed, or at the first line read after vm
                // is cleared.
                if (os.compareTo("Linux"  ) == 0)
                {
                    try {
                        if (errorOutputReader.isAlive()) {
                            debugIO.debug("Interrupting errorOutputReader thread");
                            errorOutputReader.interrupt();
                        }
                    } catch (Exception ex) {
                        debugIO.debugException(ex);
                    }

                    try {
                        if (consoleOutputReader.isAlive()) {
                            debugIO.debug("Interrupting consoleOutputReader thread");
                            consoleOutputReader.interrupt();
                        }
                    } catch (Exception ex) {
                        debugIO.debugException(ex);
                    }
                }

                debugIO.debug("EventReader exiting");
            }
        };

        eventReader.start();
        return eventReader;
    }



    /*
     * Adds a class exclusion filter to the step request for each name in
     * class_exclude_string. Names are separated by spaces, commas or semicolons.
     */
    public void excludeClasses(StepRequest seq)
    {
        // len counts the characters of the current name. A separator adds the name before it, and
        // the last character of the string adds the final name. "a.*,b.*" gives filters "a.*" and
        // "b.*". A trailing separator adds nothing more.
        int len = 1;
        int i;

        if(class_exclude_string != null) {
            for(i = 0 ; i < class_exclude_string.length(); i++)
            {
                char thisChar = class_exclude_string.charAt(i);
                if(thisChar == ' ' || thisChar == ',' || thisChar == ';') {
                    seq.addClassExclusionFilter(class_exclude_string.substring(i - len + 1, i));
                    len = 0;
                } else if(i == class_exclude_string.length() - 1) {
                    seq.addClassExclusionFilter(class_exclude_string.substring(i - len + 1, i + 1));
                }
                len++;
            }
        }
    }

     
     /**
      * put a console message down to the process
      */
     public void consolePut(String message)
         throws IOException
     {
         // vm.process() is null for an attached VM, so only a launched target takes console input;
         // otherwise the passthrough replies -13. No newline is added to the message.
         OutputStream out = vm.process().getOutputStream();
         // The writer is flushed but not closed, since closing it would close the target's
         // standard input.
         Writer writer = new BufferedWriter(new OutputStreamWriter(out));
         writer.write(message);
         writer.flush();
     }


    /////////////////////////
    //Launch utility methods
    /////////////////////////

    /**
     * Return the Launching Connector.
     */
    private static LaunchingConnector launch_connector() {
        return (LaunchingConnector)find_connector("com.sun.jdi.CommandLineLaunch");
    }



    /**
     * Return the Attaching Connector.
     */
    private static AttachingConnector attach_connector() {
        return (AttachingConnector)find_connector("com.sun.jdi.SocketAttach");
    }



    /**
     * Return the named argument of the connector
     */
    private static Connector.Argument connector_argument(Map arguments, String name) {
        return (Connector.Argument)arguments.get(name);
    }



   /**
    * Find the connector with the given name
    */
    private static Connector find_connector(String name) {
        List connectors = Bootstrap.virtualMachineManager().allConnectors();

        Iterator iter = connectors.iterator();
        while(iter.hasNext()){
            Connector connector = (Connector)iter.next();
            if (connector.name().equals(name))
                 return connector;
        }
        
        return null;
    }



   /**
    * Find a thread with the specified name and group name in JVM
    */
    private ThreadReference find_thread(String th_name, String tg_name) {
        List threads = vm.allThreads();
        
        Iterator iter = threads.iterator();
        while(iter.hasNext()){
            ThreadReference thread = (ThreadReference)iter.next();
            if (tg_name != null && !thread.threadGroup().name().equals(tg_name))
                continue;
            if (th_name != null && !thread.name().equals(th_name))
                continue;                
            return thread;
        }
        
        return null;
    }



    ///////////////////////////////////////////////
         //////////////////////////
         //Private utilites
         //////////////////////////
    ///////////////////////////////////////////////

    /**
     * Clear all step requests that were set on the given thread
     * or any thread if the input thread is null.
     */
    private void clear_step_requests(ThreadReference thread) {
        try {

            // Requests are collected first and deleted together, not while iterating
            // stepRequests().
            Vector stepsToRemove = new Vector();
            EventRequestManager manager = vm.eventRequestManager();
            List steps = manager.stepRequests();
            Iterator iter = steps.iterator();
            
            while (iter.hasNext()) {
                StepRequest seq = (StepRequest) iter.next();
                // A null thread selects every step request; every call in this class passes null.
                if (thread != null && !seq.thread().equals(thread))
                    continue;

                debugIO.debug("deleting step request");
                stepsToRemove.add(seq);
            }
                
            manager.deleteEventRequests(stepsToRemove);
        } catch (Exception ex) {
            debugIO.debugException(ex);
        }
    }



    /**
     * Disable all class prepare and exception requests, call Class.forName
     * for the class on a thread of the "main" group, then re-enable the
     * requests. Returns true if the class is now in the module list.
     */
    private boolean force_class_load(String className) throws Exception
    {
        int i;
        EventRequestManager manager = vm.eventRequestManager();
        List cprl = manager.classPrepareRequests();
        List erl = manager.exceptionRequests();

        
        debugIO.debug("force class load : " + className);
        DEBUG_THREADS(vm, false);

        //Disable exception and class requests until the class loading
        //has been done.
        try {
            // The dispatch loop holds inCall for this whole call, so event callbacks cannot run.
            // If these requests stayed enabled, a class load or exception during invokeMethod
            // could suspend the target with SUSPEND_ALL while its event waits for inCall.
            // Breakpoint and step requests stay enabled; the other threads stay suspended during
            // the invoke, so that they cannot reach them.
            for(i = 0; i < cprl.size(); i++) {
                ((ClassPrepareRequest) cprl.get(i)).disable();
            }
            for(i = 0; i < erl.size(); i++) {
                ((ExceptionRequest) erl.get(i)).disable();
            }
        } catch (Exception ex) {
            debugIO.debugException(ex);
        }

        //Load class.
        try {
            Iterator iter = vm.allThreads().iterator();
            while (iter.hasNext()) {
                try {
                    ThreadReference thread = (ThreadReference)iter.next();
                    // Class.forName runs on the first thread of group "main" for which the invoke
                    // succeeds; an exception moves on to the next thread of that group. JDI
                    // requires the invoking thread to be suspended by an event.
                    if (thread.threadGroup().name().equals("main")) {
                        debugIO.debug("trying thread for force class load: " + master_thread_list_node.toString(thread));
                        
                        ClassType clazz = (ClassType) vm.classesByName("java.lang.Class").get(0);
                        
                        Method method = clazz.concreteMethodByName("forName",
                            "(Ljava/lang/String;)Ljava/lang/Class;");
                        
                        if(method == null) {
                            debugIO.debug("null method");
                        }
                        
                        List args = new Vector(1);
                        args.add(vm.mirrorOf(className));
                        
                        clazz.invokeMethod(thread,
                                               method, args, ClassType.INVOKE_SINGLE_THREADED);

                        break;
                    }
                   } catch (Exception ex) {
                       debugIO.debugException(ex);
                   }
               }
           } catch (Exception ex) {
               debugIO.debugException(ex);
           }

        //Re-enable requests.
        try {
            // Every request in the two lists is enabled again, whatever its state was before this
            // call.
            for(i = 0; i < cprl.size(); i++) {
                ((ClassPrepareRequest) cprl.get(i)).enable();
            }
            for(i = 0; i < erl.size(); i++) {
                ((ExceptionRequest) erl.get(i)).enable();
            }
        } catch (Exception ex) {
            debugIO.debugException(ex);
        }

        //Refresh the thread and module lists.
        mtl.refresh(vm);
        mml.refresh(vm);

        //Notify the client if the module is now loaded.
        master_module_list_node module = mml.find_module_by_name(className);
            if (module != null) {
                mml.notify_module_loaded(module);
                return true;
            } else {
                return false;
            }
    }



    /**
     * Launches the program in a new virtual machine that is suspended at
     * start up, creates an uncaught exception request and a class prepare
     * request for the program, and resumes the VM until the program class
     * is prepared. The VM is then left suspended.
     *
     * @param program
     *            The name of the class to run in the JVM.
     *
     * @param command
     *            The program name followed by its arguments.
     *
     * @param jvmOptions
     *            The JVM options, or null.
     */
    public boolean launch_task(String program, String command, String jvmOptions)
    {
        ReferenceType refClass;
        try {
            if (program != null)
                debugIO.debug("Program:     " + program);
            if (command != null)
                debugIO.debug("Launching:   " + command);
            if (jvmOptions != null)
                debugIO.debug("JVM options: " + jvmOptions);
            
            //Get the connector
            LaunchingConnector connector = launch_connector();
            Map arguments = connector.defaultArguments();
            
            // main takes the program name plus its arguments. suspend=true starts the target
            // suspended, so the VMStartEvent below arrives before any program code runs.
            connector_argument(arguments, "main").setValue(command);
            connector_argument(arguments, "suspend").setValue("true");
            if (jvmOptions != null) {
                connector_argument(arguments, "options").setValue(jvmOptions);
            }
            //Launch the virtual machine.
            vm = connector.launch(arguments);
            vm.setDebugTraceMode(0);
            ee = new ExpressionEvaluator(vm, mtl, mml);
            
            //Get the event Request Manager.
            EventRequestManager manager = vm.eventRequestManager();

            //Setup for uncaught exceptions.
            EventRequest erq = manager.createExceptionRequest(
                                            null, false, true);
            erq.setSuspendPolicy(EventRequest.SUSPEND_ALL);
            erq.enable();

            Event theEvent = null;

            //Setup for the class prepare event of the program class.
            ClassPrepareRequest cpr = manager.createClassPrepareRequest();
            cpr.setSuspendPolicy(EventRequest.SUSPEND_ALL);
            // While launching, only the program class is reported, so other class loads do not
            // stop this loop.
            cpr.addClassFilter(program);
            cpr.enable();

            //Setup getting events and wait for the VM to start.
            debugIO.debug("getting ready to get events"); 

            //Run loop till the program class is prepared.
            while (vm != null) {
                // remove() blocks until the target sends an event; there is no timeout.
                EventSet eventSet = vm.eventQueue().remove();

                theEvent = eventSet.eventIterator().nextEvent();
                debugIO.debug("got init event: " + theEvent.toString());

                //Capture the initial thread on the VM starting.
                if (theEvent instanceof VMStartEvent) {
                    ThreadReference rt;

                    rt = ((VMStartEvent) theEvent).thread();
                    debugIO.debug("  thread : " + master_thread_list_node.toString(rt));
                    mtl.find_thread_and_add(rt);
                    vm.resume();
                    continue;
                }

                //Continue until the class we are interested in prepares.
                if (theEvent instanceof ClassPrepareEvent) {
                    refClass = ((ClassPrepareEvent) theEvent).referenceType();

                    if (refClass.name().compareTo(program) != 0) {
                        vm.resume();
                        continue;
                    }

                    ThreadReference rt;
                    rt = ((ClassPrepareEvent) theEvent).thread();
                    debugIO.debug("  thread : " + master_thread_list_node.toString(rt));

                    //Save program information
                    mml.find_module_and_add(refClass, false);

                    // The filtered request is replaced by an unfiltered one so that
                    // classPrepareEvent sees every later class.
                    manager.deleteEventRequest(cpr);
                    EventRequest cprq = manager.createClassPrepareRequest();
                    cprq.setSuspendPolicy(EventRequest.SUSPEND_ALL);
                    cprq.enable();

		    //Setup getting events when a thread dies
		    EventRequest trq = manager.createThreadDeathRequest();
		    trq.setSuspendPolicy(EventRequest.SUSPEND_ALL);
		    trq.enable();

                    //Refresh the thread and module lists.
                    mtl.refresh(vm);
                    mml.refresh(vm);

                    //Leave VM suspended.
                    debugIO.debug("launch completed successfully");

                    // Returns with the VM suspended by the SUSPEND_ALL class prepare event and
                    // running still false; the client must resume it.
                    return true;
                }

                //Exception, so end the launch.
                if (theEvent instanceof ExceptionEvent) {
                    // Leaving the loop with vm set ends the target below, and false is returned.
                    break;
                }

                //If the vm suddenly dies while launching
                //we will get a disconnect event.
                if (theEvent instanceof VMDisconnectEvent) {
                    vm = null;
                    continue;
                }

                //Other event, so continue launch.
                vm.resume();
            }
        } catch (Exception ex) {
            debugIO.debugException(ex);
        }
        // A target whose launch failed is ended, so no suspended process stays behind.
        try {
            if (vm != null)
                vm.exit(1);
        } catch (Exception ex) {
            debugIO.debugException(ex);
        }
        vm = null;
        return false;
    }



    public boolean attach_task(String hostname, int port) {
        try {
            //Get the connector
            AttachingConnector connector = attach_connector();
            Map arguments = connector.defaultArguments();

            if (hostname != null) {
                connector_argument(arguments, "hostname").setValue(hostname);
            }
            connector_argument(arguments, "port").setValue(Integer.toString(port));

            //Attach to the virtual machine.
            vm = connector.attach(arguments);
            // running is still false right after attaching, so true is passed to force the running
            // target to suspend before requests are set up.
            halt_task(true);
            vm.setDebugTraceMode(0);
            
            //Create the expression evaluator.
            ee = new ExpressionEvaluator(vm,mtl, mml);

            //Get the event Request Manager.
            EventRequestManager manager = vm.eventRequestManager();

            //Setup for uncaught exceptions.
            EventRequest erq = manager.createExceptionRequest(
                                            null, false, true);
            erq.setSuspendPolicy(EventRequest.SUSPEND_ALL);
            erq.enable();

            //Setup for class load events.
            ClassPrepareRequest pr = manager.createClassPrepareRequest();
            pr.setSuspendPolicy(EventRequest.SUSPEND_ALL);
            pr.enable();


            //Setup getting events when a thread dies
            EventRequest trq = manager.createThreadDeathRequest();
            trq.setSuspendPolicy(EventRequest.SUSPEND_ALL);
            trq.enable();
            
            DEBUG_THREADS(vm, true);
            
            //Refresh the thread and module lists.
            mtl.refresh(vm);
            mml.refresh(vm);

            debugIO.debug("attach completed successfully");
            return true;
        }
        catch (Exception ex) {
            debugIO.debugException(ex);
            vm = null;
        }
        return false;
    }



    /**
     * Suspends the VM if it is running or freshly attached.
     * If every thread was already suspended by an event, the extra
     * suspend is undone by a resume.
     */    
    public boolean halt_task(boolean vm_is_fresh) {
        try {
            // When the VM is stopped and not freshly attached, nothing is done and false is
            // returned. iprobe_private_halt_task replies 0 either way.
            if (running || vm_is_fresh) {
                // vm.suspend() adds one to every thread's suspend count. If every thread now has 2
                // or more, all were already stopped by an event, and the resume takes back this
                // extra suspension. With no threads the check is skipped.
                vm.suspend();
                List threads = vm.allThreads();
                Iterator i = threads.iterator();
                if(i.hasNext()) {
                    boolean allStopped = true;
                    while(i.hasNext()) {
                        if(((ThreadReference) i.next()).suspendCount() < 2) {
                            allStopped = false;
                            break;
                        }
                    }
                    if(allStopped) {
                        debugIO.debug("VM already stopped due to event");
                        DEBUG_THREADS(vm, false);
                        vm.resume();
                    }
                }
                JVMstopped();
                DEBUG_THREADS(vm, true);
                return true;
            }
        }
        catch (Exception ex) {
            debugIO.debugException(ex);
        }
        return false;
    }



    /**
     * Terminate the task that has been launched or attached earlier.
     * Also clears the module and thread lists and the queues.
     */
    public void terminate_task()
    {
        //Stop eventReaderThread if Linux.
        String os = System.getProperty("os.name");
        if (os.compareTo("Linux"  ) == 0)
        {
            try {
                // Only on Linux is the event reader interrupted and joined, for a second at most:
                // a JDI call swallows an interrupt that reaches the reader inside it, and the
                // reader may be waiting for inCall, which a terminate command holds. If no reader
                // was ever started, the exception from the null reference is caught here.
                if (eventReaderThread.isAlive()) {
                    debugIO.debug("Interrupting eventReader thread");
                    eventReaderThread.interrupt();
                    eventReaderThread.join(1000);
                }
            } catch (Exception ex) {
                debugIO.debugException(ex);
            }
        }

        //If the VM has a process, kill that process.
        if (vm!=null) {
            try {
                debugIO.debug("Killing process");
                // process() is null for an attached VM; the exception then skips the resume, and
                // vm.exit below still runs.
                vm.process().destroy();
                vm.resume();
            } catch (Exception ex) {
                debugIO.debugException(ex);
            }
        }

        //Exit the VM.
        if (vm!=null) {
            try {
                debugIO.debug("Exiting virtual machine");
                vm.exit(0);
            } catch (Exception ex) {
                debugIO.debugException(ex);
            }
        }

        //Clear out the module and thread lists.
        Enumeration mllen = mml.elements();
        while (mllen.hasMoreElements()) {
            mml.delete_module((master_module_list_node) mllen.nextElement());
        }

        Enumeration mtllen = mtl.elements();
        while (mtllen.hasMoreElements()) {
            mtl.delete_thread((master_thread_list_node) mtllen.nextElement());
        }

        // Both queues are emptied, so nothing from this target reaches a later query.
        eq.clear();
        cmq.clear();

        vm = null;
        ee = null;
        running = false;
    }



    ///////////////////////////////////////////////
         //////////////////////////
         //DEBUG methods
         //////////////////////////
    ///////////////////////////////////////////////
    
    /**
     * debug stack for the specified thread
     *
     * @param thread The thread whose stack is to be debugged
     */
    public static void DEBUG_STACK(ThreadReference thread) 
    {

        int i;
        List frames;
        
        try {
            String LEAD="  ";
            
            frames = thread.frames();
            debugIO.debug(LEAD + "Stack count for thread " + thread.name() + " : " + frames.size());
            for(i = 0; i < frames.size(); i++) {
                try {
                    StackFrame frame = (StackFrame) frames.get(i);

                    debugIO.debug(LEAD + "  " + i + ": ci(" + frame.location().codeIndex() + ")" +
                        ", line(" + frame.location().lineNumber() + ")" + 
                        ", class(" + frame.location().declaringType().name() + ")" +
                        ", mthd(" + frame.location().method().name() + ")");
                } catch (Exception ex) {
                    debugIO.debugException(ex);
                    debugIO.debug(LEAD + "  " + i + ": Error getting stack frame information for debug output");
                }
            }
        } catch (Exception ex) {
            debugIO.debugException(ex);
        }
    }


    /**
     * debug the information on all threads and optionally dump the stack
     * for each thread.
     *
     * @param vm The virtual machine whose threads are listed
     * @param dumpStack if true dumps the stack for each thread.
     */
    public static void DEBUG_THREADS(VirtualMachine vm, boolean dumpStack) {
            
            int i;
            List threads;
        
        try {
            String LEAD="";
        
            threads = vm.allThreads();

            debugIO.debug(LEAD + "Thread count : " + threads.size());
            for(i = 0; i < threads.size(); i++) {
                try {
                    ThreadReference thread = (ThreadReference) threads.get(i);

                    debugIO.debug(LEAD + "  Thread " + 
                        ": name(" + thread.name() + ")" + 
                        ", grp(" + thread.threadGroup().name() + ")" + 
                        ", stat(" + master_thread_list_node.thread_status(thread.status()) + ")" +
                        ", susp(" + thread.suspendCount() + ")");

                    if (dumpStack) DEBUG_STACK(thread);
                } catch (Exception ex) {
                    debugIO.debugException(ex);
                }
            }
        } catch (Exception ex) {
            debugIO.debugException(ex);
        }
    }
}
