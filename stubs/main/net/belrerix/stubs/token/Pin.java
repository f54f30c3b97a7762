// Stand-in part: one PIN of the in-memory software token, with its retry counter, lock and verified state.
package net.belrerix.stubs.token;

/**
 * A PIN with a retry counter: a wrong try counts down and clears the verified state, a right one
 * resets the counter and verifies; at 0 tries left the PIN is blocked.
 */
public final class Pin {
    private String value;
    private final int max;
    private int remaining;
    private boolean verified;

    Pin(String value, int max) {
        this.value = value;
        this.max = max;
        this.remaining = max;
    }

    /** The PIN itself, for COS emulators that check a cryptogram made from it (see {@link #attempt}). */
    public synchronized String value() {
        return value;
    }

    public int max() {
        return max;
    }

    public synchronized int remaining() {
        return remaining;
    }

    public synchronized boolean isBlocked() {
        return remaining == 0;
    }

    public synchronized boolean isVerified() {
        return verified;
    }

    public synchronized void verify(String candidate) throws TokenException {
        attempt(value.equals(candidate));
    }

    /**
     * Counts one try whose outcome the caller found: verifies and resets the counter when right,
     * otherwise counts down and throws 63Cx. A blocked PIN throws 6983 either way.
     */
    public synchronized void attempt(boolean right) throws TokenException {
        if (remaining == 0) {
            verified = false;
            throw new TokenException(TokenException.PIN_BLOCKED, "PIN blocked");
        }
        if (right) {
            remaining = max;
            verified = true;
            return;
        }
        verified = false;
        remaining--;
        throw TokenException.wrongPin(remaining);
    }

    public synchronized void change(String old, String newValue) throws TokenException {
        verify(old);
        value = newValue;
    }

    /** Sets a new value and a full counter (unblock); the new PIN is not verified yet. */
    synchronized void reset(String newValue) {
        value = newValue;
        remaining = max;
        verified = false;
    }

    synchronized void logout() {
        verified = false;
    }
}
