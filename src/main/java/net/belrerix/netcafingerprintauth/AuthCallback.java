package net.belrerix.netcafingerprintauth;

/**
 * Receives the stages of the fingerprint flow: support check, start, success or failure, hints,
 * and the final user id with its signature.
 */
public interface AuthCallback {

    void onCheckFingerprintSupport(boolean isSupport, String msg);

    void onFingerprintAuthStart(String msg);

    void onFingerprintAuthSuccess(String result);

    void onFingerprintAuthFail(int failType, String result);

    void onAuthHint(String hint);

    void onAuthResult(String userId, String signature);
}
