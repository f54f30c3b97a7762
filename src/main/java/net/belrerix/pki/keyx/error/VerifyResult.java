/*
 * Holds the result filled in by SignatureVerifier.verify. Only signed and data have getters.
 * Status and certificates are package-private fields, readable directly only within this package.
 */
package net.belrerix.pki.keyx.error;

public class VerifyResult {
    int status;
    boolean signed;
    byte[] data;
    String certificates[];

    public VerifyResult() {
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setSigned(boolean signed) {
        this.signed = signed;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setCertificates(String[] certificates) {
        this.certificates = certificates;
    }

    public boolean isSigned() {
        return signed;
    }

    public byte[] getData() {
        return data;
    }
}
