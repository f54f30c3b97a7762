/*
 * Holds a CryptoHelper, a File, an index and a last-block index as plain mutable fields behind
 * getters and setters. Nothing here checks or links the values, so callers must set each value
 * before reading it.
 */
package net.belrerix.pki.keyx.connection;

import java.io.File;

import net.belrerix.pki.crypto.android.api.CryptoHelper;

/**
 * Marked deprecated. Its fields are package-private, so code in this package can read or write
 * them without the accessors.
 */
@Deprecated
public class CertFileHolder {

    CryptoHelper cryptoHelper;

    int index;

    File file;

    /**
     * Starts at -1 until setLastBlockIndex is called. The getter alone cannot tell that apart from a
     * stored -1.
     */
    int lastBlockIndex = -1;

    public CryptoHelper getCryptoHelper() {
        return cryptoHelper;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public void setCryptoHelper(CryptoHelper cryptoHelper) {
        this.cryptoHelper = cryptoHelper;
    }

    public int getIndex() {
        return index;
    }

    public void setLastBlockIndex(int lastBlockIndex) {
        this.lastBlockIndex = lastBlockIndex;
    }

    public File getFile() {
        return file;
    }

    public int getLastBlockIndex() {
        return lastBlockIndex;
    }
}
