package net.belrerix.pki.crypto.android.err;

import java.util.HashMap;

/**
 * This is a single shared instance per class loader. getMessage returns null for a code that was
 * never put, and putMessage replaces any earlier text for the same code.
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

    public String getMessage(int code) {
        return messages.get(new Integer(code));
    }

    public void putMessage(int code, String message) {
        messages.put(code, message);
    }

    public void removeMessage(int code) {
        messages.remove(code);
    }

}
