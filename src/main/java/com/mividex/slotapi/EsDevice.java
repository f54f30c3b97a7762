package com.mividex.slotapi;

import java.util.ArrayList;
import java.util.List;

/**
 * A key reached over one transport (subclasses): its connection state and state listeners, on top
 * of the slot operations.
 */
public abstract class EsDevice extends EsSlotApiImpl {
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;

    /** Told of every state change. */
    public interface OnStateChangeListener {
        void onStateChange(EsDevice device, int state);
    }

    /** A key pair made on the key: its index there and its public key. */
    public static class EsKeyPair {
        public int asymAlgorithm;
        public int keyPairIndex;
        public int keyPairType;
        public int usage;
        public EsPublicKey publicKey;

        public int getKeyPairIndex() {
            return keyPairIndex;
        }
    }

    /** A public key read from the key; modLength is its size in bits. */
    public abstract static class EsPublicKey {
        private int modLength;

        public void setModLength(int modLength) {
            this.modLength = modLength;
        }
    }

    private final List<OnStateChangeListener> stateListeners = new ArrayList<OnStateChangeListener>();
    private volatile int state = STATE_DISCONNECTED;

    /** Opens the link; true when the key is connected. */
    public abstract boolean connect();

    public abstract void disconnect();

    /** The transport: 1 contact, 2 Bluetooth. */
    public abstract int getType();

    public int getState() {
        return state;
    }

    public boolean isConnected() {
        return state == STATE_CONNECTED;
    }

    public void addStateListener(OnStateChangeListener listener) {
        synchronized (stateListeners) {
            if (listener != null && !stateListeners.contains(listener)) {
                stateListeners.add(listener);
            }
        }
    }

    protected void setState(int newState) {
        List<OnStateChangeListener> copy;
        synchronized (stateListeners) {
            if (state == newState) {
                return;
            }
            state = newState;
            copy = new ArrayList<OnStateChangeListener>(stateListeners);
        }
        for (OnStateChangeListener l : copy) {
            l.onStateChange(this, newState);
        }
    }
}
