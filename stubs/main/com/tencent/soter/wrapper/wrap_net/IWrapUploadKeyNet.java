// Stand-in for Tencent SOTER (not served): SOTER is unavailable here, so the app takes its own platform-fingerprint path.
package com.tencent.soter.wrapper.wrap_net;

public interface IWrapUploadKeyNet extends ISoterNetBaseWrapper<IWrapUploadKeyNet.UploadRequest, IWrapUploadKeyNet.UploadResult> {

    class UploadRequest {
        public String mKeyJson;
        public String mKeyJsonSignature;

        public UploadRequest(String signature, String keyJson) {
            mKeyJsonSignature = signature;
            mKeyJson = keyJson;
        }
    }

    class UploadResult {
        public boolean mIsUploadAndVerifiedSuccess;

        public UploadResult(boolean isUploadAndVerifiedSuccess) {
            mIsUploadAndVerifiedSuccess = isUploadAndVerifiedSuccess;
        }
    }
}
