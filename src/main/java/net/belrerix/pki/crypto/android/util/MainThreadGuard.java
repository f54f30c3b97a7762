/*
 * Lets callers refuse to run on the Android main thread: ensureBackgroundThread throws
 * PkiException there.
 */
package net.belrerix.pki.crypto.android.util;

import android.os.Looper;

import net.belrerix.pki.PkiException;

public class MainThreadGuard {


    /**
     * 检查当前运行的线程类型，在UI主线程中抛出异常
     */
    public static void ensureBackgroundThread() throws PkiException {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            throw new PkiException("当前操作不能在主线程");
        }
    }
}
