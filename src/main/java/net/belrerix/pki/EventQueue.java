package net.belrerix.pki;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;

@SuppressWarnings("unchecked") 
public final class EventQueue {

    // object pool
    private static ArrayList pool = new ArrayList();

    // pending events
    private BlockingQueue queue;
    
    /**
     * Skips events already pending; put is retried after each interruption, so the event always
     * gets queued.
     */
    void addUnique(Event event) {
    	if (queue.contains(event)) {
    		return;
    	}
    	while (true) {
    		try {
				queue.put(event);
				break;
			} catch (InterruptedException ignored) {
			}
    	}
    }

}
