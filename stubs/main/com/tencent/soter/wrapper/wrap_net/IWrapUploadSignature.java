// Stand-in for Tencent SOTER (not served): SOTER is unavailable here, so the app takes its own platform-fingerprint path.
package com.tencent.soter.wrapper.wrap_net;

public interface IWrapUploadSignature extends ISoterNetBaseWrapper<IWrapUploadSignature.UploadSignatureRequest, IWrapUploadSignature.UploadSignatureResult> {

    class UploadSignatureRequest {
        public String signatureJson;
        public String signatureData;
        public int signatureSaltLen;

        public UploadSignatureRequest(String signatureJson, String signatureData, int signatureSaltLen) {
            this.signatureJson = signatureJson;
            this.signatureData = signatureData;
            this.signatureSaltLen = signatureSaltLen;
        }
    }

    class UploadSignatureResult {
        public boolean isVerified;

        public UploadSignatureResult(boolean isVerified) {
            this.isVerified = isVerified;
        }
    }
}
