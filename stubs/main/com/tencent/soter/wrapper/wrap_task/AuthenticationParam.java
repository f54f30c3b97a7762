// Stand-in for Tencent SOTER (not served): SOTER is unavailable here, so the app takes its own platform-fingerprint path.
package com.tencent.soter.wrapper.wrap_task;

import android.content.Context;

import com.tencent.soter.wrapper.wrap_fingerprint.SoterFingerprintCanceller;
import com.tencent.soter.wrapper.wrap_fingerprint.SoterFingerprintStateCallback;
import com.tencent.soter.wrapper.wrap_net.IWrapUploadSignature;

/**
 * Holds the settings for one authentication: each builder setter writes one field of a single
 * instance and returns the builder, and build returns that same instance.
 */
public class AuthenticationParam {
    private int scene;
    private Context context;
    private SoterFingerprintCanceller canceller;
    private String prefilledChallenge;
    private IWrapUploadSignature uploadSignature;
    private SoterFingerprintStateCallback stateCallback;

    public static class AuthenticationParamBuilder {
        private final AuthenticationParam param = new AuthenticationParam();

        public AuthenticationParamBuilder setScene(int scene) {
            param.scene = scene;
            return this;
        }

        public AuthenticationParamBuilder setContext(Context context) {
            param.context = context;
            return this;
        }

        public AuthenticationParamBuilder setFingerprintCanceller(SoterFingerprintCanceller canceller) {
            param.canceller = canceller;
            return this;
        }

        public AuthenticationParamBuilder setPrefilledChallenge(String challenge) {
            param.prefilledChallenge = challenge;
            return this;
        }

        public AuthenticationParamBuilder setIWrapUploadSignature(IWrapUploadSignature uploadSignature) {
            param.uploadSignature = uploadSignature;
            return this;
        }

        public AuthenticationParamBuilder setSoterFingerprintStateCallback(SoterFingerprintStateCallback callback) {
            param.stateCallback = callback;
            return this;
        }

        public AuthenticationParam build() {
            return param;
        }
    }
}
