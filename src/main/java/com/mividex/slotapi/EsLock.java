package com.mividex.slotapi;

/**
 * Makes one thread wait for another: lock() blocks until unlock(). An unlock() that comes before
 * the lock() is kept, so that lock() then returns at once.
 */
public class EsLock {
    private boolean locked = false;
    private boolean released = false;

    public synchronized void lock() {
        if (released) {
            released = false;
            return;
        }
        locked = true;
        while (locked) {
            try {
                wait();
            } catch (InterruptedException e) {
                locked = false;
                Thread.currentThread().interrupt();
            }
        }
    }

    public synchronized void unlock() {
        if (locked) {
            locked = false;
            notifyAll();
        } else {
            released = true;
        }
    }

    public synchronized boolean isLocked() {
        return locked;
    }
}
