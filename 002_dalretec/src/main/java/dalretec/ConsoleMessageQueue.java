/*
 * A first-in, first-out queue of console message strings kept in a Vector. Each enqueue and
 * dequeue is logged through debugIO, and dequeue_message returns null when nothing is waiting.
 */
package dalretec;

import java.util.Vector;

public final class ConsoleMessageQueue {

	private Vector q;

	public ConsoleMessageQueue() {
		this.q = new Vector();
	}

	public void enqueue_message(String message) {
		debugIO.debug("message enqueued: " + message);
		this.q.addElement(message);
	}

	public String dequeue_message() {
		// Stays null when the queue is empty or when remove throws, so callers must test the
		// result for null.
		String ret_val = null;

		try {
			if (q.size() > 0) {
				ret_val = (String) (q.remove(0));
				debugIO.debug("message dequeued: " + ret_val);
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
