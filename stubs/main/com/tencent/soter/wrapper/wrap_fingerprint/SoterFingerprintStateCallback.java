// Stand-in for Tencent SOTER (not served): SOTER is unavailable here, so the app takes its own platform-fingerprint path.
package com.tencent.soter.wrapper.wrap_fingerprint;

public interface SoterFingerprintStateCallback {
    void onStartAuthentication();

    void onAuthenticationHelp(int helpCode, CharSequence helpString);

    void onAuthenticationSucceed();

    void onAuthenticationFailed();

    void onAuthenticationCancelled();

    void onAuthenticationError(int errorCode, CharSequence errorString);
}
