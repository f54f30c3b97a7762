/*
 * Holds items in an unbounded blocking queue and skips any item already queued. enqueue retries a
 * put that was interrupted and restores the thread's interrupt flag once the put succeeds.
 */
package net.belrerix.pki;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public final class TaskQueue {
	private static ArrayList<Object> objects = new ArrayList<Object>();

	private BlockingQueue<QueuedItem> queue = new LinkedBlockingQueue<QueuedItem>();

	synchronized void enqueue(QueuedItem item) {
		if (queue.contains(item)) {
			return;
		}
		boolean interrupted = false;
		while (true) {
			try {
				queue.put(item);
				// Re-asserts the interrupt that the retry loop swallowed.
				if (interrupted) {
					Thread.currentThread().interrupt();
				}
				return;
			}
			catch (InterruptedException exception) {
				interrupted = true;
			}
		}
	}

}
