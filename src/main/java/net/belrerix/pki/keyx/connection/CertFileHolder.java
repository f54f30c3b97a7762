package net.belrerix.pki.keyx.connection;

import java.io.File;

import net.belrerix.pki.crypto.android.api.CryptoHelper;

@Deprecated
public class CertFileHolder {

    CryptoHelper certificate;

    int index;

    File file;

    /**
     * Starts at -1 until setRetryCount is called. The getter alone cannot tell that apart from a
     * stored -1.
     */
    int retryCount = -1;

    public CryptoHelper getCertificate() {
        return certificate;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public void setCertificate(CryptoHelper certificate) {
        this.certificate = certificate;
    }

    public int getIndex() {
        return index;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public File getFile() {
        return file;
    }

    public int getRetryCount() {
        return retryCount;
    }
}
