/*
 * Holds pending events in a LinkedBlockingQueue. addUnique skips an event the queue already
 * contains, and synchronization keeps that check and the insert together against other addUnique
 * calls.
 */
package net.belrerix.pki;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

@SuppressWarnings("unchecked") 
public final class EventQueue {

    // object pool
    private static ArrayList pool = new ArrayList();

    // pending events
    private BlockingQueue queue = new LinkedBlockingQueue();
    
    synchronized void addUnique(Event event) {
    	if (queue.contains(event)) {
    		return;
    	}
    	// Retries put after an interruption, then restores the interrupt flag so callers still see
    	// it.
    	boolean interrupted = false;
    	while (true) {
    		try {
				queue.put(event);
				break;
			} catch (InterruptedException ignored) {
				interrupted = true;
			}
    	}
    	if (interrupted) {
    		Thread.currentThread().interrupt();
    	}
    }

}
