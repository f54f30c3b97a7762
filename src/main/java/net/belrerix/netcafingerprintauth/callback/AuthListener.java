package net.belrerix.netcafingerprintauth.callback;

/**
 * Reports the final result, user hints and progress text of one fingerprint operation.
 */
public interface AuthListener {

    void onResult(boolean success, String msg);

    void onHint(boolean success, String msg);

    void onProgress(boolean success, String msg);
}
