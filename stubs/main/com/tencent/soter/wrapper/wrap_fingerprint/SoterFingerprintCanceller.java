// Stand-in for Tencent SOTER (not served): SOTER is unavailable here, so the app takes its own platform-fingerprint path.
package com.tencent.soter.wrapper.wrap_fingerprint;

public class SoterFingerprintCanceller {
    /** No SOTER authentication ever runs here, so there is nothing to cancel. */
    public boolean asyncCancelFingerprintAuthentication() {
        return false;
    }
}
