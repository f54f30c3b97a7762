package com.mividex.slotapi;

/** Told when a signature that waits on the user starts and when it ends (result 0: signedData). */
public interface EsSignListener {
    void onStarted();

    void onFinish(int result, byte[] signedData);
}
