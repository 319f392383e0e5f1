/*
 * One module entry shared by master_module_list's three indexes. rclass is null until a class is
 * attached, and notified records whether a load event was posted.
 */
package dalretec;

import com.sun.jdi.ReferenceType;

public final class master_module_list_node {

	public boolean notified;
	public String name;
	public int id;
	public int handle;
	public ReferenceType rclass;

	master_module_list_node(String module_name, int module_id,
			int module_handle) {
		notified = false;
		name = module_name;
		id = module_id;
		handle = module_handle;
		rclass = null;
	}

	public String toString() {
		return "name(" + name + ")" + " handle(" + Integer.toString(handle) + ")"
		+ " id(" + Integer.toString(id) + ")";
	}

}
