package net.belrerix.pki.crypto.android.err;

import java.util.HashMap;

/**
 * This is a single shared instance per class loader. Messages are kept per device index. getMessage
 * returns null for a device index that was never put, and putMessage replaces any earlier text
 * for the same device index.
 */
public class ErrorMessageRegistry {
    private static ErrorMessageRegistry instance;
    private HashMap<Integer,String> messages = new HashMap<>();

    private ErrorMessageRegistry()
    {
    }

    public synchronized static ErrorMessageRegistry getInstance()
    {
        if (instance == null) {
            instance = new ErrorMessageRegistry();
        }

        return instance;
    }

    public String getMessage(int deviceIndex) {
        return messages.get(new Integer(deviceIndex));
    }

    public void putMessage(int deviceIndex, String message) {
        messages.put(deviceIndex, message);
    }

    public void removeMessage(int deviceIndex) {
        messages.remove(deviceIndex);
    }

}
