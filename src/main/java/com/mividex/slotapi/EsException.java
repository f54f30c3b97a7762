package com.mividex.slotapi;

import java.util.Locale;

/**
 * A failed slot operation. The inner code is the native library's: 0xE061xxxx carries the key's
 * status word xxxx (63Cx a wrong PIN with x tries left, 6983 a locked PIN), 0xE0603004 is a bad
 * argument and 0xE0601700 a lost link. getErrorCode gives the IBankDevice code for it.
 */
public class EsException extends Exception {
    private static final int SW_BASE = 0xE0610000;
    private static final int BAD_ARGUMENT = 0xE0603004;
    private static final int DISCONNECTED = 0xE0601700;

    private final int innerErrorCode;

    public EsException(int innerErrorCode) {
        super(String.format(Locale.US, "0x%08X", innerErrorCode));
        this.innerErrorCode = innerErrorCode;
    }

    /** Tries left (0 when locked) for a PIN error, else -1. */
    public static int isPinError(int code) {
        if ((code & 0xFFFFFFF0) == (SW_BASE | 0x63C0)) {
            return code & 0x0F;
        }
        return code == (SW_BASE | 0x6983) ? 0 : -1;
    }

    public int getInnerErrorCode() {
        return innerErrorCode;
    }

    /** 0 success, 3 bad argument, 4 no device, 8 wrong PIN, 10 PIN locked, 1 any other failure. */
    public int getErrorCode() {
        if (innerErrorCode == 0) {
            return 0;
        }
        if (innerErrorCode == BAD_ARGUMENT) {
            return 3;
        }
        if (innerErrorCode == DISCONNECTED) {
            return 4;
        }
        int tries = isPinError(innerErrorCode);
        if (tries >= 0) {
            return tries == 0 ? 10 : 8;
        }
        return 1;
    }

    public String getErrorString() {
        if ((innerErrorCode & 0xFFFF0000) == SW_BASE) {
            return String.format(Locale.US, "device error 0x%08X (SW %04X)", innerErrorCode, innerErrorCode & 0xFFFF);
        }
        return String.format(Locale.US, "device error 0x%08X", innerErrorCode);
    }
}
