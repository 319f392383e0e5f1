/*
 * A first-in, first-out queue of event objects kept in a Vector, logging each enqueue and dequeue.
 * dequeue_event returns null when the queue is empty, and master_module_list posts its module load
 * and unload events here.
 */
package dalretec;

import java.util.Vector;

public final class eventQueue {

	private Vector q;

	public eventQueue() {
		this.q = new Vector();
	}

	public void enqueue_event(event evt) {
		debugIO.debug("event enqueued " + evt.toString());
		this.q.addElement(evt);
	}

	public event dequeue_event() {
		event ret_val = null;

		try {
			if (q.size() > 0) {
				ret_val = (event) (q.remove(0));
				debugIO.debug("event dequeued " + ret_val.toString());
			}
		} catch (Exception exception) {
			debugIO.debugException(exception);
		}

		return ret_val;
	}

	public boolean isEmpty() {
		return (q.isEmpty());
	}

	public void clear() {
		q.removeAllElements();
	}

	public int size() {
		return q.size();
	}

}
