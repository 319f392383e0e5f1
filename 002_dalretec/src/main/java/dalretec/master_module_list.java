/*
 * Tracks the classes of a JDI VirtualMachine as modules, indexing each node by class-object ID, by
 * an assigned handle and by name in three Hashtables. The first time a class is added it gets the
 * next negative handle and may post EVENT_MODULE_LOADED to the shared eventQueue. delete_module
 * posts EVENT_MODULE_UNLOADED for nodes that were announced. refresh rebuilds the set by clearing
 * every node's rclass, re-adding the VM's current classes and deleting nodes that were not
 * re-added.
 */
package dalretec;

import com.sun.jdi.ReferenceType;
import com.sun.jdi.VirtualMachine;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

public final class master_module_list {

	/**
	 * When non-null, a user-defined class is announced only if its name is a substring of this
	 * string; a filter of "a.B;c.D" lets "c.D" through but not "e.F".
	 */
	public String module_filter;

	private Hashtable mml_by_id;
	private Hashtable mml_by_handle;
	private Hashtable mml_by_name;
	private int next_module_handle;
	private eventQueue eq;

	public master_module_list(eventQueue evt_queue) {
		module_filter = null;
		mml_by_id = new Hashtable();
		mml_by_handle = new Hashtable();
		mml_by_name = new Hashtable();
		// Handles count down -2, -3, -4 and so on, one per new module, and are never reused.
		next_module_handle = -2;
		eq = evt_queue;
	}

	public void delete_module(master_module_list_node mtln) {
		try {
			mml_by_id.remove(new Integer(mtln.id));

			// The two-argument remove drops the name entry only if it maps to this node, so
			// another same-named module that was indexed first stays reachable by name.
			mml_by_name.remove(mtln.name, mtln);

			if (mml_by_handle.remove(new Integer(mtln.handle)) != null
					&& mtln.notified) {
				eq.enqueue_event(new event(IPROBE.EVENT_MODULE_UNLOADED, 0, 0,
						0, mtln.handle, 0));
			}

			mtln.rclass = null;
		} catch (Exception e) {
			debugIO.debugException(e);
		}
	}

	public master_module_list_node find_module_by_handle(int handle) {
		Integer key = new Integer(handle);
		return (master_module_list_node) mml_by_handle.get(key);
	}

	public master_module_list_node find_module_by_id(int id) {
		Integer key = new Integer(id);
		return (master_module_list_node) mml_by_id.get(key);
	}

	public master_module_list_node find_module_by_name(String mod_name) {
		return (master_module_list_node) mml_by_name.get(mod_name);
	}

	public master_module_list_node find_module_and_add(ReferenceType rclass, boolean user_defined)
	throws Exception
	{
		// First, check to see if we know of this module
		int id = (int) rclass.classObject().uniqueID();
		master_module_list_node node = find_module_by_id(id);

		// If we know about the module, then just update the rclass reference
		// Otherwise, create a new entry with an updated rclass reference, too
		if (node == null) {
			int handle = next_module_handle;
			next_module_handle--;

			node = new master_module_list_node(rclass.name(), id, handle);

			debugIO.debug("New module is " + node.toString());

			if (mml_by_id.put(new Integer(node.id), node) != null) {
				throw new Exception(
				"Attempted to add duplicate module (id) to mtl");
			}

			// Classes of one name from different class loaders are separate modules; the name
			// index keeps the first of them.
			if (mml_by_name.putIfAbsent(node.name, node) != null) {
				debugIO.debug(
						"Attempted to add duplicate module (name) "
						+ node.name + " to mtl");
			}

			if (mml_by_handle.put(new Integer(node.handle), node) != null) {
				throw new Exception(
				"Attempted to add duplicate module (handle) to mtl");
			}
		}

		node.rclass = rclass;

		if (!node.notified) {
			// Classes whose names start with "[" or end with "]" are indexed but never announced.
			if ((!node.name.startsWith("[")) && (!node.name.endsWith("]"))) {
				// Classes added with user_defined false skip the filter; a node that is not
				// announced now can be announced on a later call, because notified stays false.
				if ((!user_defined) || (module_filter == null)
						|| (module_filter.indexOf(node.name) != -1)) {
					notify_module_loaded(node);
				}
			}
		}

		return node;
	}

	public void refresh(VirtualMachine vm) {
		try {
			this.clear();

			for (Iterator itr = vm.allClasses().iterator(); itr.hasNext();) {
				try {
					ReferenceType rclass = (ReferenceType) itr.next();

					find_module_and_add(rclass, true);
				} catch (Exception exception) {
					debugIO.debugException(exception);
				}
			}

			// Nodes whose rclass was not set again by the loop above were not among
			// vm.allClasses(), so they are deleted, and unload events are posted for those that
			// were announced.
			for (Enumeration itr = this.elements(); itr.hasMoreElements();) {
				master_module_list_node entry = (master_module_list_node) itr
				.nextElement();

				if (entry.rclass == null)
					delete_module(entry);
			}
		} catch (Exception e) {
			debugIO.debugException(e);
		}
	}

	public void clear() {
		for (Enumeration itr = this.elements(); itr.hasMoreElements();) {
			((master_module_list_node) itr.nextElement()).rclass = null;
		}
	}

	public int size() {
		return mml_by_handle.size();
	}

	public Enumeration elements() {
		return mml_by_handle.elements();
	}

	public void notify_module_loaded(master_module_list_node mtln) {
		if (!mtln.notified) {
			eq.enqueue_event(new event(IPROBE.EVENT_MODULE_LOADED, 0, 0, 0,
					mtln.handle, 0));
			mtln.notified = true;
		}
	}

}
